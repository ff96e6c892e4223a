package com.zaltatro.framework.transfer;

import android.graphics.Bitmap;

import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;

import java.util.ArrayList;

/**
 * Listener types for the computer's music list and for cover images; a list refresh is bracketed
 * by onListStart and onListEnd.
 */
public interface PcMusicCallbacks {

    /**
     * 电脑音乐列表
     */
    public interface MusicListCallback {

        /**
         * 列表开始刷新
         */
        void onListStart();

        /**
         * 回调列表数据
         *
         * @param list 电脑音乐列表
         */
        void onListLoaded(ArrayList<PcMusic> list);

        /**
         * 添加一首歌曲
         *
         * @param music 电脑音乐
         */
        void onMusicAdded(PcMusic music);

        /**
         * 歌曲已删除
         *
         * @param music 电脑音乐
         */
        void onMusicRemoved(PcMusic music);

        /**
         * 列表结束刷新
         */
        void onListEnd();
    }

    /**
     * 电脑音乐封面回调
     */
    public interface CoverCallback {

        /**
         * 封面加载完成
         *
         * @param bm 内存中的封面图
         */
        void onCoverLoaded(Bitmap bm);

        /**
         * 封面加载失败
         *
         * @param path 源文件存储位置
         */
        void onCoverError(String path);
    }
}
