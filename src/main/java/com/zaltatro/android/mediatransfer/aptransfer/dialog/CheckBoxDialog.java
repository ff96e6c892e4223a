/*
 * A dialog built on ButtonDialog with the check_box_dialog layout, a text line and one check box.
 * setContentText fills the text, and setCallbackData writes the box state into the Bundle it is
 * given, under the key "delete".
 */
package com.zaltatro.android.mediatransfer.aptransfer.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.dialog.base.ButtonDialog;

public class CheckBoxDialog extends ButtonDialog {

    private CheckBox deleteCheckBox;

    public CheckBoxDialog(Activity activity, ButtonDialog.OnButtonClickListener listener) {
        super(activity, listener);
        setContentView(R.layout.check_box_dialog);
        // The box is looked up once, after setContentView, so setCallbackData can read its state
        // at any later time.
        deleteCheckBox = (CheckBox) findViewById(R.id.check_box_dialog_box);
        deleteCheckBox.setTextColor(Color.BLACK);
    }

    public void setContentText(String content) {
        TextView contentView = (TextView) findViewById(R.id.check_box_dialog_text);
        contentView.setText(content);
    }

    @Override
    protected void setCallbackData(Bundle bundle) {
        bundle.putBoolean("delete", deleteCheckBox.isChecked());

    }

}
