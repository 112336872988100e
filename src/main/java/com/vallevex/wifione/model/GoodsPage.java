/*
 * Parses one page of goods from a JSON reply into public fields and a list of ChargeRecord
 * entries. Missing top-level keys become 0 or an empty string, and a missing or empty items array
 * gives an empty list.
 */
package com.vallevex.wifione.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoodsPage {
	public int result;
	public String description;
	public int currentCount;
	public int itemCount;
	public int startIndex;
	public int userPoints;
	public String kpoints;
	public List<ChargeRecord> items;

	public static GoodsPage parse(final JSONObject response) {
		GoodsPage result = null;

		// A null response skips parsing and returns null.
		if (response != null) {
			try {
				result = new GoodsPage();
				result.result = response.optInt("result");
				result.description = response.optString("description");
				result.currentCount = response.optInt("currentCount");
				result.itemCount = response.optInt("itemCount");
				result.startIndex = response.optInt("startIndex");
				result.userPoints = response.optInt("userPoints");
				result.kpoints = response.optString("kpoints");

				final JSONArray records = response.optJSONArray("items");

				// The list is created before the items are read, so a successful parse never
				// leaves items null.
				result.items = new ArrayList<ChargeRecord>();

				if (records != null && records.length() > 0) {
					JSONObject object = null;
					ChargeRecord record = null;

					for (int i = 0, length = records.length(); i < length; i++) {
						// getJSONObject and getInt throw when an item is not an object or has no
						// integer id; the catch then discards the whole page, including items
						// already read.
						object = records.getJSONObject(i);
						record = new ChargeRecord();

						// id is the only required key per item; the other keys fall back to 0 or
						// an empty string.
						record.id = object.getInt("id");
						record.goodsName = object.optString("goodsname");
						record.needPoint = object.optInt("needpoint");
						record.needTicket = object.optString("needticket");
						record.status = object.optInt("status");
						record.statusDescription = object.optString("statusDescription");
						record.imageName = object.optString("imagename");
						record.url = object.optString("url");
						record.operator = object.optString("operator");

						result.items.add(record);
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
				result = null;
			}
		}

		return result;
	}
}
