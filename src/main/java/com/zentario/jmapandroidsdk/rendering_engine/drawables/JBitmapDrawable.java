package com.zentario.jmapandroidsdk.rendering_engine.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 *
 * This class represents a object on the map that is composed of a
 * custom bitmap.
 */
public class JBitmapDrawable extends JDrawable {

    // Properties
    /**
     * The Bitmap that will be drawn on the map.
     */
    private Bitmap bitmap;

    /**
     * The Paint object used to draw the object Bitmap
     */
    private Paint paint;

    /**
     * This is the constructor of the class. It calls setDefaults in order to
     * populate default properties.
     */
    public JBitmapDrawable() {
        // The bitmap stays null until setBitmap is called, and draw skips the drawable until then.
        setDefaults();
    }

    /**
     * Overloaded Constructor that accepts a custom bitmap.
     *
     * @param bitmap The bitmap to draw on the map
     */
    public JBitmapDrawable(final Bitmap bitmap) {
        this.bitmap = bitmap;
        // The paint is left null. Canvas.drawBitmap accepts a null paint and draws with default
        // settings.
        setDefaults();
    }

    // Methods

    /**
     * Populate default properties.
     */
    private void setDefaults() {
        setScale(1.0f);
        setVisible(true);
        // Bitmaps are counter-scaled by default, while shape and text drawables set this to false.
        setCounterScale(true);
    }

    /**
     * This method override the one defined in the parent class.
     * It draws the bitmap on the canvas centered on the x-y location provided by the object.
     *
     * @param canvas the map surface to draw the object
     */
    @Override
    public void draw(final Canvas canvas) {
        // If a bitmap is defined
        if (bitmap != null) {
            // Center the bitmap on x-y
            canvas.drawBitmap(bitmap,
                    getX() - getBitmap().getWidth() / 2,
                    getY() - getBitmap().getHeight() / 2,
                    paint);
        }
    }

    /**
     * Retrieve the Bitmap of the object.
     *
     * @return the custom bitmap of the object
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Set the custom bitmap of the object to draw
     *
     * @param bitmap Bitmap to draw
     */
    public void setBitmap(final Bitmap bitmap) {
        // draw centers the bitmap using integer halves of its size. A 25-pixel-wide bitmap is
        // shifted by 12, so odd sizes sit half a pixel off center.
        this.bitmap = bitmap;
    }

    /**
     * Retrieve the Paint of the object.
     *
     * @return the custom Paint of the object
     */
    public Paint getPaint() {
        return paint;
    }

    /**
     * Set the paint of the object to draw
     *
     * @param paint Paint to draw
     */
    public void setPaint(final Paint paint) {
        // A null paint is allowed; see the note on the constructor.
        this.paint = paint;
    }
}
