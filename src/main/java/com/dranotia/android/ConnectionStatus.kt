package com.dranotia.android

/**
 * The default argument is never used, since both constants pass isConnected explicitly.
 */
enum class ConnectionStatus(val isConnected: Boolean = false) {
    /**
     * Return CONNECTED when connection with Mist cloud is established.
     */
    CONNECTED(true),

    /**
     * Return DISCONNECTED when there is no connection with Mist cloud
     */
    DISCONNECTED(false)
}
