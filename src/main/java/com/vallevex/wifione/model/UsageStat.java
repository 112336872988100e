/*
 * Serializable holder of an int id, an int bean and a signed flag.
 */
package com.vallevex.wifione.model;

import java.io.Serializable;

public final class UsageStat implements Serializable {
	public int id;
	public int bean;
	public boolean signed;
}
