package com.zentario.jmapandroidsdk.rendering_engine.gestures;

import android.util.Log;
import android.view.MotionEvent;

/**
 * A class for tracking two-finger rotation gestures
 */
public class RotationGestureDetector {

    private int firstPointerId;
    private int secondPointerId;
    private float firstStartX;
    private float firstStartY;
    private float secondStartX;
    private float secondStartY;
    private OnRotationGestureListener listener;
    private float angle;

    public float getAngle() {
        return angle;
    }

    /**
     * Default constructor
     * @param listener listener for catching gesture callbacks
     */
    public RotationGestureDetector(OnRotationGestureListener listener){
        this.listener = listener;
        this.firstPointerId = -1;
        this.secondPointerId = -1;
    }

    /**
     *
     * Method for receiving touch events
     * @param event touch event to process
     * @return always true
     */
    public boolean onTouchEvent(MotionEvent event){

        // Tracks at most two pointers. The first comes from ACTION_DOWN and the second from
        // ACTION_POINTER_DOWN, and -1 marks an untracked slot.
        switch(event.getActionMasked()) {

            case MotionEvent.ACTION_POINTER_DOWN:
                // Each new non-primary finger replaces the second tracked pointer, so a third
                // finger becomes the rotation partner.
                secondPointerId = event.getPointerId(event.getActionIndex());

                // Pointer lookups fail if a tracked pointer is no longer part of the event
                try {
                    if (event.getPointerCount() >= 2) {

                        // Start positions are captured once, when the second finger lands, and
                        // every later angle is measured against this baseline.
                        firstStartX = event.getX(event.findPointerIndex(firstPointerId));
                        firstStartY = event.getY(event.findPointerIndex(firstPointerId));
                        secondStartX = event.getX(event.findPointerIndex(secondPointerId));
                        secondStartY = event.getY(event.findPointerIndex(secondPointerId));

                    }
                } catch (IllegalArgumentException ex) {
                    Log.e("JMap Error", ex.toString());
                }

                break;

            case MotionEvent.ACTION_MOVE:

                // Angles are only computed while both pointers are tracked. A lift clears one id
                // and stops updates until a new finger lands.
                if (firstPointerId != -1 && secondPointerId != -1) {

                    // Pointer lookups fail if a tracked pointer is no longer part of the event
                    try {
                        if (event.getPointerCount() >= 2) {

                            float nfx = event.getX(event.findPointerIndex(firstPointerId));
                            float nfy = event.getY(event.findPointerIndex(firstPointerId));
                            float nsx = event.getX(event.findPointerIndex(secondPointerId));
                            float nsy = event.getY(event.findPointerIndex(secondPointerId));
                            // The vectors run from the first finger to the second, start and
                            // current. The angle is the signed difference, kept within [-180, 180]
                            // degrees.
                            angle = computeAngle(this.secondStartX, this.secondStartY, this.firstStartX, this.firstStartY, nsx, nsy, nfx, nfy);

                            // Notify the listener of the new angle
                            if (this.listener != null) {

                                // onRotationBegin fires on every move event, not only once, so
                                // listeners must tolerate repeated begin calls.
                                this.listener.onRotationBegin(this);
                                this.listener.onRotation(this);
                            }
                        }
                    } catch (IllegalArgumentException ex) {
                        Log.e("JMap Error", ex.toString());
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:

                if (event.getPointerId(event.getActionIndex()) == firstPointerId) {
                    firstPointerId = secondPointerId;
                }
                secondPointerId = -1;

                // The listener is used here without a null check, unlike in ACTION_MOVE, so a null
                // listener throws once a finger lifts.
                this.listener.onRotationEnd(this);
                break;

            case MotionEvent.ACTION_UP:

                firstPointerId = -1;

                this.listener.onRotationEnd(this);
                break;

            case MotionEvent.ACTION_DOWN:

                firstPointerId = event.getPointerId(event.getActionIndex());
                break;

            case MotionEvent.ACTION_CANCEL:

                firstPointerId = -1;
                secondPointerId = -1;

                this.listener.onRotationEnd(this);

                break;
        }

        return true;

    }

    /**
     *
     * Compute Angle of Rotation
     *
     * @param fromX start x of the first line
     * @param fromY start y of the first line
     * @param toX end x of the first line
     * @param toY end y of the first line
     * @param fromX1 start x of the second line
     * @param fromY1 start y of the second line
     * @param toX1 end x of the second line
     * @param toY1 end y of the second line
     * @return angle of rotation in degrees
     */
    private float computeAngle(float fromX, float fromY, float toX, float toY, float fromX1, float fromY1, float toX1, float toY1) {

        float deltaAngle;

        // calculate current vector angle
        float angle1 = (float) Math.atan2((fromY - toY), (fromX - toX));
        float angle2 = (float) Math.atan2((fromY1 - toY1), (fromX1 - toX1));

        // calculate difference between angle1 and angle2
        deltaAngle = (float) Math.toDegrees(angle1 - angle2) % 360;
        // Wraps the difference into [-180, 180]. For example, 170 - (-170) = 340 becomes -20, so
        // crossing the atan2 seam gives a small turn, not a large one.
        if (deltaAngle < -180.f)
            deltaAngle += 360.0f;
        if (deltaAngle > 180.f)
            deltaAngle -= 360.0f;

        return deltaAngle;

    }

    /**
     * Interface providing callbacks for listening to rotation events
     */
    public interface OnRotationGestureListener {

        /**
         *
         * Method that fires when rotation has finished
         * @param detector the detector reporting the event
         */
        void onRotationEnd(RotationGestureDetector detector);

        /**
         *
         * Method that fires when rotation has begun
         * @param detector the detector reporting the event
         */
        void onRotationBegin(RotationGestureDetector detector);

        /**
         *
         * Method that fires during rotating
         * @param detector the detector reporting the event
         */
        void onRotation(RotationGestureDetector detector);

    }

}
