package com.belrevo.timetable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Helpers: the school stand-in, the services Android would run, and the activities started. */
class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void startSchool() throws Exception {
        school.SchoolServer.start(new File(System.getProperty("school.data")));
    }

    /** Runs each DownloadService that was started, as Android would, then the main looper. */
    static int runDownloads() {
        int runs = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(DownloadService.class.getName()))
                continue;
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create();
            service.get().onHandleIntent(intent);
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            runs++;
        }
        return runs;
    }

    /** Logs in the way LoginActivity does, and syncs from the school stand-in. */
    static void sync(String user, String password) throws Exception {
        startSchool();
        Save save = new Save(app());
        save.setUser(user);
        save.setPassword(password);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("wrongPassword", false)
                .putLong("sync_last", System.currentTimeMillis()).commit();
        app().startService(new Intent(app(), DownloadService.class));
        runDownloads();
    }

    static void storeTimetable(String xml) throws Exception {
        try (FileOutputStream out = app().openFileOutput("timeTableXml", 0)) {
            out.write(xml.getBytes("UTF-8"));
        }
    }

    /** Stores a timetable of the given weeks, each a list of how many lessons of "M" its days have. */
    static void storeWeeks(int[]... weeks) throws Exception {
        StringBuilder xml = new StringBuilder("<plan><timetable>");
        for (int[] days : weeks) {
            xml.append("<week numberInYear=\"1\">");
            for (int lessons : days) {
                xml.append("<day>");
                for (int hour = 0; hour < WeekDay.countHours; hour++)
                    xml.append(hour < lessons ? "<lesson subject=\"M\"/>" : "<lesson/>");
                xml.append("</day>");
            }
            xml.append("</week>");
        }
        storeTimetable(xml.append("</timetable></plan>").toString());
    }

    /** The activities started since the last call, oldest first. */
    static List<Intent> startedActivities() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null)
            intents.add(0, intent);
        return intents;
    }

    static List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents)
            names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName());
        return names;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Launches the app as the home screen would and opens the screen it leaves on top. */
    static <T extends Activity> T launchApp() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        List<Intent> started = startedActivities();
        return open(started.get(started.size() - 1));
    }

    /** Picks a menu item and opens the screen it starts. */
    static <T extends Activity> T openFromMenu(Activity activity, int item) throws Exception {
        shadowOf(activity).clickMenuItem(item);
        return open(shadowOf(activity).getNextStartedActivity());
    }

    /** The week DayActivity opens on: this week, or next week on a Saturday. */
    static int currentWeek() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? 2 : 1;
    }
}
