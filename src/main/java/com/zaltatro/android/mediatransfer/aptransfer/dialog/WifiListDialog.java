/*
 * Shows scanned WiFi hotspots in a ListView backed by the sender screen's WifiListAdapter, and
 * reports a tapped entry through WifiSelectListener. The ActionItemDialog hooks are all overridden
 * with empty bodies.
 */
package com.zaltatro.android.mediatransfer.aptransfer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.dialog.ActionItemDialog;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.WifiTransferSenderFragment;
import com.zaltatro.framework.transfer.wifi.WifiScanItem;

import java.util.ArrayList;

public class WifiListDialog extends ActionItemDialog {

    private ListView listView;

    public WifiListDialog(Context context, final WifiTransferSenderFragment.WifiListAdapter adapter, final WifiSelectListener listener){
        super(context);
        setContentView(R.layout.wifi_list_dialog);
        listView = (ListView) findViewById(R.id.wifi_list_dialog_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item at the tapped position is cast to WifiScanItem, so the adapter
                // must hold those. Nothing here dismisses the dialog.
                WifiScanItem wifi = (WifiScanItem) adapter.getItem(position);
                listener.onWifiSelected(wifi);
            }
        });

    }


    public interface WifiSelectListener{
        public void onWifiSelected(WifiScanItem wifi);
    }

    /**
     * This override and the two after it are empty, so no action items are added and nothing runs
     * before show or after dismiss.
     */
    @Override
    protected void setActionItems(ArrayList<com.zaltatro.common.widget.ActionItem> items) {

    }

    @Override
    protected void onBeforeShow() {

    }

    @Override
    protected void onDismissed() {

    }


}
