package com.dranotia.mstwayfindingkit.model;

/**
 * Holds progress toward the end of a path; the setters let one instance be updated in place rather
 * than rebuilt.
 */
public class MSTArrivalResult {
    private boolean hasArrived;
    private int distanceRemaining;
    private int timeRemaining;

    /**
     *
     * @param hasArrived true if the user has arrived at the end of their path
     * @param distanceRemaining the approx distance remaining until the user arrives at the path destination
     * @param timeRemaining the approx time remaining until the user arrives at the path destination
     */
    public MSTArrivalResult(boolean hasArrived, int distanceRemaining, int timeRemaining) {
        this.hasArrived = hasArrived;
        this.distanceRemaining = distanceRemaining;
        this.timeRemaining = timeRemaining;
    }

    /**
     * @return true if the user has arrived at the end of their path
     */
    public boolean isHasArrived() {
        return hasArrived;
    }

    public void setHasArrived(boolean hasArrived) {
        this.hasArrived = hasArrived;
    }

    /**
     * Approximates the distance remaining in the user's journey.
     * @return the approx distance
     */
    public int getDistanceRemaining() {
        return distanceRemaining;
    }

    public void setDistanceRemaining(int distanceRemaining) {
        this.distanceRemaining = distanceRemaining;
    }

    /**
     * Approximates the time required for the user to reach their destination
     * @return the approx time expected for the user to arrive at the end of their path
     */
    public int getTimeRemaining() {
        return timeRemaining;
    }

    public void setTimeRemaining(int timeRemaining) {
        this.timeRemaining = timeRemaining;
    }

    @Override
    public String toString() {
        return "MSTArrivalResult{" +
                "hasArrived=" + hasArrived +
                ", distanceRemaining=" + distanceRemaining +
                ", timeRemaining=" + timeRemaining +
                '}';
    }
}
