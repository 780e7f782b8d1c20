/*
 * Maps each ErrorType to fixed English text, the kind of message that pairs with an ErrorType in
 * the onError(error, message) callbacks.
 */
package com.dranotia.android

fun ErrorType.message(): String {
    // The when is used as an expression with no else branch, so adding an ErrorType constant
    // without a matching line here stops compilation.
    return when (this) {
        ErrorType.missingURL -> "url is missing"
        ErrorType.jsonEncodingFailed -> "json encoding failed "
        ErrorType.customeEncodingFailed -> "encoding failed"
        ErrorType.invalidToken -> "Mist SDK token either empty or invalid"
        ErrorType.invalidRequest -> "request is invalid"
        ErrorType.hostEnvironmentIsNil -> "environment host url is nil"
        ErrorType.unknownHost -> "unknown environment"
        ErrorType.valueIsMissing -> "Data is missing"
        // Connection status true corresponds to ConnectionStatus.CONNECTED, whose isConnected is
        // true.
        ErrorType.notConnected -> "Mist SDK is not connected to cloud please make sure SDK is started and the connection status is true before using this feature"
        ErrorType.mapDataNotAvailable -> "Map data is not available please use this feature after you get map info from onMapUpdated"
        ErrorType.clientInformationCallbackMissing -> "Please provide ClientInformationCallback in MistCallback"
        ErrorType.getInstanceNotCalled -> "Please use the latest start(config) method or if you are still using older deprecated method please first call getInstance before calling start"
        ErrorType.jmapConfigMissing -> "Jmap config data missing please check third party integration of your map in mist portal"
        ErrorType.failedToEnroll -> "Enrollment failed"
        ErrorType.noBleFound -> "MistSDK is stopped. No vBLE Beacon found for last 5 minutes. Please restart the sdk after some time."
    }
}
