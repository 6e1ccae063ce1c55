package com.belretix.android.netstatplus.net;

/**
 * [<b>{@code U}</b>]ser [<b>{@code D}</b>]atagram [<b>{@code P}</b>]rotocol
 * Socket State.
 *
 * <p>UDP is not connection orientated, so a UDP socket has no
 * specific state.
 *
 * @see TcpState
 */
public enum UdpState
{
	/**
	 * UDP socket has no specific state.
	 */
	UDP
}
