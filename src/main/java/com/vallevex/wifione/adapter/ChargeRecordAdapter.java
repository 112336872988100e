/*
 * Shows a list of ChargeRecord entries as charge_item rows. getView reuses a recycled row through
 * its ChargeViewHolder, fills in the name, operator, exchange condition and image, styles the row
 * by statusDescription, and attaches a click action chosen by status. The adapter reads the list
 * it was given, so the caller changes that list and then calls notifyDataSetChanged to refresh.
 * Rows with status 0 open PushMessageActivity with the record; other rows only show a toast.
 */
package com.vallevex.wifione.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallevex.wifione.PushMessageActivity;
import com.vallevex.wifione.R;
import com.vallevex.wifione.model.ChargeRecord;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * 充值记录适配器
 */
public class ChargeRecordAdapter extends BaseAdapter {
    private static final String TAG = ChargeRecordAdapter.class.getSimpleName();

    /**
     * Held by reference and read by getCount, getItem and getView, so a position must be below the
     * list's current size.
     */
    private List<ChargeRecord> charges;
    /**
     * Used to inflate rows, resolve strings, colours and drawables, and start the detail activity.
     */
    private Context context;

    public ChargeRecordAdapter(Context context, List<ChargeRecord> charges) {
        this.context = context;
        this.charges = charges;
    }

    @Override
    public int getCount() {
        return charges.size();
    }

    @Override
    public Object getItem(int position) {
        return charges.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position is its id, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Rows are recycled, so every value that either branch below changes is set again on every
        // call: text colours, start time, expired visibility and the click listener.
        ChargeViewHolder holder = null;
        // A null view means there is no row to reuse. One is inflated, and its child views are
        // found once and kept in the holder tag, so later binds only read the tag.
        if (view == null) {
            holder = new ChargeViewHolder();
            view = View.inflate(context, R.layout.charge_item,
                    null);
            holder.icon = (ImageView) view.findViewById(R.id.iv_charge_icon);
            holder.userInfo = (TextView) view.findViewById(R.id.user_info);
            holder.startTime = (TextView) view.findViewById(R.id.start_time);
            holder.exchargeInfo = (TextView) view.findViewById(R.id.excharge_info);
            holder.expired = (TextView) view.findViewById(R.id.expired);
            holder.supportInfo = (TextView) view.findViewById(R.id.support_info);
            view.setTag(holder);
        } else {
            holder = (ChargeViewHolder) view.getTag();
        }
        final ChargeRecord record = charges.get(position);
        holder.userInfo.setText(record.goodsName);
        holder.supportInfo.setText(record.operator);
        // The excharge_condition format string receives needPoint first and needTicket second.
        holder.exchargeInfo.setText(String.format(
                context.getString(R.string.excharge_condition), record.needPoint,
                record.needTicket));
        // The card drawable stands in for a missing URI, during loading and on failure; the loaded
        // bitmap is cached in memory and on disk as ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.card).showImageOnLoading(R.drawable.card)
                .showImageOnFail(R.drawable.card).cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
        // The shared ImageLoader is initialised with a default configuration before displayImage
        // is called on this bind.
        ImageLoader.getInstance()
                .init(ImageLoaderConfiguration.createDefault(context));
        ImageLoader.getInstance().displayImage(record.imageName,
                holder.icon, options);

        // A statusDescription equal to the has_rob_all text marks a fully claimed record, which gets
        // grey text and the has_rob badge. statusDescription must not be null here.
        if (record.statusDescription.equals(context.getResources().getString(R.string.has_rob_all))) {
            holder.userInfo.setTextColor(Color.GRAY);
            holder.supportInfo.setTextColor(Color.GRAY);
            holder.startTime.setText("");
            holder.expired.setVisibility(View.VISIBLE);
            // Only this branch sets the badge background; the other branch hides the expired view,
            // so a recycled row never shows a stale badge.
            holder.expired.setBackgroundResource(R.drawable.has_rob);
        } else {
            holder.userInfo.setTextColor(context.getResources()
                    .getColor(R.color.black));
            holder.supportInfo.setTextColor(context.getResources()
                    .getColor(R.color.text_gray));
            holder.startTime.setText(record.statusDescription);
            holder.expired.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind so a recycled row acts on its current record:
        // status 0 opens the detail screen, and any other status only shows no_look_info.
        if (record.status == 0) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(context,
                            PushMessageActivity.class);
                    // The whole record travels as the "message" extra, so PushMessageActivity gets
                    // it from the intent and not from this list.
                    intent.putExtra("message", record);
                    context.startActivity(intent);
                }
            });
        } else {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.no_look_info),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
        return view;
    }

    /**
     * Caches a row's child views so that findViewById runs once per inflated row.
     */
    final class ChargeViewHolder {
        ImageView icon;
        TextView userInfo;
        TextView startTime;
        TextView exchargeInfo;
        TextView supportInfo;
        TextView expired;
    }
}
