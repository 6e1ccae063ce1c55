/*
 * Checks MainListAdapter directly on hand-built NetStatEntry lists, without the kernel tables or
 * the activity. Each test feeds entries through resetItems, changes the filter or the address
 * format, and then reads rows as AppLauncher.rowText joins the text views of a freshly built row
 * view. The adapter shares the user process cache with the tests, so packages installed in the
 * shadow package manager reach the labels after updateRunningAppInfo runs.
 */
package com.belretix.android.netstatplus;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;

import com.belretix.android.netstatplus.net.IpAddressBytes;
import com.belretix.android.netstatplus.net.IpEndPoint;
import com.belretix.android.netstatplus.net.IpVersion;
import com.belretix.android.netstatplus.net.TcpState;
import com.belretix.android.netstatplus.net.UdpState;
import com.belretix.android.netstatplus.system.NetStatEntry;
import com.belretix.android.netstatplus.system.NetState;
import com.belretix.android.netstatplus.worker.AppIconCache;
import com.belretix.android.netstatplus.worker.HostNameCache;
import com.belretix.android.netstatplus.worker.UserProcessCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the rows: filtered positions, address texts and app labels. */
@RunWith(RobolectricTestRunner.class)
public class MainListAdapterTest {
    private static final byte[] ANY = {0, 0, 0, 0};
    /**
     * An IPv4-mapped IPv6 address: ten zero bytes and two 0xff bytes before four IPv4 bytes, so it
     * has both an IPv6 and an IPv4 text.
     */
    private static final byte[] MAPPED = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 192, 0, 2, 1};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so the label test can refresh it after installing packages.
     */
    private final UserProcessCache userProcessCache = new UserProcessCache(context.getPackageManager());
    private final MainListAdapter adapter = new MainListAdapter(context, userProcessCache, new AppIconCache(), new HostNameCache());

    private static NetStatEntry entry(int uid, NetState state, byte[] local, int localPort, byte[] remote, int remotePort) {
        NetStatEntry entry = new NetStatEntry();
        entry.uid = uid;
        entry.state = state;
        // Four bytes mean IPv4 and anything else IPv6, matching the IP version column the rows
        // print.
        entry.ipVersion = local.length == 4 ? IpVersion.IPV4 : IpVersion.IPV6;
        entry.localIp = new IpEndPoint(IpAddressBytes.wrapBytes(local), localPort);
        // A null remote stands for a socket without a peer, such as LISTEN or UDP.
        entry.remoteIp = remote == null ? null : new IpEndPoint(IpAddressBytes.wrapBytes(remote), remotePort);
        return entry;
    }

    private String row(int position) {
        // A new FrameLayout parent and a null convertView, so each row is inflated fresh.
        return AppLauncher.rowText(adapter.getView(position, null, new FrameLayout(context)));
    }

    @Test
    public void filtersMapPositionsToTheirEntries() {
        NetStatEntry listen = entry(0, new NetState(TcpState.LISTEN), ANY, 1, null, 0);
        NetStatEntry established = entry(0, new NetState(TcpState.ESTABLISHED), ANY, 2, ANY, 9);
        NetStatEntry udp = entry(0, new NetState(UdpState.UDP), ANY, 3, null, 0);
        NetStatEntry timeWait = entry(0, new NetState(TcpState.TIME_WAIT), ANY, 4, ANY, 9);
        // Four states at ports 1 to 4, so each filter result can be identified by port alone.
        adapter.resetItems(Arrays.asList(listen, established, udp, timeWait));

        adapter.setFilter(MainListFilterType.ESTABLISHED);
        assertEquals(1, adapter.getCount());
        assertEquals(2, adapter.getItem(0).getLocalIp().getPort());

        // LISTEN keeps ports 1 and 3, LISTEN and UDP in list order; the TIME_WAIT entry at port 4
        // is in neither filter.
        adapter.setFilter(MainListFilterType.LISTEN);
        assertEquals(2, adapter.getCount());
        assertEquals(1, adapter.getItem(0).getLocalIp().getPort());
        assertEquals(3, adapter.getItem(1).getLocalIp().getPort());

        // A new list keeps the filter.
        adapter.resetItems(Arrays.asList(timeWait, udp));
        // Of timeWait and udp, only udp passes the LISTEN filter that is still set, so the count
        // is 1.
        assertEquals(1, adapter.getCount());
        assertEquals(3, adapter.getItem(0).getLocalIp().getPort());

        adapter.setFilter(MainListFilterType.ALL);
        assertEquals(2, adapter.getCount());
        // ALL keeps the new list's order, so TIME_WAIT (port 4) comes first.
        assertEquals(4, adapter.getItem(0).getLocalIp().getPort());
    }

    @Test
    public void addressTextsFollowTheFormat() {
        adapter.resetItems(Arrays.asList(
                entry(0, new NetState(TcpState.LISTEN), ANY, 80, null, 0),
                entry(0, new NetState(TcpState.ESTABLISHED), MAPPED, 50000, MAPPED, 443)));

        adapter.setAddressDisplayType(AddressDisplayType.HOST_NAME);
        // In host name mode, the wildcard shows as "*" and port 80 as its service name.
        assertEquals("?  1  LISTEN  IPv4  UID 0  *:http", row(0));
        // Not looked up yet: the address preferring IPv4, with the service name.
        assertEquals("?  2  ESTABLISHED  IPv6  UID 0  192.0.2.1:50000  ⇔  192.0.2.1:https", row(1));

        adapter.setAddressDisplayType(AddressDisplayType.IP_ADDRESS_DEFAULT);
        assertEquals("?  1  LISTEN  IPv4  UID 0  0.0.0.0:80", row(0));
        // The default IP form prints the mapped address in brackets as compressed IPv6 with hex
        // words.
        assertEquals("?  2  ESTABLISHED  IPv6  UID 0  [::ffff:c000:201]:50000  ⇔  [::ffff:c000:201]:443", row(1));

        adapter.setAddressDisplayType(AddressDisplayType.IP_ADDRESS_PREFER_IPV4);
        assertEquals("?  2  ESTABLISHED  IPv6  UID 0  192.0.2.1:50000  ⇔  192.0.2.1:443", row(1));
        // A row without a remote address hides the separator but keeps its space, so it is
        // INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, adapter.getView(0, null, new FrameLayout(context)).findViewById(R.id.addressSeparatorTextView).getVisibility());
    }

    @Test
    public void appLabelsCountTheAppsOfAUidThatMayUseTheInternet() {
        // uid 10001 has two apps without INTERNET, 10002 has one app without it and one with it,
        // 10003 has a single app, and 10004 has none.
        install("com.example.a", "A", 10001, false);
        install("com.example.b", "B", 10001, false);
        install("com.example.c", "C", 10002, false);
        install("com.example.d", "D", 10002, true);
        install("com.example.e", "E", 10003, false);
        // Reads the packages installed above into the cache the adapter labels from.
        userProcessCache.updateRunningAppInfo();
        adapter.resetItems(Arrays.asList(
                entry(10001, new NetState(TcpState.LISTEN), ANY, 1, null, 0),
                entry(10002, new NetState(TcpState.LISTEN), ANY, 2, null, 0),
                entry(10003, new NetState(TcpState.LISTEN), ANY, 3, null, 0),
                entry(10004, new NetState(TcpState.LISTEN), ANY, 4, null, 0)));

        // When no app of the uid requests INTERNET, all of them count: "[*2]" and one of their
        // labels.
        assertTrue(row(0).matches("\\[\\*2\\] [AB]  1  .*"));
        // When one app of the uid requests INTERNET, only that app is counted, so D shows alone.
        assertTrue(row(1).startsWith("D  2  "));
        assertTrue(row(2).startsWith("E  3  "));
        // A uid with no app.
        assertTrue(row(3).startsWith("4  LISTEN"));
    }

    private void install(String packageName, String label, int uid, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Apps without the permission get a null requestedPermissions array.
        info.requestedPermissions = internet ? new String[] {Manifest.permission.INTERNET} : null;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
