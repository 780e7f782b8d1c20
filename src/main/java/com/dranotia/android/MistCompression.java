/*
 * Gzip-compresses JSON requests into a compact framed form and turns complete gzip data back into
 * text. getCompressedStream serialises the object as UTF-8 and runs it through compress. It then
 * strips the fixed gzip header and prepends a one-byte marker of 1. Both lengths are recorded in
 * static fields shared by all callers. decompress expects a complete gzip stream with its header.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

class MistCompression {

    private static final String tag = "MistCompression";
    private static final Deflater defalter = new Deflater(Deflater.BEST_COMPRESSION, false);

    /**
     * Set by getCompressedStream as it proceeds; because they are static, concurrent callers
     * overwrite each other's values.
     */
    protected static long uncompressedLength;
    protected static long compressedLength;

    /**
     * Returns an empty array when the object is null or when encoding or compression fails.
     * Otherwise the length is the gzip output length minus 10, plus 1, e.g. 40 gzip bytes give 31:
     * the marker, the deflate data and the gzip trailer of CRC and size, which is kept.
     */
    protected static byte[] getCompressedStream(JSONObject jsonRequestObject) {

        byte[] finalCompressedStream = new byte[0];

        if (jsonRequestObject != null) {
            byte[] message = null;
            try {
                message = jsonRequestObject.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException exception) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(tag, "UnsupportedEncodingExcepion in getting uncompressed message byte array " + exception.getMessage());
                }
            }

            if (message != null) {
                uncompressedLength = message.length;

                byte[] compressionByte = new byte[]{0x1};

                byte[] compressedStream = null;
                try {
                    compressedStream = compress(message);
                } catch (IOException e) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(tag, "IOException in compressing " + e.getMessage());

                    }
                }

                if (compressedStream != null) {
                    // Drop the 10-byte gzip header and prefix a compression marker byte
                    byte[] actualCompressedStream = Arrays.copyOfRange(compressedStream, 10, compressedStream.length);

                    finalCompressedStream = new byte[actualCompressedStream.length + 1];

                    System.arraycopy(compressionByte, 0, finalCompressedStream, 0, 1);
                    System.arraycopy(actualCompressedStream, 0, finalCompressedStream, 1, actualCompressedStream.length);
                    compressedLength = finalCompressedStream.length;
                }

            }
        }

        return finalCompressedStream;
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * The 32 given to GZIPInputStream is its internal buffer size; reads also take 32-byte chunks
     * until read returns -1 at end of data. Data without a valid gzip header makes the constructor
     * throw IOException.
     */
    public static String decompress(byte[] zippedArray) throws IOException
    {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(zippedArray);
        GZIPInputStream gzipStream = new GZIPInputStream(inputStream, 32);
        StringBuilder stringBuilder = new StringBuilder();
        byte[] chr = new byte[32];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while(true) {
            int byteCount = gzipStream.read(chr);
            if (byteCount == -1) {
                break;
            }
            // Bytes are collected first and decoded once with the platform charset, so a
            // multi-byte character split across reads stays whole.
            outputStream.write(chr, 0, byteCount);
        }
        stringBuilder.append(new String(outputStream.toByteArray()));

        gzipStream.close();
        inputStream.close();

        if (MSTCentralManager.DEBUG)
            MistLog.d(tag, "Decompressed: " + stringBuilder.toString());

        return stringBuilder.toString();
    }

    /**
     * Encodes with the platform default charset, unlike getCompressedStream, which always uses
     * UTF-8.
     */
    public static byte[] compress(String stringStream) throws IOException
    {
        return compress(stringStream.getBytes());
    }

    /**
     * Closing the GZIPOutputStream before reading the bytes is required, because closing writes
     * the remaining deflate data and the trailer; without it the output would be incomplete.
     */
    public static byte[] compress(byte[] textBytes) throws IOException
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(textBytes.length);
        GZIPOutputStream stream = new GZIPOutputStream(byteStream);
        stream.write(textBytes);
        stream.close();
        byte[] compressedBytes = byteStream.toByteArray();
        byteStream.close();

        if (MSTCentralManager.VERBOSE)
            MistLog.v(tag, "Uncompressed: " + Arrays.toString(textBytes));
        if (MSTCentralManager.VERBOSE)
            MistLog.v(tag, "Compressed: " + Arrays.toString(compressedBytes));
        return compressedBytes;
    }
}
