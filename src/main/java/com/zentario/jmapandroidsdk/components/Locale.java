/*
 * Holds a locale's display name and its locale code on top of the shared id.
 */
package com.zentario.jmapandroidsdk.components;

public class Locale extends BaseModel
{
    private String name;
    private String localeCode;

    public String getName()
    {
        return name;
    }

    public String getLocaleCode()
    {
        return localeCode;
    }
}
