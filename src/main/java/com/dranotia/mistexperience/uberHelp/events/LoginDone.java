/*
 * Empty class with no fields or methods, so an instance carries nothing but its type.
 */
package com.dranotia.mistexperience.uberHelp.events;

public class LoginDone {
}
