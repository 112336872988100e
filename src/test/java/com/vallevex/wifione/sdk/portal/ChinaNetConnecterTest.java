/*
 * Checks the return codes of the ChinaNet connecter's login and logout. The connecter comes from
 * WifiHelper.findEntry. A local HttpServer, reached through a temporary ProxySelector, plays a
 * portal that answers with a 503 page (31001) and then one that is gone (31000). The account's own
 * server then gives 30100 for a wrong password, 0 for success (which records the card and logoff
 * URL), and 10001 once already online. The proxy selector and StandInServer are put back in
 * finally blocks, even when an assertion fails.
 */
package com.vallevex.wifione.sdk.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.vallevex.wifione.AppHost;
import com.vallevex.wifione.sdk.ServiceCallback;
import com.vallevex.wifione.sdk.WifiHelper;
import com.vallevex.wifione.utils.WifiUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StandInServer;

/** The portal login's result codes, through the connecter ssid.dat gives ChinaNet. */
@RunWith(RobolectricTestRunner.class)
public class ChinaNetConnecterTest {

	@Test
	public void loginResultCodes() throws Exception {
		StandInServer server = AppHost.device();
		StandInServer.Card card = new StandInServer.Card();
		card.no = "W1";
		card.pwd = "123456";
		card.openid = "qq-1";
		server.cards.put(card.no, card);
		ServiceCallback portal = WifiHelper.findEntry("ChinaNet").createConnecter();
		// Logging out before any login gives -1.
		assertEquals(-1, portal.logout());

		// a portal that answers its login with a plain page, then one that is gone
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", ex -> {
			ex.sendResponseHeaders(503, 0);
			ex.getResponseBody().write("<html>busy</html>".getBytes());
			ex.close();
		});
		busy.start();
		ProxySelector standIn = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only the host portal.standin is routed to the busy server; every other URI goes
				// to the previous selector.
				return uri.getHost().equals("portal.standin")
						? Collections.singletonList(new Proxy(Proxy.Type.HTTP, busy.getAddress())) : standIn.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			assertEquals(31001, portal.login("W1", "123456"));
			busy.stop(0);
			// The server is stopped, so the same login now finds nothing listening.
			assertEquals(31000, portal.login("W1", "123456"));
		} finally {
			ProxySelector.setDefault(standIn);
		}
		// Neither failed login recorded a card on the server.
		assertNull(server.portalCard);

		assertEquals(30100, portal.login("W1", "654321"));
		// A refused login leaves no logoff URL. Only the successful login that follows sets one.
		assertNull(WifiUtils.getLogoffUrl());
		assertEquals(0, portal.login("W1", "123456"));
		assertEquals("W1", server.portalCard);
		assertEquals(StandInServer.PORTAL + "/logoff", WifiUtils.getLogoffUrl());
		// online already: the outside page is no redirect
		assertEquals(10001, portal.login("W1", "123456"));

		// Points http.proxyPort at the stopped busy server; the login still gives 10001.
		System.setProperty("http.proxyPort", "" + busy.getAddress().getPort());
		try {
			assertEquals(10001, portal.login("W1", "123456"));
		} finally {
			StandInServer.start();
		}
	}
}
