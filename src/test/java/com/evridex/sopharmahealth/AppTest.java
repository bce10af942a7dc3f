package com.evridex.sopharmahealth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evridex.sopharmahealth.db.DatabaseHelper;
import com.evridex.sopharmahealth.fragments.PushSettingsFragment;
import com.evridex.sopharmahealth.utils.Logger;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What the app's tests share: a fresh process for each test, the replacement server of stubs/ on
 * the names that stubs/hosts points at this machine, tips in the database, and waiting.
 */
public abstract class AppTest {
	static Path data;
	static StubServer server;

	@Before
	public void freshProcess() throws Exception {
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
		ReflectionHelpers.setStaticField(Logger.class, "mInstance", null);
		MainActivity.regid = null;
		PushSettingsFragment.selectedSwitch = 1;
		// as on a phone that a finger uses
		android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
		if (server == null) {
			data = Files.createTempDirectory("stubs");
			Files.copy(Paths.get("stubs/causes.tsv"), data.resolve("causes.tsv"));
			startServer();
		}
		Files.deleteIfExists(data.resolve("advices_bg.json"));
		Files.deleteIfExists(data.resolve("advices_en.json"));
	}

	static void startServer() throws Exception {
		server = new StubServer(data, 80);
		server.start();
	}

	/** dd.MM.yyyy of today plus the days given. */
	static String day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		return new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
	}

	/** Puts tips into a table of the app's database, as the download would: id, date, title. */
	static void addTips(String table, Object... rows) {
		DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		db.initialise();
		for (int i = 0; i < rows.length; i += 3) {
			db.runSQLQuery("INSERT INTO " + table + " VALUES (" + rows[i] + ", '<p>Text of <b>" + rows[i + 2]
					+ "</b></p>', '', '" + rows[i + 2] + "', '" + rows[i + 1] + "')");
		}
	}

	/** The tip lists that the server gives, as JSON arrays. */
	static void serveTips(String bg, String en) throws Exception {
		Files.write(data.resolve("advices_bg.json"), bg.getBytes("UTF-8"));
		Files.write(data.resolve("advices_en.json"), en.getBytes("UTF-8"));
	}

	static MainActivity start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evridex.sopharmahealth");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
		return controller.setup().get();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the animations run, then draws the window as the screen would: a pager's scroll ends in its draw. */
	static android.graphics.Bitmap settle(android.app.Activity a) {
		idle(1000);
		View root = a.getWindow().getDecorView();
		android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		return shot;
	}

	static void click(android.app.Activity activity, int id) {
		View v = activity.findViewById(id);
		assertTrue(v.performClick());
		idle(0);
	}

	/** Runs the main looper until the condition holds: background work posts its results there. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
