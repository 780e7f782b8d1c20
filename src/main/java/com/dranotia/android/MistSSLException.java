package com.dranotia.android;

/**
 * Class defining the exception used for SSL errors
 */
public class MistSSLException extends Exception {

    /**
     * @param message description of the error
     */
    public MistSSLException(String message) {
        // Checked, so callers of getCipher must handle an unsupported suite name.
        super(message);
    }
}
