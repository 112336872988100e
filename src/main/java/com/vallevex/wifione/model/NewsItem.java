package com.vallevex.wifione.model;

import java.util.List;

/**
 * Public-field holder; author and items stay null until a caller assigns them.
 */
public final class NewsItem {
	public String title;
	public String subtitle;
	public String time;
	public String content;
	public String imageUrl;
	public Author author;
	public List<Option> items;
}
