/*
 * Holds details of a previous card as strings: province, SSID, card number, open id, start time
 * and stop time. The fields are filled through setters, and toJson converts them into a JSONObject
 * whose keys are lower-case forms of the field names.
 */
package com.vallevex.wifione.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class CardSwitchRecord {
	private String oldProvince;
	private String oldSsid;
	private String oldCardNo;
	private String oldOpenId;
	private String oldStartTime;
	private String stopTime;

	/**
	 * Every field starts null, so toJson on an object with no setter calls yields an empty JSON
	 * object.
	 */
	public CardSwitchRecord() {

	}

	public String getOldProvince() {
		return oldProvince;
	}

	public void setOldProvince(String oldProvince) {
		this.oldProvince = oldProvince;
	}

	public String getOldSsid() {
		return oldSsid;
	}

	public void setOldSsid(String oldSsid) {
		this.oldSsid = oldSsid;
	}

	public String getOldCardNo() {
		return oldCardNo;
	}

	public void setOldCardNo(String oldCardNo) {
		this.oldCardNo = oldCardNo;
	}

	public String getOldOpenId() {
		return oldOpenId;
	}

	public void setOldOpenId(String oldOpenId) {
		this.oldOpenId = oldOpenId;
	}

	public String getOldStartTime() {
		return oldStartTime;
	}

	public void setOldStartTime(String oldStartTime) {
		this.oldStartTime = oldStartTime;
	}

	public String getStopTime() {
		return stopTime;
	}

	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}

	/**
	 * Serialises the old card fields, stopTime, oldProvince and oldSsid under the names
	 * ResponseParser.parseCardChange reads back.
	 * JSONObject.put drops the key for a null value, so unset fields are absent. Returns null if
	 * put throws.
	 */
	public JSONObject toJson() {
		JSONObject argument = null;

		try {
			argument = new JSONObject();
			// Keys are all lower case and differ from the field names, such as oldcardno for
			// oldCardNo.
			argument.put("oldcardno", oldCardNo);
			argument.put("oldopenid", oldOpenId);
			argument.put("oldstarttime", oldStartTime);
			argument.put("stoptime", stopTime);
			argument.put("oldprovince", oldProvince);
			argument.put("oldssid", oldSsid);
		} catch (JSONException e) {
			argument = null;
		}

		return argument;
	}
}
