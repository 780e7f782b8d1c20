/*
 * Immutable, serializable list entry for a destination or an amenity, holding a type, a display
 * name, an id and a map id. Instances sort by name through compareTo.
 */
package com.dranotia.mstwayfindingkit.model;

import java.io.Serializable;

public class DestinationsDisplayModel implements Comparable<DestinationsDisplayModel>, Serializable {

    private final DestinationType type;
    final private String name;
    private final int id;
    private final int mapId;

    @Override
    public int compareTo(final DestinationsDisplayModel another){
        // Only the name decides the order, and type, id and mapId are ignored. The comparison is
        // case-sensitive String order, so "Zoo" sorts before "apple", and a null name throws
        // NullPointerException.
        return name.compareTo(another.name);
    }

    public DestinationsDisplayModel(DestinationType type, final String name, final int id, final int mapId){
        this.type = type;
        this.name = name;
        this.id = id;
        this.mapId = mapId;
    }

    public String getName(){
        return this.name;
    }

    public DestinationType getType(){
        return this.type;
    }

    public int getId(){
        return this.id;
    }

    public int getMapId() {
        return mapId;
    }

    /**
     * Define the type of the list item...
     */
    public enum DestinationType {
        Destination,
        Amenity
    }
}
