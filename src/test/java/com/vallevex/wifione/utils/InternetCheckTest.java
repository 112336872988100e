/*
 * Points http.proxyPort at a port where nothing listens, so the check's request fails and it
 * returns -1. StandInServer.start() runs in finally, even if the assertion fails.
 */
package com.vallevex.wifione.utils;

import static org.junit.Assert.assertEquals;

import com.vallevex.wifione.AppHost;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StandInServer;

/** The internet check when its request fails: -1. */
@RunWith(RobolectricTestRunner.class)
public class InternetCheckTest {

	@Test
	public void failedRequest() throws Exception {
		AppHost.device();
		// Binding port 0 and closing the socket at once yields a free local port that nothing is
		// listening on.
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
