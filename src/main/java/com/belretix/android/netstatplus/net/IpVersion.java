package com.belretix.android.netstatplus.net;

/**
 * [<b>{@code I}</b>]nternet [<b>{@code P}</b>]rotocol
 * [<b>{@code A}</b>]ddress [<b>{@code V}</b>]ersion.
 */
public enum IpVersion
{
	IPV4("IPv4"),

	IPV6("IPv6");

	private IpVersion(final String displayName)
	{
		this.displayName = displayName;
	}

	public String displayName()
	{
		return this.displayName;
	}

	private final String displayName;
}
