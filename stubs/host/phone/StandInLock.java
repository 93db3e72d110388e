package phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.vallanex.bledemo.ble.profile.HostAppService;
import com.vallanex.bledemo.database.LockBean;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * Stand-in for the parking lock, a Bluetooth LE device that is not rebuilt here: on Robolectric's
 * Bluetooth shadows it answers scans, accepts the GATT link with the lock service of
 * HostAppService's wire format, and computes every answer from its own state.
 */
public class StandInLock {

    private static final int OWNER = LockBean.LOCK_ROLE.OWNER.ordinal();
    private static final int OK_OWNER = 16, OK_CUSTOMER = 32, FAILED = 48;
    /** How long the lock takes to accept a connection. */
    public static final long CONNECT_DELAY = 300;

    public final BluetoothDevice device;
    public String ownerPassword = "";
    public String customerPassword = "";
    public boolean up = false;
    public int battery = 80;
    /** An asleep lock takes the link but answers nothing. */
    public boolean asleep = false;
    /** Something stands in the lock's way: it refuses to move. */
    public boolean blocked = false;

    private final Phone phone;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;
    private int authorizedRole = -1;

    public StandInLock(Phone phone, String address, String name) {
        this.phone = phone;
        device = phone.adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The lock comes in range of the app's scan. */
    public void advertise() {
        phone.inRange(device);
    }

    /** Someone moves the lock with its remote. */
    public void pressRemote(boolean toUp) {
        if (up == toUp) {
            return;
        }
        up = toUp;
        if (toUp) {
            send(HostAppService.CMD_RF_START_UP);
            send(HostAppService.CMD_RF_STOP_UP, 1);
        } else {
            send(HostAppService.CMD_RF_LOCK_STATE, 1);
        }
        phone.idle();
    }

    /** The link drops, as when the phone leaves the lock's range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        phone.idle();
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(HostAppService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(HostAppService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(HostAppService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new LockSide());
        gatt = newGatt;
        notifying = false;
        authorizedRole = -1;
        handler.postDelayed(() -> shadow.notifyConnection(device.getAddress()), CONNECT_DELAY);
    }

    private void answer(byte[] command) {
        int role = command.length > 1 ? command[1] : OWNER;
        int ok = role == OWNER ? OK_OWNER : OK_CUSTOMER;
        switch (command[0]) {
            case HostAppService.CMD_STATUS:
                send(HostAppService.CMD_STATUS, ownerPassword.isEmpty() ? 0 : 1, up ? 3 : 1, battery);
                break;
            case HostAppService.CMD_SET_PASSWORD: {
                String password = digits(command);
                boolean allowed = ownerPassword.isEmpty() ? role == OWNER
                        : authorizedRole == OWNER || authorizedRole == role;
                if (!allowed) {
                    send(HostAppService.CMD_SET_PASSWORD, FAILED);
                    break;
                }
                if (role == OWNER) {
                    // A new lock's customer password starts as the owner's.
                    if (ownerPassword.isEmpty()) {
                        customerPassword = password;
                    }
                    ownerPassword = password;
                } else {
                    customerPassword = password;
                }
                send(HostAppService.CMD_SET_PASSWORD, ok);
                break;
            }
            case HostAppService.CMD_CHECK_PASSWORD: {
                String expected = role == OWNER ? ownerPassword : customerPassword;
                if (expected.isEmpty() || !expected.equals(digits(command))) {
                    authorizedRole = -1;
                    send(HostAppService.CMD_CHECK_PASSWORD, FAILED);
                } else if (role == OWNER) {
                    authorizedRole = role;
                    int[] answer = new int[8];
                    answer[0] = HostAppService.CMD_CHECK_PASSWORD;
                    answer[1] = OK_OWNER;
                    for (int i = 0; i < 6; i++) {
                        answer[2 + i] = customerPassword.charAt(i) - '0';
                    }
                    send(answer);
                } else {
                    authorizedRole = role;
                    send(HostAppService.CMD_CHECK_PASSWORD, OK_CUSTOMER);
                }
                break;
            }
            case HostAppService.CMD_MOVE: {
                boolean toUp = command[2] == 1;
                if (authorizedRole < 0 || up == toUp || blocked) {
                    send(HostAppService.CMD_MOVE, FAILED);
                } else {
                    up = toUp;
                    send(HostAppService.CMD_MOVE, ok);
                }
                break;
            }
        }
    }

    private static String digits(byte[] command) {
        StringBuilder password = new StringBuilder();
        for (int i = 2; i < command.length; i++) {
            password.append(command[i]);
        }
        return password.toString();
    }

    private void send(int... values) {
        if (!notifying || asleep) {
            return;
        }
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        notify.setValue(data);
        app.onCharacteristicChanged(gatt, notify);
    }

    /** Sits between the GATT link and the app: sees what the app writes and answers it. */
    private class LockSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = true;
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            handler.post(() -> answer(command));
        }
    }
}
