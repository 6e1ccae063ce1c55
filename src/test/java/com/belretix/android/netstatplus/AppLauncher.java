/*
 * The start command (see README): does the host's part and no more. It launches the manifest's
 * launcher activity under Robolectric, lets its own timer run for a few seconds while the host's
 * clock follows real time, prints each row of the list as its row views show it, then pauses and
 * destroys the activity. Left out of the test run.
 */
package com.belretix.android.netstatplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final long RUN_MILLIS = Long.getLong("launch.millis", 5000L);

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();

        for (long elapsed = 0; elapsed < RUN_MILLIS; elapsed += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        ListView listView = (ListView) controller.get().findViewById(R.id.mainListView);
        ListAdapter adapter = listView.getAdapter();
        System.out.println("Rows: " + adapter.getCount());
        for (int position = 0; position < adapter.getCount(); position++) {
            System.out.println(rowText(adapter.getView(position, null, listView)));
        }

        controller.pause().stop().destroy();
    }

    /** The texts of a row's visible text views, in layout order. */
    static String rowText(View view) {
        StringBuilder text = new StringBuilder();
        appendTexts(view, text);
        return text.toString().trim();
    }

    private static void appendTexts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append("  ");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), text);
            }
        }
    }
}
