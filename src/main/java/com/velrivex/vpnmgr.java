/*
 * Holds one process-wide connection state and turns a chosen item into a running tunnel.
 * setActivity must be called first: start_connect and stop_connect use the stored activity as the
 * context for Preferences and service intents, and they report status through the stored
 * DataModel. A connect writes the node's SOCKS5 server into Preferences before TProxyService
 * starts. It then records the time that getConnectTms counts from.
 */
package com.velrivex;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class vpnmgr {
    private static final vpnmgr instance = new vpnmgr();
    public static vpnmgr getInstance() {
        return instance;
    }

    private Activity mainActivity = null;
    private DataModel myDataModel = null;
    private long connect_time = 0;      // epoch seconds of the connect, 0 when not connected

    public void setActivity(Activity activity, DataModel dataModel) {
        mainActivity = activity;
        myDataModel = dataModel;
    }

    // Points the tunnel at a node of the item (or of datamgr's selected item) and starts it.
    public void start_connect(NodesFragment.ItemObject item) {
        // A null or node-less item falls back to datamgr's selected item. If that is also null or
        // empty, the status becomes FAIL and no service is started.
        if (item == null || item.nodes.isEmpty()) {
            item = datamgr.getInstance().getItemSelected();
        }
        if (item == null || item.nodes.isEmpty()) {
            myDataModel.setConnStatus(DataModel.conn_status.FAIL);
            return;
        }
        // Only the first node of the item is used.
        NodesFragment.NodeObject node = item.nodes.get(0);
        Preferences prefs = new Preferences(mainActivity);
        // port is required, and a missing or non-numeric value throws JSONException, so the later
        // settings are not written and the status becomes FAIL. username and password fall back to
        // empty strings when absent.
        try {
            JSONObject config = new JSONObject(node.config);
            prefs.setSocksAddress(node.ip);
            prefs.setSocksPort(config.getInt("port"));
            prefs.setSocksUsername(config.optString("username"));
            prefs.setSocksPassword(config.optString("password"));
        } catch (JSONException e) {
            Log.i("vpnmgr", String.valueOf(e.getMessage()));
            myDataModel.setConnStatus(DataModel.conn_status.FAIL);
            return;
        }
        Intent proxyServ = new Intent(mainActivity, TProxyService.class).setAction(TProxyService.ACTION_CONNECT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainActivity.startForegroundService(proxyServ);
        } else {
            mainActivity.startService(proxyServ);
        }
        // Whole seconds, so getConnectTms counts in one-second steps.
        connect_time = System.currentTimeMillis() / 1000;
        myDataModel.setNode(node);
        myDataModel.setConnStatus(DataModel.conn_status.CONNECTED);
    }

    public void stop_connect() {
        mainActivity.startService(new Intent(mainActivity, TProxyService.class).setAction(TProxyService.ACTION_DISCONNECT));
        // the boot receiver must not bring back a tunnel that the user stopped
        new Preferences(mainActivity).setEnable(false);
        connect_time = 0;
        myDataModel.setConnStatus(DataModel.conn_status.IDEL);
    }

    // seconds since the connect
    public long getConnectTms() {
        // Example: connected at 1000 s and now at 1065 s gives 65; a disconnected manager gives 0.
        return connect_time == 0 ? 0 : System.currentTimeMillis() / 1000 - connect_time;
    }
}
