package com.vallanex.bledemo;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.vallanex.bledemo.database.DatabaseHelper;
import com.vallanex.bledemo.database.LockBean;
import com.vallanex.bledemo.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import phone.StandInLock;

/** Drives the app as its user would, on the host's phone with a stand-in lock in range. */
public class PhoneUser {

    public static final String LOCK_ADDRESS = "C0:FF:EE:00:00:01";

    public final Phone phone = new Phone();
    public final StandInLock lock;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public PhoneUser() {
        // The name carries the app's name_Prefix. The scan screen refuses the Speaker, which has
        // no prefix, as not a smart lock.
        lock = new StandInLock(phone, LOCK_ADDRESS, phone.app.getString(R.string.name_Prefix) + "-01");
    }

    /** The lock has had its passwords set: owner 654321, customer 111111. */
    public void lockHasPasswords() {
        lock.ownerPassword = "654321";
        lock.customerPassword = "111111";
    }

    /** A lock this phone has saved as its default, with the lock's own passwords. */
    public void saveLock(int role) {
        // Saved under the name "Home", which the main screen shows as "Home已连接".
        LockBean bean = new LockBean(LOCK_ADDRESS, "Home", role, LockBean.LOCK_DEFAULT.DEFAULT.ordinal(),
                lock.device.getName());
        // Only an owner row stores the owner password. A customer row keeps "" there and holds
        // just the customer password.
        bean.setPassword(role == LockBean.LOCK_ROLE.OWNER.ordinal() ? lock.ownerPassword : "");
        bean.setCustomerPassword(lock.customerPassword);
        DatabaseHelper.getInstance(phone.app).insertLock(bean);
    }

    /** Launches the app, agreement accepted, and runs past the splash. */
    public MainActivity launch() {
        // Without this flag a start shows AgreementDialog instead of the screens (see
        // MainActivityTest).
        phone.app.getSharedPreferences("agreement", 0).edit().putBoolean("isConfirm", true).commit();
        return start();
    }

    /** Launches the app as it is and runs past the splash. */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // 2000 ms runs the clock past the splash delay, so content_frame holds a screen
        // afterwards.
        phone.advance(2000);
        return activity;
    }

    public Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        // Only valid once a screen is in content_frame and its view exists; before that this
        // throws NullPointerException.
        return (T) screen().getView().findViewById(id);
    }

    public void click(int id) {
        // Idles the main looper so the click's posted work has run before the test checks.
        view(id).performClick();
        phone.idle();
    }

    /**
     * Unlike click, this does not idle. It is normally followed by a click that does.
     */
    public void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Taps a row of the scan list and waits for the link. */
    public void tapDevice(int position) {
        ListView list = view(R.id.list);
        // populateItems gives the ListView its child rows, so performItemClick has a row to tap.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        phone.idle();
    }

    /** From the scan screen: the lock is found, tapped, connected and has told its status. */
    public void connectNewLock() {
        lock.advertise();
        tapDevice(0);
        // CONNECT_DELAY lets the link come up and the lock send its status.
        phone.advance(StandInLock.CONNECT_DELAY);
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
