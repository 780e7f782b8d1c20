package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Stand-in for the Firebase Realtime Database client (firebase-database is not served here): one
 * in-process tree of values (maps, String, Long, Double, Boolean, lists) that every reference of the
 * process reads and writes. Listeners fire on the main looper after each change, as the real client
 * delivers them; beans map to and from the tree through their getters and setters (Jackson).
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /** The tree; never changed in place, each write builds a new spine. */
    private Map<String, Object> root = Collections.emptyMap();
    private final List<Registration> registrations = new ArrayList<>();

    static final class Registration {
        final List<String> path;
        final Object listener;
        volatile boolean active = true;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    /**
     * Builds the instance on first call with no setup, unlike Firebase, whose getInstance throws
     * IllegalStateException while the default FirebaseApp is not initialised.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        // Accepts any characters in a path, while Firebase rejects a path holding ".", "#", "$",
        // "[" or "]" with a DatabaseException; the same holds for DatabaseReference.child.
        return new DatabaseReference(this, DatabaseReference.append(Collections.emptyList(), path));
    }

    /** Writes every (path, value) pair at once, then raises the events and the completion. */
    synchronized void write(DatabaseReference ref, Map<List<String>, Object> values, DatabaseReference.CompletionListener done) {
        Map<String, Object> before = root;
        for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
            Object value = put(root, entry.getKey(), 0, toTree(entry.getValue()));
            root = value == null ? Collections.emptyMap() : asMap(value);
        }
        for (Registration registration : registrations) {
            raise(registration, get(before, registration.path), get(root, registration.path));
        }
        if (done != null) {
            post(null, () -> done.onComplete(null, ref));
        }
    }

    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        raise(registration, null, get(root, path));
    }

    synchronized void readOnce(List<String> path, ValueEventListener listener) {
        Object value = get(root, path);
        post(null, () -> listener.onDataChange(snapshot(path, value)));
    }

    synchronized void removeListener(Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    /** Child events for a child listener: removed children first, then added and changed in key order. */
    private void raise(Registration registration, Object before, Object after) {
        if (Objects.equals(before, after) || !(registration.listener instanceof ChildEventListener)) {
            return;
        }
        ChildEventListener listener = (ChildEventListener) registration.listener;
        Map<String, Object> old = asMap(before);
        Map<String, Object> now = asMap(after);
        for (String key : new TreeSet<>(old.keySet())) {
            if (!now.containsKey(key)) {
                DataSnapshot snapshot = snapshot(child(registration.path, key), old.get(key));
                post(registration, () -> listener.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        // Keys sort as plain strings here, so "10" comes before "9", and previousChildName follows
        // that order; Firebase sorts integer-like keys numerically and ahead of the other keys.
        for (String key : new TreeSet<>(now.keySet())) {
            DataSnapshot snapshot = snapshot(child(registration.path, key), now.get(key));
            String previousKey = previous;
            if (!old.containsKey(key)) {
                post(registration, () -> listener.onChildAdded(snapshot, previousKey));
            } else if (!old.get(key).equals(now.get(key))) {
                post(registration, () -> listener.onChildChanged(snapshot, previousKey));
            }
            previous = key;
        }
    }

    private static void post(Registration registration, Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registration == null || registration.active) {
                event.run();
            }
        });
    }

    private DataSnapshot snapshot(List<String> path, Object value) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
    }

    private static List<String> child(List<String> path, String key) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(key);
        return childPath;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = asMap(node).get(key);
        }
        return node;
    }

    /** A copy of node with value at path (null removes it); empty maps vanish, as in Firebase. */
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>(asMap(node));
        Object child = put(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            copy.remove(path.get(index));
        } else {
            copy.put(path.get(index), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Normalises a written value: whole numbers to Long, others to Double, beans to maps. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) ((Number) value).longValue() : (Object) number;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        } else if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toTree(item));
            }
            return list.isEmpty() ? null : list;
        }
        return toTree(MAPPER.convertValue(value, Map.class));
    }

    /** A deep copy handed to a reader, so that changing it leaves the tree as it is. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : asMap(value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }
}
