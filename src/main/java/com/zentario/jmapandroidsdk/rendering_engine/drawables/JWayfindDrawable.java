package com.zentario.jmapandroidsdk.rendering_engine.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zentario.jmapandroidsdk.styles.JStyle;

/**
 * Representation of the wayfinding route drawn on map when directions are calculated.
 * It is a simply class that retains a path and a style so that it can be drawn on a map.
 */
public class JWayfindDrawable extends JDrawable {

    // Properties
    private Path path;
    /**
     * The method setStyle() should be used instead of modifying directly this field.
     */
    @Deprecated
    public JStyle style;
    private PointF[] points;
    /**
     * The outline paint that draw uses: a copy of the style's outline paint, widened to twice its
     * own width plus the route width. A 5-pixel route with a 1-pixel outline gives 7, leaving 1
     * pixel of outline on each side. The style itself is not changed, so applying the same style
     * again does not widen it again.
     */
    private final Paint outlinePaint = new Paint();

    // Constructor
    public JWayfindDrawable(final PointF[] points) {
        this(points, null);
    }

    /**
     * Passing in the style to use with JWayfindDrawable lets you
     * avoid coupling style and route drawable.
     *
     * @param points the points of the route.
     * @param style  desired style of wayfinding route.
     */
    public JWayfindDrawable(final PointF[] points, final JStyle style) {
        setVisible(true);
        // Points must be non-null, because the length check below dereferences the array.
        this.points = points;

        if (style == null) { // Set default
            // Create default stylized output path drawable
            this.style = new JStyle();
            this.style.setStrokeWidth(5f);
            this.style.setColor(Color.RED);
            this.style.setDither(true);
            this.style.setAntiAlias(true);
            this.style.setStrokeCap(Paint.Cap.ROUND);
            this.style.setStrokeJoin(Paint.Join.ROUND);

        } else{
            this.style = style;
        }

        // Forced to STROKE even when a style is passed in.
        this.style.setStyle(Paint.Style.STROKE);

        // Create the output path
        if (this.points.length > 0) {
            // Runs only when there is at least one point. An empty array leaves path and bounds
            // null, and draw then skips.
            this.path = new Path();
            this.path.moveTo(this.points[0].x, this.points[0].y);
            for (int i = 1; i < this.points.length; i++) {
                this.path.lineTo(this.points[i].x, this.points[i].y);
            }
            RectF tempBounds = new RectF();
            this.path.computeBounds(tempBounds, true);
            setBounds(tempBounds);
        }
    }

    // Methods
    public JStyle getStyle() {
        return  style;
    }

    public void setStyle(final JStyle styleOverride) {
        style = styleOverride;
        // Like the constructor, this forces STROKE on the style passed in.
        style.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Draw the wayfinding route
        // Check for Valid points
        if (points != null && path != null) {
            // Create the outer stroke
            outlinePaint.set(style.getStrokePaint());
            outlinePaint.setStrokeWidth((this.style.getStrokePaint().getStrokeWidth() * 2) + this.style.getStrokeWidth());
            if (outlinePaint.getColor() != 0) {
                // An outline color of 0 skips the outline, so only the route itself is drawn.
                canvas.drawPath(path, outlinePaint);
            }
            canvas.drawPath(path, style);
        }
    }

    public PointF[] getPoints() {
        return points;
    }
}
