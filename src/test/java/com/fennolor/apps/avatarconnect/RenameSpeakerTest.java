/*
 * Renames the connected speaker through the overflow menu on the connection list. The new name is
 * then checked both in the list and on the speaker itself.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.fennolor.lib.protocolmgr.definitions.DeviceName;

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
public class RenameSpeakerTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        // Runs after each test, a failed one included, so the speaker opened in the test is always
        // closed.
        speaker.close();
    }

    @Test
    public void renamingTheConnectedSpeakerRenamesItOnTheSpeaker() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        final ListView list = Speakers.connect(activity, "X-Fi Sonic Carrier");

        // Finds the speaker's row by name, then presses that row's overflow button, which shows a
        // popup menu.
        Speakers.rowView(list, Speakers.row(list, "X-Fi Sonic Carrier"))
                .findViewById(R.id.imageButton_connection_overflow_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the rename item, the way a tap on that item
        // would reach it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.rename));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edittext_rename)).setText("Kitchen");
        // The positive button sends the typed name; the text is set on the dialog's field before
        // the button is pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The list row under the new name shows the app took the rename. The speaker check after
        // it reads the product display name slot by its numeric type value.
        Speakers.until(() -> Speakers.row(list, "Kitchen") >= 0);
        assertEquals("Kitchen", speaker.name(DeviceName.TYPE.PRODUCT_DISPLAY_NAME.getValue()));
    }
}
