/*
 * Bundles the key, counter, two questions, session information and timestamp for one OCRA
 * calculation; only password is optional.
 */
package com.dranotia.android.data.model.request

data class OCRARequest(
    val key: String,
    val counter: Long,
    val question1: String,
    val question2: String,
    val password: String = "",
    val sessionInformation: String,
    val timeStamp: Long,
)
