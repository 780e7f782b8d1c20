package com.zentario.jmapandroidsdk.jmap;

import com.zentario.jmapandroidsdk.jcontroller.DrawableOptions;
import com.zentario.jmapandroidsdk.jcore.JCoreOptions;
import com.zentario.jmapandroidsdk.oauth.JAuth;
import com.zentario.jmapandroidsdk.rendering_engine.MapViewOptions;
import com.zentario.jmapandroidsdk.rendering_engine.Stage;
import com.zentario.jmapandroidsdk.styles.JStyle;

/**
 * Mutable holder whose package-private fields JMap reads directly. Some fields are read at init,
 * others only later inside async callbacks.
 */
public class JMapOptions {

    // JAuth object.
    JAuth auth;
    // ID that correlates with a client (client you represent).
    String clientId;
    // ID that correlates with an account (account that your client uses).
    int accountId;

    // Stage that correlates with UI elements.
    Stage stage;
    // ID that correlates with a venue (venue you want to fetch from server).
    Integer venueId;
    // ID that correlates with a building (building you want to parse).
    Integer buildingId;
    // MapViewOptions to apply to your mapView
    MapViewOptions mapViewOptions;
    // Boolean of whether or not all maps should be parsed at startup.
    boolean parseAllMaps;
    // Boolean of whether or not the default map resource should be shown, post parsing.
    boolean showDefaultMap;
    // ID that correlates with a map (map you want to show, after parsing).
    Integer mapId;
    // Max scale to apply when showing map.
    Float maxScale;
    // Min scale to apply when showing map.
    Float minScale;
    // Layers that should be hidden
    String[] hiddenLayers;
    // Boolean of whether or not to show all amenities post map show.
    boolean showAllAmenities;
    // Boolean of whether or not to show all path types post map show.
    boolean showAllPathTypes;
    // Boolean of whether or not to show all image map labels post map show.
    boolean showAllImageMapLabels;
    // Boolean of whether or not to show all text map labels post map show.
    boolean showAllTextMapLabels;

    // Boolean of whether or not to apply the displayModeFont post map show.
    boolean applyDisplayMode;
    // The JStyle to apply to all units on the map post map show (when applyDisplayMode is true).
    JStyle displayModeFont;

    // Map label font style
    JStyle mapLabelFont;

    // The resourceId of the JSON config to apply.
    Integer jsonStyleResId;

    // Boolean of whether pan gestures should be enabled at startup time.
    boolean enablePanGestures;
    // Boolean of whether scale gestures should be enabled at startup time.
    boolean enableScaleGestures;
    // Boolean of whether rotate gestures should be enabled at startup time.
    boolean enableRotationGestures;

    // DrawableOptions for all amenities
    DrawableOptions amenityOptions;
    // DrawableOptions for all path types
    DrawableOptions pathTypeOptions;
    // DrawableOptions for all image map labels
    DrawableOptions imageMapLabelOptions;
    // DrawableOptions for all text map labels
    DrawableOptions textMapLabelOptions;

    // Boolean of whether or not to clear the cache during init.
    boolean clearCacheData;

    // UserLocationOptions
    UserLocationOptions userLocationOptions;

    // JCoreOptions
    JCoreOptions coreOptions;

    /**
     * JMapOptions constructor that sets defaults of all values.
     *
     * @param auth       JAuth object for authentication.
     * @param accountId  ID that correlates with an account (account that your client uses).
     * @param venueId    ID that correlates with a venue (venue you want to fetch from server).
     * @param clientId   ID that correlates with a client (client you represent).
     * @param stage      Stage that correlates with UI elements.
     */
    public JMapOptions(JAuth auth, int accountId, int venueId, String clientId, Stage stage) {
        // ** REQUIRED **
        this.auth = auth;
        // ID that correlates with the client.
        this.clientId = clientId;
        // ID that correlates with the account.
        this.accountId = accountId;

        // ** REQUIRED **
        // ID that correlates with the venue.
        this.venueId = venueId;
        // The stage that correlates with your UI elements.
        this.stage = stage;

        // ** OPTIONAL **
        // ID that correlates with the  building inside of your venue.
        this.buildingId = null;
        // MapViewOptions to apply when showing the map, none by default.
        this.mapViewOptions = null;
        // Deserialize all maps from the buildings after loading the active venue.
        this.parseAllMaps = false;
        // Show the default map after setup.
        this.showDefaultMap = true;
        // ID that correlates with a map (map you want to show, after parsing).
        this.mapId = null;
        // Maximum scale of the map.
        this.maxScale = null;
        // Minimum scale of the map.
        this.minScale = null;
        // Layers to hide at startup time.
        this.hiddenLayers = new String[0];
        // Default boolean for showing all amenities at startup time.
        this.showAllAmenities = false;
        // Default boolean for showing all path types at startup time.
        this.showAllPathTypes = false;
        // Default boolean for showing all image map labels at startup time.
        this.showAllImageMapLabels = false;
        // Default boolean for showing all text map labels at startup time.
        this.showAllTextMapLabels = false;
        // Default boolean for applying a display mode at startup time.
        this.applyDisplayMode = false;
        // The displayModeFont to apply at startup time (must be applyDisplayMode is true)
        this.displayModeFont = null;
        // Default map label font settings
        this.mapLabelFont = null;
        // Default json style config is none.
        this.jsonStyleResId = null;
        // Pan gestures are enabled by default.
        this.enablePanGestures = true;
        // Scale gestures are enabled by default.
        this.enableScaleGestures = true;
        // Rotation gestures are enabled by default.
        this.enableRotationGestures = true;

        // DrawableOptions for all amenities
        this.amenityOptions = null;
        // DrawableOptions for all path types
        this.pathTypeOptions = null;
        // DrawableOptions for all image map labels
        this.imageMapLabelOptions = null;
        // DrawableOptions for all text map labels
        this.textMapLabelOptions = null;

        // Boolean of whether or not to clear the cache at init time.
        this.clearCacheData = false;

        // UserLocationOptions set to null by default (UserLocation instance will not be created.)
        this.userLocationOptions = null;

        // JCoreOptions
        this.coreOptions = null;
    }

    /**
     * JMapOptions constructor that sets the minimum defaults of values.
     *
     * @param auth       JAuth object for authentication.
     * @param accountId  ID that correlates with an account (account that your client uses).
     * @param venueId    ID that correlates with a venue (venue you want to fetch from server).
     * @param clientId   ID that correlates with a client (client you represent).
     */
    public JMapOptions(JAuth auth, int accountId, int venueId, String clientId) {
        // No stage: JMap completes setup but never shows a map. A stage can still be supplied with
        // setStage before init.
        this(auth, accountId, venueId, clientId, null);
    }

    /**
     * JCoreOptions object that allows you to configure in the core layer.
     * @param coreOptions The options passed to JCore.
     */
    public void setCoreOptions(JCoreOptions coreOptions) {
        // Null is allowed; JMap then substitutes a default JCoreOptions.
        this.coreOptions = coreOptions;
    }

    /**
     * Set stage after instantiation.
     *
     * @param stage The stage that correlates with your UI elements.
     */
    public void setStage(Stage stage) {
        // Read once when the controller is built and again when deciding whether to show a map.
        this.stage = stage;
    }

    /**
     * Set venue ID after instantiation.
     *
     * @param venueId The ID of the venue to fetch from the API.
     */
    public void setVenueId(int venueId) {
        // Boxed into the Integer field, so venueId is never null once this object exists.
        this.venueId = venueId;
    }

    /**
     * Set building ID of the building to parse after instantiation.
     *
     * @param buildingId The ID of the building to parse.
     */
    public void setBuildingId(int buildingId) {
        // There is no way back to null. Once set, the venue's default building is no longer used.
        this.buildingId = buildingId;
    }

    /**
     * Set MapViewOptions to apply when showing the map.
     */
    public void setMapViewOptions(MapViewOptions mapViewOptions) {
        // Passed to showMap as is, including null.
        this.mapViewOptions = mapViewOptions;
    }

    /**
     * Set boolean of whether or not all maps should be parsed on startup.
     */
    public void shouldParseAllMaps(boolean parseAllMaps) {
        // When true, the map is shown only after all maps have been parsed.
        this.parseAllMaps = parseAllMaps;
    }

    /**
     * Set boolean of whether or not maps should be shown at startup time.
     */
    public void shouldShowDefaultMap(boolean showDefaultMap) {
        // Ignored while mapId is set. If false with no mapId, ready fires right after controller
        // setup and no map is shown.
        this.showDefaultMap = showDefaultMap;
    }

    /**
     * Set which map to show at startup.
     */
    public void shouldShowMapWithId(int mapId) {
        // Overrides showDefaultMap. This map is shown whenever a stage is present.
        this.mapId = mapId;
    }

    /**
     * Set max scale.
     */
    public void setMaxScale(float maxScale) {
        // Boxed into the Float field; once set, JMap always calls setMaxScale with it.
        this.maxScale = maxScale;
    }

    /**
     * Set layers to hide at startup.
     */
    public void setHiddenLayers(String[] hiddenLayers) {
        // Must not be null: JMap loops over this array without a null check.
        this.hiddenLayers = hiddenLayers;
    }

    /**
     * Set boolean of whether or not we should show all amenities at startup.
     */
    public void shouldShowAllAmenities(boolean showAllAmenities) {
        // When true and amenityOptions is null, a default DrawableOptions is used.
        this.showAllAmenities = showAllAmenities;
    }

    /**
     * Set boolean of whether or not we should show all path types at startup.
     */
    public void shouldShowAllPathTypes(boolean showAllPathTypes) {
        this.showAllPathTypes = showAllPathTypes;
    }

    /**
     * Set boolean of whether or not we should show all image map labels at startup.
     */
    public void shouldShowAllImageMapLabels(boolean showAllImageMapLabels) {
        this.showAllImageMapLabels = showAllImageMapLabels;
    }

    /**
     * Set boolean of whether or not we should show all text map labels at startup.
     */
    public void shouldShowAllTextMapLabels(boolean showAllTextMapLabels) {
        this.showAllTextMapLabels = showAllTextMapLabels;
    }

    /**
     * Set boolean of whether or not we should apply a display mode on the map.
     */
    public void shouldApplyDisplayMode(boolean applyDisplayMode) {
        // Takes effect with whatever displayModeFont holds, which may be null.
        this.applyDisplayMode = applyDisplayMode;
    }

    /**
     * Set the displayModeFont when applyDisplayMode is used.
     */
    public void setDisplayModeFont(JStyle displayModeFont) {
        // Only used when applyDisplayMode is true.
        this.displayModeFont = displayModeFont;
    }

    /**
     * Map label font configuration
     */
    public void setMapLabelFont(JStyle mapLabelFont) {
        this.mapLabelFont = mapLabelFont;
    }

    /**
     * Set the JSON json style configuration.
     * @param jsonStyleResId The id of the json style configuration.
     */
    public void setJsonStyleResId(int jsonStyleResId) {
        // Applied right after the controller is created, before any show-all or display-mode step.
        this.jsonStyleResId = jsonStyleResId;
    }

    /**
     * Setting pan gesture boolean flag.
     * @param enablePanGestures true = enabled, false = disabled
     */
    public void shouldEnablePanGestures(boolean enablePanGestures) {
        // false makes JMap call disablePanGestures. true makes no call and keeps the controller
        // default.
        this.enablePanGestures = enablePanGestures;
    }

    /**
     * Setting scale gesture boolean flag.
     * @param enableScaleGestures true = enabled, false = disabled
     */
    public void shouldEnableScaleGestures(boolean enableScaleGestures) {
        this.enableScaleGestures = enableScaleGestures;
    }

    /**
     * Set rotation gesture boolean flag.
     * @param enableRotationGestures true = enabled, false = disabled
     */
    public void shouldEnableRotationGestures(boolean enableRotationGestures) {
        this.enableRotationGestures = enableRotationGestures;
    }

    /**
     * Set options to instantiate UserLocation at startup time.
     * @param userLocationOptions The options for the UserLocation, or null for none.
     */
    public void setUserLocationOptions(UserLocationOptions userLocationOptions) {
        // Null means no UserLocation is created. The values are read only if a map is actually
        // shown.
        this.userLocationOptions = userLocationOptions;
    }

    /**
     * Set amenityOptions for all amenities.
     */
    public void setAmenityOptions(DrawableOptions amenityOptions) {
        this.amenityOptions = amenityOptions;
    }

    /**
     * Set pathTypeOptions for all path types.
     */
    public void setPathTypeOptions(DrawableOptions pathTypeOptions) {
        this.pathTypeOptions = pathTypeOptions;
    }

    /**
     * Set imageMapLabelOptions for all image map labels.
     */
    public void setImageMapLabelOptions(DrawableOptions imageMapLabelOptions) {
        this.imageMapLabelOptions = imageMapLabelOptions;
    }

    /**
     * Set textMapLabelOptions for all text map labels.
     */
    public void setTextMapLabelOptions(DrawableOptions textMapLabelOptions) {
        this.textMapLabelOptions = textMapLabelOptions;
    }

    /**
     * Set whether the cache should be cleared when JMap init is called.
     * @param clearCacheData true to clear the cache during init.
     */
    public void shouldClearCacheData(boolean clearCacheData) {
        // The clear runs in JMap.init before the venue is populated.
        this.clearCacheData = clearCacheData;
    }
}
