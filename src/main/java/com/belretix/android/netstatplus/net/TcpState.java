package com.belretix.android.netstatplus.net;

/**
 * [<b>{@code T}</b>]ransmission [<b>{@code C}</b>]ontrol
 * [<b>{@code P}</b>]rotocol Socket State.
 *
 * <p>The constants are declared in the order of the kernel's state codes
 * as the {@code st} column of {@code /proc/net/tcp} shows them:
 * {@code ESTABLISHED} is {@code 01}, ..., {@code NEW_SYN_RECV} is
 * {@code 0C}; so the code of a state is its ordinal plus one.
 *
 * @see UdpState
 */
public enum TcpState
{
	ESTABLISHED,
	SYN_SENT,
	SYN_RECV,
	FIN_WAIT1,
	FIN_WAIT2,
	TIME_WAIT,
	CLOSE,
	CLOSE_WAIT,
	LAST_ACK,
	LISTEN,
	CLOSING,
	NEW_SYN_RECV
}
