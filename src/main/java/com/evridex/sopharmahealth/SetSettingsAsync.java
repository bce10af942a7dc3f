package com.evridex.sopharmahealth;

import android.os.AsyncTask;
import android.util.Log;

import com.evridex.sopharmahealth.fragments.PushSettingsFragment;
import com.evridex.sopharmahealth.http.HttpPostFromUrl;

/**
 * Sends the push choice (PushSettingsFragment.selectedSwitch) to the settings server for this
 * device's registration id; without a registration id there is nothing to send.
 */
public class SetSettingsAsync extends AsyncTask<Void, Void, Void> {
	private static final String TAG = SetSettingsAsync.class.getSimpleName();

	@Override
	protected Void doInBackground(Void... params) {
		String regid = MainActivity.regid;
		if (regid != null && !regid.isEmpty()) {
			String response = HttpPostFromUrl.post(ServerConstants.ZDRAVE_SETTINGS_URL + regid,
					"push_settings=" + PushSettingsFragment.selectedSwitch);
			Log.d(TAG, "response: " + response);
		}
		return null;
	}
}
