/*
 * Maps UIDs to the installed applications that share them, built from PackageManager.
 * updateRunningAppInfo rebuilds the whole map and swaps it in through a volatile field, so get
 * sees either the old map or the new one. get then fills in an entry's icon package and label on
 * first use. close drops the PackageManager and empties the map.
 */
package com.belretix.android.netstatplus.worker;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserProcessCache implements Closeable {
    private volatile PackageManager packageManager;

    private volatile Map<Integer, UserProcessInfo> uidToInfoMap = Collections.emptyMap();

    private volatile boolean closed = false;

    public UserProcessCache(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        packageManager = null;
        uidToInfoMap = Collections.emptyMap();
    }

    public UserProcessInfo get(int uid) {
        UserProcessInfo info;
        // UID 0 is never looked up and always yields null.
        if (uid == 0) {
            info = null;
        } else {
            info = uidToInfoMap.get(uid);
            if (info != null) {
                // After close, packageManager is null, so delayInitialize leaves the entry
                // unchanged.
                info.delayInitialize(this.packageManager);
            }
        }

        return info;
    }

    public void updateRunningAppInfo() {
        if (!closed) {
            Map<Integer, UserProcessInfo> newUidToInfoMap = Collections.emptyMap();

            // If building the map throws, the finally block still installs the empty map before
            // the exception propagates, so old entries are not kept.
            try {
                newUidToInfoMap = createUidToInfoMap(packageManager);
            } finally {
                uidToInfoMap = newUidToInfoMap;
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    private static Map<Integer, UserProcessInfo> createUidToInfoMap(PackageManager packageManager) {
        final Map<Integer, UserProcessInfo> result;

        if (packageManager == null) {
            result = Collections.emptyMap();
        } else {
            result = new HashMap<Integer, UserProcessInfo>();
            List<ApplicationInfo> appInfoList = packageManager.getInstalledApplications(0);
            for (ApplicationInfo appInfo : appInfoList) {
                // Several packages can share one UID, and they are grouped into one
                // UserProcessInfo in the order returned.
                UserProcessInfo userProcessInfo = result.get(appInfo.uid);
                if (userProcessInfo == null) {
                    userProcessInfo = new UserProcessInfo();
                    result.put(appInfo.uid, userProcessInfo);
                }
                userProcessInfo.list().add(appInfo);
            }
        }

        return result;
    }

}
