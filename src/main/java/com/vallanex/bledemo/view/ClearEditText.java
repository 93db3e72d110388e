/*
 * An EditText that shows a clear icon at its right end only while it holds text. Releasing a touch
 * over that end empties the field, and every text change, clearing included, goes to the single
 * registered callback.
 */
package com.vallanex.bledemo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 带清除图标的输入框：有文字时末尾显示清除图标，点它清空；每次文字变化都通知回调。
 */
public class ClearEditText extends AppCompatEditText {

    public interface TextChangedCallback {
        void onTextChanged(String text);
    }

    /**
     * Only one callback is held. Registering again replaces it, and null stops notifications.
     */
    private TextChangedCallback mCallback;
    private Drawable mClearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // setCompoundDrawables draws a drawable only inside its bounds, so the icon is given its
        // intrinsic size once here.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        // Any text set during the super constructor arrived while mClearDrawable was still null,
        // so the icon is settled here.
        setClearIconVisible(length() > 0);
    }

    public void registCallback(TextChangedCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // 父类构造时也会调用这里，那时成员还没初始化
        if (mClearDrawable != null) {
            setClearIconVisible(text.length() > 0);
        }
        if (mCallback != null) {
            mCallback.onTextChanged(text.toString());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable, so this only fires while the icon shows.
        // getTotalPaddingRight includes the icon's width, so with a width of 300 and a total right
        // padding of 60, a release past x 240 clears.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()) {
            // setText("") runs onTextChanged, which hides the icon and passes an empty string to
            // the callback.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void setClearIconVisible(boolean visible) {
        // The array order is left, top, right, bottom, so only the right slot changes.
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
    }
}
