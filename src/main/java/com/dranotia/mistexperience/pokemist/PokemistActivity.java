/*
 * Keeps the latest map, position and beacon list that the SDK callbacks deliver. After each
 * callback it redraws on the UI thread through showOnMap, which reads all three. The SDK is
 * started with the saved token in onStart, disconnected in onStop and destroyed in onDestroy, so
 * updates arrive only while the activity is started.
 */
package com.dranotia.mistexperience.pokemist;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dranotia.android.IndoorLocationCallback;
import com.dranotia.android.MistMap;
import com.dranotia.android.MistPoint;
import com.dranotia.android.MistVirtualBeacon;
import com.dranotia.android.VirtualBeaconCallback;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.squareup.picasso.Picasso;

/**
 * Pokemist: the user's position on the SDK's current map, with the virtual beacons near it, from
 * the saved SDK token.
 */
public class PokemistActivity extends AppCompatActivity implements IndoorLocationCallback, VirtualBeaconCallback, MistLocationListener {

    private FrameLayout mapLayout;
    private ImageView mapImage;
    private View userDot;
    /**
     * URL of the image last loaded, so a map update with the same URL does not reload the image.
     */
    private String shownMapUrl;
    private MistMap map;
    private MistPoint point;
    /**
     * Starts empty so showOnMap can loop before the first beacon list arrives.
     */
    private MistVirtualBeacon[] beacons = new MistVirtualBeacon[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pokemist);
        mapLayout = findViewById(R.id.pokemist_map);
        mapImage = findViewById(R.id.img_map);
        userDot = findViewById(R.id.img_user);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MistManager.newInstance(this).init(SharedPrefsUtils.readSdkToken(this), this, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MistManager.newInstance(this).disconnect();
    }

    @Override
    protected void onDestroy() {
        MistManager.newInstance(this).destroy();
        super.onDestroy();
    }

    @Override
    public void onMapUpdated(MistMap map) {
        this.map = map;
        // View changes are posted to the UI thread because showOnMap moves views and adds new
        // ones.
        runOnUiThread(this::showOnMap);
    }

    @Override
    public void onRelativeLocationUpdated(MistPoint mistPoint) {
        point = mistPoint;
        // A point that carries its own map replaces the stored map, so the drawing uses the map
        // the point belongs to.
        if (mistPoint.getMap() != null) map = mistPoint.getMap();
        runOnUiThread(this::showOnMap);
    }

    @Override
    public void onVirtualBeaconListUpdated(MistVirtualBeacon[] mistVirtualBeacons) {
        beacons = mistVirtualBeacons;
        runOnUiThread(this::showOnMap);
    }

    @Override
    public void didRangeVirtualBeacon(MistVirtualBeacon mistVirtualBeacon) {
    }

    /**
     * Shows the map's image across the view's width, the user (meters times the map's pixels per
     * meter) and the beacons (map pixels) on it, scaled from the map's width in pixels to the view's.
     */
    private void showOnMap() {
        if (map == null) return;
        if (map.getUrl() != null && !map.getUrl().equals(shownMapUrl)) {
            shownMapUrl = map.getUrl();
            Picasso.get().load(shownMapUrl).into(mapImage);
        }
        // Without a position the map image is still loaded, but the dot and labels wait.
        if (point == null) return;
        // A missing ppm counts as 1. A missing map width, or a view not yet laid out (width 0),
        // leaves scale at 1.
        double ppm = map.getPpm() != null ? map.getPpm() : 1.0;
        double scale = map.getWidth() != null && mapLayout.getWidth() > 0 ? mapLayout.getWidth() / map.getWidth() : 1.0;
        // The dot is centred on the point by subtracting half its size. For example, x = 10 m at
        // 20 px/m gives 200 map pixels before scaling.
        userDot.setX((float) (point.getX() * ppm * scale) - userDot.getWidth() / 2f);
        userDot.setY((float) (point.getY() * ppm * scale) - userDot.getHeight() / 2f);
        userDot.setVisibility(View.VISIBLE);
        // Drops the children after the first two, so the labels from the previous redraw are
        // replaced, not stacked.
        mapLayout.removeViews(2, mapLayout.getChildCount() - 2);
        for (MistVirtualBeacon beacon : beacons) {
            // Beacons without a position are skipped. Beacon coordinates are scaled but not
            // multiplied by ppm.
            if (beacon.getPosition() == null || beacon.getPosition().getX() == null) continue;
            TextView label = new TextView(this);
            label.setText(beacon.getName());
            label.setTextColor(ContextCompat.getColor(this, R.color.pokemist_beacon));
            label.setX((float) (beacon.getPosition().getX() * scale));
            label.setY((float) (beacon.getPosition().getY() * scale));
            mapLayout.addView(label);
        }
    }
}
