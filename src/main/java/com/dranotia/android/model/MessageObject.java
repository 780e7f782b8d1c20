/*
 * Pairs a JSON message with an int handle and a date string. Equality and hashing rest on the date
 * string alone.
 */
package com.dranotia.android.model;

import org.json.JSONObject;

/**
 * Wrapper class to hold message content as a JsonObject and its corresponding message handle
 */
public class MessageObject {
    private JSONObject jsonObject;
    /**
     * Stays Integer.MAX_VALUE unless a constructor or setHandle supplies one.
     */
    private int handle = Integer.MAX_VALUE;
    /**
     * Defaults to "", which all objects built without a date share.
     */
    private String dateString = "";

    /**
     * Private, so each instance starts from a constructor taking a JSONObject.
     */
    private MessageObject() { };

    public MessageObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public MessageObject(JSONObject jsonObject, int handle) {
        this.jsonObject = jsonObject;
        this.handle = handle;
    }

    public MessageObject(JSONObject jsonObject, String dateString) {
        this.jsonObject = jsonObject;
        this.dateString = dateString;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public int getHandle() {
        return handle;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof MessageObject)) return false;

        MessageObject that = (MessageObject) o;

        // Only dateString counts, so differing JSON or handles still compare equal; every object
        // built without a date equals every other one, and a HashSet keeps just one of them.
        // setDateString(null) makes equals and hashCode throw NullPointerException.
        return getDateString().equals(that.getDateString());

    }

    @Override
    public int hashCode() {
        return getDateString().hashCode();
    }

    @Override
    public String toString() {
        return "MessageObject{" +
                "jsonObject=" + jsonObject +
                ", handle=" + handle +
                ", dateString='" + dateString + '\'' +
                '}';
    }
}
