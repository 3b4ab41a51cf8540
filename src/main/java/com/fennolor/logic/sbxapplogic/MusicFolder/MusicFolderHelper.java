package com.fennolor.logic.sbxapplogic.MusicFolder;

/**
 * The music a Wi-Fi speaker plays from its music folders.
 */
public class MusicFolderHelper {

    /** The play state of the Wi-Fi speaker's music: 1 while it plays. */
    public static int playState = 0;
}
