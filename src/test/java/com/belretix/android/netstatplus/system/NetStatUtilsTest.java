/*
 * Feeds NetStatUtils.parse text laid out like the kernel's TCP and UDP socket tables and checks
 * the entries it yields. The tests cover how hex addresses and ports decode, which names TCP state
 * codes get, when the remote endpoint is kept, and which rows are dropped.
 */
package com.belretix.android.netstatplus.system;

import com.belretix.android.netstatplus.net.IpVersion;
import com.belretix.android.netstatplus.net.SocketType;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The parsing rules of the kernel's socket tables (these machines are little-endian). */
public class NetStatUtilsTest {
    /**
     * The header line yields no entry, since each test's count matches only its data rows.
     */
    private static final String TCP_HEADER = "  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n";

    private static List<NetStatEntry> parse(SocketType type, String lines) throws IOException {
        return NetStatUtils.parse(new BufferedReader(new StringReader(TCP_HEADER + lines)), type);
    }

    @Test
    public void addressesAreWordsInHostOrderAndPortsPlainHex() throws IOException {
        List<NetStatEntry> entries = parse(SocketType.TCP,
                "   0: 0100007F:15B3 0201000A:0050 01 00000000:00000000 00:00000000 00000000  1000        0 1\n"
                + "   1: B80D0120000000000000000001000000:01BB 0000000000000000FFFF00000102000A:D431 01 00000000:00000000 00:00000000 00000000 10001 0 2\n");

        assertEquals(2, entries.size());
        NetStatEntry v4 = entries.get(0);
        // The family follows the address length: 8 hex digits for IPv4, 32 for IPv6.
        assertEquals(IpVersion.IPV4, v4.ipVersion);
        assertEquals(SocketType.TCP, v4.type);
        assertArrayEquals(new byte[] {127, 0, 0, 1}, v4.localIp.getAddress().get());
        assertEquals(5555, v4.localIp.getPort());
        assertArrayEquals(new byte[] {10, 0, 1, 2}, v4.remoteIp.getAddress().get());
        assertEquals(80, v4.remoteIp.getPort());
        assertEquals(1000, v4.uid);

        NetStatEntry v6 = entries.get(1);
        assertEquals(IpVersion.IPV6, v6.ipVersion);
        assertArrayEquals(new byte[] {0x20, 0x01, 0x0d, (byte) 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, v6.localIp.getAddress().get());
        assertEquals(443, v6.localIp.getPort());
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, 10, 0, 2, 1}, v6.remoteIp.getAddress().get());
        // 0xD431 = 54321 is above the signed 16-bit range, so ports must not come out negative.
        assertEquals(54321, v6.remoteIp.getPort());
        assertEquals(10001, v6.uid);
    }

    @Test
    public void stateCodesNameTcpStatesAndOnlyThoseWithARemoteKeepIt() throws IOException {
        String rest = " 00000000:00000000 00:00000000 00000000     0        0 1\n";
        // The codes are Linux TCP states in hex: 0A LISTEN, 06 TIME_WAIT, 0B CLOSING, 0C
        // NEW_SYN_RECV; 0D and 00 name none and print as ?.
        List<NetStatEntry> entries = parse(SocketType.TCP,
                "0: 0100007F:0001 0100007F:0002 0A" + rest
                + "1: 0100007F:0001 0100007F:0002 06" + rest
                + "2: 0100007F:0001 0100007F:0002 0B" + rest
                + "3: 0100007F:0001 0100007F:0002 0C" + rest
                + "4: 0100007F:0001 0100007F:0002 0D" + rest
                + "5: 0100007F:0001 0100007F:0002 00" + rest);

        assertEquals("LISTEN", entries.get(0).state.toString());
        // LISTEN and code 0D drop the remote even though the row holds one, while TIME_WAIT keeps
        // it.
        assertNull(entries.get(0).remoteIp);
        assertEquals("TIME_WAIT", entries.get(1).state.toString());
        assertEquals(2, entries.get(1).remoteIp.getPort());
        assertEquals("CLOSING", entries.get(2).state.toString());
        assertEquals("NEW_SYN_RECV", entries.get(3).state.toString());
        // A code that names no state.
        assertEquals("?", entries.get(4).state.toString());
        assertNull(entries.get(4).remoteIp);
        assertEquals("?", entries.get(5).state.toString());
    }

    @Test
    public void udpSocketsHaveNoStateCodeNorRemote() throws IOException {
        List<NetStatEntry> entries = parse(SocketType.UDP,
                " 123: 00000000:0035 00000000:0000 07 00000000:00000000 00:00000000 00000000   101        0 1 2 0 0\n"
                + " 124: 0100007F:A000 0100007F:0035 01 00000000:00000000 00:00000000 00000000   101        0 1 2 0 0\n");

        assertEquals(2, entries.size());
        for (NetStatEntry entry : entries) {
            assertEquals("UDP", entry.state.toString());
            assertEquals(SocketType.UDP, entry.type);
            assertNull(entry.remoteIp);
            assertEquals(101, entry.uid);
        }
    }

    @Test
    public void linesThatHoldNoSocketAreSkipped() throws IOException {
        // The rejected rows are an empty line, a non-hex port, and addresses of 10 and 24 hex
        // digits, which fit neither family, so only row 3 survives.
        List<NetStatEntry> entries = parse(SocketType.TCP,
                "\n"
                + "   0: 0100007F:XYZ 00000000:0000 0A 00000000:00000000 00:00000000 00000000 0 0 1\n"
                + "   1: 0100007F00:0050 00000000:0000 0A 00000000:00000000 00:00000000 00000000 0 0 1\n"
                + "   2: 00000000000000000100007F:0050 00000000:0000 0A 00000000:00000000 00:00000000 00000000 0 0 1\n"
                + "   3: 0100007F:0050 00000000:0000 0A 00000000:00000000 00:00000000 00000000 0 0 1\n");

        assertEquals(1, entries.size());
        assertEquals(80, entries.get(0).localIp.getPort());
    }
}
