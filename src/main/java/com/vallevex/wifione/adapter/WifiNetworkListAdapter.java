/*
 * Sorts Wi-Fi scan results into up to three expandable sections: SSIDs that WifiHelper knows,
 * networks whose security type is 0, and all others. updateNetworks rebuilds the shared groups and
 * children lists together, drops repeated SSIDs, sorts each section with
 * NetFragmentNetListV1.SignalComparator and notifies the list. The group and child getters then
 * read those two lists by position. Child rows show the SSID, the operator name and icon when
 * known, a signal icon and percentage, and a lock for secured unknown networks. Each update also
 * sends the handler a message with what 72.
 */
package com.vallevex.wifione.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallevex.wifione.NetFragmentNetListV1;
import com.vallevex.wifione.R;
import com.vallevex.wifione.sdk.WifiHelper;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 热点数据绑定
 */
public final class WifiNetworkListAdapter extends BaseExpandableListAdapter {
	/**
	 * children.get(i) holds the rows of the section titled groups.get(i). The two lists are only
	 * filled in pairs, so their indices stay aligned.
	 */
	private List<ArrayList<WifiUtils.ApScanEntry>> children = null;
	private Context context = null;
	private ArrayList<String> groups = null;
	/**
	 * Fixed title order: index 0 for security type 0, 1 for WifiHelper entries, 2 for the rest.
	 */
	private String[] groupTitles = null;
	private Handler handler;
	private String tag = "IdeasExpandableListAdapter";

	/**
	 * Six icons, indexed by a signal level from 0 to 5.
	 */
	private int[] signalIcons = new int[] { R.drawable.wifi_g0,
			R.drawable.wifi_g1, R.drawable.wifi_g2, R.drawable.wifi_g3,
			R.drawable.wifi_g4, R.drawable.wifi_g5 };

	public WifiNetworkListAdapter(Context context, Handler handler) {
		this.context = context;
		this.groupTitles = new String[] { context.getString(R.string.str_freessid), context.getString(R.string.str_operators), context.getString(R.string.str_needpwd) };
		this.groups = new ArrayList<String>();
		this.children = new ArrayList<ArrayList<WifiUtils.ApScanEntry>>();
		this.handler = handler;
	}

	public final Object getChild(int groupPosition, int childPosition) {
		return this.children.get(groupPosition).get(childPosition);
	}

	public final long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public final View getChildView(int groupPosition, int childPosition,
			boolean lastChild, View convertView, ViewGroup parent) {
		NetFragmentNetListV1.ItemViewHolder mHolder = null;
		if (null == convertView) {
			mHolder = new NetFragmentNetListV1.ItemViewHolder();
			convertView = View.inflate(context, R.layout.item_hotpot_child, null);

			mHolder.titleText = (TextView) convertView
					.findViewById(R.id.tv_title);
			mHolder.iconImage = (ImageView) convertView
					.findViewById(R.id.iv_logo);
			mHolder.operatorText = (TextView) convertView
					.findViewById(R.id.tv_opname);
			mHolder.subtitleText = (TextView) convertView
					.findViewById(R.id.tv_title_plus);
			mHolder.percentText = (TextView) convertView
					.findViewById(R.id.tv_level_percent);
			mHolder.levelIcon = (ImageView) convertView
					.findViewById(R.id.tv_level_img);
			mHolder.lockIcon = (ImageView) convertView
					.findViewById(R.id.tv_lock_img);
			convertView.setTag(mHolder);
		} else {
			mHolder = (NetFragmentNetListV1.ItemViewHolder) convertView
					.getTag();
		}

		final WifiUtils.ApScanEntry entry = this.children.get(groupPosition).get(
				childPosition);
		// The holder carries its ApScanEntry, so code holding the row tag can reach the network.
		mHolder.entry = entry;
		mHolder.titleText.setText(entry.scanResult.SSID);
		// With ssidInfo present, the operator name and icon show. The subtitle appears only when
		// the WifiHelper entry for this SSID creates a connecter; feature 0 selects
		// demo_ssid_plus_free, and any other value selects demo_ssid_plus.
		if (null != entry.ssidInfo) {
			mHolder.operatorText.setText(entry.ssidInfo.getName());
			mHolder.operatorText.setVisibility(View.VISIBLE);
			mHolder.iconImage.setImageDrawable(entry.ssidInfo.loadIcon());

			if (null != WifiHelper.findEntry(entry.scanResult.SSID).createConnecter()) {
				mHolder.subtitleText.setVisibility(View.VISIBLE);
				if (WifiHelper.findEntry(entry.scanResult.SSID).getFeature() == 0) {
					mHolder.subtitleText.setText(context.getResources().getString(R.string.demo_ssid_plus_free));
				} else {
					mHolder.subtitleText.setText(context.getResources().getString(R.string.demo_ssid_plus));
				}
			} else {
				mHolder.subtitleText.setVisibility(View.GONE);
			}
		} else {
			// Resets every view that the other branch shows, so a recycled row keeps nothing from
			// a known network.
			mHolder.operatorText.setText("");
			mHolder.operatorText.setVisibility(View.GONE);

			mHolder.subtitleText.setVisibility(View.GONE);

			mHolder.iconImage.setImageResource(R.drawable.wifi_default_logo);
		}

		// Six levels map the RSSI to 0..5, which indexes signalIcons; 101 levels give 0..100 for
		// the percentage text, such as "73%".
		int level = WifiManager.calculateSignalLevel(entry.scanResult.level, 6);
		mHolder.levelIcon.setImageDrawable(context.getResources().getDrawable(
				this.signalIcons[level]));
		level = WifiManager.calculateSignalLevel(entry.scanResult.level, 101);
		mHolder.percentText.setText(new StringBuilder(String.valueOf(level))
				.append("%").toString());

		// lockIcon is the tv_lock_img view and appears only for networks without ssidInfo
		// whose security type is not 0.
		if (null == entry.ssidInfo
				&& (WifiHelper.getSecurityType(entry.scanResult) != 0)) {
			mHolder.lockIcon.setVisibility(View.VISIBLE);
		} else {
			mHolder.lockIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	public final int getChildrenCount(int groupPosition) {
		// Before the first update children is empty, so every group reports zero children.
		return null != this.children && this.children.size() > 0 ? this.children
				.get(groupPosition).size() : 0;
	}

	public final Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	public final int getGroupCount() {
		return this.groups.size();
	}

	public final long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public final View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder groupHolder = null;
		if (null == convertView) {
			groupHolder = new GroupViewHolder();
			convertView = View.inflate(context, R.layout.item_hotpot_group,
					null);
			
			groupHolder.title = (TextView) convertView
					.findViewById(R.id.item_hotpot_group);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupViewHolder) convertView.getTag();
		}
		groupHolder.title.setText(this.groups.get(groupPosition));
		return convertView;
	}

	public final boolean hasStableIds() {
		// Ids are positions, which updateNetworks renumbers on every scan.
		return false;
	}

	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Rebuilds both lists from a scan and returns true when at least one result has a non-empty
	 * SSID. Empty sections are left out, so group 0 is not always the security type 0 section:
	 * with no such networks and two known SSIDs, the WifiHelper section becomes group 0.
	 */
	public final boolean updateNetworks(List<ScanResult> scanResults) {
		this.children.clear();
		this.groups.clear();
		ArrayList<WifiUtils.ApScanEntry> freeNetwork = new ArrayList<WifiUtils.ApScanEntry>();
		ArrayList<WifiUtils.ApScanEntry> operatorNetwork = new ArrayList<WifiUtils.ApScanEntry>();
		ArrayList<WifiUtils.ApScanEntry> needpwdNetwork = new ArrayList<WifiUtils.ApScanEntry>();
		boolean hasScanResult = false;
		ScanResult result;
		for (Iterator<ScanResult> iterator = scanResults.iterator(); iterator
				.hasNext();) {
			result = iterator.next();
			// Blank SSIDs are skipped and never count toward the return value.
			if (TextUtils.isEmpty(result.SSID)) {
				continue;
			} else {
				WifiHelper.SsidInfo entry = WifiHelper
						.findEntry(result.SSID);
				// A WifiHelper entry wins over security type, so a known SSID lands in the
				// operator section even when it is secured.
				if (null != entry) {
					operatorNetwork.add(new WifiUtils.ApScanEntry(result, entry));
					hasScanResult = true;
					continue;
				} else if (WifiHelper.getSecurityType(result) == 0) {
					freeNetwork.add(new WifiUtils.ApScanEntry(result, entry));
					hasScanResult = true;
					continue;
				} else {
					needpwdNetwork.add(new WifiUtils.ApScanEntry(result, entry));
					hasScanResult = true;
				}
				continue;
			}
		}
		// Duplicates are dropped before sorting, so the copy kept for each SSID is the first in
		// scan order, not necessarily the strongest.
		freeNetwork = removeDuplicateSsids(freeNetwork);
		operatorNetwork = removeDuplicateSsids(operatorNetwork);
		needpwdNetwork = removeDuplicateSsids(needpwdNetwork);

		Collections.sort(freeNetwork, NetFragmentNetListV1.SignalComparator.INSTANCE);
		Collections.sort(operatorNetwork, NetFragmentNetListV1.SignalComparator.INSTANCE);
		Collections.sort(needpwdNetwork, NetFragmentNetListV1.SignalComparator.INSTANCE);

		if (freeNetwork.size() > 0) {
			this.groups.add(this.groupTitles[0]);
			this.children.add(freeNetwork);
			// Sent on every update, with obj 0 when the first section has networks and -1
			// otherwise.
			handler.sendMessage(handler.obtainMessage(72, 0));
		}else {
			handler.sendMessage(handler.obtainMessage(72, -1));
		}

		if (operatorNetwork.size() > 0) {
			this.groups.add(this.groupTitles[1]);
			this.children.add(operatorNetwork);
		}

		if (needpwdNetwork.size() > 0) {
			this.groups.add(this.groupTitles[2]);
			this.children.add(needpwdNetwork);
		}
		notifyDataSetChanged();
		return hasScanResult;
	}

	/**
	 * Returns a new list that keeps the first entry of each SSID in input order: SSIDs A, B, A
	 * give A, B. Each entry is compared with every kept one, so the work grows with the square of
	 * the count; empty input gives an empty list.
	 */
	private static ArrayList<WifiUtils.ApScanEntry> removeDuplicateSsids(
			ArrayList<WifiUtils.ApScanEntry> entries) {
		ArrayList<WifiUtils.ApScanEntry> networks = new ArrayList<WifiUtils.ApScanEntry>();
		for (int i = 0;; ++i) {
			ScanResult aResult, bResult;
			if (i >= entries.size())
				return networks;
			WifiUtils.ApScanEntry entry = entries.get(i);
			boolean duplicate = false;
			for (int j = 0;; ++j) {
				// Reaching the end of the kept list without a match means the entry is new, so it
				// is added.
				if (j >= networks.size()) {
					if (duplicate == false)
						networks.add(entry);
					break;
				}
				aResult = entry.scanResult;
				bResult = networks.get(j).scanResult;
				if (aResult.SSID.equals(bResult.SSID)) {
					duplicate = true;
					break;
				}
			}
		}
	}

	/**
	 * Caches the title view of a recycled group row.
	 */
	final class GroupViewHolder {
		TextView title;
	}
}
