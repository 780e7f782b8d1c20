/*
 * Gathers Eddystone UIDs grouped by namespace into a map from namespace to a set of UIDs. One
 * overload replaces a whole set and the other adds a single UID, creating the set on first use.
 */
package com.dranotia.android.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SiteSearchRequest {

    private Map<String, HashSet<String>> eddystone_uids;

    public SiteSearchRequest() {
        eddystone_uids = new HashMap<String, HashSet<String>>();
    }

    /**
     * Returns the live map, not a copy, so caller changes alter this request.
     */
    public Map<String, HashSet<String>> getEddystoneUids() {
        return eddystone_uids;
    }

    /**
     * Replaces any set already stored for namespace and keeps the caller's set itself, so later
     * changes to it show here.
     */
    public void setEddystoneUids(String namespace, HashSet<String> uids) {
        eddystone_uids.put(namespace, uids);
    }

    public void setEddystoneUids(String namespace, String uid) {

        if(eddystone_uids.containsKey(namespace)) {

            // Adds into the stored set in place; a duplicate uid leaves it unchanged, and the put
            // below stores the same set again.
            HashSet<String> uids = eddystone_uids.get(namespace);
            uids.add(uid);

            eddystone_uids.put(namespace, uids);

        } else { //create set

            HashSet<String> uids = new HashSet<String>();
            uids.add(uid);

            eddystone_uids.put(namespace, uids);

        }

    }

    @Override
    public String toString() {

        return "SiteSearchRequest{" +
                "eddystone_uids=" + eddystone_uids +
                '}';

    }
}
