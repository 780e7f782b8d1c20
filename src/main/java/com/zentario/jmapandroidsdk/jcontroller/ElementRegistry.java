/*
 * Groups the controller's per-element state into six sparse maps keyed by int element id. The
 * getters return the live maps, not copies, so callers add, read and remove entries directly. An
 * id absent from a map gives null from get, or false from the flags map.
 */
package com.zentario.jmapandroidsdk.jcontroller;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

class ElementRegistry {
    private SparseBooleanArray flags = new SparseBooleanArray();
    private SparseArray<ElementStyles> elementStyles = new SparseArray<>();
    private SparseArray<IconStyleCache> iconCaches = new SparseArray<>();
    /**
     * Holds IconStyleCache values kept apart from iconCaches, so one id can have a different entry
     * in each map.
     */
    private SparseArray<IconStyleCache> drawableCaches = new SparseArray<>();
    private SparseArray<FlagCache> flagCaches = new SparseArray<>();
    private SparseArray<StyleOptions> styleOptions = new SparseArray<>();

    SparseBooleanArray getFlags() {
        return flags;
    }

    public SparseArray<ElementStyles> getElementStyles() {
        return elementStyles;
    }

    SparseArray<IconStyleCache> getIconCaches() {
        return iconCaches;
    }

    SparseArray<IconStyleCache> getDrawableCaches() {
        return drawableCaches;
    }

    SparseArray<FlagCache> getFlagCaches() {
        return flagCaches;
    }

    SparseArray<StyleOptions> getStyleOptions() {
        return styleOptions;
    }
}
