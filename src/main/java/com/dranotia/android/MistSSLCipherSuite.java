/*
 * Lists the supported TLS cipher suite names and maps each name to its numeric suite identifier.
 * getCipherSuites supplies the names, and getCipher translates one of them back, throwing
 * MistSSLException for a name it does not know.
 */
package com.dranotia.android;

/**
 * TLS Cipher Suites
 */
public final class MistSSLCipherSuite {


    /**
     * Return a String Array of the Supported Cipher Suites
     */
    protected static String[] getCipherSuites() {
        // Every name in this array has a matching case in getCipher. A suite added here must also
        // be added there, or getCipher will throw for it.
        return new String[]{
                "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_RSA_WITH_AES_128_CBC_SHA"
        };
    }
    /**
     * Translates the Named Value of the Cipher Suite into its integer id
     */
    protected static int getCipher(String name) throws Exception
    {
        // The string switch matches exactly and case-sensitively. A null name throws
        // NullPointerException before any case is checked.
        switch (name)
        {

            case "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256":
                return 0xC02B;

            case "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384":
                return 0xC02C;

            case "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256":
                return 0xC02F;

            case "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384":
                return 0xC030;

            case "TLS_RSA_WITH_AES_128_CBC_SHA":
                return 0x002F;

            default:
                // Any name not listed above, including a different-case spelling, ends here, and
                // the message includes that name.
                throw new MistSSLException(String.format("\"Unsupported SSL Ciper Suite\" %s", name));
        }
    }

}
