/*
 * Runs the GATT link to one lock as a started service, and the action of each incoming intent
 * picks the work in onStartCommand. connect drops any old link, saves the lock's address and name,
 * reports CONNECTING, arms a timeout for a lock not yet in the database and opens GATT. The
 * connection callback then discovers services and queues the request that turns notifications on;
 * its completion reports CONNECTED and writes the status command. From then on commands pass
 * through one queue, so only one GATT operation runs at a time. Notifications are parsed by their
 * first byte into app broadcasts, and lost links and failed setup steps end in linkLost.
 */
package com.vallanex.bledemo.ble.profile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.vallanex.bledemo.BleDemoApplication;
import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.R;
import com.vallanex.bledemo.ble.request.NotificationCallback;
import com.vallanex.bledemo.ble.request.Request;
import com.vallanex.bledemo.ble.request.RequestCallback;
import com.vallanex.bledemo.database.LockBean;
import com.vallanex.bledemo.util.APPUtils;
import com.vallanex.bledemo.util.LogUtils;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Keeps the GATT link to one lock, writes the app's commands to it and broadcasts its answers.
 *
 * Wire format. The lock has one GATT service, 0000fff0-0000-1000-8000-00805f9b34fb, with the
 * characteristic fff1 that the app writes and fff2 that notifies the app. Every message starts with
 * a command byte; the answer carries the same byte:
 *   0x01 status                   -> 0x01 mm_state (1 password set, 0 not yet)
 *                                         lock_state (1 down, 3 up) battery (0..100)
 *   0x02 set password role d1..d6 -> 0x02 result
 *   0x03 check password role d1..d6 -> 0x03 result, then c1..c6 (the customer password) after
 *                                      an owner's success
 *   0x04 move role up (1 up, 0 down) -> 0x04 result
 * role is a LockBean.LOCK_ROLE ordinal, d1..d6 and c1..c6 are digits 0..9, and result is 16 (owner
 * ok), 32 (customer ok) or 48 (failed). When the lock is moved by its remote it sends by itself:
 * 0x05 (going up), 0x06 ok (1 up, 0 failed) and 0x07 down (1 down, 0 up).
 */
public class HostAppService extends Service {

    /**
     * Also used as the notification channel id.
     */
    private static final String TAG = "HostAppService";

    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    public static final byte CMD_STATUS = 0x01;
    public static final byte CMD_SET_PASSWORD = 0x02;
    public static final byte CMD_CHECK_PASSWORD = 0x03;
    public static final byte CMD_MOVE = 0x04;
    public static final byte CMD_RF_START_UP = 0x05;
    public static final byte CMD_RF_STOP_UP = 0x06;
    public static final byte CMD_RF_LOCK_STATE = 0x07;

    /** How long a lock that is not saved yet may take to report its status. */
    public static final long FIRST_TIME_TIMEOUT = 15000;

    /**
     * Main-thread handler; only the first-time timeout is posted on it, and closeGatt and a status
     * answer remove it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * FIFO of requests waiting for GATT; it and mBusy are read and changed only while holding this
     * list's monitor.
     */
    private final LinkedList<Request> mRequests = new LinkedList<Request>();
    /**
     * True from the moment nextRequest takes a request until mRequestCallback reports its end, so
     * a second request waits in the queue.
     */
    private boolean mBusy;
    private BluetoothGatt mGatt;
    /**
     * Set once service discovery finds the lock service and cleared by closeGatt; write drops
     * commands while it is null.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * Address and name from the connect intent; both are copied into each status broadcast.
     */
    private String mAddress;
    private String mName;

    @Override
    public void onCreate() {
        super.onCreate();
        // MainActivity starts this service with startForegroundService from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ a foreground notification needs a channel; creating a channel that
            // already exists changes nothing, so this runs on each onCreate.
            NotificationChannel channel = new NotificationChannel(TAG, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this, TAG)
                    .setSmallIcon(R.drawable.ico_car)
                    .setContentTitle(getString(R.string.app_name))
                    .build();
            // Has to run soon after a startForegroundService start, or the system treats the start
            // as failed.
            startForeground(1, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY the system may restart the service with a null intent; the action is
        // then null and no branch matches.
        String action = intent == null ? null : intent.getAction();
        LogUtils.d(TAG, "onStartCommand: " + action);
        // The address has to be a valid Bluetooth address, since getRemoteDevice in connect
        // rejects a malformed one.
        if ("com.vallanex.bledemo.action.connect_to_device".equals(action)) {
            connect(intent.getStringExtra("address"), intent.getStringExtra("name"));
        } else if ("com.vallanex.bledemo.action.disconnect_to_device".equals(action)) {
            // Set before linkLost broadcasts DISCONNECTED, so listeners that see that broadcast
            // already find the flag set.
            CommunicationManager.getInstance().HOST_DISCONNECT = true;
            linkLost();
        } else if ("action.CHECKING_PASSWORD".equals(action) || "action.SETTING_PASSWORD".equals(action)) {
            // The command is the command byte, the role byte, then one byte per digit; a check by
            // the owner of 1,2,3,4,5,6 becomes {0x03, 0x00, 1, 2, 3, 4, 5, 6}.
            int[] password = intent.getIntArrayExtra("extra.EXTRA_PASSWORD");
            byte[] command = new byte[2 + password.length];
            command[0] = "action.CHECKING_PASSWORD".equals(action) ? CMD_CHECK_PASSWORD : CMD_SET_PASSWORD;
            // A missing role extra means OWNER, ordinal 0.
            command[1] = (byte) intent.getIntExtra("extra.EXTRA_ROLE", LockBean.LOCK_ROLE.OWNER.ordinal());
            for (int i = 0; i < password.length; i++) {
                command[2 + i] = (byte) password[i];
            }
            write(command);
        } else if ("action.SEND_BUTTON_EVENT".equals(action)) {
            // The owner flag is read from a boolean extra keyed by the check-password action name;
            // when it is absent the move goes out as CUSTOMER, so a customer raising the lock
            // sends {0x04, 1, 1}.
            boolean owner = intent.getBooleanExtra("action.CHECKING_PASSWORD", false);
            write(new byte[]{CMD_MOVE,
                    (byte) (owner ? LockBean.LOCK_ROLE.OWNER : LockBean.LOCK_ROLE.CUSTOMER).ordinal(),
                    (byte) (intent.getBooleanExtra("extra.EXTRA_IS_UP", false) ? 1 : 0)});
        }
        // Asks the system to recreate the service after it is killed, then with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the GATT client and clears the queue; no DISCONNECTED state is broadcast here.
        closeGatt();
        super.onDestroy();
    }

    private void connect(String address, String name) {
        // The earlier link, its pending timeout and its queued writes are dropped first, so
        // nothing meant for the old lock reaches the new one.
        closeGatt();
        mAddress = address;
        mName = name;
        // These saved values are what SettingActivity later reads as the current lock.
        APPUtils.setWatchAddress(this, address);
        APPUtils.setWatchName(this, name);
        CommunicationManager manager = CommunicationManager.getInstance();
        // Reported before the GATT connect starts; write still refuses commands in this state.
        manager.setConnectionState(this, CommunicationManager.STATE_CONNECTING);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Kept apart from the name passed in, which may differ from the device's own Bluetooth
        // name.
        manager.DEVICE_REAL_NAME = device.getName();
        // A lock with no saved row is new: listeners are told, and unless a status answer arrives
        // within FIRST_TIME_TIMEOUT (15 s), mFirstTimeout drops the link.
        if (BleDemoApplication.getDB().queryLockBean(address) == null) {
            sendBroadcast(new Intent(CommunicationManager.ACTION_DEVICE_FRIST_TIME));
            mHandler.postDelayed(mFirstTimeout, FIRST_TIME_TIMEOUT);
        }
        // autoConnect false makes a direct connect attempt; results arrive in mGattCallback.
        mGatt = device.connectGatt(this, false, mGattCallback);
    }

    /** The link is gone: closes what is left of it and reports the lock disconnected. */
    private void linkLost() {
        closeGatt();
        // Broadcast even if the link never came up, so each path that calls linkLost ends in a
        // DISCONNECTED state listeners can see.
        CommunicationManager.getInstance().setConnectionState(this, CommunicationManager.STATE_DISCONNECTED);
    }

    private void closeGatt() {
        // Shared by connect, linkLost and onDestroy, so it first cancels the first-time timeout,
        // then empties the queue.
        mHandler.removeCallbacks(mFirstTimeout);
        synchronized (mRequests) {
            mRequests.clear();
            // Reset with the queue so a request queued on the next link is not stalled behind one
            // that will not complete.
            mBusy = false;
        }
        mWriteCharacteristic = null;
        if (mGatt != null) {
            // close ends the connection too, and no more callbacks arrive for this client
            // afterwards.
            mGatt.close();
            mGatt = null;
        }
    }

    private void write(byte[] command) {
        // Both checks are needed: the characteristic exists from service discovery on, but the
        // state turns CONNECTED only once notifications are on, so commands sent earlier are
        // logged and lost, not queued.
        if (mWriteCharacteristic == null || !CommunicationManager.getInstance().isBLEConnectted()) {
            LogUtils.w(TAG, "not connected, command dropped: " + command[0]);
            return;
        }
        enqueue(Request.newWriteRequest(mWriteCharacteristic, command));
    }

    private void enqueue(Request request) {
        synchronized (mRequests) {
            mRequests.add(request);
        }
        // Starts the request at once if GATT is idle; otherwise it waits for the current one's
        // completion.
        nextRequest();
    }

    private void nextRequest() {
        Request request;
        synchronized (mRequests) {
            // Only one request may be in flight; the next one starts from mRequestCallback.
            if (mBusy || mRequests.isEmpty()) {
                return;
            }
            mBusy = true;
            request = mRequests.poll();
        }
        // A refused start produces no GATT callback, so its completion is reported here with
        // success false; that frees mBusy and starts the next request, or for the notifications
        // request drops the link.
        if (!request.start(mGatt)) {
            mRequestCallback.onRequestComplete(request.getCharacteristic(), false, request.getType());
        }
    }

    /**
     * Runs on the main thread when a new lock gave no status in time: tells listeners, then ends
     * the link.
     */
    private final Runnable mFirstTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtils.w(TAG, "no status from " + mAddress + " in time");
            sendBroadcast(new Intent(CommunicationManager.ACTION_DEVICE_FRIST_TIMEOUT));
            linkLost();
        }
    };

    private final RequestCallback mRequestCallback = new RequestCallback() {
        @Override
        public void onRequestComplete(BluetoothGattCharacteristic characteristic, boolean success,
                                      Request.REQUEST_TYPE requestType) {
            // The notifications request is the last setup step; without notifications no answer
            // could arrive, so a failure drops the link.
            if (requestType == Request.REQUEST_TYPE.ENABLE_NOTIFICATIONS) {
                if (!success) {
                    linkLost();
                    return;
                }
                // CONNECTED has to be set before the status write, since write drops commands in
                // any other state; that write is queued while mBusy is still true and starts from
                // nextRequest below.
                CommunicationManager.getInstance().setConnectionState(HostAppService.this,
                        CommunicationManager.STATE_CONNECTED);
                write(new byte[]{CMD_STATUS});
            } else if (!success) {
                // A failed write is only logged and the queue moves on; the sender of the command
                // is not told.
                LogUtils.e(TAG, "write failed");
            }
            synchronized (mRequests) {
                // Cleared only after the completion is handled, so a request queued above waits
                // its turn.
                mBusy = false;
            }
            nextRequest();
        }
    };

    private final NotificationCallback mNotificationCallback = new NotificationCallback() {
        @Override
        public void onNotification(BluetoothGattCharacteristic characteristic) {
            // data[0] is the answer's command byte; Java bytes are signed, so value fields are
            // masked with 0xff to read 0..255.
            byte[] data = characteristic.getValue();
            Intent intent = null;
            switch (data[0]) {
                case CMD_STATUS:
                    // Any status answer cancels the first-time timeout, so a new lock that reports
                    // in time stays connected.
                    mHandler.removeCallbacks(mFirstTimeout);
                    intent = new Intent("action.RX_CURRENT_STATUS");
                    intent.putExtra("extra.mm_state", data[1] & 0xff);
                    intent.putExtra("extra.lock_state", data[2] & 0xff);
                    intent.putExtra("extra.battery_level", data[3] & 0xff);
                    intent.putExtra("extra.EXTRA_LOCK_ADDRESS", mAddress);
                    intent.putExtra("extra.lock_name", mName);
                    break;
                case CMD_SET_PASSWORD:
                case CMD_CHECK_PASSWORD:
                    intent = new Intent("action.RX_PASSWORD_RESULT");
                    // 1 marks a set answer, 2 a check answer.
                    intent.putExtra("extra.psw_action", data[0] == CMD_SET_PASSWORD ? 1 : 2);
                    intent.putExtra("extra.psw_result", data[1] & 0xff);
                    // Eight bytes or more means command, result and six customer digits; each
                    // digit byte is appended as its decimal number, so 1,2,3,4,5,6 becomes
                    // "123456".
                    if (data.length >= 8) {
                        StringBuilder customer = new StringBuilder();
                        for (int i = 2; i < 8; i++) {
                            customer.append(data[i]);
                        }
                        intent.putExtra("extra.EXTRA_PSW_CUSTOMER", customer.toString());
                    }
                    break;
                case CMD_MOVE:
                    intent = new Intent("action.RX_LOCK_RESULT");
                    intent.putExtra("extra.lock_result", data[1] & 0xff);
                    break;
                case CMD_RF_START_UP:
                    intent = new Intent("action.RX_LOCK_RF_START_UP");
                    break;
                case CMD_RF_STOP_UP:
                    intent = new Intent("action.RX_LOCK_RF_STOP_UP");
                    intent.putExtra("extra.EXTRA_LOCK_RF_STOP_UP", data[1] == 1);
                    break;
                case CMD_RF_LOCK_STATE:
                    // Receivers have to register for this exact action string.
                    intent = new Intent("extra.RX_LOCK_RF_LOCK_STATE");
                    intent.putExtra("extra.EXTRA_LOCK_RF_LOCK_STATE", data[1] == 1);
                    break;
                default:
                    // Unknown command bytes are logged and nothing is broadcast.
                    LogUtils.w(TAG, "unknown answer: " + data[0]);
                    return;
            }
            sendBroadcast(intent);
        }
    };

    /** GATT calls these on its own thread; each one is handled where it arrives. */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.i(TAG, "connection state: " + newState + ", status: " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Keeps the callback's client as the one later requests run on.
                mGatt = gatt;
                // Discovery has to finish before the lock service can be looked up; its result
                // comes in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect from the lock's side also goes through linkLost, which closes the
                // client.
                linkLost();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // A device without the lock service is not a lock, so the link is dropped.
            if (service == null) {
                LogUtils.e(TAG, "not a lock: no lock service");
                linkLost();
                return;
            }
            // Kept for write; the first queued request turns notifications on for fff2, which each
            // answer needs.
            mWriteCharacteristic = service.getCharacteristic(WRITE_UUID);
            enqueue(Request.newEnableNotificationsRequest(service.getCharacteristic(NOTIFY_UUID)));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the notifications request writes a descriptor, so each descriptor write
            // completes that request type.
            mRequestCallback.onRequestComplete(descriptor.getCharacteristic(), status == BluetoothGatt.GATT_SUCCESS,
                    Request.REQUEST_TYPE.ENABLE_NOTIFICATIONS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Completes the write request that is in flight, with the status deciding success.
            mRequestCallback.onRequestComplete(characteristic, status == BluetoothGatt.GATT_SUCCESS,
                    Request.REQUEST_TYPE.WRITE);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Answers and remote events arrive here on the GATT thread and are turned into
            // broadcasts.
            mNotificationCallback.onNotification(characteristic);
        }
    };
}
