package com.lorlavia.app;

/**
 * Attribute sets of the custom views, in the index order the views read them
 * (declared in res/values/main.xml).
 */
public final class AttrStyles {
    /** 0 font style name, 1 text colour, 2 touch colour. */
    public static final int[] FontTextView = R.styleable.FontTextView;
    /** 0 image, 1 overlay, 2 diameter. */
    public static final int[] CircleView = R.styleable.CircleView;
    /** 0 inset foreground. */
    public static final int[] ScrimInsetsView = R.styleable.ScrimInsetsView;

    private AttrStyles() {
    }
}
