/*
 * Read-only Gson model. The version strings are kept as text and are never compared here, and a
 * missing scheme object leaves getScheme null.
 */
package com.dranotia.mistexperience.model.schemejson;

import java.io.Serializable;

/**
 * An organisation's scheme.json: its colours and the versions of its asset icons.
 */
public class SchemeJson implements Serializable {
    private String version;
    private String namedVersion;
    private String discoveredVersion;
    private Scheme scheme;

    public String getVersion() {
        return version;
    }

    public String getNamedVersion() {
        return namedVersion;
    }

    public String getDiscoveredVersion() {
        return discoveredVersion;
    }

    public Scheme getScheme() {
        return scheme;
    }
}
