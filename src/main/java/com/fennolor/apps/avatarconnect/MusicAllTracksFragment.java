/*
 * Lists the tracks of one music source on the connected device, with a shuffle row as the list
 * header, and reloads the list when device broadcasts report a mode, button, view or connection
 * change. A reload runs LoadMusiclistAsyncTask, which only polls the remote manager for the track
 * count. Handler messages 5 and 6 switch between a progress bar and the list while it runs. The
 * adapter takes its row count from musicListSize and reads each row from the device's shared
 * musicList, so rows not yet fetched show a loading text. Taps go through the handler to
 * playTrackAt, and the receiver, pending load and scroll position follow the fragment lifecycle:
 * set up in onActivityCreated/onResume, torn down and saved in onPause.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.MusicPlaylistItem;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.io.InputStream;
import java.net.URL;

public class MusicAllTracksFragment extends Fragment {
    /**
     * Fetches only the track count; the track entries are read later by the adapter from
     * sbxDevice.musicList. onPreExecute hides the list, doInBackground polls on a worker thread,
     * and onPostExecute publishes the count, restores the scroll position and asks the device for
     * the first batch of items.
     */
    private class LoadMusiclistAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        protected Boolean doInBackground(final Integer... integers) {
            Log.error("AvatarConnect.MusicAllTracksFragment", "[doInBackground]");
            // -1 means no count yet; any negative value from getMusicListSize is treated as not
            // ready.
            int musicListSize = -1;
            try {
                // poll for the list size for up to 60 seconds
                int n = 60000;
                // 60000 ms spent in 500 ms steps gives at most 120 polls, about one minute; the
                // loop also stops early on cancel or on the first count that is zero or more.
                while (!this.isCancelled() && musicListSize < 0 && n > 0) {
                    musicListSize = MusicAllTracksFragment.this.sbxDeviceManager.getRemoteManager().getMusicListSize();
                    Log.debug("AvatarConnect.MusicAllTracksFragment", "[doInBackground] getMusicListSize " + musicListSize);
                    if (musicListSize >= 0) {
                        break;
                    }
                    Thread.sleep(500L);
                    n -= 500;
                }
                // Timed out with no count: loadedListSize keeps the 0 set in onPreExecute, so
                // onPostExecute shows an empty list.
                if (musicListSize < 0) {
                    return false;
                }
                // Only loadedListSize is written on the worker thread; the adapter's count
                // musicListSize is copied from it in onPostExecute on the UI thread.
                MusicAllTracksFragment.this.loadedListSize = musicListSize;
                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so this return
                // value is not shown in that case.
                if (this.isCancelled()) {
                    return false;
                }
                return true;
            }
            catch (Throwable e){
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            Log.error("AvatarConnect.MusicAllTracksFragment", "[onPreExecute]");
            if (MusicAllTracksFragment.this.handler != null) {
                MusicAllTracksFragment.this.handler.removeMessages(6);
                MusicAllTracksFragment.this.handler.removeMessages(5);
                MusicAllTracksFragment.this.handler.sendEmptyMessageDelayed(5, 800L);
            }
            if (MusicAllTracksFragment.this.emptyView != null) {
                MusicAllTracksFragment.this.emptyView.setVisibility(View.GONE);
            }
            if (MusicAllTracksFragment.this.refreshLayout != null) {
                MusicAllTracksFragment.this.refreshLayout.setVisibility(View.INVISIBLE);
            }
            if (MusicAllTracksFragment.this.listView != null) {
                MusicAllTracksFragment.this.listView.setVisibility(View.INVISIBLE);
            }
            // Reset so that a timed-out or failed poll publishes a count of 0, not the previous
            // list's count.
            MusicAllTracksFragment.this.loadedListSize = 0;
        }

        protected void onProgressUpdate(final Integer... array) {
            Log.error("AvatarConnect.MusicAllTracksFragment", "[onProgressUpdate]");
        }

        protected void onPostExecute(final Boolean b) {
            Log.error("AvatarConnect.MusicAllTracksFragment", "[onPostExecute]");
            // Dropping a pending message 5 keeps the progress bar from appearing after the load
            // has ended; message 6 hides it and shows the list.
            if (MusicAllTracksFragment.this.handler != null) {
                MusicAllTracksFragment.this.handler.removeMessages(5);
                MusicAllTracksFragment.this.handler.removeMessages(6);
                MusicAllTracksFragment.this.handler.sendEmptyMessage(6);
            }
            // Example: a count of 42 makes the adapter report 42 rows; rows whose entries are not
            // yet in musicList render as loading placeholders.
            MusicAllTracksFragment.this.musicListSize = MusicAllTracksFragment.this.loadedListSize;
            if (MusicAllTracksFragment.this.adapter != null) {
                MusicAllTracksFragment.this.adapter.notifyDataSetChanged();
                MusicAllTracksFragment.this.updateEmptyState();
            }
            if (MusicAllTracksFragment.this.refreshLayout != null) {
                MusicAllTracksFragment.this.refreshLayout.setVisibility(View.VISIBLE);
            }
            if (MusicAllTracksFragment.this.listView != null) {
                MusicAllTracksFragment.this.listView.setVisibility(View.VISIBLE);
                // In playlist mode the device's current track is placed 30 dp below the top;
                // otherwise the position and pixel offset saved in onPause or restored from the
                // saved state are reapplied.
                if (MusicAllTracksFragment.this.isPlaylistMode) {
                    MusicAllTracksFragment.this.listView.setSelectionFromTop(MusicAllTracksFragment.this.sbxDevice.currentTrackIndex, (int)Utils.dipToPixels(30.0F));
                }
                else {
                    MusicAllTracksFragment.this.listView.setSelectionFromTop(MusicAllTracksFragment.this.scrollPos, MusicAllTracksFragment.this.scrollPosY);
                }
            }
            // Items are requested when nothing has been requested yet (lastRequestedIndex below 0)
            // or the remote manager reports the list outdated; the new count is passed to the
            // remote manager first.
            if (MusicAllTracksFragment.this.sbxDevice.lastRequestedIndex < 0 || MusicAllTracksFragment.this.sbxDeviceManager.getRemoteManager().isMusicListOutdated()) {
                MusicAllTracksFragment.this.sbxDeviceManager.getRemoteManager().setMusicListSize(MusicAllTracksFragment.this.loadedListSize);
                final int lastRequestedIndex = MusicAllTracksFragment.this.sbxDevice.lastRequestedIndex;
                final int nextIndex = MusicAllTracksFragment.this.sbxDevice.lastRequestedIndex + 1;
                // Example: lastRequestedIndex -1 gives nextIndex 0, so 5 items from index 0 are
                // requested if the list has any track; an empty list requests nothing.
                if (nextIndex < MusicAllTracksFragment.this.musicListSize) {
                    MusicAllTracksFragment.this.sbxDeviceManager.getRemoteManager().requestMusicItems(nextIndex, 5);
                }
            }
        }

        @Override
        protected void onCancelled() {
            Log.error("AvatarConnect.MusicAllTracksFragment", "[onCancelled]");
            if (MusicAllTracksFragment.this.loadTask == null && MusicAllTracksFragment.this.handler != null) {
                MusicAllTracksFragment.this.handler.removeMessages(5);
                MusicAllTracksFragment.this.handler.removeMessages(6);
                MusicAllTracksFragment.this.handler.sendEmptyMessage(6);
            }
        }
    }
    /**
     * Downloads a bitmap from the URL passed as the first execute argument and sets it on
     * imageView, which must be assigned before execute. Raw AsyncTask, so the parameters arrive as
     * Object[] and are cast to String[].
     */
    private class DownloadImageTask extends AsyncTask {
        ImageView imageView;

        protected Bitmap downloadBitmap(final String... array) {
            final String val = array[0];
            Bitmap decodeStream = null;
            try {
                // Any exception while opening or decoding is logged and null is returned, so
                // showBitmap then clears the image; a stream that does not decode also yields
                // null.
                final InputStream in = new URL(val).openStream();
                try {
                    decodeStream = BitmapFactory.decodeStream(in);
                } finally {
                    // The finally block closes the stream even when decoding throws.
                    in.close();
                }
            }
            catch (Exception ex) {
                Log.verbose("Error", ex.getMessage());
                ex.printStackTrace();
            }
            return decodeStream;
        }

        protected void showBitmap(final Bitmap imageBitmap) {
            this.imageView.setImageBitmap(imageBitmap);
        }

        protected Object doInBackground(final Object[] array) {
            return this.downloadBitmap((String[])array);
        }

        protected void onPostExecute(final Object o) {
            this.showBitmap((Bitmap)o);
        }
    }

    /**
     * getCount returns musicListSize while getItem reads sbxDevice.musicList, so the count can be
     * larger than the number of loaded entries; getView fills those extra rows with a loading
     * placeholder.
     */
    private class MusicListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        MusicListAdapter() {
            // Needs an attached fragment for getContext, so the adapter is built in initViews,
            // which onActivityCreated calls.
            this.inflater = (LayoutInflater)MusicAllTracksFragment.this.getContext().getSystemService("layout_inflater");
        }

        public int getCount() {
            return MusicAllTracksFragment.this.musicListSize;
        }

        public Object getItem(final int n) {
            Object value = null;
            try {
                // Locks the shared list so the size check and the get see the same contents;
                // positions outside the loaded range return null and do not throw.
                synchronized (MusicAllTracksFragment.this.sbxDevice.musicList) {
                    if (n >= 0 && n < MusicAllTracksFragment.this.sbxDevice.musicList.size()) {
                        value = MusicAllTracksFragment.this.sbxDevice.musicList.get(n);
                    }
                }
                return value;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return value;
        }

        public long getItemId(final int n) {
            return 0L;
        }

        public View getView(final int n, View inflate, final ViewGroup viewGroup) {
            ViewHolder tag;
            try {
                // A recycled row is reused only if its tag is a ViewHolder made for
                // music_list_item; any other view is replaced by a newly inflated row and holder.
                if (inflate != null && inflate.getTag() != null && ((ViewHolder)inflate.getTag()).layoutId == R.layout.music_list_item) {
                    tag = (ViewHolder)inflate.getTag();
                }
                else {
                    tag = new ViewHolder();
                    inflate = this.inflater.inflate(R.layout.music_list_item, viewGroup, false);
                    tag.layoutId = R.layout.music_list_item;
                    tag.trackNameView = (TextView)inflate.findViewById(R.id.playlist_TrackName);
                    tag.albumNameView = (TextView)inflate.findViewById(R.id.playlist_AlbumName);
                    tag.artistNameView = (TextView)inflate.findViewById(R.id.playlist_ArtistName);
                    tag.albumArtView = (ImageView)inflate.findViewById(R.id.playlist_AlbumArt);
                    inflate.setTag(tag);
                }
                final MusicPlaylistItem musicPlaylistItem = (MusicPlaylistItem)this.getItem(n);
                // An entry counts as loaded only if it has a non-empty fileName; anything else
                // gets the placeholder branch below.
                if (musicPlaylistItem != null && musicPlaylistItem.fileName != null && !musicPlaylistItem.fileName.isEmpty()) {
                    if (tag.trackNameView != null) {
                        // The title is shown when present, with the file name as fallback.
                        if (musicPlaylistItem.title != null) {
                            tag.trackNameView.setText((CharSequence)musicPlaylistItem.title);
                        }
                        else if (musicPlaylistItem.fileName != null) {
                            tag.trackNameView.setText((CharSequence)musicPlaylistItem.fileName);
                        }
                        else {
                            tag.trackNameView.setText(R.string.loading);
                        }
                    }
                    if (tag.albumNameView != null) {
                        if (musicPlaylistItem.album != null) {
                            tag.albumNameView.setText((CharSequence)musicPlaylistItem.album);
                        }
                        else {
                            tag.albumNameView.setText(R.string.unknown_album);
                        }
                        // Album and artist text are set but the views are hidden, as is the album
                        // art, so each row shows only the track name.
                        tag.albumNameView.setVisibility(View.GONE);
                    }
                    if (tag.artistNameView != null) {
                        if (musicPlaylistItem.artist != null) {
                            tag.artistNameView.setText((CharSequence)musicPlaylistItem.artist);
                        }
                        else {
                            tag.artistNameView.setText(R.string.unknown_artist);
                        }
                        tag.artistNameView.setVisibility(View.GONE);
                    }
                    if (tag.albumArtView != null) {
                        tag.albumArtView.setVisibility(View.GONE);
                    }
                    Log.debug("AvatarConnect.MusicAllTracksFragment", "=== index " + musicPlaylistItem.index);
                    Log.debug("AvatarConnect.MusicAllTracksFragment", "artist " + musicPlaylistItem.artist);
                    Log.debug("AvatarConnect.MusicAllTracksFragment", "album " + musicPlaylistItem.album);
                    Log.debug("AvatarConnect.MusicAllTracksFragment", "filename " + musicPlaylistItem.fileName);
                    Log.debug("AvatarConnect.MusicAllTracksFragment", "title " + musicPlaylistItem.title);
                    Log.debug("AvatarConnect.MusicAllTracksFragment", "genre " + musicPlaylistItem.genre);
                }
                else {
                    // Placeholder row: loading text, and the secondary fields cleared so a
                    // recycled row shows nothing from its previous track.
                    if (tag.trackNameView != null) {
                        tag.trackNameView.setText(R.string.loading);
                    }
                    if (tag.albumNameView != null) {
                        tag.albumNameView.setText((CharSequence)null);
                        tag.albumNameView.setVisibility(View.GONE);
                    }
                    if (tag.artistNameView != null) {
                        tag.artistNameView.setText((CharSequence)null);
                        tag.artistNameView.setVisibility(View.GONE);
                    }
                    if (tag.albumArtView != null) {
                        tag.albumArtView.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return inflate;
        }

        public boolean isEnabled(final int n) {
            return true;
        }

        /**
         * Caches the row's child views; layoutId lets getView check that a recycled row was built
         * from music_list_item.
         */
        class ViewHolder {
            int layoutId = 0;
            ImageView albumArtView = null;
            TextView albumNameView = null;
            TextView artistNameView = null;
            TextView trackNameView = null;

        }
    }

    /**
     * The current count load; set to null when it is cancelled, and onCancelled reads it to tell a
     * replaced load from a stopped one.
     */
    private LoadMusiclistAsyncTask loadTask;
    private SbxDeviceManager sbxDeviceManager;
    private SbxDevice sbxDevice;
    /**
     * Keeps registerDeviceReceiver and unregisterDeviceReceiver paired, since onActivityCreated
     * and onResume both register.
     */
    private boolean receiverRegistered;
    /**
     * Only set from saved state here; chooses the scroll target after a load and removes bottom
     * padding in initViews.
     */
    private boolean isPlaylistMode;

    /**
     * First visible list position and that row's top offset in pixels, saved in onPause and
     * onSaveInstanceState and reapplied after each load; reset to 0 on a mode switch or when the
     * swipe refresh reloads.
     */
    private int scrollPos;
    private int scrollPosY;
    private TextView emptyView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private MusicListAdapter adapter;

    /**
     * The device mode this fragment lists, compared with sbxDevice.deviceMode; 1 and 2 pick the
     * first and second entries of the source availability array.
     */
    private int sourceMode = 1;
    /**
     * The adapter's row count; changed only on the UI thread.
     */
    private int musicListSize;
    /**
     * Count from the latest load, written by LoadMusiclistAsyncTask and copied to musicListSize in
     * onPostExecute.
     */
    private int loadedListSize;
    /**
     * Runs on the UI thread for the actions added in registerDeviceReceiver.
     */
    private BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")) {
                Log.debug("AvatarConnect.MusicAllTracksFragment", "[ACTION_REFRESH_DEVICE_MODE]");
                // If the device is on another mode, message 2 is posted after 1 s, and any pending
                // one is removed first so repeated broadcasts give one refresh. If the modes
                // match, the list reloads from the top.
                if (MusicAllTracksFragment.this.sbxDevice.deviceMode != MusicAllTracksFragment.this.sourceMode) {
                    if (MusicAllTracksFragment.this.handler != null) {
                        MusicAllTracksFragment.this.handler.removeMessages(2);
                        MusicAllTracksFragment.this.handler.sendEmptyMessageDelayed(2, 1000L);
                    }
                }
                else {
                    if (MusicAllTracksFragment.this.handler != null) {
                        MusicAllTracksFragment.this.handler.removeMessages(2);
                    }
                    MusicAllTracksFragment.this.scrollPos = 0;
                    MusicAllTracksFragment.this.scrollPosY = 0;
                    MusicAllTracksFragment.this.reloadMusicList();
                }
            }
            else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
                Log.debug("AvatarConnect.MusicAllTracksFragment", "[ACTION_REFRESH_DEVICE]");
            }
            else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
                Log.debug("AvatarConnect.MusicAllTracksFragment", "[ACTION_REFRESH_HW_BUTTON]");
                if (MusicAllTracksFragment.this.sbxDeviceManager.isConnected()) {
                    // A running load is left alone. Otherwise a changed remote count triggers a
                    // full reload and an equal count only redraws the rows. When disconnected,
                    // reloadMusicList empties the list.
                    if (MusicAllTracksFragment.this.loadTask == null || MusicAllTracksFragment.this.loadTask.getStatus() != AsyncTask.Status.RUNNING) {
                        if (MusicAllTracksFragment.this.sbxDeviceManager.getRemoteManager().getMusicListSize() != musicListSize) {
                            MusicAllTracksFragment.this.reloadMusicList();
                        }
                        else if (MusicAllTracksFragment.this.adapter != null) {
                            MusicAllTracksFragment.this.adapter.notifyDataSetChanged();
                            MusicAllTracksFragment.this.updateEmptyState();
                        }
                    }
                }
                else {
                    MusicAllTracksFragment.this.reloadMusicList();
                }
            }
            else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                Log.debug("AvatarConnect.MusicAllTracksFragment", "[ACTION_REFRESH_VIEW]");
                if (MusicAllTracksFragment.this.sbxDeviceManager.isConnected()) {
                    // Handled the same way as the hardware-button refresh above.
                    if (MusicAllTracksFragment.this.loadTask == null || MusicAllTracksFragment.this.loadTask.getStatus() != AsyncTask.Status.RUNNING) {
                        if (MusicAllTracksFragment.this.sbxDeviceManager.getRemoteManager().getMusicListSize() != musicListSize) {
                            MusicAllTracksFragment.this.reloadMusicList();
                        }
                        else if (MusicAllTracksFragment.this.adapter != null) {
                            MusicAllTracksFragment.this.adapter.notifyDataSetChanged();
                            MusicAllTracksFragment.this.updateEmptyState();
                        }
                    }
                }
                else {
                    MusicAllTracksFragment.this.reloadMusicList();
                }
            }
            else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) {
                Log.debug("AvatarConnect.MusicAllTracksFragment", "[ACTION_ON_DEVICE_DISCONNECTED]");
                MusicAllTracksFragment.this.reloadMusicList();
            }
            else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SONGLIST")) {
                // New entries in musicList are redrawn without fetching the count again.
                Log.debug("AvatarConnect.MusicAllTracksFragment", "[ACTION_REFRESH_SONGLIST]");
                if (MusicAllTracksFragment.this.adapter != null) {
                    MusicAllTracksFragment.this.adapter.notifyDataSetChanged();
                    MusicAllTracksFragment.this.updateEmptyState();
                }
            }
        }
    };
    private View shuffleHeaderView;

    /**
     * Runs on the thread that created the fragment. Message codes: 1 plays the list position in
     * arg1, 2 refreshes the source view, 3 and 4 start and stop the swipe spinner, 5 shows the
     * progress bar, and 6 shows the list.
     */
    @SuppressLint({"HandlerLeak"})
    public final Handler handler = new Handler() {
        public void handleMessage(final Message message) {
            switch (message.what) {
                case 1: {
                    MusicAllTracksFragment.this.playTrackAt(message.arg1);
                    break;
                }
                case 2: {
                    MainActivity.refreshSourceView(MusicAllTracksFragment.this.getActivity());
                    break;
                }
                case 3: {
                    if (MusicAllTracksFragment.this.refreshLayout != null) {
                        MusicAllTracksFragment.this.refreshLayout.setRefreshing(true);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (MusicAllTracksFragment.this.refreshLayout != null) {
                        MusicAllTracksFragment.this.refreshLayout.setRefreshing(false);
                        break;
                    }
                    break;
                }
                case 5: {
                    if (MusicAllTracksFragment.this.emptyView != null) {
                        MusicAllTracksFragment.this.emptyView.setVisibility(View.GONE);
                    }
                    if (MusicAllTracksFragment.this.refreshLayout != null) {
                        MusicAllTracksFragment.this.refreshLayout.setVisibility(View.INVISIBLE);
                    }
                    if (MusicAllTracksFragment.this.listView != null) {
                        MusicAllTracksFragment.this.listView.setVisibility(View.INVISIBLE);
                    }
                    if (MusicAllTracksFragment.this.progressBar != null) {
                        MusicAllTracksFragment.this.progressBar.setVisibility(View.VISIBLE);
                        break;
                    }
                    break;
                }
                // updateEmptyState may hide the list again right after this if the count is 0.
                case 6: {
                    if (MusicAllTracksFragment.this.progressBar != null) {
                        MusicAllTracksFragment.this.progressBar.setVisibility(View.GONE);
                    }
                    if (MusicAllTracksFragment.this.refreshLayout != null) {
                        MusicAllTracksFragment.this.refreshLayout.setVisibility(View.VISIBLE);
                    }
                    if (MusicAllTracksFragment.this.listView != null) {
                        MusicAllTracksFragment.this.listView.setVisibility(View.VISIBLE);
                    }
                    MusicAllTracksFragment.this.updateEmptyState();
                    break;
                }
            }
        }
    };

    public MusicAllTracksFragment() {
        this.sbxDeviceManager = null;
        this.sbxDevice = null;
        this.receiverRegistered = false;
        this.loadTask = null;
        this.isPlaylistMode = false;
        this.scrollPos = 0;
        this.scrollPosY = 0;
        this.emptyView = null;
        this.progressBar = null;
        this.refreshLayout = null;
        this.listView = null;
        this.adapter = null;
        this.musicListSize = 0;
        this.loadedListSize = 0;
    }

    /**
     * n is a ListView position, with the shuffle header at 0, so adapter item n-1 is the track.
     * Example: tapping position 3 reads adapter item 2 and plays its index, or asks the remote
     * manager for the track index if that item is not loaded. A negative index plays nothing, and
     * playTrack returning false shows a playback error.
     */
    private void playTrackAt(final int n) {
        try {
            if (this.sbxDeviceManager.isConnected()) {
                // position 0 is the shuffle header
                if (n == 0) {
                    // The header row sets play mode 3 and starts playback.
                    this.sbxDeviceManager.getRemoteManager().setPlayMode(3);
                    this.sbxDeviceManager.getRemoteManager().play();
                }
                else if (this.adapter != null) {
                    final int n2 = n - 1;
                    final MusicPlaylistItem musicPlaylistItem = (MusicPlaylistItem)this.adapter.getItem(n2);
                    int trackIndex = 0;
                    if (musicPlaylistItem != null) {
                        trackIndex = musicPlaylistItem.index;
                    }
                    else {
                        trackIndex = this.sbxDeviceManager.getRemoteManager().getTrackIndex(n2);
                    }
                    if (trackIndex >= 0 && !this.sbxDeviceManager.getRemoteManager().playTrack(trackIndex, musicPlaylistItem != null ? musicPlaylistItem.fileName : null, false)) {
                        MainActivity.showPlaybackError(this.getActivity());
                    }
                }
            }
            else {
                MainActivity.showDeviceNotConnected(this.getActivity());
            }
        }
        catch (Exception ex2){
            ex2.printStackTrace();
        }
    }

    /**
     * Needs getActivity to be non-null; the flag stops a second registration when onResume follows
     * onActivityCreated.
     */
    private void registerDeviceReceiver() {
        if (!this.receiverRegistered) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SONGLIST");
            this.getActivity().registerReceiver(this.musicReceiver, intentFilter);
        }
        this.receiverRegistered = true;
    }

    /**
     * Unregisters only after a registration, so a second call does not pass an unknown receiver to
     * the activity.
     */
    private void unregisterDeviceReceiver() {
        if (this.receiverRegistered) {
            this.getActivity().unregisterReceiver(this.musicReceiver);
        }
        this.receiverRegistered = false;
    }

    /**
     * Returns the fragment so it can be configured right after construction; a saved mSourceMode
     * replaces this value in onActivityCreated.
     */
    public Fragment setSourceMode(final int sourceMode) {
        this.sourceMode = sourceMode;
        return this;
    }

    /**
     * Requires getView to be non-null, so it runs after onCreateView. The header is added before
     * setAdapter, which older platform versions require for addHeaderView.
     */
    public void initViews() {
        this.emptyView = (TextView)this.getView().findViewById(R.id.musiclist_Empty);
        this.progressBar = (ProgressBar)this.getView().findViewById(R.id.musiclist_ProgressBar);
        this.refreshLayout = (SwipeRefreshLayout)this.getView().findViewById(R.id.musiclist_MainListRefreshLayout);
        if (this.refreshLayout != null) {
            this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    // Reloads only when every item up to the end has been requested: with 10
                    // tracks and lastRequestedIndex 9, n is 10 and the list reloads from index 0
                    // (lastRequestedIndex -1 makes onPostExecute request again); with
                    // lastRequestedIndex 4 nothing reloads. In both cases message 4 stops the
                    // spinner after 1 s.
                    final int n = MusicAllTracksFragment.this.sbxDevice.lastRequestedIndex + 1;
                    final int musicListSize = MusicAllTracksFragment.this.musicListSize;
                    if (musicListSize > 0 && n >= musicListSize) {
                        MusicAllTracksFragment.this.scrollPos = 0;
                        MusicAllTracksFragment.this.scrollPosY = 0;
                        MusicAllTracksFragment.this.sbxDevice.lastRequestedIndex = -1;
                        MusicAllTracksFragment.this.reloadMusicList();
                    }
                    if (MusicAllTracksFragment.this.handler != null) {
                        MusicAllTracksFragment.this.handler.removeMessages(4);
                        MusicAllTracksFragment.this.handler.sendEmptyMessageDelayed(4, 1000L);
                    }
                }
            });
            this.refreshLayout.setVisibility(View.INVISIBLE);
        }
        this.shuffleHeaderView = this.getActivity().getLayoutInflater().inflate(R.layout.music_shuffle_item, (ViewGroup)null);
        this.listView = (ListView)this.getView().findViewById(R.id.musiclist_MainList);
        if (this.listView != null) {
            this.listView.addHeaderView(this.shuffleHeaderView);
            this.adapter = new MusicListAdapter();
            this.listView.setAdapter(this.adapter);
            if (this.isPlaylistMode) {
                this.getView().setPadding(this.getView().getLeft(), this.getView().getTop(), this.getView().getRight(), 0);
            }
            // The list stays hidden until a load ends or updateEmptyState finds rows to show.
            this.listView.setVisibility(View.INVISIBLE);
        }
    }

    public void setItemClickListener() {
        if (this.listView != null) {
            this.listView.setOnItemClickListener((AdapterView.OnItemClickListener)new AdapterView.OnItemClickListener() {
                public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                    Log.debug("AvatarConnect.MusicAllTracksFragment", "position " + n);
                    try {
                        if (MusicAllTracksFragment.this.sbxDeviceManager.isConnected()) {
                            if (MusicAllTracksFragment.this.handler != null) {
                                MusicAllTracksFragment.this.handler.removeMessages(1);
                                // The position goes in arg1 and plays after 1 s; a new tap within
                                // that second removes the pending message, so only the last tap
                                // plays.
                                MusicAllTracksFragment.this.handler.sendMessageDelayed(MusicAllTracksFragment.this.handler.obtainMessage(1, n, 0), 1000L);
                            }
                        }
                        else {
                            MainActivity.showDeviceNotConnected(MusicAllTracksFragment.this.getActivity());
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Example: sourceMode 2 with availability {true, false} returns false; modes other than 1 and
     * 2 always return false.
     */
    public boolean hasSourceContent() {
        final boolean[] d = this.sbxDeviceManager.getRemoteManager().getSourceAvailability();
        return (this.sourceMode == 1 && d[0]) || (this.sourceMode == 2 && d[1]);
    }

    /**
     * Any running load is cancelled first so two loads never run at once. A new load starts only
     * when connected and the device is on this fragment's mode; otherwise the count drops to 0 and
     * the empty state is shown.
     */
    public void reloadMusicList() {
        if (this.sbxDeviceManager.isConnected()) {
            try {
                if (this.loadTask != null) {
                    this.loadTask.cancel(true);
                    this.loadTask = null;
                }
                if (this.sbxDevice.deviceMode == this.sourceMode) {
                    (this.loadTask = new LoadMusiclistAsyncTask()).execute(new Integer[] { this.sbxDevice.deviceMode });
                }
                else {
                    this.musicListSize = 0;
                    if (this.adapter != null) {
                        this.adapter.notifyDataSetChanged();
                        this.updateEmptyState();
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            try {
                if (this.loadTask != null) {
                    this.loadTask.cancel(true);
                    this.loadTask = null;
                }
                this.musicListSize = 0;
                if (this.adapter != null) {
                    this.adapter.notifyDataSetChanged();
                    this.updateEmptyState();
                }
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Picks the empty text first: a missing card or drive, then a mode mismatch (blank text plus a
     * debounced message 2), then plain no-music. Then sets visibility: hidden during a running
     * load, shown with the list hidden when the count is 0, and hidden with the list shown
     * otherwise.
     */
    public void updateEmptyState() {
        if (this.emptyView != null) {
            if (this.sbxDeviceManager.isConnected()) {
                if (this.sourceMode == 1 && !this.hasSourceContent()) {
                    this.emptyView.setText(R.string.no_music_insert_sdcard);
                }
                else if (this.sourceMode == 2 && !this.hasSourceContent()) {
                    this.emptyView.setText(R.string.no_music_insert_usb);
                }
                else if (this.sbxDevice.deviceMode != this.sourceMode) {
                    this.emptyView.setText((CharSequence)"");
                    if (this.handler != null) {
                        this.handler.removeMessages(2);
                        this.handler.sendEmptyMessageDelayed(2, 1000L);
                    }
                }
                else {
                    this.emptyView.setText(R.string.no_music);
                }
            }
            else {
                this.emptyView.setText(R.string.no_music);
            }
            if (this.loadTask != null && this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                this.emptyView.setVisibility(View.GONE);
            }
            else if (this.adapter.getCount() <= 0) {
                this.emptyView.setVisibility(View.VISIBLE);
                if (this.refreshLayout != null) {
                    this.refreshLayout.setVisibility(View.INVISIBLE);
                }
                if (this.listView != null) {
                    this.listView.setVisibility(View.INVISIBLE);
                }
            }
            else {
                this.emptyView.setVisibility(View.GONE);
                if (this.refreshLayout != null) {
                    this.refreshLayout.setVisibility(View.VISIBLE);
                }
                if (this.listView != null) {
                    this.listView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The device manager and device are fetched before initViews, because the adapter, refresh
     * listener and handler read sbxDevice. The bundle keys match those written in
     * onSaveInstanceState.
     */
    public void onActivityCreated(final Bundle bundle) {
        Log.error("AvatarConnect.MusicAllTracksFragment", "[onActivityCreated]");
        super.onActivityCreated(bundle);
        this.sbxDeviceManager = AppServices.getInstance().getDeviceManager();
        this.sbxDevice = this.sbxDeviceManager.getDevice();
        if (bundle != null) {
            this.sourceMode = bundle.getInt("mSourceMode", 1);
            this.isPlaylistMode = bundle.getBoolean("mIsPlaylistMode", false);
            this.scrollPos = bundle.getInt("mScrollPos", 0);
            this.scrollPosY = bundle.getInt("mScrollPosY", 0);
        }
        this.initViews();
        this.setItemClickListener();
        this.registerDeviceReceiver();
    }

    public void onConfigurationChanged(final Configuration configuration) {
        Log.error("AvatarConnect.MusicAllTracksFragment", "[onConfigurationChanged]");
        super.onConfigurationChanged(configuration);
    }

    public void onCreate(final Bundle bundle) {
        Log.error("AvatarConnect.MusicAllTracksFragment", "[onCreate]");
        super.onCreate(bundle);
    }

    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_music_list, viewGroup, false);
    }

    /**
     * Clears message codes 0 to 6, which covers every code the handler uses, so no delayed message
     * runs after destruction.
     */
    public void onDestroy() {
        if (this.handler != null) {
            for (int i = 0; i < 7; ++i) {
                this.handler.removeMessages(i);
            }
        }
        Log.error("AvatarConnect.MusicAllTracksFragment", "[onDestroy]");
        super.onDestroy();
    }

    public void onDestroyView() {
        Log.error("AvatarConnect.MusicAllTracksFragment", "[onDestroyView]");
        super.onDestroyView();
    }

    public void onDetach() {
        Log.error("AvatarConnect.MusicAllTracksFragment", "[onDetach]");
        super.onDetach();
    }

    public void onPause() {
        Log.debug("AvatarConnect.MusicAllTracksFragment", "[onPause]");
        super.onPause();
        // Cancelling here stops the polling loop. loadTask is null by the time onCancelled runs,
        // so that callback posts message 6.
        try {
            if (this.loadTask != null) {
                this.loadTask.cancel(true);
                this.loadTask = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.unregisterDeviceReceiver();
        if (this.listView != null) {
            // Saves the first visible position and its row's top offset; for example a top of -25
            // means that row was scrolled 25 px above the list edge.
            this.scrollPos = this.listView.getFirstVisiblePosition();
            final View child = this.listView.getChildAt(0);
            if (child != null) {
                this.scrollPosY = child.getTop();
            }
        }
    }

    /**
     * Fetches the manager and device again and re-registers the receiver. If connected, the source
     * has content and the device is on another mode, it only asks the device to switch; the
     * receiver reloads when a REFRESH_DEVICE_MODE broadcast finds the modes matching. Otherwise it
     * reloads, which also clears the list when disconnected.
     */
    public void onResume() {
        Log.debug("AvatarConnect.MusicAllTracksFragment", "[onResume]");
        super.onResume();
        this.sbxDeviceManager = AppServices.getInstance().getDeviceManager();
        this.sbxDevice = this.sbxDeviceManager.getDevice();
        this.registerDeviceReceiver();
        if (this.sbxDeviceManager.isConnected() && this.hasSourceContent() && this.sbxDevice.deviceMode != this.sourceMode) {
            this.sbxDeviceManager.getRemoteManager().setDeviceMode(this.sourceMode, 0);
        }
        else {
            this.reloadMusicList();
        }
    }

    public void onSaveInstanceState(final Bundle bundle) {
        bundle.putInt("mSourceMode", this.sourceMode);
        bundle.putBoolean("mIsPlaylistMode", this.isPlaylistMode);
        // mScrollPosY is written only when a row exists; onActivityCreated then reads the default
        // of 0.
        if (this.listView != null) {
            bundle.putInt("mScrollPos", this.listView.getFirstVisiblePosition());
            final View child = this.listView.getChildAt(0);
            if (child != null) {
                bundle.putInt("mScrollPosY", child.getTop());
            }
        }
        Log.error("AvatarConnect.MusicAllTracksFragment", "[onSaveInstanceState]");
        super.onSaveInstanceState(bundle);
    }

    public void onStart() {
        Log.error("AvatarConnect.MusicAllTracksFragment", "[onStart]");
        super.onStart();
    }

    public void onStop() {
        Log.error("AvatarConnect.MusicAllTracksFragment", "[onStop]");
        super.onStop();
        // Same clearing as onDestroy, so delayed taps, refreshes and progress changes do not run
        // while stopped.
        if (this.handler != null) {
            for (int i = 0; i < 7; ++i) {
                this.handler.removeMessages(i);
            }
        }
    }
}
