/*
 * Classifies REST response text by its shape, not by any declared type. The string checks parse
 * the text, look at the first element of a top-level array, and answer true only when that element
 * carries every expected key. isMaps can also accept a single object, or fall back to a raw
 * substring search. JSON parse errors are caught inside each string check, so malformed text
 * yields false or, in isMaps, the substring verdict. The RF diagnostic checks take an already
 * parsed JSONObject, and nothing is stored between calls.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class RESTCommon {

	/**
	 * Only the first array element is examined, and later elements are not checked. Example: "[]"
	 * parses as an array but leaves site null, so the result is false.
	 */
	protected static boolean isSites(String jsonSitesString){
		 Object json = jsonSitesString;
    	 JSONObject site = null;
        
        try {
        	// nextValue reads only the top-level value, so an object, string or number is rejected
        	// here before the full array parse below.
        	json = new JSONTokener(jsonSitesString).nextValue();
        	if (!(json instanceof JSONArray)){
				return false;
			}
        	
        	JSONArray sitesArray = new JSONArray(jsonSitesString);
            if (sitesArray.length() > 0) {
				site = sitesArray.getJSONObject(0);
			}
        } catch (JSONException e) {
        	// Reached on malformed text or when the first element is not an object. The error is
        	// logged only when the text contains neither "ReplyPath" nor "message", and site stays
        	// null, so the method returns false.
        	if (!(jsonSitesString.contains("ReplyPath")) && !(jsonSitesString.contains("message"))) {
        		MistLog.e(MSTCentralManager.tag, "JSON Exception in isSites check");
			}
        }
        
        // has() also counts keys whose value is JSON null, so a present but null field still
        // passes. All nine keys must be present.
        if (site != null && (site.has("name")) && (site.has("latlng")) && (site.has("org_id"))
            && (site.has("modified_time")) && (site.has("country_code")) && (site.has("address"))
            && (site.has("created_time")) && (site.has("id")) && (site.has("timezone"))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Follows the same flow as isSites: a top-level array is required, its first element is
	 * checked for nine beacon keys, and parse errors end in false.
	 */
	protected static boolean isBeacons(String jsonBeaconString){
		Object json = jsonBeaconString;
		JSONObject beaconObj = null;
       	
       try {
       	json = new JSONTokener(jsonBeaconString).nextValue();
       	if (!(json instanceof JSONArray)){
				return false;
			}
       	
       	JSONArray arrayOfBeacons = new JSONArray(jsonBeaconString);
           if (arrayOfBeacons.length() > 0) {
				beaconObj = arrayOfBeacons.getJSONObject(0);
			}
       	} catch (JSONException e) {
        	if (!(jsonBeaconString.contains("ReplyPath")) && !(jsonBeaconString.contains("message"))) {
        		MistLog.e(MSTCentralManager.tag, "JSON Exception in isBeacons check");
			}
       }
       
       if (beaconObj != null && (beaconObj.has("major")) && (beaconObj.has("map_id")) && (beaconObj.has("uuid"))
           && (beaconObj.has("beam_disabled")) && (beaconObj.has("x")) && (beaconObj.has("y"))
           && (beaconObj.has("type")) && (beaconObj.has("id")) && (beaconObj.has("minors"))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Tries three readings in order. First, a JSON array whose first element is checked by isMap;
	 * then a single JSON object checked by isMap; then, if the text is not JSON at all, a plain
	 * substring search for the same 14 key names.
	 */
	protected static boolean isMaps(String mapsString) {
		if (MSTCentralManager.DEBUG) {
			MistLog.d(MSTCentralManager.tag, "isMaps? "+mapsString);
		}
		
		JSONObject jsonObject = null;
		
		// or maybe it is List of Maps
		try {
			JSONArray jsonArray = new  JSONArray(mapsString);
			
			if (MSTCentralManager.DEBUG) {
				MistLog.d(MSTCentralManager.tag, "isMaps? JSONArray "+mapsString);
			}
			
			try {
				// An empty array leaves jsonObject null and falls through to the default false at
				// the end.
				if (jsonArray.length() > 0) {
					jsonObject = jsonArray.getJSONObject(0);
				}
				
				// isMap return
				if (jsonObject != null) {
					return isMap(jsonObject);
				}
				
			} catch (JSONException e) {
				// Hit when the first element is not an object. It is logged only when ERROR is
				// set, and the method then returns the default false.
				if (MSTCentralManager.ERROR) {
					MistLog.e(MSTCentralManager.tag, "JSON Exception JSONArray in isMaps check");
				}
			}
		} catch (JSONException e) {
			// The array parse failed, so the text may be a single map object.
			try {
				// Single element
				jsonObject = new JSONObject(mapsString);
				
				if (MSTCentralManager.DEBUG) {
					MistLog.d(MSTCentralManager.tag, "isMaps? JSONObject "+mapsString);
				}
				
				// isMap return
				return isMap(jsonObject);
				
			} catch (JSONException e2) {
				
				if (MSTCentralManager.DEBUG) {
					MistLog.d(MSTCentralManager.tag, "isMaps? String"+mapsString);
				}
				
				// Substring matching is loose: "width" is already met by "width_m" and "id" by
				// "site_id", and a key name appearing anywhere, even inside a value, counts.
				if (mapsString.contains("width_m")
						&& mapsString.contains("name")
						&& mapsString.contains("url")
						&& mapsString.contains("height_m")
						&& mapsString.contains("site_id")
						&& mapsString.contains("org_id")
						&& mapsString.contains("ppm")
						&& mapsString.contains("height")
						&& mapsString.contains("width")
						&& mapsString.contains("thumbnail_url")
						&& mapsString.contains("modified_time")
						&& mapsString.contains("created_time")
						&& mapsString.contains("type")
						&& mapsString.contains("id")) {

					if (MSTCentralManager.DEBUG) {
						MistLog.d("Mist", "isMaps String = true");
					}

					return true;
				} else {
					if (MSTCentralManager.DEBUG) {
						MistLog.d("Mist", "isMaps String = false");
					}
					return false;
				}
			}
		}
		
		if (MSTCentralManager.DEBUG) {
			MistLog.d("Mist", "isMaps default = false");
		}
		
		return false;
	}
		
	/**
	 * All 14 keys must be present. This check serves both the first-array-element case and the
	 * single-object case in isMaps.
	 */
	private static boolean isMap(JSONObject jsonObject) {
		 if ((jsonObject.has("width_m"))
		    	 	&& (jsonObject.has("name"))
		            && (jsonObject.has("url")) 
		            && (jsonObject.has("height_m"))
		            && (jsonObject.has("site_id")) 
		            && (jsonObject.has("org_id"))
		            && (jsonObject.has("ppm"))
		            && (jsonObject.has("height")) 
		            && (jsonObject.has("width"))
		            && (jsonObject.has("thumbnail_url"))
		             && (jsonObject.has("modified_time"))
		            && (jsonObject.has("created_time"))
		            && (jsonObject.has("type"))
		            && (jsonObject.has("id"))) {

			 if (MSTCentralManager.DEBUG) {
				 MistLog.d("Mist", "isMaps = true");
			 }
			 return true;
		 }
		 else {
			 if (MSTCentralManager.DEBUG) {
				 MistLog.d("Mist", "isMaps = false");
			 }
			 return false;
		 }

	}
	
	/**
	 * Works like isBeacons but expects the 13 virtual beacon keys, including "minor", "power",
	 * "x_m", "y_m" and "message".
	 */
	protected static boolean isVirtualBeacons(String jsonBeaconString){
		Object json = jsonBeaconString;
       	JSONObject beaconObj = null;
       	
       try {
       	json = new JSONTokener(jsonBeaconString).nextValue();
       	if (!(json instanceof JSONArray)){
				return false;
			}
       	
       	JSONArray arrayOfBeacons = new JSONArray(jsonBeaconString);
           if (arrayOfBeacons.length() > 0) {
				beaconObj = arrayOfBeacons.getJSONObject(0);
			}
       	} catch (JSONException e) {
       		if (!(jsonBeaconString.contains("ReplyPath")) && !(jsonBeaconString.contains("message"))) {
       			MistLog.e(MSTCentralManager.tag, "JSON Exception in isVirtualBeacons check");
			}
       }
       
       if (beaconObj != null && (beaconObj.has("major")) && (beaconObj.has("minor")) && (beaconObj.has("map_id"))
           && (beaconObj.has("name")) && (beaconObj.has("power")) && (beaconObj.has("x_m")) && (beaconObj.has("y_m"))
           && (beaconObj.has("org_id")) && (beaconObj.has("message")) && (beaconObj.has("uuid")) && (beaconObj.has("x"))
           && (beaconObj.has("y")) && (beaconObj.has("id"))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Works on a parsed object, so a null argument returns false. An RF diagnostic is recognised
	 * by "sdkclient_uuid" alongside eight other keys such as "is_sitesurvey", "start_time" and
	 * "duration".
	 */
	protected static boolean isRFDiagResponse(JSONObject beaconObj) {
		if (beaconObj != null && (beaconObj.has("is_sitesurvey")) && (beaconObj.has("name")) && (beaconObj.has("map_id"))
			&& (beaconObj.has("sdkclient_uuid")) && (beaconObj.has("type")) && (beaconObj.has("start_time"))
			&& (beaconObj.has("created_time")) && (beaconObj.has("duration")) && (beaconObj.has("id"))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Differs from isRFDiagResponse only by requiring "mac" instead of "sdkclient_uuid".
	 */
	protected static boolean isRFWifiDiagResponse(JSONObject beaconObj) {
		if (beaconObj != null && (beaconObj.has("is_sitesurvey")) && (beaconObj.has("name")) && (beaconObj.has("map_id"))
			&& (beaconObj.has("mac")) && (beaconObj.has("type")) && (beaconObj.has("start_time"))
			&& (beaconObj.has("created_time")) && (beaconObj.has("duration")) && (beaconObj.has("id"))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Requires exactly the same nine keys as isRFWifiDiagResponse, so any object passing one check
	 * passes the other.
	 */
	protected static boolean isRFAssetResponse(JSONObject beaconObj) {
		if (beaconObj != null && (beaconObj.has("is_sitesurvey")) && (beaconObj.has("name")) && (beaconObj.has("map_id"))
			&& (beaconObj.has("mac")) && (beaconObj.has("type")) && (beaconObj.has("start_time"))
			&& (beaconObj.has("created_time")) && (beaconObj.has("duration")) && (beaconObj.has("id"))) {
			return true;
		} else {
			return false;
		}
	}
	

}
