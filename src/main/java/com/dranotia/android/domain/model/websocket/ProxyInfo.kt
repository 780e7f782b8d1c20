/*
 * Holds a proxy host, a port kept as a string, and non-proxy hosts, all nullable.
 */
package com.dranotia.android.domain.model.websocket

data class ProxyInfo(
    val proxyHost: String?,
    val proxyPort: String?,
    val nonProxyHosts: String?
)
