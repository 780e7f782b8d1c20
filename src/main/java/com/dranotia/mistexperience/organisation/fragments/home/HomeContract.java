/*
 * Declares an empty interface with no members for implementers to provide.
 */
package com.dranotia.mistexperience.organisation.fragments.home;

public interface HomeContract {

}
