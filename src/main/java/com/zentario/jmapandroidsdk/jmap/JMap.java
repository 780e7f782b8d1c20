package com.zentario.jmapandroidsdk.jmap;

import android.content.Context;
import android.graphics.PointF;

import com.zentario.jmapandroidsdk.components.ActiveVenue;
import com.zentario.jmapandroidsdk.components.Building;
import com.zentario.jmapandroidsdk.components.Map;
import com.zentario.jmapandroidsdk.jcontroller.DrawableOptions;
import com.zentario.jmapandroidsdk.jcontroller.JController;
import com.zentario.jmapandroidsdk.jcore.JCore;
import com.zentario.jmapandroidsdk.jcore.JCoreOptions;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.MapDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.moving_objects.UserLocation;

/**
 * The JMap class will encapsulate and facilitate readiness for all aspects of your JMap.
 * JCore, JController.
 */
public class JMap{

    /**
     * Kept for building the JController later, once the venue and building have been populated.
     */
    private final Context context;
    private final JMapOptions options;
    /**
     * Set only in init; the nested venue, building and map callbacks report through this field,
     * not through the init argument.
     */
    private OnMapInitCallback callback;

    private JCore core;
    /**
     * Stays null until setupController runs, and always stays null when JCore reports GeoJSON as
     * enabled.
     */
    private JController controller;

    private com.zentario.jmapandroidsdk.rendering_engine.moving_objects.UserLocation userLocation;

    /**
     * Callback to be fired after initialization.
     */
    public interface OnMapInitCallback{
        /**
         * Fired after complete & successful initialization.
         */
        void onReady();

        /**
         * Fired on initialization error.
         */
        void onError(String error);
    }

    /**
     * Main entry point for a JMap application.
     *
     * @param context The Context of the application.
     * @param jmapOptions The options object containing your authentication credentials.
     */
    public JMap(Context context, JMapOptions jmapOptions) {
        this.context = context;
        // The options object is held by reference. Setters called on it before the async steps
        // read a field still take effect.
        this.options = jmapOptions;
        // A null coreOptions is replaced by a default JCoreOptions, so JCore is never given null
        // options.
        JCoreOptions jCoreOptions = jmapOptions.coreOptions != null ? jmapOptions.coreOptions : new JCoreOptions();
        this.core = new JCore(jmapOptions.auth, context, jmapOptions.accountId, jmapOptions.clientId, jCoreOptions);
    }

    /**
     * Configure all aspects of your JMap out of the box, based on the options given.
     *
     * @param callback A callback with a message when your map is ready, or an error was encountered.
     */
    public void init(final OnMapInitCallback callback){
        // With a null callback init returns without loading anything and reports nothing.
        if(callback == null) return;

        // Set class reference to callback.
        this.callback = callback;

        // Invoke clear cache if requested
        if (this.options.clearCacheData) {
            // Runs before populateVenueByVenueId, so the clear happens before the venue is
            // populated.
            this.core.clearAllCache();
        }

        // Populate venue
        core.populateVenueByVenueId(options.venueId, new JCore.OnVenueReadyCallback() {
            /**
             * Fired on success of populating the venue.
             * @param venue The populated venue.
             */
            @Override
            public void onSuccess(final ActiveVenue venue) {
                // Pull out selected building id from options, or default building from venue.
                int retrievedBuildingId = options.buildingId != null
                        ? options.buildingId
                        : venue.getBuildings().getDefault().getId();

                // The building ID from options is passed through unchecked. getById gets whatever
                // ID the caller set, even one the venue may not contain.
                Building buildingRef = venue.getBuildings().getById(retrievedBuildingId);
                // Populate building in venue.
                core.populateBuildingInVenue(venue, buildingRef, new JCore.OnBuildingReadyCallback() {
                    @Override
                    public void onSuccess(ActiveVenue activeVenue) {
                        // If geoJson is enabled, controller won't be needed
                        if (core.getIsGeoJsonEnabled()) {
                            // In GeoJSON mode, ready fires right after the building is populated.
                            // No controller is made, so every controller-related option is
                            // ignored.
                            JMap.this.callback.onReady();
                        } else {
                            // If geoJson is false, setup controller
                            setupController(activeVenue);
                        }
                    }

                    /**
                     * Fired on error of populating the building.
                     * @param error An error message.
                     */
                    @Override
                    public void onError(String error) {
                        // Reaches the caller as "Error populating building: <error>".
                        reportError("populating building", error);
                    }
                });
            }

            /**
             * Fired on error of populating the venue.
             * @param error An error message.
             */
            @Override
            public void onError(String error) {
                // Reaches the caller as "Error populating venue: <error>".
                reportError("populating venue", error);
            }
        });
    }

    /**
     * Applies the controller options in a fixed order, then either shows the map at once or waits
     * until all maps are parsed.
     */
    private void setupController(final ActiveVenue venue) {
        // The stage may be null here. The controller is still built, and showDefaultMap then skips
        // showing a map.
        this.controller = new JController(this.context, venue, this.options.stage);

        // Set json stylings if requested.
        if(this.options.jsonStyleResId != null) {
            this.controller.loadJsonStyleConfiguration(options.jsonStyleResId);
        }

        if(this.options.mapLabelFont != null) {
            this.controller.setMapLabelFont(options.mapLabelFont);
        }

        // Show all amenities if requested.
        if (this.options.showAllAmenities) {
            // If a flag is set without its DrawableOptions, a default DrawableOptions is used. The
            // same fallback is used for path types and both kinds of label.
            DrawableOptions drawableOptions = this.options.amenityOptions != null
                    ? this.options.amenityOptions
                    : new DrawableOptions();

            this.controller.showAllAmenities(drawableOptions);
        }

        // Show all path types if requested.
        if (this.options.showAllPathTypes) {
            DrawableOptions drawableOptions = this.options.pathTypeOptions != null
                    ? this.options.pathTypeOptions
                    : new DrawableOptions();

            this.controller.showAllPathTypes(drawableOptions);
        }

        // Show all image map labels if requested.
        if (this.options.showAllImageMapLabels) {
            DrawableOptions drawableOptions = this.options.imageMapLabelOptions != null
                    ? this.options.imageMapLabelOptions
                    : new DrawableOptions();

            this.controller.showAllImageMapLabels(drawableOptions);
        }

        // Show all text map labels if requested.
        if (this.options.showAllTextMapLabels) {
            DrawableOptions drawableOptions = this.options.textMapLabelOptions != null
                    ? this.options.textMapLabelOptions
                    : new DrawableOptions();

            this.controller.showAllTextMapLabels(drawableOptions);
        }

        // Apply display modes if requested.
        if (this.options.applyDisplayMode) {
            // displayModeFont is passed as is and may be null if it was never set.
            this.controller.applyDisplayModeToAllUnits(this.options.displayModeFont);
        }

        // Apply max scale if requested.
        if(this.options.maxScale != null) {
            // A null scale leaves the controller's own limit untouched.
            this.controller.setMaxScale(this.options.maxScale);
        }

        // Apply min scale if requested.
        if(this.options.minScale != null) {
            this.controller.setMinScale(this.options.minScale);
        }

        // Disable pan gestures if requested.
        if(!this.options.enablePanGestures) {
            // Gestures are only ever disabled here. An enabled flag makes no call, so the
            // controller keeps its default.
            this.controller.disablePanGestures();
        }

        if(!this.options.enableScaleGestures) {
            this.controller.disableScaleGestures();
        }

        if(!this.options.enableRotationGestures) {
            this.controller.disableRotationGestures();
        }

        // hiddenLayers must not be null: it is iterated without a check. An empty array hides
        // nothing.
        for (String hiddenLayer : this.options.hiddenLayers) {
            this.controller.hideLayer(hiddenLayer);
        }

        if (this.options.parseAllMaps) {
            // With parseAllMaps, showing the map and the ready callback wait until every map has
            // been parsed.
            this.controller.parseAllMaps(new JController.OnAllMapsParsedCallback() {
                @Override
                public void onAllMapsParsed(MapDrawable[] maps) {
                    showDefaultMap(venue);
                }

                @Override
                public void onError(String s) {
                    reportError("parsing maps", s);
                }
            });
        } else {
            showDefaultMap(venue);
        }
    }

    /**
     * mapId takes precedence over showDefaultMap. Without a stage no map is shown and ready fires
     * straight away.
     */
    private void showDefaultMap(final ActiveVenue venue) {
        // Show a map if a map id was given or showDefaultMap is set, and a stage is given.
        if ((this.options.mapId != null || this.options.showDefaultMap) && this.options.stage != null) {
            // Pull out either the selected map id, or default map.
            Map selectedMap = this.options.mapId != null
                    ? venue.getMaps().getById(this.options.mapId)
                    : venue.getBuildings().getDefault().getDefaultFloor().getMap();

            // Show selected map in the controller.
            this.controller.showMap(selectedMap, this.options.mapViewOptions,
                    new JController.OnMapShownCallback() {
                        /**
                         * Fired before map is shown.
                         *
                         * @param map The map that will be shown.
                         */
                        @Override
                        public void onBeforeMapShown(MapDrawable map) {
                            // If userLocationOptions was passed, instantiate the UserLocation.
                            if (options.userLocationOptions != null) {
                                // Read at show time, not at init, so these values are whatever the
                                // options hold when the map is about to appear.
                                PointF position = options.userLocationOptions.position;
                                int rotation = options.userLocationOptions.rotation;
                                int confidence = options.userLocationOptions.confidence;

                                // UserLocation is a shared instance from getInstance. It is added
                                // to the map being shown, on the "Moving-Objects" layer.
                                controller.addMovingObject(
                                        com.zentario.jmapandroidsdk.rendering_engine.moving_objects.UserLocation
                                                .getInstance(),
                                        controller.getCurrentMap(),
                                        position,
                                        "Moving-Objects"
                                );

                                com.zentario.jmapandroidsdk.rendering_engine.moving_objects.UserLocation
                                        .getInstance()
                                        .setRotation(rotation);
                                com.zentario.jmapandroidsdk.rendering_engine.moving_objects.UserLocation
                                        .getInstance().setConfidenceRadius(confidence);

                                // The only assignment. getUserLocation returns null unless
                                // userLocationOptions was set and a map was actually shown.
                                userLocation = com.zentario.jmapandroidsdk.rendering_engine
                                        .moving_objects.UserLocation.getInstance();
                            }
                        }

                        /**
                         * Fired after successfully showing the map.
                         */
                        @Override
                        public void onMapShown() {
                            // Callback ready all done.
                            callback.onReady();
                        }

                        /**
                         * Fired on encountering error while showing the map.
                         *
                         * @param error An error message.
                         */
                        @Override
                        public void onError(String error) {
                            reportError("showing map", error);
                        }
                    }
            );
        } else {
            // No map shown by request, or no stage was provided, no map shown.
            this.callback.onReady();
        }
    }

    private void reportError(String action, String error) {
        // Example: action "showing map" and error "timeout" give "Error showing map: timeout".
        this.callback.onError("Error " + action + ": " + error);
    }

    public JCore getCore() {
        return this.core;
    }

    public JController getController() {
        // Null before setup completes, and always null in GeoJSON mode.
        return this.controller;
    }

    public UserLocation getUserLocation(){
        // Null until a map has been shown with userLocationOptions set.
        return userLocation;
    }

}
