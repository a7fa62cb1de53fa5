/*
 * Wraps dialog content in a full-screen container whose bottom sheet frame is driven by
 * BottomSheetBehavior, so the content slides up from the bottom and can be dragged away. Both
 * setContentView overrides route the content through createContainer, which attaches the behavior,
 * the tap-outside handler and an accessibility dismiss action. Sheet events pass from the behavior
 * callback to the private onSlide and onStateChanged, then on to the optional SlideCallback and
 * StateCallback, and a hidden sheet cancels the dialog. The cancelable flag is shared by the
 * behavior's hideable setting, the outside tap and the accessibility action.
 */
package com.lorlavia.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.lorlavia.app.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetDialog extends Dialog {

  private boolean cancelable = true;
  private boolean canceledOnTouchOutside = true;
  /**
   * Set once the close-on-touch-outside value is known, either read from the theme or given to
   * setCanceledOnTouchOutside; until then shouldCancelOnTouchOutside reads the theme before using
   * canceledOnTouchOutside.
   */
  private boolean touchOutsideResolved;
  /**
   * Null until the first setContentView call creates the container, so setCancelable checks it
   * before use.
   */
  private BottomSheetBehavior<FrameLayout> behavior;

  /**
   * Forwards behavior events to this dialog's own handlers, which read the user callbacks at event
   * time, so callbacks may be set before or after the content.
   */
  private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
      BottomSheetDialog.this.onSlide(bottomSheet, slideOffset);
    }

    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
      BottomSheetDialog.this.onStateChanged(bottomSheet, newState);
    }
  };


  public BottomSheetDialog(@NonNull Context context, @StyleRes int theme) {
    // The theme has to be known before the super constructor runs, hence the static helper.
    super(context, resolveTheme(context, theme));
    // Must come before any content is added, because requesting a window feature after content is
    // set throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  @StyleRes
  private static int resolveTheme(@NonNull Context context, @StyleRes int themeId) {
    // Zero means no explicit theme, so the context's bottomSheetDialogTheme attribute is used when
    // present.
    if (themeId == 0) {
      TypedValue outValue = new TypedValue();
      if (context.getTheme().resolveAttribute(R.attr.bottomSheetDialogTheme, outValue, true)) {
        themeId = outValue.resourceId;
      } else {
        // The theme sets no bottom sheet dialog theme: fall back to the default style
        themeId = R.style.Theme_Design_Light_BottomSheetDialog;
      }
    }
    return themeId;
  }

  private void onSlide(@NonNull View bottomSheet, float slideOffset) {
    if (slideCallback != null) {
      slideCallback.onSlide(bottomSheet, slideOffset);
    }
  }

  private void onStateChanged(@NonNull View bottomSheet, int newState) {
    if (stateCallback != null) {
      stateCallback.onStateChanged(bottomSheet, newState);
    }
    // 5: the sheet was hidden
    if (newState == 5) {
      cancel();
    }
  }

  private boolean shouldCancelOnTouchOutside() {
    // Reads the window attribute once and caches it; later calls return the cached value.
    if (!touchOutsideResolved) {
      if (Build.VERSION.SDK_INT < 11) {
        canceledOnTouchOutside = true;
      } else {
        TypedArray styledAttributes = getContext().obtainStyledAttributes(new int[]{android.R.attr.windowCloseOnTouchOutside});
        // Defaults to true when the theme does not set the attribute.
        canceledOnTouchOutside = styledAttributes.getBoolean(0, true);
        styledAttributes.recycle();
      }

      touchOutsideResolved = true;
    }

    return canceledOnTouchOutside;
  }

  private View createContainer(int layoutResId, @Nullable View view, @Nullable ViewGroup.LayoutParams params) {
    // The inflated layout holds the sheet frame and the touch_outside view, and the whole layout
    // becomes the dialog's content.
    final FrameLayout container = (FrameLayout)View.inflate(getContext(), R.layout.design_bottom_sheet_dialog, null);
    // A given view wins over the layout id; the layout is inflated with the container's params but
    // not attached.
    if (layoutResId != 0 && view == null) {
      view = getLayoutInflater().inflate(layoutResId, container, false);
    }

    final FrameLayout bottomSheet = container.findViewById(R.id.design_bottom_sheet);
    behavior = BottomSheetBehavior.from(bottomSheet);
    behavior.addBottomSheetCallback(bottomSheetCallback);
    // A sheet dragged to hidden cancels the dialog through onStateChanged, so hiding is allowed
    // only while the dialog is cancelable.
    behavior.setHideable(cancelable);

    if (params == null) {
      bottomSheet.addView(view);
    } else {
      bottomSheet.addView(view, params);
    }

    View touchOutside = container.findViewById(R.id.touch_outside);
    touchOutside.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Taps on the area around the sheet cancel only when the dialog is cancelable, still shown
        // and allowed to close on outside touch.
        if (cancelable && isShowing() && shouldCancelOnTouchOutside()) {
          cancel();
        }
      }
    });

    ViewCompat.setAccessibilityDelegate(bottomSheet, new AccessibilityDelegateCompat() {
      @Override
      public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        if (cancelable) {
          // 1048576: accessibility dismiss action
          info.addAction(1048576);
          info.setDismissable(true);
        } else {
          info.setDismissable(false);
        }
      }

      @Override
      public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Handles the dismiss action advertised above; every other action goes to the default
        // handling.
        if (action == 1048576 && cancelable) {
          cancel();
          return true;
        }

        return super.performAccessibilityAction(host, action, args);
      }
    });

    return container;
  }

  // Notified while the sheet slides
  private SlideCallback slideCallback;

  // Notified when the sheet changes state
  private StateCallback stateCallback;

  public void setSlideCallback(SlideCallback callback) {
    slideCallback = callback;
  }

  public void setStateCallback(StateCallback callback) {
    stateCallback = callback;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The window must span the screen so that the container's touch_outside area covers everything
    // around the sheet.
    super.onCreate(savedInstanceState);
    //make dialog fullscreen
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  @Override
  public void setCancelable(boolean cancelable) {
    super.setCancelable(cancelable);
    // Only a change touches the behavior; if no content exists yet, createContainer applies the
    // new value when it runs.
    if (this.cancelable != cancelable) {
      this.cancelable = cancelable;
      if (behavior != null) {
        behavior.setHideable(cancelable);
      }
    }
  }

  @Override
  public void setCanceledOnTouchOutside(boolean cancel) {
    super.setCanceledOnTouchOutside(cancel);
    // Enabling outside-touch cancel also makes the dialog cancelable, because the outside tap
    // handler requires both.
    if (cancel && !cancelable) {
      cancelable = true;
    }

    canceledOnTouchOutside = cancel;
    // An explicit value replaces the theme lookup in shouldCancelOnTouchOutside.
    touchOutsideResolved = true;
  }

  @Override
  public void setContentView(int layoutResID) {
    // Each call builds a new container and attaches a new behavior to it.
    super.setContentView(createContainer(layoutResID, null, null));
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(createContainer(0, view, null));
  }

  public interface StateCallback {
    void onStateChanged(@NonNull View view, int state);
  }

  public interface SlideCallback {
    void onSlide(@NonNull View view, float offset);
  }

}
