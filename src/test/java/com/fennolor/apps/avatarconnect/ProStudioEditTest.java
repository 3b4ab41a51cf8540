package com.fennolor.apps.avatarconnect;

import android.view.View;

import com.fennolor.apps.avatarconnect.widget.EQView;
import com.fennolor.apps.avatarconnect.widget.SlideSeekBarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProStudioEditTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void editedEqualizerAndBassReachTheSpeakerAndRevertRestoresTheScreen() throws Exception {
        speaker = Speakers.wifiSpeaker(SoundSteps.NAME);
        final MainActivity activity = SoundSteps.openSoundScreen(speaker);
        View proStudio = SoundSteps.openProStudio(activity, "Audiophile").getView();

        // the fourth band up to the top, then the bass slider to its end
        SoundSteps.drag(proStudio.findViewById(R.id.prostudio_eq_graph), 0.35f, 0.5f, 0.35f, 0.05f);
        // The gains key appears only once the first edit has been sent.
        Speakers.until(() -> speaker.state.containsKey("soundProfile.mGains"));
        // Only the fourth of the ten gains moved, to 12.0; the drag went from half height to 0.05
        // of it at 0.35 of the width.
        assertEquals("0.0,0.0,0.0,12.0,0.0,0.0,0.0,0.0,0.0,0.0", speaker.state.get("soundProfile.mGains"));
        SoundSteps.drag(proStudio.findViewById(R.id.prostudio_bass), 0.5f, 0.5f, 1.0f, 0.5f);
        // After the bass drag, the first two gains read 12.0, so the slider drives the low bands.
        Speakers.until(() -> speaker.state.get("soundProfile.mGains").startsWith("12.0,12.0"));
        // The edited profile is stored under a new name, not under Audiophile.
        assertEquals("AudiophileBliss", speaker.state.get("soundProfile"));

        // revert puts the screen back to the profile it opened with
        shadowOf(activity).clickMenuItem(R.id.prostudio_revert);
        Speakers.until(() -> true);
        // new float[10] is ten zeros, and the delta of 0 demands exact values.
        assertArrayEquals(new float[10], ((EQView) proStudio.findViewById(R.id.prostudio_eq_graph)).getEQGains(), 0f);
        assertEquals(0, ((SlideSeekBarView) proStudio.findViewById(R.id.prostudio_bass)).getProgress());
    }
}
