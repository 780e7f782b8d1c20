/*
 * Collects static helpers: Euclidean distance between PointF values, a segment-crossing test, a
 * thread-safe counter for ids, and rendering a drawable resource into a bitmap. The crossing test
 * combines the signs of orientation products from cross with a bounding-box check from onSegment
 * for collinear endpoints.
 */
package com.zentario.jmapandroidsdk.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Geometry and resource helpers shared by the SDK.
 */
public class Utilities {
    /**
     * Starts at 0, so the first id handed out is 1.
     */
    private static final AtomicInteger autoId = new AtomicInteger();

    public static float distanceBetweenPoints(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * True when segment a (two points) and segment b (two points) cross or touch.
     */
    public static boolean doLinesIntersect(PointF[] a, PointF[] b) {
        float d1 = cross(b[0], b[1], a[0]), d2 = cross(b[0], b[1], a[1]);
        float d3 = cross(a[0], a[1], b[0]), d4 = cross(a[0], a[1], b[1]);
        // Proper crossing: each segment's endpoints lie strictly on opposite sides of the other's
        // line. E.g. a=(0,0)-(2,2) and b=(0,2)-(2,0) give d1 = 2*(0-2) - (-2)*(0-0) = -4 and d2 =
        // 2*(2-2) - (-2)*(2-0) = 4, opposite signs, and d3 and d4 likewise.
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) return true;
        // Otherwise an endpoint with a zero product is collinear with the other segment and counts
        // only if it also lies inside that segment's bounding box; this covers touching ends and
        // overlapping collinear segments.
        return (d1 == 0 && onSegment(b, a[0])) || (d2 == 0 && onSegment(b, a[1]))
                || (d3 == 0 && onSegment(a, b[0])) || (d4 == 0 && onSegment(a, b[1]));
    }

    private static float cross(PointF o, PointF p, PointF q) {
        // Twice the signed area of triangle o, p, q; its sign tells which side of the line through
        // o and p the point q lies on, and zero means collinear.
        return (p.x - o.x) * (q.y - o.y) - (p.y - o.y) * (q.x - o.x);
    }

    private static boolean onSegment(PointF[] s, PointF p) {
        // A box test alone would accept points off the line, so it is only used after a zero cross
        // product has shown collinearity.
        return Math.min(s[0].x, s[1].x) <= p.x && p.x <= Math.max(s[0].x, s[1].x)
                && Math.min(s[0].y, s[1].y) <= p.y && p.y <= Math.max(s[0].y, s[1].y);
    }

    /**
     * A process-wide unique id, safe across threads.
     */
    public static int getAutoId() {
        return autoId.incrementAndGet();
    }

    /**
     * Draws the drawable resource into a bitmap at its intrinsic size times scale; null if it
     * cannot be loaded.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, float scale) {
        Drawable drawable = context.getResources().getDrawable(drawableId, null);
        if (drawable == null) return null;
        // Math.max keeps each side at least 1 px, because drawables without an intrinsic size
        // report -1 and createBitmap rejects non-positive sizes; e.g. 24 px at scale 1.5 rounds to
        // 36.
        int width = Math.max(1, Math.round(drawable.getIntrinsicWidth() * scale));
        int height = Math.max(1, Math.round(drawable.getIntrinsicHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw so the drawable fills the whole bitmap at the scaled
        // size.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
