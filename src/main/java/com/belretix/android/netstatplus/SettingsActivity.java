/*
 * Lists the app's two settings by their titles. Tapping one opens that setting's own single-choice
 * dialog; a choice is saved to the default preferences at once, as MainActivity saves it, and
 * MainActivity loads both again when it resumes.
 */
package com.belretix.android.netstatplus;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belretix.android.netstatplus.io.IOUtils;

public class SettingsActivity extends ListActivity {
    /** List positions of the settings. */
    private static final int POSITION_ADDRESS_DISPLAY_FORMAT = 0;
    private static final int POSITION_REFRESH_INTERVAL = 1;

    /**
     * Created and loaded in onCreate and closed in onDestroy; every change made in its dialog is
     * written straight back to the preferences.
     */
    private AddressDisplayFormatSetting addressDisplayFormatSetting;
    private RefreshIntervalSettings refreshIntervalSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Final so the two anonymous listeners can capture it; both settings load from and save to
        // this same preferences object.
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        addressDisplayFormatSetting = new AddressDisplayFormatSetting(new AddressDisplayFormatSetting.OnChangeListener() {
            @Override
            public void onChange() {
                // Reached through SettingsActivity.this because the field is assigned only after
                // this listener object exists, so each change saves the setting's current value at
                // once.
                SettingsActivity.this.addressDisplayFormatSetting.save(sharedPrefs);
            }
        });
        // Loading after construction means the dialog starts from the stored choice.
        addressDisplayFormatSetting.load(sharedPrefs);

        refreshIntervalSettings = new RefreshIntervalSettings(new RefreshIntervalSettings.OnChangeListener() {
            @Override
            public void onChange() {
                SettingsActivity.this.refreshIntervalSettings.save(sharedPrefs);
            }
        });
        refreshIntervalSettings.load(sharedPrefs);

        // Sized for exactly two rows, each filled at its position constant so that a row's title
        // and its click handling agree.
        String[] titles = new String[2];
        titles[POSITION_ADDRESS_DISPLAY_FORMAT] = this.getString(R.string.address_display_format);
        titles[POSITION_REFRESH_INTERVAL] = this.getString(R.string.refresh_interval);
        this.setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Any other position does nothing.
        if (position == POSITION_ADDRESS_DISPLAY_FORMAT) {
            this.addressDisplayFormatSetting.showDialog(this);
        } else if (position == POSITION_REFRESH_INTERVAL) {
            this.refreshIntervalSettings.showDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Both settings are Closeable; a null field or an IOException on close is ignored, so the
        // activity still reaches super.onDestroy.
        IOUtils.closeQuietly(this.addressDisplayFormatSetting);
        IOUtils.closeQuietly(this.refreshIntervalSettings);
        super.onDestroy();
    }
}
