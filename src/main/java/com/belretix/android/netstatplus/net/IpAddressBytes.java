package com.belretix.android.netstatplus.net;

import com.belretix.android.netstatplus.util.Objects;

import java.util.Arrays;

public class IpAddressBytes
{
	/**
	 * Merely wraps the provided {@code array} byte array instance in an
	 * {@link IpAddressBytes} instance without doing any defensive copying.
	 *
	 * @param array the byte array to wrap
	 * @return an {@link IpAddressBytes} instance
	 *
	 * @exception NullPointerException if {@code array} is {@code null}.
	 * @exception IllegalArgumentException if {@code array.length} is not
	 *        {@linkplain IpAddressUtils#BYTE_LENGTH_IPV4 4 (IPv4)} nor
	 *        {@linkplain IpAddressUtils#BYTE_LENGTH_IPV6 16 (IPv6)}.
	 */
	public static IpAddressBytes wrapBytes(final byte[] array)
	{
		return new IpAddressBytes(array);
	}

	/**
	 * Note: The {@code array} byte array instance is <em>not</em> defensively
	 * copied.
	 *
	 * @param array the byte array to wrap
	 *
	 * @exception NullPointerException if {@code array} is {@code null}.
	 * @exception IllegalArgumentException if {@code array.length} is not
	 *        {@linkplain IpAddressUtils#BYTE_LENGTH_IPV4 4 (IPv4)} nor
	 *        {@linkplain IpAddressUtils#BYTE_LENGTH_IPV6 16 (IPv6)}.
	 */
	private IpAddressBytes(final byte[] array)
	{
		Objects.requireNonNull(array, "array cannot be null");

		if (array.length != IpAddressUtils.BYTE_LENGTH_IPV4 &&
			array.length != IpAddressUtils.BYTE_LENGTH_IPV6)
		{
			throw new IllegalArgumentException(
				"Address is neither 4 or 16 bytes: length=" + array.length);
		}

		this.array = array;
	}

	/**
	 * Whether the supplied object is an {@link IpAddressBytes} instance
	 * containing byte for byte equal array contents (via
	 * {@link java.util.Arrays#equals(byte[], byte[])}).
	 */
	@Override
	public boolean equals(final Object obj)
	{
		final boolean result;

		if (obj == this)
		{
			result = true;
		}
		else if (!(obj instanceof IpAddressBytes))
		{
			result = false;
		}
		else
		{
			final IpAddressBytes other = (IpAddressBytes)obj;

			result = Arrays.equals(this.array, other.array);
		}

		return result;
	}

	/**
	 * Returns the hash code of the underlying byte array via
	 * {@link java.util.Arrays#hashCode(byte[])}.
	 */
	@Override
	public int hashCode()
	{
		int hc = this.hashCode;

		if (hc == 0)
		{
			hc = Arrays.hashCode(this.array);

			// Prevent subsequent call exercising this path:
			hc = (hc == 0) ? -1 : hc;

			this.hashCode = hc;
		}

		return hc;
	}

	/**
	 * Returns the string representation of the underlying byte array
	 * containing the literal IP address in binary form via
	 * {@link java.util.Arrays#toString(byte[])}.
	 */
	@Override
	public String toString()
	{
		return Arrays.toString(this.array);
	}

	/**
	 * Get the literal IP address in binary form.
	 *
	 * <p>Returns the IP address byte array <em>instance</em> that is
	 * provided as the argument to the
	 * {@link #IpAddressBytes(byte[]) class constructor}
	 * and that is stored within this instance.
	 * It is <em>not</em> a copy of the provided instance.
	 *
	 * @return the byte array instance having the IP address in binary form.
	 */
	public byte[] get()
	{
		return this.array;
	}

	private final byte[] array;

	private int hashCode;
}
