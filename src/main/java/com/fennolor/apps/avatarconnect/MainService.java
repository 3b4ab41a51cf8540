/*
 * Keeps a long-lived link between the app and the device manager's current device. It turns device
 * broadcasts and start commands into an ongoing foreground notification and a separate
 * firmware-update notification. onCreate fetches the shared device manager and its device, then
 * runs initService to register as a client and register receivers. It also passes app foreground
 * and background changes to the remote manager. Receivers and start commands never build
 * notifications directly: they queue MSG_FIRE_NOTIFICATION on the handler, which calls
 * fireNotification to rebuild from the device's current fields. Exit goes through a delayed
 * MSG_EXIT, and onDestroy broadcasts a restart request unless that exit path set mExit.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.fennolor.logic.sbxapplogic.BluetoothUtils;
import com.fennolor.logic.sbxapplogic.LocalMusicManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.vendor.sbx.WifiItem;

public class MainService extends Service {
    private static final String LOG_TAG = "AvatarConnect.MainService";

    /**
     * Message codes for handler. onDestroy removes pending messages by looping over what values 0
     * through 6, which covers all six of these codes.
     */
    private static final int MSG_INIT_SERVICE = 1;
    private static final int MSG_REFRESH_DEVICE = 2;
    private static final int MSG_FIRE_NOTIFICATION = 3;
    private static final int MSG_UPDATE_BATTERY = 4;
    private static final int MSG_REFRESH_READY_PROFILE = 5;
    private static final int MSG_EXIT = 6;

    /**
     * The status notification is posted through startForeground under NOTIFICATION_ID. The
     * firmware notice uses its own ID, so it can be shown or cancelled without touching the
     * foreground one. The firmware ID also serves as that notice's PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 836868868;
    private static final int NOTIFICATION_ID_FIRMWARE = 836868869;

    // Playing modes reported by the device; each one keeps its own playback fields
    private static final int KB_PLAYING_MODE_GENERIC = 1;
    private static final int KB_PLAYING_MODE_VENDOR = 2;

    /**
     * Static, so the last state a Foreground listener saw outlives a single service instance.
     * initForeground reads it again from Foreground.get() on each create.
     */
    private static boolean mIsBackground = false;

    private SbxDeviceManager mDeviceManager = null;
    private SbxDevice mDevice = null;
    /**
     * Guards registerReceivers and unregisterReceivers so each receiver is registered at most once
     * and is unregistered only while registered. Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean mDeviceReceiversRegistered = false;
    private LocalMusicManager mLocalMusicManager = null;

    public Context mContext = null;

    private boolean mInitialized = false;
    /**
     * Set by an exit start command and cleared by any later start command or bind. onDestroy reads
     * it to choose between staying down and broadcasting START_SERVICE.
     */
    private boolean mExit = false;
    private boolean mRefreshDevice = false;
    private boolean mRefreshDeviceBT = false;
    private boolean mNotificationFired = false;
    /**
     * Custom content view that replaces the standard layout while the device is in playing mode 1
     * or 2. fireNotification nulls it before each rebuild, so createMiniPlayer always builds a new
     * one.
     */
    private RemoteViews mMiniPlayerView = null;

    /**
     * Shown as the notification's time. It is set on the first connected rebuild and reset to 0 on
     * disconnect, so later rebuilds keep the time of connection and a reconnect gets a new one.
     */
    private long mNotificationTime = 0;

    /**
     * A Handler built with no arguments binds to the looper of the thread constructing the
     * service, which is the main thread. Every message, and every method it calls, therefore runs
     * there one at a time.
     */
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_SERVICE:
                    Log.debug(LOG_TAG, "[MSG_INIT_SERVICE]");
                    initService();
                    break;

                case MSG_REFRESH_DEVICE:
                    Log.debug(LOG_TAG, "[MSG_REFRESH_DEVICE]");
                    break;

                case MSG_FIRE_NOTIFICATION:
                    Log.debug(LOG_TAG, "[MSG_FIRE_NOTIFICATION]");
                    fireNotification();
                    break;

                case MSG_UPDATE_BATTERY:
                    Log.debug(LOG_TAG, "[MSG_UPDATE_BATTERY]");

                    break;

                case MSG_REFRESH_READY_PROFILE:
                    // Bring the main screen up when the device is known but not connected
                    if (mDeviceManager.isDeviceAvailable(mDevice.deviceId)) {
                        if (!mDeviceManager.isConnected()) {
                            // NEW_TASK is required to start an activity from a service context.
                            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top of
                            // the stack instead of stacking another.
                            Intent intent = new Intent(MainService.this, MainActivity.class);
                            intent.putExtra("no_splash", true);
                            intent.putExtra("first_start", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                    break;

                // Arrives 200 ms after an exit start command unless a later start command or bind
                // removed it first.
                case MSG_EXIT:
                    Log.debug(LOG_TAG, "[MSG_EXIT]");
                    MainService.this.stopSelf();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Handles the ten device-manager actions registered in registerReceivers. Refresh and
     * connection actions remove any queued MSG_FIRE_NOTIFICATION before sending a new one.
     * Broadcasts that arrive before the handler runs therefore lead to a single rebuild rather
     * than one each.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {
                Log.debug(LOG_TAG, "ACTION_ON_DEVICE_CONNECTED");
                if (handler != null) {
                    handler.removeMessages(MSG_FIRE_NOTIFICATION);
                    handler.sendEmptyMessage(MSG_FIRE_NOTIFICATION);
                }

                // Connection changes also rewrite the stored WifiItem. The saved record then
                // follows the link: device details while connected, a blank record otherwise.
                saveWifiItem(mContext);

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) {
                Log.debug(LOG_TAG, "ACTION_ON_DEVICE_DISCONNECTED");
                if (handler != null) {
                    handler.removeMessages(MSG_FIRE_NOTIFICATION);
                    handler.sendEmptyMessage(MSG_FIRE_NOTIFICATION);
                }

                saveWifiItem(mContext);

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnConnectionStateChanged")) {
                Log.debug(LOG_TAG, "ACTION_ON_CONNECTION_STATE_CHANGED");
                if (handler != null) {
                    handler.removeMessages(MSG_FIRE_NOTIFICATION);
                    handler.sendEmptyMessage(MSG_FIRE_NOTIFICATION);
                }

                saveWifiItem(mContext);

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceReady")) {
                // Only logs; no notification rebuild is queued for this action.
                Log.debug(LOG_TAG, "ACTION_ON_DEVICE_READY");

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
                Log.debug(LOG_TAG, "ACTION_REFRESH_DEVICE");

                // Effects and cards are reloaded before the rebuild is queued, because
                // fireNotification reads the selected card's title from SbxCardsManager.
                SbxEffectsManager.loadAllEffects(MainService.this);
                SbxCardsManager.loadAllCardsInfo(MainService.this);

                if (handler != null) {
                    handler.removeMessages(MSG_FIRE_NOTIFICATION);
                    handler.sendEmptyMessage(MSG_FIRE_NOTIFICATION);
                }

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")) {
                Log.debug(LOG_TAG, "ACTION_REFRESH_DEVICE_MODE");

                if (handler != null) {
                    handler.removeMessages(MSG_FIRE_NOTIFICATION);
                    handler.sendEmptyMessage(MSG_FIRE_NOTIFICATION);
                }

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO")) {
                Log.debug(LOG_TAG, "ACTION_REFRESH_BATTERY_INFO");

                if (handler != null) {
                    handler.removeMessages(MSG_FIRE_NOTIFICATION);
                    handler.sendEmptyMessage(MSG_FIRE_NOTIFICATION);
                }

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
                Log.debug(LOG_TAG, "ACTION_REFRESH_HW_BUTTON");

                if (handler != null) {
                    handler.removeMessages(MSG_FIRE_NOTIFICATION);
                    handler.sendEmptyMessage(MSG_FIRE_NOTIFICATION);
                }

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                Log.debug(LOG_TAG, "ACTION_REFRESH_VIEW");

                if (handler != null) {
                    handler.removeMessages(MSG_FIRE_NOTIFICATION);
                    handler.sendEmptyMessage(MSG_FIRE_NOTIFICATION);
                }

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL")) {
                // Only logs; volume changes queue no rebuild.
                Log.debug(LOG_TAG, "ACTION_REFRESH_VOLUME_LEVEL");
            }
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Log.debug(LOG_TAG, "[BroadcastListener] recv CONNECTIVITY_ACTION.");

                if (Utils.isNetworkAvailable(context)) {
                }

            } else if (android.bluetooth.BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
                    .equals(action)) {
                Log.debug(LOG_TAG, "[BroadcastListener] recv ACTION_CONNECTION_STATE_CHANGED.");
                int state = intent
                        .getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

                if (state == BluetoothProfile.STATE_CONNECTED) {
                }
            }
        }
    };

    /**
     * Saves a WifiItem describing the current link to preferences. With a device, a manager and a
     * live connection, it copies the device type, address and friendly name, with port 8081 and
     * type 3. Otherwise it writes a blank record with port 0 and type -1, so no earlier device
     * details remain. Any exception is printed, and the stored record is left as it was.
     */
    private synchronized void saveWifiItem(Context activityContext) {
        try {
            if (mDevice != null && mDeviceManager != null && mDeviceManager.isConnected()) {
                WifiItem wifiItem = new WifiItem();
                // Always true here, because the enclosing check already required isConnected.
                wifiItem.connected = mDeviceManager.isConnected();
                wifiItem.name = mDevice.deviceType;
                wifiItem.address = mDevice.address;
                wifiItem.port = 8081;
                wifiItem.friendlyName = mDevice.friendlyName;
                wifiItem.type = 3;
                PreferencesUtils.setWifiItem(activityContext, wifiItem);

                Log.debug(LOG_TAG, "mDevice not null ");
                Log.debug(LOG_TAG, "AvatarKaraoke setWifiItem address " + wifiItem.address);
                Log.debug(LOG_TAG, "AvatarKaraoke setWifiItem port " + wifiItem.port);
                Log.debug(LOG_TAG, "AvatarKaraoke setWifiItem name " + wifiItem.name);
                Log.debug(LOG_TAG, "AvatarKaraoke setWifiItem friendlyName " + wifiItem.friendlyName);
                Log.debug(LOG_TAG, "AvatarKaraoke setWifiItem type " + wifiItem.type);
                Log.debug(LOG_TAG, "AvatarKaraoke setWifiItem connected " + wifiItem.connected);
            } else {
                WifiItem wifiItem = new WifiItem();
                wifiItem.connected = false;
                wifiItem.name = "";
                wifiItem.address = "";
                wifiItem.port = 0;
                wifiItem.friendlyName = "";
                wifiItem.type = -1;
                PreferencesUtils.setWifiItem(activityContext, wifiItem);

                Log.debug(LOG_TAG, "mDevice is null ");
                Log.debug(LOG_TAG, "AvatarKaraoke setWifiItem address " + wifiItem.address);
                Log.debug(LOG_TAG, "AvatarKaraoke setWifiItem port " + wifiItem.port);
                Log.debug(LOG_TAG, "AvatarKaraoke setWifiItem name " + wifiItem.name);
                Log.debug(LOG_TAG, "AvatarKaraoke setWifiItem friendlyName " + wifiItem.friendlyName);
                Log.debug(LOG_TAG, "AvatarKaraoke setWifiItem type " + wifiItem.type);
                Log.debug(LOG_TAG, "AvatarKaraoke setWifiItem connected " + wifiItem.connected);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds both notifications from the device's current fields. When the device is available
     * and connected, it posts the ongoing foreground notification, using the mini player as
     * content in playing mode 1 or 2. It then shows or cancels the firmware notice according to
     * firmwareUpdateCount. Otherwise it drops the foreground notification and the firmware notice,
     * resets the time and fired flag, and clears queued battery messages.
     */
    private void fireNotification() {
        Log.debug(LOG_TAG, "fireNotification");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(MainService.this, MainActivity.class);
        intent.putExtra("no_splash", true);
        intent.putExtra("first_start", true);
        intent.putExtra("from_notification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // PendingIntent matching ignores extras. The firmware intent below therefore uses a
        // different request code so it stays a separate PendingIntent instead of matching this
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity(MainService.this, 0, intent, 0);

        if (mDeviceManager.isDeviceAvailable(mDevice.deviceId) && mDeviceManager.isConnected()) {
            // Only the first connected rebuild sets the time. For example, connecting at t=1000 ms
            // and rebuilding at t=5000 ms still shows 1000.
            if (mNotificationTime <= 0) {
                mNotificationTime = System.currentTimeMillis();
            }

            int mode = mDevice.deviceMode;
            int firmwareUpdate = mDevice.firmwareUpdateCount;
            String ticker = mDevice.friendlyName;
            String product = mDevice.friendlyName;
            int selected = SbxCardsManager.SbxProfileMainCards.findSelectedPosition(
                    MainService.this, 0);
            String effect = SbxCardsManager.SbxProfileMainCards.titles.get(selected);
            String caption = getResources().getString(R.string.app_name);

            int smallIconId = R.drawable.notification_icon;
            try {
                // Lollipop and later use a different small icon. If the check throws,
                // notification_icon stays in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    smallIconId = R.drawable.svg_ic_xfi_selected;
                } else {
                    smallIconId = R.drawable.notification_icon;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(MainService.this);
            builder
                    .setContentIntent(pendingIntent)
                    .setTicker(ticker)
                    .setContentTitle(product)
                    .setContentText(caption)
                    .setLargeIcon(
                            BitmapFactory
                                    .decodeResource(getResources(), R.mipmap.icon))
                    .setSmallIcon(smallIconId)
                    .setWhen(mNotificationTime)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false);

            // setOnlyAlertOnce stops rebuilds under the same ID from alerting again. setOngoing
            // keeps the entry from being swiped away.
            Notification notification = builder.build();

            int kbPlayingMode = mDevice.kbPlayingMode;
            if (kbPlayingMode == KB_PLAYING_MODE_GENERIC
                    || kbPlayingMode == KB_PLAYING_MODE_VENDOR) {
                // RemoteViews records every action applied to it. Starting from a new view stops
                // actions from earlier builds from piling up on the posted one.
                mMiniPlayerView = null;
                createMiniPlayer();
                updateMiniPlayer();
                notification.contentView = mMiniPlayerView;
            }

            // Calling startForeground with the same ID replaces the earlier notification, so each
            // rebuild updates a single entry.
            startForeground(NOTIFICATION_ID, notification);

            // A positive count is shown as the notice's number. A count of zero or below cancels
            // the notice.
            if (firmwareUpdate > 0) {
                String updateAvailable = getResources().getString(R.string.update_available_notification);
                intent = new Intent(MainService.this, MainActivity.class);
                intent.putExtra("no_splash", true);
                intent.putExtra("first_start", true);
                intent.putExtra("has_firmware_update", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(MainService.this,
                        NOTIFICATION_ID_FIRMWARE, intent, 0);

                caption = updateAvailable + " " + getString(R.string.speaker_firmware_update_new);

                builder = new NotificationCompat.Builder(MainService.this);
                builder
                        .setContentIntent(pendingIntent)
                        .setTicker(updateAvailable)
                        .setContentTitle(product)
                        .setContentText(caption)
                        .setLargeIcon(
                                BitmapFactory
                                        .decodeResource(getResources(), R.mipmap.icon))
                        .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                        .setNumber(firmwareUpdate)
                        .setWhen(mNotificationTime)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(false);
                nm.notify(NOTIFICATION_ID_FIRMWARE, builder.build());

            } else {
                nm.cancel(NOTIFICATION_ID_FIRMWARE);
            }

            if (!mNotificationFired) {
                mNotificationFired = true;
            }

        } else {
            // stopForeground(true) also removes the foreground notification, so both notices are
            // gone while the device is unavailable or disconnected.
            stopForeground(true);
            nm.cancel(NOTIFICATION_ID_FIRMWARE);
            mNotificationTime = 0;
            mNotificationFired = false;

            if (handler != null) {
                handler.removeMessages(MSG_UPDATE_BATTERY);
            }
        }
    }

    /**
     * Passes the app's background state to the remote manager. Does nothing until mDeviceManager
     * has been set.
     */
    private void applyBackgroundState(boolean background) {
        if (mDeviceManager != null) {
            mDeviceManager.getRemoteManager().setInBackground(background);
        }
    }

    /**
     * Runs from onCreate, and again 3 s after a refresh_device start command. Each run re-fetches
     * the shared manager and its device, registers this service as a client under its class name,
     * re-inits the helpers and registers receivers. The registration flag keeps receivers from
     * being added twice. Removing queued MSG_INIT_SERVICE drops a rerun scheduled before this one.
     */
    private void initService() {
        Log.error(LOG_TAG, "[initService]");

        mInitialized = true;

        if (handler != null) {
            handler.removeMessages(MSG_INIT_SERVICE);
        }

        mDeviceManager = AppServices.getInstance().getDeviceManager();
        mDevice = mDeviceManager.getDevice();
        mDeviceManager.registerClient(getClass().getName(), true);

        BluetoothUtils.init(this);
        SbxEffectsManager.init(this);
        SbxCardsManager.init(this);

        registerReceivers();
    }

    /**
     * Receivers are removed before the client registration, so no device broadcast reaches this
     * service after it leaves the manager's client list. Requires mDeviceManager, which onCreate
     * always sets.
     */
    private void teardownService() {
        unregisterReceivers();
        mDeviceManager.unregisterClient(getClass().getName());
        mInitialized = false;
    }

    /**
     * Adds a listener to the app-wide Foreground tracker that passes each transition to the remote
     * manager. The current state is then read once, so the manager starts with a value instead of
     * waiting for the first transition. Needs mContext, which onCreate sets first.
     */
    private void initForeground() {
        Foreground.init((Application) mContext.getApplicationContext()).addListener(
                new Foreground.Listener() {
                    @Override
                    public void onBecameForeground() {
                        Log.debug(LOG_TAG, "[initForeground] onBecameForeground");
                        mIsBackground = false;
                        applyBackgroundState(mIsBackground);
                    }

                    @Override
                    public void onBecameBackground() {
                        Log.debug(LOG_TAG, "[initForeground] onBecameBackground");
                        mIsBackground = true;
                        applyBackgroundState(mIsBackground);
                    }
                });

        mIsBackground = Foreground.get().isBackground();
        applyBackgroundState(mIsBackground);

        Log.debug(LOG_TAG, "mIsBackground " + mIsBackground);
    }

    /**
     * The view is built when missing; fireNotification clears it first, so each notification starts
     * from a fresh view. Its play/pause button sends PLAY_PAUSE back to this service, where
     * onStartCommand passes it to playMiniPlayer.
     */
    private void createMiniPlayer() {
        Log.error(LOG_TAG, "[createMiniPlayer]");

        try {
            if (mMiniPlayerView == null) {
                mMiniPlayerView = new RemoteViews(getPackageName(), R.layout.miniplayer_notification);

                Intent playpausePlayback = new Intent(this, MainService.class);
                playpausePlayback.setAction("com.fennolor.apps.avatarconnect.action.PLAY_PAUSE");
                PendingIntent playbackPendingIntent = PendingIntent.getService(this, 0, playpausePlayback, 0);
                mMiniPlayerView.setOnClickPendingIntent(R.id.miniplayer_playpause, playbackPendingIntent);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the view from the current playing mode's fields. A play state of 1 shows the pause
     * button and any other value shows play. Album art goes through SbxCardsManager, the first
     * line shows the friendly name and the second the track title. Nothing changes when the view
     * is null or the mode is neither 1 nor 2.
     */
    private void updateMiniPlayer() {
        Log.error(LOG_TAG, "[updateMiniPlayer]");

        try {
            if (mMiniPlayerView != null) {
                int kbPlayingMode = mDevice.kbPlayingMode;

                if (kbPlayingMode == KB_PLAYING_MODE_GENERIC) {
                    if (mDevice.genericPlayState == 1) {
                        mMiniPlayerView.setImageViewResource(R.id.miniplayer_playpause, R.drawable.svg_mini_btn_pause);
                    } else {
                        mMiniPlayerView.setImageViewResource(R.id.miniplayer_playpause, R.drawable.svg_mini_btn_play);
                    }

                    mMiniPlayerView.setImageViewResource(R.id.miniplayer_albumart, SbxCardsManager.getBackgroundResource(getAlbumArtResId()));
                    mMiniPlayerView.setTextViewText(R.id.miniplayer_info1, mDevice.friendlyName);
                    mMiniPlayerView.setTextViewText(R.id.miniplayer_info2, getTrackTitle());

                } else if (kbPlayingMode == KB_PLAYING_MODE_VENDOR) {
                    if (mDevice.vendorPlayState == 1) {
                        mMiniPlayerView.setImageViewResource(R.id.miniplayer_playpause, R.drawable.svg_mini_btn_pause);
                    } else {
                        mMiniPlayerView.setImageViewResource(R.id.miniplayer_playpause, R.drawable.svg_mini_btn_play);
                    }

                    mMiniPlayerView.setImageViewResource(R.id.miniplayer_albumart, SbxCardsManager.getBackgroundResource(getAlbumArtResId()));
                    mMiniPlayerView.setTextViewText(R.id.miniplayer_info1, mDevice.friendlyName);
                    mMiniPlayerView.setTextViewText(R.id.miniplayer_info2, getTrackTitle());
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs for the PLAY_PAUSE action and uses the current mode's state field. A play state of 1
     * sends pause; any other value sends play. Other modes send nothing. Exceptions are printed.
     * The notification is not rebuilt here; it changes only when a later MSG_FIRE_NOTIFICATION
     * runs.
     */
    private void playMiniPlayer() {
        Log.error(LOG_TAG, "[playMiniPlayer]");

        try {
            int kbPlayingMode = mDevice.kbPlayingMode;

            if (kbPlayingMode == KB_PLAYING_MODE_GENERIC) {
                if (mDevice.genericPlayState == 1) {
                    mDeviceManager.getRemoteManager().pause();
                } else {
                    mDeviceManager.getRemoteManager().play();
                }
            } else if (kbPlayingMode == KB_PLAYING_MODE_VENDOR) {
                if (mDevice.vendorPlayState == 1) {
                    mDeviceManager.getRemoteManager().pause();
                } else {
                    mDeviceManager.getRemoteManager().play();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prefers the mode's track title and falls back to its track name when the title is null or
     * empty. For example, in mode 1 with genericTrackTitle "" the result is genericTrackName, even
     * if that name is empty too. The unknown_track string is returned only outside modes 1 and 2.
     */
    private String getTrackTitle() {
        String title = getResources().getString(R.string.unknown_track);

        if (mDevice.kbPlayingMode == KB_PLAYING_MODE_GENERIC) {
            title = mDevice.genericTrackTitle;
            if (title == null || title.isEmpty()) {
                title = mDevice.genericTrackName;
            }
        } else if (mDevice.kbPlayingMode == KB_PLAYING_MODE_VENDOR) {
            title = mDevice.vendorTrackTitle;
            if (title == null || title.isEmpty()) {
                title = mDevice.vendorTrackName;
            }
        }

        return title;
    }

    /**
     * Returns the current mode's album-art value, or 0 when there is no device or the mode is
     * neither 1 nor 2. Callers pass the value through SbxCardsManager.getBackgroundResource before
     * showing it.
     */
    private int getAlbumArtResId() {
        int art = 0;

        try {
            if (mDevice != null) {
                if (mDevice.kbPlayingMode == KB_PLAYING_MODE_GENERIC) {
                    art = mDevice.genericAlbumArt;

                } else if (mDevice.kbPlayingMode == KB_PLAYING_MODE_VENDOR) {
                    art = mDevice.vendorAlbumArt;

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return art;
    }

    /**
     * The first filter holds the ten device actions that deviceReceiver handles; the second,
     * CONNECTIVITY_ACTION, goes to connectivityReceiver. Both are registered together under one
     * flag, so unregisterReceivers removes both.
     */
    private void registerReceivers() {
        if (!mDeviceReceiversRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnConnectionStateChanged");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceReady");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL");
            registerReceiver(deviceReceiver, filter);

            filter = new IntentFilter();
            filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        }

        mDeviceReceiversRegistered = true;
    }

    private void unregisterReceivers() {
        if (mDeviceReceiversRegistered) {
            unregisterReceiver(deviceReceiver);
            unregisterReceiver(connectivityReceiver);
        }

        mDeviceReceiversRegistered = false;
    }

    /**
     * Cancels a pending exit, as a start command does. Returning null offers no binding interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.error(LOG_TAG, "[onBind]");
        if (handler != null) {
            handler.removeMessages(MSG_EXIT);
        }
        mExit = false;
        return null;
    }

    @Override
    public void onCreate() {
        Log.error(LOG_TAG, "[onCreate]");

        // mContext must be set before initService and initForeground. initForeground takes the
        // application context from it, and receiver callbacks pass it to saveWifiItem.
        mContext = this;
        mInitialized = false;
        mExit = false;
        mRefreshDevice = false;
        mRefreshDeviceBT = false;
        mNotificationFired = false;
        mDeviceReceiversRegistered = false;

        super.onCreate();

        // initService below repeats these fetches and helper inits, and adds client and receiver
        // registration.
        mDeviceManager = AppServices.getInstance().getDeviceManager();
        mDevice = mDeviceManager.getDevice();

        BluetoothUtils.init(this);
        SbxEffectsManager.init(this);
        SbxCardsManager.init(this);

        // The local music manager is created only here and released in onDestroy.
        mLocalMusicManager = LocalMusicManager.getInstance();
        mLocalMusicManager.init(mContext);

        initService();
        initForeground();
    }

    @Override
    public void onDestroy() {
        Log.error(LOG_TAG, "[onDestroy]");

        if (handler != null) {
            // Removing what values 0 to 6 clears every message code from 1 to 6, so no queued
            // rebuild, init or exit runs on a destroyed service.
            for (int i = 0; i < 7; i++) {
                handler.removeMessages(i);
            }
        }

        // Receivers and the client registration are removed before the music manager is released
        // and before super.onDestroy.
        teardownService();

        if (mLocalMusicManager != null) {
            mLocalMusicManager.release();
            mLocalMusicManager = null;
        }

        super.onDestroy();

        mContext = null;

        Log.error(LOG_TAG, "[onDestroy]");

        // mExit is true only if an exit start command arrived and no later start command or bind
        // cleared it.
        if (mExit) {
            Log.debug(LOG_TAG, "[onDestroy] SbxConsole exit.");

        } else {
            // Ask for the service to be started again unless an exit was requested
            sendBroadcast(new Intent("com.fennolor.apps.avatarconnect.action.START_SERVICE"));
        }
    }

    @Override
    public void onRebind(Intent intent) {
        Log.error(LOG_TAG, "[onRebind]");
    }

    /**
     * The system may restart a START_STICKY service with a null intent, so each branch checks the
     * intent for null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.error(LOG_TAG, "[onStartCommand]");

        if (handler != null) {
            handler.removeMessages(MSG_EXIT);
        }
        mExit = false;

        // On exit, stopSelf runs 200 ms later through MSG_EXIT, and mExit stops onDestroy from
        // broadcasting a restart. Any later onStartCommand or onBind inside those 200 ms cancels
        // the pending exit and clears mExit.
        if (intent != null && intent.getBooleanExtra("exit", false)) {
            mExit = true;
            if (handler != null) {
                handler.removeMessages(MSG_EXIT);
                handler.sendEmptyMessageDelayed(MSG_EXIT, 200);
            }

        } else {
            if (intent != null && intent.getBooleanExtra("refresh", false)) {
                if (handler != null) {
                    handler.removeMessages(MSG_FIRE_NOTIFICATION);
                    handler.sendEmptyMessage(MSG_FIRE_NOTIFICATION);
                }

            } else if (intent != null && intent.getBooleanExtra("refresh_device", false)) {
                // Sets static refresh flags on SbxDeviceManager, then reschedules initService for
                // 3000 ms later. For example, two requests 1 s apart cancel the first pending
                // message, so initService runs once, 3 s after the second request.
                boolean isBT = intent.getBooleanExtra("bluetooth", false);
                boolean isWifi = intent.getBooleanExtra("wifi", false);

                if (isBT) {
                    SbxDeviceManager.refreshBluetoothDevice = true;
                }

                if (isWifi) {
                    SbxDeviceManager.refreshWifiDevice = true;
                }

                if (handler != null) {
                    handler.removeMessages(MSG_INIT_SERVICE);
                    handler.sendEmptyMessageDelayed(MSG_INIT_SERVICE, 3000);
                }
            } else if (intent != null && intent.getBooleanExtra("fire_notification", false)) {
                if (handler != null) {
                    handler.removeMessages(MSG_FIRE_NOTIFICATION);
                    handler.sendEmptyMessage(MSG_FIRE_NOTIFICATION);
                }
            }

            // Checked apart from the extras, so it runs even when one of the extra branches also
            // matched. The action comes from the mini player's play/pause PendingIntent.
            if (intent != null && "com.fennolor.apps.avatarconnect.action.PLAY_PAUSE".equalsIgnoreCase(intent.getAction())) {
                playMiniPlayer();
            }

            super.onStartCommand(intent, flags, startId);
        }

        return Service.START_STICKY;
    }

    /**
     * Returning false means the system will not call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.error(LOG_TAG, "[onUnbind]");
        return false;
    }

}
