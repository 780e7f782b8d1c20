/*
 * Holds four challenge and response strings, each defaulting to empty.
 */
package com.dranotia.android.data.model

data class MutualChallengeResponse(
    var qc: String = "",
    var rs: String = "",
    var qs: String = "",
    var rc: String = ""
)
