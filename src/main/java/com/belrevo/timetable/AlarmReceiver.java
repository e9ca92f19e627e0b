package com.belrevo.timetable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;

/**
 * Receives the repeating alarm "com.example.timetable.alarm" that LaunchActivity sets for every
 * minute. It switches the ringer mode for lessons, and starts a download once the minutes of
 * sync_frequency have passed since sync_last.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static DownloadReceiver downloadReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);

        switchRingerMode(appContext, settings);

        // -1 means never; the refresh items set sync_last to 0 to make a download due.
        int frequency = Integer.parseInt(settings.getString("sync_frequency", "60"));
        DateTime last = new DateTime(settings.getLong("sync_last", 0));
        if (frequency == -1 || Minutes.minutesBetween(last, DateTime.now()).getMinutes() < frequency)
            return;

        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("sync_last", DateTime.now().getMillis());
        editor.apply();

        // After a download the open screen is started again to show the new data; after a wrong
        // password, wrongPassword is set and the restart brings up the login.
        DownloadReceiver.FinishListener onFinish = new DownloadReceiver.FinishListener() {

            @Override
            public void onFinish() {
                restartVisible(appContext);
            }

            @Override
            public void onSucceed() {

            }

            @Override
            public void onFail() {
                restartVisible(appContext);
            }

            @Override
            public void onError() {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(downloadReceiver);
            }
        };

        downloadReceiver = new DownloadReceiver(onFinish, appContext);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(downloadReceiver,
                new IntentFilter("com.example.timetable.download"));
    }

    private static void restartVisible(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        if (DayActivity.isVisible || WeekActivity.isVisible || VacationActivity.isVisible || GradeNewActivity.isVisible)
            LaunchActivity.restart(context);
    }

    /**
     * With silent_mode on, mutes the phone while a lesson of today runs and sets it back to normal
     * after. It switches only when that state changes, so a mode set outside lessons stays.
     */
    private static void switchRingerMode(Context context, SharedPreferences settings) {
        if (!settings.getBoolean("silent_mode", false))
            return;

        boolean inLesson = isLessonRunning(context);
        if (inLesson == settings.getBoolean("silent_active", false))
            return;

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("silent_active", inLesson);
        editor.apply();

        if (!inLesson)
            Ringtone.setNormal(context);
        else if (settings.getBoolean("silent_vibrate", false))
            Ringtone.setVibrate(context);
        else
            Ringtone.setSilent(context);
    }

    /** Whether a lesson of today in this week (index 1 of the timetable) that is not free runs now. */
    private static boolean isLessonRunning(Context context) {
        int day = DateTime.now().getDayOfWeek();
        List<TimeWeek> weeks = new TimeTable(context).getTimeWeeks();
        if (day > DateTimeConstants.FRIDAY || weeks.size() < 2)
            return false;

        LocalTime now = LocalTime.now();
        List<TimeHour> hours = weeks.get(1).getTimeDays().get(day - 1).getTimeHours();
        for (int i = 0; i < hours.size(); i++) {
            String time = WeekDay.getTime(i);
            if (time == null || hours.get(i).getFree())
                continue;
            String[] span = time.split(" - ");
            if (!now.isBefore(LocalTime.parse(span[0])) && now.isBefore(LocalTime.parse(span[1])))
                return true;
        }
        return false;
    }
}
