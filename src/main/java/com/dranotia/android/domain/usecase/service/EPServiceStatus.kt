package com.dranotia.android.domain.usecase.service

//  status of the EPService
enum class EPServiceStatus {
    // connection is not established
    NOT_CONNECTED,

    // connection is being established
    CONNECTING,

    // connection is established
    CONNECTED,

    /**
     * Connection exists but cannot take more load.
     */
    OVERLOADED
}
