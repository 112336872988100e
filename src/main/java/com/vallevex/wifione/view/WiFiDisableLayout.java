/*
 * Shows a prompt with a button that turns Wi-Fi on. Pressing it restarts the frame animation set
 * as the image's background and asks WifiManager to enable Wi-Fi, and hiding the layout stops the
 * animation.
 */
package com.vallevex.wifione.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallevex.wifione.R;

public class WiFiDisableLayout extends FrameLayout {
	private Context context;
	private LinearLayout condaLayout;
	private Button enableButton;
	private ImageView animImage;
	private AnimationDrawable wifiAnimation;

	public WiFiDisableLayout(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public WiFiDisableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public WiFiDisableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.com_wifidisabled, this);
		condaLayout = (LinearLayout) rootView
				.findViewById(R.id.l_conda);
		enableButton = (Button) rootView.findViewById(R.id.btn_enable);
		animImage = (ImageView) rootView.findViewById(R.id.img_anim);
		animImage.setBackgroundResource(R.drawable.anim_open_wlan);
		// The background comes from anim_open_wlan and is cast, so that drawable must be an
		// animation list.
		wifiAnimation = (AnimationDrawable) animImage.getBackground();
		enableButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stopping before starting makes each press replay from the first frame, since
				// start has no effect on an animation that is already running.
				wifiAnimation.stop();
				wifiAnimation.start();
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				// Only requests the change; this layout does not hide itself afterwards.
				wifiManager.setWifiEnabled(true);
			}
		});
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Stops on INVISIBLE or GONE; becoming visible again does not restart the animation.
		if (visibility != VISIBLE)
			wifiAnimation.stop();
		super.setVisibility(visibility);
	}

}
