/*
 * Holds one step of a direction route as a plain data object filled by Gson. Each field is bound
 * to a snake_case JSON key through @SerializedName. @Expose marks the field for inclusion when
 * Gson is built to honour that annotation. The getters and setters only read and replace
 * references, with no checks or copies, so a key missing from the JSON leaves its field null.
 */
package com.zentario.jmapandroidsdk.indoor_outdoor.jgm_mapobjects.direction;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Step {
    /**
     * Nested JSON objects such as this one are turned into their own types by Gson. This class
     * does not check their shape.
     */
    @SerializedName("distance")@Expose
    private Distance distance;
    @SerializedName("duration")@Expose
    private Duration duration;
    @SerializedName("end_location")@Expose
    private EndLocation endLocation;
    /**
     * Kept exactly as the JSON string, markup included, since nothing here parses or strips it.
     */
    @SerializedName("html_instructions")@Expose
    private String htmlInstructions;
    @SerializedName("polyline")@Expose
    private Polyline polyline;
    @SerializedName("start_location")@Expose
    private StartLocation startLocation;
    /**
     * This is a free-form string, and the class enforces no set of allowed modes.
     */
    @SerializedName("travel_mode")@Expose
    private String travelMode;
    /**
     * Stays null when the step's JSON has no maneuver key, so callers of getManeuver must handle
     * null.
     */
    @SerializedName("maneuver")@Expose
    private String maneuver;

    /**
     *
     * @return
     * The distance
     */
    public Distance getDistance() {
        return distance;
    }

    /**
     *
     * @param distance
     * The distance
     */
    public void setDistance(Distance distance) {
        // Stores the given reference as is, so later changes to that object show through
        // getDistance.
        this.distance = distance;
    }

    /**
     *
     * @return
     * The duration
     */
    public Duration getDuration() {
        return duration;
    }

    /**
     *
     * @param duration
     * The duration
     */
    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    /**
     *
     * @return
     * The endLocation
     */
    public EndLocation getEndLocation() {
        return endLocation;
    }

    /**
     *
     * @param endLocation
     * The end_location
     */
    public void setEndLocation(EndLocation endLocation) {
        this.endLocation = endLocation;
    }

    /**
     *
     * @return
     * The htmlInstructions
     */
    public String getHtmlInstructions() {
        return htmlInstructions;
    }

    /**
     *
     * @param htmlInstructions
     * The html_instructions
     */
    public void setHtmlInstructions(String htmlInstructions) {
        this.htmlInstructions = htmlInstructions;
    }

    /**
     *
     * @return
     * The polyline
     */
    public Polyline getPolyline() {
        return polyline;
    }

    /**
     *
     * @param polyline
     * The polyline
     */
    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    /**
     *
     * @return
     * The startLocation
     */
    public StartLocation getStartLocation() {
        return startLocation;
    }

    /**
     *
     * @param startLocation
     * The start_location
     */
    public void setStartLocation(StartLocation startLocation) {
        this.startLocation = startLocation;
    }

    /**
     *
     * @return
     * The travelMode
     */
    public String getTravelMode() {
        return travelMode;
    }

    /**
     *
     * @param travelMode
     * The travel_mode
     */
    public void setTravelMode(String travelMode) {
        this.travelMode = travelMode;
    }

    /**
     *
     * @return
     * The maneuver
     */
    public String getManeuver() {
        return maneuver;
    }

    /**
     *
     * @param maneuver
     * The maneuver
     */
    public void setManeuver(String maneuver) {
        this.maneuver = maneuver;
    }

}
