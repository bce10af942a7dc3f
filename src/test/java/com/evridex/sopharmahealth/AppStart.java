package com.evridex.sopharmahealth;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * The app's start (see README): MainActivity as the manifest launches it, under Robolectric, with
 * the replacement server of stubs/ up. Prints the tip shown and writes target/screenshots/main.png, and causes.png of
 * the do button's screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		new StubServer(Paths.get("stubs"), 80).start();
		MainActivity a = AppTest.start();
		AppTest.idle(2000);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		AppTest.waitFor(() -> pager.getAdapter().getCount() > 0);
		View page = MainActivityTest.shownPage(a);
		AppTest.waitFor(() -> ((ImageView) page.findViewById(R.id.image)).getDrawable() != null);
		Bitmap main = AppTest.settle(a);
		System.out.println("Tip shown: " + MainActivityTest.text(page, R.id.text_date) + " "
				+ MainActivityTest.text(page, R.id.text_subtitle) + " " + MainActivityTest.text(page, R.id.text_title));

		screenshot(main, "main");

		// the do button's screen, with the causes listed
		CauseActivity causes = ServerJobsTest.causes(a);
		screenshot(AppTest.settle(causes), "causes");
	}

	static void screenshot(Bitmap shot, String name) throws Exception {
		new File("target/screenshots").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
