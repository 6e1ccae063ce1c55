package com.belretix.android.netstatplus.system;

import com.belretix.android.netstatplus.io.IOUtils;
import com.belretix.android.netstatplus.net.IpAddressBytes;
import com.belretix.android.netstatplus.net.IpAddressUtils;
import com.belretix.android.netstatplus.net.IpEndPoint;
import com.belretix.android.netstatplus.net.SocketType;
import com.belretix.android.netstatplus.net.TcpState;
import com.belretix.android.netstatplus.net.UdpState;
import com.belretix.android.netstatplus.util.NumberUtils;
import com.belretix.android.netstatplus.util.SafeArrayUtils;
import com.belretix.android.netstatplus.util.StringSplitUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the kernel's socket tables ({@code /proc/net/tcp}, {@code udp},
 * {@code tcp6} and {@code udp6}) into {@link NetStatEntry} lists.
 *
 * <p>Each table has a header line, then one socket a line:
 * {@code sl local_address rem_address st tx_queue:rx_queue tr:tm->when
 * retrnsmt uid ...}. An address is hex, one 32-bit word (IPv4) or four
 * (IPv6), each word printed as the kernel's host order holds it; a port
 * is plain hex.
 */
public class NetStatUtils
{
	public static List<NetStatEntry> getTcp4() throws IOException
	{
		return read("/proc/net/tcp", SocketType.TCP);
	}

	public static List<NetStatEntry> getUdp4() throws IOException
	{
		return read("/proc/net/udp", SocketType.UDP);
	}

	public static List<NetStatEntry> getTcp6() throws IOException
	{
		return read("/proc/net/tcp6", SocketType.TCP);
	}

	public static List<NetStatEntry> getUdp6() throws IOException
	{
		return read("/proc/net/udp6", SocketType.UDP);
	}

	private static List<NetStatEntry> read(final String path,
		final SocketType type) throws IOException
	{
		final BufferedReader reader = new BufferedReader(new FileReader(path));

		try
		{
			return parse(reader, type);
		}
		finally
		{
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * Parses a whole table, header line included. A line that does not
	 * hold a socket is skipped.
	 */
	static List<NetStatEntry> parse(final BufferedReader reader,
		final SocketType type) throws IOException
	{
		final List<NetStatEntry> result = new ArrayList<NetStatEntry>();
		final List<String> tokens = new ArrayList<String>(COLUMN_COUNT);

		// Skip the header line.
		String line = reader.readLine();

		while ((line = reader.readLine()) != null)
		{
			StringSplitUtils.splitByWhiteSpaces(line, tokens, COLUMN_COUNT);

			final String[] columns = tokens.toArray(new String[0]);

			try
			{
				final NetStatEntry entry = new NetStatEntry();

				entry.type = type;
				entry.localIp = toIpEndPoint(
					SafeArrayUtils.get(columns, COLUMN_LOCAL_ADDRESS, ""));
				entry.ipVersion = IpAddressUtils.getIpVersion(
					entry.localIp.getAddress().get());
				entry.state = toNetState(type,
					SafeArrayUtils.get(columns, COLUMN_STATE, ""));

				if (entry.state.hasRemote())
				{
					entry.remoteIp = toIpEndPoint(
						SafeArrayUtils.get(columns, COLUMN_REMOTE_ADDRESS, ""));
				}

				entry.uid = NumberUtils.toInt(
					SafeArrayUtils.get(columns, COLUMN_UID, null), 0);

				result.add(entry);
			}
			catch (final IllegalArgumentException e)
			{
				// Not a socket line (a malformed address or port).
			}
		}

		return result;
	}

	/**
	 * Converts {@code ADDRESS:PORT}, e.g. {@code 0100007F:15B3} is
	 * 127.0.0.1:5555 on a little-endian machine.
	 *
	 * @exception IllegalArgumentException if it is malformed.
	 */
	private static IpEndPoint toIpEndPoint(final String addressAndPort)
	{
		final int colon = addressAndPort.indexOf(':');

		if (colon < 0 || colon % 8 != 0)
		{
			throw new IllegalArgumentException(addressAndPort);
		}

		final ByteBuffer bytes =
			ByteBuffer.allocate(colon / 2).order(ByteOrder.nativeOrder());

		for (int i = 0; i < colon; i += 8)
		{
			bytes.putInt((int)Long.parseLong(
				addressAndPort.substring(i, i + 8), 16));
		}

		final int port = Integer.parseInt(
			addressAndPort.substring(colon + 1), 16);

		return new IpEndPoint(IpAddressBytes.wrapBytes(bytes.array()), port);
	}

	private static NetState toNetState(final SocketType type,
		final String stateCode)
	{
		if (type == SocketType.UDP)
		{
			return new NetState(UdpState.UDP);
		}

		final TcpState[] states = TcpState.values();

		int code;

		try
		{
			code = Integer.parseInt(stateCode, 16);
		}
		catch (final NumberFormatException e)
		{
			code = 0;
		}

		return (code >= 1 && code <= states.length) ?
			new NetState(states[code - 1]) : new NetState();
	}

	private static final int COLUMN_LOCAL_ADDRESS = 1;

	private static final int COLUMN_REMOTE_ADDRESS = 2;

	private static final int COLUMN_STATE = 3;

	private static final int COLUMN_UID = 7;

	private static final int COLUMN_COUNT = 8;
}
