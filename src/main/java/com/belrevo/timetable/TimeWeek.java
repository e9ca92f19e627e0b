package com.belrevo.timetable;

import java.util.List;

/**
 * One week of days, tagged with the numberInYear attribute, or with 0 for the placeholder built
 * when parsing fails.
 */
public class TimeWeek {
	private List<TimeDay> timeDays;
	private int kw;
	/**
	 * Not set by the constructor, so it stays false until TimeTable calls setStatus.
	 */
	private boolean status;

    /**
     * Constructor for the time week
     * @param timeDays List of time days with its lessons
     * @param kw represents the number of the week
     */
	public TimeWeek(List<TimeDay> timeDays, int kw) {
		this.timeDays = timeDays;
		this.kw = kw;
	}

    /**
     * Return time days for further iteration
     * @return list of days with lessons
     */
	public List<TimeDay> getTimeDays() {
		return timeDays;
	}

    /**
     * Return number of the time week
     * @return number of the week
     */
	public int getKw() {
		return kw;
	}

    /**
     * Whether any lesson of the week has a status
     * @return the hasSubstitution
     */
	public boolean isStatus() {
		return status;
	}

    /**
     * Indicates that any information where status should be displayed
     * @param hasSubstitution the hasSubstitution to set
     */
	public void setStatus(boolean hasSubstitution) {
		this.status = hasSubstitution;
	}
}
