package com.vallevex.wifione.model;

/**
 * Public-field holder; every field stays null until assigned.
 */
public final class Author {
	public String name;
	public String avatarUrl;
	public String profileUrl;
}
