/*
 * Read-only Gson model of a menu entry. The getters keep the snake_case field names, and a missing
 * content array stays null.
 */
package com.dranotia.mistexperience.model.contentjson;

import java.io.Serializable;

/**
 * One entry of the organisation's navigation menu; the id names the screen.
 */
public class Menu implements Serializable {
    private String id;
    private String display_name;
    private String icon_url;
    private Content[] content;

    public String getId() {
        return id;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public Content[] getContent() {
        return content;
    }
}
