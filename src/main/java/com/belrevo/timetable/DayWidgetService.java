/*
 * Feeds a home-screen list widget with one school day's lessons, one row per hour, starting after
 * the hours that have already begun today. The service hands out a DayWidgetFactory whose onCreate
 * loads the TimeTable and picks the week to show. getCount then works out the hour the list starts
 * at and stores it in realPosition, and getViewAt adds it to each row position, so getCount has to
 * run before the rows are built. All state is static and shared with DayWidgetProvider, which also
 * sets the shown day. Once today's last lesson has begun, lessonsPassed moves the widget to the
 * next day and broadcasts a widget update.
 */
package com.belrevo.timetable;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class DayWidgetService extends RemoteViewsService {

    /**
     * Week shown by the widget. It is reloaded in onCreate, and while the shown day is today it is
     * reloaded again once more than five minutes have passed since lastUpdate.
     */
    private static TimeWeek timeWeek;
    private static TimeTable timeTable;
    /**
     * Shown day as a Joda day-of-week value, Monday 1 to Sunday 7; dayToCorrectInt turns it into
     * an index into the week's days.
     */
    private static int curDay;
    /**
     * Time in milliseconds of the last week reload; the 0 set in onCreate makes the next
     * lessonsPassed on today reload at once, since now minus 0 is far over 300000.
     */
    private static long lastUpdate;
    /**
     * Limits the day switch in lessonsPassed to a single run; it stays true until setJustOnceFalse
     * is called.
     */
    private static boolean justOnce = false;
    /**
     * Hour index of the list's first row, written by getCount and added to each position in
     * getViewAt.
     */
    private static int realPosition = 0;

    public DayWidgetService() {
    }

    /**
     * Stores the week, then calls DayWidgetProvider.updateWidgetService with the same context.
     */
    private static void setTimeWeek(TimeWeek timeWeek, Context context) {
        DayWidgetService.timeWeek = timeWeek;
        DayWidgetProvider.updateWidgetService(context);
    }

    public static void setCurDay(int currentDay) {
        DayWidgetService.curDay = currentDay;
    }

    public static void setLastUpdate(int time) {
        DayWidgetService.lastUpdate = time;
    }

    /**
     * Re-arms the one-time day switch in lessonsPassed.
     */
    public static void setJustOnceFalse() {
        DayWidgetService.justOnce = false;
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DayWidgetFactory(getApplicationContext(), intent);
    }

    /**
     * Non-static inner class, yet all the data it reads and writes sits in the outer class's
     * static fields.
     */
    private class DayWidgetFactory implements RemoteViewsFactory {

        private Context context = null;

        public DayWidgetFactory(Context context, Intent intent) {
            this.context = context;
        }

        @Override
        public void onCreate() {
            Log.v("DayWidgetService", "onCreate is called");

            timeTable = new TimeTable(context);
            lastUpdate = 0;
            setTimeWeek(initTimeWeek(), context);
            DayWidgetProvider.updateWidget(context);
        }

        private TimeWeek initTimeWeek() {
            // Index into getTimeWeeks(); it stays 1 unless Saturday or late Friday moves it to 2,
            // which also resets the provider's day to Monday.
            int week = 1;

            if (DateTime.now().getDayOfWeek() == DateTimeConstants.SATURDAY) {
                week = 2;
                DayWidgetProvider.setCurDay(DateTimeConstants.MONDAY);
            } else if (DateTime.now().getDayOfWeek() == DateTimeConstants.FRIDAY) {
                DateTime now = DateTime.now();
                // The first factory has no table yet; the last lesson is this week's.
                if (timeWeek == null && timeTable.getTimeWeeks().size() > 1)
                    timeWeek = timeTable.getTimeWeeks().get(1);
                // This is the start time of the shown day's last lesson, not its end. If that
                // lesson starts at 12:15, week 2 is chosen from 12:15 on a Friday.
                DateTime lessonsEnd = getLessonsBeginning(getLastLesson());
                if (!now.isBefore(lessonsEnd)) {
                    week = 2;
                    DayWidgetProvider.setCurDay(DateTimeConstants.MONDAY);
                }
            }

            TimeWeek tmp;

            try {
                // getTimeWeeks() may hold fewer weeks than the index asks for; any exception here
                // falls back to the first week of a freshly built TimeTable.
                tmp = timeTable.getTimeWeeks().get(week);
            } catch (Exception e) {
                tmp = new TimeTable(context).getTimeWeeks().get(0);
            }

            return tmp;
        }

        @Override
        public void onDataSetChanged() {

        }

        @Override
        public void onDestroy() {
            Log.v("DayWidgetService", "Factory destroyed");
        }

        @Override
        public int getCount() {
            // First shown hour is the first non-empty hour plus the lessons already passed.
            // Example: first lesson 1, last 6, passed 2 gives realPosition 3 and 6 - 2 - 1 + 1 = 4
            // rows. lessonsPassed can reload the table or switch the day, so its two calls may
            // differ. A day without lessons (last -1, first 11) has no rows.
            realPosition = lessonsPassed() + firstLesson();
            return Math.max(0, getLastLesson() - lessonsPassed() - firstLesson() + 1);
        }

        @Override
        public RemoteViews getViewAt(int currentPosition) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_timetable);
            TimeHour timeHour;
            final int day = dayToCorrectInt(curDay);

            try {
                row.setViewVisibility(R.id.widget_row, View.VISIBLE);
                row.setViewVisibility(R.id.empty_bar, View.GONE);

                // The hour index is realPosition plus list position; e.g. realPosition 3 and
                // position 1 give hour index 4, shown below as hour 5.
                timeHour = timeWeek.getTimeDays().get(day).getTimeHours().get(realPosition + currentPosition);
                // A row with no subject and no ';' in its id skips all styling and keeps only the
                // hour number and the layout's defaults.
                if (timeHour.getSubject() != null || timeHour.getId() != null && timeHour.getId().contains(";")) {
                    // Alternative subjects have no subject and their ids joined by ';' (see
                    // TimeTable): they get the blue "select subject" row instead.
                    if (timeHour.getSubject() != null) {
                        // A plain lesson (white) gets a dark grey background instead, and black
                        // room and teacher text turns white so it stays readable.
                        if (timeHour.getColor() != Color.WHITE) {
                            // A coloured lesson keeps its own room and teacher colours on its own
                            // background, with black subject text.
                            row.setInt(R.id.widget_row, "setBackgroundColor", timeHour.getColor());

                            row.setTextColor(R.id.time_room, timeHour.getColorRoom());
                            row.setTextColor(R.id.time_teacher, timeHour.getColorTeacher());
                            row.setTextColor(R.id.time_subject, Color.BLACK);
                        } else {
                            int darkGray = context.getResources().getColor(R.color.dark_gray);
                            row.setInt(R.id.widget_row, "setBackgroundColor", darkGray);

                            if (timeHour.getColorRoom() == Color.BLACK) {
                                row.setTextColor(R.id.time_room, Color.WHITE);
                            } else {
                                row.setTextColor(R.id.time_room, timeHour.getColorRoom());
                            }
                            if (timeHour.getColorTeacher() == Color.BLACK) {
                                row.setTextColor(R.id.time_teacher, Color.WHITE);
                            } else {
                                row.setTextColor(R.id.time_teacher, timeHour.getColorTeacher());
                            }
                            row.setTextColor(R.id.time_subject, Color.WHITE);
                        }
                        row.setTextViewText(R.id.time_subject, timeHour.getSubject());
                        row.setTextViewText(R.id.time_room, timeHour.getRoom());

                        // A status of null or at most one character counts as none; a longer
                        // status is shown in red in place of the time.
                        if (timeHour.getStatus() == null || timeHour.getStatus().length() <= 1) {
                            row.setTextColor(R.id.time_status, Color.WHITE);

                            // Green marks a free hour.
                            if (timeHour.getColor() != Color.GREEN) {
                                // no free hour
                                if (timeHour.getSubject().length() > 0) {
                                    // subject exists
                                    String twoLine = WeekDay.getTime(realPosition + currentPosition).replace(" - ", "-");
                                    // The status field shows the hour's time span with " - "
                                    // shortened to "-", so "A - B" becomes "A-B".
                                    row.setTextViewText(R.id.time_status, twoLine);
                                } else {
                                    // no subject
                                    row.setViewVisibility(R.id.widget_row, View.GONE);
                                    // An empty subject hides the row and shows a light grey bar in
                                    // its place.
                                    row.setViewVisibility(R.id.empty_bar, View.VISIBLE);
                                    row.setInt(R.id.empty_bar, "setBackgroundColor", Color.LTGRAY);
                                }
                            } else {
                                // free hour
                                String firstLessonString = "";
                                // Only the top row of a free hour shows, in black in the status
                                // field, the subject of the day's hour at index 0; other free rows
                                // show an empty status.
                                if (currentPosition == 0) {
                                    firstLessonString = timeWeek.getTimeDays().get(day).getTimeHours().get(0).getSubject();
                                    if (firstLessonString == null) firstLessonString = "";
                                }
                                row.setTextViewText(R.id.time_teacher, "");
                                row.setTextColor(R.id.time_status, Color.BLACK);
                                row.setTextViewText(R.id.time_status, firstLessonString);
                                row.setTextViewText(R.id.time_subject, "");
                            }
                        } else {
                            row.setTextColor(R.id.time_status, Color.RED);
                            row.setTextViewText(R.id.time_status, timeHour.getStatus());
                        }
                    } else {
                        // Alternative-subject rows get a blue background and the select-subject
                        // prompt, with room and status cleared.
                        row.setInt(R.id.widget_row, "setBackgroundColor", Color.BLUE);
                        row.setTextViewText(R.id.time_subject, context.getString(R.string.select_subject));
                        row.setTextViewText(R.id.time_room, null);
                        row.setTextViewText(R.id.time_status, null);
                        row.setTextViewText(R.id.time_time, Integer.toString(realPosition + currentPosition + 1));
                    }
                }
                // Each row that reaches this line shows its 1-based hour number, e.g. hour index 4
                // shows 5.
                row.setTextViewText(R.id.time_time, Integer.toString(realPosition + currentPosition + 1));
                Thread.sleep(2, 500);
            } catch (Exception e) {
                // Any failure, such as an index out of range, is only logged: the partly set row
                // is still returned with its click intent.
                Log.v("DayWidgetService", "Failed to create view at getViewAt (Factory): " + e.toString());
                e.printStackTrace();
            }

            // set position of selected lesson in bundle
            Intent i = new Intent();
            Bundle extras = new Bundle();

            // ViewPending carries the list position, not the hour index; realPosition is not added
            // to it.
            extras.putInt("ViewPending", currentPosition);
            i.putExtras(extras);
            row.setOnClickFillInIntent(R.id.widget_row, i);

            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int i) {
            // Ids are simply list positions.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        // converts the actual day to an Integer between 0 and 4
        // 0: Monday
        // 1: Tuesday
        // 2: Wednesday
        // 3: Thursday
        // 4: Friday
        private int dayToCorrectInt(int day) {
            // Saturday and Sunday map to 0 like Monday, and any value outside 1 to 7 maps to 4.
            switch (day) {
                case DateTimeConstants.MONDAY:
                    return 0;
                case DateTimeConstants.TUESDAY:
                    return 1;
                case DateTimeConstants.WEDNESDAY:
                    return 2;
                case DateTimeConstants.THURSDAY:
                    return 3;
                case DateTimeConstants.FRIDAY:
                    return 4;
                case DateTimeConstants.SATURDAY:
                    return 0;
                case DateTimeConstants.SUNDAY:
                    return 0;
                default:
                    return 4;
            }
        }

        /**
         * Returns how many lesson hours, counted from the day's first non-empty hour, have begun;
         * it is 0 unless the shown day is today. It also reloads the week after five minutes and,
         * once the last lesson has begun, switches the shown day, so a call can change curDay and
         * timeWeek.
         */
        private int lessonsPassed() {
            int passed = 0;

            if (curDay == DateTime.now().getDayOfWeek()) {
                DateTime now = DateTime.now();

                // Reloads the week once more than five minutes (300000 ms) have passed since the
                // last reload.
                if (now.getMillis() - lastUpdate > 300000) {
                    Log.v("DayWidgetService", "init lessonsPassed 1");
                    setTimeWeek(initTimeWeek(), context);
                    lastUpdate = now.getMillis();
                }

                if (curDay == DateTimeConstants.SATURDAY || curDay == DateTimeConstants.SUNDAY) {
                    passed = 0;
                } else {
                    // Start time of the shown day's last lesson; before it, the passed count comes
                    // from the clock.
                    DateTime lessonsEndTime = getLessonsBeginning(getLastLesson());

                    if (dayToCorrectInt(curDay) < WeekDay.countDays && now.isBefore(lessonsEndTime)) {
                        if (curDay == DateTime.now().getDayOfWeek()) {
                            Log.v("DayWidgetService", "init lessonsPassed 2");
                            // Example: at 9:00 with the first lesson at index 0, timeToLesson
                            // gives 2, so 2 hours have passed; at 8:00 with the first lesson at
                            // index 2, 1 - 2 = -1 is clamped to 0.
                            passed = timeToLesson(now) - firstLesson();
                            if (passed < 0) passed = 0;
                        } else {
                            passed = 0;
                        }

                        if (now.getMillis() - lastUpdate > 300000) {
                            setTimeWeek(initTimeWeek(), context);
                            lastUpdate = now.getMillis();
                        }
                    } else {
                        // if today's lessons are over switch to the next day
                        if (!justOnce) {
                            if (curDay < DateTimeConstants.FRIDAY){
                                // today is Monday to Thursday
                                if (curDay != DateTime.now().getDayOfWeek() + 1) {
                                    // switch to tomorrow
                                    setCurDay(DateTime.now().getDayOfWeek()+1);
                                }
                            } else {
                                // on Friday switch to Saturday
                                if (DateTime.now().getDayOfWeek() == DateTimeConstants.FRIDAY) {
                                    setCurDay(DateTimeConstants.SATURDAY);
                                }
                            }

                            // The new day starts from its first lesson, so nothing has passed.
                            passed = 0;

                            // The provider is told the new day, then an ACTION_APPWIDGET_UPDATE
                            // broadcast goes out with the ids of every instance of this widget.
                            DayWidgetProvider.setCurDay(curDay);

                            ComponentName thisWidget = new ComponentName(context.getPackageName(), DayWidgetProvider.class.getName());
                            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
                            Intent update = new Intent(context, DayWidgetProvider.class);
                            update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                            context.sendBroadcast(update);

                            // Set last so the switch and broadcast happen only once;
                            // setJustOnceFalse re-arms it.
                            justOnce = true;
                        }
                    }
                }
            } else {
                passed = 0;
            }

            return passed;
        }

        /**
         * Scans the shown day's hours from the last one down. It returns the index of the last
         * non-empty subject, -1 if the day has none, or 0 while no week is loaded.
         */
        private int getLastLesson() {
            int day = dayToCorrectInt(curDay);
            String lesson = null;

            if (timeWeek != null) {
                int i = WeekDay.countHours - 1;
                for (; i >= 0; i--) {
                    lesson = timeWeek.getTimeDays().get(day).getTimeHours().get(i).getSubject();
                    if (lesson != null && lesson.length() > 0) break;
                }

                return i;
            } else {
                return 0;
            }
        }

        /**
         * Parses the start time of the given hour from WeekDay.getTime: it takes the part before "
         * -" and splits it at ':', so "9:43 - 10:28" yields today at 9:43. If the lookup or the
         * parsing throws, it asks for a widget update and falls back to today at 7:55.
         */
        private DateTime getLessonsBeginning(int lesson) {
            String time = WeekDay.getTime(lesson);
            DateTime landmark;

            try {
                time = time.substring(0, time.indexOf(" -"));
                int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
                int minute = Integer.parseInt(time.substring(time.indexOf(":") + 1));

                landmark = DateTime.now().withTime(hour, minute, 0, 0);
            } catch (Exception e) {
                DayWidgetProvider.updateWidget(context);
                landmark = DateTime.now().withTime(7, 55, 0, 0);
            }

            return landmark;
        }

        /**
         * Counts how many fixed lesson start times the given time, cut to the minute, has reached;
         * e.g. 9:00 passes 7:55 and 8:43 but not 9:43, giving 2. It returns 0 when the shown day's
         * weekday index differs from today's.
         */
        private int timeToLesson(DateTime time) {
            DateTime landmark = DateTime.now().withHourOfDay(time.getHourOfDay()).withMinuteOfHour(time.getMinuteOfHour()).withSecondOfMinute(0).withMillisOfSecond(0);
            DateTime[] landmarks = new DateTime[]{
                    DateTime.now().withHourOfDay(7).withMinuteOfHour(55).withSecondOfMinute(0).withMillisOfSecond(0),
                    DateTime.now().withHourOfDay(8).withMinuteOfHour(43).withSecondOfMinute(0).withMillisOfSecond(0), // second lesson
                    DateTime.now().withHourOfDay(9).withMinuteOfHour(43).withSecondOfMinute(0).withMillisOfSecond(0), // third
                    DateTime.now().withHourOfDay(10).withMinuteOfHour(30).withSecondOfMinute(0).withMillisOfSecond(0), // fourth
                    DateTime.now().withHourOfDay(11).withMinuteOfHour(28).withSecondOfMinute(0).withMillisOfSecond(0), // fifth
                    DateTime.now().withHourOfDay(12).withMinuteOfHour(15).withSecondOfMinute(0).withMillisOfSecond(0), // sixth
                    DateTime.now().withHourOfDay(13).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0),  // seventh
                    DateTime.now().withHourOfDay(13).withMinuteOfHour(45).withSecondOfMinute(0).withMillisOfSecond(0), // eight
                    DateTime.now().withHourOfDay(14).withMinuteOfHour(30).withSecondOfMinute(0).withMillisOfSecond(0), // nineth
                    DateTime.now().withHourOfDay(15).withMinuteOfHour(25).withSecondOfMinute(0).withMillisOfSecond(0), // tenth
                    DateTime.now().withHourOfDay(16).withMinuteOfHour(10).withSecondOfMinute(0).withMillisOfSecond(0)  // eleventh
            };

            int count = 0;

            // Stops at the first start time later than the given time.
            for (; !landmark.isBefore(landmarks[count]); count++) {}

            if (dayToCorrectInt(curDay) != dayToCorrectInt(DateTime.now().getDayOfWeek())) {
                count = 0;
            }

            return count;
        }

        /**
         * Returns the index of the shown day's first non-empty hour, or WeekDay.countHours when
         * there is none.
         */
        private int firstLesson() {
            if (timeWeek == null) initTimeWeek();

            int i = 0;
            String lesson = null;

            for (i = 0; i < WeekDay.countHours; i++) {
                lesson = timeWeek.getTimeDays().get(dayToCorrectInt(DayWidgetService.curDay)).getTimeHours().get(i).getSubject();
                if (lesson != null && lesson.length() > 0) break;
            }

            return i;
        }
    }
}
