/*
 * Thrown when an element is requested from an empty buffer; extending NoSuchElementException lets
 * callers catch it as that standard type.
 */
package com.zentario.jmapandroidsdk.main;

import java.util.NoSuchElementException;

/**
 * Exception that occurs when an element is requested
 * from an empty buffer.
 */
@SuppressWarnings("serial")
public class BufferUnderflowException
        extends
        NoSuchElementException {

    private final Throwable cause;

    public BufferUnderflowException() {
        this.cause = null;
    }

    public BufferUnderflowException(String message) {
        this(message, null);
    }

    public BufferUnderflowException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    /**
     * Returns the cause stored by the constructors, which is null for the first two, instead of
     * the inherited cause.
     */
    @Override
    public final Throwable getCause() {
        return this.cause;
    }
}
