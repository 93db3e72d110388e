/*
 * Modal dialog for the user agreement that cannot be closed by the back key or an outside touch.
 * Confirming saves isConfirm as true in the "agreement" preferences and closes the dialog.
 * Cancelling finishes the host, so the context passed in must be an Activity. The two link views
 * open TextActivity with type 1 or 2.
 */
package com.vallanex.bledemo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vallanex.bledemo.R;
import com.vallanex.bledemo.ui.TextActivity;

/**
 *  弹框提示用户协议UI
 *
 */
public class AgreementDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private TextView tv;

    public AgreementDialog(Context context) {
        super(context, R.style.mdialog);
        mContext = context;
        // The title view is looked up in the inflated view, while the buttons are found through
        // the dialog after setContentView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.user_agreement_dialog, null);
        tv = (TextView) view.findViewById(R.id.title);
        setContentView(view);
        // With back and outside touches blocked, confirm and cancel are the only ways out.
        setCancelable(false);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_dialog_agreement).setOnClickListener(this);
        findViewById(R.id.tv_dialog_policy).setOnClickListener(this);
    }

    public void setTv(String content) {
        tv.setText(content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("agreement", mContext.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("isConfirm", true);
                // commit writes synchronously, so the flag is stored before the dialog closes.
                edit.commit();
                dismiss();
                break;
            case R.id.tv_cancel:
                ((Activity) mContext).finish();
                break;
            case R.id.tv_dialog_agreement:
                Intent intent = new Intent( mContext, TextActivity.class);
                // type is 1 for this link and 2 for the policy link; the dialog stays open behind
                // the new screen.
                intent.putExtra("type", 1);
                mContext.startActivity(intent);
                break;
            case R.id.tv_dialog_policy:
                Intent intent2 = new Intent( mContext, TextActivity.class);
                intent2.putExtra("type", 2);
                mContext.startActivity(intent2);
                break;
            default:
                break;
        }
    }
}
