/*
 * Renders an exception's printed stack trace, causes included, into one string.
 */
package com.dranotia.android;

import java.io.PrintWriter;
import java.io.StringWriter;

class MistExceptionUtils {
    static String exceptionStackTraceToString(Exception exception) {
        StringWriter writer = new StringWriter();
        exception.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
