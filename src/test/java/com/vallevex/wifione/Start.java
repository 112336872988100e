/*
 * Starts the app from its launcher intent as a device would, once AppHost has the server up and a
 * ChinaNet network joined, then follows each activity the app starts. On a first run, the guide
 * pages in SplashActivity are touched to move on. Idling the main looper lets delayed starts
 * happen, and the activity in front is printed with its texts and saved as a screenshot.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the manifest's launcher activity in Robolectric, as Android would, with the
 * stand-in server up. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	@Test
	public void start() throws Exception {
		AppHost.device();
		AppHost.join("ChinaNet", AppHost.CHINANET_BSSID);
		Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
		Activity front = AppHost.launch(launcher);
		Activity next = AppHost.follow();
		if (next instanceof SplashActivity) {
			// first run: the user touches the guide pages; the last one leads on
			ViewGroup pager = (ViewGroup) next.findViewById(R.id.viewpager);
			for (int i = 0; i < pager.getChildCount(); i++) {
				// A single ACTION_DOWN at (1,1) on each page is the touch the guide waits for.
				pager.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			}
			next = AppHost.follow();
		}
		// follow() yields null when nothing new was started, so the last known activity stays in
		// front.
		front = next != null ? next : front;
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		next = AppHost.follow();
		front = next != null ? next : front;
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		System.out.println("Activity in front: " + front.getClass().getName());
		System.out.println("Texts on its screen:\n" + AppHost.texts(front.getWindow().getDecorView()));
		// Native graphics mode renders real pixels, so the image shows the 360 by 640 dp screen
		// set in the Config.
		File png = AppHost.screenshot(front, new File("target/start.png"));
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
