package com.fennolor.logic.sbxapplogic.MusicHistory;

/**
 * A track of the music history, as the recent screen lists it.
 */
public class MusicRecentItem {

    public MusicRecentItem() {
    }
}
