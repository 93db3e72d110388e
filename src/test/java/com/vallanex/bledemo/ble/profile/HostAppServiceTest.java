/*
 * Robolectric tests of the BLE service as seen from outside: the broadcast intents it sends after
 * talking to the lock, the bytes it writes to the lock's GATT connection, and the timeout for a
 * new lock that never reports. setUp gives the lock an owner and a customer password and launches
 * past the agreement and splash, so each test starts on the scan screen with nothing connected.
 */
package com.vallanex.bledemo.ble.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.PhoneUser;
import com.vallanex.bledemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostAppServiceTest {

    private PhoneUser user;

    @Before
    public void setUp() {
        user = new PhoneUser();
        user.lockHasPasswords();
        user.launch();
    }

    /**
     * Walks the recorded broadcasts from the newest back, so a repeated action yields its latest
     * intent. Returns null when that action was never sent.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(user.phone.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void wireFormatBothWays() {
        user.connectNewLock();
        // connectNewLock waits CONNECT_DELAY, by which time the lock has reported its status. This
        // broadcast carries that status with the lock's address and advertised name.
        Intent status = lastBroadcast("action.RX_CURRENT_STATUS");
        assertEquals(1, status.getIntExtra("extra.mm_state", -1));
        assertEquals(1, status.getIntExtra("extra.lock_state", -1));
        assertEquals(80, status.getIntExtra("extra.battery_level", -1));
        assertEquals(PhoneUser.LOCK_ADDRESS, status.getStringExtra("extra.EXTRA_LOCK_ADDRESS"));
        assertEquals(user.lock.device.getName(), status.getStringExtra("extra.lock_name"));

        // The first GATT object opened on the lock's device is the one created by connectNewLock's
        // tap, and every later write is read from it.
        BluetoothGatt gatt = shadowOf(user.lock.device).getBluetoothGatts().get(0);
        Bundle check = new Bundle();
        check.putIntArray("extra.EXTRA_PASSWORD", new int[]{6, 5, 4, 3, 2, 1});
        check.putInt("extra.EXTRA_ROLE", 0);
        // With role 0 and digits 6 5 4 3 2 1, the written frame is expected to be a leading 3,
        // then the role byte, then the six digits in the order given.
        CommunicationManager.getInstance().sendBLEEvent(user.activity, "action.CHECKING_PASSWORD", check);
        user.phone.idle();
        assertArrayEquals(new byte[]{3, 0, 6, 5, 4, 3, 2, 1}, shadowOf(gatt).getLatestWrittenBytes());
        Intent result = lastBroadcast("action.RX_PASSWORD_RESULT");
        assertEquals(2, result.getIntExtra("extra.psw_action", -1));
        assertEquals(16, result.getIntExtra("extra.psw_result", -1));
        // The reply also hands back the customer password that lockHasPasswords gave the lock.
        assertEquals("111111", result.getStringExtra("extra.EXTRA_PSW_CUSTOMER"));

        // This is the Intent form of sendBLEEvent. With EXTRA_IS_UP true, the write is expected to
        // be 4, 1, 1.
        Intent up = new Intent("action.SEND_BUTTON_EVENT");
        up.putExtra("action.CHECKING_PASSWORD", false);
        up.putExtra("extra.EXTRA_IS_UP", true);
        CommunicationManager.getInstance().sendBLEEvent(user.activity, up);
        user.phone.idle();
        assertArrayEquals(new byte[]{4, 1, 1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(32, lastBroadcast("action.RX_LOCK_RESULT").getIntExtra("extra.lock_result", -1));
    }

    @Test
    public void newLockThatDoesNotReportInTimeIsDisconnected() {
        // An asleep lock never reports its status, so only the first-time broadcast is sent and
        // the timeout has to run.
        user.lock.asleep = true;
        user.connectNewLock();
        assertNotNull(lastBroadcast(CommunicationManager.ACTION_DEVICE_FRIST_TIME));
        // Advancing exactly FIRST_TIME_TIMEOUT is enough for the tip dialog, the disconnect and
        // the state broadcast checked below.
        user.phone.advance(HostAppService.FIRST_TIME_TIMEOUT);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请关闭蓝牙，再重新打开", ((TextView) tip.findViewById(R.id.content)).getText().toString());
        assertFalse(CommunicationManager.getInstance().isBleConnecttedOrConnectting());
        assertEquals(4, lastBroadcast(CommunicationManager.ACTION_CONNECTION_STATE_CHANGE)
                .getIntExtra("extra.connection_state_new", -1));
    }
}
