/*
 * Tracks outstanding requests by message handle so that, when a response arrives, its latency can
 * be computed and reported to a listener. setUnansweredRequest stores the send time, sequence
 * number and websocket message number as a JSONObject, announces the handle, then sweeps for
 * timed-out entries. setReceivedResponse looks the handle up, reports latency, drops the entry and
 * reports the unanswered and timed-out counts. Both maps are created lazily, so they stay null
 * until the first request is recorded. A null listener simply means every notification is skipped.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class MistCommonManager {

    public static final String TAG = "MistCommonManager";

    /**
     * Age in milliseconds, measured against System.currentTimeMillis(), at or beyond which a
     * still-unanswered request is copied into timedOutRequests.
     */
    private static final int TIME_OUT_REQUEST_THRESHOLD = 5000; //  5 seconds

    /**
     * Keyed by message handle; a second request with the same handle replaces the earlier record.
     */
    private HashMap<Integer, JSONObject> unansweredRequest;
    /**
     * Keyed by a running index from 0 rather than by handle; this class only adds to it, so its
     * size counts the timeouts seen so far.
     */
    private HashMap<Integer, JSONObject> timedOutRequests;

    private final MistCommonManagerListener mistCommonManagerListener;

    protected MistCommonManager(MistCommonManagerListener mistCommonManagerListener) {
        this.mistCommonManagerListener = mistCommonManagerListener;
    }

    /**
     * The record is stored before the sweep runs, so the sweep includes it, though it only counts
     * as timed out if its timestamp is already 5000 ms old.
     */
    protected void setUnansweredRequest(int msgHandle,long timeStamp, long sequenceNumber,
                                        long sentMessageNumber, boolean isRetried, String disposition) {
        if (unansweredRequest == null) {
            unansweredRequest = new HashMap<Integer, JSONObject>();
        }

        JSONObject jObj = new JSONObject();

        // If a put fails, the partly filled record is still stored; records without Time, SeqNum
        // or WebsocketNum are skipped by the sweep, and records without Time get no latency
        // report.
        try {
            jObj.put("Time", timeStamp);
            jObj.put("SeqNum", sequenceNumber);
            jObj.put("WebsocketNum", sentMessageNumber);
            jObj.put("isRetry", isRetried);
        } catch (JSONException exception) {
            if (MSTCentralManager.ERROR) MistLog.e(TAG, "JSONException in setUnansweredRequest");
        }

        unansweredRequest.put(msgHandle, jObj);

        if (mistCommonManagerListener != null) {
            mistCommonManagerListener.onHandleForRequest(msgHandle, disposition);
        }

        timeoutRequests();
    }

    /**
     * Latency is the response timestamp minus the stored Time, e.g. sent at 1000 and answered at
     * 1250 gives 250. A handle with no record, or with no readable Time, gets no latency report
     * and stays in the map; the counts are reported only once the unanswered map exists.
     */
    protected void setReceivedResponse(int msgHandle, long timeStamp, String disposition) {
        if (mistCommonManagerListener != null) {
            mistCommonManagerListener.onHandleForResponse(msgHandle);
        }

        // -1 marks a value that could not be read from the stored record.
        long requestTimeStamp = -1;
        long sequenceNumber = -1;
        long sentMessageNumber = -1;
        if (unansweredRequest != null) {
            if (unansweredRequest.containsKey(msgHandle)) {
                JSONObject jObj = unansweredRequest.get(msgHandle);
                if (jObj != null) {
                    try {
                        requestTimeStamp = jObj.has("Time") ? jObj.getLong("Time") : -1;
                        sequenceNumber = jObj.has("SeqNum") ? jObj.getLong("SeqNum") : -1;
                        sentMessageNumber = jObj.has("WebsocketNum") ? jObj.getLong("WebsocketNum") : -1;
                        boolean isRetried = jObj.has("isRetry") ? jObj.getBoolean("isRetry") : false;
                    } catch (JSONException exception) {
                        if (MSTCentralManager.ERROR) MistLog.e(TAG, "JSONException in setReceivedResponse");
                    }
                }
            }

            if (requestTimeStamp > -1) {
                long latency = timeStamp - requestTimeStamp;

                if (mistCommonManagerListener != null) {
                    mistCommonManagerListener.didUpdateLatency(latency, sequenceNumber, sentMessageNumber,
                            disposition);
                }

                // Removal comes after the latency report, so the unanswered count sent next
                // already excludes this request.
                unansweredRequest.remove(msgHandle);
            }

            if (mistCommonManagerListener != null) {
                if (unansweredRequest != null) {
                    mistCommonManagerListener.didUpdateOverallUnansweredRequestsCount(unansweredRequest.size());
                } else {
                    mistCommonManagerListener.didUpdateOverallUnansweredRequestsCount(0);
                }
            }

            if (mistCommonManagerListener != null) {
                if (timedOutRequests != null) {
                    mistCommonManagerListener.didUpdateTimedOutRequests(timedOutRequests.size());
                } else {
                    mistCommonManagerListener.didUpdateTimedOutRequests(0);
                }
            }
        }
    }

    /**
     * Copies every unanswered request at least 5000 ms old into timedOutRequests. Entries stay in
     * unansweredRequest, but each one is copied only once.
     */
    private void timeoutRequests() {
        // Each new request rescans the whole map. Because index starts at size-1 and is
        // incremented before each put, new keys continue from the current size, e.g. with 3 stored
        // timeouts the next key is 3.
        if (unansweredRequest != null && unansweredRequest.size() > 0) {
            long timeStamp = System.currentTimeMillis();
            if (timedOutRequests == null) {
                timedOutRequests = new HashMap<Integer, JSONObject>();
            }
            int index = timedOutRequests.size() - 1;
            // The try wraps the whole loop, so a JSONException ends the sweep early and the
            // remaining entries wait for the next request.
            try {
                for (Map.Entry<Integer, JSONObject> entry : unansweredRequest.entrySet()) {
                    JSONObject jObj = entry.getValue();
                    if (jObj.has("Time") && jObj.has("SeqNum") && jObj.has("WebsocketNum")) {
                        long requestTimeStamp = jObj.getLong("Time");
                        long timeDelta = timeStamp - requestTimeStamp;

                        // containsValue checks for the same stored record, which stops a request
                        // that is still unanswered from being copied again on later sweeps.
                        if (timeDelta >= TIME_OUT_REQUEST_THRESHOLD && !timedOutRequests.containsValue(jObj)) {
                            index++;
                            timedOutRequests.put(index, jObj);

                            String logStr = String.format(Locale.US,
                                    "Timing out request with seq#: %d ws#: %d as time delta %d > than %d",
                                    jObj.getLong("SeqNum"), jObj.getLong("WebsocketNum"), timeDelta,
                                    TIME_OUT_REQUEST_THRESHOLD);

                            if (MSTCentralManager.DEBUG) MistLog.d(getClass().getName(), logStr);

                        }
                    }
                }
            } catch (JSONException exception) {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(getClass().getName(), "JSONException in timeoutRequests: " +
                            exception.getMessage());
                }
            }
        }
    }

    /**
     * Returns the live map, not a copy, so callers see this manager's state directly; it is null
     * until the first request.
     */
    public HashMap<Integer, JSONObject> getUnansweredRequest() {
        return unansweredRequest;
    }

    public HashMap<Integer, JSONObject> getTimedOutRequests() {
        return timedOutRequests;
    }

}
