/*
 * Static helpers: a Wi-Fi/mobile connectivity check, the current time, and parsing of a Tip's date
 * string into calendar fields that are stored back on the same Tip.
 */
package com.evridex.sopharmahealth.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evridex.sopharmahealth.data.Tip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

	public static boolean isConnectionAvailable(Context con) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI);

			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE);

			// Any exception here, including a null NetworkInfo for a missing network type, is
			// caught below and turns into a false result.
			if (wifiInfo.isConnected()) {
				return true;
			} else if (mobileInfo.isConnected()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static Date getCurrentDate() {
		Calendar c = Calendar.getInstance();
		return c.getTime();
	}

	public static void convertDate (Tip tip) {
		// date and time
		try {
			// The pattern expects two-digit day and month and a four-digit year separated by dots.
			// Locale.US keeps the parsing independent of the device locale.
			SimpleDateFormat format = new SimpleDateFormat(
					"dd.MM.yyyy", Locale.US);


			Date tipDate = format.parse(tip.getDateStr());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(tipDate);

			// Calendar counts Sunday as 1 through Saturday as 7, so subtracting 1 gives 0 to 6;
			// MONTH below is already zero-based, with January as 0.
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
			// The parsed string carries no time, so this is midnight local time of that day.
			long date = calendar.getTimeInMillis();

			tip.setDayOfMonth(dayOfMonth);
			tip.setDayOfYear(dayOfYear);
			tip.setDayOfWeek(dayOfWeek);
			tip.setMonth(month);
			tip.setYear(year);
			tip.setDate(date);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
