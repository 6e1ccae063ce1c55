package com.belretix.android.netstatplus.system;

import com.belretix.android.netstatplus.net.IpEndPointComparator;

import java.util.Comparator;

/**
 * Comparator for sorting {@link NetStatEntry} instances.
 *
 * <p>Sort order:
 * <ul>
 *     <li>UID (unsigned; zero UIDs are sorted to end)</li>
 *     <li>local IP address (byte array)</li>
 *     <li>local port</li>
 *     <li>remote IP address (byte array)</li>
 *     <li>remote port</li>
 * </ul>
 *
 * @see IpEndPointComparator
 */
public class NetStatEntryComparator implements Comparator<NetStatEntry>
{
	/**
	 * Returns the immutable singleton instance reference.
	 *
	 * @return the {@link NetStatEntryComparator} singleton instance reference
	 */
	public static NetStatEntryComparator getInstance()
	{
		return instance;
	}

	private NetStatEntryComparator()
	{
		super();
	}

	/**
	 * Compares its two {@link NetStatEntry} arguments for order.
	 * Returns a negative value, zero, or a positive value as the first
	 * argument is less than, equal to, or greater than the second
	 * using the rules described in the javadoc comment on this class.
	 *
	 * <p>Neither entry may be {@code null}.
	 *
	 * @param lhs element to compare.
	 * @param rhs element to compare.
	 * @return a negative value, zero, or positive value if the first
	 *         argument is less than, equal to, or greater than the second.
	 */
	@Override
	public int compare(final NetStatEntry lhs, final NetStatEntry rhs)
	{
		int comp;

		comp = compareUID(lhs.uid, rhs.uid);

		if (comp == 0)
		{
			comp = IpEndPointComparator.getInstance().compare(
				lhs.localIp, rhs.localIp);

			if (comp == 0)
			{
				comp = IpEndPointComparator.getInstance().compare(
					lhs.remoteIp, rhs.remoteIp);
			}
		}

		return comp;
	}

	private static int compareUID(final int lhsUid, final int rhsUid)
	{
		final long lhsSortValue = uidToSortValue(lhsUid);
		final long rhsSortValue = uidToSortValue(rhsUid);

		return (lhsSortValue > rhsSortValue) ? 1 :
			(lhsSortValue < rhsSortValue) ? -1 : 0;
	}

	private static long uidToSortValue(final int uid)
	{
		// UID 0 maps past every unsigned 32-bit value so it sorts last
		return (uid == 0) ? 0x100000000L : (0x00000000FFFFFFFFL & uid);
	}

	private static final NetStatEntryComparator instance =
		new NetStatEntryComparator();
}
