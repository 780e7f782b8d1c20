package com.zentario.jmapandroidsdk.components;

import android.graphics.PointF;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zentario.jmapandroidsdk.astar.ASGrid;
import com.zentario.jmapandroidsdk.astar.ASSearch;
import com.zentario.jmapandroidsdk.astar.PathPerFloor;
import com.zentario.jmapandroidsdk.collections.AmenityCollection;
import com.zentario.jmapandroidsdk.collections.BuildingCollection;
import com.zentario.jmapandroidsdk.collections.DestinationCollection;
import com.zentario.jmapandroidsdk.collections.MapCollection;
import com.zentario.jmapandroidsdk.collections.MapLabelCollection;
import com.zentario.jmapandroidsdk.collections.PathTypeCollection;
import com.zentario.jmapandroidsdk.main.Utilities;
import com.zentario.jmapandroidsdk.styles.JStyleConfig;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Venue model built by Gson from JSON; the pathfinding grid and search are built lazily from its
 * maps, paths, path types and buildings on the first wayfind.
 */
public class ActiveVenue extends BaseModel implements Serializable {
    private String name;
    private Integer mapId;
    private Integer customerId;
    private Coordinates coordinates;
    private BuildingCollection buildings;
    /**
     * JSON key "status" maps to this flag; it stays true when the key is absent because Gson keeps
     * field initialisers when a no-arg constructor exists.
     */
    @SerializedName("status")
    private boolean active = true;
    private DestinationCollection destinations;
    private AmenityCollection amenities;
    private PathTypeCollection pathTypes;
    private MapCollection maps;
    private MapLabelCollection mapLabels;
    private String defaultMapTemplateId;
    private JStyleConfig defaultMapTemplate;

    @SerializedName("clustering")
    private boolean clustering;

    public int getLabelType() {
        return labelType;
    }

    public void setLabelType(int labelType) {
        this.labelType = labelType;
    }

    @SerializedName("labelType")
    private int labelType;

    public boolean isClustering() {
        return clustering;
    }

    public void setClustering(boolean clustering) {
        this.clustering = clustering;
    }

    @SerializedName("extensors")
    private HashMap<String, Object> extensors = new HashMap<>();

    public HashMap<String, Object> getExtensors() {
        return extensors;
    }

    public void setExtensors(HashMap<String, Object> extensors) {
        this.extensors = extensors;
    }

    /**
     * Cached pathfinding structures; both are rebuilt together when either is null.
     */
    private ASGrid asGrid;
    private ASSearch asSearch;

    /**
     * Package-private no-arg constructor used by Gson, which keeps the field defaults above.
     */
    ActiveVenue() {
    }

    public static ActiveVenue fromJson(String json) {
        return new Gson().fromJson(json, ActiveVenue.class);
    }

    //region Pathfinding Functions
    public PathPerFloor[] wayfind(Waypoint wp1, Waypoint wp2) {
        // Defaults the search to 100 iterations.
        return wayfind(wp1, wp2, 100);
    }

    /**
     * perform a* search between two waypoints that are part of the venue
     *
     * @param wp1           waypoint 1
     * @param wp2           waypoint 2
     * @param maxIterations the highest amount of iterations allowed until search is terminated
     * @return array of points that represent the path between wp1 and wp2
     */
    public PathPerFloor[] wayfind(Waypoint wp1, Waypoint wp2, int maxIterations) {
        // if wp1 or wp2 are null, then it obviously cant perform a search
        if (wp1 == null || wp2 == null)
            return new PathPerFloor[0];

        // get the search object from venue
        ASSearch asSearch = getAStarSearch();

        // find the path
        PathPerFloor[] path = asSearch.search(wp1.getId(), wp2.getId(), maxIterations);

        // return the list of points that represent the path
        if (path == null) {
            // A null search result becomes an empty array, so callers only need a length check.
            return new PathPerFloor[0];
        } else {
            return path;
        }
    }

    /**
     * get the closest point
     *
     * @param onCoordinate coordinate to compare waypoints against
     * @param map          the map to grab the waypoints from
     * @return closest waypoint
     */
    public Waypoint getClosestWaypointToCoordinatesOnMap(PointF onCoordinate, Map map) {
        // Returns null for null input, and also when the map has no waypoints.
        if (onCoordinate == null || map == null)
            return null;

        Waypoint closestWaypoint = null;

        Waypoint[] waypoints = map.getWaypoints().getAll();
        // Starts at Float.MAX_VALUE so the first waypoint always becomes the record; ties keep the
        // earlier waypoint.
        float recordDistance = Float.MAX_VALUE;

        for (Waypoint waypoint : waypoints) {
            // Waypoint coordinates are read as [x, y] and narrowed from double to float before the
            // distance is measured.
            PointF testingCoordinate = new PointF((float) waypoint.getCoordinates()[0].doubleValue(), (float) waypoint.getCoordinates()[1].doubleValue());
            float currentDistance = Utilities.distanceBetweenPoints(onCoordinate, testingCoordinate);

            if (currentDistance < recordDistance) {
                recordDistance = currentDistance;
                closestWaypoint = waypoint;
            }
        }

        return closestWaypoint;
    }

    /**
     * get the closest waypoint.  this iterates through all the maps
     *
     * @param onCoordinate coordinate to compare waypoints against
     * @return closest waypoint
     */
    public Waypoint getClosestWaypointToCoordinate(PointF onCoordinate) {
        if (onCoordinate == null)
            return null;

        Waypoint closestWaypoint = null;

        float recordDistance = Float.MAX_VALUE;

        // Straight-line distance across every map, ignoring floors; a waypoint on another floor at
        // the same x, y can win.
        for (Map map : getMaps().getAll()) {
            Waypoint[] waypoints = map.getWaypoints().getAll();
            for (Waypoint waypoint : waypoints) {
                PointF testingCoordinate = new PointF((float) waypoint.getCoordinates()[0].doubleValue(), (float) waypoint.getCoordinates()[1].doubleValue());
                float currentDistance = Utilities.distanceBetweenPoints(onCoordinate, testingCoordinate);

                if (currentDistance < recordDistance) {
                    recordDistance = currentDistance;
                    closestWaypoint = waypoint;
                }
            }
        }

        return closestWaypoint;
    }


    /**
     * get the closest waypoint that is part of an array of waypoints
     *
     * @param waypoint  waypoint that will be compared against array
     * @param waypoints array of waypoints to compare with existing waypoint
     * @return closest waypoint
     */
    public Waypoint getClosestWaypointInArrayToWaypoint(Waypoint waypoint, Waypoint[] waypoints) {
        // Uses the same 100-iteration default as wayfind.
        return getClosestWaypointInArrayToWaypoint(waypoint, waypoints, 100);
    }

    /**
     * get the closest waypoint that is part of an array of waypoints
     *
     * @param waypoint  waypoint that will be compared against array
     * @param waypoints array of waypoints to compare with existing waypoint
     * @return closest waypoint
     */
    public Waypoint getClosestWaypointInArrayToWaypoint(Waypoint waypoint, Waypoint[] waypoints, int maxIterations) {
        // invalid parameters
        if (waypoint == null || waypoints == null)
            return null;

        // Returns null when no candidate has a non-empty path.
        Waypoint closestWaypoint = null;
        float recordDistance = Float.MAX_VALUE;

        for (Waypoint cWaypoint : waypoints) {
            // same waypoint - no need to wayfind
            if (cWaypoint.getId() == waypoint.getId()) {
                // Returns on the first id match, before any remaining candidates are searched.
                return cWaypoint;
            }

            // One full A* search runs per candidate, so cost grows with the array length times the
            // search cost.
            PathPerFloor[] path = wayfind(waypoint, cWaypoint, maxIterations);

            // find shorest
            if (path != null && path.length > 0) {
                // The cost of the last floor segment is treated as the total path cost.
                float currentDistance = path[path.length - 1].cost;
                // if this path is shortest, then save it
                if (currentDistance < recordDistance) {
                    recordDistance = currentDistance;
                    closestWaypoint = cWaypoint;
                }
            }
        }

        // return the shortest path out of them all
        return closestWaypoint;
    }
    //endregion

    private ASSearch getAStarSearch() {
        // Requires maps, pathTypes and buildings to be set; a null one throws here. The cache is
        // not cleared by loadMapCollection, so new maps reach the grid only if it has not been
        // built yet.
        if (asGrid == null || asSearch == null) {
            asGrid = new ASGrid(maps.getAllWaypoints(), maps.getAllPaths(), pathTypes.getAll(), maps.getAll(), buildings.getAll());
            asSearch = new ASSearch(asGrid);
        }

        return asSearch;
    }

    public String getName() {
        return name;
    }

    public Integer getMapId() {
        return mapId;
    }

    /**
     * Unboxes customerId and throws NullPointerException if the JSON had no customerId.
     */
    public int getCustomerId() {
        return customerId;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public BuildingCollection getBuildings() {
        return buildings;
    }

    public DestinationCollection getDestinations() {
        return destinations;
    }

    public AmenityCollection getAmenities() {
        return amenities;
    }

    public PathTypeCollection getPathTypes() {
        return pathTypes;
    }

    public MapCollection getMaps() {
        return maps;
    }

    public MapLabelCollection getMapLabels() {
        return mapLabels;
    }

    public boolean isActive() {
        return active;
    }


    public String getDefaultMapTemplateId() {
        return defaultMapTemplateId;
    }

    // region Overrides

    @Override
    public String toString() {
        String result = "Active Venue\n";
        result += "========\n";
        result += "map id = " + getMapId() + '\n';
        result += "coordinates = " + getCoordinates() + '\n';
        // Throws if buildings, destinations, amenities or pathTypes were not loaded.
        result += "building count = " + getBuildings().getCount() + '\n';
        result += "destination count = " + getDestinations().getCount() + '\n';
        result += "amenity count = " + getAmenities().getCount() + '\n';
        result += "pathType count = " + getPathTypes().getCount() + '\n';
        return result;
    }

    //endregion

    public void loadMapCollection(MapCollection mapCollection) {
        // Replaces the map collection without resetting the cached pathfinding grid.
        maps = mapCollection;
    }

    public void setDefaultMapTemplate(JStyleConfig defaultMapTemplate) {
        this.defaultMapTemplate = defaultMapTemplate;
    }

    public JStyleConfig getDefaultMapTemplate() {
        return defaultMapTemplate;
    }
}
