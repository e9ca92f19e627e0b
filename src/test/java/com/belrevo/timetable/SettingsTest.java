/*
 * Drives the settings screen under Robolectric and checks what each setting changes elsewhere in
 * the app. tap builds a fresh SettingsActivity, clicks the list row whose preference key matches
 * and drains the main looper. Each test then reads shared preferences or starts another component
 * to see the effect. Preferences and stored files persist within a test, so a setting is tapped
 * before the activity, widget or alarm that reads it is started.
 */
package com.belrevo.timetable;

import static com.belrevo.timetable.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The widget shadow from WidgetTest is registered here because widgetMenuSettingShowsTheMenu adds
 * a widget through AppWidgetManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetManager.class)
public class SettingsTest {

    /** Taps the setting with that key on the settings screen. */
    static SettingsActivity tap(String key) {
        // Each call builds a new activity, so the returned instance is the one whose row was
        // clicked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // Every row whose key matches is clicked, and each item is cast to Preference. If no key
        // matches, nothing is clicked and the activity is still returned, so a wrong key shows up
        // only in a later assertion.
        for (int i = 0; i < adapter.getCount(); i++)
            if (key.equals(((Preference) adapter.getItem(i)).getKey()))
                list.performItemClick(adapter.getView(i, null, list), i, i);
        // Idling runs whatever the click posted, such as a dialog or a preference write, before
        // the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void weekViewSettingChangesTheStartView() {
        // firstRun is set to false before launching, so the single started activity asserted below
        // is the one picked by the view setting.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("firstRun", false).commit();
        tap("view_week");
        Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // names gives short class names, which keep the leading dot of the package-relative name.
        assertEquals(Arrays.asList(".WeekActivity"), names(startedActivities()));
    }

    @Test
    public void widgetMenuSettingShowsTheMenu() throws Exception {
        sync("schueler", "geheim");
        tap("show_widget_menu");
        // The value read back is the one the tap stored. addWidget writes it again, so the menu is
        // visible only if the tap turned it on.
        View widget = WidgetTest.addWidget(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("show_widget_menu", false));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_menu).getVisibility());
    }

    @Test
    public void syncNeverStopsTheAlarmsDownloads() {
        tap("sync_frequency");
        // Item 6, counting from zero, is the choice the next assertion expects to be stored as
        // "-1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-1", PreferenceManager.getDefaultSharedPreferences(app()).getString("sync_frequency", null));
        // runDownloads counts the DownloadService starts queued since the last run, so 0 means the
        // alarm started no download.
        app().sendBroadcast(new Intent("com.example.timetable.alarm"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, runDownloads());
    }

    @Test
    public void clearSelectionEmptiesTheSubjectChoiceAndCloseCloses() {
        SubjectSelection selection = new SubjectSelection("selection.xml", app());
        selection.addSelected("40");
        selection.addDeleted("11");
        // save writes selection.xml; the new instance built after the tap reads that file, so the
        // assertions check what was persisted.
        selection.save();
        SettingsActivity settings = tap("pref_clear_selection");
        selection = new SubjectSelection("selection.xml", app());
        assertFalse(selection.containsSelected("40"));
        assertFalse(selection.containsDeleted("11"));

        shadowOf(settings).clickMenuItem(R.id.settingss_close);
        assertTrue(settings.isFinishing());
    }
}
