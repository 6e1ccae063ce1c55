/*
 * Checks that InetAddressUtils recovers the IPv4 address inside an IPv6 one, and how its
 * byte-array lookups pick the address family, using addresses built by v6 from eight 16-bit words.
 */
package com.belretix.android.netstatplus.net;

import org.junit.Test;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InetAddressUtilsTest {
    /**
     * Words go in high byte first: 0xc000 gives 0xc0, then 0x00.
     */
    private static Inet6Address v6(int... words) throws UnknownHostException {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            bytes[2 * i] = (byte) (words[i] >> 8);
            bytes[2 * i + 1] = (byte) words[i];
        }
        // Inet6Address.getByAddress keeps a mapped array as an Inet6Address, where
        // InetAddress.getByAddress would already convert it.
        return Inet6Address.getByAddress(null, bytes, 0);
    }

    @Test
    public void toInet4AddressConvertsTheIpv4FormsOfIpv6() throws UnknownHostException {
        assertEquals("192.0.2.1", InetAddressUtils.toInet4Address(v6(0, 0, 0, 0, 0, 0xffff, 0xc000, 0x0201)).getHostAddress());
        assertEquals("192.0.2.1", InetAddressUtils.toInet4Address(v6(0, 0, 0, 0, 0, 0, 0xc000, 0x0201)).getHostAddress());
        assertEquals("192.0.2.1", InetAddressUtils.toInet4Address(v6(0x2002, 0xc000, 0x0201, 0, 0, 0, 0, 1)).getHostAddress());
        assertEquals("127.0.0.1", InetAddressUtils.toInet4Address(v6(0, 0, 0, 0, 0, 0, 0, 1)).getHostAddress());
        assertEquals("0.0.0.0", InetAddressUtils.toInet4Address(v6(0, 0, 0, 0, 0, 0, 0, 0)).getHostAddress());
        // Other addresses, and null, give null.
        assertNull(InetAddressUtils.toInet4Address(v6(0x2001, 0xdb8, 0, 0, 0, 0, 0, 1)));
        assertNull(InetAddressUtils.toInet4Address(null));
    }

    @Test
    public void strictLookupKeepsTheVersionAndPreferringIpv4Converts() throws UnknownHostException {
        byte[] mapped = v6(0, 0, 0, 0, 0, 0xffff, 0xc000, 0x0201).getAddress();
        // The strict lookup keeps the family given by the array length, even for a mapped address.
        assertTrue(InetAddressUtils.getByAddressStrictly(mapped) instanceof Inet6Address);
        assertTrue(InetAddressUtils.getByAddressStrictly(new byte[] {127, 0, 0, 1}) instanceof Inet4Address);

        // Preferring IPv4 converts where it can and otherwise stays IPv6.
        InetAddress preferred = InetAddressUtils.getByAddressPreferIPv4(v6(0x2002, 0xc000, 0x0201, 0, 0, 0, 0, 1).getAddress());
        assertEquals("192.0.2.1", preferred.getHostAddress());
        assertTrue(InetAddressUtils.getByAddressPreferIPv4(v6(0x2001, 0xdb8, 0, 0, 0, 0, 0, 1).getAddress()) instanceof Inet6Address);
    }

    /**
     * A 5-byte array fits neither family.
     */
    @Test(expected = UnknownHostException.class)
    public void strictLookupRefusesOtherLengths() throws UnknownHostException {
        InetAddressUtils.getByAddressStrictly(new byte[5]);
    }
}
