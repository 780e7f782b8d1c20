/*
 * Holds a request's key and its RequestValue in final fields that only the constructor sets.
 * Serialization succeeds only if the held RequestValue is itself serializable.
 */
package com.dranotia.mistexperience.uberHelp.uhmodel;

import java.io.Serializable;

/**
 * An uberHelp request: its key under Org/<orgId>/uber-help/requests and its value.
 */
public class RequestModel implements Serializable {
    private final String key;
    private final RequestValue value;

    public RequestModel(String key, RequestValue value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public RequestValue getValue() {
        return value;
    }
}
