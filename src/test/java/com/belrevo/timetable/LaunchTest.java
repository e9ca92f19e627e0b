package com.belrevo.timetable;

import static com.belrevo.timetable.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private LaunchActivity launch(String action) {
        return Robolectric.buildActivity(LaunchActivity.class, new Intent(action)).setup().get();
    }

    @Test
    public void freshInstallOpensTheDayViewWithTheLoginOnTopAndSetsTheAlarmOnce() {
        LaunchActivity activity = launch(Intent.ACTION_MAIN);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(".DayActivity", ".LoginActivity"), names(startedActivities()));

        launch(Intent.ACTION_MAIN);
        AlarmManager alarms = (AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(60000L, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
    }
}
