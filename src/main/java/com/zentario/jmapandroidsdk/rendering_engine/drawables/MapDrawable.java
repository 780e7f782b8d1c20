/*
 * Holds one map's size, its layers, an optional background bitmap and a cached bitmap of the
 * "Units" layer, and paints them onto a Canvas each frame. draw paints the background first, then
 * rebuilds the layer list from the keys of the layer-to-drawables map it is given. For each
 * visible layer it applies per-type scaling and rotation around every drawable, then paints the
 * layer's wayfind paths, views, moving objects and custom drawables. renderUnitBitmap must run
 * before draw for the zoomed-out unit shortcut to take effect. The static fields are shared by
 * every instance, and the float fields from corner down are scratch values that draw overwrites
 * for each drawable.
 */
package com.zentario.jmapandroidsdk.rendering_engine.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.zentario.jmapandroidsdk.jcore.JMemoryManager;
import com.zentario.jmapandroidsdk.rendering_engine.MapLayer;
import com.zentario.jmapandroidsdk.rendering_engine.MatrixUtils;
import com.zentario.jmapandroidsdk.rendering_engine.moving_objects.MovingObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The container for all map information.
 */
public class MapDrawable {
    /**
     * Static, so it counts draw calls made on every instance together.
     */
    public static int renderCount;
    /**
     * Set to true when draw paints a visible moving object; draw never sets it back to false.
     */
    public static boolean isMovingObjectPresent;
    public static boolean isClustering;
    /**
     * When 0, text on the "Text-Unit-Labels" layer is fitted into its label box; any other value
     * centers each label on its own bounds instead.
     */
    public static int labelType;

    /**
     * Set only by the constructor.
     */
    private boolean active;

    private int id;
    private int level;

    private float width;
    private float height;

    /**
     * Copy-on-write, so a for-each in draw or getMapLayer walks a snapshot. draw replaces this
     * list on every call with the keys of the map it receives.
     */
    private CopyOnWriteArrayList<MapLayer> mapLayers;

    /**
     * Prerendered image of the visible "Units" shapes, painted in their place when zoomed out;
     * null until rendered or after renderUnitBitmap gets empty bounds.
     */
    private Bitmap unitBitmap;
    /**
     * Map coordinate of the cached bitmap's top-left corner, set together with unitBitmap.
     */
    private PointF unitBitmapOrigin;

    private Bitmap backgroundImage;
    /**
     * Covers the whole background bitmap; built by setBackgroundImage.
     */
    private Rect backgroundSrcRect;
    /**
     * Spans (0,0) to this drawable's width and height, so the background is stretched to fill it.
     */
    private Rect backgroundDstRect;

    /**
     * Shared by every branch of draw, so each use sets it before reading it.
     */
    private PointF corner = new PointF(); // reused temporary point

    //text var
    private float boxWidthPx;
    /**
     * These and boxWidthPx are per-label scratch values written by draw; sizes are converted from
     * dp to pixels with the display metrics before the fit tests.
     */
    private float boxHeightPx;
    private float textWidthPx;
    private float textHeightPx;
    private float centerX;
    private float centerY;
    private float labelWidthPx;
    /**
     * Cap on the computed scale of non-label bitmaps; a computed 300 is clamped to 175.
     */
    private float maxBitmapScale = 175;
    /**
     * For unit-label images this holds a scaled bitmap width in dp, not a factor; for other
     * bitmaps it is the canvas scale factor.
     */
    private float bitmapScale;
    /**
     * Scratch scale for icons, generic drawables and custom drawables.
     */
    private float iconScale;

    /**
     * Starts with no layers; width and height later size the background destination rectangle.
     */
    public MapDrawable(float width, float height, boolean active) {
        this.mapLayers = new CopyOnWriteArrayList<MapLayer>();

        this.width = width;
        this.height = height;
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    /**
     * Synchronized on the instance, as draw is, so id and level are not read or changed while a
     * frame is painted.
     */
    public synchronized int getId() {
        return id;
    }

    public synchronized void setId(int id) {
        this.id = id;
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setLevel(int level) {
        this.level = level;
    }

    /**
     * draw rebuilds the list from its map's keys, so a layer added here is gone after the next
     * draw unless that map holds it too.
     */
    public synchronized void addMapLayer(MapLayer layer) {
        mapLayers.add(layer);
    }

    /**
     * Returns the list object itself, not a copy; after the next draw assigns a new list, a caller
     * still holding this reference sees the old one.
     */
    public synchronized CopyOnWriteArrayList<MapLayer> getAllMapLayers() {
        return mapLayers;
    }

    /**
     * Case-insensitive match on the layer name, skipping layers whose name is null; returns the
     * first match in list order, or null if none matches.
     */
    public synchronized MapLayer getMapLayer(String layerName) {

        for (MapLayer layer : mapLayers) {
            if (layer.getLayerName() != null) {
                if (layer.getLayerName().equalsIgnoreCase(layerName)) {
                    return layer;
                }
            }
        }

        return null;
    }

    /**
     * mapScale is the current zoom; counter-scaling drawables use 2 / mapScale, so at mapScale 4
     * they get a 0.5 factor and at mapScale 1 a factor of 2. The map's key order decides which
     * layers are painted and in what order, and deltaTime is passed on to moving objects.
     */
    public synchronized void draw(Canvas canvas, DisplayMetrics dm, float mapScale, float mapRotation,
                                  float previousMapRotation, LinkedHashMap<MapLayer, ArrayList<JDrawable>> drawablesLayerMap,
                                  long deltaTime) {

        // count draw calls
        renderCount++;

        // Background
        if (backgroundImage != null) {
            // Painted before any layer so every layer lands on top of it.
            canvas.drawBitmap(backgroundImage, backgroundSrcRect, backgroundDstRect, null);
        }

        // A LinkedHashMap iterates in insertion order, so the caller's insertion order becomes the
        // painting order, with later layers painted over earlier ones.
        mapLayers = new CopyOnWriteArrayList<>(drawablesLayerMap.keySet());

        float scale;

        Matrix inverseTransformationMatrix = new Matrix();

        for (MapLayer layer : mapLayers) {
            // A hidden layer skips everything below: its drawables, wayfind paths, views, moving
            // objects and custom drawables.
            if (!layer.isVisible()) continue;

            // If zoomed out to base level, render unitBitmap instead
            if (unitBitmap != null && mapScale < 2.3 && layer.getLayerName().equalsIgnoreCase("Units")) {
                // Below mapScale 2.3 the "Units" layer's drawables are replaced by the single
                // cached bitmap at its origin; that layer's wayfind paths, views and moving
                // objects are still painted after it.
                canvas.drawBitmap(unitBitmap, unitBitmapOrigin.x, unitBitmapOrigin.y, null);
            } else {
                // Each drawable takes the first matching branch below; anything that is not a
                // shape, text, bitmap or icon drawable falls to the last branch, which is the only
                // one here that checks isVisible.
                for (JDrawable drawable : drawablesLayerMap.get(layer)) {

                    // If jDrawable is a JShapeDrawable, then continue...
                    if (drawable instanceof JShapeDrawable) {

                        if (drawable.isCounterScaling()) {

                            // Scaled about the center of the shape's bounds, so the shape shrinks
                            // or grows in place rather than moving toward the canvas origin.
                            scale = (2.0f / mapScale);

                            // The save/restore pair keeps this scale from leaking into the next
                            // drawable.
                            canvas.save();
                            canvas.scale(scale, scale, drawable.getBounds().centerX(), drawable.getBounds().centerY());
                            drawable.draw(canvas);
                            canvas.restore();

                        } else {
                            drawable.draw(canvas);
                        }

                        // If jDrawable is a JTextDrawable, then continue...
                    } else if (drawable instanceof JTextDrawable) {

                        // Stays 0 when the label box carries no "transform" metadata.
                        float rotDgrs = 0;

                        // Every layer except "Text-Unit-Labels" takes this general path; the
                        // unit-label layer instead uses labelType to choose between box fitting
                        // and self-centered drawing.
                        if (!layer.getLayerName().equalsIgnoreCase("Text-Unit-Labels")) {
                            // Normalized to [0, 360]; only the flip heads-up case reads it.
                            float angle = normalizeAngle(drawable.getRotation() + mapRotation);

                            canvas.save();
                            if (drawable.isCounterScaling()) {
                                scale = (2.0f / mapScale);
                                canvas.scale(scale, scale, drawable.getX(), drawable.getY());
                            }

                            //align angle
                            if (drawable.isHeadsUp()) {
                                // Cancels the map's rotation about the text's anchor, so the text
                                // stays upright on screen.
                                canvas.rotate(-1f * mapRotation, drawable.getX(), drawable.getY());
                            } else if (drawable.isFlipHeadsUp()) {
                                // Adds 180 when the combined angle falls in [90, 270], keeping the
                                // text from reading upside down; rotation 30 with map rotation 120
                                // gives 150, so the text is turned by 210.
                                float a = 0;
                                if (angle >= 90 && angle <= 270) {
                                    a = 180;
                                }

                                canvas.rotate(drawable.getRotation() + a, drawable.getX(), drawable.getY());

                            } else if (drawable.getRotation() != 0) {
                                canvas.rotate(drawable.getRotation(), drawable.getX(), drawable.getY());
                            }
                            drawable.draw(canvas);
                            canvas.restore();
                        } else if (labelType == 0) {
                            //get LBox metaData
                            JShapeDrawable boxDraw = (JShapeDrawable) drawable.getMetaData("lbox-shape")[0];

                            if (boxDraw != null) {
                                // Boxes taller than wide take this branch, which turns the text by
                                // a quarter turn to run along the box's length; wider or square
                                // boxes take the else branch.
                                if (boxDraw.getHeight() > boxDraw.getWidth()) {
                                    textHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((JTextDrawable) drawable).getTextBounds().height(), dm);
                                    textWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((JTextDrawable) drawable).getTextBounds().width(), dm);
                                    boxHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, boxDraw.getHeight(), dm);
                                    boxWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, boxDraw.getWidth(), dm);

                                    // Word wrap centers the text on the box center and puts each
                                    // space-separated word on its own line.
                                    if (((JTextDrawable) drawable).isWordWrap()) {

                                        corner.set(boxDraw.getX() + boxDraw.getWidth(), boxDraw.getY() + boxDraw.getHeight());
                                        centerX = (boxDraw.getX() + corner.x) / 2;
                                        centerY = (boxDraw.getY() + corner.y) / 2;

                                        canvas.save();

                                        // Rotating by 0 leaves the canvas unchanged; map rotations
                                        // outside [-90, 90] turn the text 180 degrees about the
                                        // box center so it does not read upside down.
                                        if (mapRotation >= -90 && mapRotation <= 90) {
                                            canvas.rotate(0, centerX, centerY);
                                        } else {
                                            canvas.rotate(180, centerX, centerY);
                                        }

                                        // Wrapping applies when the text's bounds width exceeds
                                        // the box width in pixels; split returns an empty array,
                                        // failing the length check, only when the text is all
                                        // spaces.
                                        if (((JTextDrawable) drawable).getTextBounds().width() > boxWidthPx && ((JTextDrawable) drawable).getText().split(" ").length > 0) {
                                            // Starts half the block's total height above center,
                                            // and each word adds one line height before drawing: 3
                                            // words of height 10 at centerY 100 start at 85 and
                                            // draw baselines at 95, 105 and 115.
                                            float text_y = centerY - (((JTextDrawable) drawable).getText().split(" ").length * ((JTextDrawable) drawable).getTextBounds().height() / 2);

                                            String[] words = ((JTextDrawable) drawable).getText().split(" ");

                                            for (String line : words) {
                                                text_y += ((JTextDrawable) drawable).getTextBounds().height();
                                                canvas.drawText(line, centerX, text_y, ((JTextDrawable) drawable).getStyle());
                                            }
                                        } else {
                                            // The label's own position is overwritten with the box
                                            // center and is not put back afterwards.
                                            drawable.setX(centerX);
                                            drawable.setY(centerY);
                                            drawable.draw(canvas);
                                        }

                                        canvas.restore();

                                    } else {
                                        //draw text only if it fits the box
                                        if (textHeightPx / mapScale < boxWidthPx && textWidthPx / mapScale < boxHeightPx) {
                                            corner.set(boxDraw.getX() + boxDraw.getWidth(), boxDraw.getY() + boxDraw.getHeight());

                                            // The box's rotation is taken from its "transform"
                                            // matrix so the text follows the box's angle.
                                            if (boxDraw.getMetaData("transform") != null) {
                                                Matrix matrix = (Matrix) boxDraw.getMetaData("transform")[0];
                                                rotDgrs = MatrixUtils.getRotDgrs(matrix);
                                            }

                                            centerX = (boxDraw.getX() + corner.x) / 2;
                                            centerY = (boxDraw.getY() + corner.y) / 2;

                                            canvas.save();

                                            //align position
                                            scale = (1.0f / mapScale);
                                            // Scaled about the box center, so the label stays
                                            // centered in the box while its size changes with
                                            // mapScale.
                                            canvas.scale(scale, scale, centerX, centerY);

                                            // Angles in [0, 180] turn the text by rotDgrs - 90.
                                            // Angles strictly between 180 and 360 turn it by
                                            // rotDgrs + 90 after shifting it left by half a line.
                                            // An angle of exactly 360 matches neither case and is
                                            // left unrotated.
                                            float angle = normalizeAngle(rotDgrs + mapRotation);
                                            //align angle
                                            if (angle < 0 || angle > 180) {

                                            } else {
                                                // align angle
                                                canvas.rotate(rotDgrs - 90, centerX, centerY);
                                            }

                                            // For example, rotDgrs 30 with map rotation 200 gives
                                            // 230, so centerX moves left by half the text height
                                            // and the text is turned by 120.
                                            if (angle > 180 && angle < 360) {
                                                centerX -= (((JTextDrawable) drawable).getTextBounds().height()) / 2.0f;
                                                canvas.rotate(rotDgrs + 90, centerX, centerY);
                                            }

                                            // align text
                                            drawable.setX(centerX);
                                            drawable.setY(centerY);
                                            drawable.draw(canvas);

                                            canvas.restore();
                                        }
                                    }
                                } else {
                                    // Same dp-to-pixel conversions as the tall-box branch, but
                                    // here the text runs along the box's width, with no quarter
                                    // turn.
                                    textHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((JTextDrawable) drawable).getTextBounds().height(), dm);
                                    textWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((JTextDrawable) drawable).getTextBounds().width(), dm);
                                    boxHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, boxDraw.getHeight(), dm);
                                    boxWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, boxDraw.getWidth(), dm);

                                    if (((JTextDrawable) drawable).isWordWrap()) {

                                        corner.set(boxDraw.getX() + boxDraw.getWidth(), boxDraw.getY() + boxDraw.getHeight());
                                        centerX = (boxDraw.getX() + corner.x) / 2;
                                        centerY = (boxDraw.getY() + corner.y) / 2;

                                        canvas.save();

                                        if (mapRotation >= -90 && mapRotation <= 90) {
                                            // The pivot sits half a scaled line above the box
                                            // center. Rotating by 0 has no effect, and rotating by
                                            // 180 flips the text about that raised point.
                                            canvas.rotate(0, centerX, centerY - ((((JTextDrawable) drawable).getTextBounds().height() * (1.0f / mapScale)) / 2));
                                        } else {
                                            canvas.rotate(180, centerX, centerY - ((((JTextDrawable) drawable).getTextBounds().height() * (1.0f / mapScale)) / 2));
                                        }

                                        if (((JTextDrawable) drawable).getTextBounds().width() > boxWidthPx && ((JTextDrawable) drawable).getText().split(" ").length > 0) {
                                            float text_y = centerY - (((JTextDrawable) drawable).getText().split(" ").length * ((JTextDrawable) drawable).getTextBounds().height() / 2);

                                            String[] words = ((JTextDrawable) drawable).getText().split(" ");

                                            for (String line : words) {
                                                text_y += ((JTextDrawable) drawable).getTextBounds().height();
                                                canvas.drawText(line, centerX, text_y, ((JTextDrawable) drawable).getStyle());
                                            }
                                        } else {
                                            drawable.setX(centerX);
                                            drawable.setY(centerY);
                                            drawable.draw(canvas);
                                        }

                                        canvas.restore();

                                    } else {
                                        //draw text only if it fits the box
                                        if (textHeightPx / mapScale < boxHeightPx && textWidthPx / mapScale < boxWidthPx) {
                                            corner.set(boxDraw.getX() + boxDraw.getWidth(), boxDraw.getY() + boxDraw.getHeight());

                                            if (boxDraw.getMetaData("transform") != null) {
                                                Matrix matrix = (Matrix) boxDraw.getMetaData("transform")[0];
                                                rotDgrs = MatrixUtils.getRotDgrs(matrix);
                                            }

                                            centerX = (boxDraw.getX() + corner.x) / 2;
                                            centerY = (boxDraw.getY() + corner.y) / 2;

                                            canvas.save();

                                            //align position
                                            scale = (1.0f / mapScale);
                                            canvas.scale(scale, scale, centerX, centerY);

                                            float angle = normalizeAngle(rotDgrs + mapRotation);

                                            // Combined angles in [90, 270] get 180 added so the
                                            // text stays readable; rotDgrs 10 with map rotation
                                            // 100 gives 110, so the text is turned by 190 about a
                                            // point half a line above center.
                                            int a = 0;
                                            if (angle >= 90 && angle <= 270) {
                                                a = 180;
                                            }

                                            // align angle
                                            canvas.rotate(rotDgrs + a, centerX, centerY - ((JTextDrawable) drawable).getTextBounds().height() / 2.0f);

                                            // align text
                                            drawable.setX(centerX);
                                            drawable.setY(centerY);
                                            drawable.draw(canvas);

                                            canvas.restore();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Non-box labels center on their own bounds; setX and setY below
                            // move the position to that center for this draw only, and the
                            // original position is put back afterwards.
                            float labelX = drawable.getX();
                            float labelY = drawable.getY();
                            // Corner and center are taken from the drawable's own width and
                            // height, not from a label box.
                            corner.set(drawable.getX() + drawable.getWidth(), drawable.getY() + drawable.getHeight());
                            centerX = (drawable.getX() + corner.x) / 2;
                            centerY = (drawable.getY() + corner.y) / 2;

                            canvas.save();
                            scale = (1.0f / mapScale);
                            canvas.scale(scale, scale, centerX, centerY);

                            float angle = (drawable.getRotation() + mapRotation);
                            // angle - angle * 2 equals -angle, so this cancels both the label's
                            // rotation and the map's, pivoting on the label's unmoved position.
                            canvas.rotate(angle - angle * 2, drawable.getX(), drawable.getY());

                            drawable.setX(centerX);
                            drawable.setY(centerY);

                            // getTextBounds writes into the label's own text-bounds rectangle, so
                            // those bounds are measured again with a new default Paint before
                            // drawing.
                            Paint textPaint = new Paint();
                            textPaint.getTextBounds(((JTextDrawable) drawable).getText(), 0, ((JTextDrawable) drawable).getText().length(), ((JTextDrawable) drawable).getTextBounds());
                            textPaint.measureText(((JTextDrawable) drawable).getText());
                            ((JTextDrawable) drawable).getTextBounds().height();

                            drawable.draw(canvas);
                            // Putting back the original position keeps the next frame's center
                            // computed from the same point instead of drifting.
                            drawable.setX(labelX);
                            drawable.setY(labelY);

                            canvas.restore();
                        }

                        // If jDrawable is a JBitmapDrawable...
                    } else if (drawable instanceof JBitmapDrawable) {

                        JShapeDrawable boxDraw;

                        // Unit image labels are drawn only when their scaled width fits inside the
                        // box in both directions.
                        if (layer.getLayerName().equalsIgnoreCase("Image-Unit-Labels")) {
                            boxDraw = (JShapeDrawable) drawable.getMetaData("lbox-shape")[0];
                            // Here the result is a width, not a factor: quality factor 1, drawable
                            // scale 1, mapScale 2 and a 100-pixel-wide bitmap give 25 dp, which is
                            // then converted to pixels.
                            bitmapScale = JMemoryManager.getInstance().getQualityFactor() * drawable.getScale() * (0.5f / mapScale) * ((JBitmapDrawable) drawable).getBitmap().getWidth();
                            labelWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bitmapScale, dm);
                            boxHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, boxDraw.getHeight(), dm);
                            boxWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, boxDraw.getWidth(), dm);

                            if (labelWidthPx < boxWidthPx && labelWidthPx < boxHeightPx) {
                                // Adding half the width and height to the box origin puts corner
                                // at the box center, which serves as the scaling pivot.
                                corner.set(boxDraw.getX() + boxDraw.getWidth() / 2, boxDraw.getY() + boxDraw.getHeight() / 2);

                                canvas.save();

                                if (drawable.isCounterScaling()) {
                                    // The factor here is the quality factor times 0.5 / mapScale,
                                    // without the drawable's own scale, and no rotation is applied
                                    // to these labels.
                                    canvas.scale(JMemoryManager.getInstance().getQualityFactor() * (0.5f / mapScale), JMemoryManager.getInstance().getQualityFactor() * (0.5f / mapScale), corner.x, corner.y);
                                }

                                drawable.draw(canvas);
                                canvas.restore();
                            }
                        } else {

                            // Quality factor times the drawable's scale, times 2 / mapScale only
                            // when counter-scaling; the cap below limits the result to
                            // maxBitmapScale.
                            bitmapScale = JMemoryManager.getInstance().getQualityFactor() * drawable.getScale() * ((drawable.isCounterScaling()) ? (2.0f / mapScale) : 1.0f);

                            //Limit the maximun scale of icon
                            if (bitmapScale > maxBitmapScale)
                                bitmapScale = maxBitmapScale;

                            canvas.save();

                            if (drawable.isCounterScaling()) {

                                // The pivot is offset from (x, y) by half the scale factor. The
                                // bounds set next are a bitmap-sized rectangle centered on (x, y),
                                // in unscaled units.
                                canvas.scale(bitmapScale, bitmapScale, drawable.getX() + bitmapScale / 2, drawable.getY() + bitmapScale / 2);
                                //Keep the bounds position in perfect sync...
                                drawable.setBounds(new RectF(drawable.getX() - ((JBitmapDrawable) drawable).getBitmap().getWidth() / 2, drawable.getY() - ((JBitmapDrawable) drawable).getBitmap().getHeight() / 2, drawable.getX() + ((JBitmapDrawable) drawable).getBitmap().getWidth() / 2, drawable.getY() + ((JBitmapDrawable) drawable).getBitmap().getHeight() / 2));
                            } else {

                                // Scales the bitmap's pixel size to the drawable's size; a
                                // 48-unit-wide drawable with a 96-pixel bitmap gets a 0.5
                                // horizontal factor. The bounds become the drawable's size
                                // centered on (x, y).
                                canvas.scale(drawable.getWidth() / ((JBitmapDrawable) drawable).getBitmap().getWidth(), drawable.getHeight() / ((JBitmapDrawable) drawable).getBitmap().getHeight(),
                                        drawable.getX() + bitmapScale / 2, drawable.getY() + bitmapScale / 2);
                                //Keep the bounds position in perfect sync...
                                drawable.setBounds(new RectF(drawable.getX() - drawable.getWidth() / 2, drawable.getY() - drawable.getHeight() / 2, drawable.getX() + drawable.getWidth() / 2, drawable.getY() + drawable.getHeight() / 2));
                            }

                            //align angle
                            if (drawable.isHeadsUp()) {

                                canvas.rotate(-1f * mapRotation, drawable.getX() + bitmapScale / 2, drawable.getY() + bitmapScale / 2);
                            } else if (drawable.isFlipHeadsUp()) {

                                // Bitmaps test only the normalized map rotation here, while icons
                                // test the raw rotation against [-90, 90]; the drawable's own
                                // rotation is then added on top.
                                float angle = normalizeAngle(mapRotation);

                                int a = 0;
                                if (angle >= 90 && angle <= 270) {
                                    a = 180;
                                }

                                canvas.rotate(drawable.getRotation() + a, drawable.getX(), drawable.getY());
                            } else if (drawable.getRotation() != 0) {
                                canvas.rotate(drawable.getRotation(), drawable.getX() + bitmapScale / 2, drawable.getY() + bitmapScale / 2);
                            }

                            drawable.draw(canvas);

                            canvas.restore();
                        }

                        // If jDrawable is a JIconDrawable...
                    } else if (drawable instanceof JIconDrawable) {

                        canvas.save();

                        // Unlike bitmaps, icon scale leaves out the quality factor and has no cap;
                        // scaling and rotation both pivot on the icon's center.
                        iconScale = drawable.getScale() * ((drawable.isCounterScaling()) ? (2.0f / mapScale) : 1.0f);

                        canvas.scale(iconScale, iconScale, drawable.getX() + drawable.getWidth() / 2, drawable.getY() + drawable.getHeight() / 2);

                        //align angle
                        if (drawable.isHeadsUp()) {

                            canvas.rotate(-1f * mapRotation, drawable.getX() + drawable.getWidth() / 2, drawable.getY() + drawable.getHeight() / 2);
                        } else if (drawable.isFlipHeadsUp()) {

                            // Tests the raw map rotation without normalizing it, so a value of 300
                            // falls outside [-90, 90] and gets 180 added.
                            if (mapRotation >= -90 && mapRotation <= 90) {
                                canvas.rotate(drawable.getRotation(), drawable.getX() + drawable.getWidth() / 2, drawable.getY() + drawable.getHeight() / 2);
                            } else {
                                canvas.rotate(drawable.getRotation() + 180, drawable.getX() + drawable.getWidth() / 2, drawable.getY() + drawable.getHeight() / 2);
                            }
                        } else if (drawable.getRotation() != 0) {
                            canvas.rotate(drawable.getRotation(), drawable.getX() + drawable.getWidth() / 2, drawable.getY() + drawable.getHeight() / 2);
                        }

                        drawable.draw(canvas);

                        canvas.restore();

                        // Otherwise, proceed with standard rendering...
                    } else {

                        // Heads-up takes precedence over the drawable's own rotation, and both
                        // pivot on (x, y).
                        if (drawable.isVisible()) {

                            iconScale = (2.0f / mapScale);
                            canvas.save();

                            if (drawable.isCounterScaling()) {
                                canvas.scale(iconScale, iconScale, drawable.getX(), drawable.getY());
                            }
                            if (drawable.isHeadsUp()) {
                                canvas.rotate(-1f * mapRotation, drawable.getX(), drawable.getY());
                            } else if (drawable.getRotation() != 0) {
                                canvas.rotate(drawable.getRotation(), drawable.getX(), drawable.getY());
                            }
                            drawable.draw(canvas);
                            canvas.restore();
                        }
                    }
                }
            }

            // Render all wayfind paths
            for (JWayfindDrawable navDrawable : layer.getWayfindDrawables()) {

                // Painted after the layer's drawables with no extra canvas transform, so paths sit
                // above them within the same layer.
                if (navDrawable.isVisible())
                    navDrawable.draw(canvas);
            }

            // Render all views
            for (View view : layer.getViews()) {
                canvas.save();

                // view.draw paints from (0, 0), so translating to the view's left and top places
                // it at its laid-out position on the map.
                canvas.translate(view.getLeft(), view.getTop());

                if (view.getRotation() != 0) {
                    // The pivot is the view's horizontal center and its bottom edge, since the
                    // full measured height is used, not half of it.
                    canvas.rotate(view.getRotation(), view.getMeasuredWidth() / 2, view.getMeasuredHeight());
                }

                view.draw(canvas);

                canvas.restore();
            }

            // Render all Moving Objects
            for (MovingObject mObject : layer.getMovingObjects()) {

                if (mObject.isVisible()) {
                    // Set only here, for a visible object, and never reset by this class.
                    isMovingObjectPresent = true;
                    corner.set(mObject.getX(), mObject.getY());

                    canvas.save();

                    // Heads-up cancels the map's rotation; otherwise the object's own rotation is
                    // used. Both pivot on the object's center.
                    if (mObject.isHeadsUp())
                        canvas.rotate(-1f * mapRotation, corner.x + (mObject.getWidth() / 2f), corner.y + (mObject.getHeight() / 2f));
                    else {
                        if (mObject.getRotation() != 0)
                            canvas.rotate(mObject.getRotation(), corner.x + (mObject.getWidth() / 2f), corner.y + (mObject.getHeight() / 2f));
                    }

                    // Receives mapScale and deltaTime so the object can size and animate itself.
                    mObject.draw(canvas, mapScale, deltaTime);

                    canvas.restore();
                }
            }

            // Render all Custom Drawables
            for (JDrawable drawable : layer.getCustomDrawables()) {

                // Custom drawables are painted last, on top of everything else in the layer, with
                // the same transform rules as the generic branch above.
                if (drawable.isVisible()) {

                    iconScale = (2.0f / mapScale);
                    canvas.save();

                    if (drawable.isCounterScaling()) {
                        canvas.scale(iconScale, iconScale, drawable.getX(), drawable.getY());
                    }
                    if (drawable.isHeadsUp()) {
                        canvas.rotate(-1f * mapRotation, drawable.getX(), drawable.getY());
                    } else if (drawable.getRotation() != 0) {
                        canvas.rotate(drawable.getRotation(), drawable.getX(), drawable.getY());
                    }
                    drawable.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Sorts all MapLayers by z-index.
     */
    public synchronized void sortMapLayers() {
        // Arrays.asList wraps a snapshot array in a fixed-size list that Collections.sort can
        // reorder in place. The sort is stable, so layers with equal zIndex keep their relative
        // order.
        List layerList = Arrays.asList(mapLayers.toArray());
        Collections.sort(layerList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((MapLayer) o1).getzIndex() - ((MapLayer) o2).getzIndex();
            }
        });

        // The sorted order lasts only until the next draw, which rebuilds the list from its map's
        // keys.
        mapLayers.clear();
        mapLayers.addAll(layerList);
    }

    public Bitmap getUnitBitmap() {
        return unitBitmap;
    }

    public void renderUnitBitmap(RectF unionBounds) {
        // Empty bounds clear the cache, so draw paints the "Units" drawables one by one at every
        // zoom.
        if (unionBounds.width() == 0 || unionBounds.height() == 0) {
            unitBitmap = null;
            return;
        }

        unitBitmapOrigin = new PointF(unionBounds.left, unionBounds.top);

        Matrix transformationMatrix = new Matrix();
        // Shifts shapes so the bounds' top-left lands at the bitmap's (0, 0); with left 100 and
        // top 50, a shape point at (120, 70) is painted at (20, 20).
        transformationMatrix.postTranslate(-unionBounds.left, -unionBounds.top);

        Matrix inverseTransformationMatrix = new Matrix(transformationMatrix);
        // Inverting in place gives the opposite shift, which moves each path back after it is
        // painted.
        inverseTransformationMatrix.invert(inverseTransformationMatrix);

        // Width and height are rounded to whole pixels, so the bitmap can be up to half a pixel
        // off the bounds on each axis.
        unitBitmap = Bitmap.createBitmap(Math.round(unionBounds.width()), Math.round(unionBounds.height()), Bitmap.Config.ARGB_8888);

        Canvas tempCanvas = new Canvas(unitBitmap);

        // Looked up by name without regard to case; if there is no such layer, the bitmap is
        // created but nothing is painted into it.
        MapLayer unitLayer = this.getMapLayer("Units");
        if (unitLayer != null) {
            for (JShapeDrawable shape : unitLayer.getShapeDrawables()) {
                if (shape.isVisible()) {
                    // Translating, painting and translating back leaves each visible path where it
                    // started once the loop ends.
                    shape.getPath().transform(transformationMatrix);
                    shape.draw(tempCanvas);
                    shape.getPath().transform(inverseTransformationMatrix);
                }
            }
        }
    }

    public Bitmap getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(Bitmap backgroundImage) {
        // A null image clears the background but leaves the previous rectangles in place; draw
        // skips them while the image is null.
        if (backgroundImage != null) {
            backgroundSrcRect = new Rect();
            backgroundSrcRect.top = 0;
            backgroundSrcRect.left = 0;
            backgroundSrcRect.right = backgroundImage.getWidth();
            backgroundSrcRect.bottom = backgroundImage.getHeight();

            backgroundDstRect = new Rect();
            backgroundDstRect.top = 0;
            backgroundDstRect.left = 0;
            // Casting to int truncates, so a width of 1080.7 gives a right edge of 1080.
            backgroundDstRect.right = (int) width;
            backgroundDstRect.bottom = (int) height;
        }

        this.backgroundImage = backgroundImage;
    }

    /**
     * @param angle the angle in degrees
     * @return a float value that represent the angle reduced to 360
     */
    private float normalizeAngle(float angle) {
        // Results fall in [0, 360], and 360 itself is kept: -90 gives 270, -360 gives 0, 720 gives
        // 360.
        while (angle < 0) {
            angle += 360;
        }
        while (angle > 360) {
            angle -= 360;
        }

        return angle;
    }

}
