package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database snapshot (firebase-database is not served here): the
 * key and value of one node of the stand-in tree at the time of an event; beans are filled from it
 * through their setters.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The node as plain values: HashMap, String, Long, Double, Boolean or List; null when absent. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : FirebaseDatabase.MAPPER.convertValue(getValue(), valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        ParameterizedType type = (ParameterizedType) typeIndicator.getClass().getGenericSuperclass();
        return value == null ? null : FirebaseDatabase.MAPPER.convertValue(getValue(),
                FirebaseDatabase.MAPPER.getTypeFactory().constructType(type.getActualTypeArguments()[0]));
    }

    /** The child nodes, each as its own snapshot; none when the node is no map. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        // Children come in HashMap order, and a list node has none, unlike Firebase, which orders
        // children by key and gives a list's elements as children keyed "0", "1" and so on.
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(String.valueOf(child.getKey()), child.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
