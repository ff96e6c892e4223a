package com.zaltatro.android.netmusic.discovery.entity;

import com.zaltatro.android.netmusic.discovery.RecEntity;

/**
 * One playlist cell of the recommend list, with the parsed playlist it shows.
 */
public class DiscoveryPlaylist {
    public String coverUrl;
    public String title;
    public int playCount;
    public RecEntity.Playlist playlist;
}
