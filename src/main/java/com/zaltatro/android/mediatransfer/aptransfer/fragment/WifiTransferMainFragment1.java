/*
 * Asks PcTransferServer for a WiFi QR code on a work looper, shows the code on the main thread,
 * and moves on when a peer connects or the user picks scan. onCreate registers this activity as
 * the server's ConnectCallback. It then posts work message 0 to build the bitmap and, through
 * requestSsid, message 1 to call startHotspotQr. WorkHandler runs those calls and passes bitmaps
 * to ResultHandler, which shows them with the WiFi name; onQrCodeReady posts bitmaps the same way.
 * releaseOnDestroy decides whether onDestroy releases the server.
 */
package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateActivity;
import com.zaltatro.android.mediatransfer.pctransfer.activity.QRCodeCaptureActivity;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.framework.transfer.PcMusicCallbacks;
import com.zaltatro.framework.transfer.PcTransferManager;
import com.zaltatro.framework.transfer.PcTransferServer;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.statistics.easytrace.TraceEvents;
import com.zaltatro.framework.statistics.easytrace.task.ClickTraceTask;

import java.lang.ref.WeakReference;

/**
 * Shows a QR code built by PcTransferServer along with the current WiFi name. The scan button
 * opens QRCodeCaptureActivity, and onPeerConnected opens WifiTransferRecAndSendFragment.
 */
public class WifiTransferMainFragment1 extends DelegateActivity implements
        View.OnClickListener, PcMusicCallbacks.ConnectCallback {
    private Button scanButton;
    private ImageView qrImage;
    private PcTransferServer transferServer;
    private WorkHandler workHandler;
    private ResultHandler uiHandler;
    /**
     * 400 is only a default. onCreate replaces both values with the wifi_qr_size dimension, so the
     * code stays square.
     */
    private int qrWidth = 400, qrHeight = 400;
    private View loadingLayout, qrLayout;
    /**
     * Gates requestSsid: while it is true, each request records the network type and posts work
     * message 1.
     */
    private boolean ssidPending = true;
    private String type;
    /**
     * Set to false when the user leaves for the scanner or a peer connects. The server is then
     * kept for the next screen instead of being released in onDestroy.
     */
    private boolean releaseOnDestroy = true;
    private TextView wifiNameText;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * On a connectivity broadcast this re-requests only when the WiFi network reports connected.
     * Losing a network, or a change in another network type, does nothing.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null && networkInfo.isConnected()) {
                    requestSsid();
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_transfer_qr);
        powerManager = (PowerManager) this
                .getSystemService(POWER_SERVICE);
        // A FULL_WAKE_LOCK keeps the screen on. It is acquired in onResume and released in
        // onPause, so it is held only while the screen is in front.
        wakeLock = this.powerManager
                .newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        qrWidth = (int) getResources().getDimension(R.dimen.wifi_qr_size);
        qrHeight = qrWidth;
        enableTitleDelegate();
        initDelegates();
        getTitleDelegate().setMenuVisible(false);
        getTitleDelegate().setTitle(R.string.wifi_qr_title);
        initViews();
        // workHandler runs on getWorkLooper(), which keeps QR generation off the main thread.
        // uiHandler binds to the looper of the thread that creates it, here the main thread.
        workHandler = new WorkHandler(getWorkLooper(), this);
        uiHandler = new ResultHandler(this);
        transferServer = PcTransferManager.getInstance().getServer();
        transferServer.setConnectListener(this);
        // This is posted only after uiHandler is assigned, because WorkHandler case 0 sends
        // through activity.uiHandler. setConnectListener also runs first, so the server's
        // callbacks come to this activity.
        workHandler.sendMessage(workHandler.obtainMessage(0));
        requestSsid();
        // The loading panel stays until ResultHandler switches to the QR panel. Since uiHandler
        // runs on this same thread, that cannot happen before onCreate returns.
        showLoadingLayout();
    }

    private void requestSsid() {
        if (ssidPending) {
            // The type read here is passed to both next screens and compared with "wifi" in
            // onDestroy.
            type = FileUtil.getNetworkType(this);
            workHandler.sendMessage(workHandler.obtainMessage(1));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
    }

    private void initViews() {
        qrImage = (ImageView) findViewById(R.id.wifi_qr_image);
        scanButton = (Button) findViewById(R.id.wifi_qr_scan);
        wifiNameText = (TextView) findViewById(R.id.wifi_qr_ssid);
        scanButton.setOnClickListener(this);
        loadingLayout = findViewById(R.id.common_loading_layout);
        qrLayout = findViewById(R.id.wifi_qr_panel);
    }

    private void showLoadingLayout() {
        loadingLayout.setVisibility(View.VISIBLE);
        qrLayout.setVisibility(View.GONE);
    }

    private void showQrLayout() {
        loadingLayout.setVisibility(View.GONE);
        qrLayout.setVisibility(View.VISIBLE);
    }

    private Bitmap createQrBitmap() {
        return transferServer.createWifiQrCode(qrWidth, qrHeight);
    }

    private void refreshQr() {
        transferServer.startHotspotQr(qrWidth, qrHeight);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wifi_qr_scan:
                BackgroundServiceUtil.trace(new ClickTraceTask(getApplicationContext(), TraceEvents.SCAN_QR_CODE_CLICK));
                // Without a mounted SD card the click only shows a toast, and the screen stays
                // open.
                if (!FileUtil.isSDCardMounted()) {
                    showToast("SD卡未挂载,暂不能用传歌功能");
                    return;
                }
                // Cleared before finish() so that onDestroy keeps the server for the capture
                // screen.
                releaseOnDestroy = false;
                Intent intent = new Intent(this.getApplicationContext(),
                        QRCodeCaptureActivity.class);
                intent.putExtra("flag", 1);
                intent.putExtra("type", type);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onQrCodeReady(Bitmap bitmap) {
        // A null bitmap shows a toast instead, and the loading panel stays up.
        if (bitmap != null) {
            uiHandler.sendMessage(uiHandler.obtainMessage(0, bitmap));
        } else {
            showToast("网络异常！");
        }
    }

    @Override
    public void onPeerConnected(String hostname) {
        // As with the scan button, the server is kept alive for WifiTransferRecAndSendFragment.
        releaseOnDestroy = false;
        Intent intent = new Intent(this, WifiTransferRecAndSendFragment.class);
        intent.putExtra("type", type);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (releaseOnDestroy) {
            PcTransferManager.getInstance().releaseServer();
            // WiFi is switched back on only when the recorded network type was exactly "wifi".
            if ("wifi".equals(type)) {
                PcTransferManager.getInstance().setWifiEnabled(true);
            }
        }
    }

    /**
     * A static class that holds the activity through a WeakReference, so queued work does not keep
     * a destroyed activity alive. Messages for a missing or finishing activity are dropped.
     */
    static class WorkHandler extends Handler {

        private final WeakReference<WifiTransferMainFragment1> activityRef;

        public WorkHandler(Looper looper, WifiTransferMainFragment1 activity) {
            super(looper);
            activityRef = new WeakReference<WifiTransferMainFragment1>(activity);
        }

        public void handleMessage(Message msg) {
            WifiTransferMainFragment1 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case 0:
                        // Case 0 builds the bitmap on the work thread and forwards it to the UI
                        // thread only if it is non-null. A null result leaves the loading panel
                        // showing.
                        Bitmap bm = activity.createQrBitmap();
                        if (bm != null) {
                            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(0, bm));
                        }
                        break;
                    case 1:
                        // Case 1 only calls startHotspotQr on the work thread and posts nothing to
                        // uiHandler itself.
                        activity.refreshQr();
                        break;
                }
            }
        }
    }

    /**
     * Uses the same weak-reference guard as WorkHandler. Message 0 traces QR_CODE_SHOWN, shows the
     * bitmap, swaps to the QR panel and prints the server's SSID.
     */
    static class ResultHandler extends Handler {

        private final WeakReference<WifiTransferMainFragment1> activityRef;

        public ResultHandler(WifiTransferMainFragment1 activity) {
            activityRef = new WeakReference<WifiTransferMainFragment1>(activity);
        }

        public void handleMessage(Message msg) {
            WifiTransferMainFragment1 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case 0:
                        BackgroundServiceUtil.trace(new ClickTraceTask(activity.getApplicationContext(),
                                TraceEvents.QR_CODE_SHOWN));
                        activity.qrImage.setImageBitmap((Bitmap) msg.obj);
                        activity.showQrLayout();
                        activity.wifiNameText.setText("当前WIFI:" + activity.transferServer.getSsid());
                        break;
                }
            }
        }
    }
}
