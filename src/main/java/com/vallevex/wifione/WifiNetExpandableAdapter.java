/*
 * Sorts Wi-Fi scan results into three child lists for an expandable list, in this order: open
 * networks, networks whose SSID WifiHelper.findEntry recognises, and other secured networks.
 * setScanResults is the only writer. It clears the lists, buckets each result, drops repeated
 * SSIDs, sorts each bucket with NetFragmentNetList.ScanResultComparator and calls
 * notifyDataSetChanged. Group titles come from the list given to the constructor, and child list i
 * appears under title i. That list must therefore follow the same order and hold no more than
 * three titles once results are set. Row views are reused by caching their child views in a holder
 * stored as the view tag.
 */
package com.vallevex.wifione;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallevex.wifione.sdk.WifiHelper;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class WifiNetExpandableAdapter extends BaseExpandableListAdapter {

	private Context context = null;
	private ArrayList<String> groups = null;
	/**
	 * Empty until setScanResults runs, then always exactly three lists: open, operator,
	 * unsupported.
	 */
	private List<ArrayList<WifiUtils.ApScanEntry>> childItems = null;
	private String tag = "IdeasExpandableListAdapter";
	/**
	 * Six icons, one for each level that calculateSignalLevel returns with six levels (0 to 5).
	 */
	private int[] signalIcons = new int[] { R.drawable.wifi_g0, R.drawable.wifi_g1, R.drawable.wifi_g2, R.drawable.wifi_g3, R.drawable.wifi_g4,
			R.drawable.wifi_g5 };

	public WifiNetExpandableAdapter(Context context, ArrayList<String> groups) {
		this.context = context;
		this.groups = groups;
		this.childItems = new ArrayList<ArrayList<WifiUtils.ApScanEntry>>();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// No bounds check: a group position beyond the three lists throws.
		return childItems.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds reporting false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		// subtitleText shows only when a connecter can be created.
		NetFragmentNetList.ViewHolder holder;

		// Inflates and looks up the child views only for a new row; a recycled row brings its
		// holder back from the tag.
		if (convertView == null) {
			holder = new NetFragmentNetList.ViewHolder();

			convertView = View.inflate(context, R.layout.item_hotpot_child, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_title);// 名称
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_logo);// 图标
			holder.operatorText = (TextView) convertView.findViewById(R.id.tv_opname);
			holder.subtitleText = (TextView) convertView.findViewById(R.id.tv_title_plus);
			holder.percentText = (TextView) convertView.findViewById(R.id.tv_level_percent);// 信号百分比
			holder.levelIcon = (ImageView) convertView.findViewById(R.id.tv_level_img);// 信号强度icon
			holder.lockIcon = (ImageView) convertView.findViewById(R.id.tv_lock_img);// 加小锁
			convertView.setTag(holder);

		} else {
			holder = (NetFragmentNetList.ViewHolder) convertView.getTag();
		}

		WifiUtils.ApScanEntry entry = childItems.get(groupPosition).get(childPosition);
		// The holder also keeps the bound entry, which is replaced on every rebind.
		holder.entry = entry;

		holder.nameText.setText(entry.scanResult.SSID);

		// Only operator entries carry ssidInfo; they show the operator's name and icon.
		if (entry.ssidInfo != null) {
			holder.operatorText.setText(entry.ssidInfo.getName());
			holder.operatorText.setVisibility(View.VISIBLE);

			Drawable drawable = entry.ssidInfo.loadIcon();
			holder.icon.setImageDrawable(drawable);
			
			// Looks the SSID up again through WifiHelper.findEntry instead of reading
			// entry.ssidInfo.
			WifiHelper.SsidInfo ssidInfo = WifiHelper.findEntry(entry.scanResult.SSID);
			if(ssidInfo.createConnecter() != null) {
				holder.subtitleText.setVisibility(View.VISIBLE);
			} else {
				holder.subtitleText.setVisibility(View.GONE);
			}
					
		} else {
			// Resets every field a recycled operator row may have set, so no stale name, subtitle
			// or icon carries over.
			holder.operatorText.setText("");
			holder.operatorText.setVisibility(View.GONE);
			holder.subtitleText.setVisibility(View.GONE);

			holder.icon.setImageResource(R.drawable.wifi_default_logo);

		
		}

		// Six levels give 0 to 5, matching signalIcons; 101 levels give 0 to 100 for the
		// percentage. The strongest signal therefore shows the last icon and 100%.
		int level = WifiManager.calculateSignalLevel(entry.scanResult.level, 6);
		holder.levelIcon.setImageDrawable(context.getResources().getDrawable(signalIcons[level]));
		int percent = WifiManager.calculateSignalLevel(entry.scanResult.level, 101);
		holder.percentText.setText(String.valueOf(percent) + "%");

		// 0 为无加密
		if (entry.ssidInfo == null && WifiHelper.getSecurityType(entry.scanResult) != 0) {			
			// Shown only for non-operator networks whose security type is not 0; operator rows
			// never show the lock.
			holder.lockIcon.setVisibility(View.VISIBLE);
		} else {
			holder.lockIcon.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Before any scan results are set, every group reports no children instead of failing on
		// the empty list.
		if (childItems != null && childItems.size() > 0)
			return childItems.get(groupPosition).size();
		else
			return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		GroupViewHolder holder;

		if (convertView == null) {
			holder = new GroupViewHolder();
			convertView = View.inflate(context, R.layout.item_hotpot_group, null);
			holder.title = (TextView) convertView.findViewById(R.id.item_hotpot_group);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		holder.title.setText(groups.get(groupPosition));

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * 给adapter设置ScanResults, 更新整个页面
	 * 
	 * @param scanResults
	 * @return 是否找到ap
	 */
	public boolean setScanResults(List<ScanResult> scanResults) {

		// 清空adapter存储的信息
		childItems.clear();

		// True as soon as any result with a non-empty SSID is bucketed, so false means the scan
		// held none.
		boolean result = false;

		ArrayList<WifiUtils.ApScanEntry> opens = new ArrayList<WifiUtils.ApScanEntry>();
		ArrayList<WifiUtils.ApScanEntry> operators = new ArrayList<WifiUtils.ApScanEntry>();
		ArrayList<WifiUtils.ApScanEntry> unsupporteds = new ArrayList<WifiUtils.ApScanEntry>();

		// 遍历搜索到的scanresult，然后进行类之间的划分
		for (ScanResult scanResult : scanResults) {

			// Results with an empty SSID are skipped and do not count toward the return value.
			if (!TextUtils.isEmpty(scanResult.SSID)) {

				// 获得对应的ssidinfo对象
				WifiHelper.SsidInfo ssidInfo = WifiHelper.findEntry(scanResult.SSID);

				// A recognised SSID goes to the operator list whatever its security type.
				if (ssidInfo != null) {
					operators.add(new WifiUtils.ApScanEntry(scanResult, ssidInfo));
					result = true;
				} else {

					int securityType = WifiHelper.getSecurityType(scanResult);

					// Type 0 goes to the open list and every other value to the unsupported list;
					// ssidInfo is null in both cases.
					switch (securityType) {

					case 0: // 无加密
						opens.add(new WifiUtils.ApScanEntry(scanResult, ssidInfo));
						break;

					default:
						unsupporteds.add(new WifiUtils.ApScanEntry(scanResult, ssidInfo));
						break;

					}

					result = true;
				}
			}
		}

		// Duplicates are dropped before sorting, so the entry kept for an SSID is the first in
		// scan order, not necessarily the one that would sort first.
		opens = filterUniqueBySsid(opens);
		operators = filterUniqueBySsid(operators);
		unsupporteds = filterUniqueBySsid(unsupporteds);

		// 排序
		Collections.sort(opens, NetFragmentNetList.ScanResultComparator.INSTANCE);
		Collections.sort(operators, NetFragmentNetList.ScanResultComparator.INSTANCE);
		Collections.sort(unsupporteds, NetFragmentNetList.ScanResultComparator.INSTANCE);

		// 将划分好的三类item集合放到节点数组中
		childItems.add(opens);
		// Added after opens, these fix the group positions as 0 open, 1 operator, 2 unsupported.
		childItems.add(operators);
		childItems.add(unsupporteds);

		// 刷新界面
		notifyDataSetChanged();

		return result;
	}

	/**
	 * 过滤出ssid相同的ap，每个ssid只保留第一个
	 * 
	 * @param scanResults
	 * @return
	 */
	private static ArrayList<WifiUtils.ApScanEntry> filterUniqueBySsid(ArrayList<WifiUtils.ApScanEntry> scanResults) {

		ArrayList<WifiUtils.ApScanEntry> result = new ArrayList<WifiUtils.ApScanEntry>();

		// Keeps an entry only when no kept entry has an equal SSID, compared case-sensitively with
		// String.equals: SSIDs A, B, A give A, B with the first A. Each entry scans the kept list,
		// so the cost grows with the square of the size.
		for (int i = 0; i < scanResults.size(); ++i) {

			boolean found = false;

			WifiUtils.ApScanEntry entry = scanResults.get(i);

			for (int j = 0; j < result.size(); ++j) {

				if (entry.scanResult.SSID.equals(result.get(j).scanResult.SSID)) {

					found = true;

					break;
				}
			}

			if (!found) {

				result.add(entry);
			}
		}

		return result;
	}

	/**
	 * Caches the group title view in the row's tag so recycled group rows skip the lookup.
	 */
	final class GroupViewHolder {

		TextView title;

	}
}
