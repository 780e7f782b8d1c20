/*
 * Read-only Gson model. The personas list keeps the JSON order and is null when the key is absent.
 */
package com.dranotia.mistexperience.model.personajson;

import java.io.Serializable;
import java.util.List;

/**
 * An organisation's persona.json: the personas ("Customer", "Associate") a user can act as.
 */
public class PersonaJson implements Serializable {
    private String version;
    private List<String> personas;

    public String getVersion() {
        return version;
    }

    public List<String> getPersonas() {
        return personas;
    }
}
