/*
 * Checks the order NetStatEntryComparator sorts entries into: uid compared unsigned with 0 last,
 * then local address, then local port, then remote.
 */
package com.belretix.android.netstatplus.system;

import com.belretix.android.netstatplus.net.IpAddressBytes;
import com.belretix.android.netstatplus.net.IpEndPoint;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class NetStatEntryComparatorTest {
    /**
     * Keyed by identity, so each entry finds its own label without relying on NetStatEntry
     * equality; because it is static, it grows with every call.
     */
    private static final Map<NetStatEntry, String> names = new IdentityHashMap<NetStatEntry, String>();

    private static NetStatEntry entry(String name, int uid, byte[] local, int localPort, int remotePort) {
        NetStatEntry entry = new NetStatEntry();
        entry.uid = uid;
        entry.localIp = new IpEndPoint(IpAddressBytes.wrapBytes(local), localPort);
        entry.remoteIp = remotePort < 0 ? null : new IpEndPoint(IpAddressBytes.wrapBytes(new byte[] {127, 0, 0, 1}), remotePort);
        names.put(entry, name);
        return entry;
    }

    @Test
    public void sortsByUnsignedUidWithZeroLastThenLocalThenRemote() {
        byte[] loopback = {127, 0, 0, 1};
        // (byte) 192 is -64, yet high address sorts after the loopback entries, so address bytes
        // must compare unsigned.
        byte[] high = {(byte) 192, 0, 2, 1};
        byte[] ipv6 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        byte[] any = {0, 0, 0, 0};
        List<NetStatEntry> entries = Arrays.asList(
                entry("root", 0, any, 1, -1),
                entry("max uid", -1, any, 1, -1),
                entry("high address", 1000, high, 1, -1),
                entry("remote 9", 1000, loopback, 80, 9),
                entry("port 443", 1000, loopback, 443, -1),
                entry("no remote", 1000, loopback, 80, -1),
                entry("ipv6", 1000, ipv6, 1, -1),
                entry("any", 1000, any, 1, -1),
                entry("uid 10000", 10000, any, 1, -1));

        // Shuffling first means the test cannot pass just by keeping the input order.
        Collections.shuffle(entries);
        Collections.sort(entries, NetStatEntryComparator.getInstance());

        StringBuilder order = new StringBuilder();
        for (NetStatEntry entry : entries) {
            order.append(names.get(entry)).append(", ");
        }
        assertEquals("any, ipv6, no remote, remote 9, port 443, high address, uid 10000, max uid, root, ", order.toString());
    }
}
