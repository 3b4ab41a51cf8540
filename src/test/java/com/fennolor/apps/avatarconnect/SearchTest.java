/*
 * Searches music from the toolbar and plays one of the hits. Files are spread over two sources,
 * and a query submitted in the search view opens the results screen. That screen must list the
 * matches only. Tapping a match from the other source must switch the speaker to it and play the
 * track.
 */
package com.fennolor.apps.avatarconnect;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void searchingListsTheMatchingTracksAndTappingOneSwitchesToItsSourceAndPlaysIt() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        speaker.addFile(1, "Rock/Song A.mp3", 200);
        speaker.addFile(1, "Jazz/Blue Moon.mp3", 300);
        // This file sits on source 2 while the others are on source 1, so playing it needs a
        // source switch.
        speaker.addFile(2, "Blues/Blue Train.mp3", 240);
        MainActivity activity = MusicSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_music_folder);
        MusicSteps.untilScreen(activity, MusicMainFragment.class);

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.music_search);
        // The action view is expanded before the query is set, as happens when a user opens
        // search. The true argument submits the query.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("blue", true);
        MusicSteps.untilScreen(activity, SearchResultFragment.class);
        Speakers.until(() -> MusicSteps.shown(activity, "Blue Train") != null);
        // The lowercase query must find the capitalised title above while leaving out the song
        // whose name lacks it.
        assertNull(MusicSteps.shown(activity, "Song A"));

        MusicSteps.tap(activity, "Blue Train");
        Speakers.until(() -> "1".equals(speaker.state.get("genericPlayState")));
        // Device mode 2 is the same number as the source the file was added under.
        assertEquals("2", speaker.state.get("deviceMode"));
        assertEquals("Blue Train", speaker.state.get("genericTrackTitle"));
    }
}
