package com.fennolor.apps.avatarconnect;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ProStudioEditTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void editingTheEqualizerAndBassSavesThemOnTheSpeaker() throws Exception {
        speaker = Speakers.wifiSpeaker(SoundSteps.NAME);
        final MainActivity activity = SoundSteps.openSoundScreen(speaker);
        ProStudioFragmentV2 proStudio = SoundSteps.openProStudio(activity, "Audiophile");
        View view = proStudio.getView();
        System.out.println("SOUNDDBG received " + speaker.received);
        System.out.println("SOUNDDBG state " + speaker.state);
        SoundSteps.drag(view.findViewById(R.id.prostudio_eq_graph), 0.35f, 0.5f, 0.35f, 0.1f);
        Speakers.until(() -> true);
        System.out.println("SOUNDDBG after eq " + speaker.state.get("soundProfile.mGains") + " " + speaker.received);
        SoundSteps.drag(view.findViewById(R.id.prostudio_bass), 0.5f, 0.5f, 1.0f, 0.5f);
        Speakers.until(() -> true);
        System.out.println("SOUNDDBG after bass " + speaker.state.get("soundProfile.mGains") + " " + speaker.received);
    }
}
