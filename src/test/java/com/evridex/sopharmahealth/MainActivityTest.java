/*
 * Robolectric tests of the main screen. Most of them seed tips with addTips, start MainActivity
 * from its launch intent and check the pager, the page texts, the arrows, the do and share
 * buttons, and the menu with its about, calendar, share, send and rate rows. They run after
 * AppTest.freshProcess, so the database and logger singletons and the static registration state
 * start afresh. The static helpers here find views on the shown page or in the menu, and
 * ServerJobsTest and AppStart reuse them.
 */
package com.evridex.sopharmahealth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

	/**
	 * A wrong id fails loudly: a null from findViewById or a view that is not a TextView throws,
	 * so the test stops instead of comparing nothing.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(MainActivity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static ViewPager pager(MainActivity a) {
		return (ViewPager) a.findViewById(R.id.pager);
	}

	/**
	 * The adapter's item is cast to Fragment, so this relies on a fragment-backed adapter. The
	 * result is the view of the fragment at the current position.
	 */
	static View shownPage(MainActivity a) {
		ViewPager pager = pager(a);
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	/**
	 * Each call clicks the settings icon. In settingsIcon_opensTheMenu_andClosesIt that same click
	 * also closes an open menu, so callers rely on the menu being closed beforehand.
	 */
	static View menuRow(MainActivity a, int id) {
		click(a, R.id.settings_icon_layout);
		return a.getSupportFragmentManager().findFragmentByTag("MenuFragment").getView().findViewById(id);
	}

	@Test
	public void start_showsTodaysTipOfTheTipsUpToToday() {
		// Tips for yesterday, today and tomorrow. A count of 2 means the future tip is left out,
		// and item 1, the last remaining tip, is today's.
		addTips("advices_bg", 1, day(-1), "Вчера", 2, day(0), "Днес", 3, day(1), "Утре");
		MainActivity a = start();
		assertEquals(2, pager(a).getAdapter().getCount());
		assertEquals(1, pager(a).getCurrentItem());
		assertEquals("Днес", text(shownPage(a), R.id.text_title));
		assertEquals("Здравни съвети", text(a, R.id.header_title_app));
		assertEquals(View.GONE, a.findViewById(R.id.main_progress).getVisibility());
	}

	@Test
	public void start_withoutTodaysTip_showsTheLast_andWithoutTips_keepsTheProgressBar() {
		addTips("advices_bg", 1, day(-3), "Първи", 2, day(-2), "Втори");
		assertEquals("Втори", text(shownPage(start()), R.id.text_title));

		// Emptying the table on the same singleton and starting again covers the no-tips case: the
		// adapter is empty and the progress bar stays visible.
		com.evridex.sopharmahealth.db.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
				.runSQLQuery("DELETE FROM advices_bg");
		MainActivity empty = start();
		assertEquals(0, pager(empty).getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.main_progress).getVisibility());
	}

	@Test
	public void page_showsDateWeekdayTitleAndContent() {
		// A fixed date: the expected date and weekday texts are derived from it, not from today.
		// The expected content is the addTips HTML without its tags, hence the trim.
		addTips("advices_bg", 7, "01.12.2026", "Разходка");
		View page = shownPage(start());
		assertEquals("1 декември", text(page, R.id.text_date));
		assertEquals("• вторник •", text(page, R.id.text_subtitle));
		assertEquals("Разходка", text(page, R.id.text_title));
		assertEquals("Text of Разходка", text(page, R.id.text_content).trim());
	}

	@Test
	public void arrowsAndSwipe_moveBetweenTips_arrowsHideAtTheEnds() {
		addTips("advices_bg", 1, day(-2), "a", 2, day(-1), "b", 3, day(0), "c");
		MainActivity a = start();
		View left = a.findViewById(R.id.arr_left), right = a.findViewById(R.id.arr_right);
		// Today's tip is last, so the right arrow starts hidden. Two left clicks then reach item
		// 0, where the left arrow hides instead.
		assertEquals(View.INVISIBLE, right.getVisibility());
		click(a, R.id.arr_left);
		settle(a);
		assertEquals(1, pager(a).getCurrentItem());
		assertEquals(View.VISIBLE, right.getVisibility());
		click(a, R.id.arr_left);
		settle(a);
		assertEquals(0, pager(a).getCurrentItem());
		assertEquals(View.INVISIBLE, left.getVisibility());

		ViewPager pager = pager(a);
		// A drag of -200 pixels moves the content left, which the pager ends as a step forward,
		// from 0 to 1.
		pager.beginFakeDrag();
		pager.fakeDragBy(-200);
		pager.endFakeDrag();
		settle(a);
		assertEquals(1, pager.getCurrentItem());
		click(a, R.id.arr_right);
		settle(a);
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void doButton_isDisabledOnPagesMarkedDone() {
		// Key "1" stored as false marks the page at position 1. The checks below expect do to be
		// clickable at position 2 and at 0, but not at 1.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putBoolean("1", false).commit();
		addTips("advices_bg", 1, day(-2), "a", 2, day(-1), "b", 3, day(0), "c");
		MainActivity a = start();
		assertTrue(a.findViewById(R.id.do_bnt).isClickable());
		click(a, R.id.arr_left);
		idle(1000);
		assertFalse(a.findViewById(R.id.do_bnt).isClickable());
		assertEquals(R.drawable.do_inactive, shadowOf(((android.widget.ImageView) a.findViewById(R.id.do_icon))
				.getDrawable()).getCreatedFromResId());
		click(a, R.id.arr_left);
		idle(1000);
		assertTrue(a.findViewById(R.id.do_bnt).isClickable());
	}

	@Test
	public void share_sendsTheShownTipsUrl_andNothingBeforeThereAreTips() {
		// With no tips, a share click starts no activity. With two tips, the shared text ends in
		// the shown tip's id, 42 for today's.
		MainActivity empty = start();
		click(empty, R.id.share_bnt);
		assertNull(shadowOf(empty).getNextStartedActivity());

		addTips("advices_bg", 41, day(-1), "a", 42, day(0), "b");
		MainActivity a = start();
		click(a, R.id.share_bnt);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("http://tips-app.example/share?id=42", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void settingsIcon_opensTheMenu_andClosesIt() {
		addTips("advices_bg", 1, day(0), "a");
		MainActivity a = start();
		menuRow(a, R.id.about);
		// Checked right after the click, before the looper advances and the animation runs.
		assertTrue(a.findViewById(R.id.settings_icon_arr).getAnimation() instanceof RotateAnimation);
		idle(1000);
		assertEquals("Настройки", text(a, R.id.header_title_app));
		assertEquals("За приложението", text(a, R.id.about_txt));
		click(a, R.id.settings_icon_layout);
		idle(1500);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("MenuFragment"));
		assertEquals("Здравни съвети", text(a, R.id.header_title_app));
	}

	@Test
	public void about_showsTheText_andCancelGoesBackToTheMenu() {
		addTips("advices_bg", 1, day(0), "a");
		MainActivity a = start();
		assertTrue(menuRow(a, R.id.about).performClick());
		idle(1000);
		Fragment about = a.getSupportFragmentManager().findFragmentByTag("AboutFragment");
		assertTrue(text(about.getView(), R.id.about_text).contains("Всеки ден по един съвет"));
		assertEquals("За приложението", text(a, R.id.header_title_app));
		assertTrue(about.getView().findViewById(R.id.about_cancel).performClick());
		idle(1000);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("AboutFragment"));
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("MenuFragment").isAdded());
	}

	@Test
	public void calendar_groupsPastTipsByMonth_andATapShowsThatTip() {
		// Language 1 makes the app read advices_en. The groups are expected newest month first,
		// with only the first group expanded.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putInt("language", 1).commit();
		addTips("advices_en", 1, "30.11.2026", "November tip", 2, "01.12.2026", "December tip");
		MainActivity a = start();
		assertEquals(1, pager(a).getCurrentItem());
		assertTrue(menuRow(a, R.id.calendar).performClick());
		idle(1000);
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.exp_calendar);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("2026, DECEMBER", text(list.getExpandableListAdapter().getGroupView(0, true, null, list), R.id.cal_entry_title));
		assertEquals("2026, NOVEMBER", text(list.getExpandableListAdapter().getGroupView(1, false, null, list), R.id.cal_entry_title));
		assertTrue(list.isGroupExpanded(0));

		list.expandGroup(1);
		idle(0);
		// getPackedPositionForChild(1, 0) addresses the first tip of the second group.
		// getFlatListPosition turns that into a clickable row, which exists only because the group
		// was expanded just above.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		idle(1000);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("CalendarFragment"));
		// The November tip is the first of the two, so the pager goes to item 0.
		assertEquals(0, pager(a).getCurrentItem());
		assertEquals("November tip", text(shownPage(a), R.id.text_title));

		menuRow(a, R.id.calendar).performClick();
		idle(1000);
		// The back icon also closes the calendar, without picking a tip.
		click(a, R.id.settings_icon_back);
		idle(1000);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("CalendarFragment"));
	}

	@Test
	public void menuRows_shareTheApp_sendAComment_rate() {
		addTips("advices_bg", 1, day(0), "a");
		MainActivity a = start();
		assertTrue(menuRow(a, R.id.share).performClick());
		// Started intents come off the shadow's queue in order, so each one is read right after
		// its own click.
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("MenuFragment").getView()
				.findViewById(R.id.send).performClick());
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		assertArrayEquals(new String[] { "comments@health-tips.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("MenuFragment").getView()
				.findViewById(R.id.rate).performClick());
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rating is expected to open a market-scheme link rather than a web page.
		assertEquals("market", rate.getData().getScheme());
	}
}
