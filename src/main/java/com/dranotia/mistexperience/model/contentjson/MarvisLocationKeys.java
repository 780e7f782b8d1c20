package com.dranotia.mistexperience.model.contentjson;

import java.io.Serializable;

/**
 * Marvis location keys of the content; OrganisationActivity only holds a field of this type.
 */
public class MarvisLocationKeys implements Serializable {
}
