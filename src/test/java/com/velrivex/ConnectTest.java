/*
 * Checks the tunnel path from UI taps through vpnmgr and Preferences into TProxyService and the
 * boot receiver. Started services come from Robolectric's queue on the shadow application, and
 * each startedService call takes the next intent off it. The interface the service builds is
 * captured in ShadowVpnServiceBuilder.config. The config the service writes is read back from
 * tproxy.conf in the cache directory.
 */
package com.velrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velrivex.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ConnectTest extends AppTest {

    private Intent startedService() {
        // getNextStartedService removes the intent it returns and gives null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void connectFromHomeShowsTheNodeAndTheClock() throws Exception {
        // Without a stored configure there is no node to connect to, so it is written before
        // start().
        storeConfigure();
        start();
        click(R.id.breathingView);
        assertEquals(TProxyService.ACTION_CONNECT, startedService().getAction());
        assertEquals(activity.getString(R.string.Connected), text(R.id.connBtn));
        assertEquals("IP:127.0.0.1", text(R.id.ipaddr_textview));
        // Only a few seconds have passed, so the elapsed time must read 00:00:0 followed by one
        // digit.
        assertTrue(text(R.id.connTmsText).matches("00:00:0\\d"));

        // the clock stops with Home's view and starts again with the next one
        Field clock = HomeFragment.class.getDeclaredField("myTimescheduler");
        // myTimescheduler is private, so it is read by reflection from the fragment that the
        // navigation host shows.
        clock.setAccessible(true);
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        ExecutorService first = (ExecutorService) clock.get(home);
        click(R.id.backBtn);
        // Leaving Home must shut down the executor that drove the clock.
        assertTrue(first.isShutdown());
        // Returning to Home builds a new view whose clock is shown again.
        click(R.id.backBtn);
        assertEquals(View.VISIBLE, view(R.id.connTmsText).getVisibility());
    }

    @Test
    public void connectFromARegionRowUsesItsNode() throws Exception {
        storeConfigure();
        start();
        openMenuRow(R.string.Switch_Region);
        tapRow(R.id.nodesList, activity.getString(R.string.JP));
        assertEquals(R.id.HomeFragment, screen());
        assertEquals("IP:127.0.0.5", text(R.id.ipaddr_textview));
        Preferences prefs = new Preferences(activity);
        assertEquals("127.0.0.5", prefs.getSocksAddress());
        assertEquals("u5", prefs.getSocksUsername());
        // The choice is remembered under last_selected_item as the region code followed by
        // AutoSelect.
        assertEquals("JP:AutoSelect", datamgr.getInstance().getString("last_selected_item", ""));
    }

    @Test
    public void connectWithoutConfigureFails() {
        start();
        click(R.id.breathingView);
        // With no configure, no service intent is queued and the button goes back to its idle
        // text.
        assertNull(startedService());
        assertEquals("connect fail, pleae try again", toast());
        assertEquals(activity.getString(R.string.Click_Connect), text(R.id.connBtn));
    }

    @Test
    public void disconnectStopsTheTunnelAndClearsTheBootFlag() throws Exception {
        storeConfigure();
        start();
        click(R.id.breathingView);
        // Consumes the connect intent so that the next call sees the disconnect.
        startedService();
        // Set by hand here because the service never actually ran; the disconnect must clear it.
        new Preferences(activity).setEnable(true);
        click(R.id.breathingView);
        assertEquals(TProxyService.ACTION_DISCONNECT, startedService().getAction());
        assertFalse(new Preferences(activity).getEnable());
        assertEquals(activity.getString(R.string.Click_Connect), text(R.id.connBtn));
    }

    @Test
    public void tunnelServiceBuildsTheInterfaceAndConfigFromPreferences() throws Exception {
        storeConfigure();
        // A null prepare result means consent was already given, so the service goes on to build
        // the interface.
        ShadowVpnService.setPrepareResult(null);
        start();
        openMenuRow(R.string.Switch_Region);
        tapRow(R.id.nodesList, activity.getString(R.string.JP));
        // The intent queued by the tap is replayed into a service built by Robolectric, which is
        // created and given one start command.
        ServiceController<TProxyService> service = Robolectric.buildService(TProxyService.class, startedService()).create().startCommand(0, 1);
        assertEquals(List.of("address 10.0.0.2/32", "route 0.0.0.0/0", "dns 10.0.0.53", "disallowed com.velrivex"), ShadowVpnServiceBuilder.config);
        String conf = new String(Files.readAllBytes(new File(activity.getCacheDir(), "tproxy.conf").toPath()));
        // The config carries the JP node's SOCKS5 server and credentials in the quoted form the
        // service writes.
        assertTrue(conf, conf.contains("socks5:\n  port: 1080\n  address: '127.0.0.5'\n  udp: 'udp'\n  username: 'u5'\n  password: 'p5'\n"));
        assertTrue(conf.contains("mapdns:\n  address: 10.0.0.53\n"));
        assertTrue(new Preferences(activity).getEnable());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void tunnelServiceStopsItselfWithoutConsentOrConfig() {
        // With no consent from prepare, the service stops itself, leaves the enable flag false and
        // writes no config.
        TProxyService service = Robolectric.buildService(TProxyService.class, new Intent(TProxyService.ACTION_CONNECT)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(new Preferences(service).getEnable());
        assertFalse(new File(service.getCacheDir(), "tproxy.conf").exists());
        // revoke with no tunnel up has nothing to close
        service.onRevoke();
        assertNull(shadowOf(service).getLastForegroundNotification());

        // with consent, a config that cannot be written closes the tunnel; the next connect builds it
        ShadowVpnService.setPrepareResult(null);
        File conf = new File(service.getCacheDir(), "tproxy.conf");
        // A directory at the config's path makes writing the file fail.
        assertTrue(conf.mkdirs());
        ServiceController<TProxyService> again = Robolectric.buildService(TProxyService.class, new Intent(TProxyService.ACTION_CONNECT)).create().startCommand(0, 1);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
        assertTrue(conf.delete());
        // A second start command on the same service, with the directory gone, writes the file and
        // sets the enable flag.
        again.startCommand(0, 2);
        assertTrue(conf.isFile());
        assertTrue(new Preferences(service).getEnable());
    }

    @Test
    public void bootRestartsTheTunnelOnlyWhenItWasStarted() {
        // With enable still false, the boot broadcast starts no service; once the flag is set, the
        // same broadcast queues a connect.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertNull(startedService());
        new Preferences(RuntimeEnvironment.getApplication()).setEnable(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertEquals(TProxyService.ACTION_CONNECT, startedService().getAction());
    }
}
