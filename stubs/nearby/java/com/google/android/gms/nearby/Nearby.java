// Stand-in for Google Play services Nearby (play-services-nearby, which no registry here serves): the members the app calls.
package com.google.android.gms.nearby;

import com.google.android.gms.nearby.messages.Messages;

/** Entry point of the Nearby Messages API. */
public final class Nearby {
    public static final Messages Messages = new Messages();

    private Nearby() {
    }
}
