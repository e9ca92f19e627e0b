/*
 * Checks the holiday list screen. With Joda's clock fixed, the test syncs, launches the app and
 * opens VacationActivity from the day view's menu. It then compares each row's heading, date range
 * and remaining/length texts, joined into one string. Without synced holiday data the screen
 * finishes at once and shows a toast. tearDown returns Joda's clock to system time.
 */
package com.belrevo.timetable;

import static com.belrevo.timetable.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VacationTest {

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * The three texts are joined with " | ", so one equality checks the whole row.
     */
    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.textVacationHead)).getText() + " | "
                + ((TextView) view.findViewById(R.id.textVacationDuration)).getText() + " | "
                + ((TextView) view.findViewById(R.id.textVacationRemaining)).getText();
    }

    @Test
    public void listsTheComingVacationsUpToTheNextSummer() throws Exception {
        // The clock is fixed before the sync, so each row's "In N Tagen" count is measured from
        // the same moment on every run.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 9, 1, 10, 0).getMillis());
        sync("schueler", "geheim");
        // The day view needs its week set before the launch that the menu is opened from.
        DayActivity.currentWeek = currentWeek();
        VacationActivity activity = openFromMenu(launchApp(), R.id.action_vacation);
        assertFalse(activity.isFinishing());

        ListView list = (ListView) activity.findViewById(R.id.vacation_list);
        // an empty header and footer frame the four rows
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Herbstferien 2026 | 12.10 - 23.10 | In 41 Tagen / 11 Tage lang", row(list, 1));
        assertEquals("Weihnachtsferien 2026 | 21.12 - 07.01 | In 111 Tagen / 17 Tage lang", row(list, 2));
        assertEquals("Osterferien 2027 | 30.03 - 10.04 | In 210 Tagen / 11 Tage lang", row(list, 3));
        assertEquals("Sommerferien 2027 | 06.07 - 14.08 | In 308 Tagen / 39 Tage lang", row(list, 4));
    }

    @Test
    public void withoutHolidayDataTheScreenCloses() {
        // No sync has run here, so there is no holiday data.
        VacationActivity activity = Robolectric.buildActivity(VacationActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
