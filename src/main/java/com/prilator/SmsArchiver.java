package com.prilator;

import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * The monthly archive holds every SMS up to the end of the previous month, local time.
 */
public class SmsArchiver {

	private long maxTime;

	public SmsArchiver() {
		Calendar monthStart = Calendar.getInstance();
		monthStart.set(Calendar.DAY_OF_MONTH, 1);
		monthStart.set(Calendar.HOUR_OF_DAY, 0);
		monthStart.set(Calendar.MINUTE, 0);
		monthStart.set(Calendar.SECOND, 0);
		monthStart.set(Calendar.MILLISECOND, 0);
		maxTime = monthStart.getTimeInMillis() - 1;
	}

	/**
	 * @return the last millisecond of the previous month
	 */
	public long getMaxTime() {
		return maxTime;
	}

	/**
	 * @return the archive file's name, for the previous month
	 */
	public String getFilename() {
		return "sms_archive_" + DateFormat.format("yyyyMM", maxTime) + ".tsv";
	}
}
