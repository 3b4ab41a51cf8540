/*
 * Runs a Bluetooth headphone through pairing, connecting, reconnecting, renaming and forgetting,
 * all handled by the speaker. The test puts a headphone within the speaker's reach and connects
 * the speaker. It picks the Bluetooth headphone output, accepts the offer to connect a new
 * headphone and taps the headphone the scan finds. It opens the paired list through that output's
 * manage button and drives its overflow menu. Each step is checked through the headphone fields in
 * the speaker's state.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeadphonesTest {

    /**
     * Closed after the test; every headphone action in it goes through this speaker's state.
     */
    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    /** Picks an item of the overflow menu of the paired list's first headphone. */
    private void headphoneMenu(MainActivity activity, int itemId) {
        ListView paired = (ListView) activity.findViewById(R.id.connection_list);
        // The row view is built fresh from the adapter, and its overflow button still opens the
        // popup menu.
        paired.getAdapter().getView(1, null, paired).findViewById(R.id.imageButton_connection_overflow_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the chosen item, since Robolectric does not
        // click menu items itself.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void aHeadphoneIsPairedConnectedRenamedAndRemoved() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        // The key is the headphone's address and the value is the name the scan reports.
        speaker.headphonesInReach.put("00:11:22:33:44:55", "Buds");
        MainActivity activity = HomeSteps.connected(speaker, "X-Fi Sonic Carrier");
        HomeSteps.openDrawerEntry(activity, R.id.navdrawer_source);

        // the Bluetooth output, with no headphone paired yet, offers to connect a new one
        HomeSteps.tapRow((ListView) activity.findViewById(R.id.lvSource_output),
                activity.getString(R.string.output_bluetooth_headphone));
        // Selecting the output sends an output mask to the speaker, 16 for this output.
        Speakers.until(() -> "16".equals(speaker.state.get("activeOutputMask")));
        // The offer dialog appears only once the output is active, so the wait checks that it is
        // showing.
        Speakers.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // pairing: the scan finds the headphone, a tap pairs and connects it
        Speakers.until(() -> {
            ListView found = (ListView) activity.findViewById(R.id.connection_list);
            return found != null && found.getAdapter().getCount() > 1
                    && HomeSteps.text(found.getAdapter().getView(1, null, found), "Buds") != null;
        });
        ListView found = (ListView) activity.findViewById(R.id.connection_list);
        // Tapping the found row both pairs and connects the headphone.
        found.getAdapter().getView(1, null, found).performClick();
        Speakers.until(() -> "connected".equals(speaker.state.get("headphoneState")));
        assertEquals("00:11:22:33:44:55", speaker.state.get("headphoneAddress"));

        // the paired list, from the Bluetooth output's manage button
        MainActivity.goBack(activity);
        Speakers.until(() -> activity.findViewById(R.id.lvSource_output) != null);
        ListView outputs = (ListView) activity.findViewById(R.id.lvSource_output);
        // The output list follows the order of the output page's code names, so the headphone
        // output's row is its index there.
        int row = SbxCardsManager.OutputSourcePage.codeNames.indexOf("card_BT_HEADPHONE");
        // The manage button shows only once a headphone is paired, so it is waited for before the
        // click.
        Speakers.until(() -> outputs.getAdapter().getView(row, null, outputs)
                .findViewById(R.id.imageButton_source).getVisibility() == View.VISIBLE);
        outputs.getAdapter().getView(row, null, outputs).findViewById(R.id.imageButton_source).performClick();
        Speakers.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_container)
                instanceof PairedBluetoothHeadphoneFragment);

        // connecting again after a disconnect
        headphoneMenu(activity, R.id.disconnect);
        // A disconnect clears the speaker's headphone address.
        Speakers.until(() -> "".equals(speaker.state.get("headphoneAddress")));
        ListView paired = (ListView) activity.findViewById(R.id.connection_list);
        // A tap on the paired row connects the headphone again without pairing.
        paired.performItemClick(null, 1, 1);
        Speakers.until(() -> "connected".equals(speaker.state.get("headphoneState")));

        headphoneMenu(activity, R.id.rename);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.edittext_rename)).setText("Buds Pro");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The paired headphone's entry in the speaker's list ends with the new name after a comma.
        Speakers.until(() -> speaker.state.get("bluetoothHeadphones").endsWith(",Buds Pro"));

        headphoneMenu(activity, R.id.forget);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Forgetting needs the confirmation dialog accepted, after which the speaker's paired list
        // is empty.
        Speakers.until(() -> "".equals(speaker.state.get("bluetoothHeadphones")));
    }
}
