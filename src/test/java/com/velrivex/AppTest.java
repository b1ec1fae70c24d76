/*
 * Shared base for the Robolectric tests. It starts ServiceStandIn once, on a copy of the stub
 * data, when the class is initialized. Before each test it resets the statics that carry app
 * state. It also offers view helpers that act on the current MainActivity. Every helper that
 * clicks also calls settle, because the app makes its service calls on other threads and posts the
 * results back to the main looper.
 */
package com.velrivex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.startup.InitializationProvider;

import com.velrivex.stubs.ServiceStandIn;
import com.velrivex.stubs.ShadowVpnServiceBuilder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

// Starts the app as the host does, against the service stand-in, and works its screens.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Initialized when the class loads, so the service is running before any test. Tests that edit
     * configure.json change this copy, never the files under stubs/data.
     */
    static final Path DATA = startService();
    MainActivity activity;

    private static Path startService() {
        try {
            // Three JSON files are copied into a new temporary directory. The port comes from the
            // VPNSERVICE_URL environment variable; if it is unset, URI.create throws and the class
            // fails to initialize.
            Path dir = Files.createTempDirectory("standin");
            for (String name : new String[]{"accounts.json", "configure.json", "question.json"}) {
                Files.copy(Paths.get("stubs", "data", name), dir.resolve(name));
            }
            ServiceStandIn.start(URI.create(System.getenv("VPNSERVICE_URL")).getPort(), dir);
            return dir;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // datamgr, vpnmgr and PlanFragment keep state in statics, which outlive a test here
    @Before
    public void resetStatics() {
        // Empties each list datamgr keeps and returns its account fields to a logged-out state, so
        // one test's login or sync does not show up in the next.
        datamgr mgr = datamgr.getInstance();
        for (List<?> list : List.of(mgr.proxyEntities, mgr.nodeEntities, mgr.myItemEntities, mgr.planEntities,
                mgr.deviceEntities, mgr.subscribeEntities, mgr.questionEntities)) list.clear();
        mgr.user_had_login = false;
        mgr.user_email = "user@vpnservice.example";
        mgr.user_id = 0;
        mgr.configure_version = 0;
        mgr.question_version = 0;
        PlanFragment.lastPosition = 0;
        ShadowVpnServiceBuilder.config.clear();
    }

    // what an earlier sync stored: the service's Base64 answer
    void storeConfigure() throws Exception {
        // Writes configure.json, Base64-encoded, as configure.dat under the app's files directory.
        // Tests call it before start() so the app launches with nodes.
        File dir = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        dir.mkdirs();
        Files.write(new File(dir, "configure.dat").toPath(), Base64.getEncoder().encode(Files.readAllBytes(DATA.resolve("configure.json"))));
    }

    MainActivity start() {
        // Runs the androidx.startup provider by hand, as the system does at process start, before
        // the activity is built.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.velrivex.androidx-startup");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    // runs the main looper while the app's threads call the service
    void settle() {
        // Twenty rounds of idling the main looper with a 25 ms pause between them, about half a
        // second in all, give background threads time to post their results. A slower call is not
        // waited for.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        settle();
    }

    void type(int id, String value) {
        ((TextView) view(id)).setText(value);
    }

    int screen() {
        // The id of the current navigation destination, compared with fragment destination ids
        // such as R.id.UserinfoFragment.
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // the questionText of each row on screen
    List<String> rows(int listId) {
        // Only the rows the ListView has laid out are read. Rows scrolled off screen are skipped,
        // and so are rows without a questionText view, such as banners.
        ListView list = view(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.questionText);
            if (row != null) texts.add(row.getText().toString());
        }
        return texts;
    }

    void tapRow(int listId, String questionText) {
        ListView list = view(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.questionText);
            if (row != null && row.getText().toString().equals(questionText)) {
                // The adapter position is the first visible position plus the child index, since
                // child indexes count from the top of the visible area.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                settle();
                return;
            }
        }
        // Fails with the texts that were on screen, to show what was there instead.
        throw new AssertionError("no row " + questionText + " in " + rows(listId));
    }

    void openMenuRow(int row) {
        // Expects backBtn on the current screen to reach the main menu, where the row is found by
        // its localized text.
        click(R.id.backBtn);
        tapRow(R.id.mainmenuList, activity.getString(row));
    }

    void login(String email, String password) {
        // Expects backBtn to reach the main menu; userinfoBtn then opens the account screen on the
        // login form.
        click(R.id.backBtn);
        click(R.id.userinfoBtn);
        type(R.id.emailAddressText, email);
        type(R.id.passwordEdit, password);
        click(R.id.login_btn);
    }
}
