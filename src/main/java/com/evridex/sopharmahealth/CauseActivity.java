/*
 * Lets the user give points to a cause. It loads the cause list for the stored app language and
 * shows it under a header with an email field, then posts a donation when a row's button is
 * pressed. Both network tasks share one DefaultHttpClient and hand results back on the main
 * thread, doing nothing if the activity is gone or finishing. A donation starts only when the
 * email matches the platform pattern. On success the email is saved, the result is set to
 * RESULT_OK, the day flag named by the "pos" extra is cleared and a dialog offers to close the
 * screen.
 */
package com.evridex.sopharmahealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evridex.sopharmahealth.api.response.CausesResponse;
import com.evridex.sopharmahealth.data.Cause;
import com.evridex.sopharmahealth.utils.Consts;
import com.evridex.sopharmahealth.utils.Language;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CauseActivity extends Activity {
	public static final String TAG = CauseActivity.class.getSimpleName();

	private ListView list;
	private CauseAdapter adapter;
	private AlertDialog dialog;
	private DefaultHttpClient client = new DefaultHttpClient();
	private InputMethodManager imm;
	private SharedPreferences.Editor editor;
	private TextView emailField;
	private TextView points;
	private TextView mTitle;
	private TextView mCauseMsg;
	private TextView mOurCauses;
	/**
	 * Set by getAppLang and read later by showCauseDialog to pick texts; any value other than
	 * LANG_BG gets the _en strings there.
	 */
	private int language;
	/**
	 * Comes from the "pos" intent extra and is -1 when absent; a successful donation writes false
	 * under this number as a preference key.
	 */
	private int dayPos;

	/**
	 * The clicked button's tag carries the cause id as a string, set by CauseAdapter; an invalid
	 * email shows the no-email dialog instead of starting a request.
	 */
	private View.OnClickListener donateListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean valid = validateEmail();
			if (valid) {
				String email = emailField.getText().toString();
				Donate d = new Donate(CauseActivity.this, email);
				d.execute((String) v.getTag());
			} else {
				showCauseDialog();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cause);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		list = (ListView) findViewById(R.id.causes_list);
		View header = LayoutInflater.from(this).inflate(R.layout.cause_header,
				null, false);

		emailField = (TextView) header.findViewById(R.id.cause_email);
		mTitle = (TextView) header.findViewById(R.id.header_title_app);
		mCauseMsg = (TextView) header.findViewById(R.id.cause_msg);
		mOurCauses = (TextView) header.findViewById(R.id.our_causes);

		String pointsMsg = "";
		// getAppLang also stores the raw value in language, which showCauseDialog reads later, so
		// it has to run here first.
		Language.AppLang lang = getAppLang();
		switch (lang) {
		case BG:
			changeToBG();
			pointsMsg = getString(R.string.points);
			break;
		case EN:
			changeToEN();
			pointsMsg = getString(R.string.points_en);
			break;
		default:
			break;
		}

		// The header is added before setAdapter, which ListView requires on older platform
		// versions.
		list.addHeaderView(header);

		points = (TextView) findViewById(R.id.tip_points);
		points.setText("200\n" + pointsMsg, TextView.BufferType.SPANNABLE);
		Spannable wordToSpan = (Spannable) points.getText();
		wordToSpan.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.purple_dark)), 0, pointsMsg.length() - 1,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		// Starts empty; the Causes task fills it once the server answers.
		adapter = new CauseAdapter(this, R.layout.cause_entry_active,
				new ArrayList<Cause>(), donateListener);
		list.setAdapter(adapter);

		new Causes(this, lang).execute();

		SharedPreferences pref = getSharedPreferences("prefs", MODE_PRIVATE);
		editor = pref.edit();

		// A saved email is prefilled; with none stored, the field gets focus and the keyboard.
		String email = pref.getString("email", "");
		if (!"".equals(email)) {
			emailField.setText(email);
		} else {
			focusEmailField();
		}
		dayPos = getIntent().getIntExtra("pos", -1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps a showing dialog from outliving the paused screen, and clearing
		// the reference lets a later showCauseDialog start fresh.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			dialog = null;
		}

		// Only a valid address is written, so a half-typed email never replaces the stored one.
		if (validateEmail()) {
			editor.putString("email", emailField.getText().toString())
					.commit();
		}
	}

	@Override
	public void finish() {
		super.finish();

		// Every finish, including the one from the dialog, exits with the slide_down animation.
		overridePendingTransition(0, R.anim.slide_down);
	}

	/**
	 * Null text counts as invalid; otherwise the whole text must match Patterns.EMAIL_ADDRESS.
	 */
	private boolean validateEmail() {
		CharSequence mail = emailField.getText();

		if (mail == null)
			return false;

		return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
	}

	/**
	 * Falls back to LANG_BG when no language is stored.
	 */
	private Language.AppLang getAppLang() {
		language = getSharedPreferences("prefs", MODE_PRIVATE)
				.getInt(Consts.LANGUAGE, Language.LANG_BG);
		return Language.AppLang.getAppLang(language);
	}

	/**
	 * Picks the done message when the email is valid and the no-email message otherwise, using the
	 * BG strings for LANG_BG and the _en strings for anything else. With a valid email the button
	 * closes the dialog and finishes the activity; otherwise it sends the user back to the email
	 * field.
	 */
	private void showCauseDialog() {
		final boolean valid = validateEmail();

		int title = R.string.alert_done;
		if (language == Language.LANG_BG) {
			title = R.string.alert_done;
		} else {
			title = R.string.alert_done_en;
		}
		int message = -1;
		if (valid) {
			if (language == Language.LANG_BG) {
				message = R.string.alert_done_msg;
			} else {
				message = R.string.alert_done_msg_en;
			}
		} else {
			if (language == Language.LANG_BG) {
				message = R.string.alert_no_email_msg;
			} else {
				message = R.string.alert_no_email_msg_en;
			}
		}

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(message).setPositiveButton(title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (valid) {
							dialog.dismiss();
							finish();
						} else {
							focusEmailField();
						}

					}
				});
		dialog = b.create();
		dialog.show();
	}

	/**
	 * Scrolls the list so position 0, the header holding the email field, is at the top, then
	 * focuses the field and asks for the soft keyboard implicitly.
	 */
	private void focusEmailField() {
		list.setSelectionFromTop(0, Integer.MAX_VALUE);
		emailField.requestFocus();
		imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Holds the activity weakly so it can be collected while the request runs.
	 */
	private class Causes extends AsyncTask<Void, Void, CausesResponse> {
		private WeakReference<CauseActivity> mCauseActivityWeakReference;
		private String mUrl;

		public Causes(CauseActivity activity, Language.AppLang lang) {
			mCauseActivityWeakReference = new WeakReference<CauseActivity>(
					activity);

			// Each language has its own endpoint.
			switch (lang) {
			case BG:
				mUrl = "http://api.example/api/causes";
				break;
			case EN:
				mUrl = "http://api.example/api/causes_en";
				break;
			default:
				break;
			}
		}

		@Override
		protected CausesResponse doInBackground(Void... unused) {
			try {
				Log.i(TAG, "List causes...");
				HttpPost post = new HttpPost(mUrl);

				HttpResponse response = client.execute(post);
				// Only an HTTP 200 with a non-empty body is parsed with Gson; any other status has
				// its body consumed so the connection can be reused.
				if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					String s = EntityUtils.toString(response.getEntity(),
							HTTP.UTF_8);

					if (!TextUtils.isEmpty(s)) {
						Gson json = new Gson();
						return json.fromJson(s, CausesResponse.class);
					}
				} else {
					response.getEntity().consumeContent();
				}
			} catch (ClientProtocolException e) {
				Log.e(TAG, e.toString());
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			} catch (JsonSyntaxException e) {
				Log.e(TAG, e.toString());
			}

			// any failure yields no response
			return null;
		}

		@Override
		protected void onPostExecute(CausesResponse result) {
			// Results arriving after the activity is gone or finishing are dropped.
			CauseActivity activity = mCauseActivityWeakReference.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			onCausesResponsesReceived(result);
		}
	}

	/**
	 * A null result, from any network or parsing failure, is ignored without a message. On the
	 * server's success code the list contents are replaced and, if no valid email is entered yet,
	 * the email field is focused; otherwise the server's error text is shown as a toast.
	 */
	private void onCausesResponsesReceived(CausesResponse result) {
		if (result == null) {
			return;
		}

		if (result.getSuccess() == ServerConstants.SERVER_SUCCESS_CODE) {
			adapter.clear();
			adapter.addAll(result.getCauses());

			if (!validateEmail()) {
				focusEmailField();
			}
		} else {
			Toast.makeText(this, result.getError(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posts a donation for the cause id passed to execute, using the email captured when the
	 * button was pressed.
	 */
	private class Donate extends AsyncTask<String, Void, String> {
		private WeakReference<CauseActivity> mCauseActivityWeakReference;
		private String mEmail;

		public Donate(CauseActivity activity, String email) {
			mCauseActivityWeakReference = new WeakReference<CauseActivity>(
					activity);

			mEmail = email;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				Log.i(TAG, "Donating points...");
				HttpPost post = new HttpPost("http://api.example/api/donate_points");

				// The form sends the email, a fixed 200 points and the cause id, URL-encoded as
				// UTF-8.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("email", mEmail));
				nameValuePairs.add(new BasicNameValuePair("points", "200"));
				nameValuePairs.add(new BasicNameValuePair("cause_id", params[0]));

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						nameValuePairs, HTTP.UTF_8);
				post.setEntity(entity);

				HttpResponse response = client.execute(post);
				// The raw body of a 200 response is returned for parsing on the main thread; other
				// statuses or I/O errors yield null.
				if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					String s = EntityUtils.toString(response.getEntity(),
							HTTP.UTF_8);

					Log.d(TAG, "Donating points: " + s);

					return s;
				} else {
					response.getEntity().consumeContent();
				}
			} catch (ClientProtocolException e) {
				Log.e(TAG, e.toString());
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			CauseActivity activity = mCauseActivityWeakReference.get();
			// A null result, meaning no 200 response, ends here without any message to the user.
			if (result == null || activity == null || activity.isFinishing()) {
				return;
			}

			try {
				JSONObject jRes = new JSONObject(result);
				// getInt throws JSONException when the success field is missing or not numeric;
				// that is only logged, so the user sees nothing.
				int confirmation = jRes.getInt(JFields.SUCCESS);

				if (confirmation == ServerConstants.SERVER_SUCCESS_CODE) {
					editor.putString("email",
							emailField.getText().toString()).commit();
					setResult(RESULT_OK);

					// Marks the day this screen was opened for, keyed by its position as a string.
					if (dayPos != -1) {
						editor.putBoolean(String.valueOf(dayPos), false)
								.commit();
					}
					// The email is valid here, so the dialog shows the done message and its button
					// closes the screen.
					showCauseDialog();
				} else {
					String msg = jRes.getString(JFields.ERROR);
					Toast.makeText(CauseActivity.this, msg, Toast.LENGTH_LONG)
							.show();
				}

			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
	}
	
	/**
	 * Sets the header title, email hint and texts from the BG strings.
	 */
	private void changeToBG() {
		mTitle.setText(R.string.give);
		emailField.setHint(R.string.email_hint);
		mCauseMsg.setText(R.string.cause_text);
		mOurCauses.setText(R.string.cause_title);
	}
	
	/**
	 * Same header texts from the _en strings.
	 */
	private void changeToEN() {
		mTitle.setText(R.string.give_en);
		emailField.setHint(R.string.email_hint_en);
		mCauseMsg.setText(R.string.cause_text_en);
		mOurCauses.setText(R.string.cause_title_en);
	}
}
