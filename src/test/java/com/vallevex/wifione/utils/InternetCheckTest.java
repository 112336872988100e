package com.vallevex.wifione.utils;

import static org.junit.Assert.assertEquals;

import com.vallevex.wifione.AppHost;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StandInServer;

/** The internet check: 40000 behind the portal, 0 once logged in, -1 when the request fails. */
@RunWith(RobolectricTestRunner.class)
public class InternetCheckTest {

	@Test
	public void portalOnlineAndFailure() throws Exception {
		StandInServer server = AppHost.device();
		assertEquals(40000, WifiUtils.checkInternetAccess());
		server.portalCard = "W1";
		assertEquals(0, WifiUtils.checkInternetAccess());

		ServerSocket free = new ServerSocket(0);
		free.close();
		System.setProperty("http.proxyPort", "" + free.getLocalPort());
		try {
			assertEquals(-1, WifiUtils.checkInternetAccess());
		} finally {
			StandInServer.start();
		}
	}
}
