/*
 * Holds the settings for loading one venue's map: the venue and customer ids, two scale values,
 * client credentials, an endpoint and a String map id. The full constructor sets every field
 * except mapId, and the no-argument constructor leaves every field at 0, 0.0 or null. mapId is the
 * only field with a setter, so it is the one value that can change after construction.
 */
package com.dranotia.mstwayfindingkit.model;

public class JMapData {
    private int venue_id;
    /**
     * This is separate from the String map_id. No constructor sets it, so it stays 0 until
     * setMapId is called.
     */
    private int mapId;
    private double ppm;
    private double mmpp;
    private String client_id;
    private String client_secret;
    private String endpoint_url;
    private int customer_id;
    private String map_id;

    public JMapData() {}

    public JMapData(int venue_id, double ppm, double mmpp, String client_id,
                    String client_secret, String endpoint_url, int customer_id, String map_id) {
        this.venue_id = venue_id;
        this.ppm = ppm;
        this.mmpp = mmpp;
        this.client_id = client_id;
        this.client_secret = client_secret;
        this.endpoint_url = endpoint_url;
        this.customer_id = customer_id;
        this.map_id = map_id;
    }

    public int getVenue_id() {
        return venue_id;
    }

    public int getMapId() {
        return mapId;
    }

    public double getPpm() {
        return ppm;
    }

    public double getMmpp() {
        return mmpp;
    }

    public String getClient_id() {
        return client_id;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public String getEndpoint_url() {
        return endpoint_url;
    }

    public int getCustomer_id() {
        return customer_id;
    }

    public String getMap_id() {
        return map_id;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    @Override
    public String toString() {
        return "JMapData{" +
                "venue_id=" + venue_id +
                ", mapId=" + mapId +
                ", ppm=" + ppm +
                ", mmpp=" + mmpp +
                ", client_id='" + client_id + '\'' +
                ", client_secret='" + client_secret + '\'' +
                ", endpoint_url='" + endpoint_url + '\'' +
                ", customer_id=" + customer_id +
                ", map_id='" + map_id + '\'' +
                '}';
    }
}
