/*
 * Shows a confirm/cancel dialog whose button labels, visible views and confirm action are chosen
 * by an integer mode held in id. Modes 1 to 3 and any unlisted mode finish on confirm, mode 2
 * first deleting a stored lock. Modes 4 and 5 hide both buttons and wait for the host to call
 * excuteSuccess, excuteFail or setTimeOut. Modes 6 and 7 drive calibration and two-step code
 * learning through the host's DismissCallback. Outcome calls post messages to mHandler, which
 * rewrites the text and makes the dialog cancelable. Texts, mode and cancelability are saved in
 * onSaveInstanceState and read back in onCreate.
 */
package com.vallanex.bledemo.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallanex.bledemo.R;
import com.vallanex.bledemo.database.DatabaseHelper;
import com.vallanex.bledemo.util.APPUtils;
import com.vallanex.bledemo.util.LogUtils;

public class TextDialogFragment extends DialogFragment implements View.OnClickListener {

    // dialog的标题和内容
    private String strtitle = "";
    private String strcontent = "";
    private String strcontent2 = "";
    /**
     * Holds the last value given to setTimeOut; the success, fail, save-study and removeTimeOut
     * calls reset it to 0.
     */
    private int timeOut;

    TextView content;
    TextView content2;
    ImageView img;
    Button cancelBtn;
    Button confrimBtn;

    // 用于关联DialogFragment与相关Activity上的回调
    public DismissCallback mDismissCallback;

    /**
     * Mode selector read by onCreateView, onClick and the handler; the no-arg constructor leaves
     * it at 0, which confirm treats like mode 3 and simply dismisses.
     */
    private int id = 0;
    private boolean cancelAble;

    /**
     * Message codes sent to mHandler; each outcome call first removes any pending TIME_OUT, so a
     * late timeout cannot overwrite a success or failure text.
     */
    private final int TIME_OUT = 1001;
    private final int EXCUTE_SUCCESS = 1002;
    private final int EXCUTE_FAIL = 1003;
    private final int SAVE_STUDY_UI = 1004;

    /** Used by the framework to re-create the dialog; onCreate restores its texts and mode. */
    public TextDialogFragment() {
    }

    /**
     * Defaults to cancelable, so outside taps and the back key both close the dialog.
     */
    public TextDialogFragment(String strtitle, String strcontent, int id) {
        this.strtitle = strtitle;
        this.strcontent = strcontent;
        this.id = id;
        this.cancelAble = true;
    }

    public TextDialogFragment(String strtitle, String strcontent, int id, boolean cancelAble) {
        this.strtitle = strtitle;
        this.strcontent = strcontent;
        this.id = id;
        this.cancelAble = cancelAble;
    }

    /**
     * Only this constructor sets strcontent2, which mode 7 shows together with the lock image.
     */
    public TextDialogFragment(String strtitle, String strcontent, String strcontent2, int
            id, boolean cancelAble) {
        this.strtitle = strtitle;
        this.strcontent = strcontent;
        this.id = id;
        this.cancelAble = cancelAble;
        this.strcontent2 = strcontent2;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // One flag drives both outside-touch and back-key cancelling; the handler later sets it to
        // true once a result arrives.
        dialog.setCanceledOnTouchOutside(cancelAble);
        setCancelable(cancelAble);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.textdialog, container, false);
        TextView titleTv = (TextView) rootView.findViewById(R.id.title);
        titleTv.setText(strtitle);
        content = (TextView) rootView.findViewById(R.id.content);
        content.setText(strcontent);
        confrimBtn = (Button) rootView.findViewById(R.id.confrim);
        confrimBtn.setOnClickListener(this);
        cancelBtn = (Button) rootView.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(this);
        // In modes 4 and 5 both buttons are hidden, so the dialog can only close through
        // cancelling, which cancelAble may block until a handler message enables it.
        switch (this.id) {
            case 3:
                confrimBtn.setText(getActivity().getString(R.string.dial));
                break;
            case 4:
            case 5:
                confrimBtn.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.GONE);
                break;
            case 6:
                confrimBtn.setText("开始校准");
                break;
            case 7:
                confrimBtn.setText("开始学码");
                // Without a second text, content2 and img stay null, which is why onClick checks
                // them before hiding them.
                if(!strcontent2.isEmpty()) {
                    content2 = (TextView) rootView.findViewById(R.id.content2);
                    content2.setText(strcontent2);
                    img = (ImageView) rootView.findViewById(R.id.suo);
                    content2.setVisibility(View.VISIBLE);
                    img.setVisibility(View.VISIBLE);
                }
                break;
        }
        return rootView;
    }

    /**
     * Replaces any pending timeout, so calling setTimeOut(5000) twice restarts the countdown
     * rather than queueing two messages.
     */
    public void setTimeOut(int millis) {
        this.timeOut = millis;
        mHandler.removeMessages(TIME_OUT);
        mHandler.sendEmptyMessageDelayed(TIME_OUT, millis);
    }

    public void removeTimeOut() {
        this.timeOut = 0;
        mHandler.removeMessages(TIME_OUT);
    }

    /**
     * The host reports that the awaited operation finished; the text update then runs through the
     * handler.
     */
    public void excuteSuccess() {
        this.timeOut = 0;
        mHandler.removeMessages(TIME_OUT);
        mHandler.sendEmptyMessage(EXCUTE_SUCCESS);
    }

    public void excuteFail() {
        this.timeOut = 0;
        mHandler.removeMessages(TIME_OUT);
        mHandler.sendEmptyMessage(EXCUTE_FAIL);
    }

    /**
     * Ends the learning wait in mode 7 by showing the save and discard buttons.
     */
    public void excuseSaveStudy() {
        this.timeOut = 0;
        mHandler.removeMessages(TIME_OUT);
        mHandler.sendEmptyMessage(SAVE_STUDY_UI);
    }

    private String getPrompt() {
        // Expects arguments holding a string under "prompt-message".
        return getArguments().getString("prompt-message");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed because recreation goes through the no-arg constructor and would otherwise lose
        // the texts, mode and cancel setting.
        if (savedInstanceState != null) {
            strtitle = savedInstanceState.getString("strtitle");
            strcontent = savedInstanceState.getString("strcontent");
            strcontent2 = savedInstanceState.getString("strcontent2");
            id = savedInstanceState.getInt("id");
            cancelAble = savedInstanceState.getBoolean("cancelAble");
        }

        // 设置样式
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("strtitle", strtitle);
        outState.putString("strcontent", strcontent);
        outState.putString("strcontent2", strcontent2);
        outState.putInt("id", id);
        outState.putBoolean("cancelAble", cancelAble);
    }

    // 处理Dialog外部点击或者按下后退键取消
    @Override
    public void onCancel(DialogInterface dialog) {
        showInfo("onCancel() is called");
        if (mDismissCallback != null) {
            // Runs only for a real cancel (outside tap or back key); dismiss() from the buttons
            // does not reach this method.
            mDismissCallback.onCancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        showInfo("onDismiss() is called");
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        showInfo("onDestroyView() is called");
        // Cleared here so no callback reaches the host after the view is gone; the pending handler
        // messages that use it and the views are removed with it.
        mDismissCallback = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        showInfo("onResume() is called");
        // The host is told before the base class resumes.
        if (mDismissCallback != null) {
            mDismissCallback.onResume();
        }
        super.onResume();
    }

    // 关联Dialog与其他对象之间的回调函数
    public void addDismissCallback(DismissCallback lsn) {
        mDismissCallback = lsn;
        // The callback receives setResult(true) as soon as it is attached, so lsn must not be
        // null.
        mDismissCallback.setResult(true);
    }

    // DismissCallback接口，用于共享数据或回调
    public interface DismissCallback {
        /**
         * Confirm paths in modes 1, 2, 3 and the default call onDismiss explicitly after
         * dismiss(), because the fragment's own onDismiss does not forward it.
         */
        void onCancel();
        void onResume();
        void onDismiss();
        /**
         * onSendStep gets false when calibration starts (mode 6) and true when learning starts
         * (mode 7); onSendStep2 gets true to save a learned code and false to discard it.
         */
        void onSendStep(boolean c);
        void onSendStep2(boolean c);
        void setResult(boolean c);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // 除校准外,学码时取消为放弃学码
                if(id == 7 && confrimBtn.getText().equals("保存学码")) {
                    mDismissCallback.onSendStep2(false);
                }
                dismiss();
                break;
            case R.id.confrim:
                switch (this.id) {
                    case 1:
                        Intent settingIntent = new Intent("android.settings.SETTINGS");
                        getActivity().startActivity(settingIntent);
                        dismiss();
                        if (mDismissCallback != null) {
                            mDismissCallback.onDismiss();
                        }
                        break;
                    case 2:
                        // The address must come from the arguments bundle; an empty address skips
                        // the delete but still dismisses.
                        Bundle bundle = getArguments();
                        if (bundle != null) {
                            String bleid = bundle.getString("address");
                            if (!bleid.equals("")) {
                                DatabaseHelper.getInstance(getActivity()).deleteLock(bleid);
                            }
                        }
                        dismiss();
                        if (mDismissCallback != null) {
                            mDismissCallback.onDismiss();
                        }
                        break;
                    case 3:
                    // Modes 0, 4 and 5 also land here, although 4 and 5 hide the button.
                    default:
                        dismiss();
                        if (mDismissCallback != null) {
                            mDismissCallback.onDismiss();
                        }
                        break;
                    case 6:
                        // The dialog stays open with buttons hidden while calibration runs; mode 6
                        // needs a registered callback, since onSendStep is called without a null
                        // check.
                        confrimBtn.setVisibility(View.GONE);
                        cancelBtn.setVisibility(View.GONE);
                        content.setText(getActivity().getString(R.string.doing_cali));
                        mDismissCallback.onSendStep(false);
                        break;
                    case 7:
                        // First press starts learning and hides everything; the second press,
                        // after SAVE_STUDY_UI relabels the button, saves and closes.
                        if(confrimBtn.getText().equals("开始学码")) {
                            confrimBtn.setVisibility(View.GONE);
                            cancelBtn.setVisibility(View.GONE);
                            // content2和img只在有第二段内容时才初始化
                            if (content2 != null) {
                                content2.setVisibility(View.GONE);
                            }
                            if (img != null) {
                                img.setVisibility(View.GONE);
                            }
                            content.setText(getActivity().getString(R.string.doing_study));
                            mDismissCallback.onSendStep(true);
                        }else{
                            content.setText(getActivity().getString(R.string.doing_save_study));
                            mDismissCallback.onSendStep2(true);
                            // The saving text is set just before the dialog closes, so it may
                            // never be seen.
                            dismiss();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Messages are posted to the main looper, so the handler cases run on the UI thread and may
     * touch views; onDestroyView removes those still pending.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIME_OUT:
                    // Only mode 5 reverses the auto-park status and reports failure to the host,
                    // which must be registered by then.
                    if (id == 5) {
                        APPUtils.reverseAutoParkStatus(getActivity());
                        mDismissCallback.setResult(false);
                    }
                    // Outcomes make the dialog closable by the user, since modes 4 and 5 have no
                    // buttons.
                    cancelAble = true;
                    getDialog().setCanceledOnTouchOutside(cancelAble);
                    setCancelable(cancelAble);
                    content.setText(getActivity().getString(R.string.setting_fail_timeout));
                    break;
                case EXCUTE_SUCCESS:
                    // Mode 5 reports success only through setResult; other modes just change the
                    // text.
                    if (id == 5) {
                        mDismissCallback.setResult(true);
                    }
                    cancelAble = true;
                    getDialog().setCanceledOnTouchOutside(cancelAble);
                    setCancelable(cancelAble);
                    content.setText(getActivity().getString(R.string.setting_success));
                    break;
                case EXCUTE_FAIL:
                    // Here the host is told first and the status is reversed after, the opposite
                    // order to the timeout case.
                    if (id == 5) {
                        mDismissCallback.setResult(false);
                        APPUtils.reverseAutoParkStatus(getActivity());
                    }
                    cancelAble = true;
                    getDialog().setCanceledOnTouchOutside(cancelAble);
                    setCancelable(cancelAble);
                    content.setText(getActivity().getString(R.string.setting_fail));
                    break;
                case SAVE_STUDY_UI:
                    // Sets the labels that onClick checks for the second learning step and
                    // restores both buttons.
                    confrimBtn.setText("保存学码");
                    cancelBtn.setText("取消学码");
                    confrimBtn.setVisibility(View.VISIBLE);
                    cancelBtn.setVisibility(View.VISIBLE);
                    content.setText(getActivity().getString(R.string.finish_study));
                    break;
            }
        }
    };

    // 日志打印
    private void showInfo(String msg) {
        // Every lifecycle trace goes to one fixed log tag.
        LogUtils.d("PromptDialogFragment", msg);
    }
}
