package com.lorlavia.app.ui.dialog;

/**
 * Host activities implement this to receive each dialog's outcome, tagged by dialog id.
 */
public interface DialogResultListener {
  void onConfirm(int dialogId, Object result);
  void onCancel(int dialogId, Object result);
}
