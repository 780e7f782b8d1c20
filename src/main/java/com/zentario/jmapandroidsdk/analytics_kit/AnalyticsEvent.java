/*
 * Pairs an event key with a Data map of string details, and the constants are key strings for the
 * kinds of event, each equal to its own name. getData looks a detail up in that map.
 */
package com.zentario.jmapandroidsdk.analytics_kit;

public class AnalyticsEvent {

    public static final String JMAP_VIEW_TAP = "JMAP_VIEW_TAP";
    public static final String JMAP_VIEW_TAP_ICON = "JMAP_VIEW_TAP_ICON";
    public static final String JMAP_VIEW_TAP_SHAPE = "JMAP_VIEW_TAP_SHAPE";
    public static final String JMAP_CONTROLLER_GENERATE_WAYPATH = "JMAP_CONTROLLER_GENERATE_WAYPATH";
    public static final String JMAP_CONTROLLER_MAP_SHOW = "JMAP_CONTROLLER_MAP_SHOW";
    public static final String JMAP_ENGINE_PARSING_START = "JMAP_ENGINE_PARSING_START";
    public static final String JMAP_ENGINE_PARSING_SUCCESS = "JMAP_ENGINE_PARSING_SUCCESS";
    public static final String JMAP_ENGINE_PARSING_FAILED = "JMAP_ENGINE_PARSING_FAILED";
    public static final String JMAP_CORE_SERVER_REQUEST_START = "JMAP_CORE_SERVER_REQUEST_START";
    public static final String JMAP_CORE_SERVER_REQUEST_SUCCESS = "JMAP_CORE_SERVER_REQUEST_SUCCESS";
    public static final String JMAP_CORE_SERVER_REQUEST_FAILED = "JMAP_CORE_SERVER_REQUEST_FAILED";

    private Data data;
    private String key;

    public AnalyticsEvent(String key, Data data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    /**
     * Dereferences data, so an event built with a null Data throws NullPointerException here. A
     * detail key that was never added returns null.
     */
    public String getData(String key) {
        return data.getEventData(key);
    }
}
