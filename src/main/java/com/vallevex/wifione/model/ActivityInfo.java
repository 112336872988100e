package com.vallevex.wifione.model;

/**
 * Public-field holder; enabled defaults to false, and count and sort default to 0.
 */
public final class ActivityInfo {
	public String name;
	public int count;
	public String startTime;
	public String endTime;
	public String link;
	public boolean enabled;
	public int sort;
}
