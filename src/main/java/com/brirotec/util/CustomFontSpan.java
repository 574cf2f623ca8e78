/*
 * Text span that applies a typeface, plus a size adjusted for a font style and the device
 * language. The constructor resolves the language and typeface once. Each draw or measure pass
 * then recomputes the size from the paint's current size, so both passes set the same typeface,
 * size and subpixel flag.
 */
package com.brirotec.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomFontSpan extends MetricAffectingSpan {
    private final ActivityUtil.Language language;
    private Context context;
    private Typeface typeface;
    private ActivityUtil.FontStyle style;

    public CustomFontSpan(Context context, ActivityUtil.FontStyle style) {
        this.context = context.getApplicationContext();
        this.style = style;

        language = ActivityUtil.getLanguage(this.context.getResources());
        typeface = ActivityUtil.getTypeface(context, style, language);
    }

    /**
     * Converts the paint size to sp, uses 14 sp when that is not positive, adds ActivityUtil's
     * offset for the style and language, then converts back to px; for example, an unset size
     * becomes 14 sp plus the offset.
     */
    private float computeTextSize(TextPaint p) {
        float textSize = ActivityUtil.pxToSp(p.getTextSize(), context);

        float baseSize = 14f;
        if (textSize > 0) {
            baseSize = textSize;
        }

        float spSize = baseSize + ActivityUtil.getSizeOffset(style, language);
        textSize = ActivityUtil.spToPx(spSize, context);

        return textSize;
    }

    @Override
    public void updateDrawState(TextPaint p) {
        p.setTypeface(typeface);
        p.setTextSize(computeTextSize(p));
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
        p.setTextSize(computeTextSize(p));
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
