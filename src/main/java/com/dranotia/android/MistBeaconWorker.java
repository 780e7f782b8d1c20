/*
 * Moves scan records from the scanning side to a parsing loop. Records wait in a concurrent queue
 * until the next pass, which parses each one and calls the listener on the handler's thread.
 */
package com.dranotia.android;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Parses the captured scan records off the scanning thread. Posted once on its handler thread,
 * it drains its queue on each run and reposts itself until the thread quits.
 */
class MistBeaconWorker implements Runnable {
    private static final long INTERVAL_MS = 100;
    private final MistBeaconWorkerListener listener;
    private final ConcurrentLinkedQueue<MistBleScanRecord> records = new ConcurrentLinkedQueue<>();
    private Handler handler;

    MistBeaconWorker(MistBeaconWorkerListener listener) {
        this.listener = listener;
    }

    void addScanRecord(MistBleScanRecord record) {
        records.add(record);
    }

    void addScanRecords(List<MistBleScanRecord> recordList) {
        records.addAll(recordList);
    }

    @Override
    public void run() {
        MistBleScanRecord record;
        // poll() returns null once the queue is empty, which ends this pass; records added
        // meanwhile wait for the next pass.
        while ((record = records.poll()) != null) {
            MistBleAdvertisement advert = MistBleParser.parse(record);
            if (advert != null) listener.onBleAdvertisement(advert);
        }
        // The handler binds to the looper of the thread that runs the first pass, so every later
        // pass stays on that thread.
        if (handler == null) handler = new Handler(Looper.myLooper());
        handler.postDelayed(this, INTERVAL_MS);
    }
}
