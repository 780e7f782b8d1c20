/*
 * Two originators: the central manager and the beacon manager.
 */
package com.dranotia.android;

enum MistOriginator {
    CENTRAL_MANAGER,
    BEACON_MANAGER
}
