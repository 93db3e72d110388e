/*
 * Base fragment that logs its lifecycle callbacks under a per-instance tag and calls System.gc()
 * in every overridden callback except onStop. It also offers helpers to show or hide the soft
 * keyboard. Subclasses call setLogTag to replace the default tag. The tag is read each time a
 * callback logs, so a change applies from the next callback on.
 */
package com.vallanex.bledemo.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.vallanex.bledemo.util.LogUtils;

/**
 * 类描述： BaseFragment,将所有的Fragment都统一起来, 添加公共性的方法
 */
public class BaseFragment extends Fragment {

    /** 日志标签 */
    protected String TAG = "BaseFragment";
    
    /**
     * onResume and onStop log before calling super, while the other callbacks call super first and
     * log afterwards.
     */
    @Override
    public void onResume() {
    	LogUtils.i(TAG, "onResume ");
    	System.gc();
        super.onResume();
    }

    @Override
    public void onStop() {
    	LogUtils.i(TAG, "onStop ");
        super.onStop();
    }

    /**
     * Replaces the tag used by all later lifecycle logs and by hideInputMethod; the value is
     * stored as given, with no null check.
     */
    public void setLogTag(String tag) {
        this.TAG = tag;
    }

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	LogUtils.i(TAG, "onAttach");
    	System.gc();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	LogUtils.i(TAG, "onCreate");
    	System.gc();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	LogUtils.i(TAG, "onPause");
    	System.gc();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	LogUtils.i(TAG, "onDestroy");
    	System.gc();
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	LogUtils.i(TAG, "onDetach");
    	System.gc();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    	LogUtils.i(TAG, "onPause");
    	System.gc();
    }

    // 显示键盘
    protected void showInputMethod() {
        // getActivity() is dereferenced without a check, so call this only while the fragment is
        // attached to an activity.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput flips the keyboard state, so calling this while the keyboard is
            // already shown hides it; HIDE_NOT_ALWAYS is passed as the hide flag.
            imm.toggleSoftInput(0,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // 隐藏键盘
    protected void hideInputMethod() {
        // Hiding happens only when an input method is active and some view in the activity has
        // focus, because hideSoftInputFromWindow needs that view's window token.
        if (((InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE)).isActive()) {
            LogUtils.i(TAG, "hideInputMethod.......");
            View npview = getActivity().getCurrentFocus();
            if (npview == null) {
                return;
            }
            ((InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    npview.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
