/*
 * Holds one JIconStyle and one DrawableOptions, each paired with a SparseArray of entries keyed by
 * int. Replacing either base value through its setter clears the matching array, which drops
 * entries stored under the old value. The array getters return the live arrays for callers to
 * fill.
 */
package com.zentario.jmapandroidsdk.jcontroller;

import android.util.SparseArray;

import com.zentario.jmapandroidsdk.styles.JIconStyle;

class IconStyleCache {
    private JIconStyle iconStyle;
    private DrawableOptions drawableOptions;
    private SparseArray<JIconStyle> iconStyleCache = new SparseArray<>();
    private SparseArray<DrawableOptions> drawableOptionsCache = new SparseArray<>();

    JIconStyle getIconStyle() {
        return iconStyle;
    }

    void setIconStyle(JIconStyle iconStyle) {
        this.iconStyle = iconStyle;
        // Drops every entry, even when the same style object is set again.
        iconStyleCache.clear();
    }

    DrawableOptions getDrawableOptions() {
        return drawableOptions;
    }

    void setDrawableOptions(DrawableOptions drawableOptions) {
        this.drawableOptions = drawableOptions;
        drawableOptionsCache.clear();
    }

    SparseArray<JIconStyle> getIconStyleCache() {
        return iconStyleCache;
    }

    SparseArray<DrawableOptions> getDrawableOptionsCache() {
        return drawableOptionsCache;
    }
}
