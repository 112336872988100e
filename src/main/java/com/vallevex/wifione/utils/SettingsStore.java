/*
 * Saves and reads settings in two private SharedPreferences files. The update description lives in
 * "USER_SETTINGS", and a push message is kept as JSON text in "WLAN_LOGIN_INFOS".
 */
package com.vallevex.wifione.utils;

import android.content.Context;

import org.json.JSONObject;

public final class SettingsStore {
    public static boolean saveUpdateDescription(Context context, String description) {
        // commit writes synchronously and returns whether the write succeeded.
        return context.getSharedPreferences("USER_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("UPDATE_VERSION_DES", description).commit();
    }

    public static String loadUpdateDescription(Context context) {
        return context.getSharedPreferences("USER_SETTINGS", Context.MODE_PRIVATE).getString("UPDATE_VERSION_DES", null);
    }

    public static JSONObject loadPushMessage(Context context) {
        String s = context.getSharedPreferences("WLAN_LOGIN_INFOS", Context.MODE_PRIVATE).getString("push_message", null);
        JSONObject json = null;
        // Returns null when nothing is stored or when the stored text is not valid JSON.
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
