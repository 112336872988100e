/*
 * Serializable holder of a tab's name, code, URL and path, with two static tab-name strings.
 */
package com.vallevex.wifione.model;

import java.io.Serializable;

public final class TabConfig implements Serializable {
	/**
	 * Static and non-final, so any code can reassign these shared names.
	 */
	public static String activesTab = "actives";
	public static String surfingsTab = "surfings";

	public String tabName;
	public String tabCode;
	public String tabUrl;
	public String tabPath;
}
