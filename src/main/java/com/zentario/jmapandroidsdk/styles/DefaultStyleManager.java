/*
 * Keeps one shared registry of fallback JStyle objects, reached through getInstance. Three maps
 * are two-level, keyed first by a lowercased category and then by a lowercased sub-category, so
 * lookups ignore case because setters and getters both apply toLowerCase; the fourth map is keyed
 * by an int resource id. Setters must run before getters return anything, since every getter
 * answers null for an unknown key. ConcurrentHashMap rejects null values, so passing a null style
 * to any setter throws NullPointerException.
 */
package com.zentario.jmapandroidsdk.styles;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A Manager that holds default styles for different objects.
 * Must call setXXXDefaultStyle() to add default styles
 *
 */
public class DefaultStyleManager {
    /**
     * Built at class load, so all callers of getInstance see the same maps.
     */
    private static DefaultStyleManager instance = new DefaultStyleManager();

    /**
     * Example: setDefaultStyle("Unit", "Shop", s) stores s under "unit" and then "shop", and
     * getDefaultStyle("UNIT", "shop") returns it.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, JStyle>> defaultStyles;
    private ConcurrentHashMap<Integer, JStyle> shapeDrawableDefaultStyles;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, JStyle>> amenityDefaultStyles;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, JStyle>> pathTypeDefaultStyles;

    public static DefaultStyleManager getInstance() {
        return instance;
    }

    /**
     * Private, so the static field holds the only instance; all four maps are non-null from here
     * on.
     */
    private DefaultStyleManager() {
        defaultStyles = new ConcurrentHashMap<>();
        shapeDrawableDefaultStyles = new ConcurrentHashMap<>();
        amenityDefaultStyles = new ConcurrentHashMap<>();
        pathTypeDefaultStyles = new ConcurrentHashMap<>();
    }

    /**
     * Returns null when no style has been set for this category and sub-category.
     */
    public JStyle getDefaultStyle(String category, String subCat) {
        // On an empty map this returns null without touching the arguments, so a null category
        // only throws NullPointerException once some style exists.
        if (defaultStyles != null && defaultStyles.size() > 0) {
            ConcurrentHashMap<String, JStyle> styles = defaultStyles.get(category.toLowerCase());
            return styles != null ? styles.get(subCat.toLowerCase()) : null;
        } else {
            return null;
        }
    }

    /**
     * A second call with the same pair, in any letter case, replaces the earlier style.
     */
    public void setDefaultStyle(String category, String subCat, JStyle value) {
        if (defaultStyles.containsKey(category.toLowerCase())) {
            defaultStyles.get(category.toLowerCase()).put(subCat.toLowerCase(), value);
        } else {
            // The first style in a category creates its inner map, which the next statement then
            // fetches and fills.
            defaultStyles.put(category.toLowerCase(), new ConcurrentHashMap<String, JStyle>());
            defaultStyles.get(category.toLowerCase()).put(subCat.toLowerCase(), value);
        }
    }

    /**
     * The int is boxed to an Integer key; no case folding applies, and an unregistered id gives
     * null.
     */
    public JStyle getShapeDrawableDefaultJStyle(int resourceId) {
        return shapeDrawableDefaultStyles.get(resourceId);
    }

    public void setShapeDrawableDefaultStyle(int resourceId, JStyle jStyle) {
        shapeDrawableDefaultStyles.put(resourceId, jStyle);
    }

    /**
     * Same lookup rules as getDefaultStyle: null when the category or sub-category is unknown.
     */
    public JStyle getAmenityDefaultStyle(String category, String subCat) {
        if (amenityDefaultStyles != null && amenityDefaultStyles.size() > 0) {
            ConcurrentHashMap<String, JStyle> styles = amenityDefaultStyles.get(category.toLowerCase());
            return styles != null ? styles.get(subCat.toLowerCase()) : null;
        } else {
            return null;
        }
    }

    /**
     * Same storage rules as setDefaultStyle, applied to the amenity map.
     */
    public void setAmenityDefaultStyle(String category, String subCat, JStyle value) {
        if (amenityDefaultStyles.containsKey(category.toLowerCase())) {
            amenityDefaultStyles.get(category.toLowerCase()).put(subCat.toLowerCase(), value);
        } else {
            amenityDefaultStyles.put(category.toLowerCase(), new ConcurrentHashMap<String, JStyle>());
            amenityDefaultStyles.get(category.toLowerCase()).put(subCat.toLowerCase(), value);
        }
    }

    /**
     * Same lookup rules as getDefaultStyle: null when the path category or path type is unknown.
     */
    public JStyle getPathTypeDefaultStyle(String pathCategory, String pathType) {
        if (pathTypeDefaultStyles != null && pathTypeDefaultStyles.size() > 0) {
            ConcurrentHashMap<String, JStyle> styles = pathTypeDefaultStyles.get(pathCategory.toLowerCase());
            return styles != null ? styles.get(pathType.toLowerCase()) : null;
        } else {
            return null;
        }
    }

    /**
     * Same storage rules as setDefaultStyle, applied to the path-type map.
     */
    public void setPathTypeDefaultStyle(String pathCategory, String pathType, JStyle value) {
        if (pathTypeDefaultStyles.containsKey(pathCategory.toLowerCase())) {
            pathTypeDefaultStyles.get(pathCategory.toLowerCase()).put(pathType.toLowerCase(), value);
        } else {
            pathTypeDefaultStyles.put(pathCategory.toLowerCase(), new ConcurrentHashMap<String, JStyle>());
            pathTypeDefaultStyles.get(pathCategory.toLowerCase()).put(pathType.toLowerCase(), value);
        }
    }
}
