/*
 * Walks the first launch. The launcher's activity finishes at once and hands over to
 * SplashActivity's two guide pages, and a touch on the last page starts StartActivity exactly
 * once. StartActivity turns Wi-Fi on and moves to MainActivity after between one and two seconds
 * of looper time. Started intents are popped one at a time, so the order of the pops and the
 * assertions matters. A second launcher start no longer finishes at once, which shows the guide is
 * skipped.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Guide pages on the first run, then Wi-Fi on and the main screen after 2 s. */
	@Test
	public void firstRunShowsGuideThenMain() {
		AppHost.device();
		// Wi-Fi starts off so the later isWifiEnabled check can only pass if the start screen
		// turned it on.
		AppHost.wifi().setWifiEnabled(false);
		Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
		Activity start = AppHost.launch(launcher);
		assertTrue(start.isFinishing());
		Activity splash = AppHost.follow();
		assertTrue(splash instanceof SplashActivity);
		ViewPager pager = (ViewPager) splash.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());

		touch(page(pager, 0));
		// A touch on the first guide page starts nothing. Only the last page leads on.
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
		pager.setCurrentItem(1);
		touch(page(pager, 1));
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity()); // one start screen for the whole touch

		start = AppHost.launch(next);
		assertTrue(start instanceof StartActivity);
		assertTrue(AppHost.wifi().isWifiEnabled());
		// Nothing has started after one second, and MainActivity has after the second, so the move
		// happens after more than one second and no later than two.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(AppHost.follow() instanceof MainActivity);
		assertTrue(start.isFinishing());

		// the guide is shown once only
		assertFalse(AppHost.launch(launcher).isFinishing());
	}

	/** The pager's child laid out at the given page. */
	private static View page(ViewPager pager, int position) {
		// Pages sit side by side at whole multiples of the pager width, so page 1 has its left
		// edge at one width. Matching on getLeft finds the page whatever the child order.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + position);
	}

	/**
	 * Down, a 1 px move, then up within 20 ms: a drag too small to turn the page, seen as a touch
	 * on it.
	 */
	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 2, 1, 0));
	}
}
