/*
 * Contract for reversible string encryption, where either direction may return null.
 */
package com.dranotia.android.utils

interface Crypter {
    fun encrypt(stringToEncrypt: String): String?
    fun decrypt(stringToDecrypt: String): String?
}
