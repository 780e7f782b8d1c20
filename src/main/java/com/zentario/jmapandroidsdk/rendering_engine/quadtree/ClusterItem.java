/*
 * Exposes an item's map coordinates, used for grouping, and its title and snippet texts.
 */
package com.zentario.jmapandroidsdk.rendering_engine.quadtree;

/**
 * An item that a ClusterManager groups by its map position.
 */
public interface ClusterItem {
    double getPointX();

    double getPointY();

    String getTitle();

    String getSnippet();
}
