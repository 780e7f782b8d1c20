package com.dranotia.android

/**
 * Only onMapUpdated and onRelativeLocationUpdated are abstract. The other four have empty
 * defaults, so implementers override just the events they need, and unhandled errors or events are
 * silently dropped.
 */
interface IndoorLocationCallback {

    /**
     * This method will contain the MistMap object.
     * @param map MistMap object which contains methods and fields related to the map.
     */
    fun onMapUpdated(map: MistMap)

    /**
     * This method will return MistPoint object with relative location updates.
     * @param relativeLocation the relative location.
     */

    fun onRelativeLocationUpdated(relativeLocation: MistPoint)

    /**
     * This method will call when there is some change in Mist SDK connection status.
     * Connected if SDK get connected with Mist cloud.
     * Disconnected Mist SDK do not get/receive any live update.
     *
     */
    fun onConnectionStatus(connectionStatus: ConnectionStatus) {}

    /**
     * This method will return error if MistSDK encounters any operational runtime error.
     * It will specify error type and error message.
     */
    fun onError(error: ErrorType, message: String) {}

    /**
     * This method will call when an event occurs.
     * @param event the received event
     */
    fun onReceiveEvent(event: MistEvent) {}

    /**
     * This method provide org information.
     * */
    fun onReceivedOrgInfo(tokenName: String?, orgID: String?) {}
}
