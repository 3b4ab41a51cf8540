package com.fennolor.logic.sbxapplogic.MusicFolder;

/**
 * The music a Wi-Fi speaker plays from its music folders.
 */
public class MusicFolderHelper {

    // playback group:
    /** The address of the Wi-Fi speaker's cover of the track it plays, and the cover loaded from it. */
    public static String albumArtUrl = null;
    public static android.graphics.Bitmap albumArt = null;

    // music group:
    /** The entries of a listing a page holds; a longer folder is paged by the speaker. */
    public static final int ITEMS_PER_PAGE = 50;

    /** The directions of scrollPlaylist: the next page and the previous one. */
    public static final int SCROLL_DOWN = 1;
    public static final int SCROLL_UP = 2;

    /** The speaker's views request asks for: its home menu and what it plays. */
    public static final int UI_HOME = 1;
    public static final int UI_PLAY = 2;
    public static final int NOW_PLAYING = UI_PLAY;

    /** The music service sources of a Wi-Fi speaker: its own music, Spotify. */
    public static final int MY_MUSIC_SOURCE = 0;
    public static final int SPOTIFY_SOURCE = 1;

    /**
     * The name of the one entry shown at the top of a storage source, which opens its root
     * folder; on the breadcrumb the source's label followed by this name stands for that folder.
     */
    public static final String ROOT_NAME = "_root";

    /** The name of the breadcrumb row above a listing. */
    public static final String BREADCRUMB_NAME = "_breadcrumb";

    /** The music service source the app shows (MY_MUSIC_SOURCE, SPOTIFY_SOURCE). */
    public static int currentSource = MY_MUSIC_SOURCE;

    /** Set while the folder browser pages through a long listing. */
    public static boolean scrollInProgress = false;

    /** Set when the listing must be asked for again. */
    public static boolean needsRefresh = false;

    /** Set while a file of a long listing plays by its path, cleared by a folder that opens. */
    public static boolean playingFolder = false;

    /** Whether the entry the user tapped last was a file (true) or a folder. */
    public static boolean fileSelected = false;
    public static boolean trackSelected = false;

    /** Set while a folder the user tapped opens. */
    public static boolean enteringFolder = false;

    /** Set when the storage sources' availability must be shown afresh. */
    public static boolean currentSourceAvailabilityShouldReset = false;

    /** Whether going up one folder takes two steps of the speaker (it shows a playing view first). */
    public boolean backNavigation = false;

    private static com.fennolor.logic.sbxapplogic.SbxDeviceManager deviceManager = null;

    /** A helper for a screen of the speaker's music; the speaker's manager serves every command. */
    public MusicFolderHelper(android.support.v4.app.FragmentActivity activity, com.fennolor.logic.sbxapplogic.SbxDeviceManager deviceManager, com.fennolor.logic.sbxapplogic.SbxDevice device) {
        MusicFolderHelper.deviceManager = deviceManager;
    }

    private static com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager remote() {
        return (deviceManager != null ? deviceManager : com.fennolor.logic.sbxapplogic.SbxDeviceManager.getInstance()).getRemoteManager();
    }

    /** The entries of the listing the speaker sent last. */
    public static java.util.ArrayList<com.fennolor.logic.sbxapplogic.MusicPlaylistItem> getFolderItems() {
        com.fennolor.logic.sbxapplogic.SbxDevice device = (deviceManager != null ? deviceManager : com.fennolor.logic.sbxapplogic.SbxDeviceManager.getInstance()).getDevice();
        synchronized (device.playlistEntries) {
            return new java.util.ArrayList<com.fennolor.logic.sbxapplogic.MusicPlaylistItem>(device.playlistEntries);
        }
    }

    /** Asks the speaker for one of its views (UI_HOME, UI_PLAY) of the current music source. */
    public static void request(int view) {
        remote().send("ui", view, currentSource);
    }

    /** Asks the speaker what it plays from the music service source. */
    public static void requestNowPlaying(int source) {
        remote().send("ui", NOW_PLAYING, source);
    }

    /** Makes the music service source (MY_MUSIC_SOURCE, SPOTIFY_SOURCE) the one the speaker plays from. */
    public static void setCurrentSource(int source) {
        currentSource = source;
        remote().send("set", "musicSource", source);
    }

    /** Plays the speaker's favourite with this number. */
    public static void playFavourite(int number) {
        remote().send("favourite", "play", number);
    }

    /** Adds the entry of the listing to the speaker's favourites, or takes it off (unlikeItem). */
    public static void likeItem(int index) {
        remote().send("favourite", "add", index);
    }

    public static void unlikeItem(int index) {
        remote().send("favourite", "remove", index);
    }

    /** Adds the track the speaker plays to its favourites, or takes it off. */
    public static void toggleFavourite() {
        remote().send("favourite", "toggle");
    }

    /** Makes the speaker look through its SD card for music again. */
    public static void scanSdCard() {
        remote().send("scan");
    }

    /** The speaker's playlists: list them, list one's tracks, create one, add a track (by path) to one. */
    public static void listPlaylists() {
        remote().send("playlist", "list");
    }

    public static void getPlaylistContent(String playlist) {
        remote().send("playlist", "content", playlist);
    }

    public static void createPlaylist(String playlist) {
        remote().send("playlist", "create", playlist);
    }

    public static void addTrackToPlaylist(String playlist, String path) {
        remote().send("playlist", "add", playlist, path);
    }
}
