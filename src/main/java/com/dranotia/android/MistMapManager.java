/*
 * Holds a Google map together with the four corner coordinates and the center of a rectangular
 * area, and derives geometry from them. getMapOverlayOptions places a drawable resource as a
 * ground overlay stretched over the southwest to northeast bounds. getWidth and getHeight measure
 * the top and right edges in meters using Location.distanceTo. getLatitudeFromAddress geocodes an
 * address, using the application's context for the geocoder.
 */
package com.dranotia.android;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

class MistMapManager {

    private GoogleMap map;
    /**
     * Not set by either constructor, so it stays null until setOrigin is called.
     */
    private LatLng origin;
    private LatLng southWest;
    private LatLng northEast;
    private LatLng northWest;
    private LatLng southEast;
    private LatLng center;
    private Application application;

    protected MistMapManager(GoogleMap map,LatLng southWest,LatLng northEast,LatLng southEast,LatLng northWest,LatLng center, Application application) {
        this.map = map;
        this.southWest = southWest;
        this.northEast = northEast;
        this.northWest = northWest;
        this.southEast = southEast;
        this.center = center;
        this.application = application;
    }

    /**
     * The map starts null and every corner and the center start at (0.0, 0.0), so until the
     * setters run getWidth and getHeight return 0 and the bounds cover a single point.
     */
    protected MistMapManager(Application application) {
        this(null,new LatLng(0.0,0.0),new LatLng(0.0,0.0),new LatLng(0.0,0.0),new LatLng(0.0,0.0),new LatLng(0.0,0.0), application);
    }

    protected void setMap(GoogleMap map) {
        this.map = map;
    }

    protected void setSouthwest(LatLng southWest) {
        this.southWest = southWest;
    }

    protected LatLng getSouthwest() {
        return this.southWest;
    }

    protected void setNortheast(LatLng northEast) {
        this.northEast = northEast;
    }

    protected LatLng getNortheast() {
        return this.northEast;
    }

    protected void setSoutheast(LatLng southEast) {
        this.southEast = southEast;
    }

    protected LatLng getSoutheasst() {
        return this.southEast;
    }

    protected void setNorthwest(LatLng northWest) {
        this.northWest = northWest;
    }

    protected LatLng getNorthwest() {
        return this.northWest;
    }

    protected void setCenter(LatLng center) {
        this.center = center;
    }

    protected void setOrigin(LatLng origin) {
        this.origin = origin;
    }

    protected LatLng getOrigin() {
        return this.origin;
    }

    protected void convertXToLatitude(double x) {
    }

    /**
     * Asks the geocoder for at most one match and returns its coordinates. A null or empty
     * address, no match, or an exception all yield (0.0, 0.0), which callers cannot tell apart
     * from a real result at that point.
     */
    protected LatLng getLatitudeFromAddress(String address) {
        double lat = 0.0, lng = 0.0;
        Geocoder coder = new Geocoder(this.application.getApplicationContext());
        List<Address> sampleAddress;

        if (address != null && !address.isEmpty()) {
            try {
                sampleAddress = coder.getFromLocationName(address, 1);
                if (sampleAddress != null && sampleAddress.size() > 0) {
                    lat = sampleAddress.get(0).getLatitude();
                    lng = sampleAddress.get(0).getLongitude();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new LatLng(lat, lng);

    }

    /**
     * LatLngBounds rejects a southwest latitude greater than the northeast latitude, so the
     * corners must be set consistently before an overlay is built.
     */
    private LatLngBounds getBounds() {
        return new LatLngBounds(this.southWest, this.northEast);
    }

    protected GroundOverlayOptions getMapOverlayOptions(int resourceID) {
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resourceID);
        GroundOverlayOptions mapOverlayOptions = new GroundOverlayOptions();
        mapOverlayOptions.positionFromBounds(getBounds());
        // Anchor (0, 1) is the image's bottom-left corner, given as fractions of its width and
        // height.
        mapOverlayOptions.anchor(0, 1);
        mapOverlayOptions.image(bitmapDescriptor);

        return mapOverlayOptions;
    }

    /**
     * Width is the distance in meters between the northeast and northwest corners, the top edge of
     * the area.
     */
    protected double getWidth() {
        Location location1 = new Location("northeast");
        location1.setLatitude(this.northEast.latitude);
        location1.setLongitude(this.northEast.longitude);
        Location location2 = new Location("northwest");
        location2.setLatitude(this.northWest.latitude);
        location2.setLongitude(this.northWest.longitude);
        double distance = location1.distanceTo(location2);
        return distance;
    }

    /**
     * Height is the distance in meters between the northeast and southeast corners, the right edge
     * of the area.
     */
    protected double getHeight() {
        Location location1 = new Location("northeast");
        location1.setLatitude(this.northEast.latitude);
        location1.setLongitude(this.northEast.longitude);
        Location location2 = new Location("southeast");
        location2.setLatitude(this.southEast.latitude);
        location2.setLongitude(this.southEast.longitude);
        double distance = location1.distanceTo(location2);
        return distance;
    }
}
