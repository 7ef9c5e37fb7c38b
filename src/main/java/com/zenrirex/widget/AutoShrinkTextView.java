/*
 * Keeps a one-line TextView's text within its inner width by stepping the font size down one pixel
 * at a time after each layout pass. The ceiling is read once in the constructor. Every pass
 * measures again from that ceiling, so the text also grows back when the view widens or the text
 * gets shorter. The loop stops once the size is at or just under half the ceiling, even if the
 * text still does not fit.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView whose text shrinks until it fits the width, down to half its size.
 */
public class AutoShrinkTextView extends TextView {

    /**
     * Taken before any shrinking has happened, so it is the size from the XML attributes or the
     * theme, and it serves as the upper bound for every later pass.
     */
    private final float maxTextSize;

    public AutoShrinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
        setMaxLines(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Compound padding covers the plain padding plus any compound drawables, so this is the
        // space left for the glyphs; before the first real layout it can be zero or less.
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (width <= 0) {
            return;
        }
        // A copy is measured so the paint that actually draws the text keeps its size until the
        // final size is chosen.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        String text = getText().toString();
        // With a 40px ceiling the loop tries 40, 39, 38 and so on, and ends at the first size that
        // fits or at 20 at the latest; an odd ceiling such as 31 can end at 15.
        while (size > maxTextSize / 2 && paint.measureText(text) > width) {
            size -= 1f;
            paint.setTextSize(size);
        }
        // setTextSize asks for a new layout, so calling it without this check would start another
        // layout pass every time.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
