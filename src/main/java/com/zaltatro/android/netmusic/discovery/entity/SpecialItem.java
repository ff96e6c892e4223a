package com.zaltatro.android.netmusic.discovery.entity;

/**
 * One playlist row of the playlist list; publishTime is "yyyy-MM-dd HH:mm:ss".
 */
public class SpecialItem {
    public int specialId;
    public String imgUrl;
    public String specialName;
    public String publishTime;
    public int playCount;
}
