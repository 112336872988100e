/*
 * Logs into and out of a captive portal over HTTP. login fetches an outside page, and LoginReply
 * parses the answer. When that answer is a redirect, login posts the account and cipher as a form
 * to the redirect URL. If the reply to the post has message type 120 and reports success, the
 * logoff URL is stored through WifiUtils. logout reads that stored URL, so it returns -1 unless a
 * login succeeded first. It makes up to three GET attempts and clears the URL on the first
 * response.
 */
package com.vallevex.wifione.sdk.portal;

import com.vallevex.wifione.sdk.HttpClient2;
import com.vallevex.wifione.sdk.HttpClient2.HttpResponse2;
import com.vallevex.wifione.sdk.ServiceCallback;
import com.vallevex.wifione.sdk.portal.LoginReply.ReplyType;
import com.vallevex.wifione.utils.BeanCountdownManager;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public final class ChinaNetConnecter implements ServiceCallback {

  private String account = "";

  public long startTime = -1;

  private long elapsedTime = 0;

  @Override
  public int login(String account, String cipher) {
    Logger.debug("Marlo", "ChinaNetConnecter login " + account);

    this.account = account;

    int errcode = 0;

    // Fetching an outside page shows whether a portal intercepts it. Only a redirect reply leads
    // on to the form post; no reply, or any other kind of reply, yields 10001.
    LoginReply reply = WifiUtils.portalLogin("http://www.baidu.com");

    Logger.debug("Marlo", "ChinaNetConnecter login 1 ");
    if (null == reply) {
      errcode = 10001;
    } else if (reply.getReplyType() == ReplyType.REP_REDIRECT) {
      List<NameValuePair> params = new ArrayList<NameValuePair>();

      params.add(new BasicNameValuePair("button", "Login"));
      params.add(new BasicNameValuePair("UserName", account));
      params.add(new BasicNameValuePair("Password", cipher));
      params.add(new BasicNameValuePair("FNAME", "0"));
      params.add(new BasicNameValuePair("OriginatingServer", "http://www.akazam.com"));

      UrlEncodedFormEntity entity = null;

      HttpResponse2 hresponse = null;

      // Encoding or network errors are only printed. They leave hresponse null, which maps to
      // 31000.
      try {
        Logger.debug("Marlo", "ChinaNetConnecter login 2 ");
        entity = new UrlEncodedFormEntity(params);

        HttpClient2 httpClient = new HttpClient2("CDMA+WLAN", 10000);
        hresponse = httpClient.post(reply.getRedirectUrl(), entity, true);
      } catch (Exception _ex) {
        _ex.printStackTrace();
      }

      if (null == hresponse) {
        errcode = 31000;
      } else {
        String hcontent = new String(hresponse.getContent());

        reply = new LoginReply(hcontent);

        // The reply to the post must have message type 120, otherwise the result is 31001. A 120
        // reply that isSuccess rejects returns 30000 plus the portal's code, so code 26 gives
        // 30026. On success, the logoff URL that logout depends on is stored.
        if (reply.getMessageType() != 120) {
          errcode = 31001;
        } else if (!reply.isSuccess()) {
          errcode = 30000 + reply.getResponseCode();
        } else {
          Logger.debug("Marlo", "logint offUrl: " + reply.getLogoffUrl());
          WifiUtils.setLogoffUrl(reply.getLogoffUrl());

          errcode = 0;
        }
      }
    } else {
      errcode = 10001;
    }

    return errcode;
  }

  @Override
  public int logout() {

    String offUrl = WifiUtils.getLogoffUrl();

    Logger.debug("Marlo", "offUrl: " + offUrl);
    if (offUrl == null || "".equals(offUrl)) {
      return -1;
    }

    // try the logoff request up to three times
    for(int i = 0; i < 3; i++) {
      HttpClient2 httpClient = new HttpClient2("CDMA+WLAN", 10000);
      HttpResponse2 hresponse = httpClient.get(offUrl, true);
      // A null response counts as a failed attempt. The first non-null response, whatever its
      // content, clears the stored URL, so a second logout returns -1. It also submits the record
      // and reports the logout to BeanCountdownManager.
      if (null != hresponse) {
        WifiUtils.setLogoffUrl(null);
        BeanCountdownManager.getInstance().submitRecord();

        BeanCountdownManager.getInstance().reportLogout();
        return 0;
      }
    }
    return -1;
  }

 }
