/*
 * Base for every command: a serializable Callable with a volatile cancel flag that any thread can
 * read. Its id is built from the class on the first getId call and reused after that.
 */
package com.lorlavia.app.commands;

import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.UniqueKeys;

import java.io.Serializable;
import java.util.concurrent.Callable;

public abstract class CommandResult<T> implements Serializable, Callable<T> {
    protected String id;
    private volatile boolean cancelled;

    protected String createId() {
        return UniqueKeys.createUniqueTag(getClass());
    }

    public void cancel() {
        cancelled = true;
    }

    public String getId() {
        if (id == null) {
            id = createId();
        }
        return this.id;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public abstract T call() throws ExceptionWithErrorCode;

}
