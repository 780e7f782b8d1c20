package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database error (firebase-database is not served here). The
 * in-process tree refuses no read or write, so nothing raises one; listeners name the type.
 */
public class DatabaseError {
}
