package com.fennolor.apps.avatarconnect;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MusicFolderRulesTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    private MainActivity openRoot() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        return MusicSteps.openRockAndEmpty(speaker);
    }

    @Test
    public void anEmptyFolderShowsTheEmptyTextAndBackGoesUpFolderByFolderThenLeaves() throws Exception {
        MainActivity activity = openRoot();
        View empty = activity.findViewById(R.id.musiclist_Empty);
        // While the shown folder has entries, the empty text stays hidden.
        assertEquals(View.GONE, empty.getVisibility());

        MusicSteps.tap(activity, "Empty");
        Speakers.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.musicFolder_ProgressBar).getVisibility());

        activity.onBackPressed();
        Speakers.until(() -> MusicSteps.shown(activity, "Rock") != null);
        assertEquals(View.GONE, empty.getVisibility());
        activity.onBackPressed();
        // Rock gone but the class unchanged means the browser is still on top, one level above the
        // root folder.
        Speakers.until(() -> MusicSteps.shown(activity, "Rock") == null);
        assertEquals(MusicFolderFragmentV2.class, MusicSteps.screen(activity).getClass());

        activity.onBackPressed();
        MusicSteps.untilScreen(activity, MusicMainFragment.class);
        // Over the three Backs the speaker must have received the line folder select -1 exactly
        // twice.
        assertEquals(2, speaker.received.stream().filter(line -> line.equals("folder\tselect\t-1")).count());
    }
}
