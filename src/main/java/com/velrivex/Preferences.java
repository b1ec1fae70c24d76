/*
 * Wraps one SharedPreferences file, opened in multi-process mode, as typed getters and setters.
 * Each getter falls back to a fixed default when its key has never been written. Only the SOCKS5
 * server, its credentials and the enable flag have setters here. The tunnel options below them can
 * only be read through this class, and they return their defaults until their keys hold values.
 */
package com.velrivex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The tunnel's settings. vpnmgr writes the SOCKS5 server of the chosen node, TProxyService and
 * ServiceReceiver read them. commit() keeps them on disk before the service is started.
 */
public class Preferences {
    /**
     * Every Preferences built on any context opens the same file by the same name, so separate
     * instances read one another's committed values.
     */
    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("SocksPrefs", Context.MODE_MULTI_PROCESS);
    }

    public String getSocksAddress() { return prefs.getString("socks_address", "127.0.0.1"); }
    /**
     * Each setter opens its own editor and commits one key synchronously, so the value is on disk
     * when the call returns. Several setters in a row make several separate writes, not one batch.
     */
    public void setSocksAddress(String value) { prefs.edit().putString("socks_address", value).commit(); }
    public int getSocksPort() { return prefs.getInt("socks_port", 1080); }
    public void setSocksPort(int value) { prefs.edit().putInt("socks_port", value).commit(); }
    public String getSocksUsername() { return prefs.getString("socks_username", ""); }
    public void setSocksUsername(String value) { prefs.edit().putString("socks_username", value).commit(); }
    public String getSocksPassword() { return prefs.getString("socks_password", ""); }
    public void setSocksPassword(String value) { prefs.edit().putString("socks_password", value).commit(); }
    /**
     * Defaults to false, so a fresh install reads as a tunnel that was never started.
     */
    public boolean getEnable() { return prefs.getBoolean("enable", false); }
    public void setEnable(boolean value) { prefs.edit().putBoolean("enable", value).commit(); }

    public boolean getIpv4() { return prefs.getBoolean("ipv4", true); }
    public boolean getIpv6() { return prefs.getBoolean("ipv6", false); }
    public boolean getGlobal() { return prefs.getBoolean("global", true); }
    public boolean getUdpInTcp() { return prefs.getBoolean("udp_in_tcp", false); }
    public boolean getRemoteDns() { return prefs.getBoolean("remote_dns", true); }
    public String getDnsIpv4() { return prefs.getString("dns_ipv4", ""); }
    public String getDnsIpv6() { return prefs.getString("dns_ipv6", ""); }
    public String getMappedDns() { return prefs.getString("mapped_dns", "10.0.0.53"); }
    /**
     * With no stored set, a new empty HashSet is returned on each call.
     */
    public Set<String> getApps() { return prefs.getStringSet("apps", new HashSet<>()); }
    public String getTunnelIpv4Address() { return prefs.getString("tunnel_ipv4_address", "10.0.0.2"); }
    public int getTunnelIpv4Prefix() { return prefs.getInt("tunnel_ipv4_prefix", 32); }
    public String getTunnelIpv6Address() { return prefs.getString("tunnel_ipv6_address", "fd00::2"); }
    public int getTunnelIpv6Prefix() { return prefs.getInt("tunnel_ipv6_prefix", 128); }
    public int getTunnelMtu() { return prefs.getInt("tunnel_mtu", 8500); }
    public int getTaskStackSize() { return prefs.getInt("task_stack_size", 81920); }
}
