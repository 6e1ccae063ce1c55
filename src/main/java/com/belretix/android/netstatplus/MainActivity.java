/*
 * Main screen that lists network connection entries, with app icons and host names loaded in the
 * background. Background results never touch the list directly: a fetched list goes into
 * latestNetStatEntriesRef and completed lookups set delayNotifyCacheChangedFlag. A 500 ms timer
 * tick, running between onResume and onPause, drains these together with
 * delayUpdateVisibleListItemsFlag, which is set by scrolling, tab and format changes. Each tick
 * therefore makes at most one list reset, one visible-item update and one cache notification, and
 * it also detects reconnection and triggers periodic refreshes.
 */
package com.belretix.android.netstatplus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belretix.android.netstatplus.io.IOUtils;
import com.belretix.android.netstatplus.net.IpAddressBytes;
import com.belretix.android.netstatplus.net.NetworkStatus;
import com.belretix.android.netstatplus.system.NetStatEntry;
import com.belretix.android.netstatplus.system.NetStatEntryComparator;
import com.belretix.android.netstatplus.util.CacheEntry;
import com.belretix.android.netstatplus.util.concurrent.SimpleTimer;
import com.belretix.android.netstatplus.widget.ListViewUtils;
import com.belretix.android.netstatplus.worker.AppIconCacheManager;
import com.belretix.android.netstatplus.worker.CompletionListener;
import com.belretix.android.netstatplus.worker.HostNameResolutionManager;
import com.belretix.android.netstatplus.worker.NetStatManager;
import com.belretix.android.netstatplus.worker.UserProcessCache;
import com.belretix.android.netstatplus.worker.UserProcessInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MainActivity extends ActionBarActivity {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Period of onTimer. It also bounds how late a list reset or redraw can be, and how coarse the
     * auto-refresh interval is.
     */
    private static final long TIMER_PERIOD_MILLIS = 500L;

    private NetStatManager netStatManager;
    private HostNameResolutionManager hostNameResolutionManager;
    private AppIconCacheManager appIconCacheManager;
    private UserProcessCache userProcessCache;
    private NetworkStatus networkStatus;
    /**
     * Connectivity seen at the previous tick, so a reconnect is detected only as a change from
     * disconnected to connected.
     */
    private boolean prevConnected;
    private RefreshIntervalSettings refreshIntervalSettings;
    /**
     * Time of the last auto refresh. Starting at 0 makes the first tick refresh at once, since the
     * current time already exceeds 0 plus any finite interval.
     */
    private long lastAutoRefreshTimeMillis = 0;

    private AddressDisplayFormatSetting addressDisplayFormatSetting;

    private SimpleTimer timer;

    private MainListAdapter mainListAdapter;
    private ListView mainListView;
    private MainActivityStateFilterTabGroup filterTabGroup;

    /**
     * Set by several UI events and cleared by getAndSet(false) in onTimer, so a burst of scroll
     * events still causes only one updateVisibleListItems per tick.
     */
    private final AtomicBoolean delayUpdateVisibleListItemsFlag = new AtomicBoolean(false);

    /**
     * Shared by both cache completion listeners. It is set when a lookup yields a value and
     * cleared by onTimer, which then calls notifyCacheChanged once however many lookups completed.
     */
    private final AtomicBoolean delayNotifyCacheChangedFlag = new AtomicBoolean(false);

    /**
     * Hand-off slot for the newest sorted entry list. A list not yet taken by onTimer is replaced
     * by a newer one, so only the latest is shown.
     */
    private final AtomicReference<List<NetStatEntry>> latestNetStatEntriesRef = new AtomicReference<List<NetStatEntry>>();

    private final CacheCompletionListener<String> hostNameCacheCompletionListener  = new CacheCompletionListener<String>(delayNotifyCacheChangedFlag);
    private final CacheCompletionListener<Drawable> appIconCacheCompletionListener = new CacheCompletionListener<Drawable>(delayNotifyCacheChangedFlag);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both settings load their stored values from the default preferences before the adapter
        // is configured.
        SharedPreferences sharedPrefs = this.getSharedPreferences();

        // Construct worker components.
        netStatManager = new NetStatManager(new CompletionListener<List<NetStatEntry>>() {
            @Override
            public void onComplete(List<NetStatEntry> netStatEntries) {
                // Results arrive through onCompleteNetStatEntries, which only publishes them for
                // onTimer to apply.
                MainActivity.this.onCompleteNetStatEntries(netStatEntries);
            }
        });
        hostNameResolutionManager = new HostNameResolutionManager();
        appIconCacheManager = new AppIconCacheManager(this.getPackageManager());
        userProcessCache = new UserProcessCache(this.getPackageManager());
        // onTimer is the only place where background results reach the list. The timer is started
        // in onResume and stopped in onPause.
        timer = new SimpleTimer(new Handler(), new Runnable() {
            @Override
            public void run() {
                MainActivity.this.onTimer();
            }
        });

        refreshIntervalSettings = new RefreshIntervalSettings(new RefreshIntervalSettings.OnChangeListener() {
            @Override
            public void onChange() {
                SharedPreferences sharedPrefs = MainActivity.this.getSharedPreferences();
                // Every change to the refresh interval is written to preferences at once.
                MainActivity.this.refreshIntervalSettings.save(sharedPrefs);
            }
        });
        refreshIntervalSettings.load(sharedPrefs);

        // The listener reads the setting through the field, which is assigned right after
        // construction. It runs only on later changes, so the field is set by then.
        addressDisplayFormatSetting = new AddressDisplayFormatSetting(new AddressDisplayFormatSetting.OnChangeListener() {
            @Override
            public void onChange() {
                SharedPreferences sharedPrefs = MainActivity.this.getSharedPreferences();
                MainActivity.this.addressDisplayFormatSetting.save(sharedPrefs);
                // The rows follow every change, including one made in the menu's dialog.
                MainActivity.this.mainListAdapter.setAddressDisplayType(MainActivity.this.addressDisplayFormatSetting.get());
                // Switching to HOST_NAME needs host name lookups for the rows on screen, so a
                // visible-item update is scheduled. The other formats need no lookups.
                if (MainActivity.this.addressDisplayFormatSetting.get() == AddressDisplayType.HOST_NAME) {
                    MainActivity.this.delayUpdateVisibleListItemsFlag.set(true);
                }
            }
        });
        addressDisplayFormatSetting.load(sharedPrefs);

        this.networkStatus = new NetworkStatus((ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE));
        // Seeds the reconnect check so the first tick does not treat the starting state as a
        // change.
        this.prevConnected = this.networkStatus.isConnected();

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.tool_bar);
        toolbar.setLogo(R.drawable.ic_launcher);
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        // Init MainListView
        MainListFilterType initialStateFilterType = MainListFilterType.ALL;
        mainListAdapter = new MainListAdapter(this, userProcessCache, appIconCacheManager.cache(), hostNameResolutionManager.cache());
        // The adapter gets the loaded format before the list is attached.
        mainListAdapter.setAddressDisplayType(addressDisplayFormatSetting.get());
        mainListAdapter.setFilter(initialStateFilterType);

        mainListView = (ListView) this.findViewById(R.id.mainListView);
        mainListView.setAdapter(mainListAdapter);

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AddressDisplayType addressDisplayType = MainActivity.this.addressDisplayFormatSetting.get();
                // Tapping any row cycles the format by id: 0 goes to 1, 1 goes to 2, and 2 goes to
                // 3, which matches no value and wraps to HOST_NAME.
                addressDisplayType = AddressDisplayType.of(addressDisplayType.id() + 1, AddressDisplayType.HOST_NAME);
                MainActivity.this.addressDisplayFormatSetting.set(addressDisplayType);
                // The adapter is given the value read back from the setting after set.
                MainActivity.this.mainListAdapter.setAddressDisplayType(MainActivity.this.addressDisplayFormatSetting.get());
            }
        });
        mainListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Each scroll callback only sets the flag. The lookups for newly visible rows wait
                // for the next tick.
                MainActivity.this.delayUpdateVisibleListItemsFlag.set(true);
            }
        });

        filterTabGroup = new MainActivityStateFilterTabGroup(this);
        // The initial tab is checked before the tab listener is attached, so this selection does
        // not call onFilterChanged.
        filterTabGroup.setCurrentTabByFilterType(initialStateFilterType);
        filterTabGroup.setOnTabChangedListener(new MainActivityStateFilterTabGroup.OnTabChangedListener() {
            @Override
            public void onFilterChanged(MainListFilterType filterType) {
                MainActivity.this.mainListAdapter.setFilter(filterType);
                // A new filter shows different rows, whose icons and host names may not be loaded
                // yet.
                MainActivity.this.delayUpdateVisibleListItemsFlag.set(true);
            }
        });

        // Requests the first entry list. The first timer tick requests again, because
        // lastAutoRefreshTimeMillis is still 0.
        this.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // SettingsActivity may have changed either setting, so both are loaded again and the
        // rows follow the format.
        SharedPreferences sharedPrefs = this.getSharedPreferences();
        this.refreshIntervalSettings.load(sharedPrefs);
        this.addressDisplayFormatSetting.load(sharedPrefs);
        this.mainListAdapter.setAddressDisplayType(this.addressDisplayFormatSetting.get());
        this.delayUpdateVisibleListItemsFlag.set(true);

        // Ticks start with no delay after resuming.
        this.timer.start(0, TIMER_PERIOD_MILLIS);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While paused no ticks run, pending lookups are cancelled and the icon cache is emptied;
        // host names stay cached.
        this.timer.stop();

        this.cancelAllCurrentCachingTasks();

        this.appIconCacheManager.cache().clear();
    }

    @Override
    protected void onDestroy() {
        // Workers are shut down before the objects are closed. The finally block makes
        // super.onDestroy run even if a step throws.
        try {
            this.appIconCacheManager.shutdownNow();
            this.hostNameResolutionManager.shutdownNow();
            this.netStatManager.shutdownNow();

            IOUtils.closeQuietly(this.filterTabGroup);
            IOUtils.closeQuietly(this.timer);
            IOUtils.closeQuietly(this.userProcessCache);
            IOUtils.closeQuietly(this.hostNameResolutionManager);
            IOUtils.closeQuietly(this.networkStatus);
            IOUtils.closeQuietly(this.addressDisplayFormatSetting);
            IOUtils.closeQuietly(this.refreshIntervalSettings);
            IOUtils.closeQuietly(this.appIconCacheManager);
            IOUtils.closeQuietly(this.netStatManager);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_force_refresh: {
                Toast toast = Toast.makeText(this.getApplicationContext(), R.string.toast_super_refreshing, Toast.LENGTH_SHORT);
                toast.show();
                // Unlike the timed refresh, this also empties both caches before fetching.
                this.forceRefresh();
                return true;
            }

            case R.id.action_address_display_format:
                // Changes made in the dialog come back through the setting's listener, which saves
                // them.
                this.addressDisplayFormatSetting.showDialog(this);
                return true;

            case R.id.action_refresh_interval:
                this.refreshIntervalSettings.showDialog(this);
                return true;

            case R.id.action_settings:
                this.startSettingsActivity();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        this.startActivity(intent);
    }

    /***************************************************************************
     * Event handling
     ***************************************************************************/
    private void onTimer() {
        // Ticks that arrive while the activity is finishing are ignored.
        if (this.isFinishing()) {
            return;
        }

        // if the network was reconnected, clear host name caches and update visible items.
        boolean connected = this.networkStatus.isConnected();
        if (this.prevConnected != connected) {
            this.prevConnected = connected;
            // Only a change to connected acts; losing the connection just records the new state.
            // On reconnect, pending host lookups are cancelled, the host name cache is emptied and
            // the visible rows are looked up again.
            if (connected) {
                Log.d(LOG_TAG, "Reconnected network.");
                this.hostNameResolutionManager.cancelAllTasks();
                this.hostNameResolutionManager.cache().clear();
                this.updateVisibleListItems();
            }
        }

        // refresh at constant intervals
        long autoRefreshIntervalMillis = this.refreshIntervalSettings.getRefreshIntervalInMillis();
        // Long.MAX_VALUE means auto refresh is off. Checking it first also avoids the overflow of
        // lastAutoRefreshTimeMillis + Long.MAX_VALUE. Example: with a 5000 ms interval and the
        // last refresh at T, the first tick at or after T + 5000 refreshes, so refreshes come
        // every 5000 to 5500 ms.
        if (autoRefreshIntervalMillis != Long.MAX_VALUE) {
            if (System.currentTimeMillis() >= this.lastAutoRefreshTimeMillis + autoRefreshIntervalMillis) {
                try {
                    this.refresh();
                } finally {
                    // The time is recorded in finally, so a failing refresh is not retried on
                    // every tick.
                    this.lastAutoRefreshTimeMillis = System.currentTimeMillis();
                }
            }
        }

        // Set new list data to MainListAdapter.
        List<NetStatEntry> netStatEntries = this.latestNetStatEntriesRef.getAndSet(null);
        if (netStatEntries != null) {
            // Lookups queued for the old rows are cancelled before the rows are replaced. The new
            // rows are looked up through the flag set below.
            this.cancelAllCurrentCachingTasks();

            this.mainListAdapter.resetItems(netStatEntries);
            this.delayUpdateVisibleListItemsFlag.set(true);
        }

        // Checked after the list reset, so new rows are covered in the same tick.
        if (this.delayUpdateVisibleListItemsFlag.getAndSet(false)) {
            this.updateVisibleListItems();
        }

        // One redraw covers every lookup that completed since the last tick.
        if (this.delayNotifyCacheChangedFlag.getAndSet(false)) {
            Log.d(LOG_TAG, "delayNotifyCacheChangedFlag == true");
            this.mainListAdapter.notifyCacheChanged();
        }
    }

    private void refresh() {
        Log.d(LOG_TAG, "refresh");

        if (this.isFinishing()) {
            return;
        }

        // The field is read once into a local before the null check. The result comes back through
        // onCompleteNetStatEntries.
        NetStatManager netStatManager = this.netStatManager;
        if (netStatManager != null) {
            netStatManager.request();
        }
    }

    private void forceRefresh() {
        if (this.isFinishing()) {
            return;
        }

        // Pending lookups are cancelled and both caches emptied. The new list then sets the flag
        // that starts fresh lookups for the visible rows.
        this.cancelAllCurrentCachingTasks();
        this.appIconCacheManager.cache().clear();
        this.hostNameResolutionManager.cache().clear();
        this.refresh();
    }

    private void updateVisibleListItems() {
        Log.d(LOG_TAG, "updateVisibleListItems");
        // Cancelling first keeps pending lookups limited to rows visible now, so rows scrolled
        // away lose their requests.
        this.cancelAllCurrentCachingTasks();

        ListViewUtils.PositionRange positionRange = ListViewUtils.getVisiblePositionRange(mainListView);
        // A null range means there is nothing to request.
        if (positionRange == null) {
            return;
        }

        // The end position is exclusive. Example: a first position of 3 and an end of 8 cover
        // positions 3 to 7.
        for (int position = positionRange.getFirstPosition(); position < positionRange.getEndPosition(); ++position) {
            MainListItem item = this.mainListAdapter.getItem(position);

            // Post async request that loads process' icon cache.
            UserProcessInfo userProcessInfo = this.userProcessCache.get(item.getUid());
            // A uid with no known process gets no icon request.
            if (userProcessInfo != null) {
                String iconPackageName = userProcessInfo.getIconPackageName();
                this.postAppIconCacheRequestIfNotCached(iconPackageName);
            }

            // Post async request that loads ip address's host name cache.
            if (this.addressDisplayFormatSetting.get() == AddressDisplayType.HOST_NAME) {
                if (item.getLocalIp() != null) {
                    this.postHostNameCacheRequestIfNotCached(item.getLocalIp().getAddress());
                }
                if (item.getRemoteIp() != null) {
                    this.postHostNameCacheRequestIfNotCached(item.getRemoteIp().getAddress());
                }
            }
        }
    }

    private void postAppIconCacheRequestIfNotCached(String packageName) {
        if (packageName == null) {
            return;
        }

        CacheEntry<Drawable> cacheEntry = this.appIconCacheManager.cache().get(packageName);
        // A lookup is posted only when there is no cache entry, so an existing entry blocks new
        // requests until the cache is cleared.
        if (cacheEntry == null) {
            this.appIconCacheManager.asyncGet(packageName, this.appIconCacheCompletionListener);
        }
    }

    private void postHostNameCacheRequestIfNotCached(IpAddressBytes addrBytes) {
        if (addrBytes == null) {
            return;
        }

        CacheEntry<String> cacheEntry = this.hostNameResolutionManager.cache().get(addrBytes);
        // The same rule as for icons, keyed by address bytes.
        if (cacheEntry == null) {
            this.hostNameResolutionManager.asyncGet(addrBytes, this.hostNameCacheCompletionListener);
        }
    }

    /**
     * Runs from NetStatManager's completion listener. It only prepares and publishes the list and
     * leaves adapter updates to onTimer.
     */
    private void onCompleteNetStatEntries(List<NetStatEntry> netStatEntries) {
        Log.d(LOG_TAG, "onCompleteNetStatEntries");

        // Update running application cache as soon as get network status.
        UserProcessCache userProcessCache = this.userProcessCache;
        if (userProcessCache != null) {
            // Refreshed with each new list, so uid lookups in updateVisibleListItems find the
            // processes running now.
            userProcessCache.updateRunningAppInfo();
        }

        this.cancelAllCurrentCachingTasks();

        // Sorted before publishing, so onTimer always receives an ordered list.
        Collections.sort(netStatEntries, NetStatEntryComparator.getInstance());
        this.latestNetStatEntriesRef.set(netStatEntries);
    }

    private void cancelAllCurrentCachingTasks() {
        this.appIconCacheManager.cancelAllTasks();
        this.hostNameResolutionManager.cancelAllTasks();
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Turns lookup results into the shared redraw flag. A null result sets nothing, so lookups
     * that bring no value cause no redraw.
     */
    private static final class CacheCompletionListener<T> implements CompletionListener<T> {
        private final AtomicBoolean completionFlag;

        public CacheCompletionListener(AtomicBoolean completionFlag) {
            this.completionFlag = completionFlag;
        }

        @Override
        public void onComplete(T value) {
            if (value != null) {
                this.completionFlag.set(true);
            }
        }
    }
}
