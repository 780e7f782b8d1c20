package com.dranotia.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranotia.android.logging.MistLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs BLE scanning through a state machine ticked every 1000 ms on its own thread. Raw scan
 * results go to the beacon worker, and parsed adverts come back through onBleAdvertisement() and
 * are forwarded to the beacon manager.
 */
class MistBeaconScanner implements MistBeaconWorkerListener {

    private boolean mScanFailureOccurred;

    private boolean mScanFailureAlreadyStarted;

    private boolean mScanFailureRegistration;

    private Context context;

    private enum SettingsLevel {
        BATCHED, AGGRESSIVE
    }

    ; //ordered from battery saving to aggressive mode for settings


    private enum ScannerState {
        STARTING,                        // check for BLE & start BLE scanning with the current settings level if possible
        BLE_UNAVAILABLE_DELAY,           // if BLE is not available, wait (delay) and try again
        AGGRESSIVE_SETTINGS,             // not used by the state machine
        SAFE_SETTINGS,                   // not used by the state machine
        STARTED,                         // BLE scanning is running and being monitored
        RESTART,                         // stop ble scanning and restart with current settings, using the same handler
        STOPPING,                        // stop ble scanning and finish
        STOPPED,                         // scanning is stopped
    }

    private static final String TAG = "MistBeaconScanner";

    private static final boolean BLE_SCAN_RESTARTS_ENABLED = true;

    // Delay after which advertisement scanning process should be run again, used below Android 7
    private static final int BLE_SCAN_RESTART_INTERVAL_MS = 1500;

    // If BLE is not initially detected as available, the state machine will delay checking again for this many ms
    private static final int BLE_UNAVAILABLE_DELAY_MS = 2000;

    // Report delay when using the BLE "delayed reporting" mode, in ms
    private static final int BLE_DELAYED_REPORTING_DELAY_MS = 1000;

    // A value of 0 is used for "immediate reporting" mode.
    private static final int BLE_AGGRESIVE_REPORTING_DELAY_MS = 0;

    // How often the device state machine should update in ms (note that the scanner state should be
    // checked more often than the advertisement TTL/expiration period)
    private static final int BLE_SCANNER_STATE_MACHINE_INTERVAL_MS = 1 * 1000;

    // The usage mode is used when choosing the BLE scanner mode
    private int mScanMode;

    // Last RSSI value seen, to detect a constant RSSI
    private int mLastRssiValue;

    // Count of consecutive identical RSSI values
    private int mConstantRssiCount;

    // Flag to detect constant RSSI
    private boolean mConstantRssiErrorDetected;

    // Number of consecutive identical RSSI values after which the constant RSSI error is reported
    private static final int BLE_CONSTANT_RSSI_ERROR_THRESHOLD = 30;

    // Time when the scanner was last started
    private long lastScannerStartTimeMs;

    // last time the bluetooth on/off state was checked
    private long mLastBluetoothCheckTimeMs;

    // tells the scanner what settings the scanner should use (see SettingsLevel above)
    private SettingsLevel mSettingsLevel;

    private ScannerState mScannerState;
    private Lock mStateLock;
    /**
     * volatile because the tick task reads it to decide whether to reschedule, while stop() and
     * destroy() clear it.
     */
    private volatile Handler mStateMachineHandler;


    // Worker that parses scan captures from scanning callback
    private MistBeaconWorker mBeaconWorker;
    // Thread for handing data parsing work off the scanning thread to another thread
    private HandlerThread mBeaconWorkerHandlerThread;

    // Handler for worker
    private Handler mBeaconWorkerHandler;

    // The BLE scanner
    private BluetoothLeScanner mBleScanner;


    // filters used for scanning for iBeacons and Eddystone beacons
    private List<ScanFilter> mScanFilters;

    // A thread for running the BLE scanner state machine
    private HandlerThread stateMachineHandlerThread;

    private MistBeaconManager mBeaconManager;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * The BLE scanner is fetched here, and again when a scan starts while it is still missing. If
     * the manager or adapter is null it stays null, and the scan calls just log an error.
     */
    MistBeaconScanner(MistBeaconManager beaconTransmitterManager, BatteryUsage batteryUsage, Context context) {
        mBeaconManager = beaconTransmitterManager; // needed for callbacks to push captured data further up the chain
        mScanMode = getScanMode(batteryUsage);
        this.context = context;
        mScannerState = ScannerState.STOPPED;
        mStateLock = new ReentrantLock();
        mSettingsLevel = SettingsLevel.AGGRESSIVE;
        mScanFilters = buildScanFilters();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter != null) {
                mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        } else {
            Log.e(TAG, "BluetoothManager is null");
        }
    }

    protected synchronized void start() {
        try {

            mStateLock.lock();
            Log.v(TAG, "MistBeaconScanner start Method is called");

            // Each resource is created only when missing. start() after stop() rebuilds the
            // threads and handlers, while a repeated start() reuses them and only resets the
            // state.
            if (mBeaconWorkerHandlerThread == null) {
                // start worker
                mBeaconWorkerHandlerThread = new HandlerThread("BeaconWorker");
                mBeaconWorkerHandlerThread.start();
            }

            if (mBeaconWorker == null) {
                mBeaconWorker = new MistBeaconWorker(this);
            }

            if (mBeaconWorkerHandler == null) {
                mBeaconWorkerHandler = new Handler(mBeaconWorkerHandlerThread.getLooper());
                // The worker is posted once per handler. This object is passed to it as its
                // listener, and parsed adverts arrive in onBleAdvertisement().
                mBeaconWorkerHandler.post(mBeaconWorker);

            }

            if (stateMachineHandlerThread == null) {
                // start state machine thread
                stateMachineHandlerThread = new HandlerThread("StateManager");
                stateMachineHandlerThread.start();
            }

            if (mStateMachineHandler == null) {
                mStateMachineHandler = new Handler(stateMachineHandlerThread.getLooper());
                // the first state machine run is delayed by one interval
                mStateMachineHandler.postDelayed(stateMachineTask, BLE_SCANNER_STATE_MACHINE_INTERVAL_MS);
            }

            // Scanning begins on the first tick, about 1000 ms after this call, not immediately.
            setState(ScannerState.STARTING);

        } catch (Exception e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "Exception while starting BeaconScanner" + e.getMessage());
            }
        } finally {
            mStateLock.unlock();

        }
    }

    /* Stop scanning and release the state machine and worker threads */
    protected synchronized void stop() {
        try {
            mStateLock.lock();
            Log.v(TAG, "MistBeaconScanner stop Method is called");

            // The state machine is torn down just below, so it never processes STOPPING; the scan
            // is stopped directly here instead.
            setState(ScannerState.STOPPING);
            stopScanner();
            // stop the state machine
            if (mStateMachineHandler != null) {
                mStateMachineHandler.removeCallbacks(stateMachineTask);
                mStateMachineHandler = null;
            }
            if (stateMachineHandlerThread != null) {
                // quitSafely() lets messages already due run but drops delayed ones, such as the
                // next queued tick.
                stateMachineHandlerThread.quitSafely();
                stateMachineHandlerThread = null;
            }
            if (mBeaconWorkerHandler != null) {
                mBeaconWorkerHandler.removeCallbacks(mBeaconWorker);
                mBeaconWorkerHandler = null;
            }
            if (mBeaconWorkerHandlerThread != null) {
                mBeaconWorkerHandlerThread.quitSafely();
                mBeaconWorkerHandlerThread = null;
                // The worker is dropped together with its thread, so the next start() creates a
                // fresh one and posts it onto the new thread.
                mBeaconWorker = null;
            }
        } catch (Exception e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "Exception while stopping BeaconScanner" + e.getMessage());
            }
        } finally {
            mStateLock.unlock();

        }
    }

    /**
     * Unlike stop(), this also clears the manager, context and Bluetooth references. After that,
     * isBluetoothAvailable() returns false.
     */
    protected synchronized void destroy() {
        Log.v(TAG, "MistBeaconScanner destroy Method is called");
        // stop the state machine
        if (mStateMachineHandler != null) {
            mStateMachineHandler.removeCallbacks(stateMachineTask);
            mStateMachineHandler = null;
        }
        if (stateMachineHandlerThread != null) {
            stateMachineHandlerThread.quitSafely();
            stateMachineHandlerThread = null;
        }

        // stop the worker
        if (mBeaconWorkerHandler != null) {
            mBeaconWorkerHandler.removeCallbacks(mBeaconWorker);
            mBeaconWorkerHandler = null;
        }
        if (mBeaconWorkerHandlerThread != null) {
            mBeaconWorkerHandlerThread.quitSafely();
            mBeaconWorkerHandlerThread = null;
            mBeaconWorker = null;
        }

        // The scan is stopped before the adapter and scanner references are cleared below, since
        // stopScanner() needs both.
        stopScanner();
        mBeaconManager = null;
        context = null;


        if (mBeaconWorker != null) {
            mBeaconWorker = null;
        }
        mScannerState = null;
        mSettingsLevel = null;
        mScanFilters = null;
        mBleScanner = null;
        mBluetoothAdapter = null;
        mistBleScanCallback = null;


    }

    private synchronized void restartBeaconScanner() {
        Log.v(TAG, "MistBeaconScanner restartBeaconScanner Method is called");
        try {
            // mStateLock is reentrant, so stop() and start() can take it again while it is held
            // here.
            mStateLock.lock();
            stop();
            start();
        } finally {
            mStateLock.unlock();
        }
    }

    private int getScanMode(BatteryUsage batteryUsage) {

        Log.v(TAG, "MistBeaconScanner getScanMode Method is called with BatterUsage : " + batteryUsage.name());
        // Values follow the ScanSettings scan mode constants: 0 low power, 1 balanced, 2 low
        // latency. Every branch overwrites the initial value, and any unlisted usage gets low
        // latency.
        int scanMode = 1;

        switch (batteryUsage) {

            case LOW_BATTERY_USAGE_LOW_ACCURACY:
                if (MSTCentralManager.INFO) {
                    MistLog.i(MSTCentralManager.tag, "Setting BLE scan mode to SCAN_MODE_LOW_POWER");
                }
                scanMode = 0;
                break;
            case MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY:
                if (MSTCentralManager.INFO) {
                    MistLog.i(MSTCentralManager.tag, "Setting BLE scan mode to SCAN_MODE_BALANCED");
                }
                scanMode = 1;
                break;
            case HIGH_BATTERY_USAGE_HIGH_ACCURACY:
                if (MSTCentralManager.INFO) {
                    MistLog.i(MSTCentralManager.tag, "Setting BLE scan mode to SCAN_MODE_LOW_LATENCY");
                }
                scanMode = 2;
                break;
            default:
                if (MSTCentralManager.INFO) {
                    MistLog.i(MSTCentralManager.tag, "Setting BLE scan mode to SCAN_MODE_LOW_LATENCY");
                }
                scanMode = 2;
                break;
        }

        return scanMode;

    }

    private ScanCallback mistBleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            MistBleScanRecord scanRecord = new MistBleScanRecord(scanResult);
            /*
            We pass this record to beacon worker to parse the advert
             */
            if (mBeaconWorker != null)
                mBeaconWorker.addScanRecord(scanRecord);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // All results in the batch are converted before a single hand-off to the worker. After
            // stop() the worker is null and the batch is dropped.
            List<MistBleScanRecord> scanRecordsList = new ArrayList<MistBleScanRecord>();
            for (ScanResult scanResult : results) {
                MistBleScanRecord scanRecord = new MistBleScanRecord(scanResult);
                scanRecordsList.add(scanRecord);
            }
            /*
            We pass this records to beacon worker to parse the advert
             */
            if (mBeaconWorker != null)
                mBeaconWorker.addScanRecords(scanRecordsList);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "MistBeaconScanner mistBleScanCallback onScanFailed Method is called with errorCode:" + errorCode);
            if (MSTCentralManager.ERROR) {
                MistLog.e(TAG, "onScanFailed beacon scanning error: " + errorCode);
            }

            // ALREADY_STARTED and REGISTRATION_FAILED lead to an adapter off/on cycle, while
            // INTERNAL_ERROR and FEATURE_UNSUPPORTED lead to a plain scan restart. Any other code
            // is only logged. The flags are consumed by the next STARTED tick.
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    mScanFailureAlreadyStarted = true;
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    mScanFailureRegistration = true;
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    mScanFailureOccurred = true;
                    break;
            }
        }
    };


    private List<ScanFilter> buildScanFilters() {
        Log.v(TAG, "MistBeaconScanner buildScanFilters Method is called ");

        ScanFilter iBeacon;
        ScanFilter eddystone = null;
        ScanFilter estimoteBeacon = null;
        byte[] serviceDataInExceptEstimoteBeacon = new byte[2];
        ByteBuffer b = ByteBuffer.allocate(2);
        b.put(0, (byte) 0x02);    // manufacturer data prefix matched by the filters
        b.put(1, (byte) 0x15);

        estimoteBeacon = new ScanFilter.Builder()
                .setManufacturerData(0x0118, serviceDataInExceptEstimoteBeacon)
                .build();

        byte manufacturerId = 0x4c;
        iBeacon = new ScanFilter.Builder().setManufacturerData(manufacturerId, b.array()).build();

        estimoteBeacon = new ScanFilter.Builder()
                .setManufacturerData(0x0118, b.array())
                .build();

        eddystone = new ScanFilter.Builder()
                .setServiceUuid(MistBeaconManager.EDDYSTONE_SERVICE_UUID)
                .build();

        // Only the iBeacon and Eddystone filters are registered with the scanner

        ArrayList<ScanFilter> scanFilters = new ArrayList<>();

        if (MSTCentralManager.INFO) {
            MistLog.i(MSTCentralManager.tag, "Adding Estimote BLE scan filter");
        }
        scanFilters.add(iBeacon);

        if (MSTCentralManager.INFO) {
            MistLog.i(MSTCentralManager.tag, "Adding Eddystone BLE scan filter");
        }
        scanFilters.add(eddystone);


        return scanFilters;
    }



    private synchronized void processStateMachine() {
        Log.v(TAG, "MistBeaconScanner processStateMachine Method is called with currentState: " + getState());

        // If Bluetooth is not available, change the state to BLE_UNAVAILABLE_DELAY
        if (!isBluetoothAvailable()) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(TAG, "Bluetooth not available or switched off on this device; cannot start BLE scanner");
            }
            // This runs before the switch. While Bluetooth is off, every tick lands in
            // BLE_UNAVAILABLE_DELAY whatever the previous state was, and the STARTING branch does
            // not get to run.
            setState(ScannerState.BLE_UNAVAILABLE_DELAY);
        }


        ScannerState scannerState = getState();
        if (mBeaconManager != null){
            // Called on every tick with the current availability, not only when it changes, so the
            // receiver sees repeated equal values.
            mBeaconManager.didBluetoothStateChange(isBluetoothAvailable());
        }
        long now = new Date().getTime();

        // destroy() sets the state to null; a tick still in flight then returns here instead of
        // reaching the switch.
        if (scannerState == null) {
            return;
        }

        switch (scannerState) {
            case STARTING:
                // record the check time before checking whether BLE is available
                mLastBluetoothCheckTimeMs = now;

                if (!isBluetoothAvailable()) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(TAG, "Bluetooth not available or switched off on this device; cannot start BLE scanner");
                    }
                    setState(ScannerState.BLE_UNAVAILABLE_DELAY);
                } else {
                    startScanner(mSettingsLevel);
                    lastScannerStartTimeMs = now;
                    setState(ScannerState.STARTED);
                }
                break;
            case STARTED:
                // Only one condition is handled per tick, in this priority order. Each flag is
                // cleared before acting, so it triggers one recovery.
                if (mConstantRssiErrorDetected) {
                    mConstantRssiErrorDetected = false;
                    mConstantRssiCount = 0;
                    if (MSTCentralManager.INFO) {
                        MistLog.i(TAG, "Changing BLE scanner settings level to 'AGGRESSIVE'");
                    }
                    mSettingsLevel = SettingsLevel.AGGRESSIVE;
                    setState(ScannerState.RESTART);
                } else if (mScanFailureAlreadyStarted) {
                    // Reset error state
                    mScanFailureAlreadyStarted = false;
                    restartBluetoothAdapterAfterFailed();
                } else if (mScanFailureRegistration) {
                    // Reset error state
                    mScanFailureRegistration = false;
                    restartBluetoothAdapterAfterFailed();
                } else if (mScanFailureOccurred) {
                    // Reset error state
                    mScanFailureOccurred = false;
                    if (MSTCentralManager.INFO) {
                        MistLog.i(TAG, "Changing BLE scanner settings level to 'AGGRESSIVE'");
                    }
                    mSettingsLevel = SettingsLevel.AGGRESSIVE;
                    setState(ScannerState.RESTART);
                } else if (shouldUseRestarts()) {
                    // The scan starts at t. The tick at t+1000 sees 1000 ms, which is not above
                    // 1500. The tick at t+2000 sets RESTART, and the tick at t+3000 performs it,
                    // so one scan period lasts about three ticks.
                    if ((now - lastScannerStartTimeMs) > BLE_SCAN_RESTART_INTERVAL_MS) {
                        // BLE scan restarting is enabled and it's time to stop/start BLE scan
                        setState(ScannerState.RESTART);
                    }
                }
                break;
            case RESTART:
                //to Notify user the scanner is restarting
                if (mBeaconManager != null) {
                    // Reports how long the scan ran since its last start, for example about 3000
                    // ms for a timed restart.
                    mBeaconManager.onRestartScan(now - lastScannerStartTimeMs);
                }
                // stop all BLE activity and then restart BLE activity
                stopScanner();
                startScanner(mSettingsLevel);
                lastScannerStartTimeMs = now;
                setState(ScannerState.STARTED);
                break;

            case BLE_UNAVAILABLE_DELAY:
                // Needs strictly more than 2000 ms since the last check made in STARTING; with a
                // 1000 ms tick that is normally the third tick.
                if (now - mLastBluetoothCheckTimeMs > BLE_UNAVAILABLE_DELAY_MS) {
                    setState(ScannerState.STARTING);
                }
                break;

            case STOPPING:
                stopScanner();
                setState(ScannerState.STOPPED);
                break;
            case STOPPED:
                // STOPPED is a non-operational state
                break;
            default:
                // states not handled by the state machine
                if (MSTCentralManager.ERROR) {
                    MistLog.e(TAG, "BLE SCANNER STATE NOT SUPPORTED YET (ALL STATES SHOULD BE!)");
                }
        }

    }

    private Runnable stateMachineTask = new Runnable() {
        @Override
        public void run() {
            // The scanner's monitor is taken before mStateLock, in the order of its synchronized
            // methods (stop() among them), so a tick and a stop never wait on each other.
            synchronized (MistBeaconScanner.this) {
                try {
                    mStateLock.lock();
                    if (mStateMachineHandler != null) {
                        // The next tick is queued before this one runs, so ticks keep a 1000 ms
                        // cadence. stop() nulls the handler, so a tick already running no longer
                        // reposts and the loop ends.
                        mStateMachineHandler.postDelayed(this, BLE_SCANNER_STATE_MACHINE_INTERVAL_MS);
                        // process state machine
                        processStateMachine();
                    }
                } finally {
                    mStateLock.unlock();
                }
            }
        }
    };

    private synchronized ScannerState getState() {
        mStateLock.lock();
        ScannerState state = mScannerState;
        mStateLock.unlock();
        return state;
    }

    /**
     * The lock is reentrant, so callers that already hold it can call this.
     */
    private synchronized void setState(ScannerState state) {
        if (MSTCentralManager.INFO) {
            MistLog.i(TAG, "set Mist BLE scanner state = '" + state + "'");
        }
        mStateLock.lock();
        mScannerState = state;
        mStateLock.unlock();
    }

    // Do we start/stop BLE scanning periodically?
    private boolean shouldUseRestarts() {

        // On API 24 and up the scan is never restarted on a timer. Only the error flags checked in
        // STARTED lead to RESTART there.
        return (android.os.Build.VERSION.SDK_INT < 24 && BLE_SCAN_RESTARTS_ENABLED);
    }


    /* Start scanning for beacons */
    private synchronized void startScanner(SettingsLevel level) {
        Log.v(TAG, "MistBeaconScanner startScanner Method is called with SettingsLevel: " + level.name());
        if (isBluetoothAvailable()) {


            if (MSTCentralManager.INFO) {
                MistLog.i(TAG, "Starting BLE scanner using '" + level + "' level");
            }

            ScanSettings scanSettings = getScanSettings(mSettingsLevel);

            if (mBleScanner == null) {
                mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            if (mBleScanner != null) {
                // Stopping first with the same callback keeps a scan that is already registered
                // from making startScan report SCAN_FAILED_ALREADY_STARTED.
                mBleScanner.stopScan(mistBleScanCallback);
                mBleScanner.startScan(mScanFilters, scanSettings, mistBleScanCallback);
            } else {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(TAG, "Invalid mBleScanner instance; cannot start scanner");
                }
            }

        } else {
            if (MSTCentralManager.ERROR) {
                MistLog.e(TAG, "Bluetooth is not enabled on this device; cannot start scanner");
            }
        }
    }


    /* Stop scanning for beacons */
    private synchronized void stopScanner() {
        Log.v(TAG, "MistBeaconScanner stopScanner Method is called ");
        // The scanner is only touched while the adapter is enabled; otherwise the stop request is
        // logged and dropped.
        if (isBluetoothAvailable()) {

            if (MSTCentralManager.INFO) {
                MistLog.i(TAG, "Stopping BLE scanner");
            }
            if (mBleScanner != null) {
                mBleScanner.stopScan(mistBleScanCallback);
            } else {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(TAG, "Invalid mBleScanner instance; cannot stop scanner");
                }
            }
        } else {
            if (MSTCentralManager.ERROR) {
                MistLog.e(TAG, "Bluetooth is not enabled on this device; cannot stop scanner");
            }
        }
    }


    private void restartBluetoothAdapterAfterFailed() {
        Log.v(TAG, "MistBeaconScanner restartBluetoothAdapterAfterFailed  Method is called");
        if (mBluetoothAdapter != null) {
            // disable() and enable() return before the adapter actually changes state. The 500 ms
            // delay only spaces the two requests; the availability check on each tick covers the
            // time the adapter needs.
            mBluetoothAdapter.disable();
            // With no looper argument the handler binds to the calling thread. That is the state
            // machine thread when this is reached from processStateMachine().
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.enable();
                    restartBeaconScanner();
                    // let the state machine restart the scan
                    setState(ScannerState.RESTART);
                }
            }, 500);
        }
    }

    @Override
    public void onBleAdvertisement(MistBleAdvertisement advert) {
        detectConstantRssiError(advert.rssi);
        if (mBeaconManager != null) {
            mBeaconManager.onBleAdvertisement(advert);
        }
    }

    private void detectConstantRssiError(int rssi) {
        // Once the flag is set, counting pauses until the STARTED branch clears both the flag and
        // the count and forces an AGGRESSIVE restart.
        if (!mConstantRssiErrorDetected) {
            // count how many times in a row the same RSSI value is seen

            if (rssi == mLastRssiValue) {
                mConstantRssiCount++;
            } else {
                mConstantRssiCount = 0;
            }
            mLastRssiValue = rssi;
            // The count is 0 on the first reading of a value and rises by one per repeat. "> 30"
            // therefore fires on the 32nd identical value in a row, for example 32 adverts all at
            // -70.
            if (mConstantRssiCount > BLE_CONSTANT_RSSI_ERROR_THRESHOLD) {
                if (MSTCentralManager.INFO) {
                    MistLog.i(TAG, "Detected the 'constant RSSI' error: " +
                            "rssi = " + rssi + ", count = " + mConstantRssiCount);
                }
                mConstantRssiErrorDetected = true;
            }
        }
    }

    private ScanSettings getScanSettings(SettingsLevel level) {
        Log.v(TAG, "MistBeaconScanner getScanSettings  Method is called with SettingLevel:" + level);
        ScanSettings scanSettings;
        switch (level) {
            case BATCHED:
                int reportDelay = BLE_DELAYED_REPORTING_DELAY_MS;
                if (!mBluetoothAdapter.isOffloadedScanBatchingSupported()) {
                    // A report delay of 0 delivers results one at a time through onScanResult; a
                    // positive delay delivers them through onBatchScanResults.
                    reportDelay = 0; // cannot batch by delaying scan reporting
                    if (MSTCentralManager.INFO) {
                        MistLog.i(TAG, "Not using BATCHED 'report delay' scan setting; batching not supported by device");
                    }
                }
                // Match mode, number of matches and callback type exist in the builder only from
                // API 23, so older releases get scan mode and delay alone.
                if (Build.VERSION.SDK_INT >= 23) {
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(mScanMode)
                            .setReportDelay(reportDelay)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .build();
                } else {
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(mScanMode)
                            .setReportDelay(reportDelay)
                            .build();
                }
                break;
            case AGGRESSIVE:
                if (Build.VERSION.SDK_INT >= 23) {
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(mScanMode)
                            .setReportDelay(BLE_AGGRESIVE_REPORTING_DELAY_MS)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .build();
                } else {
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(mScanMode)
                            .setReportDelay(BLE_AGGRESIVE_REPORTING_DELAY_MS)
                            .build();
                }
                break;
            default:
                if (MSTCentralManager.ERROR) {
                    MistLog.e(TAG, "SCANNER SETTINGS LEVEL '" + level + "' NOT SUPPORTED YET (SHOULD BE!)");
                }
                scanSettings = new ScanSettings.Builder().build();
        }
        return scanSettings;
    }


    /**
     * Check whether the device has a Bluetooth adapter and whether Bluetooth is enabled.
     *
     * @return is the device BT adapter present and enabled?
     */
    private boolean isBluetoothAvailable() {

        if (context != null && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (MSTCentralManager.DEBUG) {
                MistLog.d(MSTCentralManager.tag, "Bluetooth is enabled");
            }

        }

        try {
            if (mBluetoothAdapter == null) {
                if (MSTCentralManager.WARN) {
                    MistLog.w(MSTCentralManager.tag, "Bluetooth is not supported");
                }
                String ERROR_BLUETOOTH_NOT_SUPPORTED = "Bluetooth is not supported on this device";
                MistLog.a(MSTCentralManager.tag, ERROR_BLUETOOTH_NOT_SUPPORTED);

                return false;
            } else if (!mBluetoothAdapter.isEnabled()) {
                if (MSTCentralManager.WARN) {
                    MistLog.w(MSTCentralManager.tag, "Bluetooth isn't enabled");
                    MistLog.w(MSTCentralManager.tag, "Please enable bluetooth in settings and restart this context.");
                }
                String ERROR_BLUETOOTH_NOT_ENABLED = "Bluetooth is not enabled on this device";
                MistLog.a(MSTCentralManager.tag, ERROR_BLUETOOTH_NOT_ENABLED);
                return false;
            } else {
                return true;
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from the adapter, such as a SecurityException when a Bluetooth
            // permission is missing, counts as unavailable.
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "Bluetooth LE isn't available");
                MistLog.e(MSTCentralManager.tag, "Sorry, this device does not support Bluetooth LE.");
                MistLog.e(MSTCentralManager.tag, e.toString());
            }

            return false;
        }
    }
}
