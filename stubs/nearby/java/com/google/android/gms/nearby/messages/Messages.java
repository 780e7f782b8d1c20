// Stand-in for Google Play services Nearby (play-services-nearby, which no registry here serves): the members the app calls.
package com.google.android.gms.nearby.messages;

import android.content.Intent;

/** Nearby Messages: hands the message a background subscription's intent carries to a listener. */
public class Messages {
    /** Intent extras holding a found or a lost {@link Message}. */
    public static final String EXTRA_FOUND = "com.google.android.gms.nearby.messages.FOUND";
    public static final String EXTRA_LOST = "com.google.android.gms.nearby.messages.LOST";

    public void handleIntent(Intent intent, MessageListener listener) {
        Message found = (Message) intent.getSerializableExtra(EXTRA_FOUND);
        Message lost = (Message) intent.getSerializableExtra(EXTRA_LOST);
        if (found != null) listener.onFound(found);
        if (lost != null) listener.onLost(lost);
    }
}
