/*
 * Delivers a list of SdkClients through onSdkClientsReceived, on top of the inherited success and
 * failure callbacks.
 */
package com.dranotia.restkit.util;

import com.dranotia.restkit.model.SdkClients;

import java.util.ArrayList;

public interface MSTSdkClientsCallback extends MSTRestKitCallback {

    void onSdkClientsReceived(ArrayList<SdkClients> sdkClients);
}
