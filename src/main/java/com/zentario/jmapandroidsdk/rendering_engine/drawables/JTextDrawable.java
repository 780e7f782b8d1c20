package com.zentario.jmapandroidsdk.rendering_engine.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zentario.jmapandroidsdk.rendering_engine.quadtree.ClusterItem;
import com.zentario.jmapandroidsdk.styles.JStyle;

public class JTextDrawable extends JDrawable implements ClusterItem {

    // Properties
    /**
     * The text contained in the drawable.
     */
    private String text;

    /**
     * The style used when drawing the drawable.
     */
    private JStyle style;

    /**
     * The word wrap setting of the drawable.
     */
    private boolean wordWrap;

    /**
     * A reference to the local rect that represents the text drawable.
     */
    private Rect textBounds;

    // Constructor
    public JTextDrawable() {
        // Starts as an empty string so initialize can measure it.
        text = "";
        initialize();
    }

    public JTextDrawable(String text) {
        this.text = text;
        initialize();
    }

    // Methods
    private void initialize() {
        // Define the fill and stroke styles
        style = new JStyle();
        style.setStyle(Paint.Style.FILL);
        style.setAntiAlias(true);
        // With center alignment, x is the horizontal middle of the text. y is the baseline.
        style.setTextAlign(Paint.Align.CENTER);
        style.setColor(Color.BLACK);
        style.setTextSize(30f);

        // Initialize the bounding rect differently as Text drawables aren't polygonal
        textBounds = new Rect();
        // The bounds are measured with the 30-pixel default size. A style set later is only
        // reflected once getTextBounds or setText runs again.
        style.getTextBounds(text, 0, text.length(), textBounds);

        setScale(1.0f);
        setFlipHeadsUp(true);
        setVisible(true);
        setCounterScale(false);
    }

    @Override
    public void draw(Canvas canvas) {

        if (text != null) {
            // The scale is applied to the canvas and not undone here. Callers need to save and
            // restore the canvas around this call, or the scale carries over to later drawing.
            canvas.scale(getScale(), getScale(), getX(), getY());

            // Draw the stroke first, if there is one
            if (style.getStrokeColor() != 0) {
                // The stroke is drawn before the fill so the fill sits on top of it.
                canvas.drawText(text, getX(), getY(), style.getStrokePaint());
            }

            canvas.drawText(text, getX(), getY(), style);

        }

    }

    @Deprecated
    public void draw(Canvas canvas, float XTextLabel, float YTextLabel) {
        if (text != null) {
            canvas.scale(getScale(), getScale(), XTextLabel, YTextLabel);

            // Draw the stroke first, if there is one
            if (style.getStrokeColor() != 0) {
                canvas.drawText(text, XTextLabel, YTextLabel, style.getStrokePaint());
            }

            canvas.drawText(text, XTextLabel, YTextLabel, style);
        }
    }

    public JStyle getStyle() {
        return  style;
    }

    public void setStyle(JStyle style) {
        this.style = style;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Text must be non-null here, because measuring calls text.length(). Only draw tolerates a
        // null text.
        this.text = text;
        style.getTextBounds(text, 0, text.length(), textBounds);
    }


    public Rect getTextBounds() {
        // Re-measured on every call so the result follows the current text and style.
        style.getTextBounds(text, 0, text.length(), textBounds);
        return textBounds;
    }

    public boolean isWordWrap() {
        return  wordWrap;
    }

    public void setWordWrap(boolean wordWrap) {
        this.wordWrap = wordWrap;
    }

    @Override
    public double getPointX() {
        return getX();
    }

    @Override
    public double getPointY() {
        return getY();
    }

    @Override
    public String getTitle() {
        return text;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
