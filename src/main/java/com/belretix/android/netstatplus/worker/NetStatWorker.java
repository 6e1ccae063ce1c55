/*
 * Gathers the device's TCP and UDP connection tables for IPv4 and IPv6 whenever a request is
 * signalled, and hands the combined list to a listener. request sets a SingleSignal. Each loop
 * call waits for it, clears it, collects the four tables and calls the listener on the worker
 * thread. Several requests made before a pass starts are all answered by that one pass.
 */
package com.belretix.android.netstatplus.worker;

import android.util.Log;

import com.belretix.android.netstatplus.system.NetStatEntry;
import com.belretix.android.netstatplus.system.NetStatUtils;
import com.belretix.android.netstatplus.util.concurrent.SingleSignal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class NetStatWorker extends BackgroundWorker {
    private static final String LOG_TAG = NetStatWorker.class.getSimpleName();

    /**
     * close sets this to null. loop reads it once into a local, so a close during collection only
     * suppresses delivery.
     */
    private volatile CompletionListener<List<NetStatEntry>> listener;

    private final SingleSignal requestSignal = new SingleSignal();

    public NetStatWorker(CompletionListener<List<NetStatEntry>> listener) {
        this.listener = listener;
    }

    @Override
    public void close() throws IOException {
        listener = null;
    }

    public void request() {
        if (isKeepRunning()) {
            requestSignal.setSignal();
        }
    }

    @Override
    protected void loop() throws Exception {
        requestSignal.waitForSignal();
        // Requests made up to here are answered by this pass. One made while the list is
        // gathered stays set, so the next pass answers it.
        requestSignal.clearSignal();

        List<NetStatEntry> netStatEntries = getNetStatEntries();
        CompletionListener<List<NetStatEntry>> listener = this.listener;
        if (listener != null) {
            listener.onComplete(netStatEntries);
        }
    }

    private static List<NetStatEntry> getNetStatEntries() {
        Log.d(LOG_TAG, "getNetStatEntries entered.");
        // 128 is only the initial capacity, and the list grows past it.
        List<NetStatEntry> netStatEntries = new ArrayList<NetStatEntry>(128);

        // Each table is read in its own try block, in the order TCP4, UDP4, TCP6, UDP6. A table
        // that fails to read is logged and the others are still returned; if all four fail, the
        // listener gets an empty list.
        try {
            List<NetStatEntry> list = NetStatUtils.getTcp4();
            netStatEntries.addAll(list);
        } catch (IOException e) {
            Log.e(LOG_TAG, "NetStatUtils.getTcp4", e);
        }
        try {
            List<NetStatEntry> list = NetStatUtils.getUdp4();
            netStatEntries.addAll(list);
        } catch (IOException e) {
            Log.e(LOG_TAG, "NetStatUtils.getUdp4", e);
        }
        try {
            List<NetStatEntry> list = NetStatUtils.getTcp6();
            netStatEntries.addAll(list);
        } catch (IOException e) {
            Log.e(LOG_TAG, "NetStatUtils.getTcp6", e);
        }
        try {
            List<NetStatEntry> list = NetStatUtils.getUdp6();
            netStatEntries.addAll(list);
        } catch (IOException e) {
            Log.e(LOG_TAG, "NetStatUtils.getUdp6", e);
        }

        return netStatEntries;
    }

}
