package com.zentario.jmapandroidsdk.components;

import android.os.Parcel;
import android.os.Parcelable;

public class Waypoint extends BaseModel implements Parcelable {
    private String unitNumber;
    private Integer mapId;
    private Associations associations;
    private Double[] coordinates;

    /**
     * id, unitNumber, mapId and coordinates cross the parcel; associations come back null after
     * unparceling.
     */
    protected Waypoint(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.unitNumber = in.readString();
        this.mapId = (Integer) in.readValue(Integer.class.getClassLoader());
        int count = in.readInt();
        if (count >= 0) {
            this.coordinates = new Double[count];
            for (int i = 0; i < count; i++) {
                this.coordinates[i] = (Double) in.readValue(Double.class.getClassLoader());
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeValue(id);
        dest.writeString(unitNumber);
        dest.writeValue(mapId);
        if (coordinates == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(coordinates.length);
            for (Double c : coordinates) {
                dest.writeValue(c);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Waypoint> CREATOR = new Creator<Waypoint>() {
        @Override
        public Waypoint createFromParcel(Parcel source) {
            return new Waypoint(source);
        }

        @Override
        public Waypoint[] newArray(int size) {
            return new Waypoint[size];
        }
    };

    /**
     * Gets the unit number of the waypoint.
     * @return
     *      Return the unit number of the waypoint as a string.
     */
    public String getUnitNumber() {
        return unitNumber;
    }

    /**
     * Gets the ID of the map to which the waypoint belongs.
     * @return
     *      Return the ID of the map to which the waypoint belongs.
     */
    public int getMapId() {
        // Caches -1 as the sentinel for a missing map ID, so later calls return -1 without
        // rechecking.
        return (this.mapId != null) ? mapId : (this.mapId = -1);
    }

    /**
     * Gets the associations related to the waypoint.
     * @return
     *      Return an instance of the Associations class.
     */
    public Associations getAssociations() {
        return associations;
    }

    /**
     * Gets the coordinates of the waypoint.
     * @return
     *      Return the coordinates of the waypoint as a double array.
     */
    public Double[] getCoordinates() {
        return coordinates;
    }
}
