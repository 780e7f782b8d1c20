/*
 * Empty event type with no fields or methods of its own.
 */
package com.dranotia.mistexperience.organisation.fragments.wayfinding;

public class BrowserMessageEvent {
}
