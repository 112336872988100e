package com.vallevex.wifione.utils;

import android.content.Context;

import org.json.JSONObject;

public final class SettingsStore {
    public static boolean saveUpdateDescription(Context context, String version) {
        // Mode 0 is private. commit writes synchronously and reports whether the write succeeded.
        return context.getSharedPreferences("USER_SETTINGS", 0).edit()
                .putString("UPDATE_VERSION_DES", version).commit();
    }

    public static String loadUpdateDescription(Context context) {
        return context.getSharedPreferences("USER_SETTINGS", 0).getString("UPDATE_VERSION_DES", null);
    }

    /**
     * Stored text that is not valid JSON gives null, the same as no stored message.
     */
    public static JSONObject loadPushMessage(Context context) {
        String s = context.getSharedPreferences("WLAN_LOGIN_INFOS", 0).getString("push_message", null);
        JSONObject json = null;
        if (s != null) {
            try {
                 json = new JSONObject(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
