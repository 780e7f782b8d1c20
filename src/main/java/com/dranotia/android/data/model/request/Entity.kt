/*
 * Two sides, server and client, each holding an uppercase string equal to its name.
 */
package com.dranotia.android.data.model.request

enum class Entity(val value: String) {
    SERVER("SERVER"),
    CLIENT("CLIENT")
}
