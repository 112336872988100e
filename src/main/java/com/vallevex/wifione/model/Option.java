package com.vallevex.wifione.model;

/**
 * Public-field holder; urls is null until assigned and may be empty.
 */
public final class Option {
	public String type;
	public String[] urls;

	public Option() {

	}
}
