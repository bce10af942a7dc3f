/*
 * Returns the device's ANDROID_ID from the secure settings through the given context's content
 * resolver.
 */
package com.evridex.sopharmahealth;

import android.content.Context;
import android.provider.Settings;

public class DeviceManager {
	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
