/*
 * Bottom sheet dialog with confirm and cancel buttons that reports the choice to the host
 * activity, when it implements DialogResultListener, with the fixed id 305 and a string tag, then
 * dismisses itself either way.
 */
package com.lorlavia.app.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlavia.app.R;

public class CalibrationDialogFragment extends BottomSheetDialogFragment {

  public static CalibrationDialogFragment newInstance() {
    return new CalibrationDialogFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The returned view becomes the dialog's content, which BottomSheetDialog wraps in its sheet
    // container.
    View view = inflater.inflate(R.layout.dialog_bottom_sheet_fragment, container, false);
    View btn_confirm = view.findViewById(R.id.btn_confirm);
    View btn_cancel = view.findViewById(R.id.btn_cancel);
    btn_confirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof DialogResultListener) {
          ((DialogResultListener) activity).onConfirm(305, "dialog.calibration");
        }
        // Dismissal happens even when the activity is gone or is not a listener.
        dismiss();
      }
    });
    btn_cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof DialogResultListener) {
          ((DialogResultListener) activity).onCancel(305, "dialog.calibration");
        }
        dismiss();
      }
    });
    return view;
  }
}
