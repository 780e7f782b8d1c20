package com.dranotia.mistexperience.organisation.fragments.navigation;

/**
 * Empty class, with no behaviour.
 */
public class NavigationPresenter {
}
