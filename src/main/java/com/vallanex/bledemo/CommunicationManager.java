package com.vallanex.bledemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.vallanex.bledemo.ble.profile.HostAppService;

/**
 * The app's view of the link to a lock: its connection state, as HostAppService reports it, and
 * the way commands are handed to that service.
 */
public class CommunicationManager {

    public static final String ACTION_CONNECTION_STATE_CHANGE = "com.vallanex.bledemo.action.CONNECTION_STATE_CHANGE";
    public static final String ACTION_DEVICE_FRIST_TIME = "com.vallanex.bledemo.action.DEVICE_FRIST_TIME";
    public static final String ACTION_DEVICE_FRIST_TIMEOUT = "com.vallanex.bledemo.action.DEVICE_FRIST_TIMEOUT";
    /** Signature permission that a sender needs to reach the app's receivers below API 33. */
    private static final String PERMISSION_APP_BROADCAST = "com.vallanex.bledemo.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    /** Values of "extra.connection_state_new". */
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTED = 4;

    private static CommunicationManager sInstance;

    /** True once the user has disconnected, so MainFragment does not reconnect by itself. */
    public boolean HOST_DISCONNECT = false;
    /** Bluetooth name of the connected device. */
    public String DEVICE_REAL_NAME = "";

    /**
     * Starts disconnected, so isBLEConnectted() stays false until HostAppService reports
     * STATE_CONNECTED.
     */
    private int mState = STATE_DISCONNECTED;

    /**
     * Lazily created once per process. Every caller shares the same state and flags.
     */
    public static synchronized CommunicationManager getInstance() {
        if (sInstance == null) {
            sInstance = new CommunicationManager();
        }
        return sInstance;
    }

    public boolean isBLEConnectted() {
        return mState == STATE_CONNECTED;
    }

    public boolean isBleConnectting() {
        return mState == STATE_CONNECTING;
    }

    public boolean isBleConnecttedOrConnectting() {
        return isBLEConnectted() || isBleConnectting();
    }

    /** Called by HostAppService: records the state and broadcasts it. */
    public void setConnectionState(Context context, int state) {
        // The state is stored before the broadcast goes out, so a receiver that calls
        // isBLEConnectted() already sees the new value.
        mState = state;
        Intent intent = new Intent(ACTION_CONNECTION_STATE_CHANGE);
        intent.putExtra("extra.connection_state_new", state);
        // Receivers read the new state from "extra.connection_state_new".
        context.sendBroadcast(intent);
    }

    /**
     * Registers a receiver that only this app's broadcasts reach: not exported from API 33 on, and
     * below that behind the app's own signature permission.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, PERMISSION_APP_BROADCAST, null);
        }
    }

    /**
     * The action chooses the branch in HostAppService.onStartCommand, and the extras carry its
     * arguments.
     */
    public void sendBLEEvent(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        intent.putExtras(extras);
        sendBLEEvent(context, intent);
    }

    public void sendBLEEvent(Context context, Intent intent) {
        // setClass makes the intent explicit, so only HostAppService receives it. The action is
        // kept.
        intent.setClass(context, HostAppService.class);
        context.startService(intent);
    }
}
