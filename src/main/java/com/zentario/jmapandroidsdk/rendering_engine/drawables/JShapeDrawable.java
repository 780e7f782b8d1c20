/*
 * Wraps an android Path as an anti-aliased filled map shape, with an outline drawn underneath when
 * its style has a stroke color. At construction the path is turned into a Region and whole-number
 * bounds. Optional vertex points feed the geometry helpers: they form a closed ring of edges,
 * built once and cached, which can be tested against a rectangle or a line segment.
 */
package com.zentario.jmapandroidsdk.rendering_engine.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.zentario.jmapandroidsdk.main.Utilities;
import com.zentario.jmapandroidsdk.styles.JStyle;

import java.util.ArrayList;

public class JShapeDrawable extends JDrawable {

    // Properties
    private Path path;
    private Region pathRegion;
    private JStyle style;
    /**
     * Applied to the style at every draw, so it overrides any alpha set on the style directly; 255
     * is fully opaque.
     */
    private int alpha = 255;
    private ArrayList<PointF> pathPoints;
    private boolean closePath;
    private ArrayList<ArrayList<PointF>> segments;

    // Constructor
    public JShapeDrawable(Path shapePath) {
        path = shapePath;
        initialize();
    }

    public JShapeDrawable(Path shapePath, ArrayList<PointF> shapePathPoints) {
        path = shapePath;
        // Assigned before initialize so that the null check there keeps these points instead of
        // replacing them with an empty list.
        pathPoints = shapePathPoints;
        initialize();
    }

    // Methods
    private void initialize() {
        pathRegion = new Region();
        RectF tempBounds = new RectF();
        path.computeBounds(tempBounds, true);
        // The clip region uses the bounds truncated toward zero, so for left 10.7 and right 20.9
        // it spans 10 to 20, and any part of the path past 20 falls outside the region.
        getPathRegion().setPath(path, new Region((int) tempBounds.left, (int) tempBounds.top, (int) tempBounds.right, (int) tempBounds.bottom));
        // Bounds come from the region, so they are whole numbers rather than the exact path
        // bounds.
        setBounds(new RectF(getPathRegion().getBounds()));

        // Define the fill style
        style = new JStyle();
        style.setAntiAlias(true);
        style.setStyle(Paint.Style.FILL);

        if (pathPoints == null) {
            pathPoints = new ArrayList<>();
        }

        setVisible(true);
        setCounterScale(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // If there is a stroke
        if (style.getStrokeColor() != 0) {
            // Draw the stroke outline
            canvas.drawPath(path, style.getStrokePaint());
        }

        // Draw the fill path
        style.setAlpha(alpha);
        // The fill is drawn after the outline, so it is painted over the inner half of the
        // outline's width.
        canvas.drawPath(path, style);
    }

    public JStyle getStyle() {
        return style;
    }

    public void setStyle(JStyle style) {
        this.style = style;
    }

    public void setAlpha(int newAlpha) {
        alpha = newAlpha;
    }

    public int getAlpha()
    {
        return alpha;
    }

    public boolean getClosePath() {
        return closePath;
    }

    public void setClosePath(boolean setTo) {
        closePath = setTo;
    }

    public Region getPathRegion() {
        return pathRegion;
    }

    public void setPathRegion(Region region) {
        pathRegion = region;
    }

    public ArrayList<ArrayList<PointF>> getSegments()
    {
        if (segments != null)
        {
            // Once built, the same list is returned on every call, so it reflects the points that
            // were present at the first call.
            return segments;
        }
        else
        {
            ArrayList<ArrayList<PointF>> segments = new ArrayList<ArrayList<PointF>>();
            ArrayList<PointF> pathPoints = this.pathPoints;

            // Each point is paired with the next one, and the last wraps around to the first to
            // close the ring: points A, B, C give AB, BC, CA. A single point gives one segment
            // from A to A, and no points give an empty list.
            for (int i = 0; i < pathPoints.size(); i++)
            {
                PointF firstPoint = pathPoints.get(i);
                PointF secondPoint;

                // If last item
                if (i == pathPoints.size() - 1)
                {
                    // Wrap around
                    secondPoint = pathPoints.get(0);
                }
                else
                {
                    secondPoint = pathPoints.get(i + 1);
                }
                ArrayList<PointF> segment = new ArrayList<PointF>();
                segment.add(firstPoint);
                segment.add(secondPoint);

                segments.add(segment);
            }
            this.segments = segments;
            return segments;
        }
    }

    public boolean isWithinBounds(RectF vector) {
        // CHECK THAT THE AT LEAST ONE POINT OF THE OBSTACLE IS WITHIN VECTOR BOUNDS
        for (PointF point : pathPoints) {
            // Only vertices are tested, so a shape whose edges cross the rectangle with no vertex
            // inside it returns false.
            if (vector.contains(point.x, point.y)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<PointF[]> getIntersectingSegments(PointF[] lineSegment) {
        ArrayList<PointF[]> intersectingSegments = new ArrayList<PointF[]>();
        for (ArrayList<PointF> segment : getSegments()) {
            // Each result is a new two-element array, but the points in it are the shape's own
            // PointF objects.
            PointF[] edge = new PointF[] { segment.get(0), segment.get(1) };
            // CHECK INTERSECTION OF VECTOR LINE SEGMENT AND CURRENT OBSTACLE EDGE
            if (Utilities.doLinesIntersect(edge, lineSegment)) {
                // LINES INTERSECT
                intersectingSegments.add(edge); // ADD EDGE
            }
        }
        return intersectingSegments;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public ArrayList<PointF> getPathPoints() {
        return pathPoints;
    }

    public void setPathPoints(ArrayList<PointF> pathPoints) {
        this.pathPoints = pathPoints;
    }
}
