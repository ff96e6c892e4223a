/*
 * Static help screen that shows the wireless usage layout under a fixed title, hides the title
 * menu and closes from the title bar's back button.
 */
package com.zaltatro.android.mediatransfer.pctransfer.activity;

import android.os.Bundle;
import android.view.View;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateActivity;

public class WirelessHelpActivity extends DelegateActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kge_wireless_help_activity);
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle("使用方法");
		getTitleDelegate().setMenuVisible(false);
		getTitleDelegate().setOnBackClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WirelessHelpActivity.this.finish();
			}
		});
	}

}
