package com.vallevex.wifione.model;

import java.util.List;

/**
 * Public-field holder; click and tracks stay null until a caller assigns them.
 */
public final class NewsItem {
	public String adId;
	public String cid;
	public String version;
	public String imageUrl;
	public String type;
	public Author click;
	public List<Option> tracks;
}
