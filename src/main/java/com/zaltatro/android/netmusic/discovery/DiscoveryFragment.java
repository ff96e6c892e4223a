/*
 * Shows the discovery list: load fetches a RecEntity from RecDetailCache on the work looper, and
 * back on the UI thread wraps it in a DiscoveryEntity for DiscoveryRecAdapter. After posting that
 * result, the same work task calls cacheRecDetail to refresh the cache. The adapter calls back
 * into this fragment for clicks; the song actions rebuild KGSong arrays from the stored recEntity,
 * album clicks open AlbumDetailFragment with the album in a Bundle and playlist clicks go to
 * DiscoverySpecialFragment.playSpecial.
 */
package com.zaltatro.android.netmusic.discovery;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.netmusic.bills.classfication.AlbumDetailFragment;
import com.zaltatro.android.netmusic.discovery.adapter.DiscoveryRecAdapter;
import com.zaltatro.android.netmusic.discovery.entity.DiscoveryAlbum;
import com.zaltatro.android.netmusic.discovery.entity.DiscoveryPlaylist;
import com.zaltatro.android.netmusic.discovery.recdetail.RecDetailCache;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

/**
 * The launcher's "discovery" screen: the recommend list (new songs, playlists, albums) from
 * RecDetailCache, read from its cache file when fresh, and refreshed in the background. The title
 * bar's menu button opens the MV categories.
 */
public class DiscoveryFragment extends DelegateFragment implements DiscoveryRecAdapter.DiscoveryRecListener {

	private DiscoveryRecAdapter adapter;

	private ImageLoader imageLoader;

	/**
	 * Set only after a load with all three lists present; the song callbacks read it and need it
	 * non-null.
	 */
	private RecEntity recEntity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.discovery_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle(R.string.discovery);
		Button menu = (Button) view.findViewById(R.id.common_title_bar_btn_menu);
		menu.setText(R.string.discovery_mv_category);
		getTitleDelegate().setMenuVisible(true);
		menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startFragment(DiscoveryMvFragment.class, null);
			}
		});
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		// Stopped in onDestroyView.
		imageLoader = new ImageLoader(getActivity(), Constants.IMAGE_CACHE_DIR);
		adapter = new DiscoveryRecAdapter(getActivity(), listView, this, imageLoader);
		listView.setAdapter(adapter);
		// Runs once per view creation.
		load();
	}

	@Override
	public void onDestroyView() {
		imageLoader.stop();
		super.onDestroyView();
	}

	private void load() {
		final RecDetailCache cache = new RecDetailCache(getActivity().getApplicationContext());
		final String source = getString(R.string.discovery);
		final Handler work = new Handler(getWorkLooper());
		work.post(new Runnable() {
			public void run() {
				final RecEntity rec = cache.getRecDetail(false, null, source);
				runOnUITread(new Runnable() {
					public void run() {
						// The answer may arrive after the fragment is gone; then nothing is
						// touched.
						if (!isAlive()) {
							return;
						}
						// Any missing part counts as a failure: the toast shows and recEntity and
						// the adapter keep their previous content.
						if (rec == null || rec.songs == null || rec.playlists == null || rec.albums == null) {
							showToast(R.string.discovery_load_failed);
							return;
						}
						recEntity = rec;
						adapter.bindData(new DiscoveryEntity(rec));
						adapter.notifyDataSetChanged();
					}
				});
				// refetches when the cache is 2 hours old or more
				cache.cacheRecDetail(false);
			}
		});
	}

	/**
	 * Builds a new array each call from recEntity, in list order, so dataPos from the adapter
	 * indexes it directly; the service's duration in seconds becomes milliseconds, e.g. 245 gives
	 * 245000.
	 */
	private KGSong[] getSongs() {
		KGSong[] songs = new KGSong[recEntity.songs.size()];
		for (int i = 0; i < songs.length; i++) {
			RecEntity.Song s = recEntity.songs.get(i);
			songs[i] = new KGSong(s.source);
			songs[i].setDisplayName(s.fileName);
			songs[i].setHashValue(s.hash);
			songs[i].setExtName(s.extName);
			songs[i].setSize(s.fileSize);
			songs[i].setBitrate(s.bitrate);
			songs[i].setDuration(s.duration * 1000L);
			songs[i].setMvHash(s.mvHash);
		}
		return songs;
	}

	public void onSongMenuClick(View v, int dataPos) {
		PlaybackServiceUtil.playAll(getActivity(), getSongs(), dataPos, 0);
	}

	/**
	 * dataPos must be a valid song index; other menu ids do nothing.
	 */
	public void onQuickMenuItemClick(MenuItem item, int dataPos, View v) {
		KGSong[] songs = getSongs();
		if (item.getItemId() == R.id.menu_list_play) {
			PlaybackServiceUtil.playAll(getActivity(), songs, dataPos, 0);
		} else if (item.getItemId() == R.id.menu_list_add) {
			PlaybackServiceUtil.addToQueue(getActivity(), songs[dataPos]);
		} else if (item.getItemId() == R.id.menu_list_download) {
			downloadMusicWithSelector(songs[dataPos], Constants.SONG_DOWNLOAD_DIR);
		}
	}

	/**
	 * Opens the section's list: the songs header (0) the new songs, the playlists header (1) the
	 * playlist rows, the albums header (the last; the server headers between hide their button) the
	 * new albums.
	 */
	public void onHeaderMoreClick(int position) {
		if (position == 0) {
			startFragment(DiscoveryNewSongFragment.class, null);
		} else if (position == 1) {
			startFragment(DiscoverySpecialFragment.class, null);
		} else if (position > 1) {
			startFragment(DiscoveryNewAlbumFragment.class, null);
		}
	}

	public void onAlbumClick(View v, DiscoveryAlbum album) {
		onAlbumItemClick(album);
	}

	public void onAlbumItemClick(DiscoveryAlbum album) {
		Bundle args = new Bundle();
		// The Bundle uses the same keys DescriptionDialog reads ("singer", "mTitle", "time",
		// "description").
		args.putInt("albumid", album.album.albumId);
		args.putInt("singerid", album.album.singerId);
		args.putString("singer", album.album.singerName);
		args.putString("mTitle", album.album.albumName);
		args.putString("imageurl", album.album.imgUrl);
		args.putString("description", album.album.intro);
		args.putString("time", album.album.publishTime);
		args.putString("key_identifier", getString(R.string.discovery));
		startFragment(AlbumDetailFragment.class, args);
	}

	/** A click on a playlist plays its songs. */
	public void onPlaylistClick(View v, DiscoveryPlaylist playlist) {
		DiscoverySpecialFragment.playSpecial(this, playlist.playlist.specialId, false);
	}

	/** The long-click action, more of a playlist: its songs to choose one from. */
	public void onPlaylistLongClick(View v, DiscoveryPlaylist playlist) {
		DiscoverySpecialFragment.playSpecial(this, playlist.playlist.specialId, true);
	}
}
