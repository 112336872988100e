/*
 * Draws a row of page-indicator dots; setCount and setSelectedIndex each rebuild every dot, using
 * the selected image for selectedIndex and the normal image for the rest.
 */
package com.vallevex.wifione.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallevex.wifione.R;
import com.vallevex.wifione.utils.WifiUtils;

public class PagePointView extends LinearLayout {

	// 选中图片
	private int selectedDrawable = R.drawable.ad_dian_s;
	// 未选中图片
	private int normalDrawable = R.drawable.ad_dian_n;
	// 选中位置
	private int selectedIndex = 0;

	private int count = 0;

	public PagePointView(Context context) {
		super(context);
	}

	public PagePointView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagePointView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void setCount(int count) {
		this.count = count;
		updateDots();
	}

	public final void setSelectedIndex(int index) {
		this.selectedIndex = index;
		updateDots();
	}

	private void updateDots() {
		// Rebuilds from scratch on each change. A count of 0 or less leaves the row empty, and an
		// index outside 0..count-1 marks no dot, so count 3 with index 5 shows three normal dots.
		this.removeAllViews();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Putting 3 dp on each side gives 6 dp between neighbouring dots, and all dots share this
		// one params object.
		layoutParams.rightMargin = layoutParams.leftMargin = WifiUtils.dpToPx(3.0F);

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				ImageView imageView = new ImageView(getContext());
				if (i == selectedIndex) {
					imageView
						.setImageResource(selectedDrawable);
				} else {
					imageView
					.setImageResource(normalDrawable);
				}
				addView(imageView, layoutParams);
			}
		}
	}
}
