/*
 * Fills the home screen with one button for each entry of ENTRIES, in table order, under an
 * app-name title without a menu. A tap opens an Activity with an Intent, or any other class as a
 * fragment in the host.
 */
package com.zaltatro.android.common.delegate;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zaltatro.android.R;
import com.zaltatro.android.netmusic.discovery.DiscoveryFragment;
import com.zaltatro.android.netmusic.radio.RadioListFragment;
import com.zaltatro.android.netmusic.search.SearchMainFragment;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.WifiTransferMainFragment;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.WifiTransferSelectFragment;
import com.zaltatro.android.mediatransfer.pctransfer.activity.PcSongTransferActivity;

/**
 * The launcher's first screen: one entry per top-level screen, each opening the real class.
 */
public class HomeFragment extends DelegateFragment {

	/** Label and screen of each entry: an Activity is started, a Fragment is opened in the host. */
	private static final Object[][] ENTRIES = {
		{ R.string.home_search, SearchMainFragment.class },
		{ R.string.ap_entry, WifiTransferMainFragment.class },
		{ R.string.home_entry_radio, RadioListFragment.class },
		{ R.string.wifi_transfer_entry, WifiTransferSelectFragment.class },
		{ R.string.discovery, DiscoveryFragment.class },
		{ R.string.pc_transfer_entry, PcSongTransferActivity.class },
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The title delegate must be enabled and then bound to this view before getTitleDelegate
		// can set its title.
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle(R.string.app_name);
		getTitleDelegate().setMenuVisible(false);
		LinearLayout entries = (LinearLayout) view.findViewById(R.id.home_entries);
		for (final Object[] entry : ENTRIES) {
			Button button = new Button(getActivity());
			// The resource id is stored boxed in the Object table, so it is unboxed to pick
			// setText(int).
			button.setText((Integer) entry[0]);
			button.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				public void onClick(View v) {
					Class<?> target = (Class<?>) entry[1];
					// Picks the route from the class itself: an Activity subclass gets an Intent,
					// and anything else is cast to a Fragment.
					if (Activity.class.isAssignableFrom(target)) {
						startActivity(new Intent(getActivity(), target));
					} else {
						// Each opening gets a fresh empty Bundle, so no arguments carry over
						// between taps.
						startFragment((Class<? extends Fragment>) target, new Bundle());
					}
				}
			});
			entries.addView(button);
		}
	}
}
