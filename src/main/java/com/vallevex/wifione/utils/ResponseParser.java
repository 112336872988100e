/*
 * Turns JSON responses into model objects. Reads made with getString, getInt or getJSONArray throw
 * on a missing key and are caught. Reads made with optInt, optString or optLong fall back to 0 or
 * "". After a failure, parseAds, parseMenus and parseSignBeans return the entries read so far,
 * while parseTracks and parseActivities return null. parseSignInResult keeps whatever fields it
 * had already set. parseAds calls parseClick and parseTracks for each ad, and parseDiscovery and
 * parseSignInResult hand their arrays to parseActivities and parseSignBeans.
 */
package com.vallevex.wifione.utils;

import android.text.TextUtils;

import com.vallevex.wifione.model.AccountInfo;
import com.vallevex.wifione.model.Discovery;
import com.vallevex.wifione.model.Author;
import com.vallevex.wifione.model.BaseResponse;
import com.vallevex.wifione.model.CardSwitchRecord;
import com.vallevex.wifione.model.DeviceStatus;
import com.vallevex.wifione.model.ExchangeRecord;
import com.vallevex.wifione.model.NewsItem;
import com.vallevex.wifione.model.Option;
import com.vallevex.wifione.model.PushMessage;
import com.vallevex.wifione.model.UsageStat;
import com.vallevex.wifione.model.CardInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResponseParser {

	// json转化为对象
	public static List<NewsItem> parseAds(JSONObject jobj) {
		List<NewsItem> list = new ArrayList<>();
		try {
			JSONArray array = jobj.getJSONArray("ads");
			for (int i = 0; i < array.length(); i++) {
				NewsItem item = new NewsItem();
				JSONObject obj = array.getJSONObject(i);
				item.adId = obj.getString("adid");
				item.cid = obj.getString("cid");
				item.imageUrl = obj.getString("img");
				item.type = obj.getString("type");
				item.version = obj.getString("ver");
				// Null when the ad has no "clk" object or that object lacks content, target or
				// type.
				item.click = parseClick(obj);
				// Null when "tracks" is missing or any track lacks "type" or "url"; the ad is
				// still added.
				item.tracks = parseTracks(obj);
				list.add(item);
			}
		} catch (Exception e) {
			// a malformed entry ends parsing; the ads read so far are returned
		}
		return list;
	}

	private static Author parseClick(JSONObject jobj) {
		Author item = null;
		try {
			JSONObject obj = jobj.getJSONObject("clk");
			item = new Author();
			if (obj != null) {
				item.content = obj.getString("content");
				item.target = obj.getString("target");
				item.type = obj.getString("type");
			}
		} catch (Exception e) {
			item = null;
		}
		return item;
	}

	public static List<Option> parseTracks(JSONObject jobj) {
		List<Option> list = new ArrayList<>();
		try {
			JSONArray array = jobj.getJSONArray("tracks");
			for (int i = 0; i < array.length(); i++) {
				Option item = new Option();
				JSONObject obj = array.getJSONObject(i);
				item.type = obj.getString("type");
				// An empty "url" leaves urls unset; otherwise it is split on newlines, e.g.
				// "a\nb" gives two values.
				if (!TextUtils.isEmpty(obj.getString("url")))
					item.urls = obj.getString("url").split("\n");
				list.add(item);
			}
		} catch (Exception e) {
			// One bad track discards the whole list, unlike parseAds, which keeps the earlier
			// entries.
			list = null;
		}
		return list;
	}

	/**
	 * Returns null unless "result" is 0, so a returned record always has result 0.
	 */
	public static ExchangeRecord parseDiscovery(JSONObject jobj) {
		ExchangeRecord item = null;
		try {
			ExchangeRecord record = new ExchangeRecord();
			// optInt gives 0 when "result" is absent, so a response without that key also counts
			// as success.
			if (jobj.optInt("result") == 0) {
				record.setResult(jobj.optInt("result"));
				record.setDescription(jobj.optString("description"));
				// May be null when "discoveries" is missing or malformed.
				record.setEntries(parseActivities(jobj, "discoveries"));
				record.setPhone(jobj.optString("phone"));
				record.setPoints(jobj.optInt("points"));
				// The total comes from the "countAl" key.
				record.setTotal(jobj.optInt("countAl"));
				item = record;
			}
		} catch (Exception e) {
			item = null;
			e.printStackTrace();
		}

		return item;
	}

	private static List<Discovery> parseActivities(JSONObject jobj,
			String arrayKey) {
		List<Discovery> list = null;
		try {
			list = new ArrayList<Discovery>();
			// A missing array throws, so the method returns null. Missing fields inside an entry
			// become "".
			JSONArray activities = jobj.getJSONArray(arrayKey);
			for (int i = 0; i < activities.length(); i++) {
				JSONObject activity = activities.getJSONObject(i);
				Discovery item = new Discovery();
				item.action = activity.optString("action");
				item.activityName = activity.optString("activityName");
				item.activityType = activity.optString("activityType");
				item.addTime = activity.optString("addTime");
				item.expire = activity.optString("expire");
				item.icon = activity.optString("icon");
				item.id = activity.optString("id");
				item.imageUrl = activity.optString("imageUrl");
				item.platform = activity.optString("platform");
				item.startTime = activity.optString("startTime");
				item.summary = activity.optString("summary");
				item.anotherName = activity.optString("anotherName");
				item.title = activity.optString("title");
				list.add(item);
			}
		} catch (Exception e) {
			list = null;
		}
		return list;
	}

	public static CardInfo parseCardInfo(JSONObject jobj) {
		CardInfo item = null;
		try {
			item = new CardInfo();
			// The "result" code is stored as the status code. Absent keys give 0 or "" instead of
			// throwing.
			item.setStatusCode(jobj.optInt("result"));
			item.setDescription(jobj.optString("description"));
			item.setCardNo(jobj.optString("cardno"));
			item.setCardPassword(jobj.optString("cardpwd"));
			item.setAllowTimeLength(jobj.optInt("allowtimelen"));
			item.setBalance(jobj.optInt("balance"));
			item.setPointsCount(jobj.optInt("pointscount"));
			item.setPointsBalance(jobj.optInt("pointsbalance"));
		} catch (Exception e) {
			e.printStackTrace();
			item = null;
		}
		return item;
	}

	public static DeviceStatus parsePointsInfo(JSONObject jobj) {
		DeviceStatus item = null;
		try {
			item = new DeviceStatus();
			item.setStatusCode(jobj.optInt("result"));
			item.setPointsBalance(jobj.optInt("pointsbalance"));
			item.setPointsCount(jobj.optInt("pointscount"));
			item.setHeartMinutes(jobj.optInt("heartstatus"));
			item.setBeansPerMinute(jobj.optInt("pw_count_min"));
			item.setBeanLimit(jobj.optInt("pw_count_limit"));
		} catch (Exception e) {
			e.printStackTrace();
			item = null;
		}
		return item;
	}

	public static BaseResponse parseSimpleResult(JSONObject jobj) {
		BaseResponse item = null;
		try {
			item = new BaseResponse();
			item.setStatusCode(jobj.optInt("result"));
		} catch (Exception e) {
			e.printStackTrace();
			item = null;
		}
		return item;
	}

	/**
	 * The old province and ssid values are stored through setOldProvince and setOldSsid as written.
	 */
	public static CardSwitchRecord parseCardChange(JSONObject content) {
		CardSwitchRecord res = null;
		try {
			res = new CardSwitchRecord();
			res.setOldCardNo(content.optString("oldcardno"));
			res.setOldOpenId(content.optString("oldopenid"));
			res.setOldStartTime(content.optString("oldstarttime"));
			res.setStopTime(content.optString("stoptime"));
			res.setOldProvince(content.optString("oldprovince"));
			res.setOldSsid(content.optString("oldssid"));
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		}
		return res;

	}

	public static List<PushMessage> parseMenus(JSONArray array, int menuKey) {
		List<PushMessage> menus = new ArrayList<>();
		try {
			for (int i = 0; i < array.length(); i++) {
				PushMessage menu = new PushMessage();
				// Every entry gets the caller's menuKey as its code, while its category comes from
				// the entry's own "menukey" value.
				menu.code = menuKey;
				JSONObject jmenu = array.getJSONObject(i);
				menu.messageId = jmenu.optString("id");
				menu.title = jmenu.optString("title");
				menu.url = jmenu.optString("url");
				menu.content = jmenu.optString("content");
				menu.category = jmenu.optInt("menukey");
				menus.add(menu);
			}
		} catch (Exception e) {
			// A null array or a bad entry ends the loop, and the entries read so far are returned.
			e.printStackTrace();
		}
		return menus;
	}

	private static List<UsageStat> parseSignBeans(JSONArray array) {
		List<UsageStat> res = new ArrayList<>();
		try {
			for (int i = 0; i < array.length(); i++) {
				UsageStat item = new UsageStat();
				JSONObject obj = array.getJSONObject(i);
				// getInt and getBoolean throw on a missing key, which ends the list at that entry.
				item.id = obj.getInt("id");
				item.bean = obj.getInt("bean");
				item.signed = obj.getBoolean("signFlag");
				res.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static AccountInfo parseSignInResult(JSONObject content) {
		// Created before the try, so the result is never null even when every read fails.
		AccountInfo res = new AccountInfo();
		try {
			res.setResult(content.optInt("result"));
			res.setDescription(content.optString("description"));
			res.setErrorCode(content.optInt("responseErrorCode"));
			res.setPoints(content.optInt("points"));
			res.setSumPoints(content.optInt("sumpoints"));

			res.setKpointsText(content.optString("kpoints"));
			res.setLevelName(content.optString("levelName"));

			res.setSigninDate(content.optLong("signinDate"));
			res.setCurrentDate(content.optLong("currentDate"));
			res.setCurrentSignbeanId(content.optInt("currentSignbeanId"));
			// A missing "signbeans" array throws here, after the scalar fields are set, so the
			// sign beans stay unset.
			res.setSignBeans(parseSignBeans(content.getJSONArray("signbeans")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;

	}
}
