package com.zentario.jmapandroidsdk.main;

import java.util.Collection;

/**
 * Buffer interface.
 */
public interface Buffer extends Collection {

    /**
     * Retrieves and removes the head of this buffer.
     *
     * @return The head element in the buffer
     */
    Object remove();

    /**
     * Retrieves, but does not remove, the head of this buffer.
     */
    Object get();

}
