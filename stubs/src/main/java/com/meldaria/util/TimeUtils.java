// Stand-in for the platform (not part of the module): time helpers.
package com.meldaria.util;

import java.sql.Timestamp;
import java.util.Calendar;

public class TimeUtils {

	/** Minutes from de to ate, counted on the clock's minutes (negative when ate is earlier). */
	public static long getDifferenceInMinutes(Timestamp de, Timestamp ate) {
		return getTimeInMinutes(ate) - getTimeInMinutes(de);
	}

	/** The instant in whole minutes since the epoch. */
	public static int getTimeInMinutes(Timestamp ts) {
		return (int) (ts.getTime() / 60000L);
	}

	/** Today's midnight (local time) in milliseconds. */
	public static long getToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}
}
