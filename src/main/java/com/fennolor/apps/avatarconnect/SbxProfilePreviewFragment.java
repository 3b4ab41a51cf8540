/*
 * Shows a one-column card list previewing the sound settings of the profile at profileIndex. A
 * header card shows the profile's quote, author, title and image. A body card shows an EQ image,
 * dials and labels for bass, treble, surround, crystalizer, dialog plus, Dolby and smart volume,
 * and tapping an infographic opens ProStudioFragmentV2. The card list, titles and code names live
 * in SbxCardsManager.SbxProfilePreviewCards, and GridAdapter reads them by adapter position.
 * Refresh broadcasts arrive only while the fragment is resumed and call refreshCards, which
 * re-reads the count and rebinds every card. The scroll position is tracked when scrolling stops,
 * saved with the instance state and applied after each resume.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.CardLayout;
import com.fennolor.apps.avatarconnect.widget.DialIndicatorView;
import com.fennolor.apps.avatarconnect.widget.EQView;
import com.fennolor.apps.avatarconnect.widget.tvrecyclerview.TvGridLayoutManager;
import com.fennolor.apps.avatarconnect.widget.tvrecyclerview.TvRecyclerView;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

/**
 * The code relies on this lifecycle order: onCreate computes the screen size, onCreateView
 * inflates the layout, and onActivityCreated builds the list from getView. onResume then registers
 * for refreshes and scrolls, and onPause unregisters. Call setFeatureFlags before the fragment is
 * shown, because every later step reads the fields it sets.
 */
public class SbxProfilePreviewFragment extends Fragment {

  // Window screen size.
  public int screenWidth;
  /**
   * Both sizes are in pixels and are written only by updateOrientation. On API 13 and up they come
   * from the configuration's dp size; otherwise they are the raw display metrics.
   */
  public int screenHeight;

  // Settings.
  private int spanCount = 1;
  private int maxItemWidth = 158;
  /**
   * The span lookup gives this adapter position all spanCount columns and every other position one
   * column. Since spanCount is 1 on every screen class, every item ends up exactly one column wide
   * either way.
   */
  private int fullSpanPosition = 4;
  /**
   * onActivityCreated sets these from the configuration on API 13 and up: large means the smallest
   * width is at least 600 dp, split by orientation. Below API 13 the defaults stay in place, so
   * isSmallScreen is true. A large screen raises the EQ image fallback size from 48 dp to 56 dp.
   */
  private boolean isLargeLandscape = false;
  private boolean isLargePortrait = false;
  private boolean isSmallScreen = true;

  /**
   * Both are fetched again in onActivityCreated and in onResume. The bind code reads
   * device.deviceId to start each body card's auto refresh.
   */
  private SbxDeviceManager deviceManager = null;
  private SbxDevice device = null;
  /**
   * Keeps register and unregister paired, so onResume never registers the receiver twice and
   * onPause only unregisters a registered receiver. Unregistering a receiver that is not
   * registered throws IllegalArgumentException.
   */
  private boolean isReceiverRegistered = false;
  public Context context = null;

  /**
   * False from onCreate until onActivityCreated has finished building the list.
   */
  private boolean isViewCreated = false;

  // Cards data.
  private int cardCount = 0;
  private int refreshCount = 0;

  /**
   * Adapter position that onResume scrolls to. It holds profileIndex on a fresh start and the
   * saved "position" on restore. After that, the scroll listener overwrites it with the first
   * visible card each time scrolling stops. onSaveInstanceState writes it back as "position".
   */
  private int scrollPosition = 0;
  /**
   * On a fresh start onActivityCreated copies this field into itself, so it stays -1. On restore
   * it takes the saved "subposition", which defaults to 0 when absent.
   */
  private int scrollSubPosition = -1;
  private int pendingPosition = -1;

  private boolean needsRefresh = true;
  /**
   * When false, the bind code still attaches the infographic click listeners but then marks each
   * infographic layout as not clickable.
   */
  private boolean isProStudioEnabled = true;

  /**
   * onActivityCreated sets these from whether a saved bundle exists, then clears both once the
   * list is built.
   */
  private boolean isFreshStart = true;
  private boolean isRestoring = false;
  private boolean hasPendingUpdate = false;

  /**
   * -1 until updateOrientation first runs. After that it is always LANDSCAPE or PORTRAIT, because
   * any configuration orientation other than landscape is stored as portrait.
   */
  private int orientation = -1;
  /**
   * Kept from onCreateOptionsMenu. The fragment adds no items of its own.
   */
  private Menu optionsMenu = null;

  // UI
  private TvRecyclerView recyclerView = null;
  /**
   * The layout manager and adapter are created in onActivityCreated and set to null in onDestroy.
   * The handler and the scroll runnable posted in onResume check for null, so they do nothing
   * after destruction.
   */
  private TvGridLayoutManager layoutManager = null;
  private GridAdapter adapter = null;
  private AnimatorSet animator = null;

  private int lastSelectedIndex = -1;
  public static int sSelectedIndex = -1;

  /**
   * Index used by every card bind to look up the SbxProfileMainCards and SpeakerSmartVolumeCards
   * lists. It is also stored as the device's browsing profile and used as the adapter position for
   * the first scroll on a fresh start.
   */
  private int profileIndex = 0;
  /**
   * Each Enabled flag decides whether that feature's row is shown, and each Editable flag whether
   * its switch is shown. A ProfileViewHolderItem reads them once in its constructor, so holders
   * built before a later setFeatureFlags call keep their old visibility.
   */
  private boolean isXfiEnabled = false;
  private boolean isXfiEditable = false;
  private boolean isSuperWideEnabled = false;
  private boolean isSuperWideEditable = false;
  private boolean isDolbyEnabled = false;
  private boolean isDolbyEditable = false;

  // BroadcastListener
  private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
        Log.debug("AvatarConnect.SbxProfilePreviewFragment", "[mBroadcastListener] SbxProfilePreviewFragment recv ACTION_REFRESH_VIEW.");
        refreshCards();
      } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_EFFECT_DATA")) {
        Log.debug("AvatarConnect.SbxProfilePreviewFragment", "[mBroadcastListener] SbxProfilePreviewFragment recv ACTION_REFRESH_EFFECT_DATA.");
        refreshCards();
      }
    }
  };

  // Handler
  public final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          // recyclerView and adapter are null before onActivityCreated, and the adapter is null
          // again after onDestroy. A message arriving in either state is ignored.
          if (recyclerView != null && adapter != null) {
            adapter.notifyDataSetChanged();
          }
          break;
      }
    }
  };

  // Updates the stored orientation and window screen size.
  private void updateOrientation() {
    Configuration config = getResources().getConfiguration();
    // The equality check only logs. The sizes below are recomputed even when the orientation is
    // unchanged.
    if (orientation == config.orientation) {
      Log.debug("AvatarConnect.SbxProfilePreviewFragment", "[updateOrientation] unchanged.");
    }

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int metricsWidth = metrics.widthPixels;
    int metricsHeight = metrics.heightPixels;
    // Both branches take the raw pixel size of the display; only the stored orientation differs
    // between them.
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[updateOrientation] LANDSCAPE.");
      orientation = Configuration.ORIENTATION_LANDSCAPE;
      screenWidth = metricsWidth;
      screenHeight = metricsHeight;
    } else {
      Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[updateOrientation] PORTRAIT.");
      orientation = Configuration.ORIENTATION_PORTRAIT;
      screenWidth = metricsWidth;
      screenHeight = metricsHeight;
    }

    // The dp size is converted to pixels and rounded to nearest by adding 0.5 before truncating.
    // Example: 411 dp at density 2.625 is 1078.875, plus 0.5 is 1079.375, and the int cast gives
    // 1079.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      // Configuration reports 0 for an undefined dp size. In that case the metric values set above
      // are kept.
      if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
        screenWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                config.screenWidthDp, metrics) + 0.5f);
        screenHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                config.screenHeightDp, metrics) + 0.5f);
        Log.debug("AvatarConnect.SbxProfilePreviewFragment", "[updateOrientation] sw" + config.smallestScreenWidthDp +
                " " + config.screenWidthDp + "x" + config.screenHeightDp);
      }
    }
  }

  // Refreshes all preview cards.
  private synchronized void refreshCards() {
    // needsRefresh is forced to true, so every call takes the first branch. That branch re-reads
    // the card count from SbxProfilePreviewCards and calls notifyDataSetChanged, which makes the
    // RecyclerView ask getItemCount again and rebind every visible card. Before onActivityCreated
    // has found recyclerView, nothing changes. The method is synchronized on the fragment, so
    // concurrent callers update cardCount one at a time.
    boolean oldValue = needsRefresh;
    needsRefresh = true;

    if (needsRefresh || needsRefresh != oldValue) {
      if (needsRefresh) {
        if (recyclerView != null) {
          cardCount = SbxCardsManager.SbxProfilePreviewCards.getCount();
          Log.debug("AvatarConnect.SbxProfilePreviewFragment", "mCardCount : " + cardCount);
          refreshCount++;
          if (adapter != null){
            adapter.notifyDataSetChanged();
          }
        }
      } else {
        if (recyclerView != null) {
          cardCount = 1;
          refreshCount++;
          if (adapter != null){
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  }


  // Sets the feature flags and the profile index.
  public Fragment setFeatureFlags(boolean isxfi, boolean isxfiEditable, boolean isProStudioButton, boolean isSuperWideEnable, boolean isSuperWideEditable,
                                  boolean isDolbyEnable, boolean isDolbyEditable, int profile_index) {
    // Returns this so a caller can chain the call onto construction and pass the fragment straight
    // to a transaction. It must run before onActivityCreated. profileIndex decides the browsing
    // profile saved there, the first scroll position and the entry every card binds, and the flags
    // are read when each body holder is constructed.
    try {
      isXfiEnabled = isxfi;
      isXfiEditable = isxfiEditable;
      isProStudioEnabled = isProStudioButton;
      isSuperWideEnabled = isSuperWideEnable;
      this.isSuperWideEditable = isSuperWideEditable;
      isDolbyEnabled = isDolbyEnable;
      this.isDolbyEditable = isDolbyEditable;
      profileIndex = profile_index;
      Log.debug("AvatarConnect.SbxProfilePreviewFragment", "mIsEnableProStudioButton " + isProStudioEnabled);
      Log.debug("AvatarConnect.SbxProfilePreviewFragment", "mIsXfiEnable " + isXfiEnabled);
      Log.debug("AvatarConnect.SbxProfilePreviewFragment", "isXfiEditable " + isxfiEditable);
      Log.debug("AvatarConnect.SbxProfilePreviewFragment", "mIsSuperWideEnable " + isSuperWideEnabled);
      Log.debug("AvatarConnect.SbxProfilePreviewFragment", "mIsSuperWideEditable " + this.isSuperWideEditable);
      Log.debug("AvatarConnect.SbxProfilePreviewFragment", "mIsDolbyEnable " + isDolbyEnabled);
      Log.debug("AvatarConnect.SbxProfilePreviewFragment", "mIsDolbyEditable " + this.isDolbyEditable);

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return this;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onActivityCreated]");
    super.onActivityCreated(savedInstanceState);

    // Gets the current device.
    deviceManager = AppServices.getInstance().getDeviceManager();
    device = deviceManager.getDevice();
    // With no current device, the browsing profile is not stored. The list is still built.
    if (device != null) {
      // Stores profileIndex as the browsing profile for this device, keyed by deviceId. onResume
      // writes it again each time the fragment returns.
      PreferencesUtils.setBrowsingActiveProfileIndex(getActivity(), profileIndex,device.deviceId);
      Log.debug("AvatarConnect.SbxProfilePreviewFragment", "[setMalcolmBrowsingActiveProfileIndex] " + profileIndex);
    }
    try {
      // Effect data is loaded before the adapter is created below. Any exception is printed and
      // startup continues.
      SbxEffectsManager.loadAllEffects(getActivity());

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Gets display metrics.
    if (Utils.displayMetrics == null) {
      Utils.displayMetrics = getResources().getDisplayMetrics();
    }

    // Calculates screen size.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      isLargeLandscape = false;
      isLargePortrait = false;
      isSmallScreen = false;
      Configuration config = getResources().getConfiguration();
      // Example: smallestScreenWidthDp 720 in landscape sets isLargeLandscape. 480 in either
      // orientation sets isSmallScreen.
      if (config.smallestScreenWidthDp >= 600) {
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
          isLargePortrait = true;
        } else {
          isLargeLandscape = true;
        }
      } else {
        isSmallScreen = true;
      }
    }

    // Sets span/column count.
    if (isLargeLandscape) {
      spanCount = 1;
    } else if (isLargePortrait) {
      spanCount = 1;
    } else {
      spanCount = 1;
    }

    int position;
    int subPosition;
    // Restore path: position and subposition are read from the keys written by
    // onSaveInstanceState, each defaulting to 0 when absent.
    if (savedInstanceState != null) {
      isFreshStart = false;
      isRestoring = true;
      position = savedInstanceState.getInt("position", 0);
      subPosition = savedInstanceState.getInt("subposition", 0);
      savedInstanceState.getInt("top", 0);
      savedInstanceState.getInt("itemtop", 0);
    } else {
      // Fresh start: the first scroll targets the adapter position equal to profileIndex.
      isFreshStart = true;
      isRestoring = false;
      position = profileIndex;
      subPosition = scrollSubPosition;
    }


    // getView returns the layout inflated in onCreateView. If R.id.selectiongrid is absent, the
    // whole list setup is skipped and refreshCards does nothing.
    recyclerView = (TvRecyclerView)getView().findViewById(R.id.selectiongrid);
    if (recyclerView != null) {
      // Tells RecyclerView that adapter changes never change the list's own size, so item updates
      // do not force it to re-measure itself.
      recyclerView.setHasFixedSize(true);

      // Custom spacing.
      recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
          // Only the first row gets spacing: 8 dp above each position below spanCount, which with
          // one column is just position 0. Every other edge gets 0.
          outRect.left = 0;
          outRect.right = 0;
          outRect.bottom = 0;
          if (parent.getChildLayoutPosition(view) < spanCount) {
            outRect.top = (int)(Utils.dipToPixels(8));
          } else {
            outRect.top = 0;
          }
        }
      });

      // Initializes layout manager.
      layoutManager = new TvGridLayoutManager(getContext(), spanCount);

      // Handles mixed views spanning full/multiple spanCount.
      layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
          // Example with spanCount 1: position 4 returns 1, the same as every other position.
          return (position == fullSpanPosition) ? spanCount : 1;
        }
      });

      recyclerView.setLayoutManager(layoutManager);

      // This count is only the initial value, because getItemCount re-reads and stores it on every
      // call.
      cardCount = SbxCardsManager.SbxProfilePreviewCards.getCount();
      Log.debug("AvatarConnect.SbxProfilePreviewFragment", "mCardCount : " + cardCount);
      scrollPosition = position;
      scrollSubPosition = subPosition;
      // The adapter gets the activity as its context. The header and body holders read the
      // fragment's fields and methods directly.
      adapter = new GridAdapter(getActivity());
      recyclerView.setAdapter(adapter);

      // Keeps scrollPosition on the card the user scrolled to.
      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
          if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager != null) {
            // Runs once per stop rather than on every scrolled pixel. The first fully visible card
            // is preferred. If none is fully visible, for example a card taller than the list, the
            // first partly visible card is used. An empty list yields NO_POSITION and leaves
            // scrollPosition unchanged.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
              first = layoutManager.findFirstVisibleItemPosition();
            }
            if (first != RecyclerView.NO_POSITION) {
              scrollPosition = first;
            }
          }
        }
      });

    }

    // Runs after the adapter is attached, so the count and bindings reflect the cards as they are
    // now.
    refreshCards();

    // Startup state is cleared once the list exists. The scroll to scrollPosition happens later,
    // in onResume.
    isViewCreated = true;
    isFreshStart = false;
    isRestoring = false;
    pendingPosition = -1;

  }

  @Override
  public void onAttach(Activity activity) {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onAttach]");
    super.onAttach(activity);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onConfigurationChanged]");
    super.onConfigurationChanged(newConfig);
    // Called only when the activity handles configuration changes itself. Otherwise the fragment
    // is recreated and onCreate computes the sizes again.
    updateOrientation();

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onContextItemSelected]");

    if (item != null) {
      int id = item.getItemId();
    }

    // Returning false leaves the item unhandled, so the activity or other fragments may still
    // process it.
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onCreate]");
    super.onCreate(savedInstanceState);

    isViewCreated = false;
    updateOrientation();
    Log.debug("AvatarConnect.SbxProfilePreviewFragment", "[onCreate] " + "Window screensize " + screenWidth + "x" + screenHeight);

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onCreateContextMenu]");
    AdapterView.AdapterContextMenuInfo info;
    try {
      info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      // A null menuInfo casts without error. Whenever a view is passed, the method returns before
      // the error log, and no menu items are added on any path.
      if (v != null) {
        return;
      }
    } catch (ClassCastException e) {
      Log.errorWithCause("AvatarConnect.SbxProfilePreviewFragment", "bad menuInfo", e);

      return;
    }
    Log.error("AvatarConnect.SbxProfilePreviewFragment", "[onCreateContextMenu] invalid item.");
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, null);

    optionsMenu = menu;
    if (optionsMenu != null) {
      // Applies onPrepareOptionsMenu to the new menu right away; it only defers to the base
      // implementation.
      onPrepareOptionsMenu(optionsMenu);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onCreateView]");
    // attachToRoot is false because the FragmentManager adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_sbxprofile_preview, container, false);
    return view;
  }

  @Override
  public void onDestroy() {
    if (handler != null) {
      // Drops pending messages with what 0 to 3, including the rebind message 1, before the
      // adapter and views go away.
      for (int i = 0; i < 4; ++i) {
        handler.removeMessages(i);
      }
    }

    if (recyclerView != null) {
      // Detaching the adapter lets RecyclerView recycle its holders. The fields are then set to
      // null, so the handler and the posted scroll ignore any late calls.
      recyclerView.setAdapter(null);
    }
    adapter = null;
    layoutManager = null;

    context = null;
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onDestroy]");
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onDestroyView]");
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onDetach]");
    super.onDetach();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      default:
        // Unrecognized, let the super, parent, activity handle it.
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onPause]");
    super.onPause();

    // Must use the same activity the receiver was registered on in onResume.
    if (isReceiverRegistered) {
      getActivity().unregisterReceiver(refreshReceiver);
      isReceiverRegistered = false;
    }

  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
  }


  @Override
  public void onResume() {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onResume]");
    super.onResume();

    // Gets the current device.
    deviceManager = AppServices.getInstance().getDeviceManager();
    device = deviceManager.getDevice();
    if (device != null) {
      PreferencesUtils.setBrowsingActiveProfileIndex(getActivity(), profileIndex,device.deviceId);
      Log.debug("AvatarConnect.SbxProfilePreviewFragment", "[setMalcolmBrowsingActiveProfileIndex] " + profileIndex);
    }

    try {
      SbxEffectsManager.loadAllEffects(getActivity());

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Registers broadcast receiver.
    if (!isReceiverRegistered) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
      filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_EFFECT_DATA");
      getActivity().registerReceiver(refreshReceiver, filter);
      isReceiverRegistered = true;
    }

    // Refreshes before the scroll is posted, so the item count is current when
    // scrollToPositionWithOffset runs.
    refreshCards();
    // Posted so the scroll runs after the current layout pass. scrollPosition holds profileIndex
    // on a fresh start, the restored "position", or the card the user last scrolled to. The target
    // card is placed 30 dp below the top edge.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (layoutManager != null){
          layoutManager.scrollToPositionWithOffset(scrollPosition, (int)(Utils.dipToPixels(30)));
        }
      }
    });

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // onActivityCreated reads back position and subposition on restore. "top" is the first visible
    // adapter position, and "itemtop" is the pixel top of the first child, written only when a
    // child exists.
    outState.putInt("position", scrollPosition);
    outState.putInt("subposition", scrollSubPosition);
    if (recyclerView != null && layoutManager != null) {
      outState.putInt("top", layoutManager.findFirstVisibleItemPosition());
      View itemView = layoutManager.getChildAt(0);
      if (itemView != null) {
        outState.putInt("itemtop", itemView.getTop());
      }
    }

    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onSaveInstanceState]");
    super.onSaveInstanceState(outState);
  }


  @Override
  public void onStart() {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onStart]");
    super.onStart();
  }

  @Override
  public void onStop() {
    Log.verbose("AvatarConnect.SbxProfilePreviewFragment", "[onStop]");
    super.onStop();

    // Pending messages with what 0 to 3 are dropped once the fragment is hidden. onResume rebinds
    // anyway.
    if (handler != null) {
      for (int i = 0; i < 4; ++i) {
        handler.removeMessages(i);
      }
    }
  }


  /**
   * Holds the header card views (view type 0). onBindViewHolder fills them from
   * SbxProfileMainCards at profileIndex.
   */
  public class ProfileHeaderHolderItem extends RecyclerView.ViewHolder  {
    TextView quoteView = null;
    TextView authorView = null;
    TextView authorTitleView = null;
    ImageView personalImageView = null;

    public ProfileHeaderHolderItem(View view) {
      super(view);
      quoteView = (TextView)view.findViewById(R.id.item_quote);
      authorView = (TextView)view.findViewById(R.id.item_author);
      authorTitleView = (TextView)view.findViewById(R.id.item_author_title);
      personalImageView = (ImageView)view.findViewById(R.id.img_personal);
    }
  }

  /**
   * Holds the body card views (view type 1). Views are looked up once here, and the visibility of
   * the feature rows and switches follows the fragment flags at construction time. The values
   * shown are set on each onBindViewHolder, which checks each view for null because a layout may
   * lack an id.
   */
  public class ProfileViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener{
    CardLayout cardLayout = null;
    TextView profileTitleView = null;

    TextView titleView = null;
    ImageView iconView = null;
    TextView bodyTextView = null;
    TextView descriptionView = null;
    ImageView eqDialImage = null;

    DialIndicatorView bassDial = null;
    DialIndicatorView trebleDial = null;
    DialIndicatorView crystalizerDial = null;
    DialIndicatorView surroundDial = null;
    DialIndicatorView dialogPlusDial = null;

    TextView eqValueView = null;
    TextView bassValueView = null;
    TextView trebleValueView = null;
    TextView crystalizerValueView = null;
    TextView surroundValueView = null;
    TextView dialogPlusValueView = null;

    LinearLayout midCardLayout = null;
    LinearLayout expandableLayout = null;
    ImageButton expandButton = null;

    View horizontalScrollView = null;
    View eqLayout = null;
    View bassLayout = null;
    View trebleLayout = null;
    View crystalizerLayout = null;
    View surroundLayout = null;
    View dialogPlusLayout = null;

    TextView headerTitleView = null;
    TextView headerSubtitleView = null;
    ImageView badgeImageView = null;
    ImageView logoImageView = null;

    DialIndicatorView dolbyDial = null;
    DialIndicatorView svmDial = null;

    TextView surroundDescView = null;
    TextView dialogPlusDescView = null;
    TextView crystalizerDescView = null;
    TextView dolbyDescView = null;
    TextView svmDescView = null;

    TextView dolbyValueView = null;
    TextView svmValueView = null;

    View dolbyLayout = null;
    View svmLayout = null;

    SwitchCompat xfiSwitch = null;
    SwitchCompat superWideSwitch = null;
    SwitchCompat dolbySwitch = null;
    View dolbyButtonLayout = null;
    TextView prostudioDolbyValueView = null;

    TextView superWideSubView = null;

    View xfiLinearLayout = null;
    View superWideLinearLayout = null;
    View dolbyLinearLayout = null;

    private AnimatorSet expandAnimator = null;
    private View expandedView = null;
    private View collapsedView = null;
    private View dividerView = null;
    private ImageButton collapseButton = null;

    public ProfileViewHolderItem(View view) {
      super(view);

      cardLayout = (CardLayout)view.findViewById(R.id.card_layout);
      titleView = (TextView)view.findViewById(R.id.item_title);
      iconView = (ImageView)view.findViewById(R.id.item_icon);
      bodyTextView = (TextView)view.findViewById(R.id.item_text);
      descriptionView = (TextView)view.findViewById(R.id.item_description);
      eqDialImage = (ImageView)view.findViewById(R.id.infographic_eq_dial);

      bassDial = (DialIndicatorView)view.findViewById(R.id.infographic_bass_dial);
      trebleDial = (DialIndicatorView)view.findViewById(R.id.infographic_treble_dial);
      crystalizerDial = (DialIndicatorView)view.findViewById(R.id.infographic_crystalizer_dial);
      surroundDial = (DialIndicatorView)view.findViewById(R.id.infographic_surround_dial);
      dialogPlusDial = (DialIndicatorView)view.findViewById(R.id.infographic_dialogplus_dial);
      dolbyDial = (DialIndicatorView)view.findViewById(R.id.infographic_dolby_dial);
      svmDial = (DialIndicatorView)view.findViewById(R.id.infographic_svm_dial);

      eqValueView = (TextView)view.findViewById(R.id.infographic_eq_value);
      bassValueView = (TextView)view.findViewById(R.id.infographic_bass_value);
      trebleValueView = (TextView)view.findViewById(R.id.infographic_treble_value);
      crystalizerValueView = (TextView)view.findViewById(R.id.infographic_crystalizer_value);
      surroundValueView = (TextView)view.findViewById(R.id.infographic_surround_value);
      dialogPlusValueView = (TextView)view.findViewById(R.id.infographic_dialogplus_value);

      midCardLayout = (LinearLayout)view.findViewById(R.id.item_card_mid);
      expandableLayout = (LinearLayout)view.findViewById(R.id.item_card_expandable);
      expandButton = (ImageButton)view.findViewById(R.id.item_expand);

      horizontalScrollView = (View)view.findViewById(R.id.hscrollview);
      eqLayout = (View)view.findViewById(R.id.infographic_eq_layout);
      bassLayout = (View)view.findViewById(R.id.infographic_bass_layout);
      trebleLayout = (View)view.findViewById(R.id.infographic_treble_layout);
      crystalizerLayout = (View)view.findViewById(R.id.infographic_crystalizer_layout);
      surroundLayout = (View)view.findViewById(R.id.infographic_surround_layout);
      dialogPlusLayout = (View)view.findViewById(R.id.infographic_dialogplus_layout);

      profileTitleView = (TextView)view.findViewById(R.id.sbxProfile_title);

      surroundDescView = (TextView)view.findViewById(R.id.infographic_surround_desc);
      dialogPlusDescView = (TextView)view.findViewById(R.id.infographic_dialogplus_desc);
      crystalizerDescView = (TextView)view.findViewById(R.id.infographic_crystalizer_desc);
      dolbyDescView = (TextView)view.findViewById(R.id.infographic_dolby_desc);
      svmDescView = (TextView)view.findViewById(R.id.infographic_svm_desc);

      dolbyValueView = (TextView)view.findViewById(R.id.infographic_dolby_value);
      svmValueView = (TextView)view.findViewById(R.id.infographic_svm_value);

      dolbyLayout = (View)view.findViewById(R.id.infographic_dolby_layout);
      svmLayout = (View)view.findViewById(R.id.infographic_svm_layout);
      xfiSwitch = (SwitchCompat)view.findViewById(R.id.xfi_switch);
      superWideSwitch = (SwitchCompat)view.findViewById(R.id.super_wide_switch);
      dolbySwitch = (SwitchCompat)view.findViewById(R.id.dolby_switch);
      dolbyButtonLayout = (View)view.findViewById(R.id.dolby_layout_button);
      prostudioDolbyValueView = (TextView)view.findViewById(R.id.prostudio_dolby_value2);

      superWideSubView = (TextView)view.findViewById(R.id.super_wide_display_sub);

      xfiLinearLayout = (View)view.findViewById(R.id.xfi_linear_layout);
      superWideLinearLayout = (View)view.findViewById(R.id.super_wide_linear_layout);
      dolbyLinearLayout = (View)view.findViewById(R.id.dolby_linear_layout);


      // A row can be shown without its switch. Example: isXfiEnabled true and isXfiEditable false
      // shows the X-Fi row with no switch. GONE also removes the space the view would take.
      if (isXfiEnabled) {
        xfiLinearLayout.setVisibility(View.VISIBLE);
      } else {
        xfiLinearLayout.setVisibility(View.GONE);
      }

      if (isXfiEditable) {

        xfiSwitch.setVisibility(View.VISIBLE);
      } else {
        xfiSwitch.setVisibility(View.GONE);
      }

      if (isSuperWideEnabled) {
        superWideLinearLayout.setVisibility(View.VISIBLE);
      } else {
        superWideLinearLayout.setVisibility(View.GONE);
      }

      if (isSuperWideEditable) {
        superWideSwitch.setVisibility(View.VISIBLE);
      } else {
        superWideSwitch.setVisibility(View.GONE);
      }

      if (isDolbyEnabled) {
        dolbyLinearLayout.setVisibility(View.VISIBLE);
      } else {
        dolbyLinearLayout.setVisibility(View.GONE);
      }

      if (isDolbyEditable) {
        dolbySwitch.setVisibility(View.VISIBLE);
      } else {
        dolbySwitch.setVisibility(View.GONE);
      }

      // The crystalizer and Dolby infographics are hidden on every body card regardless of the
      // flags. The bind code still fills them and attaches their listeners.
      if (crystalizerLayout != null) {
        crystalizerLayout.setVisibility(View.GONE);
      }

      if (dolbyLayout != null) {
        dolbyLayout.setVisibility(View.GONE);
      }

      // Only when Dolby is editable does tapping the Dolby button open DolbyFragment. An exception
      // while showing it is printed.
      if (dolbyButtonLayout != null && isDolbyEditable) {
        dolbyButtonLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            try {
              MainActivity.showFragment(getActivity(), -1, new DolbyFragment(), DolbyFragment.class.getName(), R.string.dolby);

            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        });
      }


    }

    @Override
    public void onClick(View v) {
      synchronized (SbxCardsManager.Recent.items) {

      }
    }
  }

  /**
   * View type 2. onBindViewHolder does nothing for it, so the card shows sbx_card_horizontal as
   * inflated.
   */
  public class ProfileSmartVolumeHolderItem extends RecyclerView.ViewHolder {

    public ProfileSmartVolumeHolderItem(View view) {
      super(view);
    }
  }

  /**
   * Maps SbxProfilePreviewCards entries to cards by adapter position. The view type comes from
   * englishStringArray, and the content choice comes from codeNames.
   */
  public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context = null;

    public GridAdapter(Context pContext) {
      context = pContext;
    }

    @Override
    public int getItemCount() {
      // Holds the codeNames lock while counting, so other code holding that lock cannot change the
      // list mid-read. The count is also stored in cardCount. If getCount throws, the previous
      // cardCount is returned.
      synchronized (SbxCardsManager.SbxProfilePreviewCards.codeNames) {
        try {
          cardCount = SbxCardsManager.SbxProfilePreviewCards.getCount();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      return cardCount;
    }

    @Override
    public long getItemId(int position) {
      // The base implementation returns NO_ID, so the adapter has no stable ids.
      return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
      // Case-insensitive match on the English title at this position: "HEADER" gives 0, "Sound
      // Experience" gives 1 and "Smart Volume" gives 2. Example: "sound experience" gives 1. Any
      // other title, or an exception such as a position past the end of the list, gives 0, the
      // header layout.
      synchronized (SbxCardsManager.SbxProfilePreviewCards.englishStringArray) {
        try {
          String card_title = SbxCardsManager.SbxProfilePreviewCards.englishStringArray.get(position);
          if (card_title.equalsIgnoreCase("HEADER")) {
            return 0;
          } else if (card_title.equalsIgnoreCase("Sound Experience")) {
            return 1;
          } else if (card_title.equalsIgnoreCase("Smart Volume")) {
            return 2;
          } else {
            return 0;
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder viewHolder = null;

      View view;
      // The types match getItemViewType, which only returns 0, 1 or 2: 0 is the header, 1 the body
      // and 2 smart volume.
      if (viewType == 0) {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sbx_card_horizontal_header, parent, false);
        viewHolder = new ProfileHeaderHolderItem(view);
      } else if (viewType == 1) {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sbx_card_horizontal_body, parent, false);
        viewHolder = new ProfileViewHolderItem(view);
      } else if (viewType == 2) {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sbx_card_horizontal, parent, false);
        viewHolder = new ProfileSmartVolumeHolderItem(view);
      }
      return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
      // Any exception while binding is printed. The remaining steps for that card are skipped, and
      // the exception does not reach the RecyclerView.
      try {
        int index = 0;
        if (holder instanceof ProfileHeaderHolderItem) {
          // The header ignores position and always shows the profile at profileIndex.
          index = profileIndex;
          Log.debug("AvatarConnect.SbxProfilePreviewFragment", "[onBindViewHolder] mProfileIndex 1" + profileIndex);
          ((ProfileHeaderHolderItem)holder).quoteView.setText(SbxCardsManager.SbxProfileMainCards.profileDescriptions.get(index));
          ((ProfileHeaderHolderItem)holder).authorView.setText(SbxCardsManager.SbxProfileMainCards.profileAuthors.get(index));
          ((ProfileHeaderHolderItem)holder).authorTitleView.setText(SbxCardsManager.SbxProfileMainCards.titles.get(index));

          if (((ProfileHeaderHolderItem)holder).personalImageView != null) {
            // The image is chosen from the profile name, with "AudiophileBliss" passed as the
            // fallback. PersonalSound2 and PersonalSound3 get their own images; every other name,
            // including PersonalSound1, gets img_personal1.
            String selected = SbxCardsManager.SbxProfileMainCards.getNameOrDefault(getContext(), index, "AudiophileBliss");
            if (selected.equalsIgnoreCase("PersonalSound1")) {
              ((ProfileHeaderHolderItem)holder).personalImageView.setImageResource(R.drawable.img_personal1);
            } else if (selected.equalsIgnoreCase("PersonalSound2")) {
              ((ProfileHeaderHolderItem)holder).personalImageView.setImageResource(R.drawable.img_personal2);
            } else if (selected.equalsIgnoreCase("PersonalSound3")) {
              ((ProfileHeaderHolderItem)holder).personalImageView.setImageResource(R.drawable.img_personal3);
            } else {
              ((ProfileHeaderHolderItem)holder).personalImageView.setImageResource(R.drawable.img_personal1);
            }

          }
        } else if (holder instanceof ProfileViewHolderItem) {

          View view = ((ProfileViewHolderItem)holder).itemView;

          int iconResId = 0;
          // These defaults stay when the card's code name matches neither branch below: zero
          // effect values, unchecked switches, the "CustomEQ" label, empty texts and a flat
          // ten-band EQ.
          String value_department = "CustomEQ";
          String value_tag = "";
          String value_title = "";
          String value_description = "";
          int value_index = 0;
          float value1 = 0.0f;
          float value2 = 0.0f;
          float value5 = 0.0f;
          float value6 = 0.0f;
          float value7 = 0.0f;
          float value8 = 0.0f;
          float value9 = 0.0f;
          boolean isChecked1 = false;
          boolean isChecked2 = false;
          boolean isChecked3 = false;

          float[] factors = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

          // Sound profile card. Text and icon come from SbxProfileMainCards at profileIndex. The
          // effect values come from the profile key returned by getSelectedValue, which is looked
          // up separately from profileIndex.
          if (SbxCardsManager.SbxProfilePreviewCards.codeNames.get(position).equalsIgnoreCase("card_SpeakerSoundProfileCards")) {
            index = profileIndex;
            value_index = index;
            Log.debug("AvatarConnect.SbxProfilePreviewFragment", "[onBindViewHolder] mProfileIndex 2" + profileIndex);
            iconResId = SbxCardsManager.SbxProfileMainCards.miniThumbnails.get(index);
            value_title = SbxCardsManager.SbxProfileMainCards.titles.get(index);
            value_tag = SbxCardsManager.SbxProfileMainCards.codeNames.get(index);
            int colors = SbxCardsManager.SbxProfileMainCards.colors.get(index);
            value_description = SbxCardsManager.SbxProfileMainCards.descriptions.get(index);

            // Loads the effect data of the selected profile.
            String profileKey = SbxCardsManager.SbxProfileMainCards.getSelectedValue(getContext());
            SoundProfileEffectData effectData = SbxCardsManager.SbxProfileMainCards.getEffectData(profileKey);

            // Bass and treble keep their raw levels. The dial code scales them against
            // BassTreble.gainLimit.
            value1 = effectData.mBassLevel;
            value2 = effectData.mTrebleLevel;
            value5 = effectData.mSurroundStrength;
            // Crystalizer as a percentage.
            value6 = effectData.mCrystalizerStrength * 100.0f;

            value7 = effectData.mDialogPlusStrength;

            // Dolby as a percentage: movie below 33, music below 66, night otherwise.
            value8 = effectData.mDolbyProcessingMode * 100.0f;

            value9 = effectData.mSvmStrength;

            isChecked1 = effectData.mXFiEnable;

            //Dolby
            isChecked2 = effectData.mDolbyEnabled;

            isChecked3 = effectData.mSuperWideEnable;

            value_department = SbxEffectsManager.SbxEqualizer.getPresetLabel(getContext(), effectData.mEqPreset);
            int presetResId = SbxEffectsManager.SbxEqualizer.getIconResId(getContext(), effectData.mEqPreset);
            // The preset's gain array replaces the flat default and drives the EQ image drawn
            // below.
            factors = effectData.mGains;

            isChecked2 = effectData.mDolbyEnabled;

          } else
          if (SbxCardsManager.SbxProfilePreviewCards.codeNames.get(position).equalsIgnoreCase("card_SpeakerSmartVolumeCards")) {
            index = profileIndex;
            iconResId = SbxCardsManager.SpeakerSmartVolumeCards.smallThumbnails.get(index);
            value_title = SbxCardsManager.SpeakerSmartVolumeCards.titles.get(index);
            value_tag = SbxCardsManager.SpeakerSmartVolumeCards.codeNames.get(index);
            int colors = SbxCardsManager.SpeakerSmartVolumeCards.colors.get(index);
            value_description = SbxCardsManager.SpeakerSmartVolumeCards.descriptions.get(index);
            value_index = index;

          }

          if (holder != null) {

            if (SbxCardsManager.SbxProfilePreviewCards.codeNames.get(position).equalsIgnoreCase("card_SpeakerSoundProfileCards")) {
              if (((ProfileViewHolderItem)holder).iconView != null) {
                ((ProfileViewHolderItem)holder).iconView.setImageResource(iconResId);
              }
            } else if (((ProfileViewHolderItem)holder).iconView != null) {
              ((ProfileViewHolderItem)holder).iconView.setImageResource(iconResId);
            }

            if (((ProfileViewHolderItem)holder).profileTitleView != null) {
              ((ProfileViewHolderItem)holder).profileTitleView.setText(getString(R.string.x_fi));
            }

            // The card title comes from the preview card list at this position. The body text is
            // the profile or smart volume title chosen above.
            if (((ProfileViewHolderItem)holder).titleView != null) {
              ((ProfileViewHolderItem)holder).titleView.setText(SbxCardsManager.SbxProfilePreviewCards.titles.get(position));
            }
            if (((ProfileViewHolderItem)holder).bodyTextView != null) {
              ((ProfileViewHolderItem)holder).bodyTextView.setText(value_title);
            }


            if (((ProfileViewHolderItem)holder).descriptionView != null) {
              ((ProfileViewHolderItem)holder).descriptionView.setText(value_description);
              // The description is hidden when null or empty, so an empty entry takes no space.
              if (value_description == null || value_description.isEmpty()) {
                ((ProfileViewHolderItem)holder).descriptionView.setVisibility(View.GONE);
              } else {
                ((ProfileViewHolderItem)holder).descriptionView.setVisibility(View.VISIBLE);
              }
            }

            // Uses the view's measured size once it has been laid out. Before the first layout,
            // width and height are 0, so 48 dp is used, or 56 dp on large screens. A recycled
            // holder that was already measured keeps its size.
            if (((ProfileViewHolderItem)holder).eqDialImage != null) {
              int width = (int)(Utils.dipToPixels(48));
              int height = (int)(Utils.dipToPixels(48));
              if (((ProfileViewHolderItem)holder).eqDialImage.getWidth() > 0 || ((ProfileViewHolderItem)holder).eqDialImage.getHeight() > 0) {
                width = ((ProfileViewHolderItem)holder).eqDialImage.getWidth();
                height = ((ProfileViewHolderItem)holder).eqDialImage.getHeight();
              } else if (isLargeLandscape || isLargePortrait) {
                width = (int)(Utils.dipToPixels(56));
                height = (int)(Utils.dipToPixels(56));
              }
              ((ProfileViewHolderItem)holder).eqDialImage.setImageBitmap(EQView.EQImage.getBitmap(width, height, EQView.STEP_X, factors));
            }

            if (((ProfileViewHolderItem)holder).bassDial != null) {
              float dialValue = 0;
              // The dial reads 150 × level / gainLimit, rounded. A level equal to gainLimit gives
              // 150, half of it gives 75, and a negative level gives a negative reading.
              dialValue = 150 * value1 / BassTreble.gainLimit;
              dialValue = Utils.roundToIntFine(dialValue);
              ((ProfileViewHolderItem)holder).bassDial.setDialValue(dialValue, -1, true);
            }
            if (((ProfileViewHolderItem)holder).trebleDial != null) {
              float dialValue = 0;
              dialValue = 150 * value2 / BassTreble.gainLimit;
              dialValue = Utils.roundToIntFine(dialValue);
              ((ProfileViewHolderItem)holder).trebleDial.setDialValue(dialValue, -1, true);
            }
            if (((ProfileViewHolderItem)holder).crystalizerDial != null && ((ProfileViewHolderItem)holder).crystalizerDescView != null) {
              float dialValue = 360 * value6 / 100;
              // The dial angle is set by thresholds on the percentage: below 65 gives 0, 65 up to
              // 80 gives 180, and 80 or above gives 360. Example: strength 0.7 becomes value6 70,
              // so 180. The description then shows "180.0", because String.valueOf prints a float.
              if (value6 < 65) {
                dialValue = 0;
              } else if (value6 < 80) {
                dialValue = 180;
              } else {
                dialValue = 360;
              }

              ((ProfileViewHolderItem)holder).crystalizerDial.setDialValue(Utils.roundToIntFine(dialValue), -10203098, false);

              ((ProfileViewHolderItem)holder).crystalizerDescView.setText(String.valueOf(dialValue));
            }

            if (((ProfileViewHolderItem)holder).surroundDial != null && ((ProfileViewHolderItem)holder).surroundDescView != null) {
              // The dial angle is set by the surround level: 0 gives 0, 1 gives 180, 2 gives 360,
              // and any other value, including fractions such as 1.5, gives 0.
              float dialValue = 360 * value5 / 166;
              if (value5 == 0) {
                dialValue = 0;
              } else if (value5 == 1) {
                dialValue = 180;
              } else if (value5 == 2) {
                dialValue = 360;
              } else {
                dialValue = 0;
              }

              ((ProfileViewHolderItem)holder).surroundDial.setDialValue(Utils.roundToIntFine(dialValue), -10203098, false);
              ((ProfileViewHolderItem)holder).surroundDescView.setText(String.valueOf(dialValue));
            }

            if (((ProfileViewHolderItem)holder).dialogPlusDial != null && ((ProfileViewHolderItem)holder).dialogPlusDescView != null) {
              // The dial angle is set by the dialog plus level: 0 to 3 give 0, 120, 240 and 360,
              // and any other value gives 0. Example: 2 gives 240, shown as "240.0".
              float dialValue = 360 * value7 / 100;
              if (value7 == 0) {
                dialValue = 0;
              } else if (value7 == 1) {
                dialValue = 120;
              } else if (value7 == 2) {
                dialValue = 240;
              } else if (value7 == 3) {
                dialValue = 360;
              } else {
                dialValue = 0;
              }

              ((ProfileViewHolderItem)holder).dialogPlusDial.setDialValue(Utils.roundToIntFine(dialValue), -10203098, false);
              ((ProfileViewHolderItem)holder).dialogPlusDescView.setText(String.valueOf(dialValue));
            }

            if (((ProfileViewHolderItem)holder).dolbyDial != null) {

              Log.debug("AvatarConnect.SbxProfilePreviewFragment", "value7 : " + value8);
              // Uses the same thresholds as the Dolby labels below, so dial and text agree.
              // Example: processing mode 0.5 becomes value8 50, which gives 180 and the music
              // label.
              float dialValue = 360 * value8 / 100;
              if (value8 < 33) {
                dialValue = 0;
              } else if (value8 < 66) {
                dialValue = 180;
              } else {
                dialValue = 360;
              }

              dialValue = Utils.roundToIntFine(dialValue);
              ((ProfileViewHolderItem)holder).dolbyDial.setDialValue(dialValue, -10203098, false);
            }

            if (((ProfileViewHolderItem)holder).svmDial != null && ((ProfileViewHolderItem)holder).svmDescView != null) {

              float dialValue = 360 * value9 / 100;

              // The order is 2, 0, 1 rather than ascending: 2 gives 0, 0 gives 180, 1 gives 360,
              // and any other value gives 0. The label below follows the same order.
              if (value9 == 2) {
                dialValue = 0;
              } else if (value9 == 0) {
                dialValue = 180;
              } else if (value9 == 1) {
                dialValue = 360;
              } else {
                dialValue = 0;
              }

              dialValue = Utils.roundToIntFine(dialValue);
              ((ProfileViewHolderItem)holder).svmDial.setDialValue(dialValue, -10203098, false);
            }

            if (((ProfileViewHolderItem)holder).eqValueView != null) {
              ((ProfileViewHolderItem)holder).eqValueView.setText(value_department);
            }

            // Bass and treble show their raw levels, rounded by Utils.formatRounded.
            if (((ProfileViewHolderItem)holder).bassValueView != null) {
              ((ProfileViewHolderItem)holder).bassValueView.setText(Utils.formatRounded(value1));
            }
            if (((ProfileViewHolderItem)holder).trebleValueView != null) {
              ((ProfileViewHolderItem)holder).trebleValueView.setText(Utils.formatRounded(value2));
            }


            if (((ProfileViewHolderItem)holder).dolbyValueView != null) {
              Log.debug("AvatarConnect.SbxProfilePreviewFragment", "[dolby_value] value7 " + value8);

              // Same thresholds as the Dolby dial: below 33 is movie, 33 up to 66 is music, and 66
              // or above is night.
              if (value8 < 33) {
                ((ProfileViewHolderItem)holder).dolbyValueView.setText(R.string.dolby_movie);

              } else if (value8 < 66) {
                ((ProfileViewHolderItem)holder).dolbyValueView.setText(R.string.dolby_music);

              } else {
                ((ProfileViewHolderItem)holder).dolbyValueView.setText(R.string.dolby_night);
              }
            }

            if (((ProfileViewHolderItem)holder).crystalizerValueView != null) {
              // Same thresholds as the crystalizer dial, so labels 0, 1 and 2 line up with angles
              // 0, 180 and 360.
              if (value6 < 65) {

                ((ProfileViewHolderItem)holder).crystalizerValueView.setText(R.string.crystalizer_0);

              } else if (value6 < 80) {
                ((ProfileViewHolderItem)holder).crystalizerValueView.setText(R.string.crystalizer_1);

              } else {
                ((ProfileViewHolderItem)holder).crystalizerValueView.setText(R.string.crystalizer_2);
              }
            }

            if (((ProfileViewHolderItem)holder).surroundValueView != null) {

              // Levels 0, 1 and 2 get labels surround_0, surround_1 and surround_2. Any other
              // level gets surround_3, while its dial shows 0.
              if (value5 == 0) {
                ((ProfileViewHolderItem)holder).surroundValueView.setText(R.string.surround_0);

              } else if (value5 == 1) {
                ((ProfileViewHolderItem)holder).surroundValueView.setText(R.string.surround_1);

              } else if (value5 == 2) {
                ((ProfileViewHolderItem)holder).surroundValueView.setText(R.string.surround_2);
              } else {
                ((ProfileViewHolderItem)holder).surroundValueView.setText(R.string.surround_3);
              }
            }

            if (((ProfileViewHolderItem)holder).dialogPlusValueView != null) {
              // The mapping is shifted: 1, 2 and 3 get dialogplus_0, dialogplus_1 and
              // dialogplus_2, while 0 and any other value get dialogplus_3.
              if (value7 == 0) {
                ((ProfileViewHolderItem)holder).dialogPlusValueView.setText(R.string.dialogplus_3);
              } else if (value7 == 1) {
                ((ProfileViewHolderItem)holder).dialogPlusValueView.setText(R.string.dialogplus_0);

              } else if (value7 == 2) {
                ((ProfileViewHolderItem)holder).dialogPlusValueView.setText(R.string.dialogplus_1);
              } else if (value7 == 3) {
                ((ProfileViewHolderItem)holder).dialogPlusValueView.setText(R.string.dialogplus_2);
              } else {
                ((ProfileViewHolderItem)holder).dialogPlusValueView.setText(R.string.dialogplus_3);
              }
            }

            if (((ProfileViewHolderItem)holder).svmValueView != null) {
              // Same order as the smart volume dial: 2 gives smart_vol_0, 0 gives smart_vol_1, 1
              // gives smart_vol_2, and any other value gives smart_vol_0.
              if (value9 == 2) {
                ((ProfileViewHolderItem)holder).svmValueView.setText(R.string.smart_vol_0);

              } else if (value9 == 0) {
                ((ProfileViewHolderItem)holder).svmValueView.setText(R.string.smart_vol_1);

              } else if (value9 == 1) {
                ((ProfileViewHolderItem)holder).svmValueView.setText(R.string.smart_vol_2);

              } else {
                ((ProfileViewHolderItem)holder).svmValueView.setText(R.string.smart_vol_0);
              }
            }


            // A TextView with marquee ellipsizing only scrolls while selected or focused.
            // Selecting it lets a long title scroll when the layout sets marquee.
            if (((ProfileViewHolderItem)holder).bodyTextView != null) {
              ((ProfileViewHolderItem)holder).bodyTextView.setSelected(true);
            }
            // Click listeners.

            if (((ProfileViewHolderItem)holder).eqLayout != null) {
              ((ProfileViewHolderItem)holder).eqLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                  // position is captured at bind time. The new fragment is titled with titleReso
                  // at that position and opens on no particular tab.
                  MainActivity.showFragment(getActivity(), -1, new ProStudioFragmentV2().setCurrentTab(ProStudioFragmentV2.MODE_NONE), ProStudioFragmentV2.class.getName(), SbxCardsManager.SbxProfilePreviewCards.titleReso.get(position));
                }
              });

              // setOnClickListener makes a view clickable again, so disabling must come after it.
              // Because every bind reattaches the listener, the disable also has to be repeated on
              // every bind.
              if (!isProStudioEnabled) {
                ((ProfileViewHolderItem)holder).eqLayout.setClickable(false);
              }
            }
            if (((ProfileViewHolderItem)holder).bassLayout != null) {
              ((ProfileViewHolderItem)holder).bassLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                  MainActivity.showFragment(getActivity(), -1, new ProStudioFragmentV2().setCurrentTab(ProStudioFragmentV2.MODE_NONE), ProStudioFragmentV2.class.getName(), SbxCardsManager.SbxProfilePreviewCards.titleReso.get(position));
                }
              });

              if (!isProStudioEnabled) {
                ((ProfileViewHolderItem)holder).bassLayout.setClickable(false);
              }
            }
            if (((ProfileViewHolderItem)holder).trebleLayout != null) {
              ((ProfileViewHolderItem)holder).trebleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                  MainActivity.showFragment(getActivity(), -1, new ProStudioFragmentV2().setCurrentTab(ProStudioFragmentV2.MODE_NONE), ProStudioFragmentV2.class.getName(), SbxCardsManager.SbxProfilePreviewCards.titleReso.get(position));
                }
              });

              if (!isProStudioEnabled) {
                ((ProfileViewHolderItem)holder).trebleLayout.setClickable(false);
              }
            }
            if (((ProfileViewHolderItem)holder).crystalizerLayout != null) {
              ((ProfileViewHolderItem)holder).crystalizerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                  // Each remaining infographic opens ProStudioFragmentV2 on its own tab:
                  // crystalizer, surround, dialog plus, Dolby or smart volume.
                  MainActivity.showFragment(getActivity(), -1, new ProStudioFragmentV2().setCurrentTab(ProStudioFragmentV2.tabCrystalizer), ProStudioFragmentV2.class.getName(), SbxCardsManager.SbxProfilePreviewCards.titleReso.get(position));
                }
              });

              if (!isProStudioEnabled) {
                ((ProfileViewHolderItem)holder).crystalizerLayout.setClickable(false);
              }
            }
            if (((ProfileViewHolderItem)holder).surroundLayout != null) {
              ((ProfileViewHolderItem)holder).surroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                  Log.debug("AvatarConnect.SbxProfilePreviewFragment", "surround_button onclicked : ");
                  MainActivity.showFragment(getActivity(), -1, new ProStudioFragmentV2().setCurrentTab(ProStudioFragmentV2.tabSurround), ProStudioFragmentV2.class.getName(), SbxCardsManager.SbxProfilePreviewCards.titleReso.get(position));
                }
              });

              if (!isProStudioEnabled) {
                ((ProfileViewHolderItem)holder).surroundLayout.setClickable(false);
              }
            }
            if (((ProfileViewHolderItem)holder).dialogPlusLayout != null) {
              ((ProfileViewHolderItem)holder).dialogPlusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                  MainActivity.showFragment(getActivity(), -1, new ProStudioFragmentV2().setCurrentTab(ProStudioFragmentV2.tabDialogPlus), ProStudioFragmentV2.class.getName(), SbxCardsManager.SbxProfilePreviewCards.titleReso.get(position));
                }
              });

              if (!isProStudioEnabled) {
                ((ProfileViewHolderItem)holder).dialogPlusLayout.setClickable(false);
              }
            }

            if (((ProfileViewHolderItem)holder).dolbyLayout != null) {
              ((ProfileViewHolderItem)holder).dolbyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                  MainActivity.showFragment(getActivity(), -1, new ProStudioFragmentV2().setCurrentTab(ProStudioFragmentV2.tabDolby), ProStudioFragmentV2.class.getName(), SbxCardsManager.SbxProfilePreviewCards.titleReso.get(position));
                }
              });

              if (!isProStudioEnabled) {
                ((ProfileViewHolderItem)holder).dolbyLayout.setClickable(false);
              }
            }

            if (((ProfileViewHolderItem)holder).svmLayout != null) {

              ((ProfileViewHolderItem)holder).svmLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                  MainActivity.showFragment(getActivity(), -1, new ProStudioFragmentV2().setCurrentTab(ProStudioFragmentV2.tabSmartVolume), ProStudioFragmentV2.class.getName(), SbxCardsManager.SbxProfilePreviewCards.titleReso.get(position));
                }
              });

              if (!isProStudioEnabled) {
                ((ProfileViewHolderItem)holder).svmLayout.setClickable(false);
              }
            }

            if (((ProfileViewHolderItem)holder).prostudioDolbyValueView != null) {
              Log.debug("AvatarConnect.SbxProfilePreviewFragment", "[mDolbyProcessingModeDisplay] value7 : " + value8);
              if (value8 < 33) {
                ((ProfileViewHolderItem)holder).prostudioDolbyValueView.setText(R.string.dolby_movie);
              } else if (value8 < 66) {
                ((ProfileViewHolderItem)holder).prostudioDolbyValueView.setText(R.string.dolby_music);
              } else {
                ((ProfileViewHolderItem)holder).prostudioDolbyValueView.setText(R.string.dolby_night);
              }

            }

            if (((ProfileViewHolderItem)holder).superWideSubView != null) {
            }

            // Switch states come from the effect data and are set on every bind. Holders are
            // reused between positions, so a stale state would otherwise carry over.
            if (((ProfileViewHolderItem)holder).xfiSwitch != null) {
              ((ProfileViewHolderItem)holder).xfiSwitch.setChecked(isChecked1);
            }

            if (((ProfileViewHolderItem)holder).dolbySwitch != null) {
              ((ProfileViewHolderItem)holder).dolbySwitch.setChecked(isChecked2);
            }

            if (((ProfileViewHolderItem)holder).superWideSwitch != null) {
              ((ProfileViewHolderItem)holder).superWideSwitch.setChecked(isChecked3);
            }


          }

          // startAutoRefresh gets the card code name, the tag and index of the bound entry, and
          // the device id. The root of the body layout must be a CardLayout for the cast.
          Log.debug("AvatarConnect.SbxProfilePreviewFragment", "value_tag : " + value_tag);
          Log.debug("AvatarConnect.SbxProfilePreviewFragment", "value_index : " + value_index);
          Log.debug("AvatarConnect.SbxProfilePreviewFragment", "mDevice.NAME : " + device.deviceId);
          ((CardLayout)view).startAutoRefresh(SbxCardsManager.SbxProfilePreviewCards.codeNames.get(position), value_tag, value_index, false, device.deviceId);


        } else if (holder instanceof ProfileSmartVolumeHolderItem) {
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }


    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
      super.onViewAttachedToWindow(holder);
    }
  }
}
