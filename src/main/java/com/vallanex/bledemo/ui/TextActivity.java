/*
 * Shows one of two fixed texts with its title, chosen by the type extra, and closes on the back
 * button.
 */
package com.vallanex.bledemo.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vallanex.bledemo.R;

/**
 * 显示用户协议（type 1）或隐私政策（type 2）。
 */
public class TextActivity extends MyBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        // Only type 2 selects the policy; a missing or any other value shows the agreement.
        boolean policy = getIntent().getIntExtra("type", 1) == 2;
        ((TextView) findViewById(R.id.tv_title)).setText(policy ? R.string.privacy_policy : R.string.user_agreement);
        ((TextView) findViewById(R.id.tv_content)).setText(policy ? R.string.privacy_policy_content : R.string.user_agreement_content);
        findViewById(R.id.img_setting_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The back image is the only view given this listener.
        finish();
    }
}
