package com.lorlavia.app.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.commands.CommandResult;
import com.lorlavia.app.utils.DetachableCommandResultReceiver;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

/**
 * Base of the settings screens (settings, advanced options, developer menu): a scrolling list
 * that subclasses fill with rows through container and inflater, a loading overlay, a progress
 * dialog, short messages, and the inherited result receiver (as resultReceiver) whose results
 * arrive in onDialogResult and onRequestError under the request id they were submitted with.
 */
public abstract class SettingsBaseFragment extends BaseFragment {

    protected ViewGroup container;
    protected LayoutInflater inflater;
    protected final DetachableCommandResultReceiver resultReceiver = receiver;

    private View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, parent, false);
        this.inflater = inflater;
        container = view.findViewById(R.id.settings_container);
        loadingView = view.findViewById(R.id.settings_loading);
        return view;
    }

    /** Adds a thin divider line to the list and returns it so callers can hide it with a row. */
    protected View addDivider() {
        View divider = new View(container.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.divider_padding_left);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(getResources().getColor(R.color.pinkish_grey_two));
        container.addView(divider);
        return divider;
    }

    /** Shows or hides the loading overlay over the list. */
    protected void setLoading(boolean loading) {
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void showProgress(boolean show) {
        setLoading(show);
    }

    /** Shows a progress dialog with the message; it stays up until hideProgress. */
    protected void showProgress(String message, boolean cancelable) {
        showProgressDialog(message, cancelable);
    }

    protected void hideProgress() {
        hideProgressDialog();
    }

    protected void showMessage(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /** A background request finished; tag is the request id it was submitted under. */
    public void onDialogResult(String tag, Object data) {
    }

    /** A background request failed; by default the error is shown as a message. */
    public void onRequestError(String tag, ExceptionWithErrorCode e, CommandResult<?> result) {
        setLoading(false);
        showMessage(e != null && e.getMessage() != null ? e.getMessage()
                : TheApp.getAppContext().getString(R.string.error_message_unknown));
    }

    @Override
    public void onDataReceived(String commandId, Object value) {
        onDialogResult(commandId, value);
    }

    @Override
    public void onCommandError(String commandId, ExceptionWithErrorCode exception, CommandResult<?> result) {
        onRequestError(commandId, exception, result);
    }
}
