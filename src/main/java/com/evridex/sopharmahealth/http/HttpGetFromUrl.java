/*
 * Performs a blocking HTTP GET and returns the response body as one string, using the ETag header
 * to skip bodies already fetched. The caller passes the last ETag it stored and a preferences
 * editor. On a 200 reply the method compares the header: a match returns null, and otherwise the
 * new ETag is written under the Bulgarian or English key before the body is read. A failed
 * connection, a non-200 status or a read error all give null.
 */
package com.evridex.sopharmahealth.http;

import android.content.SharedPreferences;
import android.util.Log;

import com.evridex.sopharmahealth.utils.Consts;
import com.evridex.sopharmahealth.utils.Language;
import com.evridex.sopharmahealth.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpGetFromUrl {

	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int DEFAULT_TIMEOUT = 20000; // 20 Seconds...
	private static final String charset = "UTF-8";

	/**
	 * Does network I/O, so it must run off the main thread; null means either an unchanged ETag or
	 * a failure, and callers cannot tell the two apart.
	 */
	public static String getFromUrl(String url, String eTagValue, int language, SharedPreferences.Editor editor) {
		if (url == null || url.equals(""))
			throw new NullPointerException("URL cannot be NULL");
		String result = null;
		HttpURLConnection connection = null;
		InputStream in = null;
		// Stays 0 if the status cannot be read, which fails the 200 check below and yields null.
		int responseCode = 0;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (connection != null) {
			connection.setReadTimeout(DEFAULT_TIMEOUT);
			connection.setConnectTimeout(DEFAULT_TIMEOUT);
			try {
				connection.setRequestMethod("GET");
			} catch (Exception e) {
				e.printStackTrace();
			}
			connection.setRequestProperty("Connection", "Close");
			connection.setRequestProperty("Charset", charset);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			try {
				responseCode = connection.getResponseCode();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (responseCode == HttpURLConnection.HTTP_OK) {
				Map<String, List<String>> headerFields = connection.getHeaderFields();

				if (headerFields != null) {
					for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
						String key = entry.getKey();
						if (key != null) {
							Logger.getInstance().write("KEY: " + key + " VALUE: " + entry.getValue().toString());
						}
						// Header names are matched without regard to case.
						if (key != null && key.toLowerCase().equals("ETag".toLowerCase())) {
							// The header's value list is turned into text with its brackets, so a
							// header "abc" becomes [abc]; the stored value has the same form, so
							// later comparisons match.
							String value = entry.getValue().toString().replace("\"", "");
							Log.e("", "VALUE: " + value + " ETAG: " + eTagValue);
							if (eTagValue != null && eTagValue.equals(value)) {
								// already loaded, nothing new to return
								connection.disconnect();
								return null;
							} else {
								// Any language other than LANG_BG is stored under the English key.
								if (language == Language.LANG_BG)
									editor.putString(Consts.ETAG_BG, value).apply();
								else
									editor.putString(Consts.ETAG_EN, value).apply();
							}
						}
					}
				}

				try {
					in = new BufferedInputStream(connection.getInputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (in != null) {
					InputStreamReader inputReader = null;
					try {
						inputReader = new InputStreamReader(in, charset);
					} catch (UnsupportedEncodingException e1) {
					}

					if (inputReader != null) {
						BufferedReader bufferedReader = null;
						try {
							bufferedReader = new BufferedReader(inputReader, 8 * 1024);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (bufferedReader != null) {
							StringBuilder stringBuilder = new StringBuilder();

							String line = null;
							try {
								// Lines are joined without their line breaks, which leaves JSON
								// intact but changes multi-line text.
								while ((line = bufferedReader.readLine()) != null) {
									stringBuilder.append(line);
								}
							} catch (Exception e) {
								e.printStackTrace();
								// A body cut short is no result, and its ETag, stored above, must not
								// count as loaded.
								editor.remove(language == Language.LANG_BG ? Consts.ETAG_BG : Consts.ETAG_EN).apply();
								stringBuilder = null;
							}
							try {
								in.close();
								bufferedReader.close();
								inputReader.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
							result = stringBuilder != null ? stringBuilder.toString() : null;
						}
					}
				}
			}
			// Runs for every status once a connection object exists, so non-200 replies are
			// disconnected too.
			connection.disconnect();
		}
		return result;
	}
}
