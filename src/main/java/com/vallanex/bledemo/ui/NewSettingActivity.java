/*
 * Settings screen that shows the app version name and opens TextActivity from the user agreement
 * row or the privacy policy row. A single click listener routes by view id. Each row passes an int
 * "type" extra: 1 from the agreement row and 2 from the policy row. The back image simply
 * finishes.
 */
package com.vallanex.bledemo.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vallanex.bledemo.R;

/**
 * @decribe 设置界面
 *
 */
public class NewSettingActivity extends MyBaseActivity implements View.OnClickListener{

    private TextView tvVersionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_setting);

        tvVersionName=(TextView) findViewById(R.id.tv_version_name);
        tvVersionName.setText(getAppVersionName());

        findViewById(R.id.img_setting_back).setOnClickListener(this);
        findViewById(R.id.rl_user_agreement).setOnClickListener(this);
        findViewById(R.id.rl_secret_policy).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks on view ids without a case here are ignored.
        switch (view.getId()){
            case R.id.img_setting_back:
                finish();
                break;

            case R.id.rl_user_agreement:
                Intent intentUser=new Intent(this,TextActivity.class);
                intentUser.putExtra("type",1);
                startActivity(intentUser);
                break;

            case R.id.rl_secret_policy:
                Intent intentSecret=new Intent(this,TextActivity.class);
                intentSecret.putExtra("type",2);
                startActivity(intentSecret);
                break;
        }
    }

    /**
     * Reads versionName from this package's PackageInfo; any exception is swallowed and null is
     * returned, and onCreate passes that value straight to setText.
     */
    public String getAppVersionName() {
        String versionName = null;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }
}
