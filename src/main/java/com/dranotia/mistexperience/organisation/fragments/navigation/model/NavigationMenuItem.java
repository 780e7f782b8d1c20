/*
 * Fields are set only by the constructors and read only through getters. The constructor used can
 * be told from url being null or navImage being 0.
 */
package com.dranotia.mistexperience.organisation.fragments.navigation.model;

/**
 * One row of the navigation drawer: a label, the menu id that navItemClick routes on, and either a
 * drawable (built-in rows) or an icon URL (rows from the content JSON).
 */
public class NavigationMenuItem {

    private int navImage;
    private String navItemName;
    private String url;
    private String id;

    /**
     * Leaves url null.
     */
    public NavigationMenuItem(int navImage, String navItemName, String id) {
        this.navImage = navImage;
        this.navItemName = navItemName;
        this.id = id;
    }

    /**
     * Leaves navImage at 0, which is never a valid resource id.
     */
    public NavigationMenuItem(String navItemName, String url, String id) {
        this.navItemName = navItemName;
        this.url = url;
        this.id = id;
    }

    public int getNavImage() {
        return navImage;
    }

    public String getNavItemName() {
        return navItemName;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }
}
