/*
 * Converts raw byte addresses to InetAddress objects and narrows IPv6 addresses to IPv4 where one
 * is embedded. toInet4Address tries the wildcard, loopback, IPv4-mapped, 6to4 and IPv4-compatible
 * forms in that order, and returns null when none fits. getByAddressPreferIPv4 uses it to favour
 * an IPv4 result.
 */
package com.belretix.android.netstatplus.net;

import com.google.common.net.InetAddresses;
import com.belretix.android.netstatplus.util.Objects;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressUtils
{
	private static final Inet4Address IPV4_ANY =
			(Inet4Address)InetAddresses.forString("0.0.0.0");

	private static final Inet4Address IPV4_LOOPBACK =
			(Inet4Address)InetAddresses.forString("127.0.0.1");

	public static boolean isLocalOrLoopbackAddress(final InetAddress addr)
	{
		return addr.isAnyLocalAddress() || addr.isSiteLocalAddress() ||
			addr.isLoopbackAddress();
	}

	public static Inet4Address toInet4Address(final Inet6Address inet6Addr)
	{
		Inet4Address result;

		if (inet6Addr == null)
		{
			result = null;
		}
		else if (inet6Addr.isAnyLocalAddress())
		{
			// The IPv6 wildcard :: and loopback ::1 map to fixed IPv4 counterparts.
			result = IPV4_ANY;
		}
		else if (inet6Addr.isLoopbackAddress())
		{
			result = IPV4_LOOPBACK;
		}
		else if (IpAddressUtils.isIPv4MappedAddress(inet6Addr.getAddress()) &&
			((result = toInet4AddressIfIPv4MappedAddress(inet6Addr)) != null))
		{
			// 'result' already holds the converted IPv4-mapped address.
		}
		else if (InetAddresses.is6to4Address(inet6Addr))
		{
			// The IPv4 address sits in bytes 2 to 5, so 2002:a00:1:: gives 10.0.0.1.
			result = InetAddresses.get6to4IPv4Address(inet6Addr);
		}
		else if (InetAddresses.isCompatIPv4Address(inet6Addr))
		{
			result = InetAddresses.getCompatIPv4Address(inet6Addr);
		}
		else
		{
			result = null;
		}

		return result;
	}

	private static Inet4Address toInet4AddressIfIPv4MappedAddress(
		final Inet6Address inet6Addr)
	{
		Objects.requireNonNull(inet6Addr, "inet6Address cannot be null");

		InetAddress addr = null;

		try
		{
			// For the ::ffff:a.b.c.d pattern this JDK call returns an Inet4Address of a.b.c.d,
			// which the instanceof check below keeps.
			addr = InetAddress.getByAddress(inet6Addr.getAddress());
		}
		catch(final UnknownHostException e)
		{
			return null;
		}

		return addr instanceof Inet4Address ? (Inet4Address)addr : null;
	}

	/**
	 * Returns the {@link InetAddress} having the given raw IP address.
	 *
	 * @exception UnknownHostException if the {@code ipAddress} is
	 *        {@code null} or is neither 4 nor 16 bytes long.
	 */
	public static InetAddress getByAddressStrictly(final byte[] ipAddress)
		throws UnknownHostException
	{
		if (ipAddress == null)
		{
			throw new UnknownHostException("ipAddress == null");
		}

		if (ipAddress.length == IpAddressUtils.BYTE_LENGTH_IPV4)
		{
			return Inet4Address.getByAddress(ipAddress);
		}
		else if (ipAddress.length == IpAddressUtils.BYTE_LENGTH_IPV6)
		{
			// Unlike InetAddress.getByAddress, this always yields an Inet6Address, even for
			// IPv4-mapped bytes, with scope id 0.
			return Inet6Address.getByAddress(null, ipAddress, 0);
		}
		else
		{
			throw new UnknownHostException(
				"Address is neither 4 or 16 bytes");
		}
	}

	public static InetAddress getByAddressPreferIPv4(final byte[] ipAddress)
		throws UnknownHostException
	{
		InetAddress addr = InetAddress.getByAddress(ipAddress);

		if (!(addr instanceof Inet4Address))
		{
			// Any non-IPv4 result is an Inet6Address, so the cast holds; it stays IPv6 when no
			// IPv4 form is embedded.
			Inet4Address addr4 = InetAddressUtils.toInet4Address(
				(Inet6Address)addr);

			if (addr4 != null)
			{
				addr = addr4;
			}
		}

		return addr;
	}
}
