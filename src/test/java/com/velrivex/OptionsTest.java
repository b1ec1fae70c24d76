/*
 * Robolectric tests of the options screen, each checking both the stored setting and its visible
 * effect: the auto-connect switch on the next start, the city switch on the region list's row
 * count, and the language spinner on the stored values, the screen's texts and the activity's
 * locale.
 */
package com.velrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;

public class OptionsTest extends AppTest {

    @Test
    public void autoConnectIsSavedAndConnectsAtTheNextStart() throws Exception {
        storeConfigure();
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen stands between the start and the connection.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        start();
        openMenuRow(R.string.Option);
        click(R.id.startupSwitch);
        assertTrue(((Switch) view(R.id.startupSwitch)).isChecked());
        // The second start must read the saved switch and connect by itself, and the action of the
        // started service confirms that the connect request went to TProxyService.
        start();
        assertEquals(activity.getString(R.string.Connected), text(R.id.connBtn));
        assertEquals(TProxyService.ACTION_CONNECT, org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void showCityGroupsRegionsByCity() throws Exception {
        storeConfigure();
        start();
        openMenuRow(R.string.Switch_Region);
        // Row count under the default grouping by country, the baseline for the final assertion.
        int byCountry = ((ListView) view(R.id.nodesList)).getAdapter().getCount();
        click(R.id.backBtn);
        tapRow(R.id.mainmenuList, activity.getString(R.string.Option));
        click(R.id.citygroupSwitch);
        click(R.id.backBtn);
        tapRow(R.id.mainmenuList, activity.getString(R.string.Switch_Region));
        // New York and Los Angeles are two rows now
        assertEquals(byCountry + 1, ((ListView) view(R.id.nodesList)).getAdapter().getCount());
    }

    @Test
    public void languageIsSavedAndShownAtOnce() {
        start();
        openMenuRow(R.string.Option);
        String english = text(R.id.title);
        ((Spinner) view(R.id.langSpinner)).setSelection(2);
        settle();
        // Row 2 is expected to be Russian: its code is stored as a string and its index as an
        // integer, both under the same key.
        assertEquals("ru", datamgr.getInstance().getString("language", ""));
        assertEquals(2, datamgr.getInstance().getInteger("language", 0));
        assertNotEquals(english, text(R.id.title));
        assertEquals(activity.getString(R.string.Option), text(R.id.title));
        assertEquals(activity.getString(R.string.Show_City), ((Switch) view(R.id.citygroupSwitch)).getText().toString());
        assertEquals("ru", activity.getResources().getConfiguration().locale.getLanguage());

        // back to the language the screen opened with
        ((Spinner) view(R.id.langSpinner)).setSelection(0);
        settle();
        assertEquals("en", datamgr.getInstance().getString("language", ""));
        assertEquals(english, text(R.id.title));
    }
}
