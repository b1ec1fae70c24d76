package com.velrivex.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder, whose
 * String overloads Robolectric lacks, and the app filters that need the system's package
 * service (an unknown package is refused, as on a device). It records what the app configures ("address 10.0.0.2/32",
 * "route 0.0.0.0/0", "dns x") and establish() opens a file in the cache dir as the tun device,
 * or gives null while VPN consent is missing, as the system does.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static final List<String> config = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        config.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        config.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        config.add("dns " + address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return application("allowed ", packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return application("disallowed ", packageName);
    }

    private VpnService.Builder application(String filter, String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        config.add(filter + packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
