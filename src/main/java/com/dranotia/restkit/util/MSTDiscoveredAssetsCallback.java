/*
 * Delivers a list of DiscoveredAssets; implementers must also handle the inherited onSuccess and
 * onFailure messages.
 */
package com.dranotia.restkit.util;

import com.dranotia.restkit.model.DiscoveredAssets;

import java.util.ArrayList;

public interface MSTDiscoveredAssetsCallback extends MSTRestKitCallback {

    void onDiscoveredAssetsReceived(ArrayList<DiscoveredAssets> discoveredAssets);

}
