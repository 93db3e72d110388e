/*
 * Drives the main screen for one BLE parking lock: it shows battery level, connection and
 * password-check status, plays the up/down animations, and lists the stored locks in a slide-up
 * panel. onCreate starts a background HandlerThread, and onCreateView then builds mQueryHandler on
 * that thread's looper, so the thread must exist first. Each onResume registers EventReceiver and
 * posts START_QUERY_ALL_LCOK. The background handler reads every lock from DatabaseHelper and
 * hands the list to the main-thread mHandler, which picks the lock matching mAddress and refreshes
 * the views, or opens ScanFragment if there is none. Button taps go out through
 * CommunicationManager or HostAppService intents. Incoming broadcasts update mLockState and
 * mMMState and start or stop the animation loops by posting messages to mHandler.
 */
package com.vallanex.bledemo.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.R;
import com.vallanex.bledemo.ble.profile.HostAppService;
import com.vallanex.bledemo.ble.scanner.ScanFragment;
import com.vallanex.bledemo.database.DatabaseHelper;
import com.vallanex.bledemo.database.LockBean;
import com.vallanex.bledemo.util.APPUtils;
import com.vallanex.bledemo.util.LogUtils;

import java.util.ArrayList;

public class MainFragment extends BaseFragment {

    private ImageView batteryImg = null;
    private ImageView batteryBg = null;
    private ImageView parkingImg;
    private ImageView upDownImage = null;
    private ImageView outsideImage = null;
    /**
     * Address of the lock this screen shows; each query result and each list row is matched
     * against it by equals.
     */
    private String mAddress;
    private ImageView connectBtn;
    private TextView connectInfo;
    private ImageView search;
    /**
     * LockBean whose address equals mAddress; it stays null until the first query result arrives
     * and is reset to null when no stored lock matches.
     */
    private LockBean lock;
    private ArrayList<LockBean> mLockList;
    /**
     * Background looper for database reads; started once in onCreate and quit in onDestroy.
     */
    private HandlerThread mThread;
    /**
     * Main-thread handler created in onCreateView; it owns every view change driven by messages,
     * including the looping animation and battery-blink messages.
     */
    private Handler mHandler;
    private Handler mQueryHandler;
    private ScrollView mUpDownArea;
    private Button mDeviceListButton;
    private RelativeLayout mDeviceListArea;
    private LeDeviceListAdapter mLockListAdapter;
    /**
     * True while the device-list panel is hidden; the back key and the white bar both test it
     * before closing the panel.
     */
    private boolean mUpDownAreaShwon;
    private Animation mLitteAnimation = null;
    private Animation mBigAnimation = null;
    private Animation mRotateAnimation = null;
    private Animation mRotateAnimation2 = null;
    private BroadcastReceiver mBroadCastReceiver;
    /**
     * Progress of the password check: CHECKING from checkMM, AFTER_CHECK once a password result is
     * accepted, and UNKNOW_STATE after connection changes or navigation away.
     */
    private MM_STATE mMMState;
    /**
     * Last known lock position, including the transitional UPING and DOWNING values that
     * START_UP_MOVIE and START_DOWN_MOVIE set; doUp and doDown read it to drop repeated taps.
     */
    private LOCK_STATE mLockState;
    /**
     * Up or down request made while not connected; doPendingAction runs it after the password
     * result is accepted, and disconnecting clears it.
     */
    private PEDNGING_ACTION mPendingAction;
    /**
     * Battery percentage used by processBattery's thresholds.
     */
    private int battery;
    /**
     * Message codes for mHandler, plus START_QUERY_ALL_LCOK for mQueryHandler; all values are
     * distinct, so no code can be mistaken for another.
     */
    private final int LOW_BATTERY = 1001;
    private final int LOW_BATTERY2 = 1002;
    private final int START_UP_MOVIE = 1003;
    private final int START_DOWN_MOVIE = 1004;
    private final int STOP_UP_MOVIE = 1005;
    private final int STOP_DOWN_MOVIE = 1006;
    private final int CANCLE_UP_MOVIE = 1007;
    private final int CANCLE_DOWN_MOVIE = 1008;
    private final int STOP_LOW_BATTERY = 1010;
    private final int START_QUERY_ALL_LCOK = 2001;
    private final int QUERY_ALL_LOCK_END = 1009;
    private int mCount = 1;

    public MainFragment() {
        super.setLogTag("MainFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard keeps a second onCreate on the same instance from starting another thread; the
        // thread must be running before onCreateView asks for its looper.
        if (mThread == null) {
            mThread = new HandlerThread("MainFragment");
            mThread.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without arguments onCreateView went straight to search and built no screen to update.
        if (getView() == null) {
            return;
        }
        // The receiver is registered before the query is posted, and the list is re-read on every
        // resume, so changes made on other screens show up here.
        registerBroadcastReceiver();
        mQueryHandler.sendEmptyMessage(START_QUERY_ALL_LCOK);
    }

    /**
     * Resets mPendingAction to NOTHING before calling doUp or doDown, so a stored request runs
     * once even if another password result follows; if nothing is pending it does nothing.
     */
    private void doPendingAction(){
        if(mPendingAction == PEDNGING_ACTION.DOUP){
            mPendingAction = PEDNGING_ACTION.NOTHING;
            LogUtils.d(TAG, "mPendingAction == PEDNGING_ACTION.DOUP");
            doUp();
        }else if (mPendingAction == PEDNGING_ACTION.DODOWN){
            mPendingAction = PEDNGING_ACTION.NOTHING;
            LogUtils.d(TAG,"mPendingAction == PEDNGING_ACTION.DODOWN");
            doDown();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        try {
            LogUtils.d(TAG, "onCreateView");
            Bundle bundle = getArguments();

            // With no arguments the fragment switches to scanning and returns no view; onResume
            // detects this through getView() being null.
            if(bundle == null) {
                goToSearch();
                return null;
            }

            View rootView = inflater.inflate(R.layout.fragment_main, null);
            batteryImg = (ImageView) rootView.findViewById(R.id.battery_icon);
            batteryBg = (ImageView) rootView.findViewById(R.id.battery_bg);
            parkingImg = (ImageView) rootView.findViewById(R.id.parking);
            upDownImage = (ImageView) rootView.findViewById(R.id.upDownCar);
            outsideImage = (ImageView) rootView.findViewById(R.id.upDownOutside);
            search = (ImageView) rootView.findViewById(R.id.search);
            ImageView shareView = (ImageView) rootView
                    .findViewById(R.id.share);
            ImageView upView = (ImageView) rootView
                    .findViewById(R.id.imageView1);
            ImageView downView = (ImageView) rootView
                    .findViewById(R.id.imageView2);
            connectBtn = (ImageView) rootView.findViewById(R.id.connect_btn);
            connectInfo = (TextView) rootView.findViewById(R.id.connect_info);
            mUpDownArea = (ScrollView) rootView.findViewById(R.id.up_down_layout);
            mDeviceListArea = (RelativeLayout) rootView.findViewById(R.id.device_list_layout);
            mDeviceListButton = (Button) rootView.findViewById(R.id.connectable_device);
            Button returnButton = (Button) rootView.findViewById(R.id.btn_return);
            RelativeLayout whiteBar = (RelativeLayout) rootView.findViewById(R.id.white_bar);
            // The screen opens with the up/down area showing and the device-list panel treated as
            // hidden.
            mUpDownAreaShwon = true;
            // Created without a looper, so it binds to the thread running onCreateView, which is
            // the main thread. Most cases first remove the paired START or blink messages, so at
            // most one loop of each kind is queued.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Blink loop: LOW_BATTERY hides the icon and schedules LOW_BATTERY2 one
                        // second later, which shows it and schedules LOW_BATTERY again. The icon
                        // toggles every 1000 ms, a 2 s cycle, until STOP_LOW_BATTERY or
                        // processBattery removes both codes.
                        case LOW_BATTERY2:
                            removeMessages(LOW_BATTERY);
                            removeMessages(LOW_BATTERY2);
                            batteryImg.setVisibility(View.VISIBLE);
                            sendEmptyMessageDelayed(LOW_BATTERY, 1000);
                            break;
                        case LOW_BATTERY:
                            removeMessages(LOW_BATTERY);
                            removeMessages(LOW_BATTERY2);
                            batteryImg.setVisibility(View.INVISIBLE);
                            sendEmptyMessageDelayed(LOW_BATTERY2, 1000);
                            break;
                        // Only dequeues the blink; the icon stays in whichever phase it was last
                        // set to.
                        case STOP_LOW_BATTERY:
                            removeMessages(LOW_BATTERY);
                            removeMessages(LOW_BATTERY2);
                            break;
                        // Cancelling an up move stops the loop and restores the DOWN picture
                        // through STOP_DOWN_MOVIE; cancelling a down move restores the UP picture
                        // the same way.
                        case CANCLE_UP_MOVIE:
                            removeMessages(START_UP_MOVIE);
                            removeMessages(START_DOWN_MOVIE);
                            sendEmptyMessage(STOP_DOWN_MOVIE);
                            break;
                        case CANCLE_DOWN_MOVIE:
                            removeMessages(START_UP_MOVIE);
                            removeMessages(START_DOWN_MOVIE);
                            sendEmptyMessage(STOP_UP_MOVIE);
                            break;
                        case QUERY_ALL_LOCK_END:
                            removeMessages(QUERY_ALL_LOCK_END);
                            // msg.obj is the list returned by getAllLocks; it replaces mLockList,
                            // which the adapter reads. The first lock whose address equals
                            // mAddress is kept.
                            mLockList = (ArrayList<LockBean>) msg.obj;
                            boolean isLockInList = false;
                            for (int i = 0; i < mLockList.size(); i++) {
                                LockBean lockBean = mLockList.get(i);
                                if (lockBean.getAddress().equals(mAddress)) {
                                    lock = lockBean;
                                    isLockInList = true;
                                    break;
                                }
                            }
                            if (isLockInList == false) {
                                lock = null;
                            }
                            // If no stored lock matches the current address, the screen cannot
                            // show anything, so it falls back to scanning.
                            if (lock == null) {
                                goToSearch();
                                return;
                            }
                            // processConnectInfo may start a reconnect; the battery is redrawn
                            // without a toast, then the lock picture and the list rows are
                            // refreshed.
                            processConnectInfo();
                            processBattery(false);
                            processLockState();
                            mLockListAdapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                        // UP picture: car image hidden and the p_ background, the same look
                        // processLockState gives every non-DOWN state.
                        case STOP_UP_MOVIE:
                            removeMessages(START_UP_MOVIE);
                            removeMessages(START_DOWN_MOVIE);
                            upDownImage.setVisibility(View.INVISIBLE);
                            parkingImg.setBackgroundResource(R.drawable.p_);
                            break;
                        case STOP_DOWN_MOVIE:
                            removeMessages(START_UP_MOVIE);
                            removeMessages(START_DOWN_MOVIE);
                            upDownImage.setVisibility(View.VISIBLE);
                            parkingImg.setBackgroundResource(R.drawable.p);
                            break;
                        // Re-posts itself every 1998 ms, just under the 2000 ms rotation, so the
                        // animation restarts without a gap until a STOP or CANCLE message removes
                        // it. Only this case sets DOWNING.
                        case START_DOWN_MOVIE:
                            removeMessages(START_UP_MOVIE);
                            removeMessages(START_DOWN_MOVIE);
                            mLockState = LOCK_STATE.DOWNING;
                            upDownImage.startAnimation(mBigAnimation);
                            outsideImage.startAnimation(mRotateAnimation2);
                            sendEmptyMessageDelayed(START_DOWN_MOVIE, 1998);
                            break;
                        // Mirror of the down loop, using the shrink animation and the clockwise
                        // rotation, and setting UPING.
                        case START_UP_MOVIE:
                            removeMessages(START_UP_MOVIE);
                            removeMessages(START_DOWN_MOVIE);
                            upDownImage.startAnimation(mLitteAnimation);
                            outsideImage.startAnimation(mRotateAnimation);
                            mLockState = LOCK_STATE.UPING;
                            sendEmptyMessageDelayed(START_UP_MOVIE, 1998);
                            break;
                    }
                }
            };
            ListView listView = (ListView) rootView
                    .findViewById(R.id.listView);
            // An empty list makes getCount return 5 blank rows until the first query result
            // arrives.
            mLockListAdapter = new LeDeviceListAdapter();
            mLockList = new ArrayList<>();
            listView.setAdapter(mLockListAdapter);
            listView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @SuppressWarnings("unchecked")
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position,
                                                long id) {
                            // Rows below the list size are locks, the row equal to the size is the
                            // add-device row, and higher rows are blank fillers that do nothing.
                            // With 2 locks: rows 0–1 are locks, row 2 adds a device, rows 3–4 are
                            // ignored.
                            if (position < mLockList.size()) {
                                // Tapping the current lock connects only if not already connected,
                                // then closes the panel in either case.
                                if (mAddress.equals(mLockList.get(position)
                                        .getAddress())) {
                                    if (!CommunicationManager.getInstance()
                                            .isBLEConnectted()) {
                                        lock = mLockList.get(position);
                                        mAddress = lock.getAddress();
                                        mLockListAdapter.notifyDataSetChanged();
                                        conncetToDevice();
                                    }
                                    gotoUpDownArea();
                                    return;
                                }
                                // Switching to another lock is refused while connected; the user
                                // must disconnect first.
                                if (CommunicationManager.getInstance().isBLEConnectted()) {
                                    APPUtils.showToast(getActivity(),
                                            getActivity().getString(R.string.switch_in_connect), Toast.LENGTH_LONG);
                                    return;
                                }
                                // While disconnected, the tapped lock becomes current, the rows
                                // are recoloured, and a connection starts; the panel stays open.
                                lock = mLockList.get(position);

                                mAddress = lock.getAddress();
                                mLockListAdapter.notifyDataSetChanged();
                                conncetToDevice();
                                return;
                            }
                            // The add-device row opens scanning, again only while not connected.
                            if (position == mLockList.size()) {
                                if (CommunicationManager.getInstance()
                                        .isBLEConnectted()) {
                                    APPUtils.showToast(getActivity(),
                                            getActivity().getString(R.string.scan_in_connect), Toast.LENGTH_LONG);
                                    return;
                                }
                                goToSearch();
                            }

                        }
                    });
            // Bound to the background thread's looper, so the database read stays off the main
            // thread.
            mQueryHandler = new Handler(mThread.getLooper()) {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        default:
                            return;
                        case START_QUERY_ALL_LCOK:
                            // Only the query runs here; the main thread takes the list.
                            mHandler.obtainMessage(QUERY_ALL_LOCK_END, DatabaseHelper.getInstance(getActivity())
                                    .getAllLocks()).sendToTarget();
                            return;
                    }
                }
            };

            //mm check
            if(bundle.getBoolean("needMMCheck"))  {
                // Password-check entry: the address comes from the arguments, the battery is
                // assumed to be 100 and the lock DOWN until a status broadcast brings real values.
                mAddress = bundle.getString("extra.EXTRA_LOCK_ADDRESS");
                battery = 100;
                mMMState = MM_STATE.UNKNOW_STATE;
                mLockState = LOCK_STATE.DOWN;
            } else {
                //update UI
                mAddress = APPUtils.getWatchAddress(getActivity());
                // lock_state 1 means DOWN and any other value means UP, the same rule
                // EventReceiver applies. processBattery(true) can already post to mHandler because
                // mHandler was created above.
                if(bundle.getInt("extra.lock_state") == 1) {
                    mLockState = LOCK_STATE.DOWN;
                } else {
                    mLockState = LOCK_STATE.UP;
                }
                mMMState = MM_STATE.AFTER_CHECK;
                battery = bundle.getInt("extra.battery_level");
                processBattery(true);
            }

            connectBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button acts as a toggle: it disconnects when connected or connecting,
                    // and otherwise connects only if the Bluetooth adapter is enabled, showing a
                    // toast if it is not.
                    if (CommunicationManager.getInstance().isBleConnecttedOrConnectting()) {
                        disConncetToDevice();
                    }
                    else {
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						if(!bluetoothAdapter.isEnabled()){
							APPUtils.showToast(getActivity(), "请先打开蓝牙！", Toast.LENGTH_LONG);
						} else {
							conncetToDevice();
						}
                    }
                }
            });

            // Scanning is refused while connected, matching the add-device row.
            search.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(CommunicationManager.getInstance().isBLEConnectted()) {
                        APPUtils.showToast(getActivity(), getActivity().getString(R.string.scan_in_connect), Toast.LENGTH_LONG);
                        return;
                    }
                    goToSearch();
                }
            });

            shareView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("MainFragment", "shareView onClick");
                    try {
                        LogUtils.d(TAG, "btn share is clicked");
                        final OnekeyShare share = new OnekeyShare();
                        share.disableSSOWhenAuthorize();
                        share.setTitle(getActivity().getString(R.string.app_name));
                        share.setDialogMode();
                        share.setTheme(OnekeyShareTheme.CLASSIC);
                        // The share text is built from the lock's real name and customer password;
                        // any exception, including lock still being null, is caught and ends in
                        // the share_fail toast.
                        share.setText(getActivity().getString(R.string.share_prefix)
                                + lock.getRealName()
                                + getActivity().getString(R.string.share_Suffix)
                                + lock.getCustomerPassword());

                        LogUtils.d(TAG, "share text prepared");
                        // The second argument is true only when the current lock's role is OWNER.
                        share.show(getActivity(), lock.getRole() == LockBean.LOCK_ROLE.OWNER.ordinal());
                    } catch (Exception e) {
                        LogUtils.e(TAG, "???????");
                        LogUtils.e(TAG, e);
                        APPUtils.showToast(getActivity(), getActivity().getString(R.string.share_fail), Toast.LENGTH_LONG);
                    }
                }
            });

            mLitteAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scalelitte);
            mBigAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scalebig);
            // Both rotations take 2000 ms around the image centre: clockwise for moving up,
            // counter-clockwise (to -360) for moving down.
            mRotateAnimation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            mRotateAnimation.setDuration(2000);
            mRotateAnimation2 = new RotateAnimation(0.0F, -360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            mRotateAnimation2.setDuration(2000);

            upView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LogUtils.i(TAG, "up pressed");
                    // When not connected, the tap is stored as DOUP and a connection starts; doUp
                    // then runs from doPendingAction once the password result is accepted.
                    if(!CommunicationManager.getInstance().isBLEConnectted()) {
                        mPendingAction = PEDNGING_ACTION.DOUP;
                        conncetToDevice();
                        return;
                    }
                    doUp();
                }
            });
            downView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LogUtils.i(TAG, "down pressed");
                    // Same deferral as the up button, stored as DODOWN.
                    if(!CommunicationManager.getInstance().isBLEConnectted()) {
                        mPendingAction = PEDNGING_ACTION.DODOWN;
                        conncetToDevice();
                        return;
                    }
                   doDown();
                }
            });
            // Both buttons open the device-list panel.
            mDeviceListButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoUpDeviceListArea();
                }
            });
            returnButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoUpDeviceListArea();
                }
            });
            whiteBar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The white bar only closes the panel; it does nothing while the up/down area
                    // is already shown.
                    if (mUpDownAreaShwon == false) {
                        gotoUpDownArea();
                    }
                }
            });

            final Button test1 = (Button) rootView.findViewById(R.id.test1);
            final Button test2 = (Button) rootView.findViewById(R.id.test2);
            // Both buttons are GONE, so their listeners run only if something makes them visible.
            // test1 broadcasts lock result 16, which EventReceiver treats as a completed move.
            test1.setVisibility(View.GONE);
            test2.setVisibility(View.GONE);

            test1.setText("UO DOWN OK");
            test1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent("action.RX_LOCK_RESULT");
                    intent.putExtra("extra.lock_result", 16);
                    getActivity().sendBroadcast(intent);
                }
            });

            test2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent("action.RX_PASSWORD_RESULT");
                    intent.putExtra("extra.psw_action", 2);
                    intent.putExtra("extra.psw_result", 16);
                    intent.putExtra("extra.EXTRA_PSW_CUSTOMER", "123456");
                    getActivity().sendBroadcast(intent);
                }
            });

            rootView.findViewById(R.id.setting).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(new Intent(getActivity(), SettingActivity.class));
                }
            });

            return rootView;
        } catch (Exception e) {
            LogUtils.e(TAG, "onCreateView() Exception!!");
            LogUtils.e(TAG, e);
            goToSearch();
        }
        return null;
    }

    /**
     * Already DOWN gives a toast, and DOWNING is ignored silently. UP, UPING and ERROR send a
     * button event with EXTRA_IS_UP false and the owner flag, then start the down loop, which sets
     * DOWNING. From UPING, START_DOWN_MOVIE removes the queued up loop. lock must not be null.
     */
    protected void doDown(){
        if (mLockState == LOCK_STATE.DOWN) {
            LogUtils.i(TAG, "do nothing, down");
            APPUtils.showToast(getActivity(), getActivity().getString(R
                    .string.state_already), Toast.LENGTH_SHORT);
            return;
        }
        if (mLockState == LOCK_STATE.DOWNING) {
            LogUtils.i(TAG, "do nothing.downing");
            return;
        }
        LogUtils.i(TAG, "send down msg");
        Intent intent = new Intent("action.SEND_BUTTON_EVENT");
        intent.putExtra("action.CHECKING_PASSWORD",
                lock.getRole() == LockBean.LOCK_ROLE.OWNER.ordinal());
        intent.putExtra("extra.EXTRA_IS_UP", false);
        CommunicationManager.getInstance().sendBLEEvent(getActivity(), intent);
        mHandler.sendEmptyMessage(START_DOWN_MOVIE);
    }

    /**
     * Mirror of doDown: UP gives a toast, UPING is ignored, and any other state sends EXTRA_IS_UP
     * true and starts the up loop.
     */
    protected void doUp() {
        if (this.mLockState == LOCK_STATE.UP) {
            APPUtils.showToast(getActivity(), getActivity().getString(R
                    .string.state_already), Toast.LENGTH_SHORT);
            return;
        }
        if (mLockState == LOCK_STATE.UPING) {
            LogUtils.i(TAG, "do nothing uping");
            return;
        }
        LogUtils.i(TAG, "send up msg");
        Intent intent = new Intent("action.SEND_BUTTON_EVENT");
        intent.putExtra("action.CHECKING_PASSWORD",
                lock.getRole() == LockBean.LOCK_ROLE.OWNER.ordinal());
        intent.putExtra("extra.EXTRA_IS_UP", true);
        CommunicationManager.getInstance().sendBLEEvent(getActivity(), intent);
        mHandler.sendEmptyMessage(START_UP_MOVIE);
    }

    /**
     * Connected but not yet checked (UNKNOW_STATE or CHECKING) shows the disconnect icon and
     * leaves the text alone. AFTER_CHECK shows the connect icon and the success text. Connected in
     * CHECK_FAIL changes nothing. While connecting, only the text changes.
     */
    private void processConnectInfo() {
        if (CommunicationManager.getInstance().isBLEConnectted()) {
            if(mMMState == MM_STATE.UNKNOW_STATE |
                    mMMState == MM_STATE.CHECKING) {
                connectBtn.setBackgroundResource(R.drawable.disconnect_icon);
            } else if (mMMState == MM_STATE.AFTER_CHECK) {
                connectBtn.setBackgroundResource(R.drawable.connect);
                connectInfo.setText(this.lock.getName() + getActivity()
                        .getString(R.string.state_connect_sucess));
            }
        } else if (CommunicationManager.getInstance().isBleConnectting()){
            connectInfo.setText(this.lock.getName()
                    + getActivity().getString(R.string.state_connecting));
        } else {
            connectBtn.setBackgroundResource(R.drawable.disconnect_icon);
            connectInfo.setText(lock.getName()
                    + getActivity().getString(R.string.state_no_connection));
            // Disconnected: it reconnects automatically only when
            // CommunicationManager.HOST_DISCONNECT is false, the check has not passed, and the
            // lock's role is OWNER.
            if (!CommunicationManager.getInstance().HOST_DISCONNECT
                    && mMMState != MM_STATE.AFTER_CHECK
                    && lock.getRole() == LockBean.LOCK_ROLE.OWNER.ordinal()) {
                conncetToDevice();
            }
        }
    }

    /**
     * DOWN and UPING show the car with the p background. UP, DOWNING and ERROR hide it, show p_,
     * and set mLockState to UP, so an ERROR state becomes UP here.
     */
    private void processLockState() {
        LogUtils.i(TAG, "processState:??" + mLockState.ordinal());
        if (mLockState == LOCK_STATE.DOWN | mLockState == LOCK_STATE.UPING) {
            upDownImage.setVisibility(View.VISIBLE);
            parkingImg.setBackgroundResource(R.drawable.p);
        } else {
            upDownImage.setVisibility(View.INVISIBLE);
            parkingImg.setBackgroundResource(R.drawable.p_);
            mLockState = LOCK_STATE.UP;
        }
    }

    private void processBattery(boolean showToast) {
        LogUtils.i(TAG, "processBattery:" + battery);

        // Thresholds: 70 and above is green, 40–69 orange, 21–39 yellow, and 20 or below red with
        // a blinking icon. For example, 21 gives yellow and 20 gives red. The three higher bands
        // dequeue any running blink.
        if (battery >= 70) {
            batteryBg.setBackgroundResource(R.drawable.batty_cl_g);
            batteryImg.setBackgroundResource(R.drawable.battery1);
            mHandler.removeMessages(LOW_BATTERY);
            mHandler.removeMessages(LOW_BATTERY2);
        } else if(battery >= 40) {
            batteryBg.setBackgroundResource(R.drawable.batty_cl_o);
            batteryImg.setBackgroundResource(R.drawable.battery1);
            mHandler.removeMessages(LOW_BATTERY);
            mHandler.removeMessages(LOW_BATTERY2);
        } else if (battery > 20) {
            batteryBg.setBackgroundResource(R.drawable.batty_cl_y);
            batteryImg.setBackgroundResource(R.drawable.battery1);
            mHandler.removeMessages(LOW_BATTERY);
            mHandler.removeMessages(LOW_BATTERY2);
        } else {
            batteryBg.setBackgroundResource(R.drawable.batty_cl_r);
            batteryImg.setBackgroundResource(R.drawable.battery2);
            mHandler.sendEmptyMessage(LOW_BATTERY);
            // The low-battery toast needs both the caller's flag and an active BLE connection.
            if (showToast && CommunicationManager.getInstance().isBLEConnectted()) {
                APPUtils.showToast(getActivity(), getActivity().getString(R.string.battery_low), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Returns true when it used the back press to close the device-list panel, and false when the
     * panel was already hidden.
     */
    public boolean onBackKey() {
        if(mUpDownAreaShwon == false){
            gotoUpDownArea();
            return true;
        }
        return false;
    }

    private void gotoUpDeviceListArea(){
        mDeviceListArea.setVisibility(View.VISIBLE);
        mDeviceListArea.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.down_up));
        mUpDownAreaShwon = false;
    }

    /**
     * The up_down animation is started before the panel is set to GONE.
     */
    private void gotoUpDownArea(){
        mUpDownArea.setClickable(false);
        mDeviceListArea.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.up_down));
        mDeviceListArea.setVisibility(View.GONE);
        mUpDownAreaShwon = true;
    }

    /**
     * Disconnects and resets the password state, then replaces this fragment with ScanFragment on
     * the back stack. commitAllowingStateLoss lets this run from onCreateView or a receiver even
     * after state is saved. The receiver is dropped so this hidden fragment stops reacting to
     * broadcasts; onResume registers it again.
     */
    protected void goToSearch() {
        disConncetToDevice();
        mMMState = MM_STATE.UNKNOW_STATE;
        ScanFragment scanFragment = new ScanFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, scanFragment, ScanFragment.class.getSimpleName());
        transaction.addToBackStack(ScanFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
        if (mBroadCastReceiver != null) {
            getActivity().unregisterReceiver(mBroadCastReceiver);
            mBroadCastReceiver = null;
        }
    }

    /**
     * Same navigation pattern as goToSearch, but it keeps the connection and passes the given
     * bundle as PasswordFragment's arguments.
     */
    protected void goToSettingPassword(Bundle bundle) {
        LogUtils.d(TAG, "goToSettingPassword");
        mMMState = MM_STATE.UNKNOW_STATE;
        PasswordFragment passwordFragment = new PasswordFragment();
        passwordFragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, passwordFragment, PasswordFragment.class.getSimpleName());
        transaction.addToBackStack(PasswordFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
        if (mBroadCastReceiver != null)
        {
            getActivity().unregisterReceiver(mBroadCastReceiver);
            mBroadCastReceiver = null;
        }
    }

    /**
     * Asks HostAppService to connect to the current lock's address and name, and shows the
     * connecting text at once without waiting for a state broadcast; lock must not be null.
     */
    private void conncetToDevice(){
        Intent intent = new Intent(getActivity(), HostAppService.class);
        intent.putExtra("address", this.lock.getAddress());
        intent.putExtra("name", lock.getName());
        intent.setAction("com.vallanex.bledemo.action.connect_to_device");
        getActivity().startService(intent);
        connectInfo.setText(lock.getName() + getActivity().getString(R.string.state_connecting));
    }

    /**
     * connectBtn is null-checked because goToSearch can run before any view exists. Clearing
     * mPendingAction stops a stored up/down from firing after a later reconnect.
     */
    private void disConncetToDevice(){
        LogUtils.i(TAG, "enter disConnectToDevice ");
        Intent intent = new Intent(getActivity(), HostAppService.class);
        intent.setAction("com.vallanex.bledemo.action.disconnect_to_device");
        getActivity().startService(intent);
        if (connectBtn != null) {
            connectBtn.setBackgroundResource(R.drawable.disconnect_icon);
        }
        mPendingAction = PEDNGING_ACTION.NOTHING;
    }

    /**
     * Uses the owner password for the OWNER role and the customer password otherwise. An empty
     * password opens the password-setup screen with the status extras. Otherwise the first six
     * characters, each a decimal digit, become ints: "123456" becomes {1,2,3,4,5,6}.
     */
    public void checkMM(Bundle bundle){
        LogUtils.d(TAG, "checkMM");
        this.mMMState = MM_STATE.CHECKING;
        String password;
        int[] passwordDigits = new int[6];
        if (this.lock.getRole() == LockBean.LOCK_ROLE.OWNER.ordinal()) {
            password = this.lock.getPassword();
        } else {
            password = this.lock.getCustomerPassword();
        }

        if (password.equals("")) {
            goToSettingPassword(bundle);
        } else {
            //将密码转换成int，发送后台检查
            for (int i = 0 ; i < 6;i++) {
                passwordDigits[i] = Integer.valueOf(password.substring(i, i + 1));
            }
            // The status extras are cleared from the reused bundle, so only the digits and the
            // role go out with the check.
            bundle.clear();
            bundle.putIntArray("extra.EXTRA_PASSWORD", passwordDigits);
            bundle.putInt("extra.EXTRA_ROLE", lock.getRole());
            CommunicationManager.getInstance().sendBLEEvent(getActivity(), "action.CHECKING_PASSWORD", bundle);
        }
    }

    /**
     * Blanks the stored password for the current role, then opens the setup screen with mm_state
     * 1, the battery, and mLockState's ordinal. DOWN has ordinal 1, which matches the "1 means
     * DOWN" rule; every other ordinal reads back as UP.
     */
    public void clearMM(){
        if(lock == null) {
            return;
        }
        DatabaseHelper.getInstance(getActivity()).updatePassword("", lock.getRole() == LockBean.LOCK_ROLE.OWNER.ordinal(), lock.getAddress());
        Bundle bundle = new Bundle();
        bundle.putInt("extra.mm_state", 1);
        bundle.putInt("extra.lock_state", mLockState.ordinal());
        bundle.putInt("extra.battery_level", battery);
        goToSettingPassword(bundle);
    }

    /**
     * Registers a new EventReceiver only when none is held; onDetach, onDestroy and both
     * navigation methods null the field so it can register again.
     */
    private void registerBroadcastReceiver() {
        if (this.mBroadCastReceiver == null) {
            IntentFilter filter = new IntentFilter("action.RX_CURRENT_STATUS");
            filter.addAction(CommunicationManager.ACTION_CONNECTION_STATE_CHANGE);
            filter.addAction("action.RX_PASSWORD_RESULT");
            filter.addAction("action.RX_LCOK_AUTO_PARK");
            filter.addAction("action.RX_LOCK_RESULT");
            filter.addAction("action.RX_LOCK_RF_START_UP");
            filter.addAction("action.RX_LOCK_RF_STOP_UP");
            filter.addAction("extra.RX_LOCK_RF_LOCK_STATE");
            this.mBroadCastReceiver = new EventReceiver();
            CommunicationManager.registerAppReceiver(getActivity(), this.mBroadCastReceiver, filter);
        }
    }

    private enum MM_STATE {UNKNOW_STATE, CHECKING, AFTER_CHECK, CHECK_FAIL}

    /**
     * Ordinals are ERROR 0, DOWN 1, UPING 2, UP 3, DOWNING 4; clearMM sends them as lock_state.
     */
    private enum LOCK_STATE{ERROR, DOWN, UPING, UP, DOWNING}

    private enum PEDNGING_ACTION{DOUP, DODOWN, NOTHING}

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        LogUtils.d(TAG, "onDetach");
        System.gc();
        // Unregisters here too, in case the fragment detaches without first navigating away.
        if(mBroadCastReceiver != null){
            getActivity().unregisterReceiver(mBroadCastReceiver);
            mBroadCastReceiver = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "onDestroy");
        if(mBroadCastReceiver != null){
            getActivity().unregisterReceiver(mBroadCastReceiver);
            mBroadCastReceiver = null;
        }
        // Queued animation and battery messages would reach the views nulled below.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Quitting the looper stops further database queries; with mThread reset to null, a later
        // onCreate would start a new one.
        mThread.quit();
        parkingImg = null;
        upDownImage = null;
        outsideImage = null;
        mLitteAnimation = null;
        mBigAnimation = null;
        mRotateAnimation = null;
        mThread = null;
        mHandler = null;
        mQueryHandler = null;
        mLockList = null;
        mLockListAdapter = null;
        super.onDestroy();
    }

    /**
     * Always shows at least five rows; with five or more locks it shows one row per lock plus the
     * add-device row.
     */
    class LeDeviceListAdapter extends BaseAdapter {
        private LayoutInflater mInflator = getActivity().getLayoutInflater();

        public LeDeviceListAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }


        /**
         * Examples: 0–4 locks give 5 rows; 7 locks give 8.
         */
        public int getCount() {

            if (mLockList == null) {
                return 0;
            }

            if(mLockList.size() < 5){
                return 5;
            }else{
                return mLockList.size() + 1;
            }
        }


        /**
         * Returns null for the add-device row and the blank filler rows.
         */
        public LockBean getItem(int position) {
            if(position < mLockList.size()){
                return mLockList.get(position);
            }
            return null;
        }


        public long getItemId(int position) {
            return position;
        }


        /**
         * The ViewHolder stores itself as the view's tag in its constructor, so recycled views
         * already carry one. Visibility is set on every call because a recycled row may have been
         * a lock, add or filler row before.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.listitem_device_insetting, null);
                convertView.setBackgroundResource(R.color.bg_color);
                new ViewHolder(convertView);
            }
            ViewHolder holder = ((ViewHolder) convertView.getTag());

            if(position < mLockList.size()) {
                LockBean lockBean = getItem(position);
                // OWNER locks get the shape_10 icon background; other roles have it cleared with
                // 0. The current lock's name is orange, the rest are black.
                if (lockBean.getRole() == LockBean.LOCK_ROLE.OWNER.ordinal()) {
                    holder.iv_icon.setBackgroundResource(R.drawable.shape_10);
                } else {
                    holder.iv_icon.setBackgroundResource(0);
                }
                holder.tv_name.setText(lockBean.getName());
                if(lockBean.getAddress().equals(mAddress)){
                    holder.tv_name.setTextColor(MainFragment.this.getActivity().getResources().getColor(R.color.orange));
                }else{
                    holder.tv_name.setTextColor(MainFragment.this.getActivity().getResources().getColor(R.color.black));
                }

                holder.iv_icon.setVisibility(View.VISIBLE);
                holder.tv_name.setVisibility(View.VISIBLE);
                holder.iv_cat.setVisibility(View.VISIBLE);
                holder.add_device.setVisibility(View.INVISIBLE);

            }else if (position == mLockList.size()) {
                holder.iv_icon.setVisibility(View.INVISIBLE);
                holder.tv_name.setVisibility(View.INVISIBLE);
                holder.iv_cat.setVisibility(View.INVISIBLE);
                holder.add_device.setVisibility(View.VISIBLE);
            }else{
                holder.iv_icon.setVisibility(View.INVISIBLE);
                holder.tv_name.setVisibility(View.INVISIBLE);
                holder.iv_cat.setVisibility(View.INVISIBLE);
                holder.add_device.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            ImageView iv_icon;
            TextView tv_name;
            ImageView iv_cat;
            ImageView add_device;

            public ViewHolder(View view) {
                iv_icon = (ImageView) view.findViewById(R.id.icon_role);
                tv_name = (TextView) view.findViewById(R.id.lock_name);
                iv_cat = (ImageView) view.findViewById(R.id.icon_item);
                add_device = (ImageView)view.findViewById(R.id.add_device);
                view.setTag(this);
            }

        }

    }

    /**
     * Applies lock, connection and password broadcasts to mLockState, mMMState and the views;
     * several branches read lock, so it assumes lock has been set.
     */
    private class EventReceiver extends BroadcastReceiver {

        private EventReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.d(TAG, "mReceiver: action = " + action + ", isUping:" + (mLockState == LOCK_STATE.UPING));

            if (action.equals("action.RX_LOCK_RESULT")){

                // A missing result defaults to 10, which matches no branch and is ignored. 16 or
                // 32 completes the move: UPING becomes UP, and any other state becomes DOWN. For
                // example, 16 while DOWNING gives DOWN and STOP_DOWN_MOVIE.
                int result = intent.getIntExtra("extra.lock_result", 10);
                if(result == 16 ||
                        result == 32){
                    if(mLockState == LOCK_STATE.UPING) {
                        mLockState = LOCK_STATE.UP;
                        mHandler.sendEmptyMessage(STOP_UP_MOVIE);
                    } else {
                        mLockState = LOCK_STATE.DOWN;
                        mHandler.sendEmptyMessage(STOP_DOWN_MOVIE);
                    }
                }else if(result == 48){
                    if(mLockState == LOCK_STATE.DOWNING) {
                        mLockState = LOCK_STATE.ERROR;
                        mHandler.sendEmptyMessage(CANCLE_DOWN_MOVIE);
                        APPUtils.showToast(getActivity(), "下降失败", Toast.LENGTH_SHORT);
                    } else {
                        mLockState = LOCK_STATE.ERROR;
                        mHandler.sendEmptyMessage(CANCLE_UP_MOVIE);
                        APPUtils.showToast(getActivity(), "上升失败", Toast.LENGTH_SHORT);
                    }
                }

            } else if (action.equals("action.RX_LCOK_AUTO_PARK")) {
                // auto park is not handled
            }


            // Only starts the up loop; the START_UP_MOVIE handler sets UPING when it runs.
            if (action.equals("action.RX_LOCK_RF_START_UP")) {
                mHandler.sendEmptyMessage(START_UP_MOVIE);
            }

            if (action.equals("action.RX_LOCK_RF_STOP_UP")) {
                // A true extra finishes the up move; a false or missing extra shows a toast,
                // restores the DOWN picture and sets ERROR.
                if (intent.getBooleanExtra("extra.EXTRA_LOCK_RF_STOP_UP", false)) {
                    mHandler.sendEmptyMessage(STOP_UP_MOVIE);
                    mLockState = LOCK_STATE.UP;
                } else {
                    APPUtils.showToast(getActivity(), "上升失败", Toast.LENGTH_SHORT);
                    mHandler.sendEmptyMessage(STOP_DOWN_MOVIE);
                    mLockState = LOCK_STATE.ERROR;
                }
            }

            // This action uses an "extra." prefix, the same string that was added to the filter.
            // true means DOWN and false means UP.
            if (action.equals("extra.RX_LOCK_RF_LOCK_STATE")) {
                if (intent.getBooleanExtra("extra.EXTRA_LOCK_RF_LOCK_STATE", false)) {
                    mHandler.sendEmptyMessage(STOP_DOWN_MOVIE);
                    mLockState = LOCK_STATE.DOWN;
                } else {
                    mHandler.sendEmptyMessage(STOP_UP_MOVIE);
                    mLockState = LOCK_STATE.UP;
                }
            }

            if (action.equals("action.RX_CURRENT_STATUS")) {
                // A missing mm_state defaults to 1, which starts checkMM; any other value opens
                // password setup. A missing lock_state defaults to 3, which is read as UP.
                int mmState = intent.getIntExtra("extra.mm_state", 1);
                int lockState = intent.getIntExtra("extra.lock_state", 3);
                if (lockState == 1) {
                    mLockState = LOCK_STATE.DOWN;
                } else {
                    mLockState = LOCK_STATE.UP;
                }
                battery = intent.getIntExtra("extra.battery_level", 100);
                LogUtils.d(TAG, "mmState: " + mmState + ",lockState: " +  lockState + ", battery: " + battery);
                if(mmState == 1) {
                    checkMM(intent.getExtras());
                } else {
                    goToSettingPassword(intent.getExtras());
                }

            } else if (action.equals(CommunicationManager.ACTION_CONNECTION_STATE_CHANGE)) {
                // Disconnection resets the icon, the text and the password state, cancels any
                // running move loop, stops the battery blink, and drops a pending up/down.
                int state = intent.getIntExtra("extra.connection_state_new", -1);
                if (state == CommunicationManager.STATE_DISCONNECTED) {
                    connectBtn.setBackgroundResource(R.drawable.disconnect_icon);
                    connectInfo.setText(lock.getName() + getActivity().getString(R.string.state_no_connection));
                    mMMState = MM_STATE.UNKNOW_STATE;
                    connectBtn.invalidate();
                    connectInfo.invalidate();
                    if (mLockState == LOCK_STATE.UPING) {
                        mHandler.sendEmptyMessage(CANCLE_UP_MOVIE);
                    } else if(mLockState == LOCK_STATE.DOWNING){
                        mHandler.sendEmptyMessage(CANCLE_DOWN_MOVIE);
                    } else if (mLockState == LOCK_STATE.UP) {
                        LogUtils.i( TAG, "mLockState == LOCK_STATE.UP");
                    } else if (mLockState == LOCK_STATE.DOWN) {
                        LogUtils.i( TAG, "mLockState == LOCK_STATE.DOWN");
                    }
                    mHandler.sendEmptyMessage(STOP_LOW_BATTERY);
                    mPendingAction = PEDNGING_ACTION.NOTHING;
                } else if (state == CommunicationManager.STATE_CONNECTED | state == CommunicationManager.STATE_CONNECTING) {
                    // Connected and connecting are shown the same way: connecting text and the
                    // disconnect icon until a password result is accepted.
                    mMMState = MM_STATE.UNKNOW_STATE;
                    connectBtn.setBackgroundResource(R.drawable.disconnect_icon);
                    connectInfo.setText(lock.getName() + getActivity().getString(R.string.state_connecting));
                }
            } else if (action.equals("action.RX_PASSWORD_RESULT")) {
                // psw action 2 with result 48 means the password check failed
                int pswAction = intent.getIntExtra("extra.psw_action", -1);
                int pswResult = intent.getIntExtra("extra.psw_result", -1);

                // Any action-2 result other than 48 counts as accepted. processBattery runs while
                // mMMState is still CHECKING, so the low-battery toast appears only on the first
                // acceptance after checkMM. The pending action runs before the state becomes
                // AFTER_CHECK.
                if (pswAction == 2 &&  pswResult != 48) {
                    connectBtn.setBackgroundResource(R.drawable.connect);
                    connectInfo.setText(lock.getName() + getActivity().getString(R.string.state_connect_sucess));
                    processLockState();
                    processBattery(mMMState == MM_STATE.CHECKING);
                    doPendingAction();
                    mMMState = MM_STATE.AFTER_CHECK;
                    // Result 16 with a non-empty EXTRA_PSW_CUSTOMER stores that value as the
                    // customer password, both in the database and in the in-memory lock.
                    if (pswResult == 16) {
                        String changeToCuPsw = intent.getStringExtra("extra.EXTRA_PSW_CUSTOMER");
                        if (changeToCuPsw != null && !changeToCuPsw.equals("")) {
                            DatabaseHelper.getInstance(getActivity()).updatePassword(changeToCuPsw,
                                    false, lock.getAddress());
                            lock.setCustomerPassword(changeToCuPsw);
                        }
                    }
                } else if (pswAction == 2
                        && pswResult == 48
                        && mMMState == MM_STATE.CHECKING) {
                    APPUtils.showToast(getActivity(), getActivity().getString(R.string.mm_error), Toast.LENGTH_LONG);
                    clearMM();
                }
            }
        }
    }
}
