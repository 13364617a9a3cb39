/*
 * Formats times as compact digit strings using AppUtils.padLeft. formatTimestamp gives yyMMdd
 * HH:mm:ss:SSS in the caller's Calendar, and buildStampedId wraps a second-resolution
 * yyyyMMddHHmmss stamp of the current time in a prefix and suffix.
 */
package com.ib.banking.util;

import java.util.Calendar;

public class TimeFormats {
	
	/**
	 * Raw zone offset in whole hours, computed once at class load and truncated toward zero, so
	 * 19800000 ms gives 5.
	 */
	private static final int timeZoneOffset = Calendar.getInstance().getTimeZone().getRawOffset() / 3600000;

	/**
	 * Changes the time of the caller's cal; only the last two digits of the year are appended.
	 */
	public static String formatTimestamp(long time, Calendar cal) {
		cal.setTimeInMillis(time);
		
		StringBuilder sb = new StringBuilder(20);
		
		String y = AppUtils.padLeft(cal.get(Calendar.YEAR), 2);	
		sb.append(y, y.length() > 2 ? y.length() - 2 : 0, y.length());
		sb.append(AppUtils.padLeft(cal.get(Calendar.MONTH) + 1, 2));
		sb.append(AppUtils.padLeft(cal.get(Calendar.DAY_OF_MONTH), 2));
		
		sb.append(' ');
		appendTime(cal, sb, true);
		
		return sb.toString();
	}
	
	private static void appendTime(Calendar cal, StringBuilder sb, boolean withMillis) {
		sb.append(AppUtils.padLeft(cal.get(Calendar.HOUR_OF_DAY), 2));
		sb.append(':');
		sb.append(AppUtils.padLeft(cal.get(Calendar.MINUTE), 2));
		sb.append(':');
		sb.append(AppUtils.padLeft(cal.get(Calendar.SECOND), 2));
		if (withMillis) {
			sb.append(':');
			sb.append(AppUtils.padLeft(cal.get(Calendar.MILLISECOND), 3));
		}
	}
		
    public static String buildStampedId(String prefix, String suffix) {
        final Calendar cal = Calendar.getInstance();
        // The capacity assumes 14 stamp digits, and prefix and suffix must not be null. Two calls
        // in the same second with the same prefix and suffix return equal ids.
        StringBuffer sb = new StringBuffer(prefix.length() + suffix.length() + 14);
        sb.append(prefix);

        sb.append(cal.get(Calendar.YEAR));
        sb.append(AppUtils.padLeft(cal.get(Calendar.MONTH) + 1, 2));
        sb.append(AppUtils.padLeft(cal.get(Calendar.DATE), 2));

        sb.append(AppUtils.padLeft(cal.get(Calendar.HOUR_OF_DAY), 2));
        sb.append(AppUtils.padLeft(cal.get(Calendar.MINUTE), 2));
        sb.append(AppUtils.padLeft(cal.get(Calendar.SECOND), 2));

        sb.append(suffix);
        return sb.toString();
    }
}
