/*
 * Generic reply envelope holding a payload of type T, an integer error code and a message.
 */
package com.lorlavia.app.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ServerResponse<T> implements Serializable
{
  private static final long serialVersionUID = 1;

  @Expose
  public T data;

  @Expose
  public int error;

  @Expose
  public String message;
}
