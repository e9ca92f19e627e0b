/*
 * Exercises the day and week screens against synced data. setUp syncs, points the static
 * DayActivity.currentWeek at the week the day view opens on, and keeps that TimeWeek to supply
 * expected values. Tests launch the app or build activities directly, switch pages, and click rows
 * with a helper that idles the main looper afterwards. They then compare each row's colour and
 * texts with the TimeHour it shows. currentWeek is shared static state, so each test sets it
 * before building an activity.
 */
package com.belrevo.timetable;

import static com.belrevo.timetable.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimetableViewTest {

    /**
     * Taken at the same index that DayActivity.currentWeek is given in setUp.
     */
    private TimeWeek week;

    @Before
    public void setUp() throws Exception {
        sync("schueler", "geheim");
        DayActivity.currentWeek = currentWeek();
        week = new TimeTable(app()).getTimeWeeks().get(currentWeek());
    }

    private static int background(View view) {
        // Every row and cell background is expected to be a ColorDrawable; any other drawable
        // fails here with a ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The lesson list of a weekday's page in the day view. */
    private static ListView dayPage(DayActivity activity, int day) {
        // Selecting the page and idling makes the pager attach that page's fragment before it is
        // looked up.
        activity.mViewPager.setCurrentItem(day);
        shadowOf(Looper.getMainLooper()).idle();
        // A FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", and this
        // lookup relies on that format.
        Fragment page = activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + day);
        return (ListView) page.getView().findViewById(R.id.listView);
    }

    private static void click(AbsListView list, int position) {
        // A freshly built row view is passed, and the position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFirstStartOnASaturdayWithoutNextWeekShowsTheWeekJustEnded() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Days until Saturday, wrapping the week: on a Wednesday (4) it gives (7 - 4 + 7) % 7 = 3,
        // and on a Saturday it gives 0.
        int toSaturday = (Calendar.SATURDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
        // Adding that many days to the zone's raw offset moves the local date to Saturday while
        // the system clock stays untouched.
        TimeZone.setDefault(new SimpleTimeZone(zone.getRawOffset() + toSaturday * 24 * 3600000, "Saturday"));
        try {
            // Only two weeks are stored, so index 1 has no week after it.
            storeWeeks(new int[]{6, 6, 6, 6, 6}, new int[]{6, 6, 6, 6, 6});
            // The private static started flag is reset so the launch behaves as the first start of
            // the process.
            Field started = DayActivity.class.getDeclaredField("started");
            started.setAccessible(true);
            started.set(null, false);
            DayActivity.currentWeek = 1;
            DayActivity activity = launchApp();
            // on a Saturday, the week just ended is labelled the last one
            assertEquals(app().getString(R.string.lastWeek), activity.getActionBar().getTitle());
        } finally {
            // The default time zone is JVM-wide, so it is restored even if an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dayViewShowsTheWeekWithTitlesColoursAndTheTappedLessonsTime() throws Exception {
        DayActivity activity = launchApp();
        assertEquals(app().getString(R.string.currentWeek), activity.getActionBar().getTitle());
        assertEquals("KW: " + week.getKw(), activity.getActionBar().getSubtitle());
        assertEquals("MONTAG", activity.mSectionsPagerAdapter.getPageTitle(0));
        // There is one page per school day, Monday to Friday, with upper-case titles.
        assertEquals(5, activity.mSectionsPagerAdapter.getCount());

        ListView monday = dayPage(activity, 0);
        for (int hour = 0; hour < WeekDay.countHours; hour++) {
            View row = monday.getAdapter().getView(hour, null, monday);
            TimeHour lesson = week.getTimeDays().get(0).getTimeHours().get(hour);
            assertEquals(lesson.getColor(), background(row));
            // A null subject shows as empty text. The time column numbers rows from 1, so row 0
            // shows "1".
            assertEquals(lesson.getSubject() == null ? "" : lesson.getSubject(), text(row, R.id.time_subject));
            assertEquals(String.valueOf(hour + 1), text(row, R.id.time_time));
        }

        click(monday, 7);
        // Tapping a lesson shows its time from WeekDay.getTime as a toast.
        assertEquals(WeekDay.getTime(7), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lastAndNextWeekMoveThroughTheStoredWeeks() {
        // With currentWeek at 3, next week changes nothing and the screen stays open. Last week
        // lowers the value to 2, finishes the screen and starts a new DayActivity for that week.
        DayActivity.currentWeek = 3;
        DayActivity activity = Robolectric.buildActivity(DayActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_next_week);
        assertEquals(3, DayActivity.currentWeek);
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.action_last_week);
        assertEquals(2, DayActivity.currentWeek);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(".DayActivity"), names(startedActivities()));
    }

    @Test
    public void weekViewShowsEachWeekAsAGrid() throws Exception {
        WeekActivity activity = openFromMenu(launchApp(), R.id.action_week);
        assertEquals(app().getString(R.string.week_view), activity.getActionBar().getTitle());
        assertEquals("KW: " + week.getKw(), activity.getActionBar().getSubtitle());
        // The week view has four pages, and the page shown is the one at currentWeek's index.
        assertEquals(4, activity.mSectionsPagerAdapter.getCount());

        Fragment page = activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.week_container + ":" + currentWeek());
        GridView grid = (GridView) page.getView().findViewById(R.id.week_table);
        assertEquals(55, grid.getAdapter().getCount());
        for (int position = 0; position < 55; position++) {
            View cell = grid.getAdapter().getView(position, null, grid);
            // The grid runs row by row over the hours: day = position % 5 and hour = position / 5.
            // For example, 22 gives day 2 and hour index 4.
            TimeHour lesson = week.getTimeDays().get(position % 5).getTimeHours().get(position / 5);
            assertEquals(lesson.getColor(), background(cell));
            // Choice cells show the select prompt. Green cells are skipped, and every other cell
            // shows its room or empty text.
            if (lesson.getColor() == Color.BLUE)
                assertEquals(app().getString(R.string.select_subject), text(cell, R.id.week_subject1));
            else if (lesson.getColor() != Color.GREEN)
                assertEquals(lesson.getRoom() == null ? "" : lesson.getRoom(), text(cell, R.id.week_room1));
        }
        // Lesson 4 on Wednesday is a choice of two subjects
        click(grid, 22);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void choosingASubjectStoresItAndTheViewsShowItAfterTheRestart() throws Exception {
        DayActivity activity = launchApp();
        // Wednesday's row 4 is the same two-subject choice as grid cell 22.
        click(dayPage(activity, 2), 4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Three entries: the two subjects plus one more, and entry 0 is subject 40.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        assertTrue(new SubjectSelection("selection.xml", app()).containsSelected("40"));
        // Storing the choice restarts the app through LaunchActivity. Opening that activity, then
        // the activity it starts, gives a day view built from the new selection.
        List<Intent> restart = startedActivities();
        assertEquals(Arrays.asList(".LaunchActivity"), names(restart));
        open(restart.get(0));
        DayActivity restarted = open(startedActivities().get(0));
        ListView wednesday = dayPage(restarted, 2);
        assertEquals("Rk", text(wednesday.getAdapter().getView(4, null, wednesday), R.id.time_subject));

        // "- - -" drops every listed subject: a lesson of its own turns into an empty block
        ListView monday = dayPage(restarted, 0);
        // The long-click listener is called directly with a null view, so the listener must not
        // need the row view.
        monday.getOnItemLongClickListener().onItemLongClick(monday, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // A fresh TimeTable is built so the change is read back from the stored selection.
        TimeHour hidden = new TimeTable(app()).getTimeWeeks().get(currentWeek()).getTimeDays().get(0).getTimeHours().get(0);
        assertNull(hidden.getSubject());
        assertEquals(Color.LTGRAY, hidden.getColor());
    }
}
