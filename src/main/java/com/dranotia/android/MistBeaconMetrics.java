/*
 * Records each batch of beacon readings as a timestamped entry holding the beam count and the
 * summed RSSI entry count, then has every time window recompute its figures over the entry list
 * and drops entries older than the largest window. Recording and window updates run while holding
 * the lock; the per-window figures are logged afterward.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MistBeaconMetrics {

	List<MistBeaconMetricEntry> metricList = new ArrayList<MistBeaconMetricEntry>();
	List <MistBeaconMetricWindow> windows = new ArrayList<MistBeaconMetricWindow>();
	Lock updateLock = new ReentrantLock();
	
	private static final int PERIODIC_METRIC_TASK_INTERVAL_MS = 5000;
	
	private static final String TAG = "MistBeaconMetrics";

	// Metrics are kept in various 'time windows.' Each
	// window has an associated timespan with values in ms
	private static final int [] METRIC_TIME_WINDOWS_MS = { 1000, 5000, 15000, 30000, 60000 };
	/**
	 * Set by the constructor to the widest window (60000 ms here), so the purge keeps entries long
	 * enough for every window.
	 */
	int largestWindowMs = 0;
	
	
	public MistBeaconMetrics(){
		for(int w : METRIC_TIME_WINDOWS_MS){
			windows.add(new MistBeaconMetricWindow(w));
			if(w > largestWindowMs){
        		largestWindowMs = w;
        	}
		}
	}
		
	public void update(JSONArray beacons){
		updateLock.lock();
        int totalBeams = beacons.length();
        int totalBeacons = countTotalBeacons(beacons);
        MistBeaconMetricEntry entry = new MistBeaconMetricEntry(totalBeams, totalBeacons);
        metricList.add(entry);
        this.updateWindowMetrics();
        updateLock.unlock();
        logMetrics();
	}
	
	private void updateWindowMetrics(){
	    long t1 = new Date().getTime();
		for (MistBeaconMetricWindow window : windows ){
			// Windows are updated before the purge, so each sees the full list.
			window.update(metricList);
            
		}
		
		// Purge old entries
		List<MistBeaconMetricEntry> expired = new ArrayList<MistBeaconMetricEntry>();
		for(MistBeaconMetricEntry entry : metricList){
			
			// An entry aged 61000 ms exceeds 60000 and expires.
			if((t1 - entry.getTimestamp()) > largestWindowMs){
				expired.add(entry);
			}
		}
		// Removal happens after the loop because removing while iterating would throw
		// ConcurrentModificationException.
		metricList.removeAll(expired);

	}
	
	private int countTotalBeacons(JSONArray beacons){
		int count = 0;
        int numBeams = beacons.length();
        for(int i=0; i<numBeams; i++){
        	try {
				JSONObject beam = (JSONObject) beacons.get(i);
				JSONArray mists = beam.getJSONArray("RSSIs");
				// Beams with 3 and 2 RSSIs yield 5 beacons; a beam whose array fails to parse adds
				// nothing.
				count += mists.length();
			} catch (JSONException e) {
				e.printStackTrace();
			}	
        }
        return count;
        
	}
	
	private void logMetrics(){
		for (MistBeaconMetricWindow window : windows ){
			// Logging is skipped entirely unless info output is enabled.
			if(MSTCentralManager.INFO){
				MistLog.i(TAG,"BEACON METRICS: window = " + window.getWindowMs() + " ms, total beams = " + window.getBeamTotal() + ", beams/sec = " + window.getBeamsPerSec() + ", total beacons = " + window.getBeaconTotal() + ", beacons/sec = " + window.getBeaconsPerSec() + ", beacons/beam = " + window.getBeaconsPerBeam());
			}
		}

	}

}
