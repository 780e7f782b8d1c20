/*
 * Lists the two navigation entries, Home and WayFinding.
 */
package com.dranotia.mistexperience.util;

public enum NavigationSelectedItem
{
    Home, WayFinding;
}
