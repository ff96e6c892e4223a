/*
 * Converts a parsed RecEntity into the display rows of the discovery list: songs, recommended
 * playlists, two server-titled playlist groups with their header title and icon, and albums. Each
 * display row keeps a reference to its source entity so click handlers can read the full data.
 */
package com.zaltatro.android.netmusic.discovery;

import android.text.TextUtils;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.netmusic.discovery.entity.DiscoveryAlbum;
import com.zaltatro.android.netmusic.discovery.entity.DiscoveryPlaylist;
import com.zaltatro.android.netmusic.discovery.entity.DiscoverySong;

import java.util.ArrayList;
import java.util.List;

/**
 * What DiscoveryRecAdapter shows, mapped from the parsed RecEntity: the plain playlists are the
 * recommended ones, the first and second server-titled groups the hot and new ones.
 */
public class DiscoveryEntity {

	/**
	 * Songs and albums always start as empty lists; the three playlist lists become null when
	 * their source list is null.
	 */
	public List<DiscoverySong> songs = new ArrayList<DiscoverySong>();
	public String firstHeaderTitle, firstHeaderIconUrl, secondHeaderTitle, secondHeaderIconUrl;
	public List<DiscoveryPlaylist> recommendPlaylists;
	public List<DiscoveryPlaylist> hotPlaylists;
	public List<DiscoveryPlaylist> newPlaylists;
	public List<DiscoveryAlbum> albums = new ArrayList<DiscoveryAlbum>();

	/** The song JSON has no album name: the row's first line is singer - song, its second the intro. */
	public DiscoveryEntity(RecEntity rec) {
		// rec.songs and rec.albums must be non-null, or these loops throw; DiscoveryFragment
		// checks both before building this.
		for (RecEntity.Song s : rec.songs) {
			DiscoverySong song = new DiscoverySong();
			song.coverUrl = s.singerImgUrl;
			song.artist = s.singerName;
			song.album = s.songName;
			song.title = s.intro;
			// The download URL is the SONG_FILE endpoint plus a hash query, e.g. hash "ab12" gives
			// that URL with "?hash=ab12"; an empty hash gives null.
			song.downloadUrl = TextUtils.isEmpty(s.hash) ? null
					: CachePolicies.getUrl(CachePolicies.SONG_FILE) + "?hash=" + s.hash;
			song.exclusiveTag = s.isFirst ? "first" : null;
			// Only the presence of an MV hash is kept here, as the tag "mv".
			song.extraTag = TextUtils.isEmpty(s.mvHash) ? null : "mv";
			song.song = s;
			songs.add(song);
		}
		recommendPlaylists = playlists(rec.playlists);
		firstHeaderTitle = rec.firstCustomTitle;
		firstHeaderIconUrl = rec.firstCustomIcon;
		hotPlaylists = playlists(rec.firstCustomPlaylists);
		secondHeaderTitle = rec.secondCustomTitle;
		secondHeaderIconUrl = rec.secondCustomIcon;
		newPlaylists = playlists(rec.secondCustomPlaylists);
		for (RecEntity.Album a : rec.albums) {
			DiscoveryAlbum album = new DiscoveryAlbum();
			album.coverUrl = a.imgUrl;
			album.title = a.albumName;
			album.subtitle = a.singerName;
			album.album = a;
			albums.add(album);
		}
	}

	/**
	 * Null in gives null out; otherwise one display row per playlist, in the same order.
	 */
	private static List<DiscoveryPlaylist> playlists(List<RecEntity.Playlist> list) {
		if (list == null) {
			return null;
		}
		List<DiscoveryPlaylist> result = new ArrayList<DiscoveryPlaylist>();
		for (RecEntity.Playlist p : list) {
			DiscoveryPlaylist playlist = new DiscoveryPlaylist();
			playlist.coverUrl = p.imgUrl;
			playlist.title = p.specialName;
			playlist.playCount = p.playCount;
			playlist.playlist = p;
			result.add(playlist);
		}
		return result;
	}
}
