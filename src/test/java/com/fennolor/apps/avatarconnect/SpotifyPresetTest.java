/*
 * Takes a Spotify preset through save, rename, play and clear against a speaker already playing a
 * Spotify stream. The test reaches the preset screen through the guide, then drives each action
 * through the first preset's overflow menu. After each step it checks the speaker's state or the
 * shown text.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpotifyPresetTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void theStreamIsSavedAsAPresetRenamedPlayedAndCleared() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        // The speaker reports Spotify as active and plays "Morning Mix", so Save has a stream to
        // store.
        speaker.state.put("spotifyActive", "true");
        speaker.state.put("vendorTrackTitle", "Morning Mix");
        MainActivity activity = MusicSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_music_folder);
        // Without the guide marked done, Spotify opens the guide; Next and "Spotify presets" lead
        // on to the preset screen.
        MusicSteps.tap(activity, "Spotify");
        MusicSteps.tap(activity, "Next");
        MusicSteps.tap(activity, "Spotify presets");
        MusicSteps.untilScreen(activity, SpotifyPresetFragment.class);
        Speakers.until(() -> MusicSteps.shown(activity, "No preset saved") != null);

        // Saving stores the current title under spotifyPreset0 and shows the given name.
        presetMenu(activity, R.id.save, "Morning");
        Speakers.until(() -> MusicSteps.shown(activity, "Morning") != null);
        assertEquals("Morning Mix", speaker.state.get("spotifyPreset0"));

        presetMenu(activity, R.id.rename, "Wake up");
        Speakers.until(() -> MusicSteps.shown(activity, "Wake up") != null);

        // Another stream is set as current, so playing the preset must restore "Morning Mix"
        // rather than leave things as they were.
        speaker.state.put("vendorTrackTitle", "Other stream");
        MusicSteps.tap(activity, "Wake up");
        Speakers.until(() -> "Morning Mix".equals(speaker.state.get("vendorTrackTitle")));
        // A vendorPlayState of "1" is expected once the preset starts.
        assertEquals("1", speaker.state.get("vendorPlayState"));

        // Clear asks for no name, so null skips the dialog.
        presetMenu(activity, R.id.clear, null);
        // A mask of 0 means the speaker holds no preset, and the name then leaves the list.
        Speakers.until(() -> "0".equals(speaker.state.get("spotifyPresetMask")));
        Speakers.until(() -> MusicSteps.shown(activity, "Wake up") == null);
    }

    /** Picks an item of the first preset's menu, and names the preset when a name is asked for. */
    private static void presetMenu(MainActivity activity, int itemId, String name) throws Exception {
        // Every action goes through the first preset's overflow button; there is a single preset
        // here.
        MusicSteps.screen(activity).getView().findViewById(R.id.spotify_preset_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not shown, so the listener is called directly with the chosen item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        // Only Save and Rename open a name dialog.
        if (name != null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.spotify_edittext_rename)).setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // One looper step lets the chosen action post its work before the caller waits on results.
        Speakers.until(() -> true);
    }
}
