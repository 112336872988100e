/*
 * Talks to a remote service for registration, SMS codes, login, session refresh and goods or user
 * queries. Each call builds a small JSON string, passes it with an operation name to Capi.ec,
 * posts the bytes, and on HTTP 200 runs the body through de and parses it as JSON. Instance
 * methods wrap the "values" string in ApiResult and, through saveSession, cache uid, token and
 * mobile in fields and in the "config" preferences that the constructor reads back. Static methods
 * return the decoded JSON itself or null. SdkConfig.context must be set before getInstance or any
 * call.
 */
package com.vallevex.wifione.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallevex.wifione.Capi;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.utils.Logger;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public final class ServerApi {

	/**
	 * Endpoint for the account calls; the static goods and user calls post to a fixed URL of their
	 * own.
	 */
	private static String serviceUrl = "http://203.0.113.219/kkapi/eservice";

	private static String updateUrl = "http://203.0.113.150:8080/Update/wifiupdater";

	private static ServerApi instance = null;

	/**
	 * Stored in preferences as a base-36 string; 0 means no uid is known.
	 */
	private long userId;

	private String token;

	private String mobile;

	private ServerApi() {

		SdkConfig.getInstance();
		// getContext throws RuntimeException while SdkConfig.context is unset, so getInstance
		// fails until the context is assigned.
		SharedPreferences settings = SdkConfig.getContext()
				.getSharedPreferences("config", Context.MODE_PRIVATE);

		// Parsed in base 36, e.g. a stored "zz" gives 35*36+35 = 1295; the default "0" gives 0.
		userId = Long.parseLong(settings.getString("uid", "0"), 36);
		token = settings.getString("token", null);
		mobile = settings.getString("mobile", null);
	}

	public final static ServerApi getInstance() {
		if (instance == null) {
			instance = new ServerApi();
		}
		return instance;
	}

	public final String getMobile() {
		return mobile;
	}

	/**
	 * Wraps a JSON reply; code 1 marks a request that failed or got a non-200 status, code -10000
	 * a reply string that would not parse.
	 */
	public static final class ApiResult {

		private JSONObject json;

		public ApiResult() {
			json = new JSONObject();
			try {
				json.put("code", 1);
			} catch (Exception e) {
			}
		}

		public ApiResult(String str) {
			try {
				// A reply wrapped in one pair of brackets, such as [{"code":0}], is unwrapped to
				// {"code":0}; strings of three characters or fewer are parsed as they are.
				if (str.length() > 3 && str.charAt(0) == '['
						&& str.charAt(str.length() - 1) == ']') {
					str = str.substring(1, str.length() - 1);
				}
				json = new JSONObject(str);
			} catch (Exception e) {
				// Reached on null or unparsable input; the object then holds only code -10000.
				json = new JSONObject();
				try {
					json.put("code", -10000);
				} catch (Exception e2) {
				}
			}
		}

		public final JSONObject getData() {
			if (json == null) {
				return null;
			}

			// Null when there is no "data" object, which saveSession treats as nothing to store.
			return json.optJSONObject("data");
		}

		@Override
		public final String toString() {
			if (json == null) {
				return "{}";
			}
			return json.toString();
		}
	}

	/**
	 * 注册用户
	 */
	public final ApiResult register(String mobile, String password,
			String smscode) {
		try {
			Capi capi = new Capi();
			SdkConfig.getInstance();
			// JSONObject.quote escapes each value and adds its quotes, so the arguments enter the
			// template as JSON strings.
			byte[] buff = capi.ec(
					SdkConfig.getContext(),
					"wifione.Reg",
					String.format(
							"{\"mobile\":%s,\"password\":%s,\"smscode\":%s}",
							JSONObject.quote(mobile), JSONObject.quote(password),
							JSONObject.quote(smscode)));

			HttpClient2.HttpResponse2 resp = HttpClient2.post(serviceUrl,
					new ByteArrayEntity(buff));
			// Any other status, or an exception anywhere above, falls through to the code 1
			// result.
			if (resp.getStatusCode() == 200) {
				JSONObject rsg = new JSONObject(new String(
						capi.de(resp.getContent())));
				Logger.info("test", "rsg:" + rsg);
				// The decoded reply must carry a "values" string; that inner string, not the outer
				// object, becomes the result.
				ApiResult apiResult = new ApiResult(rsg.getString("values"));
				saveSession(mobile, apiResult);
				return apiResult;
			}
		} catch (Exception ex) {
		}
		return new ApiResult();
	}

	/**
	 * 请求获取验证码
	 */
	public final ApiResult requestCode(String mobile) {
		try {
			Capi capi = new Capi();
			SdkConfig.getInstance();
			byte[] buff = capi.ec(SdkConfig.getContext(), "wifione.Codem",
					String.format("{\"mobile\":%s}", JSONObject.quote(mobile)));

			HttpClient2.HttpResponse2 resp = HttpClient2.post(serviceUrl,
					new ByteArrayEntity(buff));
			if (resp.getStatusCode() == 200) {
				JSONObject rsg = new JSONObject(new String(
						capi.de(resp.getContent())));
				ApiResult apiResult = new ApiResult(rsg.getString("values"));
				saveSession(mobile, apiResult);
				return apiResult;
			}
		} catch (Exception ex) {
		}
		return new ApiResult();
	}

	/*
	 * 登陆
	 */
	public final ApiResult login(String mobile, String password) {

		// doLogin already stores the session when the reply has a token; login returns its result
		// unchanged.
		ApiResult ret = doLogin(mobile, password);
		saveSession(mobile, ret);
		return ret;
	}

	@Deprecated
	public final ApiResult refreshSession() {
		try {
			Capi capi = new Capi();
			SdkConfig.getInstance();
			// uid goes as a quoted decimal string, e.g. 1295 becomes "1295", together with the
			// cached token.
			byte[] buff = capi.ec(SdkConfig.getContext(),
					"wifione.Bcc",
					String.format("{\"uid\":\"%d\",\"token\":%s}", userId,
									JSONObject.quote(token)));

			HttpClient2.HttpResponse2 resp = HttpClient2.post(serviceUrl,
					new ByteArrayEntity(buff));
			// Only this call checks the response for null before reading its status.
			if (resp != null && resp.getStatusCode() == 200) {
				JSONObject rsg = new JSONObject(new String(
						capi.de(resp.getContent())));
				ApiResult apiResult = new ApiResult(rsg.getString("values"));
				saveSession(mobile, apiResult);
				return apiResult;
			}
		} catch (Exception ex) {
		}
		return new ApiResult();
	}

	/*
	 * 登陆
	 */
	private ApiResult doLogin(String mobile, String password) {
		try {
			Capi c = new Capi();
			SdkConfig.getInstance();
			byte[] buff = c.ec(SdkConfig.getContext(),
					"wifione.Login",
					String.format("{\"mobile\":%s,\"password\":%s}",
							JSONObject.quote(mobile), JSONObject.quote(password)));

			HttpClient2.HttpResponse2 resp = HttpClient2.post(serviceUrl,
					new ByteArrayEntity(buff));
			if (resp.getStatusCode() == 200) {
				JSONObject rsg = new JSONObject(new String(
						c.de(resp.getContent())));
				Logger.info("test", "login:" + rsg);
				ApiResult apiResult = new ApiResult(rsg.getString("values"));
				saveSession(mobile, apiResult);
				return apiResult;
			}
		} catch (Exception ex) {
		}
		return new ApiResult();
	}

	// 缓存用户相关信息
	private void saveSession(String mobile, ApiResult r) {
		// Nothing is stored unless data holds a token; uid is optional and keeps its earlier value
		// when absent.
		if (r.getData() != null && r.getData().has("token")) {
			if (r.getData().has("uid")) {
				userId = r.getData().optInt("uid");
			}
			token = r.getData().optString("token");

			this.mobile = mobile;

			SdkConfig.getInstance();
			SharedPreferences settings = SdkConfig.getContext()
					.getSharedPreferences("config", Context.MODE_PRIVATE);

			SharedPreferences.Editor ed = settings.edit();
			ed.putString("token", token);
			ed.putString("mobile", mobile);
			// Only a positive uid is written, e.g. 1295 is stored as "zz"; otherwise the earlier
			// preference stays.
			if (userId > 0) {
				ed.putString("uid", Long.toString(userId, 36));
			}
			// commit writes synchronously, so the values are persisted before the caller gets the
			// result.
			ed.commit();
		}
	}

	public static JSONObject discover(String startIndex, String maxNum) {
		try {
			Capi c = new Capi();
			// openid and uuid come from the current login held by WifiUtils.
			String openid = WifiUtils.getLoginOpenid();
			String uuid = WifiUtils.getLoginUuid();
			SdkConfig.getInstance();

			// startIndex and maxNum are sent as JSON strings and phone as an empty string.
			byte[] buff = c
					.ec(SdkConfig
							.getContext(),
							"dis.covery",
							String.format(
									"{\"openid\":%s,\"uuid\":%s,\"pageNum\":%s,\"perpage\":%s,\"phone\":\"%s\"}",
									JSONObject.quote(openid), JSONObject.quote(uuid),
									JSONObject.quote(startIndex), JSONObject.quote(maxNum), ""));

			HttpClient2.HttpResponse2 resp = HttpClient2.post(
					"http://203.0.113.150/kkapi/eservice",
					new ByteArrayEntity(buff));
			if (resp.getStatusCode() == 200) {
				JSONObject ret = new JSONObject(new String(
						c.de(resp.getContent())));
				return ret;
			}
		} catch (Exception ex) {
			// Errors return null, the same as a non-200 status.
			return null;
		}
		return null;
	}

	public static JSONObject getExchangeGoods(int startIndex, String maxNum) {
		try {
			Capi c = new Capi();
			String openid = WifiUtils.getLoginOpenid();
			SdkConfig.getInstance();
			// Unlike discover, startIndex goes in as a bare JSON number through %d while maxNum
			// stays a quoted string.
			byte[] buff = c
					.ec(SdkConfig
							.getContext(),
							"get.ExchangePlatformGoods",
							String.format(
									"{\"openid\":%s,\"startIndex\":%d,\"maxNum\":%s,\"phone\":\"%s\"}",
									JSONObject.quote(openid), startIndex,
									JSONObject.quote(maxNum), ""));

			HttpClient2.HttpResponse2 resp = HttpClient2.post(
					"http://203.0.113.150/kkapi/eservice",
					new ByteArrayEntity(buff));
			if (resp.getStatusCode() == 200) {
				JSONObject ret = new JSONObject(new String(
						c.de(resp.getContent())));
				Logger.info("wifione", "values:" + ret.toString());
				return ret;
			}
		} catch (Exception ex) {
		}
		return null;
	}

	public static JSONObject grabGoods(String goodsId) {
		try {
			Capi c = new Capi();
			String openid = WifiUtils.getLoginOpenid();
			SdkConfig.getInstance();
			// goodsId is inserted without quoting, so it must already be a JSON value such as 42
			// or a quoted string.
			byte[] buff = c.ec(
					SdkConfig.getContext(),
					"Grab.Goods",
					String.format(
							"{\"openid\":%s,\"goodsid\":%s,\"phone\":\"%s\"}",
							JSONObject.quote(openid), goodsId, ""));

			HttpClient2.HttpResponse2 resp = HttpClient2.post(
					"http://203.0.113.150/kkapi/eservice",
					new ByteArrayEntity(buff));
			if (resp.getStatusCode() == 200) {
				JSONObject ret = new JSONObject(new String(
						c.de(resp.getContent())));
				return ret;
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Sends only the openid and returns the whole decoded reply, or null on any failure.
	 */
	public static JSONObject getUserInfo() {
		try {
			Capi c = new Capi();
			String openid = WifiUtils.getLoginOpenid();
			SdkConfig.getInstance();
			byte[] buff = c.ec(SdkConfig.getContext(),
							"user.info", String.format(
									"{\"openid\":%s}", JSONObject.quote(openid)));

			HttpClient2.HttpResponse2 resp = HttpClient2.post(
					"http://203.0.113.150/kkapi/eservice",
					new ByteArrayEntity(buff));
			if (resp.getStatusCode() == 200) {
				JSONObject ret = new JSONObject(new String(
						c.de(resp.getContent())));
				return ret;
			}
		} catch (Exception ex) {
		}
		return null;
	}
}
