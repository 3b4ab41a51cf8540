/*
 * Checks that renaming an input from the source screen's overflow menu renames it on the speaker,
 * in the app's device state and in the list. The test uses the HDMI 1 row, picks Rename from its
 * popup and confirms the dialog with a new name. It then waits for the name on each of those three
 * levels in turn.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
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

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SourceRenameTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    /**
     * Connects to a new speaker and opens the source screen from the drawer; also sets the field
     * closed after the test.
     */
    private MainActivity openSourceScreen() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = HomeSteps.connected(speaker, "X-Fi Sonic Carrier");
        HomeSteps.openDrawerEntry(activity, R.id.navdrawer_source);
        return activity;
    }

    @Test
    public void renamingASourceNamesItOnTheSpeakerAndTheList() throws Exception {
        MainActivity activity = openSourceScreen();
        ListView inputs = (ListView) activity.findViewById(R.id.lvSource);
        // The row index comes from the position of "card_HDMI_1" in codeNames, so the list is
        // expected to follow that order.
        int row = SbxCardsManager.SourcePage.codeNames.indexOf("card_HDMI_1");

        // Asking the adapter for a fresh row view gives a button whose click opens the popup,
        // without depending on what the list has laid out.
        inputs.getAdapter().getView(row, null, inputs).findViewById(R.id.imageButton_overflow_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not actually shown, so its click listener is invoked directly with the
        // Rename item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.rename));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edittext_rename)).setText("Console");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Speakers.until(() -> "Console".equals(speaker.state.get("hdmi1Name")));
        Speakers.until(() -> "Console".equals(HomeSteps.device().hdmi1Name));
        // A new row view is built again so it reflects the updated name.
        assertNotNull(HomeSteps.text(inputs.getAdapter().getView(row, null, inputs), "Console"));
    }
}
