/*
 * Collects virtual beacon sightings from client JSON messages and, once a second, hands each
 * ranged region its matching beacons, sorted by signal strength, to the listener. Beacon
 * definitions first go into a cache keyed by vbID through didReceiveVirtualBeaconInformation.
 * didReceiveClientMsg then turns each notification into an MSTBeacon using that cache and appends
 * it to a pending list. The ranging task runs on a private HandlerThread. Each run it copies the
 * regions and pending beacons, filters and sorts them per region, reports them, clears the pending
 * list and posts itself again after 1000 ms. Region, pending-beacon and cache state is guarded by
 * synchronized(this), so the message callers and the handler thread can share it.
 */
package com.dranotia.android;

import android.os.Handler;
import android.os.HandlerThread;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

class MistVirtualBeaconManager {
    public static final String TAG = MistVirtualBeaconManager.class.getSimpleName();
    /**
     * Registered range notifiers. The copy-on-write set lets callers iterate the set returned by
     * getRangingNotifiers while entries are added or removed.
     */
    private final Set<MistRangeNotifier> mistRangeNotifiers = new CopyOnWriteArraySet<>();
    /**
     * True between start() and stop(). It keeps repeated startRangingBeaconsInRegion calls from
     * rebuilding the handler thread.
     */
    private boolean isAlreadyStarted;
    /**
     * Regions being ranged, created lazily on the first add. Read only through copies taken under
     * the lock.
     */
    private List<MSTBeaconRegion> beaconRegionArray;
    /**
     * Beacons received since the last ranging cycle. It is null when nothing is pending, and the
     * task sets it back to null after every cycle.
     */
    private List<MSTBeacon> vbeaconToNotifyApp;
    /**
     * Beacon definitions keyed by vbID. An MSTBeacon gets its UUID, major and minor from this
     * cache, so a notification can only be matched to a region if its definition arrived first.
     */
    private HashMap<String, MSTVirtualBeacon> virtualBeaconCache;
    private HandlerThread startHandlerThread;
    private Handler startHandler;
    private final Runnable startRangingTask = new Runnable() {
        @Override
        public void run() {
            // Every current region gets an entry in this map, possibly with an empty list, so a
            // region with no sightings is still reported.
            HashMap<MSTBeaconRegion, List<MSTBeacon>> allVBeaconsCollection = getFilteredVirtualBeaconList();
            if (allVBeaconsCollection != null && allVBeaconsCollection.size() > 0) {
                for (MSTBeaconRegion beaconRegion : new ArrayList<>(allVBeaconsCollection.keySet())) {
                    List<MSTBeacon> vBeacons = allVBeaconsCollection.get(beaconRegion);
                    if (vBeacons != null && vBeacons.size() > 0) {
                        MistLog.v(TAG, String.format("unsorted array is %s", Arrays.toString(vBeacons.toArray())));
                        // Sorts strongest signal first. RSSI values -70, -50 and -60 end up as
                        // -50, -60, -70.
                        Collections.sort(vBeacons, new Comparator<MSTBeacon>() {
                            @Override
                            public int compare(MSTBeacon o1, MSTBeacon o2) {
                                return o1.rssi > o2.rssi ? -1 : (o1.rssi < o2.rssi ? 1 : 0);
                            }

                        });
                        MistLog.v(TAG, String.format("sorted array is %s", Arrays.toString(vBeacons.toArray())));
                    } else {
                        MistLog.v(TAG, "beacon array is nil");
                    }

                    // Called for every region, including ones whose list is empty.
                    mistVirtualBeaconListener.setRangeBeacons(vBeacons, beaconRegion);
                }
            }
            // Clears the pending beacons so the next cycle reports only sightings that arrive
            // after this one.
            deleteElementsInBeaconArray();
            // Reads the field into a local first. After stop() sets startHandler to null, the task
            // finishes its current run but does not post itself again, which ends the loop.
            Handler handler = startHandler;
            if (handler != null) {
                handler.postDelayed(startRangingTask, 1000);
            }
        }
    };
    private final MistVirtualBeaconListener mistVirtualBeaconListener;

    /**
     * The listener is fixed for the lifetime of the manager. It receives every per-region result.
     */
    MistVirtualBeaconManager(MistVirtualBeaconListener mistVirtualBeaconListener) {
        this.mistVirtualBeaconListener = mistVirtualBeaconListener;
        this.isAlreadyStarted = false;
    }

    /**
     * Adds the region even if it is already listed. A null notifier is skipped, so the region is
     * still ranged without one.
     */
    void startRangingBeaconsInRegion(MSTBeaconRegion region, MistRangeNotifier mistRangeNotifier) {
        addBeaconRegion(region);
        if (mistRangeNotifier != null) {
            synchronized (mistRangeNotifiers) {
                mistRangeNotifiers.add(mistRangeNotifier);
            }
        }
        // Only the first call after construction or after stop() creates the handler thread and
        // schedules the first cycle.
        if (!isAlreadyStarted) {
            start();
        }
        // The log reads region fields directly, so the region must not be null here.
        MistLog.v(TAG, String.format(Locale.ENGLISH, "Adding beacon region %s, %d, %d, %s", region.proximityUUID, region.major, region.minor, region.identifier));
    }

    /**
     * Removing a notifier that is absent or null leaves the set unchanged.
     */
    void stopRangingBeaconsInRegion(MSTBeaconRegion region, MistRangeNotifier mistRangeNotifier) {
        removeBeaconRegion(region);
        synchronized (mistRangeNotifiers) {
            mistRangeNotifiers.remove(mistRangeNotifier);
        }
        // Ranging stops only once no regions remain. Regions that were added twice must be removed
        // twice.
        if (this.beaconRegionArray == null || this.beaconRegionArray.size() == 0) {
            stop();
        }
        MistLog.v(TAG, String.format(Locale.ENGLISH, "Removing beacon region %s, %d, %d, %s", region.proximityUUID, region.major, region.minor, region.identifier));
    }

    /**
     * Both branches end the same way: any old callbacks are removed, a fresh thread and handler
     * are created, and the first cycle is posted to run immediately.
     */
    private void start() {
        isAlreadyStarted = true;
        if (startHandlerThread != null) {
            if (startHandler != null) {
                startHandler.removeCallbacks(startRangingTask);
                startHandler = null;
            }
            // quitSafely lets messages already due on the old looper finish before the thread
            // exits, while the new thread takes over.
            startHandlerThread.quitSafely();
            startHandlerThread = new HandlerThread("VBManagerHandlerThread");
            startHandlerThread.start();
            startHandler = new Handler(startHandlerThread.getLooper());
            startHandler.post(startRangingTask);
        } else {
            if (startHandler != null) {
                startHandler.removeCallbacks(startRangingTask);
                startHandler = null;
            }
            startHandlerThread = new HandlerThread("VBManagerHandlerThread");
            startHandlerThread.start();
            startHandler = new Handler(startHandlerThread.getLooper());
            startHandler.post(startRangingTask);
        }
    }

    /**
     * Clearing isAlreadyStarted lets the next startRangingBeaconsInRegion call restart the loop.
     */
    private void stop() {
        this.isAlreadyStarted = false;
        // The handler thread is quit only inside this branch, that is, when a handler exists.
        if (startHandler != null) {
            startHandler.removeCallbacks(startRangingTask);
            startHandler = null;
            if (startHandlerThread != null) {
                startHandlerThread.quitSafely();
                startHandlerThread = null;
            }
        }
    }

    /**
     * Builds a map from each current region to the beacons that match it. The map is empty when no
     * regions are set.
     */
    private HashMap<MSTBeaconRegion, List<MSTBeacon>> getFilteredVirtualBeaconList() {
        HashMap<MSTBeaconRegion, List<MSTBeacon>> allVirtualBeacons = new HashMap<MSTBeaconRegion, List<MSTBeacon>>();
        List<MSTBeaconRegion> beaconRegions = getBeaconRegionArray();
        if (beaconRegions != null && beaconRegions.size() > 0) {
            for (MSTBeaconRegion beaconRegion : beaconRegions) {
                // Filters against the same pending beacons for every region, so a beacon can
                // appear under several overlapping regions.
                List<MSTBeacon> unfilteredvBeacons = getFilteredVirtualBeaconListForBeaconRegion(beaconRegion);
                allVirtualBeacons.put(beaconRegion, unfilteredvBeacons);
            }
        }

        return allVirtualBeacons;
    }

    /**
     * getBeaconRegionArray:
     *  Returns a list of Beacon Regions that are currently being ranged
     *
     *  @return List of Beacon Regions that are currently being ranged
     */
    private List<MSTBeaconRegion> getBeaconRegionArray() {
        List<MSTBeaconRegion> beaconRegions;
        synchronized (this) {
            // Returns a copy, so the caller can iterate while other threads add or remove regions.
            beaconRegions = (beaconRegionArray != null) ? new ArrayList<>(beaconRegionArray) : null;
        }
        return beaconRegions;
    }

    /**
     * getFilteredVirtualBeaconListForBeaconRegion:
     *  Filters out Virtual Beacons for a supplied region from all the available beacons and returns the result
     *  Conditions for a Virtual Beacon to belong to a region:
     *  1. Proximity UUID of a Virtual Beacon matches with the supplied region's proximity UUID,
     *  AND
     *  2. Either iff the Virtual Beacon's major AND minor values match the supplied beacon region's major AND minor values
     *  OR
     *  3. Virtual Beacon's major matches with the supplied beacon region's major but the supplied beacon region's minor is not set
     *  OR
     *  4. Neither the supplied beacon regions major nor its minor are set
     *
     *  @param region Supplied beacon region
     *  @return List of Filtered Virtual Beacons for a Supplied Region
     */
    private List<MSTBeacon> getFilteredVirtualBeaconListForBeaconRegion(MSTBeaconRegion region) {
        // Always returns a list, empty for a null region, an invalid region or when nothing is
        // pending. It never returns null.
        List<MSTBeacon> vBeacons = new ArrayList<>();
        if (region != null) {
            boolean isRegionValid;
            List<MSTBeacon> allvBeacons = getBeaconArray();
            // A region needs both a proximity UUID and an identifier. Otherwise no beacons are
            // matched to it.
            isRegionValid = region.proximityUUID != null && region.identifier != null;
            if (isRegionValid) {
                MistLog.v(TAG, String.format("Beacon region %s is valid", region.toString()));
                if (allvBeacons != null && allvBeacons.size() > 0) {
                    for (MSTBeacon beacon : allvBeacons) {
                        boolean doesBelongToSuppliedRegion = doesBeaconBelongToRegion(beacon, region);
                        if (doesBelongToSuppliedRegion) {
                            vBeacons.add(beacon);
                        } else {
                            MistLog.v(TAG, String.format("Dropping %s", beacon.toString()));
                        }
                    }
                }
            } else {
                MistLog.w(TAG, String.format("Beacon region %s is invalid", region.toString()));
            }
        }
        return vBeacons;
    }

    /**
     * deleteElementsInBeaconArray:
     *  Deletes all the elements saved in the beacon array
     */
    private void deleteElementsInBeaconArray() {
        synchronized (this) {
            vbeaconToNotifyApp = null;
        }
    }

    /**
     * Returns a snapshot of the pending beacons, or null when none have arrived since the last
     * cycle.
     */
    private List<MSTBeacon> getBeaconArray() {
        List<MSTBeacon> beacons;
        synchronized (this) {
            beacons = (vbeaconToNotifyApp != null) ? new ArrayList<>(vbeaconToNotifyApp) : null;
        }
        return beacons;

    }

    /**
     * Stores the beacon only if it has a proximity UUID. A beacon whose vbID was not in the cache
     * has a null UUID, so it is logged but never ranged.
     */
    private void setBeaconArray(MSTBeacon beacon) {
        if (beacon != null) {
            boolean isValidBeacon = beacon.proximityUUID != null;
            if (isValidBeacon) {
                synchronized (this) {
                    if (vbeaconToNotifyApp == null) {
                        vbeaconToNotifyApp = new ArrayList<>();
                    }
                    vbeaconToNotifyApp.add(beacon);
                }
            }
            MistLog.v(TAG, String.format("Adding beacon %s", beacon.toString()));
        }
    }

    /**
     * doesBeaconBelongToRegion:
     *  Checks if the supplied beacon and region is non null and if YES then check if it belongs to the supplied beacon region
     *  Conditions for a Virtual Beacon to belong to a region:
     *  1. Proximity UUID of a Virtual Beacon matches with the supplied region's proximity UUID,
     *  AND
     *  2. Either iff the Virtual Beacon's major AND minor values match the supplied beacon region's major AND minor values
     *  OR
     *  3. Virtual Beacon's major matches with the supplied beacon region's major but the supplied beacon region's minor is not set
     *  OR
     *  4. Neither the supplied beacon regions major nor its minor are set
     *
     *  @param beacon Supplied beacon
     *  @param region Supplied beacon region
     *  @return true if the supplied beacon belongs to the supplied region, false otherwise
     */
    private boolean doesBeaconBelongToRegion(MSTBeacon beacon, MSTBeaconRegion region) {
        // A null beacon or region never matches.
        if (beacon != null && region != null) {
            // Check if beacon region's major or minor are set or not
            boolean isMajorSet = region.major != -1;
            boolean isMinorSet = region.minor != -1;
            // Check if beacon's proximity UUIDs match or not
            boolean doUUIDsMatch = beacon.proximityUUID.compareTo(region.proximityUUID) == 0;
            if (doUUIDsMatch) {
                MistLog.v(TAG, String.format("Beacon's proximity UUID %s is the same as the beacon region's proximity UUID %s", beacon.proximityUUID.toString(), region.proximityUUID.toString()));
                // Check if beacon's major matches with the beacon region's major and beacon region's major should be set
                if (isMajorSet && (beacon.major != region.major)) {
                    MistLog.v(TAG, String.format(Locale.ENGLISH, "Beacon region's major %d is %s OR doesn't match with the beacon's major %d", region.major, isMajorSet ? "set" : "not set", beacon.major));
                } else {
                    MistLog.v(TAG, String.format(Locale.ENGLISH, "Beacon region's major %d is set AND does match with the beacon's major %d", region.major, beacon.major));
                    // Major is not set or matches
                    // Check if beacon's minor matches with the beacon region's minor and beacon region's minor should be set
                    if (isMinorSet && (beacon.minor != region.minor)) {
                        MistLog.v(TAG, String.format(Locale.ENGLISH, "Beacon region's minor %d is %s OR doesn't match with the beacon's minor %d", region.minor, isMinorSet ? "set" : "not set", beacon.minor));
                    } else {
                        // Minor is not set or matches as well
                        MistLog.v(TAG, String.format(Locale.ENGLISH, "Beacon region's minor %d is set AND does match with the beacon's minor %d", region.minor, beacon.minor));
                        return true;
                    }
                }
            } else {
                MistLog.v(TAG, String.format("Beacon's proximity UUID %s is not the same as the beacon region's proximity UUID %s", beacon.proximityUUID.toString(), region.proximityUUID.toString()));
            }
        }
        return false;
    }

    private void addBeaconRegion(MSTBeaconRegion region) {
        if (region != null) {
            synchronized (this) {
                if (beaconRegionArray == null) {
                    beaconRegionArray = new ArrayList<>();
                }
                beaconRegionArray.add(region);
            }
        }
    }

    private void removeBeaconRegion(MSTBeaconRegion region) {
        if (region != null) {
            synchronized (this) {
                if (beaconRegionArray != null) {
                    beaconRegionArray.remove(region);
                }
            }
        }
    }

    /**
     * Expects an object of the form {"message": {"vbID": ...}}. Input that is not valid JSON is
     * logged and dropped.
     */
    void didReceiveClientMsg(String vBNotificationMessage) {
        try {
            JSONObject messageJsonObject = new JSONObject(vBNotificationMessage);
            if (messageJsonObject.has("message")) {
                JSONObject vBNotification = messageJsonObject.getJSONObject("message");
                MistLog.v(TAG, String.format("Received vb notification %s", vBNotification.toString()));
                // A message without vbID adds nothing to the pending list.
                if (vBNotification.has("vbID")) {
                    MSTBeacon beacon = getBeacon(vBNotification);
                    setBeaconArray(beacon);
                }
            }
        } catch (JSONException e) {
            MistLog.e(MistVirtualBeaconManager.TAG, "JSONException while parsing message" + e.getMessage());
        }
    }


    /**
     * Returns a beacon even if parsing fails partway. Fields assigned before the exception keep
     * their values.
     */
    private MSTBeacon getBeacon(JSONObject vBNotification) {
        MSTBeacon beacon = new MSTBeacon();
        try {
            String vID = vBNotification.getString("vbID");
            // The UUID, major and minor come from the cached definition for this vbID. Distance,
            // RSSI and proximity come from the notification itself.
            beacon.proximityUUID = getVirtualBeaconUUIDForVirtualBeaconID(vID);
            beacon.major = getVirtualBeaconMajorForVirtualBeaconID(vID);
            beacon.minor = getVirtualBeaconMinorForVirtualBeaconID(vID);
            beacon.distance = getDistanceValueForVirtualBeaconNotifcation(vBNotification);
            beacon.rssi = getRSSIValueForVirtualBeaconNotification(vBNotification);
            // Accuracy is always set to 0 for beacons built from notifications.
            beacon.accuracy = 0;
            // getString throws if "proximity" is missing. The exception is caught below, and the
            // beacon is returned with its proximity left unassigned.
            beacon.proximity = getProximityForString(vBNotification.getString("proximity"));
            MistLog.v(TAG, String.format("Created a beacon %s", beacon.toString()));
        } catch (JSONException e) {
            MistLog.e(TAG, "JSONException while Creating MSTBeacon" + e.getMessage());
        }
        return beacon;
    }

    /**
     * Returns null when the vbID is not cached or has no UUID.
     */
    private UUID getVirtualBeaconUUIDForVirtualBeaconID(String vBID) {
        UUID proximityUUID = null;
        MSTVirtualBeacon vBeacon = getVirtualBeaconForID(vBID);
        if (vBeacon != null && vBeacon.getUUID() != null) {
            proximityUUID = vBeacon.getUUID();
        }
        return proximityUUID;
    }

    /**
     * Falls back to -1, the same value that means unset in region matching.
     */
    private int getVirtualBeaconMajorForVirtualBeaconID(String vBID) {
        int major = -1;
        MSTVirtualBeacon vBeacon = getVirtualBeaconForID(vBID);
        if (vBeacon != null) {
            major = vBeacon.getMajor();
        }
        return major;
    }

    private int getVirtualBeaconMinorForVirtualBeaconID(String vBID) {
        int minor = -1;
        MSTVirtualBeacon vBeacon = getVirtualBeaconForID(vBID);
        if (vBeacon != null) {
            minor = vBeacon.getMinor();
        }
        return minor;
    }

    /**
     * Returns -1 when the notification is null, has no "distance" key, or the value is not
     * numeric.
     */
    private double getDistanceValueForVirtualBeaconNotifcation(JSONObject vBNotification) {
        double distance = -1;
        if (vBNotification != null && vBNotification.has("distance")) {
            try {
                distance = vBNotification.getDouble("distance");
            } catch (JSONException e) {
                MistLog.e(TAG, "JSONException while parsing distance" + e.getMessage());
            }
        }
        return distance;
    }

    /**
     * getRSSIValueForVirtualBeaconNotification:
     * Returns the RSSI value for the supplied Virtual Beacon Notification
     *
     * @param vBNotification Supplied Virtual Beacon Notification
     * @return RSSI value
     */
    private int getRSSIValueForVirtualBeaconNotification(JSONObject vBNotification) {
        // Keys are tried in the order "RSSI", "rssi", "Rssi", and the first one present wins. The
        // cast drops the fraction toward zero, so -67.8 becomes -67. If no key is present the
        // result stays 1.
        int rssi = 1;
        try {
            if (vBNotification != null && vBNotification.has("RSSI")) {
                rssi = (int) vBNotification.getDouble("RSSI");
            } else if (vBNotification != null && vBNotification.has("rssi")) {
                rssi = (int) vBNotification.getDouble("rssi");
            } else if (vBNotification != null && vBNotification.has("Rssi")) {
                rssi = (int) vBNotification.getDouble("Rssi");
            }
        } catch (JSONException e) {
            MistLog.e(TAG, "JSONException while parsing RSSI" + e.getMessage());
        }
        return rssi;
    }

    /**
     * The power string is parsed as a base-10 integer. The result stays -100 when the vbID is not
     * cached, the power is null, or the text is not a number.
     */
    private int getVirtualBeaconPowerForVirtualBeaconID(String vBID) {
        int power = -100;
        MSTVirtualBeacon vBeacon = getVirtualBeaconForID(vBID);
        if (vBeacon != null && vBeacon.getPower() != null) {
            try {
                power = Integer.parseInt(vBeacon.getPower());
            } catch (NumberFormatException e) {
                MistLog.e(TAG, "NumberFormatException while parsing power" + e.getMessage());
            }
        }
        return power;
    }

    /**
     * Gives an empty string when the name is unknown, so the log line below never prints null.
     */
    private String getVirtualBeaconNameForVirtualBeaconID(String vBID) {
        String name = "";
        MSTVirtualBeacon vBeacon = getVirtualBeaconForID(vBID);
        if (vBeacon != null && vBeacon.getName() != null) {
            name = vBeacon.getName();
        }
        return name;
    }

    /**
     * Matching ignores case, so "FAR" and "Far" both give ProximityFar. Any other text gives
     * ProximityUnknown. A null argument would throw.
     */
    private MSTBeacon.Proximity getProximityForString(String proximityString) {
        if (proximityString.equalsIgnoreCase("far")) {
            return MSTBeacon.Proximity.ProximityFar;
        } else if (proximityString.equalsIgnoreCase("immediate")) {
            return MSTBeacon.Proximity.ProximityImmediate;
        } else if (proximityString.equalsIgnoreCase("near")) {
            return MSTBeacon.Proximity.ProximityNear;
        } else {
            return MSTBeacon.Proximity.ProximityUnknown;
        }
    }

    /**
     * getVirtualBeaconForID:
     * Gets the Virtual Beacon object for supplied Virtual Beacon ID
     *
     * @param vBeaconID supplied Virtual Beacon ID
     * @return Virtual Beacon object for supplied Virtual Beacon ID
     */
    private MSTVirtualBeacon getVirtualBeaconForID(String vBeaconID) {
        // Returns null when the cache is not yet created or the ID is absent.
        MSTVirtualBeacon vBeacon = null;
        if (virtualBeaconCache != null && virtualBeaconCache.containsKey(vBeaconID)) {
            vBeacon = virtualBeaconCache.get(vBeaconID);
            MistLog.v(TAG, String.format("Virtual beacon %s found in the cache", vBeacon.toString()));
        } else {
            MistLog.v(TAG, String.format("Virtual beacon ID %s was not found in the cache", vBeaconID));
        }

        return vBeacon;
    }

    /**
     * Fills the cache used by getBeacon. Entries without a vbID are discarded, and the array
     * itself must not be null.
     */
    void didReceiveVirtualBeaconInformation(MSTVirtualBeacon[] virtualBeaconInfo) {
        for (MSTVirtualBeacon vbeacon : virtualBeaconInfo) {
            if (vbeacon.getVbid() != null) {
                String vBeaconID = vbeacon.getVbid();
                setVirtualBeacon(vbeacon, vBeaconID);
                // Every lookup in this log line reads the entry just stored, which confirms what
                // the cache now holds for this ID.
                MistLog.v(TAG, String.format(Locale.ENGLISH, "Adding %s with %s, %d, %d, %d", getVirtualBeaconNameForVirtualBeaconID(vBeaconID), getVirtualBeaconUUIDForVirtualBeaconID(vBeaconID), getVirtualBeaconMajorForVirtualBeaconID(vBeaconID), getVirtualBeaconMinorForVirtualBeaconID(vBeaconID), getVirtualBeaconPowerForVirtualBeaconID(vBeaconID)));
            } else {
                MistLog.v(TAG, String.format("Virtual beacon response %s doesn't have an ID. Discarding", vbeacon.toString()));
            }
        }
    }

    /**
     * A later definition with the same vbID replaces the earlier one.
     */
    private void setVirtualBeacon(MSTVirtualBeacon virtualBeacon, String virtualBeaconID) {
        synchronized (this) {
            if (virtualBeaconCache == null) {
                virtualBeaconCache = new HashMap<>();
                virtualBeaconCache.put(virtualBeaconID, virtualBeacon);
            } else {
                virtualBeaconCache.put(virtualBeaconID, virtualBeacon);
            }
        }
    }

    /**
     * Returns the live set itself, not a copy, so changes made through it affect this manager.
     */
    Set<MistRangeNotifier> getRangingNotifiers() {
        return mistRangeNotifiers;
    }
}
