/*
 * Settings screen whose rows open the rename, password and lock-management screens, and which
 * closes itself when lock management reports that no lock is left.
 */
package com.vallanex.bledemo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vallanex.bledemo.R;
import com.vallanex.bledemo.util.APPUtils;

/**
 * 锁的设置：修改锁名称、修改密码、管理已保存的锁。
 */
public class SettingActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * Request code that pairs the lock-management result with onActivityResult.
     */
    private final int REQUEST_REMOVE_LOCKS = 1;
    /** LocksRemoveActivity 的结果：一把锁都不剩了 */
    static final int RESULT_NO_LOCK = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.img_setting_back).setOnClickListener(this);
        findViewById(R.id.rl_rename).setOnClickListener(this);
        findViewById(R.id.rl_modify_password).setOnClickListener(this);
        findViewById(R.id.rl_manage_locks).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_setting_back:
                finish();
                break;

            case R.id.rl_rename:
                Intent intentName = new Intent(this, NameModifyActivity.class);
                // The address and name are the last ones HostAppService.connect saved, or "" if
                // none has been saved yet.
                intentName.putExtra("address", APPUtils.getWatchAddress(this));
                intentName.putExtra("name", APPUtils.getWatchName(this));
                startActivity(intentName);
                break;

            case R.id.rl_modify_password:
                startActivity(new Intent(this, PasswordModifyActivity.class));
                break;

            case R.id.rl_manage_locks:
                // Started for a result so that RESULT_NO_LOCK can close this screen too.
                startActivityForResult(new Intent(this, LocksRemoveActivity.class), REQUEST_REMOVE_LOCKS);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 没有锁了：关闭设置，MainFragment 的 onResume 会转到搜索界面
        if (requestCode == REQUEST_REMOVE_LOCKS && resultCode == RESULT_NO_LOCK) {
            finish();
        }
    }
}
