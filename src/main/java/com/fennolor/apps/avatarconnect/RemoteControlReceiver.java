/*
 * Logs media-button presses delivered by broadcast. Intents with any action other than
 * ACTION_MEDIA_BUTTON are ignored. For the rest, the KeyEvent in EXTRA_KEY_EVENT is read, its key
 * code is logged, and a label is also logged for any of eight recognised media keys. Nothing else
 * is done with the event.
 */
package com.fennolor.apps.avatarconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

    final String logTag = "AvatarConnect.RemoteControlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug(logTag," RemoteControlReceiver intent" +intent);

        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }else {
            // The event's down or up action is never checked, so each delivered event is logged
            // the same way.
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            Log.debug(logTag," RemoteControlReceiver event"+String.valueOf(event.getKeyCode()));

            // The checks are separate ifs on one key code, so at most one label is logged. Keys
            // outside these eight, such as pause, get only the key-code line above.
            if (KeyEvent.KEYCODE_MEDIA_PLAY==event.getKeyCode()) {               // Receive Media-Play key remsg
                Log.debug(logTag,"KEYCODE_MEDIA_PLAY PRESS");
            }
            if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE==event.getKeyCode())
            {
                Log.debug(logTag,"KEYCODE_MEDIA_PLAY_PAUSE PRESS");
            }
            if (KeyEvent.KEYCODE_MEDIA_NEXT==event.getKeyCode())
            {
                Log.debug(logTag,"KEYCODE_MEDIA_NEXT PRESS");
            }
            if (KeyEvent.KEYCODE_MEDIA_PREVIOUS==event.getKeyCode())
            {
                Log.debug(logTag,"KEYCODE_MEDIA_PREVIOUS PRESS");
            }
            if (KeyEvent.KEYCODE_MEDIA_RECORD==event.getKeyCode())
            {
                Log.debug(logTag,"KEYCODE_MEDIA_RECORD PRESS");
            }
            if (KeyEvent.KEYCODE_MEDIA_STOP==event.getKeyCode())
            {
                Log.debug(logTag,"KEYCODE_MEDIA_STOP PRESS");
            }
            if (KeyEvent.KEYCODE_MEDIA_REWIND==event.getKeyCode())
            {
                Log.debug(logTag,"KEYCODE_MEDIA_REWIND PRESS");
            }
            if (KeyEvent.KEYCODE_MEDIA_FAST_FORWARD==event.getKeyCode())
            {
                Log.debug(logTag,"KEYCODE_MEDIA_FAST_FORWARD PRESS");
            }

        }
    }
}
