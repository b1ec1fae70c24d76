/*
 * Robolectric tests of the screens after launch: the home screen with a stored region, trial
 * counter, VPN consent request and enqueued sync work; the first start without a region and the
 * debug reset of the install time; the main menu's user details and the destination of each of its
 * rows; and the About text.
 */
package com.velrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startShowsHomeWithStoredRegionAndEnqueuesTheSync() throws Exception {
        storeConfigure();
        start();
        assertEquals(R.id.HomeFragment, screen());
        // the trial runs three days from the install time that the first start stored
        start();
        assertEquals("3", text(R.id.remain_day));
        Toolbar toolbar = view(R.id.materialToolbar);
        assertEquals(activity.getString(R.string.AA), toolbar.getTitle().toString());
        assertNotNull(toolbar.getLogo());
        // A non-null result means the start launched the intent that VpnService.prepare returned,
        // so consent had not yet been given.
        assertNotNull("VPN consent asked", shadowOf(activity).getNextStartedActivityForResult());
        // The periodic sync is looked up by its unique work name; get() waits on the future, and
        // the first WorkInfo must still be waiting to run.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(activity).getWorkInfosForUniqueWork("com.velrivex.work1").get().get(0).getState());
    }

    @Test
    public void firstStartHasNoRegionAndDebugResetWritesInstallTimeZero() {
        start();
        // Without a stored configuration no region is chosen, so the toolbar has no title.
        assertEquals(null, ((Toolbar) view(R.id.materialToolbar)).getTitle());
        openMenuRow(R.string.Debug);
        click(R.id.resetBtn);
        // The install time is kept as a string in the CircleVPN preferences under
        // install_time_INT, so the reset is checked as "0".
        assertEquals("0", activity.getSharedPreferences("CircleVPN", Context.MODE_PRIVATE).getString("install_time_INT", null));
    }

    @Test
    public void mainMenuShowsTheUserAndOpensEachScreen() {
        start();
        click(R.id.backBtn);
        assertEquals(R.id.MainmenuFragment, screen());
        assertEquals("user@vpnservice.example", text(R.id.useremaiText));
        assertTrue(text(R.id.expretimeText).startsWith(activity.getString(R.string.Expire_Time) + ":"));
        assertEquals(R.drawable.avatarfree, shadowOf(((ImageView) view(R.id.avatar)).getDrawable()).getCreatedFromResId());
        // Each pair is a menu label and the fragment its row must open; the label is the failure
        // message, and the back press after each tap returns to the menu for the next row.
        int[][] rows = {{R.string.Switch_Region, R.id.NodesFragment}, {R.string.Bound_Equipment, R.id.DevicesFragment},
                {R.string.Option, R.id.OptionsFragment}, {R.string.Question_and_Answer, R.id.QuestionFragment},
                {R.string.About, R.id.AboutFragment}, {R.string.Debug, R.id.DebugFragment}};
        for (int[] row : rows) {
            tapRow(R.id.mainmenuList, activity.getString(row[0]));
            assertEquals(activity.getString(row[0]), row[1], screen());
            click(R.id.backBtn);
        }
        click(R.id.promotionBtn);
        assertEquals(R.id.PlanFragment, screen());
        click(R.id.backBtn);
        click(R.id.userinfoBtn);
        assertEquals(R.id.UserLoginFragment, screen());
        assertEquals(android.view.View.VISIBLE, view(R.id.login_btn).getVisibility());
    }

    @Test
    public void aboutShowsTheAppNameAndCaption() {
        start();
        openMenuRow(R.string.About);
        assertTrue(shownTexts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.app_caption)));
    }

    /**
     * Collects the text of every TextView under the view, depth first, one per line, with hidden
     * views included; the About check then looks for the caption anywhere in that text.
     */
    private static String shownTexts(android.view.View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.append(shownTexts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
