/*
 * Read-only Gson model for one experience entry. type is kept as the raw string, so a value
 * outside the three listed passes through unchanged.
 */
package com.dranotia.mistexperience.model.contentjson;

import java.io.Serializable;

/**
 * One experience of the menu; type is "mist-help", "mist-assist" or "pokemist".
 */
public class Item implements Serializable {
    private String type;
    private String title;
    private String subtitle;
    private String image;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImage() {
        return image;
    }
}
