/*
 * Shows BannerInfo point records in the same score_history_item rows as the score history list,
 * with the date, the description and a signed points value.
 */
package com.vallevex.wifione.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallevex.wifione.R;
import com.vallevex.wifione.model.BannerInfo;

import java.util.List;

/**
 * 积分
 */
public final class ScoreLogAdapter extends ArrayAdapter<BannerInfo> {
	
	public ScoreLogAdapter(Context context, List<BannerInfo> data) {
		// -1 passes no layout, because getView below inflates score_history_item itself.
		super(context, -1, data);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = View.inflate(getContext(), R.layout.score_history_item, null);
		}

		BannerInfo record = getItem(position);
		// No holder is kept, so the three views are looked up again on every bind.
		TextView des = (TextView) view.findViewById(R.id.des);
		TextView time = (TextView) view.findViewById(R.id.time);
		TextView score = (TextView) view.findViewById(R.id.score);

		time.setText(record.date);
		// consumed selects a minus sign and the highlight style, otherwise a plus sign and green;
		// points 5 shows as "-5" or "+5".
		if (record.consumed) {// 消费
			des.setText(record.description);
			score.setTextAppearance(getContext(), R.style.normal_highlight_text);
			score.setText("-" + record.points);
		} else { // 获得积分
			score.setTextAppearance(getContext(), R.style.normal_green_text);
			score.setText("+" + record.points);
			des.setText(record.description);
		}
		return view;
	}

}
