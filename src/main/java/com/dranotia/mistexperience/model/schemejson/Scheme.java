/*
 * Unlike the other content models, this one has setters, so the colours can be replaced after
 * parsing. The values are plain strings, and nothing here checks that they follow the "#RRGGBB"
 * form.
 */
package com.dranotia.mistexperience.model.schemejson;

import java.io.Serializable;

/**
 * The organisation's colours, as "#RRGGBB" strings.
 */
public class Scheme implements Serializable {
    /**
     * Null until it is parsed or set, as are the other three colours.
     */
    private String primary_color;
    private String secondary_color;
    private String font_primary_color;
    private String font_secondary_color;

    public String getPrimary_color() {
        return primary_color;
    }

    /**
     * Accepts any string, including null.
     */
    public void setPrimary_color(String primary_color) {
        this.primary_color = primary_color;
    }

    public String getSecondary_color() {
        return secondary_color;
    }

    public void setSecondary_color(String secondary_color) {
        this.secondary_color = secondary_color;
    }

    public String getFont_primary_color() {
        return font_primary_color;
    }

    public void setFont_primary_color(String font_primary_color) {
        this.font_primary_color = font_primary_color;
    }

    public String getFont_secondary_color() {
        return font_secondary_color;
    }

    public void setFont_secondary_color(String font_secondary_color) {
        this.font_secondary_color = font_secondary_color;
    }
}
