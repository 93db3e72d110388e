/*
 * Renames a lock. It shows the current name passed in the intent and enables the rename button
 * only while the typed text differs from that name and is not just spaces. On confirm it writes
 * the new name to the database by address and stores it as the watch name. A text watcher updates
 * the button state and the tip text on every edit. The confirm button and the back arrow both
 * leave through onBackPressed.
 */
package com.vallanex.bledemo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanex.bledemo.R;
import com.vallanex.bledemo.database.DatabaseHelper;
import com.vallanex.bledemo.util.APPUtils;
import com.vallanex.bledemo.util.LogUtils;

public class NameModifyActivity extends Activity {

	private String TAG = "NameModifyActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}

			LogUtils.d(TAG, "onCreateView");
			setContentView(R.layout.fragment_modify_name);

			Intent intent = getIntent();
			// Both values come from the launching intent extras; a missing name leaves null, which
			// no typed text equals.
			final String address = intent.getStringExtra("address");
			final String name = intent.getStringExtra("name");
			
			TextView textView = (TextView) findViewById(R.id.name);
			textView.setText(name);

			final EditText newNameTV = (EditText) findViewById(R.id.newname);
			final TextView tipTV = (TextView) findViewById(R.id.tipText);
			final Button makesure = (Button) findViewById(R.id.btnRename);
			// Starts disabled; only the text watcher enables it.
			makesure.setEnabled(false);
			makesure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String newName = newNameTV.getText().toString();
					// Checks again even though the button is enabled only for a changed, non-blank
					// name; an unchanged or empty name just closes the screen without saving.
					if(!newName.equals(name) && !newName.equals("")){
						DatabaseHelper.getInstance(NameModifyActivity.this).updateName(address, newName);
						APPUtils.setWatchName(NameModifyActivity.this, newName);
						APPUtils.showToast(NameModifyActivity.this, getString(R.string.name_modify_sucess), Toast.LENGTH_SHORT);
					}
					// Reached both after saving and when nothing was saved.
					onBackPressed();
				}
			});

			String newName = newNameTV.getText().toString();
			// If the field is blank at launch, the tip shows the empty-name message; removing
			// spaces makes a value of only spaces count as blank too.
			if (newName.replaceAll(" ", "").equals("")) {
				makesure.setEnabled(false);
				tipTV.setText(getString(R.string.name_null));
				tipTV.setTextColor(getResources().getColor(R.color.orange));
			}

			newNameTV.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					String newName = s.toString();

					// Checks run in this order: same name, then blank, then valid. With current
					// name "A", typing "A" disables the button and shows the same-name tip, "  "
					// disables it and shows the empty tip, and "AB" enables it.
					if (newName.equals(name)) {
						makesure.setEnabled(false);
						tipTV.setText(getString(R.string.name_same));
						tipTV.setTextColor(getResources().getColor(R.color.orange));
					} else if(newName.replaceAll(" ", "").equals("")) {//空格
						makesure.setEnabled(false);
						tipTV.setText(getString(R.string.name_null));
						tipTV.setTextColor(getResources().getColor(R.color.orange));
					} else if (newName.equals(name) || newName.equals("")) {
					} else {
						makesure.setEnabled(true);
						// Shows the typed length out of 15, for example "2/15" for "AB"; this code
						// only displays the limit.
						tipTV.setText(s.length() + "/15");
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});

			ImageView goBack = (ImageView) findViewById(R.id.go_back);
			goBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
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
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.d(TAG, "onDestroy");
	}
	
    // 隐藏键盘
    protected void hideInputMethod() {  
        // Hides the keyboard only when an input method is active and a view has focus to supply
        // the window token.
        if (((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).isActive()) {
        	LogUtils.i(TAG, "hideInputMethod\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            View focusView = getCurrentFocus();
            if (focusView == null) {
                return;
            }
            //如果开启
        	((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
            			focusView.getWindowToken(),
            			InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
