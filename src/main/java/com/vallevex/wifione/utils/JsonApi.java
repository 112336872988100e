/*
 * Sends requests to a remote service and returns the JSON answers, or null on any failure. Most
 * public methods follow one path: create a fresh Capi, have ApiRequestFactory build the request
 * entity with it, POST that entity through the one shared HttpHelper, and decode the reply in
 * parseResult with the same Capi. getPush and getWifiUpdate read their replies as plain JSON with
 * no decoding. fetchJson and refresh send GET requests. Callers reach all of this through the
 * lazily created singleton from getInstance. getCardForPw can also send an app broadcast instead
 * of returning a result.
 */
package com.vallevex.wifione.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.akazam.android.common.HttpHelper;
import com.vallevex.wifione.Capi;
import com.vallevex.wifione.model.CardSwitchRecord;
import com.vallevex.wifione.model.UserProfile;
import com.vallevex.wifione.sdk.portal.LoginReply;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonApi {

	private static String TAG = JsonApi.class.getSimpleName();
	/**
	 * Created on the first getInstance call and reused afterwards, so every caller shares one
	 * client.
	 */
	private static JsonApi instance = null;
	/**
	 * One HttpHelper serves every request made through this object.
	 */
	private HttpHelper client = null;

	private JsonApi() {
		client = new HttpHelper();
	}

	/**
	 * The first call builds the instance. Every later call returns the same object.
	 */
	public static JsonApi getInstance() {
		if (instance == null) {
			instance = new JsonApi();
		}
		return instance;
	}

	/**
	 * 查询矩形区域内的 wifi 热点
	 * 
	 * @param nwlng 西北角经度
	 * @param nwlat 西北角纬度
	 * @param selng 东南角经度
	 * @param selat 东南角纬度
	 * @return JSONObject 返回对象，失败时为 null
	 */
	public final JSONObject queryWifiHot(double nwlng, double nwlat,
			double selng, double selat) {
		JSONObject result = null;
		try {
			// Each call builds its own Capi. The same instance is passed both to the entity
			// builder and to parseResult, so the reply is decoded by the object that built the
			// request.
			Capi capi = new Capi();
			// The last argument of parseResult is only a label written to the log line.
			result = parseResult(post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getWifiHotListEntity(capi, nwlng, nwlat, selng, selat)), capi, "QueryWiFiHot");
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * 上传信息
	 * 
	 * @return JSONObject 返回对象，失败时为 null
	 */
	public final JSONObject uploadInfo(int opType, String account,
			String loginTime, String duration, String flux, String key) {
		JSONObject result = null;
		Log.d("Aysen", "uploadInfo");
		String url = "http://203.0.113.10/vms/client?method=comment";
		// 以该字符串常量为锁，串行化上传
		synchronized (url) {
			try {
				Capi capi = new Capi();
				result = parseResult(post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getUploadInfoEntity(capi, opType, account, loginTime, duration, flux, key)), capi, "<uploadInfo>");
			} catch (Exception e) {
			    Log.e(TAG, e.getMessage(), e);
			    result = null;
			}
		}
		return result;
	}

	public final JSONObject getOpenAd(Context ctx) {
		Logger.debug(TAG, "JsonApi-getOpenAd");
		JSONObject result = null;
		try {
			Capi capi = new Capi();
			// The log label here is the caller location from HttpFileUtil, not a fixed name.
			result = parseResult(post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getOpenAdEntity(capi, ctx)), capi, HttpFileUtil.getCallerLocation());
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * 查询积分兑换
	 * 
	 * @return JSONObject 返回对象，失败时为 null
	 */
	public final JSONObject getExchangeHistory(Context ctx, String openId) {
		JSONObject result;
		try {
			Capi capi = new Capi();
			result = parseResult(post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getExchangeHistoryEntity(capi, ctx, openId)), capi, "getExchangeHistory");
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * 查询积分记录
	 * 
	 * @return JSONObject 返回对象，失败时为 null
	 */
	public final JSONObject getScoreHistory(Context ctx, String openId) {
		JSONObject result;
		try {
			Capi capi = new Capi();
			result = parseResult(post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getScoreHistoryEntity(capi, ctx, openId)), capi, "getScoreHistory");
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * 查询钥匙积分明细
	 * 
	 * @return JSONObject 返回对象，失败时为 null
	 */
	public final JSONObject getKPointHistory(Context ctx, String openId) {
		JSONObject result;
		try {
			Capi capi = new Capi();
			result = parseResult(post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getKPointHistoryEntity(capi, ctx, openId)), capi, "getKPointHistory");
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * 获取动态密码的卡
	 * 若回复的消息类型为 100，则发送拨号事件广播并返回 null
	 * 
	 * @return jsonObject 返回对象，失败时为 null
	 */
	public final JSONObject getCardForPw() {
		JSONObject result = null;
		Logger.debug(TAG, "JsonApi-GetCardForPWService");
		try {
			Capi capi = new Capi();
			HttpHelper.Response response = post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getCardForSCDServiceEntity(capi));
			// The checks short-circuit, so the body is only parsed into a LoginReply when the
			// response exists and has a non-empty body. Only message type 100 takes the broadcast
			// branch. The reply is then never decoded and the method returns null.
			if (response != null && !TextUtils.isEmpty(response.getString())
					&& new LoginReply(WifiUtils.extractWispParam(response.getString())).getMessageType() == 100) {
				// The broadcast carries event_wifidial, code 5, codex 0 and the current SSID as
				// its message. Receivers see exactly these values.
				Intent intent = new Intent("com.vallevex.wifione.sdk.CoreService.BROADCAST"); 
				intent.putExtra("extra_event", "event_wifidial");
				intent.putExtra("extra_code", 5);
				intent.putExtra("extra_codex", 0);
				intent.putExtra("extra_msg", WifiUtils.getCurrentSsid());

				Log.v("DIZ", String.format("Sending Broadcast : %s(%d/%d) %s", "event_wifidial", 5, 0, WifiUtils.getCurrentSsid()));
				WifiUtils.getAppContext().sendBroadcast(intent);				
			} else {
				// Any other reply, including a null response, goes to parseResult. A null or
				// non-200 response still yields null.
				result = parseResult(response, capi, "GetCardForSCDService");
			}
		} catch (Exception e) {
			// An exception leaves result at its initial null.
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * wifi-one获取密码卡
	 * @param cardNumber 卡号
	 * @param startTime 上线时间
	 * @return JSONObject 返回对象，失败时为 null
	 * 
	 */
	public final JSONObject getPwLoginCallerFromSdk(String cardNumber, String startTime, CardSwitchRecord cardSwitchRecord) {
		Logger.debug(TAG, "JsonApi-GetPWLoginCallerFromSDK");
		JSONObject result = null;
		try {
			Capi capi = new Capi();
			result = parseResult(post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getPWLoginCallerFromSDKEntity(capi, cardNumber, startTime, cardSwitchRecord)), capi, "GetPWLoginCallerFromSDK");
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * wifi-one 注销用户
	 * @param cardNumber 卡号
	 * @return JSONObject 返回对象，失败时为 null
	 */
	public final JSONObject getPwLogout(String cardNumber) {
		Logger.debug(TAG, "JsonApi-GetPWLogout");
		JSONObject result = null;
		try {
			Capi capi = new Capi();
			result = parseResult(post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getPWLogoutEntity(capi, cardNumber)), capi, "GetPWLogout");
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * 查询兔豆余额
	 * 
	 * @return JSONObject
	 */
	public final JSONObject getBalanceBeans() {
		Logger.debug(TAG, "JsonApi-GetBalanceBeans");
		JSONObject result = null;
		try {
			Capi capi = new Capi();
			result = parseResult(post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getBalanceBeansEntity(capi)), capi, "GetBalanceBeans");
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

    /**
     * 检测新版本
     * 
     * @param version
     * @param clientId
     * @param osVersion
     * @param manufacturer
     * @param model
     * @param dialAccount
     * @return 未加密的 JSON 结果，失败时为 null
     */
    public final JSONObject getWifiUpdate(String version, String clientId,
            String osVersion, String manufacturer, String model, String dialAccount) {
        JSONObject result = null;
        try {
            HttpHelper.Response response = post(
                    "http://203.0.113.10/kkapi/wifiupdater",
                    ApiRequestFactory.getAppInitEntity(version, clientId,
                            osVersion, manufacturer, model, dialAccount));
            // The body is parsed directly as JSON. It is not decoded and its status code is not
            // checked, so any non-null body is parsed and a JSON error yields null.
            if (response != null && response.getString() != null)
                result = new JSONObject(response.getString());
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
	
	/**
	 * 用户登录接口
	 * 
	 * @param register
	 *            用户资料
	 * @return JSONObject 返回对象，失败时为 null
	 */
	public final JSONObject getLogin(UserProfile register) {
		JSONObject result = null;
		Logger.debug("wifione", "JsonApi-GetLogin");
		try {
			Capi capi = new Capi();
			HttpHelper.Response response = post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getRegisterUserEntity(capi, register));
			// A null response or null body skips parsing and returns null.
			if(response != null && response.getString() != null){
				result = parseResult(response, capi, "GetLogin");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 查询推送消息
	 * 
	 * @param ctx 上下文
	 * @param jsonPostData 请求参数
	 * @return JSONObject 未加密的返回对象，失败时为 null
	 */
	public final JSONObject getPush(Context ctx, JSONObject jsonPostData) {
		Logger.debug(TAG, "JsonApi-getPush");
		JSONObject result = null;
		try {
			Capi capi = new Capi();
			// This endpoint's reply is read as plain JSON through parseRawResult. Here the Capi is
			// used only to build the request entity.
			result = parseRawResult(post("http://203.0.113.20:9090/wlanapi/getmessage", ApiRequestFactory.getPushMessageEntity(capi, ctx, jsonPostData)), HttpFileUtil.getCallerLocation());
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * 上报登录记录
	 * 
	 * @return JSONObject 返回对象，失败时为 null
	 */
	public final JSONObject reportLoginRecord(Context ctx, String jsonPostData) {
		Logger.debug(TAG, "JsonApi-reportLoginRecord");
		JSONObject result = null;
		try {
			Capi capi = new Capi();
			result = parseResult(post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getActionReportEntity(capi, ctx, jsonPostData)), capi, HttpFileUtil.getCallerLocation());
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/*
	 * 签到接口
	 * @param ctx
	 *            上下文
	 * @return JSONObject 返回对象，失败时为 null
	 */
	public final JSONObject signIn(Context ctx) {
		Logger.debug(TAG, "JsonApi-signIn");
		JSONObject result = null;
		try {
			Capi capi = new Capi();
			result = parseResult(post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getSignInEntity(capi, ctx)), capi, HttpFileUtil.getCallerLocation());
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * GET 请求，并将返回内容解析为 JSON
	 * 
	 */
	public final JSONObject fetchJson(String url) {
		// Only JSONException is caught here. Any other exception thrown by get reaches the caller.
		try {
			HttpHelper.Response response = get(url);
			// A null response or null body returns null without parsing.
			if (response != null && response.getString() != null)
				return new JSONObject(response.getString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * HTTP POST request
	 * 
	 * @param url
	 *            请求地址
	 * @param urlEntity
	 *            请求内容
	 * @return 结果
	 */
	private HttpHelper.Response post(String url, HttpEntity urlEntity) {
		return client.post(url, urlEntity);
	}

	/**
	 * HTTP GET request
	 * 
	 * @param url
	 *            请求地址
	 * @return 结果
	 */
	private HttpHelper.Response get(String url) {
		return client.get(url);
	}

	/**
	 * 解密并解析结果对象
	 * 
	 * @param response
	 * @return 状态码为 200 时的 JSON 对象，否则为 null
	 */
	private static JSONObject parseResult(HttpHelper.Response response, Capi capi, String from) {
		try {
			// The status is read for the log before the null check. A null response therefore
			// throws here, the generic catch handles it, and the method returns null.
			Log.d("wifione", "JsonApi-getResult from:" + from + " code:" + response.getStatusCode());
			// Any status other than 200 returns null without decoding the body.
			if (response != null && response.getStatusCode() == 200)
				return new JSONObject(new JSONTokener(new String(capi.de(response.getBytes()))));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 解析未加密的结果对象
	 * 
	 * @param response
	 * @return 状态码为 200 时的 JSON 对象，否则为 null
	 */
	private static JSONObject parseRawResult(HttpHelper.Response response, String from) {
		try {
			// As in parseResult, a null response throws on this log line and ends as null.
			Log.d("hxy", "JsonApi-getResult from:" + from + " code:" + response.getStatusCode());
			if (response != null && response.getStatusCode() == 200)
				return new JSONObject(new JSONTokener(new String(response.getBytes())));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取广告图片
	 * 
	 * @param ctx
	 * @param menuKey
	 * @return JSONObject 返回对象，失败时为 null
	 */
	public final JSONObject getAdImages(Context ctx, String menuKey) {
		JSONObject result;
		try {
			Capi capi = new Capi();
			// Same encrypted path as the other eservice calls. A failure at any step is printed
			// and null is returned.
			result = parseResult(post("http://203.0.113.10/kkapi/eservice", ApiRequestFactory.getAdImagesEntity(capi, ctx, menuKey)), capi, "GetAdImages");
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * HTTP GET request，状态码不为 200 时重试一次
	 * 
	 * @param url 请求地址
	 */
	public final void refresh(String url) {
		try {
			HttpHelper.Response response = get(url);
			// The request is repeated only when a response exists and its status is not 200. A
			// null response is not retried, and the second response is ignored. Any exception is
			// swallowed, so refresh never reports failure.
			if (response != null && response.getStatusCode() != 200)
				get(url);
		} catch (Exception e) {
		}
	}
}
