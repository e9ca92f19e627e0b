/*
 * Checks how TimeTable turns stored timetable XML into weeks, days and lesson hours with colours,
 * subjects and statuses. lessons stores one week, number 51, whose only day is DAY. It then writes
 * sync_last, builds a fresh TimeTable and returns that day's hours. The sync time decides whether
 * lesson flags still apply, and a saved SubjectSelection changes which subjects show or hide.
 */
package com.belrevo.timetable;

import static com.belrevo.timetable.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeTableTest {

    /**
     * Eight lessons, one per case. Index 0 has flags ST and a text; 1 has E, which the tests
     * expect as cancelled; 2 has A, expected as absence; 3 has P, expected as exam. Index 4 has
     * only a text, 5 is a choice of subjects 40 and 41, 6 has A again, and 7 is empty and free.
     */
    private static final String DAY = "<day>"
            + "<lesson id='1' subject='M' teacher='Ma' room='A1' flags='ST' text='Vertretung'/>"
            + "<lesson id='2' subject='D' teacher='Hk' room='B2' flags='E'/>"
            + "<lesson id='3' subject='E' teacher='Se' room='B2' flags='A'/>"
            + "<lesson id='4' subject='Ph' teacher='Ol' room='N1' flags='P'/>"
            + "<lesson id='5' subject='G' teacher='Pe' room='A2' text='Exkursion'/>"
            + "<lesson><subject id='40' subject='Rk'/><subject id='41' subject='Eth'/></lesson>"
            + "<lesson id='7' subject='Bio' teacher='Kre' room='N3' flags='A'/>"
            + "<lesson/></day>";

    private List<TimeHour> lessons(long syncLast) throws Exception {
        // sync_last is written before new TimeTable so the parse sees the time that decides
        // whether flags are still current.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("sync_last", syncLast).commit();
        storeTimetable("<plan><timetable><week numberInYear='51'>" + DAY + "</week></timetable></plan>");
        TimeTable timeTable = new TimeTable(app());
        // The week number comes from the numberInYear attribute.
        assertEquals(51, timeTable.getTimeWeeks().get(0).getKw());
        return timeTable.getTimeWeeks().get(0).getTimeDays().get(0).getTimeHours();
    }

    @Test
    public void flagsOfARecentSyncColourTheLessons() throws Exception {
        List<TimeHour> hours = lessons(System.currentTimeMillis());
        assertEquals(Color.YELLOW, hours.get(0).getColor());
        assertEquals(Color.RED, hours.get(0).getColorTeacher());
        assertEquals("Vertretung", hours.get(0).getStatus());
        // A cancelled lesson replaces its subject with the cancelled text, turns red and drops its
        // room.
        assertEquals(app().getString(R.string.tt_canceled), hours.get(1).getSubject());
        assertEquals(Color.RED, hours.get(1).getColor());
        assertNull(hours.get(1).getRoom());
        assertEquals(app().getString(R.string.tt_absence), hours.get(2).getSubject());
        assertEquals(app().getString(R.string.tt_exam), hours.get(3).getStatus());
        assertEquals(0xFFFFA500, hours.get(3).getColor());
        assertEquals(Color.GREEN, hours.get(4).getColor());
        assertEquals("Exkursion", hours.get(4).getSubject());
        assertEquals(Color.BLUE, hours.get(5).getColor());
        // A lesson made of several subject elements gets the subject ids joined by ';' as its id
        // and is coloured blue.
        assertEquals("40;41", hours.get(5).getId());
        assertTrue(hours.get(7).getFree());
        assertEquals(Color.LTGRAY, hours.get(7).getColor());
    }

    @Test
    public void flagsOlderThanADayAreDropped() throws Exception {
        // 25 hours back is just past the one-day age the test name gives, so every flag is
        // ignored.
        List<TimeHour> hours = lessons(DateTime.now().minusHours(25).getMillis());
        assertEquals(Color.WHITE, hours.get(1).getColor());
        // Without its E flag, lesson 1 keeps its own subject and the plain white colour.
        assertEquals("D", hours.get(1).getSubject());
        // without a flag the text becomes a free green block
        assertEquals(Color.GREEN, hours.get(0).getColor());
    }

    @Test
    public void deletedSubjectsHideUnlessAbsentAndSelectedAlternativeShows() throws Exception {
        SubjectSelection selection = new SubjectSelection("selection.xml", app());
        selection.addDeleted("2");
        selection.addDeleted("7");
        selection.addSelected("41");
        selection.save();
        List<TimeHour> hours = lessons(System.currentTimeMillis());
        // Deleted lesson 2 loses its subject and turns light grey like a free hour. Deleted lesson
        // 7 still shows because its A flag marks an absence. Selecting 41 makes the choice lesson
        // show Eth.
        assertNull(hours.get(1).getSubject());
        assertEquals(Color.LTGRAY, hours.get(1).getColor());
        assertEquals(app().getString(R.string.tt_absence), hours.get(6).getSubject());
        assertEquals("Eth", hours.get(5).getSubject());
    }

    @Test
    public void unreadableTimetableGivesOneEmptyWeek() throws Exception {
        // 'x' is not a number. The whole parse then falls back to a single week with number 0,
        // whose days each have 11 empty hours.
        storeTimetable("<plan><timetable><week numberInYear='x'>" + DAY + "</week></timetable></plan>");
        List<TimeWeek> weeks = new TimeTable(app()).getTimeWeeks();
        assertEquals(1, weeks.size());
        assertEquals(0, weeks.get(0).getKw());
        assertEquals(11, weeks.get(0).getTimeDays().get(4).getTimeHours().size());
    }
}
