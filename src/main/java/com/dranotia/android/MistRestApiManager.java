package com.dranotia.android;

import android.text.TextUtils;

import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.SiteSearchRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for creating and send REST API messages to Mist Cloud
 *
 */
class MistRestApiManager implements MistNVRestAPIManagerListener{;

    /**
     * Set to the kind of the most recent request just before it is sent. Each new request
     * overwrites it, so it does not say which request a later reply belongs to.
     */
    protected String queryString;
    /**
     * Number of beacon replies still awaited for the current batch. sendBeaconsQuery sets it to
     * the number of site ids, each beacon reply decrements it, and the batch is delivered when it
     * reaches exactly zero.
     */
    private int beaconListCounter;
    /**
     * Per-site beacon arrays in the order the replies arrive, one entry per reply that parsed.
     */
    private ArrayList<JSONArray> beaconList;
    private boolean isConnected;
    private MistNVWebSocketManager webSocketManagerProducer;

    private MistRestApiQueryResponseListener restApiQueryResponseListener;

    /**
     * Instantiates a new RestApi manager.
     *
     * @param webSocket                   the MistNVWebSocketManager created when the web socket is created
     * @param restApiQueryResponseListener the RestApiQueryResponseListener implementation by CentralManager
     */
    protected MistRestApiManager(MistNVWebSocketManager webSocket, MistRestApiQueryResponseListener restApiQueryResponseListener) {
        this.webSocketManagerProducer = webSocket;
        this.restApiQueryResponseListener = restApiQueryResponseListener;
    }

    /**
     * Called by the webSocketManager passing this to be one of the listeners for the RestAPI responses
     * from webSocket
     */
    public void setRestListener() {
        // Registers this manager as the REST listener of the web socket manager given to the
        // constructor.
        this.webSocketManagerProducer.setRestApiQueryListener(this);
    }

    /**
     * Send query to Mist Cloud using REST APIs searching the sites matching the given eddystone uids.
     * @param siteSearchRequest SiteSearchRequest containing eddystone_uid list
     */
    protected void sendSitesSearchQuery(SiteSearchRequest siteSearchRequest) {
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Sending Sites Search Query");

        // The "sites_search" tag sends the reply to onSitesQuery, the same callback as a plain
        // sites query.
        Map<String, Object> payloadItems = new HashMap<>();
        payloadItems.put("eddystone_uids", siteSearchRequest.getEddystoneUids());

        JSONObject queryJSON = new JSONObject();
        JSONObject payloadJSON = new JSONObject(payloadItems);
        try {
            queryJSON.put("method", "POST");
            queryJSON.put("url", "/sites/search");
            queryJSON.put("payload", payloadJSON);
        } catch (Exception e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSON Exception sending RFDiag Start query");
        }
        webSocketManagerProducer.sendFullRest(queryJSON, "sites_search");
    }
    /**
     * Send query to Mist Cloud using REST APIs asking for the devices/beacons of each site input.
     * One query is sent per site id.
     * @param siteIds list of site ids
     */
    protected void sendBeaconsQuery(String[] siteIds) {
        // Each site id gives one request and one expected reply. An empty array sends nothing and
        // leaves the counter at zero, so onBeaconsQuery is not called for it. A new call resets
        // both counter and list, so wait for onBeaconsQuery before starting another batch.
        beaconListCounter = siteIds.length;
        beaconList = new ArrayList<>();

        for (String sID : siteIds) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Sending Beacons Query for site " + sID);
            queryString = "beacons";
            webSocketManagerProducer.sendRest("/sites/" + sID + "/devices", "beacons");
        }
    }

    /**
     * Send query to Mist Cloud using REST APIs asking information of the maps avaliable
     * for each site input (pass all your sites into the parameter)
     * @param siteIds list of site ids
     */
    protected void sendMapsQuery(String[] siteIds) {

        // One request per site. Each reply goes to onMapQuery on its own, with no merging across
        // sites as the beacon query does.
        for (String siteID : siteIds) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Sending Maps Query for site " + siteID);
            queryString = "maps";
            webSocketManagerProducer.sendRest("/sites/" + siteID + "/maps", "maps");
        }
    }

    /**
     * Send query to Mist Cloud using REST APIs asking information of the virtual beacons avaliable
     * for a single map id.
     * @param mapID map id containing virtual beacons
     */
    protected void sendVirtualBeaconsQuery(String mapID)
    {
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Sending Virtual Beacons Query for map " + mapID);
        queryString = "maps";
        // One map per call. The "vbeacons" tag sends the reply to onVirtualBeaconQuery.
        webSocketManagerProducer.sendRest("/maps/" + mapID + "/vbeacons", "vbeacons");
    }

    /**
     * Send query to Mist Cloud using REST APIs asking for the zone stats of each site
     * @param siteIds list of site ids
     */
    protected void sendZoneStats(String[] siteIds){
        // One request per site, so onZoneStatsUpdated is called once for each site id that
        // answers.
        for (String siteID : siteIds) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Sending Zone Stats Query /sites/"+siteID+"/stats/zones");
            queryString = "zones";
            webSocketManagerProducer.sendRest("/sites/" + siteID + "/stats/zones", "zones");
        }
    }
    /**
     * Send query to Mist Cloud using REST APIs asking to update the client name that shows on the dashboard.
     * @param sdkClientName string value for the client name that will show on the dashboard.
     */
    protected void saveClientInformation(String sdkClientName) {
        JSONObject queryJSON = new JSONObject();
        JSONObject queryPayload = new JSONObject();
        try {
            // The "update_self" reply goes to onClientInformation, the same callback as
            // sendClientInformationQuery, so the callback alone does not tell a read from an
            // update.
            queryPayload.put("name", sdkClientName);
            queryJSON.put("method", "PUT");
            queryJSON.put("url", "/self");
            queryJSON.put("payload", queryPayload);
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSON Exception saving client information query");
        }
        webSocketManagerProducer.sendFullRest(queryJSON, "update_self");
    }
    /**
     * Send query to Mist Cloud using REST APIs asking to get the client information.
     */
    protected void sendClientInformationQuery() {
        JSONObject queryJSON = new JSONObject();
        try {
            queryJSON.put("method", "GET");
            queryJSON.put("url", "/self");
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSON Exception sending client information query");
        }
        queryString = "self";
        // The "self" tag makes onRestResponse parse the reply as a single JSON object.
        webSocketManagerProducer.sendFullRest(queryJSON, "self");
    }

    /**
     * Send query to Mist Cloud telling the cloud to start recording data to use on the RF Diagpath. The response
     * arrives through {@link #onRestResponse(MistNVWebSocketClient, String, String)}.
     * @param pathName Name Of the Path Recording
     * @param siteId the site id to add the path recording to
     * @param pathId path id to continue a path, If one is not given a new path id will be created.
     * @param surveyType BLE, WiFi or Asset surveys
     * @param macAddress mac address sent with WiFi and Asset surveys
     */
    protected void startRFDiagRecording(String pathName, String siteId, String pathId, Enum surveyType, String macAddress)
    {
        JSONObject queryJSON = new JSONObject();
        JSONObject queryPayload = new JSONObject();

        try{
            // The tag passed to sendFullRest picks the onRestResponse branch, and that branch
            // fixes the survey type given to the listener, so change tag and branch together. Any
            // other survey type sends nothing and gets no callback. A null survey type throws
            // here, and the generic catch only logs it.
            if(surveyType.equals(MSTCentralManager.SurveyType.BLE)){
                // BLE uses the rfdiags resource, type "sdkclient" and duration 180. The survey
                // types below use the surveys resource, carry a MAC address and use duration 1200.
                queryPayload.put("name", pathName);
                queryPayload.put("type", "sdkclient");
                queryPayload.put("duration", 180);
                // A null or empty pathId leaves the field out, so a new path is started instead of
                // continuing one.
                if (!TextUtils.isEmpty(pathId))
                {
                    queryPayload.put("sitesurvey_path_id", pathId);
                }
                queryJSON.put("method", "POST");
                queryJSON.put("url", "/sites/" + siteId + "/rfdiags");
                queryJSON.put("payload", queryPayload);
                queryString = "rfdiags";
                webSocketManagerProducer.sendFullRest(queryJSON, "rfdiags_start");
            } else if (surveyType.equals(MSTCentralManager.SurveyType.WIFI)) {
                queryPayload.put("name", pathName);
                queryPayload.put("type", "client");
                // A null macAddress leaves "mac" out, since JSONObject.put with a null value
                // removes the key.
                queryPayload.put("mac", macAddress);
                queryPayload.put("duration", 1200);
                if (!TextUtils.isEmpty(pathId))
                {
                    queryPayload.put("sitesurvey_path_id", pathId);
                }
                queryJSON.put("method", "POST");
                queryJSON.put("url", "/sites/" + siteId + "/surveys");
                queryJSON.put("payload", queryPayload);
                queryString = "surveys";
                webSocketManagerProducer.sendFullRest(queryJSON, "rfdiags_wifi_start");
            } else if (surveyType.equals(MSTCentralManager.SurveyType.ASSETS)) {
                queryPayload.put("name", pathName);
                queryPayload.put("type", "asset");
                queryPayload.put("mac", macAddress);
                queryPayload.put("duration", 1200);
                if (!TextUtils.isEmpty(pathId))
                {
                    queryPayload.put("sitesurvey_path_id", pathId);
                }
                queryJSON.put("method", "POST");
                queryJSON.put("url", "/sites/" + siteId + "/surveys");
                queryJSON.put("payload", queryPayload);
                queryString = "surveys";
                webSocketManagerProducer.sendFullRest(queryJSON, "rfdiags_asset_start");
            }
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSON Exception sending RFDiag Start query");
        } catch (Exception e) {
            MistLog.e(MSTCentralManager.tag, "Exception sending RFDiag Start query");
        }

    }

    /**
     * Send query to Mist Cloud telling the cloud to stop recording data to use on the RF Diagpath. The response
     * arrives through {@link #onRestResponse(MistNVWebSocketClient, String, String)}.
     * @param pathId id of the recording to stop
     * @param siteId the site id the path recording belongs to
     * @param surveyType BLE, WiFi or Asset surveys
     */
    protected void stopRFDiagRecording(String pathId, String siteId, Enum surveyType)
    {
        JSONObject queryJSON = new JSONObject();
        try{
            // Stop sends no payload. The survey type must be the one used at start, because BLE
            // paths are stopped under rfdiags and WiFi or asset paths under surveys.
            if (surveyType.equals(MSTCentralManager.SurveyType.BLE)){
                queryJSON.put("method", "POST");
                queryJSON.put("url", "/sites/" + siteId + "/rfdiags/" + pathId + "/stop");
                queryString = "rfdiags";
                webSocketManagerProducer.sendFullRest(queryJSON, "rfdiags_stop");
            } else if (surveyType.equals(MSTCentralManager.SurveyType.WIFI)) {
                queryJSON.put("method", "POST");
                queryJSON.put("url", "/sites/" + siteId + "/surveys/" + pathId + "/stop");
                queryString = "surveys";
                webSocketManagerProducer.sendFullRest(queryJSON, "rfdiags_wifi_stop");
            } else if (surveyType.equals(MSTCentralManager.SurveyType.ASSETS)) {
                queryJSON.put("method", "POST");
                queryJSON.put("url", "/sites/" + siteId + "/surveys/" + pathId + "/stop");
                queryString = "surveys";
                webSocketManagerProducer.sendFullRest(queryJSON, "rfdiags_asset_stop");
            }
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSON Exception sending RFDiag Stop query");
        } catch (Exception e) {
            MistLog.e(MSTCentralManager.tag, "Exception sending RFDiag Stop query");
        }

    }





    /**
     * Called for each REST reply. At most one branch runs, the first whose test matches. The
     * sites, beacons, maps and virtual beacon branches also match on content through RESTCommon,
     * so such a reply goes there even when respType names a later branch. With a null respType
     * only those content checks can match, and anything else is dropped with no callback.
     */
    @Override
    public void onRestResponse(MistNVWebSocketClient mistNVWebSocketClient, String restResp, String respType) {


        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Rest Response: " + restResp + "type: " + respType);

        /*
        The onRestResponse from the webSocket gives out JSON STRINGS. They have to get converted into different
        JSON objects container according to if they are later sent to the application using CentralManager
         */


        if (RESTCommon.isSites(restResp) || (respType != null && respType.equalsIgnoreCase("sites"))) {
            try {
                //Response for REST sites is an Array
                JSONArray sites = new JSONArray(restResp);
                restApiQueryResponseListener.onSitesQuery(sites);
            } catch (JSONException e) {
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in REST isSite");
            }
        }
        else if (respType!=null && respType.equalsIgnoreCase("sites_search")) {

            try {
                // Search results reach the listener through the same callback as a plain sites
                // query.
                JSONArray siteSearch = new JSONArray(restResp);
                restApiQueryResponseListener.onSitesQuery(siteSearch);
            } catch (JSONException e) {
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in REST isSite");
            }
        }
        else if (RESTCommon.isBeacons(restResp) || (respType != null && respType.equalsIgnoreCase("beacons"))) {
            //one response arrives per site id queried in sendBeaconsQuery
            beaconListCounter--;
            // The counter is decremented before any parsing. An empty or unparsable reply still
            // counts as answered, so the batch does not stall on it, but it adds no entry and
            // leaves fewer entries than site ids.
            if (restResp.length() > 0){
                try {
                    JSONArray beacons = new JSONArray(restResp);
                    beaconList.add(beacons);
                } catch (JSONException e) {
                    if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in REST isBeacon");
                }
            }
            // Equality with zero delivers once per batch. The list passed is the object this
            // manager holds until the next sendBeaconsQuery replaces it.
            if(beaconListCounter ==0) {
                // means this is the final value in the loop and the ArrayList is completed
                // to share with the application.
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Beacon List: " + TextUtils.join(", ", beaconList));
                restApiQueryResponseListener.onBeaconsQuery(beaconList);
            }
        }
        else if (RESTCommon.isMaps(restResp) || (respType != null && respType.equalsIgnoreCase("maps"))) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Map message received " + restResp);
            JSONArray maps = null;
            try {
                //Response for REST maps is an Array, a single map object is wrapped below
                maps = new JSONArray(restResp);
            } catch (JSONException e) {
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in REST isMap");
            }

            // The object fallback runs only when the array parse failed. If that parse fails too,
            // onMapQuery is not called.
            if (maps != null){
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Map Info: " + Collections.singletonList(maps).toString());
                restApiQueryResponseListener.onMapQuery(maps);
            } else {
                try {
                    JSONObject singleMap = new JSONObject(restResp);
                    JSONArray singleMapArray = new JSONArray();
                    singleMapArray.put(singleMap);
                    if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Map Info: " + Collections.singletonList(singleMapArray).toString());
                    restApiQueryResponseListener.onMapQuery(singleMapArray);
                } catch (JSONException e) {
                    if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in REST isMap");
                }
            }
        }
        else if (RESTCommon.isVirtualBeacons(restResp) || (respType != null && respType.equalsIgnoreCase("vbeacons"))) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "VirtualBeacon Received");
            JSONArray virtualBeacons = null;

            //Response for REST virtualbeacons is an Array
            try {
                virtualBeacons = new JSONArray(restResp);
            } catch (JSONException e) {
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in REST isVirtualBeacon");
            }
            // On a parse failure onVirtualBeaconQuery is not called, unlike the RFDiag branches,
            // which report null.
            if (virtualBeacons != null){
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Virtual Beacons Info: " + Collections.singletonList(virtualBeacons).toString());
                restApiQueryResponseListener.onVirtualBeaconQuery(virtualBeacons);
            }
        }
        else if (respType != null && respType.equalsIgnoreCase("self")) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Client Information: Received: " + restResp + " Type: " + respType);
            try {
                JSONObject clientInformation = new JSONObject(restResp);
                restApiQueryResponseListener.onClientInformation(clientInformation);
            } catch (JSONException e) {
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSON Exception in getClientInformation");
            }
        }
        else if (respType != null && respType.equalsIgnoreCase("update_self")) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Client Information: Set SELF. Received :" + restResp + " Type: " + respType);
            try {
                // Same callback as the "self" branch, see saveClientInformation.
                JSONObject clientInformation = new JSONObject(restResp);
                restApiQueryResponseListener.onClientInformation(clientInformation);
            } catch (JSONException e) {
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSON Exception in updateClientInformation");
            }
        }
        else if (respType != null && respType.equalsIgnoreCase("zones")) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Zone Stats received "+restResp);
            try {
                // Zone stats are parsed as one object per reply, not as an array.
                JSONObject popularZoneInformation = new JSONObject(restResp);
                restApiQueryResponseListener.onZoneStatsUpdated(popularZoneInformation);
            } catch (JSONException e) {
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSON Exception in zoneStatsInformation");
            }
        }

        //Start and stop RFDiag rest calls responses

        else if (respType != null && respType.equalsIgnoreCase("rfdiags_start")) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "RFDiagStart received");
            JSONObject rfResponse = null;
            try {
                // RFDiag branches report a failed parse as a null response so the listener still
                // hears back. The survey type always comes from respType, never from the reply
                // body.
                rfResponse = new JSONObject(restResp);
            }catch (JSONException e) {
                MistLog.e(MSTCentralManager.tag, "JSON Exception in RFDiagResponse check");
                restApiQueryResponseListener.onRFDiagStartResponse(null, MSTCentralManager.SurveyType.BLE);
            }
            if (rfResponse != null){
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "RFDiagStart Info: " + rfResponse.toString());
                restApiQueryResponseListener.onRFDiagStartResponse(rfResponse, MSTCentralManager.SurveyType.BLE);
            }
        }
        else if (respType != null && respType.equalsIgnoreCase("rfdiags_stop")) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "RFDiagStop received");
            JSONObject rfResponse = null;
            try {
                rfResponse = new JSONObject(restResp);
            } catch (JSONException e) {
                MistLog.e(MSTCentralManager.tag, "JSON Exception in RFDiagResponse check");
                restApiQueryResponseListener.onRFDiagStopResponse(null, MSTCentralManager.SurveyType.BLE);
            }
            if (rfResponse != null){
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "RFDiagStop Info: " + rfResponse.toString());
                restApiQueryResponseListener.onRFDiagStopResponse(rfResponse, MSTCentralManager.SurveyType.BLE);
            }
        }
        else if (respType != null && respType.equalsIgnoreCase("rfdiags_wifi_start")) {
            JSONObject rfResponse = null;
            // Only the WiFi and asset start branches check for a null reply, and they report it
            // the same way as a parse failure.
            if (restResp != null) {
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "RFDiagStart received");

                try {
                    rfResponse = new JSONObject(restResp);
                } catch (JSONException e) {
                    MistLog.e(MSTCentralManager.tag, "JSON Exception in RFDiagResponse check");
                    restApiQueryResponseListener.onRFDiagStartResponse(null, MSTCentralManager.SurveyType.WIFI);
                }

                if (rfResponse != null) {
                    if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "RFDiagStart Info: " + rfResponse.toString());
                    restApiQueryResponseListener.onRFDiagStartResponse(rfResponse, MSTCentralManager.SurveyType.WIFI);
                }
            } else {
                restApiQueryResponseListener.onRFDiagStartResponse(null, MSTCentralManager.SurveyType.WIFI);
            }
        }
        else if (respType != null && respType.equalsIgnoreCase("rfdiags_wifi_stop")) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "RFDiagStop received");
            JSONObject rfResponse = null;
            try {
                rfResponse = new JSONObject(restResp);
            } catch (JSONException e) {
                MistLog.e(MSTCentralManager.tag, "JSON Exception in RFDiagResponse check");
                restApiQueryResponseListener.onRFDiagStopResponse(null, MSTCentralManager.SurveyType.WIFI);
            }
            if (rfResponse != null){
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "RFDiagStop Info: " + rfResponse.toString());
                restApiQueryResponseListener.onRFDiagStopResponse(rfResponse, MSTCentralManager.SurveyType.WIFI);
            }
        }
        // Send RFDiags Asset
        else if (respType != null && respType.equalsIgnoreCase("rfdiags_asset_start")) {
            JSONObject rfResponse = null;
            if (restResp != null) {
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "RFDiagStart received");

                try {
                    rfResponse = new JSONObject(restResp);
                } catch (JSONException e) {
                    MistLog.e(MSTCentralManager.tag, "JSON Exception in RFDiagResponse check");
                    restApiQueryResponseListener.onRFDiagStartResponse(null, MSTCentralManager.SurveyType.ASSETS);
                }

                if (rfResponse != null) {
                    if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "RFDiagStart Info: " + rfResponse.toString());
                    restApiQueryResponseListener.onRFDiagStartResponse(rfResponse, MSTCentralManager.SurveyType.ASSETS);
                }
            } else {
                restApiQueryResponseListener.onRFDiagStartResponse(null, MSTCentralManager.SurveyType.ASSETS);
            }
        }
        else if (respType != null && respType.equalsIgnoreCase("rfdiags_asset_stop")) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "RFDiagStop received");
            JSONObject rfResponse = null;
            try {
                rfResponse = new JSONObject(restResp);
            } catch (JSONException e) {
                MistLog.e(MSTCentralManager.tag, "JSON Exception in RFDiagResponse check");
                restApiQueryResponseListener.onRFDiagStopResponse(null, MSTCentralManager.SurveyType.ASSETS);
            }
            if (rfResponse != null){
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "RFDiagStop Info: " + rfResponse.toString());
                restApiQueryResponseListener.onRFDiagStopResponse(rfResponse, MSTCentralManager.SurveyType.ASSETS);
            }
        }
    }
}
