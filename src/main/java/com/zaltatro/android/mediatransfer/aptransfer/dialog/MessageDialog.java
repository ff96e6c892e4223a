package com.zaltatro.android.mediatransfer.aptransfer.dialog;

import android.app.Activity;
import android.widget.TextView;

import com.zaltatro.android.app.dialog.base.ButtonDialog;

public class MessageDialog extends ButtonDialog {

    public MessageDialog(Activity activity, ButtonDialog.OnButtonClickListener listener) {
        super(activity, listener);
        setContentView(2130904091);
    }

    public void setMessage(String message){
        // The view is looked up on every call. This works only because the constructor has already
        // set the content view.
        TextView textView = (TextView) findViewById(2131300447);
        textView.setText(message);
    }

}
