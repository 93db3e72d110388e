/*
 * Lazily created singleton that checks phone-state and both location permissions and asks for all
 * of them together when any one is missing. Both requestPermissions overloads scan the same array,
 * set the shared isNeed flag, reset it after requesting, and return true only when a request was
 * sent. The Activity overload goes through ActivityCompat. The fragment overload calls the
 * fragment's own requestPermissions so that the result callback reaches that fragment.
 */
package com.vallanex.bledemo.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.vallanex.bledemo.ble.scanner.ScanFragment;

/**
 * 权限相关工具类
 *
 */
public class PermissionsUtils {
    public static final int REQUESTCODE_PHONE = 0x11;   //电话权限请求码
    private static PermissionsUtils instance;
    /**
     * Requested as one batch: if even one entry is not granted, all three are passed to the
     * request.
     */
    private String[] arr = {Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Set during a scan and cleared right after a request is sent, so it is false again when the
     * next call begins.
     */
    private boolean isNeed = false;

    private PermissionsUtils() {

    }

    public static PermissionsUtils getInstance() {
        if (instance == null) {
            // The second null test inside the lock stops two threads that both passed the first
            // test from each creating an instance.
            synchronized (PermissionsUtils.class) {
                if (instance == null) {
                    instance = new PermissionsUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 申请权限
     *
     * @param requestCode 请求码
     * @return true :需要申请权限
     *         false:无需申请
     */
    public boolean requestPermissions(Activity context, int requestCode) {

        //遍历权限数组
        for (String str : arr) {
            //判断权限是否需要申请
            if (ActivityCompat.checkSelfPermission(context, str) != PackageManager.PERMISSION_GRANTED) {
                isNeed = true;
            }
        }

        if (isNeed) {
            //申请权限
            ActivityCompat.requestPermissions(context, arr, requestCode);
            // Reset here because the field outlives the call; the branch that sends no request
            // never set it.
            isNeed = false;
            return true;
        } else {
            Log.i("res", "2");
            return false;
        }
    }

    //该方法为在fragment中申请权限,必须使用该方法,不然不会回调到onRequestPermissionsResult方法.
    public boolean requestPermissions(ScanFragment context, int requestCode) {

        //遍历权限数组
        for (String str : arr) {
            //判断权限是否需要申请
            if (ActivityCompat.checkSelfPermission(context.getActivity(), str) != PackageManager.PERMISSION_GRANTED) {
                isNeed = true;
            }
        }

        if (isNeed) {
            //申请权限
            context.requestPermissions(arr, requestCode);
            isNeed = false;
            return true;
        } else {
            Log.i("res", "2");
            return false;
        }
    }
}
