/*
 * Beacon data with string ids; a null namespace or instance shows as "null" in getId().
 */
package com.dranotia.android.domain.model

/**
 * A beacon heard by the scanner or listed by the cloud; cached under getId().
 */
data class GenericBeacon(
    var namespaceId: String? = null,
    var namespace: String? = null,
    var instance: String? = null,
    var uuid: String? = null,
    var major: String? = null,
    var minor: String? = null
) {
    /**
     * Declared outside the constructor, so rssis is left out of equals, hashCode and copy.
     */
    val rssis: ArrayList<Int> = ArrayList()

    fun getId(): String = "$namespace.$instance"
}
