/*
 * Shows the playlist of the connected device as a list, with the playing track highlighted, and
 * plays a track when its row is tapped. reloadList starts LoadMusiclistAsyncTask, which polls the
 * remote manager in the background for the playlist size and then hands it to the adapter on the
 * main thread. The adapter reports that size as its row count and reads each row from the device's
 * shared musicList, so rows not yet loaded show a loading label. Broadcasts from the app logic,
 * lifecycle callbacks and the Handler's numbered messages drive reloads, visibility changes and
 * playback, all on the main thread.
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
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.logic.sbxapplogic.MusicPlaylistItem;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.io.InputStream;
import java.net.URL;

/**
 * Views are bound in onActivityCreated, so onCreateView must have returned a view by then;
 * deviceManager and device are fetched there and again in each onResume.
 */
public class MusicNowPlayingListFragment extends Fragment {
	final private String TAG								= "AvatarConnect.MusicNowPlayingListFragment";
	private SbxDeviceManager deviceManager					= null;
	private SbxDevice device								= null;
	/**
	 * Tracks whether receiver is registered, so repeated register or unregister calls from
	 * onActivityCreated, onResume and onPause stay balanced.
	 */
	private boolean receiverRegistered						= false;
	/**
	 * At most one load runs at a time: every path that starts a load cancels and clears this
	 * first, and updateEmptyState and the receiver check its status to skip work while it runs.
	 */
	private LoadMusiclistAsyncTask loadTask					= null;
	/**
	 * First visible row and its top offset in pixels, taken from the saved state or in onPause,
	 * and reset to 0 on a device mode change.
	 */
	private int scrollPos									= 0;
	private int scrollPosY									= 0;
	private TextView emptyView								= null;
	private ProgressBar progressBar							= null;
	private SwipeRefreshLayout refreshLayout				= null;
	private ListView listView								= null;
	private MusicListAdapter adapter						= null;
	/**
	 * Row count the adapter reports; set only on the main thread, from pendingSize after a load or
	 * to 0 when there is no playlist.
	 */
	private int listSize									= 0;
	/**
	 * Written by the background load and copied into listSize in applyResult, so the adapter never
	 * sees a size change mid-layout.
	 */
	private int pendingSize									= 0;
	private Menu menu                                       = null;
	private Toolbar toolbar                                 = null;
	
	// Message codes: 1 play track, 2 show tutorials, 3/4 start/stop refreshing, 5/6 start/stop loading
	@SuppressLint("HandlerLeak")
	final public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 1:
					playTrack(msg.arg1);
					break;
					
				case 2:
					MainActivity.showTutorials(getActivity());
					break;
					
				case 3:
					if (refreshLayout != null) {
						refreshLayout.setRefreshing(true);
					}
					break;
					
				case 4:
					if (refreshLayout != null) {
						refreshLayout.setRefreshing(false);
					}
					break;
					
				// Sent 1800 ms after a load starts, so the spinner and the communicating toast
				// appear only when the load is slow.
				case 5:
					if (emptyView != null) {
						emptyView.setVisibility(View.GONE);
					}
					if (refreshLayout != null) {
						refreshLayout.setVisibility(View.INVISIBLE);
					}
					if (listView != null) {
						listView.setVisibility(View.INVISIBLE);
					}
					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}
					
					showToast(getResources().getString(R.string.communicating), Toast.LENGTH_SHORT);
					break;
					
				// Restores the list and then lets updateEmptyState choose between the list and the
				// empty label.
				case 6:
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					if (refreshLayout != null) {
						refreshLayout.setVisibility(View.VISIBLE);
					}
					if (listView != null) {
						listView.setVisibility(View.VISIBLE);
					}
					updateEmptyState();
					break;
					
				default:
					break;
			}
		}
	};
	
	/**
	 * Row count comes from listSize, not from musicList, so a row can exist before its entry is
	 * loaded; getItem then returns null and getView shows the loading label.
	 */
	private class MusicListAdapter extends BaseAdapter {
		private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		public int getCount() {
			return listSize;
		}
		
		/**
		 * Reads under the list's own lock, and returns null for an index outside the loaded
		 * entries or for any exception, such as a null device.
		 */
		public Object getItem(int position) {
			try {
				synchronized (device.musicList) {
					if ((position >= 0) && (position < device.musicList.size())) {
						return device.musicList.get(position);
					} else {
						return null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
		public boolean isEnabled(int position) {
			return true;
		}
		
		/**
		 * Reuses convertView only when its holder was built for music_list_item; otherwise it
		 * inflates a fresh row and caches its child views in a holder.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder vh = null;
			
			try {
				if ((convertView != null) && (convertView.getTag() != null) && ( (MusicNowPlayingListFragment.MusicListAdapter.ViewHolder)convertView.getTag()).layoutId == R.layout.music_list_item) {
					vh = (MusicNowPlayingListFragment.MusicListAdapter.ViewHolder)convertView.getTag();
				} else {
					vh								= new ViewHolder();
					v								= inflater.inflate(R.layout.music_list_item, parent, false);
					vh.layoutId						= R.layout.music_list_item;
					vh.trackName					= (TextView)	v.findViewById(R.id.playlist_TrackName);
					vh.albumName					= (TextView)	v.findViewById(R.id.playlist_AlbumName);
					vh.artistName					= (TextView)	v.findViewById(R.id.playlist_ArtistName);
					vh.albumArt                     = (ImageView)	v.findViewById(R.id.playlist_AlbumArt);
					
					v.setTag(vh);
				}
				// Read once per row so the highlight test below uses one value; the row whose
				// position equals this index is drawn in the accent color.
				int playingTrackId = device.currentTrackIndex;
				
				if (v != null) {
					v.setPadding((int) Utils.dipToPixels(15), (int) Utils.dipToPixels(15), (int) Utils.dipToPixels(15), (int) Utils.dipToPixels(15));
				}
				
				if (vh.trackName != null) {
					// Album, artist and art views are hidden for every row; only the title line is
					// shown.
					vh.trackName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_18));
				}
				if (vh.albumName != null) {
					vh.albumName.setVisibility(View.GONE);
				}
				if (vh.artistName != null) {
					vh.artistName.setVisibility(View.GONE);
				}
				if (vh.albumArt != null) {
					vh.albumArt.setVisibility(View.GONE);
				}
				
				MusicPlaylistItem item = (MusicPlaylistItem)getItem(position);
				
				// An entry counts as loaded only when it has a non-empty fileName; a title is
				// preferred, with the fileName as fallback.
				if ((item != null) && (item.fileName != null) && (!item.fileName.isEmpty())) {
					if (vh.trackName != null) {
						if (item.title != null) {
							vh.trackName.setText(item.title);
						} else if (item.fileName != null) {
							vh.trackName.setText(item.fileName);
						} else {
							vh.trackName.setText(R.string.loading);
						}
						if (position == playingTrackId) {
							vh.trackName.setTextColor(getResources().getColor(R.color.colorAccent));
						} else {
							vh.trackName.setTextColor(getResources().getColor(R.color.sbx_card_text_textcolor));
						}
					}
					
				    Log.debug(TAG, "=== index " + item.index);
				    Log.debug(TAG, "artist " + item.artist);
				    Log.debug(TAG, "album " + item.album);
				    Log.debug(TAG, "filename " + item.fileName);
				    Log.debug(TAG, "title " + (item.title));
				    Log.debug(TAG, "genre " + item.genre);
				} else {
					if (vh.trackName != null) {
						vh.trackName.setText(R.string.loading);
						if (position == playingTrackId) {
							vh.trackName.setTextColor(getResources().getColor(R.color.colorAccent));
						} else {
							vh.trackName.setTextColor(getResources().getColor(R.color.sbx_card_text_textcolor));
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}
		
		/**
		 * Cached child lookups for one row; layoutId records which layout the row was inflated
		 * from.
		 */
		class ViewHolder {
			int layoutId				= 0;
			TextView trackName			= null;
			TextView albumName			= null;
			TextView artistName			= null;
			ImageView albumArt			= null;
		}
	}
	
	/**
	 * Runs from handler message 1 about a second after a tap. The loaded entry's own index is
	 * preferred; a negative index plays nothing and shows no error.
	 */
	private void playTrack(int position) {
		try {
			if (deviceManager.isConnected()) {
				// Row n plays playlist entry n.
				if (adapter != null) {
					MusicPlaylistItem item = (MusicPlaylistItem) adapter.getItem(position);
					int index = -1;
					if (item != null) {
						index = item.index;
					} else {
						// Falls back to the controller's index for position when that playlist
						// entry has not been loaded.
						index = deviceManager.getRemoteManager().getTrackIndex(position);
					}
					if (index >= 0) {
						// The file name is passed only when the entry is loaded; a false return
						// shows the playback error.
						boolean result = deviceManager.getRemoteManager().playTrack(index, (item != null) ? item.fileName : null, false);
						if (!result) {
							MainActivity.showPlaybackError(getActivity());
						}
					}
				}
			} else {
				MainActivity.showDeviceNotConnected(getActivity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The flag is set even if registration was already done, so a second call is a no-op.
	 */
	private void registerReceiver() {
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SONGLIST");
			getActivity().registerReceiver(receiver, filter);
		}
		receiverRegistered = true;
	}
	
	private void unregisterReceiver() {
		if (receiverRegistered) {
			getActivity().unregisterReceiver(receiver);
		}
		receiverRegistered = false;
	}
	
	/**
	 * Runs on the main thread, so it can touch the views, listSize and loadTask directly.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			
			if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")) {
				Log.debug(TAG, "[ACTION_REFRESH_DEVICE_MODE]");
				// A mode change always reloads from the top.
				scrollPos = 0;
				scrollPosY = 0;
				reloadList();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
				Log.debug(TAG, "[ACTION_REFRESH_DEVICE]");
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
				Log.debug(TAG, "[ACTION_REFRESH_HW_BUTTON]");
				if (deviceManager.isConnected()) {
					// While a load is running the broadcast is ignored. Otherwise a size change
					// triggers a full reload; for example listSize 12 with the device reporting 13
					// reloads, while 12 and 12 only redraws rows, picking up new titles or a new
					// playing index.
					if ((loadTask == null) || (loadTask.getStatus() != AsyncTask.Status.RUNNING)) {
						if (deviceManager.getRemoteManager().getMusicListSize() != listSize) {
							reloadList();
						} else {
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								updateEmptyState();
							}
						}
					}
				} else {
					reloadList();
				}
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
				Log.debug(TAG, "[ACTION_REFRESH_VIEW]");
				if (deviceManager.isConnected()) {
					if ((loadTask == null) || (loadTask.getStatus() != AsyncTask.Status.RUNNING)) {
						if (deviceManager.getRemoteManager().getMusicListSize() != listSize) {
							reloadList();
						} else {
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								updateEmptyState();
							}
						}
					}
				} else {
					reloadList();
				}
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) {
				Log.debug(TAG, "[ACTION_ON_DEVICE_DISCONNECTED]");
				reloadList();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SONGLIST")) {
				Log.debug(TAG, "[ACTION_REFRESH_SONGLIST]");
				// Entries changed but the size did not, so only the rows are redrawn.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					updateEmptyState();
				}
			}
		}
	};
	
	/**
	 * imageView must be set before execute, since onPostExecute writes the result into it; a
	 * failed download passes null, which clears the image.
	 */
	private class DownloadImageTask extends AsyncTask {
		ImageView imageView;
		
		protected Bitmap loadBitmap(String... imageURLs) {
			String imageURL = imageURLs[0];
			
			try {
				// The stream is closed in the finally block whether or not decoding succeeds.
				InputStream in = new URL(imageURL).openStream();
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					
					return bitmap;
				} finally {
					in.close();
				}
			} catch (Exception e) {
				Log.verbose("Error", e.getMessage());
				e.printStackTrace();
				return null;
			}
		}
		
		protected void showBitmap(Bitmap bitmap) {
			imageView.setImageBitmap(bitmap);
		}
		
		@Override
		protected Object doInBackground(Object[] args) {
			return loadBitmap((String[]) args);
		}
		
		@Override
		protected void onPostExecute(Object bitmap) {
			showBitmap((Bitmap) bitmap);
		}
	}
	
	/**
	 * onPreExecute and applyResult run on the main thread and loadPlaylistSize on a worker thread;
	 * pendingSize carries the size between them.
	 */
	private class LoadMusiclistAsyncTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			Log.error(TAG, "[onPreExecute]");
			// Any stale show or hide message is dropped before the delayed spinner is queued, so a
			// finished earlier load cannot hide this one's views.
			if (handler != null) {
				handler.removeMessages(6);
				handler.removeMessages(5);
				handler.sendEmptyMessageDelayed(5, 1800);
			}
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			if (refreshLayout != null) {
				refreshLayout.setVisibility(View.INVISIBLE);
			}
			if (listView != null) {
				listView.setVisibility(View.INVISIBLE);
			}
			// Cleared so a failed or timed-out load leaves an empty list rather than an old size.
			pendingSize = 0;
		}
		
		/**
		 * Polls every 500 ms until the size is 0 or more, the task is cancelled, or 60000 ms pass,
		 * which is at most 120 polls. A size of 0 ends the loop and counts as success.
		 */
		protected Boolean loadPlaylistSize(Integer... types) {
			Log.error(TAG, "[doInBackground]");
			int timeout = 60000;
			int size = -1;
			
			try {
				while (!isCancelled() && size < 0 && timeout > 0) {
					size = deviceManager.getRemoteManager().getMusicListSize();
					Log.debug(TAG, "[doInBackground] getMusicListSize " + size);
					if (size >= 0) {
						break;
					}
					Thread.sleep(500);
					timeout -= 500;
				}
				
				// Timeout or cancellation leaves pendingSize at 0; an exception from the remote
				// manager is logged and true is still returned.
				if (size < 0) {
					return false;
				}
				
				pendingSize = size;
				
				if (isCancelled()) {
					return false;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			return true;
		}
		
		protected void reportProgress(Integer... values) {
			Log.error(TAG, "[onProgressUpdate]");
		}
		
		/**
		 * Runs only for a load that was not cancelled: it removes the pending spinner message,
		 * posts the hide message, then publishes pendingSize.
		 */
		protected void applyResult(Boolean result) {
			Log.error(TAG, "[onPostExecute]");
			
			if (handler != null) {
				handler.removeMessages(5);
				handler.removeMessages(6);
				handler.sendEmptyMessage(6);
			}
			
			listSize = pendingSize;
			
			// If new item added or new item is removed, refresh
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				updateEmptyState();
			}
			if (refreshLayout != null) {
				refreshLayout.setVisibility(View.VISIBLE);
			}
			if (listView != null) {
				listView.setVisibility(View.VISIBLE);
				// Scrolls so the playing track sits 30 dp below the top of the list.
				listView.setSelectionFromTop(device.currentTrackIndex, (int) Utils.dipToPixels(30));
			}
		}
		
		@Override
		protected Object doInBackground(Object[] args) {
			return loadPlaylistSize((Integer[]) args);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			applyResult((Boolean) result);
		}
		
		@Override
		protected void onProgressUpdate(Object[] values) {
			reportProgress((Integer[]) values);
		}

		@Override
		protected void onCancelled() {
			Log.error(TAG, "[onCancelled]");
			if ((loadTask == null) && (handler != null)) {
				handler.removeMessages(5);
				handler.removeMessages(6);
				handler.sendEmptyMessage(6);
			}
		}
	}
	
	/**
	 * The offset is 105 dp from the top; the toast is built inside a posted Runnable, so it is
	 * shown through the handler's queue.
	 */
	public void showToast(final String message, final int duration) {
		final int yOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, getContext().getResources().getDisplayMetrics());
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast toast = Toast.makeText(getContext(), message, duration);
					if (toast.getView() != null)
						toast.getView().setBackgroundResource(R.drawable.toast_bg);
					toast.setGravity(Gravity.TOP, 0, yOffset);
					toast.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Needs getView to be non-null, so it runs from onActivityCreated. The list and refresh layout
	 * start invisible until the first load finishes.
	 */
	public void bindViews() {
		emptyView = (TextView) getView().findViewById(R.id.musiclist_Empty);
		progressBar = (ProgressBar) getView().findViewById(R.id.musiclist_ProgressBar);
		refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.musiclist_MainListRefreshLayout);
		
		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				public void onRefresh() {
					// Steps one past refreshTrackIndex and reloads only when that passes the end;
					// for example listSize 10 and refreshTrackIndex 9 gives 10, so the index is
					// reset to -1 and the list reloads. With listSize 0 nothing reloads.
					int index = device.refreshTrackIndex;
					
					index++;
					if (listSize > 0) {
						if (index >= listSize) {
							device.refreshTrackIndex = -1;
							reloadList();
						}
					}
					
					// Hide progress circle after 1 sec
					if (handler != null) {
						handler.removeMessages(4);
						handler.sendEmptyMessageDelayed(4, 1000);
					}
				}
			});
			refreshLayout.setVisibility(View.INVISIBLE);
		}
		
		listView = (ListView) getView().findViewById(R.id.musiclist_MainList);
		if (listView != null) {
			adapter = new MusicListAdapter();
			listView.setAdapter(adapter);
			// The fragment's bottom padding is set to 0 before the list is shown.
			getView().setPadding(getView().getLeft(), getView().getTop(), getView().getRight(), 0);
			listView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setItemClickListener() {
		if (listView != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
				{
					Log.debug(TAG, "position " + pos);
					try {
						if (deviceManager.isConnected()) {
							if (handler != null) {
								handler.removeMessages(1);
								// Play is deferred 1000 ms, and any earlier pending play is
								// removed, so several taps within a second play only the last row
								// tapped.
								handler.sendMessageDelayed(handler.obtainMessage(1, pos, 0), 1000);
							}
						} else {
							MainActivity.showDeviceNotConnected(getActivity());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Called from onResume and undone by clearToolbarMenu in onPause, so the menu is inflated once
	 * per resume rather than piling up. toolbar is found in onActivityCreated, so this does
	 * nothing if that lookup failed.
	 */
	public void setupToolbarMenu() {
		if (toolbar != null) {
			toolbar.inflateMenu(R.menu.nowplaying_playlist);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			    @Override
			    public boolean onMenuItemClick(MenuItem item) {
			    	return onOptionsItemSelected(item);
			    }
			});
			updateMenuItemVisibility();
		}
	}
	
	/**
	 * The playlist item is always hidden here; its icon is set for when it is shown.
	 */
	public void updateMenuItemVisibility() {
		if (toolbar != null) {
			Menu menu = toolbar.getMenu();
			if (menu != null) {
				MenuItem menuPlaylistItem = (MenuItem) menu.findItem(R.id.nowplaying_playlistItem);
				if (menuPlaylistItem != null) {
					menuPlaylistItem.setVisible(false);
					menuPlaylistItem.setIcon(R.drawable.svg_btn_listview);
				}
			}
		}
	}
	
	public void clearToolbarMenu() {
		if (toolbar != null) {
			toolbar.setOnMenuItemClickListener(null);
			Menu menu = toolbar.getMenu();
			if (menu != null) {
				menu.clear();
			}
		}
	}
	
	/**
	 * Any running load is cancelled first, so its result cannot overwrite the new one. A connected
	 * device in a mode with a playlist starts a new load; every other case sets the size to 0 at
	 * once.
	 */
	public void reloadList() {
		if (deviceManager.isConnected()) {
			try {
				if (loadTask != null) {
					loadTask.cancel(true);
					loadTask = null;
				}
				
				// Only device modes 1 and 2 carry a playlist
				if ((device.deviceMode != 1) && (device.deviceMode != 2)) {
					listSize = 0;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						updateEmptyState();
					}
				} else {
					loadTask = new LoadMusiclistAsyncTask();
					loadTask.execute(new Integer[]{Integer.valueOf(device.deviceMode)});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				if (loadTask != null) {
					loadTask.cancel(true);
					loadTask = null;
				}
				
				listSize = 0;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					updateEmptyState();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Three outcomes: while a load runs only the label is hidden and the list keeps its
	 * visibility; with 0 rows the label shows and the list hides; otherwise the list shows.
	 */
	public void updateEmptyState() {
		if (emptyView != null) {
			emptyView.setText(R.string.no_playlist);
			if ((loadTask != null) && (loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
				emptyView.setVisibility(View.GONE);
			} else if (adapter.getCount() <= 0) {
				emptyView.setVisibility(View.VISIBLE);
				if (refreshLayout != null) {
					refreshLayout.setVisibility(View.INVISIBLE);
				}
				if (listView != null) {
					listView.setVisibility(View.INVISIBLE);
				}
			} else {
				emptyView.setVisibility(View.GONE);
				if (refreshLayout != null) {
					refreshLayout.setVisibility(View.VISIBLE);
				}
				if (listView != null) {
					listView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.error(TAG, "[onActivityCreated]");
		super.onActivityCreated(savedInstanceState);
		
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		
		if (savedInstanceState != null) {
			scrollPos = savedInstanceState.getInt("mScrollPos", 0);
			scrollPosY = savedInstanceState.getInt("mScrollPosY", 0);
		}
		
		bindViews();
		setItemClickListener();
		registerReceiver();

        try {
            // The toolbar lives in the grandparent view
            View parentActiv = (View) getView().getParent().getParent();

            if (parentActiv != null) {
                toolbar = (Toolbar) parentActiv.findViewById(R.id.nowplaying_toolbar);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.error(TAG, "[onConfigurationChanged]");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.error(TAG, "[onCreate]");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu item is hidden at once through onPrepareOptionsMenu.
        super.onCreateOptionsMenu(menu, null);
        inflater.inflate(R.menu.nowplaying_playlist, menu);
        this.menu = menu;
        if (this.menu != null) {
            onPrepareOptionsMenu(this.menu);
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v;
		
		v = inflater.inflate(R.layout.fragment_music_list, container, false);
		
		return v;
	}
	
	@Override
	public void onDestroy() {
		if (handler != null) {
			// Clears codes 0 to 6, which covers all of messages 1 to 6, so no delayed play or
			// visibility change runs after destroy.
			for (int i = 0; i < 7; i++) {
				handler.removeMessages(i);
			}
		}
		
		Log.error(TAG, "[onDestroy]");
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		Log.error(TAG, "[onDestroyView]");
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		Log.error(TAG, "[onDetach]");
		super.onDetach();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.nowplaying_playlistItem:
				MainActivity.showPlaylist(getActivity());
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	@Override
	public void onPause() {
		Log.debug(TAG, "[onPause]");
		super.onPause();
		
		try {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		unregisterReceiver();
		
		if (listView != null) {
			// The top offset is kept only when a first child exists; with no rows the old
			// scrollPosY stays.
			scrollPos = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			if (v != null) {
				scrollPosY = v.getTop();
			}
		}

		clearToolbarMenu();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		if (menu != null) {
			if (toolbar == null) {
                MenuItem menuPlaylistItem = (MenuItem) menu.findItem(R.id.nowplaying_playlistItem);
                if (menuPlaylistItem != null) {
                    menuPlaylistItem.setVisible(false);
                    menuPlaylistItem.setIcon(R.drawable.svg_btn_listview);
                }
            } else {
                MenuItem menuPlaylistItem = (MenuItem) menu.findItem(R.id.nowplaying_playlistItem);
                if (menuPlaylistItem != null) {
                    menuPlaylistItem.setVisible(false);
                }
			}
		}
	}
	
	@Override
	public void onResume()	{
		Log.debug(TAG, "[onResume]");
		super.onResume();
		
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		registerReceiver();
		reloadList();
		setupToolbarMenu();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (listView != null) {
			outState.putInt("mScrollPos", listView.getFirstVisiblePosition());
			View v = listView.getChildAt(0);
			if (v != null) {
				outState.putInt("mScrollPosY", v.getTop());
			}
		}
		
		Log.error(TAG, "[onSaveInstanceState]");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		Log.error(TAG, "[onStart]");
		super.onStart();
	}
	
	@Override
	public void onStop() {
		Log.error(TAG, "[onStop]");
		super.onStop();
		
		if (handler != null) {
			for (int i = 0; i < 7; i++) {
				handler.removeMessages(i);
			}
		}
	}
}
