/*
 * Shows the guide pages once. When WifiUtils says they have not been seen, each drawable in
 * splashImages becomes a stretched ImageView page in a ViewPager, and touching the last page
 * records the guide as seen and opens StartActivity. Otherwise the activity forwards to
 * StartActivity at once. StartActivity sends the user back here while the flag is unset, so
 * marking it before leaving is what ends that loop.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.vallevex.wifione.utils.WifiUtils;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {
	private int[] splashImages = { R.drawable.splash_1, R.drawable.splash_2 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		if (!WifiUtils.isSplashShown()) {
			final List<ImageView> images = new ArrayList<ImageView>();

			for (int i = 0; i < splashImages.length; i++) {
				ImageView image = new ImageView(this);
				image.setImageResource(splashImages[i]);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				// Only the last page gets a touch listener; earlier pages can only be swiped past.
				if (i == splashImages.length - 1) {
					image.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) { // once a touch, not for its moves and up
								// The flag must be saved before StartActivity starts, or
								// StartActivity would see it unset and send the user back here.
								WifiUtils.markSplashShown();
								startActivity(new Intent(SplashActivity.this, StartActivity.class));
								finish();
							}
							return true;
						}
					});
				}

				images.add(image);
			}

			final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
			PagerAdapter adapter = new PagerAdapter() {
				public int getCount() {
					// The list is filled before the adapter is created, so the count equals
					// splashImages.length, which is 2 here.
					return images == null ? 0 : images.size();
				}

				public boolean isViewFromObject(View view, Object object) {
					return view == object;
				}

				// The page view is added to the pager and also returned as its key, so
				// isViewFromObject can match views by identity.
				public Object instantiateItem(View container, int position) {
					((ViewPager) container).addView(images.get(position), 0);
					return images.get(position);
				}

			};
			viewPager.setAdapter(adapter);
		} else {
			startActivity(new Intent(SplashActivity.this, StartActivity.class));
			finish();
		}
	}
}
