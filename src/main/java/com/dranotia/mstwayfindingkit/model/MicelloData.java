/*
 * Holds the settings for showing an indoor map in a WebView, along with the format strings that
 * drive that page. The instance fields (account key, map id, drawing id, default level, zoom, POI
 * flag and transform parameters) are plain properties, except getDrawing_id, which falls back to
 * the transform parameters. The static strings are javascript: URLs, and most of them are
 * String.format templates that call functions in the loaded page. TWO_TO_25 and hiResScaleFactor
 * are the scales that Utils.convertLatLng uses to turn map points into latitude and longitude.
 */
package com.dranotia.mstwayfindingkit.model;

import android.text.TextUtils;

public class MicelloData {
    // url to load map
    public static final String MICELLO_MAP_URL = "%1s/micellobeta.html?mapid=%2s&levelid=%3s&key=%4s&did=%5s&cs=false";

    /**
     * The placeholders take their arguments in order: latitude, then longitude. A specifier such
     * as %2s has no $ sign, so its digit is a minimum width and not an argument position.
     */
    public static final String PAN_TO_LOCATION = "javascript:map.panTo(new L.LatLng(\"%1s\",\"%2s\"))";
    //updates the drawingid in the loaded webview before loading the new image
    public static final String MICELLO_UPDATE_DRAWING_ID_URL = "javascript:updateDID (\"%1s\")";
    //updates the bluedot location in the loaded webview
    public static final String MICELLO_SHOW_BLUEDOT_URL = "javascript:show_blueDot (\"%1s\",\"%2s\",\"%3s\")";
    //updates the snaptopath location in the loaded webview
    public static final String MICELLO_SHOW_SNAP_TO_PATH_URL = "javascript:show_snaptoPath (\"%1s\",\"%2s\",\"%3s\")";

    //removes the bluedot from the map
    public static final String MICELLO_REMOVE_BLUEDOT = "javascript:remove_bluedot ()";

    //removes the snap to path from the map
    public static final String MICELLO_REMOVE_SNAP_TO_PATH = "javascript:remove_snap_position()";
    //to update the bluedot rotation
    public static final String MICELLO_SET_BLUEDOT_ANGLE = "javascript:setBlueDotAngle (\"%1s\")";
    /**
     * Here %1$s names the first argument explicitly, and unlike the other templates its value is
     * not wrapped in quotes. The script therefore receives a bare literal, such as true or false,
     * instead of a string.
     */
    public static final String MICELLO_SET_INTERNET_REACHABILITY_FLAG = "javascript:setInternetReachabilityFlag(%1$s)";

    public static final String MICELLO_CHANGE_FLOOR_LEVEL_URL = "javascript:changeFloorLevel (\"%1s\",\"%2s\",\"%3s\")";

    public static final String MICELLO_CLEAR_TIMEOUT_FUNCTION = "javascript:clearTimeoutFunction()";

    public static final String MICELLO_SET_DOT_CENTER = "javascript:setDotCenter(true)";

    //zoom factor to be applied on spherical mercator
    private static final int MERCATOR_ZOOM = 25;
    /**
     * 2^25 = 33554432, the size of the mercator coordinate range. Utils divides mercator
     * coordinates by it, so a value of 16777216 maps to latitude 0 and longitude 0.
     */
    public static final double TWO_TO_25 = Math.pow(2, MERCATOR_ZOOM);
    /**
     * Utils.convertLatLng multiplies a point by the caller's scale and then divides it by this
     * before inverting the transform.
     */
    public static final double hiResScaleFactor = 2.5;

    public static final String MICELLO_DISNEY_PAN = "javascript:map.panTo(new L.LatLng(28.3673134, -81.560916884023))";
    public static final String MICELLO_DOLPHIN_PAN = "javascript:map.panTo(new L.LatLng(28.3688507, -81.5603714))";
    public static final String MICELLO_SWAN_PAN = "javascript:map.panTo(new L.LatLng(28.3654671, -81.5590667))";

    /**
     * getDrawing_id reads this as its fallback source when drawing_id is empty.
     */
    private TransformParams transform_params;
    private String account_key;
    private String map_id;
    private String geo_id;
    private String image_url;
    private String drawing_id;
    private String default_level_id;
    private String zoom_level;
    private String enable_POI;

    public TransformParams getTransform_params() {
        return transform_params;
    }
    public void setTransform_params(TransformParams transform_params) {
        this.transform_params = transform_params;
    }
    public String getAccount_key() {
        return account_key;
    }
    public void setAccount_key(String account_key) {
        this.account_key = account_key;
    }
    public String getMap_id() {
        return map_id;
    }
    public void setMap_id(String map_id) {
        this.map_id = map_id;
    }
    public String getDrawing_id() {
        // Returns the field when it has text. When the field is null or empty and transform
        // parameters exist, their did is returned instead, and that may itself be null. With no
        // transform parameters, the empty field is returned as it is, either null or "".
        String returnValue = drawing_id;
        if(TextUtils.isEmpty(drawing_id) && getTransform_params()!=null){
            returnValue = getTransform_params().getDid(); // fall back to the drawing id from the transform params
        }
        return returnValue;
    }
    public void setDrawing_id(String drawing_id) {
        this.drawing_id = drawing_id;
    }
    public String getGeo_id() {
        return geo_id;
    }
    public void setGeo_id(String geo_id) {
        this.geo_id = geo_id;
    }
    public String getImage_url() {
        return image_url;
    }
    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
    public String getDefault_level_id() {
        return default_level_id;
    }
    public void setDefault_level_id(String default_level_id) {
        this.default_level_id = default_level_id;
    }
    public String getZoom_level() {
        return zoom_level;
    }
    public void setZoom_level(String zoom_level) {
        this.zoom_level = zoom_level;
    }
    public String getEnable_POI() {
        return enable_POI;
    }
    public void setEnable_POI(String enable_POI) {
        this.enable_POI = enable_POI;
    }

    @Override
    public String toString() {
        // Prints the raw drawing_id field, not the fallback value that getDrawing_id would return.
        // transform_params is printed through its own toString.
        return "MicelloData [transform_params = " + transform_params + ", account_key = " + account_key + ", map_id = " + map_id + ", drawing_id = " + drawing_id + ", geo_id = " + geo_id + ", image_url = " + image_url + ", default_level_id = " + default_level_id + ", zoom_level = " + zoom_level + ", enable_POI = " + enable_POI + "]";
    }

    /**
     * Maps NO to "0" and YES to "1", and getIntStringValue returns that value as a String rather
     * than an int.
     */
    public enum ShouldChangeLevel {
        NO("0"),
        YES("1");

        private String intStringValue;

        ShouldChangeLevel(String intStringValue) {
            this.intStringValue = intStringValue;
        }

        public String getIntStringValue() {
            return intStringValue;
        }
    }
}
