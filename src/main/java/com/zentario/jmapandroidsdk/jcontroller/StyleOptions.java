/*
 * Groups the drawable options for the normal and selected states with a Typeface and a JStyle. The
 * setters store references as given, with no defaults or checks, so each field stays null until
 * set.
 */
package com.zentario.jmapandroidsdk.jcontroller;

import android.graphics.Typeface;

import com.zentario.jmapandroidsdk.styles.JStyle;

class StyleOptions {
    private DrawableOptions normalOptions;
    private DrawableOptions selectedOptions;
    /**
     * Typeface and style accessors are package-private, unlike the public option accessors.
     */
    private Typeface typeface;
    private JStyle style;

    public DrawableOptions getNormalOptions() {
        return normalOptions;
    }

    public void setNormalOptions(DrawableOptions normalOptions) {
        this.normalOptions = normalOptions;
    }

    public DrawableOptions getSelectedOptions() {
        return selectedOptions;
    }

    public void setSelectedOptions(DrawableOptions selectedOptions) {
        this.selectedOptions = selectedOptions;
    }

    Typeface getTypeface() {
        return typeface;
    }

    void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    JStyle getStyle() {
        return style;
    }

    void setStyle(JStyle style) {
        this.style = style;
    }
}
