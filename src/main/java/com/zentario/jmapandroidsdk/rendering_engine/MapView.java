/*
 * Draws a map on a SurfaceView from its own render thread and turns touch input into pan, pinch
 * zoom, rotation, fling, taps and animated camera moves. A single Matrix, transform, maps map
 * coordinates to screen pixels. Drags, flings and MapAnimation steps all edit it, updateViewport
 * derives the visible map rectangle from its inverse, and the keep*Edge methods push it back
 * inside mapBounds. setDrawablesRenderState culls each layer's drawables against savedViewport
 * into layerDrawables, which drawFrame passes to the MapDrawable. Static flags such as toDraw,
 * toSetMapDrawables and isAnimating tell the run loop when to rebuild that list and redraw, and
 * nothing is drawn until setCurrentMapDrawable installs a map.
 */
package com.zentario.jmapandroidsdk.rendering_engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.view.GestureDetectorCompat;

import com.google.gson.Gson;
import com.zentario.jmapandroidsdk.R;
import com.zentario.jmapandroidsdk.analytics_kit.AnalyticsEvent;
import com.zentario.jmapandroidsdk.analytics_kit.Data;
import com.zentario.jmapandroidsdk.jcontroller.JController;
import com.zentario.jmapandroidsdk.main.Utilities;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JBitmapDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JIconDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JShapeDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JTextDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.MapDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.gestures.RotationGestureDetector;
import com.zentario.jmapandroidsdk.rendering_engine.moving_objects.MovingObject;
import com.zentario.jmapandroidsdk.rendering_engine.moving_objects.UserLocation;
import com.zentario.jmapandroidsdk.rendering_engine.quadtree.ClusterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements Runnable so that resumeMap can start run() on a new Thread; run() is the draw loop,
 * while touch handling and the public setters run on the thread that calls them.
 */
public class MapView extends SurfaceView implements Runnable {

    private boolean isRotating;
    private float rotationDegrees;
    /**
     * Latest angle reported by the rotation detector; onTouchEvent applies it, negated, about the
     * midpoint of the first two pointers.
     */
    private float rotationAngle = 0f;
    private boolean isFlinging;
    /**
     * Last OverScroller position seen by drawFrame, so each frame translates only by the distance
     * scrolled since the previous frame.
     */
    private int lastFlingX;
    private int lastFlingY;

    /**
     * Static, so it is shared by every MapView; true while a MapAnimation still has frames left,
     * and it keeps the run loop drawing even when toDraw is false.
     */
    public static boolean isAnimating;

    private boolean rotateEnabled;
    private boolean panEnabled;
    private boolean scaleEnabled;

    /**
     * The view's screen rectangle mapped back into map coordinates through the inverse of
     * transform; updateViewport recomputes it after every change to the matrix.
     */
    private RectF viewport;
    private RectF fitBounds;

    /**
     * At or below this scale, unit text labels go to the cluster manager instead of being culled
     * one by one.
     */
    private float clusteringZoomScale;

    /**
     * minScale starts at 0 and is first set on the first layout; maxScale may be -1, which the
     * pinch and animation code treat as no upper limit.
     */
    private float minScale;
    private float maxScale;

    /**
     * Pan limits in map coordinates, checked against viewport by the keep*Edge methods; an empty
     * rectangle turns the edge checks off.
     */
    private RectF mapBounds;
    /**
     * Set by any keep*Edge method that moved the map back inside mapBounds; drawFrame uses it to
     * stop a fling, and handleTouch uses it to re-base a drag.
     */
    private boolean needsPanCorrection;
    /**
     * Width of the first shape in the map's "Background" layer; mapBounds and the fling range are
     * derived from it.
     */
    private float mapSize;
    private int backgroundColor;

    /**
     * Scratch rectangle reused for every bounds test in setDrawablesRenderState, so no RectF is
     * allocated per drawable.
     */
    private RectF labelBounds;

    private GestureDetectorCompat gestureDetector;
    private RotationGestureDetector rotationDetector;

    /**
     * Last rotation and scale passed to the listeners; currentScale also drives the clustering
     * threshold and the label matrix.
     */
    private float currentRotation;
    private float currentScale;
    private float scaleFactor;
    private PointF center;
    private PointF lastCenter;

    private Bitmap logoBitmap;

    private OverScroller scroller;
    private SurfaceHolder surfaceHolder;
    private Canvas canvas;
    private DisplayMetrics displayMetrics;

    /**
     * Scratch array used to map a tap point from screen to map coordinates.
     */
    private float[] touchPoints;
    /**
     * Inverse of transform, refreshed by updateViewport; the gesture listener uses it to convert
     * tap positions.
     */
    private Matrix inverseMatrix;

    /**
     * Snapshot of viewport taken at the ends of gestures, flings, animation steps and camera
     * changes; culling and label sorting test against it rather than the live viewport.
     */
    private RectF savedViewport;

    private boolean firstLayout;

    Matrix labelMatrix;

    /**
     * Text labels accepted for drawing when labelType is not 0; sortLabelsByDistance fills it, and
     * setDrawablesRenderState hands the same list to the text label layer.
     */
    private ArrayList<JDrawable> labelDrawables;

    private MapDrawable currentMapDrawable;
    /**
     * Map whose labels are currently held in waypointLabels and labelDrawables; an id change
     * empties both.
     */
    private MapDrawable renderedMapDrawable;

    // Current Map Layer To Render Map Layer Drawables From
    private LinkedHashMap<MapLayer, ArrayList<JDrawable>> layerDrawables;
    /**
     * Working list for the layer being culled; each layer gets a fresh list, except text labels
     * with labelType not 0, where it is labelDrawables itself.
     */
    private ArrayList<JDrawable> visibleDrawables;

    private OnTapListener tapListener;
    private OnDoubleTapListener doubleTapListener;
    private OnLongPressListener longPressListener;
    private OnScaleListener scaleListener;
    private OnRotateListener rotateListener;
    private OnPanListener panListener;

    /**
     * Animation stepped by updateAnimation on the render thread; a touch ends it by moving
     * frameIndex to totalFrames.
     */
    private MapAnimation animation;

    /**
     * True from a secondary pointer lifting until the next ACTION_DOWN, which keeps the leftover
     * single finger from being read as a tap, fling or long press.
     */
    private boolean pointerUp;
    private boolean surfaceReady;

    private Context context;

    private RectF unitBounds;

    /**
     * Static request flags read by the run loop: toDraw asks for frames, and toSetMapDrawables
     * asks for the visible drawables to be rebuilt on the next frame.
     */
    public static boolean toSetMapDrawables;
    public static boolean toDraw;

    private float strokeWidth;

    /**
     * isMapResumed is cleared by computeFps, which then drops the frame times collected before the
     * pause.
     */
    public static boolean isMapPaused;
    public static boolean isMapResumed;

    // Multi-touch variables
    Matrix transform;
    /**
     * Copy of transform taken at touch down or pinch start; each move rebuilds transform from it
     * plus the total gesture delta, so error does not build up.
     */
    Matrix savedTransform;
    /**
     * Screen position where the current drag began; a drag translates by the current pointer
     * position minus this point.
     */
    PointF touchDownPoint;
    PointF pinchCenter;
    /**
     * Distance between the first two pointers when the pinch began; zoom factor is the current
     * spacing divided by it.
     */
    float pinchSpacing;
    /**
     * 0 when idle, otherwise TOUCH_MODE_DRAG or TOUCH_MODE_PINCH, set on pointer down and cleared
     * when any pointer lifts.
     */
    int touchMode;
    final static int TOUCH_MODE_DRAG = 1;
    final static int TOUCH_MODE_PINCH = 2;

    /**
     * Set by showMapWithBounds to remember the min scale that showMap restores.
     */
    private boolean hasSavedBounds = false;
    private float savedMinScale;

    /**
     * Static label mode: 0 culls unit text labels by their lbox-shape bounds; any other value uses
     * the distance-sorted, non-overlapping selection in labelDrawables.
     */
    public static int labelType;

    private boolean isLocked;
    private boolean isPinching;

    private Thread renderThread;
    /**
     * Volatile because pauseMap writes it on the calling thread while run() reads it on the render
     * thread.
     */
    private volatile boolean isRunning;

    /**
     * Timestamps in nanoseconds of the most recent loop passes, capped at maxFrameSamples, used to
     * compute fps.
     */
    private LinkedList<Long> frameTimes;
    private final int maxFrameSamples;
    private final double nanosPerSecond;
    private long fps;

    /**
     * Text label drawables handed to the cluster manager; code that changes it locks on the list
     * itself.
     */
    List<JTextDrawable> clusterItems;

    public ClusterManager<JTextDrawable> mClusterManager;

    /**
     * Set by setClusterManager, so the next culling pass pushes clusterItems to the new manager
     * once.
     */
    private boolean itemsDirty;

    /**
     * Unit text labels whose centres lie inside savedViewport, keyed by the first waypoint-unit
     * metadata value; sortLabelsByDistance ranks these.
     */
    private HashMap<Integer, JTextDrawable> waypointLabels;
    List<Map.Entry<Integer,JTextDrawable>> sortedLabels;
    /**
     * Upper limit on how many labels sortLabelsByDistance adds to labelDrawables.
     */
    public static int limitLabels = 10;

    public static boolean isClustering;


    /**
     * Both constructors set up the final FPS settings and label collections, then share initView.
     */
    public MapView(Context context) {
        super(context);

        frameTimes = new LinkedList<>();
        maxFrameSamples = 100;
        nanosPerSecond = 1000000000.0;

        clusterItems = new ArrayList<>();

        waypointLabels = new HashMap<>();
        // Starts empty because waypointLabels is empty; sortLabelsByDistance replaces it with a
        // fresh sorted copy.
        sortedLabels = new ArrayList<>(waypointLabels.entrySet());

        initView(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        frameTimes = new LinkedList<>();
        maxFrameSamples = 100;
        nanosPerSecond = 1000000000.0;

        clusterItems = new ArrayList<>();

        waypointLabels = new HashMap<>();
        sortedLabels = new ArrayList<>(waypointLabels.entrySet());

        initView(context);
    }

    /**
     * Sets defaults only; the map size, bounds and min scale stay unset until
     * setCurrentMapDrawable runs.
     */
    private void initView(Context context) {
        this.context = context;

        // Logo drawn in the bottom-right corner while the map is not active, scaled to 0.1 of the
        // vector drawable's size.
        logoBitmap = Utilities.getBitmapFromVectorDrawable(context, R.drawable.logo_zentario, 0.1f);

        lastCenter = new PointF();
        center = new PointF();

        rotationDetector = new RotationGestureDetector(new RotationListener());
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());

        rotateEnabled = true;
        panEnabled = true;
        scaleEnabled = true;

        labelDrawables = new ArrayList<>();

        surfaceHolder = getHolder();
        // drawFrame returns early while surfaceReady is false, so no canvas is locked before the
        // surface exists or after it is destroyed.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                surfaceReady = true;
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                surfaceReady = false;
            }
        });

        inverseMatrix = new Matrix();
        touchPoints = new float[2];

        isRotating = false;

        scroller = new OverScroller(context);
        // Friction on the OverScroller; a lower value makes flings travel farther before stopping.
        scroller.setFriction(0.5f);

        viewport = new RectF();
        fitBounds = new RectF();

        // Default zoom limits: scale 20 at most; labels cluster at scale 5 or below.
        maxScale = 20;

        clusteringZoomScale = 5f;

        mapBounds = new RectF();
        needsPanCorrection = false;

        labelBounds = new RectF();

        currentRotation = 0f;
        // 0 differs from any real scale, so the first updateAnimation always reports a scale to
        // the listener.
        currentScale = 0f;

        savedViewport = new RectF();

        // Requests a culling pass and a redraw as soon as the render loop starts.
        toSetMapDrawables = true;
        toDraw = true;
        firstLayout = true;
        pointerUp = false;

        displayMetrics = getContext().getResources().getDisplayMetrics();

        // Multi-touch variables
        transform = new Matrix();
        savedTransform = new Matrix();
        touchDownPoint = new PointF();
        pinchCenter = new PointF();
        pinchSpacing = 1f;
        touchMode = 0;
    }

    public synchronized MapDrawable getCurrentMapDrawable() {
        return currentMapDrawable;
    }

    /**
     * Requires a "Background" layer with at least one shape, whose width becomes mapSize. For
     * mapSize 1000, mapBounds becomes -250..1250 on both axes, letting the user pan a quarter map
     * past each edge, and the first layout fits the central 250..750 square into the view.
     */
    public void setCurrentMapDrawable(MapDrawable currentMapDrawable) {
        mapSize = currentMapDrawable.getMapLayer("Background").getShapeDrawables()[0].getWidth();
        backgroundColor = currentMapDrawable.getMapLayer("Background").getShapeDrawables()[0].getStyle().getColor();

        labelMatrix = new Matrix();

        this.currentMapDrawable = currentMapDrawable;

        // Renders the unit bitmap only once per map; its area is the union of every shape in the
        // "Units" layer, or an empty rectangle when that layer is missing.
        if(this.currentMapDrawable.getUnitBitmap() == null) {
            unitBounds = new RectF();

            MapLayer mapLayer = currentMapDrawable.getMapLayer("Units");
            if (mapLayer != null) {
                for (JShapeDrawable shapeDrawable: mapLayer.getShapeDrawables()) {
                    unitBounds.union(shapeDrawable.getBounds());
                }
            }

            this.currentMapDrawable.renderUnitBitmap(unitBounds);
        }

        mapBounds.set(
            mapSize * -0.25f,
            mapSize * -0.25f,
            mapSize * 1.25f,
            mapSize * 1.25f
        );

        // Only the first map fits the centre in view; later maps keep the current camera.
        if (firstLayout) {
            fitBoundsInView(new RectF(
                    mapSize * 0.25f,
                    mapSize * 0.25f,
                    mapSize * 0.75f,
                    mapSize * 0.75f
            ));

            // minScale starts at 0, so on the first layout the fitted scale normally becomes the
            // minimum, and pinching can't zoom out past the first view.
            if(minScale < 1.25) {
                minScale = MatrixUtils.getScaleX(transform);
            }

            firstLayout = false;
        }

        // The culling pass below tests against savedViewport, so it must match the current camera
        // first.
        savedViewport.set(viewport);

        setDrawablesRenderState();
    }



    /**
     * Runs on the render thread before each frame: advances the animation by one step, then
     * reports rotation, scale and centre changes to the listeners, each only when its value
     * differs from the last one reported.
     */
    private void updateAnimation() {
        if (animation != null) {
            if (!animation.isComplete()) {
                animation.step();

                isAnimating = true;
            } else if (animation.isComplete() && isAnimating) {
                toDraw = false;
                toSetMapDrawables = false;
                isAnimating = false;
            }
        }

        rotationDegrees = MatrixUtils.getRotDgrs(transform);

        // Notify listeners if any
        this.scaleFactor = MatrixUtils.getScaleX(transform);
        center.x = viewport.centerX();
        center.y = viewport.centerY();

        if (rotationDegrees != currentRotation) {
            currentRotation = rotationDegrees;
            if (this.rotateListener != null) {
                rotateListener.onRotateChanged(currentRotation);
            }
        }

        if (this.scaleFactor != currentScale) {
            currentScale = this.scaleFactor;
            if (this.scaleListener != null) {
                scaleListener.onScaleChanged(this.scaleFactor);
            }
        }

        // The centre is in map coordinates, taken from the viewport, so panning, zooming about an
        // off-centre point and rotating can all trigger onPanChanged.
        if (center.x != lastCenter.x || center.y != lastCenter.y) {
            lastCenter.x = center.x;
            lastCenter.y = center.y;
            if (this.panListener != null) {
                panListener.onPanChanged(lastCenter);
            }
        }
    }

    /**
     * Builds layerDrawables: for every layer, the drawables to draw this frame, marking each
     * tested drawable clipped or not. Runs on the touch thread and on the render thread, so it
     * locks on the map while reading its layers. The Background layer only supplies the clear
     * colour and gets an empty list, and hidden layers get an empty list. A layer skipped by the
     * clustering branch gets no entry at all.
     */
    public void setDrawablesRenderState() {
        // When the map id changes, labels remembered for the old map are dropped so they can't be
        // drawn over the new one.
        if (renderedMapDrawable == null) {
            renderedMapDrawable = currentMapDrawable;
        } else if (renderedMapDrawable.getId() != currentMapDrawable.getId()) {
            // Clear the labels for the previously rendered map
            waypointLabels.clear();
            labelDrawables.clear();

            renderedMapDrawable = currentMapDrawable;
        }

        layerDrawables = new LinkedHashMap<>();

        if (currentMapDrawable != null &&
        currentMapDrawable.getAllMapLayers() != null) {
            currentMapDrawable.sortMapLayers();

            // Prevent concurrent modification of the drawables
            synchronized (currentMapDrawable) {
                // Get background layer
                MapLayer backgroundLayer = currentMapDrawable.getMapLayer("Background");

                if (backgroundLayer != null) {
                    if (backgroundLayer.getShapeDrawables().length > 0) {
                        JShapeDrawable backgroundShape = backgroundLayer.getShapeDrawables()[0];

                        backgroundColor = backgroundShape.getStyle().getColor();
                    }
                }

                for (MapLayer mapLayer: currentMapDrawable.getAllMapLayers()) {
                    visibleDrawables = new ArrayList<>();

                    if (mapLayer.isVisible() && !mapLayer.getLayerName().equalsIgnoreCase("Background")) {
                        if(mapLayer.getLayerName().equalsIgnoreCase("Text-Unit-Labels")) {
                            // Zoomed out with clustering on: the cluster manager draws the labels,
                            // so this layer's list stays empty, and items are handed over only
                            // when itemsDirty is set by a new manager.
                            if(mClusterManager != null && isClustering && currentScale <= clusteringZoomScale) {
                                synchronized (clusterItems) {
                                    clusterItems.clear();
                                    clusterItems.addAll(Arrays.asList(mapLayer.getTextDrawables()));
                                    if (itemsDirty) {
                                        itemsDirty = false;
                                        mClusterManager.setItems(clusterItems);
                                    }
                                }
                            } else {
                                // Clustering on but no manager yet: the layer is left out of
                                // layerDrawables entirely.
                                if (isClustering && currentScale <= clusteringZoomScale) {
                                    continue;
                                } else if (isClustering && currentScale > clusteringZoomScale && mClusterManager != null) {
                                    // Hide the top level cluster layer
                                    mClusterManager.hideClusteringLayer();
                                }

                                for (JTextDrawable textDrawable: mapLayer.getTextDrawables()) {
                                    if (textDrawable.isVisible()) {
                                        // Mode 0: a label is drawn when its lbox-shape bounds meet
                                        // the saved viewport. Labels with no lbox-shape, or with
                                        // null bounds, are neither added nor marked clipped.
                                        if (labelType == 0) {
                                            if (textDrawable.getMetaData("lbox-shape")[0] != null) {
                                                JShapeDrawable jShapeDrawable = (JShapeDrawable) textDrawable.getMetaData("lbox-shape")[0];

                                                if (jShapeDrawable.getBounds() != null) {
                                                    labelBounds.set(jShapeDrawable.getBounds());

                                                    if (RectF.intersects(savedViewport, labelBounds)) {
                                                        textDrawable.setClipped(false);
                                                        visibleDrawables.add(textDrawable);
                                                    } else {
                                                        textDrawable.setClipped(true);
                                                    }
                                                }
                                            }
                                        } else {
                                            if(labelDrawables != null) {
                                                // The layer's list becomes labelDrawables itself, so
                                                // the labels drawn are exactly those chosen by
                                                // sortLabelsByDistance on the last touch.
                                                visibleDrawables = labelDrawables;
                                            }

                                            // Capturing text bounds
                                            Paint paint = new Paint();
                                            paint.getTextBounds(textDrawable.getText(), 0, textDrawable.getText().length(), textDrawable.getTextBounds());

                                            float width = paint.measureText(textDrawable.getText());
                                            float height = textDrawable.getTextBounds().height();

                                            float widthPadding = (float) (width * 0.15);

                                            float heightPadding = height;

                                            // Label box spans 1.15 times the measured text width
                                            // on each side of the anchor and slightly below the
                                            // baseline; e.g. width 40 at x 100 gives 54..146.
                                            textDrawable.setBounds(new RectF(
                                                    textDrawable.getX() - width - widthPadding,
                                                    textDrawable.getY() - height + (float) (heightPadding * 0.1),
                                                    textDrawable.getX() + width + widthPadding,
                                                    textDrawable.getY() + (float) (heightPadding * 0.2)));


                                            // The centre test below uses this copy, taken before
                                            // the label matrix changes the drawable's bounds.
                                            labelBounds.set(textDrawable.getBounds());

                                            MatrixUtils.getScaleX(transform);

                                            labelMatrix.reset();

                                            // Pre Scale: It's operation order is in reverse to postScale
                                            labelMatrix.preScale(1 / getCurrentScale(), 1 / getCurrentScale(), textDrawable.getX(), textDrawable.getY());
                                            labelMatrix.preRotate(getCurrentRotation(), textDrawable.getX(), textDrawable.getY());

                                            // Set Scale: It will REPLACE/REMOVE whatever was done before it with the transformations provided in the arguments
                                            labelMatrix.setScale(1 / getCurrentScale(), 1 / getCurrentScale(), textDrawable.getX(), textDrawable.getY());
                                            labelMatrix.setRotate(getCurrentRotation(), textDrawable.getX(), textDrawable.getY());

                                            // Post Scale: applied after the rotation set above
                                            labelMatrix.postScale(1 / getCurrentScale(), 1 / getCurrentScale(), textDrawable.getX(), textDrawable.getY());
                                            labelMatrix.postRotate(getCurrentRotation(), textDrawable.getX(), textDrawable.getY());

                                            labelMatrix.postTranslate(paint.getTextScaleX(), 0);
                                            labelMatrix.mapRect(textDrawable.getBounds());

                                            float centerX = labelBounds.left + (labelBounds.right - labelBounds.left) / 2;
                                            float centerY = labelBounds.top + (labelBounds.bottom - labelBounds.top) / 2;

                                            // A label counts as on screen only when its centre
                                            // lies strictly inside savedViewport; off-screen
                                            // labels also leave waypointLabels and labelDrawables,
                                            // so the next sort no longer considers them.
                                            if (centerX > savedViewport.left &&
                                                    centerX < savedViewport.right &&
                                                    centerY > savedViewport.top &&
                                                    centerY < savedViewport.bottom) {

                                                if(textDrawable.getMetaData("waypoint-unit").length > 0) {
                                                    Integer key = (Integer) textDrawable.getMetaData("waypoint-unit")[0];
                                                    waypointLabels.put(key, textDrawable);
                                                }
                                            } else {
                                                if(textDrawable.getMetaData("waypoint-unit").length > 0) {
                                                    Integer key = (Integer) textDrawable.getMetaData("waypoint-unit")[0];
                                                    waypointLabels.remove(key);
                                                }

                                                if (labelDrawables.contains(textDrawable)) {
                                                    labelDrawables.remove(textDrawable);
                                                }

                                                textDrawable.setClipped(true);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (mapLayer.getLayerName().equalsIgnoreCase("Image-Unit-Labels")) {
                            // Image labels are culled like mode 0 text labels, through their
                            // lbox-shape bounds, and are not scaled against the zoom.
                            for (JBitmapDrawable bitmapDrawable: mapLayer.getBitmapDrawables()) {
                                if (bitmapDrawable.isVisible() && bitmapDrawable.getMetaData("lbox-shape")[0] != null) {
                                    JShapeDrawable jShapeDrawable = (JShapeDrawable) bitmapDrawable.getMetaData("lbox-shape")[0];

                                    if (jShapeDrawable.getBounds() != null) {
                                        labelBounds.set(jShapeDrawable.getBounds());

                                        if (RectF.intersects(savedViewport, labelBounds)) {
                                            bitmapDrawable.setClipped(false);
                                            visibleDrawables.add(bitmapDrawable);
                                        } else {
                                            bitmapDrawable.setClipped(true);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Guard the transform against concurrent changes from the render thread
                            synchronized (transform) {

                                // Units layer shapes are culled and listed only above scale 2.3;
                                // at lower zoom the layer adds no shapes, leaving the unit bitmap
                                // rendered in setCurrentMapDrawable to show them.
                                if (MatrixUtils.getScaleX(transform) > 2.3 || !mapLayer.getLayerName().equalsIgnoreCase("Units")) {
                                    for (JShapeDrawable shapeDrawable : mapLayer.getShapeDrawables()) {
                                        if (shapeDrawable.isVisible() && shapeDrawable.getBounds() != null) {

                                            labelBounds.set(shapeDrawable.getBounds());
                                            strokeWidth = shapeDrawable.getStyle().getStrokeWidth();

                                            // Grow the bounds by half the stroke width so the stroke outside the path is included
                                            if (strokeWidth != 0) {
                                                // e.g. stroke width 4 grows each side by 2, so a
                                                // line lying just outside the viewport still counts
                                                // as visible when its stroke reaches in.
                                                labelBounds.inset(-1 * strokeWidth / 2, -1 * strokeWidth / 2);
                                            }

                                            savedViewport.set(viewport);

                                            if (RectF.intersects(savedViewport, labelBounds)) {
                                                shapeDrawable.setClipped(false);
                                                visibleDrawables.add(shapeDrawable);
                                            } else {
                                                shapeDrawable.setClipped(true);
                                            }
                                        }
                                    }
                                }

                                // Fixes scale to keep icon drawable from expanding
                                float imgScale = 2 / MatrixUtils.getScaleX(transform);

                                for (JIconDrawable iconDrawable : mapLayer.getIconDrawables()) {
                                    if (iconDrawable.isVisible() && iconDrawable.getBounds() != null) {

                                        labelBounds.set(iconDrawable.getBounds());

                                        labelMatrix.reset();
                                        labelMatrix.setScale(imgScale, imgScale, labelBounds.centerX(), labelBounds.centerY());
                                        labelMatrix.mapRect(labelBounds);

                                        if (RectF.intersects(savedViewport, labelBounds)) {
                                            iconDrawable.setClipped(false);
                                            visibleDrawables.add(iconDrawable);
                                        } else {
                                            iconDrawable.setClipped(true);
                                        }
                                    }
                                }

                                // Fixes scale to keep bitmap drawable from expanding
                                imgScale = 0.5f / MatrixUtils.getScaleX(transform);

                                for (JBitmapDrawable bitmapDrawable : mapLayer.getBitmapDrawables()) {
                                    if (bitmapDrawable.isVisible()) {

                                        if (bitmapDrawable.getBounds() != null) {

                                            labelBounds.set(bitmapDrawable.getBounds());

                                            labelMatrix.reset();
                                            labelMatrix.setScale(imgScale, imgScale, labelBounds.centerX(), labelBounds.centerY());
                                            labelMatrix.mapRect(labelBounds);



                                            if (RectF.intersects(savedViewport, labelBounds)) {
                                                bitmapDrawable.setClipped(false);
                                                visibleDrawables.add(bitmapDrawable);
                                            } else {
                                                bitmapDrawable.setClipped(true);
                                            }
                                        } else if (!bitmapDrawable.isClipped()){
                                            visibleDrawables.add(bitmapDrawable);
                                        }
                                    }
                                }

                                for (JTextDrawable textDrawable : mapLayer.getTextDrawables()) {
                                    if (textDrawable.isVisible()) {
                                        if (textDrawable.getBounds() != null) {
                                            labelBounds.set(textDrawable.getBounds());

                                            if (RectF.intersects(savedViewport, labelBounds)) {
                                                textDrawable.setClipped(false);
                                                visibleDrawables.add(textDrawable);
                                            } else {
                                                textDrawable.setClipped(true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    layerDrawables.put(mapLayer, visibleDrawables);
                }
            }
        }
    }


    /**
     * Draws one frame: clears to the background colour, advances any fling, rebuilds the visible
     * lists when asked, and draws the map under transform. The logo is drawn after
     * canvas.restore(), so it stays in screen pixels, untouched by zoom or rotation.
     */
    private void drawFrame() {
        if (!surfaceReady) {
            return;
        } else if (!surfaceHolder.getSurface().isValid()) {
            return;
        } else {
            if (this.currentMapDrawable != null) {
                try {
                    canvas = surfaceHolder.lockCanvas();
                    canvas.drawColor(this.backgroundColor, PorterDuff.Mode.SRC);

                    synchronized (transform) {
                        // Prevent pan if map is out of bounds
                        float factor = MatrixUtils.getScaleX(transform);
                        // OverScroller reports absolute positions; after moving, the edge checks
                        // push the map back inside mapBounds, and hitting an edge stops the fling
                        // at once.
                        if (scroller.computeScrollOffset()) {
                            // The offset is measured from the previous frame's scroll position, so
                            // each frame adds only the distance scrolled since then.
                            int flingX = scroller.getCurrX();
                            int flingY = scroller.getCurrY();
                            transform.postTranslate(flingX - lastFlingX, flingY - lastFlingY);
                            lastFlingX = flingX;
                            lastFlingY = flingY;
                            updateViewport();
                            keepLeftEdge(factor);
                            keepTopEdge(factor);
                            keepRightEdge(factor);
                            keepBottomEdge(factor);

                            savedViewport.set(viewport);

                            if(needsPanCorrection) {
                                scroller.forceFinished(true);
                                needsPanCorrection = false;
                            }
                        }

                        // While flinging, culling runs every frame; during an animation
                        // toSetMapDrawables stays set so each step re-culls.
                        if (toSetMapDrawables || isFlinging) {
                            setDrawablesRenderState();
                            if (!isAnimating) {
                                toSetMapDrawables = false;
                            }
                        }


                        // Ends fling mode once the scroller is done, also clearing toDraw so the
                        // loop goes idle.
                        if(!scroller.computeScrollOffset() && isFlinging && toDraw){
                            isFlinging = false;
                            toDraw = false;
                        }

                        // Transformation Matrix
                        this.canvas.save();
                        this.canvas.setMatrix(transform);

                        // factor and the rotation let the map draw counter-scaled items at
                        // constant size; minScale, the culled layer lists and fps are passed along
                        // as well.
                        this.currentMapDrawable.draw(this.canvas, this.displayMetrics, factor, MatrixUtils.getRotDgrs(transform), minScale, layerDrawables, fps);

                        this.canvas.restore();
                    }

                    if (!currentMapDrawable.isActive()) {
                        if (this.logoBitmap != null)
                            canvas.drawBitmap(this.logoBitmap, getWidth() - this.logoBitmap.getWidth() - 10, getHeight() - this.logoBitmap.getHeight() - 10, null);
                    }

                    surfaceHolder.unlockCanvasAndPost(canvas);
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }

    /**
     * Always consumes the event. Order matters: any running animation is ended first, then
     * rotation and drag/pinch are applied under the transform lock, and only single-finger events
     * with no rotation, no lifted second pointer and no lock reach the tap and fling detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_POINTER_UP:
                pointerUp = true;
                break;
            case MotionEvent.ACTION_DOWN:
                pointerUp = false;
                toSetMapDrawables = true;
                toDraw = true;
        }

        // Any touch on an interactive map ends a running animation by jumping frameIndex to the
        // end, so isComplete becomes true and no more steps run.
        if (this.animation != null && !this.animation.isComplete()) {
            if(panEnabled || scaleEnabled || rotateEnabled) {
                this.animation.frameIndex = this.animation.totalFrames;
                if (this.animation.onComplete != null) {
                    this.animation.onComplete.onAnimationInterrupted();

                }
            }
        }

        synchronized (transform) {
            if (rotateEnabled) {
                this.rotationDetector.onTouchEvent(event);
            }

            // Handle touch events here...
            handleTouch(event);

            if (event.getPointerCount() >= 2 && this.isRotating) {
                if (rotateEnabled) {
                    // Rotates by the negated detector angle about the midpoint of the two
                    // pointers, then re-culls against the new viewport.
                    transform.postRotate(this.rotationAngle * -1, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    updateViewport();

                    savedViewport.set(viewport);

                    setDrawablesRenderState();
                }
            }
        }


        if (event.getPointerCount() == 1 && !pointerUp && !isRotating && !isLocked) {
            this.isPinching = false;
            gestureDetector.onTouchEvent(event);
        }

        return true;
    }

    public void setOnTapListener(OnTapListener listener) {
        this.tapListener = listener;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        this.doubleTapListener = listener;
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        this.longPressListener = listener;
    }

    public void setOnScaleListener(OnScaleListener listener) {
        scaleListener = listener;
    }

    public void setOnRotateListener(OnRotateListener listener) {
        rotateListener = listener;
    }

    public void setOnPanListener(OnPanListener listener) {
        panListener = listener;
    }

    private Object hitTest(MotionEvent e) {
        return hitTestLayers(e, null);
    }

    /**
     * Finds the topmost drawable under a point that is already in map coordinates, walking layers
     * from last to first. Within a layer the order is custom drawables, views, moving objects,
     * icons, bitmaps, texts, then shapes, and the first hit wins. Only visible, interactive layers
     * are searched; with a target list, the first such layer not named in it ends the search with
     * null.
     */
    private Object hitTestLayers(MotionEvent e, ArrayList<String> targetLayers) {
        // Only supports single pointer MotionEvents
        int x = (int)e.getX();
        int y = (int)e.getY();

        // Counter-scaled items are drawn at constant screen size, so their bounds are scaled by 2
        // / scale for the test; e.g. at scale 4 a 40-unit box shrinks to 20 about its anchor.
        Matrix reverseMatrix = new Matrix();

        synchronized (currentMapDrawable) {

            float scale = MatrixUtils.getScaleX(transform);

            for (int i = currentMapDrawable.getAllMapLayers().size() - 1; i >= 0; i--) {
                MapLayer mapLayer = currentMapDrawable.getAllMapLayers().get(i);

                if(mapLayer.isVisible() && mapLayer.isInteractive()) {
                    if(targetLayers != null) {
                        boolean isContained = false;
                        for (String layer: targetLayers) {
                            if (layer.equalsIgnoreCase(mapLayer.getLayerName())) {
                                isContained = true;
                            }
                        }
                        if (!isContained) {
                            return null;
                        }
                    }

                    for (JDrawable customDrawable: mapLayer.getCustomDrawables()) {
                        reverseMatrix.reset();

                        if(customDrawable.isCounterScaling()) {
                            float imgScale = 2 / scale;
                            reverseMatrix.postScale(imgScale, imgScale, customDrawable.getX(), customDrawable.getY());
                        }

                        // Scales the drawable's own bounds in place, so every path afterwards maps
                        // them back through the inverted matrix to restore their original size.
                        reverseMatrix.mapRect(customDrawable.getBounds());

                        if (customDrawable.getBounds().contains(x, y) && customDrawable.isVisible()) {
                            reverseMatrix.invert(reverseMatrix);
                            reverseMatrix.mapRect(customDrawable.getBounds());
                            return customDrawable;
                        }

                        reverseMatrix.invert(reverseMatrix);
                        reverseMatrix.mapRect(customDrawable.getBounds());
                    }

                    // Views are tested by their layout rectangle against the same point, without
                    // any scaling.
                    for (View view: mapLayer.getViews()) {
                        RectF rectF = new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        if(rectF.contains(x, y)) {
                            return view;
                        }
                    }

                    for (MovingObject movingObject: mapLayer.getMovingObjects()) {
                        reverseMatrix.reset();

                        if(movingObject.isCounterScaling()) {
                            float imgScale = 2 / scale;
                            reverseMatrix.postScale(imgScale, imgScale, movingObject.getBounds().centerX(), movingObject.getBounds().centerY());
                        }

                        reverseMatrix.mapRect(movingObject.getBounds());

                        if (movingObject.getBounds().contains(x, y)) {
                            reverseMatrix.invert(reverseMatrix);
                            reverseMatrix.mapRect(movingObject.getBounds());
                            return movingObject;
                        }

                        reverseMatrix.invert(reverseMatrix);
                        reverseMatrix.mapRect(movingObject.getBounds());
                    }

                    for (JIconDrawable iconDrawable: mapLayer.getIconDrawables()) {
                        // Icons without shape drawables can't be hit.
                        if (iconDrawable.getShapeDrawables().size() > 0) {
                            reverseMatrix.reset();

                            if(iconDrawable.isCounterScaling()) {
                                float imgScale = 2 / scale;
                                reverseMatrix.postScale(imgScale, imgScale, iconDrawable.getBounds().centerX(), iconDrawable.getBounds().centerY());
                            }

                            reverseMatrix.mapRect(iconDrawable.getBounds());

                            if (iconDrawable.getBounds().contains(x, y) && iconDrawable.isVisible()) {
                                reverseMatrix.invert(reverseMatrix);
                                reverseMatrix.mapRect(iconDrawable.getBounds());
                                return iconDrawable;
                            }

                            reverseMatrix.invert(reverseMatrix);
                            reverseMatrix.mapRect(iconDrawable.getBounds());
                        }
                    }

                    // Bitmaps, texts and shapes test a scaled copy of their bounds, so their own
                    // bounds are never changed.
                    for (JBitmapDrawable bitmapDrawable: mapLayer.getBitmapDrawables()) {
                        if(bitmapDrawable.isCounterScaling()){
                            RectF transformedRectF = new RectF(bitmapDrawable.getBounds());

                            reverseMatrix.reset();
                            float imgScale = 2 / scale;
                            reverseMatrix.postScale(imgScale, imgScale, bitmapDrawable.getBounds().centerX(), bitmapDrawable.getBounds().centerY());

                            reverseMatrix.mapRect(transformedRectF);

                            if (transformedRectF.contains(x, y)) {
                                return bitmapDrawable;
                            }
                        } else if (bitmapDrawable.getBounds().contains(x, y)) {
                            return bitmapDrawable;
                        }
                    }

                    for (JTextDrawable textDrawable: mapLayer.getTextDrawables()) {
                        if(textDrawable.isCounterScaling()){
                            RectF transformedRectF = new RectF(textDrawable.getBounds());

                            reverseMatrix.reset();
                            float imgScale = 2 / scale;
                            reverseMatrix.postScale(imgScale, imgScale, textDrawable.getX(), textDrawable.getY());

                            reverseMatrix.mapRect(transformedRectF);

                            if (transformedRectF.contains(x, y)) {
                                return textDrawable;
                            }
                        }

                        // A counter-scaled text that misses the scaled box still gets a second
                        // test against its unscaled bounds.
                        if (textDrawable.getBounds().contains(x, y)) {
                            return textDrawable;
                        }
                    }

                    for (JShapeDrawable shapeDrawable: mapLayer.getShapeDrawables()) {
                        // Shapes with exactly two segments are tested by their bounding box.
                        if (shapeDrawable.getSegments() != null && shapeDrawable.getSegments().size() == 2) {
                            if (shapeDrawable.isCounterScaling()) {
                                RectF transformedRectF = new RectF(shapeDrawable.getBounds());

                                reverseMatrix.reset();
                                float imgScale = 2 / scale;
                                reverseMatrix.postScale(imgScale, imgScale, shapeDrawable.getX(), shapeDrawable.getY());

                                reverseMatrix.mapRect(transformedRectF);

                                if (transformedRectF.contains(x, y)) {
                                    return shapeDrawable;
                                }
                            } else if (shapeDrawable.getBounds().contains(x, y)) {
                                return shapeDrawable;
                            }
                        } else if (shapeDrawable.getStyle().getColor() == 0) {
                            // The path is NOT filled and must be treated as a line.

                            float pathWidth = shapeDrawable.getStyle().getStrokeWidth();
                            float halfWidth = pathWidth / 2;

                            RectF area = new RectF(x - halfWidth, y - halfWidth, x + halfWidth, y + halfWidth);

                            // Get several points from the path
                            PointF[] pathPoints = samplePathPoints(shapeDrawable.getPath());

                            // Iterate over each point and check if the hit area contains it
                            for (PointF pt : pathPoints) {
                                if (area.contains(pt.x, pt.y)) {
                                    return shapeDrawable;
                                }
                            }
                        } else if (shapeDrawable.isCounterScaling()) {
                            RectF transformedRectF = new RectF(shapeDrawable.getBounds());

                            reverseMatrix.reset();
                            float imgScale = 2 / scale;
                            reverseMatrix.postScale(imgScale, imgScale, shapeDrawable.getX(), shapeDrawable.getY());

                            reverseMatrix.mapRect(transformedRectF);

                            if (transformedRectF.contains(x, y)) {
                                return shapeDrawable;
                            }
                        } else if (shapeDrawable.getPathRegion().contains(x, y)) {
                            return shapeDrawable;
                        }
                    }
                }
            }

            return null;
        }
    }



    public void setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
    }

    public void setPanEnabled(boolean panEnabled) {
        this.panEnabled = panEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public boolean isRotateEnabled() {
        return rotateEnabled;
    }

    public boolean isPanEnabled() {
        return panEnabled;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    /**
     * Render loop: work is done only while toDraw is set, a moving object exists or an animation
     * runs. fps is recomputed on every pass, including passes that draw nothing.
     */
    @Override
    public void run() {
        while (isRunning) {
            // Perform update and draw if conditions are satisfied
            if (toDraw || MapDrawable.isMovingObjectPresent || isAnimating) {
                updateAnimation();
                // Animation steps change transform, so the visible lists are rebuilt under the
                // transform lock before drawing.
                if(isAnimating) {
                    synchronized (transform) {
                        setDrawablesRenderState();
                    }
                }
                drawFrame();
            }
            fps = computeFps();
        }
    }

    /**
     * Frames per second over the stored window: (number of samples) / (seconds since the oldest
     * one). E.g. 100 samples over 2 s gives 50. The oldest time is read before the new sample is
     * added and before the cap drops one. With no samples the span is 0, and 50 is returned.
     */
    private int computeFps() {
        if(isMapResumed) {
            isMapResumed = false;
            // Clearing the frame times prevents time spent outside the app from
            // skewing the fps being calculated
            frameTimes.clear();
        }

        long now = System.nanoTime();
        long oldestTime = frameTimes.isEmpty() ? now : frameTimes.getFirst();

        double timespan = (now - oldestTime) / nanosPerSecond;

        frameTimes.addLast(now);

        // Ensures we don't keep endless amount of frame timings
        if (frameTimes.size() > maxFrameSamples) {
            frameTimes.removeFirst(); // Remove oldest frame
        }

        double fpsCalc;
        if(timespan > 0) {
            fpsCalc = frameTimes.size() / timespan;
            return (int) Math.round(fpsCalc);
        } else {
            return 50;
        }
    }

    /**
     * Requires an earlier resumeMap, which creates renderThread; join blocks the caller until
     * run() sees isRunning false and returns.
     */
    public void pauseMap() throws InterruptedException {
        isRunning = false;
        renderThread.join();

        isMapPaused = true;
    }

    /**
     * Starts a new render thread on every call and asks for a full re-cull and redraw.
     */
    public void resumeMap() {
        isRunning = true;
        renderThread = new Thread(this);
        renderThread.start();

        toSetMapDrawables = true;
        toDraw = true;
        isMapResumed = true;
        isMapPaused = false;

        JController.addBufferToRedraw();
    }

    /**
     * If the viewport has passed the left pan limit, shifts the map back by the overshoot in map
     * units times the scale, giving screen pixels. The rotation band picks the screen axis and
     * sign that move the map's x axis; e.g. at 0° with viewport.left -300, limit -250 and scale 2,
     * it translates -100 px, leaving viewport.left at -250. Rotation outside ±180 matches no band
     * and only refreshes the viewport. The other three edge methods follow the same pattern.
     */
    private void keepLeftEdge(float factor) {
        if (!mapBounds.isEmpty() && viewport.left < mapBounds.left) {
            if (MatrixUtils.getRotDgrs(transform) >= 0 && MatrixUtils.getRotDgrs(transform) < 45) {
                transform.postTranslate((viewport.left - mapBounds.left) * factor, 0);
            } else if (MatrixUtils.getRotDgrs(transform) >= 45 && MatrixUtils.getRotDgrs(transform) < 135) {
                transform.postTranslate(0, (viewport.left - mapBounds.left) * factor);
            } else if (MatrixUtils.getRotDgrs(transform) >= 135 && MatrixUtils.getRotDgrs(transform) <= 180) {
                transform.postTranslate((viewport.left - mapBounds.left) * -factor, 0);
            } else if (MatrixUtils.getRotDgrs(transform) >= -180 && MatrixUtils.getRotDgrs(transform) < -135) {
                transform.postTranslate((viewport.left - mapBounds.left) * -factor, 0);
            } else if (MatrixUtils.getRotDgrs(transform) >= -135 && MatrixUtils.getRotDgrs(transform) < -45) {
                transform.postTranslate(0, (viewport.left - mapBounds.left) * -factor);
            } else if (MatrixUtils.getRotDgrs(transform) >= -45 && MatrixUtils.getRotDgrs(transform) < 0) {
                transform.postTranslate((viewport.left - mapBounds.left) * factor, 0);
            }
            updateViewport();
            needsPanCorrection = true;
        }
    }

    private void keepTopEdge(float factor) {
        if (!mapBounds.isEmpty() && viewport.top < mapBounds.top) {
            if (MatrixUtils.getRotDgrs(transform) >= 0 && MatrixUtils.getRotDgrs(transform) < 45) {
                transform.postTranslate(0, (viewport.top - mapBounds.top) * factor);
            } else if (MatrixUtils.getRotDgrs(transform) >= 45 && MatrixUtils.getRotDgrs(transform) < 135) {
                transform.postTranslate((viewport.top - mapBounds.top) * -factor, 0);
            } else if (MatrixUtils.getRotDgrs(transform) >= 135 && MatrixUtils.getRotDgrs(transform) <= 180) {
                transform.postTranslate(0, (viewport.top - mapBounds.top) * -factor);
            } else if (MatrixUtils.getRotDgrs(transform) >= -180 && MatrixUtils.getRotDgrs(transform) < -135) {
                transform.postTranslate(0, (viewport.top - mapBounds.top) * -factor);
            } else if (MatrixUtils.getRotDgrs(transform) >= -135 && MatrixUtils.getRotDgrs(transform) < -45) {
                transform.postTranslate((viewport.top - mapBounds.top) * factor, 0);
            } else if (MatrixUtils.getRotDgrs(transform) >= -45 && MatrixUtils.getRotDgrs(transform) < 0) {
                transform.postTranslate(0, (viewport.top - mapBounds.top) * factor);
            }
            updateViewport();
            needsPanCorrection = true;
        }
    }

    private void keepRightEdge(float factor) {
        if (!mapBounds.isEmpty() && viewport.right > mapBounds.right) {
            if (MatrixUtils.getRotDgrs(transform) >= 0 && MatrixUtils.getRotDgrs(transform) < 45) {
                transform.postTranslate((viewport.right - mapBounds.right) * factor, 0);
            } else if (MatrixUtils.getRotDgrs(transform) >= 45 && MatrixUtils.getRotDgrs(transform) < 135) {
                transform.postTranslate(0, (viewport.right - mapBounds.right) * factor);
            } else if (MatrixUtils.getRotDgrs(transform) >= 135 && MatrixUtils.getRotDgrs(transform) <= 180) {
                transform.postTranslate((viewport.right - mapBounds.right) * -factor, 0);
            } else if (MatrixUtils.getRotDgrs(transform) >= -180 && MatrixUtils.getRotDgrs(transform) < -135) {
                transform.postTranslate((viewport.right - mapBounds.right) * -factor, 0);
            } else if (MatrixUtils.getRotDgrs(transform) >= -135 && MatrixUtils.getRotDgrs(transform) < -45) {
                transform.postTranslate(0, (viewport.right - mapBounds.right) * -factor);
            } else if (MatrixUtils.getRotDgrs(transform) >= -45 && MatrixUtils.getRotDgrs(transform) < 0) {
                transform.postTranslate((viewport.right - mapBounds.right) * factor, 0);
            }
            updateViewport();
            needsPanCorrection = true;
        }
    }

    private void keepBottomEdge(float factor) {
        if (!mapBounds.isEmpty() && viewport.bottom > mapBounds.bottom) {
            if (MatrixUtils.getRotDgrs(transform) >= 0 && MatrixUtils.getRotDgrs(transform) < 45) {
                transform.postTranslate(0, (viewport.bottom - mapBounds.bottom) * factor);
            } else if (MatrixUtils.getRotDgrs(transform) >= 45 && MatrixUtils.getRotDgrs(transform) < 135) {
                transform.postTranslate((viewport.bottom - mapBounds.bottom) * -factor, 0);
            } else if (MatrixUtils.getRotDgrs(transform) >= 135 && MatrixUtils.getRotDgrs(transform) <= 180) {
                transform.postTranslate(0, (viewport.bottom - mapBounds.bottom) * -factor);
            } else if (MatrixUtils.getRotDgrs(transform) >= -180 && MatrixUtils.getRotDgrs(transform) < -135) {
                transform.postTranslate(0, (viewport.bottom - mapBounds.bottom) * -factor);
            } else if (MatrixUtils.getRotDgrs(transform) >= -135 && MatrixUtils.getRotDgrs(transform) < -45) {
                transform.postTranslate((viewport.bottom - mapBounds.bottom) * factor, 0);
            } else if (MatrixUtils.getRotDgrs(transform) >= -45 && MatrixUtils.getRotDgrs(transform) < 0) {
                transform.postTranslate(0, (viewport.bottom - mapBounds.bottom) * factor);
            }
            updateViewport();
            needsPanCorrection = true;
        }
    }

    /**
     * Drag rebuilds transform from savedTransform plus the total finger delta, then clamps it to
     * mapBounds. Pinch rescales savedTransform about the pinch centre, clamped to
     * minScale/maxScale. Lifting any finger ends the gesture, re-culls, and re-feeds the cluster
     * manager when zoomed out. Every event first re-sorts labels and turns off user location
     * tracking.
     */
    private void handleTouch(MotionEvent event) {
        sortLabelsByDistance();

        UserLocation.getInstance().setTracking(false);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // First finger action
                savedTransform.set(transform);
                touchDownPoint.set(event.getX(), event.getY());

                savedViewport.set(viewport);

                touchMode = TOUCH_MODE_DRAG;

                break;
            // Falls through so a full lift also runs the shared lift handling below.
            case MotionEvent.ACTION_UP:
                savedViewport.set(viewport);
                // fall through
            case MotionEvent.ACTION_POINTER_UP:
                // Last finger or all fingers are lifted action, generalized the same handler
                touchMode = 0;
                needsPanCorrection = false;

                setDrawablesRenderState();

                updateViewport();
                savedViewport.set(viewport);

                // Assumes a cluster manager is set whenever clusterItems holds items, which only
                // happens when setDrawablesRenderState ran with one.
                if(!clusterItems.isEmpty() && currentScale <= clusteringZoomScale) {
                    synchronized (clusterItems) {
                        mClusterManager.showClusteringLayer();
                        mClusterManager.setItems(clusterItems);
                    }
                }

                JController.addBufferToRedraw();

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Second finger action
                pinchSpacing = pointerSpacing(event);
                // Pointers closer than 10 px can't start a pinch, which keeps the zoom ratio away
                // from a near-zero divisor.
                if (pinchSpacing > 10) {
                    computePinchCenter(pinchCenter, event);
                    savedTransform.set(transform);
                    touchMode = TOUCH_MODE_PINCH;
                    toDraw = true;
                    isPinching = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Any finger moves action
                if (touchMode == TOUCH_MODE_DRAG) {
                    toDraw = true;
                    toSetMapDrawables = true;

                    if(!panEnabled) {
                        return;
                    }

                    // When the viewport is wider than the pan limits on both sides, the drag delta
                    // on that axis is zeroed by moving the start point and the event to 0; the
                    // rotation band decides which screen axis that is.
                    if (!mapBounds.isEmpty() && viewport.left < mapBounds.left && viewport.right > mapBounds.right) {
                        savedTransform.set(transform);
                        if (MatrixUtils.getRotDgrs(transform) >= 0 && MatrixUtils.getRotDgrs(transform) < 45) {
                            touchDownPoint.set(0, touchDownPoint.y);
                            event.setLocation(0, event.getY());
                        } else if (MatrixUtils.getRotDgrs(transform) >= 45 && MatrixUtils.getRotDgrs(transform) < 135) {
                            touchDownPoint.set(touchDownPoint.x, 0);
                            event.setLocation(event.getX(), 0);
                        } else if (MatrixUtils.getRotDgrs(transform) >= 135 && MatrixUtils.getRotDgrs(transform) <= 180) {
                            touchDownPoint.set(0, touchDownPoint.y);
                            event.setLocation(0, event.getY());
                        } else if (MatrixUtils.getRotDgrs(transform) >= -180 && MatrixUtils.getRotDgrs(transform) < -135) {
                            touchDownPoint.set(0, touchDownPoint.y);
                            event.setLocation(0, event.getY());
                        } else if (MatrixUtils.getRotDgrs(transform) >= -135 && MatrixUtils.getRotDgrs(transform) < -45) {
                            touchDownPoint.set(touchDownPoint.x, 0);
                            event.setLocation(event.getX(), 0);
                        } else if (MatrixUtils.getRotDgrs(transform) >= -45 && MatrixUtils.getRotDgrs(transform) < 0) {
                            touchDownPoint.set(0, touchDownPoint.y);
                            event.setLocation(0, event.getY());
                        }
                    }


                    // After an edge correction, the next move re-bases the drag on the corrected
                    // matrix and the current finger, so the map doesn't jump back past the edge.
                    if(needsPanCorrection) {
                        savedTransform.set(transform);
                        touchDownPoint.set(event.getX(), event.getY());
                        needsPanCorrection = false;
                        updateViewport();
                        return;
                    } else {
                        transform.set(savedTransform);

                        float dx = event.getX() - touchDownPoint.x;
                        float dy = event.getY() - touchDownPoint.y;

                        transform.postTranslate(dx, dy);
                        updateViewport();

                        float factor = MatrixUtils.getScaleX(transform);

                        keepLeftEdge(factor);
                        keepTopEdge(factor);
                        keepRightEdge(factor);
                        keepBottomEdge(factor);

                        setDrawablesRenderState();
                    }
                } else if (touchMode == TOUCH_MODE_PINCH) {
                    float newSpacing = pointerSpacing(event);
                    if (newSpacing > 10) {
                        toDraw = true;
                        transform.set(savedTransform);

                        if(!scaleEnabled) {
                            return;
                        }

                        // e.g. scale 2 with spacing going 100 → 150 gives factor 1.5 and scale 3.
                        // If the result would leave the limits, the factor is recomputed to land
                        // exactly on them: at scale 15 with max 20, factor 20 / 15.
                        float factor = newSpacing / pinchSpacing;
                        if ((MatrixUtils.getScaleX(transform) * factor) > minScale && (maxScale == -1f || (MatrixUtils.getScaleX(transform) * factor) < maxScale)) {
                            transform.postScale(factor, factor, pinchCenter.x, pinchCenter.y);
                        } else {
                            if((MatrixUtils.getScaleX(transform) * factor) < minScale) {
                                factor = minScale / MatrixUtils.getScaleX(transform);
                                transform.postScale(factor, factor, pinchCenter.x, pinchCenter.y);

                            } else if((MatrixUtils.getScaleX(transform) * factor) > maxScale) {
                                factor = maxScale / MatrixUtils.getScaleX(transform);
                                transform.postScale(factor, factor, pinchCenter.x, pinchCenter.y);
                            }
                        }

                        updateViewport();

                        setDrawablesRenderState();
                    }
                }

                postInvalidateOnAnimation();
                break;
        }
    }

    /**
     * Returns about one point per 4 units of path length, evenly spaced from the start; e.g.
     * length 40 gives 10 points at 0, 4, ..., 36. Paths shorter than 2 units round to 0 and give
     * an empty array.
     */
    private PointF[] samplePathPoints(Path path) {
        // Create a PathMeasure for the given path
        PathMeasure pathMeasure = new PathMeasure(path, false);

        // Get the total length of the path
        float pathLength = pathMeasure.getLength();

        // Define how many points you want to sample
        float amount = (pathLength / 4);
        PointF[] points = new PointF[Math.round(amount)];
        float interval = pathLength / Math.round(amount);

        // Sample the points along the path
        float[] pointCoords = new float[2];
        float distance = 0;

        int i = 0;
        while (distance < pathLength && i < Math.round(amount)) {
            pathMeasure.getPosTan(distance, pointCoords, null);
            points[i++] = new PointF(pointCoords[0], pointCoords[1]);
            distance += interval;
        }

        return points;
    }


    /**
     * Only in label mode other than 0: ranks waypointLabels by distance from their box centre to
     * the savedViewport centre, nearest first, then walks them greedily. A label joins
     * labelDrawables when it overlaps no label already there and the limit isn't reached; an
     * overlapping label is removed. The first label is always accepted when the list is empty.
     */
    private void sortLabelsByDistance() {
        if(labelType == 1) {
            synchronized (waypointLabels){

                PointF center = new PointF(
                        savedViewport.left + (savedViewport.right - savedViewport.left) / 2,
                        savedViewport.top + (savedViewport.bottom - savedViewport.top) / 2);


                sortedLabels = new ArrayList<>(waypointLabels.entrySet());

                Collections.sort(sortedLabels, new Comparator() {

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareEntries((Map.Entry<Integer, JTextDrawable>) lhs,
                                (Map.Entry<Integer, JTextDrawable>) rhs);
                    }

                    public int compareEntries(Map.Entry<Integer, JTextDrawable> item1, Map.Entry<Integer, JTextDrawable> item2) {

                        RectF bounds1 = item1.getValue().getBounds();
                        RectF bounds2 = item2.getValue().getBounds();


                        float distance1 = Utilities.distanceBetweenPoints(new PointF(
                                bounds1.left + (bounds1.right - bounds1.left) / 2,
                                bounds1.top + (bounds1.bottom - bounds1.top) / 2), center);

                        float distance2 = Utilities.distanceBetweenPoints(new PointF(
                                bounds2.left + (bounds2.right - bounds2.left) / 2,
                                bounds2.top + (bounds2.bottom - bounds2.top) / 2), center);
                        // Distances are rounded before subtracting, so labels within half a unit
                        // of the same distance compare as equal.
                        return (Math.round(distance1) - Math.round(distance2));
                    }
                });


                if(!sortedLabels.isEmpty()){
                    for (int i = 0; i < sortedLabels.size(); i++){

                        Map.Entry<Integer, JTextDrawable> entry = sortedLabels.get(i);
                        JTextDrawable drawable = entry.getValue();

                        Boolean draw = true;

                        if (drawable.getMetaData("waypoint-unit").length > 0) {

                            if(!labelDrawables.isEmpty()) {
                                for (JDrawable drawable2 : labelDrawables) {
                                    if (drawable2 != drawable) {
                                        if (RectF.intersects(drawable.getBounds(), drawable2.getBounds())) {
                                            draw = false;
                                            break;
                                        }
                                    }
                                }

                                if(draw) {
                                    if(!labelDrawables.contains(drawable)) {
                                        if(labelDrawables.size() < limitLabels) {
                                            labelDrawables.add(drawable);
                                        }
                                    }
                                } else {
                                    labelDrawables.remove(drawable);
                                }
                            } else {
                                labelDrawables.add(drawable);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Euclidean distance in pixels between pointers 0 and 1; needs at least two pointers.
     */
    private float pointerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void computePinchCenter(PointF pt, MotionEvent event) {
        pt.set((event.getX(0) + event.getX(1)) / 2,
                (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Maps the full view rectangle through the inverse matrix; with rotation, mapRect returns the
     * axis-aligned box around the rotated view, so the viewport can be larger than the area
     * actually shown.
     */
    public void updateViewport() {
        transform.invert(inverseMatrix);
        viewport.set(0, 0, getWidth(), getHeight());
        inverseMatrix.mapRect(viewport);
    }

    /**
     * Camera at scale 0.5 centred on mapBounds with no rotation; for mapSize 1000 the centre is
     * 500, 500.
     */
    public void resetMapTransform() {
        setMapTransform(new Transform(
                0.5f,
                new PointF(mapBounds.centerX(), mapBounds.centerY()),
                0f));
    }

    public void resetMapTransform(int duration, OnAnimationCallback onComplete) {
        setMapTransform(new Transform(
                0.5f,
                new PointF(mapBounds.centerX(), mapBounds.centerY()),
                0f), duration, onComplete);
    }

    /**
     * Moves the camera at once: rotates about the screen centre to the requested angle, pans so
     * the requested map point, or the current centre when none is given, lands in the middle, then
     * zooms about the screen centre. A scale below minScale is ignored and the current scale kept;
     * e.g. target 4 at scale 2 uses factor 2.
     */
    public void setMapTransform(Transform transform) {
        float[] transformCenter = new float[2];

        // Set the transform's translate if available
        if (transform.getTranslate() != null) {
            transformCenter[0] = transform.getTranslate().x;
            transformCenter[1] = transform.getTranslate().y;
        } else {
            // If translate is not available use the viewport center
            transformCenter[0] = viewport.centerX();
            transformCenter[1] = viewport.centerY();
        }

        float rotate = transform.getRotate();

        Matrix translateRotationMatrix = new Matrix();
        if (rotate != currentRotation) {
            // The expression reduces to the requested rotation, so the target point is rotated by
            // the final angle about the viewport centre.
            float angle = MatrixUtils.getRotDgrs(this.transform) + (rotate - MatrixUtils.getRotDgrs(this.transform));
            translateRotationMatrix.postRotate(angle, viewport.centerX(), viewport.centerY());
        } else {
            translateRotationMatrix.postRotate(MatrixUtils.getRotDgrs(this.transform), viewport.centerX(), viewport.centerY());
        }

        // Takes the translation center point and applies the rotation to it.
        // This way we are getting the new center point coordinates.
        translateRotationMatrix.mapPoints(transformCenter);

        // Rotate
        this.transform.postRotate(rotate - MatrixUtils.getRotDgrs(this.transform), getWidth() / 2, getHeight() / 2);
        // The offset is in map units, so it is multiplied by the scale to get screen pixels.
        this.transform.postTranslate(
                (viewport.centerX() - transformCenter[0]) * MatrixUtils.getScaleX(this.transform),
                (viewport.centerY() - transformCenter[1]) * MatrixUtils.getScaleX(this.transform));

        // Check if scale provided is larger than min scale
        if (transform.getScale() >= minScale) {
            float factor = transform.getScale() / MatrixUtils.getScaleX(this.transform);
            this.transform.postScale(factor, factor, getWidth() / 2, getHeight() / 2);
        }


        updateViewport();
        savedViewport.set(viewport);

        toSetMapDrawables = true;
        toDraw = true;

        JController.addBufferToRedraw();
    }

    /**
     * Only creates the animation; the render thread applies it one step per frame through
     * updateAnimation.
     */
    public void setMapTransform(Transform transform, int duration, OnAnimationCallback onComplete) {
        this.animation = new MapAnimation(
                transform.getTranslate(),
                transform.getScale(),
                transform.getRotate(),
                duration,
                onComplete);
    }

    /**
     * Scales the view's transformation matrix so that the bounds provided will fit within the view.
     * @param bounds The RectF bounds to fit within the view.
     */
    public void fitBoundsInView(RectF bounds) {
        // Get the rotation in degrees before reset to avoid getting wrong rotation degrees
        float rotation = MatrixUtils.getRotDgrs(transform);

        // Reset to apply rotation
        transform.reset();

        // Take the bounds and fit them in the viewport
        updateViewport();
        // CENTER keeps the aspect ratio: the scale is the smaller of width ratio and height ratio;
        // e.g. a 1000 x 2000 view fitting a 500 x 500 box gives 2, centred on screen. The earlier
        // updateViewport ran with an identity matrix, so viewport here is the plain screen
        // rectangle.
        boolean result = transform.setRectToRect(bounds, viewport, Matrix.ScaleToFit.CENTER);

        // Apply rotation
        transform.postRotate(rotation, viewport.centerX(), viewport.centerY());

        // When the fit fails, as with empty bounds, the reset and rotated matrix stay in place but
        // no redraw is requested.
        if (!result) {
            return;
        }

        fitBounds.set(bounds);

        updateViewport();
        savedViewport.set(viewport);

        toSetMapDrawables = true;
        toDraw = true;

        JController.addBufferToRedraw();
    }

    /**
     * Animated form: MapAnimation pans to the bounds centre and zooms to the scale that fits them.
     */
    public void fitBoundsInView(RectF bounds, int duration, OnAnimationCallback onComplete) {
        animation = new MapAnimation(bounds, duration, onComplete);
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setClusteringZoomScale(float clusteringZoomScale) {
        this.clusteringZoomScale = clusteringZoomScale;
    }

    /**
     * Applies the new minimum straight away by zooming to it about the screen centre; e.g. minimum
     * 1.5 at scale 3 gives factor 0.5.
     */
    public void setMinScale(float minScale) {
        this.minScale = minScale;

        float newScale = minScale;
        float factor = newScale / MatrixUtils.getScaleX(transform);

        transform.postScale(factor, factor, getWidth() / 2, getHeight() / 2);
        updateViewport();
        savedViewport.set(viewport);

        JController.addBufferToRedraw();
    }

    public float getMinScale() {
        return minScale;
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public float getCurrentRotation() {
        return currentRotation;
    }

    /**
     * Feeds onTouchEvent: isRotating gates applying rotationAngle and keeps single-finger gestures
     * off while rotating.
     */
    private class RotationListener implements RotationGestureDetector.OnRotationGestureListener {
        @Override
        public void onRotation(RotationGestureDetector rotationDetector) {
            if(rotateEnabled) {
                rotationAngle = rotationDetector.getAngle();
            }
        }

        @Override
        public void onRotationBegin(RotationGestureDetector rotationDetector) {
            MapView.this.isRotating = true;
        }

        @Override
        public void onRotationEnd(RotationGestureDetector rotationDetector) {
            MapView.this.isRotating = false;
        }
    }

    /**
     * Receives single-finger events only; tap handlers convert the event to map coordinates before
     * hit testing.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(panEnabled) {
                // The fling starts at the first touch position with limits 0..mapSize on both
                // axes; lastFling starts there too, so drawFrame's first delta is the distance
                // moved since the start.
                scroller.fling(Math.round(e1.getX()), Math.round(e1.getY()),
                        Math.round(velocityX), Math.round(velocityY),
                        0, (int) mapSize, 0, (int) mapSize, 0, 0);

                lastFlingX = Math.round(e1.getX());
                lastFlingY = Math.round(e1.getY());

                touchDownPoint.x = e1.getX();
                touchDownPoint.y = e1.getY();

                isFlinging = true;

                toSetMapDrawables = true;
                toDraw = true;
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Converts the tap from screen pixels to map coordinates through inverseMatrix and
            // rewrites the event, so hitTest and listeners receive map coordinates.
            touchPoints[0] = e.getX();
            touchPoints[1] = e.getY();
            inverseMatrix.mapPoints(touchPoints);

            e.setLocation(touchPoints[0], touchPoints[1]);

            dispatchTap(e, 0);

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            touchPoints[0] = e.getX();
            touchPoints[1] = e.getY();
            inverseMatrix.mapPoints(touchPoints);

            e.setLocation(touchPoints[0], touchPoints[1]);
            dispatchTap(e, 1);
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long presses during a pinch are dropped.
            if(!isPinching) {
                touchPoints[0] = e.getX();
                touchPoints[1] = e.getY();
                inverseMatrix.mapPoints(touchPoints);

                e.setLocation(touchPoints[0], touchPoints[1]);

                dispatchTap(e, 2);

                super.onLongPress(e);
            }
        }

        /**
         * type is 0 for a single tap, 1 for a double tap and 2 for a long press. Analytics events
         * are posted only for single taps; the result of hitTest, possibly null, goes to the
         * matching listener when one is set.
         */
        private void dispatchTap(MotionEvent e, int type) {
            if(currentMapDrawable != null) {
                if(type == 0) {
                    Data data = new Data();
                    data.addEventData("mapId", String.valueOf(currentMapDrawable.getId()));
                    data.addEventData("coordinates", String.valueOf(e.getX()) + ", " + String.valueOf(e.getY()));
                    EventBus.getDefault().post(new AnalyticsEvent("JMAP_VIEW_TAP", data));
                }
                Object hitTestResult = hitTest(e);

                // Only handle specific taps on drawables if callbacks exist.

                if (type == 0 && tapListener != null) {

                    Data data;
                    if (hitTestResult instanceof JShapeDrawable) {
                        JShapeDrawable shapeDrawable = (JShapeDrawable) hitTestResult;
                        // Tap analytics for a shape are only posted when it has waypoint-unit
                        // metadata; the ids are sent as JSON with brackets stripped.
                        if (shapeDrawable.getMetaData("waypoint-unit") != null) {
                            String metaDataString = new Gson().toJson(shapeDrawable.getMetaData("waypoint-unit"));

                            data = new Data();

                            data.addEventData("mapId", String.valueOf(currentMapDrawable.getId()));
                            data.addEventData("shapeType", shapeDrawable.getClassName());
                            if (shapeDrawable.getClassName() != null) {
                                data.addEventData("shapeType", shapeDrawable.getClassName());
                            }
                            if (metaDataString != null) {
                                data.addEventData("waypointIds", metaDataString.replaceAll("\\[", "").replaceAll("\\]", ""));
                            }

                            EventBus.getDefault().post(new AnalyticsEvent("JMAP_VIEW_TAP_SHAPE", data));
                        }
                    } else if (hitTestResult instanceof JIconDrawable) {
                        JIconDrawable iconDrawable = (JIconDrawable) hitTestResult;
                        data = new Data();

                        data.addEventData("mapId", String.valueOf(currentMapDrawable.getId()));
                        data.addEventData("iconId", String.valueOf(iconDrawable.getId()));
                        if(iconDrawable.getClassName() != null) {
                            data.addEventData("iconType", iconDrawable.getClassName());
                        }
                        data.addEventData("waypoint", String.valueOf(iconDrawable.getX()) + ',' + String.valueOf(iconDrawable.getY()));

                        EventBus.getDefault().post(new AnalyticsEvent("JMAP_VIEW_TAP_ICON", data));
                    }


                    tapListener.onTap(e, hitTestResult);
                } else if (type == 1 && doubleTapListener != null) {
                    doubleTapListener.onDoubleTap(e, hitTestResult);
                } else if (type == 2 && longPressListener != null) {
                    longPressListener.onLongPress(e, hitTestResult);
                }
            }
        }
    }

    public interface OnTapListener {
        void onTap(MotionEvent event, Object hitTestResult);
    }

    public interface OnDoubleTapListener {
        void onDoubleTap(MotionEvent event, Object hitTestResult);
    }

    public interface OnLongPressListener {
        void onLongPress(MotionEvent event, Object hitTestResult);
    }

    public interface OnScaleListener {
        void onScaleChanged(float scale);
    }

    public interface OnRotateListener {
        void onRotateChanged(float angle);
    }

    public interface OnPanListener {
        void onPanChanged(PointF center);
    }

    public interface OnAnimationCallback {
        void onAnimationComplete();
        void onAnimationInterrupted();
    }

    public static class Line {

    }

    /**
     * Camera animation driven by the render thread: each step rotates by rotatePerFrame,
     * translates, then scales about the view centre. Translation steps are map units per frame,
     * multiplied by the current scale when applied, and held either as one entry repeated every
     * frame or as one entry per frame.
     */
    private class MapAnimation {
        private PointF pivot;
        private float rotatePerFrame;

        private ArrayList<Float> translateXSteps;
        private ArrayList<Float> translateYSteps;

        private float scalePerFrame;

        private int frameIndex;
        private int totalFrames;

        private OnAnimationCallback onComplete;

        private MapAnimation(RectF bounds, int duration, OnAnimationCallback onComplete) {
            this.onComplete = onComplete;

            this.frameIndex = 0;

            // Frames assume 60 per second: 500 ms gives round(0.5 * 60) = 30 frames; a duration of
            // 0 or less uses 2 frames.
            if(duration > 0) {
                this.totalFrames = Math.round(((float) duration / 1000f) * 60f);
            } else {
                this.totalFrames = 2;
            }

            this.translateXSteps = new ArrayList<>();
            this.translateYSteps = new ArrayList<>();

            initPanAnimation(bounds);

            MapView.toSetMapDrawables = true;
            MapView.toDraw = true;
        }

        private MapAnimation(PointF translate, float scale, float rotate, int duration, OnAnimationCallback onComplete) {
            this.onComplete = onComplete;

            this.frameIndex = 0;

            if(duration > 0) {
                this.totalFrames = Math.round(((float) duration / 1000f) * 60f);
            } else {
                this.totalFrames = 2;
            }

            this.translateXSteps = new ArrayList<>();
            this.translateYSteps = new ArrayList<>();


            initTransformAnimation(translate, scale, rotate);

            MapView.toSetMapDrawables = true;
            MapView.toDraw = true;
        }

        /**
         * Target zoom is the scale that fits the bounds, min(width ratio, height ratio); e.g. a
         * 1080 x 1920 view fitting a 540 x 540 box gives 2. The bounds centre is rotated with the
         * map so the pan follows the rotated axes, and one translation step is repeated on every
         * frame.
         */
        private void initPanAnimation(RectF bounds) {
            float[] boundsCenter = new float[2];
            boundsCenter[0] = bounds.centerX();
            boundsCenter[1] = bounds.centerY();

            Matrix reverseRotation = new Matrix();
            reverseRotation.postRotate(MatrixUtils.getRotDgrs(transform), viewport.centerX(), viewport.centerY());


            // Takes the bounds center point coordinates and applies the map's rotation to it.
            // This way we are getting the correct center value to which the translation must go.
            reverseRotation.mapPoints(boundsCenter);

            float scaleFactor = Math.min(getWidth() / bounds.width(), getHeight() / bounds.height());
            // setScale replaces the rotation, so from here the matrix holds only the fit scale,
            // which scalePerFrame reads.
            reverseRotation.setScale(scaleFactor, scaleFactor);


            translateXSteps.add((viewport.centerX() - boundsCenter[0]) / this.totalFrames);
            translateYSteps.add((viewport.centerY() - boundsCenter[1]) / this.totalFrames);

            pivot = new PointF(getWidth() / 2, getHeight() / 2);

            scalePerFrame = (MatrixUtils.getScaleX(reverseRotation) - MatrixUtils.getScaleX(transform)) / this.totalFrames;
        }

        /**
         * Clamps the target scale to the zoom limits, then splits scale, rotation and pan into
         * per-frame steps. With both translate and a new rotation, each frame gets its own pan
         * step, computed at that frame's angle, so the target point stays on course while the map
         * turns.
         */
        private void initTransformAnimation(PointF translate, float scale, float rotate) {
            this.pivot = new PointF(getWidth() / 2, getHeight() / 2);

            if(scale <= minScale) {
                scale = minScale;
            } else if(maxScale != -1f && scale >= maxScale) {
                scale = maxScale;
            }

            scalePerFrame = (scale - MatrixUtils.getScaleX(transform)) / this.totalFrames;

            Matrix translateRotationMatrix = new Matrix();
            // If the rotation provided is different from current rotation and the translate isn't null, apply rotation
            if(rotate != MatrixUtils.getRotDgrs(transform) && translate != null) {

                float[] translateRotatedCenter = new float[2];
                translateRotatedCenter[0] = translate.x;
                translateRotatedCenter[1] = translate.y;

                // Value that the map's rotation must be set to
                float receivedRotation = rotate;

                float mapRotationNormalized = normalizeAngle(MatrixUtils.getRotDgrs(transform));
                float receivedRotationNormalized = normalizeAngle(receivedRotation);

                // Handle the case where the multiplier needs to be negative to revert rotation
                if((receivedRotationNormalized - mapRotationNormalized) > 180 && receivedRotationNormalized > mapRotationNormalized) {
                    receivedRotationNormalized = 360 - receivedRotationNormalized;
                    receivedRotationNormalized *= -1;
                }

                float angle;
                // This if-else logic handles the case when rotating by 90 degrees from 0 degrees or from 90 degrees to 0 degrees and avoids computing the angle as 270 degrees
                if(receivedRotationNormalized <= 90 && (Math.abs(receivedRotationNormalized - mapRotationNormalized)) >= 180) {
                    rotatePerFrame = (receivedRotationNormalized - MatrixUtils.getRotDgrs(transform)) / this.totalFrames;
                } else {
                    rotatePerFrame = (receivedRotationNormalized - mapRotationNormalized) / this.totalFrames;
                }

                for (int i = 0; i < this.totalFrames; i++) {
                    translateRotatedCenter[0] = translate.x;
                    translateRotatedCenter[1] = translate.y;

                    translateRotationMatrix.reset();

                    angle = MatrixUtils.getRotDgrs(transform) + (rotatePerFrame * (i+1));

                    translateRotationMatrix.postRotate(angle, viewport.centerX(), viewport.centerY());

                    // Takes the translation center point and applies the rotation to it.
                    // This way we are getting the new center coordinates of the bounds.
                    translateRotationMatrix.mapPoints(translateRotatedCenter);


                    translateXSteps.add((viewport.centerX() - translateRotatedCenter[0]) / this.totalFrames);
                    translateYSteps.add((viewport.centerY() - translateRotatedCenter[1]) / this.totalFrames);
                }
            // If the rotation is the same as the map's and the translate is not null, than only the translation must be calculated and applied
            } else if(translate != null) {
                float[] translateRotatedCenter = new float[2];
                translateRotatedCenter[0] = translate.x;
                translateRotatedCenter[1] = translate.y;

                rotatePerFrame = 0;

                translateRotationMatrix.postRotate(MatrixUtils.getRotDgrs(transform), viewport.centerX(), viewport.centerY());

                // Takes the translation center point and applies the rotation to it.
                // This way we are getting the new center coordinates of the bounds.
                translateRotationMatrix.mapPoints(translateRotatedCenter);


                translateXSteps.add((viewport.centerX() - translateRotatedCenter[0]) / this.totalFrames);
                translateYSteps.add((viewport.centerY() - translateRotatedCenter[1]) / this.totalFrames);
            } else {
                // If the translate is null than only the rotation must be calculated and applied
                float mapRotationNormalized = normalizeAngle(MatrixUtils.getRotDgrs(transform));
                float receivedRotationNormalized = normalizeAngle(rotate);

                // Handle the case where the multiplier needs to be negative to revert rotation
                if((receivedRotationNormalized - mapRotationNormalized) > 180 && receivedRotationNormalized > mapRotationNormalized) {
                    receivedRotationNormalized = 360 - receivedRotationNormalized;
                    receivedRotationNormalized *= -1;
                }

                // This if-else logic handles the case when rotating by 90 degrees from 0 degrees or from 90 degrees to 0 degrees and avoids computing the angle as 270 degrees
                if(receivedRotationNormalized <= 90 && (Math.abs(receivedRotationNormalized - mapRotationNormalized)) >= 180) {
                    rotatePerFrame = (receivedRotationNormalized - MatrixUtils.getRotDgrs(transform)) / this.totalFrames;
                } else {
                    rotatePerFrame = (receivedRotationNormalized - mapRotationNormalized) / this.totalFrames;
                }
            }
        }

        /**
         * The scale ratio grows the current scale by scalePerFrame; e.g. scale 2 with step 0.1
         * gives 2.1 / 2 = 1.05. Translation uses the scale reached after this frame's rotation but
         * before its zoom. The completion callback fires on the step that reaches totalFrames.
         */
        private void step() {
            float scale = (MatrixUtils.getScaleX(transform) + scalePerFrame) / MatrixUtils.getScaleX(transform);

            if(rotatePerFrame != 0) {
                transform.postRotate(rotatePerFrame, pivot.x, pivot.y);
            }

            // A single translation step is repeated on every frame
            if (translateXSteps.size() == 1 && translateYSteps.size() == 1) {
                transform.postTranslate(translateXSteps.get(0) * MatrixUtils.getScaleX(transform), translateYSteps.get(0) * MatrixUtils.getScaleX(transform));
            } else if(frameIndex < translateXSteps.size()) {
                transform.postTranslate(translateXSteps.get(frameIndex) * MatrixUtils.getScaleX(transform), translateYSteps.get(frameIndex) * MatrixUtils.getScaleX(transform));
            }

            if(scale != 1) {
                transform.postScale(scale, scale, pivot.x, pivot.y);
            }

            updateViewport();
            savedViewport.set(viewport);

            frameIndex++;

            if(isComplete()) {
                if (this.onComplete != null) {
                    this.onComplete.onAnimationComplete();
                }
            }
        }

        private boolean isComplete() {
            return this.frameIndex >= this.totalFrames;
        }

        /**
         * Brings an angle into 0..360 by whole turns; e.g. -30 becomes 330 and 725 becomes 5,
         * while exactly 360 is kept.
         */
        private float normalizeAngle(float rotate) {
            float normalizedRotation = rotate;
            // Normalize map rotation between 0 and 360
            if(normalizedRotation < 0) {
                while (normalizedRotation < 0) {
                    normalizedRotation += 360;
                }
            } else if(normalizedRotation > 360) {
                while (normalizedRotation > 360) {
                    normalizedRotation -= 360;
                }
            }
            return normalizedRotation;
        }
    }

    /**
     * Restores the min scale saved by showMapWithBounds; mapBounds keeps the area set there until
     * setCurrentMapDrawable sets it again.
     */
    public void showMap() {
        if(hasSavedBounds) {
            minScale = savedMinScale;

            updateViewport();
            savedViewport.set(viewport);

            hasSavedBounds = false;
        }
    }

    /**
     * Fits the given bounds in the view with no rotation, then makes that fit the minimum zoom and
     * the visible area the new pan limits, so the user can't zoom out or pan beyond it.
     */
    public void showMapWithBounds(RectF bounds) {
        savedMinScale = minScale;
        hasSavedBounds = true;

        transform.reset();

        inverseMatrix.set(transform);
        inverseMatrix.invert(inverseMatrix);
        viewport.set(0, 0, getWidth(), getHeight());
        inverseMatrix.mapRect(viewport);

        // Fails on empty bounds, leaving the identity matrix in place while hasSavedBounds stays
        // set.
        if (!transform.setRectToRect(bounds, viewport, Matrix.ScaleToFit.CENTER)) {
            return;
        }

        inverseMatrix.set(transform);
        inverseMatrix.invert(inverseMatrix);
        viewport.set(0, 0, getWidth(), getHeight());
        inverseMatrix.mapRect(viewport);

        minScale = MatrixUtils.getScaleX(transform);

        mapBounds.set(viewport);

        toSetMapDrawables = true;
        toDraw = true;

        JController.addBufferToRedraw();
    }

    public synchronized Matrix getTransformationMatrix() {
        return transform;
    }

    public RectF getSavedViewport() {
        return savedViewport;
    }

    public RectF getMapBounds() {
        return mapBounds;
    }

    /**
     * Marks the items dirty so the next culling pass, if zoomed out, hands the full label list to
     * this manager.
     */
    public void setClusterManager(ClusterManager<JTextDrawable> mClusterManager) {
        itemsDirty = true;
        clusterItems.clear();
        this.mClusterManager = mClusterManager;
    }
}
