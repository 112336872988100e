package com.vallevex.wifione.model;

/**
 * Public-field holder; consumed defaults to false, and id and pointType default to 0.
 */
public final class ActivityInfo {
	public String description;
	public int id;
	public String date;
	public String kpoints;
	public String phone;
	public boolean consumed;
	public int pointType;
}
