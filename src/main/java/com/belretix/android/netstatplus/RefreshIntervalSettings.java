/*
 * Holds the chosen refresh interval as an index into a fixed table of millisecond values. It
 * stores that index in SharedPreferences and lets the user pick a new one from a single-choice
 * dialog. A change made in the dialog updates the index and calls the listener, but nothing is
 * written until save is called. close drops the listener, so later changes notify no one.
 */
package com.belretix.android.netstatplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

final class RefreshIntervalSettings implements Closeable {
    
    public interface OnChangeListener {
        void onChange();
    }
    
    
    /**
     * The last entry is Long.MAX_VALUE rather than a number of seconds converted to milliseconds.
     */
    private static final long[] REFRESH_INTERVAL_IN_MILLIS_ARRAY = {
        TimeUnit.SECONDS.toMillis(3L),  // 0
        TimeUnit.SECONDS.toMillis(5L),  // 1
        TimeUnit.SECONDS.toMillis(10L), // 2
        TimeUnit.SECONDS.toMillis(30L), // 3
        TimeUnit.SECONDS.toMillis(60L), // 4
        Long.MAX_VALUE,                 // 5
    };
    /**
     * Index 2 maps to 10 seconds, that is, 10000 ms.
     */
    private static final int DEFAULT_REFRESH_INTERVAL_INDEX = 2;
    
    private interface SharedPreferencesKey {
        
        public static final String REFRESH_INTERVAL_INDEX = "refreshIntervalIndex";
    }
    
    
    private OnChangeListener onChangeListener;
    
    private int refreshIntervalIndex = DEFAULT_REFRESH_INTERVAL_INDEX;
    
    
    public RefreshIntervalSettings(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }
    
    
    @Override
    public void close() throws IOException {
        onChangeListener = null;
    }
    
    
    public void load(SharedPreferences sharedPrefs) {
        refreshIntervalIndex = sharedPrefs.getInt(SharedPreferencesKey.REFRESH_INTERVAL_INDEX, DEFAULT_REFRESH_INTERVAL_INDEX);
        // A stored index outside the table's bounds falls back to the default, so
        // getRefreshIntervalInMillis never indexes past the table.
        if (refreshIntervalIndex < 0 || refreshIntervalIndex >= REFRESH_INTERVAL_IN_MILLIS_ARRAY.length) {
            refreshIntervalIndex = DEFAULT_REFRESH_INTERVAL_INDEX;
        }
    }
    
    
    public void save(SharedPreferences sharedPrefs) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(SharedPreferencesKey.REFRESH_INTERVAL_INDEX, refreshIntervalIndex);
        // commit writes the preference synchronously on the calling thread.
        editor.commit();
    }
    
    
    public long getRefreshIntervalInMillis() {
        return REFRESH_INTERVAL_IN_MILLIS_ARRAY[refreshIntervalIndex];
    }
    
    
    public void showDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.refresh_interval);
        // The dialog's choice index, which, is used directly as the table index, and the current
        // index marks the preselected item.
        builder.setSingleChoiceItems(R.array.refresh_interval_items, refreshIntervalIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any click closes the dialog. Picking the entry that is already selected changes
                // nothing and fires no callback.
                dialog.dismiss();
                if (which < 0 || which >= REFRESH_INTERVAL_IN_MILLIS_ARRAY.length) {
                    return;
                }
                if (refreshIntervalIndex != which) {
                    refreshIntervalIndex = which;
                    if (onChangeListener != null) {
                        onChangeListener.onChange();
                    }
                }
            }
        });
        builder.show();
    }
    
}
