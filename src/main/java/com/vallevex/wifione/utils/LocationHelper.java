/*
 * Keeps one shared location client and a listener that stores every non-null fix in the static
 * lastLocation. The listener stops the client once a fix has a longitude other than
 * Double.MIN_VALUE. Callers get the helper through getInstance and call startLocation. They then
 * read the stored fix through getLocationString or getProvince, both of which return null until a
 * fix has arrived.
 */
package com.vallevex.wifione.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public final class LocationHelper {
	private static LocationHelper instance;
	private LocationClient client;
	/**
	 * Static, so it survives the client being stopped and is shared by all callers.
	 */
	public static BDLocation lastLocation;
	public LocationListenerImpl listener = new LocationListenerImpl();
	private Context context;
	/**
	 * getProvince checks these names in this order and returns the first one that contains the
	 * address prefix.
	 */
	static String[] provinceNames = new String[] { "全国", "上海", "重庆", "福建", "广东",
			"安徽", "江苏", "山东", "新疆", "北京", "湖南", "湖北", "陕西", "四川", "吉林", "浙江", "辽宁",
			"天津", "河北", "河南", "黑龙江", "云南", "广西", "内蒙古", "贵州", "宁夏", "江西", "西藏", "甘肃",
			"海南", "青海", "山西" };

	public final class LocationListenerImpl implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				lastLocation = location;
				if (location.getLongitude() == Double.MIN_VALUE) {
				} else {
					stopLocation();
				}
			}
		}
	}

	private LocationHelper(Context context) {
		client = new LocationClient(context);
		client.registerLocationListener(listener);
		this.context = context;
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType("bd09ll");
		// The client repeats its request every 5000 ms until the listener stops it.
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);
		client.setLocOption(option);
	}

	public static String getLocationString() {
		try {
			if (lastLocation == null)
				return null;
			return lastLocation.getLatitude() + "@"
					+ lastLocation.getLongitude() + "@"
					+ lastLocation.getAddrStr();
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Not synchronized. The context from the first call is kept, and contexts passed on later
	 * calls are ignored.
	 */
	public static LocationHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LocationHelper(context);
		}
		return instance;
	}

	public void startLocation() {
		if (client != null) {
			if (!client.isStarted()) {
				client.start();
			}
			// Asks for a fresh fix on every call, even when the client is already running.
			client.requestLocation();
		}
	}

	public void stopLocation() {
		if (client != null) {
			if (client.isStarted()) {
				client.stop();
			}
		}
	}

	public static String getProvince() {
		try {
			if (lastLocation == null)
				return null;
			// A null address throws here, and the catch returns null.
			String result = new String(lastLocation.getAddrStr());
			// Only the first two characters are matched: an address starting with "黑龙江省" gives the
			// prefix "黑龙" and returns "黑龙江". With no match, the two-character prefix itself is
			// returned. An address of two characters or fewer is returned whole.
			if (result.length() > 2) {
				result = result.substring(0, 2);
				for (String n : provinceNames) {
					if (n.contains(result)) {
						return n;
					}
				}
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

}
