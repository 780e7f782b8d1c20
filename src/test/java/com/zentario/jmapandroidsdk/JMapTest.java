/*
 * Tests of the map SDK: building a map with JMap.init, filling a venue through JCore, wayfinding
 * between waypoints on different floors, and the drawables, moving objects, tap hit tests, SVG
 * parsing and styles that show the results. init() puts a Stage into an activity and keeps it in
 * the stage field, which the @After method pauses. venue() and the JCore lookups use the same
 * credentials, host and ids as init(). Every asynchronous result is collected in an
 * AtomicReference and waited for by await(), which pumps the main looper because callbacks are
 * delivered there.
 */
package com.zentario.jmapandroidsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zentario.jmapandroidsdk.astar.PathPerFloor;
import com.zentario.jmapandroidsdk.collections.MapProfileCollection;
import com.zentario.jmapandroidsdk.components.ActiveVenue;
import com.zentario.jmapandroidsdk.components.Map;
import com.zentario.jmapandroidsdk.components.Waypoint;
import com.zentario.jmapandroidsdk.jcore.JCore;
import com.zentario.jmapandroidsdk.jmap.JMap;
import com.zentario.jmapandroidsdk.jmap.JMapOptions;
import com.zentario.jmapandroidsdk.jmap.UserLocationOptions;
import com.zentario.jmapandroidsdk.oauth.JAuth;
import com.zentario.jmapandroidsdk.rendering_engine.MapLayer;
import com.zentario.jmapandroidsdk.rendering_engine.MapView;
import com.zentario.jmapandroidsdk.rendering_engine.Stage;
import com.zentario.jmapandroidsdk.rendering_engine.Transform;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JIconDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JShapeDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JWayfindDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.MapDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.moving_objects.MovingObject;
import com.zentario.jmapandroidsdk.rendering_engine.parsers.JMapParser;
import com.zentario.jmapandroidsdk.styles.JStyle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIn;

/** The map SDK's jobs against the stand-in venue server (stubs/server/venue). */
@RunWith(RobolectricTestRunner.class)
public class JMapTest {
    /**
     * The host given to every JMapOptions and JCore in these tests, together with the same 7 and
     * 10 ids.
     */
    private static final String HOST = "https://venue-maps.example";
    /**
     * Holds the stage from the latest init() call. Null means stop() has no map to pause.
     */
    private Stage stage;

    @Before
    public void start() {
        StandIn.start();
    }

    @After
    public void stop() throws InterruptedException {
        // Pauses only when a map was actually drawn, so tests that never called init(), or whose
        // init failed, are skipped.
        if (stage != null && stage.getMapView().getCurrentMapDrawable() != null) stage.getMapView().pauseMap();
    }

    /** Runs the main looper until the value is set. */
    private static <T> T await(AtomicReference<T> value) throws InterruptedException {
        // Polls for up to 3000 rounds with a 5 ms sleep each, about 15 s plus idling time, so
        // background loading can progress. On timeout it returns null rather than failing, so the
        // caller's assertion fails on that null.
        for (int i = 0; i < 3000 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return value.get();
    }

    /** JMap.init with a stage in an activity; "ready" or the error. */
    private JMap init(String secret, AtomicReference<String> result) throws InterruptedException {
        // setup() takes the activity through resume, so the stage attached below is part of a
        // laid-out view tree and has a size for tap coordinates.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        stage = new Stage(activity);
        activity.setContentView(stage);
        JMapOptions options = new JMapOptions(new JAuth("harbour-sdk", secret), 7, 10, HOST, stage);
        // The three show-all options are the reason the init test finds the amenity icon, the unit
        // labels and the "Atrium" map label.
        options.shouldShowAllAmenities(true);
        options.shouldShowAllTextMapLabels(true);
        options.shouldApplyDisplayMode(true);
        // The user marker starts at (500, 500). The location test asserts this x.
        options.setUserLocationOptions(new UserLocationOptions(new PointF(500, 500)));
        JMap jmap = new JMap(activity, options);
        jmap.init(new JMap.OnMapInitCallback() {
            public void onReady() { result.set("ready"); }
            public void onError(String error) { result.set(error); }
        });
        // Returns even if neither callback ran, in which case result is still null.
        await(result);
        return jmap;
    }

    /** The venue with its default building, as JCore populates it. */
    static ActiveVenue venue() throws InterruptedException {
        AtomicReference<ActiveVenue> venue = new AtomicReference<>();
        new JCore(new JAuth("harbour-sdk", "harbour-secret"), RuntimeEnvironment.getApplication(), 7, HOST)
                .populateVenueWithDefaultBuilding(10, new JCore.OnVenueReadyCallback() {
                    public void onSuccess(ActiveVenue v) { venue.set(v); }
                    public void onError(String error) { fail(error); }
                });
        return await(venue);
    }

    static Waypoint waypoint(ActiveVenue venue, int id) {
        // Scans every waypoint of every map and returns null when none has the id.
        for (Waypoint w : venue.getMaps().getAllWaypoints()) if (w.getId() == id) return w;
        return null;
    }

    @Test
    public void initShowsTheDefaultFloorOrReportsABadSecret() throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        JMap jmap = init("harbour-secret", result);
        assertEquals("ready", result.get());
        MapDrawable shown = stage.getMapView().getCurrentMapDrawable();
        assertSame(jmap.getController().getCurrentMap(), shown);
        assertEquals(1, shown.getId());
        // These counts (two units, one amenity icon, two unit labels) describe map 1, the default
        // floor.
        assertEquals(2, shown.getMapLayer(MapLayer.Layer_Units).getShapeDrawables().length);
        assertEquals(1, shown.getMapLayer(MapLayer.Layer_Amenity_Icons).getIconDrawables().length);
        assertEquals(2, shown.getMapLayer(MapLayer.Layer_Text_Unit_Labels).getTextDrawables().length);
        assertEquals("Atrium", shown.getMapLayer(MapLayer.Layer_Text_Map_Labels).getTextDrawables()[0].getText());

        // init() replaces the stage field, and stop() pauses only the map in that field, so the
        // first map is paused here.
        stage.getMapView().pauseMap();
        stage = null;
        AtomicReference<String> error = new AtomicReference<>();
        init("wrong-secret", error);
        assertEquals("Error populating venue: Cannot retrieve access code.", error.get());
    }

    @Test
    public void wayfindGivesAPathPerFloorThatTheMapShows() throws InterruptedException {
        ActiveVenue venue = venue();
        // Waypoint 11 is on the ground floor and 23 on level 1, so the route splits into one
        // segment per floor, ordered by map id: 1, then 2.
        PathPerFloor[] path = venue.wayfind(waypoint(venue, 11), waypoint(venue, 23));
        assertEquals(2, path.length);
        assertEquals(1, path[0].mapId);
        assertEquals(2, path[1].mapId);
        assertEquals(3, path[0].pathType.getId());
        // Cost rises along the route: the second floor's segment has a higher cost than the first
        // floor's.
        assertTrue(path[0].cost > 0 && path[1].cost > path[0].cost);

        PointF[] points = new PointF[path[0].points.length];
        // The path points are doubles, and the drawable takes PointF, so each coordinate is
        // narrowed to float.
        for (int i = 0; i < points.length; i++) points[i] = new PointF((float) path[0].points[i].x, (float) path[0].points[i].y);
        JWayfindDrawable route = new JWayfindDrawable(points);
        MapLayer layer = new MapLayer(MapLayer.Layer_Wayfind);
        layer.addComponent(route);
        assertSame(route, layer.getWayfindDrawables()[0]);
        assertEquals(new android.graphics.RectF(150, 450, 500, 800), route.getBounds());
    }

    @Test
    public void routesKeepPathDirectionsFloorLevelsAndReachability() throws InterruptedException {
        ActiveVenue venue = venue();
        // The escalator (type 3) runs upward only: going down takes the elevator (type 2).
        assertEquals(2, venue.wayfind(waypoint(venue, 23), waypoint(venue, 11))[0].pathType.getId());
        // Arriving by elevator: the last segment is the single waypoint on level 1.
        PathPerFloor[] path = venue.wayfind(waypoint(venue, 11), waypoint(venue, 21));
        // seq numbers the segments in travel order, starting from 0.
        assertEquals(0, path[0].seq);
        assertEquals(1, path[1].seq);
        assertEquals(1, path[1].points.length);
        // No path leads to the storage room.
        assertEquals(0, venue.wayfind(waypoint(venue, 11), waypoint(venue, 25)).length);
    }

    @Test
    public void userLocationIsPlacedMovedAndAnimated() throws InterruptedException {
        JMap jmap = init("harbour-secret", new AtomicReference<>());
        MovingObject user = jmap.getUserLocation();
        assertTrue(stage.getMapView().getCurrentMapDrawable().getMapLayer(MapLayer.Layer_Moving_Objects).getMovingObjects().contains(user));
        // 500 is the x given in UserLocationOptions.
        assertEquals(500, user.getX(), 0);

        // moveTo places the marker at once, with no frames in between.
        user.moveTo(new PointF(500, 800));
        assertEquals(800, user.getY(), 0);
        ArrayList<PointF> steps = new ArrayList<>();
        AtomicReference<PointF> arrived = new AtomicReference<>();
        user.animateTo(new PointF(500, 700), new MovingObject.MovingObjectCallback() {
            public void onLocationChanged(PointF p) { steps.add(p); }
            public void onAnimationComplete(PointF p) { arrived.set(p); }
        });
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // The animation advances only when the object is drawn. The loop stops once
        // onAnimationComplete sets arrived, or after 500 draws.
        for (int frame = 0; frame < 500 && arrived.get() == null; frame++) user.draw(canvas, 1f, 16);
        assertEquals(new PointF(500, 700), arrived.get());
        // More than one onLocationChanged call shows that the move was spread over several frames
        // rather than a single jump.
        assertTrue(steps.size() > 1);
    }

    @Test
    public void tapsGiveTheUnitOrIconUnderThem() throws InterruptedException {
        init("harbour-secret", new AtomicReference<>());
        MapView mapView = stage.getMapView();
        AtomicReference<Object> hit = new AtomicReference<>();
        mapView.setOnTapListener((event, result) -> hit.set(result));

        // With this transform the centre tap lands on unit 1. With (500, 800) below, it lands on
        // icon 50, the id that the lookup test expects for the Restroom amenity.
        mapView.setMapTransform(new Transform(1f, new PointF(250, 250), 0f));
        tapCentre(mapView);
        assertEquals(1, ((JShapeDrawable) await(hit)).getMetaData("data-unit")[0]);

        // Clearing the result stops await() from returning the first tap's hit.
        hit.set(null);
        mapView.setMapTransform(new Transform(1f, new PointF(500, 800), 0f));
        tapCentre(mapView);
        assertEquals(50, ((JIconDrawable) await(hit)).getId());
    }

    @Test
    public void aPathUnitIsHitOnlyInsideItsShape() throws Exception {
        JMapParser parser = new JMapParser();
        // The unit is the triangle (0,0), (100,0), (0,100). The point (20, 20) lies inside because
        // 20 + 20 < 100, and (80, 80) lies outside because 160 > 100, so a bounds-only check would
        // wrongly accept it.
        parser.parseMap("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 100 100\">\n"
                + "<style>.unit{fill:#cfe0f2;stroke:#4a6f95;stroke-width:2px;}</style>\n"
                + "<g id=\"Units\">\n<path class=\"unit\" d=\"M0 0 L100 0 L0 100 Z\" data-unit=\"1\"/>\n</g>\n</svg>");
        JShapeDrawable unit = parser.parsedMap.groups.get(0).drawables.get(0);
        assertTrue(unit.getPathRegion().contains(20, 20));
        assertFalse(unit.getPathRegion().contains(80, 80));
    }

    private static void tapCentre(MapView view) {
        long t = SystemClock.uptimeMillis();
        // Uses the view's laid-out size, so it needs a stage that init() placed in an activity.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // idleFor advances the looper clock by 500 ms, so callbacks posted with a delay after the
        // up event also run. idle() alone would leave those queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void lookUpsFindByIdNameFloorAndWaypoint() throws InterruptedException {
        ActiveVenue venue = venue();
        Map ground = venue.getMaps().getById(1);
        assertEquals("Shop A", venue.getDestinations().getById(1).getName());
        assertEquals(50, venue.getAmenities().getByName("Restroom")[0].getId());
        assertEquals(2, venue.getDestinations().getByFloor(venue.getBuildings().getDefault().getFloors().getByLevel(1)).length);
        assertEquals("Cafe B", venue.getDestinations().getByWaypoint(waypoint(venue, 13))[0].getName());
        assertEquals(2, venue.getPathTypes().getByWaypoint(waypoint(venue, 15))[0].getId());
        // Of the ground floor's waypoints, 14 is the one closest to (480, 780).
        assertEquals(14, venue.getClosestWaypointToCoordinatesOnMap(new PointF(480, 780), ground).getId());

        AtomicReference<MapProfileCollection> profiles = new AtomicReference<>();
        new JCore(new JAuth("harbour-sdk", "harbour-secret"), RuntimeEnvironment.getApplication(), 7, HOST)
                .getMapProfiles(new JCore.OnMapProfilesReadyCallback() {
                    public void onSuccess(MapProfileCollection p) { profiles.set(p); }
                    public void onError(String error) { fail(error); }
                });
        assertEquals("Step-free", await(profiles).getAll()[0].getName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRouteStyleAppliedAgainKeepsItsOutlineWidth() {
        JStyle style = new JStyle(Color.RED);
        style.setStrokeWidth(2);
        style.setStrokeColor(Color.BLUE);
        ArrayList<Float> widths = new ArrayList<>();
        // Records the stroke width of each drawPath call instead of drawing, in the order the
        // route draws them.
        Canvas canvas = new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) { widths.add(paint.getStrokeWidth()); }
        };
        PointF[] points = {new PointF(0, 10), new PointF(20, 10)};
        // The same style goes through a first constructor, a second one and setStyle. With stroke
        // width 2 the outline must still be 2 × 2 + 2 = 6, so none of these passes may change the
        // width the style holds.
        new JWayfindDrawable(points, style);
        JWayfindDrawable route = new JWayfindDrawable(points, style);
        route.setStyle(style);
        route.draw(canvas);
        // The outline: twice its own width plus the route's; then the route itself.
        assertEquals(List.of(6f, 2f), widths);
    }
}
