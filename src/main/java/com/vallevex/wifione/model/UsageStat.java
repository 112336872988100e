package com.vallevex.wifione.model;

public final class UsageStat {
	public int usedCount;
	public int limitCount;
	public boolean exceeded;
}
