// Stand-in for Google Play services Nearby (play-services-nearby, which no registry here serves): the members the app calls.
package com.google.android.gms.nearby.messages;

import java.io.Serializable;

/** A Nearby message: its content bytes and type. */
public class Message implements Serializable {
    private final byte[] content;
    private final String type;

    /**
     * Takes null or oversized content without a check, unlike Nearby's Message, which throws.
     */
    public Message(byte[] content, String type) {
        this.content = content;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
