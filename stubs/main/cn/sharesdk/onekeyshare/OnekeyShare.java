// Stand-in for the ShareSDK one-key share UI: sends the title and text to Android's own share sheet.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Collects a title and a text and shows them in the system share sheet
 * ({@link Intent#ACTION_SEND}, {@code text/plain}).
 */
public class OnekeyShare {

    private String mTitle;
    private String mText;

    /** Nothing to do: the system share sheet has no SSO login. */
    public void disableSSOWhenAuthorize() {
    }

    /** Sets the title, used as the subject and as the chooser title. */
    public void setTitle(String title) {
        mTitle = title;
    }

    /** Nothing to do: the system share sheet is always a dialog. */
    public void setDialogMode() {
    }

    /** Nothing to do: the system share sheet has its own look. */
    public void setTheme(OnekeyShareTheme theme) {
    }

    /** Sets the text to share. */
    public void setText(String text) {
        mText = text;
    }

    /**
     * Starts the system share sheet from the given context.
     *
     * @param context an Activity, or any context (the sheet then starts in a new task)
     * @param flag    the caller's extra flag; the system share sheet has no use for it
     */
    public void show(Context context, boolean flag) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        send.putExtra(Intent.EXTRA_TEXT, mText);
        Intent chooser = Intent.createChooser(send, mTitle);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
