/*
 * Classifies incoming socket messages as zone or virtual beacon notifications from their top-level
 * "type" field. getNotification combines the two checks and passes on only messages that carry a
 * "message" key and one of those two types.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationCommon {

	static boolean isZoneNotification(JSONObject notificationObject) {
		boolean isZoneNotification;
		try {
			// The value is matched with equals against the string "zones-events", so a non-string
			// or differently cased type gives false. The has check means get does not throw for a
			// missing key.
			isZoneNotification = notificationObject.has("type") && notificationObject.get("type").equals("zones-events");
		} catch (JSONException e) { isZoneNotification = false; MistLog.d(MSTCentralManager.tag, "JSON Exception in isZoneNotification"); }
		return isZoneNotification;
	}

	static boolean isVBNotification(JSONObject notificationObject) {
		boolean isVBNotification;
		try {
			// Same test as isZoneNotification, against the type "zone-event-vb".
			isVBNotification = notificationObject.has("type") && notificationObject.get("type").equals("zone-event-vb");
		} catch (JSONException e) { isVBNotification = false; MistLog.d(MSTCentralManager.tag, "JSON Exception in isVBNotification"); }
		return isVBNotification;
	}

	/**
	 * Returns the whole parsed object, not its inner "message" value. The result is null for
	 * invalid JSON, for objects without "message", and for any other type.
	 */
	public static JSONObject getNotification(String wsMessage) {
		JSONObject notificationObject = null;
		try {
			JSONObject messageJsonObject = new JSONObject(wsMessage);
			if (messageJsonObject.has("message")) {
				notificationObject = messageJsonObject;
				boolean isZoneOrVbNotification = isVBNotification(notificationObject) || isZoneNotification(notificationObject);
				if ( !isZoneOrVbNotification ) {
					MistLog.d(MSTCentralManager.tag, "Not a VB or Zone notification message");
					notificationObject = null;
				}
			}
		} catch (JSONException e) {
			MistLog.e(MSTCentralManager.tag, "JSON Exception in isVBNotification");
		}
		return notificationObject;
	}
}
