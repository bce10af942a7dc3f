/*
 * Robolectric tests of the app's server work, run against the StubServer that AppTest keeps on
 * port 80. They cover downloading tips into both language tables, the ETag check, the debug log,
 * image caching, giving a tip's points to a cause, push choices, language, and device registration
 * with its retries. Each test feeds the stub through serveTips or causes.tsv, starts MainActivity,
 * and then polls with waitFor. That polling is needed because background results only show in the
 * database, the views, or the stub's devices and points after they are posted to the main looper.
 * Tests that stop or replace the server restart it in finally, because every later test shares it.
 */
package com.evridex.sopharmahealth;

import static com.evridex.sopharmahealth.MainActivityTest.pager;
import static com.evridex.sopharmahealth.MainActivityTest.shownPage;
import static com.evridex.sopharmahealth.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evridex.sopharmahealth.db.DatabaseHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends AppTest {

	/** A tip list as the tips server gives it: id, date, title for each tip. */
	static String json(Object... rows) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < rows.length; i += 3) {
			// Rows come in threes, so rows.length must be a multiple of 3. The image URL ends in
			// tip plus the id, so id 5 gives tip5.png. Titles are inserted as they are, so they
			// must not contain quotes or backslashes.
			sb.append(i > 0 ? "," : "").append("{\"advice_id\":").append(rows[i]).append(",\"advice\":\"<p>")
					.append(rows[i + 2]).append("</p>\",\"image\":\"http://health-tips.example/images/tip")
					.append(rows[i]).append(".png\",\"headline\":\"").append(rows[i + 2])
					.append("\",\"date\":\"").append(rows[i + 1]).append("\"}");
		}
		return sb.append("]").toString();
	}

	static int rows(String table) {
		Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
				.executeSQLQuery("SELECT COUNT(*) FROM " + table, null);
		// COUNT(*) always yields exactly one row, so moveToFirst lands on it.
		c.moveToFirst();
		return c.getInt(0);
	}

	/**
	 * Two seconds of looper time let the app start its download, then polling waits until the
	 * posted result fills the pager.
	 */
	static MainActivity startAndDownload() throws Exception {
		MainActivity a = start();
		idle(2000);
		waitFor(() -> pager(a).getAdapter().getCount() > 0);
		return a;
	}

	static StubServer.Device registered() throws Exception {
		// The device entry can exist on the stub before its language arrives, so the id, the entry
		// and its language are all awaited before the entry is returned.
		waitFor(() -> MainActivity.regid != null && server.devices().containsKey(MainActivity.regid)
				&& server.devices().get(MainActivity.regid).lang != null);
		return server.devices().get(MainActivity.regid);
	}

	static AlertDialog dialog() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void download_fillsBothTables_andShowsTodaysTip() throws Exception {
		serveTips(json(1, day(-1), "Вчера", 2, day(0), "Днес"), json(1, day(-1), "Yesterday", 2, day(0), "Today"));
		MainActivity a = startAndDownload();
		assertEquals(2, pager(a).getAdapter().getCount());
		assertEquals("Днес", text(shownPage(a), R.id.text_title));
		waitFor(() -> rows("advices_en") == 2);
	}

	@Test
	public void download_withAnUnchangedETag_loadsNothingAgain() throws Exception {
		serveTips(json(1, day(0), "Днес"), json(1, day(0), "Today"));
		startAndDownload();
		waitFor(() -> rows("advices_en") == 1);
		DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		db.runSQLQuery("DELETE FROM advices_bg");
		db.runSQLQuery("DELETE FROM advices_en");

		serveTips(json(1, day(0), "Днес"), json(1, day(0), "Today, new"));
		start();
		idle(2000);
		waitFor(() -> rows("advices_en") == 1);
		assertEquals(0, rows("advices_bg"));
	}

	@Test
	public void download_writesTheDebugLog() throws Exception {
		serveTips(json(1, day(0), "Днес"), "[]");
		startAndDownload();
		String log = new String(Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "DebugLogs/Logger.txt").toPath()), "UTF-8");
		// The app writes this file to external storage while downloading: array size 1 for
		// language 0, and the response headers, including etag.
		assertTrue(log.contains("RUN SQL FOR LANGUAGE: 0 array size: 1"));
		assertTrue(log.toLowerCase().contains("key: etag"));
	}

	@Test
	public void image_isShown_thenComesFromMemoryAndDisk() throws Exception {
		serveTips(json(5, day(0), "Днес"), "[]");
		MainActivity a = startAndDownload();
		View page = shownPage(a);
		waitFor(() -> ((ImageView) page.findViewById(R.id.image)).getDrawable() != null);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.progress).getVisibility());
		// The cached file name tip5.png comes from the image URL that json builds for id 5.
		assertTrue(new File(a.getExternalCacheDir(), "Zdrave/tip5.png").exists());

		// With the stub stopped, nothing can be downloaded. The first lookup is expected to hit
		// memory, the one after initCache to hit disk, and tip6, never fetched, to give null.
		server.stop();
		try {
			assertNotNull(new ImageCacher().getBitmap("http://health-tips.example/images/tip5.png"));
			ImageCacher.initCache(a);
			assertNotNull(new ImageCacher().getBitmap("http://health-tips.example/images/tip5.png"));
			assertEquals(null, new ImageCacher().getBitmap("http://health-tips.example/images/tip6.png"));
		} finally {
			startServer();
		}
	}

	/**
	 * The app only asks to start CauseActivity for a result, so its intent is taken from the
	 * shadow and built by hand. The helper then waits until the list holds 4 rows.
	 */
	static CauseActivity causes(MainActivity a) throws Exception {
		click(a, R.id.do_bnt);
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		CauseActivity c = Robolectric.buildActivity(CauseActivity.class, intent).setup().get();
		ListView list = (ListView) c.findViewById(R.id.causes_list);
		waitFor(() -> list.getAdapter().getCount() == 4);
		return c;
	}

	static View cause(CauseActivity c, int position) {
		ListView list = (ListView) c.findViewById(R.id.causes_list);
		// The first cause sits at adapter row 1, so cause 0 is row 1 and cause 1 is row 2.
		return list.getAdapter().getView(position + 1, null, list);
	}

	@Test
	public void doATip_givesThePointsToACause_andMarksTheDayDone() throws Exception {
		addTips("advices_bg", 1, day(-1), "a", 2, day(0), "b");
		MainActivity a = start();
		CauseActivity c = causes(a);
		// pos 1 is today's page, the second of the two tips.
		assertEquals(1, c.getIntent().getIntExtra("pos", -1));
		View row = cause(c, 0);
		assertEquals("Детска болница", text(row, R.id.title));
		assertTrue(text(row, R.id.points).endsWith(" точки"));
		assertEquals("Оборудване за детското отделение.", text(row, R.id.content));
		waitFor(() -> ((ImageView) row.findViewById(R.id.cause_icon)).getDrawable() != null);
		assertTrue(row.findViewById(R.id.read_more).performClick());
		assertTrue(text(row, R.id.content).startsWith("Точките се превръщат в дарение"));
		// the row's view, reused for the next cause, shows that one's short text; the first stays open
		ListView list = (ListView) c.findViewById(R.id.causes_list);
		assertEquals("Дървета за градските паркове.", text(list.getAdapter().getView(2, row, list), R.id.content));
		View first = cause(c, 0);
		assertTrue(text(first, R.id.content).startsWith("Точките се превръщат в дарение"));

		// The points are read from the stub first, so the expected total is before + 200, whatever
		// causes.tsv starts with.
		int before = server.points(1);
		((TextView) c.findViewById(R.id.cause_email)).setText("ana@example.com");
		assertTrue(first.findViewById(R.id.give_btn).performClick());
		AlertDialog done = dialog();
		assertEquals("Благодарим! Точките са дарени.", shadowOf(done).getMessage().toString());
		assertEquals(before + 200, server.points(1));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// Confirming the thank-you dialog finishes CauseActivity with RESULT_OK. Passing that
		// result back disables do, and a fresh start keeps it disabled, so the done mark is
		// stored. A new CauseActivity is expected to show the email typed before.
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

		shadowOf(a).receiveResult(c.getIntent(), Activity.RESULT_OK, null);
		assertFalse(a.findViewById(R.id.do_bnt).isClickable());
		MainActivity again = start();
		assertFalse(again.findViewById(R.id.do_bnt).isClickable());
		CauseActivity next = Robolectric.buildActivity(CauseActivity.class, c.getIntent()).setup().get();
		assertEquals("ana@example.com", text(next.getWindow().getDecorView(), R.id.cause_email));
	}

	@Test
	public void causes_openFirstInANewProcess_whereTheSystemRefusesFilesOtherAppsMayRead() throws Exception {
		// Setting the target SDK to 24 turns on the platform rules named in the test.
		// CauseActivity, built here without any intent, must still list its 4 causes.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
		CauseActivity c = Robolectric.buildActivity(CauseActivity.class).setup().get();
		ListView list = (ListView) c.findViewById(R.id.causes_list);
		waitFor(() -> list.getAdapter().getCount() == 4);
	}

	@Test
	public void give_withAnInvalidEmail_sendsNothing_andAsksForOne() throws Exception {
		addTips("advices_bg", 1, day(0), "a");
		MainActivity a = start();
		CauseActivity c = causes(a);
		int before = server.points(2);
		TextView email = (TextView) c.findViewById(R.id.cause_email);
		email.setText("ana@");
		// The field loses focus first, so its focus after the dialog's button shows the app moved
		// focus back to it.
		email.clearFocus();
		assertTrue(cause(c, 1).findViewById(R.id.give_btn).performClick());
		AlertDialog ask = dialog();
		assertEquals("Моля, въведете валиден имейл.", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(email.isFocused());
		// The sleep and idle give a stray request time to reach the stub, so an unchanged count
		// means nothing was sent.
		Thread.sleep(300);
		idle(0);
		assertEquals(before, server.points(2));

		// backing out without giving leaves the day to do
		shadowOf(a).receiveResult(c.getIntent(), Activity.RESULT_CANCELED, null);
		assertTrue(a.findViewById(R.id.do_bnt).isClickable());
	}

	@Test
	public void give_refusedByTheServer_showsItsError() throws Exception {
		addTips("advices_bg", 1, day(0), "a");
		CauseActivity c = causes(start());
		// replaceFirst edits the first line that starts with 1: it keeps the second column and
		// turns the third from 1 to 0. The stub is then restarted, and the toast is expected to
		// carry the stub's error text.
		Files.write(data.resolve("causes.tsv"), new String(Files.readAllBytes(Paths.get("stubs/causes.tsv")), "UTF-8")
				.replaceFirst("\n1\t(\\d+)\t1", "\n1\t$1\t0").getBytes("UTF-8"));
		server.stop();
		startServer();
		try {
			((TextView) c.findViewById(R.id.cause_email)).setText("ana@example.com");
			assertTrue(cause(c, 0).findViewById(R.id.give_btn).performClick());
			waitFor(() -> "The cause is closed".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// The data folder and the server outlive this test, so the original file is restored
			// and the stub restarted for the tests that follow.
			Files.copy(Paths.get("stubs/causes.tsv"), data.resolve("causes.tsv"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			server.stop();
			startServer();
		}
	}

	@Test
	public void pushChoice_isSentToTheSettingsServer_andOneSwitchStaysOn() throws Exception {
		addTips("advices_bg", 1, day(0), "a");
		MainActivity a = start();
		StubServer.Device device = registered();
		// 1 matches the selectedSwitch value that freshProcess sets.
		assertEquals(1, device.push);
		assertTrue(MainActivityTest.menuRow(a, R.id.notifications).performClick());
		idle(1000);
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("PushSettingsFragment");
		Switch daily = (Switch) f.getView().findViewById(R.id.daily_switch);
		Switch weekly = (Switch) f.getView().findViewById(R.id.weekly_switch);
		Switch none = (Switch) f.getView().findViewById(R.id.no_switch);
		// Weekly sends 2 and turns the other two switches off. Clicking it again keeps it on, so
		// one switch always stays on, and no_switch then sends 3.
		weekly.performClick();
		waitFor(() -> device.push == 2);
		assertFalse(daily.isChecked() || none.isChecked());
		weekly.performClick();
		assertTrue(weekly.isChecked());
		none.performClick();
		waitFor(() -> device.push == 3);
		assertFalse(daily.isChecked() || weekly.isChecked());

		assertTrue(f.getView().findViewById(R.id.notifications_cancel).performClick());
		idle(1000);
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("MenuFragment").isAdded());
	}

	@Test
	public void language_switchesLabelsAndTips_andIsSentForPush() throws Exception {
		addTips("advices_bg", 1, day(0), "Днес");
		addTips("advices_en", 1, day(0), "Today");
		MainActivity a = start();
		StubServer.Device device = registered();
		// bg_BG is sent while no language is stored. After the language row, the labels and the
		// shown tip switch to English, and the device's language becomes en_EN.
		assertEquals("bg_BG", device.lang);
		assertTrue(MainActivityTest.menuRow(a, R.id.language).performClick());
		idle(1500);
		assertEquals("Health tips", text(a, R.id.header_title_app));
		assertEquals("Share", text(a, R.id.share_txt));
		assertEquals("Today", text(shownPage(a), R.id.text_title));
		waitFor(() -> "en_EN".equals(device.lang));
	}

	@Test
	public void firstStart_registersForPush_andSendsChoiceAndLanguage() throws Exception {
		StubServer.Device device;
		start();
		device = registered();
		waitFor(() -> device.push == 1);
		assertEquals("bg_BG", device.lang);
		// The registration id and app version are kept in the MainActivity prefs. Setting
		// appVersion to 0 makes the next start treat the stored id as old, as after an update, and
		// register again with language 1, English, now chosen.
		SharedPreferences gcm = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
		assertEquals(MainActivity.regid, gcm.getString("registration_id", null));
		assertEquals(1, gcm.getInt("appVersion", 0));

		// after an update, with English chosen, the new registration sends English
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putInt("language", 1).commit();
		gcm.edit().putInt("appVersion", 0).commit();
		start();
		assertEquals("en_EN", registered().lang);
	}

	@Test
	public void laterStart_withAStoredIdOfThisVersion_doesNotRegisterAgain() throws Exception {
		start();
		registered();
		String id = MainActivity.regid;
		int devices = server.devices().size();
		start();
		// The sleep and idle leave time for any second registration. An unchanged id and device
		// count show that none happened.
		Thread.sleep(500);
		idle(0);
		assertEquals(id, MainActivity.regid);
		assertEquals(devices, server.devices().size());
	}

	@Test
	public void registration_triesAgain_whenTheDevicesServerIsDownOrAnswersAnError() throws Exception {
		// The first attempt fails while the stub is down. registered() succeeding after the
		// restart shows the app tries again without a new start.
		server.stop();
		try {
			start();
			Thread.sleep(500);
		} finally {
			startServer();
		}
		registered();

		// three errors: nothing is stored, so the next start registers again
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().clear().commit();
		MainActivity.regid = null;
		List<String> asked = new CopyOnWriteArrayList<>();
		server.stop();
		// A bare server on the same port answers 500 to every request and records each method and
		// path.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		failing.createContext("/", ex -> {
			asked.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		failing.start();
		try {
			start();
			// The test waits for the settings POST, then expects exactly three device PUTs before
			// it: registration stops after three failures, and the settings are still sent.
			waitFor(() -> asked.stream().anyMatch(r -> r.startsWith("POST /api/settings/")));
			assertEquals(3, asked.stream().filter(r -> r.startsWith("PUT /devices/")).count());
		} finally {
			failing.stop(0);
			startServer();
		}
		// Nothing was stored during the failures, so this start registers afresh with the stub
		// back.
		start();
		registered();
	}
}
