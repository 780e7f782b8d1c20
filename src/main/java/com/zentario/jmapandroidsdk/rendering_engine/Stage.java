/*
 * FrameLayout that creates one MapView as its child and waits for its own first global layout
 * before counting itself ready. Every constructor ends in setupViews, which registers a one-shot
 * layout listener and then adds the map view. On that first layout the listener marks the stage
 * ready, unregisters itself, resets the map view's transform and calls the optional shown
 * callback.
 */
package com.zentario.jmapandroidsdk.rendering_engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.zentario.jmapandroidsdk.jcontroller.JController;

public class Stage extends FrameLayout {
    private Context context;
    private MapView mapView;
    private boolean ready;
    private JController.OnMapShownCallback onMapShownCallback;

    public Stage(Context context) {
        super(context);

        this.context = context;

        setupViews();
    }

    public Stage(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        setupViews();
    }

    public Stage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        setupViews();
    }

    private void setupViews() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                ready = true;

                // Removing the listener makes this body run once, so later layout passes do not
                // reset the transform again.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mapView.resetMapTransform();

                // A callback set after the first layout has run is never called; isReady reports
                // that state instead.
                if (onMapShownCallback != null) {
                    onMapShownCallback.onMapShown();
                }
            }
        });

        // Created after the listener is registered, but the listener only runs after a layout
        // pass, by which time mapView is set.
        mapView = new MapView(context);
        addView(mapView);
    }

    public MapView getMapView() {
        return mapView;
    }

    public void setOnMapShownCallback(JController.OnMapShownCallback callback) {
        this.onMapShownCallback = callback;
    }

    public boolean isReady() {
        return ready;
    }
}
