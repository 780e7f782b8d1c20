/*
 * Names the kinds of network failure as plain enum constants.
 */
package com.dranotia.android

enum class NetworkError {
    noResponse,
    invalidResponse,
    dataIsNil,
    unknownError,
    requestFailed,
    notReachable

}
