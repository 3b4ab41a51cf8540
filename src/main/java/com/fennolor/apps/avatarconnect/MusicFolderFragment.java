package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.ParallaxRecyclerview.ParallaxRecyclerAdapter;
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

public class MusicFolderFragment extends Fragment
{
	
	private static final String TAG = "AvatarConnect.MusicFolderFragment";
	/**
	 * Made visible by handler message 1 and hidden by message 2; bindViews starts it invisible.
	 */
	public ProgressBar progressBar;
	private AlertDialog dialog;
	/**
	 * Guards registerRefreshReceiver and unregisterRefreshReceiver so the receiver is never
	 * registered twice or unregistered when it is not registered.
	 */
	private boolean receiverRegistered = false;
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	private RecyclerView folderRecyclerView;
	private LinearLayoutManager folderLayoutManager;
	/**
	 * Rebuilt on every setupRecyclerView call; its data is the same itemTitles list object that
	 * refreshData clears and refills in place.
	 */
	private ParallaxRecyclerAdapter<String> folderAdapter;
	/**
	 * Display titles with the extension stripped, one per entry of playlistItems at the same
	 * index, so row i shows playlistItems[i].
	 */
	private ArrayList<String> itemTitles;
	/**
	 * Current folder contents as last read from MusicFolderHelper. onPause sets it to null and
	 * onResume sets it to a new list, so code that runs between those points must allow for null.
	 */
	private ArrayList<MusicPlaylistItem> playlistItems = null;
	/**
	 * Copy of the last non-null item list from a songlist reply. It refills playlistItems when the
	 * helper returns null, and while it is non-null onActivityCreated and onResume reload items
	 * from the helper.
	 */
	private ArrayList<MusicPlaylistItem> cachedPlaylistItems = null;

	private MenuItem favouriteMenuItem;

	private RecyclerView sourceRecyclerView;
	private SourceAdapter sourceAdapter;
	private LinearLayoutManager sourceLayoutManager;
	/**
	 * Display labels for the source cards, parallel by index to sourceTags; SourceAdapter reads
	 * this field on each call, so replacing the list in buildSourceList takes effect on the next
	 * notify.
	 */
	private ArrayList sourceLabels;

	/**
	 * Tags such as card_usb_1 in the same order as sourceLabels; their positions give
	 * selectedSourceIndex, and the clicked tag is saved as the last music source.
	 */
	private ArrayList sourceTags;

	private Menu optionsMenu = null;
	private Toolbar toolbar = null;
	private boolean navigationPending = false;

	private int retryCount = 4;
	private SbxConnectionManager connectionManager = null;
	/**
	 * True after discovery was started in onResume and false after it is stopped in onPause.
	 */
	private boolean connectionListening = false;

	private TextView emptyView = null;

	private int initialSourceMode = 1;
	/**
	 * Index into sourceTags of the highlighted card. It becomes -1 when indexOf finds no matching
	 * tag, so no card is highlighted.
	 */
	private int selectedSourceIndex = 0;
	private View headerView;
	private View placeholderView = null;

	/**
	 * Set by the scroll listener: true after a downward scroll, false after an upward one; a zero
	 * dy leaves it unchanged.
	 */
	private boolean scrolledDown = false;
	/**
	 * Copied from device.deviceMode. updateSelectedSource maps 1 to the SD card tags and 2 to the
	 * USB tags, and setLastUsedMusicMode sends nothing for either value.
	 */
	private int lastDeviceMode = -1;
	private int lastDeviceSubMode = -1;
	/**
	 * Latest value from the parallax scroll callback. Messages 4 and 5 rebuild the whole list
	 * instead of scrolling when it is strictly between 0 and 1.
	 */
	private float parallaxPercentage = 0.0f;
	/**
	 * True from the moment message 1 shows the spinner until message 2 hides it. While it is true,
	 * list clicks are ignored, so a second selection cannot be sent before the reply.
	 */
	private boolean awaitingReply = false;
	/**
	 * The item whose overflow menu was last opened; the favourite action flips its flag and writes
	 * it back into playlistItems.
	 */
	private MusicPlaylistItem selectedPlaylistItem = null;

	/**
	 * True when buildSourceList found at most one source; setupRecyclerView then leaves out the
	 * source header.
	 */
	private boolean singleSourceOnly = false;

	/**
	 * Static and recreated in onActivityCreated and onResume for the current device; the rest of
	 * the class calls MusicFolderHelper through its static members.
	 */
	private static MusicFolderHelper folderHelper;

	private static int STATE_IDLE = 0;
	private static int STATE_ACTIVE = 1;

	/**
	 * Depth below the source root. It rises when a folder row is clicked, falls on a back click,
	 * and is reset to 0 on a source change and in onDestroy; being static, it is shared by every
	 * instance in the process.
	 */
	public static int folderLevelCount = 0;

	/**
	 * Modes for refreshData: 0 refreshes only the source strip, 1 only the list titles, 2 both;
	 * any other value behaves like 2.
	 */
	private static int REFRESH_NONE = 0;
	private static int REFRESH_LIST = 1;
	private static int REFRESH_ALL = 2;

	/**
	 * Name of the last clicked row; it is appended to allFolderEntries only when the reply after
	 * entering a folder arrives.
	 */
	private String selectedItemName;
	private myTimerTask timeoutTask;
	private Timer timeoutTimer;

	/**
	 * The timeout task hides the spinner only while this is true; it is set when a show is queued
	 * and cleared when a hide is queued.
	 */
	private boolean progressShowing = false;
	/**
	 * The RecyclerView that already has the scroll listener, so repeated setupRecyclerView calls
	 * do not stack more listeners on it.
	 */
	private RecyclerView scrollListenerView = null;
	/**
	 * Set only when a new timer starts, not on each tick, so the 15-second limit counts from the
	 * first show after the last cancel.
	 */
	private long lastProgressTime = 0;
	/**
	 * Stops startTimeoutTimer from creating a second Timer while one is running;
	 * cancelTimeoutTimer clears it.
	 */
	private boolean timerRunning = false;
	/**
	 * Static context used to anchor the popup menu; onDestroy clears it only if it still holds
	 * this fragment's activity.
	 */
	private static Context activityContext = null;
	/**
	 * Breadcrumb of entered folder names, kept as strings. The last one or two entries make up the
	 * text of row 0, and onSaveInstanceState stores the list as a string list.
	 */
	public static ArrayList allFolderEntries = new ArrayList();
	private boolean refreshPending = false;

	// Show Error Dialog with given toast string
	private void showErrorDialog(String errorString)
	{
		// Only the keys error_deviceBusy and error_playfail map to a message, matched without
		// regard to case; any other key still shows the dialog with an empty message.
		try
		{

			String toastString = "";
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			if (errorString.equalsIgnoreCase("error_deviceBusy"))
			{
				toastString = getResources().getString(R.string.device_busy);
			}
			else
			if (errorString.equalsIgnoreCase("error_playfail"))
			{
				toastString = getResources().getString(R.string.play_fail);
			}

			builder.setMessage(toastString);
			builder.setCancelable(true);
			// The OK listener is empty, so the button only closes the dialog.
			builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
				}
			});
			dialog = builder.create();
			dialog.show();

			MainActivity.registerDialog(dialog);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// initialize views in the fragment
	private void bindViews()
	{
		// Needs the view returned by onCreateView, which is why onActivityCreated calls this
		// before it touches any view.
		folderRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_musicFolder);
		progressBar = (ProgressBar) getView().findViewById(R.id.musicFolder_ProgressBar);
		progressBar.setVisibility(View.INVISIBLE);
		emptyView = (TextView) getView().findViewById(R.id.musiclist_Empty);
	}

	// Build list of sources
	private synchronized void buildSourceList()
	{
		Log.debug(TAG, "ENABLE_DEVICE_MODE_SDCARD_1_PLAYBACK : " + device.sdCard1Enabled);
		Log.debug(TAG, "ENABLE_DEVICE_MODE_SDCARD_2_PLAYBACK : " + device.sdCard2Enabled);
		Log.debug(TAG, "ENABLE_DEVICE_MODE_SDCARD_3_PLAYBACK : " + device.sdCard3Enabled);
		Log.debug(TAG, "ENABLE_DEVICE_MODE_SDCARD_4_PLAYBACK : " + device.sdCard4Enabled);
		Log.debug(TAG, "ENABLE_DEVICE_MODE_USB_1_PLAYBACK : " + device.usb1Enabled);
		Log.debug(TAG, "ENABLE_DEVICE_MODE_USB_2_PLAYBACK : " + device.usb2Enabled);
		Log.debug(TAG, "mDevice.SWAPABLE_DEVICE_MODE_LIST: " + device.swappableModes.size());

		// Both lists are replaced with new objects, and SourceAdapter reads the fields again on
		// its next bind.
		sourceLabels = new ArrayList();
		sourceTags = new ArrayList();

		// With no device manager, both lists stay empty and singleSourceOnly ends up true.
		if (deviceManager != null)
		{

			sourceLabels.clear();
			sourceTags.clear();

			// Walks the swappable modes in the device's order and keeps each one whose text
			// contains a known tag and whose enabled flag is set. For example, modes containing
			// card_usb_1 and then card_sdcard_2, both enabled, give tags [card_usb_1,
			// card_sdcard_2]; a mode matching no tag adds nothing.
			for (int i = 0; i < device.swappableModes.size(); i++)
			{
				if (device.swappableModes.get(i).toString().contains("card_sdcard_1") && device.sdCard1Enabled == true)
				{
					sourceLabels.add(getResources().getString(R.string.sd_card_1));
					sourceTags.add("card_sdcard_1");
					Log.debug(TAG, "mHotSwapAbleSourceTAG add card_sdcard_1");
				}
				else
				if (device.swappableModes.get(i).toString().contains("card_sdcard_2") && device.sdCard2Enabled == true)
				{
					sourceLabels.add(getResources().getString(R.string.sd_card_2));
					sourceTags.add("card_sdcard_2");
					Log.debug(TAG, "mHotSwapAbleSourceTAG add card_sdcard_2");
				}
				else if (device.swappableModes.get(i).toString().contains("card_sdcard_3") && device.sdCard3Enabled == true)
				{
					sourceLabels.add(getResources().getString(R.string.sd_card_3));
					sourceTags.add("card_sdcard_3");
					Log.debug(TAG, "mHotSwapAbleSourceTAG add card_sdcard_3");
				}
				else if (device.swappableModes.get(i).toString().contains("card_sdcard_4") && device.sdCard4Enabled == true)
				{
					sourceLabels.add(getResources().getString(R.string.sd_card_4));
					sourceTags.add("card_sdcard_4");
					Log.debug(TAG, "mHotSwapAbleSourceTAG add card_sdcard_4");
				}
				else if (device.swappableModes.get(i).toString().contains("card_usb_1") && device.usb1Enabled == true)
				{
					sourceLabels.add(getResources().getString(R.string.USB_1));
					sourceTags.add("card_usb_1");
					Log.debug(TAG, "mHotSwapAbleSourceTAG add card_usb_1");
				}
				else if (device.swappableModes.get(i).toString().contains("card_usb_2") && device.usb2Enabled == true)
				{
					sourceLabels.add(getResources().getString(R.string.USB_2));
					sourceTags.add("card_usb_2");
					Log.debug(TAG, "mHotSwapAbleSourceTAG add card_usb_2");
				}
			}
		}

		if (sourceLabels.isEmpty() && sourceTags.isEmpty())
		{
			Log.debug(TAG, "mHotSwapAbleSource.isEmpty");
		}

		Log.debug(TAG, "mHotSwapAbleSourceTAG.size " + sourceTags.size());

		// Zero or one source leaves nothing to choose from, so the header strip is not attached.
		if (sourceTags.size() <= 1)
		{
			Log.debug(TAG, "mHotSwapAbleSourceTAG is less than <= 1 source ");
			singleSourceOnly = true;
		}
		else
		{
			singleSourceOnly = false;
		}

		// Skipped while playlistItems is still null, as it is before onActivityCreated assigns it;
		// that method then calls setupRecyclerView itself.
		if ((playlistItems != null) && (folderRecyclerView != null))
		{
			setupRecyclerView(folderRecyclerView);
		}
	}

	// start timer to calculate timeout
	private synchronized void startTimeoutTimer(int delay, int period)
	{
		try
		{
			// A call while the timer is running changes nothing, so the start time stays at the
			// first show.
			if (!timerRunning)
			{
				lastProgressTime = System.currentTimeMillis();
				timeoutTimer = new Timer();
				timeoutTask = new myTimerTask();
				// showProgressDelayed passes 0 and 1000, so the task runs at once and then every
				// second on the Timer's own thread, not the main thread.
				timeoutTimer.scheduleAtFixedRate(timeoutTask, delay, period);
				timerRunning = true;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Show favourite/unfavorite menu
	private void showItemMenu(final int position, View v)
	{
		try
		{

			// position is the overflow button's adapter position minus one. If playlistItems is
			// null, selectedPlaylistItem keeps the item from the previous menu.
			if (playlistItems != null)
			{
				Log.debug(TAG, " [arrayListItemUI.GETpOST]");
				selectedPlaylistItem = playlistItems.get(position);
			}

			PopupMenu popupMenu = new PopupMenu(activityContext, v);
			popupMenu.getMenuInflater().inflate(R.menu.music_folder_overflow_menu, popupMenu.getMenu());
			favouriteMenuItem = popupMenu.getMenu().findItem(R.id.favourite);
			// A favourite flag of 0 offers like; any other value offers unlike.
			if (selectedPlaylistItem.favourite == 0)
			{
				Log.debug(TAG, " [NOT_YET_LIKE]");
				favouriteMenuItem.setTitle(R.string.like);
			}
			else
			{
				Log.debug(TAG, " [ALREADY_LIKE]");
				favouriteMenuItem.setTitle(R.string.unlike);
			}

			popupMenu.show();

			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// Most entries send one request through MusicFolderHelper or the remote
					// manager with fixed arguments; only the favourite entry changes local state.
					switch (item.getItemId())
					{
						case R.id.getUI_home:
							Log.debug(TAG, "getUI_home clicked");
							MusicFolderHelper.request(MusicFolderHelper.UI_HOME);
							break;

						case R.id.getUI_play:
							Log.debug(TAG, "getUI_play clicked");
							MusicFolderHelper.request(MusicFolderHelper.UI_PLAY);
							break;

						case R.id.seek_to:
							Log.debug(TAG, "seek_to clicked");
							deviceManager.getRemoteManager().seekTo(5000);
							break;

						case R.id.play_favourite:
							Log.debug(TAG, "play_favourite clicked");
							MusicFolderHelper.playFavourite(0);
							break;

						case R.id.scanSD:
							Log.debug(TAG, "scanSD clicked");
							MusicFolderHelper.scanSdCard();
							break;

						case R.id.get_playlist_content:
							Log.debug(TAG, "get_playlist_content clicked");
							MusicFolderHelper.getPlaylistContent("LMCurrentPL");
							break;

						case R.id.toggle_fav:
							Log.debug(TAG, "toogle clicked");
							MusicFolderHelper.toggleFavourite();
							break;

						case R.id.list_playlist:
							Log.debug(TAG, "list_playlist clicked");
							MusicFolderHelper.listPlaylists();
							break;

						case R.id.add_track_to_playlist:
							Log.debug(TAG, "add_track_to_playlist clicked");
							MusicFolderHelper.addTrackToPlaylist("LMCurrentPL", "/media/usb/Song/B/A_B_1.mp3");
							break;

						case R.id.add_to_playlist:
							Log.debug(TAG, "create playlist clicked");
							MusicFolderHelper.createPlaylist("LMCurrentPL");
							break;

						case R.id.favourite:

							// The flag is flipped locally right after the like or unlike request
							// is sent, without waiting for a reply, and the same object is stored
							// back at position.
							if (selectedPlaylistItem.favourite == 0)
							{
								MusicFolderHelper.likeItem(position);
								Log.debug(TAG, " Music at position : " + position + " liked ");

								selectedPlaylistItem.favourite = 1;

								// insert back to array list
								playlistItems.set(position, selectedPlaylistItem);

								favouriteMenuItem.setTitle(R.string.unlike);
							}
							else
							{
								MusicFolderHelper.unlikeItem(position);
								Log.debug(TAG, " Music at position : " + position + " unliked ");

								selectedPlaylistItem.favourite = 0;
								playlistItems.set(position, selectedPlaylistItem);
								favouriteMenuItem.setTitle(R.string.like);
							}
							// Redraws the list so rows bound from the changed item pick up the new
							// flag.
							if (folderAdapter != null)
							{
								folderAdapter.notifyDataSetChanged();
							}

							break;
					}
					return true;
				}
			});

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Build the folder list with the source selector as its parallax header
	private synchronized void setupRecyclerView(RecyclerView mRecyclerView)
	{
		// Copies the titles while holding the lock on the playlistItems object, the same lock
		// refreshData takes, so the two copies do not interleave.
		itemTitles = new ArrayList<String>();

		if (playlistItems != null)
		{
			synchronized (playlistItems)
			{
				for (int i = 0; i < playlistItems.size(); i++)
				{
					itemTitles.add(Utils.stripExtension(playlistItems.get(i).name));
				}
			}
		}

		// Each call makes a new layout manager, header, source adapter and list adapter, which
		// also drops the old scroll position; messages 4 and 5 use this to return to the top.
		folderLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(folderLayoutManager);

		// Inflated without attaching it to the parent; setParallaxHeader attaches it later, and
		// only when there is more than one source.
		headerView = getActivity().getLayoutInflater().inflate(R.layout.musicfolder_header, mRecyclerView, false);
		sourceRecyclerView = (RecyclerView) headerView.findViewById(R.id.recycler_view_musicSource);

		if (sourceRecyclerView != null)
		{
			Log.debug(TAG, "mRecyclerSource not Null");

			sourceAdapter = new SourceAdapter();

			sourceLayoutManager = new LinearLayoutManager(getActivity());
			sourceLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			sourceRecyclerView.setLayoutManager(sourceLayoutManager);
			sourceRecyclerView.setAdapter(sourceAdapter);
		}
		else
		{
			Log.debug(TAG, "mRecyclerSource is Null");
		}

		folderAdapter = new ParallaxRecyclerAdapter<String>(itemTitles)
		{
			@Override
			public int getItemCountImpl(ParallaxRecyclerAdapter<String> parallaxRecyclerAdapter)
			{
				// Counts the same itemTitles list that is passed to setData below.
				return itemTitles.size();
			}

			@Override
			public int getItemViewType(int position)
			{
				return super.getItemViewType(position);
			}

			@Override
			public void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolder, ParallaxRecyclerAdapter<String> parallaxRecyclerAdapter, int i)
			{
				try
				{

					// Row 0 shows a breadcrumb instead of its own title. With two or more entries
					// it shows the last two, so [Music, Rock, Live] gives "Rock > Live"; with one
					// entry it shows the home string, " > " and that entry; with none it shows
					// just the home string.
					if (i == 0)
					{
						String identifier = getString(R.string.home);

						if (allFolderEntries != null && allFolderEntries.size() > 1)
						{
							int entryIndex = allFolderEntries.size();
							String formatEntry = allFolderEntries.get(entryIndex - 2).toString() + " > "
									+ allFolderEntries.get(entryIndex - 1).toString();
							((MusicFolderFragment.ViewHolder) viewHolder).titleView.setText(formatEntry);
						}
						else
						if (allFolderEntries.size() == 1)
						{
							String formatEntry = identifier + " > " + allFolderEntries.get(0).toString();
							((MusicFolderFragment.ViewHolder) viewHolder).titleView.setText(formatEntry);
						}
						else
						{
							((MusicFolderFragment.ViewHolder) viewHolder).titleView.setText(getString(R.string.home));
						}

						((MusicFolderFragment.ViewHolder) viewHolder).overflowButton.setVisibility(View.GONE);
						((MusicFolderFragment.ViewHolder) viewHolder).iconView.setVisibility(View.GONE);
						((MusicFolderFragment.ViewHolder) viewHolder).separatorView.setVisibility(View.VISIBLE);
					}
					else
					{
						((MusicFolderFragment.ViewHolder) viewHolder).titleView.setText(parallaxRecyclerAdapter.getData().get(i));

						// Other rows show their title and either the folder icon or a background
						// that SbxCardsManager picks from the length of the item name. The
						// overflow button is hidden in both cases.
						if (playlistItems.get(i).isFolder)
						{
							((MusicFolderFragment.ViewHolder) viewHolder).iconView.setImageResource(R.drawable.svg_ic_folder);
							((MusicFolderFragment.ViewHolder) viewHolder).overflowButton.setVisibility(View.GONE);
						}
						else
						{
							((MusicFolderFragment.ViewHolder) viewHolder).iconView.setImageResource(SbxCardsManager.getBackgroundResource(playlistItems.get(i).name.length()));
							((MusicFolderFragment.ViewHolder) viewHolder).overflowButton.setVisibility(View.GONE);
						}

						((MusicFolderFragment.ViewHolder) viewHolder).separatorView.setVisibility(View.INVISIBLE);
						((MusicFolderFragment.ViewHolder) viewHolder).iconView.setVisibility(View.VISIBLE);

					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, ParallaxRecyclerAdapter<String> parallaxRecyclerAdapter, int i)
			{
				return new MusicFolderFragment.ViewHolder(getActivity().getLayoutInflater().inflate(R.layout.musicfolder_item_listview, viewGroup, false));
			}
		};

		folderAdapter.setOnClickEvent(new ParallaxRecyclerAdapter.OnClickEvent()
		{
			@Override
			public void onClick(View v, int position)
			{
				try
				{

					// Clicks do nothing without a device manager, show the not-connected notice
					// when the device is disconnected, and are dropped while a reply is awaited.
					if (deviceManager != null)
					{
						if (deviceManager.isConnected() == true)
						{
							if (!awaitingReply)
							{
								// position is the adapter position and indexes playlistItems
								// directly, so a tap on row 0 reads item 0 even though that row
								// shows the breadcrumb.
								boolean isFolder = playlistItems.get(position).isFolder;
								String name = playlistItems.get(position).name;

								selectedItemName = name;
								Log.debug(TAG, "[onclick] Position " + position + " isFolder = " + isFolder + " name = " + name);

								// Handle "Back" button event
								// Trigger case - user click on the 1st item on the list which is "Back" button
								// Create back button event on the position = 0
								if (position == 0)
								{
									// A back click sends selectItem(-1) only when below the root;
									// at depth 0 a tap on row 0 does nothing. Each back click
									// removes the last breadcrumb entry.
									if (device != null && folderLevelCount > 0)
									{
										deviceManager.getRemoteManager().selectItem(-1);
										folderLevelCount--;
										Log.debug(TAG, "[mFolderLevelCount ] " + folderLevelCount);
										MusicFolderHelper.trackSelected = false;

										int idx = allFolderEntries.size();
										allFolderEntries.remove(idx - 1);
										allFolderEntries.trimToSize();

										folderAdapter.notifyDataSetChanged();

										// isFolder here is the flag of item 0, the row that was
										// tapped.
										if (isFolder)
										{

											// Queues the spinner 50 ms out, a jump to the top at
											// once, and message 3 after 100 ms.
											showProgressDelayed(50);
											scheduleScrollToTop(0);
											scheduleRefresh(100);
										}
										else
										{
											showProgressDelayed(50);
										}
									}
								}
								else
								{
									// Row n selects device item n-1 because row 0 is the back row;
									// for example, tapping row 3 sends selectItem(2).
									int newFolderLevelCount = position - 1;

									if (device != null)
									{
										deviceManager.getRemoteManager().selectItem(newFolderLevelCount);
										// The depth rises at once, but the folder name joins the
										// breadcrumb only when the songlist or empty-folder reply
										// sees enteringFolder set.
										if (isFolder)
										{
											folderLevelCount++;
											Log.debug(TAG, "[mFolderLevelCount ] " + folderLevelCount);
											MusicFolderHelper.enteringFolder = true;
										}
										else
										{
											MusicFolderHelper.trackSelected = true;

										}

										folderAdapter.notifyDataSetChanged();

										if (isFolder)
										{
											showProgressDelayed(50);
											scheduleScrollToTop(0);
											scheduleRefresh(100);
										}
										else
										{
											showProgressDelayed(50);
										}
									}
								}
							}
							else
							{
								Log.debug(TAG, "is Waiting LUCI reply");
							}
						}
						else
						{
							MainActivity.showDeviceNotConnected(getActivity());
						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		folderAdapter.setOnParallaxScroll(new ParallaxRecyclerAdapter.OnParallaxScroll()
		{
			@Override
			public void onParallaxScroll(float percentage, float offset, View parallax)
			{
				// Stored for messages 4 and 5, which check it to choose between rebuilding and
				// scrolling.
				parallaxPercentage = percentage;
			}
		});

		// setupRecyclerView runs again on many events, so the listener is added only once per
		// RecyclerView.
		if ((folderRecyclerView != null) && (scrollListenerView != folderRecyclerView))
		{
			scrollListenerView = folderRecyclerView;
			folderRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState)
				{
					super.onScrollStateChanged(recyclerView, newState);

					if (folderLayoutManager != null)
					{
					}
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy)
				{
					super.onScrolled(recyclerView, dx, dy);

					if (dy < 0)
					{
						/* scrolling up */
						scrolledDown = false;
					}
					else if (dy > 0)
					{
						/* scrolling down */
						scrolledDown = true;
					}

					if (!folderRecyclerView.canScrollVertically(1))
					{
					}
					else if (!folderRecyclerView.canScrollVertically(-1))
					{
					}
				}
			});
		}

		sourceAdapter.notifyDataSetChanged();
		folderAdapter.setShouldClipView(true);

		// The source strip is attached as a header only when there are at least two sources.
		if (!singleSourceOnly)
		{
			folderAdapter.setParallaxHeader(headerView, mRecyclerView);
		}

		folderAdapter.setData(itemTitles);
		mRecyclerView.setAdapter(folderAdapter);
		folderAdapter.notifyDataSetChanged();
	}

	private void scheduleScrollToTop(int delay)
	{
		// Removing a pending message 5 first means repeated calls produce a single jump to the
		// top.
		if (handler != null)
		{
			handler.removeMessages(5);
			handler.sendEmptyMessageDelayed(5, delay);
		}
	}

	public synchronized void refreshData(int mode)
	{
		// Mode 0 only redraws the source strip and leaves the list titles unchanged.
		if (mode == REFRESH_NONE)
		{
			if (sourceAdapter != null)
			{
				sourceAdapter.notifyDataSetChanged();
			}
		}
		else
		if (mode == REFRESH_LIST)
		{
			// itemTitles is cleared and refilled rather than replaced, because folderAdapter holds
			// this same list object. This branch needs itemTitles and playlistItems to be
			// non-null; any exception goes back to the caller.
			itemTitles.clear();

			synchronized (playlistItems)
			{
				for (int i = 0; i < playlistItems.size(); i++)
				{
					itemTitles.add(Utils.stripExtension(playlistItems.get(i).name));
				}
			}

			if (folderAdapter != null)
			{
				folderAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			// Every mode other than 0 and 1 ends up here; unlike mode 1, it skips the copy when
			// playlistItems is null, leaving the list empty.
			if (sourceAdapter != null)
			{
				sourceAdapter.notifyDataSetChanged();
			}

			itemTitles.clear();

			if (playlistItems != null)
			{
				synchronized (playlistItems)
				{
					for (int i = 0; i < playlistItems.size(); i++)
					{
						itemTitles.add(Utils.stripExtension(playlistItems.get(i).name));
					}
				}
			}

			if (folderAdapter != null)
			{
				folderAdapter.notifyDataSetChanged();
			}
		}
	}

	private synchronized void scheduleGetRoot(int delay)
	{
		// Force device to go Home before doing anything else

		Log.debug(TAG, "[getRoot]");

		// Message 0 makes the handler request playlist 0 when the device mode is 1 or 2. A new
		// request replaces a pending one, so only the last delay counts.
		if (handler != null)
		{
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, delay);
		}
	}

	private void registerRefreshReceiver()
	{
		// The flag keeps repeated onResume calls from registering the receiver twice; onPause
		// unregisters it.
		if (!receiverRegistered)
		{
			IntentFilter requestFilter = new IntentFilter();
			// Each action here has a matching branch in refreshReceiver.
			requestFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
			requestFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE_AVAILABILITY");
			requestFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SONGLIST");
			requestFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR");
			requestFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
			requestFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
			requestFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
			requestFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
			getActivity().registerReceiver(refreshReceiver, requestFilter);
		}
		receiverRegistered = true;
	}

	private void unregisterRefreshReceiver()
	{
		if (receiverRegistered)
		{
			getActivity().unregisterReceiver(refreshReceiver);
		}
		receiverRegistered = false;
	}

	// show the loading spinner after a delay and start the timeout timer
	private void showProgressDelayed(int delay)
	{
		Log.debug(TAG, "showProgress");

		// A pending show is replaced by this one. progressShowing and the timer start now, while
		// the spinner and awaitingReply change only when message 1 runs after the delay.
		if (handler != null)
		{
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, delay);
			progressShowing = true;
			// Ignored if the timer is already running, so the timeout keeps its original start.
			startTimeoutTimer(0, 1000);
		}
	}

	// hide the loading spinner after a delay and stop the timeout timer
	private void hideProgressDelayed(int delay)
	{
		Log.debug(TAG, "hideProgress");

		// Cancels any pending show, so a quick show then hide never flashes the spinner.
		// awaitingReply clears only when message 2 runs, so the 5000 ms delay used on a mode
		// change keeps clicks blocked for up to 5 seconds. The timeout task also calls this from
		// its own thread, and posting to the Handler moves the view change onto the main thread.
		if (handler != null)
		{
			handler.removeMessages(1);
			handler.removeMessages(2);
			handler.sendEmptyMessageDelayed(2, delay);
			progressShowing = false;
			cancelTimeoutTimer();
		}
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				final String action = intent.getAction();

				// A hardware button may change the source, so the highlighted card is recomputed
				// and both lists are redrawn.
				if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON"))
				{
					Log.debug(TAG, "ACTION_REFRESH_HW_BUTTON");
					updateSelectedSource();
					refreshData(REFRESH_ALL);
				}

				else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE"))
				{
					Log.debug(TAG, "ACTION_REFRESH_DEVICE_MODE");

					// On a mode change the spinner is hidden after 5 seconds, and the root listing
					// is requested at once if connected or after 4 seconds if not.
					if (connectionManager != null)
					{
						// hide the loading spinner after 5 seconds
						hideProgressDelayed(5000);

						if (deviceManager.isConnected())
						{
							scheduleGetRoot(0);
						}
						else
						{
							scheduleGetRoot(4000);
						}
					}

					updateSelectedSource();
					refreshData(REFRESH_ALL);
				}

				else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE_AVAILABILITY"))
				{
					Log.debug(TAG, "ACTION_REFRESH_DEVICE_MODE_AVAILABILITY");

					// Sources are rebuilt first, so that updateSelectedSource looks up indexes in
					// the new tag list.
					buildSourceList();

					if (connectionManager != null)
					{
						if (deviceManager.isConnected())
						{
							scheduleGetRoot(0);
						}
						else
						{
							scheduleGetRoot(4000);
						}
					}
					updateSelectedSource();
					refreshData(REFRESH_ALL);
				}
				else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SONGLIST"))
				{
					Log.debug(TAG, "ACTION_REFRESH_SONGLIST");

					if (intent != null)
					{
						intent.getStringExtra("LUCI_MSG_ACK");

						if (device != null)
						{

							// Takes whatever list the helper holds now. A null result falls back
							// to a copy of the last good list, so the previous folder stays on
							// screen.
							playlistItems = MusicFolderHelper.getFolderItems();

							if (playlistItems != null)
							{
								if (emptyView != null)
								{
									emptyView.setVisibility(View.INVISIBLE);

								}
								// A separate list object, so later changes to the list the helper
								// returned do not alter the cache.
								cachedPlaylistItems = new ArrayList<MusicPlaylistItem>(playlistItems);
								refreshData(REFRESH_LIST);
							}
							else
							{
								if (cachedPlaylistItems != null)
								{
									playlistItems = new ArrayList<MusicPlaylistItem>(cachedPlaylistItems);

									refreshData(REFRESH_LIST);
								}
							}

							// A reply has arrived, so the spinner is hidden at once and clicks are
							// allowed again.
							hideProgressDelayed(0);

							// Completes a folder entry started by a click: the clicked name joins
							// the breadcrumb only once.
							if (MusicFolderHelper.enteringFolder)
							{
								allFolderEntries.add(selectedItemName);
								MusicFolderHelper.enteringFolder = false;
							}
						}

					}
				}
				else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR"))
				{
					Log.debug(TAG, "ACTION_REFRESH_ERROR");
					if (intent != null)
					{
						// The callback text is matched by substring, and the first match wins;
						// when this extra is absent, the intent is read as an empty-folder notice
						// instead.
						String msg = intent.getStringExtra("LUCI_MSG_CALLBACK");

						if (msg != null)
						{

							if (device != null)
							{
								if (msg.contains("error_playfail"))
								{
									showErrorDialog("error_playfail");
									refreshData(REFRESH_LIST);
								}
								else
								if (msg.contains("success"))
								{
									refreshData(REFRESH_LIST);
								}
								else
								if (msg.contains("error_deviceBusy"))
								{
									showErrorDialog("error_deviceBusy");
								}

							}
						}
						else
						{

							// -1 is the default when the extra is absent; only the value 0
							// triggers the empty-folder handling below.
							final int isEmpty = intent.getIntExtra("FOLDER_IS_EMPTY", -1);
							Log.debug(TAG, " Folder is empty in music folder fragment empty " + isEmpty);

							if (isEmpty == 0)
							{

								if (emptyView != null)
								{
									emptyView.setVisibility(View.VISIBLE);
								}

								refreshData(REFRESH_LIST);
								hideProgressDelayed(0);
								scheduleScrollToTop(0);
								scheduleRefresh(0);

								// An empty folder still counts as entered, so its name joins the
								// breadcrumb just as it would after a songlist reply.
								if (MusicFolderHelper.enteringFolder)
								{
									allFolderEntries.add(selectedItemName);
									MusicFolderHelper.enteringFolder = false;
								}
							}
						}
					}
				}

				else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE"))
				{
					Log.debug(TAG, "ACTION_REFRESH_DEVICE");

					// Besides redrawing, this restarts the message 8 chain that requests the
					// now-playing view.
					refreshData(REFRESH_ALL);
					scheduleDeviceCheck(0);
				}

				else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW"))
				{
					Log.debug(TAG, "ACTION_REFRESH_VIEW");
					refreshData(REFRESH_ALL);
				}
				else
				if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected"))
				{
					Log.debug(TAG, "ACTION_ON_DEVICE_DISCONNECTED");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	};

	private synchronized void cancelTimeoutTimer()
	{
		try
		{

			// A cancelled Timer cannot schedule new tasks, so the field is set to null and the
			// next start creates a fresh Timer.
			if (timeoutTimer != null)
			{
				timeoutTimer.cancel();// Terminates this timer,discarding any currently scheduled tasks.
				timeoutTimer.purge();// Removes all cancelled tasks from this timer's task queue.
				timeoutTimer = null;
			}
			if (timeoutTask != null)
			{
				timeoutTask.cancel();// Cancels this timer task.
			}
			// Lets the next startTimeoutTimer call create a new timer and reset the start time.
			timerRunning = false;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void scheduleDeviceCheck(int delay)
	{

		// Message 8 repeats itself every 3 seconds until the device is connected.
		if (handler != null)
		{
			handler.removeMessages(8);
			handler.sendEmptyMessageDelayed(8, delay);
		}
	}

	private void scheduleRestoreMode(int delay)
	{

		// Message 6 runs setLastUsedMusicMode; onResume queues it 3 seconds out.
		if (handler != null)
		{
			handler.removeMessages(6);
			handler.sendEmptyMessageDelayed(6, delay);
		}
	}

	private void setLastUsedMusicMode()
	{
		Log.debug(TAG, "[setLastUsedMusicMode]");
		try
		{
			SbxDeviceManager manager = deviceManager;

			if (manager != null)
			{

				// Modes 1 and 2 are the values updateSelectedSource maps to SD card and USB tags;
				// for them nothing is sent.
				lastDeviceMode = device.deviceMode;
				lastDeviceSubMode = device.deviceModeIndex;

				if ((lastDeviceMode == 1) || (lastDeviceMode == 2))
				{
					Log.debug(TAG, "[setLastUsedMusicMode] No need to change mode");
				}
				else
				{
					Log.debug(TAG, "[setLastUsedMusicMode] need to change mode");

					// Restores the saved tag if its slot is still enabled; otherwise falls back to
					// USB playback with index 1. For example, a saved card_sdcard_3 with
					// sdCard3Enabled false sends USB mode with index 1.
					String lastMode = PreferencesUtils.getLastMusicSourceMode(getActivity());

					if (lastMode.equalsIgnoreCase("card_sdcard_1") && device.sdCard1Enabled == true)
					{
						deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 0);
					}
					else if (lastMode.equalsIgnoreCase("card_sdcard_2") && device.sdCard2Enabled == true)
					{
						deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 1);
					}
					else if (lastMode.equalsIgnoreCase("card_sdcard_3") && device.sdCard3Enabled == true)
					{
						deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 2);
					}
					else if (lastMode.equalsIgnoreCase("card_sdcard_4") && device.sdCard4Enabled == true)
					{
						deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 3);
					}
					else if (lastMode.equalsIgnoreCase("card_usb_1") && device.usb1Enabled == true)
					{
						deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 0);
					}
					else if (lastMode.equalsIgnoreCase("card_usb_2") && device.usb2Enabled == true)
					{
						deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 1);
					}
					else
					{
						// USB 2 is set as default mode
						deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 1);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private class myTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Runs on the Timer thread once per period. Because lastProgressTime is set only at
			// timer start, a timer started at t=0 hides the spinner at the first tick at or after
			// 15 s, and that hide also cancels the timer.
			Log.debug(TAG, "Time out checking !!");

			try
			{
				if ((System.currentTimeMillis() - lastProgressTime) < 15000)
				{
					Log.debug(TAG, "NOT YET TIME OUT !!");
				}
				else
				{
					Log.debug(TAG, "TIME OUT !!");
					if (progressShowing)
					{
						hideProgressDelayed(0);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void updateSelectedSource()
	{

		SbxDeviceManager manager = deviceManager;
		try
		{
			if (manager != null)
			{
				// Only devices that are Sonic Carrier but not iRoar Go update the highlight;
				// others keep selectedSourceIndex as it is.
				lastDeviceMode = device.deviceMode;
				lastDeviceSubMode = device.deviceModeIndex;

				if (!DeviceUtils.isIroarGo(device.deviceType) && DeviceUtils.isSonicCarrier(device.deviceType) == true)
				{

					// Mode and index pick a tag, and its position in sourceTags becomes the
					// highlighted card. For example, mode 2 with index 1 and tags [card_sdcard_1,
					// card_usb_2] gives 1. A tag not in the list gives -1, and any other mode
					// leaves the previous index.
					switch (lastDeviceMode)
					{
						case 1:
						{
							switch (lastDeviceSubMode)
							{
								case 0:
								{
									selectedSourceIndex = sourceTags.indexOf("card_sdcard_1");
								}

								break;

								case 1:
								{
									selectedSourceIndex = sourceTags.indexOf("card_sdcard_2");
								}

								break;

								case 2:
								{
									selectedSourceIndex = sourceTags.indexOf("card_sdcard_3");
								}

								break;

								case 3:
								{
									selectedSourceIndex = sourceTags.indexOf("card_sdcard_4");
								}

								break;
							}

							break;
						}

						case 2:
						{
							switch (lastDeviceSubMode)
							{
								case 0:
								{
									selectedSourceIndex = sourceTags.indexOf("card_usb_1");
								}

								break;

								case 1:
								{
									selectedSourceIndex = sourceTags.indexOf("card_usb_2");
								}

								break;
							}

							break;
						}
					}

					if (sourceAdapter != null)
					{
						sourceAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private void selectSource(int position)
	{
		// Sends the mode and slot index matching the tag at position; position must be a valid
		// index into sourceTags. The call does not wait for the device to answer.
		if ((sourceTags != null) && !sourceTags.isEmpty())
		{
			if (sourceTags.get(position).toString().contains("card_sdcard_1"))
			{
				deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 0);
			}
			else if (sourceTags.get(position).toString().contains("card_sdcard_2"))
			{
				deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 1);
			}
			else if (sourceTags.get(position).toString().contains("card_sdcard_3"))
			{
				deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 2);
			}
			else if (sourceTags.get(position).toString().contains("card_sdcard_4"))
			{
				deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.SD_PLAYBACK.getValue(), 3);
			}
			else if (sourceTags.get(position).toString().contains("card_usb_1"))
			{
				deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 0);
			}
			else if (sourceTags.get(position).toString().contains("card_usb_2"))
			{
				deviceManager.getRemoteManager().setDeviceMode(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 1);
			}
		}
	}

	private void scheduleRefresh(int delay)
	{
		if (handler != null)
		{
			handler.removeMessages(3);
			handler.sendEmptyMessageDelayed(3, delay);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_music_folder, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.debug(TAG, "onActivityCreated");

		// Views must be bound before the rest of setup uses emptyView, progressBar and
		// folderRecyclerView.
		bindViews();
		// Kept for the popup menu, which is anchored with this context.
		activityContext = getActivity(); 

		if (savedInstanceState != null)
		{
			Log.debug(TAG, "mFolderLevelCount : " + folderLevelCount);
			Log.debug(TAG, "AllFolderEntry : " + allFolderEntries);
		}

		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		connectionManager = SbxConnectionManager.getInstance(getContext());

		// Go home if the connected device is not an Avatar
		if ((deviceManager != null) && (DeviceUtils.isSonicCarrier(device.deviceType) != true))
		{
			if (handler != null)
			{
				handler.removeMessages(7);
				// Posted at the front of the queue, so returning to the main screen runs before
				// any other pending message.
				handler.sendMessageAtFrontOfQueue(handler.obtainMessage(7, 0, 0));
				Log.debug(TAG, "Connected device Not avatar, Go Home");
			}

		}
		// Rebuilt with the device just fetched; onResume does the same.
		folderHelper = new MusicFolderHelper(getActivity(), deviceManager, device);

		// Listen and wait LUCI callback
		if (deviceManager.isConnected() == true)
		{
			if (connectionManager != null)
			{
				// The spinner shows at once and the timeout starts while the device is asked for
				// its available sources.
				showProgressDelayed(0);
			}

			if (deviceManager != null)
			{
				Log.debug(TAG, "getDeviceModeAvalability");

				deviceManager.getRemoteManager().requestDeviceModeAvailability();
				MusicFolderHelper.currentSourceAvailabilityShouldReset = true;

			}
			if (emptyView != null)
			{
				emptyView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			if (emptyView != null)
			{
				emptyView.setVisibility(View.VISIBLE);
			}
		}

		setHasOptionsMenu(true);

		// Sources are built before the list, so singleSourceOnly is known when setupRecyclerView
		// decides on the header.
		buildSourceList();

		// Starts empty. The items are reloaded from the helper only when an earlier reply left a
		// cached list, and the cache survives onPause.
		playlistItems = new ArrayList<MusicPlaylistItem>();

		if (cachedPlaylistItems != null)
		{

			if (device != null)
			{
				playlistItems = MusicFolderHelper.getFolderItems();
			}

			hideProgressDelayed(0);
		}

		// First full build of the list and header; later replies only refill titles through
		// refreshData.
		setupRecyclerView(folderRecyclerView);

		// Starts the chain that requests the now-playing view once the device is connected.
		scheduleDeviceCheck(0);

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.debug(TAG, "onCreate");
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{

		// Store the collection in a key
		Log.error(TAG, "[onSaveInstanceState]");
		// Both values are static, so they also live on in the process without this bundle;
		// onActivityCreated only logs them.
		outState.putInt("mFolderLevelCount", folderLevelCount);
		outState.putStringArrayList("AllFolderEntry", allFolderEntries);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView()
	{
		Log.error(TAG, "[onDestroyView]");
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.error(TAG, "[onDestroy]");
		if (handler != null)
		{
			// Codes 0 through 8 cover every message this class posts, so no delayed work runs
			// after destroy.
			for (int i = 0; i < 9; i++)
			{
				handler.removeMessages(i);
			}
		}
		// Being static, these would otherwise carry the old breadcrumb and depth into the next
		// instance.
		allFolderEntries.clear();
		folderLevelCount = 0;
		// Cleared only if it still points at this activity, so a context already stored by a newer
		// instance is kept.
		if (activityContext == getActivity())
		{
			activityContext = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.debug(TAG, "onPause");

		// The receiver goes first, so no broadcast handler runs after playlistItems is set to null
		// below.
		unregisterRefreshReceiver();

		try
		{
			connectionManager.stopLibreDiscovery(this);
			connectionListening = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// onResume replaces it with a new list before registering the receiver again.
		playlistItems = null;

	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.debug(TAG, "onResume");
		// Fetched again on every resume so the fragment follows whichever device is current.
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		connectionManager = SbxConnectionManager.getInstance(getContext());
		folderHelper = new MusicFolderHelper(getActivity(), deviceManager, device);
		// Go home if the connected device is not an Avatar

		if ((deviceManager != null) && (DeviceUtils.isSonicCarrier(device.deviceType) != true))
		{
			if (handler != null)
			{
				handler.removeMessages(7);
				handler.sendMessageAtFrontOfQueue(handler.obtainMessage(7, 0, 0));
				Log.debug(TAG, "Connected device Not avatar, Go Home");
			}
		}

		// Discovery starts only while Wi-Fi is connected; onPause stops it again.
		if (Utils.isWifiConnected(getContext()))
		{
			try
			{
				connectionManager.startLibreDiscovery(this, false);
				connectionListening = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Registered after the device fields are refreshed, so the broadcast handlers use the
		// current device.
		registerRefreshReceiver();

		playlistItems = new ArrayList<MusicPlaylistItem>();

		if (cachedPlaylistItems != null)
		{
			if (device != null)
			{
				playlistItems = MusicFolderHelper.getFolderItems();
			}
			hideProgressDelayed(0);
		}

		// After 3 seconds, switches the device back to the last used music source unless it is
		// already in mode 1 or 2.
		scheduleRestoreMode(3000);
		updateSelectedSource();
		refreshData(REFRESH_ALL);

		// Asks at once for the now-playing view; the message 8 check at the end sends the same
		// request again if still connected.
		if (DeviceUtils.isSonicCarrier(device.deviceType) == true)
		{
			if (deviceManager.isConnected())
			{
				// SONIC_CARIER MSG
				MusicFolderHelper.request(MusicFolderHelper.UI_PLAY);
			}
		}

		if (deviceManager.isConnected() == true)
		{
			if (emptyView != null)
			{
				emptyView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			if (emptyView != null)
			{
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		scheduleDeviceCheck(0);
	}

	private class SourceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{

		private LayoutInflater inflater;

		SourceAdapter()
		{
			// Uses the fragment's activity, so the adapter can only be created while the fragment
			// is attached.
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public View cardView = null;
			public ImageView iconView = null;
			public TextView labelView = null;

			public ViewHolder(View itemView)
			{
				super(itemView);
				cardView = itemView.findViewById(R.id.card_view_sources);
				iconView = (ImageView) itemView.findViewById(R.id.item_icon_grid);
				labelView = (TextView) itemView.findViewById(R.id.item_source);
			}
		}

		public ViewHolder inflateViewHolder(ViewGroup parent, int viewType)
		{
			Log.error(TAG, "[onCreateViewHolder]");
			View v = inflater.inflate(R.layout.musicsource_item, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public int getItemCount()
		{
			// Reads the field each time, so it follows the list built by the latest
			// buildSourceList.
			return sourceLabels.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return inflateViewHolder(parent, viewType);
		}

		@Override
		public long getItemId(int position)
		{
			// Stable ids are just the positions.
			return position;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			Log.error(TAG, "[onBindViewHolder]");
			final ViewHolder viewHolder = (ViewHolder) holder;

			// The card's selected state follows selectedSourceIndex; -1 selects no card.
			viewHolder.itemView.setSelected(selectedSourceIndex == position);

			if (viewHolder == null)
			{
				Log.debug(TAG, "holder is null");
			}

			if (viewHolder.cardView == null)
			{
				Log.debug(TAG, "holder card is null");
			}

			if (viewHolder.iconView == null)
			{
				Log.debug(TAG, "holder image is null");
			}

			if (viewHolder.labelView == null)
			{
				Log.debug(TAG, "holder text is null");
			}
			if ((viewHolder != null) && (viewHolder.cardView != null))
			{
				// A new listener is set on each bind and holds the position it was bound with.
				viewHolder.cardView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						Log.debug(TAG, "[onClick] " + position + " SOURCE : " + sourceLabels.get(position).toString());

						// The index changes before the connection check, but the strip is redrawn
						// only on the connected path.
						selectedSourceIndex = position;

						if (deviceManager != null)
						{
							if (deviceManager.isConnected() == true)
							{
								if (emptyView != null)
								{
									emptyView.setVisibility(View.INVISIBLE);
								}

								// The spinner shows and the timeout starts before the mode command
								// is sent.
								showProgressDelayed(0);

								//set source
								selectSource(position);

								if ((viewHolder != null) && (viewHolder.iconView != null))
								{
									if (selectedSourceIndex == position)
									{
										viewHolder.iconView.setSelected(true);
									}
									else
									{
										viewHolder.iconView.setSelected(false);
									}
								}

								// remove home entry too
								allFolderEntries.clear();
								// A new source starts at its root, so the depth goes back to 0
								// along with the breadcrumb.
								folderLevelCount = 0;

								sourceAdapter.notifyDataSetChanged();

								// setLastUsedMusicMode reads this saved tag later to restore the
								// source.
								PreferencesUtils.setLastMusicSourceMode(getActivity(), sourceTags.get(position).toString());

								// Set again here as in onActivityCreated after requesting
								// availability.
								MusicFolderHelper.currentSourceAvailabilityShouldReset = true;
							}
							else
							{
								MainActivity.showDeviceNotConnected(getActivity());
							}
						}
					}
				});
			}

			if ((viewHolder != null) && (viewHolder.iconView != null))
			{
				if (selectedSourceIndex == position)
				{
					viewHolder.iconView.setSelected(true);
				}
				else
				{
					viewHolder.iconView.setSelected(false);
				}
			}

			if ((viewHolder != null) && (viewHolder.iconView != null))
			{
				try
				{
					synchronized (sourceTags)
					{

						// The icon is chosen by tag prefix; a tag matching neither prefix keeps
						// whatever icon the recycled view already had.
						if (sourceTags.get(position).toString().contains("card_sdcard_"))
						{
							viewHolder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.btn_ic_sd_circular));
						}
						else
						{
							if (sourceTags.get(position).toString().contains("card_usb_"))
							{
								viewHolder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.btn_ic_usb_circular));
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			if ((viewHolder != null) && (viewHolder.labelView != null))
			{
				// The label comes from sourceLabels at the same index as the tag used above.
				viewHolder.labelView.setText(sourceLabels.get(position).toString());
			}
		}

	}

	class ViewHolder extends RecyclerView.ViewHolder
	{
		public TextView titleView;
		public ImageView iconView;
		public View separatorView;
		public ImageView overflowButton;

		public ViewHolder(View v)
		{
			super(v);
			// Inner non-static class, so the overflow click can call showItemMenu on this
			// fragment.
			titleView = (TextView) v.findViewById(R.id.item_title);
			iconView = (ImageView) v.findViewById(R.id.item_icon);
			separatorView = v.findViewById(R.id.separation_line);
			overflowButton = (ImageView) v.findViewById(R.id.imageButton_music_overflow_menu);
			overflowButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (v instanceof ImageView)
					{
						Log.debug(TAG, "getPosition : " + String.valueOf(getPosition()));
						// Passes the adapter position minus one, so a holder at position 3 opens
						// the menu for playlistItems[2].
						showItemMenu(getPosition() - 1, v);
					}
				}
			});

		}
	}

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					// Both modes 1 and 2 request playlist 0; any other mode, or a missing device,
					// sends nothing.
					if (device != null && deviceManager != null)
					{
						if (device.deviceMode == 0x2)
						{
							deviceManager.getRemoteManager().requestPlaylist(0);
						}
						else if (device.deviceMode == 0x1)
						{
							deviceManager.getRemoteManager().requestPlaylist(0);
						}
					}
					break;

				case 1: // show loading
					if (progressBar != null)
					{
						progressBar.setVisibility(View.VISIBLE);
					}

					// Clicks are blocked only once the spinner actually appears, so taps made
					// during the show delay still go through.
					awaitingReply = true;
					break;

				case 2: // Hide loading
					if (progressBar != null)
					{
						progressBar.setVisibility(View.GONE);
					}
					// Clears the click block whenever the spinner is hidden, including by the
					// timeout.
					awaitingReply = false;
					break;

				case 4: // Smooth scroll to top

					if (folderRecyclerView != null)
					{
						// When the header is partly collapsed, the list is rebuilt with a new
						// layout manager, which starts at the top, instead of scrolling.
						if ((parallaxPercentage < 1.0) && (parallaxPercentage > 0.0f))
						{
							Log.debug(TAG, " mPercentage < 1.0");
							setupRecyclerView(folderRecyclerView);
						}
						else
						{
							folderRecyclerView.smoothScrollToPosition(0);
						}
					}
					break;

				case 5: // Scroll to top

					// Same choice as message 4, but jumps to the top without animation.
					if ((parallaxPercentage < 1.0) && (parallaxPercentage > 0.0f))
					{
						Log.debug(TAG, " mPercentage < 1.0");
						setupRecyclerView(folderRecyclerView);
					}
					else
					{
						folderRecyclerView.scrollToPosition(0);
					}

					break;

				case 6:
					// Queued from onResume by scheduleRestoreMode.
					setLastUsedMusicMode();
					break;

				case 7:
					// Queued at the front of the queue when the device is not a Sonic Carrier.
					MainActivity.returnToMain(getActivity());
					break;

				// Re-posts itself every 3000 ms only while the connection manager reports not
				// connected. It stops once the request is sent, or when there is no device or it
				// is not a Sonic Carrier.
				case 8: // retried every 3 secs until connected
					if (device != null)
					{
						try
						{
							if (DeviceUtils.isSonicCarrier(device.deviceType) == true)
							{
								if (connectionManager != null)
								{
									if (deviceManager.isConnected())
									{
										// SONIC_CARIER MSG
										MusicFolderHelper.request(MusicFolderHelper.UI_PLAY);
									}
									else
									{
										Log.debug(TAG, "Retry get now playing UI");

										if (handler != null)
										{
											handler.removeMessages(8);
											handler.sendEmptyMessageDelayed(8, 3000);
										}
									}
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					break;
			}
		}
	};
}
