package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database child listener (firebase-database is not served
 * here): told on the main looper of each child added, changed or removed under its node.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
