package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database reference (firebase-database is not served here): a
 * path into the process's one tree of FirebaseDatabase, with the writes, reads and listeners that
 * the app calls.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The path with the segments of relative ("a/b") appended; empty segments are skipped. */
    static List<String> append(List<String> path, String relative) {
        List<String> result = new ArrayList<>(path);
        for (String segment : relative.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return Collections.unmodifiableList(result);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, append(path, pathString));
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(this, Collections.singletonMap(path, value), listener);
    }

    public void updateChildren(Map<String, Object> update) {
        updateChildren(update, null);
    }

    /** Replaces each named child (a key may be a relative path); a null value removes it. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(append(path, entry.getKey()), entry.getValue());
        }
        database.write(this, values, listener);
    }

    public void removeValue() {
        setValue(null, null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readOnce(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        // Drops the listener from every path it was added at, while Firebase removes it only from
        // this reference's location.
        database.removeListener(listener);
    }

    @Override
    public String toString() {
        // Gives only the path, as "/a/b", unlike a Firebase reference, whose toString gives the
        // full database URL.
        return "/" + String.join("/", path);
    }
}
