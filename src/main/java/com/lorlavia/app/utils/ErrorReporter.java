/*
 * Reports errors by starting an activity built by IntentFactory for the given exception, and
 * records only a trace for plain messages and events.
 */
package com.lorlavia.app.utils;

import android.content.Context;

import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.commands.CommandResult;

public class ErrorReporter {

    public static void logMessage(String message) {
        Logger.logTrace(32);

    }

    public static void logEvent(String tag, Object data) {
        Logger.logTrace(32);
    }

    /**
     * Returns early when the exception or the context is null. If the activity cannot be started,
     * the failure is logged and not thrown.
     */
    public static void showError(Context context, String errorId, ExceptionWithErrorCode ewec, CommandResult<?> response) {
        Logger.logTrace(32);
        if (ewec == null || context == null) return;
        try {
            context.startActivity(IntentFactory.createErrorIntent(ewec));
        } catch (Throwable t) {
            Logger.logErrorWithThrowable(32, t, "failed to deliver error");
        }
    }

}
