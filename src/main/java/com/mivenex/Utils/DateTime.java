package com.mivenex.Utils;

import java.util.Calendar;

/**
 * Local-time formatting of epoch seconds with PHP-style patterns: Y year, m month, d day,
 * h/H hour (24 h), i minute, s second; other characters are copied.
 */
public class DateTime {
	public static String format(long time, String pattern, int flag) {
		Calendar c = Calendar.getInstance();
		// Seconds to milliseconds, e.g. 90 becomes 90000.
		c.setTimeInMillis(time * 1000);
		StringBuilder sb = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			switch (ch) {
			case 'Y': sb.append(String.format("%04d", c.get(Calendar.YEAR))); break;
			// Calendar months are 0-based, so January prints as 01.
			case 'm': sb.append(String.format("%02d", c.get(Calendar.MONTH) + 1)); break;
			case 'd': sb.append(String.format("%02d", c.get(Calendar.DAY_OF_MONTH))); break;
			case 'h':
			// Both h and H give 24-hour time, e.g. 15, not 03.
			case 'H': sb.append(String.format("%02d", c.get(Calendar.HOUR_OF_DAY))); break;
			case 'i': sb.append(String.format("%02d", c.get(Calendar.MINUTE))); break;
			case 's': sb.append(String.format("%02d", c.get(Calendar.SECOND))); break;
			// Every other character is copied, so "Y/m/d" keeps its slashes.
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	// Epoch seconds as text; "" when not a number
	public static String format(String time, String pattern, int flag) {
		try {
			// Surrounding whitespace is trimmed; "12a" or "" returns "".
			return format(Long.parseLong(time.trim()), pattern, flag);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	// Today as "Y-m-d"
	public static String getCurDateTime() {
		return format(System.currentTimeMillis() / 1000, "Y-m-d", 0);
	}
}
