/*
 * Builds static lookup tables from pages of beacon records downloaded for an organization, then
 * maps beacons seen while scanning back to an iBeacon identity. procuredBeacon fills filterHashMap
 * with "uuid:major:minor" strings, keyed by iBeacon or Eddystone-UID identifiers, and for "ap"
 * records also stores their minors per uuid and major in listOfVBLEs. getParametersForBeacon
 * builds the same kind of key from a scanned beacon and returns the stored uuid, major and minor,
 * or null when the key is absent, which drops beacons not loaded for the current organization. The
 * tables must be filled before any lookup can match, and passing a different organization ID
 * empties them first.
 */
package com.dranotia.android;

import android.util.SparseArray;

import com.google.common.primitives.Ints;
import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for populating the in-memory storage for beacons and
 * providing the filtered list of beacons when scanned beacons are provided to
 * the functions in this class.
 */

class MistFilterManager {

    /**
     * Organization whose beacons the tables now hold; compared case-insensitively so that
     * reloading the same organization adds to the tables instead of replacing them.
     */
    private static String currentOrgID;
    /**
     * Four zero hex digits that, after the 4-digit swapped major and 4-digit swapped minor, make
     * up a 12-hex-digit Eddystone-UID instance.
     */
    private static final String EDDY_UID_INSTANCE_PADDING_FOR_MIST_VBLES = "0000";
    /**
     * Key is a lowercase iBeacon key (uuid + major + minor, no separators) or Eddystone-UID key
     * (namespace + instance); value is "uuid:major:minor" in lowercase, the only format
     * processHashForBeaconReceived accepts.
     */
    private static HashMap<String, String> filterHashMap = new HashMap<>();
    /**
     * Maps a uuid string, case as received, to a SparseArray from major to that major's minors;
     * filled only from "ap" records.
     */
    protected static HashMap<String, SparseArray<int[]>> listOfVBLEs = new HashMap<>();

    /**
     * Empties both tables but keeps currentOrgID, so a later call with that same organization does
     * not clear them again.
     */
    protected static void clearData() {
        if (filterHashMap != null) {
            filterHashMap.clear();
        }
        if (listOfVBLEs != null) {
            listOfVBLEs.clear();
        }
    }

    /**
     * orgID is dereferenced and must be non-null. On the first call currentOrgID is null,
     * equalsIgnoreCase returns false, and the tables are cleared before loading.
     */
    static void procuredBeacon(ArrayList<JSONArray> pageArr, String orgID) {
        if (!orgID.equalsIgnoreCase(currentOrgID)) {
            clearData();
            currentOrgID = orgID;
        }
        // Null pages are skipped, so a page that failed to load does not stop the remaining pages.
        for (JSONArray jArr : pageArr) {
            if (jArr == null) {
                continue;
            }
            for (int i = 0; i < jArr.length(); i++) {
                // Each record has its own try, so a JSONException from one malformed entry is
                // logged and the loop moves on to the next entry.
                try {
                    JSONObject jBeacon = jArr.getJSONObject(i);
                    String type = null;
                    if (jBeacon != null && jBeacon.has("type")) {
                        type = jBeacon.getString("type");
                    } else {
                        if (MSTCentralManager.ERROR) {
                            MistLog.e(MSTCentralManager.tag, "No type in the beacon response. Discarding");
                        }
                        continue;
                    }
                    String key = null;
                    // Types other than the four constants match no case and are dropped without
                    // logging.
                    switch (type) {
                        case MistFilterManager.TYPE_AP:
                            MistFilterManager.processAPNamespaceInstance(jBeacon, type);
                            break;
                        case TYPE_EDDY_UID:
                            key = keyForEddystoneUID(jBeacon);
                            // Lowercasing here matches getParametersForBeacon, which lowercases
                            // the scanned uuid, namespace and instance before building its lookup
                            // key.
                            key = key != null ? key.toLowerCase() : key;
                            if (key != null) {
                                putHashValueInList(jBeacon, key, type);
                            }
                            break;
                        // Eddystone-URL records add nothing to either table, so URL beacons never
                        // pass the filter.
                        case TYPE_EDDY_URL:
                            break;
                        case TYPE_IBEACON:
                            key = keyForiBeacon(jBeacon);
                            key = key != null ? key.toLowerCase() : key;
                            if (key != null) {
                                putHashValueInList(jBeacon, key, type);
                            }
                            break;
                    }
                } catch (JSONException j) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(MSTCentralManager.tag, "JSONException in procuredBeacon() of MistFilterManager");
                    }
                }
            }
        }
    }

    protected static void updatedBeacon(JSONObject jsonObject) {

    }

    protected static void deletedBeacon(JSONObject jsonObject) {

    }

    /**
     * Stores key to "uuid:major:minor" for non-AP records that carry uuid, major and minors; a
     * record missing any of the three is skipped without a log.
     */
    private static void putHashValueInList(JSONObject jBeacon, String key, String type) {
        if (!type.equalsIgnoreCase(MistFilterManager.TYPE_AP)) {
            try {
                if (jBeacon.has("uuid") && jBeacon.has("major") && jBeacon.has("minors")) {
                    String uuidVal = jBeacon.getString("uuid");
                    int majorVal = jBeacon.getInt("major");
                    JSONArray minorArr = jBeacon.getJSONArray("minors");
                    // A non-AP record must name exactly one minor, because the key it is stored
                    // under identifies a single beacon; zero or several minors are logged and
                    // skipped.
                    if (minorArr.length() == 1) {
                        int minorVal = minorArr.getInt(0);
                        String hashValue = uuidVal.concat(":").concat(Integer.toString(majorVal)).concat(":").concat(Integer.toString(minorVal)).toLowerCase();
                        filterHashMap.put(key, hashValue);
                    } else {
                        if (MSTCentralManager.ERROR) {
                            MistLog.e(MSTCentralManager.tag, "For a third party beacon, minor array count is incorrectly equal to " + minorArr.length());
                        }
                    }
                }
            } catch (JSONException j) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(MSTCentralManager.tag, "JSONException in putHashValueInList() of MistFilterManager");
                }
            }
        }
    }

    /**
     * For an "ap" record, merges its minors into listOfVBLEs and adds one Eddystone-UID key per
     * minor to filterHashMap, so an AP seen as Eddystone-UID resolves to its iBeacon identity. An
     * empty minors array adds nothing to either table.
     */
    private static void processAPNamespaceInstance(JSONObject jBeacon, String type) {
        try {
            if (type.equalsIgnoreCase(MistFilterManager.TYPE_AP) && jBeacon.has("uuid") && jBeacon.has("major") && jBeacon.has("minors")) {
                String uuidVal = jBeacon.getString("uuid");
                int majorVal = jBeacon.getInt("major");
                JSONArray minorArr = jBeacon.getJSONArray("minors");
                if (minorArr != null && minorArr.length() > 0) {
                    int minorArray[] = new int[minorArr.length()];
                    for (int ctr = 0; ctr < minorArr.length(); ctr++) {
                        minorArray[ctr] = minorArr.getInt(ctr);
                    }
                    updateListOfVBLEs(uuidVal, majorVal, minorArray);
                }
                // Hex digits are byte-swapped, for example major 258 (0x0102) becomes "0201".
                String majorHex = integerToHexString(majorVal, true);

                // Each minor maps an Eddystone-UID key (namespace + instance) to its iBeacon form.
                if (minorArr != null && minorArr.length() > 0) {
                    for (int i = 0; i < minorArr.length(); i++) {
                        int minorValue = minorArr.getInt(i);
                        String majorValue = majorHex;

                        String hiBeacon = uuidVal.concat(":").concat(Integer.toString(majorVal)).concat(":").concat(Integer.toString(minorValue)).toLowerCase();
                        String minorHex = integerToHexString(minorValue, true);
                        // The first 23 characters of a hyphenated UUID are 8-4-4-4 groups, giving
                        // the 20 hex digits of a 10-byte Eddystone namespace. A uuid shorter than
                        // 23 characters throws StringIndexOutOfBoundsException, which the
                        // JSONException handler does not catch.
                        String namespace = uuidVal.substring(0, 23).replace("-", "").toLowerCase();
                        // Instance is swapped major + swapped minor + "0000": major 258 and minor
                        // 1 give "0201" + "0100" + "0000" = "020101000000", while the value keeps
                        // the decimal form "uuid:258:1".
                        String instance = majorValue.concat(minorHex).concat(EDDY_UID_INSTANCE_PADDING_FOR_MIST_VBLES).toLowerCase();
                        filterHashMap.put(namespace.concat(instance), hiBeacon);
                    }
                }
            }
        } catch (JSONException j) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "JSONException in processAPNamespaceInstance() of MistFilterManager");
            }
        }
    }

    /**
     * If the uuid and major are already present, the old and new minors are merged through a
     * TreeSet into a sorted array without duplicates, so existing [5, 3] plus new [3, 7] becomes
     * [3, 5, 7]. A new uuid or major stores minorArr as passed, unsorted and unmerged.
     */
    private static void updateListOfVBLEs(String uuidVal, int majorVal, int minorArr[]) {
        if (listOfVBLEs == null) {
            listOfVBLEs = new HashMap<>();
        }
        if (listOfVBLEs.containsKey(uuidVal)) {
            SparseArray<int[]> specificUUIDData = listOfVBLEs.get(uuidVal);
            if (specificUUIDData.indexOfKey(majorVal) > -1) {
                int[] preExisttingMinors = specificUUIDData.get(majorVal);
                TreeSet<Integer> minorTree = new TreeSet<>();
                minorTree.addAll(Ints.asList(preExisttingMinors));
                minorTree.addAll(Ints.asList(minorArr));
                int aggregateMinors[] = new int[minorTree.size()];
                int index = 0;
                for (Integer in : minorTree) {
                    aggregateMinors[index] = in;
                    index++;
                }
                specificUUIDData.put(majorVal, aggregateMinors);
                listOfVBLEs.put(uuidVal, specificUUIDData);
            } else {
                specificUUIDData.put(majorVal, minorArr);
                listOfVBLEs.put(uuidVal, specificUUIDData);
            }
        } else {
            SparseArray<int[]> majorOfUUID = new SparseArray<>();
            majorOfUUID.put(majorVal, minorArr);
            listOfVBLEs.put(uuidVal, majorOfUUID);
        }
    }

    /**
     * Returns ibeacon_uuid + major + minor as decimal text with no separators, or null when a
     * field is missing or unreadable; the caller lowercases it.
     */
    private static String keyForiBeacon(JSONObject jObj) {

        String keyValue = null;

        try {
            if (jObj != null && jObj.has("ibeacon_uuid") && jObj.has("ibeacon_major") && jObj.has("ibeacon_minor")) {
                String uuidVal = jObj.getString("ibeacon_uuid");
                int majorVal = jObj.getInt("ibeacon_major");
                int minorVal = jObj.getInt("ibeacon_minor");
                keyValue = uuidVal.concat(Integer.toString(majorVal)).concat(Integer.toString(minorVal));
            }
        } catch (JSONException j) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "JSONException in keyForiBeacon() of MistFilterManager");
            }
        }
        return keyValue;
    }

    /**
     * Returns eddystone_namespace + eddystone_instance, or null when either is missing or
     * unreadable; these field names differ from the "namespace" and "instance" read from scanned
     * beacons.
     */
    private static String keyForEddystoneUID(JSONObject jObj) {

        String keyValue = null;

        try {
            if (jObj != null && jObj.has("eddystone_namespace") && jObj.has("eddystone_instance")) {
                String namespaceVal = jObj.getString("eddystone_namespace");
                String instanceVal = jObj.getString("eddystone_instance");
                keyValue = namespaceVal.concat(instanceVal);
            }
        } catch (JSONException j) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "JSONException in keyForEddystoneUID() of MistFilterManager");
            }
        }
        return keyValue;
    }

    /**
     * Keeps only the low 16 bits and formats four uppercase hex digits, so -1 gives "FFFF". With
     * flipped, the two bytes swap: 4660 (0x1234) gives "3412". Callers lowercase the result when
     * building keys.
     */
    private static String integerToHexString(int intVal, boolean flipped) {
        int value = 0;
        value = intVal & 0xffff;
        String hexString = String.format("%04X", value);
        if (flipped) {
            String swappedHex = hexString.substring(2, 4).concat(hexString.substring(0, 2));
            return swappedHex;
        } else {
            String swapHex = String.format("%04X", value);
            return swapHex;
        }
    }

    private static boolean isKeyAlreadyThere(String key) {
        return filterHashMap != null && filterHashMap.containsKey(key);
    }

    /**
     * Builds a key from a scanned Eddystone-UID (namespace, instance) or iBeacon (uuid, major,
     * minor) and returns {uuid, major, minor} from filterHashMap. Returns null for any other type,
     * missing fields, an unknown key, a malformed stored value or a JSONException.
     */
    protected static JSONObject getParametersForBeacon(JSONObject jBeacon) {

        try {
            if (jBeacon != null && jBeacon.has("type")) {

                String uuidVal = null;
                String majorVal = null;
                String minorVal = null;
                String namespaceVal = null;
                String instanceVal = null;
                String type = jBeacon.getString("type");
                String hashKey;
                JSONObject hashVal;
                switch (type) {
                    case MistFilterManager.TYPE_EDDY_UID:
                        if (jBeacon.has("namespace") && jBeacon.has("instance")) {
                            namespaceVal = jBeacon.getString("namespace");
                            namespaceVal = namespaceVal.toLowerCase();
                            instanceVal = jBeacon.getString("instance");
                            instanceVal = instanceVal.toLowerCase();
                            hashKey = namespaceVal.concat(instanceVal);
                            hashVal = processHashForBeaconReceived(jBeacon, hashKey);
                            if (hashVal != null) {
                                return hashVal;
                            }
                        } else {
                            if (MSTCentralManager.ERROR) {
                                MistLog.e(MSTCentralManager.tag, "Beacon does not have the parameters required for " + jBeacon);
                            }
                        }
                        break;
                    case MistFilterManager.TYPE_IBEACON:
                        if (jBeacon.has("uuid") && jBeacon.has("major") && jBeacon.has("minor")) {
                            uuidVal = jBeacon.getString("uuid");
                            uuidVal = uuidVal.toLowerCase();
                            majorVal = Integer.toString(jBeacon.getInt("major"));
                            minorVal = Integer.toString(jBeacon.getInt("minor"));
                            // Same layout as keyForiBeacon, with the uuid lowercased beforehand;
                            // digits are unaffected by case, so keys from both sides match.
                            hashKey = uuidVal.concat(majorVal).concat(minorVal);

                            hashVal = processHashForBeaconReceived(jBeacon, hashKey);
                            if (hashVal != null) {
                                return hashVal;
                            }
                        } else {
                            if (MSTCentralManager.ERROR) {
                                MistLog.e(MSTCentralManager.tag, "Beacon does not have the parameters required for " + jBeacon);
                            }
                        }
                        break;
                }
            }
        } catch (JSONException j) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "JSONException in getParametersForBeacon() of MistFilterManager");
            }
        }
        return null;
    }

    /**
     * Splits the stored "uuid:major:minor" on colons; hyphens in the uuid do not split, so valid
     * entries give exactly three parts. Major and minor are returned as strings, not numbers.
     */
    private static JSONObject processHashForBeaconReceived(JSONObject jBeacon, String hashKey) throws JSONException {
        if (isKeyAlreadyThere(hashKey)) {
            String hashVal = filterHashMap.get(hashKey);
            String[] valParams = hashVal.split(":");
            if (valParams.length == 3) {
                JSONObject retVal = new JSONObject();
                retVal.put("uuid", valParams[0]);
                retVal.put("major", valParams[1]);
                retVal.put("minor", valParams[2]);
                return retVal;
            } else {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(MSTCentralManager.tag, "Filter table doesn't have hash in the right format " + hashVal);
                }
            }
        } else {
            if (MSTCentralManager.DEBUG) {
                MistLog.d(MSTCentralManager.tag, "Filtering out this beacon " + jBeacon + "not belong to this org");
            }
        }
        return null;
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller alter which beacons
     * pass the filter.
     */
    public static HashMap<String, String> getFilterHashMap() {
        return filterHashMap;
    }

    /**
     * Compared with the record's "type" field exactly, case included, in both procuredBeacon and
     * getParametersForBeacon.
     */
    static final String TYPE_AP = "ap";
    static final String TYPE_EDDY_UID = "eddystone-uid";
    static final String TYPE_EDDY_URL = "eddystone-url";
    static final String TYPE_IBEACON = "ibeacon";
}
