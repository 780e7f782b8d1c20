/*
 * Delivers a single SdkClientInfo object rather than a list, on top of the inherited success and
 * failure callbacks.
 */
package com.dranotia.restkit.util;

import com.dranotia.restkit.model.SdkClientInfo;

public interface MSTSdkClientInfoCallback extends MSTRestKitCallback {

    void onSdkClientInfoReceived(SdkClientInfo sdkClientInfo);
}
