/*
 * Empty class that declares no fields, constructors or methods.
 */
package com.dranotia.mistexperience.organisation.fragments.wayfinding;

public class WayFindingInteractor {
}
