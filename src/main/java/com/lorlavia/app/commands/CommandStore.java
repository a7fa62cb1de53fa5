/*
 * Runs commands one after another on a background HandlerThread inside an Android Service.
 * enqueueCommand puts the command in a static cache under its request id and starts the service
 * with an intent that carries only that id. onStartCommand looks the command up and addCommand
 * records an Execution in pending, then posts a message. The handler thread takes that message,
 * marks the execution as current, runs it and reports its state to the ResultReceiver. Outcomes go
 * to a second static cache that resultOf reads. Cancel intents flag pending or running executions,
 * and every intent ends in a stop request queued behind earlier work.
 */
package com.lorlavia.app.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base service class to execute commands.
 *
 */
public abstract class CommandStore extends Service {
    /**
     * Handler message codes: WHAT_ADD runs the execution named in obj, while WHAT_STOP matches no
     * case and only reaches the stopSelf call after the switch.
     */
    private static final int WHAT_ADD = 0;
    private static final int WHAT_STOP = 1;

    // execution states reported to the result receiver
    private static final int STATUS_RESULT = 0;
    private static final int STATUS_RUNNING = 1;
    private static final int STATUS_CANCELED = 2;
    private static final int STATUS_COMMAND_ERROR = 3;
    /**
     * Every Execution starts in STATUS_PENDING, and these codes are sent as the resultCode of
     * ResultReceiver.send.
     */
    private static final int STATUS_PENDING = 4;

    /**
     * Both caches are static, so every CommandStore subclass and instance shares them. Each keeps
     * at most 512 entries and evicts the least recently used beyond that, after which resultOf
     * returns null for an evicted id.
     */
    private static LruCache<String, CommandResult<?>> commands = new LruCache<>(512);
    private static LruCache<String, Outcome> outcomes = new LruCache<>(512);

    private volatile CommandHandler handler;
    private volatile Looper looper;
    /**
     * Holds executions queued but not yet taken by the handler, keyed by request id. It is written
     * from onStartCommand on the main thread and read and cleared on the handler thread, which is
     * why onCreate wraps it in a synchronized map.
     */
    private Map<String, Execution> pending;
    /**
     * Holds the execution the handler thread is running, or null between messages. The duplicate
     * and cancel checks read it from the main thread.
     */
    private volatile Execution current;

    /**
     * Generate unique command owner key, based on object's class and hash code.
     */
    @Nullable
    private static String ownerKey(@Nullable Object owner) {
        // Key format is canonical class name (or class name when there is none), '@', hash code;
        // two distinct owners with equal hash codes would share a key and be cancelled together.
        return owner != null ? new StringBuilder(owner.getClass().getCanonicalName() != null
                ? owner.getClass().getCanonicalName() : owner.getClass().getName())
                .append('@')
                .append(owner.hashCode()).toString() : null;
    }

    /**
     * Submit command for execution in the context of the CommandStore subclass.
     *
     * @param context      The context.
     * @param serviceClass Class of CommandStore subclass to use for execution.
     * @param command      Command to execute.
     * @param receiver     Execution result callback to receive instant updates.
     * @param owner        Owner command will be attached.
     * @return command request id, that could be used to retrieve command's outcome later
     */
    @NonNull
    public static String enqueueCommand(@NonNull Context context, @NonNull Class<?> serviceClass, @NonNull CommandResult<?> command, @Nullable ResultReceiver receiver, @Nullable Object owner) {
        AppLog.logVerbose(128);

        // getId caches its value, so submitting the same command object again with the same owner
        // gives the same request id, and addCommand then treats it as a duplicate.
        String commandRequestId = command.getId();

        String ownerId = null;
        if (owner != null) {
            ownerId = ownerKey(owner);
            // With an owner the request id becomes the command id, '@' and the owner key, so one
            // command object submitted with two different owners becomes two separate requests.
            commandRequestId = new StringBuilder(commandRequestId)
                    .append('@')
                    .append(ownerId)
                    .toString();
        }
        return sendStartIntent(context, serviceClass, commandRequestId, ownerId, command, receiver);
    }

    /**
     * Put command into queue and submit it for the execution.
     *
     * @return command request id
     */
    private static String sendStartIntent(@NonNull Context context, @NonNull Class<?> serviceClass, @NonNull String commandRequestId, @Nullable String ownerId, @NonNull CommandResult<?> command, @Nullable ResultReceiver receiver) {
        AppLog.logDebug(128, "commandRequestId= ", commandRequestId);
        Intent intent = new Intent(context, serviceClass);
        intent.setAction("action.ADD_COMMAND");
        intent.putExtra("extra.COMMAND_REQUEST_ID", commandRequestId);
        intent.putExtra("extra.COMMAND_OWNER_ID", ownerId);
        // The command itself never travels in the intent. It is stored here before startService so
        // that onStartCommand can fetch it by request id.
        commands.put(commandRequestId, command);
        intent.putExtra("extra.COMMAND_STATUS_RECEIVER", receiver);
        context.startService(intent);
        return commandRequestId;
    }

    private void addCommand(int startId, @Nullable String ownerId, @NonNull String commandRequestId, @NonNull CommandResult<?> command, @Nullable ResultReceiver receiver) {
        AppLog.logTrace(128);
        AppLog.logDebug(128, "add command reqid=", commandRequestId, " ownerid=", ownerId);
        // check if current or enqueued command uses the same key
        // so it would be skipped
        // A request already running or queued is dropped instead of queued twice. pending is read
        // before current: the handler sets current before it removes the entry from pending.
        Execution exec = pending.get(commandRequestId);
        Execution running = current;
        // For example, if the same command is submitted twice with the same receiver while the
        // first run is still going, the second matches current here and only queues a stop.
        if (exec == null && running != null && TextUtils.equals(commandRequestId, running.requestId)) {
            exec = running;
        }
        if (exec == null) {
            // nothing - create task desc and add to queue
            Message msg = handler.obtainMessage(WHAT_ADD);
            msg.arg1 = startId;
            msg.obj = commandRequestId;
            exec = new Execution(startId, ownerId, commandRequestId, command, receiver);
            pending.put(commandRequestId, exec);
            handler.sendMessage(msg);
        } else {
            AppLog.logDebug(128, "already executing");
            // skip, it's already there
            requestStop(startId);
        }
    }

    private void cancelByOwner(int startId, String ownerId) {
        AppLog.logDebug(128, "startid=", startId, " ownerId=", ownerId);
        // The values are copied first so entries can be removed from pending inside the loop
        // without iterating the live map.
        ArrayList<Execution> execs = new ArrayList<>();
        execs.addAll(pending.values());
        for (Execution exec : execs) {
            if (TextUtils.equals(ownerId, exec.ownerId)) {
                AppLog.logDebug(128, "cancel pending", exec.requestId);
                pending.remove(exec.requestId);
                exec.cancel();
            }
        }
        Execution running = current;
        // The running execution is only flagged, not removed. Its call() keeps going until it
        // returns, and its result is then dropped because the state is cancelled.
        if (running != null && TextUtils.equals(ownerId, running.ownerId)) {
            AppLog.logDebug(128, "cancel current", running.requestId);
            running.cancel();
        }
        // Each cancel intent also queues a stop for its own startId, so the service can stop once
        // the work queued before it is done.
        requestStop(startId);
    }

    private void cancelByRequestId(int startId, @NonNull String commandRequestId) {
        AppLog.logDebug(128, "startid=", startId, " commandrequestid=", commandRequestId);
        // A running command is found through current once the handler has taken it out of
        // pending; pending is read first for the same reason as in addCommand.
        Execution exec = pending.remove(commandRequestId);
        Execution running = current;
        if (exec == null && running != null && TextUtils.equals(commandRequestId, running.requestId)) {
            exec = running;
        }
        if (exec != null) {
            AppLog.logDebug(128, "found! cancel");
            exec.cancel();
        }
        requestStop(startId);
    }

    /**
     * Get the result of command identified by the id.
     */
    public static Outcome resultOf(String commandRequestId) throws ExceptionWithErrorCode {
        // An unknown id, an evicted id or the id of a cancelled request yields null. Only an empty
        // or null id throws.
        if (!TextUtils.isEmpty(commandRequestId)) {
            return outcomes.get(commandRequestId);
        }
        throw new ExceptionWithErrorCode().setName("failed to obtain command result - bad id");
    }

    private void requestStop(int startId) {
        // Stopping goes through the handler queue instead of calling stopSelf directly, so it
        // takes effect only after the messages already queued ahead of it.
        Message msg = handler.obtainMessage(WHAT_STOP);
        msg.arg1 = startId;
        handler.sendMessage(msg);
    }


    @Override
    public void onCreate() {
        AppLog.logTrace(128, CommandStore.this);
        super.onCreate();

        pending = Collections.synchronizedMap(new HashMap<String, CommandStore.Execution>());

        // A single dedicated thread runs all commands, so they execute strictly one at a time in
        // the order their messages were posted.
        HandlerThread thread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.setPriority(3);
        thread.start();
        looper = thread.getLooper();
        handler = new CommandHandler(looper);
    }

    @Override
    public void onDestroy() {
        AppLog.logTrace(128, CommandStore.this);
        // Looper.quit discards messages still queued, so executions left in pending never run.
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        AppLog.logTrace(128);
        if (intent != null) {
            if ("action.ADD_COMMAND".equals(intent.getAction())) {
                String ownerId = intent.getStringExtra("extra.COMMAND_OWNER_ID");
                String commandRequestId = intent.getStringExtra("extra.COMMAND_REQUEST_ID");
                CommandResult<?> command = commands.get(commandRequestId);
                ResultReceiver receiver = intent.getParcelableExtra("extra.COMMAND_STATUS_RECEIVER");
                addCommand(startId, ownerId, commandRequestId, command, receiver);
            } else if ("action.CANCEL_COMMAND".equals(intent.getAction())) {
                String commandRequestId = intent.getStringExtra("extra.COMMAND_REQUEST_ID");
                cancelByRequestId(startId, commandRequestId);
            } else if ("action.CANCEL_ALL_COMMANDS_BY_OWNER".equals(intent.getAction())) {
                String ownerId = intent.getStringExtra("extra.COMMAND_OWNER_ID");
                cancelByOwner(startId, ownerId);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service to redeliver these
        // intents if the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Ties one request to its command, receiver, owner and state. The state moves from
     * STATUS_PENDING to STATUS_RUNNING, then to STATUS_RESULT, STATUS_COMMAND_ERROR or
     * STATUS_CANCELED. It is volatile because cancel runs on the main thread while execute runs on
     * the handler thread.
     */
    private class Execution {
        public final int startId;
        public final String requestId;
        public final CommandResult<?> command;
        public final ResultReceiver receiver;
        public final String ownerId;
        public volatile int state = STATUS_PENDING;

        public Execution(int startId, String ownerId, @NonNull String commandRequestId, @NonNull CommandResult<?> command, @Nullable ResultReceiver receiver) {
            AppLog.logTrace(128);
            this.startId = startId;
            this.ownerId = ownerId;
            requestId = commandRequestId;
            this.command = command;
            this.receiver = receiver;
        }

        public void cancel() {
            AppLog.logDebug(128, "cancel reqId=", requestId, " startId=", startId);
            // Only a pending or running execution changes here, so cancelling one that is already
            // cancelled sends no second notice.
            if (state == STATUS_RUNNING || state == STATUS_PENDING) {
                state = STATUS_CANCELED;
                if (command != null && !command.isCancelled()) {
                    command.cancel();
                }
                if (receiver != null) {
                    // A failing receiver is only logged, so a loop such as cancelByOwner's goes on
                    // cancelling the rest.
                    try {
                        Bundle data = new Bundle();
                        data.putString("extra.COMMAND_REQUEST_ID", requestId);
                        receiver.send(state, data);
                    } catch (Throwable e) {
                        AppLog.logErrorWithThrowable(128, e);
                    }
                }
            }
        }

        public void execute() {
            AppLog.logDebug(128, "execute reqId=", requestId, " startId=", startId);
            Bundle data = new Bundle();
            long time = System.currentTimeMillis();

            data.putString("extra.COMMAND_REQUEST_ID", requestId);
            // A run sends the receiver one message with STATUS_RUNNING before call() and one final
            // message from the finally block.
            state = STATUS_RUNNING;
            try {
                if (receiver != null) {
                    receiver.send(state, data);
                }
                Object result = command.call();
                try {
                    // If the command's cancel() was called while it ran, the state becomes
                    // STATUS_CANCELED and no outcome is stored, even though call() returned
                    // normally.
                    if (state != STATUS_CANCELED && command.isCancelled()) {
                        state = STATUS_CANCELED;
                    }
                    if (state != STATUS_CANCELED) {
                        Outcome res = new Outcome();
                        state = STATUS_RESULT;
                        res.value = result;

                        // outcomes keeps one Outcome per request id, so a later run of the same
                        // request replaces the earlier one.
                        outcomes.put(requestId, res);
                    }
                } catch (Throwable outcomeThrowable) {
                    AppLog.logErrorWithThrowable(128, outcomeThrowable);
                }
            } catch (ExceptionWithErrorCode commandError) {
                try {
                    if (state != STATUS_CANCELED && command.isCancelled()) {
                        state = STATUS_CANCELED;
                    }
                    if (state != STATUS_CANCELED) {
                        Outcome res = new Outcome();
                        state = STATUS_COMMAND_ERROR;

                        AppLog.logErrorWithThrowable(128, commandError);
                        if (commandError.getOriginalThrowable() != null) {
                            AppLog.logErrorWithThrowable(128, commandError.getOriginalThrowable());
                        }
                        res.error = commandError;
                        res.command = command;

                        outcomes.put(requestId, res);
                    }
                } catch (Throwable outcomeThrowable) {
                    AppLog.logErrorWithThrowable(128, outcomeThrowable);
                }
            } catch (Throwable internalError) {
                // Any other throwable is wrapped in an ExceptionWithErrorCode and then stored the
                // same way as a declared error.
                ExceptionWithErrorCode commandError;
                try {
                    commandError = new ExceptionWithErrorCode(internalError);
                } catch (Throwable wrapError) {
                    // wrapping failed: store an empty result and rethrow
                    try {
                        if (state != STATUS_CANCELED && command.isCancelled()) {
                            state = STATUS_CANCELED;
                        }
                        if (state != STATUS_CANCELED) {
                            Outcome res = new Outcome();
                            state = STATUS_RESULT;
                            res.value = null;

                            outcomes.put(requestId, res);
                        }
                    } catch (Throwable outcomeThrowable) {
                        AppLog.logErrorWithThrowable(128, outcomeThrowable);
                    }
                    throw wrapError;
                }
                try {
                    if (state != STATUS_CANCELED && command.isCancelled()) {
                        state = STATUS_CANCELED;
                    }
                    if (state != STATUS_CANCELED) {
                        Outcome res = new Outcome();
                        state = STATUS_COMMAND_ERROR;

                        AppLog.logErrorWithThrowable(128, commandError);
                        if (commandError.getOriginalThrowable() != null) {
                            AppLog.logErrorWithThrowable(128, commandError.getOriginalThrowable());
                        }
                        res.error = commandError;
                        res.command = command;

                        outcomes.put(requestId, res);
                    }
                } catch (Throwable outcomeThrowable) {
                    AppLog.logErrorWithThrowable(128, outcomeThrowable);
                }
            } finally {
                // This runs on every path. When a cancel arrives during call(), the receiver can
                // get STATUS_CANCELED both from cancel() and from here.
                try {
                    if (receiver != null) {
                        receiver.send(state, data);
                    }
                } catch (Throwable e) {
                    AppLog.logErrorWithThrowable(128, e);
                }
                long duration = System.currentTimeMillis() - time;
                AppLog.logDebug(128, "[TIME] COMMAND (ms): ", duration);
            }
        }
    }

    private final class CommandHandler extends Handler {
        public CommandHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int startId = msg.arg1;
            switch (msg.what) {
                case WHAT_ADD: {
                    String requestId = (String) msg.obj;
                    AppLog.logDebug(128, "handleMSG reqid=", requestId);
                    Execution next = pending.get(requestId);
                    current = next;
                    pending.remove(requestId);
                    // next is null when a cancel removed the entry from pending after this message
                    // was posted.
                    if (next != null) {
                        next.execute();
                    }
                    current = null;
                    break;
                }
            }
            // stopSelf(int) stops the service only when startId is the newest start request, so a
            // busy service stays alive until the message for its latest intent is handled.
            CommandStore.this.stopSelf(startId);
        }
    }

    /**
     * Command outcome: command result or execution error and origin command.
     */
    public static class Outcome {
        /**
         * value is set on success and is null when the command returns nothing. error and command
         * are set only when the command failed.
         */
        public Object value;
        public ExceptionWithErrorCode error;
        public CommandResult<?> command;
    }
}
