/*
 * Builds a compact payload from a string: its UTF-8 bytes are gzip-compressed, the gzip header is
 * cut off, and one handshake byte is put in front. The private compress helper does the gzip work.
 * Any encoding or I/O failure gives an empty array instead of an exception.
 */
package com.dranotia.android.utils

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.Arrays
import java.util.zip.GZIPOutputStream

object DataCompressor {

    fun getCompressedStream(uncompressedString: String): ByteArray {
        var returnStream: ByteArray? = null
        val uncompressedBytes: ByteArray? = try {
            uncompressedString.toByteArray(charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            null
        }
        if (uncompressedBytes != null) {
            // Leading handshake byte
            val handshake = byteArrayOf(1)
            val compressedBytes = try {
                compress(uncompressedBytes)
            } catch (e: IOException) {
                null
            }
            // Drop the 10-byte gzip header and prepend the handshake byte
            if (compressedBytes != null) {
                // A gzip stream written without a file name starts with a fixed 10-byte header, so
                // what is left is the deflate data plus the 8-byte CRC-32 and size trailer.
                // Example: 30 compressed bytes become 20 here and 21 in the result.
                val compressedMessage = Arrays.copyOfRange(compressedBytes, 10, compressedBytes.size)
                returnStream = ByteArray(compressedMessage.size + 1)
                System.arraycopy(handshake, 0, returnStream, 0, 1)
                System.arraycopy(compressedMessage, 0, returnStream, 1, compressedMessage.size)
            }
        }
        // An empty array, never null, tells callers that compression failed.
        return returnStream ?: ByteArray(0)
    }

    @Throws(IOException::class)
    private fun compress(uncompressedBytes: ByteArray): ByteArray {
        val outputStream = ByteArrayOutputStream(uncompressedBytes.size)
        val gzipOS = GZIPOutputStream(outputStream)
        gzipOS.write(uncompressedBytes)
        // Closing finishes the deflate stream and writes the trailer. It must come before
        // toByteArray, or the output would be cut short.
        gzipOS.close()
        val compressedBytes = outputStream.toByteArray()
        outputStream.close()
        return compressedBytes
    }
}
