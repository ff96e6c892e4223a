package com.zaltatro.framework.transfer;

import android.graphics.Bitmap;

import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;

import java.util.ArrayList;

/**
 * Listener types for the songs exchanged with the peer and for the hotspot's QR code and the
 * peer's arrival.
 */
public interface PcMusicCallbacks {

    /**
     * 电脑音乐列表
     */
    public interface MusicListCallback {

        /**
         * 与对方的连接已断开
         */
        void onDisconnected();

        /**
         * 回调列表数据
         *
         * @param list 电脑音乐列表
         */
        void onListLoaded(ArrayList<PcMusic> list);

        /**
         * 一首歌曲的状态已改变
         *
         * @param music 电脑音乐
         */
        void onStatusChanged(PcMusic music);

        /**
         * 一首歌曲的传输进度
         *
         * @param music 电脑音乐
         */
        void onProgress(PcMusic music);

        /**
         * 列表中的歌曲都已传完
         */
        void onAllFinished();
    }

    /**
     * 热点连接回调
     */
    public interface ConnectCallback {

        /**
         * 热点二维码已生成
         *
         * @param bm 二维码图片，失败时为null
         */
        void onQrCodeReady(Bitmap bm);

        /**
         * 对方已连接
         *
         * @param hostname 对方的名称
         */
        void onPeerConnected(String hostname);
    }
}
