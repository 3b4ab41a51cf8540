/*
 * Shows a device's music storage as a browsable list: a horizontal strip of SD and USB sources on
 * top and, below it, the folder and file entries the remote device reports for the selected
 * source. Taps on a source or an entry become remote-manager commands such as setDeviceMode,
 * selectItem, scrollPlaylist and playFile. The device answers through broadcasts handled by
 * refreshReceiver, which copies the device's cached items into musicItems and refreshes both
 * adapters. Delayed UI steps go through uiHandler by message code, and most senders first remove a
 * pending message of the same code so only the latest request runs. The breadcrumb list
 * device.folderPath is static state: addFolderEntry and removeLastFolderEntry keep it in step with
 * each selectItem, and buildFolderUrl turns it into a path under /media/usb.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.StateFulRecyclerView;
import com.fennolor.apps.avatarconnect.widget.tvrecyclerview.TvGridLayoutManager;
import com.fennolor.lib.protocolmgr.definitions.DeviceMode;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper;
import com.fennolor.logic.sbxapplogic.MusicPlaylistItem;
import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MusicFolderFragmentV2 extends Fragment {
    private static final String TAG = "AvatarConnect.MusicFolderFragmentV2";
    /**
     * Filled from string resources in bindViews. buildFolderUrl and the breadcrumb rows compare
     * folder entries against each label plus MusicFolderHelper.ROOT_NAME, so those comparisons
     * rely on bindViews having run first.
     */
    private static String sdCard1Label;
    private static String sdCard2Label;
    private static String sdCard3Label;
    private static String sdCard4Label;
    private static String usb1Label;
    private static String usb2Label;
    /**
     * Replaced with a new helper on each onResume. The breadcrumb click reads its backNavigation
     * flag to choose between a single or a doubled back step.
     */
    private static MusicFolderHelper musicFolderHelper;
    /**
     * Static so the static folder-path methods (addFolderEntry, removeLastFolderEntry,
     * buildFolderUrl) can reach the device. Both fields are reassigned from AppServices in
     * onActivityCreated and again in every onResume.
     */
    private static SbxDeviceManager deviceManager = null;
    private static SbxDevice device = null;
    public static int pendingScrollTarget = 0;
    public ProgressBar progressBar;
    private TvGridLayoutManager gridLayoutManager;
    private LinearLayoutManager sourceLayoutManager;
    private ImageButton sdCard1Button;
    private ImageButton sdCard2Button;
    private ImageButton sdCard3Button;
    private ImageButton sdCard4Button;
    private ImageButton usb1Button;
    private ImageButton usb2Button;
    private RecyclerView sourceRecyclerView;
    private SourceAdapter sourceAdapter;
    /**
     * Guards against registering refreshReceiver twice and against unregistering it when it was
     * never registered.
     */
    private boolean receiverRegistered = false;
    private SbxConnectionManager connectionManager = null;
    /**
     * Set true once startLibreDiscovery succeeds in onResume, and back to false when onPause stops
     * discovery.
     */
    private boolean connectionRequested = false;
    /**
     * sourceLabels and sourceTags are filled in parallel by refreshSourceList, so position i in
     * one list always describes the same source as position i in the other. The source adapter and
     * setDeviceMode index both lists by the same row position.
     */
    private ArrayList sourceLabels;
    private ArrayList sourceTags;
    private TextView emptyView = null;
    /**
     * True while the progress message is showing. musicList.onClick ignores taps while this is
     * set, so a second selection can't be sent before the device answers the first.
     */
    private boolean listBusy = false;
    /**
     * Set by showProgress and cleared by hideProgress. The timeout task only hides the progress
     * when this is still true after 25 seconds.
     */
    private boolean progressShowing = false;
    private LinearLayout sourceContainer = null;
    /**
     * Timer state for the progress timeout. timerRunning keeps startTimeoutTimer from starting a
     * second timer, and timeoutStartMillis marks when the current 25-second window began.
     */
    private myTimerTask timeoutTask;
    private Timer timeoutTimer;
    private long timeoutStartMillis = 0;
    private boolean timerRunning = false;
    /**
     * The rows shown by RecyclerViewAdapter. The receiver replaces this list with a fresh copy of
     * device.musicItemsCache, appends playlist entries to it, or clears it for non-storage modes.
     */
    private ArrayList<MusicPlaylistItem> musicItems = new ArrayList<>();
    private StateFulRecyclerView musicFolderRecyclerView = null;
    private RecyclerViewAdapter musicAdapter = null;
    /**
     * True when refreshSourceList found at most one enabled source.
     */
    private boolean singleSource = false;
    /**
     * Row in the source strip that matches the device's current mode, or -1 when none does.
     * scrollToSelectedSource hides the music list when it stays -1.
     */
    private int selectedSourceIndex = -1;
    private int currentDeviceMode = -1;
    private int currentModeIndex = -1;
    /**
     * Set when a folder is tapped. The next REFRESH_SONGLIST broadcast then jumps the list back to
     * the top and clears the flag.
     */
    private boolean scrollToTopPending = false;
    /**
     * Counts the one-second re-checks message 14 makes while a USB source is not yet ready. It is
     * reset to 0 before each new wait.
     */
    private int retryCount = 0;
    /**
     * Reads the grid's visible range on each scroll and logs only when the end of musicItems or
     * the first row is fully visible. It changes no state of its own.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            try {
                int childCount = gridLayoutManager.getChildCount();
                int itemCount = gridLayoutManager.getItemCount();
                int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
                int lastPosition = gridLayoutManager.findLastCompletelyVisibleItemPosition();
                int firstPostion = gridLayoutManager.findFirstCompletelyVisibleItemPosition();

                if (lastPosition == musicItems.size() - 1) {
                    Log.debug(TAG, "[mOnScrollListener] Last Item " + lastPosition);
                    if (musicItems.size() >= 50) {

                    }
                }
                if (firstPostion == 0) {
                    Log.debug(TAG, "[mOnScrollListener] First Item " + firstPostion);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Listener for the six fixed source buttons. Buttons 1 to 4 request SD playback with index 0
     * to 3, and buttons 5 and 6 request USB playback with index 0 and 1. Unlike setDeviceMode, it
     * stores no last-mode preference, and it does nothing while deviceManager is null.
     */
    public View.OnClickListener sourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageButton1:
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 0);
                    }
                    break;
                case R.id.imageButton2:
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 1);
                    }
                    break;

                case R.id.imageButton3:
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 2);
                    }
                    break;

                case R.id.imageButton4:
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 3);
                    }
                    break;

                case R.id.imageButton5:
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 0);
                    }
                    break;

                case R.id.imageButton6:
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 1);
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Reacts to the device-state broadcasts registered in registerRefreshReceiver. Actions in the
     * filter that have no branch here, such as REFRESH_DEVICE and OnDeviceDisconnected, fall
     * through with no effect. Any exception, including one from a missing action string, is caught
     * and logged.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context mContext, Intent intent) {
            try {
                String action = intent.getAction();
                // The hardware-button refresh only logs.
                if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
                    Log.debug(TAG, "ACTION_REFRESH_HW_BUTTON");
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SONGLIST")) {
                    Log.debug(TAG, "ACTION_REFRESH_SONGLIST");
                    if (device != null) {
                        // Modes 1 and 2 are the storage modes; getCurrentFolderLabel maps them to
                        // the SD and USB labels. Any other mode empties the list instead of
                        // loading one.
                        if (device.deviceMode == 1 || device.deviceMode == 2) {
                            // A new list is built from the device cache rather than reusing it, so
                            // later appends here never change device.musicItemsCache.
                            musicItems = new ArrayList<>(device.musicItemsCache);
                            Log.debug(TAG, "mMusicfolderList size " + musicItems.size());

                            // Each playlist entry is copied field by field (id, isFolder, name,
                            // position) into a new MusicPlaylistItem and appended after the cached
                            // items.
                            if (!device.playlistEntries.isEmpty() && device.playlistEntries.size() != 0) {
                                for (int i = 0; i < device.playlistEntries.size(); i++) {
                                    MusicPlaylistItem item = new MusicPlaylistItem();
                                    item.id = device.playlistEntries.get(i).id;
                                    item.isFolder = device.playlistEntries.get(i).isFolder;
                                    item.name = device.playlistEntries.get(i).name;
                                    item.position = device.playlistEntries.get(i).position;
                                    musicItems.add(item);
                                }
                            }

                            refreshViews();
                            hideProgress(0);
                            hideEmptyMessage(0);
                            // Jumps to the top only after a folder tap set scrollToTopPending. The
                            // flag is cleared in either case, so the jump happens once per folder
                            // opened.
                            if (scrollToTopPending) {
                                scrollToTopDelayed(0);
                            }
                            scrollToTopPending = false;

                        } else {
                            // In a non-storage mode, the source strip is re-synced and the music
                            // list emptied, so no stale folder stays on screen.
                            scrollToSelectedSource();
                            musicItems.clear();
                            refreshViews();
                        }
                    }
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")) {
                    Log.debug(TAG, "ACTION_REFRESH_DEVICE_MODE");
                    if (device != null) {
                        // The mode just changed, so readiness is reset. Message 14 for USB index 0
                        // then waits until the device reports the new mode ready.
                        device.isModeReady = false;
                        if (device.deviceMode == 1 || device.deviceMode == 2) {

                            if (connectionManager != null) {
                                // The root-folder load is delayed 1500 ms when connected and 3000
                                // ms otherwise. scheduleRootLoad drops any earlier pending load,
                                // so rapid mode changes end with a single request.
                                if (deviceManager.isConnected())
                                    scheduleRootLoad(1500);
                                else
                                    scheduleRootLoad(3000);

                                showProgress(0);
                            }
                            scrollToSelectedSource();

                            refreshViews();
                        } else {
                            // Leaving the storage modes is reported to MainActivity before the
                            // source strip is re-synced and the list emptied.
                            MainActivity.onNonStorageModeSelected(getActivity());
                            scrollToSelectedSource();
                            musicItems.clear();
                            refreshViews();
                        }
                    }
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE_AVAILABILITY")) {
                    Log.debug(TAG, "ACTION_REFRESH_DEVICE_MODE_AVAILABILITY");
                    if (device != null) {
                        if (device.deviceMode == 1 || device.deviceMode == 2) {

                            if (connectionManager != null) {
                                if (deviceManager.isConnected())
                                    scheduleRootLoad(1500);
                                else
                                    scheduleRootLoad(3000);
                                // Available sources may have changed, so the source list and its
                                // adapter are rebuilt before the strip is scrolled to the active
                                // one.
                                refreshSourceList();
                            }

                            scrollToSelectedSource();
                            refreshViews();
                            showProgress(0);
                        } else {
                            scrollToSelectedSource();
                            musicItems.clear();
                            refreshViews();
                        }
                    }
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR")) {
                    Log.debug(TAG, "ACTION_REFRESH_ERROR");
                    if (intent != null) {

                        // An extra value other than -1 means the device reported an empty folder.
                        // The list is reloaded from the cache, the progress is hidden and the
                        // empty message is shown.
                        int isEmpty = intent.getIntExtra("FOLDER_IS_EMPTY", -1);
                        if (isEmpty != -1) {
                            musicItems = new ArrayList<>(device.musicItemsCache);
                            refreshViews();
                            hideProgress(0);
                            showEmptyMessage(0);
                        }
                    }
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                    Log.debug(TAG, "ACTION_REFRESH_VIEW");
                    refreshViews();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public MusicFolderFragmentV2() {
        // Required empty public constructor
    }

    /**
     * Maps the source tag at this strip position to a device mode and index, sends it, and stores
     * the matching last-mode name and index in preferences. For example, tag card_usb_2 sends USB
     * playback with index 1 and stores USBPlaybackFragment with index 1. Tags are matched with
     * contains, and an empty or null tag list sends nothing. A position outside the list throws,
     * which is caught and logged.
     */
    private void setDeviceMode(int position) {
        Log.debug(TAG, "[setDeviceMode]");
        try {

            if (sourceTags != null && !sourceTags.isEmpty()) {
                if (sourceTags.get(position).toString().contains("card_sdcard_1")) {
                    deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 0);
                    if (device != null) {
                        PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.SDPlaybackFragment");
                        PreferencesUtils.setLastModeIndex(getActivity(), 0);
                    }
                } else if (sourceTags.get(position).toString().contains("card_sdcard_2")) {
                    deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 1);
                    if (device != null) {
                        PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.SDPlaybackFragment");
                        PreferencesUtils.setLastModeIndex(getActivity(), 1);
                    }
                } else if (sourceTags.get(position).toString().contains("card_sdcard_3")) {
                    deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 2);
                    if (device != null) {
                        PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.SDPlaybackFragment");
                        PreferencesUtils.setLastModeIndex(getActivity(), 2);
                    }
                } else if (sourceTags.get(position).toString().contains("card_sdcard_4")) {
                    deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 3);
                    if (device != null) {
                        PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.SDPlaybackFragment");
                        PreferencesUtils.setLastModeIndex(getActivity(), 3);
                    }
                } else if (sourceTags.get(position).toString().contains("card_usb_1")) {
                    deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 0);
                    if (device != null) {
                        PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.USBPlaybackFragment");
                        PreferencesUtils.setLastModeIndex(getActivity(), 0);
                    }

                } else if (sourceTags.get(position).toString().contains("card_usb_2")) {
                    deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 1);
                    if (device != null) {
                        PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.USBPlaybackFragment");
                        PreferencesUtils.setLastModeIndex(getActivity(), 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a timer that runs myTimerTask every period ms, but only if none is running. For
     * example, showProgress at 0 s and again at 10 s keeps the first start time, so the timeout
     * still falls at 25 s. stopTimeoutTimer clears timerRunning so the next call starts a fresh
     * window.
     */
    private synchronized void startTimeoutTimer(int delay, int period) {
        try {

            if (!timerRunning) {
                timeoutStartMillis = System.currentTimeMillis();
                timeoutTimer = new Timer();
                timeoutTask = new myTimerTask();
                timeoutTimer.scheduleAtFixedRate(timeoutTask, delay, period);
                timerRunning = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a flat item id into a device page ("section") plus an index within that page, then
     * queues the scroll and select steps. For example, if ITEMS_PER_PAGE were 50, tIndex 120 gives
     * tIndexReal 121, section 120 / 50 = 2 and realTargetIndex 120 % 50 = 20. Nothing is
     * queued when uiHandler is null.
     */
    private synchronized void scrollToMusicIndex(final int size, final int cs, final int tIndex, final int currentSectionIndex) {
        try {

            if (uiHandler != null) {
                int targetSectionIndex = 0;
                int realTargetIndex = 0;

                // tIndexReal is the one-based position. Ids in the first page (tIndexReal up to
                // ITEMS_PER_PAGE) stay on page 0 with the same index.
                int tIndexReal = tIndex + 1;
                if (tIndexReal <= MusicFolderHelper.ITEMS_PER_PAGE) {
                    targetSectionIndex = 0;
                } else {
                    targetSectionIndex = tIndex / MusicFolderHelper.ITEMS_PER_PAGE;
                }
                if (tIndexReal <= MusicFolderHelper.ITEMS_PER_PAGE) {
                    realTargetIndex = tIndexReal - 1;
                } else {
                    realTargetIndex = tIndex % MusicFolderHelper.ITEMS_PER_PAGE;
                }

                // A negative difference means the target page lies below the current one. For
                // example, current page 0 and target page 2 give -2: scroll-down messages go out
                // at 500 and 1000 ms, and the select follows at 2 * 500 + 1500 = 2500 ms.
                int numberOfScroll = currentSectionIndex - targetSectionIndex;
                if (numberOfScroll < 0) {
                    //need to scroll down
                    numberOfScroll = Math.abs(numberOfScroll);
                    for (int i = 0; i < numberOfScroll; ++i) {
                        // Scroll steps are spaced 500 ms apart so each page change is sent
                        // separately. The extra 1500 ms before the select gives the last page time
                        // to arrive.
                        uiHandler.sendEmptyMessageDelayed(12, (i + 1) * 500);
                    }
                    Message me = uiHandler.obtainMessage(13, realTargetIndex);
                    me.arg1 = tIndex;
                    uiHandler.sendMessageDelayed(me, numberOfScroll * 500 + 1500);
                    Log.debug(TAG, "number of scroll down " + numberOfScroll + " currentScrollLevel " + currentSectionIndex + " targetLevel " + targetSectionIndex + " realIndex " + realTargetIndex + " targetIndex " + tIndex);

                } else if (numberOfScroll == 0) {
                    //no scroll
                    Message me = uiHandler.obtainMessage(13, realTargetIndex);
                    me.arg1 = tIndex;
                    uiHandler.sendMessageDelayed(me, 100);
                    Log.debug(TAG, "number of scroll down " + numberOfScroll + " currentScrollLevel " + currentSectionIndex + " targetLevel " + targetSectionIndex + " realIndex " + realTargetIndex + " targetIndex " + tIndex);

                } else if (numberOfScroll > 0) {
                    //need to scroll up
                    for (int i = 0; i < numberOfScroll; ++i) {
                        uiHandler.sendEmptyMessageDelayed(11, (i + 1) * 500);
                    }
                    Message me = uiHandler.obtainMessage(13, realTargetIndex);
                    me.arg1 = tIndex;
                    uiHandler.sendMessageDelayed(me, numberOfScroll * 500 + 1500);
                    Log.debug(TAG, "number of scroll up " + numberOfScroll + " currentScrollLevel " + currentSectionIndex + " targetLevel " + targetSectionIndex + " realIndex " + realTargetIndex + " targetIndex " + tIndex);

                }
                // The device's page level is set to the target right away, before the queued
                // scroll messages have run. The next tap therefore measures from the new page.
                if (device != null) {
                    device.scrollLevel = targetSectionIndex;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes a folder name onto device.folderPath, holding both the class lock and the list's own
     * lock, then rebuilds and logs the path. A null name or a null device leaves the path
     * unchanged.
     */
    public synchronized static void addFolderEntry(String folder) {
        try {

            if (device != null) {
                if (folder != null) {

                    synchronized (device.folderPath) {
                        device.folderPath.add(folder);
                    }
                    Log.debug(TAG, "[addFolderEntry] ************** " + device.folderPath);

                    buildFolderUrl();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Enabling and clickability of the source container follow the progress state: message 1 turns
     * them off and message 2 turns them back on.
     */
    private void setSourceContainerEnabled(boolean value) {
        if (this.sourceContainer != null) {
            this.sourceContainer.setEnabled(value);
            this.sourceContainer.setClickable(value);
        }
    }


    /**
     * Pops the last breadcrumb entry and trims the list's backing array. An empty path returns
     * early without rebuilding the URL. A null device skips the pop but still logs the base path
     * through buildFolderUrl.
     */
    public synchronized static void removeLastFolderEntry() {
        try {

            if (device != null) {
                if (device.folderPath.size() == 0) {
                    return;
                } else {
                    synchronized (device.folderPath) {
                        int fPathSize = device.folderPath.size();
                        if (fPathSize > 0) {
                            device.folderPath.remove(fPathSize - 1);
                            device.folderPath.trimToSize();
                        }
                    }
                    Log.debug(TAG, "[removeLastFolderEntry] ************** " + device.folderPath);
                }
            }
            buildFolderUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any pending show-empty message is replaced, so only the latest delay counts.
     */
    private synchronized void showEmptyMessage(int dely) {
        Log.debug(TAG, "[showEmptyMsg]");
        if (uiHandler != null) {
            uiHandler.removeMessages(9);
            uiHandler.sendEmptyMessageDelayed(9, dely);
        }
    }

    /**
     * Decides whether a row should be highlighted as the current one, comparing without regard to
     * case. Mode 1 compares against device.genericTrackTitle and mode 2 against
     * device.currentFolderName. Other modes, a null device, a null name or a null device field all
     * give false.
     */
    private boolean isCurrentTrack(String name) {
        boolean isMatch = false;
        try {
            if (device != null && name != null) {
                switch (device.deviceMode) {
                    case 1:
                        if (device.genericTrackTitle != null) {
                            if (device.genericTrackTitle.equalsIgnoreCase(name)) {
                                Log.debug(TAG, " is match track " + name + " " + device.genericTrackTitle);
                                isMatch = true;
                            }
                        }
                        break;

                    case 2:
                        if (device.currentFolderName != null) {
                            if (device.currentFolderName.equalsIgnoreCase(name)) {
                                isMatch = true;
                            }
                        }
                        break;

                    default:
                        isMatch = false;
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isMatch;
    }

    /**
     * Any pending hide-empty message is replaced first, so a hide queued after a show wins.
     */
    private synchronized void hideEmptyMessage(int delay) {
        Log.debug(TAG, "[hideEmptyMsg]");
        if (uiHandler != null) {
            uiHandler.removeMessages(10);
            uiHandler.sendEmptyMessageDelayed(10, delay);
        }
    }

    /**
     * Replaces any pending root load, so only the last requested delay takes effect.
     */
    private synchronized void scheduleRootLoad(int delay) {
        Log.debug(TAG, "[getRoot]");
        if (uiHandler != null) {
            uiHandler.removeMessages(0);
            uiHandler.sendEmptyMessageDelayed(0, delay);
        }
    }


    /**
     * All view changes and delayed remote commands are queued here by message code. Timer and
     * broadcast code therefore only post messages and never touch views directly. Each case is
     * wrapped in the outer try, so a failing step is logged and the rest of the queue still runs.
     */
    @SuppressLint("HandlerLeak")
    public final Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 12: // scroll the device list down
                        deviceManager.getRemoteManager().scrollPlaylist(MusicFolderHelper.SCROLL_DOWN);
                        Log.debug(TAG, "[MSG_HANDLE_LS9_SCROLL_DOWN]");
                        break;

                    case 11: // scroll the device list up
                        deviceManager.getRemoteManager().scrollPlaylist(MusicFolderHelper.SCROLL_UP);
                        Log.debug(TAG, "[MSG_HANDLE_LS9_SCROLL_UP]");
                        // Only the upward scroll raises scrollInProgress and shows progress.
                        // Message 13 clears the flag once the target is selected.
                        MusicFolderHelper.scrollInProgress = true;
                        showProgress(0);
                        break;

                    case 13: // select the folder after scrolling
                        Log.debug(TAG, "[MSG_HANDLE_LS9_SELECT_FOLDER]");
                        MusicFolderHelper.scrollInProgress = false;
                        // obj carries the index within the device's current page, which is sent to
                        // the device. arg1 carries the flat id, and the local row is looked up at
                        // that id plus one. With id 120 and 50 items per page, the device gets 20
                        // and musicItems row 121 is read. If that row doesn't exist, the get
                        // throws and hideProgress is skipped here, leaving the timeout timer to
                        // hide the progress after 25 s.
                        int index = (int) msg.obj;
                        int targetIndex = msg.arg1 + 1;
                        deviceManager.getRemoteManager().selectItem(index);
                        if (musicItems.get(targetIndex).isFolder)
                            addFolderEntry(musicItems.get(targetIndex).name);

                        Log.debug(TAG, "music list index " + targetIndex + " selecting index " + index + " name " + musicItems.get(targetIndex).name);
                        hideProgress(500);
                        break;

                    case 1: // show progress
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);

                        // The source strip is locked and listBusy is set, so neither a source
                        // change nor a row tap can be sent while the device is still answering.
                        setSourceContainerEnabled(false);
                        listBusy = true;
                        break;

                    case 2: // hide progress
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);

                        setSourceContainerEnabled(true);
                        listBusy = false;
                        break;

                    case 4: // smooth scroll to top
                        if (musicFolderRecyclerView != null) {
                            musicFolderRecyclerView.smoothScrollToPosition(0);

                        }
                        break;

                    case 5: // jump to top
                        if (musicFolderRecyclerView != null) {
                            musicFolderRecyclerView.scrollToPosition(0);

                        }
                        break;

                    case 6: // restore last used mode
                        applyLastUsedMusicMode();
                        break;

                    case 0: // load root folder
                        // Root loads are requested only in modes 1 and 2, but the breadcrumb is
                        // cleared whenever a device is present, so it starts empty again after
                        // every root load.
                        if (device != null) {
                            if (deviceManager != null) {

                                if (device.deviceMode == 2)
                                    deviceManager.getRemoteManager().requestPlaylist(0);
                                else if (device.deviceMode == 1) {
                                    deviceManager.getRemoteManager().requestPlaylist(0);
                                }
                            }

                            //clear breadcrumb
                            device.folderPath.clear();
                        }
                        break;

                    case 8: // refresh device
                        try {
                            if (device != null) {
                                // The playlist refresh needs a live connection and a device name
                                // that DeviceUtils marks as supporting music folders. The
                                // scroll-down after the try is sent in every case.
                                if (deviceManager.isConnected() && DeviceUtils.isMusicFolderSupported(device.deviceName)) {
                                    if (connectionManager != null && deviceManager.isConnected()) {
                                        deviceManager.getRemoteManager().refreshPlaylist();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // also scrolls the device list down
                        deviceManager.getRemoteManager().scrollPlaylist(MusicFolderHelper.SCROLL_DOWN);
                        Log.debug(TAG, "[MSG_HANDLE_LS9_SCROLL_DOWN]");
                        break;

                    case 9: // show empty message
                        if (emptyView != null)
                            emptyView.setVisibility(View.VISIBLE);
                        break;

                    case 10: // hide empty message
                        if (emptyView != null)
                            emptyView.setVisibility(View.GONE);
                        break;

                    case 14: // open the USB directory once the device is ready
                        Log.debug(TAG, "[MSG_VERIFY_DEVICE_READY]");

                        try {
                            if (device != null) {
                                // Only USB index 0 waits for device.isModeReady. Every other
                                // source selects item 3 and pushes the source root entry (label
                                // plus ROOT_NAME) right away.
                                if (device.deviceMode == 2 && device.deviceModeIndex == 0) {
                                    Log.debug(TAG, "[is usb front , need to wait device attachment ready]");
                                    if (device.isModeReady) {
                                        Log.debug(TAG, "DEVICE_MODE_READY !!!");
                                        uiHandler.removeMessages(14);
                                        deviceManager.getRemoteManager().selectItem(3);
                                        Log.debug(TAG, "[openMusicFolder] USB_DIRECTORY");
                                        MusicFolderFragmentV2.addFolderEntry(getCurrentFolderLabel() + MusicFolderHelper.ROOT_NAME);

                                    } else {
                                        Log.debug(TAG, "DEVICE_MODE not READY !!!");
                                        // Message 14 is re-sent every second while retryCount is 0
                                        // through 12, which is 13 re-checks. When the count
                                        // reaches 13, the item is selected anyway and the counter
                                        // is reset to 0.
                                        if (retryCount <= 12) {
                                            Log.debug(TAG, "DEVICE_MODE not READY !!! less than 12 , counter " + retryCount);

                                            uiHandler.removeMessages(14);
                                            uiHandler.sendEmptyMessageDelayed(14, 1000L);
                                            retryCount++;
                                        } else {
                                            Log.debug(TAG, "DEVICE_MODE not READY !!! more than 12  TIME OUT , counter " + retryCount);

                                            uiHandler.removeMessages(14);
                                            deviceManager.getRemoteManager().selectItem(3);
                                            Log.debug(TAG, "[openMusicFolder] USB_DIRECTORY");
                                            MusicFolderFragmentV2.addFolderEntry(getCurrentFolderLabel() + MusicFolderHelper.ROOT_NAME);

                                            retryCount = 0;
                                        }
                                    }
                                } else {
                                    Log.debug(TAG, "[not usb front , no need to wait device attachment ready]");
                                    deviceManager.getRemoteManager().selectItem(3);
                                    Log.debug(TAG, "[openMusicFolder] USB_DIRECTORY");
                                    MusicFolderFragmentV2.addFolderEntry(getCurrentFolderLabel() + MusicFolderHelper.ROOT_NAME);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Does nothing unless a device is set and the manager reports a connection. Otherwise it
     * queues the show message, starts the 25-second timeout window and hides the empty message so
     * both aren't visible at once.
     */
    private void showProgress(int dely) {
        Log.debug(TAG, "showProgress");
        if (device != null && deviceManager.isConnected() && uiHandler != null) {
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessageDelayed(1, dely);
            progressShowing = true;
            startTimeoutTimer(0, 1000);
            hideEmptyMessage(0);
        }
    }

    /**
     * The pending show message is removed too, so a delayed show can't reappear after this hide.
     * It also stops the timeout timer, so it can be called from the timer thread itself.
     */
    private void hideProgress(int dely) {
        Log.debug(TAG, "hideProgress");
        if (uiHandler != null) {
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessageDelayed(2, dely);
            progressShowing = false;
            stopTimeoutTimer();
        }

    }

    /**
     * Replaces any pending jump to the top with one at the given delay.
     */
    private void scrollToTopDelayed(int delay) {
        if (uiHandler != null) {
            uiHandler.removeMessages(5);
            uiHandler.sendEmptyMessageDelayed(5, delay);
        }
    }

    /**
     * Queues message 6, which runs applyLastUsedMusicMode. Any earlier pending request is dropped
     * first.
     */
    private void scheduleLastUsedMode(int delay) {
        if (uiHandler != null) {
            uiHandler.removeMessages(6);
            uiHandler.sendEmptyMessageDelayed(6, delay);
        }
    }

    /**
     * Looks up every view from getView(), so it can run only once the fragment's view exists, as
     * in onActivityCreated. It wires the six source buttons to sourceClickListener and loads the
     * static source labels used for breadcrumb and path matching.
     */
    private void bindViews() {

        musicFolderRecyclerView = (StateFulRecyclerView) getView().findViewById(R.id.recycler_view_musicFolder_dev);
        sourceRecyclerView = (StateFulRecyclerView) getView().findViewById(R.id.recycler_view_music_source);
        progressBar = (ProgressBar) getView().findViewById(R.id.musicFolder_ProgressBar);
        progressBar.setVisibility(View.INVISIBLE);
        emptyView = (TextView) getView().findViewById(R.id.musiclist_Empty);
        sourceContainer = (LinearLayout) getView().findViewById(R.id.sub_linear_3);


        sdCard1Button = (ImageButton) getView().findViewById(R.id.imageButton1);
        sdCard2Button = (ImageButton) getView().findViewById(R.id.imageButton2);
        sdCard3Button = (ImageButton) getView().findViewById(R.id.imageButton3);
        sdCard4Button = (ImageButton) getView().findViewById(R.id.imageButton4);
        usb1Button = (ImageButton) getView().findViewById(R.id.imageButton5);
        usb2Button = (ImageButton) getView().findViewById(R.id.imageButton6);

        sdCard1Button.setOnClickListener(sourceClickListener);
        sdCard2Button.setOnClickListener(sourceClickListener);
        sdCard3Button.setOnClickListener(sourceClickListener);
        sdCard4Button.setOnClickListener(sourceClickListener);
        usb1Button.setOnClickListener(sourceClickListener);
        usb2Button.setOnClickListener(sourceClickListener);

        sdCard1Label = getResources().getString(R.string.sd_card_1);
        sdCard2Label = getResources().getString(R.string.sd_card_2);
        sdCard3Label = getResources().getString(R.string.sd_card_3);
        sdCard4Label = getResources().getString(R.string.sd_card_4);
        usb1Label = getResources().getString(R.string.USB_1);
        usb2Label = getResources().getString(R.string.USB_2);
    }

    /**
     * The flag is set even when registration is skipped, so repeated onResume calls register at
     * most once.
     */
    private void registerRefreshReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE_AVAILABILITY");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SONGLIST");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
            getActivity().registerReceiver(this.refreshReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Android's unregisterReceiver throws for a receiver that isn't registered, so the flag gates
     * the call.
     */
    private void unregisterRefreshReceiver() {
        if (receiverRegistered)
            getActivity().unregisterReceiver(this.refreshReceiver);
        receiverRegistered = false;
    }


    /**
     * Joins the breadcrumb entries under /media/usb, skipping the source root entries. For
     * example, the entries usb1Label + ROOT_NAME, Rock and a.mp3 give /media/usb/Rock/a.mp3. A
     * null device or an empty path returns /media/usb unchanged. Names are compared without regard
     * to case.
     */
    private static synchronized String buildFolderUrl() {
        String finalUrl = "/media/usb";
        try {
            if (device != null) {
                if (device.folderPath != null && device.folderPath.size() != 0) {
                    for (int i = 0; i < device.folderPath.size(); i++) {

                        String folderName = device.folderPath.get(i).toString();

                        if (folderName.equalsIgnoreCase(sdCard1Label + MusicFolderHelper.ROOT_NAME) ||
                                folderName.equalsIgnoreCase(sdCard2Label + MusicFolderHelper.ROOT_NAME) ||
                                folderName.equalsIgnoreCase(sdCard3Label + MusicFolderHelper.ROOT_NAME) ||
                                folderName.equalsIgnoreCase(sdCard4Label + MusicFolderHelper.ROOT_NAME) ||
                                folderName.equalsIgnoreCase(usb1Label + MusicFolderHelper.ROOT_NAME) ||
                                folderName.equalsIgnoreCase(usb2Label + MusicFolderHelper.ROOT_NAME)) {
                            // source root entries are not part of the path
                        } else {
                            finalUrl = finalUrl + "/" + folderName;
                        }
                    }
                    Log.debug(TAG, "***********url****** " + finalUrl);
                    return finalUrl;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalUrl;
    }

    /**
     * Rebuilds the parallel label and tag lists from device.swappableModes, keeping only sources
     * whose enable flag is set, then installs a fresh horizontal layout manager and SourceAdapter
     * on the source strip.
     */
    private synchronized void refreshSourceList() {
        //source header display logic
        if (device != null) {
            Log.debug(TAG, "ENABLE_DEVICE_MODE_SDCARD_1_PLAYBACK : " + device.sdCard1Enabled);
            Log.debug(TAG, "ENABLE_DEVICE_MODE_SDCARD_2_PLAYBACK : " + device.sdCard2Enabled);
            Log.debug(TAG, "ENABLE_DEVICE_MODE_SDCARD_3_PLAYBACK : " + device.sdCard3Enabled);
            Log.debug(TAG, "ENABLE_DEVICE_MODE_SDCARD_4_PLAYBACK : " + device.sdCard4Enabled);
            Log.debug(TAG, "ENABLE_DEVICE_MODE_USB_1_PLAYBACK : " + device.usb1Enabled);
            Log.debug(TAG, "ENABLE_DEVICE_MODE_USB_2_PLAYBACK : " + device.usb2Enabled);
            Log.debug(TAG, "mDevice.SWAPABLE_DEVICE_MODE_LIST: " + device.swappableModes.size());
        }

        // An empty mode list is seeded with all six source tags. From then on, only the enable
        // flags decide which sources appear.
        if (device != null && (device.swappableModes.isEmpty() || device.swappableModes.size() == 0)) {
            device.swappableModes.add("card_sdcard_1");
            device.swappableModes.add("card_sdcard_2");
            device.swappableModes.add("card_sdcard_3");
            device.swappableModes.add("card_sdcard_4");
            device.swappableModes.add("card_usb_1");
            device.swappableModes.add("card_usb_2");
        }
        this.sourceLabels = new ArrayList();
        this.sourceTags = new ArrayList();
        if (deviceManager != null && device != null) {
            this.sourceLabels.clear();
            this.sourceTags.clear();
            // Order follows swappableModes, not a fixed order, and each entry adds at most one
            // source. For example, entries card_usb_1 and card_sdcard_1 with only sdCard1Enabled
            // set give tags [card_sdcard_1].
            for (int i = 0; i < device.swappableModes.size(); i++) {

                if (device.swappableModes.get(i).toString().contains("card_sdcard_1") && device.sdCard1Enabled) {
                    this.sourceLabels.add(getResources().getString(R.string.sd_card_1));
                    this.sourceTags.add("card_sdcard_1");
                    Log.debug(TAG, "mHotSwapAbleSourceTAG add card_sdcard_1");
                } else if (device.swappableModes.get(i).toString().contains("card_sdcard_2") && device.sdCard2Enabled) {
                    this.sourceLabels.add(getResources().getString(R.string.sd_card_2));
                    this.sourceTags.add("card_sdcard_2");
                    Log.debug(TAG, "mHotSwapAbleSourceTAG add card_sdcard_2");
                } else if (device.swappableModes.get(i).toString().contains("card_sdcard_3") && device.sdCard3Enabled) {
                    this.sourceLabels.add(getResources().getString(R.string.sd_card_3));
                    this.sourceTags.add("card_sdcard_3");
                    Log.debug(TAG, "mHotSwapAbleSourceTAG add card_sdcard_3");
                } else if (device.swappableModes.get(i).toString().contains("card_sdcard_4") && device.sdCard4Enabled) {
                    this.sourceLabels.add(getResources().getString(R.string.sd_card_4));
                    this.sourceTags.add("card_sdcard_4");
                    Log.debug(TAG, "mHotSwapAbleSourceTAG add card_sdcard_4");
                } else if (device.swappableModes.get(i).toString().contains("card_usb_1") && device.usb1Enabled) {
                    this.sourceLabels.add(getResources().getString(R.string.USB_1));
                    this.sourceTags.add("card_usb_1");
                    Log.debug(TAG, "mHotSwapAbleSourceTAG add card_usb_1");
                } else if (device.swappableModes.get(i).toString().contains("card_usb_2") && device.usb2Enabled) {
                    this.sourceLabels.add(getResources().getString(R.string.USB_2));
                    this.sourceTags.add("card_usb_2");
                    Log.debug(TAG, "mHotSwapAbleSourceTAG add card_usb_2");
                }
            }

        }
        if (sourceLabels.isEmpty() && sourceTags.isEmpty()) {
            Log.debug(TAG, "mHotSwapAbleSource.isEmpty");
        }

        Log.debug(TAG, "mHotSwapAbleSourceTAG.size " + sourceTags.size());

        // Zero or one enabled source marks the device as single-source.
        if (sourceTags.size() <= 1) {
            Log.debug(TAG, "mHotSwapAbleSourceTAG is less than <= 1 source ");
            singleSource = true;
        } else {
            singleSource = false;
        }
        if (sourceRecyclerView != null) {
            Log.debug(TAG, "mRecyclerSource not Null");

            // A new layout manager and adapter are created on every call, so the strip's scroll
            // position resets to the start. scrollToSelectedSource scrolls it back to the active
            // source afterwards.
            sourceLayoutManager = new LinearLayoutManager(getActivity());
            sourceLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            sourceRecyclerView.setLayoutManager(sourceLayoutManager);

            sourceAdapter = new SourceAdapter();
            sourceRecyclerView.setAdapter(sourceAdapter);

        } else
            Log.debug(TAG, "mRecyclerSource is Null");
    }

    /**
     * Runs one second after onActivityCreated through message 6. If the device isn't in a storage
     * mode (1 or 2), it switches to the last music source saved in preferences, provided that
     * source is enabled. It also stores the matching last-mode name and index. In a storage mode
     * it changes nothing.
     */
    private void applyLastUsedMusicMode() {
        Log.debug(TAG, "[setLastUsedMusicMode]");
        try {
            if (deviceManager != null) {
                this.currentDeviceMode = device.deviceMode;
                this.currentModeIndex = device.deviceModeIndex;
                if (this.currentDeviceMode != 1 && this.currentDeviceMode != 2) {

                    Log.debug(TAG, "[setLastUsedMusicMode] need to change mode");
                    String prefSource = PreferencesUtils.getLastMusicSourceMode(getActivity());
                    Log.debug(TAG, "get last used source mode " + prefSource);

                    if (prefSource.equalsIgnoreCase("card_sdcard_1") && device.sdCard1Enabled) {
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 0);
                        if (device != null) {
                            PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.SDPlaybackFragment");
                            PreferencesUtils.setLastModeIndex(getActivity(), 0);
                        }

                    } else if (prefSource.equalsIgnoreCase("card_sdcard_2") && device.sdCard2Enabled) {
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 1);
                        if (device != null) {
                            PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.SDPlaybackFragment");
                            PreferencesUtils.setLastModeIndex(getActivity(), 1);
                        }

                    } else if (prefSource.equalsIgnoreCase("card_sdcard_3") && device.sdCard3Enabled) {
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 2);
                        if (device != null) {
                            PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.SDPlaybackFragment");
                            PreferencesUtils.setLastModeIndex(getActivity(), 2);
                        }

                    } else if (prefSource.equalsIgnoreCase("card_sdcard_4") && device.sdCard4Enabled) {
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 3);
                        if (device != null) {
                            PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.SDPlaybackFragment");
                            PreferencesUtils.setLastModeIndex(getActivity(), 3);
                        }

                    } else if (prefSource.equalsIgnoreCase("card_usb_1") && device.usb1Enabled) {
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 0);
                        if (device != null) {
                            PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.USBPlaybackFragment");
                            PreferencesUtils.setLastModeIndex(getActivity(), 0);
                        }
                    } else if (prefSource.equalsIgnoreCase("card_usb_2") && device.usb2Enabled) {
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 1);
                        if (device != null) {
                            PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.USBPlaybackFragment");
                            PreferencesUtils.setLastModeIndex(getActivity(), 1);
                        }
                    } else {
                        // A saved source that is unknown or currently disabled falls back to USB
                        // playback with index 1.
                        deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 1);
                        if (device != null) {
                            PreferencesUtils.setLastMode(getActivity(), "AvatarConnect.USBPlaybackFragment");
                            PreferencesUtils.setLastModeIndex(getActivity(), 1);
                        }
                    }

                } else {
                    Log.debug(TAG, "[setLastUsedMusicMode] No need to change mode");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the string-resource label of the active source: SD card 1 to 4 for mode 1 with index
     * 0 to 3, and USB 1 or 2 for mode 2 with index 0 or 1. Any other mode or index, or a null
     * device, gives an empty string.
     */
    private String getCurrentFolderLabel() {
        String name = "";
        try {
            if (device != null) {
                int modeType = device.deviceMode;
                int index = device.deviceModeIndex;
                switch (modeType) {
                    case 1:
                        switch (index) {
                            case 0:
                                name = getResources().getString(R.string.sd_card_1);
                                break;
                            case 1:
                                name = getResources().getString(R.string.sd_card_2);
                                break;
                            case 2:
                                name = getResources().getString(R.string.sd_card_3);
                                break;
                            case 3:
                                name = getResources().getString(R.string.sd_card_4);
                                break;
                        }
                        break;
                    case 2:
                        switch (index) {
                            case 0:
                                name = getResources().getString(R.string.USB_1);
                                break;
                            case 1:
                                name = getResources().getString(R.string.USB_2);
                                break;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Cancels the timer and its task and clears timerRunning, so the next showProgress can start a
     * new 25-second window. Calling it when no timer exists only resets the flag.
     */
    private synchronized void stopTimeoutTimer() {
        try {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
                timeoutTimer = null;
            }
            if (this.timeoutTask != null)
                this.timeoutTask.cancel();

            timerRunning = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies both adapters to rebind from the current musicItems and source lists. An adapter
     * that doesn't exist yet is skipped.
     */
    public synchronized void refreshViews() {
        if (musicFolderRecyclerView != null) {
            if (musicAdapter != null)
                musicAdapter.notifyDataSetChanged();
        }

        if (sourceRecyclerView != null) {
            if (sourceAdapter != null)
                sourceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finds the strip row whose tag matches the device's current mode and index, redraws the
     * strip, then scrolls to it. For example, mode 2 with index 1 and tags [card_sdcard_1,
     * card_usb_2] give row 1. Single-source devices and devices without music-folder support are
     * skipped. It needs sourceTags from refreshSourceList; if sourceTags is null, the exception is
     * caught.
     */
    public void scrollToSelectedSource() {
        // A local copy of the static manager; device is still read from the static field.
        SbxDeviceManager deviceManager = MusicFolderFragmentV2.deviceManager;

        try {
            if (deviceManager != null) {
                this.currentDeviceMode = device.deviceMode;
                this.currentModeIndex = device.deviceModeIndex;

                // Starts at -1, so a mode with no matching tag, or a tag not in the list, leaves
                // no row selected.
                this.selectedSourceIndex = -1;
                if (!DeviceUtils.isSingleSourceDevice(device.deviceName) && DeviceUtils.isMusicFolderSupported(device.deviceName)) {
                    switch (this.currentDeviceMode) {
                        case 1:
                            switch (this.currentModeIndex) {
                                case 0:
                                    this.selectedSourceIndex = this.sourceTags.indexOf("card_sdcard_1");
                                    break;
                                case 1:
                                    this.selectedSourceIndex = this.sourceTags.indexOf("card_sdcard_2");
                                    break;
                                case 2:
                                    this.selectedSourceIndex = this.sourceTags.indexOf("card_sdcard_3");
                                    break;
                                case 3:
                                    this.selectedSourceIndex = this.sourceTags.indexOf("card_sdcard_4");
                                    break;
                            }
                            break;
                        case 2:
                            switch (this.currentModeIndex) {
                                case 0:
                                    this.selectedSourceIndex = this.sourceTags.indexOf("card_usb_1");
                                    break;
                                case 1:
                                    this.selectedSourceIndex = this.sourceTags.indexOf("card_usb_2");
                                    break;
                            }
                            break;
                    }

                    if (this.sourceAdapter != null)
                        this.sourceAdapter.notifyDataSetChanged();

                    // The scroll is posted to run after this call returns. When no row matches,
                    // the music list is hidden instead of showing entries for a source that isn't
                    // in the strip.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            if (sourceRecyclerView != null) {
                                if (selectedSourceIndex != -1) {
                                    sourceRecyclerView.smoothScrollToPosition(selectedSourceIndex);
                                    musicFolderRecyclerView.setVisibility(View.VISIBLE);
                                } else {
                                    musicFolderRecyclerView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the view exists: binds views, fetches the device manager, device and connection
     * manager, and queues the last-used-mode check for one second later. It then sets up the music
     * list and builds the source strip before notifying MainActivity that the folder view is open.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.debug(TAG, "onActivityCreated");
        bindViews();
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());
        scheduleLastUsedMode(1000);
        gridLayoutManager = new TvGridLayoutManager(getContext(), 1);
        // With a span count of 1 and every item taking one span, the grid shows a single column.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        if (musicFolderRecyclerView != null) {
            musicFolderRecyclerView.setHasFixedSize(true);
            musicFolderRecyclerView.setLayoutManager(this.gridLayoutManager);

            musicAdapter = new RecyclerViewAdapter(getActivity());
            musicFolderRecyclerView.setAdapter(musicAdapter);

        }

        refreshSourceList();
        MainActivity.onMusicFolderOpened(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_music_folder_v2, container, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.verbose(TAG, "[onDestroy]");
    }

    @Override
    public void onDestroyView() {
        Log.verbose(TAG, "[onDestroyView]");

        super.onDestroyView();
    }

    /**
     * Undoes what onResume started: the receiver, discovery, any pending refresh message 8 and the
     * timeout timer. Broadcasts that arrive while paused are therefore not handled.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.debug(TAG, "onPause");
        unregisterRefreshReceiver();
        try {
            this.connectionManager.stopLibreDiscovery(this);
            this.connectionRequested = false;
            if (uiHandler != null) {
                uiHandler.removeMessages(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopTimeoutTimer();

    }

    /**
     * Fetches the manager, device and connection manager again, since the static fields may have
     * changed while paused, and registers the receiver. Discovery starts only on Wi-Fi. The music
     * list then gets a fresh layout manager and adapter. The source list is rebuilt before
     * scrollToSelectedSource, which depends on the new tags.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.debug(TAG, "onResume");
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());
        // A new helper is made for each resume with the manager and device just fetched.
        musicFolderHelper = new MusicFolderHelper(getActivity(), deviceManager, device);
        registerRefreshReceiver();
        if (Utils.isWifiConnected(getContext())) {
            try {
                connectionManager.startLibreDiscovery(this, false);
                this.connectionRequested = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        gridLayoutManager = new TvGridLayoutManager(getContext(), 1);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        if (musicFolderRecyclerView != null) {
            musicFolderRecyclerView.setHasFixedSize(true);
            musicFolderRecyclerView.setLayoutManager(this.gridLayoutManager);

            musicAdapter = new RecyclerViewAdapter(getActivity());
            musicFolderRecyclerView.setAdapter(musicAdapter);

        }

        if (device != null) {
            musicItems = new ArrayList<>(device.musicItemsCache);
            if (deviceManager.isConnected()) {
                // Non-empty cached items lead to selectItem(-1), the same back step the first row
                // and the breadcrumb use, plus a breadcrumb pop, and progress shows until the next
                // list arrives. An empty cache instead asks the device to refresh its playlist and
                // marks the helper as needing a refresh.
                if (musicItems != null && musicItems.size() != 0) {
                    deviceManager.getRemoteManager().selectItem(-1);
                    removeLastFolderEntry();
                    showProgress(0);

                } else {
                    deviceManager.getRemoteManager().refreshPlaylist();
                    MusicFolderHelper.needsRefresh = true;
                }
                refreshViews();
            }
        }
        refreshSourceList();

        scrollToSelectedSource();
        try {
            // Screen usage is reported only while connected. Throwable is caught, so a reporting
            // failure can't end onResume.
            if (deviceManager != null && deviceManager.isConnected())
                AnalyticsUtils.sendScreenUsage((SbxApplication) getActivity().getApplicationContext(), "Music");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.verbose(TAG, "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs on the Timer's own thread once a second after showProgress. It hides the progress once
     * 25 seconds have passed since the window started, for example on the tick at 25 s but not at
     * 24 s. hideProgress only queues messages, so the views still change on the handler's thread.
     */
    private class myTimerTask extends TimerTask {
        public myTimerTask() {
        }

        public void run() {
            Log.debug(TAG, "Time out checking !!");
            try {
                if (System.currentTimeMillis() - timeoutStartMillis < 25000L) {
                    Log.debug(TAG, "NOT YET TIME OUT !!");
                } else {
                    Log.debug(TAG, "TIME OUT !!");
                    if (progressShowing) {
                        hideProgress(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter for the source strip. Item count comes from sourceLabels and each row reads
     * sourceTags at the same position, so the two lists must stay parallel, as refreshSourceList
     * keeps them.
     */
    private class SourceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        SourceAdapter() {
        }

        public ViewHolder createSourceViewHolder(ViewGroup parent, int viewType) {

            Log.verbose(TAG, "[onCreateViewHolder]");

            View view = this.layoutInflater.inflate(R.layout.musicsource_item, parent, false);

            return new ViewHolder(view);
        }

        public int getItemCount() {
            return sourceLabels.size();
        }

        public long getItemId(int pos) {
            return (long) pos;
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            try {

                final ViewHolder sourceHolder = (ViewHolder) holder;
                // A row is drawn as selected only when it matches selectedSourceIndex, which
                // scrollToSelectedSource or a tap sets.
                holder.itemView.setSelected(selectedSourceIndex == position);
                if (sourceHolder != null && sourceHolder.cardView != null)
                    sourceHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Log.debug(TAG, "[onClick] " + position + " SOURCE : " + sourceLabels.get(position).toString());
                            selectedSourceIndex = position;
                            if (deviceManager != null) {
                                if (deviceManager.isConnected()) {
                                    // A tap while connected resets mode readiness and clears the
                                    // breadcrumb before the mode change is sent, so the old
                                    // source's path never carries over. When not connected,
                                    // MainActivity shows its not-connected notice instead.
                                    device.isModeReady = false;
                                    device.folderPath.clear();

                                    MusicFolderHelper.needsRefresh = true;
                                    setDeviceMode(position);
                                    if (sourceHolder != null && sourceHolder.iconView != null) {
                                        if (selectedSourceIndex == position)
                                            sourceHolder.iconView.setSelected(true);
                                        else
                                            sourceHolder.iconView.setSelected(false);
                                    }
                                    // The tapped tag is saved as the last music source, which
                                    // applyLastUsedMusicMode reads on a later start.
                                    PreferencesUtils.setLastMusicSourceMode(getActivity(), sourceTags.get(position).toString());
                                    Log.debug(TAG, "SetLastUsedSourceMode " + sourceTags.get(position).toString());
                                    sourceAdapter.notifyDataSetChanged();

                                } else {
                                    MainActivity.showDeviceNotConnected(getActivity());
                                }
                            }
                        }
                    });

                if (sourceHolder != null && sourceHolder.iconView != null) {
                    if (selectedSourceIndex == position)
                        sourceHolder.iconView.setSelected(true);
                    else
                        sourceHolder.iconView.setSelected(false);
                }


                if (sourceHolder != null && sourceHolder.iconView != null) {
                    try {
                        synchronized (sourceTags) {
                            // The icon is picked by tag prefix: SD tags get the SD icon and USB
                            // tags the USB icon. Reads hold the sourceTags lock.
                            if (sourceTags.get(position).toString().contains("card_sdcard_")) {
                                sourceHolder.iconView.setImageDrawable(getResources().getDrawable(R.drawable
                                        .btn_ic_sd_circular));
                            } else if (sourceTags.get(position).toString().contains("card_usb_")) {
                                sourceHolder.iconView.setImageDrawable(getResources().getDrawable(R.drawable
                                        .btn_ic_usb_circular));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (sourceHolder != null && sourceHolder.labelView != null) {
                    sourceHolder.labelView.setText(sourceLabels.get(position).toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSourceViewHolder(parent, viewType);
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            public View cardView = null;
            public ImageView iconView = null;
            public TextView labelView = null;

            public ViewHolder(View itemView) {
                super(itemView);

                //Find layout components
                this.cardView = itemView.findViewById(R.id.card_view_sources);
                this.iconView = (ImageView) itemView.findViewById(R.id.item_icon_grid);
                this.labelView = (TextView) itemView.findViewById(R.id.item_source);
            }
        }
    }

    /**
     * Row holder for a folder or file entry. The whole row handles taps through onClick. The
     * overflow button only logs its position, and the adapter hides that button on bind.
     */
    public class musicList extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public ImageView iconView;
        public View separatorView;
        public ImageView overflowButton;

        public musicList(View view) {
            super(view);

            view.setOnClickListener(this);

            titleView = (TextView) view.findViewById(R.id.item_title);
            iconView = (ImageView) view.findViewById(R.id.item_icon);
            separatorView = view.findViewById(R.id.separation_line);
            overflowButton = (ImageView) view.findViewById(R.id.imageButton_music_overflow_menu);
            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof ImageView) {
                        Log.debug(TAG, "getPosition : " + String.valueOf(getPosition()));
                    }
                }
            });
        }

        /**
         * Turns a row tap into device commands. Row 0 goes back a level. In lists of 50 or more, a
         * folder tap pages the device to the folder's id and a file tap plays it by path.
         * Otherwise the special root row waits for the device through message 14, and any other
         * row is selected by position. Taps are ignored while listBusy is set, and a missing
         * connection shows the not-connected notice.
         */
        public void onClick(View v) {
            try {
                // The device is sent the row position minus one, so row 0 becomes -1 (the back
                // step) and row 1 becomes device index 0.
                int realPosition = getPosition() - 1;
                Log.debug(TAG, "onClick realPosition " + realPosition + " before add to MUSIC_FOLDER_LEVEL " + device.musicFolderLevel);
                if (device != null) {
                    if (deviceManager.isConnected()) {
                        if (!listBusy) {
                            if (realPosition == -1) {
                                deviceManager.getRemoteManager().selectItem(realPosition);
                                removeLastFolderEntry();
                                showProgress(0);
                                Log.debug(TAG, "[IS_PLAYING_VIEW] 2");

                            } else {
                                // File taps in long lists push the file name only so that
                                // buildFolderUrl includes it. The entry is popped again right
                                // after playFile, leaving the breadcrumb on the folder.
                                if (musicItems.size() >= 50) {

                                    if (musicItems.get(getPosition()).isFolder) {
                                        Log.debug(TAG, "mMusicfolderList ID " + musicItems.get(getPosition()).id);
                                        Log.debug(TAG, "mDevice.MUSIC_FOLDER_SCROLL_COUNTER " + device.scrollCounter);
                                        Log.debug(TAG, "mDevice.MUSIC_FOLDER_CURRENT_SCROLL_LVL " + device.scrollLevel);
                                        scrollToMusicIndex(musicItems.size(), device.scrollCounter, musicItems.get(getPosition()).id, device.scrollLevel);
                                    } else {
                                        addFolderEntry(musicItems.get(getPosition()).name);
                                        MusicFolderHelper.playingFolder = true;
                                        deviceManager.getRemoteManager().playFile(buildFolderUrl(), "", false);
                                        removeLastFolderEntry();
                                    }
                                } else {
                                    // The root row is recognised by name ROOT_NAME together with
                                    // id 999. It resets retryCount and starts message 14 with no
                                    // delay.
                                    if (musicItems.get(getPosition()).name.equalsIgnoreCase(MusicFolderHelper.ROOT_NAME) &&
                                            musicItems.get(getPosition()).id == 999) {

                                        showProgress(0);
                                        if (uiHandler != null) {
                                            retryCount = 0;
                                            uiHandler.sendEmptyMessage(14);

                                        }

                                    } else {
                                        //normal folder
                                        MusicFolderHelper.playingFolder = false;
                                        deviceManager.getRemoteManager().selectItem(realPosition);
                                        showProgress(50);

                                        if (musicItems.get(getPosition()).isFolder) {
                                            addFolderEntry(musicItems.get(getPosition()).name);
                                        }
                                    }
                                }
                            }
                            // A folder tap clears fileSelected and asks the next list to start at
                            // the top; a file tap does the reverse. This runs after the back step
                            // on row 0 as well.
                            if (musicItems.get(getPosition()).isFolder) {
                                MusicFolderHelper.fileSelected = false;
                                scrollToTopPending = true;
                            } else {
                                MusicFolderHelper.fileSelected = true;
                                scrollToTopPending = false;
                            }
                        }
                    } else {
                        MainActivity.showDeviceNotConnected(getActivity());
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Row holder for the breadcrumb entry. Tapping its first label sends the device back one level
     * and pops the last breadcrumb entry.
     */
    public class BreadCrumb extends RecyclerView.ViewHolder {
        public View separatorView;
        public TextView firstLabel;
        public TextView secondLabel;
        public ImageView arrowIcon;
        public LinearLayout firstLayout;

        public BreadCrumb(View view) {
            super(view);
            separatorView = view.findViewById(R.id.separation_line);
            this.firstLabel = (TextView) view.findViewById(R.id.item_title_1);
            this.secondLabel = (TextView) view.findViewById(R.id.item_title_2);
            this.arrowIcon = (ImageView) view.findViewById(R.id.item_icon_arrow);
            firstLayout = (LinearLayout) view.findViewById(R.id.item_title_view_1);
            firstLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (device != null) {
                        if (deviceManager.isConnected()) {
                            // With backNavigation set, selectItem(-1) is sent now and again 500 ms
                            // later, and the breadcrumb is popped only once, after the second
                            // step. Without it, a single step and pop happen at once.
                            if (musicFolderHelper.backNavigation) {
                                deviceManager.getRemoteManager().selectItem(-1);
                                if (uiHandler != null)
                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            deviceManager.getRemoteManager().selectItem(-1);
                                            removeLastFolderEntry();
                                            showProgress(0);
                                        }
                                    }, 500L);

                            } else {
                                deviceManager.getRemoteManager().selectItem(-1);
                                removeLastFolderEntry();
                                showProgress(0);
                            }
                        } else {
                            MainActivity.showDeviceNotConnected(getActivity());
                        }
                    }
                }
            });
        }
    }


    /**
     * Adapter for the music list. It reads musicItems under that list's lock and picks the
     * breadcrumb or entry layout from each row's name.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;

        public RecyclerViewAdapter(Context context) {
            this.context = context;
        }

        /**
         * An exception while counting is logged and gives 0 rows.
         */
        @Override
        public int getItemCount() {
            int size = 0;
            if (musicItems != null) {
                synchronized (musicItems) {

                    try {
                        size = musicItems.size();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return size;

        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        /**
         * Rows named BREADCRUMB_NAME (compared without case) get type 1 and all others type 2. If
         * the lookup throws, the type stays 0, which onCreateViewHolder also builds as a
         * breadcrumb.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = 0;
            if (musicItems != null) {
                synchronized (musicItems) {
                    try {

                        if (musicItems.get(position).name.equalsIgnoreCase(MusicFolderHelper.BREADCRUMB_NAME))
                            viewType = 1;
                        else
                            viewType = 2;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return viewType;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            synchronized (musicItems) {
                try {
                    if (holder instanceof musicList) {
                        if (((musicList) holder).separatorView != null)
                            ((musicList) holder).separatorView.setVisibility(View.GONE);

                        if (((musicList) holder).overflowButton != null)
                            ((musicList) holder).overflowButton.setVisibility(View.GONE);

                        if (((musicList) holder).titleView != null) {
                            // The root row shows the active source's label from
                            // getCurrentFolderLabel rather than ROOT_NAME. Other rows show the
                            // name without its extension and are highlighted when isCurrentTrack
                            // matches.
                            if (musicItems.get(position).name.equalsIgnoreCase(MusicFolderHelper.ROOT_NAME)) {
                                ((musicList) holder).titleView.setText(getCurrentFolderLabel());
                                ((musicList) holder).titleView.setTextColor(getResources().getColor(R.color.sbx_card_text_textcolor));
                            } else {
                                ((musicList) holder).titleView.setText(Utils.stripExtension(musicItems.get(position).name));
                                if (isCurrentTrack(Utils.stripExtension(musicItems.get(position).name))) {

                                    ((musicList) holder).titleView.setTextColor(getResources().getColor(R.color.colorAccent));
                                } else {
                                    ((musicList) holder).titleView.setTextColor(getResources().getColor(R.color.sbx_card_text_textcolor));

                                }
                            }
                        }
                        if (((musicList) holder).iconView != null) {
                            ((musicList) holder).iconView.setVisibility(View.VISIBLE);
                            // Folders get the folder icon. Files get a background that
                            // SbxCardsManager picks from the length of the name.
                            if (musicItems.get(position).isFolder) {
                                ((musicList) holder).iconView.setImageResource(R.drawable.svg_ic_folder);
                            } else
                                ((musicList) holder).iconView.setImageResource(SbxCardsManager.getBackgroundResource(musicItems.get(position).name.length()));
                        }
                    } else if (holder instanceof BreadCrumb) {
                        if (((BreadCrumb) holder).firstLabel != null) {
                            if (device != null) {
                                // The first label shows the second-to-last breadcrumb entry. For
                                // example, a path of size 3 shows entry 1 here and entry 2 in the
                                // second label. A path of size 1 shows the music string here and
                                // entry 0 in the second label. A source root entry is shown as its
                                // plain source label.
                                int i = device.folderPath.size() - 2;
                                if (i < 0) {
                                    ((BreadCrumb) holder).firstLabel.setText(getResources().getString(R.string.music));
                                } else {
                                    String dummyFolderString = device.folderPath.get(i).toString().trim();
                                    if (dummyFolderString.equalsIgnoreCase(sdCard1Label + MusicFolderHelper.ROOT_NAME)) {
                                        ((BreadCrumb) holder).firstLabel.setText(sdCard1Label);
                                    } else if (dummyFolderString.equalsIgnoreCase(sdCard2Label + MusicFolderHelper.ROOT_NAME)) {
                                        ((BreadCrumb) holder).firstLabel.setText(sdCard2Label);
                                    } else if (dummyFolderString.equalsIgnoreCase(sdCard3Label + MusicFolderHelper.ROOT_NAME)) {
                                        ((BreadCrumb) holder).firstLabel.setText(sdCard3Label);
                                    } else if (dummyFolderString.equalsIgnoreCase(sdCard4Label + MusicFolderHelper.ROOT_NAME)) {
                                        ((BreadCrumb) holder).firstLabel.setText(sdCard4Label);
                                    } else if (dummyFolderString.equalsIgnoreCase(usb1Label + MusicFolderHelper.ROOT_NAME)) {
                                        ((BreadCrumb) holder).firstLabel.setText(usb1Label);
                                    } else if (dummyFolderString.equalsIgnoreCase(usb2Label + MusicFolderHelper.ROOT_NAME)) {
                                        ((BreadCrumb) holder).firstLabel.setText(usb2Label);
                                    } else
                                        ((BreadCrumb) holder).firstLabel.setText(dummyFolderString);
                                }

                            }
                        }

                        if (((BreadCrumb) holder).secondLabel != null) {
                            if (device != null) {
                                // An empty path hides the second label and its arrow. Otherwise
                                // both become visible and the label shows the last entry, with
                                // source roots shown as their plain label.
                                int i = device.folderPath.size() - 1;
                                if (i < 0) {
                                    ((BreadCrumb) holder).secondLabel.setVisibility(View.GONE);
                                    if (((BreadCrumb) holder).arrowIcon != null)
                                        ((BreadCrumb) holder).arrowIcon.setVisibility(View.GONE);
                                } else {
                                    ((BreadCrumb) holder).secondLabel.setVisibility(View.VISIBLE);
                                    String dummyFolderString = device.folderPath.get(i).toString().trim();
                                    if (dummyFolderString.equalsIgnoreCase(sdCard1Label + MusicFolderHelper.ROOT_NAME)) {
                                        ((BreadCrumb) holder).secondLabel.setText(sdCard1Label);
                                    } else if (dummyFolderString.equalsIgnoreCase(sdCard2Label + MusicFolderHelper.ROOT_NAME)) {
                                        ((BreadCrumb) holder).secondLabel.setText(sdCard2Label);
                                    } else if (dummyFolderString.equalsIgnoreCase(sdCard3Label + MusicFolderHelper.ROOT_NAME)) {
                                        ((BreadCrumb) holder).secondLabel.setText(sdCard3Label);
                                    } else if (dummyFolderString.equalsIgnoreCase(sdCard4Label + MusicFolderHelper.ROOT_NAME)) {
                                        ((BreadCrumb) holder).secondLabel.setText(sdCard4Label);
                                    } else if (dummyFolderString.equalsIgnoreCase(usb1Label + MusicFolderHelper.ROOT_NAME)) {
                                        ((BreadCrumb) holder).secondLabel.setText(usb1Label);
                                    } else if (dummyFolderString.equalsIgnoreCase(usb2Label + MusicFolderHelper.ROOT_NAME)) {
                                        ((BreadCrumb) holder).secondLabel.setText(usb2Label);
                                    } else
                                        ((BreadCrumb) holder).secondLabel.setText(dummyFolderString);
                                    if (((BreadCrumb) holder).arrowIcon != null)
                                        ((BreadCrumb) holder).arrowIcon.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        if (((BreadCrumb) holder).separatorView != null) {

                        }
                        if (((BreadCrumb) holder).arrowIcon != null) {

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only type 2 inflates the entry layout. Types 1 and 0 both inflate the breadcrumb layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View view;
            if (viewType == 2) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.musicfolder_item_listview, parent, false);
                    viewHolder = new musicList(view);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.musicfolder_item_breadcrumb, parent, false);
                viewHolder = new BreadCrumb(view);
            }
            return viewHolder;

        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
        }

    }
}
