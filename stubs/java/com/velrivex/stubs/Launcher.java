package com.velrivex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrivex.MainActivity;
import com.velrivex.TProxyService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;

/**
 * The start, standing in for the Android host: it starts the service stand-in, installs the
 * manifest's InitializationProvider, launches MainActivity, lets its main looper run, runs the
 * services that the app starts (TProxyService has its own process on a device: its exit ends
 * only that service here) and prints the texts on screen. Then it takes a user's steps, ";"
 * between them:
 *   TEXT or ID     tap the view showing TEXT, or with that id (a list row is a row tap)
 *   long:TEXT      long-press the list row showing TEXT
 *   ID=VALUE       type VALUE into a field or search box, or pick row VALUE of a spinner
 *   pull:ID        pull the SwipeRefreshLayout ID to refresh
 *   ok, cancel     press a dialog's button; back: the back key
 *   boot, revoke   the system's BOOT_COMPLETED broadcast; the system revokes the VPN
 *   restart        the user closes the app and opens it again (saved settings stay)
 *   wait           let 20 seconds pass (the periodic sync runs 10 seconds after the start)
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private ActivityController<MainActivity> app = null;
    private ServiceController<TProxyService> tunnel = null;
    private int toasts = 0;

    public static void main(String[] args) {
        ServiceStandIn.start(Integer.parseInt(args[0]), Paths.get("stubs", "data"));
        // the test runs in Robolectric's class loader, with statics of its own: hand on by properties
        System.setProperty("launcher.steps", String.join(" ", args).substring(args[0].length()));
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status) {
                if (Boolean.getBoolean("launcher.inService")) throw new SecurityException("the service's process ends");
            }
        });
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        settle(activity);
        for (String step : System.getProperty("launcher.steps").split(";")) {
            if (step.isBlank()) continue;
            step = step.trim();
            System.out.println("\n> " + step);
            try {
                if (step.equals("restart")) activity = launch();
                else act(activity, step);
            } catch (IllegalArgumentException e) {
                System.out.println("[" + e.getMessage() + "]");
            }
            settle(activity);
        }
    }

    // The user opens the app (closing the one open before): the host builds MainActivity, and the
    // user grants the VPN consent that it asks for. Saved settings and the tunnel's service stay.
    private Activity launch() {
        if (app != null) app.pause().stop().destroy();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.velrivex.androidx-startup");
        app = Robolectric.buildActivity(MainActivity.class).setup();
        if (shadowOf(app.get()).getNextStartedActivityForResult() != null) {
            System.out.println("[VPN consent asked: the user grants it]");
            ShadowVpnService.setPrepareResult(null);
        }
        return app.get();
    }

    private void act(Activity activity, String step) throws Exception {
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (step.equals("wait")) {
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(1000);
            }
        } else if (step.equals("boot")) {
            activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if (step.equals("revoke") && tunnel != null) {
            inService(() -> tunnel.get().onRevoke());
        } else if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.equals("ok") || step.equals("cancel")) {
            ((AlertDialog) dialog).getButton(step.equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        } else if (step.startsWith("pull:")) {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(on(root, step.substring(5)))).onRefresh();
        } else if (step.startsWith("long:")) {
            View row = on(root, step.substring(5));
            while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        } else if (step.contains("=")) {
            View view = on(root, step.substring(0, step.indexOf('=')));
            String value = step.substring(step.indexOf('=') + 1);
            if (view instanceof SearchView) ((SearchView) view).setQuery(value, false);
            else if (view instanceof Spinner) ((Spinner) view).setSelection(Integer.parseInt(value));
            else ((TextView) view).setText(value);
        } else {
            View view = find(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : root, step);
            if (view == null) view = on(root, step);
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
            if (!view.isClickable() && row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        }
    }

    private static View on(View root, String key) {
        View view = find(root, key);
        if (view == null) throw new IllegalArgumentException("nothing on screen shows " + key);
        return view;
    }

    // the shown view with that text or id name
    private static View find(View view, String key) {
        if (!view.isShown()) return null;
        if (view.getId() != View.NO_ID && view.getResources().getResourceEntryName(view.getId()).equals(key)) return view;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(key)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Runs a call into the tunnel's service; its exit ends only the service, as its own process would.
    private void inService(Runnable call) {
        System.setProperty("launcher.inService", "true");
        try {
            call.run();
        } catch (SecurityException exit) {
            System.out.println("[TProxyService: tunnel closed, " + exit.getMessage() + "]");
            tunnel = null;
        } finally {
            System.setProperty("launcher.inService", "false");
        }
    }

    // Runs the main looper and the started services until the app's threads are done, then prints.
    private void settle(Activity activity) throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                System.out.println("[TProxyService " + intent.getAction() + "]");
                if (tunnel == null) tunnel = Robolectric.buildService(TProxyService.class, intent).create();
                Intent command = intent;
                inService(() -> tunnel.withIntent(command).startCommand(0, 1));
                Notification notification = tunnel == null ? null : shadowOf(tunnel.get()).getLastForegroundNotification();
                if (notification != null) System.out.println("[notification: " + notification.extras.get(Notification.EXTRA_TITLE) + "]");
            }
            Thread.sleep(100);
        }
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast: " + ShadowToast.getTextOfLatestToast() + "]");
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) return;
        String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            boolean on = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
            System.out.println(indent + id + ((TextView) view).getText() + (on ? " [on]" : ""));
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println(indent + id + "[" + view.getContentDescription() + "]");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // the art's name, or the size of a drawn bitmap such as the QR code
            Drawable art = ((ImageView) view).getDrawable();
            int res = shadowOf(art).getCreatedFromResId();
            System.out.println(indent + id + "[" + (res > 0 ? view.getResources().getResourceEntryName(res) : "image " + art.getIntrinsicWidth() + "x" + art.getIntrinsicHeight()) + "]");
        } else if (view instanceof WebView) {
            System.out.println(indent + id + "[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
