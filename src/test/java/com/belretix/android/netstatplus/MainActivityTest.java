/*
 * Drives the real launcher activity under Robolectric against this machine's kernel socket tables,
 * with its own refresh timer running. Each test opens loopback sockets, launches MainActivity, and
 * then polls the rendered rows until a row matches a pattern or a timeout fails the test. Real
 * time passes in 50 ms steps while the paused main looper is advanced by the same amount, so the
 * timer and the background workers both make progress. Any socket, helper process or activity a
 * test creates is recorded in a field so that tearDown can close it.
 */
package com.belretix.android.netstatplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.belretix.android.netstatplus.net.IpAddressBytes;
import com.belretix.android.netstatplus.worker.AppIconCache;
import com.belretix.android.netstatplus.worker.AppIconCacheManager;
import com.belretix.android.netstatplus.worker.HostNameResolutionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's features, run as the app runs them: the launcher activity with its own timer,
 * on this machine's real connection list and sockets opened here on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class MainActivityTest {
    /**
     * Upper limit for each waitFor; a condition that is still false after 15 seconds fails the
     * test with "timed out".
     */
    private static final long WAIT_MILLIS = 15000;
    /**
     * The uid the helper listener runs under and the uid given to the fake installed app, so that
     * the listener's row gets that app's label.
     */
    private static final int NOBODY_UID = 65534;

    /**
     * Each helper adds its socket here before binding or connecting, so tearDown closes it even
     * when that step throws.
     */
    private final List<Closeable> sockets = new ArrayList<Closeable>();
    private ActivityController<MainActivity> controller;
    private Process nobodyProcess;

    @After
    public void tearDown() throws IOException {
        // Some tests destroy the activity themselves; skipping an activity that is already
        // destroyed keeps the lifecycle from running twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (Closeable socket : sockets) {
            socket.close();
        }
        if (nobodyProcess != null) {
            nobodyProcess.destroy();
        }
    }

    @Test
    public void listsConnectionsWithTheirApps() throws Exception {
        // All five sockets are open before launch, so the first list the activity loads can
        // already hold them.
        int listenPort = tcp4Listener();
        int clientPort = connect(listenPort);
        int udpPort = bind(DatagramChannel.open(StandardProtocolFamily.INET), "127.0.0.1");
        int ipv6Port = bind(ServerSocketChannel.open(StandardProtocolFamily.INET6), "::1");
        int nobodyPort = nobodyListener();
        // Makes NOBODY_UID resolve to a named app, so that row shows a label instead of "?".
        installApp("com.example.nobody", "Nobody's app", NOBODY_UID);
        // A distinct drawable object, so the check below can compare by identity and know that
        // this icon is the one loaded.
        final Drawable icon = new ColorDrawable(Color.BLUE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("com.example.nobody", icon);

        launch();

        // Rows read label, a number, state, IP version, "UID n" and the local address, with fields
        // separated by two spaces, as AppLauncher.rowText joins them.
        rowOf("Nobody's app  \\d+  LISTEN  IPv4  UID " + NOBODY_UID + "  localhost:" + nobodyPort);
        rowOf("\\?  \\d+  LISTEN  IPv4  UID 0  localhost:" + listenPort);
        // For a connected socket, the separator (\S+) and the remote address follow; the remote
        // end here is the listener.
        rowOf("\\?  \\d+  ESTABLISHED  IPv4  UID 0  localhost:" + clientPort + "  \\S+  localhost:" + listenPort);
        // A UDP socket has no TCP state, so the state column reads UDP.
        rowOf("\\?  \\d+  UDP  IPv4  UID 0  localhost:" + udpPort);
        rowOf("\\?  \\d+  LISTEN  IPv6  UID 0  localhost:" + ipv6Port);
        // uid 0 sorts last.
        StringBuilder uids = new StringBuilder();
        // One character per row, '0' for uid 0 and 'n' otherwise; "nn00" passes, while "n0n"
        // contains "0n", meaning a uid-0 row came before another row.
        for (String row : rows()) {
            uids.append(row.contains("  UID 0  ") ? '0' : 'n');
        }
        assertFalse(uids.toString(), uids.toString().contains("0n"));
        // The app's icon is loaded for its visible row.
        final int position = rows().indexOf(find("Nobody's app  .*"));
        final ListView listView = listView();
        waitFor(new Condition() {
            public boolean holds() {
                return ((ImageView) listView.getAdapter().getView(position, null, listView).findViewById(R.id.iconImageView)).getDrawable() == icon;
            }
        });
    }

    @Test
    public void filterTabsShowTheirStates() throws Exception {
        int listenPort = tcp4Listener();
        int clientPort = connect(listenPort);
        int udpPort = bind(DatagramChannel.open(StandardProtocolFamily.INET), "127.0.0.1");
        MainActivity activity = launch();
        // Waits for the connection rows to appear before any tab is pressed, so the checks below
        // see a filled list.
        rowOf(local("localhost:" + clientPort));

        activity.findViewById(R.id.main_tab_button_established).performClick();
        for (String row : rows()) {
            assertTrue(row, row.contains("  ESTABLISHED  "));
        }
        assertNull(find(local("localhost:" + udpPort)));
        assertNotNull(find(local("localhost:" + clientPort)));

        // The LISTEN tab also keeps UDP sockets, which have no connection, and drops the
        // established client.
        activity.findViewById(R.id.main_tab_button_listen).performClick();
        for (String row : rows()) {
            assertTrue(row, row.contains("  LISTEN  ") || row.contains("  UDP  "));
        }
        assertNotNull(find(local("localhost:" + udpPort)));
        assertNull(find(local("localhost:" + clientPort)));

        activity.findViewById(R.id.main_tab_button_all).performClick();
        assertNotNull(find(local("localhost:" + udpPort)));
        assertNotNull(find(local("localhost:" + clientPort)));
    }

    @Test
    public void addressFormatCyclesOnTapAndIsSavedFromTheMenu() throws Exception {
        int port = mappedListener();
        MainActivity activity = launch();

        // Host name mode looks the mapped loopback address up in the background.
        rowOf(local("localhost:" + port));
        // Each tap on a row moves to the next format: host name, then bracketed IPv6, then dotted
        // IPv4, then host name again.
        tapRow();
        rowOf(local("[::ffff:7f00:1]:" + port));
        tapRow();
        rowOf(local("127.0.0.1:" + port));
        tapRow();
        rowOf(local("localhost:" + port));

        shadowOf(activity).clickMenuItem(R.id.action_address_display_format);
        // Item 1 of the menu's format dialog gives the bracketed form and is saved as 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        rowOf(local("[::ffff:7f00:1]:" + port));
        assertEquals(1, preferences().getInt("addressDisplayFormat", -1));

        // The new launch must read the saved format back, because the activity object that held it
        // has been destroyed.
        controller.pause().stop().destroy();
        launch();
        rowOf(local("[::ffff:7f00:1]:" + port));
    }

    @Test
    public void refreshIntervalBringsNewListsOrStops() throws Exception {
        MainActivity activity = launch();
        // Index 0 is the shortest interval; the 6-second bound below tells it apart from the
        // default.
        chooseRefreshInterval(activity, 0);
        assertEquals(0, preferences().getInt("refreshIntervalIndex", -1));
        int newPort = tcp4Listener();
        long opened = System.currentTimeMillis();
        rowOf(local("localhost:" + newPort));
        // The default 10 s would take longer.
        assertTrue(System.currentTimeMillis() - opened < 6000);

        // With index 5 chosen, a listener opened afterwards must still be absent after 4 seconds.
        chooseRefreshInterval(activity, 5);
        assertEquals(5, preferences().getInt("refreshIntervalIndex", -1));
        int laterPort = tcp4Listener();
        run(4000);
        assertNull(find(local("localhost:" + laterPort)));
    }

    @Test
    public void forceRefreshEmptiesCachesAndFetches() throws Exception {
        MainActivity activity = launch();
        // Index 5 keeps the timer from bringing in the new port, so only the forced refresh can
        // make it appear.
        chooseRefreshInterval(activity, 5);
        IpAddressBytes address = IpAddressBytes.wrapBytes(new byte[] {(byte) 192, 0, 2, 1});
        // Seeds both caches with entries that can only disappear if the forced refresh clears
        // them.
        hostNames(activity).cache().put(address, "stale.example");
        AppIconCache icons = ((AppIconCacheManager) field(activity, "appIconCacheManager")).cache();
        icons.put("com.example.icon", new ColorDrawable(Color.BLUE));
        int newPort = tcp4Listener();

        shadowOf(activity).clickMenuItem(R.id.action_force_refresh);

        assertEquals(activity.getString(R.string.toast_super_refreshing), ShadowToast.getTextOfLatestToast());
        assertNull(hostNames(activity).cache().get(address));
        assertNull(icons.get("com.example.icon"));
        rowOf(local("localhost:" + newPort));
    }

    @Test
    public void reconnectLooksHostNamesUpAgain() throws Exception {
        int port = mappedListener();
        MainActivity activity = launch();
        rowOf(local("localhost:" + port));
        // The same bytes the kernel lists for mappedListener, so the stale name replaces
        // "localhost" on that row.
        IpAddressBytes address = IpAddressBytes.wrapBytes(InetAddressBytes.MAPPED_LOOPBACK);
        hostNames(activity).cache().put(address, "stale.example");
        rowOf(local("stale.example:" + port));

        setConnected(false);
        // While disconnected, the cached name stays for at least a second of timer ticks.
        run(1000);
        rowOf(local("stale.example:" + port));

        // Regaining the connection makes the activity resolve the address again, so the real name
        // replaces the stale one.
        setConnected(true);
        rowOf(local("localhost:" + port));
    }

    @Test
    public void pauseStopsTheTimerAndDestroyEndsTheWorkers() throws Exception {
        MainActivity activity = launch();
        // The shortest interval means that a paused timer is the only reason a new socket could
        // fail to appear.
        chooseRefreshInterval(activity, 0);
        // Counted while the workers are running, so the drop to zero below shows that destroy
        // ended them.
        assertTrue(workerThreadCount() >= 3);

        controller.pause();
        int newPort = tcp4Listener();
        run(4000);
        assertNull(find(local("localhost:" + newPort)));

        controller.stop().destroy();
        waitFor(new Condition() {
            public boolean holds() {
                return workerThreadCount() == 0;
            }
        });
    }

    @Test
    public void settingsScreenChoicesReachTheMainScreen() throws Exception {
        int port = mappedListener();
        MainActivity activity = launch();
        rowOf(local("localhost:" + port));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Robolectric only records the started intent, so the test builds SettingsActivity from it
        // and pauses the main screen first, as a real switch to another activity would.
        Intent started = shadowOf(activity).getNextStartedActivity();
        controller.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        ListView list = settings.get().getListView();
        // Row 0 of the settings list shows the address format title; rowText reads its single text
        // view.
        assertEquals(activity.getString(R.string.address_display_format), AppLauncher.rowText(list.getAdapter().getView(0, null, list)));
        shadowOf(list).performItemClick(0);
        // Address format item 2 is the dotted IPv4 form; refresh interval item 0 is the shortest
        // interval.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(list).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settings.pause().stop().destroy();
        // Resuming must pick up both saved choices: dotted addresses, and a new port listed within
        // 6 seconds.
        controller.resume();

        rowOf(local("127.0.0.1:" + port));
        int newPort = tcp4Listener();
        long opened = System.currentTimeMillis();
        rowOf(local("127.0.0.1:" + newPort));
        assertTrue(System.currentTimeMillis() - opened < 6000);
    }

    /***************************************************************************
     * Helpers
     ***************************************************************************/
    private interface Condition {
        boolean holds();
    }

    private static final class InetAddressBytes {
        static final byte[] MAPPED_LOOPBACK = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, 127, 0, 0, 1};
    }

    private MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Confirms that the manifest's launcher is MainActivity; setup then creates, starts and
        // resumes it.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Kept in a field so that tearDown, listView and the tests can reach the current instance.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Lets real time pass while the main looper runs what the timer and workers post. */
    private static void run(long millis) throws InterruptedException {
        // Sleeps real time so worker threads can run, then advances the main looper by the same 50
        // ms so posted tasks and timer ticks run; run(4000) takes 80 steps.
        for (long elapsed = 0; elapsed < millis; elapsed += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        // The condition is checked before any waiting, so one that already holds returns at once.
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(50);
        }
    }

    private ListView listView() {
        return (ListView) controller.get().findViewById(R.id.mainListView);
    }

    private List<String> rows() {
        ListView listView = listView();
        List<String> rows = new ArrayList<String>();
        // Builds every adapter position with a fresh view, so rows that the ListView has not laid
        // out are included too.
        for (int position = 0; position < listView.getAdapter().getCount(); position++) {
            rows.add(AppLauncher.rowText(listView.getAdapter().getView(position, null, listView)));
        }
        return rows;
    }

    /** The first row that the pattern matches whole, or null. */
    private String find(String regex) {
        for (String row : rows()) {
            // String.matches needs the whole row to match, which is why the patterns from local
            // start with ".*".
            if (row.matches(regex)) {
                return row;
            }
        }
        return null;
    }

    /** Waits until a row matches the pattern. */
    private void rowOf(final String regex) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return find(regex) != null;
            }
        });
    }

    /** A row whose local address is this. */
    private static String local(String address) {
        // Pattern.quote makes dots, brackets and colons literal; the optional tail allows a remote
        // address, so "localhost:5555" matches a listener row or a connection from that port, but
        // never "localhost:55550".
        return ".*  UID \\d+  " + Pattern.quote(address) + "(  .*)?";
    }

    private void tapRow() {
        ListView listView = listView();
        // Clicks the first laid-out child at position 0; format taps change every row, so the row
        // chosen does not matter.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
    }

    private static void chooseRefreshInterval(MainActivity activity, int index) {
        shadowOf(activity).clickMenuItem(R.id.action_refresh_interval);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refresh interval dialog must offer six choices, so indexes 0 to 5 are valid.
        assertEquals(6, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(index);
    }

    private static SharedPreferences preferences() {
        // The same default preferences that both activities read and write.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Object field(MainActivity activity, String name) throws Exception {
        // Reads a private MainActivity field by name; renaming the field makes this throw
        // NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static HostNameResolutionManager hostNames(MainActivity activity) throws Exception {
        return (HostNameResolutionManager) field(activity, "hostNameResolutionManager");
    }

    private static void setConnected(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a Wi-Fi network that is either connected or
        // disconnected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private static int workerThreadCount() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Counts frames of the call method in a class named ...worker.BackgroundWorker,
                // across the stacks of all live threads.
                if (frame.getClassName().endsWith(".worker.BackgroundWorker") && frame.getMethodName().equals("call")) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void installApp(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        // Registers the package so that the given uid maps to an app with that label.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private int tcp4Listener() throws IOException {
        // Binding a server channel to port 0 lets the kernel choose a free port and starts
        // listening on it.
        return bind(ServerSocketChannel.open(StandardProtocolFamily.INET), "127.0.0.1");
    }

    /** A dual-stack listener on 127.0.0.1: the kernel lists it as the IPv4-mapped ::ffff:127.0.0.1. */
    private int mappedListener() throws IOException {
        // Backlog 1; the socket is added to the list so tearDown closes it.
        ServerSocket mapped = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        sockets.add(mapped);
        return mapped.getLocalPort();
    }

    private int connect(int port) throws IOException {
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.INET);
        sockets.add(channel);
        // A blocking connect, so the ESTABLISHED socket exists before this returns; the returned
        // value is the client's ephemeral port.
        channel.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        return ((InetSocketAddress) channel.getLocalAddress()).getPort();
    }

    private int bind(java.nio.channels.NetworkChannel channel, String address) throws IOException {
        sockets.add(channel);
        // Works for both datagram and server channels; port 0 lets the kernel choose, and the
        // chosen port is read back.
        channel.bind(new InetSocketAddress(InetAddress.getByName(address), 0));
        return ((InetSocketAddress) channel.getLocalAddress()).getPort();
    }

    /** A listener of another user's, so that its row has a uid that an app can have. */
    private int nobodyListener() throws IOException {
        // setpriv runs perl with uid and gid 65534 and no supplementary groups; "$|=1" flushes the
        // printed port at once, and the 120-second sleep keeps the socket open until tearDown
        // destroys the process.
        nobodyProcess = new ProcessBuilder("setpriv", "--reuid=" + NOBODY_UID, "--regid=" + NOBODY_UID, "--clear-groups",
                "perl", "-MIO::Socket::INET", "-e",
                "$|=1; $s=IO::Socket::INET->new(Listen=>1,LocalAddr=>'127.0.0.1:0') or die; print $s->sockport, qq(\\n); sleep 120")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until perl prints the port; if perl dies, readLine returns null and parseInt
        // throws, failing the test.
        return Integer.parseInt(new BufferedReader(new InputStreamReader(nobodyProcess.getInputStream())).readLine());
    }
}
