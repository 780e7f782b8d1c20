/*
 * Delivers a list of SdkClients through onMapSdkClientReceived, on top of the inherited success
 * and failure callbacks.
 */
package com.dranotia.restkit.util;

import com.dranotia.restkit.model.SdkClients;

import java.util.ArrayList;

public interface MSTMapSdkClientsCallback extends MSTRestKitCallback {

    void onMapSdkClientReceived(ArrayList<SdkClients> sdkClients);
}
