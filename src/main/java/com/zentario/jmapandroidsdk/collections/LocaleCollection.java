/*
 * Keeps an array of Locale items and finds them by id, external id, display name or locale code.
 * The single-result lookups scan in array order and return the first match ignoring case. They
 * return null when the query is null, empty or unmatched, and only getByExternalId can return
 * several items.
 */
package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.Locale;

import java.util.ArrayList;

/**
 * The collection of {@link Locale} items within the client.
 */
public class LocaleCollection implements BaseCollection {
    private Locale[] items;

    public LocaleCollection(Locale[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Locale[] getAll() {
        return items;
    }

    @Override
    public Locale[] getByExternalId(String externalId) {
        if (externalId == null || externalId.isEmpty())
            return new Locale[0];

        ArrayList<Locale> tempList = new ArrayList<Locale>();
        for (Locale item : items) {
            // Matching ignores case; locales with no external id are skipped.
            if (item.getExternalId() != null && item.getExternalId().equalsIgnoreCase(externalId))
                tempList.add(item);
        }

        return tempList.toArray(new Locale[tempList.size()]);
    }

    @Override
    public Locale getById(int id) {
        for (Locale item : this.getAll()) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public Locale getByName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        for (Locale locale : this.getAll()) {
            // Locales without a name are passed over, and case is ignored.
            if (locale.getName() != null && locale.getName().equalsIgnoreCase(name)) {
                return locale;
            }
        }

        return null;
    }

    public Locale getByLocaleCode(String localeCode) {
        if (localeCode == null || localeCode.isEmpty()) {
            return null;
        }

        for (Locale locale : this.getAll()) {
            // Codes are compared as whole strings ignoring case, so a query that differs only in
            // letter case still matches.
            if (locale.getLocaleCode() != null && locale.getLocaleCode().equalsIgnoreCase(localeCode)) {
                return locale;
            }
        }

        return null;
    }
}
