/*
 * Holds one log entry (level, tag, message and a timestamp string) and converts it to and from
 * JSON under the keys level, tag, msg and timestamp. The three-argument constructor stamps the
 * current time, formatted by MistTimeUtils. The string constructor reads the same keys that toJSON
 * writes.
 */
package com.dranotia.android.logging;

import android.util.Log;

import com.dranotia.android.MistTimeUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MistLogEvent {

    private static final String TAG = "MistLogEvent";

    public String level;
    public String tag;
    public String msg;
    public String timestamp;

    public MistLogEvent(String level, String tag, String msg) {
        this.timestamp = MistTimeUtils.DateToISO8601(new Date());
        this.level = level;
        this.tag = tag;
        this.msg = msg;
    }

    /**
     * Keys are read in the order level, tag, msg, timestamp, and the first missing key or bad JSON
     * throws, so fields read before it keep their values while the rest stay "":
     * {"level":"INFO","tag":"x"} yields level INFO, tag x, and empty msg and timestamp.
     */
    public MistLogEvent(String str) {
        String t="", l="", tag="", msg="";
        try {
            JSONObject jsonO = new JSONObject(str);
            l = jsonO.getString("level");
            tag = jsonO.getString("tag");
            msg = jsonO.getString("msg");
            t = jsonO.getString("timestamp");

        } catch (JSONException e) {
            Log.e(TAG, "Cannot convert JSON string into object: " + str);
            e.printStackTrace();
        }
        this.timestamp = t;
        this.level = l;
        this.tag = tag;
        this.msg = msg;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getLevel() {
        return level;
    }

    public String getTag() {
        return tag;
    }

    public String getMsg() {
        return msg;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonO = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null field is left out and
            // reads back as "" through the string constructor.
            jsonO.put("level", level);
            jsonO.put("tag", tag);
            jsonO.put("msg", msg);
            jsonO.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonO;
    }

    /**
     * new MistLogEvent(e.toJSON()) rebuilds an equal event when no field is null.
     */
    public String toJSON() {
        return toJSONObject().toString();
    }
}
