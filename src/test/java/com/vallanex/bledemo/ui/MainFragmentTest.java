/*
 * Robolectric tests of the main screen for a lock saved as the default. They cover reconnecting
 * and checking the stored password at start, the connect button, raising and lowering with their
 * pictures, a refused descent, closing mid-move, remote moves, battery colours, a refused stored
 * password, a dropped link and sharing. setUp gives the lock passwords 654321 and 111111 and saves
 * it as owner before any launch, so the app opens on this screen. Pictures are checked by the
 * resource IDs their backgrounds were built from.
 */
package com.vallanex.bledemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.PhoneUser;
import com.vallanex.bledemo.R;
import com.vallanex.bledemo.database.DatabaseHelper;
import com.vallanex.bledemo.database.LockBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import phone.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private PhoneUser user;

    @Before
    public void setUp() {
        user = new PhoneUser();
        user.lockHasPasswords();
        user.saveLock(LockBean.LOCK_ROLE.OWNER.ordinal());
    }

    /** Starts the app on the saved lock, which reconnects and checks the stored password. */
    private void start() {
        user.launch();
        user.phone.advance(StandInLock.CONNECT_DELAY);
    }

    private String info() {
        return ((TextView) user.view(R.id.connect_info)).getText().toString();
    }

    /**
     * Robolectric's shadow records the drawable resource each background was created from, so
     * tests compare pictures by ID rather than by pixels.
     */
    private int background(int id) {
        return shadowOf(((View) user.view(id)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void savedLockReconnectsAndItsStoredPasswordIsChecked() {
        start();
        assertTrue(user.screen() instanceof MainFragment);
        assertTrue(CommunicationManager.getInstance().isBLEConnectted());
        // The text is the saved name Home followed by the connected state.
        assertEquals("Home已连接", info());
        assertEquals(R.drawable.connect, background(R.id.connect_btn));
        assertEquals(R.drawable.batty_cl_g, background(R.id.battery_bg));
    }

    @Test
    public void connectButtonDisconnectsAndConnectsAgain() {
        start();
        // The first click disconnects and marks the disconnect as made by the host. The second
        // click reconnects after CONNECT_DELAY.
        user.click(R.id.connect_btn);
        assertFalse(CommunicationManager.getInstance().isBleConnecttedOrConnectting());
        assertTrue(CommunicationManager.getInstance().HOST_DISCONNECT);
        assertEquals("Home未连接", info());
        user.click(R.id.connect_btn);
        user.phone.advance(StandInLock.CONNECT_DELAY);
        assertEquals("Home已连接", info());
    }

    @Test
    public void upAndDownMoveTheLockAndItsPicture() {
        start();
        // imageView1 raises the lock: the parking picture becomes p_ and the car picture is
        // hidden.
        user.click(R.id.imageView1);
        assertTrue(user.lock.up);
        assertEquals(R.drawable.p_, background(R.id.parking));
        assertEquals(View.INVISIBLE, ((ImageView) user.view(R.id.upDownCar)).getVisibility());
        // Raising a lock that is already up only shows the state_already toast.
        user.click(R.id.imageView1);
        assertEquals(user.activity.getString(R.string.state_already), user.toast());
        // imageView2 lowers the lock and brings back the p picture and the visible car.
        user.click(R.id.imageView2);
        assertFalse(user.lock.up);
        assertEquals(R.drawable.p, background(R.id.parking));
        assertEquals(View.VISIBLE, ((ImageView) user.view(R.id.upDownCar)).getVisibility());
    }

    /** A customer's lock is left disconnected at the start: UP connects, checks and then raises it. */
    @Test
    public void upWhileDisconnectedConnectsChecksThePasswordAndRaises() {
        // The lock is saved again with the customer role before launch, and the app is then
        // expected to leave it disconnected.
        user.saveLock(LockBean.LOCK_ROLE.CUSTOMER.ordinal());
        start();
        assertFalse(CommunicationManager.getInstance().isBleConnecttedOrConnectting());
        // The UP press itself connects, checks the password after CONNECT_DELAY and then raises
        // the lock.
        user.click(R.id.imageView1);
        user.phone.advance(StandInLock.CONNECT_DELAY);
        assertEquals("Home已连接", info());
        assertTrue(user.lock.up);
        assertEquals(R.drawable.p_, background(R.id.parking));
        assertEquals(View.INVISIBLE, ((ImageView) user.view(R.id.upDownCar)).getVisibility());
    }

    @Test
    public void aDescentTheLockRefusesShowsItStillUp() {
        // The lock starts up and blocked, so the descent is refused and the screen must keep the
        // raised pictures.
        user.lock.up = true;
        user.lock.blocked = true;
        start();
        user.click(R.id.imageView2);
        assertEquals("下降失败", user.toast());
        assertTrue(user.lock.up);
        assertEquals(R.drawable.p_, background(R.id.parking));
        assertEquals(View.INVISIBLE, ((ImageView) user.view(R.id.upDownCar)).getVisibility());
    }

    /** Closing the app while a move waits for the lock and the battery blinks ends it all. */
    @Test
    public void closingMidMoveEndsTheScreensMessagesAndThread() throws InterruptedException {
        // A battery of 15 is low enough for the red battery display checked in lowBatteryShowsRed.
        user.lock.battery = 15;
        start();
        // Put to sleep after connecting, the lock leaves the UP press waiting for an answer.
        // performClick without idle keeps that wait pending when the activity is destroyed.
        user.lock.asleep = true;
        ((View) user.view(R.id.imageView1)).performClick();
        HandlerThread thread = ReflectionHelpers.getField(user.screen(), "mThread");
        user.controller.pause().stop().destroy();
        // Advancing 4000 ms lets any delayed message fall due, yet the screen's thread must still
        // end within one second.
        user.phone.advance(4000);
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void movesByTheLocksRemoteShowOnTheScreen() {
        start();
        // pressRemote moves the lock without any click in the app, and the parking picture must
        // follow each move.
        user.lock.pressRemote(true);
        assertEquals(R.drawable.p_, background(R.id.parking));
        user.lock.pressRemote(false);
        assertEquals(R.drawable.p, background(R.id.parking));
    }

    @Test
    public void lowBatteryShowsRed() {
        // A battery of 15 gives the red frame and the battery2 icon.
        user.lock.battery = 15;
        start();
        assertEquals(R.drawable.batty_cl_r, background(R.id.battery_bg));
        assertEquals(R.drawable.battery2, background(R.id.battery_icon));
    }

    @Test
    public void storedPasswordTheLockRefusesLeadsToThePasswordScreen() {
        // The lock's owner password changes after setUp saved 654321, so the stored password is
        // refused at start.
        user.lock.ownerPassword = "999999";
        start();
        assertEquals(user.activity.getString(R.string.mm_error), user.toast());
        assertTrue(user.screen() instanceof PasswordFragment);
        // The refused password is also wiped from the saved lock, leaving an empty string.
        assertEquals("", DatabaseHelper.getInstance(user.phone.app).queryLockBean(PhoneUser.LOCK_ADDRESS).getPassword());
    }

    @Test
    public void droppedLinkShowsDisconnected() {
        start();
        // dropLink ends the link from the lock's side, and the screen then shows the lock as not
        // connected.
        user.lock.dropLink();
        assertFalse(CommunicationManager.getInstance().isBleConnecttedOrConnectting());
        assertEquals("Home未连接", info());
    }

    @Test
    public void shareHandsTheLockNameAndCustomerPasswordToTheShareSheet() {
        start();
        // Share starts a chooser. Its wrapped intent's text contains the lock's advertised name
        // and ends with the customer password 111111.
        user.click(R.id.share);
        Intent chooser = shadowOf(user.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(user.lock.device.getName()) && text.endsWith("111111"));
    }
}
