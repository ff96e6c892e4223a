package com.zaltatro.framework.transfer;

import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;

/**
 * Some methods take a file identifier and others a list position: removeMusicAt, selectMusic and
 * sendToChannel take the identifier, getMusicAt takes the position.
 */
public interface PcMusicRepository {

    /**
     * 是否有指定路径的音乐文件
     *
     * @param path 音乐文件的全路径
     * @return true，存在，否则false
     */
    boolean containsPath(String path);

    /**
     * 添加音乐链接
     *
     * @param info 音乐信息
     */
    void addMusic(PcMusic info);

    /**
     * 移除某一个音乐
     *
     * @param music 文件信息
     */
    void removeMusic(PcMusic music);

    /**
     * 移除某一个音乐
     *
     * @param id 文件标识
     */
    void removeMusicAt(int id);

    /**
     * 删除所有
     */
    void clearList();

    /**
     * 停止传输任务
     */
    void stopTransfer();

    /**
     * 设置列表
     */
    void setMusicList(ArrayList<PcMusic> list);

    /**
     * Looks up by file identifier, the same key removeMusicAt and selectMusic use.
     */
    PcMusic getMusicById(int musicId);

    /**
     * 手机主动拉取某一首歌
     *
     * @param id 文件的标识
     */
    void selectMusic(int id);

    /**
     * 拉取某一首歌
     *
     * @param id 文件的标识
     */
    void sendToChannel(int id, SocketChannel sc);

    /**
     * 刷新列表
     */
    void refreshList();

    /**
     * 服务状态切换
     *
     * @param enabled 是否开启
     */
    void setEnabled(boolean enabled);

    /**
     * 某条记录传送进度回调
     *
     * @param path     文件路径
     * @param progress 进度
     * @param msg      状态描述
     */
    void onTransferProgress(String path, int progress, String msg);

    /**
     * 获取某一位置的文件信息
     *
     * @param position 滑动控件中的位置
     * @return 文件信息
     */
    PcMusic getMusicAt(int position);

    /**
     * 释放资源
     */
    void release();

    /**
     * The peer left the transfer (type 18).
     */
    void notifyDisconnected();
}
