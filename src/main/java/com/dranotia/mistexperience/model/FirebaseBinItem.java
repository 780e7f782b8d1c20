/*
 * Pairs a key with a bin through final fields. The bin is held by reference, so later changes to
 * it show through getValue.
 */
package com.dranotia.mistexperience.model;

/**
 * A StorageBin with its key under the org's inventory node, as InventoryFirebaseManager posts and writes it.
 */
public class FirebaseBinItem {
    private final String key;
    private final StorageBin value;

    public FirebaseBinItem(String key, StorageBin value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public StorageBin getValue() {
        return value;
    }
}
