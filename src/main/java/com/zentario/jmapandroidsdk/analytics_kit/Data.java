/*
 * Holds an event's string details in a HashMap. Adding an existing key overwrites its old value,
 * and reading an unknown key returns null.
 */
package com.zentario.jmapandroidsdk.analytics_kit;

import java.util.HashMap;

public class Data {

    private HashMap<String, String> eventMap;

    public Data() {
        eventMap = new HashMap<>();
    }

    public void addEventData(String key, String value) {
        eventMap.put(key, value);
    }

    public String getEventData(String key) {
        return eventMap.get(key);
    }
}
