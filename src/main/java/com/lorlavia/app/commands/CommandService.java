package com.lorlavia.app.commands;

import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorlavia.app.TheApp;

/**
 * Service that executes commands.
 *
 */
public class CommandService extends CommandStore {

    /**
     * Submit command for execution.
     *
     * @param command  Command to execute.
     * @param receiver Execution result callback to receive instant updates.
     * @return command request id, that could be used to retrieve command's outcome later
     */
    public static String submit(@NonNull CommandResult<?> command, @Nullable ResultReceiver receiver) {
        // The receiver is also passed as owner, so the returned id gets an owner suffix and
        // cancelling by owner needs the same receiver instance; a null receiver leaves the bare
        // command id.
        return enqueueCommand(TheApp.getAppContext(), CommandService.class, command, receiver, receiver);
    }

    public static String execute(@NonNull CommandResult<?> command, @Nullable ResultReceiver receiver) {
        return submit(command, receiver);
    }

    public static String startCommand(@NonNull CommandResult<?> command, @Nullable ResultReceiver receiver) {
        return submit(command, receiver);
    }
}
