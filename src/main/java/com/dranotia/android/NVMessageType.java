/*
 * Lists eleven message and connection event kinds as named constants. No values or behaviour are
 * attached to them.
 */
package com.dranotia.android;

enum NVMessageType {
    EP_TERM_PING,
    EP_TERM_HELLO,
    EP_TERM_AUTH_REPLY,
    EP_TERM_DATA,
    EP_TERM_REST,
    EP_TERM_TELEMETRY,
    EP_APP_MODIFIED_LOCATION,
    WEBSOCKET_PING,
    CONNECTION_ERROR,
    CONNECTION_CLOSED,
    EP_TERM_TIME
}
