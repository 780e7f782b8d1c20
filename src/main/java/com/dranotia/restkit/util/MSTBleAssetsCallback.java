/*
 * Delivers a list of BleAssets, on top of the inherited success and failure callbacks.
 */
package com.dranotia.restkit.util;

import com.dranotia.restkit.model.BleAssets;

import java.util.ArrayList;

public interface MSTBleAssetsCallback extends MSTRestKitCallback {

    void onBleAssetsReceived(ArrayList<BleAssets> bleAssets);

    }
