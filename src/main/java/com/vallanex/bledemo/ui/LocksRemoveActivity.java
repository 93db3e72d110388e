/*
 * Shows the saved locks in a swipe-menu list and deletes one after the user confirms in a dialog.
 * The adapter reads the mLockList field directly, so refreshing means reassigning that field from
 * the database and calling notifyDataSetChanged. That happens in onResume and again whenever the
 * dialog is dismissed. A lock whose address equals the stored watch address cannot be deleted
 * while BLE is connected. The back arrow returns RESULT_OK.
 */
package com.vallanex.bledemo.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.vallanex.bledemo.CommunicationManager;
import com.vallanex.bledemo.R;
import com.vallanex.bledemo.database.DatabaseHelper;
import com.vallanex.bledemo.database.LockBean;
import com.vallanex.bledemo.util.APPUtils;
import com.vallanex.bledemo.view.TextDialogFragment;

import java.util.ArrayList;

/**
 * Lists saved locks and deletes one through a swipe menu and a confirmation dialog. Result code
 * SettingActivity.RESULT_NO_LOCK tells the caller that no locks are left.
 */
public class LocksRemoveActivity extends Activity {

	/**
	 * Background looper started in onCreate and quit in onDestroy; mHandler is bound to it.
	 */
	private HandlerThread mThread;
	private Handler mHandler;

	/**
	 * Backing list for AppAdapter; each reload replaces it rather than editing it, and it is null
	 * again after onDestroy.
	 */
	private AppAdapter mAdapter;
	private ArrayList<LockBean> mLockList;

	/**
	 * A single dialog instance serves every delete; each tap sets its arguments to the chosen
	 * address before showing it.
	 */
	private TextDialogFragment mTextDialogFragment;
	private TextDialogFragment.DismissCallback mDismissCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		mThread = new HandlerThread("test");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());

		// Of these callbacks only onDismiss does any work; the others are empty.
		mDismissCallback = new TextDialogFragment.DismissCallback() {
			@Override
			public void setResult(boolean killAPP) {
			}

			@Override
			public void onSendStep(boolean clickYes) {
			}

			@Override
			public void onSendStep2(boolean clickYes) {
			}

			@Override
			public void onResume() {
			}

			@Override
			public void onDismiss() {
				// Rereads every lock from the database instead of removing the row locally, then
				// refreshes the list.
				mLockList = DatabaseHelper.getInstance(LocksRemoveActivity.this).getAllLocks();
				mAdapter.notifyDataSetChanged();
				// An empty list means the last lock was removed, so the caller gets RESULT_NO_LOCK
				// instead of RESULT_OK.
				if(mLockList.size() == 0){
					LocksRemoveActivity.this.setResult(SettingActivity.RESULT_NO_LOCK);
					LocksRemoveActivity.this.finish();
				}
			}

			@Override
			public void onCancel() {
			}
		};
		// Created once here and shown again on each delete tap; setCancelable(true) lets the user
		// back out without confirming.
		mTextDialogFragment = new TextDialogFragment(getString(R.string.toast), getString(R.string.remove_sure), 2);
		mTextDialogFragment.setCancelable(true);

		ImageView imgViewBack= (ImageView) findViewById(R.id.go_back1);
		imgViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow reports RESULT_OK whether or not locks were deleted, since it is
				// only reached while at least one lock remains.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		SwipeMenuListView mListView = (SwipeMenuListView) findViewById(R.id.listView);
		mAdapter = new AppAdapter();
		mListView.setAdapter(mAdapter);

		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Builds a single delete item, so the click listener below ignores the index
				// argument.
				createMenu2(menu);
			}

			// The item is 90 dp wide, converted through dp2px so it scales with density; for
			// example, it is 270 px at density 3.
			private void createMenu2(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_action_discard);
				// add to menu
				menu.addMenuItem(deleteItem);
			}

		};

		mListView.setMenuCreator(creator);

		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// position indexes mLockList directly, which matches the rows because getCount and
				// getItem read the same list.
				String address = mLockList.get(position).getAddress();
				if (address == null) {
					return;
				}
				// Deletion is refused only while a BLE connection is up and this lock's address
				// equals the stored watch address; when disconnected, any lock may be deleted.
				if(CommunicationManager.getInstance().isBLEConnectted() && APPUtils.getWatchAddress(LocksRemoveActivity.this).equals(address)){
					APPUtils.showToast(LocksRemoveActivity.this, getString(R.string.delete_in_connect), Toast.LENGTH_SHORT);
					return;
				}
				FragmentManager fm = getFragmentManager();
				Bundle bundle = new Bundle();
				bundle.putString("address", address);
				// The address reaches the dialog through its arguments bundle under the key
				// "address".
				mTextDialogFragment.setArguments(bundle);
				mTextDialogFragment.addDismissCallback(mDismissCallback);
				mTextDialogFragment.show(fm, "fragment_edit_se");
			}
		});
	}

	@Override
	protected void onResume() {
		// Reloads before super.onResume so the list also reflects changes made on other screens
		// while this one was hidden.
		mLockList = DatabaseHelper.getInstance(this).getAllLocks();
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops references when the activity is destroyed and ends the background looper.
		mLockList = null;
		mAdapter = null;
		// quit stops the looper, and any messages still queued on mHandler are dropped.
		mThread.quit();
		mThread = null;
		mHandler = null;
		mDismissCallback = null;
		mTextDialogFragment = null;
		super.onDestroy();
	}

	/**
	 * Converts dp to pixels with the current display metrics and truncates to int; 90 dp at
	 * density 1.5 gives 135.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

	class AppAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The list is null before the first onResume load and after onDestroy, so the list
			// shows no rows then.
			if (mLockList == null) {
				return 0;
			}
			return mLockList.size();
		}

		@Override
		public LockBean getItem(int position) {
			return mLockList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so ids shift when an earlier lock is removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A new row is inflated only when no recycled view is offered; the ViewHolder
				// constructor stores itself as the view's tag, and the next line reads it back.
				convertView = View.inflate(getApplicationContext(), R.layout.listitem_device_insetting, null);
				new ViewHolder(convertView);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			LockBean item = getItem(position);

			// A recycled row may come from an owner lock, so a non-owner lock clears the background.
			if(item.getRole() == LockBean.LOCK_ROLE.OWNER.ordinal()){
				holder.iv_icon.setBackgroundResource(R.drawable.shape_10);
			}else{
				holder.iv_icon.setBackgroundResource(0);
			}

			holder.tv_name.setText(item.getName());
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		class ViewHolder {
			ImageView iv_icon;
			TextView tv_name;

			/**
			 * Finds the icon and name views once per inflated row and attaches itself with setTag,
			 * so recycled rows skip findViewById.
			 */
			public ViewHolder(View view) {
				iv_icon = (ImageView) view.findViewById(R.id.icon_role);
				tv_name = (TextView) view.findViewById(R.id.lock_name);
				view.setTag(this);
			}
		}
	}
}
