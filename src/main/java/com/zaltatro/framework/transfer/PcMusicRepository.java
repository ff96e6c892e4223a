package com.zaltatro.framework.transfer;

import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;

/**
 * A song is looked up by its id everywhere: the songs this phone sends are the outgoing ones, the
 * songs the peer sends the incoming ones.
 */
public interface PcMusicRepository {

    /**
     * 向对方发送一条消息
     *
     * @param msg 消息内容
     * @return true，发送成功，否则false
     */
    boolean sendMessage(String msg);

    /**
     * 通知接收进度
     *
     * @param info 音乐信息
     */
    void notifyProgress(PcMusic info);

    /**
     * 通知状态变化
     *
     * @param music 文件信息
     */
    void notifyStatus(PcMusic music);

    /**
     * 取消接收某一个音乐
     *
     * @param id 文件标识
     */
    void cancelIncoming(int id);

    /**
     * 发送队列中的下一首
     */
    void sendNextFile();

    /**
     * 对方的心跳已应答
     */
    void onKeepAlive();

    /**
     * 设置列表
     */
    void setMusicList(ArrayList<PcMusic> list);

    /**
     * An outgoing song by its id; null when it is not listed.
     */
    PcMusic getOutgoingMusic(int songId);

    /**
     * 移除接收某一首歌的连接
     *
     * @param id 文件的标识
     */
    void removeIncomingChannel(int id);

    /**
     * 记录接收某一首歌的连接
     *
     * @param id 文件的标识
     */
    void putIncomingChannel(int id, SocketChannel sc);

    /**
     * 对方仍在线
     */
    void markAlive();

    /**
     * 是否正在发送
     *
     * @param sending 是否正在发送
     */
    void setSending(boolean sending);

    /**
     * 对方已连接
     *
     * @param ip   对方地址
     * @param port 对方端口
     * @param name 对方名称
     */
    void onPeerConnected(String ip, int port, String name);

    /**
     * 获取某一首接收中的文件信息
     *
     * @param id 文件的标识
     * @return 文件信息
     */
    PcMusic getIncomingMusic(int id);

    /**
     * 释放资源
     */
    void release();

    /**
     * The peer left the transfer (type 18).
     */
    void notifyDisconnected();
}
