/*
 * Resolves IP addresses to host names in the background and caches each result. asyncGet answers a
 * cache hit at once on the calling thread; otherwise it queues a WorkerItem. Each loop call takes
 * one item, checks the cache again, does a reverse lookup on a miss, stores the name and calls the
 * listener on the worker thread. A failed or numeric-only lookup is cached as an empty string, so
 * it is not retried while the cache holds it.
 */
package com.belretix.android.netstatplus.worker;

import android.util.Log;

import com.google.common.net.InetAddresses;
import com.belretix.android.netstatplus.net.IpAddressBytes;
import com.belretix.android.netstatplus.util.CacheEntry;
import com.belretix.android.netstatplus.util.Objects;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;

final class HostNameResolutionWorker extends BackgroundWorker {
    private static final String LOG_TAG = HostNameResolutionWorker.class.getSimpleName();

    private static final String EMPTY_HOST_NAME = "";

    private static final long SLEEP_TIME_MILLIS = 97L;

    private volatile boolean closed = false;

    /**
     * close sets this to null. asyncGet and loop each copy it to a local first, so a close in
     * between cannot dereference null, and items taken after close are dropped without an answer.
     */
    private volatile HostNameCache cache;

    private final LinkedBlockingQueue<WorkerItem> workerItemQueue = new LinkedBlockingQueue<WorkerItem>();

    public HostNameResolutionWorker(HostNameCache cache) {
        this.cache = cache;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        cache = null;
        workerItemQueue.clear();
    }

    public void cancelAllTasks() {
        workerItemQueue.clear();
    }

    /**
     * Returns true if the listener was answered from cache or the item was queued. Returns false
     * after close. The listener may be null.
     */
    public boolean asyncGet(IpAddressBytes addrBytes, CompletionListener<String> listener) {
        Objects.requireNonNull(addrBytes, "addrBytes cannot be null");

        boolean result = false;

        if (!closed) {
            final HostNameCache cache = this.cache;
            if (cache != null) {
                final CacheEntry<String> cacheEntry = cache.get(addrBytes);
                if (cacheEntry != null) {
                    callOnComplete(listener, cacheEntry.get());
                    result = true;
                } else {
                    WorkerItem workerItem = new WorkerItem(addrBytes, listener);
                    result = workerItemQueue.offer(workerItem);
                }
            }
        }

        return result;
    }

    @Override
    protected void loop() throws Exception {
        WorkerItem workerItem = workerItemQueue.take();

        final HostNameCache cache = this.cache;
        if (cache != null) {
            // The same address can be queued twice before its first lookup ends. The second item
            // then gets the cached name with no lookup and no sleep.
            CacheEntry<String> cacheEntry = cache.get(workerItem.addrBytes);
            if (cacheEntry != null) {
                callOnComplete(workerItem.listener, cacheEntry.get());
            } else {
                String hostName = getHostName(workerItem.addrBytes);
                Log.d(LOG_TAG, "addrBytes=" + workerItem.addrBytes + ", hostName=" + hostName);

                cache.put(workerItem.addrBytes, hostName);
                callOnComplete(workerItem.listener, hostName);

                // Only real lookups are followed by this pause, so consecutive reverse lookups
                // start at least 97 ms apart.
                Thread.sleep(SLEEP_TIME_MILLIS);
            }
        }
    }

    private static String getHostName(IpAddressBytes addrBytes) {
        InetAddress inetAddr;
        try {
            inetAddr = InetAddress.getByAddress(addrBytes.get());
            if (inetAddr == null) {
                return EMPTY_HOST_NAME;
            }
        } catch (UnknownHostException e) {
            return EMPTY_HOST_NAME;
        }

        // getHostName returns the address text itself when the reverse lookup fails, and the check
        // below turns that into an empty name.
        String hostName = inetAddr.getHostName();
        if (hostName == null) {
            hostName = EMPTY_HOST_NAME;
        } else if (InetAddresses.isInetAddress(hostName)) {
            hostName = EMPTY_HOST_NAME;
        }

        return hostName;
    }

    private static <V> void callOnComplete(CompletionListener<V> listener, V value) {
        if (listener != null) {
            listener.onComplete(value);
        }
    }

    private static final class WorkerItem {
        private final IpAddressBytes addrBytes;
        private final CompletionListener<String> listener;

        private WorkerItem(IpAddressBytes addrBytes, CompletionListener<String> listener) {
            this.addrBytes = addrBytes;
            this.listener = listener;
        }
    }

}
