/*
 * Holds the push sender id and the key names for a message's text, subtitle, ticker text, link and
 * title.
 */
package com.evridex.sopharmahealth.gcm;

public class GCMConstants {
	// Project number
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String EXTRA_MESSAGE = "message";

	public static final String SUBTITLE = "subtitle";
	public static final String TICKER_TEXT = "tickerText";
	public static final String URL = "url";
	public static final String TITLE = "title";
}
