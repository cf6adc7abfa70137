/*
 * Robolectric tests that call LDJniUmengHelper the way the game does and compare what reaches
 * UMGameAgent, whose records list keeps each report as a line of text in order. Before each test
 * the native settings are restored, the activity is built and the records are emptied.
 */
package com.alvinex.popcat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.umeng.analytics.game.UMGameAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

/** Analytics, driven through LDJniUmengHelper as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class LDJniUmengHelperTest {
    @Before
    public void start() {
        ShadowLDJniHelper.reset();
        Robolectric.buildActivity(PopCat.class).setup();
        // Emptied after the activity is built, so anything recorded while it starts is not
        // counted.
        UMGameAgent.records.clear();
    }

    @Test
    public void pagesAndEventsAreReportedInOrder() {
        LDJniUmengHelper.beginLogPageView("menu");
        LDJniUmengHelper.event("start");
        LDJniUmengHelper.event("win", "level1");
        // Keys and values pair by position; "extra" has no value and is left out of the expected
        // map.
        LDJniUmengHelper.event("shop", new String[] {"item", "coins", "extra"}, new String[] {"hat", "20"});
        LDJniUmengHelper.beginEvent("play");
        // Under Robolectric this moves the fake clock without waiting, so the durations come out
        // as exactly 3000 and 2000.
        SystemClock.sleep(3000);
        LDJniUmengHelper.endEvent("play");
        LDJniUmengHelper.beginEvent("play", "level2");
        SystemClock.sleep(2000);
        LDJniUmengHelper.endEvent("play", "level2");
        LDJniUmengHelper.endLogPageView("menu");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("pageStart menu", "event start", "event win level1",
                "event shop {coins=20, item=hat}", "duration play 3000", "duration play level2 2000",
                "pageEnd menu"), UMGameAgent.records);
    }

    @Test
    public void onlineConfigIsKeptAfterAnUpdate() {
        // An empty string, not null, both before the update and for a key the config lacks.
        assertEquals("", LDJniUmengHelper.getConfigParams("show_rate_after_levels"));
        LDJniUmengHelper.updateOnlineConfig();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", LDJniUmengHelper.getConfigParams("show_rate_after_levels"));
        assertEquals("", LDJniUmengHelper.getConfigParams("unknown"));
    }

    @Test
    public void languageChannelFollowsTheLocale() {
        String[][] cases = {
            {"en", "US", "English"}, {"en", "IN", "India_En"}, {"in", "ID", "Indonesia"},
            {"zh", "TW", "Chinese_TW"}, {"zh", "CN", "Chinese"}, {"hi", "IN", "India_Hi"},
            {"ta", "IN", "India"}, {"sv", "SE", "Other"}, {"en", "", "Other"},
        };
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            // The message names the failing locale; India splits by language (en, hi, and the
            // rest), and a locale with no country falls to Other.
            assertEquals(c[0] + "_" + c[1], c[2], LDJniUmengHelper.getLanguageChannel());
        }
    }
}
