/*
 * Exception that carries a numeric category and error code, a name, detail, payload and an
 * optional wrapped throwable. The chained setters return this so values can be set in one
 * expression.
 */
package com.lorlavia.app.utils;

public class ExceptionWithErrorCode extends Exception {
    /**
     * -1 means not set.
     */
    private int category = -1, errorCode = -1;
    private String name, detail;
    private Object payload;
    /**
     * Transient, so after Java serialization this is null.
     */
    private transient Throwable originalThrowable;

    public ExceptionWithErrorCode() {
    }

    public int getErrorCode() { return errorCode; }
    public String getName() { return this.name; }
    public int getCategory() { return category; }
    public Throwable getOriginalThrowable() { return originalThrowable; }

    public void setPayload(Object _payload) {
        payload = _payload;
    }

    public ExceptionWithErrorCode setErrorCode(int _errorCode) {
        errorCode = _errorCode;
        return this;
    }

    public ExceptionWithErrorCode setName(String _name) {
        name = _name;
        return this;
    }

    public ExceptionWithErrorCode setCategory(int _category) {
        category= _category;
        return this;
    }

    public void setDetail(String _detail){ detail = _detail; }

    @Override
    public String toString() {
        return super.toString();
    }

    public ExceptionWithErrorCode(Throwable _ex) {
        originalThrowable = _ex;
    }
}
