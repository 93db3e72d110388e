/*
 * Robolectric tests of the password screen that follows connecting a new lock. They cover setting
 * an owner password on a lock that has none, logging in as owner or customer to a lock that has
 * passwords, and five wrong tries. enter types into input_password and presses log_in; saved reads
 * the lock's saved row by its address.
 */
package com.vallanex.bledemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.PhoneUser;
import com.vallanex.bledemo.R;
import com.vallanex.bledemo.ble.scanner.ScanFragment;
import com.vallanex.bledemo.database.DatabaseHelper;
import com.vallanex.bledemo.database.LockBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordFragmentTest {

    private PhoneUser user;

    @Before
    public void setUp() {
        user = new PhoneUser();
    }

    private LockBean saved() {
        return DatabaseHelper.getInstance(user.phone.app).queryLockBean(PhoneUser.LOCK_ADDRESS);
    }

    private void enter(String password) {
        user.type(R.id.input_password, password);
        user.click(R.id.log_in);
    }

    @Test
    public void newLockGetsASixDigitOwnerPasswordTypedTwice() {
        user.launch();
        user.connectNewLock();
        assertTrue(user.screen() instanceof PasswordFragment);

        // Six zeros are refused with mm_all_zero, and a confirmation that differs is refused with
        // mm_same.
        user.type(R.id.ensure_password, "000000");
        enter("000000");
        assertEquals(user.activity.getString(R.string.mm_all_zero), user.toast());
        user.type(R.id.ensure_password, "123457");
        enter("123456");
        assertEquals(user.activity.getString(R.string.mm_same), user.toast());
        // Neither refused entry reached the lock, whose owner password is still empty.
        assertEquals("", user.lock.ownerPassword);

        // A matching pair sets the lock's owner password and saves the lock as owner. It then
        // opens the main screen, which names the lock by its advertised name.
        user.type(R.id.ensure_password, "123456");
        enter("123456");
        assertEquals("123456", user.lock.ownerPassword);
        assertEquals(LockBean.LOCK_ROLE.OWNER.ordinal(), saved().getRole());
        assertEquals("123456", saved().getPassword());
        assertTrue(user.screen() instanceof MainFragment);
        assertEquals(user.lock.device.getName() + "已连接", ((TextView) user.view(R.id.connect_info)).getText().toString());
    }

    @Test
    public void rightOwnerPasswordSavesTheLockWithItsCustomerPassword() {
        user.lockHasPasswords();
        user.launch();
        user.connectNewLock();
        enter("654321");
        assertTrue(user.screen() instanceof MainFragment);
        assertEquals("654321", saved().getPassword());
        assertEquals("111111", saved().getCustomerPassword());
    }

    @Test
    public void rightCustomerPasswordSavesTheLockAsACustomer() {
        user.lockHasPasswords();
        user.launch();
        user.connectNewLock();
        // After btn_owner is clicked, the entry is taken as a customer password and the lock is
        // saved with the customer role.
        user.click(R.id.btn_owner);
        enter("111111");
        assertTrue(user.screen() instanceof MainFragment);
        assertEquals(LockBean.LOCK_ROLE.CUSTOMER.ordinal(), saved().getRole());
        assertEquals("111111", saved().getCustomerPassword());
    }

    @Test
    public void fifthWrongPasswordMarksTheLockUntrustedAndGoesBack() {
        user.lockHasPasswords();
        user.launch();
        user.connectNewLock();
        // The toast counts down the remaining tries: 4 after the first wrong entry, 1 after the
        // fourth.
        for (int i = 1; i <= 4; i++) {
            enter("000001");
            assertEquals("密码错误，还可以尝试" + (5 - i) + "次", user.toast());
        }
        // The fifth wrong entry shows mm_error_too_much, returns to the scan screen, disconnects
        // and records the lock's address.
        enter("000001");
        assertEquals(user.activity.getString(R.string.mm_error_too_much), user.toast());
        assertTrue(user.screen() instanceof ScanFragment);
        assertFalse(CommunicationManager.getInstance().isBleConnecttedOrConnectting());
        // The untrusted_locks table is read with raw SQL to confirm the lock's address was stored
        // there.
        Cursor untrusted = DatabaseHelper.getInstance(user.phone.app).getReadableDatabase()
                .rawQuery("SELECT address FROM untrusted_locks", null);
        assertTrue(untrusted.moveToFirst());
        assertEquals(PhoneUser.LOCK_ADDRESS, untrusted.getString(0));
        untrusted.close();
    }
}
