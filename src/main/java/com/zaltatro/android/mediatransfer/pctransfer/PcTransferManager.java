/*
 * Runs the phone side of a song-transfer session with a computer. Construction starts a socket
 * server, whose anonymous subclass below receives the server's callbacks: connect, song list, file
 * start, data chunks, file finished, keep-alive, cancel and disconnect. These callbacks keep byte
 * and song counters, per-song status in musicList, an ongoing progress notification and a screen
 * wake lock. When a session ends, the callbacks lead into stopTransfer, then finishTransfer, then
 * resetTransferState. A logoff clears everything at once; a plain disconnect keeps the results and
 * sets pendingReset so the next onConnect clears them.
 */
package com.zaltatro.android.mediatransfer.pctransfer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.widget.RemoteViews;

import com.zaltatro.android.R;
import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.app.statistics.SongStatistics;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.android.mediatransfer.pctransfer.activity.TransferSongActivity;
import com.zaltatro.android.mediatransfer.pctransfer.socket.SocketServer;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.filemanager.dao.KGFileDao;
import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.common.filemanager.service.helper.FileServiceHelper;
import com.zaltatro.common.utils.DeviceIdUtil;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.database.KGSongDao;
import com.zaltatro.framework.database.LocalMusicDao;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.setting.prefs.SettingPrefs;
import com.zaltatro.framework.statistics.easytrace.TraceKeys;
import com.zaltatro.framework.statistics.easytrace.task.PcTransferCountTask;
import com.zaltatro.framework.statistics.easytrace.task.PcTransferTraceTask;
import com.zaltatro.framework.pc.protocol.CommandBuilder;
import com.zaltatro.framework.transfer.wifi.net.IpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class PcTransferManager {
    private Context context;
    private Timer aliveTimer;
    /**
     * Keep-alive check period in milliseconds. At 3000 ms with the threshold of 4 in onConnect's
     * task, the session is dropped 12 seconds after the last keep-alive.
     */
    private long aliveInterval = 3000;
    /**
     * Atomic because the timer thread increments it while handleKeepAlive and onConnect reset it.
     */
    private AtomicInteger aliveCounter = new AtomicInteger(0);
    /**
     * Set to 1 by onConnect, 2 by a logoff stop and 3 by a plain disconnect stop.
     */
    private int state = 0;
    private NotificationManager notificationManager;
    private Notification notification;
    private RemoteViews remoteViews;
    private PendingIntent pendingIntent;
    private Intent intent;
    private String phoneId = "";

    /**
     * Field initializers, including socketServer, run before this body, so the server exists when
     * startServer is called. musicList and phoneId are assigned first because the callbacks and
     * buildWirelessOpenCommand read them.
     */
    public PcTransferManager(Context context) {
        this.context = context;
        SettingPrefs.getInstance();
        musicList = new ArrayList<PcMusic>();
        phoneId = loadOrCreateUuid();
        Logger.debug("PcTransferManager", "uuid:" + phoneId);
        socketServer.startServer();
    }

    /**
     * Sum of every "totalsize" announced by song lists in this session; the denominator of
     * getProgress.
     */
    private long totalSize = 0;
    /**
     * Sum of every data chunk, including chunks for files that match no listed song.
     */
    private long receivedSize = 0;
    /**
     * Counts each finished file whether it succeeded or failed.
     */
    private int finishedCount = 0;
    private boolean paused = false;
    private boolean transferring = false;
    /**
     * True when a session ended but its list and counters were kept; the next idle onConnect
     * clears them and resets this flag.
     */
    private boolean pendingReset = false;

    /**
     * Set true when a song list arrives or a file starts, and false once no listed song is left
     * with status 0.
     */
    public synchronized void setTransferring(boolean isTransfering) {
        this.transferring = isTransfering;
    }

    /**
     * finishedCount and the byte counters are always reset; successCount is reset only when
     * resetSuccessCount is true.
     */
    private void resetTransferState(boolean resetSuccessCount) {
        totalSize = 0;
        receivedSize = 0;
        finishedCount = 0;
        // Clearing transferring here lets the next onConnect see an idle session and honour
        // pendingReset.
        transferring = false;
        if (resetSuccessCount) {
            successCount = 0;
        }
    }

    public void onIdle() {

    }

    public void onRelease() {
    }

    public void onPause() {

    }

    public void startWireless(String pcIpAddr, int pcPort) {
        socketServer.connectWireless(pcIpAddr, pcPort);
        Logger.debug("pcsongtransfer", "Wireless start");
    }

    private Object lock = new Object();

    /**
     * A cancelled Timer cannot take new tasks, so the field is nulled to let onConnect build a
     * fresh one.
     */
    private void stopAliveTimer() {
        synchronized (lock) {
            if (aliveTimer != null) {
                aliveTimer.cancel();
                aliveTimer.purge();
                aliveTimer = null;
            }
        }
    }

    //判断是否处于传歌状态
    public boolean isTransferring() {
        return transferring;
    }

    /**
     * With logoffFlag true, the session is fully torn down: success count, song list and
     * notification are all cleared. With false, the link is dropped but the list and success count
     * stay visible until the next connect, because pendingReset is set. Both paths stop the
     * keep-alive timer and release the wake lock.
     */
    public void stopTransfer(boolean logoffFlag) {
        if (logoffFlag) {
            state = 2;
            socketServer.logoff();
        } else {
            socketServer.disconnect();
            state = 3;
            pendingReset = true;
        }
        finishTransfer(logoffFlag);
        releaseWakeLock();
    }

    /**
     * Passing logoffFlag through means successCount is zeroed only on logoff.
     */
    private void finishTransfer(boolean logoffFlag) {
        stopAliveTimer();
        Logger.debug("pcsongtransfer", "All thread stop");
        resetTransferState(logoffFlag);
        if (logoffFlag) {
            musicList.clear();
            cancelNotification();
        }

    }

    public int getState() {
        return state;
    }

    public String getServerAddress() {
        return socketServer.getServerAddress();
    }

    public String getServerStatus() {
        return socketServer.getConnectType();
    }

    /**
     * Builds the notification, its layout and its tap intent once, then reuses them, so later
     * calls only update the bar and text. Every notify and cancel uses id 0, so a single
     * notification is replaced in place.
     */
    public void showProgressNotification(int now, boolean isClear) {
        Logger.debug("devlog", "Notificatio " + now);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (remoteViews == null) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.cts_layout_expand_ongoing_notification);
        }
        if (notification == null) {
            Notification.Builder builder = new Notification.Builder(context);
            // From Android 8 a notification without a registered channel is not shown, so the
            // channel is created before the first build.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("pctransfer", "传歌", NotificationManager.IMPORTANCE_LOW));
                builder.setChannelId("pctransfer");
            }
            notification = builder.setSmallIcon(R.drawable.pc_download_1).setTicker("Melodix正在同步音乐...")
                    .setContentTitle("Melodix正在同步音乐...").setContentText("Melodix正在同步音乐...")
                    .setWhen(System.currentTimeMillis()).build();
            System.out.println("TransferSongActivity---> showProgressNotification");
            intent = new Intent(context, TransferSongActivity.class);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        notification.contentIntent = pendingIntent;
        notification.contentView = remoteViews;
        // The flags are assigned rather than combined, so exactly one applies. While transferring
        // the user cannot swipe it away; the final call makes it dismiss when tapped.
        if (!isClear) {
            notification.flags = Notification.FLAG_NO_CLEAR;
        } else {
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        }
        remoteViews.setProgressBar(R.id.ProgressBar01, 100, now, false);
        remoteViews.setTextViewText(R.id.progress_text, now + "%");

        notificationManager.notify(0, notification);
    }

    public void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(0);
        }
    }

    private ArrayList<PcMusic> musicList;

    /**
     * Integer percent of received bytes. For example, totalSize 2,000,000 and receivedSize 500,000
     * give 500,000*100/2,000,000 = 25. It returns 0 while the server is not running or no total is
     * known, which also avoids dividing by zero. The clamps cover received bytes exceeding the
     * announced total.
     */
    public int getProgress() {
        int nowprogress = 0;
        if (socketServer.isRunning() && totalSize != 0) {
            Logger.debug("pctransfer", "totalSize:" + totalSize + "   receivedSize:" + receivedSize);
            nowprogress = (int) (receivedSize * 100 / totalSize);
            if (nowprogress > 100) nowprogress = 100;
            if (nowprogress < 0) nowprogress = 0;
        }
        return nowprogress;
    }

    /**
     * Returns a new array, but the elements are the same PcMusic objects, so later status and size
     * updates show through it.
     */
    public PcMusic[] getMusicList() {
        PcMusic[] list = new PcMusic[musicList.size()];
        int i = 0;
        for (PcMusic m : musicList) {
            list[i++] = m;
        }
        return list;
    }

    private int successCount = 0;

    public int getSuccessCount() {
        return successCount;
    }

    public int getFinishedCount() {
        return finishedCount;
    }

    /**
     * Public so other code can reach the server directly; its callbacks close over this manager's
     * fields.
     */
    public SocketServer socketServer = new SocketServer() {

        @Override
        public void onConnect() {
            // Stale results are cleared only when no transfer is running and the previous session
            // ended without a full reset.
            if (!isTransferring() && pendingReset) {
                if (musicList != null) musicList.clear();
                resetTransferState(true);
                pendingReset = false;
            }
            state = 1;
            acquireWakeLock();
            aliveCounter.set(0);
            // A timer is created only when none exists, so a repeated connect does not start a
            // second keep-alive check.
            if (aliveTimer == null) {
                aliveTimer = new Timer();
                aliveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Four intervals without a keep-alive count as a disconnect
                        if (aliveCounter.addAndGet(1) == 4) {
                            try {
                                // This runs on the timer thread and cancels this same timer
                                // through stopTransfer. Exceptions are swallowed because an
                                // uncaught one would kill the Timer thread. The equality test
                                // fires once per count-up.
                                onDisconnected();
                            } catch (Exception e) {

                            }
                        }
                        Logger.info("alivelog", "mPCAliveCounter : " + aliveCounter.get());

                    }
                }, aliveInterval, aliveInterval);
            }
        }

        // lastTime and lastProgress throttle notification updates across data chunks.
        private long lastTime = 0;
        private int lastProgress = 0;

        @Override
        public void onDataReceived(int total, int dataRead, CommandBuilder.FileInfo md, PcMusic pcmusic) {
            receivedSize += dataRead;
            if (pcmusic != null) {
                pcmusic.transferredSize = pcmusic.transferredSize + dataRead;
                long now = System.currentTimeMillis();
                // Updates at most once per second, and only when the percent changed. lastTime
                // moves only when an update is shown, so an unchanged percent is rechecked on the
                // very next chunk.
                if ((now - lastTime) > 1000) {
                    int nowprogress = getProgress();
                    Logger.debug("pctransfer", "nowprogress:" + nowprogress + "  lastprogress:" + lastProgress);
                    if (nowprogress != lastProgress) {
                        showProgressNotification(nowprogress, false);
                        lastProgress = nowprogress;
                        lastTime = now;
                    }

                }
            }
        }

        @Override
        public CommandBuilder buildWirelessOpenCommand() {
            CommandBuilder cb = new CommandBuilder();
            cb.setCommand(1);
            cb.put("ipAddr", IpUtil.getLocalIpAddress());
            cb.put("port", port);
            cb.put("phoneid", phoneId);
            cb.put("phonename", android.os.Build.MODEL);
            cb.put("phonetype", 1);
            return cb;
        }

        @Override
        public void onTransferFinish() {
            Logger.debug("devlog", "onTransferFinish");
            // the computer has said goodbye: the receive screen is told the link is gone
            context.sendBroadcast(new Intent("com.zaltatro.android.action.disconnected"));
            // Counts are traced before stopTransfer(true), because that call zeroes finishedCount
            // and successCount.
            BackgroundServiceUtil.trace(new PcTransferCountTask(2, finishedCount));
            BackgroundServiceUtil.trace(new PcTransferCountTask(3, successCount));
            stopTransfer(true);
            resetTransferState(true);
            // After the full reset, pendingReset makes the next onConnect wipe anything added in
            // between.
            pendingReset = true;
        }

        @Override
        public void onTransferException() {
            Logger.debug("devlog", "onTransferException");
            cancelNotification();
            pendingReset = true;
            // Traced before stopTransfer(true) zeroes the counters.
            BackgroundServiceUtil.trace(new PcTransferCountTask(2, finishedCount));
            BackgroundServiceUtil.trace(new PcTransferCountTask(3, successCount));
            stopTransfer(true);
            context.sendBroadcast(new Intent("com.zaltatro.android.mediatransfer.pc_info_update"));

        }

        @Override
        public PcMusic onFileStart(String savepath, CommandBuilder.FileInfo md) {
            setTransferring(true);
            return findMusic(md);
        }

        @Override
        public void onFileReceived(String path, boolean success, CommandBuilder.FileInfo md) {
            // finishedCount is incremented before the outcome is checked, so failures count as
            // finished too.
            finishedCount++;
            Logger.debug("SocketServer", md.name + " finish " + success);
            PcMusic pcMusic = findMusic(md);
            if (pcMusic != null) {
                // The song shows full size even on failure, and its status leaves 0: 1 means
                // success, 2 means failure.
                pcMusic.transferredSize = pcMusic.fileSize;
                pcMusic.status = success ? 1 : 2;
            }
            if (success) {
                successCount++;
                if ("USB".equals(socketServer.getConnectType())) {
                    BackgroundServiceUtil.trace(new PcTransferTraceTask(KugouApplication.getContext(), TraceKeys.PC_TRANSFER_USB_SUCCESS));
                } else if ("无线".equals(socketServer.getConnectType())) {
                    BackgroundServiceUtil.trace(new PcTransferTraceTask(KugouApplication.getContext(), TraceKeys.PC_TRANSFER_WIRELESS_SUCCESS));
                }
                Logger.debug("devlog", "success " + md.name);
                // The received file is scanned into the local library before the broadcasts, so
                // listeners reload after it is added.
                long songId = PlaybackServiceUtil.scanSingleFile(path, false);
                SongStatistics.onSongAdded(songId);
                context.sendBroadcast(new Intent("com.zaltatro.android.scan_over"));
                context.sendBroadcast(new Intent("com.zaltatro.android.mediatransfer.transfer_success"));
            } else {
                // A failed file is removed so a partial file is not left on storage.
                File f = new File(path);
                if (f.exists()) f.delete();
            }
            // The session is done when no listed song still has status 0; cancelled songs (status
            // 3) count as done. For example, with one song succeeded, one cancelled and the last
            // one failing, all three are non-zero, so the notification goes to 100 and becomes
            // dismissable. An empty or null list counts as done at once.
            boolean isDone = true;
            if (musicList != null) {
                for (PcMusic music : musicList) {
                    if (music.status == 0) {
                        isDone = false;
                        break;
                    }
                }
            }
            if (isDone) {
                setTransferring(false);
                showProgressNotification(100, true);
            }

        }

        @Override
        public CommandBuilder buildAudioListCommand() {
            CommandBuilder cb = new CommandBuilder();
            cb.setCommand(9);
            ArrayList<LocalMusic> audioList = LocalMusicDao.getAudioFromKGSongsSortedByTime();
            cb.put("musics", audioList);
            return cb;
        }

        @Override
        public CommandBuilder buildPhoneInfoCommand() {
            CommandBuilder cb = new CommandBuilder();
            cb.setCommand(12);
            cb.put("phonename", android.os.Build.MODEL);
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                int blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                long availableBlocks = stat.getAvailableBlocks();
                cb.put("totalsize", blockSize * totalBlocks / 1024);
                cb.put("restsize", blockSize * availableBlocks / 1024);
            } else {
                cb.put("totalsize", 0);
                cb.put("restsize", 0);
            }
            return cb;
        }

        @Override
        public void onReceiveSongList(CommandBuilder response) {
            setTransferring(true);
            long size = (Long) response.get("totalsize");
            totalSize += size;
            ArrayList<PcMusic> list = (ArrayList<PcMusic>) response.get("musics");
            if (list != null) {
                if (musicList != null) {
                    musicList.addAll(list);
                } else {
                    musicList = new ArrayList<PcMusic>();
                    musicList.addAll(list);
                }
                if ("USB".equals(socketServer.getConnectType())) {
                    BackgroundServiceUtil.trace(new PcTransferTraceTask(KugouApplication.getContext(), TraceKeys.PC_TRANSFER_USB_SONG_LIST, list.size()));
                } else if ("无线".equals(socketServer.getConnectType())) {
                    BackgroundServiceUtil.trace(new PcTransferTraceTask(KugouApplication.getContext(), TraceKeys.PC_TRANSFER_WIRELESS_SONG_LIST, list.size()));
                }

            }
        }

        @Override
        public LocalMusic findLocalMusic(String path) {
            KGFile file = KGFileDao.getFileByPath(path);
            if (file == null) return null;
            return LocalMusicDao.getLocalMusicByFileId(file.getFileId());
        }

        @Override
        public boolean deleteLocalMusic(long id) {
            LocalMusic localMusic = LocalMusicDao.getyLocalMusicById(id);
            boolean res = false;
            if (localMusic != null) {
                long fileIds[] = new long[]{localMusic.getFileId()};
                LocalMusicDao.deleteLocalMusicByFileIds(fileIds);
                res = FileServiceHelper.deleteFile(localMusic.getFileId());
                PlaybackServiceUtil.removeTrackById(fileIds);
                SongStatistics.onSongDeleted(id);
                context.sendBroadcast(new Intent("com.zaltatro.android.remove_audio"));
                context.sendBroadcast(new Intent("com.zaltatro.android.delete_audio_over"));
                if (PlaybackServiceUtil.getQueue() == null || PlaybackServiceUtil.getQueue().length == 0) {
                    context.sendBroadcast(new Intent("com.zaltatro.android.music.playbackend"));
                }
            }
            return res;
        }

        @Override
        public void onWifiConnectSuccess() {
            context.sendBroadcast(new Intent("com.zaltatro.android.mediatransfer.wifi_connect_success"));

        }

        @Override
        public void onWifiConnectFail() {
            Logger.debug("devlog", "wifi连接失败，发送广播");
            context.sendBroadcast(new Intent("com.zaltatro.android.mediatransfer.wifi_connect_fail"));
            // A failed wireless connect is treated as a full logoff.
            stopTransfer(true);
        }

        @Override
        public void onPcInfoUpdate() {
            context.sendBroadcast(new Intent("com.zaltatro.android.mediatransfer.pc_info_update"));
        }

        @Override
        public boolean onCancelSongs(List<Integer> items) {
            return cancelSongs(items);
        }


        @Override
        public void onDisconnected() {
            transferring = false;
            context.sendBroadcast(new Intent("com.zaltatro.android.action.disconnected"));
            BackgroundServiceUtil.trace(new PcTransferCountTask(2, finishedCount));
            BackgroundServiceUtil.trace(new PcTransferCountTask(3, successCount));
            stopTransfer(true);

        }

        @Override
        public void handleKeepAlive() {
            Logger.info("devtransfer", "handleKeepAlive");
            aliveCounter.set(0);
        }

        @Override
        public String getLyricSavePath(long songId, String lyricName) {
            Logger.debug("LYRIC_TRANSFER", "look up songid:" + songId);
            if (lyricName != null) {
                lyricName = new File(lyricName).getName();
            }
            KGSong song = KGSongDao.getSong(songId, "未知来源");
            String targetFilename;
            if (song == null) {
                targetFilename = Constants.LYRIC_PATH + lyricName;
            } else {
                String cleanTitle = DeviceIdUtil.getFileName(song.getDisplayName());
                Logger.debug("LYRIC_TRANSFER", "filename:" + cleanTitle);
                String ext = DeviceIdUtil.getExtName(lyricName);
                targetFilename = Constants.LYRIC_PATH + cleanTitle + ext;
            }
            return targetFilename;
        }

        @Override
        public String getPhoneId() {
            return phoneId;
        }

    };

    /**
     * Linear search that returns the first song with a matching songId, or null.
     */
    private PcMusic findMusic(CommandBuilder.FileInfo md) {
        PcMusic pcMusic = null;
        if (musicList != null) {
            for (PcMusic music : musicList) {
                if (md.songId == music.songId) {
                    pcMusic = music;
                    break;
                }
            }
        }
        return pcMusic;
    }

    /**
     * Marks every listed song whose id appears in sids as cancelled (status 3), which
     * onFileReceived counts as done. Returns true if at least one matched. The inner break only
     * leaves the id loop, so duplicate songs in the list are all marked.
     */
    private boolean cancelSongs(List<Integer> sids) {
        boolean res = false;
        if (musicList != null) {
            for (PcMusic music : musicList) {
                for (int sid : sids) {
                    if (music.songId == sid) {
                        music.status = 3;
                        Logger.debug("pctransfer", "cancleTransferSong-" + music.fileSize);
                        res = true;
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * At most one lock is held per manager. It is acquired without a timeout and kept until
     * releaseWakeLock.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * The null check keeps repeated connects from stacking wake locks.
     */
    private synchronized void acquireWakeLock() {
        if (wakeLock == null) {
            Logger.debug("WifiAp", "Acquiring wake lock");
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
            wakeLock.acquire();
        }
    }

    private synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            // Nulling after release lets the next onConnect acquire a fresh lock.
            wakeLock.release();
            wakeLock = null;
        }
    }

    //获取当前用户的uuid
    public static String loadOrCreateUuid() {
        String pathname = Constants.ROOT_PATH + File.separator + ".kugouid";
        File uuidFile = new File(pathname);
        String uuid = "";
        if (uuidFile.exists() && uuidFile.isFile()) {
            uuid = DeviceInfo.readText(pathname);
        } else {
            if (uuidFile.exists()) uuidFile.delete();
            uuid = UUID.randomUUID().toString().replaceAll("-", "");
            DeviceInfo.writeText(pathname, uuid);
        }
        return uuid;
    }


}
