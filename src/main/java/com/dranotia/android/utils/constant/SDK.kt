/*
 * Each constant carries a fixed string, read through value.
 */
package com.dranotia.android.utils.constant

enum class SDK(val value: String) {
  SHARED_PREFERENCE_KEY("mist-core-sdk"),
  CLIENT_UUID_KEY("mist-uuid");
}
