/*
 * Builds one preference screen from four XML resources, added in this order, and wires the
 * pref_clear_selection entry to empty the stored subject choice; the close menu item finishes the
 * activity.
 */
package com.belrevo.timetable;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Shows the settings the app reads from the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        addPreferencesFromResource(R.xml.pref_data_sync);
        addPreferencesFromResource(R.xml.pref_notification);
        addPreferencesFromResource(R.xml.pref_silent_mode);

        // Empties the subject choice, so every alternative subject asks again.
        findPreference("pref_clear_selection").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // removeAll clears the choice loaded from selection.xml and save then writes it,
                // so both calls are needed, in this order.
                SubjectSelection subjectSelection = new SubjectSelection("selection.xml", getApplicationContext());
                subjectSelection.removeAll();
                subjectSelection.save();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settingss_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
