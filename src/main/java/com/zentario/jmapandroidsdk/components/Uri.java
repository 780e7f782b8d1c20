/*
 * Describes one resource reference as resource type, MIME type and path strings, exposed read-only
 * with no defaults.
 */
package com.zentario.jmapandroidsdk.components;

/**
 * Uri Model Class.
 */

public class Uri extends BaseModel {
    private String resourceType;
    private String mimeType;
    private String path;

    public String getResourceType() {
        return resourceType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }
}
