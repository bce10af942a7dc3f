/*
 * Downloads the Bulgarian and then the English advice lists as JSON arrays and writes each into
 * its own SQLite table on an AsyncTask background thread. Each download passes the ETag stored in
 * the "prefs" file to HttpGetFromUrl, which updates that ETag through the shared editor, so an
 * unchanged list comes back null and is skipped. Parsed arrays go to insertData, which batches
 * rows into multi-row REPLACE statements. After a successful insert, the activity's
 * OnDataLoadFinished callback runs on the UI thread.
 */
package com.evridex.sopharmahealth.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evridex.sopharmahealth.JFields;
import com.evridex.sopharmahealth.db.DatabaseHelper;
import com.evridex.sopharmahealth.http.HttpGetFromUrl;
import com.evridex.sopharmahealth.interfaces.OnDataLoadFinished;
import com.evridex.sopharmahealth.utils.Consts;
import com.evridex.sopharmahealth.utils.Language;
import com.evridex.sopharmahealth.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLoader extends AsyncTask<Void, Void, Void> {
	private static final String TAG = DataLoader.class.getSimpleName();

	private static final String TABLE_NAME_EN = "advices_en";
	private static final String TABLE_NAME_BG = "advices_bg";

	private DatabaseHelper mDbHelper;
	private OnDataLoadFinished mLoadFinishedListener;
	private Activity mActivity;

	/**
	 * Rows in the current batch; insertData resets it to 0 at the end so the next language starts
	 * a new statement.
	 */
	private int mIndex = 0;
	private String mSQL;
	private SharedPreferences mSharedPrefs;
	private SharedPreferences.Editor mEditor;

	public DataLoader(Activity activity, DatabaseHelper dbHelper) {
		this.mActivity = activity;
		this.mDbHelper = dbHelper;
		try {
			// The activity must implement OnDataLoadFinished; otherwise construction fails with a
			// ClassCastException naming the activity.
			mLoadFinishedListener = (OnDataLoadFinished) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implements OnDataLoadFinished");
		}
		mSharedPrefs = mActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		mEditor = mSharedPrefs.edit();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Null on the first run, so no ETag matches and the full list is downloaded.
		String eTagBG = mSharedPrefs.getString(Consts.ETAG_BG, null);
		Log.i(TAG, "eTagBG: "+eTagBG);
		String prettyJson = HttpGetFromUrl.getFromUrl("http://health-tips.example/advices_bg.json", eTagBG, Language.LANG_BG, mEditor);
		// Null means unchanged or failed; in either case nothing is inserted and no callback runs.
		if (!TextUtils.isEmpty(prettyJson)) {
			try {
				JSONArray advices = new JSONArray(prettyJson);
				insertData(advices, Language.LANG_BG);
				if (mActivity != null) {
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Callbacks only ever report true; a skipped or failed load produces
							// no call at all.
							mLoadFinishedListener.onBgLoadingDone(true);
						}
					});
				}
			} catch (JSONException e) {
				// A body that is not a JSON array is only logged, and the listener is not called.
				e.printStackTrace();
			}
		}
		try {
			// Pauses two seconds before the English request; an interrupt is logged and the EN
			// step still runs.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		String eTagEN = mSharedPrefs.getString(Consts.ETAG_EN, null);
		Log.i(TAG, "eTagEN: "+eTagEN);
		prettyJson = HttpGetFromUrl.getFromUrl("http://health-tips.example/advices_en.json", eTagEN, Language.LANG_EN, mEditor);
		if (!TextUtils.isEmpty(prettyJson)) {
			try {
				JSONArray advices = new JSONArray(prettyJson);
				insertData(advices, Language.LANG_EN);
				if (mActivity != null) {
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mLoadFinishedListener.onEnLoadingDone(true);
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads a UTF-8 asset into one string without line breaks and returns null on any error; the
	 * stream is closed in finally either way.
	 */
	private String getStringFromFile(String filename) {
		InputStream is = null;
		try {
			is = mActivity.getAssets().open(filename);

			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return null;
	}

	/**
	 * Method that will run advices insert
	 * 
	 * @param advices
	 *            advices to insert
	 * @param language
	 *            language of the advices: 0 for BG, otherwise EN
	 */
	private void insertData(JSONArray advices, int language) {

		JSONObject adviceJson;
		if (advices != null) {
			for (int i = 0; i < advices.length(); i++) {
				adviceJson = null;
				try {
					adviceJson = advices.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (adviceJson != null) {
					// Missing or mistyped fields fall back to 0 or an empty string, and the row is
					// still written.
					int id = 0;
					try {
						id = adviceJson.getInt(JFields.ADVICE_ID);
					} catch (Exception e) {
						e.printStackTrace();
					}
					String advice = "";
					try {
						advice = adviceJson.getString(JFields.ADVICE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					String image = "";
					try {
						image = adviceJson.getString(JFields.IMAGE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					String headline = "";
					try {
						headline = adviceJson.getString(JFields.HEADLINE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					String date = "";
					try {
						date = adviceJson.getString(JFields.DATE);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A batch opens with one SELECT that names the columns, and later rows join it
					// with UNION ALL and take those names. Example: 1,200 advices give statements
					// of 500, 500 and 200 rows, since at the 501st row mIndex is 500, so the full
					// batch runs and this row starts the next one.
					if (mIndex == 0) {
						mSQL = "REPLACE INTO ";
						// In SQLite, REPLACE deletes any existing row that conflicts on a unique
						// key before inserting.
						mSQL += language == Language.LANG_BG ? TABLE_NAME_BG : TABLE_NAME_EN;
						mSQL += " ";

						// sqlEscapeString wraps each text in single quotes and doubles any quote
						// inside it; the id is an int and goes in unquoted.
						mSQL += "SELECT " + id + " AS advice_id, " + DatabaseUtils.sqlEscapeString(advice) + " AS advice, "
								+ DatabaseUtils.sqlEscapeString(image) + " AS image_url, " + DatabaseUtils.sqlEscapeString(headline)
								+ " AS headline, " + DatabaseUtils.sqlEscapeString(date) + " AS date ";
					} else if (mIndex == 500) {
						mDbHelper.runSQLQuery(mSQL);

						mSQL = "REPLACE INTO ";
						mSQL += language == Language.LANG_BG ? TABLE_NAME_BG : TABLE_NAME_EN;
						mSQL += " ";

						mSQL += "SELECT " + id + " AS advice_id, " + DatabaseUtils.sqlEscapeString(advice) + " AS advice, "
								+ DatabaseUtils.sqlEscapeString(image) + " AS image_url, " + DatabaseUtils.sqlEscapeString(headline)
								+ " AS headline, " + DatabaseUtils.sqlEscapeString(date) + " AS date ";
						// Set to 0 so the increment below makes it 1, counting the row that opened
						// this batch.
						mIndex = 0;
					} else {

						mSQL += " UNION ALL " + "SELECT " + id + ", " + DatabaseUtils.sqlEscapeString(advice) + ", "
								+ DatabaseUtils.sqlEscapeString(image) + ", " + DatabaseUtils.sqlEscapeString(headline) + ", "
								+ DatabaseUtils.sqlEscapeString(date) + " ";
					}

					mIndex++;
				}
			}
			// Flushes the last partial batch; this is skipped when no object rows were read, e.g.
			// for an empty array.
			if (mIndex > 0) {
				Log.i(TAG, "RUN SQL FOR LANGUAGE: " + language + " array size: " + advices.length());
				Logger.getInstance().write("RUN SQL FOR LANGUAGE: " + language + " array size: " + advices.length());
				mDbHelper.runSQLQuery(mSQL);
				mIndex = 0;
			}

		}
	}

}
