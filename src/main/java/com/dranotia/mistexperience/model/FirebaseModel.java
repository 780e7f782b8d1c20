/*
 * Carries one record of a person's state: a timestamp, an arrival flag with its own update time, x
 * and y coordinates on a named map, a name, a customer flag, a help flag and an association
 * string. It can be made in two ways. The no-argument constructor sets the map id, map name and
 * name to empty text, marks the record as a customer and stamps the current time from Utils. The
 * Builder starts from the same time stamp and customer flag, lets the caller override any field,
 * and build copies every value into a new record through the setters.
 */
package com.dranotia.mistexperience.model;

import com.dranotia.mistexperience.util.Utils;

public class FirebaseModel {

    private long date;
    private boolean isarrived;
    private float locx;
    private float locy;
    private String mapID;
    private String mapName;
    private String name;
    private boolean isCustomer;
    private boolean needhelp;
    private String associate_associated;
    private long arrivalUpdated;



    /**
     * Unlike the Builder path, mapID, name and mapName start as empty strings rather than null;
     * associate_associated still starts null.
     */
    public FirebaseModel () {
        mapID = name = mapName = "";
        isCustomer = true;
        // The time comes from Utils.getLongDateInSeconds, the same source the Builder uses for its
        // default.
        date = Utils.getLongDateInSeconds();
    }

    /**
     * Every value is assigned through the public setter, so any check later added to a setter also
     * applies to built records.
     */
    private FirebaseModel (Builder builder) {
        setDate(builder.date);
        setIsarrived(builder.isarrived);
        setLocx(builder.locx);
        setLocy(builder.locy);
        setMapID(builder.mapID);
        setMapName(builder.mapName);
        setName(builder.name);
        setIsCustomer(builder.isCustomer);
        setNeedhelp(builder.needhelp);
        setAssociate_associated(builder.associate_associated);
        setArrivalUpdated(builder.arrivalUpdated);

    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isIsarrived() {
        return isarrived;
    }

    public void setIsarrived(boolean isarrived) {
        this.isarrived = isarrived;
    }

    public long getArrivalUpdated() {
        return arrivalUpdated;
    }

    public void setArrivalUpdated(long arrivalUpdated) {
        this.arrivalUpdated = arrivalUpdated;
    }

    public float getLocx() {
        return locx;
    }

    public void setLocx(float locx) {
        this.locx = locx;
    }

    public float getLocy() {
        return locy;
    }

    public void setLocy(float locy) {
        this.locy = locy;
    }

    public String getMapID() {
        return mapID;
    }

    public void setMapID(String mapID) {
        this.mapID = mapID;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNeedhelp() {
        return needhelp;
    }

    public void setNeedhelp(boolean needhelp) {
        this.needhelp = needhelp;
    }

    public boolean getIsCustomer() {
        return isCustomer;
    }

    public void setIsCustomer(boolean customer) {
        isCustomer = customer;
    }

    public String getAssociate_associated() {
        return associate_associated;
    }

    public void setAssociate_associated(String associate_associated) {
        this.associate_associated = associate_associated;
    }

    @Override
    public String toString() {
        return "FirebaseModel{" +
                "date=" + date +
                ", isarrived=" + isarrived +
                ", locx=" + locx +
                ", locy=" + locy +
                ", mapID='" + mapID + '\'' +
                ", mapName='" + mapName + '\'' +
                ", name='" + name + '\'' +
                ", isCustomer=" + isCustomer +
                ", needhelp=" + needhelp +
                ", associate_associated='" + associate_associated + '\'' +
                ", arrivalUpdated='" + arrivalUpdated + '\'' +
                '}';
    }

    /**
     * Mirrors the fields of FirebaseModel; string fields left unset stay null here, unlike the
     * no-argument constructor, which sets three of them to empty text.
     */
    public static final class Builder {
        private long date;
        private boolean isarrived;
        private float locx;
        private float locy;
        private String mapID;
        private String mapName;
        private String name;
        private boolean isCustomer;
        private boolean needhelp;
        private String associate_associated;
        private long arrivalUpdated;

        /**
         * Defaults date to the current time and isCustomer to true, so built records match the
         * no-argument constructor on those two fields.
         */
        public Builder () {
            date = Utils.getLongDateInSeconds();
            isCustomer = true;
        }

        public Builder date(long val) {
            date = val;
            return this;
        }

        public Builder isarrived(boolean val) {
            isarrived = val;
            return this;
        }

        /**
         * This is the only builder method that sets arrivalUpdated, which otherwise stays 0.
         */
        public Builder isarrivalUpdated(long val) {
            arrivalUpdated = val;
            return this;
        }


        public Builder locx(float val) {
            locx = val;
            return this;
        }

        public Builder locy(float val) {
            locy = val;
            return this;
        }

        public Builder mapID(String val) {
            mapID = val;
            return this;
        }

        public Builder mapName(String val) {
            mapName = val;
            return this;
        }

        public Builder name(String val) {
            name = val;
            return this;
        }

        public Builder isCustomer(boolean val) {
            isCustomer = val;
            return this;
        }

        public Builder needhelp(boolean val) {
            needhelp = val;
            return this;
        }

        public Builder associate_associated(String val) {
            associate_associated = val;
            return this;
        }

        /**
         * Each call returns a new FirebaseModel, so one Builder can produce several records that
         * share its current values.
         */
        public FirebaseModel build() {
            return new FirebaseModel(this);
        }
    }
}
