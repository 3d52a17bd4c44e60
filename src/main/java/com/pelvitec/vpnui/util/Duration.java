/*
 * Splits a count of minutes into days, hours and minutes, and prints the largest nonzero unit with
 * the one below it, or minutes alone.
 */
package com.pelvitec.vpnui.util;

import java.util.concurrent.TimeUnit;

public final class Duration {

	int days = 0;
	int hours = 0;
	int minutes = 0;
	
	public Duration(final int duration) {
		super();
		// For 1500: days 1, hours 25 − 24 = 1, minutes 1500 − 25·60 = 0, printed "1d 1h"; 90
		// prints "1h 30m"; 45 prints "45 mins".
		days = (int)TimeUnit.MINUTES.toDays(duration);
		hours = (int)TimeUnit.MINUTES.toHours(duration) - (days * 24);
		minutes = (int)TimeUnit.MINUTES.toMinutes(duration) - (int)(TimeUnit.MINUTES.toHours(duration) * 60);
	}

	@Override
	public final String toString() {
		if (days != 0) {
			return days + "d " + hours + "h";
		} else if (hours != 0) {
			return hours + "h " + minutes + "m";
		} else {
			return minutes + " mins";
		}
	}
	
}
