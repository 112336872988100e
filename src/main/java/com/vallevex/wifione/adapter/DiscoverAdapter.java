/*
 * Shows a list of Discovery items as discover_item_list rows with an icon, title and summary,
 * reusing rows through DiscoverViewHolder. getView binds the item at the position and attaches a
 * click listener that picks the target screen from the item's activityType. The list is read
 * directly, so the caller updates it and then calls notifyDataSetChanged.
 */
package com.vallevex.wifione.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallevex.wifione.PushMessageActivity;
import com.vallevex.wifione.R;
import com.vallevex.wifione.WelfareCommuneActivity;
import com.vallevex.wifione.model.Discovery;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * Binds Discovery items to rows. The item's type decides which screen a tap opens.
 */
public final class DiscoverAdapter extends BaseAdapter {
	private Context context;
	private Handler handler;
	/**
	 * Read by getCount, getItem and getView without being copied.
	 */
	private List<Discovery> items;
	private String pendingTitle;

	public DiscoverAdapter(List<Discovery> itemList, Context context, Handler handler) {
		this.items = itemList;
		this.context = context;
		this.handler = handler;
		this.pendingTitle = null;
	}

	public final int getCount() {
		return items.size();
	}

	public final Object getItem(int position) {
		return items.get(position);
	}

	public final long getItemId(int position) {
		// Positions serve as ids.
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		DiscoverViewHolder holder = null;
		// Only a fresh row is inflated and given a holder; a reused row already carries its holder
		// in its tag.
		if (null == convertView) {
			holder = new DiscoverViewHolder();
			convertView = View.inflate(context, R.layout.discover_item_list,
					null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.iv_apps_item_icon);
			holder.title = (TextView) convertView
					.findViewById(R.id.item_title);
			holder.info = (TextView) convertView
					.findViewById(R.id.item_info);
			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (DiscoverViewHolder) convertView.getTag();
		}

		final Discovery item = items.get(position);
		// For a null entry the icon, title and summary updates are skipped.
		if (item != null) {
			// Clears any background so that only the image loaded below shows in the icon view.
			holder.icon.setBackgroundDrawable(null);
			// defaultimg stands in for an empty URI, while loading and on failure; loaded images
			// are cached in memory and on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.defaultimg)
					.showImageOnLoading(R.drawable.defaultimg)
					.showImageOnFail(R.drawable.defaultimg)
					.cacheInMemory(true).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888).build();
			ImageLoader.getInstance().init(
					ImageLoaderConfiguration.createDefault(context));
			ImageLoader.getInstance().displayImage(item.icon, holder.icon,
					options);
			holder.title.setText(item.title);
			holder.info.setText(item.summary);
		}

		// The listener is replaced on every bind so that a recycled row opens its current item.
		// Type "0" opens the push message screen with the item as the "message" extra, and "1"
		// opens the welfare screen. Any other value does nothing. activityType must not be null.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (item.activityType.equals("0")) {
					Intent intent = new Intent(context, PushMessageActivity.class);
					intent.putExtra("message", item);
					context.startActivity(intent);
				} else if (item.activityType.equals("1")) {
					Intent i = new Intent(context,WelfareCommuneActivity.class);
					context.startActivity(i);
				}
			}
		});
		return convertView;
	}

	/**
	 * Only delegates to BaseAdapter, which tells attached lists to rebind their rows.
	 */
	public final void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Holds the three child views found when a row is inflated.
	 */
	public final class DiscoverViewHolder {
		ImageView icon;
		TextView title;
		TextView info;
	}

}
