package com.belretix.android.netstatplus.net;

import com.belretix.android.netstatplus.util.EqualsUtils;

/**
 * An endpoint represented by IP address and port.
 */
public class IpEndPoint
{
	public IpEndPoint(final IpAddressBytes address, final int port)
	{
		if (address == null)
		{
			throw new IllegalArgumentException("address == null");
		}

		this.address = address;
		this.port = port;
	}

	/**
	 * Whether the supplied object is an {@link IpEndPoint} instance
	 * containing the same IP address (byte for byte equal byte array contents,
	 * via {@link java.util.Arrays#equals(byte[], byte[])}) and port.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		final boolean result;

		if (obj == this)
		{
			result = true;
		}
		else if (!(obj instanceof IpEndPoint))
		{
			result = false;
		}
		else
		{
			final IpEndPoint other = (IpEndPoint)obj;

			if (this.port != other.port)
			{
				result = false;
			}
			else if (!EqualsUtils.areEqual(this.address, other.address))
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * A hash code that agrees with {@link #equals(Object)}: from the address and the port.
	 */
	@Override
	public int hashCode()
	{
		return 31 * this.address.hashCode() + this.port;
	}

	public IpAddressBytes getAddress()
	{
		return this.address;
	}

	public int getPort()
	{
		return this.port;
	}

	private final IpAddressBytes address;

	private final int port;
}
