package com.garneria.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

	/**
	 * @return seconds since 1970-01-01 UTC.
	 */
	public static long unixTimestamp() {
		return System.currentTimeMillis() / 1000;
	}

	public static String currentTimeSql(boolean local) {
		return convertTimestampToSql(System.currentTimeMillis(), local);
	}

	/**
	 * @param millis milliseconds since 1970-01-01 UTC
	 * @param local true for the device's time zone, false for UTC
	 * @return SQL datetime text, such as 2014-05-01 11:00:00
	 */
	public static String convertTimestampToSql(long millis, boolean local) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		if (!local) {
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return format.format(new Date(millis));
	}
}
