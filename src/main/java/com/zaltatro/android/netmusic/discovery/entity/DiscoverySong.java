package com.zaltatro.android.netmusic.discovery.entity;

import com.zaltatro.android.netmusic.discovery.RecEntity;

/**
 * One song row of the recommend list, with the parsed song it shows.
 */
public class DiscoverySong {
    public String coverUrl;
    public String artist;
    public String album;
    public String title;
    public String downloadUrl;
    public String exclusiveTag;
    public String extraTag;
    public boolean showPlayIcon;
    public RecEntity.Song song;
}
