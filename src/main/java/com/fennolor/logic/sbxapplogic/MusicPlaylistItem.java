package com.fennolor.logic.sbxapplogic;

/**
 * One row of a list the speaker sends: an entry of a music folder (a folder or a file), or a
 * track of a track list (all tracks of a source, the now-playing list, search results).
 */
public class MusicPlaylistItem {

    /** The entry's number in the speaker's listing. */
    public int id = 0;

    /** The folder entry's name, or the track's file name for a track list. */
    public String name = null;

    public boolean isFolder = false;

    /** Where the entry sits in the listing it came from. */
    public Object position = null;

    /** 1 while the entry is one of the speaker's favourites. */
    public int favourite = 0;

    /** The track's number among the tracks of its source, which plays it. */
    public int index = 0;

    public String fileName = null;

    public CharSequence title = null;

    public CharSequence album = null;

    public CharSequence artist = null;

    public String genre = null;

    /** The track's source, a DeviceSourceDefinition.MODES value as text. */
    public String source = null;

    public MusicPlaylistItem() {
    }
}
