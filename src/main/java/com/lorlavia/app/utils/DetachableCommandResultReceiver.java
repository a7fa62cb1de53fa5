/*
 * Relays background-command results from a ResultReceiver to a listener that a screen can attach
 * and detach, keyed by request id. The listener is held only weakly, so a result arriving after
 * detach or after the listener is collected is logged and dropped. Success and error payloads are
 * not in the Bundle; they are looked up in CommandStore by the id.
 */
package com.lorlavia.app.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.lorlavia.app.commands.CommandResult;
import com.lorlavia.app.commands.CommandStore;

import java.lang.ref.WeakReference;

public class DetachableCommandResultReceiver extends ResultReceiver {
    public interface ResultListener {
        void onProgress(final String _commandId);
        void onSuccess(final String _commandId, final Object _value);
        void onCommandError(final String _commandId, final ExceptionWithErrorCode _exception, final CommandResult<?> _result);
    }

    private Context context;
    /**
     * Weak so that holding this receiver does not keep the listener alive; a null reference or a
     * cleared one both mean nothing is attached.
     */
    private WeakReference<ResultListener> listener;
    private boolean attached = true;
    private Class<?> commandClass;

    public DetachableCommandResultReceiver(Context _context, Class<?> _commandClass, final Handler _handler) {
        super(_handler);
        context = _context;
        commandClass = _commandClass;
    }

    public void detach() {
        if(listener != null) {
            listener.clear();
        }
        listener = null;
    }

    public void attach(ResultListener _listener) {
        listener = new WeakReference<>(_listener);
    }

    @Override
    protected void onReceiveResult(int _code, Bundle _data) {
        // Used only to log how long delivery took.
        final long started_at = System.currentTimeMillis();
        final String req = _data.getString("extra.COMMAND_REQUEST_ID");

        Logger.logDebug(128, "onReceiveResult code=",_code," req=",req);

        ResultListener l;
        // Reads the weak reference once into a local, so the listener cannot be cleared between
        // the check and the calls below.
        if(((l = listener != null? listener.get(): null)) != null) {
            switch(_code) {
                case 0: {
                    try {
                        // A null outcome still counts as success and is passed on as a null value;
                        // a lookup failure is reported as a command error with no result object.
                        CommandStore.Outcome outcome = CommandStore.resultOf(req);
                        l.onSuccess(req, outcome != null ? outcome.value : null);

                    } catch(ExceptionWithErrorCode e) {
                        Logger.logError(128, "failed to obtain command result", e);
                        l.onCommandError(req, e, null);
                    }
                    break;
                }

                case 1: {
                    l.onProgress(req);
                    break;
                }

                // Error path: the listener is always called, even when the lookup throws or finds
                // nothing, in which case both the exception and the result are null.
                case 3: {
                    CommandResult<?> value = null;
                    ExceptionWithErrorCode exception = null;
                    try {
                        CommandStore.Outcome outcome = CommandStore.resultOf(req);
                        if(outcome != null) {
                            exception = outcome.error;
                            value = outcome.command;
                        }

                    } catch(ExceptionWithErrorCode e) {
                        Logger.logError(128, "failed to obtain command result", e);
                    }
                    l.onCommandError(req, exception, value);
                    break;
                }
            }
        }
        else {
            Logger.logDebug(128, "dropped ", req, " code ", _code);
        }

        // Any code other than 0, 1 or 3 reaches here with no listener call.
        Logger.logDebug(128, "delivered ", req, " code ", _code, " (", System.currentTimeMillis() - started_at, "ms)");
    }
}
