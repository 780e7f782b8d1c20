/*
 * Shared id fields for models; getId unboxes id, and getExternalId turns null into an empty
 * string.
 */
package com.zentario.jmapandroidsdk.components;

public abstract class BaseModel
{
    public Integer id;
    public String externalId;

    public int getId()
    {
        return id;
    }

    public String getExternalId()
    {
        return (externalId != null) ? externalId : "";
    }
}
