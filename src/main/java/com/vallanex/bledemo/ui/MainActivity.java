/*
 * Launcher activity that waits SPLASH_DURATION and then fills the content frame. It places a
 * MainFragment for the default lock, or a ScanFragment when no lock is stored. onCreate stops a
 * second live instance through a process-wide flag, shows the agreement dialog until it has been
 * confirmed, requests permissions on Android M and later, checks for BLE and starts the host
 * service. It then posts the delayed message that mHandler turns into showMainView. Back presses
 * go to the fragment in the frame before the back stack is popped or the task is sent to the
 * background.
 */
package com.vallanex.bledemo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.vallanex.bledemo.BleDemoApplication;
import com.vallanex.bledemo.R;
import com.vallanex.bledemo.ble.profile.HostAppService;
import com.vallanex.bledemo.ble.scanner.ScanFragment;
import com.vallanex.bledemo.database.DatabaseHelper;
import com.vallanex.bledemo.database.LockBean;
import com.vallanex.bledemo.util.APPUtils;
import com.vallanex.bledemo.util.LogUtils;
import com.vallanex.bledemo.util.PermissionsUtils;
import com.vallanex.bledemo.util.ViewUtils;
import com.vallanex.bledemo.view.AgreementDialog;
import com.umeng.analytics.MobclickAgent;

/********************************************************************************************
 * MainActivity  只是判断是否初次使用应用，并采用了隔闪桢的方式
 * 实质不是主界面跳转那层界面 (Main界面是属于MainFragment and ScanFragment)
 * 
 * 主要是创建MainFragment、ScanFragment
 * 
 ********************************************************************************************/
public class MainActivity extends AppCompatActivity {
	
	private final String TAG = "MainActivity";

	private final int SPLASH_DURATION = 1500;// 延时出现界面的时间:毫秒
	/**
	 * Message code that mHandler maps to showMainView(false); it is sent once, with a delay, from
	 * onCreate.
	 */
	private final int SHOW_MAIN_VIEW_DIRECTLY = 1002;// 显示主界面的消息
	
	//FragmentManager
	FragmentManager fragmentManager = null;
	/**
	 * Holds a transaction only while showMainView builds it and is reset to null afterwards.
	 */
	FragmentTransaction fragmentTransaction = null;
	
    /** InputMethod管理工具 */
    InputMethodManager manager = null;//默认为空

	/** True for a launch that found another instance alive: it closes and leaves START to that one. */
	private boolean secondInstance = false;

	/**
	 * Created during construction on the main thread, so it uses the main looper and showMainView
	 * runs on the UI thread.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_MAIN_VIEW_DIRECTLY:
				// Clears any duplicate of this message so the fragment is attached only once.
				removeMessages(SHOW_MAIN_VIEW_DIRECTLY);
				showMainView(false);
				// Drops the window background once the fragment is in place, so it is no longer
				// drawn behind the content.
				getWindow().setBackgroundDrawable(null);
				break;

			default:
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception in setup is caught and logged, which leaves the activity open with
		// whatever was set up before the failure.
		try {
			// Process-wide flag: a second launch while an instance is alive closes before any
			// setup, so the live one stays in front. The instance that set it clears it in onDestroy.
			if (BleDemoApplication.START) {
				secondInstance = true;
				finish();
				return;
			}
			BleDemoApplication.START = true;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}

			setContentView(R.layout.content_frame);

			// The dialog is shown before the BLE check, so it is created even on a device where
			// the activity then finishes.
			showAgreementDialog();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				PermissionsUtils.getInstance().requestPermissions(this, PermissionsUtils.REQUESTCODE_PHONE);
			}

			// Without BLE the activity finishes before the fragment message is posted or the
			// service is started, so no fragment is ever attached.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				LogUtils.d(TAG, "This device does not support Bluetooth Low Energy");
				APPUtils.showToast(this, R.string.ble_not_support, 1000);
				finish();
				return;
			}
			fragmentManager = getSupportFragmentManager();
			// fragmentManager must be assigned before this message fires, because showMainView
			// uses it without a check.
			mHandler.sendEmptyMessageDelayed(SHOW_MAIN_VIEW_DIRECTLY, SPLASH_DURATION);
			Intent intent = new Intent(this, HostAppService.class);
			intent.setAction("com.vallanex.bledemo.action.app_launch");
			LogUtils.d(TAG, "Here z 要开启服务了...");
			// On Android O and later a service started with startForegroundService must call
			// startForeground soon after it starts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//如果版本大于或等于8.0
				LogUtils.i(TAG, "Here z MainActivity->HostAPPService判断手机系统大于8.0---1");
				this.startForegroundService(intent);
				LogUtils.i(TAG, "Here z MainActivity->HostAPPService判断手机系统大于8.0---2");
			} else {
				LogUtils.i(TAG, "Here z MainActivity->HostAPPService判断手机系统小于8.0---1");
				startService(intent);
				LogUtils.i(TAG, "Here z MainActivity->HostAPPService判断手机系统小于8.0---2");
			}
			LogUtils.d(TAG, "Here z 结束开启服务过程...");

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Stores the default display's scale, density and pixel size in static fields of
			// ViewUtils.
			ViewUtils.setScaleAndDensity(dm.scaledDensity, dm.density);//设置缩放倍率，密度
			ViewUtils.setWidthAndHeight(dm.widthPixels, dm.heightPixels);//设置屏幕物理尺寸
			manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		} catch (Exception e) {
			LogUtils.e(TAG, "OnCreate() Exception!!");
			LogUtils.e(TAG, e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/*******************************************************************
	 * 方法说明:此处需要注意一下!!! 按钮回退时的流程：先处理上一个Fragment的回退最后处理MainFragment的回退。
	 *******************************************************************/
	@Override
	public void onBackPressed() {
		// fragmentManager stays null when onCreate returned early or threw before assigning it, so
		// default back handling runs.
		if (fragmentManager == null) {
			LogUtils.e(TAG, "Error: fragmentManager is null!");
			super.onBackPressed();
			return;
		}

		Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
		// MainFragment gets the key first; if onBackKey returns false the task goes to the
		// background, and in either case the back stack is left unchanged.
		if (fragment instanceof MainFragment) {
			if(!((MainFragment) fragment).onBackKey()){
				moveTaskToBack(true);
			}
			return;
		} else if(fragment instanceof PasswordFragment){
			((PasswordFragment) fragment).doBack();
		} else if(fragment instanceof ScanFragment){
			((ScanFragment) fragment).scanLeDevice(false);
			// After the scan stops, leaving is allowed only if a lock is stored for the saved
			// watch address; otherwise the press is ignored and the scan screen stays.
			LockBean lockBean = DatabaseHelper.getInstance(this).queryLockBean(APPUtils.getWatchAddress(this));
			if(lockBean == null){// 没有锁了，就不走了；
				return;
			}
		} else if(fragment instanceof PasswordFragment) {
			((PasswordFragment) fragment).doBack();
		}

		// showMainView adds exactly one entry, so popping at a count of 1 would empty the frame;
		// in that case the task moves to the background instead.
		if (fragmentManager.getBackStackEntryCount() <= 1) {
			moveTaskToBack(true);
			LogUtils.d(TAG, "Back button pressed leave app ...");
		} else {
			fragmentManager.popBackStack();
		}
	}
	
	@Override
	protected void onDestroy() {
		// A splash message still pending would attach the main view to this destroyed activity.
		mHandler.removeMessages(SHOW_MAIN_VIEW_DIRECTLY);
		if (!secondInstance) {
			BleDemoApplication.START = false;
		}
		super.onDestroy();
	}

	/***********************************************************************
	 * MainActivity 创建MainFragment
	 ***********************************************************************/
	private void showMainView(boolean toRecord) {
		LogUtils.d(TAG, "attach main view...");
		fragmentTransaction = fragmentManager.beginTransaction();
		
		// Reads the database's default lock; MainFragment gets its address, its name and
		// needMMCheck=true as arguments.
		LockBean lock = BleDemoApplication.getDB().getDefaultLockBean();
		if (lock != null) {
			Bundle bundle = new Bundle();
			MainFragment main = new MainFragment();
			bundle.putString("extra.EXTRA_LOCK_ADDRESS", lock.getAddress());
			bundle.putString("extra.lock_name", lock.getName());
			bundle.putBoolean("needMMCheck", true);
			main.setArguments(bundle);
			// Both branches replace the frame and add the transaction to the back stack under the
			// fragment's simple class name, which gives the single entry that onBackPressed
			// counts.
			fragmentTransaction.replace(R.id.content_frame, main, MainFragment.class.getSimpleName());
			fragmentTransaction.addToBackStack(MainFragment.class.getSimpleName());

			// commitAllowingStateLoss lets the delayed message commit even after
			// onSaveInstanceState, but the transaction is lost if the state is later restored.
			fragmentTransaction.commitAllowingStateLoss();
		} else {
			Log.e(TAG, "showMainView");
			ScanFragment main = new ScanFragment();
			fragmentTransaction.replace(R.id.content_frame, main, ScanFragment.class.getSimpleName());
			fragmentTransaction.addToBackStack(ScanFragment.class.getSimpleName());
			fragmentTransaction.commitAllowingStateLoss();
		}
		fragmentTransaction = null;
	}
	
	/**
	 * For the setting id this only logs; no navigation happens here.
	 */
	public void onBtnClick(int buttoId) {
		if (buttoId == R.id.setting) {
			LogUtils.d(TAG, "Go to SettingFragment.");
		}
	}
	
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // manager is null if onCreate returned before assigning it, and in that case touches
            // leave the keyboard alone.
            if (manager != null) {
                if(null != this.getCurrentFocus() && null != this.getCurrentFocus().getWindowToken())
                {
                    manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Each resume here is paired with the pause call below, so the analytics agent sees
		// matching start and end events.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void showAgreementDialog(){
		// Only reads the isConfirm flag from the agreement preferences; the dialog shows on every
		// launch until that flag is true.
		SharedPreferences preferences = getSharedPreferences("agreement", MODE_PRIVATE);
		boolean isConfirm = preferences.getBoolean("isConfirm", false);
		if(isConfirm){
			return;
		}
		AgreementDialog agreementDialog = new AgreementDialog(this);
		agreementDialog.show();
	}
}
