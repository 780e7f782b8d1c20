/*
 * Shows a floor-plan image for the current map inside a zoomable layout, and places a blue dot and
 * tagged marker views on it from map coordinates. Map updates arrive through onMapUpdated and are
 * posted to the main thread. A new map id triggers loadMap, which downloads the image through
 * Picasso, shrunk by an integer factor, then waits for a layout pass to measure how the ImageView
 * stretched the bitmap. Location updates reach renderBlueDot only after that layout pass has set
 * addedMap. Every placement uses one conversion: map value times getPpm(), divided by scale, times
 * the measured view-to-bitmap ratio, plus the image's offset in its parent.
 */
package com.dranotia.mstwayfindingkit.maps;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dranotia.android.MistPoint;
import com.dranotia.mstwayfindingkit.R;
import com.dranotia.mstwayfindingkit.customviews.ZoomLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A simple {@link BaseMapFragment} subclass.
 */
public class MistMap extends BaseMapFragment implements ZoomLayout.ZoomViewTouchListener {

    public static final String TAG = MistMap.class.getSimpleName();

    public static String sdkToken = "";

    private MistPoint mstPoint = null;
    private com.dranotia.android.MistMap mstMap = null;
    private boolean addedMap = false;
    /**
     * Set true once a layout pass has measured scaleXFactor and scaleYFactor for the current
     * bitmap; addIndoorMap clears it for each new map so the ratios are measured again.
     */
    private boolean isScaleFactorCalculated = false;
    /**
     * Angle the flashlight image was last rotated to; each rotation animates from here to the new
     * heading.
     */
    private float currentDegree = 0f;
    /**
     * Reciprocal of the last zoom scale, applied to markers added later so they match markers
     * already rescaled by onZoomScaleValue; 1 until the first zoom callback.
     */
    float zoomScaleFactor = 1;
    /**
     * Integer divisor by which loadMap shrinks the floor-plan bitmap, at least 1 once set; the
     * conversion methods divide by it so positions match the shrunk image.
     */
    int scale;

    /**
     * Offset of the ImageView inside its parent, added to converted points so they land on the
     * image rather than at the parent's origin.
     */
    private float floorImageLeftMargin;
    private float floorImageTopMargin;
    /**
     * Displayed ImageView size divided by the drawable's intrinsic size, per axis; 0 means not yet
     * measured for the current map.
     */
    private double scaleXFactor;
    private double scaleYFactor;

    double deviceHeading;
    /**
     * Makes onMapAdded fire once per loaded map; loadMap and onDestroyView reset it.
     */
    boolean isAlreadyCalled;
    private com.dranotia.android.MistMap currentMap;
    private Picasso picasso;
    /**
     * Kept so a later call can remove the earlier listener before it registers a new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener scaleFactorLayoutListener;
    RelativeLayout floorplanLayout;
    FrameLayout floorplanBluedotView;
    ImageView floorPlanImage, bluedot_flashlight;
    TextView txtError;
    ZoomLayout zoomLayout;
    ProgressBar progressBar;

    /**
     * Contain all the ids of custom views
     */
    HashSet<String> customViewsIds;

    /**
     * This is use to manage thread locks
     */
    final ReentrantLock lock = new ReentrantLock();

    public MistMap() {
        // Required empty public constructor
    }

    /**
     * Puts the token in the arguments bundle under "sdkToken", which the framework keeps across
     * fragment recreation.
     */
    public static MistMap newInstance(String token) {
        MistMap fragment = new MistMap();
        Bundle args = new Bundle();
        args.putCharSequence("sdkToken", token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mist_map, container, false);

        // The views and customViewsIds are only assigned here, so this must run before any
        // callback below touches them.
        initViews(view);

        return view;
    }

    /**
     * This method initialize to all views & variables
     *
     * @param view {@link View}
     */
    private void initViews(View view) {
        if (view != null) {

            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            // The spinner stays visible until renderBlueDot first fires onMapAdded.
            progressBar.setVisibility(View.VISIBLE);

            floorplanLayout = (RelativeLayout) view.findViewById(R.id.floorplan_layout);
            floorplanBluedotView = (FrameLayout) view.findViewById(R.id.floorplan_bluedot);
            floorPlanImage = (ImageView) view.findViewById(R.id.floorplan_image);
            txtError = (TextView) view.findViewById(R.id.txt_error);
            zoomLayout = (ZoomLayout) view.findViewById(R.id.floorplan_zoomlayout);
            bluedot_flashlight = (ImageView) view.findViewById(R.id.bluedot_flashlight);
            zoomLayout.setListener(this);

            customViewsIds = new HashSet<>();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One Picasso instance per fragment creation, shut down in onDestroy; loadMap skips the
        // download while it is null.
        setUpImageDownloadInterceptor(getActivity());
    }

    @Override
    public void onZoomScaleValue(float scaleValue) {
        double minScale = 1.5f;
        int result;
        if (scaleValue < minScale) {
            result = -1;
        } else if (scaleValue == minScale) {
            result = 0;
        } else {
            result = 1;
        }
        // Markers get the inverse of the zoom, for example a zoom of 2 gives 0.5; the value is
        // also kept for markers added later.
        float value = 1 / scaleValue;
        zoomScaleFactor = value;
        View blueView = floorplanLayout.findViewById(R.id.floorplan_bluedot);
        // The nearest-dot view is found by tag and may be absent; setScaleValue ignores null.
        View nearestBlueview = floorplanLayout.findViewWithTag("renderNearestBluedot");

        setScaleValue(blueView, value);
        setScaleValue(nearestBlueview, value);
        // Only tags recorded in customViewsIds are rescaled; views placed by tag some other way
        // are not.
        for (String id : customViewsIds) {
            View customAssetView = floorplanLayout.findViewWithTag(id);
            setScaleValue(customAssetView, value);
        }

    }

    /**
     * Null, hidden or gone views are left unchanged and only pick up the scale at a later zoom
     * callback made while they are visible.
     */
    private void setScaleValue(View view, float value) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setScaleX(value);
            view.setScaleY(value);
        }
    }

    @Override
    public void onRelativeLocationUpdated(MistPoint mstPoint) {
        super.onRelativeLocationUpdated(mstPoint);

        // Updates without a point or map are dropped, so mstMap keeps the last good map.
        if (mstPoint != null && mstPoint.getMap() != null) {
            this.mstMap = mstPoint.getMap();
            this.mstPoint = mstPoint;
            updateRelativeLocation();
        }
    }

    private void updateRelativeLocation() {
        if (mainThreadHandler != null) {
            // Rendering moves views, so it is posted to the main thread; the runnable reads
            // mstPoint when it runs, not when it was posted.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // addedMap stays false until the first layout pass after loadMap, so points
                    // that arrive before the floor plan is laid out are not drawn.
                    if (mstMap != null && addedMap) {
                        renderBlueDot(mstPoint);
                    }
                }
            });
        }
    }

    /**
     * Used from renderBlueDot and addCustomView. It registers a one-shot listener that records the
     * image offset and ratios on the first layout pass that finds a drawable, then removes itself;
     * passes without a drawable leave it registered.
     */
    private void setupScaleFactorForFloorplan() {
        if (!isScaleFactorCalculated && (scaleXFactor == 0 || scaleYFactor == 0 )) {
            if (floorPlanImage != null) {
                floorPlanImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (floorPlanImage.getDrawable() != null) {
                            floorImageLeftMargin = floorPlanImage.getLeft();
                            floorImageTopMargin = floorPlanImage.getTop();
                            // Example: an ImageView 1500 px wide showing a drawable with an
                            // intrinsic width of 1000 px gives scaleXFactor 1.5.
                            scaleXFactor = Double.valueOf((double) floorPlanImage.getWidth()) / Double.valueOf((double) (floorPlanImage.getDrawable().getIntrinsicWidth()));
                            scaleYFactor = Double.valueOf((double) floorPlanImage.getHeight()) / Double.valueOf((double) (floorPlanImage.getDrawable().getIntrinsicHeight()));
                            isScaleFactorCalculated = true;
                            floorPlanImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }


    }


    /**
     * Map x times getPpm() gives pixels of the full-size image; dividing by scale gives pixels of
     * the shrunk bitmap; multiplying by scaleXFactor gives view pixels. Example: x 10, getPpm()
     * 20, scale 2 and scaleXFactor 1.5 give 10 * 20 / 2 * 1.5 = 150.
     */
    private float convertCloudPointToFloorplanXScale(double xvalue) {
        float xConvertPoint;
        xConvertPoint = (float) (xvalue * scaleXFactor * currentMap.getPpm() / scale);
        return xConvertPoint;
    }

    /**
     * Same conversion as the x axis but with scaleYFactor; while that is still 0, every point maps
     * to 0.
     */
    private float convertCloudPointToFloorplanYScale(double yvalue) {
        float yConvertPoint;
        yConvertPoint = (float) (yvalue * scaleYFactor * currentMap.getPpm() / scale);
        return yConvertPoint;
    }

    @Override
    public void didReceivedAllMaps(ArrayList<com.dranotia.android.MistMap> mistMaps) {

    }

    @Override
    public void onMapUpdated(final com.dranotia.android.MistMap map) {
        super.onMapUpdated(map);
        String mapurl = map.getUrl();
        Log.d(TAG, mapurl);
        if (mainThreadHandler != null) {
            // The image load and the view changes run on the main thread.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    addIndoorMap(map);
                }
            });
        }
    }

    private void addIndoorMap(com.dranotia.android.MistMap map) {

        if (map == null) {
            return;
        }

        // Repeated updates for the same map id are ignored, so the image reloads only when the map
        // changes. A new map clears the measured ratios so the first layout after loading measures
        // them again.
        if (currentMap == null || !currentMap.getId().equals(map.getId())) {
            this.currentMap = map;
            isScaleFactorCalculated = false;
            scaleXFactor = 0;
            scaleYFactor = 0;
            loadMap();
        }

    }

    /**
     * Set up overhead OKHttpClient in picasso to retry failed image requests
     *
     * @param context
     */
    private void setUpImageDownloadInterceptor(final FragmentActivity context) {
        // The interceptor sends the request and, while the response is not successful, retries up
        // to 5 more times with a 2 second sleep before each. One image can therefore take six
        // attempts and about 10 seconds of sleeping on the download thread before the last
        // response is returned as is.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {

                        final Request original = chain.request();

                        Response response = chain.proceed(original);

                        int retry = 0;

                        while (!response.isSuccessful() && retry < 5) {
                            retry++;
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                // An interrupted sleep is logged and the retry goes ahead at once.
                                Log.e(TAG, "Exception -- " + e.getMessage());
                            }
                            response = chain.proceed(original);
                        }

                        return response;
                    }
                })
                .connectTimeout(5, TimeUnit.MINUTES)
                .build();

        // Each fragment gets its own Picasso backed by this client.
        picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(client))
                .build();
    }

    private void loadMap() {

        if (currentMap == null) {
            return;
        }

        // Display metrics need the activity, so a detached fragment skips loading; renderBlueDot
        // calls loadMap again when it finds no drawable.
        if (getActivity() == null) {
            return;
        }

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int height = metrics.heightPixels;

            double mHeight = currentMap.getHeightM();


            // Ratio of the full-size image height in pixels to the screen height. Example:
            // getHeightM() 50, getPpm() 40 and a 1000 px screen give 2.0, so scale is 2 and the
            // bitmap is 1000 px tall. A ratio of 2.5 rounds to 3, and anything below 1 becomes 1,
            // so a small map is loaded at its full pixel size.
            double scaleX = mHeight * currentMap.getPpm() / height;

            if (scaleX < 1) {
                scale = 1;
            } else {
                scale = (int) Math.round(scaleX);
            }


            if (picasso != null) {

                String mapURl = currentMap.getUrl();

                // Requests the bitmap at its full pixel size divided by scale, the same divisor
                // the conversion methods use.
                picasso.load(mapURl)
                        .resize((int) (currentMap.getWidthM() * currentMap.getPpm() / scale), (int) (currentMap.getHeightM() * currentMap.getPpm() / scale))
                        .into(floorPlanImage);
            }
            // Lets renderBlueDot fire onMapAdded again for the newly loaded map.
            isAlreadyCalled = false;
            if (!isScaleFactorCalculated) {
                // The success callback sets addedMap so updateRelativeLocation starts drawing; the
                // error path leaves addedMap as it was.
                setupScaleFactorForFloorplan(new Callback() {
                    @Override
                    public void onSuccess() {
                        addedMap = true;
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
            }
        } catch (Exception e) {
            // Any failure is logged and loading stops here; a later renderBlueDot retries while
            // the image still has no drawable.
            Log.e(TAG, "Exception in loadMap " + e.getMessage());
        }
    }

    /**
     * Replaces any earlier listener with one that, on every layout pass, measures the offset and
     * ratios when a drawable is present and then calls onSuccess; this listener is not removed
     * here. When ratios are already measured, onError is called instead.
     */
    private void setupScaleFactorForFloorplan(final Callback callback) {
        if (!isScaleFactorCalculated && (scaleXFactor == 0 || scaleYFactor == 0 )) {
                if (scaleFactorLayoutListener != null) {
                    floorPlanImage.getViewTreeObserver().removeOnGlobalLayoutListener(scaleFactorLayoutListener);
                }
                scaleFactorLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (floorPlanImage.getDrawable() != null) {
                            floorImageLeftMargin = floorPlanImage.getLeft();
                            floorImageTopMargin = floorPlanImage.getTop();
                            scaleXFactor = Double.valueOf((double) floorPlanImage.getWidth()) / Double.valueOf((double) (floorPlanImage.getDrawable().getIntrinsicWidth()));
                            scaleYFactor = Double.valueOf((double) floorPlanImage.getHeight()) / Double.valueOf((double) (floorPlanImage.getDrawable().getIntrinsicHeight()));
                            isScaleFactorCalculated = true;
                        }
                        // Runs on each layout pass whether or not a drawable was found, so
                        // addedMap is set by the first pass after loading even if the image has
                        // not arrived.
                        callback.onSuccess();
                    }
                };
                floorPlanImage.getViewTreeObserver().addOnGlobalLayoutListener(scaleFactorLayoutListener);
        }else {
            callback.onError(new Exception("Error in scaling locally"));
        }
    }


    private void renderBlueDot(MistPoint userPoint) {
        if (currentMap != null && userPoint != null) {
            if (floorPlanImage.getDrawable() != null) {
                // The first render after a map load tells the listener the map was added and hides
                // the spinner.
                if (mstWayfindingListener != null && !isAlreadyCalled) {
                    isAlreadyCalled = true;
                    mstWayfindingListener.onMapAdded(currentMap);
                    progressBar.setVisibility(View.GONE);
                }
                float pointX = convertCloudPointToFloorplanXScale(userPoint.getX());
                float pointY = convertCloudPointToFloorplanYScale(userPoint.getY());
                this.mstPoint = userPoint;
                // While the ratios are unmeasured, register the one-shot measuring listener so
                // later updates land correctly; this point has already been converted with the
                // current ratios.
                if (!isScaleFactorCalculated && (scaleXFactor == 0 || scaleYFactor == 0)) {
                    setupScaleFactorForFloorplan();
                }
                // A transparent dot is made opaque when first placed; setImageRotation only
                // rotates while alpha is exactly 1.
                if (floorplanBluedotView.getAlpha() == 0) {
                    floorplanBluedotView.setAlpha(1);

                }
                // Subtracting half the dot's size centres it on the point. Example: offset 20,
                // converted x 150 and a dot 40 wide give 20 + 150 - 20 = 150.
                float finalX = floorImageLeftMargin + (pointX - (floorplanBluedotView.getWidth() / 2));
                float finalY = floorImageTopMargin + (pointY - (floorplanBluedotView.getHeight() / 2));

                floorplanBluedotView.setX(finalX);
                floorplanBluedotView.setY(finalY);

            } else {
                // With no bitmap yet, the load is started again.
                loadMap();
            }
        }


    }

    /**
     * Moves an already-added view with the given tag to a map point, keeping it inside the layout.
     */
    public void updateAssetsAndClientsLocation(double cloudPointX, double cloudPointY, String tag) {

        Log.d("devuser", cloudPointX + " " + cloudPointY);
        try {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (currentMap != null) {


                float pointXinOnScreen = convertCloudPointToFloorplanXScale(cloudPointX);
                float pointYinOnScreen = convertCloudPointToFloorplanYScale(cloudPointY);
                View nearestView = floorplanLayout.findViewWithTag(tag);
                // Centres the view on the point using its measured size, so the view must already
                // be laid out for the offset to be right.
                int x = (int) (floorImageLeftMargin + pointXinOnScreen - (nearestView.getWidth() / 2));
                int y = (int) (floorImageTopMargin + pointYinOnScreen - (nearestView.getHeight() / 2));

                // Largest x that keeps the view's right edge inside the parent after the image
                // offset. Example: parent 1080, offset 20 and view 60 give 1000. Clamping to the
                // right first and to 0 second means a view with no room ends at 0.
                int rightBoundary = floorplanLayout.getWidth() - (int) floorImageLeftMargin - nearestView.getWidth();
                int bottomBoundary = floorplanLayout.getHeight() - (int) floorImageTopMargin - nearestView.getHeight();


                if (x > rightBoundary) {
                    x = rightBoundary;
                } if (x < 0) {
                    x = 0;

                }
                if (y < 0) {
                    y = 0;

                } if (y > bottomBoundary) {
                    y = bottomBoundary;
                }

                lp.leftMargin = x;
                lp.topMargin = y;

                // The new params replace any other layout rules the view had.
                nearestView.setLayoutParams(lp);
            }
        } catch (Exception e) {
            // A tag with no view makes nearestView null; the resulting exception is logged and no
            // view is moved.
            Log.e(TAG, e.getMessage());
        }
    }






    @Override
    public void addCustomView(final View view, final MistPoint point, final String tag) {
        try {
            // The lock covers only the synchronous part; the posted runnable runs later on the UI
            // thread, outside it.
            lock.lock();
            Log.v(TAG, "addCustomView is called with tag :" + tag);
            if (getActivity() != null && point != null && currentMap != null) {
                // Replaces any earlier view that has the same tag.
                removeCustomView(tag);
                view.setTag(tag);
                view.setScaleX(zoomScaleFactor);
                view.setScaleY(zoomScaleFactor);
                if (!isScaleFactorCalculated && (scaleXFactor == 0 || scaleYFactor == 0)) {
                    setupScaleFactorForFloorplan();
                }
                final float xPos = convertCloudPointToFloorplanXScale(point.getX());
                final float yPos = convertCloudPointToFloorplanYScale(point.getY());
                // The first add lets the view be measured. The posted runnable then removes it by
                // tag and adds it back with margins centred on the point, because its width and
                // height are known only after that layout.
                floorplanLayout.addView(view);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // This also drops the tag from customViewsIds, which is added back below.
                        removeCustomView(tag);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Same centring and clamping as updateAssetsAndClientsLocation, using
                        // positions converted before posting.
                        int x = (int) (floorImageLeftMargin + xPos - (view.getWidth() / 2));
                        int y = (int) (floorImageTopMargin + yPos - (view.getHeight() / 2));

                        int rightBoundary = floorplanLayout.getWidth() - (int) floorImageLeftMargin - view.getWidth();
                        int bottomBoundary = floorplanLayout.getHeight() - (int) floorImageTopMargin - view.getHeight();


                        if (x > rightBoundary) {
                            x = rightBoundary;
                        } if (x < 0) {
                            x = 0;

                        }
                        if (y < 0) {
                            y = 0;

                        } if (y > bottomBoundary) {
                            y = bottomBoundary;
                        }

                        lp.leftMargin = x;
                        lp.topMargin = y;

                        view.setLayoutParams(lp);

                        //Add to hashSet of ids
                        customViewsIds.add(tag);

                        //Add the view to layout
                        floorplanLayout.addView(view);
                        // Keeps the marker drawn above its siblings in the floor-plan layout.
                        view.bringToFront();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in addCustomView " + e.getMessage());
        } finally {
            lock.unlock();
        }

    }


    @Override
    public void onTouchZoomView(float x, float y) {
    }


    @Override
    public void removeCustomView(String tag) {
        try {
            Log.v(TAG, "removeCustomView is called with tag :" + tag);
            if (tag != null) {
                // Removes only the first view found with the tag, and its id.
                View view = floorplanLayout.findViewWithTag(tag);
                if (view != null) {
                    floorplanLayout.removeView(view);
                    customViewsIds.remove(tag);
                    Log.v(TAG, "removeCustomView is removed view with tag :" + tag);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in removeCustomView using tag " + e.getMessage());
        }
    }

    @Override
    public boolean isCustomViewAddedToMap(String tag) {
        // Checks the layout itself, not customViewsIds, so views added outside addCustomView also
        // count.
        if (tag != null) {
            View view = floorplanLayout.findViewWithTag(tag);
            if (view != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeAllCustomView() {

        if (customViewsIds != null) {
            Log.v(TAG, "removeAllCustomView is called");
            // Removing through the iterator lets the set shrink during the loop; tags whose view
            // is no longer in the layout stay in the set.
            Iterator<String> iterator = customViewsIds.iterator();
            while (iterator.hasNext()) {
                String tag = iterator.next();
                View view = floorplanLayout.findViewWithTag(tag);
                if (view != null) {
                    floorplanLayout.removeView(view);
                    iterator.remove();
                    Log.v(TAG, "removeAllCustomView is removed view with tag :" + tag);
                }
            }
        }
    }

    private void setImageRotation(float heading) {
        if (bluedot_flashlight != null && floorplanBluedotView.getAlpha() == 1f) {
            // The pivot is at the horizontal centre of the image's bottom edge; fillAfter keeps
            // the final angle after the 210 ms animation ends.
            RotateAnimation rotate = new RotateAnimation(currentDegree, heading,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            rotate.setDuration(210);
            rotate.setFillAfter(true);
            bluedot_flashlight.startAnimation(rotate);
            currentDegree = heading;

        }
    }

    @Override
    public void onDestroy() {
        // Releases this fragment's Picasso; setting it to null makes any later loadMap skip the
        // download.
        if (picasso != null) {
            picasso.shutdown();
            picasso = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clearing the flag lets the next render fire onMapAdded again and hide the spinner in the
        // recreated view.
        isAlreadyCalled = false;
        super.onDestroyView();
    }
}
