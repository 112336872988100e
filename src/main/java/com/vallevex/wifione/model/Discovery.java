/*
 * Serializable entry of the discover list, all strings; NetFragmentDiscover keeps these from the
 * parsed reply and its adapter shows them.
 */
package com.vallevex.wifione.model;

import java.io.Serializable;

public final class Discovery implements Serializable {
	public String action;
	public String activityName;
	public String activityType;
	public String addTime;
	public String expire;
	public String icon;
	public String id;
	public String imageUrl;
	public String platform;
	public String startTime;
	public String summary;
	public String anotherName;
	public String title;
}
