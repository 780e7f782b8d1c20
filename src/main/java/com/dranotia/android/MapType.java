/*
 * Two map kinds: a Google map or a plain image.
 */
package com.dranotia.android;

public enum MapType {
    GOOGLE,
    IMAGE
}
