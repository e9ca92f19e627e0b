/*
 * Robolectric tests of the grade screen and its subject drawer, run on timetables put in place
 * through TestSupport's sync and storeTimetable. They check the table of the first subject after
 * opening the screen from the launch menu, the switch to another subject from the drawer, a
 * rebuild from saved state after the static GradeNewActivity.grades was cleared, and that the
 * screen finishes when the timetable has no marks. The helper table turns the shown page into one
 * string, so each case is a single assertEquals.
 */
package com.belrevo.timetable;

import static com.belrevo.timetable.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GradeTest {

    /** The rows of the subject page that is shown, as "year | cert | exam". */
    private static String table(GradeNewActivity activity) {
        // Runs pending main-looper work, such as fragment transactions from a selection, so the
        // page read below is the current one.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.container);
        ListView list = (ListView) page.getView().findViewById(R.id.grade_list);
        StringBuilder rows = new StringBuilder();
        // Stops one short of the adapter count, so the final entry is left out of the string; the
        // first entry gives the header row.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.grade_year)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.grade_cert)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.grade_exam)).getText()).append("\n");
        }
        return rows.toString();
    }

    @Test
    public void showsTheFirstSubjectAndTheOneChosenInTheDrawer() throws Exception {
        sync("schueler", "geheim");
        DayActivity.currentWeek = currentWeek();
        GradeNewActivity activity = openFromMenu(launchApp(), R.id.action_grades);
        assertEquals("Halbjahr | Zeugnis | Klausur\n11/1 | 2 | 2, 3\n11/2 | 1 | 1\n", table(activity));
        assertEquals("Mathematik", activity.getActionBar().getTitle());

        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(4, drawer.getAdapter().getCount());
        assertEquals("Deutsch", ((TextView) drawer.getAdapter().getView(1, null, drawer)).getText().toString());
        // Goes through the list's click listener, the same path as a tap, so selectItem switches
        // the page to Deutsch.
        drawer.performItemClick(null, 1, 1);
        assertEquals("Halbjahr | Zeugnis | Klausur\n11/1 | 3 | 3\n11/2 | 2 | 2, 3\n", table(activity));
        // The title is checked after a menu rebuild and a looper run, the same step the drawer
        // fragment uses for menu and title changes.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Deutsch", activity.getActionBar().getTitle());
    }

    @Test
    public void aScreenRecreatedAfterTheProcessDiedShowsItsSubject() throws Exception {
        sync("schueler", "geheim");
        ActivityController<GradeNewActivity> screen = Robolectric.buildActivity(GradeNewActivity.class).setup();
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        // Clearing the static list stands for a process that died; the rebuilt activity must load
        // the grades again instead of finishing.
        GradeNewActivity.grades = null;
        GradeNewActivity recreated = Robolectric.buildActivity(GradeNewActivity.class).setup(state).get();
        assertFalse(recreated.isFinishing());
        assertEquals("Halbjahr | Zeugnis | Klausur\n11/1 | 2 | 2, 3\n11/2 | 1 | 1\n", table(recreated));
    }

    @Test
    public void withoutMarksTheScreenCloses() throws Exception {
        storeTimetable("<plan><timetable/></plan>");
        GradeNewActivity activity = Robolectric.buildActivity(GradeNewActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
