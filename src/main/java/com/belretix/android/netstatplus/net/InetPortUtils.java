/*
 * Maps a small fixed set of well-known port numbers to short service names, filled once in a
 * static block; any other port, such as 8080, gives null.
 */
package com.belretix.android.netstatplus.net;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys are boxed Integers in a plain HashMap, so the lint advice to use SparseArray is suppressed.
 */
@SuppressLint("UseSparseArrays")
public class InetPortUtils
{
	private static final Map<Integer, String> portNumberToNameMap =
		new HashMap<>();

	static
	{
		portNumberToNameMap.put(21, "ftp");
		portNumberToNameMap.put(22, "ssh");
		portNumberToNameMap.put(23, "telnet");
		portNumberToNameMap.put(25, "smtp");
		portNumberToNameMap.put(43, "whois");
		portNumberToNameMap.put(53, "dns");
		portNumberToNameMap.put(80, "http");
		portNumberToNameMap.put(110, "pop3");
		portNumberToNameMap.put(443, "https");
	}

	public static String getServByPort(final int port)
	{
		return portNumberToNameMap.get(port);
	}
}
