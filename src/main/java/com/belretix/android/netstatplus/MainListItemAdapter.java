/*
 * Turns one MainListItem into the display values of a list row. reset binds the item and looks up
 * the app label and icon package for its uid once, and the getters then read that stored state.
 * reset must therefore run before any getter, and the values always belong to the last item reset.
 * Each address string joins an address part and a port part, and the current AddressDisplayType
 * shapes both. In HOST_NAME mode cached host and service names are preferred; otherwise numeric
 * forms are used.
 */
package com.belretix.android.netstatplus;

import android.graphics.drawable.Drawable;

import com.google.common.net.InetAddresses;
import com.belretix.android.netstatplus.net.InetAddressUtils;
import com.belretix.android.netstatplus.net.InetPortUtils;
import com.belretix.android.netstatplus.net.IpAddressBytes;
import com.belretix.android.netstatplus.net.IpEndPoint;
import com.belretix.android.netstatplus.net.IpVersion;
import com.belretix.android.netstatplus.util.CacheEntry;
import com.belretix.android.netstatplus.worker.AppIconCache;
import com.belretix.android.netstatplus.worker.HostNameCache;
import com.belretix.android.netstatplus.worker.UserProcessCache;
import com.belretix.android.netstatplus.worker.UserProcessInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class MainListItemAdapter {
    
    /**
     * Shown for uid 0, which is never looked up in the process cache.
     */
    private static final String PROCESS_NAME_UID_0 = "?";
    
    private final UserProcessCache userProcessCache;
    
    private final AppIconCache appIconCache;
    
    private final HostNameCache hostNameCache;
    
    private MainListItem item;
    
    private String processName;
    
    private String iconPackageName;
    
    private AddressDisplayType addressDisplayType = AddressDisplayType.IP_ADDRESS_DEFAULT;
    
    
    public MainListItemAdapter(UserProcessCache userProcessCache, AppIconCache appIconCache, HostNameCache hostNameCache) {
        this.userProcessCache = userProcessCache;
        this.appIconCache = appIconCache;
        this.hostNameCache = hostNameCache;
    }
    
    
    public void setAddressDisplayType(AddressDisplayType addressDisplayType) {
        this.addressDisplayType = addressDisplayType;
    }
    
    
    /**
     * Both cached fields are cleared first. A uid missing from the cache then leaves a null name
     * and no icon, instead of the previous row's values.
     */
    public void reset(MainListItem item) {
        this.item = item;
        
        processName = null;
        iconPackageName = null;
        if (item.getUid() == 0) {
            processName = PROCESS_NAME_UID_0;
        } else {
            UserProcessInfo userProcessInfo = userProcessCache.get(item.getUid());
            if (userProcessInfo != null) {
                processName = userProcessInfo.getApplicationLabel();
                iconPackageName = userProcessInfo.getIconPackageName();
            }
        }
    }
    
    
    public int getUid() {
        return item.getUid();
    }
    
    
    /**
     * Returns null when the uid had no icon package or when the icon cache has no entry for that
     * package.
     */
    public Drawable getIcon() {
        Drawable result = null;
        if (iconPackageName != null) {
            CacheEntry<Drawable> iconCacheEntry = appIconCache.get(iconPackageName);
            if (iconCacheEntry != null) {
                result = iconCacheEntry.get();
            }
        }
        return result;
    }
    
    
    public String getProcessName() {
        return processName;
    }
    
    
    public String getState() {
        return item.getStateName();
    }
    
    
    public IpVersion getIpVersion() {
        return item.getIpVersion();
    }
    
    
    /**
     * The host name is looked up only in HOST_NAME mode. A null local endpoint skips the lookup
     * and renders as "?".
     */
    public String getLocalAddressString() {
        String hostName = null;
        if (addressDisplayType == AddressDisplayType.HOST_NAME && item.getLocalIp() != null) {
            CacheEntry<String> cacheEntry = hostNameCache.get(item.getLocalIp().getAddress());
            if (cacheEntry != null) {
                hostName = cacheEntry.get();
            }
        }
        return getAddressAndPortName(item.getLocalIp(), hostName);
    }
    
    
    public String getRemoteAddressString() {
        String result;
        // A missing remote endpoint gives null, unlike a null local endpoint, which gives "?".
        if (!hasRemoteAddress()) {
            result = null;
        } else {
            String hostName = null;
            if (addressDisplayType == AddressDisplayType.HOST_NAME && item.getRemoteIp() != null) {
                CacheEntry<String> cacheEntry = hostNameCache.get(item.getRemoteIp().getAddress());
                if (cacheEntry != null) {
                    hostName = cacheEntry.get();
                }
            }
            result = getAddressAndPortName(item.getRemoteIp(), hostName);
        }
        return result;
    }
    
    
    public boolean hasRemoteAddress() {
        return (item.getRemoteIp() != null);
    }
    
    
    private String getAddressAndPortName(IpEndPoint ip, String cachedHostName) {
        String result;
        if (ip == null) {
            result = "?";
        } else {
            String addrStr = getAddressString(ip.getAddress(), cachedHostName);
            String portStr = getPortString(ip.getPort());
            result = addrStr + ":" + portStr;
        }
        return result;
    }
    
    
    /**
     * A non-empty cached host name is returned as it is only in HOST_NAME mode. Otherwise the raw
     * bytes become an InetAddress and are formatted numerically, and bytes that InetAddressUtils
     * rejects yield "?".
     */
    private String getAddressString(IpAddressBytes ipAddressBytes, String cachedHostName) {
        String result = cachedHostName;
        if (addressDisplayType != AddressDisplayType.HOST_NAME || cachedHostName == null || cachedHostName.length() == 0) {
            InetAddress inetAddr;
            // IP_ADDRESS_DEFAULT uses the strict conversion. Every other mode uses the
            // IPv4-preferring one, including HOST_NAME when it falls back to a numeric address.
            if (addressDisplayType == AddressDisplayType.IP_ADDRESS_DEFAULT) {
                try {
                    inetAddr = InetAddressUtils.getByAddressStrictly(ipAddressBytes.get());
                } catch (UnknownHostException e) {
                    return "?";
                }
            } else {
                try {
                    inetAddr = InetAddressUtils.getByAddressPreferIPv4(ipAddressBytes.get());
                } catch (UnknownHostException e) {
                    return "?";
                }
            }
            // toUriString wraps IPv6 literals in brackets, so the appended ":port" stays
            // unambiguous, as in "[::1]:53".
            result = InetAddresses.toUriString(inetAddr);
        }
        return result;
    }
    
    
    /**
     * In HOST_NAME mode a known service name replaces the port number. An unknown port, or any
     * other mode, gives the decimal port.
     */
    private String getPortString(int port) {
        if (addressDisplayType == AddressDisplayType.HOST_NAME) {
            String servByPort = InetPortUtils.getServByPort(port);
            if (servByPort != null) {
                return servByPort;
            }
        }
        return Integer.toString(port);
    }
    
}
