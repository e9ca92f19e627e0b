/*
 * Drives an app widget that shows one weekday's timetable in a list filled by DayWidgetService.
 * onUpdate builds the RemoteViews for each widget id: a login message when Save reports isOld,
 * otherwise the list adapter, an optional day menu and click intents. onReceive handles those
 * click broadcasts, plus screen-off and user-present broadcasts from a receiver registered at
 * runtime, by moving the shared curDay or requesting a redraw. The static updateWidget methods
 * reset the day to today, pass it to DayWidgetService and broadcast ACTION_APPWIDGET_UPDATE, which
 * returns through onUpdate. State shared between broadcasts lives in static fields, because the
 * screen receiver is itself a separate DayWidgetProvider instance.
 */
package com.belrevo.timetable;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class DayWidgetProvider extends AppWidgetProvider {
    public static final String TOACTIVITY = "go_to_activity";
    public static final String CUSTOM_UPDATE = "customUpdate";
    /**
     * Joda day of week, Monday 1 through Sunday 7. It is shared by onUpdate, the menu label and
     * the forward and back handling, and onReceive resets it to today when it falls outside that
     * range.
     */
    private static int curDay = DateTime.now().getDayOfWeek();
    /**
     * Read from the "show_widget_menu" preference on each onUpdate. The TOACTIVITY branch of
     * onReceive uses whatever value the last onUpdate in this process stored.
     */
    private static boolean showWidgetMenu = false;
    /**
     * These actions are set on the PendingIntents built in onUpdate and matched in onReceive.
     * REFRESH, REFRESHWID and REFRESH_NOT_DOWNLOAD are compared ignoring case.
     */
    private final String ACTION_FORW = "forward";
    private final String ACTION_BACK = "back";
    private final String REFRESH = "refresh";
    private final String REFRESHWID = "refreshwid";
    private final String REFRESH_NOT_DOWNLOAD = "not_download";
    private static boolean backgroundSet;
    /**
     * Held statically so that onUpdate registers the screen receiver only once per process and
     * onDisabled can unregister it.
     */
    private static BroadcastReceiver screenReceiver;
    /**
     * Time of the first screen-off since the last unlock. firstOff is true while no such
     * screen-off is pending.
     */
    private static long offMilli;
    private static boolean firstOff = true;
    /**
     * Instance field, replaced on each REFRESH or REFRESHWID. The listeners unregister whichever
     * receiver it holds when they fire.
     */
    DownloadReceiver downloadReceiver;
    private static final int api = Build.VERSION.SDK_INT;
    private static boolean isOnHomescreen = true;

    public static boolean getIsOnHomescreen() {
        return isOnHomescreen;
    }

    private void setCurDay(int day, Context context, ComponentName componentName) {
        // While the current day is Saturday or Sunday, any selection becomes Monday. Otherwise
        // the requested day is taken, and all widgets are redrawn.
        curDay = (curDay == DateTimeConstants.SATURDAY || curDay == DateTimeConstants.SUNDAY) ? DateTimeConstants.MONDAY : day;

        // Redraws every widget of this provider by calling onUpdate directly, so the new curDay is
        // drawn at once without a broadcast.
        onUpdate(context, AppWidgetManager.getInstance(context), AppWidgetManager
                .getInstance(context).getAppWidgetIds(componentName));
    }

    /**
     * Has no range check. The final check in onReceive turns a value outside 1..7 back into today
     * on the next broadcast.
     */
    public static void setCurDay(int day) {
        curDay = day;
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first widget is placed. The broadcast sent by updateWidget leads to
        // onUpdate.
        updateWidget(context);
    }

    @Override
    public void onDisabled(Context context) {

        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            // Clearing the field lets a later onUpdate register a fresh receiver.
            screenReceiver = null;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The receiver is another DayWidgetProvider, so screen-off and user-present arrive in its
        // onReceive. It is registered on the application context, because a manifest receiver's
        // own context does not allow registering receivers.
        if (screenReceiver == null) {
            Log.v("Frey", "Receiver set");
            final IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            screenReceiver = new DayWidgetProvider();

            context.getApplicationContext().registerReceiver(screenReceiver, filter);
            backgroundSet = false;
        }

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        showWidgetMenu = settings.getBoolean("show_widget_menu", false);

        for (int appWidgetId : appWidgetIds) {
            // When isOld returns true the widget shows only the login_required text, with no list
            // and no click intents.
            final Save save = new Save(context);
            if (!save.isOld()) {
                // Specify the layout to display
                RemoteViews widget;
                widget = new RemoteViews(context.getPackageName(), R.layout.widget_day_view);

                // The menu with its day label and buttons and the plain head are exclusive: one is
                // visible and the other is GONE.
                if (showWidgetMenu) {
                    widget.setViewVisibility(R.id.widget_menu, View.VISIBLE);
                    widget.setViewVisibility(R.id.widget_head, View.GONE);
                } else {
                    widget.setViewVisibility(R.id.widget_menu, View.GONE);
                    widget.setViewVisibility(R.id.widget_head, View.VISIBLE);
                }

                appWidgetManager.updateAppWidget(appWidgetId, null);

                if (!backgroundSet) {
                    // OPTION_APPWIDGET_HOST_CATEGORY exists from API 17, hence the check for above
                    // 16. A keyguard host gets opaque dark gray, while a home screen, an unknown
                    // category (-1) or an older API gets the translucent color.
                    if (Build.VERSION.SDK_INT > 16) {
                        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

                        int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);

                        switch (category) {
                            case AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD:
                                widget.setInt(R.id.widget_background, "setBackgroundColor", context.getResources().getColor(R.color.dark_gray));
                                break;

                            default:
                                widget.setInt(R.id.widget_background, "setBackgroundColor", context.getResources().getColor(R.color.dark_gray_trans));
                                break;
                        }
                    } else {
                        widget.setInt(R.id.widget_background, "setBackgroundColor", context.getResources().getColor(R.color.dark_gray_trans));
                    }
                }

                // Set up the collection
                DayWidgetService.setCurDay(curDay);
                // DayWidgetService is told curDay before its adapter is bound, so the list shows
                // the same day as the label.
                Intent intentService = new Intent(context, DayWidgetService.class);
                intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The data URI is the intent written as a URI and includes the widget id.
                // Intent.filterEquals ignores extras, so without it every widget would match one
                // adapter intent.
                intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));
                widget.setRemoteAdapter(R.id.day_listView, intentService);
                if (showWidgetMenu) {
                    // A weekend curDay is labeled with Monday's name by dayToName.
                    widget.setTextViewText(R.id.widget_curDay, dayToName(curDay, context));
                    Intent intent = new Intent(context, DayWidgetProvider.class);
                    intent.setAction(ACTION_FORW);
                    // All these PendingIntents use request code 0 and no flags. They differ only
                    // by action, and that difference is what keeps them apart.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    widget.setOnClickPendingIntent(R.id.widget_forward, pendingIntent);
                    intent.setAction(ACTION_BACK);
                    // The PendingIntent above already holds the forward action, so changing the
                    // action on the same Intent yields a second PendingIntent.
                    pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    widget.setOnClickPendingIntent(R.id.widget_back, pendingIntent);
                    intent = new Intent(context, DayWidgetProvider.class);
                    intent.setAction(REFRESH);
                    pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    widget.setOnClickPendingIntent(R.id.widget_refresh, pendingIntent);
                    Intent notDownloadIntent = new Intent(context, DayWidgetProvider.class);
                    notDownloadIntent.setAction(REFRESH_NOT_DOWNLOAD);
                    PendingIntent pendingIntentNotDownload = PendingIntent.getBroadcast(context, 0, notDownloadIntent, 0);
                    // Tapping the day label redraws without starting a download receiver.
                    widget.setOnClickPendingIntent(R.id.widget_curDay, pendingIntentNotDownload);
                } else {
                    Intent intent = new Intent(context, DayWidgetProvider.class);
                    intent.setAction(REFRESH);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    // Without the menu, the refresh action goes only to widget_menu, the view set
                    // GONE above.
                    widget.setOnClickPendingIntent(R.id.widget_menu, pendingIntent);
                }

                // Open the app on click, then update the widget itself
                Intent toAppIntent = new Intent(context, LaunchActivity.class);
                toAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                toAppIntent.setAction(TOACTIVITY);
                // This serves as the template that list rows fill in with their own intents, and
                // it also opens LaunchActivity when the background is tapped.
                final PendingIntent piAppWidget = PendingIntent.getActivity(context, 0, toAppIntent, 0);
                widget.setPendingIntentTemplate(R.id.day_listView, piAppWidget);
                widget.setOnClickPendingIntent(R.id.widget_background, piAppWidget);

                appWidgetManager.updateAppWidget(appWidgetId, widget);
            } else {

                RemoteViews widget;
                widget = new RemoteViews(context.getPackageName(), R.layout.widget_day_view);
                widget.setViewVisibility(R.id.widget_menu, View.GONE);
                widget.setViewVisibility(R.id.widget_head, View.VISIBLE);
                // The head view, otherwise a title, carries the login message here.
                widget.setTextViewText(R.id.widget_head, context.getString(R.string.login_required));
                // Update the widget itself
                appWidgetManager.updateAppWidget(appWidgetId, widget);
            }

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        ComponentName componentName = new ComponentName(context.getPackageName(), DayWidgetProvider.class.getName());

        // Only the first screen-off after an unlock stores a time, so repeated off and on cycles
        // without an unlock keep the earliest one.
        if (Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(intent.getAction())) {
            if (firstOff) {
                offMilli = DateTime.now().getMillis();
                firstOff = false;
            }

        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            // A user-present broadcast with no recorded screen-off does nothing.
            if (!firstOff) {
                firstOff = true;
                // This is one screen-off/unlock cycle, and firstOff keeps the time of the first
                // screen-off. If the unlock comes at least 5 s after it, the refresh is immediate.
                // Otherwise the refresh is posted for the rest, e.g. an unlock after 2000 ms waits
                // 3000 ms, without blocking the main thread.
                if (DateTime.now().getMillis() - offMilli >= 5 * 1000) {
                    updateWidget(context);
                } else {
                    // The delay is worked out when the post is made, and the Runnable keeps this
                    // broadcast's context until it runs.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateWidget(context);
                        }
                    }, 5 * 1000 - (DateTime.now().getMillis() - offMilli));
                }
            }
        } else if (intent.getAction() == null) {
            // Nothing to handle without an action
        } else if (intent.getAction().equals(ACTION_FORW)) {
            // SELECT DAY FORWARD
            if (curDay == DateTimeConstants.SATURDAY || curDay == DateTimeConstants.SUNDAY) {
                // From a weekend this asks for Friday, but setCurDay sees the weekend curDay and
                // stores Monday. For example, curDay 6 becomes 1.
                setCurDay(DateTimeConstants.FRIDAY, context, componentName);
            } else if (curDay < DateTimeConstants.FRIDAY) {
                // Forward stops at Friday, so on Friday nothing happens.
                setCurDay(curDay + 1, context, componentName);
            }
        } else if (intent.getAction().equals(ACTION_BACK)) {
            // SELECT DAY BACKWARD
            if (curDay == DateTimeConstants.SATURDAY || curDay == DateTimeConstants.SUNDAY) {
                setCurDay(DateTimeConstants.MONDAY, context, componentName);
            } else if (curDay > DateTimeConstants.MONDAY) {
                // On Monday (1) back does nothing. For example, Thursday (4) becomes Wednesday
                // (3), and then every widget is redrawn.
                setCurDay(curDay - 1, context, componentName);
            }
        } else if (intent.getAction().equalsIgnoreCase(REFRESH)) {
            // The local receiver waits for the "com.example.timetable.download" broadcast.
            // Finish unregisters it and redraws, fail and error only unregister, and succeed
            // leaves it registered.
            DownloadReceiver.FinishListener onFinish = new DownloadReceiver.FinishListener() {

                @Override
                public void onFinish() {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
                    updateWidget(context);
                }

                @Override
                public void onFail() {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
                }

                @Override
                public void onSucceed() {

                }

                @Override
                public void onError() {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
                }
            };

            // Each tap creates a new receiver and overwrites the field. When a listener fires, it
            // unregisters whatever the field holds at that moment.
            downloadReceiver = new DownloadReceiver(onFinish, context);
            LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver,
                    new IntentFilter("com.example.timetable.download"));
        } else if (intent.getAction().equalsIgnoreCase(REFRESHWID)) {
            // This is handled the same way as REFRESH, with its own listener and receiver.
            DownloadReceiver.FinishListener onFinish = new DownloadReceiver.FinishListener() {

                @Override
                public void onFinish() {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
                    updateWidget(context);
                }

                @Override
                public void onFail() {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
                }

                @Override
                public void onSucceed() {

                }

                @Override
                public void onError() {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
                }
            };

            downloadReceiver = new DownloadReceiver(onFinish, context);
            LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver,
                    new IntentFilter("com.example.timetable.download"));
        } else if (intent.getAction().equalsIgnoreCase(REFRESH_NOT_DOWNLOAD)) {
            // Redraws with today's day and reloads the service without a download.
            updateWidget(context);
        } else if (intent.getAction().equals(TOACTIVITY)) {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
            // CLEAR_TOP reuses an existing LaunchActivity.
            Intent toAppIntent = new Intent(context, LaunchActivity.class);
            toAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(toAppIntent);

            // With the menu, updateWidget resets the view to today. Without it, onUpdate redraws
            // and keeps curDay.
            if (showWidgetMenu) {
                updateWidget(context);
            } else {
                onUpdate(context, AppWidgetManager.getInstance(context), AppWidgetManager
                        .getInstance(context).getAppWidgetIds(componentName));
            }
        } else if (intent.getAction().equals(CUSTOM_UPDATE)) {
            // Redraws all widgets with the current curDay and does not reset it to today.
            onUpdate(context, AppWidgetManager.getInstance(context), AppWidgetManager
                    .getInstance(context).getAppWidgetIds(componentName));
        }

        // This runs after every action. For example, a curDay of 0 set through the static
        // setCurDay becomes today's day of week.
        if (curDay < DateTimeConstants.MONDAY || curDay > DateTimeConstants.SUNDAY) {
            curDay = DateTime.now().getDayOfWeek();
        }
    }

    /**
     * Maps a Joda day of week to its string resource. Saturday and Sunday give Monday's name,
     * matching the weekend-to-Monday rule in setCurDay. A value outside 1..7 resets curDay, sends
     * an update broadcast and returns the loading text.
     */
    private String dayToName(int reqDay, Context context) {
        String day = context.getString(R.string.loading);

        switch (reqDay) {
            case DateTimeConstants.MONDAY:
                day = context.getResources().getString(R.string.monday);
                break;

            case DateTimeConstants.TUESDAY:
                day = context.getResources().getString(R.string.tuesday);
                break;

            case DateTimeConstants.WEDNESDAY:
                day = context.getResources().getString(R.string.wednesday);
                break;

            case DateTimeConstants.THURSDAY:
                day = context.getResources().getString(R.string.thursday);
                break;

            case DateTimeConstants.FRIDAY:
                day = context.getResources().getString(R.string.friday);
                break;

            case DateTimeConstants.SATURDAY:
                day = context.getResources().getString(R.string.monday);
                break;

            case DateTimeConstants.SUNDAY:
                day = context.getResources().getString(R.string.monday);
                break;

            default:
                curDay = DateTime.now().getDayOfWeek();
                updateWidget(context);
                break;
        }

        return day;
    }

    /**
     * Clears the service's last-update time and its once flag, then sets both the service's day
     * and curDay to today. It broadcasts an update for all widget ids, and
     * AppWidgetProvider.onReceive turns that broadcast into onUpdate. Any day chosen with forward
     * or back is lost.
     */
    public static void updateWidget(Context appContext) {
        DayWidgetService.setLastUpdate(0);
        DayWidgetService.setJustOnceFalse();
        ComponentName componentName = new ComponentName(appContext.getPackageName(),
                DayWidgetProvider.class.getName());

        DayWidgetService.setCurDay(DateTime.now().getDayOfWeek());
        setCurDay(DateTime.now().getDayOfWeek());
        Intent intent = new Intent(appContext, DayWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(appContext).getAppWidgetIds(componentName));

        appContext.sendBroadcast(intent);
    }

    /**
     * Matches updateWidget, except that the service's last-update time is left unchanged.
     */
    public static void updateWidgetService(Context appContext) {
        DayWidgetService.setJustOnceFalse();
        ComponentName componentName = new ComponentName(appContext.getPackageName(),
                DayWidgetProvider.class.getName());

        DayWidgetService.setCurDay(DateTime.now().getDayOfWeek());
        setCurDay(DateTime.now().getDayOfWeek());
        Intent intent = new Intent(appContext, DayWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(appContext).getAppWidgetIds(componentName));

        appContext.sendBroadcast(intent);
    }
}
