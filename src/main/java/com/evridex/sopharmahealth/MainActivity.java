/*
 * Shows a pager of daily health tips read from a local database in Bulgarian or English. It also
 * drives the header's settings and menu overlays and registers the device for cloud push messages.
 * onCreate loads the tips for the saved language through refresh, which rebuilds mTips, the
 * per-position done flags and the pager adapter. A delayed DataLoader reloads data in the
 * background and reports back through onBgLoadingDone and onEnLoadingDone. The static currFragment
 * tag records which overlay is shown, so the click handlers know whether to open or close it. A
 * page's done flag is stored under its pager position and drives the do button's state.
 */
package com.evridex.sopharmahealth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evridex.sopharmahealth.data.Tip;
import com.evridex.sopharmahealth.db.DatabaseHelper;
import com.evridex.sopharmahealth.fragments.ITipsHolder;
import com.evridex.sopharmahealth.fragments.MenuFragment;
import com.evridex.sopharmahealth.fragments.PageFragment;
import com.evridex.sopharmahealth.gcm.GCMConstants;
import com.evridex.sopharmahealth.interfaces.OnButtonClickListener;
import com.evridex.sopharmahealth.interfaces.OnDataLoadFinished;
import com.evridex.sopharmahealth.sync.DataLoader;
import com.evridex.sopharmahealth.sync.PushLanguageSynchronizer;
import com.evridex.sopharmahealth.ui.CustomViewPager;
import com.evridex.sopharmahealth.utils.Consts;
import com.evridex.sopharmahealth.utils.Language;
import com.evridex.sopharmahealth.utils.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener, OnDataLoadFinished, OnButtonClickListener,
		ITipsHolder {
	/**
	 * Log tag, and also the name of the preferences file that holds the push registration.
	 */
	private static final String TAG = MainActivity.class.getSimpleName();

	// global variables used for GCM
	public static String regid;
	/**
	 * Created in setupGCM; the background registration recreates it if it is still null.
	 */
	private GoogleCloudMessaging gcm;

	/**
	 * Pager index last selected or set by setupTipsViewPager.
	 */
	private int mCurrentViewPagerItem = 0;
	public static final String DEF_FRAGMENT = "ViewPager";
	/**
	 * Fragment tag of the overlay now shown, or DEF_FRAGMENT when only the pager shows; the
	 * settings click handler branches on it.
	 */
	public static String currFragment;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private CustomViewPager mViewPager;
	private View arrLeft, arrRight, header, doBtn, backBtn;
	private SharedPreferences prefs;
	/**
	 * Done flags keyed by pager position; true (the default) means the do button is active.
	 */
	private SparseBooleanArray doList;

	private ImageView doBtnIcon;
	private TextView titleApp, doTxt, mShareTxt;

	/**
	 * Start and end angles of the next settings-arrow rotation; rotateArrow swaps them after each
	 * run.
	 */
	float arrFromD;
	float arrToD = 180f;

	// viewPager items
	private SparseArray<Tip> mTips;
	/**
	 * True when today's tip was found among the loaded tips.
	 */
	private volatile boolean mIsTipItemShown;

	private ProgressBar mProgressBar;
	private DatabaseHelper mDbHelper;
	/**
	 * Captured once at startup; only tips dated before this moment are loaded, so a tip dated
	 * today (parsed as midnight) shows and tomorrow's does not.
	 */
	private Date mCurrentDate;

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Set once the pager has today's tip; from then on, background load callbacks no longer
	 * rebuild the pager.
	 */
	private boolean mIsCurrentDateLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// mTips must exist before initTipsDBContent replaces it and before any fragment asks
		// areTipsInitialized.
		mTips = new SparseArray<Tip>();
		mDbHelper = DatabaseHelper.getInstance(getApplicationContext());
		mDbHelper.initialise();

		Calendar todayCalendar = Calendar.getInstance();
		mCurrentDate = todayCalendar.getTime();

		// The loader is given this activity, which implements OnDataLoadFinished. It starts two
		// seconds later and only if a connection is present at creation.
		if(Utils.isConnectionAvailable(this)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new DataLoader(MainActivity.this, mDbHelper).execute();
				}
			}, 2000);
		}
		doList = new SparseBooleanArray();
		mProgressBar = (ProgressBar) findViewById(R.id.main_progress);

		doTxt = (TextView) findViewById(R.id.do_txt);

		titleApp = (TextView) findViewById(R.id.header_title_app);

		mShareTxt = (TextView) findViewById(R.id.share_txt);

		// mViewPager and the header text views are looked up before initTipsDBContent, because
		// refresh and changeToBG/changeToEN use them at once.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (CustomViewPager) findViewById(R.id.pager);

		ImageCacher.initCache(this);
		// Also assigns prefs, which the loop below reads; moving this call later would leave prefs
		// null.
		initTipsDBContent();

		for (int i = 0; i < mTips.size(); i++) {
			doList.put(i, prefs.getBoolean(String.valueOf(i), true));
		}

		findViewById(R.id.settings_icon_layout).setOnClickListener(this);
		arrLeft = findViewById(R.id.arr_left);
		arrLeft.setOnClickListener(this);
		arrRight = findViewById(R.id.arr_right);
		arrRight.setOnClickListener(this);

		header = findViewById(R.id.header);

		findViewById(R.id.share_bnt).setOnClickListener(this);

		doBtnIcon = (ImageView) findViewById(R.id.do_icon);
		doBtn = findViewById(R.id.do_bnt);
		doBtn.setOnClickListener(this);
		backBtn = findViewById(R.id.settings_icon_back);
		backBtn.setOnClickListener(this);

		setupGCM();
		// Set after setupGCM, so the pager is the starting state for the settings click handler.
		currFragment = DEF_FRAGMENT;
		// The pager reports only later page changes: set the arrows and the do button of the
		// page shown first.
		onPageSelected(mViewPager.getCurrentItem());
		onPageScrolled(mViewPager.getCurrentItem(), 0, 0);
	}

	private void setupGCM() {
		gcm = GoogleCloudMessaging.getInstance(this);
		regid = getRegistrationId();
		// An empty id means there is no registration, or it was made under another app version
		// code.
		if (regid.isEmpty()) {
			registerInBackground();
		} else {
			getPushSettings();
		}
	}

	private void initTipsDBContent() {
		// Both the language and the per-position done flags live in the "prefs" file.
		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		int language = prefs.getInt(Consts.LANGUAGE, Language.LANG_BG);
		if(language == Language.LANG_BG) {
			changeToBG();
		} else {
			changeToEN();
		}
	}

	/**
	 * Skipped once the activity is finishing, since callbacks may arrive after the user leaves.
	 */
	private void setupTipsViewPager() {
		if(!isFinishing()) {
			int tipIndex = getTipIndexByDate(new Date());
			mIsTipItemShown = (tipIndex != -1);
			// A fresh adapter drops the fragments of the previous tip set, for example after a
			// language switch.
			mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
			mViewPager.setAdapter(mSectionsPagerAdapter);
			mSectionsPagerAdapter.addAll(mTips);
			mSectionsPagerAdapter.notifyDataSetChanged();
			if(mIsTipItemShown) {
				mIsCurrentDateLoaded = true;
				mCurrentViewPagerItem = tipIndex;
			} else {
				// Without today's tip, the pager aims one past the end; ViewPager clamps this to
				// the last tip, the newest one loaded.
				mCurrentViewPagerItem = mSectionsPagerAdapter.getCount();
			}

			mViewPager.setCurrentItem(mCurrentViewPagerItem);
			// The listener is attached after setCurrentItem, so the initial selection raises no
			// callback.
			mViewPager.setOnPageChangeListener(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int position = mViewPager.getCurrentItem();
		// Only a donation made (RESULT_OK) marks the current page as done; backing out leaves it.
		// The flag is saved under the page position, so it belongs to a position, not to a tip id.
		if (resultCode != RESULT_OK) {
			return;
		}
		// Writes to the same key that refresh reads back, so the button stays inactive after a
		// restart.
		prefs.edit().putBoolean(String.valueOf(position), false).apply();
		doList.put(position, false);
		setDoBtnEnabled(false);
	}

	private void changeToBG() {
		mShareTxt.setText(R.string.share_tip);
		doTxt.setText(R.string.do_tip);
		titleApp.setText(R.string.app_name);
		refresh(Language.DB.BG);
	}

	/**
	 * Synchronized with getCachedTips; runs from onCreate, from the language switch and from
	 * loader callbacks.
	 */
	private synchronized void refresh(Language.DB dbName) {

		if(!isFinishing()) {
			mTips = getCachedTips(dbName.getDBName());

			int tipsCount = mTips.size();
			if (tipsCount > 0) {
				// The progress bar stays visible while the chosen table yields no tips.
				mProgressBar.setVisibility(View.GONE);
			}

			// Flags are reloaded per position from prefs (default true), because positions now
			// belong to the new tip set.
			doList.clear();
			for (int i = 0; i < tipsCount; i++) {
				doList.put(i, prefs.getBoolean(String.valueOf(i), true));
			}

			setupTipsViewPager();
		}
	}

	private void changeToEN() {
		mShareTxt.setText(R.string.share_tip_en);
		doTxt.setText(R.string.do_tip_en);
		titleApp.setText(R.string.app_name_en);

		refresh(Language.DB.EN);
	}

	/**
	 * Matches on the advice id in the adapter's array, whose keys are 0..n-1, so a key is also a
	 * pager index. If several tips match, the last one wins; with no match, the page does not
	 * change.
	 */
	public void goToDay(int adviceId) {
		SparseArray<Tip> tips = mSectionsPagerAdapter.getTips();
		int tipsSize = tips.size();
		for(int index=0; index < tipsSize; index++) {
			Tip tip = tips.get(tips.keyAt(index));
			if(tip.getId() == adviceId) {
				mViewPager.setCurrentItem(index);
			}
		}
	}

	/**
	 * The disabled state also makes the button unclickable, so a done page cannot open
	 * CauseActivity again.
	 */
	private void setDoBtnEnabled(boolean enable) {
		final int icon, txt;

		if (enable) {
			icon = R.drawable.done_button_icon;
			txt = android.R.color.white;
		} else {
			icon = R.drawable.do_inactive;
			txt = R.color.btn_disable;
		}
		doBtn.setClickable(enable);
		doBtnIcon.setImageResource(icon);
		doTxt.setTextColor(getResources().getColor(txt));
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences();
		String registrationId = prefs.getString(ServerConstants.PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			registrationId = "";
		} else {
			// A missing version reads as Integer.MIN_VALUE, which never equals a real version
			// code, so the id is dropped.
			int registeredVersion = prefs.getInt(ServerConstants.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(this);
			if (registeredVersion != currentVersion) {
				registrationId = "";
			}
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package always exists, so this branch is unexpected and is raised as
			// unchecked.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private SharedPreferences getGCMPreferences() {
		// A separate preferences file from "prefs", named after this class.
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// Network registration runs off the main thread; onPostExecute runs back on the main
		// thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
					}
					regid = gcm.register(GCMConstants.SENDER_ID);
					msg = "Device registered";

					// The id is stored only once the backend has it. If either call fails, nothing is
					// stored and the next start registers again.
					if (sendRegistrationIdToBackend()) {
						storeRegistrationId(regid);
					}
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// The push settings and the language sync below run whether or not registration
				// succeeded.
				Log.i(TAG, msg);
				setPushSettings();
				if(!isFinishing()) {
					// The synchronizer gets the saved language and runs on the thread pool, so it
					// does not wait behind other serial AsyncTasks.
					new PushLanguageSynchronizer(MainActivity.this, prefs.getInt(Consts.LANGUAGE, Language.LANG_BG) == Language.LANG_BG
							? PushLanguageSynchronizer.Language.BG
							: PushLanguageSynchronizer.Language.EN).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}.execute();
	}

	/**
	 * Sends the registration ID to the backend server.
	 *
	 * @return whether the server took it
	 */
	private boolean sendRegistrationIdToBackend() {
		return ServerUtilities.register(this, regid);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param regid
	 *            registration ID
	 */
	private void storeRegistrationId(String regid) {
		// Saving the version code lets getRegistrationId drop the id after an app update.
		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ServerConstants.PROPERTY_REG_ID, regid);
		editor.putInt(ServerConstants.PROPERTY_APP_VERSION, appVersion);
		editor.apply();
	}

	public void setBckBtnVisibility(boolean visibility) {
		backBtn.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Builds the tips from the given table. Each kept tip is keyed by its cursor row, so skipped
	 * rows leave gaps. Example: row 0 has an unparsable date and rows 1 and 2 are past, so the
	 * keys are 1 and 2, the size is 2, and valueAt(0) is row 1.
	 */
	private synchronized SparseArray<Tip> getCachedTips(String tableName) {
		SparseArray<Tip> result = new SparseArray<>();

		String sql = "SELECT * FROM " + tableName +
				" ORDER BY STRFTIME('%s', date) ASC";

		Cursor cursor = mDbHelper.executeSQLQuery(sql, null);
		if (cursor != null) {
			// move(0) leaves the cursor before the first row, so moveToNext visits every row from
			// the first.
			cursor.move(0);
			while (cursor.moveToNext()) {
				String dateStr = cursor.getString(cursor.getColumnIndex("date"));
				Date tipDate = null;
				try {
					tipDate = DATE_FORMAT.parse(dateStr);
				} catch (ParseException e) {
					// A date that does not parse leaves tipDate null, and that row is skipped
					// below.
					e.printStackTrace();
				}
				Log.d("DataLoaderTAG", "date:" + dateStr);
				if(tipDate != null && tipDate.before(mCurrentDate)) {
					Log.d("DataLoaderTAG", "date ADDED:" + dateStr);
					String htmlStr = cursor.getString(cursor.getColumnIndex("advice"));
					Spanned content = Html.fromHtml(htmlStr);
					String title = cursor.getString(cursor.getColumnIndex("headline"));
					String url = cursor.getString(cursor.getColumnIndex("image_url"));
					int id = cursor.getInt(cursor.getColumnIndex("advice_id"));

					Tip tip = new Tip();
					tip.setId(id);
					tip.setDateStr(dateStr);
					Utils.convertDate(tip);
					tip.setContent(content);
					tip.setTitle(title);
					tip.setUrl(url);

					int pos = cursor.getPosition();
					Log.d("DataLoaderTAG", "Tip.position:" + pos + ", data:" + tip.getDateStr());
					result.put(pos, tip);
				}
			}
			// Closed here because only rows already copied into Tip objects are needed.
			cursor.close();
		}
		// Never null, which keeps areTipsInitialized true after each refresh.
		return result;
	}

	/**
	 * Rotates the settings arrow by half a turn with setFillAfter, so it stays turned.
	 */
	public void rotateArrow() {
		RotateAnimation anim = new RotateAnimation(arrFromD, arrToD, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setFillAfter(true);
		anim.setDuration(1000);
		findViewById(R.id.settings_icon_arr).startAnimation(anim);
		// These three lines swap the angles without a temporary: from 0 and to 180 become from 180
		// and to 0, so the next call turns it back.
		arrFromD += arrToD;
		arrToD = arrFromD - arrToD;
		arrFromD = arrFromD - arrToD;
	}

	/**
	 * Fades the title out, then in. The text and header color change as the fade-in starts, so the
	 * switch is not seen mid-fade.
	 */
	private void rotateInTitle(final int strRes, final int colorRes) {
		final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation anim) {
				header.setBackgroundColor(getResources().getColor(colorRes));
				titleApp.setText(strRes);
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
			}
		});
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation anim) {
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
				titleApp.startAnimation(fadeIn);
			}
		});
		titleApp.startAnimation(fadeOut);
	}

	/**
	 * The same fade sequence as rotateInTitle. When the fade-in ends, resetHeader restores the
	 * default header.
	 */
	private void rotateOutTitle(final int strRes) {
		final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation anim) {
				titleApp.setText(strRes);
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
				resetHeader();
			}
		});
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation anim) {
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
				titleApp.startAnimation(fadeIn);
			}
		});
		titleApp.startAnimation(fadeOut);
	}

	/**
	 * Clears any leftover animation and resets the arrow angles to 0 and 180, so the next
	 * rotateArrow starts from the resting position.
	 */
	private void resetHeader() {
		titleApp.clearAnimation();
		header.setBackgroundColor(getResources().getColor(R.color.cyan));

		int languageId = prefs.getInt(Consts.LANGUAGE, Language.LANG_BG);
		if(languageId == Language.LANG_BG) {
			titleApp.setText(R.string.app_name);
		} else {
			titleApp.setText(R.string.app_name_en);
		}

		findViewById(R.id.settings_icon_arr).clearAnimation();
		arrFromD = 0f;
		arrToD = 180f;
	}

	/**
	 * Lets an overlay take over the header. Its fragmentName is neither DEF_FRAGMENT nor
	 * MenuFragment, so the next settings click removes that fragment.
	 */
	public void styleHeader(int headerColor, int headerTitle, String fragmentName, boolean arrRotation) {
		currFragment = fragmentName;
		rotateInTitle(headerTitle, headerColor);
		if (arrRotation)
			rotateArrow();
	}

	/**
	 * Returns the pager index, not the SparseArray key, of the first tip whose date string equals
	 * the given day in dd.MM.yyyy; otherwise -1.
	 */
	private int getTipIndexByDate(Date date) {
		String strDate = DATE_FORMAT.format(date);
		final int tipsSize = mTips.size();
		for(int index=0; index < tipsSize; index++) {
			int key = mTips.keyAt(index);
			Tip tip = mTips.get(key);
			if(tip != null) {
				String strTipDate = tip.getDateStr();
				if(strTipDate.equals(strDate)) {
					return index;
				}

			}
		}
		return -1;
	}

	@Override
	public void onBgLoadingDone(boolean isSuccess) {
		// A successful load rebuilds the pager only while today's tip is still missing, and only
		// when the loaded language is the saved one.
		if(isSuccess && !mIsCurrentDateLoaded) {
			refreshByCurrentLang(Language.AppLang.BG);
		}
	}

	@Override
	public void onEnLoadingDone(boolean isSuccess) {
		if(isSuccess && !mIsCurrentDateLoaded) {
			refreshByCurrentLang(Language.AppLang.EN);
		}
	}

	/**
	 * Ignores a loader callback for the language not currently chosen.
	 */
	private void refreshByCurrentLang(Language.AppLang lang) {
		int languageId = prefs.getInt(Consts.LANGUAGE, Language.LANG_BG);
		if(languageId == Language.LANG_BG && lang == Language.AppLang.BG) {
			refresh(Language.DB.BG);
		} else if(languageId == Language.LANG_EN && lang == Language.AppLang.EN) {
			refresh(Language.DB.EN);
		}
	}

	@Override
	public void onButtonClicked(View v) {
		Fragment fragment = null;
		FragmentManager fm = getSupportFragmentManager();
		int language = prefs.getInt(Consts.LANGUAGE, Language.LANG_BG);
		switch (v.getId()) {
			// The saved language is read before this runs and picks which tips to load. The pager
			// is hidden during the rebuild, then shown 50 ms later on its last page.
			case R.id.language:
				fragment = fm.findFragmentByTag(currFragment);
				if (fragment != null) {
					MenuFragment f = (MenuFragment) fragment;
					f.showOutViews();
				}
				mViewPager.setVisibility(View.INVISIBLE);
				if (language == Language.LANG_BG) {
					rotateOutTitle(R.string.app_name);
					changeToBG();
				} else {
					rotateOutTitle(R.string.app_name_en);
					changeToEN();
				}
				mSectionsPagerAdapter.notifyDataSetChanged();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mViewPager.setCurrentItem(mSectionsPagerAdapter.getCount() - 1);
						mViewPager.setVisibility(View.VISIBLE);
					}
				}, 50);
				currFragment = DEF_FRAGMENT;
				break;

			default:
				break;
		}
	}

	/**
	 * True from onCreate on, since neither the field setup nor refresh ever assigns null.
	 */
	@Override
	public boolean areTipsInitialized() {
		return mTips != null;
	}

	@Override
	public int getTipsSize() {
		return mTips != null ? mTips.size() : 0;
	}

	@Override
	public SparseArray<Tip> getTips() {
		return mTips;
	}

	@Override
	public void onClick(View v) {
		Fragment fragment = null;
		FragmentManager fm = getSupportFragmentManager();
		int language = prefs.getInt(Consts.LANGUAGE, Language.LANG_BG);
		switch (v.getId()) {
			// Toggles between three states: from the pager it opens MenuFragment; from
			// MenuFragment it plays that fragment's exit views; from any other tagged overlay it
			// removes that fragment. In all three cases it leaves the arrow rotated and the header
			// updated.
			case R.id.settings_icon_layout:
				rotateArrow();

				if (DEF_FRAGMENT.equalsIgnoreCase(currFragment)) {
					if (language == Language.LANG_BG) {
						rotateInTitle(R.string.settings, R.color.cyan);
					} else {
						rotateInTitle(R.string.settings_en, R.color.cyan);
					}
					currFragment = MenuFragment.class.getSimpleName();
					fragment = new MenuFragment();
					fm.beginTransaction().replace(R.id.fragment_content, fragment, currFragment).commit();
				} else if ("MenuFragment".equalsIgnoreCase(currFragment)) {
					if (language == Language.LANG_BG) {
						rotateOutTitle(R.string.app_name);
					} else {
						rotateOutTitle(R.string.app_name_en);
					}
					fragment = fm.findFragmentByTag(currFragment);
					if (fragment != null) {
						MenuFragment f = (MenuFragment) fragment;
						f.showOutViews();
					}
					currFragment = DEF_FRAGMENT;
				} else {
					fragment = fm.findFragmentByTag(currFragment);
					if (fragment != null) {
						fm.beginTransaction().remove(fragment).commit();
					}
					if (language == Language.LANG_BG) {
						rotateOutTitle(R.string.app_name);
					} else {
						rotateOutTitle(R.string.app_name_en);
					}
					currFragment = DEF_FRAGMENT;
				}
				break;
			// Removes the current overlay, returns to the pager state and hides this button again.
			case R.id.settings_icon_back:
				rotateArrow();
				fragment = fm.findFragmentByTag(currFragment);
				if (fragment != null) {
					fm.beginTransaction().remove(fragment).commit();
				}
				if (language == Language.LANG_BG) {
					rotateOutTitle(R.string.app_name);
				} else {
					rotateOutTitle(R.string.app_name_en);
				}
				currFragment = DEF_FRAGMENT;
				setBckBtnVisibility(false);
				break;
			case R.id.arr_left:
				// ViewPager clamps out-of-range indexes, so the arrows need no bounds check.
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
				break;
			case R.id.arr_right:
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
				break;
			case R.id.do_bnt:
				Intent i = new Intent(this, CauseActivity.class);
				// The pager position travels as "pos". After a donation, onActivityResult marks that
				// same position done.
				i.putExtra("pos", mViewPager.getCurrentItem());
				// Request code 123 is not checked in onActivityResult; any RESULT_OK marks the
				// page done.
				startActivityForResult(i, 123);
				overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
				break;
			case R.id.share_bnt:
				share();
				break;
		}
	}

	private void share() {
		int position = mViewPager.getCurrentItem();
		int language = prefs.getInt(Consts.LANGUAGE, Language.LANG_BG);
		// no tip to share before the tips are loaded
		if (position >= mTips.size()) {
			return;
		}

		// tips are keyed by cursor position, the pager by index
		String shareUrl;
		if (language == Language.LANG_BG) {
			// The tip's advice id, not its pager position, is placed in the shared link.
			shareUrl = "http://tips-app.example/share?id=" + mTips.valueAt(position).getId();
		} else {
			shareUrl = "http://tips-app.example/shareen?id=" + mTips.valueAt(position).getId();
		}

		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, shareUrl);
		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		share.setType("text/plain");
		startActivity(share);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		// Reads doList by position; a position with no entry returns false, so the button shows
		// inactive.
		mCurrentViewPagerItem = position;

		if (doList != null) {
			boolean enable = doList.get(position);
			setDoBtnEnabled(enable);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Both arrows are shown first, then hidden at the ends; with a single tip, both are
		// hidden.
		arrLeft.setVisibility(View.VISIBLE);
		arrRight.setVisibility(View.VISIBLE);
		if (position == 0) {
			arrLeft.setVisibility(View.INVISIBLE);
		}
		if (position == (mSectionsPagerAdapter.getCount() - 1)) {
			arrRight.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sends the push settings in the background via {@code SetSettingsAsync}.
	 */
	private void setPushSettings() {
		new SetSettingsAsync().execute();
	}

	/**
	 * Only logs the request for push settings.
	 */
	private void getPushSettings() {
		Log.d(TAG, "getPushSettings!");
	}

	/**
	 * Pager adapter providing a page fragment for each advice.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Pager adapter with its own copy of the tips, re-keyed 0..n-1 so that pager index and key
		 * agree.
		 */
		private final String PAGER_TAG = SectionsPagerAdapter.class.getSimpleName();
		private SparseArray<Tip> mTips;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			mTips = new SparseArray<Tip>();
		}

		public SparseArray<Tip> getTips() {
			return mTips;
		}

		@Override
		public Fragment getItem(int index) {
			Log.d(PAGER_TAG, "getItem.index:" + index);
			Bundle args = new Bundle();
			PageFragment fragment = new PageFragment();

			// After addAll, the key at an index equals that index, so each page gets the tip at
			// its pager position.
			int key = mTips.keyAt(index);
			Tip tip = mTips.get(key);

			Log.d(PAGER_TAG, "setTipArg:" + tip);
			args.putParcelable(PageFragment.TIP, tip);

			fragment.setArguments(args);
			fragment.populateByDate();
			return fragment;
		}

		@Override
		public int getCount() {
			return mTips.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged recreate every page, so a language switch
			// replaces all shown fragments.
			return POSITION_NONE;
		}

		public void addAll(SparseArray<Tip> tipsList) {
			Log.d(PAGER_TAG, "addAll. Last item:" + tipsList.get(tipsList.size() - 1));
			// Replaces rather than appends; entries are stored under consecutive indexes, closing
			// gaps left by getCachedTips.
			mTips.clear();
			final int tipsSize = tipsList.size();
			for(int index=0; index < tipsSize; index++) {
				int key = tipsList.keyAt(index);
				Tip tip = tipsList.get(key);
				Log.d(PAGER_TAG, "index:" + index);
				if(tip != null) {
					Log.d(PAGER_TAG, "added:" + tip.getId() + "," + tip.getDateStr());
					mTips.put(index, tip);
				}
			}
		}
	}
}
