/*
 * Gathers Bluetooth beacon advertisements into a raw JSON buffer, forwards each reading to the
 * local cloud store, and on each poll turns the buffer into a ranked list of beacons.
 * onBleAdvertisement builds a record and putBeaconInformation appends it. getBeaconInformation
 * then prunes the buffer to the sliding window, drops weak or unlisted beacons, groups RSSIs per
 * UUID/Major/Minor, sorts by average RSSI and strips the helper average. The raw buffer, the
 * filtered buffer, the beacon type string and the frame set are shared between the scanner
 * callbacks and the pollers, and are guarded by a reentrant lock that is often taken inside
 * synchronized methods. start must run before readings arrive, and destroy releases everything.
 */
package com.dranotia.android;

import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.SiteSearchRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MistBeaconManager {

	protected static final int EST_MANUFACTURER_ID = 76;//0x004C;
	protected static final int MIST_MANUFACTURER_ID = 280;
	/**
	 * Readings at or below this value are dropped during segregation, so -105 is rejected and -104
	 * is kept.
	 */
	public static final int RSSI_THRESHOLD = -105;

	protected String defaultAPHUUID;
	private final String tag = this.getClass().getName();
	/**
	 * Semicolon-joined list of beacon type names seen since the last getBeaconTypesInformation
	 * call, for example "iBeacon;Altbeacon;".
	 */
	private String beaconTypes = "";
	/**
	 * Beacons from the latest segregation pass that passed the RSSI and vBLE checks, waiting to be
	 * collated by getBeaconInformation.
	 */
	private JSONArray beaconInformation;
	/**
	 * Raw per-advertisement records appended by putBeaconInformation; each segregation pass
	 * replaces it with only the records inside the sliding window.
	 */
	private JSONArray allBeaconInformation;
	/**
	 * Distinct hex frames seen since the last getBeaconFrameInformation call, which drains the
	 * set.
	 */
	private HashSet<String> beaconFrames = new HashSet<String>();
	private ArrayList<MSTBeacon> mstBeaconArrayList = new ArrayList<MSTBeacon>();

	private MistLoggingMetricsHub mistLoggingMetricsHub;
	/**
	 * Reentrant, so a method holding it can call others that take it again, such as
	 * getBeaconInformation into segregateBeaconInformation into pruneBeaconsOutsideSlidingWindow.
	 */
	private final Lock lock = new ReentrantLock();
	private MistBeaconScanner mistBeaconScanner;
	private BatteryUsage batteryUsage;
	private MistBeaconMetrics beaconMetrics;
	private Context context;
	private String regionName;

	/**
	 * When true, segregation keeps every beacon above the RSSI threshold and skips the vBLE list
	 * check.
	 */
	protected boolean isDataCollectionOn;
	private boolean isBeaconCollectionOn;
	/**
	 * Window length in seconds; pruning keeps records whose timestamp is at most this many seconds
	 * old.
	 */
	private int slidingWindow;
	/**
	 * When false, each returned beacon carries a single rounded average RSSI instead of its raw
	 * values.
	 */
	private boolean shouldSendRawRSSIs;

	public boolean isBeaconCollectionOn() {
		return isBeaconCollectionOn;
	}

	private MistBeaconManagerListener mistBeaconManagerListener;
	private MSTCentralManager mstCentralManager;
	private boolean isEnabled = false;
	/**
	 * Set by enableRSSITimestamp; when true, collation emits one entry per reading with a UTC date
	 * string instead of grouping by beacon.
	 */
	private boolean writingData;
	/**
	 * Recomputed for each unrecognized record in a segregation pass, so it reflects only the last
	 * such record examined when the pass ends.
	 */
	private boolean isTimeToSendLog;

	/**
	 * Keys of the form "UUID<uuid>,Major<n>,Minor<n>", each kept once, for beacons rejected by the
	 * vBLE list.
	 */
	protected ArrayList<String> unrecognizedBeaconList;

	protected BatteryUsage getBatteryUsage(){
		return batteryUsage;
	}

	protected void setBatteryUsage(BatteryUsage batteryUsage){
		this.batteryUsage = batteryUsage;
	}

	protected void setVBLEList(HashMap<String, HashMap<Integer, Integer[]>> vBLEList){
		this.vBLEList = vBLEList;
	}

	/**
	 * Uses a one-second sliding window and sends raw RSSIs.
	 */
	protected MistBeaconManager(MSTCentralManager mstCentralManager, Context context, String regionName,
	                            String uuid, MistBeaconManagerListener mistBeaconManagerListener, BatteryUsage batteryUsage){
		this.mstCentralManager = mstCentralManager;
		this.context = context;
		this.regionName = regionName;
		this.mistBeaconManagerListener = mistBeaconManagerListener;

		this.batteryUsage = batteryUsage;
		beaconMetrics = new MistBeaconMetrics();
		slidingWindow = 1;
		shouldSendRawRSSIs = true;
	}

	/**
	 * Same as the other constructor, but the caller sets the window size and the raw RSSI choice.
	 */
	protected MistBeaconManager(MSTCentralManager mstCentralManager, Context context, String regionName, String uuid,
	                            MistBeaconManagerListener mistBeaconManagerListener, BatteryUsage batteryUsage,
	                            int slidingWindow, boolean shouldSendRawRSSIs){
		this.mstCentralManager = mstCentralManager;
		this.context = context;
		this.regionName = regionName;
		this.mistBeaconManagerListener = mistBeaconManagerListener;

		this.batteryUsage = batteryUsage;
		beaconMetrics = new MistBeaconMetrics();
		this.slidingWindow = slidingWindow;
		this.shouldSendRawRSSIs = shouldSendRawRSSIs;
	}

//Mist specific listeners
	protected void onBleAdvertisement(MistBleAdvertisement advert) {
		// Maps the advertisement to a JSON record and buffers it. The type becomes "iBeacon",
		// "Altbeacon" or "EddystoneUID", and any other type is left as an empty string. An empty
		// type is never added to beaconTypes, because any string contains "".
		String advUUID = advert.uuid;
		int major = advert.major;
		int minor = advert.minor;
		int rssi = advert.rssi;
		long timestamp = advert.ts;

		String beaconType = "";
		switch (advert.beaconType) {
			case IBEACON:
			case EST_IBEACON:
			case MIST_IBEACON:
				beaconType = "iBeacon";
				break;
			case ALTBEACON:
			case MIST_ALTBEACON:
				beaconType = "Altbeacon";
				break;
			case EDDYSTONE_UID:
			case MIST_EDDYSTONE_UID:
				beaconType = "EddystoneUID";
				break;
			default:
				break;
		}


		// The hex form of the whole advertisement also goes into beaconFrames through
		// getBeaconJsonObject.
		String bytesFrame = MistBleParser.bytesToHex(advert.bytes);
		String eddystoneNamespace = advert.namespace;
		String eddystoneInstance = advert.instance;
		JSONObject beaconInfo = getBeaconJsonObject(timestamp, advUUID, major, minor, rssi, beaconType, bytesFrame,
				eddystoneNamespace, eddystoneInstance);
		putBeaconInformation(beaconInfo);
	}

	public void enableRSSITimestamp(boolean newValue)
	{
		isEnabled = newValue;
	}

	/**
	 * Appends the record to allBeaconInformation and inserts a reduced copy into LocalCloud. Both
	 * the synchronized monitor and the lock are held.
	 */
	protected synchronized void putBeaconInformation(JSONObject jsObject)
	{
		try {
			lock.lock();
			if(allBeaconInformation != null)
			{
				allBeaconInformation.put(jsObject);
			} else {
				allBeaconInformation = new JSONArray();
				allBeaconInformation.put(jsObject);
			}

			//Transfer to localcloud
			JSONObject jData = new JSONObject();
			// The local cloud time is the record's scanner time shifted by ToUtcNanos. This is the
			// same offset pruning adds before comparing against the wall clock in nanoseconds.
			jData.put("Time",
					jsObject.getLong("Time")
					    		+ MSTCentralManager.ToUtcNanos);
			jData.put("Accuracy",0);
			jData.put("Type","BLEBEACON");
			jData.put("UUID",jsObject.getString("UUID"));
			// Major and Minor are stored as strings by getBeaconJsonObject, so they are parsed
			// back to integers here.
			jData.put("Major",Integer.parseInt(jsObject.getString("Major")));
			jData.put("Minor",Integer.parseInt(jsObject.getString("Minor")));
			jData.put("RSSI",jsObject.getInt("RSSI"));
			LocalCloud.getInstance().insert(jData);
		} catch (JSONException e) {
			// On a missing field the record stays in allBeaconInformation, but nothing is sent to
			// the local cloud.
			if(MSTCentralManager.ERROR) MistLog.e(tag, "JSONException in making record from beacon information");
		} finally {
			lock.unlock();
		}
	}

	protected void updateSlidingWindowSize(int slidingWindowSize)
	{
		this.slidingWindow = slidingWindowSize;
	}

	protected void updateSendRawRssisStatus(boolean staus)
	{
		this.shouldSendRawRSSIs = staus;
	}

	public MistBeaconMetrics getBeaconMetrics(){
		return beaconMetrics;
	}

	/**
	 * Works on a copy of the raw buffer. It keeps Eddystone namespace/instance pairs whose
	 * namespace equals the organisation namespace, ignoring case, and whose concatenated key is
	 * absent from the filter map. A record without a Namespace gives an empty string through
	 * optString. On a JSON error it returns whatever was collected so far.
	 */
	public SiteSearchRequest getAllBeaconForSiteSearch() {

		SiteSearchRequest res = new SiteSearchRequest();

		try
		{
			JSONArray mstBeacons = getAllBeaconInformation();

			for(int i =0; i < mstBeacons.length(); i++){
				JSONObject beacon = mstBeacons.getJSONObject(i);
				String namespace = beacon.optString("Namespace");
				String instance = beacon.optString("Instance");
				String key = namespace.concat(instance);

				if(namespace.equalsIgnoreCase(mstCentralManager.getOrgNamespace()) && !MistFilterManager.getFilterHashMap().containsKey(key)){
					res.setEddystoneUids(namespace, instance);
				}
			}

			return res;
		}
		catch (JSONException e){
			e.printStackTrace();
			return res;
		}
	}

	/**
	 * @return index of beacon if it is present in beacon info array(arr) else -1
	 */
	private int getIndexIfBeaconPresentInArray(JSONArray arr, String uuid, String major,
	                                           String minor)
	{
		// Linear scan comparing all three fields ignoring case. Entries that cannot be read are
		// skipped rather than aborting the search.
		int index = -1;
		for(int i = 0; i< arr.length(); i++){
			try
			{
				if(uuid.equalsIgnoreCase(arr.getJSONObject(i).getString("UUID")) &&
						major.equalsIgnoreCase(arr.getJSONObject(i).getString("Major")) &&
						minor.equalsIgnoreCase(arr.getJSONObject(i).getString("Minor")))
				{
					return i;
				}
			}
			catch (JSONException e)
			{
				continue;
			}
		}
		return index;
	}

	/**
	 * Groups the raw beacon records per UUID/Major/Minor, collecting their RSSI values.
	 */
	private JSONArray getCollatedBeaconInformation(JSONArray rawInfo)
	{
		// A fresh array is built on each call, so grouping only spans the records passed in this
		// time.
		JSONArray newBeaconInformation = new JSONArray();

		for(int i = 0; i < rawInfo.length(); i++)
		{
			try
			{
				JSONObject jObject = rawInfo.getJSONObject(i);

				String uuid = jObject.getString("UUID");
				String major = jObject.getString("Major");
				String minor = jObject.getString("Minor");
				String frame = jObject.getString("Frame");

				if(isEnabled)
				{
					// Each reading keeps its own entry stamped with the current UTC time, for
					// example two readings of one beacon give two entries with one RSSI each.
					Date date = new Date();
					TimeZone timeZone = TimeZone.getTimeZone("UTC");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
					sdf.setTimeZone(timeZone);
					JSONObject beaconJson	= new JSONObject();
					beaconJson.put("UUID", uuid);
					beaconJson.put("Major", major);
					beaconJson.put("Minor", minor);
					JSONArray rssiArray = new JSONArray();
					rssiArray.put(jObject.getInt("RSSI"));
					beaconJson.put("RSSIs",rssiArray);
					beaconJson.put("Date", sdf.format(date));
					beaconJson.put("Frame",frame);
					newBeaconInformation.put(beaconJson);
				}
				else
				{
					// Groups by beacon. The Frame of the newest reading replaces the earlier one.
					int beaconIndex= getIndexIfBeaconPresentInArray(newBeaconInformation,uuid, major, minor);
					if(beaconIndex > -1)
					{	//beacon already collated, append its RSSI
						JSONObject localCloudBeacon = newBeaconInformation.getJSONObject(beaconIndex);
						JSONArray rssiArray = localCloudBeacon.getJSONArray("RSSIs");
						//remove extra RSSI values from the array to limit to 5 values.
						if(rssiArray.length() >= MAX_NUM_RSSI_VALUES_PER_BEAM)
						{
							// Keeps at most MAX_NUM_RSSI_VALUES_PER_BEAM values by dropping the
							// oldest. For example [-60,-62,-61,-65,-63] plus -70 becomes
							// [-62,-61,-65,-63,-70].
							rssiArray.remove(0);
						}
						rssiArray.put(jObject.getInt("RSSI"));
						//remove and add the entry to flush out the correct RSSI entries
						newBeaconInformation.remove(beaconIndex);
						JSONObject beaconJson	= new JSONObject();
						beaconJson.put("UUID", uuid);
						beaconJson.put("Major", major);
						beaconJson.put("Minor", minor);
						beaconJson.put("RSSIs", rssiArray);
						beaconJson.put("Frame",frame);
						newBeaconInformation.put(beaconJson);
					}
					else
					{	//if beacon not found then make a new JsonObject
						JSONObject beaconJson	= new JSONObject();
						beaconJson.put("UUID", uuid);
						beaconJson.put("Major", major);
						beaconJson.put("Minor", minor);
						JSONArray rssiArray = new JSONArray();
						rssiArray.put(jObject.getInt("RSSI"));
						beaconJson.put("RSSIs", rssiArray);
						beaconJson.put("Frame",frame);
						newBeaconInformation.put(beaconJson);
					}
				}
			}
			catch (JSONException e)
			{
				if(MSTCentralManager.ERROR)MistLog.e(tag, "JSONException in getting collated beacon information");
				continue;
			}
		}
		if(MSTCentralManager.DEBUG)
		{
			MistLog.d(this.getClass().getName(), "getCollatedBeaconInformation");
			MistLog.d(this.getClass().getName(), "newBeaconInformation: " + newBeaconInformation);
		}
		return newBeaconInformation;
	}

	/**
	 * @return new array of beacons received within slidingWindow seconds
	 */
	private JSONArray pruneBeaconsOutsideSlidingWindow()
	{
		// The current time is converted to nanoseconds and compared with Time plus ToUtcNanos.
		// With slidingWindow 1, a record is kept only if it is at most 1,000,000,000 ns old.
		JSONArray newArray = new JSONArray();
		long currentTimeInMillis = System.currentTimeMillis();
		try
		{
			lock.lock();
			if (allBeaconInformation != null)
			{
				for (int i = 0; i < allBeaconInformation.length(); i++)
				{
					try
					{
						JSONObject eachJSONObject = allBeaconInformation.getJSONObject(i);
						// Records without a Time field are dropped from the pruned buffer.
						if (eachJSONObject.has("Time"))
						{
							long scannedTimeStamp = eachJSONObject.getLong("Time") + MSTCentralManager.ToUtcNanos;
							if (currentTimeInMillis * 1000000 - scannedTimeStamp <= slidingWindow * 1000000000L)
							{
								newArray.put(eachJSONObject);
							}
						}

					}
					catch (JSONException e)
					{
						if (MSTCentralManager.ERROR)
							MistLog.e(tag, "JSONException in pruneBeaconsOutsideSlidingWindow" + e.getMessage());
					}
				}
			}
		}
		finally
		{
			lock.unlock();
		}
		return newArray;
	}

	/**
	 * Fills beaconInformation with the beacons inside the sliding window that pass the RSSI
	 * threshold and, when a vBLE list is set and data collection is off, are in the vBLE list.
	 */
	private void segregateBeaconInformation()
	{
		if(MSTCentralManager.DEBUG) MistLog.d(this.getClass().getName(), "segregateBeaconInformation " + allBeaconInformation);
		// Resets the filtered output, then replaces allBeaconInformation with its pruned copy, so
		// old raw records are discarded for good.
		beaconInformation = new JSONArray();
		allBeaconInformation = pruneBeaconsOutsideSlidingWindow();

		for(int i = 0; i < allBeaconInformation.length(); i++)
		{
			try
			{
				JSONObject tempJSONObj = allBeaconInformation.getJSONObject(i);
				String uuid = tempJSONObj.getString("UUID");
				int major =  Integer.parseInt(tempJSONObj.getString("Major"));
				int minor = Integer.parseInt(tempJSONObj.getString("Minor"));
				int rssi = tempJSONObj.getInt("RSSI");
				long timestamp = tempJSONObj.getLong("Time");

				String type = tempJSONObj.getString("Type");

				if(rssi <= RSSI_THRESHOLD)
				{
					if (MSTCentralManager.DEBUG)
					{
						MistLog.d(tag, String.format(Locale.US,
								"Rejecting UUID %s, Major %d, Minor %d, RSSI %d on account of low RSSI value", uuid, major, minor, rssi));
					}
					continue;
				}

				// With no vBLE list, or with data collection on, every beacon above the threshold
				// is kept.
				if (vBLEList == null || isDataCollectionOn) {
					if (MSTCentralManager.VERBOSE) MistLog.v(this.getClass().getName(),  vBLEList == null ? "Filter list is empty" : isDataCollectionOn ? "Data collection is on" : "SENDING ALL BEACONS FOR NO REASON");

					//Filter list is empty or Data collection is on so we append all beacons
					beaconInformation.put(tempJSONObj);
					// Substring test: a type already contained in beaconTypes is not appended
					// again.
					if (type != null && !beaconTypes.contains(type))
					{
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append(beaconTypes);
						stringBuilder.append(type);
						stringBuilder.append(";");
						beaconTypes = stringBuilder.toString();
					}

					MSTBeacon mstBeacon = new MSTBeacon();
					try
					{
						// Records whose UUID is not in the standard UUID form still stay in
						// beaconInformation; they are only left out of mstBeaconArrayList.
						mstBeacon.proximityUUID = UUID.fromString(uuid.toLowerCase());
						mstBeacon.major = major;
						mstBeacon.minor = minor;
						mstBeacon.rssi = rssi;
						mstBeacon.ts = timestamp;
						mstBeaconArrayList.add(mstBeacon);
					}
					catch (IllegalArgumentException e)
					{
						if(MSTCentralManager.DEBUG) MistLog.d(tag, "Illegal UUID " + uuid + ". Dropping");
					}
				} else {

					//only append beacons that are in vBLE list
					if(!checkUUIDMajorMinorTriplet(uuid, major, minor))
					{
						if(MSTCentralManager.DEBUG ) if(MSTCentralManager.DEBUG) MistLog.d(tag, "Beacon UUID: " + uuid + "," + major + "," + minor + " was not found in the list. Dropping");
						//collate information for unrecognized beacon list to be sent up
						if(unrecognizedBeaconList == null)
						{
							unrecognizedBeaconList = new ArrayList<String>();
						}
						if(mistLoggingMetricsHub == null)
						{
							mistLoggingMetricsHub = mstCentralManager.mistLoggingMetricsHub;
						}
						String temp = "UUID"+uuid+",Major"+major+",Minor"+minor;
						// A triplet is added and counted in the metrics hub only the first time it
						// is heard.
						if(unrecognizedBeaconList.size() == 0 || !unrecognizedBeaconList.contains(temp))
						{
							unrecognizedBeaconList.add(temp);
							isTimeToSendLog = true;
							mistLoggingMetricsHub.increaseMetrics(MistOriginator.BEACON_MANAGER,MistLogType.UNRECOGNIZED_BEACON_HEARD);
						}
						else
						{
							isTimeToSendLog = false;
						}
						continue;
					}

					beaconInformation.put(tempJSONObj);
					if (type != null && !beaconTypes.contains(type))
					{
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append(beaconTypes);
						stringBuilder.append(type);
						stringBuilder.append(";");
						beaconTypes = stringBuilder.toString();
					}

					MSTBeacon mstBeacon = new MSTBeacon();
					try
					{
						mstBeacon.proximityUUID = UUID.fromString(uuid.toLowerCase());
						mstBeacon.major = major;
						mstBeacon.minor = minor;
						mstBeacon.rssi = rssi;
						mstBeacon.ts = timestamp;
						mstBeaconArrayList.add(mstBeacon);
					}
					catch (IllegalArgumentException e)
					{
						if(MSTCentralManager.DEBUG) MistLog.d(tag, "Illegal UUID " + uuid + ". Dropping");
					}
				}

			}
			catch (JSONException e)
			{
				if(MSTCentralManager.ERROR)MistLog.e(tag, "JSONException in segregating beacon information" + e.getMessage());
				continue;
			}
		}
		// The report joins every remembered unrecognized beacon with an empty delimiter, so
		// entries run together. The flag is then cleared until a new triplet appears.
		if(isTimeToSendLog && unrecognizedBeaconList != null && unrecognizedBeaconList.size() > 0)
		{
			//will reach here if isTimeToSendLog is true and if there are beacons in the unrecognized list and it's time to send a metric
			String temp = "";
			for(String beaconString : unrecognizedBeaconList)
			{
				String delimiter = "";
				StringBuilder builder = new StringBuilder();
				builder.append(temp);
				builder.append(beaconString);
				builder.append(delimiter);
				temp = builder.toString();
			}
			mistLoggingMetricsHub.reportLogMessage(temp, MistOriginator.BEACON_MANAGER,MistLogType.UNRECOGNIZED_BEACON_HEARD);
			isTimeToSendLog = false;
		}
	}

	/**
	 * Returns the accumulated types and clears them, so each type is reported once per call.
	 */
	protected String getBeaconTypesInformation()
	{
		try
		{
			lock.lock();
			String retValue = beaconTypes;
			beaconTypes = "";
			return retValue;
		} finally
		{
			lock.unlock();
		}
	}

	// Returns array of beacon frames received so far
	protected synchronized JSONArray getBeaconFrameInformation() {
		JSONArray beaconFrameJArray = new JSONArray();
		try
		{
			lock.lock();
			if (beaconFrames != null)
			{
				Set<String> beaconClone = (Set<String>) beaconFrames.clone();
				Iterator it = beaconClone.iterator();
				while (it.hasNext())
				{
					String frame = (String) it.next();
					beaconFrameJArray.put(frame);
				}
				beaconFrames = new HashSet<String>();
			}
		} finally
		{
			lock.unlock();
		}
		return beaconFrameJArray;
	}

	/**
	 * Returns a deep copy made by reparsing the JSON text, so callers cannot change the live
	 * buffer. If the buffer is null, the resulting exception is caught and an empty array is
	 * returned.
	 */
	public JSONArray getAllBeaconInformation()
	{
		JSONArray retValue;
		try
		{
			lock.lock();
			retValue = new JSONArray(allBeaconInformation.toString());
		}
		catch (JSONException e)
		{
			Log.d(TAG, "MarvisSDK: getAllBeaconInformation() JSONException: " + e.getMessage());
			e.printStackTrace();
			retValue = new JSONArray();
		}
		catch (OutOfMemoryError e)
		{
			Log.d(TAG, "MarvisSDK: getAllBeaconInformation() OutOfMemoryError: " + e.getMessage());
			e.printStackTrace();
			retValue = new JSONArray();
		} catch (Exception e)
		{
			Log.d(TAG, "MarvisSDK: getAllBeaconInformation() Exeption: " + e.getMessage());
			e.printStackTrace();
			retValue = new JSONArray();
		} finally
		{
			lock.unlock();
		}
		return retValue;
	}

	/**
	 * Runs segregation, takes and resets the filtered buffer, groups it per beacon, and feeds the
	 * groups to the metrics. It returns them ordered by average RSSI, highest first, without the
	 * helper average key.
	 */
	protected synchronized JSONArray getBeaconInformation()
	{
		Date startDate = new Date();
		long startTime = startDate.getTime();
		if(MSTCentralManager.DEBUG) MistLog.d(this.getClass().getName(), "getBeaconInformation");
		try
		{
			lock.lock();
			segregateBeaconInformation();
		} finally
		{
			lock.unlock();
		}

		// Cleared after segregation has filled it, so the list holds nothing between calls.
		mstBeaconArrayList = new ArrayList<MSTBeacon>();
		try
		{
			lock.lock();
			JSONArray tempBeaconInfo = beaconInformation;
			beaconInformation = new JSONArray();

			//Collate RSSI from JsonArray
			JSONArray collatedArray = getCollatedBeaconInformation(tempBeaconInfo);
			beaconMetrics.update(collatedArray);

			return collatedArray!= null ?  removeAverageRssi(sortedListOfBeams(collatedArray)) : null;
		} finally
		{
			lock.unlock();
			Date finishDate = new Date();
			long endTime = finishDate.getTime();
			if (MSTCentralManager.DEBUG)
				MistLog.d(tag, "*** GET BEACON: elapsed = " + (endTime - startTime) + " ms");
		}

	}

	/**
	 * Strips the temporary average. When raw RSSIs are off, the RSSI list is replaced with the
	 * rounded average: -62.5 rounds to -62 and -62.6 to -63. An entry without an average is left
	 * out of the result.
	 */
	private synchronized JSONArray removeAverageRssi(JSONArray beaconInfo){
		if (beaconInfo != null) {
			JSONArray tempArray = new JSONArray();
			int numberOfObjects = beaconInfo.length();
			for (int i = 0; i < numberOfObjects; i++) {
				try {
					JSONObject tempObj = beaconInfo.getJSONObject(i);
					double averageRSSIValue = tempObj.getDouble(AVE_RSSI_KEY);
					if(!shouldSendRawRSSIs)
					{
						tempObj.remove("RSSIs");
						JSONArray newRSSIJsonArray = new JSONArray();
						int roundRssi = (int) Math.round(averageRSSIValue);
						newRSSIJsonArray.put(roundRssi);
						tempObj.put("RSSIs", newRSSIJsonArray);
					}

					tempObj.remove(AVE_RSSI_KEY);
					tempArray.put(tempObj);
				} catch (JSONException e) {
					if(MSTCentralManager.ERROR) MistLog.e(tag, "JSONException in removeAverageRssi " + e.getMessage());
				}
			}
			return tempArray;
		}
		return null;
	}

	/**
	 * Stores each entry's mean RSSI under AVE_RSSI_KEY so sortJSONArray can compare on it. Entries
	 * without an RSSIs array are left out.
	 */
	private JSONArray sortedListOfBeams(JSONArray beaconInfo){
		if (beaconInfo != null) {
			JSONArray tempArray = new JSONArray();
			for (int i = 0; i < beaconInfo.length(); i++) {
				try {
					JSONObject tempObj = beaconInfo.getJSONObject(i);
					JSONArray tempRSSIArray = tempObj.getJSONArray("RSSIs");
					double averageRSSIValue = averageRSSI(tempRSSIArray);
					tempObj.put(AVE_RSSI_KEY, averageRSSIValue);
					tempArray.put(tempObj);
				} catch (JSONException e) {
					if(MSTCentralManager.ERROR) MistLog.e(tag, "JSONException in sortedListOfBeams " + e.getMessage());
				}
			}
			//Sorting newBeaconInfo
			JSONArray sortedJsonArray = sortJSONArray(tempArray);
			return sortedJsonArray;

		}
		return null;
	}

	// sorting based on JSONArray values
	private JSONArray sortJSONArray(JSONArray jsonArray) {

		JSONArray sortedJsonArray = new JSONArray();

		List<JSONObject> jsonValues = new ArrayList<JSONObject>();

		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonValues.add(jsonArray.getJSONObject(i));
			}
			try{
				Collections.sort( jsonValues, new Comparator<JSONObject>() {

					@Override
					public int compare(JSONObject a, JSONObject b) {
						double valA = 0;
						double valB = 0;
						try {
							valA = a.getDouble(AVE_RSSI_KEY);
							valB = b.getDouble(AVE_RSSI_KEY);
						} catch (JSONException e) {
							if(MSTCentralManager.ERROR) MistLog.e(tag, "JSONException in Comparator compare method and the information is " + e.getMessage());
						}
						int difference = (int) Math.floor(valB - valA);
						return difference;
					}
				});
			} catch (IllegalArgumentException e){
				if(MSTCentralManager.ERROR) MistLog.e(tag, "IllegalArgumentException in sorting JSONArray method and the information is " + e.getMessage());
			}
		} catch (JSONException e) {
			if(MSTCentralManager.ERROR) MistLog.e(tag, "JSONException in sorting JSONArray method and the information is " + e.getMessage());
		}

		// If reading the input failed part way, only the objects collected so far can be copied.
		for (int i = 0; i < jsonArray.length(); i++) {
			sortedJsonArray.put(jsonValues.get(i));
		}
		return sortedJsonArray;
	}


	/**
	 * The mean of the integer values. A null array yields -10000.0, which sorts below any real
	 * reading.
	 */
	private double averageRSSI(JSONArray rssiArray) throws JSONException{
		if(rssiArray != null){
			double rssiAverage = 0.0;
			for(int i = 0; i < rssiArray.length(); i++){
				int tempValue = rssiArray.getInt(i);
				rssiAverage += (double) tempValue;
			}
			return rssiAverage/(double)rssiArray.length();
		}
		return -10000.0;
	}


	/**
	 * vBLEList maps UUID to Major to an array of allowed Minors. All three must match, for example
	 * uuid present, major 10 present, and minor 5 in its array.
	 */
	private synchronized boolean checkUUIDMajorMinorTriplet(String uuid, int major, int minor)
	{
		HashMap<String, HashMap<Integer, Integer[]>> vBLEDict = vBLEList;

		if (MSTCentralManager.VERBOSE) MistLog.v(this.getClass().getName(), "Found uuid = " + uuid + " major = "
				+ major + " minor = " + minor);

		if(!vBLEDict.keySet().contains(uuid))
		{
			if(MSTCentralManager.DEBUG) MistLog.d(tag, "uuid = " + uuid + " major = " + major + " minor = " + minor + " is not present");
			return false;
		}

		HashMap<Integer, Integer[]> majorArray = vBLEDict.get(uuid);
		if(!majorArray.keySet().contains(major))
		{
			return false;
		}

		if(MSTCentralManager.DEBUG) MistLog.d(tag, "Major " + major + " is present. Checking for minor " + minor);
		Integer[] minorArray = majorArray.get(major);
		// Minor arrays are boxed Integers, so the list check compares by value after autoboxing
		// the int minor.
		List<Integer> minorList = Arrays.asList(minorArray);
		return minorList.contains(minor);

	}

	/**
	 * Creates the buffers and the scanner lazily, so repeated starts reuse the same scanner. The
	 * scanner is given this manager to deliver advertisements back.
	 */
	protected synchronized void start()
	{

		if(beaconInformation == null)
		{
			beaconInformation  = new JSONArray();
		}
		if(allBeaconInformation == null)
		{
			allBeaconInformation = new JSONArray();
		}
		if(mistBeaconScanner == null)
		{
			mistBeaconScanner = new MistBeaconScanner(MistBeaconManager.this,getBatteryUsage(), context);
		}

		mistBeaconScanner.start();
		isBeaconCollectionOn = true;
	}

	/**
	 * Holds the lock across stop and start so no poll sees the manager between them.
	 */
	protected synchronized void restart()
	{
		try
		{
			lock.lock();
			stop();
			start();
		} finally
		{
			lock.unlock();
		}
	}

	/**
	 * Clears only the filtered buffer. The raw buffer, the frames and the scanner object stay in
	 * place for a later start.
	 */
	protected synchronized void stop()
	{
		beaconInformation = new JSONArray();
		if(mistBeaconScanner != null)
		{
			mistBeaconScanner.stop();
		}
		isBeaconCollectionOn = false;
	}

	/**
	 * Releases the scanner and all state. Later readings keep no frames, because beaconFrames is
	 * null.
	 */
	protected synchronized void destroy()
	{
		beaconInformation = null;
		if(mistBeaconScanner != null)
		{
			mistBeaconScanner.stop();
			mistBeaconScanner.destroy();
			mistBeaconScanner = null;
		}
		mstCentralManager = null;
		context = null;
		regionName = null;
		mistBeaconManagerListener = null;
		batteryUsage = null;
		beaconMetrics = null;
		if(vBLEList != null)
		{
			vBLEList.clear();
			vBLEList = null;
		}
		if(unrecognizedBeaconList != null)
		{
			unrecognizedBeaconList.clear();
			unrecognizedBeaconList = null;
		}
		if(mstBeaconArrayList != null)
		{
			mstBeaconArrayList.clear();
			mstBeaconArrayList = null;
		}
		mistLoggingMetricsHub = null;
		beaconInformation = null;
		allBeaconInformation = null;
		beaconFrames = null;
	}

	/**
	 * Builds the buffered record. Time comes from the scanner and Date from the wall clock in
	 * milliseconds. The UUID is lowercased, and Major and Minor are stored as decimal strings,
	 * which is why later steps parse them.
	 */
	private synchronized JSONObject getBeaconJsonObject(long time, String uuid, int major, int minor,
			int rssi, String type, String beaconFrame, String namespace,
			String instance)
	{

		JSONObject beaconObject = new JSONObject();
		try
		{
			lock.lock();
			long date = System.currentTimeMillis();
			beaconObject.put("Time", time);
			beaconObject.put("Date", date);
			beaconObject.put("UUID", uuid.toLowerCase());
			beaconObject.put("RSSI", rssi);
			beaconObject.put("Major", Integer.toString(major));
			beaconObject.put("Minor", Integer.toString(minor));
			beaconObject.put("Type", type);
			beaconObject.put("Frame",beaconFrame );
			beaconObject.put("Namespace",namespace );
			beaconObject.put("Instance",instance );

			// Only non-null frames are remembered, and none are kept once destroy has nulled the
			// set.
			if (beaconFrame != null)
			{
				if(beaconFrames != null)
				{
					beaconFrames.add(beaconFrame);
				}
			}
			if (MSTCentralManager.DEBUG)
				MistLog.d(tag, "Time " + time + " Date " + date + " UUID " + uuid
						+ " RSSI " + rssi + " Major " + major + " Minor " + minor + "Type" + type);
		} catch (JSONException e)
		{
			if(MSTCentralManager.ERROR)MistLog.e(tag, "JSON Exception in getBeaconJsonObject");
		} finally
		{
			lock.unlock();
		}
		return beaconObject;
	}


	/**
	 * Forwarded only while a listener is attached; after destroy these calls do nothing.
	 */
	void didBluetoothStateChange(boolean isBluetoothOn) {
		if (mistBeaconManagerListener != null) {
			mistBeaconManagerListener.didBluetoothStateChange(isBluetoothOn);
		}
	}

	protected void onRestartScan(long delay) {
		if (mistBeaconManagerListener != null) {
			mistBeaconManagerListener.onRestartScan(delay);
		}
	}


	/**
	 * Allowed beacons by UUID, then Major, then Minor. A null list disables filtering in
	 * segregation.
	 */
	private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;

	public static final ParcelUuid EDDYSTONE_SERVICE_UUID = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
	public static final String TAG = MistBeaconManager.class.getSimpleName();

	/**
	 * Temporary key added by sortedListOfBeams and removed again before results leave the class.
	 */
	private static final String AVE_RSSI_KEY               = "AveRSSI";
	/**
	 * Upper bound on the RSSI values kept per grouped beacon.
	 */
	public static final int                 MAX_NUM_RSSI_VALUES_PER_BEAM = 5;
}
