/*
 * Shows a loading panel with a frame-animated spinner and a message, and switches to a failed
 * state with a refresh control. The animation starts when the view is built. showLoading shows or
 * hides the panel and starts or stops the spinner, showRefresh shows or hides the refresh text and
 * sets the failure message, and listeners set on this view go to the refresh text.
 */
package com.vallevex.wifione.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallevex.wifione.R;

public class MyLoadingLayout extends LinearLayout {

	/**
	 * Kept so the message strings can be read when the state changes.
	 */
	private Context context;

	private LinearLayout loadingContainer;

	private TextView messageView;

	private TextView refreshView;

	private ImageView progressImage;

	private AnimationDrawable progressAnimation;

	public MyLoadingLayout(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public MyLoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public MyLoadingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	private void initView() {
		// 1. 找到布局填充器
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 2. 把某个Layout具形化成一个View
		View myLayout = inflater.inflate(R.layout.loading, this);
		// 3. 获取里面的控件
		loadingContainer = (LinearLayout) myLayout.findViewById(R.id.loading);

		messageView = (TextView) myLayout.findViewById(R.id.message);
		refreshView = (TextView) myLayout.findViewById(R.id.refresh);
		progressImage = (ImageView) myLayout
				.findViewById(R.id.iv_loading_progress);
		// The image's drawable in R.layout.loading must be an AnimationDrawable for this cast to
		// work.
		progressAnimation = (AnimationDrawable) progressImage.getDrawable();
		// Starting here makes the spinner run before showLoading is first called.
		progressAnimation.start();
	}

	public final void showLoading(Boolean start) {
		if (start) {
			this.loadingContainer.setVisibility(View.VISIBLE);
			this.messageView.setText(context.getResources().getString(
					R.string.loading));
			progressAnimation.start();
		} else {
			this.loadingContainer.setVisibility(View.GONE);
			// The spinner stops while the panel is hidden.
			progressAnimation.stop();
		}
	}

	/**
	 * Only the refresh text and the message change here; the panel's visibility is left to
	 * showLoading.
	 */
	public final void showRefresh(Boolean start) {
		if (start) {
			this.refreshView.setVisibility(View.VISIBLE);
			this.messageView.setText(context.getResources().getString(
					R.string.load_failed));
		} else {
			this.refreshView.setVisibility(View.GONE);
		}
	}

	/**
	 * Clicks go to the refresh text only, so the layout itself never receives this listener.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		this.refreshView.setOnClickListener(listener);
	}
}
