/*
 * Lists music search results and plays the chosen track on the connected device, switching the
 * device's source first when needed. Results come from MainActivity.searchResults into the static
 * searchResult, and MusicListAdapter renders them. The list view, empty view and adapter are also
 * static, so the static refreshList, run on the REFRESH_SEARCHLIST broadcast, updates whichever
 * instance holds them. A click posts a source switch right away and a play delayed by 5000 ms
 * through the Handler, which gives the device time to change mode. onResume rebinds views and
 * builds a new adapter; onDestroyView clears the statics only if they still belong to this
 * fragment.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.MusicLibrary.DeviceSourceDefinition;
import com.fennolor.logic.sbxapplogic.MusicPlaylistItem;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.ArrayList;

public class SearchResultFragment extends Fragment
{
	/**
	 * Static and assigned the same list object held in MainActivity.searchResults on every
	 * onResume and refreshList.
	 */
	private static ArrayList<MusicPlaylistItem> searchResult;
	private static TextView emptyView = null;
	private static MusicListAdapter adapter = null;
	private static ListView resultList;
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	private boolean receiverRegistered = false;
	private String searchString = "";
	/**
	 * Set when a click also caused a source switch; passed to playTrack on the next play and
	 * cleared once a play with a non-negative index is attempted.
	 */
	private boolean waitingForSource = false;

	/**
	 * Handler message codes; each send first removes pending messages of its code, so at most one
	 * of each kind is queued.
	 */
	private static final int PLAY_ITEM = 0x01;
	private static final int SWITCH_SOURCE = 0x02;

	private class MusicListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater = null;

		/**
		 * Uses getContext(), so it must be built while the fragment is attached; onResume is the
		 * only place that builds it.
		 */
		MusicListAdapter()
		{
			super();
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}

		@Override
		public Object getItem(int position)
		{
			MusicPlaylistItem listItem = null;
			try
			{
				if (position >= 0 && position < searchResult.size())
				{
					listItem = searchResult.get(position);
					Log.debug("AvatarConnect.SearchResultFragment", "mSearchResult.get(position) ");

				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return listItem;

		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0; click handling works by position only.
			return 0;
		}

		@Override
		public int getCount()
		{
			return searchResult.size();

		}

		/**
		 * Reuses convertView only when its tag is a ViewHolder for music_list_item, and otherwise
		 * inflates a new row. A missing item, or one with a null or empty fileName, shows the
		 * loading text with the other fields hidden. Album and artist text is set but kept GONE,
		 * and the title falls back to fileName.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			ViewHolder holder = null;

			try
			{
				if (view != null && view.getTag() != null
						&& ((ViewHolder) view.getTag()).layoutId == R.layout.music_list_item)
				{
					holder = (ViewHolder) view.getTag();
				}
				else
				{
					holder = new ViewHolder();
					view = inflater.inflate(R.layout.music_list_item, parent, false);

					holder.layoutId = R.layout.music_list_item;
					holder.trackName = (TextView) view.findViewById(R.id.playlist_TrackName);
					holder.albumName = (TextView) view.findViewById(R.id.playlist_AlbumName);
					holder.artistName = (TextView) view.findViewById(R.id.playlist_ArtistName);
					holder.albumArt = (ImageView) view.findViewById(R.id.playlist_AlbumArt);
					
					view.setTag(holder);
				}

				MusicPlaylistItem currentRow = (MusicPlaylistItem) getItem(position);

				if (currentRow != null && currentRow.fileName != null && !currentRow.fileName.isEmpty())
				{
					if (holder.trackName != null)
					{
						if (currentRow.title != null)
						{
							holder.trackName.setText(currentRow.title);
						}
						else if (currentRow.fileName != null)
						{
							holder.trackName.setText(currentRow.fileName);
						}
						else
						{
							holder.trackName.setText(R.string.loading);
						}
					}
					if (holder.albumName != null)
					{
						if (currentRow.album != null)
						{
							holder.albumName.setText(currentRow.album);
						}
						else
						{
							holder.albumName.setText(R.string.unknown_album);
						}
						holder.albumName.setVisibility(View.GONE);
					}
					if (holder.artistName != null)
					{
						if (currentRow.artist != null)
						{
							holder.artistName.setText(currentRow.artist);
						}
						else
						{
							holder.artistName.setText(R.string.unknown_artist);
						}
						holder.artistName.setVisibility(View.GONE);
					}
					if (holder.albumArt != null)
					{
						// source holds a mode number as text and is compared with it. A source
						// that is neither USB nor SD leaves whatever icon the recycled row already
						// had.
						if(currentRow.source.equalsIgnoreCase(String.valueOf(DeviceSourceDefinition.MODES.USB_1.getValue())))
						{
							holder.albumArt.setImageDrawable(getResources().getDrawable(
									R.drawable.svg_ic_flashdrive_normal));
						}
						else if(currentRow.source.equalsIgnoreCase(String.valueOf(DeviceSourceDefinition.MODES.SD_1.getValue())))
						{
							holder.albumArt.setImageDrawable(getResources().getDrawable(
									R.drawable.svg_ic_sd_card_normal));
						}
						
						holder.albumArt.setVisibility(View.VISIBLE);
					}

					Log.debug("AvatarConnect.SearchResultFragment", "=== index " + currentRow.index);
					Log.debug("AvatarConnect.SearchResultFragment", "artist " + currentRow.artist);
					Log.debug("AvatarConnect.SearchResultFragment", "album " + currentRow.album);
					Log.debug("AvatarConnect.SearchResultFragment", "filename " + currentRow.fileName);
					Log.debug("AvatarConnect.SearchResultFragment", "title " + currentRow.title);
					Log.debug("AvatarConnect.SearchResultFragment", "genre " + currentRow.genre);
				}
				else
				{
					if (holder.trackName != null)
					{
						holder.trackName.setText(R.string.loading);
					}
					if (holder.albumName != null)
					{
						holder.albumName.setText(null);
						holder.albumName.setVisibility(View.GONE);
					}
					if (holder.artistName != null)
					{
						holder.artistName.setText(null);
						holder.artistName.setVisibility(View.GONE);
					}
					if (holder.albumArt != null)
					{
						holder.albumArt.setVisibility(View.GONE);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return view;
		}

		class ViewHolder
		{
			int layoutId = 0;
			TextView trackName = null;
			TextView albumName = null;
			TextView artistName = null;
			ImageView albumArt = null;
		};
	}

	/**
	 * Plays the item's own index, or asks the remote manager for an index by position when the
	 * adapter has no item there. A negative index plays nothing and leaves waitingForSource
	 * unchanged. A failed playTrack shows the playback error.
	 */
	private void playItem(int position)
	{
		try
		{
			if (deviceManager.isConnected())
			{
				
				if (adapter != null)
				{
					MusicPlaylistItem item = (MusicPlaylistItem) adapter.getItem(position);
					int index = -1;
					if(item != null)
					{
						index = item.index;
					}
					else
					{
						index = deviceManager.getRemoteManager().getTrackIndex(position);
					}
					
					if (index >= 0)
					{
						if(!deviceManager.getRemoteManager().playTrack(index, item != null ? item.fileName : null, waitingForSource))
						{
							MainActivity.showPlaybackError(getActivity());
						}
						
						waitingForSource = false;
					}
				}
			}
			else
			{
				MainActivity.showDeviceNotConnected(getActivity());
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels any pending play first, so after two quick clicks only the second position plays.
	 */
	private void playItemDelayed(int position, int delay)
	{
		if (handler != null)
		{
			handler.removeMessages(PLAY_ITEM);
			handler.sendMessageDelayed(handler.obtainMessage(PLAY_ITEM,
					position, 0), delay);			
		}
	}

	/**
	 * Static so the broadcast receiver can call it without an instance. It re-reads the shared
	 * results, notifies the adapter and sets it on the list again, then shows the empty view only
	 * for zero results. View updates are skipped while the static references are null.
	 */
	public static void refreshList()
	{
		searchResult = MainActivity.searchResults;
		
		for(int i=0;i<searchResult.size();i++)
		{
			Log.debug("AvatarConnect.SearchResultFragment", " mSearchResult.get(i).title " + searchResult.get(i).title);
		}
		
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		if(resultList != null)
		{
			resultList.setAdapter(adapter);
		}
		
		if (emptyView != null)
		{
			if(searchResult.size() == 0)
			{
				emptyView.setVisibility(View.VISIBLE);
			}
			else
			{
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sent without delay and replaces any queued switch; the delayed play message from the same
	 * click follows it.
	 */
	private void switchSource(int deviceId)
	{
		if (handler != null)
		{
			handler.removeMessages(SWITCH_SOURCE);
			handler.sendMessage(handler.obtainMessage(SWITCH_SOURCE, deviceId, 0));
		}
	}
	
	/**
	 * Called from both onActivityCreated and onResume; the flag keeps the second call from
	 * registering the receiver again.
	 */
	private void registerReceiver()
	{
		if (receiverRegistered == false)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SEARCHLIST");
			getActivity().registerReceiver(searchReceiver, intentFilter);
		}
		receiverRegistered = true;
	}
	
	private void unregisterReceiver()
	{
		if (receiverRegistered == true)
		{
			getActivity().unregisterReceiver(searchReceiver);
		}
		receiverRegistered = false;
	}

	public void bindViews()
	{
		resultList = (ListView) getView().findViewById(R.id.search_MainList);
		emptyView = (TextView) getView().findViewById(R.id.musiclist_Empty);
	}

	/**
	 * Only items whose source is the SD or the USB mode value react to a click; others do nothing.
	 * Plays always go through the Handler, even with zero delay.
	 */
	public void setItemClickListener()
	{
		if(resultList != null)
		{
			resultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
							{
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id)
								{
									Log.debug("AvatarConnect.SearchResultFragment", "position " + position);
	
									try
									{
										if (deviceManager.isConnected())
										{
											if (searchResult != null)
											{
												// Switch to the item's source first and play once it has had time to change
												if(searchResult.get(position).source.
														equalsIgnoreCase(String.valueOf(DeviceSourceDefinition.MODES.SD_1.getValue())))
												{
													// SD is device mode 1 and USB is mode 2. For
													// example, an SD item while deviceMode is 2 switches
													// to 1 and plays 5000 ms later with waitingForSource
													// true; while deviceMode is already 1, it plays with
													// no delay.
													if(device.deviceMode != 1)
														{
														switchSource(1);
														playItemDelayed(position, 5000);
														waitingForSource = true;
													}
													else
													{
														playItemDelayed(position, 0);
													}
												}
												else if(searchResult.get(position).source.
														equalsIgnoreCase(String.valueOf(DeviceSourceDefinition.MODES.USB_1.getValue())))
												{
													if(device.deviceMode != 2)
													{
														switchSource(2);
														playItemDelayed(position, 5000);
														waitingForSource = true;
													}
													else
													{
														playItemDelayed(position, 0);
													}
												}
											}
										}
										else
										{
											MainActivity.showDeviceNotConnected(getActivity());
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							});				
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		registerReceiver();
	}

	/**
	 * For PLAY_ITEM, arg1 is the list position; for SWITCH_SOURCE, arg1 is the mode passed to
	 * setDeviceMode. Queued messages are not removed in onPause, so a delayed play can still run
	 * after the fragment pauses.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
				case PLAY_ITEM:
				{
					playItem(message.arg1);
					break;
				}

				case SWITCH_SOURCE:
				{
					if (deviceManager != null)
					{
						int deviceId = message.arg1;
						deviceManager.getRemoteManager().setDeviceMode(deviceId, 0);
					}
					break;
				}

				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Copied from MainActivity at creation; here it is only logged and written out in
		// onSaveInstanceState.
		searchString = MainActivity.searchString;
		Log.debug("AvatarConnect.SearchResultFragment", "mSearchString " + searchString);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = null;

		rootView = inflater.inflate(R.layout.fragment_search_result, container, false);

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// Clears the shared statics only when the list still belongs to this fragment's view, so a
		// newer instance's views and adapter are kept.
		if (getView() != null && resultList == getView().findViewById(R.id.search_MainList))
		{
			resultList = null;
			emptyView = null;
			adapter = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		registerReceiver();
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		// The views must be bound before setItemClickListener, which does nothing while resultList
		// is null.
		bindViews();
		setItemClickListener();
		searchResult = MainActivity.searchResults;

		for (int i = 0; i < searchResult.size(); i++)
		{
			Log.debug("AvatarConnect.SearchResultFragment", "onResume mSearchResult.get(i).title "
					+ searchResult.get(i).title);
		}

		// A new adapter on each resume picks up the new context and the current shared results.
		adapter = new MusicListAdapter();
		resultList.setAdapter(adapter);
		resultList.setVisibility(View.VISIBLE);
		
		if (emptyView != null)
		{
			if(searchResult.size() == 0)
			{
				emptyView.setVisibility(View.VISIBLE);
			}
			else
			{
				emptyView.setVisibility(View.GONE);
			}
		}
	}
	
	private BroadcastReceiver searchReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SEARCHLIST"))
			{
				Log.debug("AvatarConnect.SearchResultFragment", "[ACTION_REFRESH_SEARCHLIST]");
				refreshList();
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the search string under "mSearchString" for the saved state.
		outState.putString("mSearchString", searchString);
		Log.error("AvatarConnect.SearchResultFragment", "[onSaveInstanceState]");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
