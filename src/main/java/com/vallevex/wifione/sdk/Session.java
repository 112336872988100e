package com.vallevex.wifione.sdk;

import com.vallevex.wifione.model.UserInfo2;

public interface Session {
	public String getSsid();

	public long getConnectedTime();

	public boolean isConnected();

	public void disconnect(boolean notify);

	public void dial(String ssid, UserInfo2 card);

	public void fetchOpenAd();
}
