/*
 * A dialog built on ButtonDialog with the message_dialog layout. setMessage looks up the text view
 * on each call and sets its text, and the constructor hands the listener to ButtonDialog.
 */
package com.zaltatro.android.mediatransfer.aptransfer.dialog;

import android.app.Activity;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.dialog.base.ButtonDialog;

public class MessageDialog extends ButtonDialog {

    public MessageDialog(Activity activity, ButtonDialog.OnButtonClickListener listener) {
        super(activity, listener);
        setContentView(R.layout.message_dialog);
    }

    public void setMessage(String message){
        TextView textView = (TextView) findViewById(R.id.message_dialog_text);
        textView.setText(message);
    }

}
