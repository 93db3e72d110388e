package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.vallanex.bledemo.BleDemoApplication;
import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.ble.profile.HostAppService;
import com.vallanex.bledemo.database.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Stand-in for the phone around the app, on Robolectric (the host): a new process with Bluetooth
 * LE present and on, the user's grants, and the system's part of starting the app's services
 * (Robolectric only records startService; this hands each intent to the one HostAppService).
 */
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ServiceController<HostAppService> service;
    private int startId;

    public Phone() {
        // A new process: the app's one-instance classes start empty.
        BleDemoApplication.START = false;
        DatabaseHelper last = ReflectionHelpers.getStaticField(DatabaseHelper.class, "sInstance");
        if (last != null) {
            last.close();
        }
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CommunicationManager.class, "sInstance", null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A device in range: every LE scan the app has running sees it. */
    public void inRange(BluetoothDevice device) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        idle();
    }

    /** Runs all that is due now: the services the app has started, and the app's loopers. */
    public void idle() {
        for (int round = 0; round < 100; round++) {
            // Delivered first: an animation that runs until the lock answers keeps a looper busy.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) {
                    service = Robolectric.buildService(HostAppService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Lets time pass on the phone's clock, running what falls due. */
    public void advance(long millis) {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }
}
