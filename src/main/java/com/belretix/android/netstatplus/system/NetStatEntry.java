/*
 * Holds one socket row (family, protocol, local and remote end points, state and owning uid) in
 * public mutable fields. Equality and hashing use every field but ipVersion, so entries differing
 * only there are equal.
 */
package com.belretix.android.netstatplus.system;

import com.belretix.android.netstatplus.net.IpEndPoint;
import com.belretix.android.netstatplus.net.IpVersion;
import com.belretix.android.netstatplus.net.SocketType;
import com.belretix.android.netstatplus.util.EqualsUtils;

import java.util.Arrays;

public class NetStatEntry
{
	public IpVersion ipVersion;
	public SocketType type;
	public IpEndPoint localIp;
	public IpEndPoint remoteIp;
	public NetState state;
	public int uid;

	@Override
	public boolean equals(final Object obj)
	{
		final boolean result;

		if (obj == this)
		{
			result = true;
		}
		else if (!(obj instanceof NetStatEntry))
		{
			result = false;
		}
		else
		{
			final NetStatEntry other = (NetStatEntry)obj;

			if (this.type != other.type)
			{
				result = false;
			}
			else if (!EqualsUtils.areEqual(this.localIp, other.localIp))
			{
				result = false;
			}
			else if (!EqualsUtils.areEqual(this.remoteIp, other.remoteIp))
			{
				result = false;
			}
			else if (!EqualsUtils.areEqual(this.state, other.state))
			{
				result = false;
			}
			else if (this.uid != other.uid)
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
	 * A hash code from the same fields that {@link #equals(Object)} compares.
	 */
	@Override
	public int hashCode()
	{
		// Boxes the compared fields into an array so null fields hash as 0; changing a field after
		// the entry sits in a hash set or map changes this value.
		return Arrays.hashCode(new Object[] { this.type, this.localIp, this.remoteIp, this.state, this.uid });
	}
}
