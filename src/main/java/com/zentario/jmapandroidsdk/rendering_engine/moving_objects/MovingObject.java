package com.zentario.jmapandroidsdk.rendering_engine.moving_objects;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.zentario.jmapandroidsdk.components.Waypoint;
import com.zentario.jmapandroidsdk.main.Utilities;
import com.zentario.jmapandroidsdk.rendering_engine.MapView;
import com.zentario.jmapandroidsdk.rendering_engine.Transform;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JDrawable;

/**
 * Base class all dynamic objects on the map will derive from
 */
public class MovingObject extends JDrawable {

    /**
     * Converts pixels using the system display density, not a view's own metrics. At 320 dpi the
     * divisor is 2, so 50 px gives 25 dp.
     */
    public static float convertPixelsToDp(float px) {
        return px / ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    private float speed;
    private boolean snapToWaypoint, snapToGrid, scaleWithMap, rotateWithMap, animating, movingLeft,
            movingDown, shouldRedraw, destinationNotified, watchNotified;

    private PointF position, destination, finalDestinationPoint;
    private Transform transform;
    private Bitmap bitmap, image;
    private String name, color, pulseColor, confidenceColor, layerName;
    private float startAlpha, endAlpha, confidenceAlpha, pulseAnimationDuration, pulseRadius,
            pulseAlpha, xStep, yStep, fallbackRadius;
    private int confidenceRadius, mapId;
    private long delayBetweenPulseCycles, delayCounter;
    private Paint confidencePaint, pulsePaint, markerPaint;
    private MovingObjectCallback callback, watchCallback;
    private int finalDestinationMapId;
    private long lastFrameDelta;

    /**
     * Constructor for MovingObject
     * @param x initial x coordinate
     * @param y initial y coordinate
     */
    public MovingObject(float x, float y) {
        initialize(x, y);
    }

    /**
     * Method used while initializing the MovingObject class
     * @param x initial x coordinate
     * @param y initial y coordinate
     */
    private void initialize(float x, float y) {

        setId(Utilities.getAutoId());
        setVisible(true);
        setCounterScale(true);

        this.animating = false;
        this.snapToGrid = false;
        this.snapToWaypoint = false;
        this.scaleWithMap = true;
        this.rotateWithMap = true;
        this.color = "#0000ff";
        this.pulseColor = "#0000ff";
        this.confidenceColor = "#0000ff";
        this.startAlpha = 1.0f;
        this.endAlpha = 0.0f;
        this.confidenceAlpha = 0.1f;
        this.speed = 25f;

        pulsePaint = new Paint();
        pulsePaint.setStyle(Paint.Style.FILL);
        pulsePaint.setAntiAlias(true);
        pulsePaint.setColor(Color.parseColor(pulseColor));
        pulsePaint.setAlpha((int) (startAlpha * 255));

        confidencePaint = new Paint();
        confidencePaint.setStyle(Paint.Style.FILL);
        confidencePaint.setAntiAlias(true);
        confidencePaint.setColor(Color.parseColor(confidenceColor));
        confidencePaint.setAlpha((int) (confidenceAlpha * 255));

        markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setAntiAlias(true);
        markerPaint.setColor(Color.parseColor(color));
        markerPaint.setStrokeWidth(2);

        this.confidenceRadius = 25;
        this.pulseAnimationDuration = 1000f;
        this.delayBetweenPulseCycles = 0;
        this.delayCounter = -1;
        this.pulseRadius = 0f;
        this.fallbackRadius = 10f;
        this.pulseAlpha = this.startAlpha;
        this.position = new PointF(x, y);
        this.destination = new PointF(x, y);

        // The bounds are a square of side 2 * confidenceRadius centred on the point. They are
        // rebuilt every frame in draw.
        setBounds(new RectF(x - confidenceRadius, y - confidenceRadius, x + confidenceRadius, y + confidenceRadius));
        setX(x);
        setY(y);

        this.destinationNotified = false;
        this.watchNotified = false;

    }

    /**
     * Method used while drawing onto the canvas
     * @param canvas drawable canvas
     * @param scale map current scale
     * @param frameDelta current frame rate in frames per second, as the map view passes it
     */
    public void draw(Canvas canvas, float scale, long frameDelta) {

        // Update Position If Animating
        if ((int)(getX()) == (int)(this.destination.x) && (int)(getY()) == (int)(this.destination.y)) {
            this.position = new PointF(this.destination.x, this.destination.y);
            this.animating = false;
            // The notified flags make each completion callback fire once per arrival. They are
            // cleared again by animateTo and by each animating frame.
            if (this.callback != null && !this.destinationNotified) {
                this.callback.onAnimationComplete(this.position);
                this.destinationNotified = true;
            }

            if (watchCallback != null && !watchNotified) {
                watchCallback.onAnimationComplete(position);
                watchNotified = true;
            }

        } else if (this.animating) {
            this.destinationNotified = false;
            this.watchNotified = false;

            // Step size scales inversely with frameDelta; a frameDelta of 0 is treated as 60,
            // matching the clamp applied below.
            final long stepDelta = frameDelta == 0 ? 60 : frameDelta;
            this.setX(this.getX() + (this.xStep * this.speed / stepDelta));
            this.setY(this.getY() + (this.yStep * this.speed / stepDelta));

            // Clamping on the travel direction stops the object from overshooting the destination.
            // This matters because the integer arrival test needs an exact landing.
            if (!this.movingLeft) {
                if (this.getX() > this.destination.x) {
                    this.setX(this.destination.x);
                }
            } else if (this.getX() < this.destination.x) {
                this.setX(this.destination.x);
            }

            if (!this.movingDown) {
                if (this.getY() < this.destination.y) {
                    this.setY(this.destination.y);
                }
            } else if (this.getY() > this.destination.y) {
                this.setY(this.destination.y);
            }

            if (this.callback != null) {
                this.callback.onLocationChanged(new PointF(this.getX(), this.getY()));
            }

            if (this.watchCallback != null) {
                this.watchCallback.onLocationChanged(new PointF(this.getX(), this.getY()));
            }
        }


        // Confidence Circle
        this.confidencePaint.setColor(Color.parseColor(this.confidenceColor));
        this.confidencePaint.setAlpha((int) (this.confidenceAlpha * 255));
        canvas.drawCircle(this.getX(), this.getY(), this.confidenceRadius, this.confidencePaint);
        this.setBounds(new RectF(getX() - this.confidenceRadius,
                getY() - this.confidenceRadius,
                getX() + this.confidenceRadius,
                getY() + this.confidenceRadius));

        //Pulse Ripple
        frameDelta = MapView.isMapPaused ? lastFrameDelta : frameDelta;
        // Caps the delta at 60 and replaces 0 with 60, so the division below can never be by
        // zero.
        if (frameDelta > 60 || frameDelta == 0) {
            frameDelta = 60;
        }
        if (this.delayBetweenPulseCycles > 0 && this.delayCounter == -1) {
            // The delay in ms times the frame rate gives the hold in frames: 2500 ms at 50 frames
            // per second gives 125.
            this.delayCounter = this.delayBetweenPulseCycles * frameDelta / 1000;
        }

        // For each frame the radius grows by confidenceRadius / frameDelta / (duration in
        // seconds). With radius 25, delta 16 and 1000 ms, that is about 1.56 per frame.
        float longTotalSteps = this.confidenceRadius / (float) frameDelta;
        float totalSteps = longTotalSteps / (this.pulseAnimationDuration / 1000f);
        lastFrameDelta = frameDelta;

        if (this.pulseRadius < this.confidenceRadius) {
            this.pulseRadius += totalSteps;
            // Alpha falls in proportion to radius growth, so it reaches endAlpha when the pulse
            // fills the confidence circle. It is floored at 0.
            this.pulseAlpha -= (this.startAlpha - this.endAlpha) / ((float) this.confidenceRadius / totalSteps);
            this.pulseAlpha = this.pulseAlpha < 0 ? 0 : this.pulseAlpha;
        }

        this.pulsePaint.setColor(Color.parseColor(this.pulseColor));
        // The pulse is drawn at half strength: alpha 1.0 maps to 127, not 255.
        this.pulsePaint.setAlpha((int) (this.pulseAlpha * 127));
        canvas.drawCircle(this.getX(), this.getY(), this.pulseRadius, this.pulsePaint);

        if (this.pulseRadius >= this.confidenceRadius) {
            // Once the pulse is full, it holds for delayCounter frames before restarting from
            // radius 0.
            if (this.delayCounter < 1) {
                this.pulseRadius = 0;
                this.pulseAlpha = this.startAlpha;
                this.delayCounter = this.delayBetweenPulseCycles * frameDelta / 1000;
            } else {
                this.delayCounter--;
            }
        }

        if (isCounterScaling()) {
            // Counter-scaling divides by the map scale, so the marker keeps a fixed on-screen
            // size, at twice the unscaled size when scale is 1.
            final double invertedAmplitude = 2 / scale;
            canvas.scale((float) invertedAmplitude, (float) invertedAmplitude, getX() + getWidth() / 2.0f, getY() + getHeight() / 2.0f);
        }

        if (bitmap != null) {
            // The bitmap is centred on the position. Without one, a filled circle with a white
            // outline is drawn instead.
            canvas.drawBitmap(bitmap, getX() - bitmap.getWidth() / 2, getY() - bitmap.getHeight() / 2, null);
        } else {
            this.markerPaint.setStyle(Paint.Style.FILL);
            this.markerPaint.setColor(Color.parseColor(this.color));
            canvas.drawCircle(this.getX(), this.getY(), this.fallbackRadius, this.markerPaint);

            this.markerPaint.setStyle(Paint.Style.STROKE);
            this.markerPaint.setColor(Color.WHITE);
            canvas.drawCircle(this.getX(), this.getY(), this.fallbackRadius, this.markerPaint);
        }

    }

    /**
     * Method used to animate to a target waypoint
     * @param dest target waypoint
     * @param callback MovingObject Callback
     */
    public void animateTo(Waypoint dest, MovingObject.MovingObjectCallback callback) {
        // Only the first two waypoint coordinates are used, as x and y.
        this.animateTo(new PointF((float)(dest.getCoordinates()[0]).doubleValue(), (float)(dest.getCoordinates()[1]).doubleValue()), callback);
    }

    /**
     * Method used to animate to a target point
     * @param dest target point
     * @param callback MovingObject Callback
     */
    public void animateTo(PointF dest, MovingObject.MovingObjectCallback callback) {
        this.destination = dest;
        this.callback = callback;

        this.movingLeft = false;
        // movingDown starts true and is cleared when dest.y is less than the current y, so its
        // meaning is the opposite of screen y. The clamp in draw relies on this pairing.
        this.movingDown = true;

        this.destinationNotified = false;
        this.watchNotified = false;

        final float dx = dest.x - this.getX();
        final float dy = dest.y - this.getY();

        // The larger axis moves one unit per step and the other moves proportionally. For dx=10,
        // dy=5, xStep is 1 and yStep is 0.5. If both are 0, this divides 0 by 0 and gives NaN
        // steps.
        if (Math.abs(dx) > Math.abs(dy)) {
            this.xStep = 1;
            this.yStep = Math.abs(dy / dx);
        } else {
            this.yStep = 1;
            this.xStep = Math.abs(dx / dy);
        }

        if (dest.x < this.getX()) {
            this.xStep *= -1;
            this.movingLeft = true;
        }

        if (dest.y < this.getY()) {
            this.yStep *= -1;
            this.movingDown = false;
        }

        this.animating = true;
    }

    /**
     * Method that checks whether animation is in progress
     * @return true or false depending on the animation state
     */
    public boolean isAnimating() {
        return animating;
    }

    /**
     * Method used to change position of MovingObject
     * @param waypoint wayfinding destination
     */
    public void moveTo(Waypoint waypoint) {
        // Uses only the first two waypoint coordinates, as x and y.
        this.moveTo(new PointF((float) (waypoint.getCoordinates()[0]).doubleValue(), (float) (waypoint.getCoordinates()[1]).doubleValue()));
    }

    /**
     * Method used to change position of MovingObject
     * @param point new position; ignored when null
     */
    public void moveTo(PointF point) {
        // Jumps immediately. Setting the destination to this point makes the next draw treat it as
        // arrived, and dropping the callback means no completion fires for the old animation.
        if (point != null) {
            this.setX(point.x);
            this.setY(point.y);
            // The same PointF is stored, not copied, so later changes to the caller's point move
            // the destination.
            this.destination = point;
            this.callback = null;
            this.animating = false;
        }
    }

    /**
     * Method returning sdk-specific name assigned to the moving object
     * @return sdk-specific name
     */
    public String getName() {
        return name;
    }

    /**
     * Method setting an sdk-specific name to the moving object
     * @param name desired name to be given to the moving object
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Method returning db-assigned map id to the moving object
     * @return db-specified map id associated with the moving object
     */
    public int getMapId() {
        return mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    /**
     * Method setting snapToWaypoint boolean to the moving object
     * @param snapToWaypoint desired boolean criteria for whether moving object should snap to waypoint
     */
    public void setSnapToWaypoint(boolean snapToWaypoint) {
        this.snapToWaypoint = snapToWaypoint;
    }

    /**
     * Method returning snapToWaypoint boolean to the moving object
     * @return snapToWaypoint boolean
     */
    public boolean shouldSnapToWaypoint() {
        return snapToWaypoint;
    }

    /**
     * Method setting snapToGrid boolean to the moving object
     * @param snapToGrid desired boolean criteria for whether moving object should snap to grid
     */
    public void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }

    /**
     * Method returning snapToGrid boolean to the moving object
     * @return snapToGrid boolean
     */
    public boolean shouldSnapToGrid() {
        return snapToGrid;
    }

    /**
     * Method setting scaleWithMap boolean to the moving object
     * @param scaleWithMap desired boolean that decides whether moving object scales with map or not
     */
    public void setScaleWithMap(boolean scaleWithMap) {
        this.scaleWithMap = scaleWithMap;
    }

    /**
     * Method returning scaleWithMap boolean to the moving object
     * @return scaleWithMap boolean
     */
    public boolean shouldScaleWithMap() {
        return scaleWithMap;
    }

    /**
     * Method setting rotateWithMap boolean to the moving object
     * @param rotateWithMap desired boolean that decides whether moving object rotates with map or not
     */
    public void setRotateWithMap(boolean rotateWithMap) {
        this.rotateWithMap = rotateWithMap;
    }

    /**
     * Method returning rotateWithMap boolean to the moving object
     * @return rotateWithMap boolean
     */
    public boolean shouldRotateWithMap() {
        return rotateWithMap;
    }

    /**
     * Method returning color in hex to the moving object
     * @return color in hex
     */
    public String getColor() {
        return color;
    }

    /**
     * Method setting color in hex to the moving object
     * @param color desired color of the moving object in hex
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Method returning image associated to the moving object
     * @return image associated to the moving object
     */
    public Bitmap getImage() {
        return image;
    }

    /**
     * Method setting image to the moving object
     * @param image image associated to the moving object
     */
    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Method returning position in PointF to the moving object
     * @return position of the moving object in PointF
     */
    public PointF getPosition() {
        return position;
    }

    /**
     * Method setting position in PointF to the moving object
     * @param position desired position of the moving object in PointF
     */
    public void setPosition(PointF position) {
        this.position = position;
        // Also runs moveTo, so a null position is stored but leaves the coordinates unchanged.
        this.moveTo(position);
    }

    /**
     * Method returning speed (Developer Preference) to the moving object
     * @return speed of the moving object
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * Method setting speed (Developer Preference) to the moving object
     * @param speed desired speed for the moving object
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Method returning transform matrix to the moving object
     * @return transform matrix of the moving object
     */
    public Transform getTransform() {
        return transform;
    }

    /**
     * Method setting transform matrix to the moving object
     * @param transform desired transform matrix for the moving object
     */
    public void setTransform(Transform transform) {
        this.transform = transform;
    }

    /**
     * Method returning sdk-specific layer name associated to the moving object
     * @return sdk-specific layer name associated to the moving object
     */
    public String getLayerName() {
        return layerName;
    }

    /**
     * Method setting sdk-specific layer name associated to the moving object
     * @param layerName desired layer name associated to the moving object
     */
    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    /**
     * Method returning the pulse color in hex
     * @return pulse color in hex of the moving object
     */
    public String getPulseColor() {
        return pulseColor;
    }

    /**
     * Method setting the pulse color in hex
     * @param pulseColor desired hex color for the pulse
     */
    public void setPulseColor(String pulseColor) {
        this.pulseColor = pulseColor;
    }

    /**
     * Method returning hex color of the confidence circle
     * @return hex color of the confidence circle
     */
    public String getConfidenceColor() {
        return confidenceColor;
    }

    /**
     * Method setting hex color of the confidence circle
     * @param confidenceColor desired hex color of the confidence circle
     */
    public void setConfidenceColor(String confidenceColor) {
        this.confidenceColor = confidenceColor;
    }

    /**
     * Method returning the starting alpha value of the pulse
     * @return starting alpha value of the pulse
     */
    public float getStartAlpha() {
        return startAlpha;
    }

    /**
     * Method setting the starting alpha value of the pulse
     * @param startAlpha desired starting alpha value for the pulse
     */
    public void setStartAlpha(float startAlpha) {
        this.startAlpha = startAlpha;
    }

    /**
     * Method returning the ending alpha value of the pulse
     * @return ending alpha value of the pulse
     */
    public float getEndAlpha() {
        return endAlpha;
    }

    /**
     * Method setting the ending alpha value of the pulse
     * @param endAlpha desired ending alpha value for the pulse
     */
    public void setEndAlpha(float endAlpha) {
        this.endAlpha = endAlpha;
    }

    /**
     * Method returning the alpha value of the confidence circle
     * @return the alpha value of the confidence circle
     */
    public float getConfidenceAlpha() {
        return confidenceAlpha;
    }

    /**
     * Method setting the alpha value of the confidence circle
     * @param confidenceAlpha desired alpha value for the confidence circle
     */
    public void setConfidenceAlpha(float confidenceAlpha) {
        this.confidenceAlpha = confidenceAlpha;
    }

    /**
     * Method returning the radius of the confidence circle
     * @return the radius of the confidence circle
     */
    public int getConfidenceRadius() {
        return confidenceRadius;
    }

    /**
     * Method setting the radius of the confidence circle
     * @param confidenceRadius desired radius of the confidence circle
     */
    public void setConfidenceRadius(int confidenceRadius) {
        this.confidenceRadius = confidenceRadius;
    }

    /**
     * Method returning the animation length of the pulse
     * @return the animation length of the pulse
     */
    public float getPulseAnimationDuration() {
        return pulseAnimationDuration;
    }

    /**
     * Method setting the animation length of the pulse
     * @param pulseAnimationDuration animation length of the pulse in milliseconds
     */
    public void setPulseAnimationDuration(float pulseAnimationDuration) {
        this.pulseAnimationDuration = pulseAnimationDuration;
    }

    /**
     * Method returning the delay between pulse cycles
     * @return delay between pulse cycles in milliseconds
     */
    public long getDelayBetweenPulseCycles() {
        return delayBetweenPulseCycles;
    }

    /**
     * Method setting the delay between pulse cycles
     * @param delayBetweenPulseCycles delay between pulse cycles in milliseconds
     */
    public void setDelayBetweenPulseCycles(long delayBetweenPulseCycles) {
        this.delayBetweenPulseCycles = delayBetweenPulseCycles;
    }

    /**
     * Ignored; the bounds follow the confidence radius
     * @param width ignored
     */
    public void setWidth(int width) { }

    /**
     * Ignored; the bounds follow the confidence radius
     * @param height ignored
     */
    public void setHeight(int height) { }

    public boolean isShouldRedraw() {
        return shouldRedraw;
    }

    public void setShouldRedraw(boolean shouldRedraw) {
        this.shouldRedraw = shouldRedraw;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**     *
     * Method setting point final destination of the moving object on the map
     * @param point point of the final destination
     */
    public void setFinalDestinationPoint(PointF point) {
        this.finalDestinationPoint = point;
    }

    /**     *
     * Method returning point final destination of the moving object
     * @return point of final destination of the moving object
     */
    public PointF getFinalDestinationPoint() {
        return this.finalDestinationPoint;
    }

    /**     *
     * Method setting map id of the final destination (Key DB-Map ID)
     * @param id map id of the final destination
     */
    public void setFinalDestinationMapId(Integer id) {
        // Auto-unboxing throws NullPointerException if id is null.
        this.finalDestinationMapId = id;
    }

    /**     *
     * Method returning map id of the final destination (Key DB-Map ID)
     * @return key map id of the final destination
     */
    public Integer getFinalDestinationMapId() {
        return this.finalDestinationMapId;
    }

    public void setWatchMovingObjectCallback(MovingObjectCallback watchCallback) {
        this.watchCallback = watchCallback;
    }

    /**     *
     * Callback interface for listening to moving object actions (destination reached, new position)
     */
    public interface MovingObjectCallback {

        /**         *
         * Method notifying that animation is complete (moving object has reached it's destination)
         * @param point reached position
         */
        void onAnimationComplete(PointF point);

        /**         *
         * Method notifying that location has changed (moving object changed its position)
         * @param point new position
         */
        void onLocationChanged(PointF point);

    }
}
