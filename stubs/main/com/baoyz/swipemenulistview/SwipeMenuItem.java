// Stand-in for the SwipeMenuListView library: one button of a swipe menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One menu button: a background, a width in pixels and an icon.
 */
public class SwipeMenuItem {

    private final Context mContext;
    private Drawable mBackground;
    private int mWidth;
    private int mIconRes;

    /** @param context resolves the icon resource */
    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public Drawable getBackground() {
        return mBackground;
    }

    /** Sets the width in pixels; 0 (the default) wraps the icon. */
    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    /** Sets the icon from a drawable resource id. */
    public void setIcon(int resId) {
        mIconRes = resId;
    }

    /** Returns the icon, or null when none was set. */
    public Drawable getIcon() {
        return mIconRes == 0 ? null : mContext.getDrawable(mIconRes);
    }
}
