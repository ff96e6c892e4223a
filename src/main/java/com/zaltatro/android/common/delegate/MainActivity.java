package com.zaltatro.android.common.delegate;

import android.app.Fragment;
import android.os.Bundle;

import com.zaltatro.android.R;

/**
 * The launcher: hosts the app's fragments in one back stack, starting with the home screen.
 */
public class MainActivity extends DelegateActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.main_fragment_container, new HomeFragment()).commit();
		}
	}

	/** Back closes the top fragment of the back stack, and the launcher after the last one. */
	@Override
	public void onBackPressed() {
		if (!getFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	public void startFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
		Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), args != null ? args : new Bundle());
		getFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragment)
				.addToBackStack(fragmentClass.getName()).commit();
	}
}
