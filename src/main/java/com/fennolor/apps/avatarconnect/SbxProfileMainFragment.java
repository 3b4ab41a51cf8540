/*
 * Displays the sound profile cards in a one-column grid with a full-width footer row after the
 * last card, and lets a tap select a profile and send it to the connected device. The selected
 * card index lives in selectedPosition. It is seeded from saved state or stored preferences in
 * onActivityCreated, then reloaded from storage by updateSelection on resume, on broadcasts and on
 * MSG_REFRESH, and GridAdapter redraws the rows from it. A receiver registered in onResume and
 * unregistered in onPause drives refreshes of the cards and of xfiButton, superwideButton and
 * dolbyButton, whose clicks send hardware button states through the remote manager. The views,
 * device and adapter set up in onActivityCreated must exist before onResume and the click handlers
 * run.
 */
package com.fennolor.apps.avatarconnect;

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

import com.fennolor.apps.avatarconnect.widget.tvrecyclerview.TvGridLayoutManager;
import com.fennolor.apps.avatarconnect.widget.tvrecyclerview.TvRecyclerView;
import com.fennolor.lib.protocolmgr.definitions.ActiveMalcolmProfile;
import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.lib.protocolmgr.definitions.MalcolmProfileInformation;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class SbxProfileMainFragment extends Fragment
{
  private static final String TAG = "AvatarConnect.SbxProfileMainFragment";
  /**
   * Bundle keys for the selected card index, the first visible adapter position and that row's top
   * in pixels, written in onSaveInstanceState and read back in onActivityCreated.
   */
  private static final String POSITION = "position";
  private static final String POSITION_TOP = "top";
  private static final String POSITION_ITEM_TOP = "itemtop";
  /**
   * The only message code the handler acts on; onStop and onDestroy clear codes 0 to 3, which
   * covers it.
   */
  private static final int MSG_REFRESH = 1;
  /**
   * The refresh receiver filters for these three actions: the first two both refresh alpha and
   * selection, and the third refreshes only the hardware buttons.
   */
  private static final String ACTION_REFRESH_VIEW = "com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW";
  private static final String ACTION_REFRESH_EFFECT_DATA = "com.fennolor.logic.sbxapplogic.action.REFRESH_EFFECT_DATA";
  private static final String ACTION_REFRESH_HW_BUTTON = "com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON";
  public int screenWidth = 0;
  public int screenHeight = 0;
  /**
   * Number of grid columns; onActivityCreated sets it to 1, so the item decoration pads only the
   * first row and the footer's span equals that single column.
   */
  private int spanCount = 2;
  private int defaultPadding = 158;
  /**
   * Adapter index of the footer row; getItemCount resets it to profileCount through
   * setFooterPosition, so 4 cards give a footer at 4 and 5 items in all.
   */
  private int footerPosition = 4;
  /**
   * Set in onActivityCreated from smallestScreenWidthDp; of these, only tabletLandscape is read,
   * where it keeps the info button from opening another screen.
   */
  private boolean tabletLandscape = false;
  private boolean tabletPortrait = false;
  private boolean phoneLayout = true;
  private SbxDeviceManager deviceManager = null;
  private SbxDevice device = null;
  /**
   * Pairs registerReceiver in onResume with unregisterReceiver in onPause, so neither runs twice
   * in a row.
   */
  private boolean receiverRegistered = false;
  public Context context = null;
  /**
   * False until onActivityCreated finishes; a card click persists and sends a selection only while
   * this is true, and each click sets it true afterwards.
   */
  private boolean ready = false;
  /**
   * Number of cards the adapter sizes itself by; updateSelection updates it when the stored card
   * list changes size.
   */
  private int profileCount = 0;
  private int dataVersion = 0;
  /**
   * Data index of the highlighted card, not its adapter index; offsetForFooter maps it to an
   * adapter position and toDataPosition maps back.
   */
  private int selectedPosition = 0;
  private boolean gridVisible = true;
  private boolean firstLoad = true;
  private boolean restoredFromState = false;
  private boolean unusedFlag = false;
  private int orientation = -1;
  private Menu optionsMenu = null;
  private TvRecyclerView recyclerView = null;
  private TvGridLayoutManager layoutManager = null;
  private GridAdapter adapter = null;
  private TextView editProfileText = null;
  private ImageButton xfiButton = null;
  private ImageButton superwideButton = null;
  private ImageButton dolbyButton = null;
  private LinearLayout dolbyLayout = null;

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Returning false leaves the item to other handlers.
    Log.error(TAG, "[onContextItemSelected]");
    if (item != null)
    {
      item.getItemId();
    }
    return false;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    Log.error(TAG, "[onCreateContextMenu]");

    // A menuInfo that is not an AdapterContextMenuInfo is logged and ignored; with a non-null view
    // the method also returns without adding items.
    AdapterView.AdapterContextMenuInfo info;
    try
    {
      info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      if (v != null)
      {
        return;
      }
    }
    catch (ClassCastException ex)
    {
      Log.errorWithCause(TAG, "bad menuInfo", ex);
      return;
    }

    Log.verbose(TAG, "[onCreateContextMenu] invalid item.");
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Log.error(TAG, "[onCreate]");
    super.onCreate(savedInstanceState);

    // Cleared so no card click persists a selection before onActivityCreated has built the grid.
    ready = false;

    // Records the orientation and screen size in pixels before any view exists.
    updateOrientation();
    Log.debug(TAG, "[onCreate] Window screensize " + screenWidth +  "x" + screenHeight);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    Log.error(TAG, "[onActivityCreated]");
    super.onActivityCreated(savedInstanceState);

    // The device may be null; the hardware button handlers and the info button check for that
    // before use.
    deviceManager = AppServices.getInstance().getDeviceManager();
    device = deviceManager.getDevice();

    editProfileText = (TextView) getView().findViewById(R.id.tvEditProfile);
    xfiButton = (ImageButton) getView().findViewById(R.id.imageButton_xfi);
    superwideButton = (ImageButton)

    getView().findViewById(R.id.imageButton_superwide);
    dolbyButton = (ImageButton)  getView().findViewById(R.id.imageButton_dolby);
    dolbyLayout = (LinearLayout) getView().findViewById(R.id.dolby_linear_layout);

    editProfileText.setOnClickListener(clickListener);
    xfiButton.setOnClickListener(clickListener);
    superwideButton.setOnClickListener(clickListener);
    dolbyButton.setOnClickListener(clickListener);

    // Utils.displayMetrics is filled here only when nothing has set it yet.
    if (Utils.displayMetrics == null)
    {
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      Utils.displayMetrics = displayMetrics;
    }
    // check if phone or tablet
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
    {
      this.tabletLandscape = false;
      this.tabletPortrait = false;
      this.phoneLayout = false;
      Configuration configuration = getResources().getConfiguration();
      // A smallest width of 600dp or more counts as a tablet, split by the current orientation;
      // anything narrower is phone layout, which is also the field default kept below API 13.
      if (configuration.smallestScreenWidthDp >= 600)
      {
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
          this.tabletPortrait = true;
        }
        else
        {
          this.tabletLandscape = true;
        }
      }
      else
      {
        this.phoneLayout = true;
      }
    }
    // Forced to one column on every layout, so each card fills a row.
    spanCount = 1;

    int selection = 0;
    int saveTop = 0;
    int saveItemTop = 0;
    // After recreation the saved index is used and no stored lookup happens; otherwise the
    // selection comes from the stored card value, with 0 as the default.
    if (savedInstanceState != null)
    {
      firstLoad = false;
      restoredFromState = true;
      selection = savedInstanceState.getInt(POSITION, 0);
      saveTop = savedInstanceState.getInt(POSITION_TOP, 0);
      saveItemTop = savedInstanceState.getInt(POSITION_ITEM_TOP, 0);
    }
    else
    {
      firstLoad = true;
      restoredFromState = false;

      selection = SbxCardsManager.SbxProfileMainCards.findSelectedPosition(getActivity(), 0);
    }
    recyclerView = (TvRecyclerView)getView().findViewById(R.id.selectiongrid);
    if (recyclerView != null)
    {
      recyclerView.setHasFixedSize(true);
      recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
      {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
          outRect.left = 0;
          outRect.right = 0;
          outRect.bottom = 0;

          int position = parent.getChildLayoutPosition(view);
          // Only the first row, positions below spanCount, gets a 4dp top gap; with one column
          // only position 0 is padded.
          if (position < spanCount)
            outRect.top = (int)Utils.dipToPixels(4);
          else
            outRect.top = 0;
        }
      });
      layoutManager = new TvGridLayoutManager(getContext(), spanCount);
      layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
      {
        @Override
        public int getSpanSize(int position)
        {
          // The footer spans every column; each card takes one.
          return (position == footerPosition) ? spanCount : 1;
        }
      });
      recyclerView.setLayoutManager(layoutManager);
      // profileCount must be set before the adapter is attached, because getItemCount reads it.
      profileCount = SbxCardsManager.SbxProfileMainCards.getCount();
      selectedPosition = selection;
      adapter = new GridAdapter();
      recyclerView.setAdapter(adapter);
    }

    updateViewAlpha();
    // From here on, card clicks persist selections.
    ready = true;

    firstLoad = false;
    restoredFromState = false;
  }

  @Override
  public void onAttach(Activity activity)
  {
    Log.error(TAG, "[onAttach]");
    super.onAttach(activity);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    Log.error(TAG, "[onConfigurationChanged]");
    super.onConfigurationChanged(newConfig);

    // Recomputes screenWidth and screenHeight for the new configuration; the grid itself is not
    // rebuilt here.
    updateOrientation();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    Log.error(TAG, "[onCreateView]");
    // Inflated without attaching to the container; onActivityCreated looks up the child views
    // through getView().
    View view = inflater.inflate(R.layout.fragment_sbxprofile_main, container,
                                 false);
    return view;
  }

  @Override
  public void onStart()
  {
    Log.error(TAG, "[onStart]");
    super.onStart();
  }

  @Override
  public void onStop()
  {
    Log.error(TAG, "[onStop]");
    super.onStop();

    // Drops pending messages with codes 0 to 3, MSG_REFRESH among them, so no refresh runs while
    // the fragment is stopped.
    if (this.handler != null)
    {
      for (int i=0; i<4; i++)
        this.handler.removeMessages(i);
    }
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
    if (this.handler != null)
    {
      for (int i=0; i<4; i++)
        this.handler.removeMessages(i);
    }

    // Detaching the adapter clears the RecyclerView's rows before the fields are nulled.
    if (recyclerView != null)
    {
      recyclerView.setAdapter(null);
    }
    adapter = null;
    layoutManager = null;
    context = null;

    Log.error(TAG, "[onDestroy]");
    super.onDestroy();
  }

  @Override
  public void onDetach()
  {
    Log.error(TAG, "[onDetach]");
    super.onDetach();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // The inflater is not passed on; the menu is kept and run through onPrepareOptionsMenu
    // straight away.
    super.onCreateOptionsMenu(menu, null);

    optionsMenu = menu;
    if (optionsMenu != null)
      onPrepareOptionsMenu(optionsMenu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      default:
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    Log.error(TAG, "[onPause]");
    super.onPause();

    // Unregisters only what onResume registered, and keeps the flag in step with that.
    if (receiverRegistered == true)
    {
      getActivity().unregisterReceiver(this.refreshReceiver);
      receiverRegistered = false;
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume()
  {
    Log.error(TAG, "[onResume]");
    super.onResume();

    // Fetched again on each resume, so the later click handlers use the manager's current device.
    deviceManager = AppServices.getInstance().getDeviceManager();
    device = deviceManager.getDevice();

    if (device != null)
    {
      // Asks the device for its active profile of DEVICE type, only when a device is present.
      deviceManager.getRemoteManager().sendActiveMalcolmProfile(ActiveMalcolmProfile.OPERATION.GET.getValue(), MalcolmProfileInformation.PROFILE_TYPE.DEVICE.getValue(), 0);
    }

    if (receiverRegistered == false)
    {
      IntentFilter filter = new IntentFilter();
      filter.addAction(ACTION_REFRESH_VIEW);
      filter.addAction(ACTION_REFRESH_EFFECT_DATA);
      filter.addAction(ACTION_REFRESH_HW_BUTTON);

      // Registered before updateSelection runs, so broadcasts sent from this point on reach the
      // fragment.
      getActivity().registerReceiver(this.refreshReceiver, filter);
      receiverRegistered = true;
    }

    // Pulls the stored selection and redraws the grid only if it differs from selectedPosition.
    updateSelection();

    // Posted to the handler so the scroll runs after onResume returns; the selected card then
    // lands 30dp below the top of the list.
    this.handler.post(new Runnable()
    {
      public void run()
      {
        if (layoutManager != null)
        {
          layoutManager.scrollToPositionWithOffset(selectedPosition, (int)Utils.dipToPixels(30));
        }
      }
    });

    updateHardwareButtons();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The data index is always saved. The first visible position is added only when the grid
    // exists, and the first child's top only if a child is laid out.
    outState.putInt(POSITION, selectedPosition);
    if ((recyclerView != null) && (layoutManager != null))
    {
      outState.putInt(POSITION_TOP, layoutManager.findFirstVisibleItemPosition());
      View firstChild = layoutManager.getChildAt(0);
      if (firstChild != null)
        outState.putInt(POSITION_ITEM_TOP, firstChild.getTop());
    }
    Log.error(TAG, "[onSaveInstanceState]");
    super.onSaveInstanceState(outState);
  }

  private int offsetForFooter(int position)
  {
    // Turns a data index into an adapter index by stepping over the footer: with the footer at 4,
    // data 5 becomes 6 and data 2 stays 2. Without a grid the index is returned unchanged.
    return (recyclerView != null) && (position >= this.footerPosition) ? position + 1 : position;
  }

    private void updateOrientation()
    {
        Configuration configuration = getResources().getConfiguration();
        // The unchanged case is only logged; the sizes below are recomputed every time.
        if (this.orientation == configuration.orientation)
        {
            Log.debug(TAG, "[updateOrientation] unchanged.");
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Both branches store the raw pixel size; only the recorded orientation differs between
        // them.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            Log.error(TAG, "[updateOrientation] LANDSCAPE.");
            this.orientation = Configuration.ORIENTATION_LANDSCAPE;
            this.screenWidth = width;
            this.screenHeight = height;
        }
        else
        {
            Log.error(TAG, "[updateOrientation] PORTRAIT.");
            this.orientation = Configuration.ORIENTATION_PORTRAIT;
            this.screenWidth = width;
            this.screenHeight = height;
        }
        // From API 13 the configuration's dp size replaces the raw metrics, converted from dip and
        // rounded. Example: 360dp at density 3.0 gives (int)(0.5 + 1080.0) = 1080.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) && (configuration.screenWidthDp > 0) && (configuration.screenHeightDp > 0))
        {
            this.screenWidth = ((int)(0.5F + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp, displayMetrics)));
            this.screenHeight = ((int)(0.5F + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp, displayMetrics)));
            Log.debug(TAG, "[updateOrientation] sw" + configuration.smallestScreenWidthDp + " " + configuration.screenWidthDp + "x" + configuration.screenHeightDp);
        }
    }

  private void saveLastSelectedProfile(String mPrefKey)
  {
    // Increments a stored counter and stamps the chosen profile with the new value; a stored count
    // of 7 writes 8 to the profile entry and as the new count.
    int prefCount = PreferencesUtils.getSbxProfileCount(getActivity()) + 1;

    PreferencesUtils.setLastSbxProfile(this.getActivity(), mPrefKey, prefCount);

    PreferencesUtils.setSbxProfileCount(this.getActivity(), prefCount);
    Log.debug(TAG, "setLastSelectedSbxProfile : " + mPrefKey + " prefCount : " + prefCount);
  }

  private int toDataPosition(int adapterPosition)
  {
    if (this.recyclerView != null)
    {
      // Inverse of offsetForFooter: indices past the footer shift down by one, the footer itself
      // maps to the current selection, and a negative or out-of-range index also falls back to the
      // selection. With the footer at 4, adapter 5 gives data 4 and adapter 4 gives
      // selectedPosition.
      if (adapterPosition > this.footerPosition)
        return adapterPosition - 1;
      if (adapterPosition == this.footerPosition)
        return selectedPosition;
      if ((adapterPosition < 0) || (adapterPosition >= SbxCardsManager.SbxProfileMainCards.getCount()))
        adapterPosition = selectedPosition;
    }
    return adapterPosition;
  }

  private void updateViewAlpha()
  {
    // Alpha changes only when gridVisible flips; this line sets it true, so from the initial true
    // state the alpha is left as it is.
    boolean wasVisible = this.gridVisible;
    this.gridVisible = true;
    if (this.gridVisible != wasVisible)
    {
      if (this.gridVisible)
      {
        if (this.recyclerView != null)
          this.recyclerView.setAlpha(1.0F);
      }
      else if (this.recyclerView != null)
        this.recyclerView.setAlpha(0.1F);
    }
  }

  // The footer is placed right after the last profile card.
  private int setFooterPosition(int baseCount)
  {
    // Called from getItemCount, so every count query also moves the footer; the result is the
    // number of cards plus one footer row.
    int count = baseCount;
    footerPosition = count;

    return count + 1;
  }

  private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  {
    /**
     * Taken from the activity when the adapter is built, so the adapter must be created while the
     * fragment is attached, as it is in onActivityCreated.
     */
    private LayoutInflater inflater = getActivity().getLayoutInflater();

    GridAdapter()
    {
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType)
    {
      // The view type is itself a layout resource id, so it is inflated directly.
      return new ViewHolder(this.inflater.inflate(viewType, parent, false));
    }

    @Override
    public int getItemCount()
    {
      return setFooterPosition(profileCount);
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public int getItemViewType(int position)
    {
      // Layout ids serve as view types, which gives the footer and the cards separate holders.
      return position == footerPosition ? R.layout.sbx_footer_quotes : R.layout.sbx_card_vertical;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int viewType)
    {
      ViewHolder holder = (ViewHolder)vh;
      int pos;
      // The second parameter, named viewType, carries the adapter position; positions past the
      // footer shift down by one to reach the card data.
      if (viewType > footerPosition)
        pos = viewType - 1;
      else
        pos = viewType;

      if (viewType == footerPosition)
      {
        try
        {
          View itemView = holder.itemView;
          // The footer row is made inert and shows fixed strings instead of card data.
          itemView.setClickable(false);
          itemView.setEnabled(false);

          if (holder != null)
          {
            if (holder.titleText != null)
            {
              holder.titleText.setText(getResources().getString(R.string.sound_profile));
              holder.titleText.setSelected(true);
            }
            if (holder.descriptionText != null){
              holder.descriptionText.setText(getResources().getString(R.string.speaker_soundmood_description));
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else if ((pos >= 0) && (pos < SbxCardsManager.SbxProfileMainCards.getCount()))
      {
        // Only positions below SbxProfileMainCards.getCount() are bound to card data; others are
        // left as they are.
        try
        {
          View itemView = holder.itemView;

          // The selection drives the selected state, text colours and background. Each branch sets
          // both the selected and the unselected case, so a recycled holder does not keep another
          // row's look.
          itemView.setSelected(pos == selectedPosition);
          if (holder != null)
          {
            if (holder.iconView != null)
            {
              holder.iconView.setImageResource((SbxCardsManager.SbxProfileMainCards.thumbnails.get(pos)).intValue());
            }
            if (holder.titleText != null)
            {
                holder.titleText.setText(getResources().getString(R.string.sound_profile).toUpperCase());
            }
            if (holder.itemText != null)
              holder.itemText.setText(SbxCardsManager.SbxProfileMainCards.titles.get(pos));
            if (holder.descriptionText != null){
              holder.descriptionText.setText(SbxCardsManager.SbxProfileMainCards.descriptions.get(pos));}
            if (holder.itemText != null)
            {
              if (pos == selectedPosition)
              {
                holder.itemText.setSelected(true);
                holder.itemText.setTextColor(getResources().getColor(R.color.profile_color_title_selected));
              }
              else
              {
                holder.itemText.setSelected(false);
                holder.itemText.setTextColor(getResources().getColor(R.color.profile_color_title_normal));
              }
            }
            if (holder.descriptionText != null) {
              if (pos == selectedPosition) {
                holder.descriptionText.setSelected(true);
                holder.descriptionText.setTextColor(getResources().getColor(R.color.profile_color_desc_selected));
              } else {
                holder.descriptionText.setSelected(false);
                holder.descriptionText.setTextColor(getResources().getColor(R.color.profile_color_desc_normal));
              }
            }

            if (itemView != null)
            {
              // For card rows before the footer the raw position equals pos, so this check agrees
              // with the other selection checks.
              if (viewType == selectedPosition) {
                itemView.setBackgroundResource(R.drawable.list_item_highlight_alpha);
              } else {
                itemView.setBackgroundResource(0);
              }
              // Only the selected card shows its info button, and its text gets 16dp more right
              // padding to make room for it; other cards go back to the padding recorded in the
              // holder.
              View infoButton = itemView.findViewById(R.id.item_info_button);
              if (infoButton != null)
              {
                if (pos == selectedPosition)
                {
                  if (holder.itemText != null) {
                    holder.itemText.setPadding(holder.itemText.getPaddingLeft(),
                      holder.itemText.getPaddingTop(),
                      holder.textPaddingRight + (int)Utils.dipToPixels(16),
                      holder.itemText.getPaddingBottom());
                  }
                  infoButton.setVisibility(View.VISIBLE);
                  infoButton.setClickable(true);

                  // Captured as final for the listener; the click does nothing on a landscape
                  // tablet or when there is no device.
                  final int itemPosition = pos;
                  infoButton.setOnClickListener(new View.OnClickListener()
                  {
                    public void onClick(View view)
                    {
                      try
                      {
                        if ((!tabletLandscape) && (device != null))
                        {
                          Log.debug(TAG, "Itempos : " + itemPosition);
                            // Indices above 4 open the preview screen with the first five flags
                            // on, device.dolbySupported for the next two and the index; the rest
                            // open the info screen for that index.
                            if (itemPosition > 4)
                            {
                              MainActivity.showFragment(getActivity(), View.NO_ID,
                                      new SbxProfilePreviewFragment()
                                              .setFeatureFlags(true, true, true, true, true, device.dolbySupported, device.dolbySupported, itemPosition),
                                      SbxProfilePreviewFragment.class.getName(),
                                      R.string.nav_sound_experience);
                              Log.debug(TAG, "Itempos >  4 ");
                            }
                            else
                            {
                              MainActivity.showFragment(getActivity(), View.NO_ID,
                                            new SbxProfileInfoFragment()
                                              .setProfileIndex(itemPosition),
                                      SbxProfileInfoFragment.class.getName(),
                                      R.string.nav_sound_experience);
                              Log.debug(TAG, "Itempos <=  4 ");
                            }

                            return;
                        }
                      }
                      catch (Exception e)
                      {
                        e.printStackTrace();
                      }
                    }
                  });
                }
                else
                {
                  if (holder.itemText != null) {
                    holder.itemText.setPadding(holder.itemText.getPaddingLeft(),
                      holder.itemText.getPaddingTop(), holder.textPaddingRight,
                      holder.itemText.getPaddingBottom());
                  }
                  infoButton.setVisibility(View.GONE);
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
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType)
    {
      return inflateViewHolder(group, viewType);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
      public TextView titleText = null;
      public ImageView iconView = null;
      public TextView itemText = null;
      public TextView descriptionText = null;
      /**
       * Right padding read from the inflated layout, kept so the selected-card padding is added to
       * this base and later restored without building up.
       */
      public int textPaddingRight = 0;

      public ViewHolder(View view)
      {
        super(view);

        this.titleText = ((TextView)view.findViewById(R.id.quote_title));
        this.iconView = ((ImageView)view.findViewById(R.id.item_icon));
        this.itemText = ((TextView)view.findViewById(R.id.item_text));
        this.descriptionText = ((TextView)view.findViewById(R.id.item_description));

        // Every row, the footer included, uses the holder's own click handler; the footer is also
        // made unclickable when it is bound.
        view.setOnClickListener(this);
        if (this.itemText != null)
          this.textPaddingRight = this.itemText.getPaddingRight();
      }

      @Override
      public void onClick(View view)
      {
        int adapterPosition = getAdapterPosition();
        // Once the fragment is ready, a repeat tap on the card that is already selected is
        // ignored.
        if ((adapterPosition == offsetForFooter(selectedPosition)) && (ready == true))
        {
          return;
        }
        // When disconnected nothing changes; the user is shown a notice instead.
        if (deviceManager.isConnected() == false)
        {
          MainActivity.showDeviceNotConnected(getActivity());
          return;
        }
        // Converts to a data index; a tap on the footer or an out-of-range position leaves the
        // selection as it was.
        selectedPosition = toDataPosition(adapterPosition);
        if (adapter != null)
          adapter.notifyDataSetChanged();
        if (ready == true)
        {
          try
          {
            Log.debug(TAG, " mPosition : " + selectedPosition);

            // The card's code name is stored as the selected value, sent as the active DEVICE
            // profile and stamped by saveLastSelectedProfile. Any failure is printed, and the grid
            // keeps the new selection.
            String mPrefKey = SbxCardsManager.SbxProfileMainCards.codeNames.get(selectedPosition);
            SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getActivity(), mPrefKey);

                SbxCardsManager.SbxProfileMainCards.setActiveMalcolmProfile(getActivity(), mPrefKey,
                  MalcolmProfileInformation.PROFILE_TYPE.DEVICE.getValue());

                saveLastSelectedProfile(mPrefKey);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        ready = true;
      }
    }
  }

  private void updateSelection()
  {
    // Reads the stored selection with -1 as the default and redraws only when it differs from
    // selectedPosition.
    int position = SbxCardsManager.SbxProfileMainCards.findSelectedPosition(getActivity(), -1);

    Log.debug(TAG, "[updateSelection] pos : " + position);
    if (position != selectedPosition)
    {
      selectedPosition = position;
      if (recyclerView != null)
      {
        int tempCount = profileCount;
        int count = SbxCardsManager.SbxProfileMainCards.getCount();
        // If the card count also changed, profileCount is updated before the redraw so that
        // getItemCount and the footer position follow it, and dataVersion is bumped.
        if (count != tempCount)
        {
          profileCount = count;
          this.dataVersion += 1;
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void updateHardwareButtons()
  {
    // Without a device the buttons keep their state. Otherwise each button's selected state
    // mirrors its device flag, and dolbyLayout is shown only when device.dolbySupported is set.
    if(device != null)
    {
      if (xfiButton != null)
      {
        xfiButton.setSelected(device.xfiEnabled);
      }

      if (superwideButton != null)
      {
        superwideButton.setSelected(device.superWideOn);
      }

      if (dolbyButton != null)
      {
        dolbyButton.setSelected(device.dolbyEnabled);
      }

      if (device.dolbySupported)
      {
        dolbyLayout.setVisibility(View.VISIBLE);
      }
      else
      {
        dolbyLayout.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Created with the fragment and registered only between onResume and onPause; view refreshes and
   * effect-data refreshes share one path.
   */
  private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (action.equals(SbxProfileMainFragment.ACTION_REFRESH_VIEW))
      {
        Log.debug(TAG, "[mBroadcastListener] SbxProfileMainFragment recv ACTION_REFRESH_VIEW.");
        updateViewAlpha();
        updateSelection();
      }
      else if (action.equals(SbxProfileMainFragment.ACTION_REFRESH_EFFECT_DATA))
      {
        Log.debug(TAG, "[mBroadcastListener] SbxProfileMainFragment recv ACTION_REFRESH_EFFECT_DATA.");
        updateViewAlpha();
        updateSelection();
      }
      else if (action.equals(SbxProfileMainFragment.ACTION_REFRESH_HW_BUTTON))
      {
        Log.debug(TAG, "ACTION_REFRESH_HW_BUTTON");
        updateHardwareButtons();
      }
    }
  };

  /**
   * Bound to the looper of the thread that constructs the fragment; only MSG_REFRESH does
   * anything, by reloading the selection.
   */
  public final Handler handler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case MSG_REFRESH:
          Log.debug(TAG, "[MSG_REFRESH]");
          updateSelection();
          break;

        default:
          break;
      }
    }
  };

  /**
   * Shared by editProfileText and the three hardware buttons. Nothing happens without a device,
   * and a disconnected device only shows a notice.
   */
  View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      try
      {
        if (device != null)
        {
          if (!deviceManager.isConnected()) {
          MainActivity.showDeviceNotConnected(getActivity());
          return;
        }
        switch (v.getId())
        {
          case R.id.imageButton_xfi:
            Log.debug(TAG, "[Xfi button]");
            // Sends the opposite of the device's current flag. The button is not reselected here;
            // updateHardwareButtons does that later from the device flags, for example on
            // ACTION_REFRESH_HW_BUTTON.
            deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.XFI.getValue(), device.xfiEnabled ? false: true);
          return;

          case R.id.imageButton_superwide:
            Log.debug(TAG, "[Superwide button]");
            deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.SUPERWIDE.getValue(), device.superWideOn ? false: true);
          return;

          // The dolby button only logs its click.
          case R.id.imageButton_dolby:
            Log.debug(TAG, "[Dolby button]");
          return;
        }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  };
}
