/*
 * JMap configures the controller through style, font, display-mode, show-all and hideLayer calls.
 * These only store settings that take effect when a map drawable is built, so they must come
 * before the first showMap or parseAllMaps. Drawables are cached per map id and never rebuilt, so
 * later settings miss built maps, except hideLayer, which also updates cached ones. showMap builds
 * or reuses a drawable, sets currentMap and calls onBeforeMapShown on the caller's thread, then
 * posts the MapView swap to the main thread. The static addBufferToRedraw sets MapView's shared
 * flags for a new pass and frame.
 */
package com.zentario.jmapandroidsdk.jcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.zentario.jmapandroidsdk.analytics_kit.AnalyticsEvent;
import com.zentario.jmapandroidsdk.analytics_kit.Data;
import com.zentario.jmapandroidsdk.components.ActiveVenue;
import com.zentario.jmapandroidsdk.components.Amenity;
import com.zentario.jmapandroidsdk.components.Destination;
import com.zentario.jmapandroidsdk.components.Floor;
import com.zentario.jmapandroidsdk.components.Map;
import com.zentario.jmapandroidsdk.components.MapLabel;
import com.zentario.jmapandroidsdk.components.MapLabelInstance;
import com.zentario.jmapandroidsdk.components.PathType;
import com.zentario.jmapandroidsdk.components.Waypoint;
import com.zentario.jmapandroidsdk.http.HttpClient;
import com.zentario.jmapandroidsdk.main.ErrorMessage;
import com.zentario.jmapandroidsdk.rendering_engine.MapLayer;
import com.zentario.jmapandroidsdk.rendering_engine.MapView;
import com.zentario.jmapandroidsdk.rendering_engine.MapViewOptions;
import com.zentario.jmapandroidsdk.rendering_engine.Stage;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JIconDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JShapeDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JTextDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.MapDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.moving_objects.MovingObject;
import com.zentario.jmapandroidsdk.rendering_engine.parsers.JMapParser;
import com.zentario.jmapandroidsdk.rendering_engine.quadtree.ClusterManager;
import com.zentario.jmapandroidsdk.styles.JStyle;
import com.zentario.jmapandroidsdk.styles.JStyleConfig;

import org.greenrobot.eventbus.EventBus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Turns each map of the venue into a MapDrawable (one MapLayer per SVG group), shows one on the
 * Stage's MapView and applies the options JMap hands in. Map drawables are built on the calling
 * thread; view work is posted to the main thread.
 */
public class JController {
    /** The layers a map always has, so callers can add components to them by name. */
    private static final String[] BASE_LAYERS = {MapLayer.Layer_Units, MapLayer.Layer_LBox,
            MapLayer.Layer_Text_Unit_Labels, MapLayer.Layer_Amenity_Icons, MapLayer.Layer_Path_Type_Icons,
            MapLayer.Layer_Image_Map_Labels, MapLayer.Layer_Text_Map_Labels, MapLayer.Layer_Wayfind,
            MapLayer.Layer_Moving_Objects};

    private final Context context;
    private final ActiveVenue venue;
    private final Stage stage;
    /**
     * Bound to the main looper, so jobs posted here run on the UI thread whichever thread calls
     * in.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Map id to built drawable. Only getMapDrawable fills it, and it is never cleared.
     */
    private final SparseArray<MapDrawable> mapDrawables = new SparseArray<>();
    /**
     * Its style options are keyed by kind: 1 amenities, 2 path types, 3 image map labels, 4 text
     * map labels. A kind with no entry gets no icons or labels.
     */
    private final ElementRegistry registry = new ElementRegistry();
    /**
     * Names hidden in every drawable built later. hideLayer also hides them at once in the cached
     * drawables, and duplicates are allowed.
     */
    private final ArrayList<String> hiddenLayers = new ArrayList<>();
    /**
     * Set in showMap before the MapView receives the drawable.
     */
    private MapDrawable currentMap;
    private JStyleConfig styleConfig;
    private JStyle mapLabelFont;
    private JStyle displayModeFont;
    /**
     * Once set to true it adds unit labels to every later build. Nothing in this class sets it
     * back to false.
     */
    private boolean displayMode;

    public interface OnMapShownCallback {
        void onBeforeMapShown(MapDrawable map);

        void onMapShown();

        void onError(String error);
    }

    public interface OnAllMapsParsedCallback {
        void onAllMapsParsed(MapDrawable[] maps);

        void onError(String error);
    }

    public JController(Context context, ActiveVenue venue, Stage stage) {
        this.context = context;
        this.venue = venue;
        this.stage = stage;
    }

    /**
     * Asks the render loop for a fresh visibility pass and frame.
     */
    public static void addBufferToRedraw() {
        // Static flags on MapView, so they apply to whichever map the render loop is drawing and
        // can be set from any thread.
        MapView.toSetMapDrawables = true;
        MapView.toDraw = true;
    }

    public MapDrawable getCurrentMap() {
        return currentMap;
    }

    public ActiveVenue getVenue() {
        return venue;
    }

    public void loadJsonStyleConfiguration(int rawResId) {
        InputStream stream = context.getResources().openRawResource(rawResId);
        // The "\A" delimiter makes next() return the whole stream as one token. An empty resource
        // makes next() throw NoSuchElementException.
        styleConfig = new Gson().fromJson(new Scanner(stream, "UTF-8").useDelimiter("\\A").next(), JStyleConfig.class);
    }

    public void setMapLabelFont(JStyle font) {
        // Used for text map labels built afterwards. Null keeps the label's default style.
        this.mapLabelFont = font;
    }

    public void showAllAmenities(DrawableOptions options) {
        keepOptions(1, options);
    }

    public void showAllPathTypes(DrawableOptions options) {
        keepOptions(2, options);
    }

    public void showAllImageMapLabels(DrawableOptions options) {
        keepOptions(3, options);
    }

    public void showAllTextMapLabels(DrawableOptions options) {
        keepOptions(4, options);
    }

    public void applyDisplayModeToAllUnits(JStyle font) {
        this.displayMode = true;
        // Affects only drawables built after this call.
        this.displayModeFont = font;
    }

    /** Options take effect on each map drawable as it is built. */
    private void keepOptions(int kind, DrawableOptions options) {
        // A second call for the same kind replaces the stored options.
        options.resolveDefaults();
        StyleOptions styleOptions = new StyleOptions();
        styleOptions.setNormalOptions(options);
        registry.getStyleOptions().put(kind, styleOptions);
    }

    public void setMaxScale(final float scale) {
        // Posted like the other gesture settings. When stage is null, onMapView drops the job.
        onMapView(new Runnable() { public void run() { stage.getMapView().setMaxScale(scale); } });
    }

    public void setMinScale(final float scale) {
        onMapView(new Runnable() { public void run() { stage.getMapView().setMinScale(scale); } });
    }

    public void disablePanGestures() {
        onMapView(new Runnable() { public void run() { stage.getMapView().setPanEnabled(false); } });
    }

    public void disableScaleGestures() {
        onMapView(new Runnable() { public void run() { stage.getMapView().setScaleEnabled(false); } });
    }

    public void disableRotationGestures() {
        onMapView(new Runnable() { public void run() { stage.getMapView().setRotateEnabled(false); } });
    }

    public void hideLayer(String layerName) {
        // Recorded for future builds, then applied to the cached drawables. Drawables without that
        // layer are skipped.
        hiddenLayers.add(layerName);
        for (int i = 0; i < mapDrawables.size(); i++) {
            MapLayer layer = mapDrawables.valueAt(i).getMapLayer(layerName);
            if (layer != null) layer.setVisible(false);
        }
        addBufferToRedraw();
    }

    private void onMapView(Runnable job) {
        if (stage != null) mainHandler.post(job);
    }

    public void parseAllMaps(OnAllMapsParsedCallback callback) {
        // Builds or reuses every venue map. The first failure reports that map's id and stops, so
        // onAllMapsParsed is never called in that case.
        Map[] maps = venue.getMaps().getAll();
        MapDrawable[] drawables = new MapDrawable[maps.length];
        for (int i = 0; i < maps.length; i++) {
            try {
                drawables[i] = getMapDrawable(maps[i]);
            } catch (Exception e) {
                callback.onError(ErrorMessage.ERROR_PARSING_MAP_ + maps[i].getId());
                return;
            }
        }
        callback.onAllMapsParsed(drawables);
    }

    /**
     * Builds (once) the map's drawable, makes it the current map, then shows it on the stage.
     * onMapShown fires once the stage has been laid out.
     */
    public void showMap(Map map, final MapViewOptions options, final OnMapShownCallback callback) {
        // These checks run before any building. Errors reach the callback synchronously on the
        // calling thread.
        if (stage == null) {
            callback.onError(ErrorMessage.ERROR_INVALID_STAGE);
            return;
        }
        if (map == null) {
            callback.onError(ErrorMessage.ERROR_INVALID_MAP);
            return;
        }
        final MapDrawable drawable;
        try {
            drawable = getMapDrawable(map);
        } catch (Exception e) {
            callback.onError(ErrorMessage.ERROR_PARSING_MAP_ + map.getId());
            return;
        }
        // Switched before the view swap is posted, so getCurrentMap already returns the new
        // drawable inside onBeforeMapShown, before the MapView draws it.
        currentMap = drawable;
        callback.onBeforeMapShown(drawable);
        if (options != null && options.getBackgroundImage() != null) {
            // The download finishes asynchronously and sets the image on this drawable even if
            // another map is shown by then. Failures are ignored.
            HttpClient.getBitmapFromURL(options.getBackgroundImage(), new HttpClient.DownloadImageCallbacks() {
                public void onSuccess(Bitmap bitmap) {
                    drawable.setBackgroundImage(bitmap);
                    addBufferToRedraw();
                }

                public void onError(int statusCode) {
                }
            });
        }
        mainHandler.post(new Runnable() {
            public void run() {
                MapView mapView = stage.getMapView();
                // The render thread draws the current map under its own lock; it is stopped
                // before another map is set, then started again for the new one.
                if (mapView.getCurrentMapDrawable() != null) {
                    try {
                        // pauseMap may block. On interruption the flag is restored and the swap
                        // goes ahead.
                        mapView.pauseMap();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // The cluster layer is added before the map is set, so the first visibility pass
                // already holds it.
                if (MapDrawable.isClustering) {
                    mapView.setClusterManager(new ClusterManager<JTextDrawable>(drawable, 100f));
                }
                mapView.setCurrentMapDrawable(drawable);
                mapView.resumeMap();
                Data data = new Data();
                data.addEventData("mapId", String.valueOf(drawable.getId()));
                // Analytics event posted on the default EventBus with the shown map's id.
                EventBus.getDefault().post(new AnalyticsEvent("JMAP_CONTROLLER_MAP_SHOW", data));
                if (stage.isReady()) {
                    callback.onMapShown();
                } else {
                    stage.setOnMapShownCallback(callback);
                }
            }
        });
    }

    /**
     * Puts the object at the position on the named layer of the map.
     */
    public void addMovingObject(MovingObject movingObject, MapDrawable map, PointF position, String layerName) {
        // A null map is ignored without any callback.
        if (map == null) return;
        MapLayer layer = map.getMapLayer(layerName);
        if (layer == null) {
            layer = new MapLayer(layerName);
            // A missing layer is created on top of the others, since its zIndex equals the current
            // layer count.
            layer.setzIndex(map.getAllMapLayers().size());
            map.addMapLayer(layer);
        }
        movingObject.setMapId(map.getId());
        movingObject.moveTo(position);
        layer.addComponent(movingObject);
        // Static, so it is set for all maps and is not cleared in this class.
        MapDrawable.isMovingObjectPresent = true;
    }

    /**
     * Synchronized, so parseAllMaps and showMap on different threads build a map only once. Failed
     * builds are not cached and are retried on the next call.
     */
    private synchronized MapDrawable getMapDrawable(Map map) throws Exception {
        MapDrawable drawable = mapDrawables.get(map.getId());
        if (drawable == null) {
            drawable = buildMapDrawable(map);
            mapDrawables.put(map.getId(), drawable);
        }
        return drawable;
    }

    private MapDrawable buildMapDrawable(Map map) throws Exception {
        JMapParser parser = new JMapParser();
        // A bad SVG throws here, and showMap or parseAllMaps report it as ERROR_PARSING_MAP_ with
        // the map id.
        parser.parseMap(map.getSvg());
        MapDrawable drawable = new MapDrawable(map.getWidth(), map.getHeight(), venue.isActive());
        drawable.setId(map.getId());
        Floor floor = venue.getBuildings().getFloorByMap(map);
        // A map that belongs to no floor keeps the drawable's default level.
        if (floor != null) drawable.setLevel(floor.getLevel());

        for (JMapParser.Group group : parser.parsedMap.groups) {
            // Each SVG group becomes a layer named by its group id, stacked in SVG order.
            MapLayer layer = new MapLayer(group.id);
            for (JShapeDrawable shape : group.drawables) layer.addComponent(shape);
            addLayer(drawable, layer);
        }
        // A white, full-size background is added only when the SVG had no background group. Its
        // zIndex of -1 keeps it under everything.
        if (drawable.getMapLayer(MapLayer.Layer_Background) == null) {
            Path path = new Path();
            path.addRect(0, 0, map.getWidth(), map.getHeight(), Path.Direction.CW);
            JShapeDrawable background = new JShapeDrawable(path);
            background.setStyle(new JStyle(Color.WHITE));
            background.setWidth(map.getWidth());
            background.setHeight(map.getHeight());
            background.setBounds(new RectF(0, 0, map.getWidth(), map.getHeight()));
            MapLayer layer = new MapLayer(MapLayer.Layer_Background);
            layer.addComponent(background);
            layer.setzIndex(-1);
            drawable.addMapLayer(layer);
        }
        // Base layers missing from the SVG are added on top, so the lookups by name below never
        // return null.
        for (String name : BASE_LAYERS) {
            if (drawable.getMapLayer(name) == null) addLayer(drawable, new MapLayer(name));
        }
        drawable.getMapLayer(MapLayer.Layer_Units).setInteractive(true);
        drawable.getMapLayer(MapLayer.Layer_Amenity_Icons).setInteractive(true);
        drawable.getMapLayer(MapLayer.Layer_Path_Type_Icons).setInteractive(true);

        // A style resource given to the controller wins over the venue's map template.
        JStyleConfig config = styleConfig != null ? styleConfig : venue.getDefaultMapTemplate();
        if (config != null && config.mapStyle != null) applyStyleConfig(drawable, config);
        // Icons appear only if showAllAmenities or showAllPathTypes was called before this build.
        // The same holds for kinds 3 and 4 in addMapLabels.
        if (registry.getStyleOptions().get(1) != null) {
            for (Amenity amenity : venue.getAmenities().getAll()) {
                addIcons(drawable, 1, MapLayer.Layer_Amenity_Icons, amenity.getSvg(), amenity.getWaypoints(), amenity.getId());
            }
        }
        if (registry.getStyleOptions().get(2) != null) {
            for (PathType pathType : venue.getPathTypes().getAll()) {
                addIcons(drawable, 2, MapLayer.Layer_Path_Type_Icons, pathType.getSvg(), pathType.getWaypoints(), pathType.getId());
            }
        }
        if (venue.getMapLabels() != null) addMapLabels(drawable);
        if (displayMode) addUnitLabels(drawable, map);
        // Applied last, so layers created by the steps above are hidden too.
        for (String name : hiddenLayers) {
            MapLayer layer = drawable.getMapLayer(name);
            if (layer != null) layer.setVisible(false);
        }
        return drawable;
    }

    private void addLayer(MapDrawable drawable, MapLayer layer) {
        // The zIndex is the layer count before adding: the first layer gets 0, the next 1, and so
        // on.
        layer.setzIndex(drawable.getAllMapLayers().size());
        drawable.addMapLayer(layer);
    }

    private void applyStyleConfig(MapDrawable drawable, JStyleConfig config) {
        for (JStyleConfig.MapStyle mapStyle : config.mapStyle) {
            MapLayer layer = drawable.getMapLayer(mapStyle.layerName);
            // Entries whose layer is missing or that have no fill are skipped. Stroke and stroke
            // width are optional.
            if (layer == null || mapStyle.fill == null) continue;
            for (JShapeDrawable shape : layer.getShapeDrawables()) {
                // Color.parseColor throws on text it cannot read, and the throw surfaces as a
                // parse error for the map.
                JStyle style = new JStyle(Color.parseColor(mapStyle.fill));
                if (mapStyle.stroke != null) style.setStrokeColor(Color.parseColor(mapStyle.stroke));
                if (mapStyle.strokeWidth != null) style.setStrokeWidth(mapStyle.strokeWidth);
                // Each shape gets a new JStyle that replaces its SVG style.
                shape.setStyle(style);
            }
        }
    }

    /**
     * One icon per waypoint of the element on this map.
     */
    private void addIcons(MapDrawable drawable, int kind, String layerName, String svg, Waypoint[] waypoints, int id) throws Exception {
        if (svg == null || waypoints == null) return;
        for (Waypoint waypoint : waypoints) {
            // Waypoints on other maps are skipped, so each map gets only its own icons.
            if (waypoint.getMapId() != drawable.getId()) continue;
            JIconDrawable icon = newIcon(kind, svg, id, waypoint.getCoordinates()[0].floatValue(), waypoint.getCoordinates()[1].floatValue());
            icon.setWaypointId(waypoint.getId());
            // The layer exists because every icon layer is in BASE_LAYERS.
            drawable.getMapLayer(layerName).addComponent(icon);
        }
    }

    /**
     * The SVG's shapes centred on x, y, with the drawable options kept for its kind.
     */
    private JIconDrawable newIcon(int kind, String svg, int id, float x, float y) throws Exception {
        JMapParser parser = new JMapParser();
        parser.parseIcon(svg, id);
        JIconDrawable icon = new JIconDrawable();
        RectF bounds = new RectF();
        for (JMapParser.Group group : parser.parsedMap.groups) {
            for (JShapeDrawable shape : group.drawables) {
                icon.addShapeDrawable(shape);
                // A union with the initially empty RectF takes the first shape's bounds, so the
                // result covers every shape of the icon.
                bounds.union(shape.getBounds());
            }
        }
        // Example: bounds 0..20 × 0..10 with centre 10,5, placed at 100,50, give dx 90 and dy 45.
        // The shapes move to 90..110 × 45..55, centred on the point.
        float dx = x - bounds.centerX();
        float dy = y - bounds.centerY();
        for (JShapeDrawable shape : icon.getShapeDrawables()) {
            shape.getPath().offset(dx, dy);
            shape.getBounds().offset(dx, dy);
        }
        bounds.offset(dx, dy);
        icon.setBounds(bounds);
        icon.setX(x);
        icon.setY(y);
        icon.setId(id);
        // Never null here, because both callers check the registry for this kind first.
        DrawableOptions options = registry.getStyleOptions().get(kind).getNormalOptions();
        // A null option leaves the icon's default. Scale-with-map false becomes counter-scale
        // true, and rotate-with-map false becomes heads-up true.
        if (options.shouldScaleWithMap() != null) icon.setCounterScale(!options.shouldScaleWithMap());
        if (options.shouldRotateWithMap() != null) icon.setHeadsUp(!options.shouldRotateWithMap());
        if (options.shouldFlipWithRotation() != null) icon.setFlipHeadsUp(options.shouldFlipWithRotation());
        if (options.getScale() != null) icon.setScale(options.getScale());
        return icon;
    }

    /**
     * Map labels with an SVG as icons, the others as text, each where its instances on this map
     * stand.
     */
    private void addMapLabels(MapDrawable drawable) throws Exception {
        for (MapLabel mapLabel : venue.getMapLabels().getAll()) {
            // A label with an SVG is kind 3 (image), otherwise kind 4 (text). Each kind is shown
            // only if its show-all call was made.
            int kind = mapLabel.getSvg() != null ? 3 : 4;
            if (registry.getStyleOptions().get(kind) == null || mapLabel.getMapLabelInstances() == null) continue;
            for (MapLabelInstance instance : mapLabel.getMapLabelInstances().getAll()) {
                // Instances without a map id, or on another map, are skipped.
                if (instance.getMapId() == null || instance.getMapId() != drawable.getId()) continue;
                float x = instance.getPosition()[0], y = instance.getPosition()[1];
                if (kind == 3) {
                    drawable.getMapLayer(MapLayer.Layer_Image_Map_Labels).addComponent(newIcon(kind, mapLabel.getSvg(), mapLabel.getId(), x, y));
                } else {
                    JTextDrawable label = newLabel(mapLabel.getName(), mapLabelFont, x, y);
                    // Only text labels take the instance's rotation. Image labels are placed
                    // unrotated.
                    label.setRotation(instance.getRotation());
                    drawable.getMapLayer(MapLayer.Layer_Text_Map_Labels).addComponent(label);
                }
            }
        }
    }

    /**
     * A name label for each destination on this map: fitted to its LBox shape (label type 0) or
     * placed at its waypoint (label type 1).
     */
    private void addUnitLabels(MapDrawable drawable, Map map) {
        MapLayer labels = drawable.getMapLayer(MapLayer.Layer_Text_Unit_Labels);
        for (Destination destination : venue.getDestinations().getAll()) {
            if (destination.getWaypoints() == null) continue;
            for (Waypoint waypoint : destination.getWaypoints()) {
                if (waypoint.getMapId() != map.getId()) continue;
                JShapeDrawable box = findLBox(drawable, waypoint.getId());
                // Label type 0 needs an LBox and skips waypoints without one. Other types place
                // the label anyway, with a null box in its metadata.
                if (MapDrawable.labelType == 0 && box == null) continue;
                JTextDrawable label = newLabel(destination.getName(), displayModeFont,
                        waypoint.getCoordinates()[0].floatValue(), waypoint.getCoordinates()[1].floatValue());
                // The box and the waypoint id travel with the label as metadata.
                label.setMetaData("lbox-shape", new Object[]{box});
                label.setMetaData("waypoint-unit", new Object[]{waypoint.getId()});
                labels.addComponent(label);
            }
        }
    }

    private JShapeDrawable findLBox(MapDrawable drawable, int waypointId) {
        for (JShapeDrawable shape : drawable.getMapLayer(MapLayer.Layer_LBox).getShapeDrawables()) {
            Object[] ids = shape.getMetaData("waypoint-lbox");
            // An LBox matches when its "waypoint-lbox" metadata holds the waypoint id. The first
            // match wins.
            if (ids != null) for (Object id : ids) if (((Integer) id) == waypointId) return shape;
        }
        return null;
    }

    private JTextDrawable newLabel(String text, JStyle font, float x, float y) {
        JTextDrawable label = new JTextDrawable(text);
        if (font != null) label.setStyle(font);
        label.setX(x);
        label.setY(y);
        // Centred horizontally on x, with the bottom edge at y. Example: text 40 × 10 at 100,50
        // gives bounds 80..120 × 40..50.
        label.setBounds(new RectF(x - label.getTextBounds().width() / 2f, y - label.getTextBounds().height(),
                x + label.getTextBounds().width() / 2f, y));
        return label;
    }
}
