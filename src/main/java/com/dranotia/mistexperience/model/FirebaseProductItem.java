/*
 * Pairs a key with a product through final fields. The product is held by reference, so later
 * changes to it show through getValue.
 */
package com.dranotia.mistexperience.model;

/**
 * A Product with its key under the org's inventory node, as InventoryFirebaseManager posts and writes it.
 */
public class FirebaseProductItem {
    private final String key;
    private final Product value;

    public FirebaseProductItem(String key, Product value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Product getValue() {
        return value;
    }
}
