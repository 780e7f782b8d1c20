/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.dranotia.mistexperience.organisation.fragments.settings;

public class SettingsInteractor {
}
