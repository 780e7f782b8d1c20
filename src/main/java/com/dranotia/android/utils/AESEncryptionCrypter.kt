/*
 * Implements Crypter with AES in CBC mode and PKCS5 padding, using a key derived from a
 * passphrase. The constructor hashes the passphrase once into the shared secretKey, which both
 * encrypt and decrypt then use. Encrypt emits Base64 text of a fresh random IV followed by the
 * ciphertext, and decrypt splits that layout back apart. Both methods log any failure and return
 * null.
 */
package com.dranotia.android.utils

import android.util.Base64
import com.dranotia.android.domain.usecase.logging.MistLogger
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AESEncryptionCrypter(encryptionKey: String) : Crypter {
    private lateinit var key: ByteArray
    private lateinit var secretKey: SecretKeySpec

    init {
        try {
            // SHA-256 turns a passphrase of any length into 32 bytes, so the cipher always gets an
            // AES-256 key.
            key = encryptionKey.toByteArray(charset("UTF-8"))
            val sha: MessageDigest = MessageDigest.getInstance("SHA-256")
            key = sha.digest(key)
            secretKey = SecretKeySpec(key, "AES")
        } catch (e: NoSuchAlgorithmException) {
            e.message?.let { MistLogger.error(it) }
        } catch (e: UnsupportedEncodingException) {
            e.message?.let { MistLogger.error(it) }
        }
    }

    override fun encrypt(stringToEncrypt: String): String? {
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val iv = ByteArray(cipher.blockSize)
            // A new random IV on each call means equal plaintexts give different outputs. Decrypt
            // can only recover the IV because it is stored at the front of the output.
            SecureRandom().nextBytes(iv)
            val ivParams = IvParameterSpec(iv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams)
            val encryptedTextBytes: ByteArray = cipher.doFinal(stringToEncrypt.toByteArray(charset("UTF-8")))
            // The IV is prepended to the ciphertext
            val combined = getCombinedArray(iv, encryptedTextBytes)
            // Example: "hello" pads to one 16-byte block, and with the 16-byte IV that makes 32
            // bytes, or 44 Base64 characters. NO_WRAP keeps the output on one line.
            return Base64.encodeToString(combined, Base64.NO_WRAP)
        } catch (e: java.lang.Exception) {
            MistLogger.error("Error while encrypting: $e")
        }
        return null
    }

    override fun decrypt(stringToDecrypt: String): String? {
        return try {
            val decoded: ByteArray = Base64.decode(stringToDecrypt, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // The first blockSize bytes (16 for AES) are the IV and the rest is ciphertext,
            // mirroring getCombinedArray.
            val v: ByteArray = decoded.copyOfRange(cipher.blockSize, decoded.size)
            val iv: ByteArray = decoded.copyOfRange(0, cipher.blockSize)
            val ivParams = IvParameterSpec(iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams)
            val decryptedTextBytes: ByteArray = cipher.doFinal(v)
            String(decryptedTextBytes, Charsets.UTF_8)
        } catch (e: java.lang.Exception) {
            MistLogger.error("Error while decrypting: $e")
            null
        }
    }

    /**
     * Concatenates one then two. With a 16-byte one, index 16 maps to two[0].
     */
    private fun getCombinedArray(one: ByteArray, two: ByteArray): ByteArray {
        val combined = ByteArray(one.size + two.size)
        for (i in combined.indices) {
            combined[i] = if (i < one.size) one[i] else two[i - one.size]
        }
        return combined
    }
}
