/*
 * Records a socket's state as either a TCP state, a UDP state, or neither; each constructor sets
 * at most one, and both are immutable. toString prints whichever name is set, or "?" when neither
 * is.
 */
package com.belretix.android.netstatplus.system;

import com.belretix.android.netstatplus.net.TcpState;
import com.belretix.android.netstatplus.net.UdpState;

import java.util.Arrays;

public class NetState
{
	/** TCP state or {@code null}. */
	private final TcpState tcpState;

	/** UDP state or {@code null}. */
	private final UdpState udpState;

	public NetState()
	{
		super();

		this.tcpState = null;
		this.udpState = null;
	}

	public NetState(final TcpState tcpState)
	{
		super();

		this.tcpState = tcpState;
		this.udpState = null;
	}

	public NetState(final UdpState udpState)
	{
		super();

		this.tcpState = null;
		this.udpState = udpState;
	}

	@Override
	public boolean equals(final Object obj)
	{
		final boolean result;

		if (obj == this)
		{
			result = true;
		}
		else if (!(obj instanceof NetState))
		{
			result = false;
		}
		else
		{
			final NetState other = (NetState)obj;

			// Enum constants are singletons, so identity comparison suffices; null matches null.
			if (this.tcpState != other.tcpState)
			{
				result = false;
			}
			else if (this.udpState != other.udpState)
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
	 * A hash code from the two states that {@link #equals(Object)} compares.
	 */
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] { this.tcpState, this.udpState });
	}

	@Override
	public String toString()
	{
		return (this.tcpState != null) ? this.tcpState.name() :
			(this.udpState != null) ? this.udpState.name() : "?";
	}

	public boolean isEstablished()
	{
		return (this.tcpState != null) &&
			(this.tcpState == TcpState.ESTABLISHED);
	}

	public boolean isListen()
	{
		// A UDP state counts as listening because UDP has no connections; a NetState with neither
		// state is not listening.
		return (this.tcpState != null) ?
			(this.tcpState == TcpState.LISTEN) :
			(this.udpState != null);
	}

	public boolean hasRemote()
	{
		// Any TCP state other than LISTEN, including closing states, counts as having a remote
		// end; UDP and empty states never do.
		return (this.tcpState != null) ?
			(this.tcpState != TcpState.LISTEN) :
			false;
	}
}
