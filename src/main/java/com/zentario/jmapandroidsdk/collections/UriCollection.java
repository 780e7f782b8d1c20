/*
 * Holds an array of URI records and filters it by external id, mime type or resource type,
 * returning new arrays of the matches in array order. It also finds one record by id with a linear
 * scan. Every text comparison ignores case. The array is read directly with no empty substitute,
 * so it must be non-null for the counting and searching methods.
 */
package com.zentario.jmapandroidsdk.collections;

import com.zentario.jmapandroidsdk.components.Uri;

import java.util.ArrayList;

public class UriCollection implements BaseCollection {
    private Uri[] items;

    public UriCollection(Uri[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.length;
    }

    @Override
    public Uri[] getAll() {
        return this.items;
    }

    @Override
    public Uri[] getByExternalId(String externalId) {
        // Null or empty ids return an empty array before the scan.
        if (externalId == null || externalId.isEmpty()) {
            return new Uri[0];
        }

        ArrayList<Uri> uris = new ArrayList<>();
        for (Uri uri : this.items) {
            if (uri.getExternalId() != null && uri.getExternalId().equalsIgnoreCase(externalId)) {
                uris.add(uri);
            }
        }

        Uri[] newArray = new Uri[uris.size()];
        newArray = uris.toArray(newArray);

        return newArray;
    }

    @Override
    public Uri getById(int id) {
        for (Uri uri : this.items) {
            if (uri.getId() == id) {
                return uri;
            }
        }

        return null;
    }

    public Uri[] getByMimeType(String mimeType) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Uri uri : this.items) {
            // Each record's mime type must be non-null. A null argument matches nothing, because
            // equalsIgnoreCase returns false for null, so the result is an empty array.
            if (uri.getMimeType().equalsIgnoreCase(mimeType)) {
                uris.add(uri);
            }
        }

        Uri[] newArray = new Uri[uris.size()];
        newArray = uris.toArray(newArray);

        return newArray;
    }

    public Uri[] getByResourceType(String resourceType) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Uri uri : this.items) {
            // The same rules as the mime type filter hold: every record's resource type must be
            // non-null, and a null argument yields an empty result.
            if (uri.getResourceType().equalsIgnoreCase(resourceType)) {
                uris.add(uri);
            }
        }

        Uri[] newArray = new Uri[uris.size()];
        newArray = uris.toArray(newArray);

        return newArray;
    }
}
