package com.lorlavia.app.ui.dashboard;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.commands.CommandResult;
import com.lorlavia.app.commands.CommandService;
import com.lorlavia.app.utils.DetachableCommandResultReceiver;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

/**
 * Base of the app's screens: a framework fragment with a result receiver for background commands
 * (pass receiver to CommandRunner; a result arrives in onDataReceived, a failure in
 * onCommandError, under the request id the command was submitted with), a blocking progress
 * dialog, dialogs, and finishing the host screen.
 */
public abstract class BaseFragment extends Fragment implements DetachableCommandResultReceiver.ResultListener {

    protected final DetachableCommandResultReceiver receiver = new DetachableCommandResultReceiver(
            TheApp.getAppContext(), CommandService.class, new Handler(Looper.getMainLooper()));

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver.attach(this);
    }

    @Override
    public void onDestroyView() {
        hideProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        receiver.detach();
        super.onDestroy();
    }

    /** A background command finished; requestId is the id it was submitted under. */
    public void onDataReceived(String requestId, Object result) {
    }

    /** A background command failed; by default its message goes to onDataError. */
    @Override
    public void onCommandError(String requestId, ExceptionWithErrorCode e, CommandResult<?> result) {
        onDataError(e != null ? e.getMessage() : null);
    }

    protected void onDataError(String errorText) {
    }

    @Override
    public void onProgress(String requestId) {
    }

    @Override
    public void onSuccess(String requestId, Object value) {
        onDataReceived(requestId, value);
    }

    /** Closes the host screen. */
    protected void finishScreen() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    protected void showDialog(DialogFragment dialog, String tag) {
        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), tag);
        }
    }

    protected void showProgress(boolean show) {
        if (show) {
            showProgressDialog();
        } else {
            hideProgressDialog();
        }
    }

    protected void showProgressDialog() {
        showProgressDialog(TheApp.getAppContext().getString(R.string.label_loading), false);
    }

    /** Shows a progress dialog with the message; it stays up until hideProgressDialog. */
    protected void showProgressDialog(String message, boolean cancelable) {
        if (getActivity() == null) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void hideProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
