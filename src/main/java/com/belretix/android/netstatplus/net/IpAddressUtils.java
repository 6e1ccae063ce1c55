package com.belretix.android.netstatplus.net;

import com.belretix.android.netstatplus.util.Objects;

public class IpAddressUtils
{
	/** Byte array length for a literal IPv4 address in binary form. */
	public static final int BYTE_LENGTH_IPV4 = 4;

	/** Byte array length for a literal IPv6 address in binary form. */
	public static final int BYTE_LENGTH_IPV6 = 16;

	/**
	 * Returns the [<b>{@code I}</b>]nternet [<b>{@code P}</b>]rotocol
	 * [<b>{@code A}</b>]ddress [<b>{@code V}</b>]ersion of the
	 * provided <b>{@code ipAddressBytes}</b> byte array
	 * containing the literal IP address in binary form.
	 *
	 * @param ipAddressBytes
	 *        byte array containing the literal IP address in binary form.
	 *
	 * @return the [<b>{@code I}</b>]nternet [<b>{@code P}</b>]rotocol
	 *         [<b>{@code A}</b>]ddress [<b>{@code V}</b>]ersion or
	 *         {@code null} if there is an invalid IP address length.
	 *
	 * @exception NullPointerException
	 *            if <b>{@code ipAddressBytes}</b> is {@code null}.
	 */
	public static IpVersion getIpVersion(final byte[] ipAddressBytes)
	{
		Objects.requireNonNull(ipAddressBytes, "ipAddressBytes cannot be null");

		return (ipAddressBytes.length == BYTE_LENGTH_IPV4) ? IpVersion.IPV4 :
			(ipAddressBytes.length == BYTE_LENGTH_IPV6) ? IpVersion.IPV6 : null;
	}

	/**
	 * Checks whether a given IP address byte array containing an IP address
	 * in binary form is the <em>any</em> local, wildcard, or unspecified
	 * IP address.
	 *
	 * @param ipAddressBytes
	 *        byte array containing the literal IP address in binary form.
	 *
	 * @return {@code true} if <b>{@code ipAddressBytes.length == 4}</b> or
	 *         <b>{@code ipAddressBytes.length == 16}</b> and
	 *         <b>{@code ipAddressBytes}</b> contains only zero'es, otherwise
	 *         {@code false}.
	 *
	 * @exception NullPointerException
	 *            if <b>{@code ipAddressBytes}</b> is {@code null}.
	 */
	public static boolean isAnyLocalAddress(final byte[] ipAddressBytes)
	{
		Objects.requireNonNull(ipAddressBytes, "ipAddressBytes cannot be null");

		if (ipAddressBytes.length != BYTE_LENGTH_IPV4 &&
			ipAddressBytes.length != BYTE_LENGTH_IPV6)
		{
			return false;
		}

		for (int i = 0; i < ipAddressBytes.length; i++)
		{
			if (ipAddressBytes[i] != 0)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks whether a given IP address byte array containing an IP address
	 * in binary form is an IP loopback address
	 * (i.e. {@code 127.x.x.x} or {@code ::1}).
	 *
	 * @param ipAddressBytes
	 *        byte array containing the literal IP address in binary form.
	 *
	 * @return {@code true} if the IP address is a loopback address,
	 *         otherwise {@code false}.
	 *
	 * @exception NullPointerException
	 *            if <b>{@code ipAddressBytes}</b> is {@code null}.
	 */
	public static boolean isLoopbackAddress(final byte[] ipAddressBytes)
	{
		Objects.requireNonNull(ipAddressBytes, "ipAddressBytes cannot be null");

		if (ipAddressBytes.length == BYTE_LENGTH_IPV4)
		{
			return (ipAddressBytes[0] & 0xff) == 127; // 127.0.0.0/8
		}
		else if (ipAddressBytes.length == BYTE_LENGTH_IPV6)
		{
			if (ipAddressBytes[IpAddressUtils.BYTE_LENGTH_IPV6 - 1] != 1)
			{
				return false;
			}

			for (int i = 0; i < IpAddressUtils.BYTE_LENGTH_IPV6 - 1; i++)
			{
				if (ipAddressBytes[i] != 0)
				{
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Checks whether a given IP address byte array containing an IP address
	 * in binary form is an IPv4-mapped IPv6 address
	 * (i.e. {@code ::ffff:a.b.c.d}).
	 *
	 * @param ipAddressBytes
	 *        byte array containing the literal IP address in binary form.
	 *
	 * @return {@code true} if the address is a valid IPv4 mapped address,
	 *         otherwise {@code false}.
	 *
	 * @exception NullPointerException
	 *            if <b>{@code ipAddressBytes}</b> is {@code null}.
	 */
	public static boolean isIPv4MappedAddress(final byte[] ipAddressBytes)
	{
		Objects.requireNonNull(ipAddressBytes, "ipAddressBytes cannot be null");

		if (ipAddressBytes.length != BYTE_LENGTH_IPV6 ||
			ipAddressBytes[10] != (byte)0xff ||
			ipAddressBytes[11] != (byte)0xff)
		{
			return false;
		}

		for (int i = 0; i < 10; i++)
		{
			if (ipAddressBytes[i] != 0)
			{
				return false;
			}
		}

		return true;
	}
}
