/*
 * A connection session: SSID, connected time and state, dialing with a CardInfo, disconnecting,
 * and fetchOpenAd.
 */
package com.vallevex.wifione.sdk;

import com.vallevex.wifione.model.CardInfo;

public interface Session {
	public String getSsid();

	public long getConnectedTime();

	public boolean isConnected();

	public void disconnect(boolean notify);

	public void dial(String ssid, CardInfo card);

	public void fetchOpenAd();
}
