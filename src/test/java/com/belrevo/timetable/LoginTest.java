/*
 * Robolectric tests of the login screen, the alarm-driven download and the manual refresh, each
 * starting from startSchool in setUp. logIn fills the form, taps sign in and runs the queued
 * downloads; the tests then read the shared preferences, Save, the stored TimeTable, toasts and
 * the started activities. Together they pin down when a download runs, what a right or wrong
 * password leaves behind, and which screens come up afterwards.
 */
package com.belrevo.timetable;

import static com.belrevo.timetable.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        startSchool();
        settings = PreferenceManager.getDefaultSharedPreferences(app());
    }

    private LoginActivity logIn(String name, String password) {
        // Each call builds a new LoginActivity, so no state of an earlier attempt carries over.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginName)).setText(name);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        // runDownloads carries out the downloads the click set up, so the listener has reported
        // before logIn returns.
        runDownloads();
        return login;
    }

    @Test
    public void emptyFieldIsRequiredAndNothingIsSent() {
        LoginActivity login = logIn("schueler", "");
        assertEquals(app().getString(R.string.error_field_required),
                ((EditText) login.findViewById(R.id.loginPassword)).getError().toString());
        assertNull(((EditText) login.findViewById(R.id.loginName)).getError());
        // Nothing was started because attemptLogin returned before storing any credentials.
        assertNull(shadowOf(app()).getNextStartedService());

        shadowOf(login).clickMenuItem(R.id.login_close);
        assertTrue(login.isFinishing());
    }

    @Test
    public void rightLoginStoresTheDataAndOpensTheApp() throws Exception {
        LoginActivity login = logIn("schueler", "geheim");
        // Four stored weeks and next year's holiday calendar show that both the timetable and the
        // holidays were downloaded.
        assertEquals(4, new TimeTable(app()).getTimeWeeks().size());
        assertTrue(new Save(app()).getHolidays(DateTime.now().getYear() + 1).contains("BEGIN:VCALENDAR"));
        assertFalse(settings.getBoolean("firstRun", true));
        assertEquals("schueler", new Save(app()).getUser());
        assertTrue(login.isFinishing());
        // wrongPassword stayed false, so the listener restarted through LaunchActivity and
        // finished the login.
        assertEquals(Arrays.asList(".LaunchActivity"), names(startedActivities()));
    }

    @Test
    public void wrongPasswordShowsTheFormAgain() {
        LoginActivity login = logIn("schueler", "falsch");
        assertTrue(settings.getBoolean("wrongPassword", false));
        assertEquals(app().getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertFalse(login.isFinishing());
        // onFinish found wrongPassword set, so nothing was started and onFail brought the form
        // back.
        assertTrue(startedActivities().isEmpty());
    }

    @Test
    public void alarmDownloadsOnlyWhenDue() throws Exception {
        sync("schueler", "geheim");
        // With a frequency of 60 and the last sync 30 minutes ago, AlarmReceiver gets 30, which is
        // below 60, and returns without a download.
        settings.edit().putString("sync_frequency", "60").putLong("sync_last", DateTime.now().minusMinutes(30).getMillis()).commit();
        app().sendBroadcast(new Intent("com.example.timetable.alarm"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, runDownloads());

        // 61 minutes is not below 60, so the alarm stamps sync_last with now and one download
        // runs.
        settings.edit().putLong("sync_last", DateTime.now().minusMinutes(61).getMillis()).commit();
        app().sendBroadcast(new Intent("com.example.timetable.alarm"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getLong("sync_last", 0) > DateTime.now().minusMinutes(1).getMillis());
        assertEquals(1, runDownloads());

        // Frequency -1 means never, so even sync_last 0 starts nothing.
        settings.edit().putString("sync_frequency", "-1").putLong("sync_last", 0).commit();
        app().sendBroadcast(new Intent("com.example.timetable.alarm"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, runDownloads());
    }

    @Test
    public void refreshInTheOpenDayViewDownloadsAndRestartsIt() throws Exception {
        sync("schueler", "geheim");
        settings.edit().putBoolean("fast_refresh", true).commit();
        DayActivity.currentWeek = currentWeek();
        DayActivity day = Robolectric.buildActivity(DayActivity.class).setup().get();
        shadowOf(day).clickMenuItem(R.id.action_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        // One download ran and the open day view was replaced by a restart through LaunchActivity.
        assertEquals(1, runDownloads());
        assertEquals(Arrays.asList(".LaunchActivity"), names(startedActivities()));
    }

    @Test
    public void alarmDownloadWithAWrongPasswordBringsUpTheLogin() throws Exception {
        sync("schueler", "geheim");
        // The stored password no longer matches, so the server refuses it; sync_last 0 makes the
        // download due at once, since 0 lies far more than any positive sync_frequency in minutes
        // back.
        new Save(app()).setPassword("alt");
        settings.edit().putLong("sync_last", 0).commit();
        DayActivity.currentWeek = currentWeek();
        // An open DayActivity makes restartVisible start LaunchActivity after the refused
        // download.
        Robolectric.buildActivity(DayActivity.class).setup();
        app().sendBroadcast(new Intent("com.example.timetable.alarm"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runDownloads());
        assertTrue(settings.getBoolean("wrongPassword", false));

        // Opening that restart intent routes through LaunchActivity, which with wrongPassword set
        // brings the login over the day view.
        open(startedActivities().get(0));
        assertEquals(Arrays.asList(".DayActivity", ".LoginActivity"), names(startedActivities()));
    }
}
