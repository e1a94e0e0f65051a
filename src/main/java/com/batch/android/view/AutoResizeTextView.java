/*
 * Shrinks the text after each layout pass. The size at construction is the upper bound. onLayout
 * steps the size down one pixel at a time, measuring each candidate off-screen with a
 * StaticLayout, until the text fits the content box or the size is no longer above the minimum.
 */
package com.batch.android.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size its layout gives down to MIN_TEXT_SIZE pixels,
 * until it fits its height and its maximum number of lines.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 8;

    private final float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured once, so the setTextSize calls made by onLayout do not lower the starting point
        // of later passes.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Empty text or a zero-sized content box leaves the current size untouched.
        if (width > 0 && height > 0 && getText().length() > 0) {
            float size = maxTextSize;
            // For example, from 24 px with text that first fits at 19 px, the loop tries 24, 23,
            // …, 19 and stops. If nothing fits, it ends once the size reaches 8 or less.
            while (size > MIN_TEXT_SIZE && !fits(size, width, height)) {
                size -= 1;
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(float size, int width, int height) {
        // A copy, so measuring at trial sizes leaves the view's own paint alone.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        // The candidate must satisfy both limits, the available height and the maximum line count.
        return layout.getHeight() <= height && layout.getLineCount() <= getMaxLines();
    }
}
