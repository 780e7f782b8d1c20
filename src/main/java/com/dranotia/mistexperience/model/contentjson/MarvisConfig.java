/*
 * Read-only Gson model in which any key absent from the JSON reads as 0. maxSavedResultSize is a
 * long, while the two intervals are int.
 */
package com.dranotia.mistexperience.model.contentjson;

import java.io.Serializable;

/**
 * Marvis test intervals (ms) and the saved results limit (KB) handed to MarvisActivity.
 */
public class MarvisConfig implements Serializable {
    private int sendInterval;
    private int passiveTestInterval;
    private long maxSavedResultSize;

    public int getSendInterval() {
        return sendInterval;
    }

    public int getPassiveTestInterval() {
        return passiveTestInterval;
    }

    public long getMaxSavedResultSize() {
        return maxSavedResultSize;
    }
}
