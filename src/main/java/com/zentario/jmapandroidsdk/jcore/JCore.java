/*
 * Client for the JACS server: each fetch method builds a URL with JacsApi from hostUrl, customerId
 * and coreOptions, downloads it through HttpClient, parses the JSON with Gson and reports to a
 * caller-supplied callback. Results are kept on the instance, so venueCollection,
 * localeCollection, mapProfileCollection and activeVenue hold what the latest successful call
 * stored. Venues are populated in stages: the venue JSON first, then a second request for one
 * building's floors, after which floor maps and waypoints are linked into the venue. The
 * constructor sets up the shared OAuth client and memory manager.
 */
package com.zentario.jmapandroidsdk.jcore;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.zentario.jmapandroidsdk.collections.LocaleCollection;
import com.zentario.jmapandroidsdk.collections.MapCollection;
import com.zentario.jmapandroidsdk.collections.MapProfileCollection;
import com.zentario.jmapandroidsdk.collections.VenueCollection;
import com.zentario.jmapandroidsdk.components.ActiveVenue;
import com.zentario.jmapandroidsdk.components.Amenity;
import com.zentario.jmapandroidsdk.components.Building;
import com.zentario.jmapandroidsdk.components.Destination;
import com.zentario.jmapandroidsdk.components.Floor;
import com.zentario.jmapandroidsdk.components.Location;
import com.zentario.jmapandroidsdk.components.Map;
import com.zentario.jmapandroidsdk.components.PathType;
import com.zentario.jmapandroidsdk.components.Venue;
import com.zentario.jmapandroidsdk.components.Waypoint;
import com.zentario.jmapandroidsdk.http.HttpClient;
import com.zentario.jmapandroidsdk.http.JacsApi;
import com.zentario.jmapandroidsdk.main.InternalStorage;
import com.zentario.jmapandroidsdk.oauth.JAuth;
import com.zentario.jmapandroidsdk.oauth.OAuth2ClientManager;
import com.zentario.jmapandroidsdk.rendering_engine.MapView;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.MapDrawable;
import com.zentario.jmapandroidsdk.styles.JStyleConfig;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class JCore implements Serializable {

    /**
     * These three keys are what Gson fills when a customer response is parsed into a throwaway
     * JCore, as getVenues and getMapProfiles do; on a live instance the fetch methods overwrite
     * them.
     */
    @SerializedName("venues")
    private VenueCollection venueCollection;
    @SerializedName("locales")
    private LocaleCollection localeCollection;
    @SerializedName("mapProfiles")
    private MapProfileCollection mapProfileCollection;

    /**
     * Needed for the InternalStorage cache files and for every HttpClient download.
     */
    private Context context;

    private ActiveVenue activeVenue;

    private int customerId;
    private String hostUrl;

    private boolean isGeoJsonEnabled;

    /**
     * Held by reference, not copied, so changes the caller makes to these options after
     * construction affect every later request URL and the cache-refresh flag.
     */
    private JCoreOptions coreOptions;

    /**
     * Delegates with default options: cache refresh on, empty locale and profile name, GeoJSON
     * off.
     */
    public JCore(final JAuth jAuth, final Context context, final int customerId, final String hostUrl) {
        this(jAuth, context, customerId, hostUrl, new JCoreOptions());
    }

    /**
     * Fields are assigned before the singletons are set up; both managers are process-wide, so
     * each JCore constructed repeats their initialisation, and the OAuth authentication URL is
     * derived from this hostUrl.
     */
    public JCore(final JAuth jAuth, final Context context, final int customerId, final String hostUrl, final JCoreOptions coreOptions) {
        this.context = context;
        this.customerId = customerId;
        this.hostUrl = hostUrl;
        this.coreOptions = coreOptions;

        // Initialize the memory manager to help us figure out image resource usage
        JMemoryManager.getInstance().initialize(context);
        OAuth2ClientManager.getInstance().init(
                jAuth.getClientId(),
                jAuth.getClientSecret(),
                JacsApi.getAuthenticationUrl(hostUrl)
        );
    }

    /**
     * Returns whatever InternalStorage reports for that venue's cached files, or false when the
     * deletion throws IOException, whose stack trace is printed rather than rethrown.
     */
    public boolean clearCacheByVenueId(int venueId) {
        try {
            return InternalStorage.deleteFileByVenueId(context, venueId);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same contract as clearCacheByVenueId, applied to every cached file.
     */
    public boolean clearAllCache() {
        try {
            return InternalStorage.deleteAllFiles(context);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null callback is logged and the call dropped, since there is nowhere to report the error;
     * the venue, locale and map-profile methods all share this guard.
     */
    public void getVenues(final OnVenueCollectionReadyCallback callback) {
        if (callback == null) {
            Log.e("JMap Error", "Callback cannot be null. Please pass a valid callback object and try again.");
            return;
        }

        final String url = JacsApi.getCustomerInitializationFullCallUrl(hostUrl, customerId, coreOptions);

        getRequest(url, new HttpClient.DownloadCallbacks() {
            @Override
            public void onSuccess(String result) {
                // Deserialize JCore object.
                final JCore temp = new GsonBuilder().serializeNulls().create().fromJson(result, JCore.class);
                // Replaces the cached collection wholesale on every success.
                venueCollection = temp.getVenueCollection();

                callback.onSuccess(venueCollection);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    public void getVenuesWithExternalIds(final String[] externalIds, final OnVenueCollectionReadyCallback callback) {
        if (callback == null) {
            Log.e("JMap Error", "Callback cannot be null. Please pass a valid callback object and try again.");
            return;
        }

        // Unlike getVenues, this download goes through downloadUrl, so JacsApi.getRequest does not
        // rewrite the URL; options reach the request only through this URL builder.
        final String url = JacsApi.getVenuesWithExternalIdsFullCallUrl(hostUrl, customerId, externalIds, coreOptions);

        downloadUrl(url, new HttpClient.DownloadCallbacks() {
            @Override
            public void onSuccess(String result) {
                // Deserialize JCore object.
                final JCore temp = new GsonBuilder().serializeNulls().create().fromJson(result, JCore.class);
                venueCollection = temp.getVenueCollection();

                callback.onSuccess(venueCollection);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * This method will look for the target active venue in the customer, and attach it to the target venueID
     */
    public void populateVenue(final Venue targetActiveVenue, final OnVenueReadyCallback callback) {
        if (callback == null) {
            Log.e("JMap Error", "Callback cannot be null. Please pass a valid callback object and try again.");
            return;
        }

        // A null venue is reported through the callback; only its id is used, so the venue is
        // downloaded again and any building or floor data already on it is ignored.
        if (targetActiveVenue == null) {
            callback.onError("Invalid active venue passed.");
            return;
        }

        populateVenueByVenueId(targetActiveVenue.getId(), callback);
    }

    public void populateVenueByVenueId(final int venueId, final OnVenueReadyCallback callback) {
        if (callback == null) {
            Log.e("JMap Error", "Callback cannot be null. Please pass a valid callback object and try again.");
            return;
        }

        // This URL builder takes no coreOptions; they reach the request only through the
        // JacsApi.getRequest pass inside getRequest.
        final String url = JacsApi.getVenueFullCallUrl(hostUrl, customerId, venueId);

        getRequest(url, new HttpClient.DownloadCallbacks() {
            @Override
            public void onSuccess(String result) {
                // Prepare serializer and serialize the response
                final Gson gson = new GsonBuilder().serializeNulls().create();
                // Stored on the instance before the null check, so a response Gson parses to null
                // also clears the previously cached venue.
                activeVenue = gson.fromJson(result, ActiveVenue.class);

                if (activeVenue == null) {
                    callback.onError("Error deserializing active venue.");
                    return;
                }

                // Set static fields for map view and others
                MapView.labelType = activeVenue.getLabelType();
                // MapView and MapDrawable read label type and clustering from static fields, so
                // each populate call changes them for every instance in the process, not just for
                // this venue.
                MapDrawable.labelType = activeVenue.getLabelType();

                MapView.isClustering = activeVenue.isClustering();
                MapDrawable.isClustering = activeVenue.isClustering();

                // The default style template is fetched by a separate request that is not awaited,
                // so whether it is attached before the caller's onSuccess runs depends on how
                // HttpClient delivers results. A failed template request is only logged and never
                // fails the venue.
                if (activeVenue.getDefaultMapTemplateId() != null) {

                    getMapTemplateFromId(activeVenue.getDefaultMapTemplateId(), new OnMapTemplateReadyCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // If we succeed fetching the map template we save it to the venue.
                            JStyleConfig defaultTemplate = new Gson().fromJson(response, JStyleConfig.class);

                            // A body Gson parses to null is only logged; the venue is still
                            // delivered by the code below without a template.
                            if (defaultTemplate == null) {
                                Log.e("JMap Error", "Invalid JSON syntax or format, please fix and try again.");
                                return;
                            }
                            activeVenue.setDefaultMapTemplate(defaultTemplate);
                        }

                        @Override
                        public void onError(String error) {
                            Log.e("Getting template", error);
                        }
                    });
                }

                // Success needs at least one building, but floors are not loaded yet; that takes
                // populateBuildingInVenue or one of the populateVenueWith methods.
                if (activeVenue.getBuildings().getCount() > 0) {
                    callback.onSuccess(activeVenue);
                } else {
                    callback.onError("No buildings to populate.");
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * This method will only populate the default building of the venue
     */
    public void populateVenueWithDefaultBuilding(final int targetVenueId, final OnVenueReadyCallback callback) {
        if (callback == null) {
            Log.e("JMap Error", "Callback cannot be null. Please pass a valid callback object and try again.");
            return;
        }

        // Reuses populateVenueByVenueId, so activeVenue and the static label and clustering fields
        // are set exactly as there, then chains a second request for the default building's
        // floors.
        populateVenueByVenueId(targetVenueId, new JCore.OnVenueReadyCallback() {
            @Override
            public void onSuccess(ActiveVenue venue) {
                if (venue == null) {
                    return;
                }

                if (venue.getBuildings() != null && venue.getBuildings().getCount() > 0) {
                    // getDefault picks the building; its floors are filled in place by loadFloors
                    // below, so the venue passed back holds them.
                    final Building building = venue.getBuildings().getDefault();

                    String url = JacsApi.getBuildingInitializationFullCallUrl(
                            hostUrl,
                            customerId,
                            venue.getId(),
                            building.getId(),
                            coreOptions);

                    // Second request: the building initialization endpoint returns this building
                    // together with its floors.
                    getRequest(url, new HttpClient.DownloadCallbacks() {
                        @Override
                        public void onSuccess(String result) {
                            final Gson gson = new GsonBuilder().serializeNulls().create();
                            Building tempBuilding = gson.fromJson(result, Building.class);

                            if (tempBuilding == null) {
                                callback.onError("Error parsing building id:" + building.getId());
                                return;
                            }

                            // Order matters: floors must be loaded before attachBuildingMaps reads
                            // their maps, and attachWaypoints resolves waypoints through the
                            // venue's maps, which attachBuildingMaps loads from these floors.
                            building.loadFloors(tempBuilding);

                            attachBuildingMaps(venue, building);
                            attachWaypoints(venue);

                            // Success is judged on this building alone: it must have at least one
                            // floor after loading.
                            if (venue.getBuildings().getById(building.getId()).getFloors().getCount() > 0) {
                                callback.onSuccess(venue);
                            } else {
                                callback.onError("No floors to populate or building has not been populated yet.");
                            }
                        }

                        @Override
                        public void onError(String error) {
                            callback.onError(error);
                        }
                    });
                } else {
                    callback.onError("No buildings to populate.");
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * This method will look for the target building inside the venue, if it finds it, it will populate its floors.
     * It will then return the venue object.
     */
    public void populateVenueWithBuilding(final int targetVenueId, final int targetBuildingId, final OnVenueReadyCallback callback) {
        if (callback == null) {
            Log.e("JMap Error", "Callback cannot be null. Please pass a valid callback object and try again.");
            return;
        }

        // 1. Check if venue exist
        final String url = JacsApi.getVenueFullCallUrl(hostUrl, customerId, targetVenueId);

        getRequest(url, new HttpClient.DownloadCallbacks() {
            @Override
            public void onSuccess(String result) {
                final Gson gson = new GsonBuilder().serializeNulls().create();
                // Parsed into a local venue, not activeVenue: this path leaves the instance field
                // and the MapView and MapDrawable statics untouched, and neither fetches the
                // default template nor attaches waypoints.
                final ActiveVenue tempAv = gson.fromJson(result, ActiveVenue.class);

                if (tempAv == null) {
                    callback.onError("Error deserializing active venue.");
                    return;
                }

                if (tempAv.getBuildings().getCount() > 0) {
                    // The null check below covers an id not present in this venue, so no building
                    // request is made for it.
                    final Building targetBuilding = tempAv.getBuildings().getById(targetBuildingId);

                    if (targetBuilding == null) {
                        callback.onError("Building ID does not exist. Please try again with a different ID.");
                        return;
                    }

                    // 2. Grab building object which contains the floors ie use new call and return the object instead of populate
                    String url = JacsApi.getBuildingInitializationFullCallUrl(
                            hostUrl,
                            customerId,
                            tempAv.getId(),
                            targetBuilding.getId(),
                            coreOptions);

                    getRequest(url, new HttpClient.DownloadCallbacks() {
                        @Override
                        public void onSuccess(String result) {
                            final Gson gson = new GsonBuilder().serializeNulls().create();
                            Building tempBuilding = gson.fromJson(result, Building.class);

                            if (tempBuilding == null) {
                                callback.onError("Error parsing building id:" + targetBuilding.getId());
                                return;
                            }

                            // 2.5 populate the building and the buildings are populated so we can return the object
                            targetBuilding.loadFloors(tempBuilding);

                            // Same map gathering as attachBuildingMaps, written inline: floors
                            // without a map are skipped, so a building of three floors with one
                            // unmapped yields a two-map collection.
                            ArrayList<Map> tempMapArray = new ArrayList<>();

                            for (Floor floor : targetBuilding.getFloors().getAll()) {
                                if (floor.getMap() != null) {
                                    tempMapArray.add(floor.getMap());
                                }
                            }

                            final Map[] mapsToLoad = tempMapArray.toArray(new Map[tempMapArray.size()]);
                            tempAv.loadMapCollection(new MapCollection(mapsToLoad));

                            if (tempAv.getBuildings().getAllFloors().length > 0) {
                                callback.onSuccess(tempAv);
                            } else {
                                callback.onError("No floors to populate or building has not been populated yet.");
                            }
                        }

                        @Override
                        public void onError(String error) {
                            callback.onError(error);
                        }
                    });
                } else {
                    callback.onError("No buildings to populate.");
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Loads floors into a building the caller already holds and mutates both it and
     * venueToPopulate in place; the callback receives the venue, not the building.
     */
    public void populateBuildingInVenue(final ActiveVenue venueToPopulate, final Building targetBuilding, final OnBuildingReadyCallback callback) {
        if (callback == null) {
            Log.e("JMap Error", "Callback cannot be null. Please pass a valid callback object and try again.");
            return;
        }

        if (venueToPopulate == null) {
            callback.onError("Invalid active venue passed.");
            return;
        }

        if (targetBuilding == null) {
            callback.onError("Building ID does not exist. Please try again with a different ID.");
            return;
        }

        // 2. Grab building object which contains the floors ie use new call and return the object instead of populate
        String url = JacsApi.getBuildingInitializationFullCallUrl(
                hostUrl,
                customerId,
                venueToPopulate.getId(),
                targetBuilding.getId(),
                coreOptions
        );

        getRequest(url, new HttpClient.DownloadCallbacks() {
            @Override
            public void onSuccess(String result) {
                final Gson gson = new GsonBuilder().serializeNulls().create();

                // Runtime failures while parsing or attaching, such as the JsonSyntaxException
                // Gson throws on malformed JSON, become an onError message instead of escaping
                // into HttpClient.
                try {
                    Building tempBuilding = gson.fromJson(result, Building.class);

                    if (tempBuilding == null) {
                        callback.onError("Error parsing building id:" + targetBuilding.getId());
                        return;
                    }

                    // Only ever switches the instance flag on; once options with GeoJSON enabled
                    // have populated a building, the flag stays true on this JCore until
                    // setIsGeoJsonEnabled(false) is called.
                    if (coreOptions.isGeoJson()) {
                        setIsGeoJsonEnabled(true);
                    }

                    // 2.5 populate the building and the buildings are populated so we can return the object
                    targetBuilding.loadFloors(tempBuilding);

                    attachBuildingMaps(venueToPopulate, targetBuilding);
                    attachWaypoints(venueToPopulate);

                    if (venueToPopulate.getBuildings().getAllFloors().length > 0) {
                        callback.onSuccess(venueToPopulate);
                    } else {
                        callback.onError("No floors to populate or building has not been populated yet.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError("Error populating building id:" + targetBuilding.getId());
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    public void getLocales(final OnLocalesReadyCallback callback) {
        if (callback == null) {
            Log.e("JMap Error", "Callback cannot be null. Please pass a valid callback object and try again.");
            return;
        }

        String url = JacsApi.getLocalesFullCallUrl(
                hostUrl,
                customerId,
                coreOptions
        );

        getRequest(url, new HttpClient.DownloadCallbacks() {
            @Override
            public void onSuccess(String result) {
                final Gson gson = new GsonBuilder().serializeNulls().create();

                // The whole response body is the LocaleCollection; a body Gson parses to null is
                // cached and passed to onSuccess as is.
                localeCollection = gson.fromJson(result, LocaleCollection.class);

                callback.onSuccess(localeCollection);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * mapProfileCollection is replaced on every success by the map profiles of the customer
     * object, the one getVenues reads its venues from.
     */
    public void getMapProfiles(final OnMapProfilesReadyCallback callback) {
        if (callback == null) {
            Log.e("JMap Error", "Callback cannot be null. Please pass a valid callback object and try again.");
            return;
        }

        String url = JacsApi.getCustomerInitializationFullCallUrl(
                hostUrl,
                customerId,
                coreOptions
        );

        getRequest(url, new HttpClient.DownloadCallbacks() {
            @Override
            public void onSuccess(String result) {
                final Gson gson = new GsonBuilder().serializeNulls().create();

                // Same temporary-JCore parse as getVenues; venues in this payload are not stored
                // by this call.
                mapProfileCollection = gson.fromJson(result, JCore.class).getMapProfileCollection();

                callback.onSuccess(mapProfileCollection);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * For each destination, path type and amenity of the venue, resolves every waypoint id of its
     * locations against the map that location names and loads the found waypoints onto the item.
     * Ids whose map is absent from the venue's maps, or missing on that map, are skipped silently;
     * order follows locations, then ids, and repeats are kept. Example: locations {map 5: ids 1,
     * 2} and {map 9: id 3} with only map 5 loaded give waypoints 1 and 2.
     */
    private void attachWaypoints(final ActiveVenue targetVenue) {
        // Load destination waypoints
        for (Destination destination : targetVenue.getDestinations().getAll()) {
            ArrayList<Waypoint> tempWaypoints = new ArrayList<>();

            for (Location destinationLocation : destination.getLocations()) {
                final Integer[] locationIds = destinationLocation.getWaypointIds();

                for (int locationId : locationIds) {
                    // The lookup depends only on the location, so it returns the same map for
                    // every id in this inner loop.
                    final Map targetMapToAssignDestinations = targetVenue.getMaps().getById(destinationLocation.getMapId());

                    if (targetMapToAssignDestinations != null) {
                        Waypoint tempWaypoint = targetMapToAssignDestinations.getWaypoints().getById(locationId);

                        if (tempWaypoint != null) {
                            tempWaypoints.add(tempWaypoint);
                        }
                    }
                }
            }

            destination.loadWaypoints(tempWaypoints.toArray(new Waypoint[tempWaypoints.size()]));
        }

        // Load pathtype waypoints
        for (PathType pathType : targetVenue.getPathTypes().getAll()) {
            ArrayList<Waypoint> tempWaypoints = new ArrayList<>();

            for (Location pathTypeLocation : pathType.getLocations()) {
                final Integer[] locationIds = pathTypeLocation.getWaypointIds();

                for (int locationId : locationIds) {
                    final Map targetMapToAssignPathTypes = targetVenue.getMaps().getById(pathTypeLocation.getMapId());

                    if (targetMapToAssignPathTypes != null) {
                        Waypoint tempWaypoint = targetMapToAssignPathTypes.getWaypoints().getById(locationId);

                        if (tempWaypoint != null) {
                            tempWaypoints.add(tempWaypoint);
                        }
                    }
                }
            }

            pathType.loadWaypoints(tempWaypoints.toArray(new Waypoint[tempWaypoints.size()]));
        }

        // Load amenity waypoints
        for (Amenity amenity : targetVenue.getAmenities().getAll()) {
            ArrayList<Waypoint> tempWaypoints = new ArrayList<>();

            for (Location amenityLocation : amenity.getLocations()) {
                final Integer[] locationIds = amenityLocation.getWaypointIds();

                for (int locationId : locationIds) {
                    final Map targetMapToAssignAmenities = targetVenue.getMaps().getById(amenityLocation.getMapId());

                    if (targetMapToAssignAmenities != null) {
                        Waypoint tempWaypoint = targetMapToAssignAmenities.getWaypoints().getById(locationId);

                        if (tempWaypoint != null) {
                            tempWaypoints.add(tempWaypoint);
                        }
                    }
                }
            }

            amenity.loadWaypoints(tempWaypoints.toArray(new Waypoint[tempWaypoints.size()]));
        }
    }

    /**
     * Collects the maps of the building's floors, skipping floors without one, and passes the
     * venue a new MapCollection holding only this building's maps.
     */
    private void attachBuildingMaps(final ActiveVenue targetVenue, final Building targetBuilding) {
        ArrayList<Map> tempMapArray = new ArrayList<>();

        for (Floor floor : targetBuilding.getFloors().getAll()) {
            if (floor.getMap() != null) {
                tempMapArray.add(floor.getMap());
            }
        }

        final Map[] mapsToLoad = tempMapArray.toArray(new Map[tempMapArray.size()]);
        targetVenue.loadMapCollection(new MapCollection(mapsToLoad));
    }

    /**
     * Used by most fetch methods: JacsApi.getRequest rewrites the URL with coreOptions, and
     * shouldRefreshCache is read at call time, so the current option value applies.
     */
    public void getRequest(String url, HttpClient.DownloadCallbacks callbacks) {
        String modifiedUrl = JacsApi.getRequest(url, coreOptions);
        HttpClient.downloadUrl(context, modifiedUrl, callbacks, coreOptions.shouldRefreshCache());
    }

    /**
     * Downloads the URL exactly as given; only the cache-refresh flag is taken from coreOptions.
     * Used by the directions request below.
     */
    public void getRequestWithoutOptions(String url, HttpClient.DownloadCallbacks callbacks) {
        HttpClient.downloadUrl(context, url, callbacks, coreOptions.shouldRefreshCache());
    }

    /**
     * Same behaviour as getRequestWithoutOptions; used by getVenuesWithExternalIds.
     */
    private void downloadUrl(String type, HttpClient.DownloadCallbacks callbacks) {
        HttpClient.downloadUrl(context, type, callbacks, coreOptions.shouldRefreshCache());
    }

    /**
     * Delivers the template's raw JSON string; parsing is left to the caller, as
     * populateVenueByVenueId does into JStyleConfig.
     */
    public void getMapTemplateFromId(String mapTemplateId, final OnMapTemplateReadyCallback callback) {
        final String type = JacsApi.getMapTemplatesFullCallUrl(hostUrl, customerId, mapTemplateId);

        getRequest(type, new HttpClient.DownloadCallbacks() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * pointA and pointB go unchanged to the JacsApi URL builder, and the raw response text reaches
     * the callback unparsed.
     */
    public void getGoogleMapDirections(final Double[] pointA, final Double[] pointB, String mode, final OnGoogleMapDirectionsReadyCallback callback) {
        final String type = JacsApi.getGoogleMapDirectionsUrl(pointA, pointB, mode);

        getRequestWithoutOptions(type, new HttpClient.DownloadCallbacks() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Switched on by populateBuildingInVenue when coreOptions has GeoJSON enabled; callers may
     * also set it directly.
     */
    public void setIsGeoJsonEnabled(boolean state) {
        isGeoJsonEnabled = state;
    }

    public boolean getIsGeoJsonEnabled() {
        return isGeoJsonEnabled;
    }

    public VenueCollection getVenueCollection() {
        return venueCollection;
    }

    public MapProfileCollection getMapProfileCollection() {
        return mapProfileCollection;
    }

    public LocaleCollection getLocaleCollection() {
        return localeCollection;
    }

    public int getCustomerId() {
        return customerId;
    }

    public static String getSDKVersion() {
        return "5.9.2";
    }

    public static String getServerVersion() {
        return "4.12";
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public JCoreOptions getCoreOptions() {
        return coreOptions;
    }

    //region CALLBACKS
    public interface OnGoogleMapDirectionsReadyCallback {
        void onSuccess(final String directions);

        void onError(final String error);
    }

    public interface OnMapTemplateReadyCallback {
        void onSuccess(final String template);

        void onError(final String error);
    }

    public interface OnMapProfilesReadyCallback {
        void onSuccess(final MapProfileCollection mapProfiles);

        void onError(final String error);
    }

    public interface OnLocalesReadyCallback {
        void onSuccess(final LocaleCollection locales);

        void onError(final String error);
    }

    public interface OnVenueCollectionReadyCallback {
        void onSuccess(final VenueCollection v);

        void onError(final String error);
    }

    /**
     * Used by every venue-populating method; onError receives either HttpClient's error text or
     * one of the fixed messages written in this class.
     */
    public interface OnVenueReadyCallback {
        void onSuccess(final ActiveVenue activeVenue);

        void onError(final String error);
    }

    /**
     * onSuccess passes the whole venue the building was loaded into, not the building itself.
     */
    public interface OnBuildingReadyCallback {
        void onSuccess(final ActiveVenue venue);

        void onError(final String error);
    }

    //endregion
}
