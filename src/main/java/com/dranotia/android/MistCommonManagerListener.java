package com.dranotia.android;

/**
 * Callbacks through which MistCommonManager reports request handles, response handles,
 * per-response latency, and the counts of unanswered and timed-out requests.
 */
interface MistCommonManagerListener {
    void didUpdateLatency(long latency, long sequenceNumber, long websocketMessageNumber,
                          String disposition);
    void onHandleForRequest(int handle, String disposition);
    void onHandleForResponse(int handle);
    void didUpdateOverallUnansweredRequestsCount(long count);
    void didUpdateTimedOutRequests(long count);
}
