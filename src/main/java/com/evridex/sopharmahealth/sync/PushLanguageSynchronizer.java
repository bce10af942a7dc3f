/*
 * Posts the device's push registration token and a chosen language code to the server on a
 * background thread. The token is read once, in the constructor, from the preferences file named
 * after MainActivity. It is treated as empty when it was saved under a different app version code,
 * and an empty token skips the request. The server's reply is only logged.
 */
package com.evridex.sopharmahealth.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evridex.sopharmahealth.MainActivity;
import com.evridex.sopharmahealth.ServerConstants;
import com.evridex.sopharmahealth.http.HttpPostFromUrl;

public class PushLanguageSynchronizer extends AsyncTask<Void, Void, Void> {

	private static final String TAG = DataLoader.class.getSimpleName();
	private static final String LANG_EN = "en_EN";
	private static final String LANG_BG = "bg_BG";

	private String mPushToken;
	private Language mLang;

	public PushLanguageSynchronizer(Context context, Language lang) {
		SharedPreferences prefs = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		mPushToken = getGCMToken(context, prefs);
		mLang = lang;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (!TextUtils.isEmpty(mPushToken)) {
			// Form-encoded body: for example, token abc with BG gives push_token=abc&lang=bg_BG.
			StringBuilder param = new StringBuilder();
			param.append("push_token=");
			param.append(mPushToken);
			param.append("&lang=");
			param.append(mLang.getType());

			String response = HttpPostFromUrl.post("http://health-tips.example/save_user_lang", param.toString());

			Log.d("HttpPost", "response: " + response);
		}
		return null;
	}

	private String getGCMToken(Context context, SharedPreferences prefs) {
		String registrationId = prefs.getString(ServerConstants.PROPERTY_REG_ID, "");
		// A registration made by another app version is not valid
		int registeredVersion = prefs.getInt(ServerConstants.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			// Flags 0 request no extra package details; only versionCode is read.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Maps each language to the code sent as the lang parameter.
	 */
	public enum Language {
		EN(LANG_EN), BG(LANG_BG);

		private Language(String name) {
			this.mName = name;
		}

		private String mName;

		public String getType() {
			return mName;
		}
	}

}
