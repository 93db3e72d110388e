/*
 * Robolectric tests of MainActivity's start-up. They cover the agreement dialog on a first launch
 * with its two links and its confirm and cancel buttons, a second instance started while one runs,
 * and a recreate during the 2000 ms splash. They also check the choice between the scan screen and
 * the main screen, made by whether a lock is saved. PhoneUser.start launches without accepting the
 * agreement; launch accepts it first.
 */
package com.vallanex.bledemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.vallanex.bledemo.BleDemoApplication;
import com.vallanex.bledemo.PhoneUser;
import com.vallanex.bledemo.R;
import com.vallanex.bledemo.ble.scanner.ScanFragment;
import com.vallanex.bledemo.database.LockBean;
import com.vallanex.bledemo.view.AgreementDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private PhoneUser user;

    @Before
    public void setUp() {
        user = new PhoneUser();
    }

    /**
     * Builds TextActivity from the intent the dialog link started and returns its title, so each
     * link is checked by the page it opens.
     */
    private String textShownBy(Intent intent) {
        TextActivity text = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        return ((TextView) text.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void firstLaunchShowsTheAgreementUntilItIsConfirmed() {
        MainActivity activity = user.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog && dialog.isShowing());

        dialog.findViewById(R.id.tv_dialog_agreement).performClick();
        assertEquals("用户协议", textShownBy(shadowOf(activity).getNextStartedActivity()));
        dialog.findViewById(R.id.tv_dialog_policy).performClick();
        assertEquals("隐私政策", textShownBy(shadowOf(activity).getNextStartedActivity()));

        // After confirming, a fresh launch must show no new dialog, so the latest dialog is still
        // the same object as before the restart.
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());
        user.controller.pause().stop().destroy();
        Dialog before = ShadowDialog.getLatestDialog();
        user.start();
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void aSecondLaunchWhileTheAppRunsClosesAndLeavesTheFirstInCharge() {
        user.launch();
        // The second instance finishes itself at once, and destroying it leaves START set for the
        // first.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        assertTrue(BleDemoApplication.START);
    }

    @Test
    public void turningThePhoneDuringTheSplashShowsTheScreenOnceOnTheNewActivity() {
        // Accepts the agreement without calling launch, which would already build and set up an
        // activity of its own.
        user.phone.app.getSharedPreferences("agreement", 0).edit().putBoolean("isConfirm", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The recreate happens before the 2000 ms splash ends, and the new activity must still
        // show the scan screen once that time passes.
        controller.recreate();
        user.phone.advance(2000);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ScanFragment);
    }

    @Test
    public void cancellingTheAgreementClosesTheApp() {
        MainActivity activity = user.start();
        // Cancelling the agreement finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startShowsTheScanScreenWithoutASavedLockAndTheMainScreenWithOne() {
        user.launch();
        assertTrue(user.screen() instanceof ScanFragment);

        // The first activity is destroyed before the lock is saved, so the second launch reads the
        // saved lock and opens the main screen.
        user.controller.pause().stop().destroy();
        user.lockHasPasswords();
        user.saveLock(LockBean.LOCK_ROLE.OWNER.ordinal());
        user.launch();
        assertTrue(user.screen() instanceof MainFragment);
    }
}
