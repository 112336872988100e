/*
 * Builds the encoded request bodies the app sends to its server, one static builder per request
 * kind. Most builders gather name/value pairs from method arguments and from the static state in
 * WifiUtils and LocationHelper. buildParams turns those pairs into JSON object text, which is then
 * passed to capi.ec with a request name, and the returned bytes are wrapped in a ByteArrayEntity.
 * A few builders build a JSONObject directly instead. getAppInitEntity sends plain JSON text
 * without capi. getPushMessageEntity goes through capi.nc.
 */
package com.vallevex.wifione.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.vallevex.wifione.Capi;
import com.vallevex.wifione.model.CardSwitchRecord;
import com.vallevex.wifione.model.UserProfile;
import com.vallevex.wifione.sdk.UpLoadInfo;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestFactory {

    /**
     * Log tag used by the builders that log their own name on entry.
     */
    private static String TAG = ApiRequestFactory.class.getSimpleName();

    /**
     * Holds the last body built by getAppInitEntity; each call of that method replaces it with a
     * new object.
     */
    private static JSONObject cachedJson = null;

    /**
     * The four coordinates are the north-west and south-east corners of the map area to query,
     * sent as decimal strings. openid falls back to an empty string when no user is logged in.
     */
    public static HttpEntity getWifiHotListEntity(Capi capi, double nwLng, double nwLat, double seLng, double seLat) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        String openId = WifiUtils.getLoginOpenid();
        openId = TextUtils.isEmpty(openId) ? "" : openId;
        params.add(new BasicNameValuePair("phone", ""));
        params.add(new BasicNameValuePair("openid", openId));
        params.add(new BasicNameValuePair("nwLng", String.valueOf(nwLng)));
        params.add(new BasicNameValuePair("nwLat", String.valueOf(nwLat)));
        params.add(new BasicNameValuePair("seLng", String.valueOf(seLng)));
        params.add(new BasicNameValuePair("seLat", String.valueOf(seLat)));
        // The request name and the JSON text both go to ec, and the returned bytes become the
        // entity body unchanged.
        byte[] bs = capi.ec(WifiUtils.getAppContext(),
                "get.WifiHotList",
                buildParams(params, "getQueryWiFiHotEntity"));
        return new ByteArrayEntity(bs);
    }

    /**
     * Every field defaults to an empty string when its source is null or empty, so the server
     * always gets the same set of keys. A JSONException is caught and the method then returns
     * null, so callers must check the result.
     */
    public static HttpEntity getUploadInfoEntity(Capi capi, int opType, String account,
            String loginTime, String duration, String flux, String key) {
        JSONObject json = new JSONObject();
        ByteArrayEntity entity = null;
        try {
            // Each getter is called twice, once for the emptiness test and once for the value, so
            // a value that changes between the two calls may slip through.
            json.put("openid", TextUtils.isEmpty(WifiUtils.getLoginOpenid()) ? ""
                    : WifiUtils.getLoginOpenid());
            json.put("uuid", TextUtils.isEmpty(WifiUtils.getLoginUuid()) ? "" : WifiUtils.getLoginUuid());
            json.put("a", TextUtils.isEmpty(account) ? "" : account);
            json.put("dt", TextUtils.isEmpty(duration) ? "" : duration);
            // 0 means login, anything else logout
            if (opType == 0) {
                json.put("op", "login");
            } else {
                json.put("op", "logout");
            }
            json.put("lt", TextUtils.isEmpty(loginTime) ? "" : loginTime);
            json.put("lc", TextUtils.isEmpty(LocationHelper.getLocationString()) ? "" : LocationHelper
                    .getLocationString());
            json.put("mac", TextUtils.isEmpty(WifiUtils.getMacAddress()) ? "" : WifiUtils.getMacAddress());
            json.put("ssid", TextUtils.isEmpty(WifiUtils.getCurrentSsid()) ? "" : WifiUtils.getCurrentSsid());
            json.put("bssid", TextUtils.isEmpty(WifiUtils.getBssid()) ? "" : WifiUtils.getBssid());
            json.put("s", TextUtils.isEmpty(WifiUtils.getWifiRssi()) ? "" : WifiUtils.getWifiRssi());
            json.put("c", "");
            json.put("em", "");
            json.put("key", TextUtils.isEmpty(key) ? "" : key);
            json.put("f", TextUtils.isEmpty(flux) ? "" : flux);
            json.put("la", TextUtils.isEmpty(WifiUtils.getLastAccount()) ? "" : WifiUtils.getLastAccount());
            json.put("llt", TextUtils.isEmpty(WifiUtils.getLastLoginTime()) ? "" : WifiUtils
                    .getLastLoginTime());
            json.put("ldt", TextUtils.isEmpty(WifiUtils.getLastDuration()) ? "" : WifiUtils
                    .getLastDuration());
            json.put("lf", TextUtils.isEmpty(WifiUtils.getLastFlux()) ? "" : WifiUtils.getLastFlux());
            json.put("llc", TextUtils.isEmpty(WifiUtils.getLastLocation()) ? "" : WifiUtils.getLastLocation());
            // Logs the whole body before it is passed to ec, account and MAC included.
            Logger.debug("Kestrel", "getUploadInfoEntity param: " + json.toString());
            byte[] bs = capi.ec(WifiUtils.getAppContext(), "c.info", json.toString());
            entity = new ByteArrayEntity(bs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * The province is derived from the last known address text: everything before the first space,
     * or the whole text when the space is missing or leads it. For example, "AB CD" gives "AB".
     */
    public static HttpEntity getOpenAdEntity(Capi capi, Context context) {
        String provinceString = null;
        String addString = null;
        if (LocationHelper.lastLocation != null) {
            try {
                // Re-encodes with the platform default charset and decodes as UTF-8; the catch
                // only covers the UTF-8 lookup.
                addString = new String(LocationHelper.lastLocation.getAddrStr().getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(addString)) {
                int index = addString.indexOf(" ");
                if (index > 0) {
                    provinceString = addString.substring(0, index);
                } else {
                    provinceString = addString.substring(0, addString.length());
                }
            }
        }
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("cuid", capi.getid(context)));
        // The province key is left out entirely when no location or no address text is known,
        // rather than sent empty.
        if (provinceString != null) {
            params.add(new BasicNameValuePair("province", provinceString));
        }
        // String concatenation turns the distributor value into text whatever its type.
        params.add(new BasicNameValuePair("distributor", "" + UpLoadInfo.distributor));
        byte[] bs = capi.ec(context, "welcome.image", buildParams(params, "getOpenAdEntity"));
        return new ByteArrayEntity(bs);
    }

    /**
     * The context is cast to Activity to read the display size, so passing any other Context
     * throws ClassCastException.
     */
    public static HttpEntity getAdImagesEntity(Capi capi, Context context, String menuKey) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Sent as "longitude,latitude", or as an empty string before any location fix.
        String gps = "";
        if (LocationHelper.lastLocation != null) {
            gps = LocationHelper.lastLocation.getLongitude() + "," + LocationHelper.lastLocation.getLatitude();
        }

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("menuKey", menuKey));
        params.add(new BasicNameValuePair("pId", "1"));
        params.add(new BasicNameValuePair("scrn_w", "" + dm.widthPixels));
        params.add(new BasicNameValuePair("scrn_h", "" + dm.heightPixels));
        params.add(new BasicNameValuePair("gps", gps));
        params.add(new BasicNameValuePair("funcs", "scvwgt"));
        params.add(new BasicNameValuePair("openid", TextUtils.isEmpty(WifiUtils.getLoginOpenid()) ? ""
                : WifiUtils.getLoginOpenid()));
        params.add(new BasicNameValuePair("userPhone", ""));
        byte[] bs = capi.ec(context, "getAd", buildParams(params, "getAdImagesEntity"));
        return new ByteArrayEntity(bs);
    }

    /**
     * The exchange, score and kpoint history builders share one shape: only the caller-supplied
     * openId is sent, and the application context is passed to ec.
     */
    public static HttpEntity getExchangeHistoryEntity(Capi capi, Context context, String openId) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("openid", openId));
        byte[] bs = capi.ec(context.getApplicationContext(),
                "get.Exchangeplatformdetail",
                buildParams(params, "getExchangeHistoryEntity"));
        return new ByteArrayEntity(bs);
    }

    public static HttpEntity getScoreHistoryEntity(Capi capi, Context context, String openId) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("openid", openId));
        byte[] bs = capi.ec(context.getApplicationContext(), "point.Detail", buildParams(params, "getScoreHistoryEntity"));
        return new ByteArrayEntity(bs);
    }

    public static HttpEntity getKPointHistoryEntity(Capi capi, Context context, String openId) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("openid", openId));
        byte[] bs = capi.ec(context.getApplicationContext(), "kpoint.Detail", buildParams(params, "getKPointHistoryEntity"));
        return new ByteArrayEntity(bs);
    }

    /**
     * bssid, province and ssid are sent as the getters return them, with no empty-string fallback.
     * buildParams turns a null among them into the text "null".
     */
    public static HttpEntity getCardForSCDServiceEntity(Capi capi) {
        Logger.debug(TAG, "getCardForSCDServiceEntity");
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        String openId = WifiUtils.getLoginOpenid();
        openId = TextUtils.isEmpty(openId) ? "" : openId;
        params.add(new BasicNameValuePair("openid", openId));
        params.add(new BasicNameValuePair("phone", ""));
        params.add(new BasicNameValuePair("bssid", WifiUtils.getBssid()));
        params.add(new BasicNameValuePair("manufac", Build.MANUFACTURER));
        params.add(new BasicNameValuePair("devicetype", Build.MODEL));
        params.add(new BasicNameValuePair("province", LocationHelper.getProvince()));
        params.add(new BasicNameValuePair("ssid", WifiUtils.getCurrentSsid()));
        // Request timestamp in the device's default time zone, formatted like "yyyy-MM-dd
        // HH:mm:ss". A new formatter is made per call, so no SimpleDateFormat instance is shared
        // between threads.
        Date date = new Date();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String reqts = dateformat.format(date);
        params.add(new BasicNameValuePair("reqts", reqts));
        params.add(new BasicNameValuePair("partner", "AD"));
        byte[] bs = capi.ec(WifiUtils.getAppContext(),
                "cardForPW.Service",
                buildParams(params, "getCardForSCDServiceEntity"));
        return new ByteArrayEntity(bs);
    }

    /**
     * Reports a card login. When a card switch happened, the previous card's details come from
     * cardSwitchRecord.
     */
    public static HttpEntity getPWLoginCallerFromSDKEntity(Capi capi, String cardNo, String startTime,
            CardSwitchRecord cardSwitchRecord) {
        Logger.debug(TAG, "getPWLoginCallerFromSDKEntity");
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        String openId = WifiUtils.getLoginOpenid();
        openId = TextUtils.isEmpty(openId) ? "" : openId;
        params.add(new BasicNameValuePair("openid", openId));
        params.add(new BasicNameValuePair("cardno", cardNo));
        params.add(new BasicNameValuePair("starttime", startTime));
        params.add(new BasicNameValuePair("phone", ""));
        params.add(new BasicNameValuePair("province", LocationHelper.getProvince()));
        params.add(new BasicNameValuePair("ssid", WifiUtils.getCurrentSsid()));
        if (cardSwitchRecord != null) {
            params.add(new BasicNameValuePair("oldcardno", cardSwitchRecord.getOldCardNo()));
            params.add(new BasicNameValuePair("oldopenid", cardSwitchRecord.getOldOpenId()));
            params.add(new BasicNameValuePair("oldstarttime", cardSwitchRecord.getOldStartTime()));
            params.add(new BasicNameValuePair("stoptime", cardSwitchRecord.getStopTime()));
            params.add(new BasicNameValuePair("oldprovince", cardSwitchRecord.getOldProvince()));
            params.add(new BasicNameValuePair("oldssid", cardSwitchRecord.getOldSsid()));
        } else {
            // Without a switch record the six old-card keys are still sent as empty strings, so
            // the body always has the same keys.
            params.add(new BasicNameValuePair("oldcardno", ""));
            params.add(new BasicNameValuePair("oldopenid", ""));
            params.add(new BasicNameValuePair("oldstarttime", ""));
            params.add(new BasicNameValuePair("stoptime", ""));
            params.add(new BasicNameValuePair("oldprovince", ""));
            params.add(new BasicNameValuePair("oldssid", ""));
        }
        byte[] bs = capi.ec(WifiUtils.getAppContext(),
                "PW.LoginCallerFromSDK", buildParams(params, "getPWLoginCallerFromSDKEntity"));
        return new ByteArrayEntity(bs);
    }

    /**
     * Only openid falls back to empty; a null cardNo, province or ssid becomes the text "null"
     * through buildParams.
     */
    public static HttpEntity getPWLogoutEntity(Capi capi, String cardNo) {
        Logger.debug(TAG, "getPWLogoutEntity");
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        String openId = WifiUtils.getLoginOpenid();
        openId = TextUtils.isEmpty(openId) ? "" : openId;
        params.add(new BasicNameValuePair("openid", openId));
        params.add(new BasicNameValuePair("cardno", cardNo));
        params.add(new BasicNameValuePair("province", LocationHelper.getProvince()));
        params.add(new BasicNameValuePair("ssid", WifiUtils.getCurrentSsid()));
        byte[] bs = capi.ec(WifiUtils.getAppContext(),
                "PW.Logout",
                buildParams(params, "getPWLogoutEntity"));
        return new ByteArrayEntity(bs);
    }

    /**
     * Same parameter set as the card-service request minus the device and time fields, sent under
     * a different request name.
     */
    public static HttpEntity getBalanceBeansEntity(Capi capi) {
        Logger.debug(TAG, "getBalanceBeansEntity");
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        String openId = WifiUtils.getLoginOpenid();
        openId = TextUtils.isEmpty(openId) ? "" : openId;
        params.add(new BasicNameValuePair("openid", openId));
        params.add(new BasicNameValuePair("phone", ""));
        params.add(new BasicNameValuePair("province", LocationHelper.getProvince()));
        params.add(new BasicNameValuePair("ssid", WifiUtils.getCurrentSsid()));
        byte[] bs = capi.ec(WifiUtils.getAppContext(),
                "Heart.PWinfo", buildParams(params, "getBalanceBeansEntity"));
        return new ByteArrayEntity(bs);
    }

    /**
     * Unlike the other builders this one takes no Capi and returns plain UTF-8 JSON text. It also
     * records the body in the static cachedJson.
     */
    public static HttpEntity getAppInitEntity(String version, String clientid, String osVersion,
            String manufacturer, String model, String dialaccount) {
        HttpEntity httpEntity = null;
        // Setting the field to null here has no effect of its own, since the next line always
        // assigns a new object.
        if (cachedJson != null) {
            cachedJson = null;
        }
        cachedJson = new JSONObject();
        try {
            cachedJson.put("apid", "YOUR_APP_ID");
            cachedJson.put("version", version);
            cachedJson.put("clientid", clientid);
            cachedJson.put("osversion", osVersion);
            cachedJson.put("manufacturer", manufacturer);
            cachedJson.put("model", model);
            cachedJson.put("dialaccount", dialaccount);
            // citycode and province are sent together: both from the last location when there is
            // one, otherwise both empty.
            if (LocationHelper.lastLocation != null) {
                cachedJson.put("citycode", LocationHelper.lastLocation.getCityCode());
                cachedJson.put("province", LocationHelper.getProvince());
            } else {
                cachedJson.put("citycode", "");
                cachedJson.put("province", "");
            }
            // This body is plain JSON text and does not go through capi. An
            // unsupported charset leaves the return value null.
            httpEntity = new StringEntity(cachedJson.toString(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
        }
        return httpEntity;
    }

    /**
     * The passed ids object is changed in place: openid, coordinates and phone are added to it. A
     * null ids is replaced by a default holding mi 0, ni 0 and an empty pushs array.
     */
    public static HttpEntity getPushMessageEntity(Capi capi, Context context, JSONObject ids) {
        ByteArrayEntity entity = null;
        try {
            if (ids == null) {
                ids = new JSONObject();
                ids.put("mi", 0);
                ids.put("ni", 0);
                ids.put("pushs", new JSONArray());
            }
            // No empty fallback here; JSONObject.put with a null value removes the key instead of
            // storing it.
            ids.put("openid", WifiUtils.getLoginOpenid());
            if (LocationHelper.lastLocation != null) {
                ids.put("longitude", LocationHelper.lastLocation.getLongitude() + "");
                ids.put("latitude", LocationHelper.lastLocation.getLatitude() + "");
            } else {
                ids.put("longitude", "");
                ids.put("latitude", "");
            }
            ids.put("phone", "");
            // This builder calls nc on the capi rather than ec; a JSONException leaves the result
            // null.
            byte[] bs = capi.nc(context.getApplicationContext(), "message.push", ids.toString());
            entity = new ByteArrayEntity(bs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Builds the JSON text by hand. Text fields go through toJsonString, so they are quoted and
     * escaped, and a null becomes "null" in quotes. The %d slots take the numeric profile fields
     * as bare numbers, and String.format throws if any of them is not an integer type.
     */
    public static HttpEntity getRegisterUserEntity(Capi capi, UserProfile userProfile) {
        byte[] bs = capi.ec(WifiUtils.getAppContext(),
                "user.reg",
                String.format("{\"openid\":%s,\"nn\":%s"
                        + ",\"cy\":%s,\"pe\":%s,\"cty\":%s,\"gr\":%d"
                        + ",\"vip\":%d,\"iyv\":%d,\"iyyv\":%d,\"ll\":%d,\"yyl\":%d,\"fl\":%s,\"se\":%d}",
                        toJsonString(userProfile.openId),
                        toJsonString(userProfile.nickname),
                        toJsonString(userProfile.country),
                        toJsonString(userProfile.province),
                        toJsonString(userProfile.city),
                        userProfile.loginType,
                        userProfile.vipLevel,
                        userProfile.isYellowVip,
                        userProfile.isYellowYearVip,
                        userProfile.level,
                        userProfile.yellowVipLevel,
                        toJsonString(userProfile.headImgUrl),
                        userProfile.gender));
        return new ByteArrayEntity(bs);
    }

    /**
     * The caller supplies the finished JSON text; it is passed to ec as is.
     */
    public static HttpEntity getActionReportEntity(Capi capi, Context context, String json) {
        byte[] bs = capi.ec(context.getApplicationContext(), "action.report", json);
        return new ByteArrayEntity(bs);
    }

    /**
     * The caller location from HttpFileUtil only serves as the log label inside buildParams. A
     * null openid or uuid is sent as the text "null".
     */
    public static HttpEntity getSignInEntity(Capi capi, Context context) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("openid", WifiUtils.getLoginOpenid()));
        params.add(new BasicNameValuePair("uuid", WifiUtils.getLoginUuid()));
        byte[] bs = capi.ec(context, "user.signin",
                buildParams(params, HttpFileUtil.getCallerLocation()));
        return new ByteArrayEntity(bs);
    }

    /**
     * Builds a flat JSON object in list order, with every value as a string, and keeps duplicate
     * names as they come. For example, [("openid","a1"), ("phone","")] gives
     * {"openid":"a1","phone":""}, and an empty list gives {}. The caller label only prefixes the
     * debug log line.
     */
    public static String buildParams(List<BasicNameValuePair> params, String caller) {
        String str = "{";
        for (int i = 0; i < params.size(); i++) {
            BasicNameValuePair param = params.get(i);
            str += toJsonString(param.getName()) + ":" + toJsonString(param.getValue());
            // A comma is written between pairs but not after the last one, so the text stays valid
            // JSON.
            if (i != params.size() - 1) {
                str += ",";
            }
        }
        str += "}";
        Logger.debug("qrt", caller + "--params: " + str);
        return str;
    }

    // quoted and escaped JSON string; null becomes the text "null"
    private static String toJsonString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }
}
