package com.zaltatro.android.netmusic.discovery.entity;

import com.zaltatro.android.netmusic.discovery.RecEntity;

/**
 * One album cell of the recommend list, with the parsed album it shows.
 */
public class DiscoveryAlbum {
    public String coverUrl;
    public String title;
    public String subtitle;
    public RecEntity.Album album;
}
