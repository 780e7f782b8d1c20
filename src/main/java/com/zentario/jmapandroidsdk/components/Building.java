/*
 * Holds a building's name, bounds, venue id and floors, and picks its default floor.
 */
package com.zentario.jmapandroidsdk.components;

import com.zentario.jmapandroidsdk.collections.FloorCollection;

public class Building extends BaseModel
{
    private String name;
    private Coordinates coordinates;
    private String venueId;
    private Integer defaultFloorId;
    private FloorCollection floors;

    public String getName()
    {
        return this.name;
    }

    public Coordinates getBuildingCoordinates()
    {
        return this.coordinates;
    }

    public FloorCollection getFloors()
    {
        return this.floors;
    }

    public String getVenueId()
    {
        return this.venueId;
    }

    /**
     * Copies the default floor id and floors from another building, then has the floor collection
     * sanitize its level sequence; a null argument leaves this building unchanged.
     */
    public void loadFloors(Building building)
    {
        if(building != null){
            defaultFloorId = building.defaultFloorId;
            floors = building.floors;
            floors.sanitizeLevelSequence();
        }
    }

    // region Overrides

    public String toString()
    {
        String result = "Floor\n";
        result += "=====\n";
        result += "name = " + this.getName() + '\n';
        result += "building coordinates = " + this.getBuildingCoordinates() + '\n';
        result += "floor count = " + (this.getFloors() != null ? this.getFloors().getCount() : 0) + '\n';
        return result;
    }

    public Floor getDefaultFloor()
    {
        // With no default floor id, the first floor in the collection is chosen. With an id, the
        // floors are scanned for a matching id, and null comes back if none matches or there are
        // no floors. For example, defaultFloorId 7 with floors whose ids are 5 and 7 returns the
        // second floor.
        if(defaultFloorId == null && floors != null)
        {
            return floors.getAll()[0];
        }
        else
        {
            if(floors != null)
            {
                Floor[] globalFloors = floors.getAll();
                for (Floor floor : globalFloors)
                {
                    if(floor.getId() == defaultFloorId)
                    {
                        return floor;
                    }
                }
            }
        }
        return null;
    }

    // endregion

}
