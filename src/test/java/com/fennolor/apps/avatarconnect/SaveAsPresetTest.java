/*
 * Saves the stream playing on the speaker as a preset from the now playing screen. The speaker is
 * set up as playing a titled stream, and the test opens it through the music screen and the mini
 * player. It then picks save as preset from the popup, chooses the second slot and saves. The
 * speaker must end with that slot's bit set in the preset mask and the stream's title in that
 * slot.
 */
package com.fennolor.apps.avatarconnect;

import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveAsPresetTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void saveAsPresetOnTheWifiNowPlayingScreenStoresTheStreamInTheChosenSlot() throws Exception {
        speaker = Speakers.wifiSpeaker(PlaybackSteps.NAME);
        // The mode and play values are set before connecting, so the app sees a playing stream
        // from the start.
        speaker.state.put("deviceMode", "28");
        speaker.state.put("kbPlayingMode", "2");
        speaker.state.put("spotifyActive", "true");
        speaker.state.put("vendorTrackTitle", "Morning Mix");
        // the music screen shows the speaker's Spotify; then the mini player opens what it plays
        MainActivity activity = MusicSteps.connectAndOpen(speaker, PlaybackSteps.NAME, R.id.navdrawer_music_folder);
        // The mini player is tapped only after the music screen lists the stream's source.
        Speakers.until(() -> MusicSteps.shown(activity, "Spotify") != null);
        activity.findViewById(R.id.miniplayer).performClick();
        Speakers.until(() -> activity.findViewById(R.id.nowplaying_save_as_preset) != null);

        activity.findViewById(R.id.nowplaying_save_as_preset).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the save item, the way a tap on it would
        // reach it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.save_as_preset));
        Speakers.until(() -> activity.findViewById(R.id.spotify_nowplaying_recycler_view) != null);
        RecyclerView slots = (RecyclerView) activity.findViewById(R.id.spotify_nowplaying_recycler_view);
        Speakers.until(() -> slots.findViewHolderForAdapterPosition(1) != null);
        // Adapter position 1 is the second slot.
        slots.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(R.id.btn_save_preset).performClick();
        // The mask value 2 is bit 1 set, the same index as the chosen position and as the key
        // spotifyPreset1 read below.
        Speakers.until(() -> "2".equals(speaker.state.get("spotifyPresetMask")));
        assertEquals("Morning Mix", speaker.state.get("spotifyPreset1"));
    }
}
