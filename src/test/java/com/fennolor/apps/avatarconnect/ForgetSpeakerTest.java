/*
 * Checks that forgetting the connected speaker from its row's overflow menu disconnects it and
 * removes it from the remembered list. The test connects through the connection screen and checks
 * that one speaker is remembered. It opens the row's menu and calls the menu's click listener with
 * the forget item. Then it waits for the disconnect, checks that the remembered list is empty, and
 * checks where the speaker is listed afterwards.
 */
package com.fennolor.apps.avatarconnect;

import android.widget.ListView;
import android.widget.PopupMenu;

import com.fennolor.logic.sbxapplogic.SbxConnectionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgetSpeakerTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void forgettingTheConnectedSpeakerDisconnectsAndDropsIt() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        final ListView list = Speakers.connect(activity, "X-Fi Sonic Carrier");
        // Connecting remembers the speaker, so exactly one device is remembered before forgetting.
        assertEquals(1, SbxConnectionManager.getInstance(activity).getRememberedDevices().size());

        Speakers.rowView(list, Speakers.row(list, "X-Fi Sonic Carrier"))
                .findViewById(R.id.imageButton_connection_overflow_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly, since Robolectric does not click menu items by
        // itself.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.forget));

        Speakers.until(() -> !AppServices.getInstance().getDeviceManager().isConnected());
        assertTrue(SbxConnectionManager.getInstance(activity).getRememberedDevices().isEmpty());
        // still found on the network, it is listed as available again
        Speakers.until(() -> Speakers.row(list, "X-Fi Sonic Carrier") > 2);
        // The row stays listed, but its description must no longer report a connection.
        assertFalse("Connected, 0 subwoofer".equals(
                Speakers.text(list, Speakers.row(list, "X-Fi Sonic Carrier"), R.id.connection_speakerdescription)));
    }
}
