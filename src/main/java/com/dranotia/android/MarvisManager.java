/*
 * Runs the Marvis passive tests on a background HandlerThread and turns their results into JSON
 * reports, using one shared instance. start creates the thread and posts a runnable that
 * reschedules itself every passiveTestInterval milliseconds and adds one MarvisPassive result to a
 * list each time. getMarvisData joins client information from MarvisClientInformation with the
 * results collected so far and clears the list, so each report covers only the time since the
 * previous report. stop ends the thread and drops results not yet reported. Reports can also be
 * appended as lines to a size-capped file, read back or deleted.
 */
package com.dranotia.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MarvisManager {
    public static final String TAG = MarvisManager.class.getSimpleName();
    private static MarvisManager instance;

    private Context context;
    MarvisClientInformation marvisClientInformation;
    MarvisPassive marvisPassive;

    /**
     * Milliseconds between passive samples; read again on each run, so a change takes effect at
     * the next reschedule.
     */
    private int passiveTestInterval = 1000;
    private int activeTestInterval = 10000;
    private long maxSavedResultsSizeInKB = 1024;
    private static final String savedToFileName = "MarvisTestResultsData.json";

    /**
     * Volatile because it is set and cleared from the caller's thread but read from the handler
     * thread; null means passive tests are stopped.
     */
    private volatile Handler runPassiveTestHandler;
    private volatile HandlerThread runPassiveTestHandlerThread;

    /**
     * Guards passiveTestsResults, which the handler thread fills and callers drain or clear.
     */
    private  final Lock lock = new ReentrantLock();

    private final List<JSONObject> passiveTestsResults;

    private MarvisManager(Context context)
    {
        this.context = context;
        this.passiveTestsResults = new ArrayList<>();
        this.marvisClientInformation = MarvisClientInformation.getInstance(context);
        this.marvisPassive = MarvisPassive.getInstance(context);
    }

    public void setPassiveTestInterval(int passiveTestInterval) {
        this.passiveTestInterval = passiveTestInterval;
    }

    public void setActiveTestInterval(int activeTestInterval) {
        this.activeTestInterval = activeTestInterval;
    }

    public void setMaxSavedResultsSizeInKB(long maxSavedResultsSizeInKB) {
        this.maxSavedResultsSizeInKB = maxSavedResultsSizeInKB;
    }

    public static synchronized MarvisManager getInstance(Context context){
        if(instance == null) {
            instance = new MarvisManager(context);
        }
        return instance;
    }

    private final Runnable runPassiveTests = new Runnable() {
        @Override
        public void run() {

            // Perform periodic activities only while the passive tests are running
            Handler handler = runPassiveTestHandler;
            if (handler != null) {
                // Schedule this runnable to run again after passiveTestInterval milliseconds
                handler.postDelayed(this, passiveTestInterval);

                JSONObject passiveTestResult = marvisPassive.getPassiveTestsResult();
                // Runs on the handler thread, while getPassiveTestsResults reads and clears the
                // same ArrayList from the caller's thread, so both hold the lock.
                lock.lock();
                try {
                    passiveTestsResults.add(passiveTestResult);
                } finally {
                    lock.unlock();
                }
            }
        }
    };

    /**
     * Synchronized so stop and destroy cannot run at the same time.
     */
    protected synchronized void destroy() {}

    public void start(int passiveTestInterval, int activeTestInterval, long maxSavedResultsSizeInKB)
    {
        this.passiveTestInterval = passiveTestInterval;
        this.activeTestInterval = activeTestInterval;
        this.maxSavedResultsSizeInKB = maxSavedResultsSizeInKB;

        Log.d(TAG, "MarvisSDK: Start");
        // Calling start again while already running only updates the settings, because
        // startPassiveTests posts the runnable only when no handler exists.
        this.startPassiveTests();
    }

    public synchronized void stop()
    {
        try {
            // Holding the lock makes the clear below atomic with respect to a sample being added
            // from the handler thread.
            this.lock.lock();
            this.stopPassiveTests();
            this.passiveTestsResults.clear();
            Log.d(TAG, "MarvisSDK: Stop");
            // Releases the shared MarvisPassive instance once sampling has stopped.
            MarvisPassive.getInstance(context).destroy();
        } catch (Exception exception) {
            Log.e(TAG, "Exception in stop Marvis Tests" + exception.getMessage());

        } finally {
            this.lock.unlock();
        }
    }

    public JSONObject getMarvisData()
    {
        JSONObject marvisData = new JSONObject();
        JSONObject statsJsonObject = null;

        try {
            // Client information is rebuilt on each call, so the device fields are current at
            // report time.
            marvisData.put("ClientInformation", this.marvisClientInformation.getClientInformatoion());

            statsJsonObject = new JSONObject();
            // Draining call: results included here are removed from the list, and a second call
            // right away returns an empty Tests array.
            JSONObject passiveTestsJsonObject = getPassiveTestsResults();

            statsJsonObject.put("Passive", passiveTestsJsonObject);
            marvisData.put("Stats", statsJsonObject);
            marvisData.put("StatsTimestamp",Utils.getDateString());

            Log.d(TAG, "MarvisSDK: getMarvisData()");


        } catch (JSONException e) {
            Log.e(TAG, "JSONException getting Marvis data");
        }

        return marvisData;
    }
    private JSONObject getPassiveTestsResults()
    {
        JSONObject passiveTestResultsJsonObject = new JSONObject();

        this.lock.lock();
        try {

            Log.d(TAG, "MarvisSDK: getPassiveTestsResults() - Array List of size ( " + passiveTestsResults.size() + " )");

            // The JSONArray copies the list entries before clear() runs, so the report keeps them.
            passiveTestResultsJsonObject.put("Tests", new JSONArray(this.passiveTestsResults));
            passiveTestResultsJsonObject.put("PassiveTimestamp",Utils.getDateString());

            this.passiveTestsResults.clear();

        } catch (JSONException e) {
            Log.e(TAG, "JSONException getting basic device information");
        } finally {
            this.lock.unlock();
        }

        return passiveTestResultsJsonObject;
    }


    /**
     * Creates the thread before the Handler because the Handler needs the thread's Looper, which
     * exists only after start().
     */
    private void startPassiveTests()
    {
        if (runPassiveTestHandlerThread == null) {
            runPassiveTestHandlerThread = new HandlerThread("prepareMarvisPassiveDataHandlerThread");

            runPassiveTestHandlerThread.start();
        }

        if (runPassiveTestHandler == null) {
            runPassiveTestHandler = new Handler(runPassiveTestHandlerThread.getLooper());
            // Posted once, with no delay, so the first sample is taken at once and the runnable
            // then keeps itself scheduled.
            runPassiveTestHandler.post(runPassiveTests);
        }
    }

        void stopPassiveTests() {
            if (runPassiveTestHandler != null) {
                // Removes the pending delayed run; clearing the field also makes a run already in
                // progress skip both rescheduling and sampling.
                runPassiveTestHandler.removeCallbacks(runPassiveTests);
                runPassiveTestHandler = null;
            }
            if (runPassiveTestHandlerThread != null) {
                // quitSafely delivers messages already due and then drops later delayed ones
                // before the looper exits.
                runPassiveTestHandlerThread.quitSafely();
                runPassiveTestHandlerThread = null;
            }
        }

    public boolean saveResults(String marvisDataJson)
    {
        long currentFileSizeInKB = Utils.getFileSizeInKB(savedToFileName, context);

        // The size is checked before writing, so a file at exactly the limit still gets one more
        // line and can end up larger than the limit; e.g. with a limit of 1024 KB and a current
        // size of 1024 KB, the append goes ahead.
        if(currentFileSizeInKB <= maxSavedResultsSizeInKB){

            boolean success = Utils.appendStringAsNewLineToFile(marvisDataJson, savedToFileName, context);

            if (success){
                Log.d(TAG, "Saved Marvis Data Successfully");
            }else{
                Log.d(TAG, "Marvis result not saved to file. There was a problem.");
            }

            return  success;
        }
        else{
            Log.d(TAG, "Marvis result not saved to file. Max File Size exceeded. Current file size: " + currentFileSizeInKB + " Max file size: "+ maxSavedResultsSizeInKB);
            return false;
        }
    }

    /**
     * Returns null when the file has no lines, when reading returns null, or when any exception
     * occurs; otherwise it wraps the stored lines with a read timestamp.
     */
    public JSONObject getSavedResults()
    {
        JSONObject resultsJsonObject = new JSONObject();
        try {
            JSONArray resultsData = Utils.readJsonLinesFromFile(savedToFileName, context);

            if(resultsData != null && resultsData.length() >= 1)
            {
                resultsJsonObject.put("Results", resultsData);
                resultsJsonObject.put("PastResultsTimestamp", Utils.getDateString());

                return resultsJsonObject;
            }
        }
        catch(Exception exception){
            Log.e(TAG, "Exception in Getting Saved Results stacktrace is "+ Arrays.toString(exception.getStackTrace()));
        }
        return null;
    }

    public boolean deleteSavedResults(){
        return Utils.deleteFileWithName(savedToFileName, context);
    }
}
