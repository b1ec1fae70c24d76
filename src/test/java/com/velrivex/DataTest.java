/*
 * Covers the lists that load from the service: regions with search and pull-to-refresh, bound
 * devices with removal, the periodic sync, and the plans that lead to payment. The region test
 * edits the running service's copy of configure.json and restores it in finally. Two tests hold
 * the monitor of the object returned by ServiceStandIn.start while the screen is left. They then
 * check that an answer arriving after that still ends the spinner or the loading dialog.
 */
package com.velrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.velrivex.stubs.ServiceStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

public class DataTest extends AppTest {

    // the pull-to-refresh gesture shows the spinner and ends in the layout's listener
    private void pull(int id) throws Exception {
        // mListener is private in SwipeRefreshLayout, so it is read by reflection and called
        // directly, with no touch gesture involved.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) view(id)).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(id))).onRefresh();
        settle();
    }

    @Test
    public void regionsListFiltersAndRefreshesToANewerVersion() throws Exception {
        storeConfigure();
        start();
        openMenuRow(R.string.Switch_Region);
        // row 1 is the banner, between the first item and the rest
        assertEquals(List.of("Auto Select", "United States", "Japan", "Germany", "United Kingdom", "Singapore"), rows(R.id.nodesList));
        // The last child is the footer that shows the configure version.
        ListView list = view(R.id.nodesList);
        assertEquals("version:1", ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.title)).getText().toString());

        ((SearchView) view(R.id.searchKeyText)).setQuery("tokyo", false);
        settle();
        assertEquals(List.of("Auto Select", "Japan"), rows(R.id.nodesList));
        // Two region rows plus the banner and the version footer make four adapter entries.
        assertEquals(4, ((ListView) view(R.id.nodesList)).getAdapter().getCount());

        Path conf = DATA.resolve("configure.json");
        String old = Files.readString(conf);
        try {
            // With the file gone, the refresh brings no newer configure and the version stays at
            // 1.
            Files.delete(conf);
            pull(R.id.swipe_refresh_layout);
            assertEquals(1, datamgr.getInstance().configure_version);
            // version 2 adds a region whose code has no name or flag here
            Files.writeString(conf, old.replaceFirst("\"version\":1", "\"version\":2").replace("}\"}],",
                    "}\"},{\"ip\":\"127.0.0.9\",\"protocol\":1,\"type\":\"socks5\",\"country\":\"XK\",\"city\":\"Pristina\",\"config\":\"{\\\"port\\\":1080}\"}],"));
            // The edited copy is version 2 with one more region, XK, which then appears under its
            // raw code both in the list and in the toolbar title.
            pull(R.id.swipe_refresh_layout);
            assertEquals(2, datamgr.getInstance().configure_version);
            assertFalse(((SwipeRefreshLayout) view(R.id.swipe_refresh_layout)).isRefreshing());
            assertEquals(List.of("Auto Select", "United States", "Japan", "Germany", "United Kingdom", "Singapore", "XK"), rows(R.id.nodesList));
            tapRow(R.id.nodesList, "XK");
            assertEquals("IP:127.0.0.9", text(R.id.ipaddr_textview));
            assertEquals("XK", ((MaterialToolbar) view(R.id.materialToolbar)).getTitle().toString());

            // the user leaves before the service answers
            openMenuRow(R.string.Switch_Region);
            SwipeRefreshLayout layout = view(R.id.swipe_refresh_layout);
            // The pull and the back click both happen while this monitor is held. Once it is
            // released and the looper runs, the layout that was left must not be stuck refreshing.
            synchronized (ServiceStandIn.start(0, DATA)) {
                pull(R.id.swipe_refresh_layout);
                click(R.id.backBtn);
            }
            settle();
            assertFalse(layout.isRefreshing());
        } finally {
            // Puts the original text back so later tests see version 1 again.
            Files.writeString(conf, old);
        }
    }

    @Test
    public void devicesOfTheUserCanBeRemovedButNotTheOwnOne() throws Exception {
        start();
        login("demo@vpnservice.example", "demopass1");
        click(R.id.backBtn);
        click(R.id.backBtn);
        tapRow(R.id.mainmenuList, activity.getString(R.string.Bound_Equipment));
        ListView list = view(R.id.devicesList);
        // Three devices plus a footer row that shows the used and allowed counts as (3/6).
        assertEquals(4, list.getCount());
        assertEquals("(3/6)", ((TextView) list.getChildAt(3).findViewById(R.id.title)).getText().toString());
        int own = -1, other = -1;
        // The own device is the one whose uuid matches datamgr's device_uuid; the other one is
        // picked by its iphone os.
        for (int i = 0; i < 3; i++) {
            DevicesFragment.DeviceObject device = (DevicesFragment.DeviceObject) list.getItemAtPosition(i);
            if (device.uuid.equals(datamgr.getInstance().device_uuid)) own = i;
            else if (device.os.equals("iphone")) other = i;
        }
        assertEquals(R.drawable.iphone, shadowOf(((android.widget.ImageView) list.getChildAt(other).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // A long press on the own device opens no dialog, so it cannot be removed.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(own), own, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(other), other, 0);
        // the user leaves before the service answers: the loading ends all the same
        synchronized (ServiceStandIn.start(0, DATA)) {
            // Confirming the removal and leaving the screen both happen under the held monitor.
            // Once it is released, the loading dialog must be gone.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            click(R.id.backBtn);
        }
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tapRow(R.id.mainmenuList, activity.getString(R.string.Bound_Equipment));
        list = view(R.id.devicesList);
        // Reopened after the removal: two devices and the footer, now counted as (2/6).
        assertEquals(3, list.getCount());
        assertEquals("(2/6)", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());

        pull(R.id.swipe_refresh_layout);
        // After a refresh the adapter still holds two devices plus the footer, and the spinner has
        // stopped.
        assertEquals(2, list.getAdapter().getCount() - 1);
        assertFalse(((SwipeRefreshLayout) view(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void periodicSyncFillsAnEmptyAppAndQuestionsShow() throws Exception {
        // No storeConfigure here, so only the periodic sync can fill datamgr.
        start();
        // WorkManager runs the sync 10 seconds after the start
        for (int i = 0; i < 12 && datamgr.getInstance().getQuestionEntities().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(1000);
        }
        settle();
        assertEquals(1, datamgr.getInstance().configure_version);
        assertEquals(5, datamgr.getInstance().getPlanEntities().size());
        // The sync stores both answers on disk, as configure.dat and question.dat.
        assertTrue(new File(activity.getFilesDir(), "configure.dat").exists());
        assertTrue(new File(activity.getFilesDir(), "question.dat").exists());
        openMenuRow(R.string.Question_and_Answer);
        ListView list = view(R.id.questionList);
        assertEquals(5, list.getCount());
        // The first row shows the answer of the first question that datamgr holds.
        assertEquals(datamgr.getInstance().getQuestionEntities().get(0).answer,
                ((TextView) list.getChildAt(0).findViewById(R.id.answerText)).getText().toString());
    }

    @Test
    public void plansSelectOneAndPayOpensItsPaylink() throws Exception {
        storeConfigure();
        start();
        // renew_btn opens the plan list directly from the start screen.
        click(R.id.renew_btn);
        assertEquals(R.id.PlanFragment, screen());
        ListView list = view(R.id.planList);
        assertEquals(5, list.getCount());
        View first = list.getChildAt(0);
        assertEquals("MONTHLY", ((TextView) first.findViewById(R.id.name)).getText().toString());
        // The subtitle gives the device count and the price per day: $9.99 over 30 days is about
        // 0.333, shown as $0.33.
        assertEquals("3 devices,$0.33/day", ((TextView) first.findViewById(R.id.subtitle)).getText().toString());
        assertEquals("30 days", ((TextView) first.findViewById(R.id.daydesc)).getText().toString());
        assertEquals("$9.99", ((TextView) first.findViewById(R.id.priceText)).getText().toString());
        // Only the selected plan shows its cart. The first plan starts selected because
        // resetStatics set lastPosition to 0.
        assertEquals(View.VISIBLE, first.findViewById(R.id.shopcart).getVisibility());

        // Selecting row 3 moves the cart there and hides it on the first row.
        list.performItemClick(list.getChildAt(3), 3, 0);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.shopcart).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.shopcart).getVisibility());
        click(R.id.paymentBtn);
        assertEquals(R.id.PaymentFragment, screen());
        // The payment page loads the chosen plan's link with the locale, the account email and a
        // 36-character id made of hex digits and dashes.
        String url = shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.matches("https://pay\\.vpnservice\\.example/y1\\?locale=en&locked_prefilled_email=user@vpnservice\\.example&client_reference_id=[0-9a-f-]{36}"));
    }
}
