package com.dranotia.android

/**
 * Constant names are part of the public API and are matched exhaustively in ErrorType.message().
 * Renaming or removing one breaks callers and that mapping. Adding one requires a new message
 * branch.
 */
enum class ErrorType {
    /**
     * Mist SDK return this type of error when url is missing
     */
    missingURL,

    /**
     * Mist SDK return this type of error when Json encoding failed
     */
    jsonEncodingFailed,

    /**
     * Mist SDK return this type of error when Encoding failed
     */
    customeEncodingFailed,

    /**
     * Mist SDK return this type of error when Token is empty or invalid
     */
    invalidToken,

    /**
     * Mist SDK return this type of error when request is invalid
     */
    invalidRequest,

    /**
     * Mist SDK return this type of error when environment host url is nil
     */
    hostEnvironmentIsNil,

    /**
     *  Mist SDK will return this type of error when unknown host
     */
    unknownHost,

    /**
     * Mist SDK return this type of error when data is missing
     */
    valueIsMissing,

    /**
     * Mist SDK wil send this error if it is not connected with cloud
     */
    notConnected,

    /**
     * Mist SDK wil send this error when developer tries to get map data before sdk get map data from onMapUpdated
     */
    mapDataNotAvailable,

    /**
     * Mist SDK wil return this error developer is not using ClientInformationCallback in MistCallback
     */
    clientInformationCallbackMissing,

    /**
     * Mist SDK wil return this error developer is using object of MistSDK before calling getInstance
     */
    getInstanceNotCalled,

    /**
     *  Mist SDK will return this error jmap config data is not available, please check third party integration.
     */
    jmapConfigMissing,

    /**
    Mist SDK return this error when there is any error in enrollment
     */
    failedToEnroll,

    /**
    Mist SDK return this error when no vBLE beacon was found for a while and the SDK is stopped.
     */
    noBleFound
}
