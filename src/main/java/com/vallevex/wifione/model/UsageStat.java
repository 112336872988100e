package com.vallevex.wifione.model;

import java.io.Serializable;

public final class UsageStat implements Serializable {
	public int usedCount;
	public int limitCount;
	public boolean exceeded;
}
