package com.vallevex.wifione.model;

/**
 * Public-field holder; values is null until assigned and may be empty.
 */
public final class Option {
	public String label;
	public String[] values;

	public Option() {

	}
}
