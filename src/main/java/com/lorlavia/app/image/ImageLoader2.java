/*
 * Loads images into ImageViews through an ImageLoader. Each view's tag records the url it is meant
 * to show, and the callback reads that tag back to check what the view currently displays. display
 * sizes the request to the view's current width and height and always uses the zero-fade callback.
 * stop, pause and resume pass straight through to the loader.
 */
package com.lorlavia.app.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.utils.AppLog;

public class ImageLoader2 {

    private static final ImageLoader.LoadCallback<ImageView> fadeLoader = new ImageViewCallback(300);
    /**
     * Zero duration makes setBitmap set the bitmap directly, with no cross-fade.
     */
    private static final ImageLoader.LoadCallback<ImageView> instantLoader = new ImageViewCallback(0);
    private final ImageLoader<ImageView> loader = new ImageLoader<>();

    /**
     * Adapter that lets ImageLoader read and write an ImageView's url tag and put bitmaps or
     * placeholders into it.
     */
    public static class ImageViewCallback implements ImageLoader.LoadCallback<ImageView> {

        /**
         * Fade length in milliseconds; 0 or less disables the transition.
         */
        protected int fadeDuration;

        public ImageViewCallback(int fadeDuration) {
            this.fadeDuration = fadeDuration;
        }

        @Override
        public String getUrlOf(ImageView imageView) {
            // Returns null when no url has been tagged on the view yet.
            return (String) imageView.getTag(R.id.image_loader_view_tag);
        }

        @Override
        public void onUrlChanged(ImageView imageView, String url) {
            imageView.setTag(R.id.image_loader_view_tag, url);
        }

        // True when the view already shows a live bitmap for this url
        @Override
        public boolean isShowingUrl(ImageView view, String url) {
            Drawable drawable = view.getDrawable();
            if (drawable == null) {
                return false;
            }
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                return (bitmap == null || bitmap.isRecycled()) ? false : TextUtils.equals(getUrlOf(view), url);
            }
            if (!(drawable instanceof TransitionDrawable)) {
                return false;
            }
            // Layer 1 is the incoming bitmap added by setBitmap, so a view still in the middle of
            // a fade counts as showing its new url.
            Drawable incomingDrawable = ((TransitionDrawable) drawable).getDrawable(1);
            if (incomingDrawable instanceof BitmapDrawable) {
                Bitmap incomingBitmap = ((BitmapDrawable) incomingDrawable).getBitmap();
                return (incomingBitmap == null || incomingBitmap.isRecycled()) ? false : TextUtils.equals(getUrlOf(view), url);
            }
            return false;
        }

        @Override
        public void onBitmapLoaded(ImageView imageView, Bitmap bitmap) {
            AppLog.logTrace(128, bitmap.isRecycled(), "url=", imageView != null ? getUrlOf(imageView) : null);
            // A recycled bitmap cannot be drawn, so the tag and the image are cleared instead.
            if (bitmap.isRecycled()) {
                onUrlChanged(imageView, null);
                imageView.setImageDrawable(null);
                return;
            }

            int sdkInt = Build.VERSION.SDK_INT;
            Bitmap.Config config = bitmap.getConfig();
            // API 11–13 with a known config get an immutable copy, and API 17 and up use the
            // bitmap as is. Anything else goes through createBitmap: for example, API 15 gets
            // createBitmap, API 12 with ARGB_8888 gets a copy, and API 21 gets the same bitmap.
            if (config != null && sdkInt >= 11 && sdkInt <= 13) {
                setBitmap(imageView, bitmap.copy(config, false));
            } else if (sdkInt >= 17) {
                setBitmap(imageView, bitmap);
            } else {
                setBitmap(imageView, Bitmap.createBitmap(bitmap));
            }
        }

        protected void setBitmap(ImageView imageView, Bitmap bitmap) {
            // An empty view has nothing to fade from, so it takes the bitmap directly, just as a
            // zero duration does.
            if (this.fadeDuration <= 0 || imageView.getDrawable() == null) {
                imageView.setImageBitmap(bitmap);
                return;
            }
            // Layer 0 is the current drawable and layer 1 the new bitmap; isShowingUrl relies on
            // this order.
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{imageView.getDrawable(), new BitmapDrawable(TheApp.getAppContext().getResources(), bitmap)});
            transitionDrawable.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(this.fadeDuration);
        }

        @Override
        public void setPlaceholder(ImageView imageView, int resId) {
            imageView.setImageResource(resId);
        }

        @Override
        public void onLoadCancelled(ImageView imageView, String url) {
        }

        @Override
        public void onLoadStarted(ImageView imageView, String url) {
        }
    }


    public void stop() {
        this.loader.cancelAll();
    }

    public void display(String url, ImageView imageView, int resId) {
        // A null view passes -1 for both sizes; a view not yet laid out reports 0.
        this.loader.loadImageResized(url, imageView, resId, instantLoader, imageView != null ? imageView.getWidth() : -1, imageView != null ? imageView.getHeight() : -1);
    }

    public void pause() {
        this.loader.pause();
    }

    public void resume() {
        this.loader.resume();
    }
}
