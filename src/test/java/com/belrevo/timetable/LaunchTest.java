/*
 * Robolectric tests of LaunchActivity's routing: each launch builds it with an intent action, runs
 * it through setup, and compares the started activities by class name through TestSupport. The
 * cases cover a fresh install, the week preference, the news action, a set wrongPassword flag, and
 * a stored timetable whose version code blocks the app until one that passes is stored. They also
 * check the repeating alarm that drives AlarmReceiver and the store link of the version failure
 * screen.
 */
package com.belrevo.timetable;

import static com.belrevo.timetable.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private LaunchActivity launch(String action) {
        // setup runs create, start and resume, so all routing in those steps has happened when the
        // activity is returned.
        return Robolectric.buildActivity(LaunchActivity.class, new Intent(action)).setup().get();
    }

    private void loggedIn(boolean viewWeek) {
        // commit writes synchronously, so the next launch reads the new values.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("firstRun", false)
                .putBoolean("view_week", viewWeek).commit();
    }

    @Test
    public void freshInstallOpensTheDayViewWithTheLoginOnTopAndSetsTheAlarmOnce() {
        LaunchActivity activity = launch(Intent.ACTION_MAIN);
        // With no firstRun stored the launch counts as a fresh install: it starts the day view,
        // then the login over it, and finishes itself.
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(".DayActivity", ".LoginActivity"), names(startedActivities()));

        // A second launch must not add a second alarm; the one alarm repeats every 60000 ms, one
        // minute, and carries the action AlarmReceiver handles.
        launch(Intent.ACTION_MAIN);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(60000L, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
        assertEquals("com.example.timetable.alarm",
                shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent().getAction());

        RoboMenu menu = new RoboMenu(app());
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    @Test
    public void routesByPreferenceAction() {
        loggedIn(true);
        launch(Intent.ACTION_MAIN);
        assertEquals(Arrays.asList(".WeekActivity"), names(startedActivities()));

        loggedIn(false);
        // The news action starts the day view first and the news after it.
        launch("news");
        assertEquals(Arrays.asList(".DayActivity", ".NewsActivity"), names(startedActivities()));

        // With wrongPassword set, the launch starts the day view and the login over it, as on a
        // fresh install.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("wrongPassword", true).commit();
        launch(Intent.ACTION_MAIN);
        assertEquals(Arrays.asList(".DayActivity", ".LoginActivity"), names(startedActivities()));
    }

    @Test
    public void newerTimetableVersionStartsOnlyTheVersionFailScreen() throws Exception {
        loggedIn(false);
        launch(Intent.ACTION_MAIN);
        // The result is dropped; the call only clears the activities of the first launch so the
        // next assertion sees the second one alone.
        startedActivities();
        // A version code of 2 makes the launch finish after starting only the failure screen, with
        // no alarm set.
        storeTimetable("<plan><version code=\"2\"/></plan>");
        assertTrue(launch(Intent.ACTION_MAIN).isFinishing());
        assertEquals(Arrays.asList(".VersionFailActivity"), names(startedActivities()));
        assertTrue(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

        VersionFailActivity fail = Robolectric.buildActivity(VersionFailActivity.class).setup().get();
        assertEquals(app().getString(R.string.version_error), fail.getTitle());
        assertEquals(app().getString(R.string.version_fail), ((TextView) fail.findViewById(R.id.textView)).getText().toString());
        fail.findViewById(R.id.button).performClick();
        Intent store = shadowOf(fail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The button opens a view intent for the store page of the com.example.timetable package.
        assertTrue(store.getData().toString().endsWith("details?id=com.example.timetable"));

        // With code 1 the normal launch returns and the alarm is set again, once.
        storeTimetable("<plan><version code=\"1\"/></plan>");
        launch(Intent.ACTION_MAIN);
        assertEquals(Arrays.asList(".DayActivity"), names(startedActivities()));
        assertEquals(1, shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }
}
