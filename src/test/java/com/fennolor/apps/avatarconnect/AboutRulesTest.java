/*
 * Tests a hidden switch on the About screen: quick taps on the app icon toggle the static
 * CreativeRestAPIConstant.apiUrl between the staging and production URLs, show a toast naming the
 * server, and move AuthenticationManager's static baseUrl with it. Each test first sets apiUrl to
 * staging, so the starting server does not depend on what ran before.
 */
package com.fennolor.apps.avatarconnect;

import android.view.View;

import com.fennolor.apps.restapi.CreativeRestAPIConstant;
import com.fennolor.apps.restapi.RESTAPI.Authentication.AuthenticationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AboutRulesTest {

    @Test
    public void eightQuickTapsOnTheIconSwitchTheAccountServer() throws Exception {
        CreativeRestAPIConstant.apiUrl = CreativeRestAPIConstant.stagingUrl;
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_about);
        View icon = activity.findViewById(R.id.app_icon);

        // Seven taps leave the URL unchanged and the eighth switches it, so the switch takes
        // exactly eight taps in a row.
        tap(icon, 7);
        assertSame(CreativeRestAPIConstant.stagingUrl, CreativeRestAPIConstant.apiUrl);
        tap(icon, 1);
        assertSame(CreativeRestAPIConstant.productionUrl, CreativeRestAPIConstant.apiUrl);
        assertEquals("Production server", ShadowToast.getTextOfLatestToast());
        // the sign-in requests go there too
        Field baseUrl = AuthenticationManager.class.getDeclaredField("baseUrl");
        // The field is read by reflection, and get(null) works because it is static.
        baseUrl.setAccessible(true);
        assertSame(CreativeRestAPIConstant.productionUrl, baseUrl.get(null));
        // Eight more taps switch back to staging, which shows the count starts from zero after
        // each switch.
        tap(icon, 8);
        assertSame(CreativeRestAPIConstant.stagingUrl, CreativeRestAPIConstant.apiUrl);
        assertEquals("Staging server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapsMoreThanTwoSecondsApartStartTheCountAgain() throws Exception {
        CreativeRestAPIConstant.apiUrl = CreativeRestAPIConstant.stagingUrl;
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_about);
        View icon = activity.findViewById(R.id.app_icon);

        tap(icon, 4);
        // The 2.5-second pause is longer than the two-second window, so 4 + 4 taps never make
        // eight in one run and the URL stays on staging.
        Thread.sleep(2500);
        tap(icon, 4);
        assertSame(CreativeRestAPIConstant.stagingUrl, CreativeRestAPIConstant.apiUrl);
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }
}
