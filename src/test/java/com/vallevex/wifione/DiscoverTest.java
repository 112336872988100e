/*
 * Drives the discover tab of MainActivity, started with a tab extra of 2, against the server that
 * AppHost.device() returns, and checks the outcome through the list adapter, the started intents
 * and the server's call log. The list test adds eight extra discoveries, reads a first page of
 * ten, taps rows, scrolls to the end to load page two, and then holds async work back to see the
 * stored page before the fresh reply lands. The banner test advances the paused main looper by set
 * spans to check the ad fetch, the tracker hits, the timed slide and how touches stop or resume
 * it. Each step relies on the view and server state the step before it left.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallevex.wifione.model.Discovery;
import com.vallevex.wifione.model.TabConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StandInServer;

/** The discover tab's list (pages, cache, taps) and its banner (dots, auto-slide, taps by link type). */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

	/**
	 * Reads the title through the adapter rather than the row view, so it also works for rows that
	 * are not laid out.
	 */
	private static String title(ListView list, int i) {
		return ((Discovery) list.getAdapter().getItem(i)).title;
	}

	/** MainActivity as MainActivity.start(context, 2) starts it. */
	private static Activity discoverTab() {
		// setup() runs create, start and resume, so the tab's loads have begun by the time the
		// activity is returned.
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", 2)).setup().get();
	}

	private static Intent started() {
		// Each call removes the oldest recorded start and returns null once none are left, so one
		// tap is matched with one call.
		return shadowOf(AppHost.app()).getNextStartedActivity();
	}

	@Test
	public void discoverListPagesCachesAndOpensPageOrShop() throws Exception {
		StandInServer server = AppHost.device();
		AppHost.join("ChinaNet", AppHost.CHINANET_BSSID);
		// Each copy goes through a JSON round trip, so changing one entry leaves the others alone.
		// The checks below expect the last copy at row 13, fourteen rows in all, so a first page
		// of ten leaves four for page two.
		for (int i = 7; i <= 14; i++) {
			server.discoveries.add(new JSONObject(server.discoveries.get(0).toString()).put("title", "更多活动 " + i));
		}
		Activity main = discoverTab();
		ListView list = (ListView) main.findViewById(R.id.discover_list);
		// Waiting on the adapter count lets the background fetch finish before any row is read.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 10);
		assertEquals("精选活动 1", title(list, 0));
		assertEquals("福利社活动 3", title(list, 2));

		// Without this, Robolectric lays out no row views and getChildAt would return null.
		shadowOf(list).populateItems();
		// Row 0 opens PushMessageActivity with the Discovery itself as the "message" extra, while
		// row 2 opens WelfareCommuneActivity, so the target depends on the item.
		list.getChildAt(0).performClick();
		Intent page = started();
		assertEquals(PushMessageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("精选活动 1", ((Discovery) page.getSerializableExtra("message")).title);
		list.getChildAt(2).performClick();
		assertEquals(WelfareCommuneActivity.class.getName(), started().getComponent().getClassName());

		// scrolling to the last row fetches page 2
		list.setSelection(9);
		AppHost.waitFor(() -> list.getAdapter().getCount() >= 14);
		assertEquals("更多活动 14", title(list, 13));
		// Index 1 is the second dis.covery request, and its pageNum is sent as a string.
		assertEquals("2", server.calls("dis.covery").get(1).optString("pageNum"));

		// a second start shows the cached first page before the server's reply replaces it
		server.discoveries.get(0).put("title", "新活动 1");
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTask work now piles up in held instead of running, so the network fetch waits while
		// the main looper runs.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Activity again = discoverTab();
		// Only main-thread work runs here, so the list can only show the ten rows from the earlier
		// run, with the old title.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list2 = (ListView) again.findViewById(R.id.discover_list);
		assertEquals(10, list2.getAdapter().getCount());
		assertEquals("精选活动 1", title(list2, 0));
		// Running the held tasks and then idling delivers the reply, which replaces row 0 with the
		// new title.
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("新活动 1", title(list2, 0));
	}

	@Test
	public void bannerShowsAdsWithDotsSlidesAndOpensByLinkType() {
		StandInServer server = AppHost.device();
		AppHost.join("ChinaNet", AppHost.CHINANET_BSSID);
		Activity main = discoverTab();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_top_banner_viewpager);
		ViewGroup dots = (ViewGroup) main.findViewById(R.id.ppv_top_banner_pagepoints);
		// Until ads arrive, the default image stands in for the banner.
		assertEquals(View.VISIBLE, main.findViewById(R.id.default_img).getVisibility());

		// Ten seconds of looper time lets the ad request finish. After it there is one dot per ad,
		// three in all, and the default image is hidden.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		AppHost.waitFor(() -> dots.getChildCount() == 3);
		assertEquals(View.GONE, main.findViewById(R.id.default_img).getVisibility());
		assertEquals("2", server.calls("getAd").get(0).optString("menuKey"));
		AppHost.waitFor(() -> server.trackerHits("/track/imp/banner2-3") == 1);

		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // slides after 4 s
		// After five seconds one slide has run, moving item 0 to item 1. Dot 1 now uses ad_dian_s
		// and dot 0 has gone back to ad_dian_n.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.ad_dian_s, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ad_dian_n, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

		tap(pager); // ad 2 links to the welfare shop; a tap stops the slide
		assertEquals(WelfareCommuneActivity.class.getName(), started().getComponent().getClassName());
		AppHost.waitFor(() -> server.trackerHits("/track/clk/banner2-2") == 1);
		// Eight seconds spans two slide periods, so the pager still being on item 1 shows that the
		// tap stopped the sliding.
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentItem());

		pager.setCurrentItem(0);
		tap(pager); // ad 1 opens its page in the app
		// The in-app page gets a TabConfig whose tabUrl is the server's banner page and whose
		// tabName ends with the ad's id.
		TabConfig config = (TabConfig) started().getSerializableExtra("message");
		assertEquals(server.base + "/page?banner=2-1", config.tabUrl);
		assertTrue(config.tabName.endsWith("2-1"));

		// a swipe held past the slide time: sliding goes on after it
		pager.setCurrentItem(0, false);
		// The finger goes down at x 10, looper time runs for 5 s, and it comes up at x 200. A
		// rightward drag from item 0 cannot turn back a page, so reaching item 1 afterwards can
		// only come from sliding that restarted after ACTION_UP.
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 5000, MotionEvent.ACTION_UP, 200, 10, 0));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentItem());

		// a closed banner fetches no more ads
		int fetched = server.calls("getAd").size();
		// A second activity runs its whole lifecycle to destroy, so any timer it left behind would
		// fire into a closed banner.
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", 2)).setup().pause().stop().destroy();
		// Async work now runs inline, so any ad request queued by a timer would reach the server
		// during the idle below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(fetched, server.calls("getAd").size());
	}

	/**
	 * Down and up at the same point 50 ms apart, so the pager sees a click rather than a drag.
	 */
	private static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
