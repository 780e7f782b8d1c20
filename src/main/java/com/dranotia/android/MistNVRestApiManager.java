/*
 * Declares an empty public class with no fields or methods.
 */
package com.dranotia.android;

public class MistNVRestApiManager {
}
