/*
 * Collects device location fixes from the Google Play services fused location provider and keeps
 * them as a JSON history of timestamped entries. start builds a location request and an API client
 * and connects; onConnected then registers this object for updates, and each onLocationChanged
 * appends an entry with a UTC date, latitude, longitude and rounded altitude.
 * getLocationInformation(Date) first prunes entries dated more than one second before the given
 * time, then returns copies without their date field. A reentrant lock guards the shared array,
 * and stop unregisters, disconnects and clears the history.
 */
package com.dranotia.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dranotia.android.logging.MistLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MistLocationManager implements
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    LocationRequest locationRequest;
    GoogleApiClient googleAPIClient;

    private static final long MILLISECONDS_PER_SECOND = 100;
    private static final long UPDATE_INTERVAL_IN_SECONDS = 5;
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    private static final long FASTEST_INTERVAL_IN_SECONDS = 1;
    private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    private static final long HISTORY_FOR_SECS = 1;

    /**
     * Set by start and cleared by stop; onConnected requests updates only while it is true, so a
     * connection that completes after stop registers nothing.
     */
    boolean updatesRequested;

    /**
     * Entries appended by displayCurrentLocation carry Date, Latitude, Longitude and Altitude
     * keys; the array is read and replaced under the lock.
     */
    private JSONArray locationInformation;
    private Location currentLocation;
    /**
     * Must be reentrant: getLocationInformation(Date) holds it while removeOldData and
     * removeElements call the locked getter and setter on the same thread, and a non-reentrant
     * lock would deadlock there.
     */
    private final Lock lock = new ReentrantLock();

    private Context context;
    private String tag;


    protected MistLocationManager(MSTCentralManager centralManager, Context context, String tag) {
        this.context = context;
        this.tag = this.getClass().getName();
    }

    /**
     * A null argument becomes an empty array, so later put and length calls always have an array
     * to work on.
     */
    protected void setLocationInformation(JSONArray locationInformation) {
        try {
            lock.lock();
            if (locationInformation != null) {
                this.locationInformation = locationInformation;
            } else {
                this.locationInformation = new JSONArray();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Precondition: the array must already exist, as set up by start, stop or
     * setLocationInformation; it is not created here.
     */
    protected void putLocationInformation(JSONObject locationInformation) {
        try {
            lock.lock();
            this.locationInformation.put(locationInformation);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs under the lock held by getLocationInformation(Date) and builds new objects, so the
     * stored history keeps its Date fields for the next pruning pass.
     */
    private JSONArray removeRedundantFields() {
        JSONArray locInfo = new JSONArray();
        JSONArray response = new JSONArray();
        locInfo = getLocationInformation();

        for (int i = 0; i < locInfo.length(); i++) {
            JSONObject object = null;
            JSONObject response_obj = new JSONObject();
            try {
                object = locInfo.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (object != null) {
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // The match ignores case, so a key spelled "date" is stripped as well.
                    if (key.equalsIgnoreCase("Date")) {
                        continue;
                    } else {
                        try {
                            response_obj.put(key, object.get(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Entries that held only a Date key, or could not be read as objects, end up empty and
            // are left out of the result.
            if (response_obj.length() > 0) {
                response.put(response_obj);
            }

        }
        return response;
    }

    /**
     * Pruning must come before stripping, because removeOldData needs each entry's Date field to
     * decide what to drop.
     */
    protected JSONArray getLocationInformation(Date date) {
        try {
            lock.lock();
            removeOldData(date);
            return removeRedundantFields();
        } finally {
            lock.unlock();
        }

    }

    /**
     * Returns the stored array itself, so a caller that changes it changes the history.
     */
    protected JSONArray getLocationInformation(){
        try {
            lock.lock();
            return this.locationInformation;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Marks every entry whose Date is earlier than receivedTime minus HISTORY_FOR_SECS seconds,
     * then rebuilds the array without them. For example, with receivedTime 12:00:05.000 the cutoff
     * is 12:00:04.000, so an entry dated 12:00:03.500 is removed and one dated 12:00:04.200 stays.
     */
    protected void removeOldData(Date receivedTime) {
        JSONArray locInfo = new JSONArray();
        locInfo = getLocationInformation();
        int loc = 0;
        // One slot more than the entry count, all -1, so even when every entry is marked a
        // trailing -1 remains to end the index list for removeElements.
        int[] filledArray = new int[locInfo.length() + 1];
        Arrays.fill(filledArray, -1);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        dateFormatGmt.setTimeZone(tz);
        Calendar cal = Calendar.getInstance();
        cal.setTime(receivedTime);
        Date compDate = new Date(cal.getTimeInMillis() - (HISTORY_FOR_SECS * 1000));

        for (int i = 0; i < locInfo.length(); i++) {
            JSONObject object = null;
            try {
                object = locInfo.getJSONObject(i);
                // Empty objects are never marked; an entry whose Date is missing or fails to parse
                // throws, is logged, and is kept, because nothing marks it.
                if (object.length() > 0) {
                    Date timestamp = dateFormatGmt.parse(object.getString("Date"));
                    if (timestamp.before(compDate)) {
                        filledArray[loc] = i;
                        loc++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        removeElements(filledArray);
    }

    /**
     * Copies every entry whose index is not in the list into a new array and stores that array in
     * place of the old one.
     */
    private void removeElements(int[] indexArray) {
        JSONArray newObjectList = new JSONArray();
        JSONArray locInfo = new JSONArray();
        locInfo = getLocationInformation();
        int sizeOfIndexArray = 0;
        // Only the indices before the first negative value count; the -1 slots from removeOldData
        // end the list.
        for (int k = 0; k < indexArray.length; k++) {
            if (indexArray[k] < 0) {
                break;
            } else {
                sizeOfIndexArray++;
            }
        }
        for (int i = 0; i < locInfo.length(); i++) {
            boolean shouldBeAdded = true;
            for (int j = 0; j < sizeOfIndexArray; j++) {
                if (i == indexArray[j]) {
                    shouldBeAdded = false;
                    break;
                }
            }

            if (shouldBeAdded) {
                try {
                    newObjectList.put(locInfo.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // An empty result goes through the null branch, which stores a fresh empty array.
        if (newObjectList.length() > 0) {
            setLocationInformation(newObjectList);
        } else {
            setLocationInformation(null);
        }
    }

    protected void start() {
        // A history that already exists is kept here; only stop replaces it.
        if(this.locationInformation == null) {
            locationInformation = new JSONArray();
        }

        if (MSTCentralManager.INFO && MSTCentralManager.WARN) {
            MistLog.w(this.tag, "Starting Location");
        }
        locationRequest = LocationRequest.create();

        // Balanced power is the default, raised to high accuracy only when fine location
        // permission has been granted.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(context.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        locationRequest.setInterval(UPDATE_INTERVAL);

        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        googleAPIClient = new GoogleApiClient.Builder(context.getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connecting is asynchronous; location updates are requested later in onConnected, which
        // reads updatesRequested, locationRequest and the client.
        googleAPIClient.connect();

        this.updatesRequested = true;
    }

    protected void stop() {
        if (MSTCentralManager.WARN) {
            MistLog.w(this.tag, "Stopping Location");
        }
        try {
            // Any exception from removing updates is logged and ignored, so stop still disconnects
            // and clears state.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleAPIClient, this);
        } catch (Exception e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(this.tag, "Listener Already unregistered");
            }
        }
        this.updatesRequested = false;
        if (googleAPIClient != null) {
            googleAPIClient.disconnect();
        }

        locationRequest = null;

        // Clears the history, so entries from before a restart are never returned.
        locationInformation = new JSONArray();
    }


    /**
     * Builds one history entry from a fix and appends it under the lock.
     */
    private void displayCurrentLocation(Location gLocation) {
        JSONObject location = new JSONObject();
        try {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
            dateFormatGmt.setTimeZone(tz);
            // The date is the device clock when the callback runs, not the fix's own time, written
            // in the same UTC pattern that removeOldData parses.
            location.put("Date", dateFormatGmt.format(new Date()));
            location.put("Latitude", gLocation.getLatitude());
            location.put("Longitude", gLocation.getLongitude());
            // Altitude is stored as whole meters, rounded to the nearest integer.
            location.put("Altitude", (int) Math.round(gLocation.getAltitude()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putLocationInformation(location);
    }

    /**
     * Null until the first fix arrives after start.
     */
    protected Location getCurrentLocation() {
        return this.currentLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.currentLocation = location;
        displayCurrentLocation(location);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs; no reconnect is attempted, so no updates arrive until start is called again.
        if (MSTCentralManager.ERROR) {
            MistLog.e(this.tag,"Connection failed " + connectionResult);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (MSTCentralManager.INFO) {
            MistLog.i(this.tag,"Connected For Location");
        }
        // Updates are requested only when the client is connected and updates are still wanted.
        if (this.googleAPIClient != null && this.googleAPIClient.isConnected() && this.updatesRequested) {
            if (context != null) {
                // Needs fine or coarse permission; with neither it returns silently and no updates
                // are registered.
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        googleAPIClient, locationRequest, this);
            }
        }
    }

    public void onDisconnected() {
        if (MSTCentralManager.WARN) {
            MistLog.w(this.tag,"Disconnected");
        }
    }

}
