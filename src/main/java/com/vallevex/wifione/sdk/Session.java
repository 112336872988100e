package com.vallevex.wifione.sdk;

import com.vallevex.wifione.model.UserInfo2;

public interface Session {
	public String getToken();

	public long getUserId();

	public boolean isWhistleEnabled();

	public void setWhistleEnabled(boolean v);

	public void saveAccount(String mobile, UserInfo2 userInfo);

	public void clear();
}
