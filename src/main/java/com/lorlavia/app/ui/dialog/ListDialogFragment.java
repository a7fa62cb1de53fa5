/*
 * Shows an alert dialog with a title, a checkable list and two buttons. newInstance stores the id,
 * title, items and initially checked index in the arguments, and onCreateDialog reads them back
 * and hands the items and index to CheckListAdapter, which keeps the selection while the list is
 * shown. The host receives the Save result only by implementing DialogResultListener, and the
 * dialog id tells it which dialog answered. onStart sizes the window to the dialog width
 * dimension.
 */
package com.lorlavia.app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;

import java.util.ArrayList;
import java.util.List;

/** A custom {@link DialogFragment} class that creates and shows an {@link AlertDialog}. */
public class ListDialogFragment extends DialogFragment {

    /**
     * Dialog showing a checkable list; Save returns the adapter's checked index and Cancel only
     * dismisses.
     */
    private int dialogId;
    private List<String> items;
    /**
     * Items and adapter are rebuilt from the arguments each time onCreateDialog runs, so after
     * re-creation the checked index starts again from the stored argument.
     */
    private com.lorlavia.app.ui.adapter.CheckListAdapter adapter;

    /** Creates a new {@link DialogFragment} object. */
    public static ListDialogFragment newInstance(int dialogId, String title, String extra, ArrayList<String> items, int checkedIndex) {
        ListDialogFragment fragment = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("dialog_id", dialogId);
        args.putString("extra", extra);
        args.putStringArrayList("items", items);
        // Stored under the key "states" and read back under the same key in onCreateDialog.
        args.putInt("states", checkedIndex);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString("title");
        dialogId = getArguments().getInt("dialog_id");
        items = getArguments().getStringArrayList("items");
        int checkedIndex = getArguments().getInt("states");
        getArguments().getString("extra");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_list_custom, null);
        TextView titleView = view.findViewById(R.id.title);
        TextView confirm = view.findViewById(R.id.dialog_custom_confirm);
        TextView cancel = view.findViewById(R.id.dialog_custom_cancel);

        ListView listView = view.findViewById(R.id.list);
        adapter = new com.lorlavia.app.ui.adapter.CheckListAdapter(getActivity());
        listView.setAdapter(adapter);
        adapter.setItems(items, checkedIndex);

        // Button labels come from the application context's resources and are shown in upper case.
        confirm.setText(TheApp.getAppContext().getResources().getString(R.string.label_save).toUpperCase());
        confirm.setVisibility(View.VISIBLE);
        cancel.setText(TheApp.getAppContext().getResources().getString(R.string.cancel).toUpperCase());
        cancel.setVisibility(View.VISIBLE);

        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                // If the activity is gone or is not a listener, Save does nothing and the dialog
                // stays open.
                if(activity != null && activity instanceof DialogResultListener) {
                    ((DialogResultListener)activity).onConfirm(dialogId, adapter.getCheckedIndex());
                    dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        dialogBuilder.setView(view);
        return dialogBuilder.create();
    }

    @Override
    public void onStart(){
        super.onStart();
        // With no dialog there is no window to size.
        if (getDialog() == null)
            return;

        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width);
        // The width comes from a dimension resource and the height wraps the content.
        getDialog().getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
