/*
 * Refreshes the splash ad on a worker thread when WifiUtils reports it has not been handled today.
 * A response with result 190 updates the stored ad and downloads its image into the private file
 * openad, while result 191 deletes that file and the stored ad. Any non-null response marks the ad
 * handled for today. A null response, or an exception thrown earlier, leaves it unmarked, so a
 * later call tries again.
 */
package com.vallevex.wifione.sdk;

import com.vallevex.wifione.utils.HttpFileUtil;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.WifiUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * 获取广告的线程
 * 
 */
final class OpenAdThread extends Thread {
    final CoreService service;

    OpenAdThread(CoreService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        boolean reqOpenAd = WifiUtils.isOpenAdNotShownToday();
        try {
            if (reqOpenAd) {

                JSONObject openAdJson = JsonApi.getInstance().getOpenAd(
                        service.getApplication());
                if (openAdJson != null) {
                    Logger.debug("Halden", "OpenAD: " + openAdJson.toString());
                    if (openAdJson.optInt("result") == 190) {
                        // 广告重定向类型
                        String redirectType = openAdJson.optString("redirectType");
                        // 广告开放日期
                        long date = openAdJson.optLong("date");
                        // 结束时间
                        long expireTime = openAdJson.optLong("expire");
                        // 广告图片地址
                        String imgUrl = openAdJson.optString("imgurl");
                        
                        // 开屏广告ID
                        int openAdId = openAdJson.optInt("id");
                        // 开屏广告ID不一致，更新设置
                        if (openAdId != WifiUtils.getOpenAdId()) {
                            // A different ad id resets the stored click record to zero at the
                            // current time.
                            WifiUtils.saveOpenAdClick(0, System.currentTimeMillis());
                        }
                        
                        // Downloads the image only when the file is missing or the stored date
                        // differs; this check must come before saveOpenAd overwrites that date.
                        // The image comes from the image field, while imgurl is saved separately.
                        if (!service.getFileStreamPath("openad").exists()
                                || WifiUtils.getOpenAdDate() != date) {
                            HttpFileUtil.downloadFile(
                                    openAdJson.optString("image"), service
                                            .getFileStreamPath("openad"));
                        }
                        WifiUtils.saveOpenAd(date, expireTime, imgUrl, openAdId, redirectType);
                        // Keeps the raw response as openad_cachetag in the cache directory.
                        HttpFileUtil.writeFile(new File(service.getApplication()
                                .getCacheDir(), "openad_cachetag"), openAdJson
                                .toString());
                    } else if (openAdJson.optInt("result") == 191) {
                        {
                            File file = service.getFileStreamPath("openad");
                            if (file.exists()) {
                                file.delete();
                            }
                            WifiUtils.clearOpenAd();
                        }
                    }
                    // Also reached for result codes other than 190 and 191, which change nothing
                    // but still count as handled.
                    WifiUtils.markOpenAdShown();
                }
            }
        } catch (Exception e) {
            Logger.error("start", "get open ad failed ", e);
        }
    }
}
