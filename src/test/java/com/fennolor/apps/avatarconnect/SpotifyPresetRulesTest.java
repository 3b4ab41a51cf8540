/*
 * Checks the Spotify preset screen when the guide is already done and the speaker is not playing
 * Spotify. Tapping Spotify opens the presets directly with none saved. The preset menu's Save item
 * and the play icon must both be disabled.
 */
package com.fennolor.apps.avatarconnect;

import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SpotifyPresetRulesTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void afterTheGuideSpotifyOpensThePresetsWhereNothingIsSavedOrPlayedWhileSpotifyIsOff() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        // Marking the guide done makes the Spotify tap open the preset screen without the guide's
        // Next step.
        PreferencesUtils.setSpotifyGuideDone(org.robolectric.RuntimeEnvironment.getApplication(), true);
        MainActivity activity = MusicSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_music_folder);
        MusicSteps.tap(activity, "Spotify");
        MusicSteps.untilScreen(activity, SpotifyPresetFragment.class);
        // The empty-state text shows that no preset exists yet.
        Speakers.until(() -> MusicSteps.shown(activity, "No preset saved") != null);

        // The overflow button opens the preset popup, read back through ShadowPopupMenu.
        MusicSteps.screen(activity).getView().findViewById(R.id.spotify_preset_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(menu.getMenu().findItem(R.id.save).isEnabled());
        assertFalse(MusicSteps.screen(activity).getView().findViewById(R.id.spotify_play_icon).isEnabled());

    }
}
