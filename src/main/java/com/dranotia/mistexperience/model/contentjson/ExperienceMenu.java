/*
 * Read-only Gson model with no setters. A missing flag reads as false, and missing items or a
 * missing default experience read as null.
 */
package com.dranotia.mistexperience.model.contentjson;

import java.io.Serializable;
import java.util.List;

/**
 * The experience menu of content.json: whether it shows, its items and the experience opened
 * without it.
 */
public class ExperienceMenu implements Serializable {
    private boolean EMEnabled;
    private List<Item> items;
    private String defaultExperience;

    public boolean isEMEnabled() {
        return EMEnabled;
    }

    public List<Item> getItems() {
        return items;
    }

    public String getDefaultExperience() {
        return defaultExperience;
    }
}
