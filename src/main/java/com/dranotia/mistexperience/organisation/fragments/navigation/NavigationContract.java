/*
 * Declares a navigation contract interface that has no members.
 */
package com.dranotia.mistexperience.organisation.fragments.navigation;

public interface NavigationContract {
}
