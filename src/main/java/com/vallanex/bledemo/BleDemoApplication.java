/*
 * Sets up the process at start: turns on LogUtils file logging under the app name, installs
 * OverallException for uncaught exceptions and hands out the shared DatabaseHelper.
 */
package com.vallanex.bledemo;

import android.app.Application;

import com.vallanex.bledemo.database.DatabaseHelper;
import com.vallanex.bledemo.exception.OverallException;
import com.vallanex.bledemo.util.LogUtils;

/**
 * 应用入口：开启文件日志，安装全局异常处理，并提供数据库。
 */
public class BleDemoApplication extends Application {

    /** MainActivity 是否已经启动 */
    public static boolean START = false;

    private static BleDemoApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        LogUtils.init(getString(R.string.app_name), true);
        Thread.setDefaultUncaughtExceptionHandler(OverallException.getInstance(this));
    }

    public static DatabaseHelper getDB() {
        // Valid only after onCreate has stored sInstance; DatabaseHelper keeps the first instance
        // it builds.
        return DatabaseHelper.getInstance(sInstance);
    }
}
