package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database value listener (firebase-database is not served
 * here): given the node's value on the main looper.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
