package com.lantavel.rickrossbestsong;

import java.util.Locale;

/** Formats a position or duration in milliseconds as m:ss, or h:mm:ss from one hour on. */
public class TimeFormatter {

	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
