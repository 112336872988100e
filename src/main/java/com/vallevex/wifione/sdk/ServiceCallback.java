package com.vallevex.wifione.sdk;

public interface ServiceCallback {

	public int size();

	public int indexOf(String netstate, String ip);
}
