package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database type token (firebase-database is not served here): an
 * anonymous subclass names the generic type that DataSnapshot.getValue fills.
 */
public abstract class GenericTypeIndicator<T> {
}
