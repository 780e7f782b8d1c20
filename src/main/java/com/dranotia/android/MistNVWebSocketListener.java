/*
 * Declares the callbacks a web socket client uses to report its events: connection and
 * disconnection with a code and reason, connection status text, raw and notification messages,
 * server time strings, status codes for location actions, and errors. Every callback except
 * onError receives the client that reported the event.
 */
package com.dranotia.android;

public interface MistNVWebSocketListener {

    void onNotificationMessage(MistNVWebSocketClient webSocketClient,
                               String jsonPayload);

    void onConnected(MistNVWebSocketClient webSocketClient);

    void onReceivedTime(MistNVWebSocketClient webSocketClient,
                        String timeStampString);

    void onLocationResponse(final MistNVWebSocketClient webSocketClient,
                            final String action, final int statusCode);

    void onMessage(MistNVWebSocketClient webSocketClient, String text);

    void onConnectionStatus(MistNVWebSocketClient webSocketClientClient, String status);

    void onError(final Exception ex);

    void onDisconnected(MistNVWebSocketClient webSocketClient,
                        int code, String reason);

}
