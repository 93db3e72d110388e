/*
 * Robolectric tests of the scan screen with two devices in range: the advertising lock and a named
 * device that is not a lock. They cover the rows listed and what tapping each does, and a device
 * reported by the LE scan callback while the list is shown. They also cover the end of the lookup
 * thread when the activity is destroyed, and the search field's filter with its clear icon.
 */
package com.vallanex.bledemo.ble.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.PhoneUser;
import com.vallanex.bledemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {

    private PhoneUser user;

    @Before
    public void setUp() {
        user = new PhoneUser();
        user.launch();
        user.lock.advertise();
        BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
        shadowOf(speaker).setName("Speaker");
        user.phone.inRange(speaker);
    }

    @Test
    public void scanListsTheLockAndTapConnectsWithTheFirstTimeTip() {
        assertTrue(user.screen() instanceof ScanFragment);
        ListView list = user.view(R.id.list);
        // Row 0 is the lock and row 1 the other device, as the taps below rely on.
        assertEquals(2, list.getAdapter().getCount());

        // Tapping the non-lock row only shows the not_smart_lock toast, and no connection is
        // started.
        user.tapDevice(1);
        assertEquals(user.activity.getString(R.string.not_smart_lock), user.toast());
        assertTrue(!CommunicationManager.getInstance().isBleConnecttedOrConnectting());

        // Tapping the lock row starts connecting and shows the first-time tip while the connection
        // is still pending.
        user.tapDevice(0);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        assertEquals("亲，首次连接会慢一些", ((TextView) tip.findViewById(R.id.content)).getText().toString());
        assertTrue(CommunicationManager.getInstance().isBleConnectting());
    }

    /**
     * The lookup thread's work reaches the adapter only through the main thread, so the adapter
     * never holds more rows than the ListView was told of, which makes a ListView throw.
     */
    @Test
    public void aDeviceFoundWhileTheListIsShownJoinsItOnTheMainThread() {
        ListView list = user.view(R.id.list);
        BluetoothDevice watch = ShadowBluetoothDevice.newInstance("22:33:44:55:66:77");
        shadowOf(watch).setName("Watch");
        // Calls each registered LE scan callback directly, as the radio would on finding the
        // watch.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(user.phone.adapter).getLeScanCallbacks()) {
            callback.onLeScan(watch, -60, new byte[0]);
        }
        // Only background work has run so far, so the adapter must not yet count a row the
        // ListView has not been told of.
        user.phone.idleBackground();
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Once the main looper runs, the watch joins as the third row.
        user.phone.idle();
        assertEquals(3, list.getCount());
    }

    @Test
    public void closingTheAppEndsTheScanThread() throws InterruptedException {
        // mThread is read by reflection. After destroy, join waits up to one second for the thread
        // to end.
        HandlerThread thread = ReflectionHelpers.getField(user.screen(), "mThread");
        user.controller.pause().stop().destroy();
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void searchFieldFiltersTheListAndItsClearIconShowsAllAgain() {
        ListView list = user.view(R.id.list);
        EditText search = user.view(R.id.address_input);
        // The lower-case query keeps only the row named Speaker.
        search.setText("speak");
        user.phone.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Speaker", ((ScanFragment.Device) list.getAdapter().getItem(0)).name);

        long now = SystemClock.uptimeMillis();
        // A release 5 px inside the right edge lands in ClearEditText's icon zone, so the field is
        // emptied and the filter is reset to show both rows.
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, search.getWidth() - 5, 5, 0));
        user.phone.idle();
        assertEquals("", search.getText().toString());
        assertEquals(2, list.getAdapter().getCount());
    }
}
