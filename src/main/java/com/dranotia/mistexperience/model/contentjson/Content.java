/*
 * Gson fills url from the JSON. There is no setter, so the value stays as parsed.
 */
package com.dranotia.mistexperience.model.contentjson;

import java.io.Serializable;

/**
 * One page of a menu entry, an image URL.
 */
public class Content implements Serializable {
    private String url;

    public String getUrl() {
        return url;
    }
}
