/*
 * Keeps two maps of Boolean values keyed by flag name, which the getters hand out live. The static
 * ids are shared by every instance.
 */
package com.zentario.jmapandroidsdk.jcontroller;

import java.util.HashMap;

class FlagCache {
    public static int defaultId = 1;
    public static int nextId = 0;

    // Flag settings keyed by flag name
    private HashMap<String, Boolean> stateByName = new HashMap<>();
    private HashMap<String, Boolean> flagsByName = new HashMap<>();

    HashMap<String, Boolean> getStateByName() {
        return stateByName;
    }

    HashMap<String, Boolean> getFlagsByName() {
        return flagsByName;
    }
}
