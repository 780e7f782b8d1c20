package com.dranotia.android;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

/**
 * Counts metric events by type and holds back repeated log messages per type.
 */
class MistLoggingMetricsHub {

    /**
     * These values can be configured as to not spam the log.
     */
    private static final int ERROR_LOG_FREQUENCY = 10;
    private static final int NO_ORG_BEACONS_LOG_FREQUENCY = 10;
    private static final int NO_MIST_LOCATION_LOG_FREQUENCY = 250;
    private static final int UNKNOWN_PACKET_LOG_FREQUENCY = 250;
    private static final int CONNECTION_DOWN_LOG_FREQUENCY = 25;
    private static final int UNRECOGNIZED_BEACON_LOG_FREQUENCY = 25;
    private static final int ISSUE_PARSING_LOG_FREQUENCY = 200;
    private static final int BEACON_NOT_ON_MAP_LOG_FREQUENCY = 10;

    /**
     * Length of the metrics period in seconds (one hour).
     */
    private static final int METRIC_FREQUENCY = 60 * 60;
    /**
     * Shared by all instances; it only randomizes when metrics are sent.
     */
    private static Random random = new Random();

    /**
     * Counter used together with METRIC_FREQUENCY to decide when metrics should be sent.
     */
    protected int metricsCounter;
    protected boolean shouldSendMetricsNow;
    protected boolean shouldLoggingOccur;

    /**
     * Key - LoggingMetrics Constants metric type.
     * <br>
     * Value - the value of occurances for a specific type of metric.
     */
    private HashMap<MistLogType, Integer> metricDictionary;

    /**
     * The count of how many times that particular message has been read at the log.
     */
    private HashMap<MistLogType, Object[]> sameLogMessage;


    /**
     * The battery level on the mobile device. used for metrics.
     */
    private double batteryLevel;


    /**
     * Sets up all the values for the metrics dictionary as well as needed variables.
     */
    MistLoggingMetricsHub() {
        batteryLevel = 0.0;
        metricDictionary = new HashMap<>();
        sameLogMessage = new HashMap<>();
        shouldLoggingOccur = false;
        shouldSendMetricsNow = true;
        metricsCounter = 0;

        metricDictionary.put(MistLogType.UNRECOGNIZED_BEACON_HEARD, 0);
        metricDictionary.put(MistLogType.UNKNOWN_PACKETS, 0);
        metricDictionary.put(MistLogType.NO_BEACONS_FROM_ORG_HEARD, 0);
        metricDictionary.put(MistLogType.NO_MIST_LOCATION, 0);
        metricDictionary.put(MistLogType.CONNECTION_DOWN, 0);
        metricDictionary.put(MistLogType.ISSUE_PARSING_JSON, 0);
        metricDictionary.put(MistLogType.BEACON_NOT_ON_MAP, 0);
        metricDictionary.put(MistLogType.BATTERY, (int) Math.round(batteryLevel));
    }

    /**
     * Resets all the counters in the metricDictionary to 0 and stores the current battery level.
     */
    protected void resetMetricsDictionary() {

        metricDictionary.put(MistLogType.UNRECOGNIZED_BEACON_HEARD, 0);
        metricDictionary.put(MistLogType.UNKNOWN_PACKETS, 0);
        metricDictionary.put(MistLogType.NO_BEACONS_FROM_ORG_HEARD, 0);
        metricDictionary.put(MistLogType.NO_MIST_LOCATION, 0);
        metricDictionary.put(MistLogType.CONNECTION_DOWN, 0);
        metricDictionary.put(MistLogType.ISSUE_PARSING_JSON, 0);
        metricDictionary.put(MistLogType.BEACON_NOT_ON_MAP, 0);
        metricDictionary.put(MistLogType.BATTERY, (int) Math.round(batteryLevel));

    }

    /**
     * Increase the metrics dictionary values for a specific metric type.
     *
     * @param type       Since this class is for calculation to see
     *                   if its best to send the log message I need a way to output what beacon
     *                   caused the error.
     * @param metricType The metric type.
     */
    protected void increaseMetrics(MistOriginator type, MistLogType metricType) {
        switch (metricType) {
            case UNRECOGNIZED_BEACON_HEARD: {
                // Throws on unboxing if the type was never put in the map; the constructor puts
                // every type shown here.
                int numberOfTimesHappened = metricDictionary.get(metricType) + 1;
                metricDictionary.put(metricType, numberOfTimesHappened);
            }
            break;
            case UNKNOWN_PACKETS: {
                int numberOfTimesHappened = metricDictionary.get(metricType) + 1;
                metricDictionary.put(metricType, numberOfTimesHappened);
            }
            break;
            case NO_BEACONS_FROM_ORG_HEARD:
                int numberOfTimesHappened = metricDictionary.get(metricType) + 1;
                metricDictionary.put(metricType, numberOfTimesHappened);
                break;
            case NO_MIST_LOCATION: {
                int numberOfTimeshappened = metricDictionary.get(metricType) + 1;
                metricDictionary.put(metricType, numberOfTimeshappened);
            }
            break;
            case CONNECTION_DOWN: {
                int numberOfTimeshappened = metricDictionary.get(metricType) + 1;
                metricDictionary.put(metricType, numberOfTimeshappened);
            }
            break;
            case ISSUE_PARSING_JSON: {
                int numberOfTimeshappened = metricDictionary.get(metricType) + 1;
                metricDictionary.put(metricType, numberOfTimeshappened);
            }
            break;
            case BEACON_NOT_ON_MAP: {
                int numberOfTimeshappened = metricDictionary.get(metricType) + 1;
                metricDictionary.put(metricType, numberOfTimeshappened);
            }
            break;
            case BATTERY: {
                metricDictionary.put(metricType, (int) Math.round(batteryLevel));
            }
            break;
        }
    }

    /**
     * Update the battery level.
     *
     * @param newBatteryLeve The new battery level to update as.
     */
    protected void updateBatteryLevel(double newBatteryLeve) {
        batteryLevel = newBatteryLeve;
        increaseMetrics(MistOriginator.CENTRAL_MANAGER,MistLogType.BATTERY);
    }

    /**
     * Tells the user if the log message is the same as one occurred before and its count,
     * specifying what beacon makes the error.
     * NOTE: Currently beaconDictionary has not been implemented.
     *
     * @param deviceId The deviceID of beacon giving the error. NOTE: Currently deviceID is
     *                 not implemented.
     * @param message  The log message.
     * @return -1 if the messageLog does not occur in sameLogMessage.
     */
    protected int countSameLogMessageOccurrence(String message, MistOriginator deviceId, MistLogType logType) {
        // Each stored entry is {timestamp, message, count}. This returns the count only if the
        // stored message equals this one, ignoring case.
        int occurrenceSameMessage = -1;
        Object[] object = this.sameLogMessage.get(logType);
        String logMessage = null;
        int occurrence = 0;
        if (object != null && object.length == 3) {
            if (object[1] instanceof String) {
                logMessage = (String) object[1];
            }

            if (object[2] instanceof Integer) {
                occurrence = (int) object[2];
            }
            if (object[2] instanceof Integer && logMessage != null && logMessage.equalsIgnoreCase(message)) {
                /*
                 * Occurrence should increase.
                 */
                occurrenceSameMessage = occurrence;
            }
        }
        return occurrenceSameMessage;
    }

    /**
     * Gives the message type of a log type.
     * @param logType    The logType of the message to be used to find its type as string.
     * @return The message type as a string.
     */
    protected String getMessageType(MistLogType logType) {
        // BEACON_NOT_ON_MAP and BATTERY map to an empty string.
        String messageType = "";
        switch (logType) {
            case UNRECOGNIZED_BEACON_HEARD:
                messageType = "UnrecognizedBeaconHeard";
                break;
            case UNKNOWN_PACKETS:
                messageType = "UnknownPacket";
                break;
            case NO_BEACONS_FROM_ORG_HEARD:
                messageType = "NoBeaconsFromOrgHeard";
                break;
            case NO_MIST_LOCATION:
                messageType = "NoMistLocation";
                break;
            case CONNECTION_DOWN:
                messageType = "ConnectionDown";
                break;
            case ISSUE_PARSING_JSON:
                messageType = "IssueParsingJson";
                break;
        }

        return messageType;
    }

    /**
     * Tells if receiving that warning that many times is worth sending to the log.
     *
     * @param logType Since different error require a different threshold, the logType specifies which threshold is appropriate.
     * @return Tells you if the information can be sent to the log.
     */
    protected boolean isLogFrequencyMetForMessageType(MistLogType logType) {
        // Always returns true. At or above a type's threshold it removes the entry, so the next
        // report starts a new count at 1.
        switch (logType) {
            case BATTERY: {
            }
            break;
            case ISSUE_PARSING_JSON: {
                // Assumes an entry exists for logType; reportLogMessage stores one before calling.
                if ((int) sameLogMessage.get(logType)[2] >= ISSUE_PARSING_LOG_FREQUENCY) {
                    /*
                     *  Remove message for a new message to take its place
                     *  Also, give priority to newest message.
                     */
                    sameLogMessage.remove(logType);
                }
            }
            break;
            case CONNECTION_DOWN: {
                if ((int) sameLogMessage.get(logType)[2] >= CONNECTION_DOWN_LOG_FREQUENCY) {
                    sameLogMessage.remove(logType);
                }
            }
            break;
            case NO_BEACONS_FROM_ORG_HEARD: {
                if ((int) sameLogMessage.get(logType)[2] >= NO_ORG_BEACONS_LOG_FREQUENCY) {
                    sameLogMessage.remove(logType);
                }
            }
            break;
            case NO_MIST_LOCATION: {
                if ((int) sameLogMessage.get(logType)[2] >= NO_MIST_LOCATION_LOG_FREQUENCY) {
                    sameLogMessage.remove(logType);
                }
            }
            break;
            case UNKNOWN_PACKETS: {
                if ((int) sameLogMessage.get(logType)[2] >= UNKNOWN_PACKET_LOG_FREQUENCY) {
                    sameLogMessage.remove(logType);
                }
            }
            break;
            case UNRECOGNIZED_BEACON_HEARD: {
                if ((int) sameLogMessage.get(logType)[2] >= UNRECOGNIZED_BEACON_LOG_FREQUENCY) {
                    sameLogMessage.remove(logType);
                }
            }
            break;
            case BEACON_NOT_ON_MAP: {
                if ((int) sameLogMessage.get(logType)[2] >= BEACON_NOT_ON_MAP_LOG_FREQUENCY) {
                    sameLogMessage.remove(logType);
                }
            }
            break;

        }
        return true;
    }

    /**
     * Saves the log message and counts how many times the same message was reported for its log type.
     *
     * @param deviceID This should only be called when the message is an LOG_ERROR. Since before the
     *                 message can be used to find out if its an LOG_ERROR, the deviceID will tell us what beacon is causing the error.
     * @param message  The message about the log.
     * @param logType  The type of log it is. WE only need LOG_ERROR messages.
     */
    protected void reportLogMessage(String message, MistOriginator deviceID, MistLogType logType) {
        // A different message of the same type gives -1 and replaces the stored entry with a count
        // of 1.
        int occurrenceSameMessage = countSameLogMessageOccurrence(message, deviceID, logType);

        if (occurrenceSameMessage != -1) {
            Object[] sameMessage = sameLogMessage.get(logType);
            String logMessage = null;
            int occurrence = 0;

            if (sameMessage.length == 3) {
                if (sameMessage[1] instanceof String) {
                    logMessage = (String) sameMessage[1];
                }
                if (sameMessage[2] instanceof Integer) {
                    occurrence = (int) sameMessage[2];
                }

                if (logMessage.equalsIgnoreCase(message)) {
                    occurrence++; //- Same message
                }
                sameMessage[2] = occurrence;
                sameMessage[1] = logMessage;
                // The timestamp is stored as a String here, while new entries hold a Date.
                sameMessage[0] = new Date().toString();

                sameLogMessage.put(logType, sameMessage);
                shouldLoggingOccur = isLogFrequencyMetForMessageType(logType);
            }

        } else {
            shouldLoggingOccur = true;
            if (sameLogMessage == null) {
                sameLogMessage = new HashMap<>();
            }
            Object[] logitem = new Object[3];
            // This Date is not a String, so getLogMessage uses the current time for it until a
            // repeat rewrites it.
            logitem[0] = new Date();
            logitem[1] = message;
            logitem[2] = 1;
            sameLogMessage.put(logType, logitem);
        }
    }

    /**
     * Since the log should happen consistently on a basic frequency and it should send the metrics
     * randomly with the log use the metrics counter and frequency information to very it posses
     * these requirements.
     *
     * @return determines if you should send the metrics.
     */
    protected boolean shouldSendMetrics() {
        // The field is never set false in this class, so once it is true this method returns true.
        boolean shouldSendMetricsNow = this.shouldSendMetricsNow;
        // Checks only when the counter is a multiple of 60, e.g. 0, 60, 120, and also at exactly
        // 3600.
        if ((this.metricsCounter % 60) == 0) {
            if ((random.nextInt(METRIC_FREQUENCY * 10) % 6) == 0 || this.metricsCounter == METRIC_FREQUENCY) {
                shouldSendMetricsNow = true;
            }
        }
        return shouldSendMetricsNow;
    }

    /**
     * Gets the message from the log.
     * @return The message of the log.
     */
    protected String getLogMessage() {
        // With several log types stored, only the last one in map order is returned.
        String logMessage = "";

        if (sameLogMessage != null && sameLogMessage.size() > 0) {
            Set<MistLogType> keySet = sameLogMessage.keySet();
            for (MistLogType key : keySet) {
                String message = null;
                String timeStamp = null;
                Object[] messageObject = sameLogMessage.get(key);
                if (messageObject != null && messageObject.length == 3) {
                    if (messageObject[0] instanceof String) {
                        timeStamp = (String) messageObject[0];
                    }
                    if (messageObject[1] instanceof String) {
                        message = (String) messageObject[1];
                    }
                    if (timeStamp == null) {
                        timeStamp = new Date().toString();
                    }
                    logMessage = timeStamp.concat(" ").concat(message);
                }
            }
        }
        return logMessage;
    }

}
