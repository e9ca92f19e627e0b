/*
 * Checks the ringer mode the minute alarm leaves under the silent_mode settings. alarmAt fixes
 * Joda's clock, marks the sync as just done, sends the alarm broadcast, drains the main looper and
 * returns the mode read from AudioManager. setUp syncs timetable data first, and tearDown puts
 * Joda's clock back on system time so the fixed clock does not reach other tests.
 */
package com.belrevo.timetable;

import static com.belrevo.timetable.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SilentModeTest {

    private SharedPreferences settings;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        sync("schueler", "geheim");
        settings = PreferenceManager.getDefaultSharedPreferences(app());
        audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The minute alarm at that time of Wednesday 16 December 2026; the first lesson is 07:55 - 08:40. */
    private int alarmAt(int hour, int minute) {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 16, hour, minute).getMillis());
        // Stamping sync_last with the fixed time keeps the synced data no older than the clock,
        // whatever real time the test runs at.
        settings.edit().putLong("sync_last", DateTime.now().getMillis()).commit();
        app().sendBroadcast(new Intent("com.example.timetable.alarm"));
        shadowOf(Looper.getMainLooper()).idle();
        return audio.getRingerMode();
    }

    @Test
    public void mutesDuringLessonsAndRestoresAfter() {
        settings.edit().putBoolean("silent_mode", true).commit();
        // 08:00 lies inside the first lesson (07:55 - 08:40), so the phone is silenced; at 08:41
        // that lesson is over and the normal mode is back.
        assertEquals(AudioManager.RINGER_MODE_SILENT, alarmAt(8, 0));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, alarmAt(8, 41));

        settings.edit().putBoolean("silent_vibrate", true).commit();
        // With silent_vibrate on, an alarm at 08:50 is expected to give vibrate instead of silent.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, alarmAt(8, 50));

        // outside lessons a mode the pupil set stays
        alarmAt(17, 0);
        // The mode is changed by hand after the 17:00 alarm. The 17:01 alarm must leave it as it
        // is.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, alarmAt(17, 1));
    }

    @Test
    public void doesNothingWithSilentModeOff() {
        // silent_mode is never written here, so the alarm keeps the default normal ringer mode.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, alarmAt(8, 0));
    }
}
