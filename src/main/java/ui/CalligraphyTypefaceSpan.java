/*
 * A MetricAffectingSpan that puts one typeface on the paint both when text is measured and when it
 * is drawn, so measured widths match the drawn glyphs.
 */
package ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in the given typeface (one of the app's fonts); a null typeface leaves
 * the text as it is.
 */
public class CalligraphyTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public CalligraphyTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        apply(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        // With no typeface, the paint is left untouched, flags included.
        if (typeface == null) {
            return;
        }
        paint.setTypeface(typeface);
        // keeps the text's own style flags that the typeface lacks
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
