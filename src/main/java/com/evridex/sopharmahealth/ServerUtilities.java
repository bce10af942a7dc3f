/*
 * Registers the device's push registration id with the server by sending an HTTP PUT to a URL that
 * ends in that id. register makes up to three attempts, with randomized waits that double between
 * them. put performs a single request and turns any non-200 reply into an IOException, so the
 * retry loop treats a server error like a network failure. A fresh HTTP client is created and shut
 * down on every attempt, so no connection state carries over between tries.
 */
package com.evridex.sopharmahealth;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Helper class used to register the device with the server.
 */
public final class ServerUtilities {

	private static final int MAX_ATTEMPTS = 3;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	public static final String TAG = "GCM";

	/**
	 * Register this device within the server.
	 * 
	 */
	public static boolean register(final Context context, final String regId) {
		String serverUrl = ServerConstants.GCM_PUSH_URL + regId;
		// The first wait is 2000 ms plus 0 to 999 ms of jitter. For example, 2400 gives sleeps of
		// 2400 ms and then 4800 ms, and a third failure returns false without sleeping.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		boolean succ = false;
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "Attempt #" + i + " to register");
			try {
				put(serverUrl);
				succ = true;
				break;
			} catch (IOException e) {
				// Retries on any error.
				Log.e(TAG, "Failed to register on attempt " + i, e);
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Interrupted - exit.
					Log.d(TAG, "Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag that sleep cleared, so the caller can still see
					// the interruption; register then returns false.
					Thread.currentThread().interrupt();
					break;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		return succ;
	}

	/**
	 * Issue a PUT request to the server.
	 * 
	 * @param endpoint
	 *            PUT address.
	 * @throws IOException
	 *             when the request fails or the server answers an error, logged here first, so
	 *             that register tries again.
	 */
	private static void put(String endpoint) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPut httpput = new HttpPut(endpoint);

			List<NameValuePair> values = new ArrayList<NameValuePair>(1);
			// The request body is a URL-encoded form holding a single pair, message_type=gcm.
			values.add(new BasicNameValuePair("message_type", "gcm"));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(values);

			entity.setContentEncoding("UTF-8");
			httpput.setEntity(entity);
			HttpResponse response = client.execute(httpput);

			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG,
						"rc: " + response.getStatusLine().getStatusCode()
								+ " msg: "
								+ response.getStatusLine().getReasonPhrase());
			} else {
				String sresponse = EntityUtils.toString(response.getEntity());
				Log.d(TAG, "register Device: " + sresponse);

			}
			// Releases the response body on both the success and error paths before the status is
			// checked again and the exception is thrown.
			response.getEntity().consumeContent();
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("rc: " + response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
			throw e;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			throw e;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

}
