package com.vallevex.wifione.model;

public final class BannerInfo {
	public String title;
	public String linkUrl;
	public String imageUrl;
	public String remark;
	public boolean visible;
	public int position;
	public int order;
}
