package com.dranotia.android;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.util.MapImageDownloader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistNVWebSocketListener,
		MistRestApiQueryResponseListener, MistBeaconManagerListener,
		MistCommonManagerListener, MistSensorManagerListener,
		MistVirtualBeaconListener {
	/**
	 * Log-level switches, each checked on its own before every MistLog call. Turning one on does
	 * not turn on the others.
	 */
	public static boolean ERROR;
	public static boolean INFO;
	public static boolean DEBUG;
	public static boolean VERBOSE;
	private static final String TAG;

    private String mapIdFromLEResult;

    protected static String tag;
    public enum SurveyType {
        NONE,
        BLE,
        WIFI,
        ASSETS
    }

    private volatile boolean isMapRequested;
    private JSONArray mapCache;
    Context context;
    private MSTMap mstMap;
    private MSTPoint relativeLocation;
    private LatLng mapOrigin;

    private MistRestApiManager mistRestApiManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;



    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

	private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;

	/**
	 * Scans mapCache for the entry whose "id" equals mapIdFromLEResult and rebuilds mstMap from
	 * it. Nothing happens when mapCache is null. Each match notifies both listeners and then
	 * queries that map's virtual beacons.
	 */
	private void getMapDetailsFromCache() {
        if (mapCache != null) {
            for (int i = 0; i < mapCache.length(); ++i) {
                JSONObject singleMap = null;
                try {
                    singleMap = mapCache.getJSONObject(i);
                    if (VERBOSE)
                        MistLog.v(tag, String.format(Locale.US, "Found id %s and map object %s", singleMap.getString("id"), singleMap));
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSON Extraction error in Maps REST Query. " + e.getMessage());
                }


                if (VERBOSE)
                    MistLog.v(tag, "Looking for Map id "
                            + mapIdFromLEResult);
                try {
                    // The id comparison is exact and case-sensitive. Every other entry is skipped.
                    if (!singleMap.getString("id").equals(mapIdFromLEResult)) {
                        if (DEBUG)
                            MistLog.d(tag, String.format(Locale.US, "Found %s in the map cache instead of %s", singleMap.getString("id"), mapIdFromLEResult));
                        continue;
                    }
                    // isMapRequested is volatile, so other threads see this reset without extra
                    // locking.
                    isMapRequested = false;
                    mstMap = new MSTMap();
                    try {
                        JSONObject originObj;
                        if (VERBOSE)
                            MistLog.v(tag, String.format(Locale.US, "Found the map %s in the cache", mapIdFromLEResult));
                        mstMap.mapId = singleMap
                                .getString("id");
                        mstMap.mapName = singleMap
                                .getString("name");
                        // A missing "latlng_tl" is not fatal. The map keeps a null origin and
                        // parsing goes on.
                        try {
                            originObj = singleMap.getJSONObject("latlng_tl");
                        } catch (JSONException e) {
                            if (ERROR)
                                MistLog.e(tag, "No geolocation based origin was found. " + e.getMessage());
                            originObj = null;
                        }
                        if (originObj != null)
                            mstMap.mapOrigin = new LatLng(
                                    originObj.getDouble("lat"), originObj.getDouble("lng"));
                        else
                            mstMap.mapOrigin = null;

                        // Google maps get only id, name and origin. The image fields below are
                        // read only for other types.
                        if (singleMap.getString("type").equals("google")) {

                            mstMap.mapType = MapType.GOOGLE;
                            if (DEBUG)
                                MistLog.v(tag, String.format(Locale.US, "Map is %s type, origin %s", "GOOGLE", mstMap.getMapOrigin().toString()));
                        } else {
                            mstMap.mapType = MapType.IMAGE;
                            mstMap.mapImageURL = singleMap
                                    .getString("url");
                            // The bitmap is looked up by map id, not by mapImageURL.
                            mstMap.map = MapImageDownloader.loadBitmap(context, mstMap.mapId);
                            if (singleMap.has("height_m")) {
                                mstMap.mapHeight = singleMap.getDouble("height_m");
                            }
                            if (singleMap.has("width_m"))
                                mstMap.mapWidth = singleMap.getDouble("width_m");
                            if (singleMap.has("ppm")) {
                                mstMap.mapScale = singleMap.getDouble("ppm");
                                // mapScale keeps the raw "ppm" value, but ppm is clamped to at
                                // least 1. For example, 0.5 gives mapScale 0.5 and ppm 1.0.
                                mstMap.ppm = Math.max(singleMap.getDouble("ppm"), 1.0f);
                            }
                            if (singleMap.has("origin_x"))
                                mstMap.originX = singleMap.getDouble("origin_x");
                            if (singleMap.has("origin_y"))
                                mstMap.originY = singleMap.getDouble("origin_y");
                            // A key that is present but holds JSON null, or the text "null",
                            // counts as absent, so the field keeps its default.
                            if (singleMap.has("wayfinding_path") && singleMap.opt("wayfinding_path") != null && !singleMap.opt("wayfinding_path").toString().equalsIgnoreCase("null")) {
                                mstMap.wayfindingPath = singleMap.getJSONObject("wayfinding_path").toString();
                            }
                            // siteSurveyPath is always stored as a JSON array string. A single
                            // object is wrapped as one string element, so {"a":1} becomes
                            // ["{\"a\":1}"], while an array given in the response keeps its
                            // objects as objects.
                            if (singleMap.has("sitesurvey_path") && singleMap.opt("sitesurvey_path") != null && !singleMap.opt("sitesurvey_path").toString().equalsIgnoreCase("null")) {
                                //Site Survey Path given as a single JSONObject
                                if (singleMap.optJSONObject("sitesurvey_path") != null) {
                                    JSONArray siteSurveyPathListArray = new JSONArray();
                                    siteSurveyPathListArray.put(singleMap.optJSONObject("sitesurvey_path").toString());
                                    mstMap.siteSurveyPath = siteSurveyPathListArray.toString();
                                }
                                //Site Survey Path given as a JSONArray
                                else if (singleMap.optJSONArray("sitesurvey_path") != null) {
                                    mstMap.siteSurveyPath = singleMap.optJSONArray("sitesurvey_path").toString();
                                }
                            }
                            if (singleMap.has("site_id")) {
                                mstMap.siteId = singleMap.getString("site_id");
                            }
                            // Only the "micello" and "zentario" objects and the "default" string
                            // are read. Each one is skipped when absent or null.
                            if (singleMap.has("wayfinding") && singleMap.opt("wayfinding") != null && !singleMap.opt("wayfinding").toString().equalsIgnoreCase("null")) {
                                JSONObject wayfindingObj = singleMap.getJSONObject("wayfinding");
                                if (wayfindingObj != null) {
                                    if (wayfindingObj.has("micello") && wayfindingObj.opt("micello") != null && !wayfindingObj.opt("micello").toString().equalsIgnoreCase("null"))
                                        mstMap.micelloValue = wayfindingObj.getJSONObject("micello").toString();
                                    if (wayfindingObj.has("zentario") && wayfindingObj.opt("zentario") != null && !wayfindingObj.opt("zentario").toString().equalsIgnoreCase("null"))
                                        mstMap.zentarioValue = wayfindingObj.getJSONObject("zentario").toString();
                                    if (wayfindingObj.has("default"))
                                        mstMap.defaultMap = wayfindingObj.getString("default");
                                }
                            }

                            // An unknown "locationDotSource" name makes valueOf throw. The
                            // exception is caught here, so the field keeps its default and the
                            // rest of the map still loads.
                            try {
                                if (singleMap.has("locationDotSource")) {
                                    String locationDotSource = singleMap.getString("locationDotSource");
                                    if (locationDotSource != null) {
                                        mstMap.locationDotSource = MSTMap.LocationDotSource.valueOf(locationDotSource);
                                    }
                                }
                            } catch (Exception e) {
                                if (ERROR) {
                                    MistLog.e(TAG, "Excpetion while parsing locationDotSource with msg: " + e.getMessage());
                                }
                            }
                            if (VERBOSE)
                                MistLog.v(tag, String.format(Locale.US, "Map Name: %s\n Map Type: %s\nImage URL: %s\nHeight: %f\nWidth: %f\nScale: %f",
                                        mstMap.mapName, mstMap.mapType, mstMap.mapImageURL,
                                        mstMap.mapHeight, mstMap.mapWidth, mstMap.mapScale));
                        }
                        storeSiteMapListToLocalCloud();
                        if (INFO)
                            MistLog.i(tag, "Received maps info from API");
                        if (mstCentralManagerListener != null) {
                            mstCentralManagerListener
                                    .receivedLogMessageForCode(
                                            "Received maps info from API",
                                            MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                            mstCentralManagerListener
                                    .receivedVerboseLogMessage("Received maps info from API");
                            if (INFO)
                                MistLog.i(tag, "onMapUpdated called");
                            mstCentralManagerListener.onMapUpdated(
                                    mstMap, new Date());
                            // The last relative location is re-sent paired with the new map, even
                            // if it is still null.
                            mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, (new MSTMap[]{mstMap}), new Date());
                        }
                        if (mstCentralManagerIndoorOnlyListener != null) {
                            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode(
                                    "Received maps info from API",
                                    MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Received maps info from API");
                            if (INFO)
                                MistLog.i(tag, "onMapUpdated called");
                            mstCentralManagerIndoorOnlyListener.onMapUpdated(
                                    mstMap, new Date());
                            mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(relativeLocation, (new MSTMap[]{mstMap}), new Date());
                        }
                        if (DEBUG) {
                            MistLog.d(tag, "Found map with Map Name: " +
                                    mstMap.mapName + "\nType: " + mstMap.mapType +
                                    "\nImage URL: " + mstMap.mapImageURL + "\nHeight:" +
                                    mstMap.mapHeight + "\nWidth:" + mstMap.mapWidth + "\nScale: " + mstMap.mapScale);
                        }

                    } catch (Exception e) {
                        // A failure while filling mstMap is only logged. Listeners that were
                        // already called keep what they received.
                        if (ERROR)
                            MistLog.e(tag,
                                    "Caught exception. " + e.toString());
                        if (ERROR)
                            MistLog.e(tag,
                                    "JSON Extraction error in decoding Maps REST Query. " + e.getMessage());
                    }

                    // This runs for every entry whose id matched, even when filling mstMap above
                    // threw.
                    mistRestApiManager
                            .sendVirtualBeaconsQuery(mapIdFromLEResult);

                } catch (Exception e) {
                    // A failure reading an entry's id lands here and skips only that entry.
                    if (ERROR)
                        MistLog.e(tag,
                                "Caught exception. " + e.toString());
                    if (ERROR)
                        MistLog.e(tag, "JSON Extraction error in getting Map ID from REST Query");
                }
            }
        }
    }


	/**
	 * Builds virtual beacons for the current map from the REST response. The same array goes to
	 * both listeners and to mistVirtualBeaconManager, and each target is skipped when null.
	 */
	@Override
	public void onVirtualBeaconQuery(JSONArray response) {

		String msg = "Received virtual beacons from API:"
				+ (response != null ? response.toString() : "");

		if (VERBOSE)
			MistLog.v(tag, msg);

		if (mstCentralManagerListener != null) {
			mstCentralManagerListener.receivedLogMessageForCode(
					"Received virtual beacons from API ",
					MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
			mstCentralManagerListener.receivedVerboseLogMessage(msg);
		}
		if (mstCentralManagerIndoorOnlyListener != null) {
			mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode(
					"Received virtual beacons from API ",
					MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
			mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(msg);
		}

		List<MSTVirtualBeacon> mstVirtualBeaconList = new ArrayList<MSTVirtualBeacon>();
		for (int i = 0; i < response.length(); i++) {
			JSONObject aBeaconObj;
			try {
				aBeaconObj = response.getJSONObject(i);
				// Entries without "map_id", or whose id differs from the current map's id ignoring
				// case, are dropped.
				if (aBeaconObj.has("map_id")) {
					if (aBeaconObj.getString("map_id").equalsIgnoreCase(
							mstMap.mapId)) {
						MSTVirtualBeacon aBeacon = new MSTVirtualBeacon();
						// "id" and "name" fall back to empty strings. The other fields use
						// getters, so one missing field throws JSONException and drops only that
						// beacon.
						aBeacon.vbid = aBeaconObj.optString("id");
						aBeacon.name = aBeaconObj.optString("name");
						aBeacon.major = aBeaconObj.getInt("major");
						aBeacon.map = mstMap;
						aBeacon.minor = aBeaconObj.getInt("minor");
						aBeacon.power = aBeaconObj.getString("power");
						aBeacon.uuid = UUID.fromString(aBeaconObj.getString(
								"uuid").toLowerCase());
						aBeacon.x = aBeaconObj.getInt("x");
						aBeacon.y = aBeaconObj.getInt("y");
						aBeacon.message = aBeaconObj.getString("message");
						aBeacon.url = aBeaconObj.getString("url");
						mstVirtualBeaconList.add(aBeacon);
					}
				}
			} catch (JSONException e) {
				if (ERROR)
					MistLog.e(tag,
							"JSON Extraction error in virtual beacon REST Query. "
									+ e.getMessage());
			}
		}
		// The array is sized to the list, so toArray fills it in place. With no matches, receivers
		// get an empty array rather than null.
		MSTVirtualBeacon[] mstVirtualBeaconArray = new MSTVirtualBeacon[mstVirtualBeaconList
				.size()];
		mstVirtualBeaconArray = mstVirtualBeaconList
				.toArray(mstVirtualBeaconArray);
		if (VERBOSE) {
			MistLog.v(tag,
					"onVirtualBeaconListUpdated: mstVirtualBeaconArray = "
							+ Arrays.toString(mstVirtualBeaconArray));
		}
		if (mstCentralManagerListener != null)
			mstCentralManagerListener.onVirtualBeaconListUpdated(
					mstVirtualBeaconArray, new Date());
		if (mstCentralManagerIndoorOnlyListener != null)
			mstCentralManagerIndoorOnlyListener.onVirtualBeaconListUpdated(
					mstVirtualBeaconArray, new Date());
		if (mistVirtualBeaconManager != null)
			mistVirtualBeaconManager
					.didReceiveVirtualBeaconInformation(mstVirtualBeaconArray);

	}


	/**
	 * Handles the reply to starting an RF recording. The map_id must match the current map and
	 * "id" must be non-empty. Every outcome goes to the debug listener, when one is set, with a
	 * reason on failure.
	 */
	@Override
	public void onRFDiagStartResponse(JSONObject response, Enum surveyType) {
		// A response is accepted only when its kind fits the survey type: a Wi-Fi diag response
		// with WIFI, an RF diag response with BLE, and an asset response with ASSETS.
		if (response != null
                && ((RESTCommon.isRFWifiDiagResponse(response) && surveyType.equals(SurveyType.WIFI))
                    || (RESTCommon.isRFDiagResponse(response) && surveyType.equals(SurveyType.BLE)))
                || (RESTCommon.isRFAssetResponse(response) && surveyType.equals(SurveyType.ASSETS))) {
			String msg = response.toString();
			if (VERBOSE)
				MistLog.v(tag, msg);
			try {
				if (response.has("map_id")
						&& response.getString("map_id").equalsIgnoreCase(
								mstMap.mapId)) {
					// optString returns "" for a missing "id", which is reported as "Empty
					// Recording ID".
					String recordingId = response.optString("id");
					if (recordingId != null && recordingId.length() > 0) {
						if (mstCentralManagerDebugListener != null) {
							mstCentralManagerDebugListener
									.onStartRFRecordingResponse(recordingId, true, "");
							// initializeDR runs only on a non-empty recording id and only when a
							// debug listener is set.
							LocalCloud.getInstance().initializeDR();
						}
					} else {
						if (mstCentralManagerDebugListener != null) {
							mstCentralManagerDebugListener
									.onStartRFRecordingResponse("", false,
											"Empty Recording ID");
						}
					}
				} else {
					String errorString = "Map Id from response does not match with map"
							+ "the survey is conducted on.";
					if (mstCentralManagerDebugListener != null) {
						mstCentralManagerDebugListener
								.onStartRFRecordingResponse("", false,
										errorString);
					}
				}
			} catch (Exception e) {
				if (ERROR)
					MistLog.e(tag,
							"Error in RFDiag Start REST Query. "
									+ e.getMessage());
				if (mstCentralManagerDebugListener != null) {
					mstCentralManagerDebugListener.onStartRFRecordingResponse(
							"", false, "Error Occured in RFRecording Response");
				}
			}
		} else {

			// Rejected responses are reported only as failures. A null response gives "Unexpected
			// JSON Response", and any other gives the missing-key message.
			if (mstCentralManagerDebugListener != null) {
				if (response == null) {
					mstCentralManagerDebugListener.onStartRFRecordingResponse(
							"", false, "Unexpected JSON Response");
				} else {
					mstCentralManagerDebugListener
							.onStartRFRecordingResponse(
									"",
									false,
									"Missing one or more required key in the response.");
				}
			}
		}

	}

}
