/*
 * Wraps Toast and a private SharedPreferences file for the settings the app keeps between runs.
 */
package com.vallanex.bledemo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * 提示和应用设置：当前（或最近）连接的锁的地址和名称，以及自动停车开关，保存在 SharedPreferences 中。
 */
public class APPUtils {

    private static final String PREFS = "app_settings";

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static String getWatchAddress(Context context) {
        // "" when no lock has been connected yet.
        return prefs(context).getString("watch_address", "");
    }

    public static void setWatchAddress(Context context, String address) {
        // commit writes synchronously, so the value is stored before the call returns.
        prefs(context).edit().putString("watch_address", address).commit();
    }

    public static String getWatchName(Context context) {
        return prefs(context).getString("watch_name", "");
    }

    public static void setWatchName(Context context, String name) {
        prefs(context).edit().putString("watch_name", name).commit();
    }

    public static void reverseAutoParkStatus(Context context) {
        SharedPreferences preferences = prefs(context);
        // A missing flag counts as false, so the first call turns auto park on and each later call
        // flips it.
        preferences.edit().putBoolean("auto_park", !preferences.getBoolean("auto_park", false)).commit();
    }

    private static SharedPreferences prefs(Context context) {
        // All settings share the one file app_settings, opened in private mode for this app alone.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
