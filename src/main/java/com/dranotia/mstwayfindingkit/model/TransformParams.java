/*
 * Mutable holder for a map's transform parameters: three ids (cid, lid, did) and two string
 * arrays, transform and mercToNat. MicelloData.getDrawing_id reads did as its fallback. The
 * setters and getters pass array references through without copying, so a caller that edits an
 * array also changes what this object holds. toString uses Arrays.toString so that the array
 * contents are printed.
 */
package com.dranotia.mstwayfindingkit.model;

import java.util.Arrays;

public class TransformParams {
    private String cid;
    private String[] mercToNat;
    private String lid;
    private String did;
    private String[] transform;

    public String[] getTransform() {
        return transform;
    }

    public void setTransform(String[] transform) {
        this.transform = transform;
    }

    public String getLid() {
        return lid;
    }

    public void setLid(String lid) {
        this.lid = lid;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String[] getMercToNat() {
        return mercToNat;
    }

    public void setMercToNat(String[] mercToNat) {
        this.mercToNat = mercToNat;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    @Override
    public String toString() {
        return "TransformParams [transform = " + Arrays.toString(transform) + ", lid = " + lid + ", did = " + did + ", mercToNat = " + Arrays.toString(mercToNat) + ", cid = " + cid + "]";
    }
}
