/*
 * Public-field holder; strings start null, consumed false, and ints zero.
 */
package com.vallevex.wifione.model;

public final class BannerInfo {
	public String description;
	public String points;
	public String date;
	public String phone;
	public boolean consumed;
	public int id;
	public int pointType;
}
