/*
 * Serializable bean for one request record: nineteen private fields with a getter and setter each,
 * built either empty or from every field at once. It keeps two positions side by side: locx/locy
 * with mapID and mapName, and associateLocx/associateLocy with associateMapID and
 * associateMapName. Each field name is spelled exactly as one of the uh* strings in AppConstants.
 */
package com.dranotia.mistexperience.uberHelp.uhmodel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Declares no serialVersionUID, so Java derives one from the class shape; adding, removing or
 * retyping a field makes earlier serialized instances fail to deserialize.
 */
public class RequestValue implements Serializable {

    private String associateMapName;
    private String notes;
    private String associateMapID;
    /**
     * Snake_case names here and in created_by match the strings fulfilled_by and created_by, and
     * the accessors keep the underscore: getFulfilled_by, getCreated_by.
     */
    private String fulfilled_by;
    /**
     * created, modified and eta are plain longs with no unit fixed in this class; an empty
     * instance reports zero for each.
     */
    private long created;
    private double locx;
    private double locy;
    private double associateLocx;
    private double associateLocy;
    private String created_by;
    private long eta;
    private String name;
    private long modified;
    private String mapID;
    private String id;
    private String mapName;
    private String logs;
    private String status;
    private ArrayList<String> content;

    /**
     * Leaves every String and the content list null and every number zero, so readers of a
     * half-filled instance must handle null text and a null list.
     */
    public RequestValue()
    {

    }

    /**
     * Arguments follow field declaration order, and many neighbours share a type (several Strings,
     * two pairs of doubles), so a swapped pair still compiles and silently misplaces data. The
     * content list is stored by reference, not copied.
     */
    public RequestValue(String associateMapName, String notes, String associateMapID, String fulfilled_by, long created, double locx, double locy, double associateLocx, double associateLocy, String created_by, long eta, String name, long modified, String mapID, String id, String mapName, String logs, String status, ArrayList<String> content) {
        this.associateMapName = associateMapName;
        this.notes = notes;
        this.associateMapID = associateMapID;
        this.fulfilled_by = fulfilled_by;
        this.created = created;
        this.locx = locx;
        this.locy = locy;
        this.associateLocx = associateLocx;
        this.associateLocy = associateLocy;
        this.created_by = created_by;
        this.eta = eta;
        this.name = name;
        this.modified = modified;
        this.mapID = mapID;
        this.id = id;
        this.mapName = mapName;
        this.logs = logs;
        this.status = status;
        this.content = content;
    }

    public String getAssociateMapName() {
        return associateMapName;
    }

    public void setAssociateMapName(String associateMapName) {
        this.associateMapName = associateMapName;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getAssociateMapID() {
        return associateMapID;
    }

    public void setAssociateMapID(String associateMapID) {
        this.associateMapID = associateMapID;
    }

    public String getFulfilled_by() {
        return fulfilled_by;
    }

    public void setFulfilled_by(String fulfilled_by) {
        this.fulfilled_by = fulfilled_by;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public double getLocx() {
        return locx;
    }

    public void setLocx(double locx) {
        this.locx = locx;
    }

    public double getLocy() {
        return locy;
    }

    public void setLocy(double locy) {
        this.locy = locy;
    }

    public double getAssociateLocx() {
        return associateLocx;
    }

    public void setAssociateLocx(double associateLocx) {
        this.associateLocx = associateLocx;
    }

    public double getAssociateLocy() {
        return associateLocy;
    }

    public void setAssociateLocy(double associateLocy) {
        this.associateLocy = associateLocy;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public long getEta() {
        return eta;
    }

    public void setEta(long eta) {
        this.eta = eta;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public String getMapID() {
        return mapID;
    }

    public void setMapID(String mapID) {
        this.mapID = mapID;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public String getLogs() {
        return logs;
    }

    public void setLogs(String logs) {
        this.logs = logs;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the stored list itself; adding or removing items through it changes this request,
     * and it is null until set.
     */
    public ArrayList<String> getContent() {
        return content;
    }

    public void setContent(ArrayList<String> content) {
        this.content = content;
    }
}
