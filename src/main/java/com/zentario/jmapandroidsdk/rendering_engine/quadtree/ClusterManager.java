/*
 * Buckets items into square grid cells of side cellSize by floor-dividing their coordinates, then
 * puts one text label per non-empty cell at the mean position of its items, on a layer with the
 * highest z-index. Each setItems call rebuilds the labels from scratch; the show and hide methods
 * only toggle the layer's visibility.
 */
package com.zentario.jmapandroidsdk.rendering_engine.quadtree;

import android.graphics.RectF;

import com.zentario.jmapandroidsdk.rendering_engine.MapLayer;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JTextDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.MapDrawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Groups items that fall in the same square cell of the map and draws one label per group on its
 * own layer: the item's title when alone, the item count otherwise.
 */
public class ClusterManager<T extends ClusterItem> {
    public static final String Layer_Clusters = "Clusters";

    private final MapLayer clusterLayer;
    private final float cellSize;

    public ClusterManager(MapDrawable mapDrawable, float cellSize) {
        this.cellSize = cellSize;
        // An existing layer of this name is reused rather than added twice, so managers on one map
        // share it.
        MapLayer layer = mapDrawable.getMapLayer(Layer_Clusters);
        if (layer == null) {
            layer = new MapLayer(Layer_Clusters);
            // Integer.MAX_VALUE ranks the layer above every other layer with a lower z-index.
            layer.setzIndex(Integer.MAX_VALUE);
            mapDrawable.addMapLayer(layer);
        }
        this.clusterLayer = layer;
    }

    public void setItems(Collection<T> items) {
        HashMap<String, List<T>> cells = new HashMap<>();
        for (T item : items) {
            // floor rather than a plain cast, so negative coordinates get their own cells: with
            // cellSize 10, x = -3 falls in cell -1 and x = 3 in cell 0, where a cast would put
            // both in 0.
            String key = (int) Math.floor(item.getPointX() / cellSize) + ":" + (int) Math.floor(item.getPointY() / cellSize);
            if (!cells.containsKey(key)) cells.put(key, new ArrayList<T>());
            cells.get(key).add(item);
        }
        // Old labels go before the new ones are added, so an empty collection leaves the layer
        // without labels.
        clusterLayer.clearTextDrawables();
        for (List<T> cell : cells.values()) {
            float x = 0, y = 0;
            for (T item : cell) {
                // The mean is summed from each coordinate divided by the count; e.g. x values 10
                // and 20 give 5 + 10 = 15. Accumulating in float loses precision from the double
                // coordinates.
                x += item.getPointX() / cell.size();
                y += item.getPointY() / cell.size();
            }
            JTextDrawable label = new JTextDrawable(cell.size() == 1 ? cell.get(0).getTitle() : String.valueOf(cell.size()));
            label.setX(x);
            label.setY(y);
            // Bounds are one cell wide, centred on the mean position rather than on the grid cell.
            label.setBounds(new RectF(x - cellSize / 2, y - cellSize / 2, x + cellSize / 2, y + cellSize / 2));
            clusterLayer.addComponent(label);
        }
    }

    public void hideClusteringLayer() {
        clusterLayer.setVisible(false);
    }

    public void showClusteringLayer() {
        clusterLayer.setVisible(true);
    }
}
