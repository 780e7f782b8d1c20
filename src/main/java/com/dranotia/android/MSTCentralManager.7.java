package com.dranotia.android;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.SiteSearchRequest;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>MSTCentralManager is the central point for the entire SDK. All communication needs to happen through the MSTCentralManager</p>
 *
 */
public class MSTCentralManager implements  MistNVWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {
    public static boolean ERROR;
    public static boolean WARN;
    public static boolean INFO;
    public static boolean DEBUG;
    public static boolean VERBOSE;
    protected static String tag;
    public boolean marvisEnabled;
    public boolean locationEnabled;


    private MSTPoint relativeLocation;

    private static final String TAG;


    private MSTCentralManagerListener mstCentralManagerListener;

    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;

    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;



    // Messages logic
    private JSONObject drDotEstimate;
    private JSONObject leDotEstimate;
    private boolean isFirstTime;
    private int counterSinceLastRestRequest;
    private volatile boolean isConnectionToWebSocketInitated;
    private volatile long connectionInitiationTime;
    private int collectionCounter;
    private String collectionStatus;

    private boolean isAppStarted;
    private long noInternet; // seconds without internet
    private boolean isLocationCollectionOn;
    private String mapIdFromLEResult;
    private MSTMap mstMap;
    private int sentCount = 0;
    private static volatile boolean shouldSend = false;
    private boolean isSending;
    private long timeSent;
    private Date lastInternetDown = null;
    private volatile Handler sendMethodHandler;
    private volatile HandlerThread sendMethodHandlerThread;
    private volatile Handler sendMarvisMethodHandler;
    private volatile HandlerThread sendMarvisMethodHandlerThread;
    private final String sdkName;
    private long mapChangeCounter;
    private ArrayList<String> mapIDCache;
    private JSONArray mapCache;


    private MistNVWebSocketManager webSocketManagerProducer;
    private MistRestApiManager mistRestApiManager;
    private MistBeaconManager mistBeaconManager;
    private MistSensorManager mistSensorManager;
    private MistLocationManager mistLocationManager;
    private MistLocationAdvanceListener mistLocationAdvanceListener;
    private MarvisManager marvisManager;



    private volatile boolean isInternetConnection;
    private volatile boolean isConnected;
    Context context;
    private final Lock lock;

    private final Runnable sendMethodTask;

    /**
     * Runs one send tick. It checks the network, reconnects the web socket if needed, starts the
     * location and sensor managers once, and throttles packets. When there is no internet it only
     * records how long the outage has lasted.
     */
    private void sendMethod() {
        if(getEnabledPacketLogging()){
            Utils.saveLogInFile("packet_timestamp.txt",Utils.getDateString() + "\tsendMethod Entry","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
        Log.v(TAG,"sendMethod");

        if (checkInternetConnection())
        {

            if(getEnabledPacketLogging()){
                Utils.saveLogInFile("packet_timestamp.txt",Utils.getDateString() + "\tsendMethod checkInternetConnection true","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
            }
            if (isConnected)
            {
                if(getEnabledPacketLogging()){
                    Utils.saveLogInFile("packet_timestamp.txt",Utils.getDateString() + "\tsendMethod isConnected true","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }
                MistLog.i(tag,"Attempting to send packet..  ");
                if (lastInternetDown!=null) // internet was down before
                {
                    // Outage length in whole seconds. For example, a lastInternetDown 5400 ms ago
                    // gives 5. Clearing the field afterwards lets the next outage start its own
                    // timestamp.
                    noInternet = (new Date().getTime() - lastInternetDown.getTime())/1000;
                    MistLog.i(tag,"No internet for "+ noInternet);
                    lastInternetDown = null;
                }

                SiteSearchRequest siteSearchRequest = mistBeaconManager.getAllBeaconForSiteSearch();
                if (siteSearchRequest!= null && !siteSearchRequest.getEddystoneUids().isEmpty())
                {
                    mistRestApiManager.sendSitesSearchQuery( (mistBeaconManager.getAllBeaconForSiteSearch()) );
                    if (INFO)
                        MistLog.i(tag, "Downloading sites");
                    if (mstCentralManagerListener!=null)
                    {
                        mstCentralManagerListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    }
                    if (mstCentralManagerIndoorOnlyListener!=null)
                    {
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    }
                }

                // This runs only once per isFirstTime. An existing location manager is started and
                // marked as collecting. A missing one is only created here, so
                // isLocationCollectionOn stays false for it.
                if (isFirstTime) // on the first time start the location and sensor managers and query client information
                {
                    if (INFO)
                        MistLog.i("Mist Info", "Starting Mist beacon");

                    if (null != mistLocationManager) {
                        mistLocationManager.start();
                        isLocationCollectionOn = true;
                    } else {
                        mistLocationManager = new MistLocationManager(this, context.getApplicationContext(),sdkName);
                    }

                    startMistSensorManager();


                    mistRestApiManager.sendClientInformationQuery();
                    isFirstTime = false;
                }
                // On the tick where the counter reaches 28800, only the status messages go out and
                // the counter resets to 0. No packet is sent on that tick.
                if (counterSinceLastRestRequest>= 28800)
                {
                    if (INFO)
                        MistLog.i(tag,"Downloading sites");
                    if (mstCentralManagerListener!=null)
                    {
                        mstCentralManagerListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    }
                    if (mstCentralManagerIndoorOnlyListener!=null)
                    {
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    }
                    counterSinceLastRestRequest = 0;


                } else {
                    counterSinceLastRestRequest += 1;
                    // send the packet only if at least 850 ms passed since the last one
                    if (!isSending) {
                        // A timeSent of -1 means nothing has been sent yet. Otherwise at least 850
                        // ms must pass: with timeSent 10000, a tick at 10849 is skipped and one at
                        // 10850 sends.
                        if (timeSent ==-1 || (System.currentTimeMillis() - timeSent)>= 850){
                            timeSent = System.currentTimeMillis();

                            // collectionStatus must be non-null here, or this call throws.
                            if(collectionStatus.equals("start")){
                                collectionCounter++;
                            }
                            send(shouldSend);
                        }
                    }
                }
                if (sentCount == 0)
                {
                    if (WARN)
                        MistLog.w("Websocket","No Packet");

                }
            }
            else
            {
                // Internet is up but the socket is not, so the only action this tick is a
                // reconnect attempt. No packet is sent.
                reconnectConnection();
                if(getEnabledPacketLogging()){
                    Utils.saveLogInFile("packet_timestamp.txt",Utils.getDateString() + "\tsendMethod isConnected false","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }

                MistLog.i(tag,"Attempting to reconnect ");
                if (INFO)
                    MistLog.i("Mist Info","Internet Connection is back");

            }

            // While internet is available the debug listener always sees an outage count of 0.
            if(null != this.mstCentralManagerDebugListener) {
                this.mstCentralManagerDebugListener.onNoInternetCountUpdated(0);
            }
        }
        else
        {
            if(getEnabledPacketLogging()){
                Utils.saveLogInFile("packet_timestamp.txt",Utils.getDateString() + "\tsendMethod checkInternetConnection false","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
            }
            // no internet
            MistLog.i(tag,"No internet");
            // Clearing this flag lets reconnectConnection start a fresh attempt once the network
            // returns.
            isConnectionToWebSocketInitated = false; // in case we were trying to connect to websocket
            if (DEBUG)
                MistLog.d(tag,"Connection to websocket is "+(isConnected?"Up":"Down"));
            if (WARN)
                MistLog.w(tag,"No Internet Connection");

            if (lastInternetDown == null)
                lastInternetDown = new Date();
            if(this.mstCentralManagerDebugListener != null) {
                // The division happens on longs before widening, so the count is whole seconds.
                // For example, 2500 ms gives 2.0.
                double timeElapsed = (new Date().getTime() - lastInternetDown.getTime()) / 1000;
                this.mstCentralManagerDebugListener.onNoInternetCountUpdated(timeElapsed);
            }
        }
    }

    private void publishCurrentDeadReckoningEstimates() {
        if (mstCentralManagerListener != null)
        {
            mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
        }
        if (mstCentralManagerIndoorOnlyListener != null)
        {
            mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
        }
        if (mistLocationAdvanceListener != null) {
            // When an advance listener is set, drDotEstimate and leDotEstimate must be non-null. A
            // missing "Raw" or "Snapped" entry is passed on as null and ends up as a point at 0,0.
            JSONObject drDeviceRaw = drDotEstimate.optJSONObject("Raw");
            JSONObject drSnapped = drDotEstimate.optJSONObject("Snapped");
            JSONObject leDeviceRaw = leDotEstimate.optJSONObject("Raw");
            JSONObject leDeviceSnapped = leDotEstimate.optJSONObject("Snapped");
            mistLocationAdvanceListener.onDRRelativeLocationUpdated(drDotEstimate, mstMap, new Date());
            mistLocationAdvanceListener.onDRRawLocationUpdated(getMstPointFromDRJson(drDeviceRaw, true), mstMap, new Date());
            mistLocationAdvanceListener.onDRSnappedLocationUpdated(getMstPointFromDRJson(drSnapped, true), mstMap, new Date());
            mistLocationAdvanceListener.onLERawLocationUpdated(getMstPointFromDRJson(leDeviceRaw, false), mstMap, new Date());
            mistLocationAdvanceListener.onLESnappedLocationUpdated(getMstPointFromDRJson(leDeviceSnapped, false), mstMap, new Date());
        }
    }

    /**
     * Builds a point from a dot object with string fields X, Y, Speed and Heading. DR dots are
     * typed Device, all others Cloud. Any parse failure, including a null dot or a missing key
     * (optString gives ""), falls back to a two-argument point. That point keeps whichever of x
     * and y were already parsed.
     */
    private MSTPoint getMstPointFromDRJson(JSONObject curDot, boolean isDRDeviceLocation) {
        MSTPointType mstPointType = MSTPointType.Cloud;
        double x = 0;
        double y = 0;
        if(isDRDeviceLocation){
            mstPointType = MSTPointType.Device;
        }
        try {
            x = Double.parseDouble(curDot.optString("X"));
            y = Double.parseDouble(curDot.optString("Y"));
            double speed = Double.parseDouble(curDot.optString("Speed"));
            double orientationForMstPoint = Double.parseDouble(curDot.optString("Heading"));
            // shift the heading by 90 degrees, kept within 0..360
            double headingUpdated = orientationForMstPoint + 90 ;
            // For example, a heading of 300 becomes 390 % 360 = 30. Java's % keeps the sign of the
            // dividend, so a heading below -90 stays negative.
            headingUpdated = headingUpdated % 360;
            return new MSTPoint(x, y, mstPointType, headingUpdated ,speed);
        } catch (Exception e) {
            Log.e(TAG, "Exception while creating MSTPpoint From DR object with message:"+e.getMessage());

            return new MSTPoint(x, y);
        }
    }


    /**
     * Connects to the web socket when there is internet and no connection is up or being started.
     */
    private synchronized void reconnectConnection()
    {
        Log.d(TAG,"MarvisSDK: "+"WebSocket reconnectConnection()" +
                "  isInternetConnection: "+ this.isInternetConnection +
                " | isConnectionToWebSocketInitated: "+ isConnectionToWebSocketInitated +
                " | isConnected: "+this.isConnected+" ");

        // A new attempt starts only with internet, no attempt in flight and no open socket.
        // connectionInitiationTime marks when the attempt began.
        if(this.isInternetConnection && !isConnectionToWebSocketInitated && !isConnected){

            webSocketManagerProducer.connectToMist();
            Log.d(TAG,"MarvisSDK: WebSocket reconnectConnection connectToMist");
            connectionInitiationTime = System.currentTimeMillis();
            isConnectionToWebSocketInitated = true;

            if (INFO)
                MistLog.i(tag,"Attempting to reconnect to websocket if possible");
            if (mstCentralManagerListener!=null)
            {
                mstCentralManagerListener.receivedLogMessageForCode("Attempting to reconnect to websocket if possible", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnecting);
            }
            if (mstCentralManagerIndoorOnlyListener!=null)
            {
                mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Connecting to web-socket", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnecting);
            }

            isAppStarted = false;

        } else if (this.isInternetConnection && isConnectionToWebSocketInitated && (System.currentTimeMillis() - connectionInitiationTime) <= 1000) { // connection attempt started within the last second
            if(INFO)
                MistLog.i("Mist Info","Reconnection to websocket initiated already");

        } else {
            isConnectionToWebSocketInitated = false;
        }
    }



    /**
     *  Terminate all the location collection in the system
     *  Called by stop(), or if the app is going to background
     */
    private synchronized void terminateLocationUpdates (){
        try {
            // stop() and stopLocationForBackground call this method while already holding both the
            // monitor and this lock. The lock must therefore allow re-entry by the same thread.
            lock.lock();
            Log.d(TAG,"MarvisSDK: terminateLocationUpdates()");
            if (VERBOSE)
                MistLog.v(sdkName, "Mist Manager Stop");

            mapIdFromLEResult = null;
            if(sendMethodHandler != null){
                // Drops any queued send tick so no further sendMethod run follows this stop.
                sendMethodHandler.removeCallbacks(sendMethodTask);
            }

            isAppStarted = false;

            // The socket is closed only when Marvis is off and location is on; with Marvis on it
            // stays open.
            if(!marvisEnabled && locationEnabled){
                Log.d(TAG,"MarvisSDK: Disconnect WebSocket");
                if (this.webSocketManagerProducer != null)
                    this.webSocketManagerProducer.disconnect();
            }
        }catch (Exception e){
            if(ERROR)
                MistLog.e(sdkName, "Exception while terminateLocationUpdates");
        }finally {
            lock.unlock();
        }
    }

    /**
     *  Stop All locationManagers
     *  Called by stop() or if the app is going to background
     */
    private synchronized void stopAllLocationManagers (){

        try{
            lock.lock();
            Log.d(TAG,"MarvisSDK: mstCentralManager.stopAllLocationManagers()");

            // The location manager is stopped and released only while it is collecting. Otherwise
            // the instance is kept.
            if(mistLocationManager != null && isLocationCollectionOn){
                isLocationCollectionOn = false;
                mistLocationManager.stop();
                mistLocationManager = null;
            }
            if(null != mistBeaconManager){
                // Each manager is stopped before it is destroyed, then released so a later start
                // does not reuse it.
                mistBeaconManager.stop();
                mistBeaconManager.destroy();
                mistBeaconManager = null;
            }
            if(null != mistSensorManager){
                mistSensorManager.stop();
                mistSensorManager.destroy();
                mistSensorManager = null;
            }
        }catch (Exception e){
            if(ERROR)
                MistLog.e(sdkName, "Exception while stopAllLocationManagers");
        }finally {
            lock.unlock();
        }
    }

    /**
     *  Used for Stop Location Collection while going in background
     */
    private synchronized void stopLocationForBackground(){
        try{
            lock.lock();
            // Nothing is stopped when location is disabled.
            if (locationEnabled){
                stopAllLocationManagers();
                terminateLocationUpdates();
            }
        }catch (Exception e){
            if(ERROR)
                MistLog.e(tag,"Exception in  stopLocationForBackground"+ e.getMessage());
        }finally {
            lock.unlock();
        }
    }

    /**
     *  Stops location collection, the send handlers and the Marvis manager.
     */
    public synchronized void stop(){
        try{
            lock.lock();
            Log.d(TAG,"DebugLog: MSTCentralManager.stop()");
            // The managers are stopped before the pending send tick is removed.
            stopAllLocationManagers();
            terminateLocationUpdates();
            stopPrepareLocationDataTask();
            MistFilterManager.clearData();

            if(locationEnabled){
                if (sendMethodHandler!=null) {
                    // Callbacks are removed before the handler reference is dropped, so no queued
                    // tick survives.
                    sendMethodHandler.removeCallbacks(sendMethodTask);
                    sendMethodHandler =null;
                }
                if (sendMethodHandlerThread!=null) {
                    // quitSafely lets messages already due finish and discards later ones.
                    sendMethodHandlerThread.quitSafely();
                    sendMethodHandlerThread = null;
                }
                mapCache = null;
                mapIDCache =null;
                mapIdFromLEResult = null;
                mapChangeCounter = 0;
            }

            if(marvisEnabled){

                if (sendMarvisMethodHandler!=null) {
                    sendMarvisMethodHandler.removeCallbacks(sendMethodTask);
                    sendMarvisMethodHandler =null;
                }
                if (sendMarvisMethodHandlerThread!=null) {

                    // quitSafely exists only from API 18. On older devices the thread is not quit
                    // here; only the reference is dropped.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        sendMarvisMethodHandlerThread.quitSafely();
                    }
                    sendMarvisMethodHandlerThread = null;
                }
                if(null != marvisManager){
                    marvisManager.stop();
                }
            }


        }catch (Exception e){
            if(ERROR)
                MistLog.e(tag,"Exception in  stop"+ e.getMessage());
        }finally {
            lock.unlock();
        }
    }


    /*
     * Checks the network state; after 3 seconds without internet an open web socket is disconnected.
     */
    public boolean checkInternetConnection() {

        // context must be set before this is called.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo():null;


        // A network that is still connecting counts as available.
        isInternetConnection = (info != null && info.isConnectedOrConnecting());

        if (!isInternetConnection) {
            // This timestamp is shared with sendMethod, which clears it only once internet and the
            // socket are both up.
            if (this.lastInternetDown == null) {
                this.lastInternetDown = new Date();
            }
            // An open socket survives 3000 ms without internet. For example, offline from 10000, a
            // check at 12999 keeps it and one at 13000 disconnects it.
            if (System.currentTimeMillis() - this.lastInternetDown.getTime() >= 3000 && this.isConnected ) {
                this.webSocketManagerProducer.disconnect();
                Log.d(TAG,"DebugLog: WebSocket Disconnected");
                this.isConnected = false;
                if(getEnabledPacketLogging()){
                    Utils.saveLogInFile("packet_timestamp.txt",Utils.getDateString() + "\tcheckInternetConnection reached internet tolerance","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }
            }
        }
        Log.v(TAG,"isInternetConnection:"+isInternetConnection);
        return isInternetConnection;
    }

}
