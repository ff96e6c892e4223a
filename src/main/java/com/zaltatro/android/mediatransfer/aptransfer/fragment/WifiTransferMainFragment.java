/*
 * Lets the user start a WiFi hotspot transfer as sender or receiver, then waits for the peer
 * before handing off to the next screen. Send creates an ApClient that scans and joins the
 * strongest hotspot; receive creates an ApServer. Both register a FileCallback held in
 * connectListener and arm the shared timeout. On onDeviceConnected they open
 * WifiTransferSenderFragment or WifiTransferRecieverFragment and finish. Cancel, the title back
 * button, the back key, onRestart and the timeout each call ApTransferManager.release, and three
 * panels (choose, connecting and failed) show where the flow stands.
 */
package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateActivity;
import com.zaltatro.android.mediatransfer.bluetooth.BlueToothTransferFragment;
import com.zaltatro.common.skin.SkinColors;
import com.zaltatro.common.skin.SkinType;
import com.zaltatro.common.utils.DeviceIdUtil;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.framework.transfer.link.model.DeviceInfo;
import com.zaltatro.framework.transfer.wifi.ApClient;
import com.zaltatro.framework.transfer.wifi.ApServer;
import com.zaltatro.framework.transfer.wifi.ApTransferManager;
import com.zaltatro.framework.transfer.wifi.DeviceProfile;
import com.zaltatro.framework.transfer.FileCallback;
import com.zaltatro.framework.transfer.HotspotState;
import com.zaltatro.framework.transfer.wifi.OnPeerFoundListener;
import com.zaltatro.framework.transfer.wifi.WifiScanItem;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.statistics.easytrace.TraceEvents;
import com.zaltatro.framework.statistics.easytrace.task.ClickTraceTask;
import com.zaltatro.framework.statistics.easytrace.task.TransferFailTask;
import com.zaltatro.framework.statistics.easytrace.task.TransferStartTask;

import java.util.List;

public class WifiTransferMainFragment extends DelegateActivity {

    /**
     * Holds the callback from the latest send or receive click. Each click replaces it, and the
     * connected handler removes it from its client or server by reading this field.
     */
    private FileCallback connectListener;
    private TextView bluetoothLink;
    private Activity activity;
    /**
     * Timeout in milliseconds: 300000 ms is five minutes, counted from each send or receive click.
     */
    private int timeoutMillis = 300000;
    private ProgressBar progressBar;
    /**
     * True from a send or receive click until the peer connects, cancel is pressed or the user
     * comes back to this screen. It only decides whether back records a failure trace.
     */
    private boolean connecting = false;
    /**
     * This field and sendStartTime hold System.currentTimeMillis() from the matching click, and go
     * to the next screen as the linkTimer extra.
     */
    private long receiveStartTime;
    private long sendStartTime;


    /**
     * Both buttons post what=0. A connection, cancel, back or coming back removes it. Otherwise
     * this releases the manager and shows the failure layout, unless the activity is finishing.
     */
    private Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // A timeout that fires after finish() has begun does nothing, so no failure is traced
            // and no layout changes on a screen that is already leaving.
            if (!activity.isFinishing()) {
                BackgroundServiceUtil.trace(new TransferFailTask(getApplicationContext(),
                        1, "连接超时"));
                ApTransferManager.release();
                showFailedLayout();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_transfer_main);
        enableTitleDelegate();
        initDelegates();
        activity = this;
        getTitleDelegate().setTitle(R.string.wifi_main_title);
        getTitleDelegate().setMenuVisible(false);
        // The choose panel starts visible, and the connecting and failed panels stay hidden until
        // a button is clicked.
        showChooseLayout();
        initViews();
    }



    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.wifi_main_progress);
        // Only the light skin swaps in its own spinner drawable; other skins keep the drawable
        // from the layout.
        if(SkinColors.getSkinType() == SkinType.LIGHT){
            progressBar.setIndeterminateDrawable(activity.getResources().getDrawable(R.drawable.wifi_main_spinner));
        }
        Button sendButton = (Button) findViewById(R.id.wifi_main_send);
        Button receiveButton = (Button) findViewById(R.id.wifi_main_receive);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStartTime = System.currentTimeMillis();
                connecting = true;
                // Start trace for sending. The receive button sends the same trace with 2 in place
                // of 1.
                BackgroundServiceUtil.trace(new TransferStartTask(getApplicationContext(),
                        1, 0L));
                showConnectingLayout();
                ((TextView) findViewById(R.id.wifi_main_connecting_text)).setText("正在查找附近的手机");
                // The profile given to the client is this device's name and storage size. The
                // receive button sets the same profile on its server.
                final ApClient client = ApTransferManager.createClient(activity);
                client.setDeviceProfile(new DeviceProfile(DeviceIdUtil
                        .getDeviceName(activity), FileUtil.getStorageSize(activity)));
                client.setOnPeerFoundListener(new OnPeerFoundListener() {
                    @Override
                    public void onPeerFound() {
                        // runOnUiThread keeps the text change on the UI thread, whatever thread
                        // delivers onPeerFound.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ((TextView) findViewById(R.id.wifi_main_connecting_text))
                                        .setText("已找到手机, 正在连接....");
                            }
                        });
                    }
                });
                client.setOnScanResultListener(new ApClient.OnScanResultListener() {
                    @Override
                    public void onScanResult(List<WifiScanItem> scanResults) {
                        // Scan results can keep arriving after a connect has started. Returning
                        // while CONNECTED or CONNECTING stops a later scan from starting a second
                        // connect.
                        if (client.getState() == HotspotState.CONNECTED
                                || client.getState() == HotspotState.CONNECTING) {
                            return;
                        }
                        // connect to the strongest hotspot found
                        WifiScanItem best = null;
                        for (WifiScanItem result : scanResults) {
                            if (best == null) {
                                best = result;
                            } else {
                                // The comparison is strictly greater, so ties keep the earlier
                                // item: levels -70, -55, -55 pick the second entry. An empty list
                                // leaves best null and nothing is connected.
                                if (best.getScanResult().level < result.getScanResult().level) {
                                    best = result;
                                }
                            }
                        }
                        if (best != null) {
                            client.connect(best.getScanResult().SSID);
                        }
                    }
                });

                // Armed on every click. Only a connection, cancel, back or coming back removes it.
                timeoutHandler.sendEmptyMessageDelayed(0, timeoutMillis);
                connectListener = new FileCallback() {

                    @Override
                    public void onFileReceived(String path) {

                    }

                    @Override
                    public void onDeviceConnected(final DeviceInfo who) {
                        // A connection reported while the activity is finishing is ignored, so it
                        // opens no new screen.
                        if (!activity.isFinishing()) {
                            // removeMessages(0) clears every queued timeout, including extra ones
                            // armed by repeated clicks.
                            timeoutHandler.removeMessages(0);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    connecting = false;
                                    client.removeCallback(connectListener);
                                    Intent intent = new Intent(mContext,
                                            WifiTransferSenderFragment.class);
                                    // The sender screen gets the click time plus the peer's name
                                    // and storage size.
                                    intent.putExtra("linkTimer", sendStartTime);
                                    intent.putExtra("extra_device_name",
                                            who.getName());
                                    intent.putExtra("extra_device_size",
                                            who.getStorageSize());
                                    startActivity(intent);
                                    // Calling finish() after startActivity takes this screen off
                                    // the back stack, so leaving the transfer screen does not come
                                    // back here.
                                    finish();
                                }
                            });
                        }

                    }

                    @Override
                    public void onDeviceDisconnected(DeviceInfo who) {
                    }
                };
                client.addCallback(connectListener);

            }
        });

        receiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                receiveStartTime = System.currentTimeMillis();
                connecting = true;
                BackgroundServiceUtil.trace(new TransferStartTask(getApplicationContext(),
                        2, 0L));
                showConnectingLayout();
                // The receiving side has no scan step. It creates an ApServer and waits for
                // onDeviceConnected.
                final ApServer server = ApTransferManager.createServer(activity);

                server.setDeviceProfile(new DeviceProfile(DeviceIdUtil
                        .getDeviceName(activity), FileUtil.getStorageSize(activity)));

                timeoutHandler.sendEmptyMessageDelayed(0, timeoutMillis);
                connectListener = new FileCallback() {

                    @Override
                    public void onFileReceived(String path) {
                    }

                    @Override
                    public void onDeviceConnected(final DeviceInfo who) {
                        timeoutHandler.removeMessages(0);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                server.removeCallback(connectListener);
                                connecting = false;
                                // The receiver screen gets the click time and the peer's name, but
                                // no storage size.
                                Intent intent = new Intent(mContext,
                                        WifiTransferRecieverFragment.class);
                                intent.putExtra("linkTimer", receiveStartTime);
                                intent.putExtra("extra_device_name",
                                        who.getName());
                                startActivity(intent);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onDeviceDisconnected(DeviceInfo who) {
                    }
                };
                server.addCallback(connectListener);
            }

        });
        findViewById(R.id.wifi_main_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel goes back to the choose panel and keeps the activity open; the title back
                // button finishes it instead.
                timeoutHandler.removeMessages(0);
                connecting = false;
                BackgroundServiceUtil.trace(new TransferFailTask(getApplicationContext(),
                        1, "用户点击取消"));
                ApTransferManager.release();
                showChooseLayout();
            }
        });

        findViewById(R.id.wifi_main_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to the choose panel without releasing the manager or clearing the
                // timeout.
                showChooseLayout();
            }
        });

        bluetoothLink = (TextView) findViewById(R.id.wifi_main_bluetooth);
        bluetoothLink.setTextColor(SkinColors.getHighlightColor(this));
        // Html.fromHtml with a u tag underlines the link label.
        bluetoothLink.setText(Html.fromHtml("<u>蓝牙传歌</u>"));
        bluetoothLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BackgroundServiceUtil.trace(new ClickTraceTask(getApplicationContext(), TraceEvents.BLUETOOTH_TRANSFER_CLICK));
                Intent intent = new Intent(WifiTransferMainFragment.this,
                        BlueToothTransferFragment.class);
                // Opens the Bluetooth screen without finishing this one, so coming back later goes
                // through onRestart, which resets this screen.
                startActivity(intent);
            }
        });
        getTitleDelegate().setOnBackClickListener(new View.OnClickListener() {

            // The timeout is dropped and the manager released on every back click. A failure is
            // traced only while a connection is pending.
            public void onClick(View v) {
                timeoutHandler.removeMessages(0);
                ApTransferManager.release();
                if(connecting){
                    BackgroundServiceUtil.trace(new TransferFailTask(getApplicationContext(),
                            1, "链接过程中用户点击返回"));
                }
                finish();
            }
        });
    }

    /**
     * Each of the three show methods makes one of the choose, connecting and failed panels visible
     * and hides the other two.
     */
    private void showChooseLayout() {
        findViewById(R.id.wifi_main_choose).setVisibility(View.VISIBLE);
        findViewById(R.id.wifi_main_connecting).setVisibility(View.GONE);
        findViewById(R.id.wifi_main_failed).setVisibility(View.GONE);
    }

    private void showConnectingLayout() {
        findViewById(R.id.wifi_main_choose).setVisibility(View.GONE);
        findViewById(R.id.wifi_main_connecting).setVisibility(View.VISIBLE);
        findViewById(R.id.wifi_main_failed).setVisibility(View.GONE);

    }

    private void showFailedLayout() {
        findViewById(R.id.wifi_main_connecting).setVisibility(View.GONE);
        findViewById(R.id.wifi_main_choose).setVisibility(View.GONE);
        findViewById(R.id.wifi_main_failed).setVisibility(View.VISIBLE);

    }

    /**
     * The menu key is consumed, so no menu opens. KEYCODE_BACK drops the timeout and releases the
     * manager before the default handling.
     */
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // default is listed first, but Java matches case labels whatever their order, so MENU
            // and BACK still reach their own cases.
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
            case KeyEvent.KEYCODE_MENU:
                handled = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                timeoutHandler.removeMessages(0);
                ApTransferManager.release();
                // After the cleanup the key still goes to super, so the default back handling
                // runs.
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    /**
     * Coming back to this screen starts over. Any connection is torn down, its timeout dropped and
     * the choice layout is shown.
     */
    public void onRestart() {
        super.onRestart();
        timeoutHandler.removeMessages(0);
        connecting = false;
        ApTransferManager.release();
        showChooseLayout();
    }
}
