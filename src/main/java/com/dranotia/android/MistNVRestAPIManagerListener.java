/*
 * Declares a callback that returns a REST action's response text together with its socket client.
 */
package com.dranotia.android;

public interface MistNVRestAPIManagerListener {
    void onRestResponse(MistNVWebSocketClient webSocketClient, String action, String responseString);
}
