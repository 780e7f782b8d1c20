/*
 * Declares an empty class with no fields, methods or explicit constructors.
 */
package com.dranotia.mistexperience.organisation.fragments.home;

public class HomeInteractor {
}
