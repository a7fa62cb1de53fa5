/*
 * Builds a general alert dialog whose title, message, button texts and extra content come from
 * fragment arguments. newInstance and newInstanceWithExtra fill in defaults and delegate to
 * newInstanceFull, which packs every option into a Bundle. onCreateDialog reads them back, picks
 * side-by-side or stacked buttons, shows a progress bar, image or e-mail form by type, and wires
 * both buttons to the host activity through DialogResultListener, finishing a host that is not a
 * listener. The host is held through a weak reference, and onDestroyView dismisses the dialog and
 * drops the view fields.
 */
package com.lorlavia.app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.storage.GeneralPreferences;

import java.lang.ref.WeakReference;

public class MessageDialogFragment extends DialogFragment {

  /**
   * Taken when the dialog is built; the click handlers read it and leave the host alone once the
   * activity has been collected.
   */
  private WeakReference<Activity> activityRef;
  private TextView messageView;
  private int dialogId;
  private EditText emailField;
  private ProgressBar progressBar;
  private EditText textField;
  /**
   * Returned to the host as the result of Cancel, and of Confirm for every type except the e-mail
   * form.
   */
  private String extra;

  public static MessageDialogFragment newInstance(int dialogId, int dialogType, String title, String message) {
    // The short form has no cancel button, extra text, image or HTML, and uses the default OK
    // label.
    return newInstanceFull(dialogId, dialogType, title, message, null, false, null, 0, null, false);
  }

  public static MessageDialogFragment newInstanceWithExtra(int dialogId, int dialogType, String title, String message, String confirmText, boolean hasCancel, String extra, int extraImage) {
    return newInstanceFull(dialogId, dialogType, title, message, confirmText, hasCancel, extra, extraImage, null, false);
  }

  public static MessageDialogFragment newInstanceFull(int dialogId, int dialogType, String title, String message, String confirmText, boolean hasCancel, String extra, int extraImage, String cancelText, boolean isHtml) {
    MessageDialogFragment fragment = new MessageDialogFragment();
    Bundle args = new Bundle();
    args.putInt("dialog_id", dialogId);
    args.putInt("type", dialogType);
    args.putString("title", title);
    args.putString("message", message);
    args.putString("confirm_text", confirmText);
    args.putString("extra", extra);
    args.putInt("extra_image", extraImage);
    args.putBoolean("has_cancel", hasCancel);
    args.putString("cancel_text", cancelText);
    args.putBoolean("need_html", isHtml);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    activityRef = new WeakReference<Activity>(getActivity());
    final String title = getArguments().getString("title");
    final String message = getArguments().getString("message");
    final int dialogType = getArguments().getInt("type");
    final String confirmText = getArguments().getString("confirm_text");
    final String cancelText = getArguments().getString("cancel_text");
    final boolean isHtml = getArguments().getBoolean("need_html", false);
    extra = getArguments().getString("extra");
    final boolean hasCancel = getArguments().getBoolean("has_cancel");
    dialogId = getArguments().getInt("dialog_id");

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom, null);
    TextView titleView = view.findViewById(R.id.title);
    messageView = view.findViewById(R.id.message);
    TextView confirm = view.findViewById(R.id.dialog_custom_confirm);
    TextView cancel = view.findViewById(R.id.dialog_custom_cancel);

    // Button width matters only when both buttons are shown; the upper-cased confirm label is
    // measured with the title's paint against half the dialog width. Example: with a 300 px dialog
    // width, a label wider than 150 px switches to the stacked layout.
    if (confirmText != null && hasCancel) {
      Rect textBounds = new Rect();
      String confirmTextUpper = confirmText.toUpperCase();
      Paint paint = titleView.getPaint();
      paint.getTextBounds(confirmTextUpper, 0, confirmTextUpper.length(), textBounds);
      int minForAlongside = getResources().getDimensionPixelSize(R.dimen.dialog_width) / 2;
      boolean useStackedButtons = textBounds.width() > minForAlongside;
      if (useStackedButtons) {
        // From here on, cancel and confirm point to the stacked buttons, so all later setup
        // applies to them.
        cancel = view.findViewById(R.id.dialog_custom_cancel_stacked);
        confirm = view.findViewById(R.id.dialog_custom_confirm_stacked);
        view.findViewById(R.id.dialog_custom_alongside_buttons).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_custom_stacked_buttons).setVisibility(View.VISIBLE);
      }
    }

    if (hasCancel) {
      cancel.setVisibility(View.VISIBLE);
      // A null cancel label falls back to the app's cancel string.
      String text = cancelText != null ? cancelText : TheApp.getAppContext().getResources().getString(R.string.cancel);
      cancel.setText(text.toUpperCase());
      cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Activity activity = null;
          if (activityRef != null) {
            activity = activityRef.get();
          }

          if (activity != null) {
            if (activity instanceof DialogResultListener) {
              ((DialogResultListener) activity).onCancel(dialogId, extra);
            } else {
              activity.finish();
            }
          }

          // An exception from dismiss is ignored so that the click handler does not crash the app.
          try {
            dismiss();
          } catch (Exception ignored) {
          }

        }
      });
    }

    if (confirmText != null) {
      confirm.setText(confirmText.toUpperCase());
    } else {
      confirm.setText(getString(R.string.button_ok).toUpperCase());
    }
    confirm.setVisibility(View.VISIBLE);

    progressBar = view.findViewById(R.id.progress);

    if (title == null) {
      titleView.setVisibility(View.GONE);
    } else {
      titleView.setText(title);
      titleView.setVisibility(View.VISIBLE);
    }

    // Types: 1 progress, 2 progress with cancel, 3 image, 4 e-mail form
    if(dialogType == 1 || dialogType == 2) {
      progressBar.setVisibility(View.VISIBLE);
      // Type 2 gives the confirm button the cancel label while it still reports through onConfirm;
      // type 1 hides it, leaving no confirm button.
      if(dialogType == 2) {
        confirm.setText(TheApp.getAppContext().getResources().getString(R.string.cancel).toUpperCase());
      } else {
        confirm.setVisibility(View.GONE);
      }
    } else if(dialogType == 3) {
      final ImageView image = view.findViewById(R.id.image);
      int resId = getArguments().getInt("extra_image", 0);
      // An id of zero or below leaves the image hidden.
      if(resId > 0) {
        image.setVisibility(View.VISIBLE);
        image.setImageResource(resId);
      }
    } else if(dialogType == 4) {
      emailField = view.findViewById(R.id.email);
      emailField.setVisibility(View.VISIBLE);
      // A stored e-mail is prefilled, with the cursor placed at its end.
      String email = GeneralPreferences.getEmail();
      if(email != null) {
        emailField.setText(email);
        emailField.setSelection(emailField.getText().length());
      }
      textField = view.findViewById(R.id.text_message);
      textField.setVisibility(View.VISIBLE);
    }

    if (message != null) {
      if (isHtml) {
        messageView.setText(Html.fromHtml(message));
      } else {
        messageView.setText(message);
      }
      messageView.setVisibility(View.VISIBLE);
    }

    confirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Activity activity = null;
        if (activityRef != null) {
          activity = activityRef.get();
        }

        if (activity != null) {
          if (activity instanceof DialogResultListener) {
            // For the e-mail form, the entered address is saved to preferences before the message
            // text is sent as the result.
            if(dialogType == 4) {
              GeneralPreferences.setEmail(emailField.getText().toString());
              ((DialogResultListener) activity).onConfirm(dialogId, textField.getText().toString());
            } else {
              ((DialogResultListener) activity).onConfirm(dialogId, extra);
            }
          } else {
            activity.finish();
          }
        }

        try {
          dismiss();
        } catch (Exception e) {
        }

      }
    });

    dialogBuilder.setView(view);
    return dialogBuilder.create();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dismisses the dialog along with the view and clears the view fields, so the fragment keeps
    // no views after they are destroyed.
    Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.dismiss();
    }

    progressBar = null;
    messageView = null;
    emailField = null;
    textField = null;
  }

  @Override
  public void onStart(){
    super.onStart();
    Dialog dialog = getDialog();
    // Without a dialog there is no window to size.
    if (dialog == null) {
      return;
    }

    int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width);
    dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

  }
}
