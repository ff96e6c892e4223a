/*
 * Runs the phone's side of a song transfer with a peer over TCP. A non-blocking server socket on
 * one of ports 5000 to 5004 receives length-prefixed requests and passes each one to a worker
 * pool; each outgoing message or file opens a new connection to the recorded peer address. Songs
 * to send are queued and posted one at a time to a single handler thread, and the isSending flag
 * holds back the next song until it is cleared. Outgoing and incoming songs both go into
 * totalMusic, and the ids finished in either direction are counted until their sum equals its
 * size. A timer ticks a shared keep-alive counter that reports a disconnect at four ticks, and the
 * class also switches the hotspot and draws QR codes that carry the connection details as JSON.
 */
package com.zaltatro.framework.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;
import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.common.useraccount.utils.StringEncoder;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.pc.protocol.CommandBuilder;
import com.zaltatro.framework.transfer.task.ProtocolTaskFactory;
import com.zaltatro.framework.transfer.wifi.WifiApManager;
import com.zaltatro.framework.transfer.wifi.net.IpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PcTransferServer
        implements PcMusicRepository, PcMusicCallbacks {


    /**
     * Set up by bindServer; acceptLoop waits on this selector only for OP_ACCEPT on the listening
     * channel.
     */
    private ServerSocketChannel serverChannel;
    private Selector selector;
    private final static String TAG = PcTransferServer.class.getSimpleName();
    /**
     * Set by shutdown and checked by acceptLoop before each select. Nothing clears it, so after
     * shutdown a newly started acceptLoop would exit at once.
     */
    private boolean stopped = false;
    /**
     * Stays -1 until bindServer runs, and goes as-is into the QR payloads and the open message.
     */
    private int serverPort = -1;
    /**
     * Songs this side sends. incomingMusic holds the songs the peer announces, and totalMusic
     * holds both, which gives the count that checkFinished compares against.
     */
    private ArrayList<PcMusic> outgoingMusic;
    private ArrayList<PcMusic> incomingMusic;
    private ArrayList<PcMusic> totalMusic;
    private boolean isRunning = true;
    /**
     * Open connection of each song that sendFileData is writing, keyed by song id and guarded by
     * this map's own monitor. cancelSend uses it to break off a send, and the keep-alive task uses
     * it to tell a busy link from an idle one.
     */
    private HashMap<Integer, SocketChannel> sendChannels;
    /**
     * Incoming connections keyed by song id. They are filled and emptied through
     * putIncomingChannel and removeIncomingChannel, and closed by cancelIncoming.
     */
    private HashMap<Integer, SocketChannel> incomingChannels;
    /**
     * True from the start of a FileSendTask until setSending(false) is called; while it is set,
     * sendNextFile posts nothing.
     */
    private boolean isSending = false;
    private ThreadPoolExecutor workerPool;
    private ProtocolTaskFactory protocolHandler;
    private HandlerThread handlerThread;
    private PcTransferServer.WorkHandler handler;
    private String destIp;
    private int destPort;
    private String destModel;
    private Timer timer;
    /**
     * Monitor around every read and replacement of timer, so that cancelTimer and the two
     * schedulers never act on a Timer that another thread is nulling or recreating.
     */
    private byte[] lock = new byte[0];
    /**
     * Counts keep-alive ticks since the last sign of life. markAlive and onKeepAlive reset it, and
     * the tick that brings it to exactly 4 reports a disconnect.
     */
    private AtomicInteger keepAliveCount = new AtomicInteger(0);
    private MusicListCallback eventListener;
    /**
     * Initial delay and period, in milliseconds, of both keep-alive tasks, so four ticks take
     * about 12 seconds.
     */
    private long keepAliveInterval = 3000;
    private ConnectCallback connectListener;
    private WifiApManager hotspotManager;
    private final WifiManager wifiManager;
    private String apSsid;
    /**
     * Ids finished in each direction. Because these are sets, a song that reports several final
     * statuses is still counted once.
     */
    private HashSet<Integer> sentIds;
    private HashSet<Integer> receivedIds;
    /**
     * Songs waiting their turn, in order. It is guarded by this object's monitor, and sendNextFile
     * takes songs from its head.
     */
    private ArrayList<FileSendTask> fileTaskQueue;
    /**
     * Ids cancelled before their send opened a connection; sendFileData checks this set and skips
     * such a song when its turn comes. It is synchronized because cancelSend and the file thread
     * both use it.
     */
    private Set<Integer> cancelledIds;
    /**
     * Builds every collection, the worker pool, the timer and the file thread up front, and gets
     * the Wi-Fi services from the application context. Listening starts only with
     * bindAvailablePort.
     */
    public PcTransferServer() {

        sentIds = new HashSet<Integer>();
        receivedIds = new HashSet<Integer>();

        fileTaskQueue = new ArrayList<FileSendTask>();

        cancelledIds = Collections.synchronizedSet(new HashSet<Integer>());

        outgoingMusic = new ArrayList<PcMusic>();
        incomingMusic = new ArrayList<PcMusic>();
        totalMusic = new ArrayList<PcMusic>();

        sendChannels = new HashMap<Integer, SocketChannel>();
        incomingChannels = new HashMap<Integer, SocketChannel>();

        // Runs one PcRequestHandler per received request. Because the queue is unbounded, extra
        // requests wait in it and the pool stays at three threads. After shutdown, the caller-runs
        // policy discards new tasks.
        workerPool = new ThreadPoolExecutor(3, 5, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());
        protocolHandler = new ProtocolTaskFactory();
        // sendWirelessOpen and onPeerConnected recreate the timer once cancelTimer has nulled it,
        // because a cancelled Timer takes no new tasks.
        timer = new Timer();
        
        wifiManager = (WifiManager) KugouApplication.getContext()
        		.getSystemService(Context.WIFI_SERVICE);
		hotspotManager = new WifiApManager(KugouApplication.getContext());

        // Every file send runs on this single looper thread, so two songs are never written at
        // once; shutdown quits it.
        handlerThread = new HandlerThread("Song");
        handlerThread.start();
        handler = new WorkHandler(handlerThread.getLooper());

    }

    /**
     * Peer address used by sendMessage and sendFileData. Until the ip is non-empty and the port is
     * positive, both of those methods send nothing.
     */
    public void setDestination(String ip, int port, String model) {

        this.destIp = ip;
        this.destPort = port;
        this.destModel = model;
    }

    /**
     * Binds the given port, then makes the channel non-blocking and registers it for accepts so
     * that acceptLoop can select on it. If the bind fails, the channel is closed before the
     * exception is rethrown, and serverPort still holds the port that failed.
     */
    public void bindServer(int port) throws IOException {

        serverPort = port;
        serverChannel = ServerSocketChannel.open();
        try {
            serverChannel.socket().bind(new InetSocketAddress(port));
        } catch (IOException e) {
            serverChannel.close();
            throw e;
        }
        serverChannel.configureBlocking(false);
        selector = Selector.open();
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
    }

    /**
     * Tries ports 5000 to 5004 in turn and starts acceptLoop on its own thread at the first port
     * that binds. Example: if 5000 and 5001 are taken, 5002 binds and the method returns true. If
     * all five fail, currentPort reaches 5005, 5005 - 5000 < 5 is false, and the method returns
     * false.
     */
    public boolean bindAvailablePort(){

        boolean isSuccess = false;
        int currentPort = 5000;
        do{
            try {

                bindServer(currentPort);
                isSuccess = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        acceptLoop();
                    }
                }).start();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            currentPort ++;
        }while (!isSuccess && (currentPort - 5000 < 5));
        if(isSuccess){
            return true;
        }
        return false;
    }

    /**
     * stopped is set before the selector closes so that acceptLoop, once woken, leaves its loop.
     * The keep-alive timer is cancelled and the hotspot is turned off if it is on. Quitting the
     * looper drops file tasks that have not started, and the worker pool stops taking requests
     * while running ones finish.
     */
    public void shutdown(){

        stopped = true;
        cancelTimer();
        if(serverChannel != null && serverChannel.isOpen()){
            try {
                serverChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(hotspotManager.isWifiApEnabled()){

            hotspotManager.setWifiApState(false);
        }
        handlerThread.quit();
        workerPool.shutdown();
    }

    /**
     * Cancels both keep-alive tasks and nulls the field under lock, so a later sendWirelessOpen or
     * onPeerConnected builds a fresh Timer.
     */
    private void cancelTimer() {
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    /**
     * Fires onAllFinished when the ids finished in both directions add up to the number of listed
     * songs. Example: sending 3 songs while the peer announces 2 makes totalMusic 5. The callback
     * fires once sentIds holds 3 ids and receivedIds holds 2, and again on any later mark while
     * the sums still match.
     */
    private synchronized void checkFinished() {

        Logger.log("SIMON", "sendFinishSet.size():" +  sentIds.size()
                + ",recvFinishSet.size():" +  receivedIds.size()
                + ", totalList.size():" + totalMusic.size());

        if (sentIds.size() + receivedIds.size() == totalMusic.size()) {
            if(eventListener != null){
                eventListener.onAllFinished();
            }
        }
    }

    /**
     * Records an outgoing song as done, whether it succeeded, failed or was skipped, then checks
     * for completion.
     */
    private synchronized void markSent(int id){

        Logger.log("SIMON", "add send id:" +  id);
        // a song cancelled while it was sent has left the list and does not count
        if (isListed(id)) {
            sentIds.add(id);
        }
        checkFinished();
    }

    /**
     * Incoming counterpart of markSent, reached through notifyStatus for statuses 1, 2 and 3.
     */
    private synchronized void markReceived(int id){

        // nor does one cancelled while it arrived
        if (isListed(id)) {
            receivedIds.add(id);
        }
        checkFinished();
    }

    /**
     * Linear search of totalMusic by song id. It reads the list without taking a lock itself, so
     * callers hold this object's monitor, as markSent and markReceived do.
     */
    private boolean isListed(int id) {
        for (PcMusic music : totalMusic) {
            if (music.songId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the thread that bindAvailablePort starts, and each accepted connection carries one
     * request. The accepted channel is in blocking mode, so the reads below wait for data. The
     * body bytes and the still-open channel go to a worker, and this loop does not close the
     * channel when it succeeds.
     */
    public void acceptLoop() {

        while (!stopped) {
            try {
                // Blocks until a connection is pending; shutdown closes the selector, which wakes
                // this call.
                int selected = selector.select();
                if (selected > 0) {
                    Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                    while (it.hasNext()) {

                        Logger.debug("TIMON","it.hasNext()--->");
                        SocketChannel sc = null;
                        try {
                            SelectionKey selKey = it.next();
                            // The selector never clears selectedKeys on its own, so the key must
                            // be removed here or it would be handled again after the next select.
                            it.remove();
                            ServerSocketChannel tmpChannel = (ServerSocketChannel) selKey.channel();
                            sc = tmpChannel.accept();
                            // each request starts with a 4-byte length followed by that many bytes of data
                            int datalen = 0;
                            ByteBuffer intbuff = ByteBuffer.allocate(4);
                            int readed = 0;
                            int curread = 0;
                            // Collects the 4-byte big-endian length. If the peer closes first, the
                            // flipped buffer holds fewer than 4 bytes, getInt throws
                            // BufferUnderflowException, and the catch below closes the channel.
                            while ((curread = sc.read(intbuff)) != -1) {
                                readed += curread;
                                if (readed >= 4) {
                                    break;
                                }
                            }
                            intbuff.flip();
                            datalen = intbuff.getInt();
                            // A negative length is rejected: the connection is closed with no
                            // handler, and the next key is processed.
                            if (datalen < 0) {
                                sc.close();
                                continue;
                            }
                            // Reads are capped at 8192 bytes, so a large declared length does not
                            // allocate its full size up front. Example: datalen 20000 is read with
                            // limits of 8192, 8192 and 3616; datalen 0 skips the loop and hands
                            // over an empty array.
                            ByteArrayOutputStream dataOut = new ByteArrayOutputStream(Math.min(datalen, 8192));
                            ByteBuffer databuff = ByteBuffer.allocate(Math.min(datalen, 8192));
                            readed = 0;
                            curread = 0;
                            while (readed < datalen) {
                                databuff.clear();
                                // The limit keeps a read from taking bytes beyond this request's
                                // declared end.
                                databuff.limit(Math.min(databuff.capacity(), datalen - readed));
                                curread = sc.read(databuff);
                                // If the peer closes early, the partial body read so far is still
                                // handed to a worker.
                                if (curread == -1) {
                                    break;
                                }
                                dataOut.write(databuff.array(), 0, curread);
                                readed += curread;
                            }
                            workerPool.execute(new PcRequestHandler(dataOut.toByteArray(), sc, protocolHandler, this));
                        } catch (Exception e) {
                            // A failure on one connection closes only that connection; the loop
                            // goes on with the remaining keys.
                            if (sc != null) {
                                try {
                                    sc.close();
                                } catch (IOException closeException) {
                                }
                            }
                        }
                    } // while
                } // if
            } catch (IOException e) {
                // An IOException from select is printed, and the loop selects again unless stopped
                // is set.
                e.printStackTrace();
            }
        } // while
    }

    public void setConnectListener(ConnectCallback connectListener) {
        this.connectListener = connectListener;
    }

    public void setEventListener(MusicListCallback eventListener) {
        this.eventListener = eventListener;
    }

    public int getPort() {
        return serverPort;
    }
    public String getSsid(){
        return this.apSsid;
    }
    /**
     * Never returns null, so callers can display the result directly.
     */
    public String getDestModel() {

        return destModel == null ? "" : destModel;
    }

    /**
     * Returns a QR bitmap of the current Wi-Fi details only when the network type reads "wifi". It
     * returns null otherwise, and also when drawing runs out of memory.
     */
    public Bitmap createWifiQrCode(int width, int height) {

        String networkType = FileUtil.getNetworkType(KugouApplication.getContext());
        if ("wifi".equals(networkType)) {

            try {
                return createQrBitmap(StringEncoder.encode(buildConnectionInfoJson()), width, height);
            } catch (OutOfMemoryError s) {
            }

        }
        return null;

    }

    /**
     * Builds one PcMusic per file, with status 9 and zero progress, and adds them to outgoingMusic
     * and totalMusic before returning. The file id is narrowed to int, which is the key used by
     * every id set and channel map.
     */
    public ArrayList<PcMusic> prepareMusic(final ArrayList<KGFile> fileList) {

        final ArrayList<PcMusic> sendMusic = new ArrayList<PcMusic>();
        for (KGFile song : fileList) {

            PcMusic pcmusic = new PcMusic();
            pcmusic.songId = (int) song.getFileId();
            pcmusic.status = 9;
            pcmusic.name = DeviceInfo.getFileTitle(song.getFilePath());
            pcmusic.transferredSize = 0;
            pcmusic.fileSize = DeviceInfo.getFileSize(song.getFilePath());
            pcmusic.format = DeviceInfo.getFileFormat(song.getFilePath());
            sendMusic.add(pcmusic);
        }
        outgoingMusic.addAll(sendMusic);
        addToTotal(sendMusic);
        // queueFiles performs network I/O, so it runs on its own thread and prepareMusic returns
        // before any byte is sent.
        new Thread(){
            @Override
            public void run() {
                queueFiles(fileList,sendMusic);
            }
        }.start();

        return sendMusic;
    }

    /**
     * Synchronized like the other writers of totalMusic, so checkFinished never reads a list that
     * is only partly updated.
     */
    private synchronized void addToTotal(ArrayList<PcMusic> tmpList){

        totalMusic.addAll(tmpList);
    }

    /**
     * Sends the peer command 17 with the song id, then stops the song on this side. An open send
     * connection is closed, which makes the write in sendFileData fail. If no connection exists
     * yet, the id goes to cancelledIds so the song is skipped when its task runs. The song then
     * leaves the lists and sentIds and no longer counts toward completion.
     */
    public void cancelSend(PcMusic mFile) {

        if (mFile != null) {
            CommandBuilder cancle = new CommandBuilder();
            cancle.setCommand(17);
            ArrayList<Integer> ids = new ArrayList<Integer>(1);
            ids.add(mFile.songId);
            cancle.put("songids", ids);
            sendMessage(cancle.build());
            PcMusic rmSong;
            // sendFileData adds and removes its entries under this same monitor.
            synchronized (sendChannels) {
                SocketChannel channel = sendChannels.get(mFile.songId);
                if (channel != null) {

                    try {
                        channel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sendChannels.remove(mFile.songId);
                }
                else{

                    cancelledIds.add(mFile.songId);
                }
            }

            // The stored entry is found by id, so it is removed even when mFile is a different
            // instance; if no entry is found, mFile itself is used.
            rmSong = getOutgoingMusic(mFile.songId);
            if(rmSong == null){

                rmSong = mFile;
            }
            if (rmSong != null) {
                synchronized (this){

                    outgoingMusic.remove(rmSong);
                    totalMusic.remove(rmSong);
                    sentIds.remove(rmSong.songId);
                }
            }
        }

    }

    /**
     * Only sends command 18 to the peer; the server keeps running until shutdown is called.
     */
    public void release() {

        sendBreakdown();
    }


    public void cancelFile(PcMusic mFile) {
        cancelSend(mFile);
    }

    /**
     * 点击扫一扫，启动热点
     */
    public void startHotspotQr(int width,int height) {
        openHotspotAndWait(width,height);
    }


    /**
     * Creates an open network, with no key management, named by a fixed prefix plus the device
     * model, and keeps that name in apSsid for the hotspot QR payload. Example: a 20-character
     * model is cut to its first 16 characters followed by "...", giving 19 characters.
     */
    private WifiConfiguration buildHotspotConfig(){

        WifiConfiguration netConfig = new WifiConfiguration();
		String model;
		if (Build.MODEL.length() > 16) {
			model = Build.MODEL.substring(0, 16) + "...";
		} else {
			model = Build.MODEL;
		}
        netConfig.SSID = "AKugou" + model;
        apSsid = "AKugou" + model;
        netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return netConfig;
    }

    /**
     * Starts the hotspot, then checks every 2 seconds, up to 30 times, which is about a minute. As
     * soon as the hotspot is up and a listener is set, a QR code of the hotspot details is handed
     * over and checking stops. An empty payload reports null and checking goes on, and after the
     * last check null is reported again.
     */
    private void openHotspotAndWait(final int width, final int height) {
        hotspotManager.setWifiApEnabled(buildHotspotConfig(), true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int hotspotSuccessCheckTime = 30;
                for (int i = 0; i < hotspotSuccessCheckTime; i++) {
                    try {
                        //每隔2秒检查一次热点是否开启
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (hotspotManager.isWifiApEnabled() && connectListener != null) {
                        String apinfo = buildHotspotInfoJson();
                        if (!TextUtils.isEmpty(apinfo)) {
                            connectListener.onQrCodeReady(createQrBitmap(StringEncoder.encode(apinfo), width, height));
                            return;
                        }
                        connectListener.onQrCodeReady(null);
                    }
                }
                if (connectListener != null)
                    connectListener.onQrCodeReady(null);
            }
        }).start();
    }

    /**
     * 关闭热点
     */
    public void closeHotspot() {
        // Acts only when the hotspot is on, and passes a freshly built config along with false to
        // turn it off.
        if (hotspotManager.isWifiApEnabled()) {
            hotspotManager.setWifiApEnabled(buildHotspotConfig(), false);
        }
    }

    public WifiManager getWifiManager(){

        return wifiManager;
    }
    public WifiApManager getHotspotManager() {
        return hotspotManager;
    }
    /**
     * Joins the network named ssid, using the config that WifiApManager.createWifiConfig builds
     * for it.
     */
    public void connectWifi(String ssid){

        hotspotManager.connectToNetwork(WifiApManager.createWifiConfig(ssid));

    }
    /**
     * Returns false without connecting when no config can be built for the scan result. True only
     * means the connect request was made, because the result of connectToNetwork is not checked.
     */
    public boolean connectToScanResult(String deviceName,String devicePwd,ScanResult curSelectScan) {

        boolean result = false;

        WifiConfiguration config = WifiApManager.createWifiConfigForScan(deviceName, devicePwd, curSelectScan);
        if (config == null) {

            result = false;
        } else {

            hotspotManager.connectToNetwork(config);
            result = true;
        }
        return result;
    }

    /**
     * Builds JSON for the joined Wi-Fi network: the SSID without quotes, and encrypt set to 0 for
     * an open network, 1 for a secured one, or -1 when the network is not among the configured
     * ones. It adds the local IP, the server port and the device model. It returns null when the
     * SSID is null, and an empty string when there is no connection info or the JSON cannot be
     * built.
     */
    private String buildConnectionInfoJson() {

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = "";
        int encrypt = -1;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            if (ssid == null)
                return null;
            // Android reports the SSID wrapped in double quotes; they are removed so the peer gets
            // the bare name.
            ssid = ssid.replaceAll("\"", "");
            List<WifiConfiguration> wifilist = wifiManager.getConfiguredNetworks();
            if (wifilist.size() > 0) {
                for (WifiConfiguration wg : wifilist) {
                    // Matched by networkId; if several entries match, the last one decides
                    // encrypt.
                    if (wg.networkId == wifiInfo.getNetworkId()) {
                        if (wg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                            encrypt = 0;
                        } else {
                            encrypt = 1;
                        }
                    }
                }
            }
            int port = getPort();
            String ip = IpUtil.getLocalIpAddress();

            JSONObject wifiinfo = new JSONObject();
            try {
                wifiinfo.put("ssid", ssid);
                wifiinfo.put("encrypt", encrypt);
                wifiinfo.put("ip", ip);
                wifiinfo.put("port", port);
                wifiinfo.put("hostname", Build.MODEL);
                return wifiinfo.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return "";
    }

    /**
     * Has the same shape as buildConnectionInfoJson, but for the hotspot. encrypt is fixed at 0
     * because buildHotspotConfig makes an open network, the SSID comes from apSsid, and the IP
     * comes from AppSettings. It returns an empty string if the JSON cannot be built.
     */
    private String buildHotspotInfoJson() {
        String ssid = apSsid;
        int encrypt = 0;
        int port = getPort();
        String ip = AppSettings.getInstance().getHotspotIp();
        JSONObject wifiinfo = new JSONObject();
        String wifistr = "";
        try {
            wifiinfo.put("ssid", ssid);
            wifiinfo.put("encrypt", encrypt);
            wifiinfo.put("ip", ip);
            wifiinfo.put("port", port);
            wifiinfo.put("hostname", Build.MODEL);
            wifistr = wifiinfo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return wifistr;
    }

    /**
     * Encodes the content at the exact target size and copies the matrix into an ARGB_8888 bitmap;
     * it returns null if encoding fails.
     */
    public static Bitmap createQrBitmap(String content, int width, int height) {

        Bitmap bmp = null;
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            // 生成二维矩阵,编码时要指定大小,不要生成了图片以后再进行缩放,以适合条形码或二维码识别
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            //定义数组长度为高度*宽度，用于记录矩阵中像素信息
            int[] pixels = new int[width * height];

            // Copies row by row: module (x, y) goes to index y * width + x, opaque black when set
            // and opaque white otherwise. Example: at width 300, module (5, 2) goes to index 605.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bmp;


    }

    /**
     * Announces the whole list with command 2, but only when both lists are non-empty and of equal
     * length. It then queues one FileSendTask per index, pairing fileList[i] with pcMusic[i], and
     * starts the queue. pcMusic must be at least as long as fileList even when the announcement is
     * skipped.
     */
    public void queueFiles(final ArrayList<KGFile> fileList, final ArrayList<PcMusic> pcMusic) {

        if (fileList != null && fileList.size() > 0 && pcMusic != null && pcMusic.size() > 0 && fileList.size() == pcMusic.size()) {

            CommandBuilder songlist = new CommandBuilder();
            songlist.setCommand(2);
            songlist.put("musics", fileList);
            sendMessage(songlist.build());
        }

        // Changes to the queue share this object's monitor with sendNextFile.
        synchronized (this) {
            for(int i=0;i<fileList.size();i++){

                fileTaskQueue.add(new FileSendTask(fileList.get(i), pcMusic.get(i)));

            }
        }


        sendNextFile();
    }
    /**
     * A plain Handler bound to the file thread's looper; it runs only the posted FileSendTasks.
     */
    public class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * Sends one song on the file thread. It sets isSending first, so sendNextFile posts nothing
     * more while this song is in flight.
     */
    public class FileSendTask implements Runnable {
        KGFile file;
        PcMusic music;

        public FileSendTask(KGFile file, PcMusic music) {
            this.file = file;
            this.music = music;
        }

        @Override
        public void run() {
            if (file != null && music != null) {
                setSending(true);
                sendFile(file, music);
            }
        }
    }

    /**
     * Posts the head of the queue only when no song is in flight. On the success and IOException
     * paths of sendFileData, isSending stays true, so the next song starts only after
     * setSending(false) and sendNextFile are called again; the skip paths in sendFileData make
     * both calls themselves.
     */
    @Override
    public synchronized void sendNextFile() {
        if (!isSending && fileTaskQueue != null && fileTaskQueue.size() > 0) {
            handler.post(fileTaskQueue.get(0));
            fileTaskQueue.remove(0);
        }
    }

    /**
     * Sends command 3 describing the file, followed by the file's bytes on the same connection.
     */
    public void sendFile(final KGFile file, PcMusic music){

        CommandBuilder sendFile = new CommandBuilder();
        File songFile = new File(file.getFilePath());
        sendFile.setCommand(3);
        sendFile.put("music", file);
        sendFileData(sendFile.build(), songFile, music);
    }

    public void sendBreakdown() {
        CommandBuilder breakdown = new CommandBuilder();
        breakdown.setCommand(18);
        sendMessage(breakdown.build());
    }

    @Override
    public void markAlive() {
        // Any traffic restarts the four-tick countdown.
        keepAliveCount.set(0);
    }

    /**
     * Sends command 1 with this side's IP, server port, Wi-Fi MAC address, model and type 1. Only
     * if that message is delivered does it start a watcher that adds a tick every 3 seconds;
     * unlike the task in onPeerConnected, this watcher sends nothing itself.
     */
    public boolean sendWirelessOpen() {

        CommandBuilder wirelessOpen = new CommandBuilder();
        wirelessOpen.setCommand(1);
        wirelessOpen.put("ipAddr", IpUtil.getLocalIpAddress());
        wirelessOpen.put("port", getPort());
        WifiManager wifi = (WifiManager) KugouApplication.getContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String macAddr = info.getMacAddress();
        wirelessOpen.put("phoneid", macAddr);
		wirelessOpen.put("phonename", Build.MODEL);
        wirelessOpen.put("phonetype", 1);
        boolean isSuccess = sendMessage(wirelessOpen.build());
        if (isSuccess) {

            synchronized (lock) {
                if (timer == null) {
                    timer = new Timer();
                }
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        // Fires only when the count equals exactly 4, so each stretch of silence
                        // is reported once; ticks from 5 on stay quiet until something resets the
                        // count. Example: after a reset at 0 s, ticks come at 3, 6, 9 and 12 s,
                        // and the report comes at 12 s.
                        if (keepAliveCount.addAndGet(1) == 4) {
                            if (eventListener != null) {
                                eventListener.onDisconnected();
                            }
                        }
                    }//end run
                }, keepAliveInterval, keepAliveInterval);//3秒循环一次
            }//end lock
        }
        return isSuccess;
    }

    /**
     * Records the peer that connected and tells the connect listener. It then starts a keep-alive
     * task that sends command 19 every 3 seconds.
     */
    @Override
    public void onPeerConnected(String ip, int hostport, String hostname){


        this.destIp = ip;
        this.destPort = hostport;
        this.destModel = hostname;
        if(connectListener != null){
            connectListener.onPeerConnected(hostname);
        }
        // Scheduled from a new thread, with the timer replaced or used only while holding lock.
        new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (timer == null) {
                        timer = new Timer();
                    }
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            CommandBuilder keepalive = new CommandBuilder();
                            keepalive.setCommand(19);
                            sendMessage(keepalive.build());
                            // While any file connection is open, the count is reset, because an
                            // ongoing send counts as a sign of life. A disconnect is reported only
                            // when the fourth tick finds no open send.
                            if (keepAliveCount.addAndGet(1) == 4) {
                                synchronized (sendChannels){

                                    if(sendChannels.size()>0){
                                        keepAliveCount.set(0);
                                    }
                                    else{
                                        if (eventListener != null) {
                                            eventListener.onDisconnected();
                                        }
                                    }
                                }

                            }
                            else{
                                synchronized (sendChannels){
                                    if(sendChannels.size()>0){
                                        keepAliveCount.set(0);
                                    }
                                }
                            }
                        }// end run
                    }, keepAliveInterval, keepAliveInterval);// 3秒循环一次

                }// end lock
            }
        }.start();

    }

    /**
     * Delivers one message on a new connection and then closes it: first a 4-byte big-endian byte
     * count, then the message bytes. It returns false without connecting when the peer address or
     * the message is missing, and also on any exception or error. The count is in bytes of the
     * platform charset, so for non-ASCII text it can exceed the string's length.
     */
    @Override
    public boolean sendMessage(String msg) {
        boolean success = false;
        Logger.debug("TIMON","sendMessage--->");
        if (!TextUtils.isEmpty(destIp) && destPort > 0 && !TextUtils.isEmpty(msg)) {
            SocketChannel sc = null;
            try {
                sc = SocketChannel.open();
                sc.connect(new InetSocketAddress(destIp, destPort));
                int msgLen = msg.getBytes().length;
                ByteBuffer msgBuf = ByteBuffer.allocate(4 + msg.getBytes().length);
                msgBuf.putInt(msgLen);
                msgBuf.put(msg.getBytes());
                msgBuf.flip();
                // A write may take only part of the buffer, so writing repeats until the buffer is
                // drained.
                while (msgBuf.hasRemaining()) {
                    sc.write(msgBuf);
                }
                sc.close();
                Logger.debug("TIMON","sendMessage--->success");
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            } finally {
                if (sc != null) {
                    try {
                        sc.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return success;
    }

    /**
     * Writes one song on its own connection: the same length-prefixed header as sendMessage, then
     * the raw file bytes. Status becomes 5 at the start, 6 once every byte is written and 7 on an
     * I/O failure, and both final cases mark the song sent. Nothing happens when the peer address
     * or message is missing, when the file is null, or when the file is absent and music is null.
     */
    public void sendFileData(String msg, File file, PcMusic music) {

        if (!TextUtils.isEmpty(destIp) && destPort > 0 && !TextUtils.isEmpty(msg) && file != null && file.exists()) {

            // A song cancelled before its turn gets status 8 and is removed from cancelledIds,
            // without opening a connection.
            if(cancelledIds.contains(music.songId)){

                if (music != null) {
                    music.status = 8;
                    if (eventListener != null)
                        eventListener.onStatusChanged(music);

                }

                cancelledIds.remove(music.songId);
                // no answer comes for a song that is not sent: the next one goes now
                setSending(false);
                sendNextFile();
                return;
            }
            SocketChannel sc = null;
            RandomAccessFile aFile = null;
            try {

                if(music!=null){
                    music.status=5;
                    if(eventListener!=null)
                        eventListener.onStatusChanged(music);
                }

                sc = SocketChannel.open();
                sc.connect(new InetSocketAddress(destIp, destPort));
                // Registered so that cancelSend can close this connection mid-transfer, which
                // makes the next write throw.
                synchronized (sendChannels) {
                    sendChannels.put(music.songId, sc);
                }
                int msgLen = msg.getBytes().length;
                ByteBuffer msgBuf = ByteBuffer.allocate(4 + msg.getBytes().length);
                msgBuf.putInt(msgLen);
                msgBuf.put(msg.getBytes());
                msgBuf.flip();
                while (msgBuf.hasRemaining()) {
                    sc.write(msgBuf);
                }
                msgBuf.clear();
                aFile = new RandomAccessFile(file, "r");
                FileChannel inChannel = aFile.getChannel();
                long totalSend = 0;
                long cursend = 0;
                // Reads in 512 KiB chunks and reports progress after each chunk. Example: a
                // 1,200,000-byte file typically reports 524288, then 1048576, then 1200000.
                ByteBuffer fileBuf = ByteBuffer.allocate(512 * 1024);
                while ((cursend = inChannel.read(fileBuf)) != -1) {
                    totalSend += cursend;
                    fileBuf.flip();
                    while (fileBuf.hasRemaining()) {
                        // Resetting the keep-alive count on every write keeps a long transfer from
                        // being taken as a dead link.
                        markAlive();
                        sc.write(fileBuf);
                    }
                    fileBuf.clear();
                    markAlive();
                    if (music != null) {
                        music.transferredSize = totalSend;
                        if (eventListener != null)
                            eventListener.onProgress(music);

                    }
                }
                aFile.close();
                if (music != null) {
                    music.status = 6;
                    markSent(music.songId);
                    if (eventListener != null)
                        eventListener.onStatusChanged(music);

                }

            } catch (IOException e) {
                // Reached both by real I/O errors and by a connection that cancelSend closed.
                if (music != null) {
                    music.status = 7;
                    if (eventListener != null)
                        eventListener.onStatusChanged(music);

                }
                markSent(music.songId);
                e.printStackTrace();
            } finally {
                // Always unregistered here, so the keep-alive task stops treating this song as
                // traffic.
                synchronized (sendChannels) {
                    sendChannels.remove(music.songId);
                }
                try {
                    if (sc != null) {
                        sc.close();
                    }
                    if (aFile != null) {
                        aFile.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        } else if (music != null && file != null && !file.exists()) {
            // a song whose file has gone fails without an answer: the next one goes now
            music.status = 7;
            if (eventListener != null)
                eventListener.onStatusChanged(music);
            markSent(music.songId);
            setSending(false);
            sendNextFile();
        }

    }


    /**
     * 接收PC端的歌曲列表
     */
    @Override
    public void setMusicList(ArrayList<PcMusic> musiclist){

        // The peer's songs join incomingMusic and totalMusic, which raises the count that
        // checkFinished waits for.
        incomingMusic.addAll(musiclist);
        addToTotal(musiclist);
        if (eventListener != null) {

            eventListener.onListLoaded(musiclist);
        }
    }

    @Override
    public void notifyProgress(PcMusic pcmusic){

        if (eventListener != null) {
            eventListener.onProgress(pcmusic);
        }
    }

    /**
     * Forwards a status report, then counts statuses 6, 7 and 8 as finished sends and 1, 2 and 3
     * as finished receives; any other status only reaches the listener.
     */
    @Override
    public void notifyStatus(PcMusic pcmusic){

        if(eventListener != null)
            eventListener.onStatusChanged(pcmusic);

        if(pcmusic!= null){

            if(pcmusic.status == 6 || pcmusic.status == 7 || pcmusic.status == 8){

                markSent(pcmusic.songId);
            }
            else if(pcmusic.status == 1 || pcmusic.status == 2 || pcmusic.status == 3){

                markReceived(pcmusic.songId);
            }
        }
    }

    @Override
    public void onKeepAlive(){

        keepAliveCount.set(0);
    }

    @Override
    public void notifyDisconnected() {

        if(eventListener != null){
            eventListener.onDisconnected();
        }
    }

    /**
     * Closes the song's incoming connection if one is registered, gives the song status 3 for the
     * listener, and removes it from the lists and receivedIds so it no longer counts toward
     * completion. The channel entry is removed even when the song is not in incomingMusic.
     */
    @Override
    public void cancelIncoming(int songid) {

        PcMusic cancleFile = getIncomingMusic(songid);

        if (cancleFile != null) {

            SocketChannel sc = incomingChannels.get(songid);
            if (sc != null) {
                try {
                    sc.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }

            cancleFile.status = 3;
            if (eventListener != null) {
                eventListener.onStatusChanged(cancleFile);
            }
            //下载列表中删除下载中失败的歌曲
            synchronized (this){

                incomingMusic.remove(cancleFile);
                totalMusic.remove(cancleFile);
                receivedIds.remove(cancleFile.songId);
            }

        }

        removeIncomingChannel(songid);
    }

    @Override
    public void putIncomingChannel(int id, SocketChannel channel) {

        incomingChannels.put(id, channel);

    }

    @Override
    public void removeIncomingChannel(int songid) {

        incomingChannels.remove(songid);

    }


    /**
     * Synchronized on the same monitor as sendNextFile, so sendNextFile always reads the current
     * value of the flag.
     */
    @Override
    public synchronized void setSending(boolean isSend) {
        isSending = isSend;
    }


    /**
     * Returns the first song with the id, or null when there is none; the search is linear in the
     * list size.
     */
    @Override
    public PcMusic getIncomingMusic(int songId) {

        for (int i = 0; i < incomingMusic.size(); i++) {
            if (incomingMusic.get(i).songId == songId) {
                return incomingMusic.get(i);
            }
        }
        return null;
    }

    /**
     * Same linear search as getIncomingMusic, over outgoingMusic.
     */
    @Override
    public PcMusic getOutgoingMusic(int songId){

        for (int i = 0; i < outgoingMusic.size(); i++) {
            if (outgoingMusic.get(i).songId == songId) {
                return outgoingMusic.get(i);
            }
        }
        return null;
    }

}
