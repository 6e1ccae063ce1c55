/*
 * Holds the applications that share one UID and derives, once, a package name for the icon and a
 * display label from them. The owning cache fills the list before publishing the object.
 * delayInitialize later picks candidates, takes the first and builds the label; both getters
 * return null until then.
 */
package com.belretix.android.netstatplus.worker;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.common.base.Strings;
import com.belretix.android.netstatplus.util.SimpleStringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserProcessInfo {
    private final List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();

    /**
     * The flag is set before the work starts, so a call that throws is not retried.
     */
    private volatile boolean delayInitialized = false;
    private volatile String iconPackageName;
    private volatile String applicationLabel;

    public String getIconPackageName() {
        return iconPackageName;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    List<ApplicationInfo> list() {
        return this.list;
    }

    /**
     * Synchronized with the flag, so concurrent get calls run the initialization only once. A null
     * PackageManager leaves it pending for a later call.
     */
    synchronized void delayInitialize(final PackageManager packageManager) {
        if (packageManager != null && !this.delayInitialized) {
            this.delayInitialized = true;

            if (!this.list.isEmpty()) {
                List<ApplicationInfo> appInfoList = getCandidateApplicationInfoList(packageManager);
                final int appCount = appInfoList.size();

                // 先トップにあるアプリケーション情報から設定する
                ApplicationInfo appInfo = appInfoList.get(0);

                iconPackageName = appInfo.packageName;
                String label = loadLabel(packageManager, appInfo);
                if (Strings.isNullOrEmpty(label)) {
                    label = "UID " + appInfo.uid;
                }
                // The count covers candidates, not all packages. For example, three INTERNET-using
                // packages on one UID whose first label is Foo give "[*3] Foo".
                if (appCount == 1) {
                    applicationLabel = label;
                } else {
                    applicationLabel = "[*" + appCount + "] " + label;
                }
            }
        }
    }

    private List<ApplicationInfo> getCandidateApplicationInfoList(PackageManager packageManager) {
        List<ApplicationInfo> candidateList;

        // A single package is used as it is, without querying its permissions.
        if (this.list.size() == 1) {
            candidateList = this.list;
        } else {
            candidateList = new ArrayList<ApplicationInfo>(this.list.size());
            for (ApplicationInfo appInfo : this.list) {
                final PackageInfo packageInfo;
                try {
                    // A package that cannot be found is skipped instead of failing the whole list.
                    packageInfo = packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                if (packageInfo != null) {
                    // インターネット接続権限があるアプリのみ対象とする
                    if (SimpleStringUtils.contains(packageInfo.requestedPermissions, android.Manifest.permission.INTERNET)) {
                        candidateList.add(appInfo);
                    }
                }
            }

            if (candidateList.isEmpty()) {
                // インターネット接続権限があるアプリが見つからない場合は全て対象にする
                candidateList = this.list;
            }
        }

        return candidateList;
    }

    private static String loadLabel(PackageManager packageManager, ApplicationInfo appInfo) {
        // Falls back to the package name when the label is empty. Only when that is empty too does
        // the caller use "UID n".
        CharSequence loadedLabel = appInfo.loadLabel(packageManager);
        return !SimpleStringUtils.isNullOrEmpty(loadedLabel) ? loadedLabel.toString() : appInfo.packageName;
    }

}
