/*
 * Reports whether the active network is connected, using a ConnectivityManager held until close()
 * drops it; afterward isConnected returns false.
 */
package com.belretix.android.netstatplus.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;

public final class NetworkStatus implements Closeable
{
	public NetworkStatus(final ConnectivityManager connectivityManager)
	{
		this.connectivityManager = connectivityManager;
	}

	@Override
	public void close()
	{
		this.connectivityManager = null;
	}

	public boolean isConnected()
	{
		boolean result;

		// Copied once from the volatile field so a concurrent close() cannot null it between check
		// and use.
		ConnectivityManager connMgr = this.connectivityManager;

		if (connMgr != null)
		{
			NetworkInfo info = connMgr.getActiveNetworkInfo();

			result = (info != null) ? info.isConnected() : false;
		}
		else
		{
			result = false;
		}

		return result;
	}

	private volatile ConnectivityManager connectivityManager;
}
