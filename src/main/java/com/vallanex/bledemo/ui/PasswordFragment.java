/*
 * Lets the user enter a six-digit lock password, either to check it against a lock that is already
 * set up or to set it for the first time, and sends it as a BLE event through
 * CommunicationManager. onCreateView reads the mode, address and name from the fragment arguments,
 * loads any saved LockBean, and wires the role toggle, the submit button and a Handler that
 * disables the inputs while a request is pending. onResume registers EventReceiver, which passes
 * each broadcast to processIntent. A success there saves or updates the lock row and moves to
 * MainFragment, while a failure re-enables the inputs and counts the attempt. A disconnect
 * broadcast, or no BLE link on resume, sends the user back.
 */
package com.vallanex.bledemo.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanex.bledemo.BleDemoApplication;
import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.R;
import com.vallanex.bledemo.ble.profile.HostAppService;
import com.vallanex.bledemo.database.DatabaseHelper;
import com.vallanex.bledemo.database.LockBean;
import com.vallanex.bledemo.util.APPUtils;
import com.vallanex.bledemo.util.LogUtils;

public class PasswordFragment extends BaseFragment {
	/**
	 * Null whenever no receiver is registered. Every unregister path checks it and then resets it
	 * to null, so the receiver is unregistered at most once and registerBroadcastReceiver can
	 * register again later.
	 */
	private BroadcastReceiver mBroadCastReceiver;
	private Intent mIntent;
	/**
	 * Counts failed checks for this fragment instance. On the fifth failure processIntent clears
	 * the saved password and leaves the screen.
	 */
	private int tryCount = 0;
	private String address, name;
	/**
	 * setAlready picks check mode (true) or first-time set mode (false). isOwner is the role the
	 * user has chosen, and it starts as owner in check mode.
	 */
	private boolean setAlready, isOwner;
	private EditText inputMM, ensureMM;
	private CheckBox mDefaultSet;
	private Handler mHandler;
	/**
	 * Handler message codes. DISABLE_VIEW also queues a delayed TIME_OUT, and ENABLE_VIEW removes
	 * it.
	 */
	private final int DISABLE_VIEW = 1000, ENABLE_VIEW = 1001, TIME_OUT = 1002;
	/**
	 * The saved row for this address, loaded only in check mode. Null means there is no row yet,
	 * so a successful check inserts a row instead of updating one.
	 */
	private LockBean lock = null;

	public PasswordFragment() {
		super.setLogTag("PasswordFragment");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any exception while building the view is logged, and the method returns null instead of
		// a view.
		try {
			LogUtils.d(TAG, "onCreateView");
			Bundle bundle = getArguments();
			if (bundle == null) {
				return null;
			}
			// A missing mm_state extra defaults to 1, so check mode applies unless the caller
			// passes another value.
			setAlready = bundle.getInt("extra.mm_state", 1) == 1;
			address = bundle.getString("extra.EXTRA_LOCK_ADDRESS", "");
			name = bundle.getString("extra.lock_name", "");
			View rootView = inflater.inflate(R.layout.fragment_password, null);
			TextView tvName = (TextView) rootView.findViewById(R.id.lock_nmae);
			String realname = APPUtils.getWatchName(getActivity());
			String watchAddress = APPUtils.getWatchAddress(getActivity());
			// When the app has a stored watch name, that name and its address replace the ones
			// from the arguments. The database lookup below and every later save then use the
			// stored address.
			if(realname==null||realname.equals("")){
				tvName.setText(name);
			}else{
				name=realname;
				address=watchAddress;
			}
			if(setAlready){
				lock = BleDemoApplication.getDB().queryLockBean(address);
			}
			ImageView goBack = (ImageView) rootView.findViewById(R.id.go_back);
			goBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					goback();
				}
			});
			inputMM = (EditText) rootView.findViewById(R.id.input_password);
			ensureMM = (EditText) rootView.findViewById(R.id.ensure_password);
			TextView tv = (TextView) rootView.findViewById(R.id.psw_title);
			RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.mm_bar);
			if (setAlready) {
				tv.setText(getActivity().getString(R.string.connect));
				ensureMM.setVisibility(View.GONE);
				rl.setBackgroundResource(R.drawable.bg_shuru);
			} else {
				tv.setText(getActivity().getString(R.string.mm_init));
				ensureMM.setVisibility(View.VISIBLE);
				rl.setBackgroundResource(R.drawable.mima_bg);
			}
			// Check mode shows the role toggle. The role starts as owner and is replaced by the
			// saved role if a row exists. A non-empty saved password for that role is pre-filled
			// into both fields.
			if (setAlready) {
				isOwner=true;
				final Button roleChoose = (Button) rootView.findViewById(R.id.btn_owner);
				if(lock != null){
					isOwner = lock.getRole() == LockBean.LOCK_ROLE.OWNER.ordinal();
					roleChoose.setBackgroundResource(isOwner ? R.drawable.menu : R.drawable.menu_keren);
				}
				if(lock != null && isOwner && !lock.getPassword().equals("")){
					String blePassword = lock.getPassword();
					inputMM.setText(blePassword);
					ensureMM.setText(blePassword);
				}else if (lock != null && !isOwner && !lock.getCustomerPassword().equals("")){
					String blePassword = lock.getCustomerPassword();
					inputMM.setText(blePassword);
					ensureMM.setText(blePassword);
				}
				roleChoose.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Switching role fills the fields from the saved row only when both fields
						// are empty, so text the user has typed is kept.
						if(isOwner){
							isOwner= false;
							roleChoose.setBackgroundResource(R.drawable.menu_keren);
							if(lock != null && inputMM.getText().toString().equals("") && ensureMM.getText().toString().equals("")){
								String blePassword = lock.getCustomerPassword();
								inputMM.setText(blePassword);
								ensureMM.setText(blePassword);
							}
						}else{
							isOwner= true;
							roleChoose.setBackgroundResource(R.drawable.menu);
							if(lock != null && inputMM.getText().toString().equals("") && ensureMM.getText().toString().equals("")){
								inputMM.setText(lock.getPassword());
								ensureMM.setText(lock.getPassword());
							}
						}
					}
				});
			} else {
				// Set mode always registers the user as owner, so the role bar is hidden.
				LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.button_bar);
				layout.setVisibility(View.GONE);
			}
			tvName.setText(name);
			inputMM.requestFocus();
			final Button btnLogin = (Button) rootView.findViewById(R.id.log_in);
			if (setAlready) {
				btnLogin.setText(getActivity().getString(R.string.connect));
			} else {
				btnLogin.setText(getActivity().getString(R.string.make_sure));
				// In set mode, focus moves to the confirm field as soon as six characters have
				// been typed.
				inputMM.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() == 6)
							ensureMM.requestFocus();
					}
				});
			}

			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String inputString = inputMM.getText().toString();
					String ensureString = ensureMM.getText().toString();
					// The checks run in this order: empty fields, then a length other than six,
					// then a mismatch (set mode only). For example, "12345" fails the length
					// check, and "123456" confirmed as "123457" in set mode fails the match check.
					if ((!setAlready && ensureString.equals("")) | inputString.equals("")) {
						APPUtils.showToast(getActivity(), getActivity().getString(R.string.mm_null), Toast.LENGTH_LONG);
						return;
					} else if (inputString.length() != 6) {
						APPUtils.showToast(getActivity(), getActivity().getString(R.string.mm_less), Toast.LENGTH_LONG);
						return;
					} else if (!setAlready && !inputString.equals(ensureString)) {
						APPUtils.showToast(getActivity(), getActivity().getString(R.string.mm_same), Toast.LENGTH_LONG);
						return;
					}
					Bundle bundle = new Bundle();
					int[] psw = new int[6];
					// Each character becomes one int, so "405912" becomes {4,0,5,9,1,2}.
					for (int i = 0; i < 6; i++)
						psw[i] = Integer.valueOf(inputString.substring(i, i + 1));
					// Check mode sends the chosen role's ordinal with the password. Set mode first
					// rejects one fixed value and then always sends the owner role. Either way the
					// inputs stay disabled until a result broadcast re-enables them.
					if (setAlready) {
						bundle.putIntArray("extra.EXTRA_PASSWORD", psw);
						bundle.putInt("extra.EXTRA_ROLE", isOwner ? LockBean.LOCK_ROLE.OWNER.ordinal() : LockBean.LOCK_ROLE.CUSTOMER.ordinal());
						CommunicationManager.getInstance().sendBLEEvent(getActivity(), "action.CHECKING_PASSWORD", bundle);
						mHandler.sendEmptyMessage(DISABLE_VIEW);
					} else {
						if(inputString.equals("000000")){
							APPUtils.showToast(getActivity(), getActivity().getString(R.string.mm_all_zero), Toast.LENGTH_LONG);
							return;
						}
						bundle.putIntArray("extra.EXTRA_PASSWORD", psw);
						bundle.putInt("extra.EXTRA_ROLE", LockBean.LOCK_ROLE.OWNER.ordinal());
						mHandler.sendEmptyMessage(DISABLE_VIEW);
						CommunicationManager.getInstance().sendBLEEvent(getActivity(), "action.SETTING_PASSWORD", bundle);
					}
				}
			});
			mDefaultSet = (CheckBox) rootView.findViewById(R.id.setDefaultbtn);
			mDefaultSet.setChecked(true);

			// Created after the click listeners but before any click can run, so mHandler is
			// already set when those listeners use it.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case DISABLE_VIEW:
						btnLogin.setEnabled(false);
						inputMM.setEnabled(false);
						ensureMM.setEnabled(false);
						mDefaultSet.setEnabled(false);
						// Queues TIME_OUT five minutes later (5 * 60 * 1000 = 300000 ms).
						sendEmptyMessageDelayed(TIME_OUT, 5 * 60 * 1000);
						break;
					case ENABLE_VIEW:
						btnLogin.setEnabled(true);
						inputMM.setEnabled(true);
						ensureMM.setEnabled(true);
						mDefaultSet.setEnabled(true);
						removeMessages(TIME_OUT);
						break;
					case TIME_OUT:
						break;
					}
				}
			};

			// Buttons that simulate password results from the device
			Button btnss = (Button) rootView.findViewById(R.id.btnss);
			Button btnsf = (Button) rootView.findViewById(R.id.btnsf);
			Button btnocs = (Button) rootView.findViewById(R.id.btnocs);
			Button btnocf = (Button) rootView.findViewById(R.id.btnocf);
			Button btnccs = (Button) rootView.findViewById(R.id.btnccs);
			Button btnccf = (Button) rootView.findViewById(R.id.btnccf);
			btnss.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent("action.RX_PASSWORD_RESULT");
					i.putExtra("extra.psw_action", 1);
					i.putExtra("extra.psw_result", 16);
					getActivity().sendBroadcast(i);
				}
			});
			btnsf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent("action.RX_PASSWORD_RESULT");
					i.putExtra("extra.psw_action", 1);
					i.putExtra("extra.psw_result", 48);
					getActivity().sendBroadcast(i);
				}
			});
			btnocs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent("action.RX_PASSWORD_RESULT");
					i.putExtra("extra.psw_action", 2);
					i.putExtra("extra.psw_result", 16);
					i.putExtra("extra.EXTRA_PSW_CUSTOMER", "123456");
					getActivity().sendBroadcast(i);
				}
			});
			btnocf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent("action.RX_PASSWORD_RESULT");
					i.putExtra("extra.psw_action", 2);
					i.putExtra("extra.psw_result", 48);
					getActivity().sendBroadcast(i);
				}
			});
			btnccs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent("action.RX_PASSWORD_RESULT");
					i.putExtra("extra.psw_action", 2);
					i.putExtra("extra.psw_result", 32);
					getActivity().sendBroadcast(i);
				}
			});
			btnccf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent("action.RX_PASSWORD_RESULT");
					i.putExtra("extra.psw_action", 2);
					i.putExtra("extra.psw_result", 48);
					getActivity().sendBroadcast(i);
				}
			});
			return rootView;
		} catch (Exception e) {
			LogUtils.e(TAG, "onCreateView() Exception!!");
			LogUtils.e(TAG, e);
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no BLE link there is nothing to check, so the fragment goes back. Otherwise the
		// receiver is registered, and because registerBroadcastReceiver skips when one already
		// exists, repeated resumes add no second receiver.
		if (!CommunicationManager.getInstance().isBLEConnectted()) {
			goback();
		} else {
			registerBroadcastReceiver();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// inputMM is still null when onCreateView returned early, so the keyboard is hidden only
		// when the view was actually built.
		if (inputMM != null) {
			hideInputMethod();
		}
		super.onStop();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LogUtils.d(TAG, "onDestroy");
		System.gc();
		if (mBroadCastReceiver != null) {
			getActivity().unregisterReceiver(mBroadCastReceiver);
			mBroadCastReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		if (mBroadCastReceiver != null) {
			getActivity().unregisterReceiver(mBroadCastReceiver);
			mBroadCastReceiver = null;
		}
		super.onDestroy();
	}

	private void registerBroadcastReceiver() {
		// The receiver listens for both password results and connection-state changes. It is
		// registered through CommunicationManager.registerAppReceiver but unregistered through the
		// Activity.
		if (mBroadCastReceiver == null) {
			IntentFilter filter = new IntentFilter("action.RX_PASSWORD_RESULT");
			filter.addAction(CommunicationManager.ACTION_CONNECTION_STATE_CHANGE);
			mBroadCastReceiver = new EventReceiver();
			CommunicationManager.registerAppReceiver(getActivity(), mBroadCastReceiver, filter);
		}
	}

	private class EventReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			LogUtils.i(TAG, "onReceive....");
			// Stores the most recent intent in mIntent before handling it.
			mIntent = intent;
			processIntent(mIntent);
		}
	}

	/**
	 * A result is handled only when its action matches the current mode: action 1 in set mode and
	 * action 2 in check mode. Any other pairing is ignored. The method returns 1 on every path.
	 */
	public int processIntent(Intent intent) {
		String action = intent.getAction();
		LogUtils.d(TAG, "mReceiver: action = " + action);
		if (action.equals("action.RX_PASSWORD_RESULT")) {
			int pswAction = intent.getIntExtra("extra.psw_action", -1);
			int pswResult = intent.getIntExtra("extra.psw_result", -1);
			// Converts the Default checkbox into the LOCK_DEFAULT ordinal that is stored with the
			// row.
			LockBean.LOCK_DEFAULT lockDefault = mDefaultSet.isChecked() ? LockBean.LOCK_DEFAULT.DEFAULT : LockBean.LOCK_DEFAULT.NOT_DEFAULT;
			int isdefault = lockDefault.ordinal();
			// Set mode: result 16 inserts a new owner row, with the typed password stored as both
			// the owner and the customer password, then opens MainFragment. Any other result shows
			// an error and re-enables the inputs.
			if (pswAction == 1 && !setAlready) {
				if (pswResult == 16) {
					LockBean lock = new LockBean(address, name, LockBean.LOCK_ROLE.OWNER.ordinal(), isdefault, CommunicationManager.getInstance().DEVICE_REAL_NAME);
					String psw = inputMM.getText().toString();
					lock.setPassword(psw);
					lock.setCustomerPassword(psw);
					BleDemoApplication.getDB().insertLock(lock);
					mHandler.sendEmptyMessage(ENABLE_VIEW);
					goMain();
				} else {
					APPUtils.showToast(getActivity(), getActivity().getString(R.string.mm_error), Toast.LENGTH_LONG);
					mHandler.sendEmptyMessage(ENABLE_VIEW);
				}
			} else if (pswAction == 2 && setAlready) {
				// In check mode, success requires the result that matches the chosen role: 16 for
				// owner, 32 for customer. A 32 while owner is selected matches neither this branch
				// nor the 48 branch, so nothing happens.
				if ((pswResult == 16 && isOwner) || (pswResult == 32 && !isOwner)) {
					// An existing row is updated only in the columns whose values differ, which
					// are collected in ContentValues. If nothing differs, no write is made.
					if(lock != null){
						ContentValues values = new ContentValues();
						boolean toUpdate = false;
						int roleint = isOwner ?  LockBean.LOCK_ROLE.OWNER.ordinal() : LockBean.LOCK_ROLE.CUSTOMER.ordinal(); 
						if(lock.getRole() != roleint){
							values.put("role", isOwner ? LockBean.LOCK_ROLE.OWNER.ordinal() : LockBean.LOCK_ROLE.CUSTOMER.ordinal());
							toUpdate = true;
						}
						if(lock.isDefault() != isdefault){
							values.put("isDefault", isdefault);
							toUpdate = true;
						}
						if (!lock.getName().equals(name)) {
							values.put("name", name);
							toUpdate = true;
						}
						// For an owner, the customer password comes from the broadcast's
						// EXTRA_PSW_CUSTOMER extra. For a customer, it is the typed password. A
						// null or empty value leaves the stored customer password unchanged.
						String blePassword = null;
						if (isOwner){
							blePassword = inputMM.getText().toString();
							if(!lock.getPassword().equals(blePassword)){
								values.put("password", blePassword);
								toUpdate = true;
							}
							blePassword = intent.getStringExtra("extra.EXTRA_PSW_CUSTOMER");
						} else{
							blePassword = inputMM.getText().toString();
						}
						if((blePassword != null && !blePassword.equals("")) && !lock.getCustomerPassword().equals(blePassword)){
							values.put("password_customer", blePassword);
							toUpdate = true;
						}
						if(toUpdate){
							DatabaseHelper.getInstance(getActivity()).updateLock(values, "address=?", new String[]{address});
						}
					}else{
						// When no row exists, a new one is inserted using the same role, default
						// flag and password rules as the update path.
						LockBean bean = new LockBean(address, name,  isOwner ? LockBean.LOCK_ROLE.OWNER.ordinal() : LockBean.LOCK_ROLE.CUSTOMER.ordinal(), isdefault, CommunicationManager.getInstance().DEVICE_REAL_NAME);
						String blePassword = null;
						if (isOwner){
							blePassword = inputMM.getText().toString();
							bean.setPassword(blePassword);
							blePassword = intent.getStringExtra("extra.EXTRA_PSW_CUSTOMER");
						} else{
							blePassword = inputMM.getText().toString();
						}
						if(blePassword != null && !blePassword.equals("")){
							bean.setCustomerPassword(blePassword);
						}
						BleDemoApplication.getDB().insertLock(bean);
					}
					mHandler.sendEmptyMessage(ENABLE_VIEW);
					goMain();
				} else if (pswResult == 48) {
					// Each failure counts toward the limit, and the toast shows the attempts left.
					// For example, after the second failure it shows 5 - 2 = 3. The fifth failure
					// clears the saved password for the chosen role (when a row exists), passes
					// the address to insertIntoUntrusttedLocks, and goes back.
					tryCount++;
					if (tryCount >= 5) {
						APPUtils.showToast(getActivity(), getActivity().getString(R.string.mm_error_too_much), Toast.LENGTH_LONG);
						if(setAlready && lock != null ){
							DatabaseHelper.getInstance(getActivity()).updatePassword("", isOwner, lock.getAddress());
							LogUtils.i(TAG, "Check password fail > 5, clear password in database");
						}
						DatabaseHelper.getInstance(getActivity()).insertIntoUntrusttedLocks(address);
						goback();
						return 1;
					}
					APPUtils.showToast(getActivity(), getActivity().getString(R.string.mm_error_prefix) + (5 - tryCount) + getActivity().getString(R.string.mm_error_suffix), Toast.LENGTH_SHORT);
					// Clears the input so the next attempt starts empty. ENABLE_VIEW then unlocks
					// the fields and cancels the pending TIME_OUT.
					inputMM.setText("");
					mHandler.sendEmptyMessage(ENABLE_VIEW);
				}
			}
		}else if(CommunicationManager.ACTION_CONNECTION_STATE_CHANGE.equals(action)){
			// Only a new state equal to STATE_DISCONNECTED leaves the screen. A missing extra
			// reads as -1 and is ignored.
			int state = intent.getIntExtra("extra.connection_state_new", -1);
			if(state == CommunicationManager.STATE_DISCONNECTED)
				goback();
		}
		return 1;
	}

	public void onBackKey() {
	}

	/**
	 * Asks HostAppService to disconnect from the device, then drops the receiver so later
	 * broadcasts no longer reach this fragment.
	 */
	public void doBack() {
		Intent intent = new Intent(getActivity(), HostAppService.class);
		intent.setAction("com.vallanex.bledemo.action.disconnect_to_device");
		getActivity().startService(intent);
		if (mBroadCastReceiver != null) {
			getActivity().unregisterReceiver(mBroadCastReceiver);
			mBroadCastReceiver = null;
		}
	}

	public void goback() {
		getActivity().onBackPressed();
	}

	/**
	 * Passes this fragment's own arguments, with needMMCheck set to false, to a new MainFragment,
	 * which replaces whatever is in content_frame. The commit allows state loss. The receiver is
	 * then unregistered so that results arriving after the switch are not processed here.
	 */
	public void goMain() {
		Bundle bundle = getArguments();
		bundle.putBoolean("needMMCheck", false);
		MainFragment fragment = new MainFragment();
		fragment.setArguments(bundle);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();  
		transaction.replace(R.id.content_frame, fragment, MainFragment.class.getSimpleName());
		transaction.commitAllowingStateLoss();
		if (mBroadCastReceiver != null) {
			getActivity().unregisterReceiver(mBroadCastReceiver);
			mBroadCastReceiver = null;
		}
	}
}
