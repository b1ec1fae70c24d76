/*
 * Runs the VPN by building the device tunnel from Preferences and writing a config file for the
 * native hev-socks5-tunnel library. It hands the library that file and the tunnel's descriptor,
 * then stays in the foreground with a notification. Start requests arrive through onStartCommand,
 * while DISCONNECT and a revoked VPN both lead to stopService. tunFd is shared by both paths:
 * non-null means a tunnel is up, so a repeated start does nothing and so does a stop with no
 * tunnel.
 */
package com.velrivex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class TProxyService extends VpnService{
    public static final String ACTION_CONNECT = "com.velrivex.CONNECT";
    public static final String ACTION_DISCONNECT = "com.velrivex.DISCONNECT";
    /**
     * Set only after establish succeeds, and reset to null on every teardown path.
     */
    private ParcelFileDescriptor tunFd = null;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Any other intent, including a null one from a sticky restart, starts the tunnel.
        // START_STICKY asks the system to recreate the service if it is killed.
        if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            stopService();
            return START_NOT_STICKY;
        } else {
            startService();
            return START_STICKY;
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onRevoke(){
        stopService();
        super.onRevoke();
    }
    public void startService(){
        if (tunFd != null)  return;
        Preferences prefs = new Preferences(this);
        VpnService.Builder builder = new VpnService.Builder();
        builder.setBlocking(false);
        builder.setMtu(prefs.getTunnelMtu());
        String session = "";
        if (prefs.getIpv4()) {
            String ipv4Addr = prefs.getTunnelIpv4Address();
            int ipv4Prefix = prefs.getTunnelIpv4Prefix();
            String ipv4Dns = prefs.getDnsIpv4();
            builder.addAddress(ipv4Addr, ipv4Prefix);
            builder.addRoute("0.0.0.0", 0);
            if (!prefs.getRemoteDns() && !ipv4Dns.isEmpty()) builder.addDnsServer(ipv4Dns);
            session = "IPv4";
        }
        if (prefs.getIpv6()) {
            String ipv6Addr = prefs.getTunnelIpv6Address();
            int ipv6Prefix = prefs.getTunnelIpv6Prefix();
            String ipv6Dns = prefs.getDnsIpv6();
            builder.addAddress(ipv6Addr, ipv6Prefix);
            builder.addRoute("::", 0);
            if (!prefs.getRemoteDns() && !ipv6Dns.isEmpty())builder.addDnsServer(ipv6Dns);
            // Builds a session label such as "IPv4 + IPv6/per-App" for the system's VPN dialogs.
            if (!session.isEmpty())session += " + ";
            session += "IPv6";
        }
        // With remote DNS on, both per-family DNS adds above are skipped, so the mapped address is
        // the only resolver given to the system.
        if (prefs.getRemoteDns())builder.addDnsServer(prefs.getMappedDns());
        boolean canbypass;
        // A builder may take allowed or disallowed apps but not both, so canbypass records whether
        // any allowed app was added. If none of the listed packages is installed, the tunnel
        // covers every app except this one.
        if(prefs.getGlobal())
        {
            session+="/Global";
            canbypass=true;
        }else{
            canbypass=true;
            for(String set_item:prefs.getApps()){
                try {
                    builder.addAllowedApplication(set_item);
                    canbypass=false;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.i("circle.log",Objects.requireNonNull(e.getMessage()));
                }
            }
            session+="/per-App";
        }
        if(canbypass){
            // keep this app's own traffic out of the tunnel
            String packName = getApplicationContext().getPackageName();
            try {
                builder.addDisallowedApplication(packName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.i("circle.log",Objects.requireNonNull(e.getMessage()));
            }
        }
        builder.setSession(session);
        // establish returns null when the app is not prepared for VPN use, and the service then
        // stops without a tunnel.
        tunFd = builder.establish();
        if(tunFd == null)
        {
            stopSelf();
            return;
        }
        File conf = new File(getCacheDir(), "tproxy.conf");
        try (FileOutputStream fos = new FileOutputStream(conf, false)) {
            String confStr = "";
            confStr += "misc:" + "\n" +
                "  task-stack-size: " + prefs.getTaskStackSize() + "\n";
            confStr += "tunnel:" + "\n" +
                "  mtu: " + prefs.getTunnelMtu() + "\n";
            confStr += "socks5:" + "\n" +
                "  port: " + prefs.getSocksPort() + "\n" +
                "  address: '" + prefs.getSocksAddress() + "'\n";
            if(prefs.getUdpInTcp())
                confStr += "  udp: 'tcp'\n";
            else
                confStr += "  udp: 'udp'\n";
            // Credentials are written only when both are set; if only one is set, neither is
            // written.
            if (!prefs.getSocksUsername().isEmpty() &&
                    !prefs.getSocksPassword().isEmpty()) {
                confStr += "  username: '" + prefs.getSocksUsername() + "'\n";
                confStr += "  password: '" + prefs.getSocksPassword() + "'\n";
            }
            if(prefs.getRemoteDns())
            {
                confStr += "mapdns:\n  address: " + prefs.getMappedDns() +
                        "\n  port: 53\n  network: 240.0.0.0\n  netmask: 240.0.0.0\n  cache-size: 10000\n";
            }
            fos.write(confStr.getBytes());
        } catch (IOException ignored) {
            // Without its config the native side cannot start, so the tunnel is closed again and a
            // later CONNECT builds a new one.
            try {
                tunFd.close();
            } catch (IOException e) {
                Log.i("circle.log",Objects.requireNonNull(e.getMessage()));
            }
            tunFd=null;
            stopSelf();
            return;
        }
        // The native side gets the raw descriptor number, while tunFd keeps ownership and is
        // closed in stopService.
        TProxyStartService(conf.getAbsolutePath(), tunFd.getFd());
        // ServiceReceiver reads this flag at boot to decide whether to reconnect.
        prefs.setEnable(true);
        String channelName = "socks5";
        // On Android 8 and later the channel must exist before the notification is posted, and
        // startForeground must follow a startForegroundService call.
        initNotificationChannel(channelName);
        createNotification(channelName);
    }
    public void stopService(){
        if (tunFd == null) return;
        stopForeground(true);
        // The native tunnel is stopped before its descriptor is closed, and System.exit below then
        // ends the whole process.
        TProxyStopService();
        try {
            tunFd.close();
        } catch (IOException e) {
            Log.i("circle.log",Objects.requireNonNull(e.getMessage()));
        }
        tunFd=null;
        System.exit(0);
    }

    private void createNotification(String channelName){
        Intent it=new Intent(this, TProxyService.class);
        // Tapping the notification sends an actionless intent here. onStartCommand treats it as a
        // start and ignores it while the tunnel is up.
        PendingIntent pit = PendingIntent.getService(this, 0, it, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, channelName)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentIntent(pit)
                .build();
        // From API 34 a foreground service must declare a type, here special use.
        if(android.os.Build.VERSION.SDK_INT < 34){
            startForeground(1, notification);
        }else{
            startForeground(1,notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
    }
    private void initNotificationChannel(String channelName) {
        NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelName, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notifManager.createNotificationChannel(notificationChannel);
        }
    }

    private static native void TProxyStartService(String config_path, int fd);
    private static native void TProxyStopService();
    private static native long[] TProxyGetStats();
    static { System.loadLibrary("hev-socks5-tunnel"); }
}
