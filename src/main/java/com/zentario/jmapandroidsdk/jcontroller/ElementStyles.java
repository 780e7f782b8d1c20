/*
 * Bundles a default, hover and selected JStyle for one element with three boolean switches, each
 * read and written on its own. Nothing links a switch to its style, so a switch can be true while
 * the matching style is still null.
 */
package com.zentario.jmapandroidsdk.jcontroller;

import com.zentario.jmapandroidsdk.styles.JStyle;

class ElementStyles {
    private JStyle defaultStyle;
    private JStyle hoverStyle;
    private JStyle selectedStyle;

    private boolean enabled;
    /**
     * hoverEnabled and selectedEnabled are not set by the constructor, so they keep the Java
     * default of false until set.
     */
    private boolean hoverEnabled;
    private boolean selectedEnabled;

    // false by default
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public JStyle getDefaultStyle() {
        return defaultStyle;
    }

    public void setDefaultStyle(JStyle defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    public JStyle getHoverStyle() {
        return hoverStyle;
    }

    public void setHoverStyle(JStyle hoverStyle) {
        this.hoverStyle = hoverStyle;
    }

    public JStyle getSelectedStyle() {
        return selectedStyle;
    }

    public void setSelectedStyle(JStyle selectedStyle) {
        this.selectedStyle = selectedStyle;
    }

    public boolean getHoverEnabled() {
        return hoverEnabled;
    }

    public void setHoverEnabled(boolean hoverEnabled) {
        this.hoverEnabled = hoverEnabled;
    }

    public boolean getSelectedEnabled() {
        return selectedEnabled;
    }

    public void setSelectedEnabled(boolean selectedEnabled) {
        this.selectedEnabled = selectedEnabled;
    }

    public ElementStyles(){
        enabled = false;
    }
}
