package com.belretix.android.netstatplus.net;

import com.belretix.android.netstatplus.util.SortUtils;

import java.util.Comparator;

/**
 * Comparator for sorting {@link IpEndPoint} instances.
 *
 * <p>Sort order:
 * <ul>
 *     <li>IP address (byte array)</li>
 *     <li>port</li>
 * </ul>
 */
public final class IpEndPointComparator
	implements Comparator<IpEndPoint>
{
	/**
	 * Returns the immutable singleton instance reference.
	 *
	 * @return the {@link IpEndPointComparator} singleton instance reference
	 */
	public static IpEndPointComparator getInstance()
	{
		return instance;
	}

	private IpEndPointComparator()
	{
		super();
	}

	/**
	 * Compares its two {@link IpEndPoint} arguments for order.
	 * Returns a negative value, zero, or a positive value as the first
	 * argument is less than, equal to, or greater than the second
	 * using the rules described in the javadoc comment on this class.
	 *
	 * <p>A {@code null} end point is compared as an empty IP address
	 * and port {@code 0}.
	 *
	 * @param lhs element to compare.
	 * @param rhs element to compare.
	 * @return a negative value, zero, or positive value if the first
	 *         argument is less than, equal to, or greater than the second.
	 */
	@Override
	public int compare(final IpEndPoint lhs, final IpEndPoint rhs)
	{
		int comp;

		comp = compareTwoIpAddresses(lhs, rhs);

		if (comp == 0)
		{
			comp = compareTwoPorts(lhs, rhs);
		}

		return comp;
	}

	private static int compareTwoIpAddresses(
		final IpEndPoint lhs, final IpEndPoint rhs)
	{
		final byte[] lhsAddress =
			IpEndPointUtils.getIpAddressByteArray(lhs, EMPTY_BYTE_ARRAY);

		final byte[] rhsAddress =
			IpEndPointUtils.getIpAddressByteArray(rhs, EMPTY_BYTE_ARRAY);

		return SortUtils.compareUnsignedBytes(lhsAddress, rhsAddress);
	}

	private static int compareTwoPorts(final IpEndPoint lhs, final IpEndPoint rhs)
	{
		final int lhsPort = IpEndPointUtils.getPort(lhs, 0);
		final int rhsPort = IpEndPointUtils.getPort(rhs, 0);

		return SortUtils.compareInt(lhsPort, rhsPort);
	}

	private static final IpEndPointComparator instance =
		new IpEndPointComparator();

	private static final byte[] EMPTY_BYTE_ARRAY = { };
}
