/*
 * Holds lists of destination and amenity ids; both getters return an empty array instead of null.
 */
package com.zentario.jmapandroidsdk.components;

public class Associations
{
    private Integer[] destinations;
    private Integer[] amenities;

    public Integer[] getDestinationIds()
    {
        return (destinations != null) ? destinations : new Integer[0];
    }

    public Integer[] getAmenityIds()
    {
        return (amenities != null) ? amenities : new Integer[0];
    }
}
