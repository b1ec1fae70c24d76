/*
 * Once the device finishes booting, restarts the VPN tunnel if Preferences says it was enabled, by
 * sending ACTION_CONNECT to TProxyService; any other broadcast action is ignored.
 */
package com.velrivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import java.util.Objects;

public class ServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Objects.equals(intent.getAction(),Intent.ACTION_BOOT_COMPLETED)){
            Preferences preferences = new Preferences(context);
            if(preferences.getEnable()){
                // prepare returns null once VPN consent is granted; otherwise the consent activity
                // is launched, which needs NEW_TASK because a receiver has no task of its own.
                Intent it = VpnService.prepare(context);
                if (it != null) {
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                }
                Intent proxyServ = new Intent(context, TProxyService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(proxyServ.setAction(TProxyService.ACTION_CONNECT));
                } else {
                    context.startService(proxyServ.setAction(TProxyService.ACTION_CONNECT));
                }
            }
        }
    }
}
