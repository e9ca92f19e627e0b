/*
 * Fixes the week grid at 11 lesson rows by 5 day columns and maps a zero-based row index to its
 * clock time range, returning null for indexes outside 0 to 10.
 */
package com.belrevo.timetable;

public class WeekDay{

	public static final int countHours = 11, countDays = 5;
	
	public static String getTime(int i){
		String s = null;
		switch(i){
		case 0:
			s = "07:55 - 08:40";
			break;
		case 1:
			s = "08:43 - 09:28";
			break;
		case 2:
			s = "09:43 - 10:28";
			break;
		case 3:
			s = "10:30 - 11:15";
			break;
		case 4:
			s = "11:28 - 12:13";
			break;
		case 5:
			s = "12:15 - 13:00";
			break;
		case 6:
			s = "13:00 - 13:45";
			break;
		case 7:
			s = "13:45 - 14:30";
			break;
		case 8:
			s = "14:30 - 15:15";
			break;
		case 9:
			s = "15:25 - 16:10";
			break;
		case 10:
			s =  "16:10 - 16:55";
			break;
		}
		return s;
	}
}
