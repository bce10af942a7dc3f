/*
 * Sends one form-encoded POST and returns the answer's body as text. Opening, timeouts, writing,
 * the status check and reading all happen in a single call, and finally disconnects on every path,
 * including early returns and exceptions.
 */
package com.evridex.sopharmahealth.http;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostFromUrl {

	/**
	 * Set both for connecting and for reading, so the call can block a dead server's caller for up
	 * to about this long in each phase.
	 */
	private static final int DEFAULT_TIMEOUT = 20000; // 20 Seconds...
	private static final String charset = "UTF-8";

	/**
	 * Posts the form-encoded params and returns the answer's body, or null on any failure.
	 */
	public static String post(String url, String params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setReadTimeout(DEFAULT_TIMEOUT);
			connection.setConnectTimeout(DEFAULT_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			OutputStream out = connection.getOutputStream();
			out.write(params.getBytes(charset));
			out.close();

			// Any status other than 200, including other 2xx codes, returns null just like an
			// exception does.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			// readLine strips line breaks, so a body of several lines comes back joined without
			// them.
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
			reader.close();
			return stringBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
