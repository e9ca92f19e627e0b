package com.belrevo.timetable;

import java.util.List;

/**
 * One school day, with its lessons in the order they appear in the day element of the timetable
 * XML.
 */
public class TimeDay {
	private List<TimeHour> timeHours;

    /**
     * Constructor of TimeDay
     * @param timeHours List of the hours
     */
	public TimeDay(List<TimeHour> timeHours) {
		this.timeHours = timeHours;
	}

    /**
     * Returns the hours of the day
     * @return List of time hours
     */
	public List<TimeHour> getTimeHours() {
		return timeHours;
	}
}
