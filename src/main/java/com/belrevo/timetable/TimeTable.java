/*
 * Builds TimeWeek, TimeDay and TimeHour objects from the stored "timeTableXml" file, laid out as
 * root > timetable > week > day > lesson. Each lesson is filtered through the user's subject
 * selection and coloured by its flag. The constructor loads SubjectSelection before parse because
 * switchPlan consults it. For each lesson, switchPlan returns the selected alternative, a blue
 * placeholder listing the alternative ids, or a single hour that convertFlag colours. The
 * hasStatus field is reset for each week, set by convertFlag and copied into the week. On any
 * parse failure the list holds a single empty week, and showDialog turns a placeholder's ids into
 * a SelectDialog.
 */
package com.belrevo.timetable;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.joda.time.DateTime;
import org.joda.time.Hours;

public class TimeTable {
    private List<TimeWeek> timeWeeks = new ArrayList<>();
    private Context context;
    /**
     * Shared between parse and convertFlag and meaningful only while one week is being parsed.
     */
    private boolean hasStatus = false;

    /**
     * Read by switchPlan to choose or hide subjects.
     */
    SubjectSelection subjectSelection;

    /**
     * TimeTable read the Xml file and make it easy to select just the current week
     * @param context
     */
    public TimeTable(Context context) {
        this.context = context;
        subjectSelection = new SubjectSelection("selection.xml", context);
        parse();
    }

    /**
     * @return List of TimeWeeks
     */
    List<TimeWeek> getTimeWeeks() {
        return timeWeeks;
    }

    /**
     * Read xml file and parse it to timeWeeks
     */
    private void parse() {
        // This is the file written by Save.saveTimeTable.
        try (InputStream inputStream = context.openFileInput("timeTableXml")) {
            Document document = new SAXBuilder().build(inputStream);
            timeWeeks.clear();
            // A missing "timetable" child makes getChild return null; the resulting exception is
            // caught below and yields the empty timetable.
            List<Element> weeks = document.getRootElement().getChild("timetable").getChildren("week");
            for (Element week : weeks) {
                // Reset per week, so one week's status does not leak into the next.
                hasStatus = false;
                List<TimeDay> timeDays = new ArrayList<>();
                List<Element> days = week.getChildren("day");
                for (Element element : days) {
                    List<Element> hours = element.getChildren("lesson");
                    List<TimeHour> timeHours = new ArrayList<>();
                    for (Element hour : hours) {
                        timeHours.add(switchPlan(hour));
                    }
                    timeDays.add(new TimeDay(timeHours));
                }
                // A missing "numberInYear" attribute makes parseInt throw, which replaces the
                // whole table, not just this week.
                TimeWeek timeWeek = new TimeWeek(timeDays, Integer.parseInt(week.getAttributeValue("numberInYear")));
                timeWeek.setStatus(hasStatus);
                timeWeeks.add(timeWeek);
            }
        } catch (Exception e) {
            Log.e("Parser", e.toString());
            // Clearing drops weeks parsed before the failure, so real and empty weeks are never
            // mixed.
            timeWeeks.clear();
            timeWeeks.add(createEmptyTimetable());
        }
    }

    /**
     * Get TimeHour by JDOM Element
     * @param hour Element
     * @return TimeHour
     */
    private TimeHour switchPlan(Element hour) {
        // Several subject children mean alternative subjects in the same slot.
        if (hour.getChildren("subject").size() > 1) {
            String sum = "";
            for (Element element : hour.getChildren("subject")) {
                String id = element.getAttributeValue("id");
                // The first selected alternative wins; recursing with the subject element takes
                // the single-subject branch and reads its attributes.
                if (subjectSelection.containsSelected(id)) {
                    return switchPlan(element);
                } else {
                    sum += ";" + id;
                }
            }
            // For ids 12 and 15 with neither selected, sum goes from ";12;15" to "12;15", which
            // becomes the placeholder's id.
            if (!sum.isEmpty())
                sum = sum.substring(1);
            // A blue, non-free block whose id lists the alternatives for showDialog.
            return new TimeHour(null, null, null, null, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLUE, false, null, sum);
        } else {
            // With one subject child, attributes come from that child; otherwise they come from
            // the lesson element itself.
            if (hour.getChild("subject") != null) {
                hour = hour.getChild("subject");
            }
            String subject = hour.getAttributeValue("subject");
            String id = hour.getAttributeValue("id");
            String room = hour.getAttributeValue("room");
            String teacher = hour.getAttributeValue("teacher");
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // sync_last defaults to 0, the epoch, so without a recorded sync the age exceeds 24
            // hours and flags are ignored.
            long last = settings.getLong("sync_last", 0);
            DateTime lastRefresh = new DateTime(last);
            String flag;
            // hoursBetween truncates to whole hours, so a sync 24 h 50 min ago gives 24, which is
            // not above 24, and flags still apply.
            if (Hours.hoursBetween(lastRefresh, DateTime.now()).getHours() > 24)
                flag = null;
            else
                flag = hour.getAttributeValue("flags");

            // The condition reduces to flag not equal to "A": a deleted subject is hidden unless
            // it is flagged "A".
            if ((subjectSelection.containsDeleted(id)) && ((flag != null && !flag.equals("A")) || flag == null)) {
                return getEmptyTimeHour();
            } else {
                String status;
                // The holidays attribute takes precedence over the text attribute as the status.
                String holidays = hour.getAttributeValue("holidays");
                if (holidays == null)
                    status = hour.getAttributeValue("text");
                else
                    status = holidays;
                // The block starts out free whenever any status text exists.
                TimeHour timeHour = new TimeHour(subject, teacher, room, status, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.WHITE, status != null, flag, id);
                return convertFlag(flag, timeHour, hour);
            }
        }
    }

    /**
     * Empty TimeHour
     * @return TimeHour
     */
    private TimeHour getEmptyTimeHour() {
        return new TimeHour(null, null, null, null, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.LTGRAY, true, null, null);
    }

    /**
     * Convert flags
     * @param flag From String
     * @param timeHour TimeHour to init
     * @param element Containing JDOM
     * @return TimeHour with information
     */
    private TimeHour convertFlag(String flag, TimeHour timeHour, Element element) {
        // Empty subjects become grey free blocks before flag handling, so a flag can still change
        // the colour.
        if (timeHour.getSubject() == null || timeHour.getSubject().equals("")) {
            timeHour.setFreedom(true);
            timeHour.setColor(Color.LTGRAY);
        }

        if (flag != null) {
            switch (flag) {
                case "ST":
                    timeHour.setColorRoom(Color.RED);
                    timeHour.setColorTeacher(Color.RED);
                    timeHour.setColor(Color.YELLOW);
                    timeHour.setColorStatus(Color.RED);
                    break;
                // Same styling as "ST".
                case "SST":
                    timeHour.setColorRoom(Color.RED);
                    timeHour.setColorTeacher(Color.RED);
                    timeHour.setColor(Color.YELLOW);
                    timeHour.setColorStatus(Color.RED);
                    break;
                case "N":
                    timeHour.setColorTeacher(Color.RED);
                    break;
                case "SR":
                    timeHour.setColorStatus(Color.RED);
                    timeHour.setColor(Color.YELLOW);
                    break;
                case "S":
                    timeHour.setColorRoom(Color.RED);
                    timeHour.setColor(Color.YELLOW);
                    break;
                // The lesson content is replaced by the localized cancellation text on a red
                // block.
                case "E":
                    timeHour.setFreedom(true);
                    timeHour.setColor(Color.RED);
                    timeHour.setStatus(null);
                    timeHour.setRoom(null);
                    timeHour.setTeacher(null);
                    timeHour.setSubject(context.getString(R.string.tt_canceled));
                    break;
                // The status text, when present, becomes the subject shown, and the status is
                // cleared.
                case "A":
                    timeHour.setFreedom(true);
                    timeHour.setColor(Color.YELLOW);
                    timeHour.setColorSubject(Color.RED);
                    timeHour.setRoom(null);
                    timeHour.setTeacher(null);
                    if (timeHour.getStatus() == null) {
                        timeHour.setSubject(context.getString(R.string.tt_absence));
                    } else {
                        timeHour.setSubject(timeHour.getStatus());
                        timeHour.setStatus(null);
                    }
                    break;
                // The exam status set here later makes hasStatus true for the week.
                case "P":
                    timeHour.setStatus(context.getString(R.string.tt_exam));
                    timeHour.setColorStatus(Color.RED);
                    timeHour.setColor(0xFFFFA500);
                    break;
            }
        }
        // Without a usable flag, including stale flags dropped above, any status is shown as the
        // subject of a green free block.
        if (flag == null && timeHour.getStatus() != null) {
            timeHour.setColor(Color.GREEN);
            timeHour.setSubject(timeHour.getStatus());
            timeHour.setFreedom(true);
            timeHour.setStatus(null);
        }
        // Only status text that survives flag handling marks the week; "A", for example, clears
        // its status.
        if (timeHour.getStatus() != null && !timeHour.getStatus().equals("")) {
            hasStatus = true;
        }
        return timeHour;
    }

    /**
     * Create an empty timetable to show instead of data
     * @return empty timetable
     */
    private TimeWeek createEmptyTimetable() {
        List<TimeDay> timeDays = new ArrayList<>();
        // The grid size comes from WeekDay.countDays and WeekDay.countHours.
        for (int i = 0; i < WeekDay.countDays; i++) {
            List<TimeHour> timeHours = new ArrayList<>();
            for (int j = 0; j < WeekDay.countHours; j++) {
                timeHours.add(new TimeHour("", "", "", "", Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.LTGRAY, true, null, null));
            }
            timeDays.add(new TimeDay(timeHours));
        }
        // Week number 0 marks this placeholder week.
        return new TimeWeek(timeDays, 0);
    }

    /**
     * Shows a Dialog with saved subjects
     * @param timeHour Time hour containing ids
     * @param fragmentManager Fragment manager for show
     */
    public static void showDialog(TimeHour timeHour, FragmentManager fragmentManager) {
        // For the id "12;15" the split gives {"12", "15", "- - -"}; the last entry is the option
        // that deletes all the others.
        String subject = timeHour.getId() + ";- - -";
        SelectDialog selectDialog = new SelectDialog();
        selectDialog.setSubjects(subject.split(";"));
        selectDialog.show(fragmentManager, "select");
    }
}
