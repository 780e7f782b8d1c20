/*
 * Holds a profile's three values, fixed at construction and with no setters. The one-argument
 * constructor passes on to the full one with the default drawable and associate set to false.
 */
package com.dranotia.mistexperience.organisation.fragments.profile.model;

import com.dranotia.mistexperience.R;

/**
 * The user's profile, stored as JSON (Gson) in the preferences: the name sent to Firebase, the
 * drawable shown for it in the navigation drawer, and whether it acts as an associate.
 */
public class Profile {

    private String name;
    private int imgId;
    private boolean associate;

    /** A profile with only a name (the device name), shown with the default profile icon. */
    public Profile(String name) {
        this(name, R.drawable.profileselectionviewcontroller, false);
    }

    /**
     * Values are stored as given, and name is not checked for null or empty.
     */
    public Profile(String name, int imgId, boolean associate) {
        this.name = name;
        this.imgId = imgId;
        this.associate = associate;
    }

    public String getName() {
        return name;
    }

    public int getImgId() {
        return imgId;
    }

    public boolean isAssociate() {
        return associate;
    }
}
