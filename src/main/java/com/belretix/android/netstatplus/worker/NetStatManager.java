/*
 * Owns one NetStatWorker and the BackgroundWorkerThread that runs it, which the constructor
 * starts. request asks the worker for a fresh connection list, which the worker delivers to the
 * listener. close shuts down the thread before the worker.
 */
package com.belretix.android.netstatplus.worker;

import com.belretix.android.netstatplus.io.IOUtils;
import com.belretix.android.netstatplus.system.NetStatEntry;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public class NetStatManager implements Closeable {
    private final NetStatWorker worker;
    private final BackgroundWorkerThread workerThread;

    public NetStatManager(CompletionListener<List<NetStatEntry>> listener) {
        worker = new NetStatWorker(listener);
        workerThread = new BackgroundWorkerThread(worker);
        workerThread.start();
    }

    @Override
    public void close() throws IOException {
        IOUtils.closeQuietly(workerThread);
        IOUtils.closeQuietly(worker);
    }

    public void shutdownNow() {
        workerThread.shutdownNow();
    }

    public void request() {
        worker.request();
    }

}
