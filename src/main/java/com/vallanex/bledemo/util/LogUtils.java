/*
 * Logging facade that sends each message to Android's Log at the matching level and, when saving
 * is on, first hands it to FileUtils.write. init stores the shared static flag and passes it on to
 * FileUtils.init, so file output only starts once init has run; before that, calls reach Logcat
 * only. The exception overloads print the stack trace instead of calling Log.
 */
package com.vallanex.bledemo.util;

import android.util.Log;

public class LogUtils {

    /**
     * Shared switch read by every logging method; false until init changes it.
     */
    private static boolean IS_SAVE_LOG = false;   // 是否保存代码日志

    public static void init(String appName, boolean logEnable) {
        IS_SAVE_LOG = logEnable;
        FileUtils.init(appName, IS_SAVE_LOG);
        // Logged after FileUtils.init, so when saving is enabled this line can itself reach the
        // file.
        LogUtils.d("LogUtils", "init, appName: " + appName + ", enable: " + IS_SAVE_LOG);
    }

    public static boolean isSaveLogEnabled() {
        return IS_SAVE_LOG;
    }

    public static void v(String TAG, String msg) {
        if (IS_SAVE_LOG) {
            FileUtils.write(FileUtils.WRITE_LEVEL.VERBOSE, TAG, msg);
        }
        Log.v(TAG, msg);
    }

    public static void d(String TAG, String msg) {
        if (IS_SAVE_LOG) {
            FileUtils.write(FileUtils.WRITE_LEVEL.DEBUG, TAG, msg);
        }
        Log.d(TAG, msg);
    }

    public static void i(String TAG, String msg) {
        if (IS_SAVE_LOG) {
            FileUtils.write(FileUtils.WRITE_LEVEL.INFO, TAG, msg);
        }
        Log.i(TAG, msg);
    }

    public static void w(String TAG, String msg) {
        if (IS_SAVE_LOG) {
            FileUtils.write(FileUtils.WRITE_LEVEL.WARN, TAG, msg);
        }
        Log.w(TAG, msg);
    }

    public static void e(String TAG, String msg) {
        if (IS_SAVE_LOG) {
            FileUtils.write(FileUtils.WRITE_LEVEL.ERROR, TAG, msg);
        }
        Log.e(TAG, msg);
    }

    public static void e(String TAG, Exception e) {
        if (IS_SAVE_LOG) {
            FileUtils.write(FileUtils.WRITE_LEVEL.ERROR, TAG, e);
        }
        e.printStackTrace();
    }

    public static void e(String TAG, Throwable e) {
        if (IS_SAVE_LOG) {
            FileUtils.write(FileUtils.WRITE_LEVEL.ERROR, TAG, e);
        }
        e.printStackTrace();
    }
}
