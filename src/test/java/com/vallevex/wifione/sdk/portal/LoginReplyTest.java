package com.vallevex.wifione.sdk.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The WISPr replies the portal login reads: redirect, authentication, and a page that is neither. */
@RunWith(RobolectricTestRunner.class)
public class LoginReplyTest {

	@Test
	public void redirectGivesLoginUrlOnlyForMessageType100() {
		LoginReply r = new LoginReply("<WISPAccessGatewayParam><Redirect><AccessProcedure>1.0</AccessProcedure>"
				+ "<LoginURL>http://portal/login</LoginURL><MessageType>100</MessageType>"
				+ "<ResponseCode>0</ResponseCode></Redirect></WISPAccessGatewayParam>");
		assertEquals(LoginReply.ReplyType.REP_REDIRECT, r.getReplyType());
		assertEquals("http://portal/login", r.getRedirectUrl());
		assertEquals("", r.getLogoffUrl());
	}

	@Test
	public void authenticationReplySucceedsOnlyWithCode50() {
		LoginReply ok = new LoginReply("<WISPAccessGatewayParam><AuthenticationReply><MessageType>120</MessageType>"
				+ "<ResponseCode>50</ResponseCode><LogoffURL>http://portal/logoff</LogoffURL>"
				+ "</AuthenticationReply></WISPAccessGatewayParam>");
		assertEquals(LoginReply.ReplyType.REP_AUTHREP, ok.getReplyType());
		assertTrue(ok.isSuccess());
		assertEquals("http://portal/logoff", ok.getLogoffUrl());

		LoginReply refused = new LoginReply("<WISPAccessGatewayParam><AuthenticationReply><MessageType>120</MessageType>"
				+ "<ResponseCode>100</ResponseCode></AuthenticationReply></WISPAccessGatewayParam>");
		assertFalse(refused.isSuccess());
		assertEquals(100, refused.getResponseCode());
	}

	@Test
	public void pageWithoutReplyIsUnknownAndFails() {
		LoginReply r = new LoginReply("<html><body>hello</body></html>");
		assertEquals(LoginReply.ReplyType.REP_UNKNOW, r.getReplyType());
		assertFalse(r.isSuccess());
	}
}
