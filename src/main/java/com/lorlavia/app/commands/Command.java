package com.lorlavia.app.commands;

public abstract class Command<T> extends CommandResult<T> {
    protected boolean propagateCancel = true;

    /**
     * Related command that is cancelled along with this one.
     */
    protected transient CommandResult<?> parent;

    @Override
    public void cancel() {
        super.cancel();
        // Cancelling propagates to the parent unless propagateCancel is cleared.
        if (propagateCancel && parent != null) {
            parent.cancel();
        }
    }
}
