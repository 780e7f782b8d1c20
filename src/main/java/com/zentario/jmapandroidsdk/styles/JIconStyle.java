/*
 * Groups per-layer JStyle objects for one icon together with its width and height. Styles live in
 * a HashMap under lowercased names, so the background, middleground and foreground helpers store
 * and read "background", "middleground" and "foreground". As a result, getStyle("FOREGROUND")
 * returns the same object as getForegroundStyle.
 */
package com.zentario.jmapandroidsdk.styles;

import java.util.HashMap;

public class JIconStyle {
    // Constants
    public static final String LAYER_BACKGROUND = "Background";
    public static final String LAYER_MIDDLEGROUND = "Middleground";
    public static final String LAYER_FOREGROUND = "Foreground";

    private HashMap<String, JStyle> styles;
    /**
     * Width and height stay 0 until set.
     */
    private float width;
    private float height;

    public JIconStyle(){
        styles = new HashMap<>();
    }

    /**
     * Returns null for a name never set; a null name throws NullPointerException at toLowerCase.
     */
    public JStyle getStyle(String category) {
        return styles.get(category.toLowerCase());
    }

    /**
     * Replaces any style already held under the same name in any letter case; a null style is
     * stored as is.
     */
    public void setStyle(String category, JStyle style){
        styles.put(category.toLowerCase(), style);
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setBackgroundStyle(JStyle style) {
        this.setStyle(LAYER_BACKGROUND, style);
    }

    public void setMiddlegroundStyle(JStyle style) {
        this.setStyle(LAYER_MIDDLEGROUND, style);
    }

    public void setForegroundStyle(JStyle style) {
        this.setStyle(LAYER_FOREGROUND, style);
    }

    public JStyle getBackgroundStyle() {
        return this.getStyle(LAYER_BACKGROUND);
    }

    public JStyle getMiddlegroundStyle() {
        return this.getStyle(LAYER_MIDDLEGROUND);
    }

    public JStyle getForegroundStyle() {
        return this.getStyle(LAYER_FOREGROUND);
    }
}
