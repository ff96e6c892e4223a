/*
 * Shows two lists: the MV categories, fetched on the work looper into DiscoveryCategoryAdapter,
 * and below them the MVs of the chosen category in MvAdapter. MVs for category id 0 are requested
 * at once, before the categories arrive; selecting a category marks it and posts a new load that
 * replaces the MV list. A tap on an MV plays the whole shown list from that position through
 * MvOperator. Every background answer is applied only if the fragment is still alive, and a null
 * answer shows a toast without clearing what is shown.
 */
package com.zaltatro.android.netmusic.discovery;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.MV;
import com.zaltatro.android.mv.MvCategoryEntity;
import com.zaltatro.android.mv.MvCategoryEntity.MvCategory;
import com.zaltatro.android.mv.MvOperator;
import com.zaltatro.android.netmusic.discovery.adapter.BaseDiscoveryAdapter;
import com.zaltatro.android.netmusic.discovery.adapter.DiscoveryCategoryAdapter;
import com.zaltatro.android.netmusic.search.adapter.MvAdapter;

import java.util.ArrayList;

/**
 * The MV categories: "all", then each parent's sub-categories; the chosen one's MVs are listed
 * below it, and a tap plays the MV.
 */
public class DiscoveryMvFragment extends DelegateFragment implements BaseDiscoveryAdapter.OnCategorySelectedListener {

	private DiscoveryCategoryAdapter categoryAdapter;

	private MvAdapter mvAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.discovery_mv_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle(R.string.discovery_mv_category);
		getTitleDelegate().setMenuVisible(false);
		categoryAdapter = new DiscoveryCategoryAdapter(getActivity());
		// The adapter starts with no entity until the background fetch delivers one.
		categoryAdapter.setEntity(null);
		categoryAdapter.setCategoryListener(this);
		((ListView) view.findViewById(R.id.discovery_mv_category_list)).setAdapter(categoryAdapter);
		mvAdapter = new MvAdapter(getActivity());
		ListView mvList = (ListView) view.findViewById(R.id.discovery_mv_list);
		mvList.setAdapter(mvAdapter);
		mvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Plays the adapter's whole list starting at the tapped position, tagged with the
				// same source path the MVs were loaded with.
				new MvOperator(DiscoveryMvFragment.this).playMvList(mvAdapter.getMvList(), getSource(), position);
			}
		});
		new Handler(getWorkLooper()).post(new Runnable() {
			public void run() {
				final MvCategoryEntity entity = DiscoveryProtocol.getMvCategories();
				runOnUITread(new Runnable() {
					public void run() {
						if (!isAlive()) {
							return;
						}
						if (entity == null) {
							showToast(R.string.discovery_load_failed);
							return;
						}
						categoryAdapter.setEntity(entity);
						categoryAdapter.notifyDataSetChanged();
					}
				});
			}
		});
		// Category id 0 is requested before any category is chosen.
		loadMvs(0);
	}

	@Override
	public void onDestroyView() {
		// The MV adapter is released here, with the view.
		mvAdapter.release();
		super.onDestroyView();
	}

	public void onCategorySelected(MvCategory category, int parentId, String parentName) {
		// The selection is marked before the answer comes, so the highlight changes at once.
		categoryAdapter.setSelectedId(category.id);
		loadMvs(category.id);
	}

	private String getSource() {
		// Two strings joined by "/", the discovery title then the MV category title.
		return getString(R.string.discovery) + "/" + getString(R.string.discovery_mv_category);
	}

	private void loadMvs(final int categoryId) {
		final String source = getSource();
		new Handler(getWorkLooper()).post(new Runnable() {
			public void run() {
				final ArrayList<MV> mvs = DiscoveryProtocol.getCategoryMvs(categoryId, source);
				runOnUITread(new Runnable() {
					public void run() {
						if (!isAlive()) {
							return;
						}
						// A failed load keeps the previous category's MVs on screen.
						if (mvs == null) {
							showToast(R.string.discovery_load_failed);
							return;
						}
						// Clearing before setting makes the new answer replace the list instead of
						// adding to it.
						mvAdapter.clearResults();
						mvAdapter.setResults(mvs);
						mvAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}
}
