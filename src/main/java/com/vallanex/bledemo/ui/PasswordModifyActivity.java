/*
 * Changes a lock's six-digit owner or customer password over BLE in two rounds: the old password
 * is sent for checking, and only after the lock reports a matching check result is the new
 * password sent for setting. The confirm button validates the three fields and starts the flow by
 * posting START_CHECKING to mHandler. Results come back as "action.RX_PASSWORD_RESULT" broadcasts,
 * which EventReceiver turns into START_SETTING or STOP messages. Before each STOP it sets
 * mStopState, which tells the STOP case which fields to reset. A successful set writes the new
 * password to the database and to the cached LockBean.
 */
package com.vallanex.bledemo.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanex.bledemo.BleDemoApplication;
import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.R;
import com.vallanex.bledemo.database.LockBean;
import com.vallanex.bledemo.util.APPUtils;
import com.vallanex.bledemo.util.LogUtils;

public class PasswordModifyActivity extends Activity {
    /**
     * Why the last flow stopped. The STOP case only changes text for CHECK_FAIL and
     * SETTING_SUCCECSS; SET_FAIL and TIME_OUT just enable the controls again.
     */
    private enum STOP_STATE {
        SETTING_SUCCECSS, CHECK_FAIL, SET_FAIL, TIME_OUT,
    }

    private String TAG = "PasswordModifyFragment";
    private EditText oldMM, ensureMM;
    private LockBean lock = null;

    BroadcastReceiver mBroadCastReceiver;

    /**
     * Message codes for mHandler's switch; each value must differ from the others or two cases
     * would collide.
     */
    private final int START_CHECKING = 10000;
    private final int START_SETTING = 1003;
    private final int STOP = 1004;
    private final int TIME_OUT = 1005;
    /**
     * One decimal digit per element, filled by the confirm button just before START_CHECKING, e.g.
     * "123456" gives {1,2,3,4,5,6}; the handler sends these arrays as the password extra.
     */
    private int[] mOldMM = {0, 0, 0, 0, 0, 0};
    private int[] mNewMM = {0, 0, 0, 0, 0, 0};
    /**
     * Written just before a STOP message is posted and read only in the STOP case.
     */
    private STOP_STATE mStopState;
    /**
     * True selects the owner password, false the customer one. It decides the role extra sent to
     * the lock and which result code (16 or 32) counts as success.
     */
    private boolean setOwner;

    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception during setup is logged, and the remaining setup steps are skipped.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            mStopState = STOP_STATE.SETTING_SUCCECSS;
            LogUtils.d(TAG, "onCreateView");
            setContentView(R.layout.fragment_password2);

            TextView bt_name = (TextView) findViewById(R.id.lock_nmae);
            String name = APPUtils.getWatchName(this);
            String mac = APPUtils.getWatchAddress(this);
            // Cached record for the current lock address; the receiver reads its address and the
            // STOP case reads its stored passwords.
            lock = BleDemoApplication.getDB().queryLockBean(mac);
            bt_name.setText(name);

            findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            final EditText inputMM = (EditText) findViewById(R.id.input_password);
            ensureMM = (EditText) findViewById(R.id.ensure_password);
            oldMM = (EditText) findViewById(R.id.old_password);
            // Moves focus on to the new-password field once six characters are typed.
            oldMM.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() == 6) {
                        inputMM.requestFocus();
                    }
                }
            });
            // Moves focus on to the confirmation field once six characters are typed.
            inputMM.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() == 6) {
                        ensureMM.requestFocus();
                    }
                }
            });

            TextView title = (TextView) findViewById(R.id.psw_title);
            title.setText(getString(R.string.modify_mm));

            // Starts in owner mode. Each click flips the role, swaps the button background and
            // clears the old-password field, because the typed password belonged to the other
            // role.
            final Button roleChoose = (Button) findViewById(R.id.btn_owner);
            setOwner = true;
            roleChoose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (setOwner) {
                        setOwner = false;
                        roleChoose.setBackgroundResource(R.drawable.menu_keren);
                        oldMM.setText("");
                    } else {
                        setOwner = true;
                        roleChoose.setBackgroundResource(R.drawable.menu);
                        oldMM.setText("");
                    }
                }
            });

            final Button makesure = (Button) findViewById(R.id.log_in);
            Button setDefaultButton = (Button) findViewById(R.id.setDefaultbtn);
            TextView setDefaultView = (TextView) findViewById(R.id.setDefault);
            // The layout's set-default controls are hidden on this screen.
            setDefaultButton.setVisibility(View.INVISIBLE);
            setDefaultView.setVisibility(View.INVISIBLE);
            makesure.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String oldpsw = oldMM.getText().toString();
                    String newpsw = inputMM.getText().toString();
                    String againpsw = ensureMM.getText().toString();
                    // The non-short-circuit | evaluates all three checks, and any empty field
                    // shows the same toast.
                    if (oldpsw.equals("") | newpsw.equals("") | againpsw.equals("")) {
                        APPUtils.showToast(PasswordModifyActivity.this, getString(R.string.mm_null), Toast.LENGTH_SHORT);
                        return;
                    } else if (oldpsw.length() != 6) {
                        APPUtils.showToast(PasswordModifyActivity.this, getString(R.string.ori_mm_less), Toast.LENGTH_SHORT);
                        return;
                    } else if (newpsw.length() != 6) {
                        APPUtils.showToast(PasswordModifyActivity.this, getString(R.string.new_mm_less), Toast.LENGTH_SHORT);
                        return;
                    } else if (!newpsw.equals(againpsw)) {
                        APPUtils.showToast(PasswordModifyActivity.this, getString(R.string.mm_same), Toast.LENGTH_SHORT);
                        return;
                    } else if (oldpsw.equals(againpsw)) {
                        APPUtils.showToast(PasswordModifyActivity.this, getString(R.string.mm_equal), Toast.LENGTH_SHORT);
                        return;
                    } else if (newpsw.equals("000000")) {
                        APPUtils.showToast(PasswordModifyActivity.this, getString(R.string.mm_all_zero), Toast.LENGTH_SHORT);
                        return;
                    } else {
                        // Each character becomes one int, e.g. "907312" gives {9,0,7,3,1,2}; this
                        // relies on the fields holding only digits.
                        for (int i = 0; i < 6; i++)
                            mOldMM[i] = Integer.valueOf(oldpsw.substring(i, i + 1));

                        for (int j = 0; j < 6; j++)
                            mNewMM[j] = Integer.valueOf(againpsw.substring(j, j + 1));

                        // The BLE work runs from the handler, which also keeps the timeout.
                        mHandler.sendEmptyMessage(START_CHECKING);
                    }
                }
            });

            // The confirm listener above refers to mHandler, but it can only run after onCreate
            // returns, by which time mHandler is set.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bundle bundle = null;
                    switch (msg.what) {
                        // Locks the new-password inputs and the button, then sends the old digits
                        // and the role ordinal as a checking request.
                        case START_CHECKING:
                            makesure.setEnabled(false);
                            inputMM.setEnabled(false);
                            ensureMM.setEnabled(false);
                            bundle = new Bundle();
                            bundle.putIntArray("extra.EXTRA_PASSWORD", mOldMM);
                            bundle.putInt("extra.EXTRA_ROLE",
                                    (setOwner ? LockBean.LOCK_ROLE.OWNER.ordinal() : LockBean.LOCK_ROLE.CUSTOMER.ordinal()));
                            CommunicationManager.getInstance().sendBLEEvent(PasswordModifyActivity.this,
                                    "action.CHECKING_PASSWORD", bundle);
                            // Any earlier timeout is cleared first, so only one five-minute
                            // (300,000 ms) timeout is pending at a time.
                            removeMessages(TIME_OUT);
                            sendEmptyMessageDelayed(TIME_OUT, 5 * 60 * 1000);
                            break;
                        case START_SETTING:// detect password ok, setting password now
                            // Same as the checking round, but carries the new digits under the
                            // setting action.
                            makesure.setEnabled(false);
                            inputMM.setEnabled(false);
                            ensureMM.setEnabled(false);
                            bundle = new Bundle();
                            bundle.putIntArray("extra.EXTRA_PASSWORD", mNewMM);
                            bundle.putInt("extra.EXTRA_ROLE",
                                    (setOwner ? LockBean.LOCK_ROLE.OWNER.ordinal() : LockBean.LOCK_ROLE.CUSTOMER.ordinal()));
                            CommunicationManager.getInstance().sendBLEEvent(PasswordModifyActivity.this,
                                    "action.SETTING_PASSWORD", bundle);
                            removeMessages(TIME_OUT);
                            sendEmptyMessageDelayed(TIME_OUT, 5 * 60 * 1000);
                            break;
                        case STOP:// change password success or fail
                            // A failed check clears only the old password, so the user can retype
                            // it while keeping the new one.
                            if (mStopState == STOP_STATE.CHECK_FAIL) {
                                oldMM.setText("");
                            } else if (mStopState == STOP_STATE.SETTING_SUCCECSS) {
                                // On success the pending timeout is cancelled. The old field is
                                // refilled from the cached lock, which the receiver has already
                                // updated to the new password, so another change can start at
                                // once.
                                this.removeMessages(TIME_OUT);
                                if (setOwner) {
                                    oldMM.setText(lock.getPassword());
                                } else {
                                    oldMM.setText(lock.getCustomerPassword());
                                }
                                ensureMM.setText("");
                                inputMM.setText("");
                            }
                            // Every stop state ends here with the controls enabled again.
                            makesure.setEnabled(true);
                            inputMM.setEnabled(true);
                            ensureMM.setEnabled(true);
                            break;
                        case TIME_OUT:
                            APPUtils.showToast(PasswordModifyActivity.this, "\u0368通信超时！", Toast.LENGTH_SHORT);
                            // A timeout is no success: STOP only enables the controls again.
                            mStopState = STOP_STATE.TIME_OUT;
                            mHandler.sendEmptyMessage(STOP);
                        default:
                            break;
                    }
                }
            };
            findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } catch (Exception e) {
            LogUtils.e(TAG, "onCreateView() Exception!!");
            LogUtils.e(TAG, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver only exists between onResume and onPause, so results broadcast while the
        // screen is paused are not handled.
        registerBroadcastReceiver();
    }

    @Override
    public void onPause() {
        // Setting the field to null lets onDestroy and registerBroadcastReceiver tell whether a
        // receiver is still registered.
        if (mBroadCastReceiver != null) {
            unregisterReceiver(mBroadCastReceiver);
            mBroadCastReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mBroadCastReceiver != null) {
            unregisterReceiver(mBroadCastReceiver);
            mBroadCastReceiver = null;
        }
        // A pending five-minute timeout would otherwise fire on the closed screen.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void registerBroadcastReceiver() {
        // The null check prevents registering a second receiver when onResume runs again.
        if (mBroadCastReceiver == null) {
            IntentFilter filter = new IntentFilter("action.RX_PASSWORD_RESULT");
            mBroadCastReceiver = new EventReceiver();
            // Only broadcasts from this app reach it.
            CommunicationManager.registerAppReceiver(this, mBroadCastReceiver, filter);
        }
    }

    private class EventReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            LogUtils.d(TAG, "mReceiver: action = " + receivedAction);
            if (receivedAction.equals("action.RX_PASSWORD_RESULT")) {
                // A missing action gives -1, which matches neither branch, so the broadcast is
                // ignored. A missing result gives -1, which takes the failure branch.
                int action = intent.getIntExtra("extra.psw_action", -1);
                int result = intent.getIntExtra("extra.psw_result", -1);
                String newOwnerPassword = ensureMM.getText().toString();
                String newCustomerPassword = ensureMM.getText().toString();
                // action 1: result of setting, 2: result of checking; result 16: owner ok, 32: customer ok
                if (action == 1) {
                    // Success needs the code that matches the current role; for example, result 32
                    // while setOwner is true is reported as a set failure.
                    if ((result == 16) && setOwner) {
                        // The database and the cached lock are both updated before STOP runs, so
                        // the STOP case refills the old field with the new value.
                        BleDemoApplication.getDB().updatePassword(newOwnerPassword, setOwner, lock.getAddress());
                        lock.setPassword(ensureMM.getText().toString());
                        mStopState = STOP_STATE.SETTING_SUCCECSS;
                        // STOP is posted one second late, while the success toast is shown.
                        mHandler.sendEmptyMessageDelayed(STOP, 1 * 1000);
                        APPUtils.showToast(PasswordModifyActivity.this, getString(R.string.owner_mm_modify_sucess), Toast.LENGTH_SHORT);
                    } else if ((result == 32) && !setOwner) {
                        BleDemoApplication.getDB().updatePassword(newCustomerPassword, setOwner, lock.getAddress());
                        lock.setCustomerPassword(ensureMM.getText().toString());
                        mStopState = STOP_STATE.SETTING_SUCCECSS;
                        mHandler.sendEmptyMessageDelayed(STOP, 1 * 1000);
                        APPUtils.showToast(PasswordModifyActivity.this, getString(R.string.customer_set_sucess), Toast.LENGTH_SHORT);
                    } else {
                        APPUtils.showToast(PasswordModifyActivity.this, getString(R.string.set_fail), Toast.LENGTH_SHORT);
                        mStopState = STOP_STATE.SET_FAIL;
                        mHandler.sendEmptyMessage(STOP);
                    }
                } else if (action == 2) {
                    // The old password matched for this role, so the second round sends the new
                    // password.
                    if ((result == 16) && setOwner) {
                        mHandler.sendEmptyMessage(START_SETTING);
                    } else if ((result == 32) && !setOwner) {
                        mHandler.sendEmptyMessage(START_SETTING);
                    } else {
                        // A check failure from either role, or an unknown result, clears the old
                        // password through CHECK_FAIL.
                        APPUtils.showToast(PasswordModifyActivity.this, getString(R.string.ori_mm_error), Toast.LENGTH_SHORT);
                        mStopState = STOP_STATE.CHECK_FAIL;
                        mHandler.sendEmptyMessage(STOP);
                    }
                }
            }
        }

    }

    /**
     * Hides the soft keyboard from the window of the currently focused view, but only while the
     * input method is active.
     */
    protected void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            LogUtils.i(TAG, "hideInputMethod\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
