/*
 * Robolectric tests of the settings activities. They cover the version label, the settings page's
 * three entries and its closing once no lock is left, the rename rules, and swipe-to-delete of
 * saved locks with its confirm dialog, including across a recreate. They also cover changing the
 * owner and customer passwords on a connected lock. setUp gives the lock passwords 654321 and
 * 111111 and saves it as owner, so every test starts with one saved lock named Home. Each activity
 * is built directly, and only the password change first launches the app for a live connection.
 */
package com.vallanex.bledemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.PhoneUser;
import com.vallanex.bledemo.R;
import com.vallanex.bledemo.database.DatabaseHelper;
import com.vallanex.bledemo.database.LockBean;
import com.vallanex.bledemo.util.APPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import phone.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private PhoneUser user;
    /**
     * The app's DatabaseHelper, used to set up saved locks and to check what each screen wrote.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        user = new PhoneUser();
        db = DatabaseHelper.getInstance(user.phone.app);
        user.lockHasPasswords();
        user.saveLock(LockBean.LOCK_ROLE.OWNER.ordinal());
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newSettingShowsTheAppVersion() {
        NewSettingActivity activity = Robolectric.buildActivity(NewSettingActivity.class).setup().get();
        // 1.0 is the version name the test build is expected to carry.
        assertEquals("1.0", text(activity, R.id.tv_version_name));
    }

    @Test
    public void settingOpensRenamePasswordAndLockScreensAndClosesWhenNoLockIsLeft() {
        // SettingActivity takes the current lock's address and name from APPUtils, and the rename
        // intent is expected to pass both on as extras.
        APPUtils.setWatchAddress(user.phone.app, PhoneUser.LOCK_ADDRESS);
        APPUtils.setWatchName(user.phone.app, "Home");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.rl_rename).performClick();
        Intent rename = shadow.getNextStartedActivity();
        assertEquals(NameModifyActivity.class.getName(), rename.getComponent().getClassName());
        assertEquals(PhoneUser.LOCK_ADDRESS, rename.getStringExtra("address"));
        assertEquals("Home", rename.getStringExtra("name"));
        activity.findViewById(R.id.rl_modify_password).performClick();
        assertEquals(PasswordModifyActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.rl_manage_locks).performClick();
        Intent locks = shadow.getNextStartedActivity();
        assertEquals(LocksRemoveActivity.class.getName(), locks.getComponent().getClassName());

        // Result code 100 is what LocksRemoveActivity returns after its last lock is removed, as
        // the swipe test checks. Receiving it makes this page finish.
        shadow.receiveResult(locks, 100, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renameUpdatesTheDatabaseAndTheWatchNameButRefusesTheSameOrABlankName() {
        Intent intent = new Intent().putExtra("address", PhoneUser.LOCK_ADDRESS).putExtra("name", "Home");
        NameModifyActivity activity = Robolectric.buildActivity(NameModifyActivity.class, intent).setup().get();
        EditText newName = activity.findViewById(R.id.newname);
        Button rename = activity.findViewById(R.id.btnRename);

        // The rename button is disabled, with a tip, for the unchanged name.
        newName.setText("Home");
        assertFalse(rename.isEnabled());
        assertEquals(activity.getString(R.string.name_same), text(activity, R.id.tipText));
        // A name made only of spaces also counts as empty and disables the button.
        newName.setText("   ");
        assertFalse(rename.isEnabled());
        assertEquals(activity.getString(R.string.name_null), text(activity, R.id.tipText));

        // A new name is written both to the saved lock and to the name APPUtils keeps.
        newName.setText("Garage");
        rename.performClick();
        assertEquals("Garage", db.queryLockBean(PhoneUser.LOCK_ADDRESS).getName());
        assertEquals("Garage", APPUtils.getWatchName(activity));
    }

    /**
     * Opens a row's swipe menu and presses its first item. position is a child index of the
     * ListView, so it counts visible rows only.
     */
    private void swipeAndDelete(LocksRemoveActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // Idling first lets the ListView lay out its rows, so getChildAt finds them.
        user.phone.idle();
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        // x is 20 px inside the list's right edge and y is the middle of the row.
        float x = list.getWidth() - 20;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN, a MOVE 200 px to the left and UP, 10 ms apart, are meant to slide the row's menu
        // open. The menu is taken as the row's second child, and its first child is the item
        // pressed.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x - 200, y, 0));
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        user.phone.idle();
    }

    @Test
    public void swipeMenuRemovesLocksButNotTheConnectedOneAndTheLastReturns100() {
        // A second lock is saved, and the first is made the current, connected lock, so row 0 is
        // the connected one.
        db.insertLock(new LockBean("C0:FF:EE:00:00:02", "Office", 0, 1, "VLX-Lock-02"));
        APPUtils.setWatchAddress(user.phone.app, PhoneUser.LOCK_ADDRESS);
        CommunicationManager.getInstance().setConnectionState(user.phone.app, CommunicationManager.STATE_CONNECTED);
        LocksRemoveActivity activity = Robolectric.buildActivity(LocksRemoveActivity.class).setup().get();

        // Deleting the connected lock is refused with the delete_in_connect toast.
        swipeAndDelete(activity, 0);
        assertEquals(activity.getString(R.string.delete_in_connect), user.toast());

        swipeAndDelete(activity, 1);
        // Deleting the other lock first asks for confirmation in a DialogFragment tagged
        // fragment_edit_se, and the row is removed only after its confirm button.
        DialogFragment confirm = (DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_edit_se");
        confirm.getDialog().findViewById(R.id.confrim).performClick();
        user.phone.idle();
        assertEquals(1, db.getAllLocks().size());

        // Once disconnected, the remaining lock can be removed. The test presses the confirm
        // fragment it found earlier.
        CommunicationManager.getInstance().setConnectionState(user.phone.app, CommunicationManager.STATE_DISCONNECTED);
        swipeAndDelete(activity, 0);
        confirm.getDialog().findViewById(R.id.confrim).performClick();
        user.phone.idle();
        assertTrue(db.getAllLocks().isEmpty());
        // Removing the last lock sets result 100 and finishes, which is the result SettingActivity
        // closes on.
        assertEquals(100, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRemoveConfirmationSurvivesTurningThePhone() {
        db.insertLock(new LockBean("C0:FF:EE:00:00:02", "Office", 0, 1, "VLX-Lock-02"));
        ActivityController<LocksRemoveActivity> controller = Robolectric.buildActivity(LocksRemoveActivity.class).setup();
        swipeAndDelete(controller.get(), 1);
        // The confirm is open before the recreate, and the fragment manager restores it under the
        // same tag on the new activity.
        controller.recreate();
        user.phone.idle();
        DialogFragment confirm = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("fragment_edit_se");
        assertEquals(controller.get().getString(R.string.remove_sure), ((TextView) confirm.getDialog().findViewById(R.id.content)).getText().toString());
        // Confirming on the restored dialog still removes a lock, leaving one.
        confirm.getDialog().findViewById(R.id.confrim).performClick();
        assertEquals(1, db.getAllLocks().size());
    }

    @Test
    public void passwordModifyChangesOwnerAndCustomerPasswordsAndRefusesAWrongOldOne() {
        // Launching and waiting CONNECT_DELAY connects the saved lock that the password change
        // talks to.
        user.launch();
        user.phone.advance(StandInLock.CONNECT_DELAY);
        PasswordModifyActivity activity = Robolectric.buildActivity(PasswordModifyActivity.class).setup().get();
        EditText old = activity.findViewById(R.id.old_password);
        EditText input = activity.findViewById(R.id.input_password);
        EditText ensure = activity.findViewById(R.id.ensure_password);
        View ok = activity.findViewById(R.id.log_in);

        // With a wrong old password, the ori_mm_error toast shows and the lock's owner password
        // must stay 654321.
        old.setText("000001");
        input.setText("222222");
        ensure.setText("222222");
        ok.performClick();
        user.phone.idle();
        assertEquals(activity.getString(R.string.ori_mm_error), user.toast());
        assertEquals("654321", user.lock.ownerPassword);

        // With the right old password, advancing 1000 ms lets the change reach both the lock and
        // the saved row.
        old.setText("654321");
        ok.performClick();
        user.phone.advance(1000);
        assertEquals("222222", user.lock.ownerPassword);
        assertEquals("222222", db.queryLockBean(PhoneUser.LOCK_ADDRESS).getPassword());

        // btn_owner switches the form to the customer password, whose old value is 111111.
        activity.findViewById(R.id.btn_owner).performClick();
        old.setText("111111");
        input.setText("333333");
        ensure.setText("333333");
        ok.performClick();
        user.phone.advance(1000);
        assertEquals("333333", user.lock.customerPassword);
        assertEquals("333333", db.queryLockBean(PhoneUser.LOCK_ADDRESS).getCustomerPassword());
    }
}
