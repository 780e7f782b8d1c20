/*
 * Declares an empty package-private class with no members.
 */
package com.dranotia.android;

class MarvisActive {}
