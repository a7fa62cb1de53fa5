package com.lorlavia.app.ui.view;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        // Order matters. applyScaleAndAlpha overwrites the translation, pivots and alpha set by
        // the base step, and applyExtraTransform can override both.
        applyBaseTransform(view, position);
        applyScaleAndAlpha(view, position);
        applyExtraTransform(view, position);
    }

    protected void applyBaseTransform(View view, float position) {
        final float width = view.getWidth();

        // Resets every property a previous transform may have left on the page.
        view.setRotationX(0);
        view.setRotationY(0);
        view.setRotation(0);
        view.setScaleX(1);
        view.setScaleY(1);
        view.setPivotX(0);
        view.setPivotY(0);
        view.setTranslationY(0);
        // -width * position cancels the pager's scroll: at position -1 the page is moved right by
        // one width.
        view.setTranslationX(isTranslationDisabled() ? 0f : -width * position);
        if(isFadingEnabled()) {
            view.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
            view.setEnabled(false);
        }else{
            view.setEnabled(true);
            view.setAlpha(1);
        }
    }

    protected void applyScaleAndAlpha(View view, float position){
        float sMaxScale = 1f;
        float sMinScale = 0.9f;
        float sMaxAlpha = 1f;
        float sMinAlpha = 0.4f;

        if (position <= -1f || position >= 1f) {
            return;
        }

        float height = view.getHeight();
        float width = view.getWidth();

        // Scale bottoms out at 0.9 once |position| reaches 0.1; a position of 0.05 gives 0.95.
        float scale = Math.max(sMinScale, sMaxScale - Math.abs(position));

        float scaleDist = sMaxScale - scale;

        float vMargin = height * scaleDist / 2;
        float hMargin = width * scaleDist/2;

        view.setPivotY(height * .5f);
        view.setPivotX(width * .5f);

        if (position < 0) {
            // Width 1000 and height 1600 at scale 0.9 give hMargin 50 and vMargin 80, so a left
            // page moves by 50 - 40 = 10.
            view.setTranslationX(hMargin - vMargin / 2);
        } else {
            view.setTranslationX(-hMargin + vMargin / 2);
        }

        view.setScaleX(scale);
        view.setScaleY(scale);
        // Maps scale 0.9..1 onto alpha 0.4..1; scale 0.95 gives 0.7.
        view.setAlpha(sMinAlpha + (scale - sMinScale) / (sMaxScale - sMinScale) * (sMaxAlpha - sMinAlpha));
    }

    /**
     * Apply any custom transformation to the ViewPager page after the base and
     * scale/alpha transforms. Does nothing by default.
     *
     * @param view     the page view being transformed
     * @param position position of the page relative to the current page
     */
    protected void applyExtraTransform(View view, float position) {
    }

    /**
     * Return true if pages should be faded out once they are a full page or more away
     * from the current position, false if pages should not fade.
     *
     * @return boolean if pages should fade out
     */
    protected boolean isFadingEnabled() {
        return true;
    }

    /**
     * Return true if the page's translation should stay at zero, false if the base
     * transform should counter the pager's horizontal offset.
     *
     * @return boolean if page should keep translation property static
     */
    protected boolean isTranslationDisabled(){
        return false;
    }
}
