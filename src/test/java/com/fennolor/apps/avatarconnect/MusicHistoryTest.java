/*
 * Checks trimming of the play history per speaker model. Five plays on another speaker and 52 on
 * X-Fi Sonic Carrier are recorded straight through MusicHistoryManager before the app starts.
 * Connecting, then going from Favorites to Source, must leave the carrier's 50 newest plays: the
 * two oldest dropped, the other speaker's plays not counted.
 */
package com.fennolor.apps.avatarconnect;

import com.fennolor.logic.sbxapplogic.MusicHistory.MusicHistoryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicHistoryTest {

    /**
     * The history queries below take the model with its single quotes included, while recordPlay
     * takes the bare name.
     */
    private static final String MODEL = "'X-Fi Sonic Carrier'";

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    /**
     * Collects column 0 of each recent row, which the assertions compare against file names such
     * as t51.mp3.
     */
    private static ArrayList<String> titles() {
        ArrayList<String> titles = new ArrayList<String>();
        for (String[] row : MusicHistoryManager.getRecentItems(MODEL, RuntimeEnvironment.getApplication(), 100, 3)) {
            titles.add(row[0]);
        }
        return titles;
    }

    @Test
    public void leavingTheDashboardKeepsTheNewestFiftyPlays() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        // another speaker's plays count for that speaker alone
        for (int i = 0; i < 5; i++) {
            MusicHistoryManager.recordPlay(RuntimeEnvironment.getApplication(), "o" + i, "", 0, 1,
                    "o" + i + ".mp3", "Other Speaker", "audio", "", 0, "o" + i + ".mp3");
            // Keeps each play at least 2 ms after the previous one, so their order by time is
            // strict.
            Thread.sleep(2);
        }
        // 52 plays, two more than the 50 kept.
        for (int i = 0; i < 52; i++) {
            MusicHistoryManager.recordPlay(RuntimeEnvironment.getApplication(), "t" + i, "", 0, 1,
                    "t" + i + ".mp3", "X-Fi Sonic Carrier", "audio", "", 0, "t" + i + ".mp3");
            Thread.sleep(2);
        }
        MainActivity activity = HomeSteps.connected(speaker, "X-Fi Sonic Carrier");
        // Opening Source after Favorites is the move off the dashboard that the test name refers
        // to.
        HomeSteps.openDrawerEntry(activity, R.id.navdrawer_home);
        HomeSteps.openDrawerEntry(activity, R.id.navdrawer_source);

        // 50 means 52 minus the two oldest, with none of the other speaker's five among them.
        assertEquals(50, MusicHistoryManager.getItemCount(MODEL, 3, RuntimeEnvironment.getApplication()));
        ArrayList<String> titles = titles();
        // t0 and t1 are the oldest and go; t2 is the oldest kept and t51 the newest.
        assertFalse(titles.contains("t0.mp3"));
        assertFalse(titles.contains("t1.mp3"));
        assertTrue(titles.contains("t2.mp3"));
        assertTrue(titles.contains("t51.mp3"));
    }
}
