/*
 * Checks the acceptance rules of SbxApplicationConfig directly, without a speaker or a screen.
 * Three product ids are accepted and a neighbouring one is refused. Device names are accepted as
 * the exact name or in the "SonicCarrier-" form, while a longer name, another model's name and
 * null are refused.
 */
package com.fennolor.apps.avatarconnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @Test
    public void theConfigAcceptsTheThreeProductIdsAndSonicCarrierNames() {
        SbxApplicationConfig config = SbxApplicationConfig.getInstance();

        assertTrue(config.isSupportedProductId(12515));
        assertTrue(config.isSupportedProductId(12870));
        assertTrue(config.isSupportedProductId(24581));
        // 12516 is refused although it lies between accepted ids, so acceptance is not a numeric
        // range.
        assertFalse(config.isSupportedProductId(12516));
        assertTrue(config.isSupportedDeviceName("X-Fi Sonic Carrier"));
        assertTrue(config.isSupportedDeviceName("SonicCarrier-1234"));
        // A name that starts with the accepted one but goes on is refused, so this is no prefix
        // match.
        assertFalse(config.isSupportedDeviceName("X-Fi Sonic Carrier 2"));
        assertFalse(config.isSupportedDeviceName("Creative iRoar Go"));
        assertFalse(config.isSupportedDeviceName(null));
    }
}
