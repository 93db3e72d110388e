/*
 * Static holder for screen scale, density and size values, with unit conversions that depend on
 * them. The setters must run before any conversion; until then each factor is 0 and sp2px and
 * dip2px return 0.
 */
package com.vallanex.bledemo.util;

import android.graphics.Paint;

public class ViewUtils {
    private static float mFountScale;
    private static float mDensity;

    private static float mWidthPixels;
    private static float mHeightPixels;

    public static void setScaleAndDensity( float scale, float density) {
        mFountScale = scale;
        mDensity = density;
    }

    public static void setWidthAndHeight( float w, float h) {
        mWidthPixels = w;
        mHeightPixels = h;
    }

    // 获取屏幕宽高
    public static float getWidthPixels() {
        return mWidthPixels;
    }

    public static float getHeightPixels() {
        return mHeightPixels;
    }

    // 字体像素转换, 将sp值转换为px值，保证文字大小不变
    public static int sp2px(float spValue) {
        // Adding 0.5 before the int cast rounds positive values to the nearest integer, e.g. 14 sp
        // at scale 2.75 is 38.5, plus 0.5 is 39.
        return (int) (spValue * mFountScale  + 0.5f);
    }

    public static int px2sp(float pxValue) {
        return (int) (pxValue / mFountScale + 0.5f);
    }

    //根据手机的分辨率从 dip 的单位 转成为 px(像素)
    public static int dip2px(float dipValue) {
        return (int) (dipValue * mDensity + 0.5f);
    }

    //根据手机的分辨率从 px(像素) 的单位 转成为 dp
    public static int px2dip(float pxValue) {
        return (int) (pxValue / mDensity + 0.5f);
    }

    // 获取文字内容高度
    public static float getFontHeight( Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Spans from the top of the tallest glyph to the bottom of descenders, rounded up; top is
        // negative, so subtracting it adds both extents.
        return (float) Math.ceil(fm.descent - fm.top);
    }
}
