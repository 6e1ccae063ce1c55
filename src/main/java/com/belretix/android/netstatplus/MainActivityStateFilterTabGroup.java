/*
 * Wraps the main_tabs RadioGroup as filter tabs, maps between its button ids and
 * MainListFilterType in both directions, and reports user tab changes to a single listener. The
 * RadioGroup is only listened to once setOnTabChangedListener is called. close detaches this
 * object and drops both references.
 */
package com.belretix.android.netstatplus;

import android.app.Activity;
import android.widget.RadioGroup;

import java.io.Closeable;

public class MainActivityStateFilterTabGroup implements Closeable, RadioGroup.OnCheckedChangeListener {
    public static interface OnTabChangedListener {
        public void onFilterChanged(MainListFilterType filterType);
    }

    private RadioGroup tabs;
    private OnTabChangedListener listener;

    public MainActivityStateFilterTabGroup(Activity activity) {
        this.tabs = (RadioGroup)activity.findViewById(R.id.main_tabs);
        // Fails at construction if the layout has no main_tabs group, rather than on first use.
        if (this.tabs == null) {
            throw new IllegalStateException("RadioGroup:R.id.main_tabs is not found.");
        }
    }

    @Override
    public void close() {
        this.listener = null;
        this.tabs.setOnCheckedChangeListener(null);
        this.tabs = null;
    }

    public void setCurrentTabByFilterType(MainListFilterType filterType) {
        int id = getViewIdByFilterType(filterType);
        this.tabs.check(id);
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        this.listener = listener;
        // This object is attached to the RadioGroup only here, so tabs checked earlier through
        // setCurrentTabByFilterType are not reported.
        this.tabs.setOnCheckedChangeListener(this);
    }

    private static MainListFilterType getFilterTypeFromViewId(int viewId) {
        MainListFilterType type;
        // Any id other than the established and listen buttons maps to ALL. That includes the all
        // button and the -1 a RadioGroup reports when its check is cleared.
        switch (viewId) {
            case R.id.main_tab_button_established:
                type = MainListFilterType.ESTABLISHED;
                break;
            case R.id.main_tab_button_listen:
                type = MainListFilterType.LISTEN;
                break;
            default:
                type = MainListFilterType.ALL;
                break;
        }
        return type;
    }

    private static int getViewIdByFilterType(MainListFilterType filterType) {
        int id;
        // Any filter other than ESTABLISHED and LISTEN, including null, selects the all button.
        if (filterType == MainListFilterType.ESTABLISHED) {
            id = R.id.main_tab_button_established;
        } else if (filterType == MainListFilterType.LISTEN) {
            id = R.id.main_tab_button_listen;
        } else {
            id = R.id.main_tab_button_all;
        }
        return id;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Changes that arrive while no listener is set are ignored.
        if (this.listener != null) {
            MainListFilterType filterType = getFilterTypeFromViewId(checkedId);
            this.listener.onFilterChanged(filterType);
        }
    }
}
