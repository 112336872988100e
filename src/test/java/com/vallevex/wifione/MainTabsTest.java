/*
 * Checks MainActivity's tab switching. With no tab extra it shows the net list, each tab button
 * shows its fragment alone, and all four fragments stay added after switching. shown() idles the
 * main looper so pending transactions commit before it counts visible fragments. The test then
 * feeds MainActivity.start's intent to the live activity through newIntent and, once that activity
 * is destroyed, checks that a fresh start opens the exchange tab.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	/** Four tabs; checking a tab button shows its fragment alone; start opens the given tab. */
	@Test
	public void tabsSwitchAndStart2OpensTab() {
		AppHost.device();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertEquals(NetFragmentNetListV1.class, shown(main));

		// The two arrays pair by index. The net list comes last, so the loop ends back on the
		// default tab.
		int[] ids = { R.id.tab_nearby, R.id.tab_discover, R.id.tab_exchange, R.id.tab_netlist };
		Class<?>[] tabs = { NetFragmentNearby.class, NetFragmentDiscover.class, NetFragmentExchange.class,
				NetFragmentNetListV1.class };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			assertEquals(tabs[i], shown(main));
		}
		// Switching hides fragments rather than removing them, so all four stay in the manager.
		assertEquals(4, main.getSupportFragmentManager().getFragments().size());

		// a running main screen gets the tab as a new intent (singleTask); one with no tab keeps the current one
		MainActivity.start(main, 2);
		controller.newIntent(shadowOf(AppHost.app()).getNextStartedActivity());
		assertEquals(NetFragmentDiscover.class, shown(main));
		controller.newIntent(new Intent(main, MainActivity.class));
		assertEquals(NetFragmentDiscover.class, shown(main));

		// With the activity destroyed, start's intent brings up a new MainActivity, which opens
		// tab 3, the exchange tab.
		controller.pause().stop().destroy();
		MainActivity.start(main, 3);
		assertEquals(NetFragmentExchange.class, shown((MainActivity) AppHost.follow()));
	}

	/** The class of the one tab fragment the user sees. */
	private static Class<?> shown(MainActivity main) {
		// Idling lets committed fragment transactions run, so visibility reflects the last click.
		shadowOf(Looper.getMainLooper()).idle();
		List<Class<?>> visible = new ArrayList<Class<?>>();
		// Null entries in the fragment list are skipped. Only fragments that are both added and
		// visible are counted.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f != null && f.isVisible()) {
				visible.add(f.getClass());
			}
		}
		// More than one visible fragment, or none, fails the test.
		assertEquals(1, visible.size());
		return visible.get(0);
	}
}
