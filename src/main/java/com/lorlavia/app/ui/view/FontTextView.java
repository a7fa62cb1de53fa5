/*
 * Text view that applies a font and pressed/focused text colors from XML attributes, and recovers
 * when the normal measure pass throws IndexOutOfBoundsException. On that failure, styled text is
 * copied into a SpannableStringBuilder. collectSpanBreaks then pads spans with spaces until a
 * measure succeeds, and restoreSpans removes each added space again, keeping it only where
 * removing it makes measuring fail. Plain text, or styled text that no padding repairs, is
 * measured as a plain string without spans. Every attempt goes through measureRaw, which replaces
 * the view's text, so the shown text can differ from what the caller set.
 */
package com.lorlavia.app.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.lorlavia.app.AttrStyles;
import com.lorlavia.app.utils.MediaUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FontTextView extends AppCompatTextView {
    private static final String TAG = FontTextView.class.getSimpleName();

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    /**
     * Walks the spans in getSpans order and records which spans got which padding. A span gets a
     * space before it when the preceding character is not a space, and a space after it when the
     * following character is not a space. After each span it tries a measure, and the first
     * success returns the lists gathered so far, so later spans are left untouched. If no attempt
     * succeeds, notFound is returned and the caller measures the current text as a plain string.
     */
    private SpanResult collectSpanBreaks(
            SpannableStringBuilder spannable, int widthMeasureSpec, int heightMeasureSpec
    ) {
        Object[] toReplace = spannable.getSpans(0, spannable.length(), Object.class);

        List<Object> leadingSpans = new ArrayList<>(toReplace.length);
        List<Object> trailingSpans = new ArrayList<>(toReplace.length);
        for (Object span : toReplace) {
            int start = spannable.getSpanStart(span);
            if (isNotSpaceAt(spannable, start - 1)) {
                spannable.insert(start, " ");
                leadingSpans.add(span);
            }
            // The end is read after the leading insert because that insert may have moved it.
            int end = spannable.getSpanEnd(span);
            if (isNotSpaceAt(spannable, end)) {
                spannable.insert(end, " ");
                trailingSpans.add(span);
            }

            // A measure that still throws IndexOutOfBoundsException moves on to pad the next span,
            // keeping the spaces already added.
            try {
                measureRaw(spannable, widthMeasureSpec, heightMeasureSpec);
                return SpanResult.ofFound(leadingSpans, trailingSpans);
            } catch (IndexOutOfBoundsException ignored) { }
        }

        return SpanResult.notFound();
    }

    /**
     * Drops every span. getText() here is whatever the last setText left, which after failed
     * padding attempts is the padded text, spaces included.
     */
    private void measureAsPlainText(int widthMeasureSpec, int heightMeasureSpec) {
        measureRaw(getText().toString(), widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only Spanned text gets the padding repair, and it works on a new builder so the caller's
     * CharSequence is not edited in place.
     */
    private void measureText(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence text = getText();
        if (text instanceof Spanned) {
            measureSpannable(
                    new SpannableStringBuilder(text),
                    widthMeasureSpec,
                    heightMeasureSpec
            );
        } else {
            measureAsPlainText(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureSpannable(
            SpannableStringBuilder spannable, int widthMeasureSpec, int heightMeasureSpec
    ) {
        long start = System.currentTimeMillis();

        SpanResult result = collectSpanBreaks(spannable, widthMeasureSpec, heightMeasureSpec);

        if (result.found) {
            restoreSpans(widthMeasureSpec, heightMeasureSpec, spannable, result);
        } else {
            measureAsPlainText(widthMeasureSpec, heightMeasureSpec);
        }
     }

    /**
     * Positions outside the text count as spaces, so no padding goes before a span at index 0 or
     * after one that ends at the text's end. For "ab", pos -1 or 2 gives false.
     */
    private boolean isNotSpaceAt(CharSequence text, int pos) {
        return pos >= 0 && pos < text.length() && text.charAt(pos) != ' ';
    }

    /**
     * Undoes the padding one space at a time, trailing spaces first and then leading ones. It
     * re-measures after each removal and puts the space back when the measure throws. Each span's
     * start or end is read fresh because earlier deletions and re-inserts shift positions.
     */
    @SuppressLint("WrongCall")
    private void restoreSpans(
            int widthMeasureSpec, int heightMeasureSpec, SpannableStringBuilder spannable,
            SpanResult result
    ){
        for (Object span : result.trailingSpans) {
            int end = spannable.getSpanEnd(span);
            spannable.delete(end, end + 1);
            try {
                measureRaw(spannable, widthMeasureSpec, heightMeasureSpec);
            } catch (IndexOutOfBoundsException e) {
                spannable.insert(end, " ");
            }
        }

        // stays set until a measure pass succeeds
        boolean stillBroken = true;
        for (Object span : result.leadingSpans) {
            int start = spannable.getSpanStart(span);
            spannable.delete(start - 1, start);
            try {
                measureRaw(spannable, widthMeasureSpec, heightMeasureSpec);
                stillBroken = false;
            } catch (IndexOutOfBoundsException e) {
                stillBroken = true;
                spannable.insert(start - 1, " ");
            }
        }
        // stillBroken reflects only the last leading-span attempt. It is true when there were no
        // leading spans or that attempt threw, and then the current text is set and measured once
        // more. Example: with leading spans A and B, if removing A's space measures fine but
        // removing B's throws, B's space is restored and this final measure runs.
        if (stillBroken) {
            setText(spannable);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Every measure attempt goes through here. setText swaps the view's content before the
     * framework measure, so a successful attempt also leaves that text on screen. WrongCall is
     * suppressed because onMeasure is called directly.
     */
    @SuppressLint("WrongCall")
    private void measureRaw(CharSequence text, int widthMeasureSpec, int heightMeasureSpec) {
        setText(text);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Reads the font name and two colors from the FontTextView attributes. 666 is the default
     * passed to getColor and is then compared against, so a color equal to 666 is treated as not
     * given. Typeface lookup is skipped in edit mode.
     */
    protected void applyAttributes(Context context, AttributeSet set) {
        String style = null;
        int color = 666;
        int touchColor = 666;
        if (set != null) {
            TypedArray typedArray = context.obtainStyledAttributes(set, AttrStyles.FontTextView);

            style = typedArray.getString(0);    // style attr is index 0 (font)
            color = typedArray.getColor(1, 666);   // color is 1
            touchColor = typedArray.getColor(2, 666);   // touchColor is 2

            // Example: with color set and touchColor absent, pressed and focused use the normal
            // color too. With only touchColor set, the current text color stays the normal color
            // and touchColor applies when pressed or focused.
            if(color != 666 || touchColor != 666){
                // ColorStateList picks the first matching entry, so the empty default set must
                // come last or it would match every state.
                int[][] states = new int[][] {
                        new int[] {  android.R.attr.state_pressed }, // pressed
                        new int[] {  android.R.attr.state_focused}, // focused
                        new int[]{} // default
                };

                int normalColor = color != 666 ? color : getCurrentTextColor();
                int pressedColor = touchColor != 666 ? touchColor : normalColor;
                int[] colors = new int[] {
                        pressedColor,
                        pressedColor,
                        normalColor
                };
                ColorStateList list = new ColorStateList(states, colors);
                setTextColor(list);
            }
            typedArray.recycle();
        }

        // check the styling and fallback options
        if(isInEditMode()) return;
        // Any other style name, or none, leaves the existing typeface unchanged.
        if("fv-almelo".equals(style)){
            setTypeface(MediaUtils.getAlmeloTypeface(context));
        }else if("gidole-play".equals(style)){
            setTypeface(MediaUtils.getGidoleTypeface(context));
        }
    }

    /**
     * Only an IndexOutOfBoundsException from the normal measure triggers the repair path; other
     * exceptions propagate.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }catch(IndexOutOfBoundsException e){
            measureText(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Result of collectSpanBreaks: found, carrying the spans that received a leading or trailing
     * space, or notFound with both lists null, which restoreSpans is never given.
     */
    private static class SpanResult {
        public final boolean found;
        public final List<Object> leadingSpans;
        public final List<Object> trailingSpans;

        private SpanResult(boolean found, List<Object> leadingSpans, List<Object> trailingSpans) {
            this.found = found;
            this.leadingSpans = leadingSpans;
            this.trailingSpans = trailingSpans;
        }

        public static SpanResult ofFound(List<Object> leadingSpans, List<Object> trailingSpans) {
            return new SpanResult(true, leadingSpans, trailingSpans);
        }

        public static SpanResult notFound() {
            return new SpanResult(false, null, null);
        }
    }
}
