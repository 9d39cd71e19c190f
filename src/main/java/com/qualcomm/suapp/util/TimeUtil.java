/*
 * Returns the current local time as an underscore-separated string of day, month, year, hour,
 * minute and second.
 */
package com.qualcomm.suapp.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtil {
	
	public static String getCurrentTime() {
		DateFormat dateFormat = new SimpleDateFormat("dd_MM_yyy_HH_mm_ss");
		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}
	
}
