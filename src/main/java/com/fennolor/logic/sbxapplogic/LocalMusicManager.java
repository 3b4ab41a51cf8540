package com.fennolor.logic.sbxapplogic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager;

/**
 * The music the phone itself plays (to a Bluetooth speaker): what the phone's music player
 * announces of its track and play state.
 */
public class LocalMusicManager {

    /** The phone's music player announces its track and its play state with these broadcasts. */
    private static final String ACTION_META_CHANGED = "com.android.music.metachanged";
    private static final String ACTION_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";

    public static String BLUETOOTH_TITLE = null;
    public static String BLUETOOTH_ARTIST = null;
    /** The track's length in milliseconds, as text. */
    public static String BLUETOOTH_FILE_DURATION = null;
    /** 3 while playing, 2 while paused (PlaybackState.STATE_PLAYING, STATE_PAUSED), 0 before the player tells. */
    public static int BLUETOOTH_PLAYSTATE = 0;

    private static LocalMusicManager instance = null;

    private Context context = null;

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("track")) {
                BLUETOOTH_TITLE = intent.getStringExtra("track");
                BLUETOOTH_ARTIST = intent.getStringExtra("artist");
                BLUETOOTH_FILE_DURATION = String.valueOf(intent.getLongExtra("duration", 0));
            }
            if (intent.hasExtra("playing")) {
                BLUETOOTH_PLAYSTATE = intent.getBooleanExtra("playing", false) ? 3 : 2;
            }
            // the Bluetooth screen redraws its track from these fields on this action
            context.sendBroadcast(new Intent(SbxRemoteManager.ACTION_PREFIX + "REFRESH_MUSIC_METADATA"));
        }
    };

    public static synchronized LocalMusicManager getInstance() {
        if (instance == null) {
            instance = new LocalMusicManager();
        }
        return instance;
    }

    /** Starts listening to the phone's music player. */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
            IntentFilter filter = new IntentFilter(ACTION_META_CHANGED);
            filter.addAction(ACTION_PLAYSTATE_CHANGED);
            this.context.registerReceiver(playerReceiver, filter);
        }
    }

    public void release() {
        if (context != null) {
            context.unregisterReceiver(playerReceiver);
            context = null;
        }
    }

    // playback group:
    /** The type, genre and cover of the phone's track; its player announces none of them. */
    public static String BLUETOOTH_MIMETYPE = null;
    public static String BLUETOOTH_GENRE = null;
    public static android.graphics.Bitmap BLUETOOTH_ALBUM_ART = null;
}
