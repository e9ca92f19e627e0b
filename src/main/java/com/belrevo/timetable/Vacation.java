/*
 * Holds a named holiday period and computes day counts between its dates, with each date first
 * moved to the start of its day so the time of day is ignored.
 */
package com.belrevo.timetable;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class Vacation {
    private DateTime beginning;
    private DateTime end;
    private String name;
    public Vacation(DateTime beginning, DateTime end, String name) {
        this.beginning = beginning;
        this.end = end;
        this.name = name;
    }

    public DateTime getBeginning() {
        return beginning;
    }

    public DateTime getEnd() {
        return end;
    }

    public String getName() {
        return name;
    }

    public int getUntil() {
        DateTime now = DateTime.now();
        // The count is negative once the beginning has passed; from today to tomorrow it is 1.
        Days d = Days.daysBetween(now.withTimeAtStartOfDay(), beginning.withTimeAtStartOfDay());
        return d.getDays();
    }

    public int getLength() {
        // Counts whole days between the two dates, so Monday to Friday of one week gives 4.
        Days d = Days.daysBetween(beginning.withTimeAtStartOfDay(), end.withTimeAtStartOfDay());
        return d.getDays();
    }
}
