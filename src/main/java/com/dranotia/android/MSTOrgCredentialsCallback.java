/*
 * Receives enrollment credentials or an error text, together with the token's environment letter.
 */
package com.dranotia.android;

public interface MSTOrgCredentialsCallback {
  void onReceivedSecret(String secretName, String viewableUUID, String secretKey, String errorMsg,String envType);
}
