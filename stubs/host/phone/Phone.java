package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.vallanex.bledemo.BleDemoApplication;
import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.ble.profile.HostAppService;
import com.vallanex.bledemo.database.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Stand-in for the phone around the app, on Robolectric (the host): a new process with Bluetooth
 * LE present and on, the user's grants, and the system's part of starting the app's services
 * (Robolectric only records startService; this hands each intent to the one HostAppService, as a
 * message on the main thread, as the system does).
 */
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ServiceController<HostAppService> service;
    private int startId;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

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

    /**
     * Runs all that is due now, as a phone's main thread does: one message at a time, each service
     * start the app has asked for queued behind the messages already due, and the other loopers.
     */
    public void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Intent start = intent;
                mainThread.post(() -> startCommand(start));
            }
            if (!main.isIdle()) {
                main.runOneTask();
                continue;
            }
            idleBackground();
            if (shadowOf(app).peekNextStartedService() == null && main.isIdle()) {
                return;
            }
        }
    }

    /** Runs what is due on the app's background threads, and nothing on the main one. */
    public void idleBackground() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** One service start, as the system runs it; ServiceController's own calls would idle the looper. */
    private void startCommand(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(HostAppService.class, intent);
            ReflectionHelpers.callInstanceMethod(service, "attach");
            service.get().onCreate();
        }
        service.get().onStartCommand(intent, 0, ++startId);
    }

    /** Lets time pass on the phone's clock, running each message when it falls due. */
    public void advance(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        idle();
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            long next = main.getNextScheduledTaskTime().toMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis((next > 0 ? Math.min(next, end) : end) - SystemClock.uptimeMillis()));
            idle();
        }
    }
}
