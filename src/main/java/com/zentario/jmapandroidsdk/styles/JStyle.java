package com.zentario.jmapandroidsdk.styles;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Extends default {@link Paint}, has a second {@link #strokePaint}
 * to draw text with stroke.
 * Use directly as usual Paint object, but simply need to setup a second Paint object draw twice.
 *
 */
public class JStyle extends Paint {
    /**
     * A second paint used to draw the text outline. It copies text size and stroke width from this
     * paint, but not colour.
     */
    private Paint strokePaint;

    public JStyle(int color) {
        this.setAntiAlias(true);
        // Must run before setColor and before any override is called, because setTextSize and
        // setStrokeWidth write to strokePaint.
        initStrokePaint();
        this.setColor(color);
    }

    public JStyle() {
        this.setAntiAlias(true);
        initStrokePaint();
    }

    public int getStrokeColor(){
        return strokePaint.getColor();
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
    }

    public void setStrokeAlpha(int alpha) {
        strokePaint.setAlpha(alpha);
    }

    @Override
    public void setTextSize(float textSize) {
        super.setTextSize(textSize);
        strokePaint.setTextSize(textSize);
    }

    /**
     * Sets the typeface on this paint and on the stroke paint, so getTypeface reports the
     * typeface both use.
     */
    public void setTypeFace(Typeface typeFace) {
        super.setTypeface(typeFace);
        strokePaint.setTypeface(typeFace);
    }

    @Override
    public Typeface getTypeface() {
        return strokePaint.getTypeface();
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        super.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }

    private void initStrokePaint() {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Style.STROKE);
        // Colour 0 is fully transparent, so the outline draws nothing until setStrokeColor is
        // called.
        strokePaint.setColor(0);
    }
}
