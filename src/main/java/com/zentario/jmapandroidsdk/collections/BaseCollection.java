package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.BaseModel;

/**
 * Base interface for the collections of JMap components.
 */
public interface BaseCollection {
    /**
     * Gets total collection size for JMap component.
     *
     * @return size of collection
     */
    int getCount();

    /**
     * Gets all available collection items for the JMap component.
     *
     * @return array of component collection
     */
    BaseModel[] getAll();

    /**
     * Fetches the collection for items corresponding to the external ID specified.
     *
     * @param externalId The external ID that is associated with the collection
     * @return An array of items for the corresponding external ID
     */
    BaseModel[] getByExternalId(String externalId);

    /**
     * Fetches the collection for item corresponding to the ID specified.
     *
     * @param id The collection ID
     * @return The item for the corresponding ID
     */
    BaseModel getById(int id);
}
