package com.belretix.android.netstatplus.net;

public enum SocketType
{
	/** Transmission Control Protocol. */
	TCP,

	/** User Datagram Protocol. */
	UDP;
}
