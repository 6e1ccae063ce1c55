/*
 * Reads an end point's raw address bytes or port, giving the caller's default instead when the end
 * point is null.
 */
package com.belretix.android.netstatplus.net;

public class IpEndPointUtils
{
	public static byte[] getIpAddressByteArray(
		final IpEndPoint endPoint, final byte[] defaultValue)
	{
		return (endPoint != null) ? endPoint.getAddress().get() : defaultValue;
	}

	public static int getPort(final IpEndPoint endPoint, final int defaultValue)
	{
		return (endPoint != null) ? endPoint.getPort() : defaultValue;
	}
}
