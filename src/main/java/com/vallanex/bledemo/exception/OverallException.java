/*
 * Uncaught-exception handler that logs the throwable's message, starts the app's launch intent
 * again and then kills the current process. One shared instance is made lazily under a class lock
 * and keeps the context from the first call.
 */
package com.vallanex.bledemo.exception;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OverallException implements Thread.UncaughtExceptionHandler {
    private Context mContext = null;

    private OverallException(Context context) {
        mContext = context;
    }

    private static OverallException myCrashHandler;

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static synchronized OverallException getInstance(Context context) {
        if (myCrashHandler == null)
            myCrashHandler = new OverallException(context);
        return myCrashHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("exception", "message = " + ex.getMessage());
        // 获取应用的启动Intent
        Intent i = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // 重新启动应用
        mContext.startActivity(i);
        // 关闭应用
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
