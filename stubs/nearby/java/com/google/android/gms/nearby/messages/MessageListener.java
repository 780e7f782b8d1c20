// Stand-in for Google Play services Nearby (play-services-nearby, which no registry here serves): the members the app calls.
package com.google.android.gms.nearby.messages;

/** Receives the messages that come into and go out of range. */
public abstract class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
