/*
 * onMapUpdated stores the map's Zentario config. On the first map that has the config, it creates
 * JMap and starts init. onReady stores the venue and runs setUserFloor, which fills and selects
 * the floor list and shows that floor through showFloor. showFloor redraws the blue dot and the
 * route on whichever map is shown. Location updates are converted to JMap coordinates and redraw
 * the dot, while the destination list feeds onDestinationClick, which computes the route. All
 * state is written inside jobs posted by runOnMain, and the venue must be set before the floor,
 * dot, search and route code can act.
 */
package com.dranotia.mstwayfindingkit.maps;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dranotia.android.ErrorKt;
import com.dranotia.android.ErrorType;
import com.dranotia.android.MistPoint;
import com.dranotia.android.Zentario;
import com.dranotia.mstwayfindingkit.R;
import com.dranotia.mstwayfindingkit.adapter.ZentaRioFloorSelectorAdapter;
import com.dranotia.mstwayfindingkit.dialog.DestinationsFragment;
import com.dranotia.mstwayfindingkit.listeners.MSTZentarioWayfindingListener;
import com.dranotia.mstwayfindingkit.listeners.ZentarioMenuControllerListener;
import com.dranotia.mstwayfindingkit.model.DestinationsDisplayModel;
import com.dranotia.mstwayfindingkit.model.MSTZentarioFloor;
import com.dranotia.mstwayfindingkit.utils.Utils;
import com.zentario.jmapandroidsdk.astar.ASNode;
import com.zentario.jmapandroidsdk.astar.PathPerFloor;
import com.zentario.jmapandroidsdk.components.ActiveVenue;
import com.zentario.jmapandroidsdk.components.Destination;
import com.zentario.jmapandroidsdk.components.Floor;
import com.zentario.jmapandroidsdk.components.Map;
import com.zentario.jmapandroidsdk.components.Waypoint;
import com.zentario.jmapandroidsdk.jcontroller.JController;
import com.zentario.jmapandroidsdk.jmap.JMap;
import com.zentario.jmapandroidsdk.jmap.JMapOptions;
import com.zentario.jmapandroidsdk.oauth.JAuth;
import com.zentario.jmapandroidsdk.rendering_engine.MapLayer;
import com.zentario.jmapandroidsdk.rendering_engine.Stage;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JWayfindDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.MapDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.moving_objects.UserLocation;
import com.zentario.jmapandroidsdk.styles.JStyle;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the venue of the SDK's map through JMap, from the map's Zentario values: the user's floor,
 * picked in the floor selector, with the blue dot; a destination chosen in DestinationsFragment is
 * routed to from the user's position with the venue's wayfind.
 */
public class ZentarioMap extends BaseMapFragment implements DestinationsFragment.DestinationsFragmentInteractor {

    public static final String TAG = ZentarioMap.class.getSimpleName();

    /**
     * Static, so one token is shared by every ZentarioMap instance and outlives any single one.
     */
    private static CharSequence sdkToken;

    private Stage stage;
    private Spinner floorSpinner;
    private View navigationRoute;
    private View progressBar;
    private JMap jMap;
    private ActiveVenue venue;
    private Zentario zentario;
    /**
     * Filled once by the first setUserFloor that resolves a floor, in level order, so a spinner
     * position equals a list index. The adapter holds this same list.
     */
    private final ArrayList<MSTZentarioFloor> floors = new ArrayList<>();
    /**
     * Floor of the SDK's current map. Null until the first time it is resolved.
     */
    private Floor userFloor;
    /**
     * Last user position in JMap coordinates. It may arrive before the venue and is kept until a
     * map can show it.
     */
    private PointF userPoint;
    /**
     * Null when there is no route. drawRoute draws only the segments whose map is the one shown.
     */
    private PathPerFloor[] route;

    public ZentarioMap() {
        // Required empty public constructor
    }

    /**
     * Read by BaseMapFragment.onCreate when the fragment has no "sdkToken" argument.
     */
    public static void setSdkToken(CharSequence token) {
        sdkToken = token;
    }

    public static CharSequence getSdkToken() {
        return sdkToken;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zentario_map, container, false);
        stage = view.findViewById(R.id.stage);
        progressBar = view.findViewById(R.id.progressBar);
        navigationRoute = view.findViewById(R.id.main_ll_navigation_route);
        floorSpinner = view.findViewById(R.id.floor_selector_spinner);
        // The adapter is given the floors list itself, so entries added later appear after
        // notifyDataSetChanged.
        floorSpinner.setAdapter(new ZentaRioFloorSelectorAdapter(getContext(), R.layout.floor_selector_spinner_item, floors));
        floorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Fires for the user's picks and for setSelection in setUserFloor. Viewing another
                // floor leaves userFloor unchanged, so the blue dot stays tied to the user's real
                // floor.
                showFloor(floors.get(position).getFloor());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        view.findViewById(R.id.search_iv).setOnClickListener(v -> openDestinations());
        view.findViewById(R.id.end_route_button).setOnClickListener(v -> {
            // With the route cleared, drawRoute only empties the wayfind layer of the shown map.
            route = null;
            navigationRoute.setVisibility(View.GONE);
            drawRoute();
        });
        return view;
    }

    @Override
    public void didReceivedAllMaps(ArrayList<com.dranotia.android.MistMap> mistMaps) {
    }

    @Override
    public void onMapUpdated(com.dranotia.android.MistMap map) {
        super.onMapUpdated(map);
        // All four values must be present. A non-null map without them reports jmapConfigMissing,
        // and a null map does nothing.
        if (map != null && map.getWayfinding() != null && map.getWayfinding().getZentario() != null
                && map.getWayfinding().getZentario().getCustomerId() != null) {
            final Zentario z = map.getWayfinding().getZentario();
            runOnMain(() -> {
                zentario = z;
                // Only the first configured map starts a load. Updates that arrive during init
                // just replace zentario, which onReady reads when it calls setUserFloor.
                if (jMap == null) {
                    loadVenue(map);
                } else if (venue != null) {
                    // Later updates only recompute the user's floor, and only once the venue is
                    // ready.
                    setUserFloor();
                }
            });
        } else if (map != null) {
            onError(ErrorType.jmapConfigMissing, ErrorKt.message(ErrorType.jmapConfigMissing));
        }
    }

    @Override
    public void onRelativeLocationUpdated(MistPoint relativeLocation) {
        super.onRelativeLocationUpdated(relativeLocation);
        if (relativeLocation != null && relativeLocation.getMap() != null && relativeLocation.getMap().getWayfinding() != null
                && relativeLocation.getMap().getWayfinding().getZentario() != null) {
            // mmpp arrives as text and is parsed on every update, then passed with the point to
            // the conversion.
            double mmpp = Double.parseDouble(relativeLocation.getMap().getWayfinding().getZentario().getMmpp());
            final PointF point = Utils.convertMSTPointToJPoint(relativeLocation, mmpp);
            runOnMain(() -> {
                userPoint = point;
                // Before the venue is ready the point is only stored. setUserFloor → showFloor →
                // placeBlueDot draws it later.
                if (venue != null) {
                    placeBlueDot();
                }
            });
        }
    }

    private void runOnMain(Runnable job) {
        // mainThreadHandler comes from BaseMapFragment. When it is null the job is dropped, not
        // run.
        if (mainThreadHandler != null) {
            mainThreadHandler.post(job);
        }
    }

    private void loadVenue(com.dranotia.android.MistMap map) {
        // The customer and venue ids are parsed as ints, so text that is not a number throws here.
        JMapOptions options = new JMapOptions(new JAuth(zentario.getClientId(), zentario.getClientSecret()),
                Integer.parseInt(zentario.getCustomerId()), Integer.parseInt(zentario.getVenueId()),
                zentario.getEndpointUrl(), stage);
        options.shouldShowMapWithId(zentario.getId());
        jMap = new JMap(getContext(), options);
        jMap.init(new JMap.OnMapInitCallback() {
            @Override
            public void onReady() {
                // Posted like the other state changes, so the venue and the views are set from the
                // main thread.
                runOnMain(() -> {
                    venue = jMap.getController().getVenue();
                    progressBar.setVisibility(View.GONE);
                    // Reads the latest zentario, which onMapUpdated may have replaced while init
                    // ran.
                    setUserFloor();
                    if (mstWayfindingListener != null) {
                        // The listener gets the MistMap that started the load.
                        mstWayfindingListener.onMapAdded(map);
                    }
                });
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, error);
                // Only the progress bar is hidden. jMap stays non-null and venue stays null, so
                // later onMapUpdated calls neither reload nor reach setUserFloor.
                runOnMain(() -> progressBar.setVisibility(View.GONE));
            }
        });
    }

    /**
     * Marks the floor of the SDK's map as the user's in the selector and shows it; a change of
     * floor goes to the listener as onLevelChange.
     */
    private void setUserFloor() {
        // The Zentario id is used as a JMap map id. When no map or floor matches, the method
        // returns with nothing changed.
        Map map = venue.getMaps().getById(zentario.getId());
        Floor newFloor = map != null ? venue.getBuildings().getFloorByMap(map) : null;
        if (newFloor == null) {
            return;
        }
        // Built from the building of the first resolved map only. Later maps do not rebuild the
        // list.
        if (floors.isEmpty()) {
            for (Floor floor : venue.getBuildings().getByMap(map).getFloors().getAllSortedByLevel()) {
                floors.add(new MSTZentarioFloor(floor));
            }
        }
        Floor oldFloor = userFloor;
        userFloor = newFloor;
        int selected = 0;
        for (int i = 0; i < floors.size(); i++) {
            // Marks the entry whose floor id matches. If none matches, selected stays 0 and
            // nothing is marked.
            boolean here = floors.get(i).getFloor().getId() == newFloor.getId();
            floors.get(i).setUserAtThisFloor(here);
            if (here) {
                selected = i;
            }
        }
        ((ZentaRioFloorSelectorAdapter) floorSpinner.getAdapter()).notifyDataSetChanged();
        // setSelection notifies the listener only when the position changes, so showFloor is also
        // called directly. A second call finds the map already shown and only redraws.
        floorSpinner.setSelection(selected);
        showFloor(newFloor);
        // No event on the first resolution, when oldFloor is null, or when the floor is unchanged.
        // Only an MSTZentarioWayfindingListener receives it.
        if (oldFloor != null && oldFloor.getId() != newFloor.getId()) {
            if (mstWayfindingListener instanceof MSTZentarioWayfindingListener) {
                ((MSTZentarioWayfindingListener) mstWayfindingListener).onLevelChange(oldFloor, newFloor);
            }
        }
    }

    private void showFloor(Floor floor) {
        JController controller = jMap != null ? jMap.getController() : null;
        // Does nothing before JMap exists or for a floor without a map.
        if (controller == null || floor.getMap() == null) {
            return;
        }
        MapDrawable shown = controller.getCurrentMap();
        // The map is already shown, so only the overlays are refreshed.
        if (shown != null && shown.getId() == floor.getMap().getId()) {
            placeBlueDot();
            drawRoute();
            return;
        }
        // showMap sets the current map before calling onBeforeMapShown, so the dot and route calls
        // there act on the new map.
        controller.showMap(floor.getMap(), null, new JController.OnMapShownCallback() {
            @Override
            public void onBeforeMapShown(MapDrawable map) {
                placeBlueDot();
                drawRoute();
            }

            @Override
            public void onMapShown() {
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, error);
            }
        });
    }

    /**
     * The blue dot is on the shown map only when it is the user's floor.
     */
    private void placeBlueDot() {
        MapDrawable shown = jMap.getController().getCurrentMap();
        if (shown == null) {
            return;
        }
        UserLocation dot = UserLocation.getInstance();
        // UserLocation is one shared instance. It is removed from the shown map's moving-object
        // layer first, so re-adding it never stacks copies there.
        MapLayer layer = shown.getMapLayer(MapLayer.Layer_Moving_Objects);
        if (layer != null) {
            layer.removeComponent(dot);
        }
        // The dot is added only when the shown map is the map of the user's floor and a position
        // is known.
        if (userPoint != null && userFloor != null && userFloor.getMap().getId() == shown.getId()) {
            jMap.getController().addMovingObject(dot, shown, userPoint, MapLayer.Layer_Moving_Objects);
        }
        // Requested even when nothing was added, so a removal still becomes visible.
        JController.addBufferToRedraw();
    }

    private void drawRoute() {
        MapDrawable shown = jMap.getController().getCurrentMap();
        MapLayer layer = shown != null ? shown.getMapLayer(MapLayer.Layer_Wayfind) : null;
        if (layer == null) {
            return;
        }
        // Cleared first, so each call redraws from route alone.
        layer.clearWayfindDrawables();
        if (route != null) {
            for (PathPerFloor segment : route) {
                // Only segments on the shown map that have at least two points, which a line
                // needs, are drawn.
                if (segment.mapId == shown.getId() && segment.points.length > 1) {
                    PointF[] points = new PointF[segment.points.length];
                    for (int i = 0; i < points.length; i++) {
                        ASNode node = segment.points[i];
                        // Node coordinates are doubles and are narrowed to float for PointF.
                        points[i] = new PointF((float) node.x, (float) node.y);
                    }
                    // One wayfind drawable per matching segment, coloured from R.color.red_path.
                    layer.addComponent(new JWayfindDrawable(points, new JStyle(ContextCompat.getColor(requireContext(), R.color.red_path))));
                }
            }
        }
        JController.addBufferToRedraw();
    }

    private void openDestinations() {
        // Nothing can be listed until JMap's onReady has stored the venue.
        if (venue == null) {
            return;
        }
        ArrayList<DestinationsDisplayModel> destinations = new ArrayList<>();
        for (Destination destination : venue.getDestinations().getAll()) {
            Waypoint[] waypoints = destination.getWaypoints();
            // Destinations without waypoints are left out. The first waypoint's map id stands for
            // the destination's map.
            if (waypoints != null && waypoints.length > 0) {
                destinations.add(new DestinationsDisplayModel(DestinationsDisplayModel.DestinationType.Destination,
                        destination.getName(), destination.getId(), waypoints[0].getMapId()));
            }
        }
        // Ordered by DestinationsDisplayModel's own comparison.
        Collections.sort(destinations);
        // commitNow applies the transaction at once, and replace leaves a single fragment in
        // fl_destinations under DestinationsFragment.TAG.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fl_destinations, new DestinationsFragment().newInstance(destinations, this), DestinationsFragment.TAG)
                .commitNow();
        if (getActivity() instanceof ZentarioMenuControllerListener) {
            ((ZentarioMenuControllerListener) getActivity()).searchClicked();
        }
    }

    private void closeDestinations() {
        // Found by the same tag that openDestinations used.
        Fragment destinations = getChildFragmentManager().findFragmentByTag(DestinationsFragment.TAG);
        if (destinations != null) {
            getChildFragmentManager().beginTransaction().remove(destinations).commitNow();
        }
    }

    @Override
    public void onDoneClick() {
        closeDestinations();
        if (getActivity() instanceof ZentarioMenuControllerListener) {
            ((ZentarioMenuControllerListener) getActivity()).doneClicked();
        }
    }

    /**
     * Routes from the waypoint nearest the user to the nearest waypoint of the destination.
     */
    @Override
    public void onDestinationClick(DestinationsDisplayModel model) {
        closeDestinations();
        Destination destination = venue.getDestinations().getById(model.getId());
        // The previous route and its drawing stay as they are when the destination, position or
        // floor is unknown.
        if (destination == null || userPoint == null || userFloor == null) {
            return;
        }
        Waypoint from = venue.getClosestWaypointToCoordinatesOnMap(userPoint, userFloor.getMap());
        // The target waypoint is the one closest to the start waypoint, not to the user's point.
        Waypoint to = venue.getClosestWaypointInArrayToWaypoint(from, destination.getWaypoints());
        route = venue.wayfind(from, to);
        // An empty route hides the bar and leaves drawRoute nothing to draw. route is kept as the
        // empty array.
        navigationRoute.setVisibility(route.length > 0 ? View.VISIBLE : View.GONE);
        drawRoute();
    }
}
