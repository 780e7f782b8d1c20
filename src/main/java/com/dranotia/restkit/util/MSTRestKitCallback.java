/*
 * Base callback that every other interface here extends, reporting an outcome as a plain message
 * string.
 */
package com.dranotia.restkit.util;

public interface MSTRestKitCallback {

    void onSuccess(String msg);

    void onFailure (String msg);
}
