package com.aldedor.valterex.common;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was given, until the text fits its width on
 * one line; it never goes below the minimum text size.
 */
public class AutoResizeTextView extends TextView {

    private final float mMaxTextSize;
    /**
     * Stays 0 until setMinTextSize is called, so until then text may shrink down to 0 px.
     */
    private float mMinTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Taken once, from the size given in the layout. fitText only changes the shown size, so
        // text grows back when the width allows.
        mMaxTextSize = getTextSize();
    }

    /**
     * @param minTextSize smallest text size, in pixels
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    private void fitText(int width) {
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before the first layout, and while the constructor of TextView runs, there is no width.
        if (available <= 0 || mMaxTextSize == 0) {
            return;
        }
        CharSequence text = getText();
        // A copy, so measuring trial sizes leaves the view's own paint alone.
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        while (size > mMinTextSize && paint.measureText(text, 0, text.length()) > available) {
            // Steps of 1 px, clamped to the minimum. Max 20 and min 12.5 try 20, 19 … 13, 12.5.
            size = Math.max(mMinTextSize, size - 1);
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
