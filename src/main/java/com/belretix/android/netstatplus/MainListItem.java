/*
 * Wraps one NetStatEntry for the main list. It exposes the entry's uid, state name, IP version and
 * local and remote endpoints by reading the entry's fields on each call. The constructor rejects a
 * null entry.
 */
package com.belretix.android.netstatplus;

import com.belretix.android.netstatplus.net.IpEndPoint;
import com.belretix.android.netstatplus.net.IpVersion;
import com.belretix.android.netstatplus.system.NetStatEntry;
import com.belretix.android.netstatplus.util.Objects;

final class MainListItem {
    
    private final NetStatEntry netStatEntry;
    
    
    MainListItem(NetStatEntry netStatEntry) {
        Objects.requireNonNull(netStatEntry, "netStatEntry cannot be null");
        this.netStatEntry = netStatEntry;
    }
    
    
    public int getUid() {
        return netStatEntry.uid;
    }
    
    
    /**
     * Uses the state's toString as the display text.
     */
    public String getStateName() {
        return netStatEntry.state.toString();
    }
    
    
    public IpEndPoint getLocalIp() {
        return netStatEntry.localIp;
    }
    
    
    public IpEndPoint getRemoteIp() {
        return netStatEntry.remoteIp;
    }
    
    
    public IpVersion getIpVersion() {
        return netStatEntry.ipVersion;
    }
}
