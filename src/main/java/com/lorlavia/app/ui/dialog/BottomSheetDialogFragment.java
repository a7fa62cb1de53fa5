/*
 * Builds a BottomSheetDialog for this fragment and registers itself for the dialog's show, state
 * and slide events, whose handlers here do nothing so subclasses can override the ones they need.
 */
package com.lorlavia.app.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

public class BottomSheetDialogFragment extends DialogFragment
        implements DialogInterface.OnShowListener,
        BottomSheetDialog.StateCallback, BottomSheetDialog.SlideCallback {

  private BottomSheetDialog bottomSheetDialog;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // With no style set, getTheme gives 0 and the dialog falls back to its theme attribute.
    bottomSheetDialog = new BottomSheetDialog(getActivity(), getTheme());
    bottomSheetDialog.setStateCallback(this);
    bottomSheetDialog.setSlideCallback(this);
    bottomSheetDialog.setOnShowListener(this);
    return bottomSheetDialog;
  }

  @Override
  public void onStateChanged(@NonNull View view, int state) {

  }

  @Override
  public void onSlide(@NonNull View view, float offset) {

  }

  @Override
  public void onShow(DialogInterface dialogInterface) {

  }
}
