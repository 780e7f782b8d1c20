package com.zentario.jmapandroidsdk.main;

/**
 * Holds a resource path together with its source and image type.
 */
public class PathMetaData {

    // Image type.
    public static int IMAGE_TYPE_JPG = 0;
    /**
     * Image type codes run from 0 to 2; -1 in a new instance means the type is unset.
     */
    public static int IMAGE_TYPE_PNG = 1;
    public static int IMAGE_TYPE_SVG = 2;

    // Path source, either internal or external.
    public static int PATH_SOURCE_INTERNAL = 0;
    /**
     * Source codes are 0 and 1; -1 means unset.
     */
    public static int PATH_SOURCE_EXTERNAL = 1;

    // Path value.
    private String path = "";

    // Source of the path, either internal or external.
    private int pathSource = -1;

    // Image type, either JPG, PNG, or SVG.
    private int imageType = -1;

    /**
     * Get the value of path.
     */
    public String getPath() {
        return this.path;
    }

    /**
     * Set the value of path.
     *
     * @param path The path of the resource.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Gets the path source, either internal or external.
     */
    public int getPathSource() {
        // -1 until setPathSource is called.
        return pathSource;
    }

    /**
     * Set the path source.
     *
     * @param pathSource Integer for the path source.
     */
    public void setPathSource(int pathSource) {
        this.pathSource = pathSource;
    }

    /**
     * Get the image type.
     *
     * @return The int of the image type.
     */
    public int getImageType() {
        // -1 until setImageType is called.
        return imageType;
    }

    /**
     * Set the image type.
     *
     * @param imageType The int of the image type.
     */
    public void setImageType(int imageType) {
        this.imageType = imageType;
    }
}
