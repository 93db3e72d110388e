/*
 * Scans for Bluetooth LE devices for ten seconds at a time, shows them in a searchable list, and
 * routes a tap either to a connection service or to the lock's main screen. Scan results hop from
 * the Bluetooth callback to the UI thread, then to a background HandlerThread that looks each
 * address up in the database and classifies it, then back to the main handler that adds it to the
 * list. mLeDevices holds every named device found in the current scan, guarded by mLock;
 * mSubLeDevices holds the rows matching the search text and is what the adapter shows. Broadcasts
 * from the connection layer open the password screen, clear the selection or show tips.
 */
package com.vallanex.bledemo.ble.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanex.bledemo.BleDemoApplication;
import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.R;
import com.vallanex.bledemo.ble.profile.HostAppService;
import com.vallanex.bledemo.database.LockBean;
import com.vallanex.bledemo.ui.BaseFragment;
import com.vallanex.bledemo.ui.MainFragment;
import com.vallanex.bledemo.ui.NewSettingActivity;
import com.vallanex.bledemo.ui.PasswordFragment;
import com.vallanex.bledemo.util.APPUtils;
import com.vallanex.bledemo.util.LogUtils;
import com.vallanex.bledemo.util.PermissionsUtils;
import com.vallanex.bledemo.view.ClearEditText;

import java.util.ArrayList;

/**
 * Fragment for scanning and displaying available Bluetooth LE devices.
 */
public class ScanFragment extends BaseFragment {
    /**
     * Created in onCreateView; its constructor also allocates mLeDevices and mSubLeDevices, so
     * those lists exist only once the adapter does. Nulled in onDestroy.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter;
    /**
     * Default adapter looked up in onCreateView; null means no Bluetooth, and onResume then
     * returns early.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True between a handled START_SCAN and the next handled STOP_SCAN; the handler reads it to
     * ignore repeated starts or stops, and the scan button reads it to choose between them.
     */
    private boolean mScanning = false;
    /**
     * Main-thread handler, built in onCreate without a looper argument, so it runs on the thread
     * that created it; every scan start and stop and every list change goes through it.
     */
    private Handler mHandler;
    /**
     * Runs on mThread's looper so the database lookup for each found device stays off the UI
     * thread.
     */
    private Handler mQueryHandler;
    private HandlerThread mThread;

    /**
     * Milliseconds a scan runs before the delayed STOP_SCAN queued by START_SCAN ends it: 10000 ms
     * is ten seconds.
     */
    private final long SCAN_PERIOD = 10000;
    /**
     * Request code for the enable-Bluetooth intent, matched in onActivityResult.
     */
    private final int REQUEST_ENABLE_BT = 1;
    /**
     * Message codes 2 to 6 share mHandler's what space, and 4 is also used on mQueryHandler, so
     * they must stay distinct.
     */
    private final int START_SCAN = 2;
    private final int STOP_SCAN = 3;
    private final int QUERY_DEVICE_IN_SCAN = 4;
    private final int REFRASH_LISTVIEW_IN_SCAN = 5;
    private final int REFRASH_LISTVIEW_IN_SEARCH = 6;
    private TextView scan = null;
    private ImageView scanimg = null;
    /**
     * One scan result. Before the database lookup only address and name are set; afterwards role
     * is the stored role or -1 when the address has no record, isLock is 1 for a stored or
     * name-prefixed lock and -1 otherwise, and isDefault is the stored flag or -1.
     */
    public class Device {
        public String address;
        public String name;
        public int role;
        public int isLock;
        public int isDefault;
        public Device(String address, String name) {
            this.address = address;
            this.name = name;
        }
        /**
         * Two devices are equal when their addresses match, whatever their names, so the contains
         * checks on mLeDevices drop repeated advertisements of one device. Example: a device whose
         * reported name changes between two results is still listed once.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Device)) {
                return false;
            }
            Device other = (Device)obj;
            if (!address.equals(other.address)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Registered in onResume through registerBroadcastReceiver and set back to null whenever it is
     * unregistered, so the null checks keep it from being registered or unregistered twice.
     */
    private EventReceiver mBroadCastReceiver = null;
    private ClearEditText mSearchView;
    private AlertDialog mDialog;
    /**
     * Views of the tip dialog, found once when showTip first builds mDialog and reused on later
     * calls.
     */
    TextView mDialogTitle, mDialogDesc;
    Button mBtnOK;
    /**
     * Every named device seen since the last START_SCAN, in arrival order; the filter thread and
     * the query thread also read it, so each access takes mLock.
     */
    private ArrayList<Device> mLeDevices;
    /**
     * Rows the list shows: the devices from mLeDevices whose names contain the search text.
     * Replaced wholesale by publishResults, appended to by QUERY_DEVICE_IN_SCAN and emptied by
     * clear, all on the main thread.
     */
    private ArrayList<Device> mSubLeDevices;
    /**
     * Guards mLeDevices across the main thread, the query thread and the filter thread.
     */
    private final Object mLock = new Object();
    /**
     * Address of the device last tapped for connection; together with mSelection it picks the row
     * drawn in orange.
     */
    private String mAddress;
    /**
     * Position of that row in the shown list, -1 when none; reset on disconnect.
     */
    private int mSelection;
    private Button mDebugBtn1, mDebugBtn2;

    public ScanFragment() {
        super.setLogTag("ScanFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread is started once per fragment instance; its looper must exist before
        // mQueryHandler is built on it below.
        if (mThread == null) {
            mThread = new HandlerThread("ScanFragment");
            mThread.start();
        }
        Log.e(TAG, "onCreate");
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case START_SCAN:
                            // A start while already scanning is ignored, so repeated taps or an
                            // onResume during a scan do not restart the timer.
                            if (!mScanning) {
                                removeMessages(START_SCAN);
                                // Queues the automatic stop: with SCAN_PERIOD 10000, a scan begun
                                // at t=0 ends at t=10 s unless an earlier STOP_SCAN arrives, which
                                // also removes this pending message.
                                sendEmptyMessageDelayed(STOP_SCAN, SCAN_PERIOD);
                                mScanning = true;
                                // Each scan starts from an empty list, both the full and the shown
                                // one.
                                mLeDeviceListAdapter.clear();
                                mLeDeviceListAdapter.notifyDataSetChanged();
                                // With no adapter the flag is still set, but no scan runs and the
                                // button keeps its label.
                                if (mBluetoothAdapter != null) {
                                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                                    scanimg.setImageResource(R.drawable.icon_cancel);
                                    scan.setText(getResources().getString(R.string.menu_stop));
                                }
                            } else {
                                LogUtils.d(TAG, "BLE scan already started!");
                            }
                            break;
                        case STOP_SCAN:
                            if (mScanning) {
                                // Removing both codes drops the pending automatic stop and any
                                // queued start, so a stale delayed STOP_SCAN cannot end a later
                                // scan early.
                                removeMessages(START_SCAN);
                                removeMessages(STOP_SCAN);
                                mScanning = false;
                                if (mBluetoothAdapter != null) {
                                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                    scanimg.setImageResource(R.drawable.icon_sure);
                                    scan.setText(getResources().getString(R.string.menu_scan));
                                }
                            } else {
                                LogUtils.d(TAG, "BLE scan already stopped!");
                            }
                            break;
                        case QUERY_DEVICE_IN_SCAN:
                            // The lists are changed here on the main thread, where the adapter reads them.
                            final Device device = (Device) msg.obj;
                            synchronized (mLock) {
                                // The query thread checked this too, but two results for one
                                // address can both pass that check before either is added here;
                                // this second check under the lock keeps only the first.
                                if (mLeDevices.contains(device)) {
                                    break;
                                }
                                LogUtils.i(TAG, "add it:" + device.address + ", " + device.name);
                                mLeDevices.add(device);
                            }
                            // A new device is shown at once only if its name contains the current
                            // search text, ignoring case, the same test MyFilter applies. Example:
                            // with search text "lo", a device named "SmartLock" is appended, while
                            // one named "Tag" is kept in mLeDevices but not shown.
                            String filterString = mSearchView.getText().toString().toLowerCase();
                            if (device.name.toLowerCase().indexOf(filterString) != -1) {
                                mSubLeDevices.add(device);
                                System.out.println("------------------------>thread.id = " +
                                        Thread.currentThread().getId() + "thread.name");
                                mLeDeviceListAdapter.notifyDataSetChanged();
                            }
                            break;
                        // Both refresh codes just redraw the list; separate codes let callers
                        // cancel pending refreshes of either kind before sending one.
                        case REFRASH_LISTVIEW_IN_SCAN:
                            LogUtils.d(TAG, "prepare to show again!");
                            mLeDeviceListAdapter.notifyDataSetChanged();
                            break;
                        case REFRASH_LISTVIEW_IN_SEARCH:
                            LogUtils.d(TAG, "refresh in search!");
                            mLeDeviceListAdapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }
            };
            // Nested in the mHandler check, so both handlers are built together, once.
            if (mQueryHandler == null) {
                // Looks up found devices in the database off the UI thread.
                mQueryHandler = new Handler(mThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case QUERY_DEVICE_IN_SCAN:
                                // The lookup runs while holding mLock, so the main thread waits on
                                // this lock if it adds a device during a slow query.
                                synchronized (mLock) {
                                    final Device device = (Device) msg.obj;
                                    // Skips devices already listed so each address reaches the
                                    // database at most once per scan; null messages are ignored.
                                    if (device != null && !mLeDevices.contains(device)) {
                                        LockBean lb = BleDemoApplication.getDB().queryLockBean(device.address);
                                        // A stored record supplies the saved name, role and
                                        // default flag and marks the device a lock.
                                        if (lb != null) {
                                            device.name = lb.getName();
                                            device.role = lb.getRole();
                                            device.isLock = 1;
                                            device.isDefault = lb.isDefault();
                                        } else {
                                            // Without a record, a name starting with the
                                            // name_Prefix string still marks it a lock with no
                                            // role; role -1 later sends a tap to the connection
                                            // service instead of MainFragment.
                                            if (device.name.startsWith(getActivity().getString(R.string.name_Prefix))) {
                                                device.role = -1;
                                                device.isLock = 1;
                                                device.isDefault = -1;
                                            } else {
                                                device.role = -1;
                                                device.isLock = -1;
                                                device.isDefault = -1;
                                            }
                                        }
                                        // The classified device goes back to the main handler,
                                        // which does the adding and the redraw.
                                        mHandler.obtainMessage(QUERY_DEVICE_IN_SCAN, device).sendToTarget();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        try {
            View v = inflater.inflate(R.layout.fragment_scan, null);
            scan = (TextView) v.findViewById(R.id.scan);
            scanimg = (ImageView)v.findViewById(R.id.scanstart);
            // Toggles the scan. Before starting, on Android M and later, it asks for fine location
            // if that was denied; the scan goes ahead without waiting for the answer.
            scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mScanning) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            PermissionsUtils.getInstance().requestPermissions(ScanFragment.this, PermissionsUtils.REQUESTCODE_PHONE);
                        }
                    }

                    Log.e("search", "mScanning = " + mScanning);
                    if (mScanning) {
                        mScanning = true;
                        scanLeDevice(false);

                    } else if (!mScanning) {
                        mScanning = false;
                        // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently
                        // enabled, fire an intent to display a dialog asking the user to grant
                        // permission to enable it.
                        if (!mBluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        } else {
                            scanLeDevice(true);
                        }
                    }
                }
            });

            // Must come before the list and filter setup, since the constructor creates the device
            // lists they use.
            mLeDeviceListAdapter = new LeDeviceListAdapter();

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            LogUtils.d(TAG, "mBluetoothAdapter: " + mBluetoothAdapter);
            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                APPUtils.showToast(getActivity(), R.string.init_bluetooth_adpter_fail, Toast.LENGTH_SHORT);
                getActivity().finish();
            }

            ListView mListView = (ListView)v.findViewById(R.id.list);
            final Filter filter = mLeDeviceListAdapter.getFilter();
            mListView.setAdapter(mLeDeviceListAdapter);
            // Filtering with an empty string copies mLeDevices into mSubLeDevices, so the shown
            // list starts in step with the full set.
            filter.filter("");

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long index) {
                    // Positions index mSubLeDevices, the filtered rows, not the full list.
                    Device device = mLeDeviceListAdapter.getDevice(position);
                    // role -1 means no stored record. Name-prefixed locks are connected through
                    // HostAppService with the connect action, after stopping the scan and marking
                    // the row; anything else only gets a toast.
                    if (device.role == -1) {
                        Intent connectIntent = new Intent(getActivity(), HostAppService.class);
                        connectIntent.putExtra("address", device.address);
                        connectIntent.putExtra("name", device.name);
                        if (device.isLock == 1) {
                            scanLeDevice(false);
                            // Set before notifyDataSetChanged so getView draws this row in orange
                            // on the redraw.
                            mSelection = position;
                            mLeDeviceListAdapter.notifyDataSetChanged();
                            LogUtils.i(TAG, "onListItemClick: connect");
                            connectIntent.setAction("com.vallanex.bledemo.action.connect_to_device");
                            getActivity().startService(connectIntent);
                            LogUtils.d(TAG, "Starting HostAppService,exit scan activity");
                            mAddress = device.address;
                        } else {
                            APPUtils.showToast(getActivity(), getActivity().getString(R.string.not_smart_lock), Toast.LENGTH_SHORT);
                        }
                    } else {
                        // A device with a stored role opens MainFragment for its address with
                        // needMMCheck set; the transaction adds no back stack entry, and the
                        // receiver is unregistered since this fragment is being replaced.
                        scanLeDevice(false);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        Bundle args = new Bundle();
                        CommunicationManager.getInstance().HOST_DISCONNECT = false;
                        MainFragment mainFragment = new MainFragment();
                        args.putString("extra.EXTRA_LOCK_ADDRESS", device.address);
                        args.putBoolean("needMMCheck", true);
                        mainFragment.setArguments(args);
                        fragmentTransaction.replace(R.id.content_frame, mainFragment, MainFragment.class.getSimpleName());
                        fragmentTransaction.commitAllowingStateLoss();

                        if (mBroadCastReceiver != null) {
                            getActivity().unregisterReceiver(mBroadCastReceiver);
                            mBroadCastReceiver = null;
                        }
                    }
                }
            });

            mSearchView = (ClearEditText)v.findViewById(R.id.address_input);
            mSearchView.requestFocus();

            // Every text change refilters from mLeDevices; empty text restores the whole list.
            mSearchView.registCallback(new ClearEditText.TextChangedCallback() {
                @Override
                public void onTextChanged(String filterStr) {
                    if (TextUtils.isEmpty(filterStr)) {
                        mLeDeviceListAdapter.getFilter().filter("");
                    } else {
                        mLeDeviceListAdapter.getFilter().filter(filterStr);
                    }
                }
            });

            // No row is highlighted until a device is tapped.
            mSelection = -1;

            // Opens PasswordFragment with fixed arguments, and the back stack entry lets Back
            // return here. The two buttons differ only in mm_state and battery level: 0 and 3
            // here, 1 and 80 below.
            mDebugBtn1 = (Button)v.findViewById(R.id.deug_psw1);
            mDebugBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putInt("extra.mm_state", 0);
                    args.putInt("extra.battery_level", 3);
                    args.putInt("extra.lock_state", 1);
                    args.putString("extra.EXTRA_LOCK_ADDRESS", "11:22:33:44");
                    args.putString("extra.lock_name", "debug use");
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    PasswordFragment passwordFragment = new PasswordFragment();
                    passwordFragment.setArguments(args);
                    fragmentTransaction.replace(R.id.content_frame, passwordFragment, PasswordFragment.class.getSimpleName());
                    fragmentTransaction.addToBackStack(PasswordFragment.class.getSimpleName());
                    fragmentTransaction.commitAllowingStateLoss();

                    // The receiver is dropped so broadcasts stop reaching this fragment while the
                    // password screen is on top; onResume registers it again on return.
                    if (mBroadCastReceiver != null) {
                        getActivity().unregisterReceiver(mBroadCastReceiver);
                        mBroadCastReceiver = null;
                    }
                }
            });

            mDebugBtn2 = (Button)v.findViewById(R.id.deug_psw2);
            mDebugBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putInt("extra.mm_state", 1);
                    args.putInt("extra.battery_level", 80);
                    args.putInt("extra.lock_state", 1);
                    args.putString("extra.EXTRA_LOCK_ADDRESS", "11:22:33:44");
                    args.putString("extra.lock_name", "debug use");
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    PasswordFragment passwordFragment = new PasswordFragment();
                    passwordFragment.setArguments(args);
                    fragmentTransaction.replace(R.id.content_frame, passwordFragment, PasswordFragment.class.getSimpleName());
                    fragmentTransaction.addToBackStack(PasswordFragment.class.getSimpleName());
                    fragmentTransaction.commitAllowingStateLoss();

                    if (mBroadCastReceiver != null) {
                        getActivity().unregisterReceiver(mBroadCastReceiver);
                        mBroadCastReceiver = null;
                    }
                }
            });

            // The back arrow opens NewSettingActivity rather than popping this fragment.
            ImageView goback = (ImageView) v.findViewById(R.id.go_back);
            goback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NewSettingActivity.class);
                    startActivity(intent);
                }
            });
            return v;
        } catch (Exception e) {
            LogUtils.e(TAG, "OnCreate() Exception!!");
            LogUtils.e(TAG, e);
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a Bluetooth adapter the activity is already finishing.
        if (mBluetoothAdapter == null) {
            return;
        }
        // Registered on each resume; it stays registered across pause and is removed only when a
        // handler here replaces this fragment, or in onDestroy.
        registerBroadcastReceiver();
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (mBluetoothAdapter.isEnabled()) {
            // A scan is started only when no BLE link is up or being set up.
            if (!CommunicationManager.getInstance().isBleConnecttedOrConnectting()) {
                LogUtils.i(TAG, "onResume, scanLeDevice(true)");
                scanLeDevice(true);
            }
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                scanLeDevice(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // The activity finishes and BleDemoApplication.START is cleared; the return skips the
            // super call for this case.
            APPUtils.showToast(getActivity(),
                    getActivity().getString(R.string.bt_open_fail), Toast.LENGTH_SHORT);
            getActivity().finish();
            BleDemoApplication.START = false;
            return;
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // Once the user turns Bluetooth on, the scan starts right away.
            scanLeDevice(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops the scan before leaving so no results arrive after back navigation.
     */
    public void goback() {
        scanLeDevice(false);
        getActivity().onBackPressed();
    }

    @Override
    public void onPause() {
        // Stopping here ends the scan whenever the fragment leaves the foreground; onResume starts
        // a new one.
        scanLeDevice(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        // The search field exists only after onCreateView succeeded.
        if (mSearchView != null) {
            hideInputMethod();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Quitting drops the queued queries, which would reach the handler nulled below, and the
        // devices they already found are not added after the list is gone.
        mThread.quit();
        mHandler.removeMessages(QUERY_DEVICE_IN_SCAN);
        mHandler = null;
        mLeDeviceListAdapter = null;
        mBluetoothAdapter = null;
        if (mBroadCastReceiver != null) {
            getActivity().unregisterReceiver(mBroadCastReceiver);
            mBroadCastReceiver = null;
        }
        mLeScanCallback = null;
        System.gc();
        super.onDestroy();
    }

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById; address records which
     * device the row currently shows.
     */
    static class ViewHolder {
        String address;
        TextView deviceName;
        ImageView type;
        TextView connecting;
        ImageView role;
    }

    /**
     * Filters by a case-insensitive substring of the device name. performFiltering runs on the
     * Filter's worker thread, so it works on a copy of mLeDevices taken under mLock;
     * publishResults runs on the UI thread and swaps the result in.
     */
    class MyFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                // 没有过滤的内容，则使用源数据
                synchronized (mLock) {
                    // A copy, so later additions to mLeDevices do not change the list the adapter
                    // shows until the next add or filter.
                    ArrayList<Device> list = new ArrayList<Device>(mLeDevices);
                    result.values = list;
                    result.count = list.size();
                }
            } else {
                // Example: constraint "LOCK" becomes "lock" and keeps devices named "SmartLock"
                // and "lock-2" but not "Door".
                String filterString = constraint.toString().toLowerCase();
                ArrayList<Device> unFilteredValues;
                synchronized (mLock) {
                    unFilteredValues = new ArrayList<Device>(mLeDevices);
                }
                int count = unFilteredValues.size();
                ArrayList<Device> newValues = new ArrayList<Device>(count);
                for (int i = 0; i < count; i++) {
                    Device device = unFilteredValues.get(i);
                    String filterableString = device.name.toLowerCase();
                    if (filterableString.indexOf(filterString) != -1) {
                        newValues.add(device);
                    }
                }
                result.values = newValues;
                result.count = newValues.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // mSubLeDevices becomes the new list object, even when it is empty.
            mSubLeDevices = (ArrayList<Device>)results.values;
            // Pending refreshes of both kinds are replaced by one, so a burst of filter results
            // causes a single redraw.
            if (results.count > 0) {
                mHandler.removeMessages(REFRASH_LISTVIEW_IN_SCAN);
                mHandler.removeMessages(REFRASH_LISTVIEW_IN_SEARCH);
                mHandler.sendEmptyMessage(REFRASH_LISTVIEW_IN_SEARCH);
            } else {
                // the filtered result is empty, when filter string changed!
                mLeDeviceListAdapter.notifyDataSetInvalidated();
            }
        }
    }
    /**
     * Created lazily by getFilter and reused, so successive filter calls share one Filter and its
     * queue.
     */
    public MyFilter mFilter;
    // Adapter for holding devices found through scanning.
    private class LeDeviceListAdapter extends BaseAdapter implements Filterable {
        /**
         * Inflater of the host activity, taken in the constructor, so the adapter must be built
         * while the fragment is attached.
         */
        private LayoutInflater mInflator;

        /**
         * Building the adapter resets both device lists to new, empty lists.
         */
        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<Device>();
            mSubLeDevices = new ArrayList<Device>();
            mInflator = getActivity().getLayoutInflater();
        }

        public Device getDevice(int position) {
            return mSubLeDevices.get(position);
        }

        /**
         * Empties the shown list on the main thread and the full list under the lock.
         */
        public void clear() {
            mSubLeDevices.clear();
            synchronized (mLock) {
                mLeDevices.clear();
            }
        }

        @Override
        public int getCount() {
            return mSubLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mSubLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, so it does not follow a device when the filtered list
            // changes.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                viewHolder.type = (ImageView) view.findViewById(R.id.device_type);
                viewHolder.connecting = (TextView) view.findViewById(R.id.connecting);
                viewHolder.role = (ImageView) view.findViewById(R.id.device_role);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Device device = mSubLeDevices.get(i);
            String deviceName = device.name;
            viewHolder.deviceName.setText(deviceName);
            viewHolder.address = device.address;
            // The role icon shows only for the OWNER role; -1 and every other role hide it.
            viewHolder.role.setVisibility(device.role == LockBean.LOCK_ROLE.OWNER.ordinal() ?
                View.VISIBLE : View.INVISIBLE);
            // Locks, stored or name-prefixed, get the car icon; other devices get the Bluetooth
            // icon.
            viewHolder.type.setBackgroundResource(device.isLock == 1 ? R.drawable.ico_car : R.drawable.icon_blue);
            // Both position and address must match: after a refilter the marked position may hold
            // another device, and the address check keeps that device from turning orange.
            if (mSelection == i && viewHolder.address.equals(mAddress)) {
                viewHolder.deviceName.setTextColor(getActivity().getResources().getColor(R.color.orange));
            } else {
                viewHolder.deviceName.setTextColor(getActivity().getResources().getColor(R.color.black));
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new MyFilter();
            }
            return mFilter;
        }
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                // Called on a Bluetooth thread for each advertisement. It hops to the UI thread,
                // checks that the adapter still exists and the device has a name, then hands a new
                // Device to mQueryHandler for the database lookup; unnamed devices are only
                // logged. Exceptions raised while posting are caught and printed.
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mLeDeviceListAdapter != null && device.getName() != null) {
                                    LogUtils.i(TAG, "find device, " +  device.getAddress() + "," + device.getName());
                                    Message msg = mQueryHandler.obtainMessage();
                                    msg.what = QUERY_DEVICE_IN_SCAN;
                                    msg.obj = new Device(device.getAddress(), device.getName());
                                    mQueryHandler.sendMessage(msg);
                                } else {
                                    LogUtils.i(TAG, "find device without a name..." + device.getAddress());
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

    /**
     * Only posts START_SCAN or STOP_SCAN to mHandler, so the actual start and stop, the timer and
     * the mScanning checks always run on the main thread in order.
     */
    public void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.sendEmptyMessage(START_SCAN);
            LogUtils.d(TAG, "start scan");
        } else {
            mHandler.sendEmptyMessage(STOP_SCAN);
            LogUtils.d(TAG, "stop scan");
        }
    }

    /**
     * Builds the receiver once and registers it through CommunicationManager for the status,
     * connection-state and two first-connection actions that EventReceiver handles.
     */
    private void registerBroadcastReceiver() {
        if (mBroadCastReceiver == null) {
            IntentFilter myIntentFilter = new IntentFilter("action.RX_CURRENT_STATUS");
            myIntentFilter.addAction(CommunicationManager.ACTION_CONNECTION_STATE_CHANGE);
            myIntentFilter.addAction(CommunicationManager.ACTION_DEVICE_FRIST_TIMEOUT);
            myIntentFilter.addAction(CommunicationManager.ACTION_DEVICE_FRIST_TIME);
            mBroadCastReceiver = new EventReceiver();
            CommunicationManager.registerAppReceiver(getActivity(), mBroadCastReceiver, myIntentFilter);
        }
    }

    /**
     * Shows one reusable dialog. An empty message shows nothing; the dialog and its views are
     * built on the first call and only refilled afterwards. The OK button, shown when showOk is
     * true, closes the dialog and calls onResume, which re-registers the receiver if needed and
     * may start a scan.
     */
    public void showTip(String title, String msg, boolean cancelable, boolean showOk) {
        if (msg.isEmpty()) return;
        if (mDialog == null) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog,
                    null);
            mDialog = new AlertDialog.Builder(getActivity(), R.style.Theme_Transparent)
                    .setView(v).create();
            mDialogTitle = (TextView) v.findViewById(R.id.title);
            mDialogDesc = (TextView) v.findViewById(R.id.content);
            mBtnOK = (Button)v.findViewById(R.id.sure);
            mBtnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.cancel();
                    onResume();
                }
            });
        }

        mBtnOK.setVisibility(showOk ? View.VISIBLE : View.GONE);
        mDialogTitle.setText(title);
        mDialogDesc.setText(msg);
        mDialog.setCancelable(cancelable);
        mDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Reached after the scan button's location request; a denial in either of the first two
        // results shows a long toast, and the scan is not stopped.
        if (requestCode == PermissionsUtils.REQUESTCODE_PHONE) {
            // An interrupted request returns no results.
            if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_DENIED
                    || grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                // 权限回调
                Toast.makeText(getActivity(), "拒绝位置权限，部分系统可能搜索不到设备", Toast.LENGTH_LONG).show();

            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
    /**
     * Handles the broadcasts set up in registerBroadcastReceiver on the main thread.
     */
    private class EventReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogUtils.d(TAG, "mReceiver: action = " + action);
            // A status from the lock first closes any open tip, then opens PasswordFragment with
            // the broadcast's extras as its arguments, and finally unregisters this receiver.
            if (action.equals("action.RX_CURRENT_STATUS")) {
                // Show the password screen
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                PasswordFragment passwordFragment = new PasswordFragment();
                passwordFragment.setArguments(intent.getExtras());
                fragmentTransaction.replace(R.id.content_frame, passwordFragment, PasswordFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(PasswordFragment.class.getSimpleName());
                fragmentTransaction.commitAllowingStateLoss();

                if (mBroadCastReceiver != null) {
                    getActivity().unregisterReceiver(mBroadCastReceiver);
                    mBroadCastReceiver = null;
                }
            } else if (action.equals(CommunicationManager.ACTION_CONNECTION_STATE_CHANGE)) {
                final int currentState = intent.getIntExtra(
                        "extra.connection_state_new", -1);
                // On disconnect, pending refreshes collapse into one and the orange highlight is
                // cleared; every state change also redraws at once.
                if (currentState == CommunicationManager.STATE_DISCONNECTED) {
                    mHandler.removeMessages(REFRASH_LISTVIEW_IN_SCAN);
                    mHandler.removeMessages(REFRASH_LISTVIEW_IN_SEARCH);
                    mHandler.sendEmptyMessage(REFRASH_LISTVIEW_IN_SCAN);
                    mSelection = -1;
                }
                mLeDeviceListAdapter.notifyDataSetChanged();
            } else if (action.equals(CommunicationManager.ACTION_DEVICE_FRIST_TIMEOUT)) {
                // The timeout tip has an OK button that resumes scanning through onResume; the
                // first-connection tip has none and is closed by Back or when the status broadcast
                // arrives.
                showTip("连接失败", "请关闭蓝牙，再重新打开", true, true);
            } else if (action.equals(CommunicationManager.ACTION_DEVICE_FRIST_TIME)) {
                showTip("连接中", "亲，首次连接会慢一些", true, false);
            }
        }
    }
}
