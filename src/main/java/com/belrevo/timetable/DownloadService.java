/*
 * Runs one timetable sync per intent on the IntentService worker thread. It reads the credentials
 * from Save and checks the wrongPassword flag and a fail counter and fail time kept in the default
 * preferences. It then downloads the timetable and the holiday calendars for this year and next on
 * two parallel threads, while a progress notification counts three items. Results go out as local
 * broadcasts on one action whose status extra is succeeded, failed, error or finished. finish()
 * must be reached to set finished, cancel the progress notification, update the widget and
 * broadcast finished; otherwise onDestroy zeroes sync_last.
 */
package com.belrevo.timetable;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class DownloadService extends IntentService {

    /**
     * Both are assigned in startDownload before the worker threads start, and nextItem relies on
     * them being set.
     */
    NotificationManager notificationManager;
    NotificationCompat.Builder mBuilder;
    /**
     * Counts completed items out of max; 3 is one timetable download plus two holiday years, and
     * the shown percentage is currentItem*100/max, e.g. 1*100/3 = 33%.
     */
    int currentItem = 0;
    final int max = 3;
    /**
     * Set only by finish(); onDestroy reads it to tell a run that reached finish() from one that
     * did not.
     */
    boolean finished = false;
    /**
     * 120000 ms, two minutes, used as both the connect and the read timeout of every HTTPS
     * request.
     */
    final int timeOut = 120 * 1000;

    /**
     * The four fail helpers keep failCounter and failTime in the default preferences; apply()
     * updates the in-memory values at once and writes to disk in the background.
     */
    private void setFailCounter(int number) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("failCounter", number);
        editor.apply();
    }

    private void setFailTime(long time) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("failTime", time);
        editor.apply();
    }

    private int getFailCounter() {

        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("failCounter", 0);
    }

    /**
     * Defaults to 0 when never written, and startDownload treats 0, the epoch, as no fail time
     * recorded.
     */
    private long getFailTime() {

        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("failTime", 0);
    }

    @Override
    public void onDestroy() {

        // When finish() never ran (wrongPassword skip or an exception before the end), sync_last
        // is zeroed and the progress notification removed, as error() also does.
        if (!finished) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();

            editor.putLong("sync_last", 0);
            editor.apply();

            Log.v("Timetable", "Service failed");
            ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(570825110);
        }
        super.onDestroy();
    }

    public DownloadService() {
        super("DownloadService");

        finished = false;

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Any exception from reading credentials or from startDownload, including an interrupted
        // join, ends in error(), which broadcasts the error status.
        try {

            Save save = new Save(getApplicationContext());

            startDownload(save.getUser(), save.getPassword());

        } catch (Exception e) {

            error(e.getMessage());
        }
    }

    private void startDownload(String user, String password) throws Exception {

        // With wrongPassword set, nothing happens and finish() is not called, so finished stays
        // false and onDestroy zeroes sync_last.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("wrongPassword", false)) {

            int failCounter = getFailCounter();
            // A stored failTime of 0 becomes the epoch DateTime, which is what the equals check
            // below compares against.
            DateTime failTime = new DateTime(getFailTime());

            Log.v("Download", "failCounter: " + String.valueOf(failCounter));

            // From two failures on: if failTime is still its default 0, an error notification is
            // shown, failTime is set to now and the download still goes ahead. If failTime is set
            // and less than 30 minutes old, the run stops. succeed() resets it to 0.
            if (failCounter >= 2 && failTime.equals(new DateTime(0))) {

                DateTime now = DateTime.now();
                setFailTime(now.getMillis());

                mBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentTitle(getApplicationContext().getString(R.string.timetable))
                        .setContentText(getString(R.string.connect_error))
                        .setAutoCancel(true)
                        .setOngoing(false);

                mBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));

                notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // This connect-error notification id is the one succeed() cancels once a download
                // goes through.
                notificationManager.notify(537139607, mBuilder.build());

            } else if (failCounter >= 2 && Minutes.minutesBetween(failTime, DateTime.now()).getMinutes() < 30) {

                // Receivers get error and then finished; finished is now true, so onDestroy does
                // not repeat the cleanup.
                error("Fail counter");
                finish();
                return;
            }

            Log.v("Download", "UA: " + getUA());

            mBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getApplicationContext().getString(R.string.timetable))
                    .setContentText("")
                    .setAutoCancel(true)
                    .setOngoing(false);

            mBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));
            mBuilder.setProgress(100, 0, false);

            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Reset here because an IntentService instance can handle several intents and the
            // field keeps its value between them.
            currentItem = 0;
            // The indeterminate bar replaces the determinate one set above until nextItem switches
            // to a bar of max steps.
            mBuilder.setProgress(0, 0, true)
                    .setContentInfo(String.valueOf(currentItem * 100 / max) + "%");

            notificationManager.notify(570825110, mBuilder.build());

            // Both downloads run at once; each run() catches its own exceptions, so both joins
            // return and finish() runs whether the threads succeeded or not.
            Thread ohgData = new Thread(createRunnableOhgData(user, password));
            Thread vacation = new Thread(createRunnableVacation());

            ohgData.start();
            vacation.start();
            ohgData.join();
            vacation.join();

            finish();
        }
    }

    /**
     * Builds the User-Agent sent with every request from the package name, versionCode and
     * versionName, and falls back to a fixed text if the package lookup throws.
     */
    private String getUA() {

        String message;

        try {

            message = getPackageName() + " VERSION CODE: " + String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) + " VERSION NAME: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (Exception e) {

            message = getPackageName() + " VERSION NAME: ERROR";
        }

        return message;
    }

    /**
     * The credentials are URL-encoded into the query string; String.valueOf turns a null user or
     * password into the text "null" instead of throwing.
     */
    private Runnable createRunnableOhgData(final String user, final String password) {

        return new Runnable() {
            @Override
            public void run() {
                try {

                    // Built before the new timetable is saved, so that checkNews can compare the
                    // first news title before and after this download.
                    News oldNews = new News(getApplicationContext());

                    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://school.example/intranet/plan/app/sp.php?user=" + URLEncoder.encode(String.valueOf(user), "UTF-8") + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8")).openConnection();

                    connection.setRequestProperty("Accept-Charset", "UTF-8");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    connection.setRequestProperty("User-Agent", getUA());
                    connection.setConnectTimeout(timeOut);
                    connection.setReadTimeout(timeOut);

                    String data = IOUtils.toString(connection.getInputStream(), "UTF-8");

                    // A response containing the fixed login-error text calls fail(), which sets
                    // wrongPassword; any other response calls succeed(). In both cases the body is
                    // saved below.
                    if (data.contains("Falsche Login-Daten. Bitte erneut anmelden.")) {

                        fail();

                    } else {

                        succeed();
                    }

                    Save save = new Save(getApplicationContext());
                    save.saveTimeTable(data);

                    News newNews = new News(getApplicationContext());

                    checkNews(oldNews, newNews);

                    // Not reached when an exception is thrown above, so the progress bar then
                    // never reaches max.
                    nextItem();

                    Log.v("Download", "OHG Data successful");

                } catch (UnknownHostException e) {

                    error(e.getMessage());

                } catch (Exception e) {

                    setFailCounter(getFailCounter() + 1);

                    error(e.getMessage());
                }
            }
        };
    }

    /**
     * Posts a news notification only when both notification preferences allow it and the first
     * news title has changed; any exception, for instance from reading the first item, is only
     * logged.
     */
    private void checkNews(News oldNews, News newNews) {

        try {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (settings.getBoolean("notifications_new_notification", true) && settings.getBoolean("notifications_show_news", false) && !oldNews.getNewsItems().get(0).getTitle().equals(newNews.getNewsItems().get(0).getTitle())) {

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_action_unread)
                        .setContentTitle(getApplicationContext().getString(R.string.new_news))
                        .setContentText(newNews.getNewsItems().get(0).getTitle());
                // Tapping opens LaunchActivity with action "news" on top of DayActivity's parent
                // stack.
                Intent resultIntent = new Intent(getApplicationContext(), LaunchActivity.class);

                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                resultIntent.setAction("news");

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                stackBuilder.addParentStack(DayActivity.class);

                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                mBuilder.setAutoCancel(true);

                if (settings.getBoolean("notifications_new_notification_vibrate", true)) {
                    // The first value is the delay before vibrating and the rest alternate on and
                    // off, giving two 500 ms pulses.
                    mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
                }

                // Uses the ringtone URI chosen in the preferences, or the system notification
                // sound when none is stored.
                Uri alarmSound = Uri.parse(settings.getString("notifications_new_notification_ringtone", "content://settings/system/notification_sound"));
                mBuilder.setSound(alarmSound);
                NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(537205143, mBuilder.build());
            }

        } catch (Exception e) {

            Log.e("Download", e.getMessage());
        }
    }

    /**
     * For this year and next, a year whose holidays_<year> file already exists is skipped, and
     * otherwise its .ics file is fetched and passed to Save.saveHolidays. Both branches call
     * nextItem, so each year advances progress once. An exception ends the loop and reports an
     * error without touching failCounter.
     */
    private Runnable createRunnableVacation() {

        return new Runnable() {

            @Override
            public void run() {

                try {

                    for (int i = 0; i < 2; i++) {

                        File file = getApplicationContext().getFileStreamPath("holidays_" + String.valueOf(DateTime.now().getYear() + i));

                        if (file.exists()) {

                            Log.v("Download Vacation", "Skip");
                            nextItem();

                        } else {

                            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL("https://school.example/intranet/plan/app/Ferien_Rheinland_Pfalz_" + String.valueOf(DateTime.now().getYear() + i) + ".ics").openConnection();
                            urlConnection.setRequestProperty("User-Agent", getUA());
                            urlConnection.setConnectTimeout(timeOut);
                            urlConnection.setReadTimeout(timeOut);

                            InputStream inputStream = urlConnection.getInputStream();

                            // No charset is given, so the platform default is used, while the
                            // timetable download decodes as UTF-8.
                            String data = IOUtils.toString(inputStream);

                            Save save = new Save(getApplicationContext());
                            save.saveHolidays(data, DateTime.now().getYear() + i);

                            nextItem();

                            Log.v("DownloadService", "Vacation downloaded: " + String.valueOf(DateTime.now().getYear() + i));
                        }
                    }

                } catch (Exception e) {

                    error(e.getMessage());
                }
            }
        };
    }

    /**
     * Synchronized because both worker threads call it, so each increment and its notify happen
     * together. Example: after the timetable and one holiday year the bar shows 2 of 3 and "66%".
     */
    private synchronized void nextItem() {

        mBuilder.setProgress(max, ++currentItem, false)
                .setContentInfo(String.valueOf(currentItem * 100 / max) + "%");
        notificationManager.notify(570825110, mBuilder.build());
    }

    /**
     * Called by startDownload after both joins and after the fail-counter stop; it is the only
     * place that sets finished.
     */
    private void finish() {

        Log.v("Download", "finish");
        finished = true;
        ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(570825110);

        DayWidgetProvider.updateWidget(getApplicationContext());

        Intent localIntent = new Intent("com.example.timetable.download")
                .putExtra("com.example.timetable.download.status", "com.example.timetable.download.finished");

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

    }

    /**
     * Does not set finished; startDownload still calls finish() after the joins. The stored
     * wrongPassword makes later runs skip everything until it is cleared.
     */
    private void fail() {

        Log.v("Download", "fail");

        ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(570825110);

        Intent localIntent = new Intent("com.example.timetable.download")
                .putExtra("com.example.timetable.download.status", "com.example.timetable.download.failed");

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("wrongPassword", true);
        editor.apply();
    }

    /**
     * Resets the fail counter and fail time, clears firstRun and removes the connect-error
     * notification posted by startDownload.
     */
    private void succeed() {

        setFailCounter(0);
        setFailTime(0);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("firstRun", false);
        editor.apply();

        ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(537139607);

        // Sent from the timetable thread before the data is saved, so receivers see succeeded
        // before the later finished broadcast.
        Intent localIntent = new Intent("com.example.timetable.download")
                .putExtra("com.example.timetable.download.status", "com.example.timetable.download.succeeded");

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

    }

    /**
     * Can be called from either worker thread or from onHandleIntent; unlike finish() it leaves
     * finished unchanged.
     */
    private void error(String message) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("sync_last", 0);
        editor.apply();

        Log.e("Download", message);

        ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(570825110);

        Intent localIntent = new Intent("com.example.timetable.download")
                .putExtra("com.example.timetable.download.status", "com.example.timetable.download.error");

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

    }
}
