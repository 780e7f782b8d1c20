/*
 * Read-only after parsing: Gson sets the private fields directly. A key missing from the JSON
 * leaves its field null, or false in the case of uberHelp.
 */
package com.dranotia.mistexperience.model.contentjson;

import java.io.Serializable;

/**
 * An organisation's content.json (or the bundled raw/content), parsed by Gson.
 */
public class ContentJson implements Serializable {
    private String version;
    private String org;
    private boolean uberHelp;
    /**
     * Null when the JSON has no menu array, rather than an empty array.
     */
    private Menu[] menu;
    private ExperienceMenu experienceMenu;

    public String getVersion() {
        return version;
    }

    public String getOrg() {
        return org;
    }

    public boolean isUberHelp() {
        return uberHelp;
    }

    public Menu[] getMenu() {
        return menu;
    }

    public ExperienceMenu getExperienceMenu() {
        return experienceMenu;
    }
}
