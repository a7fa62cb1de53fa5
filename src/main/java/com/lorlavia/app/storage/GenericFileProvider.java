/*
 * Subclasses the AndroidX FileProvider unchanged, giving the app its own provider class.
 */
package com.lorlavia.app.storage;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
