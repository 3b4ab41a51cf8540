package com.fennolor.apps.avatarconnect;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fennolor.apps.avatarconnect.widget.PagerSlidingTabStrip;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

public class ProStudioFragmentV2 extends Fragment {
    private static final String TAG = "AvatarConnect.ProStudioFragmentV2";
    public Context context = null;

    /** == Tab indices of the view pager == */
    public static int MODE_NONE = 0;
    public static int MODE_ALT = 1;
    public static int tabCrystalizer = 2;
    public static int tabSurround = 3;
    public static int tabDialogPlus = 4;
    public static int tabSmartVolume = 5;
    public static int tabDolby = 6;
    public static int tabSuperwideXfi = 7;
    /**
     * Tab indices run 0 to 8 and must stay distinct, because getPageTitle, instantiateItem and
     * setPrimaryItem all choose a page by comparing against these values.
     */
    public static int TAB_SUPERWIDE = 8;
    /** Initial number of pages */
    public static int MODE_DEFAULT = 1;

    public int windowWidth;
    public int windowHeight;

    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;

    /** == Initialization flags == */
    private boolean created = false;

    private boolean initialized = true;
    /** == Basic layout elements == */
    private View rootView = null;

    private int lastTab = 0;

    private Fragment currentFragment = null;
    private boolean isPaused = false;

    private Menu optionsMenu = null;
    private ActionMode actionMode = null;
    private boolean editMode = false;
    private Toolbar toolbar = null;
    private View contentView = null;
    private LinearLayout eqPage = null;
    private LinearLayout rightPanel = null;
    private FrameLayout superwideXfiPage = null;
    private FrameLayout dtsFrame = null;
    private FrameLayout rightContainer = null;
    private FrameLayout dialogPlusPage = null;
    private FrameLayout dolbyPage = null;
    private FrameLayout bassFrame = null;

    private boolean isDirty = false;

    private VoicingAdapter voicingAdapter = null;
    private int lowIndex = 0;
    private SoundProfileEffectData curEffectData = null;

    private boolean effectUpdatePending = false;
    private boolean isBassChanged = false;
    private boolean eqUpdatePending = false;
    private int currentMode = 0;
    private int firstIndex = MODE_DEFAULT;

    private ProStudioFragmentV2Listener listener = null;

    public interface ProStudioFragmentV2Listener {
        void onNameSelected(String paramString);

        void onActionModeDestroyed();
    }

    public void onAttach(Activity paramActivity) {
        Log.error(TAG, "[onAttach]");
        super.onAttach(paramActivity);
    }

    /**
     * The fragment field must be set before the action mode starts, since every callback
     * dereferences it.
     */
    public class ProStudioActionModeHandler implements ActionMode.Callback {
        ProStudioFragmentV2 fragment;

        /**
         * Only the revert item is handled; any other item returns false.
         */
        public boolean onActionItemClicked(ActionMode paramActionMode, MenuItem paramMenuItem) {
            boolean result = false;

            Log.error(TAG, "[onActionItemClicked]");
            if (paramMenuItem != null) {
                switch (paramMenuItem.getItemId()) {
                    default:
                        break;
                    case R.id.prostudio_revert:
                        fragment.revert();
                        result = true;
                        break;
                }
            }
            return result;
        }

        public boolean onCreateActionMode(ActionMode paramActionMode, Menu paramMenu) {
            fragment.getActivity().getMenuInflater().inflate(R.menu.prostudio_actionmode, paramMenu);
            return true;
        }

        public void onDestroyActionMode(ActionMode paramActionMode) {
            // The null check makes the listener fire once per action mode; actionMode is cleared
            // before the callback, so the listener sees no active mode.
            if (fragment.actionMode != null) {
                fragment.actionMode = null;
                if (fragment.listener != null)
                    fragment.listener.onActionModeDestroyed();
            }
        }

        public boolean onPrepareActionMode(ActionMode paramActionMode, Menu paramMenu) {
            if ((paramActionMode != null) && (paramMenu != null)) {
                paramActionMode
                        .setTitle(fragment.getContext().getResources().getString(R.string.personal_sound1));
                // Inside the action mode, revert is always visible, unlike in the options menu.
                MenuItem localMenuItem = paramMenu.findItem(R.id.prostudio_revert);
                if (localMenuItem != null)
                    localMenuItem.setVisible(true);
            }
            return true;
        }
    }

    public void onConfigurationChanged(Configuration paramConfiguration) {
        Log.error(TAG, "[onConfigurationChanged]");
        super.onConfigurationChanged(paramConfiguration);
        updateOrientation();
    }

    public boolean onContextItemSelected(MenuItem paramMenuItem) {
        Log.error(TAG, "[onContextItemSelected]");
        if (paramMenuItem != null) {
            // The item id is read but unused; returning false lets other handlers process the
            // item.
            paramMenuItem.getItemId();
        }
        return false;
    }

    /** === lifecycle callbacks === */
    public void onCreate(Bundle paramBundle) {
        Log.error(TAG, "[onCreate]");
        // Superclass lifecycle calls are gated on initialized throughout this class; the field
        // starts true.
        if (this.initialized)
            super.onCreate(paramBundle);
        created = false;

        /** == Handle multi-window == */
        isPaused = false;
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int orgWidth = displayMetrics.widthPixels;
        int orgHeight = displayMetrics.heightPixels;
        Log.debug(TAG, "[onCreate] metrics " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
        Configuration configuration = getContext().getResources().getConfiguration();
        int screenWidth = TypedValue.complexToDimensionPixelSize(configuration.screenWidthDp, getContext().getResources()
                .getDisplayMetrics());
        int screenHeight = TypedValue.complexToDimensionPixelSize(configuration.screenHeightDp, getContext().getResources()
                .getDisplayMetrics());
        Log.debug(TAG, "[onCreate] sw" + configuration.smallestScreenWidthDp + " "
                + configuration.screenWidthDp + "x" + configuration.screenHeightDp);
        // isPaused was reset to false above, so it is true only when this check matches on this
        // create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // A 480x640 dp configuration smaller than the display means a multi-window app
            if (configuration.screenWidthDp == 480
                    && configuration.screenHeightDp == 640
                    && screenWidth < orgWidth && screenHeight < orgHeight) {
                Log.debug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
                isPaused = true;
            }
        }

        updateOrientation();
        Log.debug(TAG, "[onCreate] Window screensize " + windowWidth + "x" + windowHeight);
    }

    public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView,
                                    ContextMenu.ContextMenuInfo paramContextMenuInfo) {
        Log.error(TAG, "[onCreateContextMenu]");
        try {
            // The cast only checks the type of the menu info
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) paramContextMenuInfo;
            // Returns early for a non-null view; the verbose log below runs only when the view is
            // null.
            if (paramView != null) {
                return;
            }
        } catch (ClassCastException ex) {
            // A menu info that is not an adapter menu info is logged and ignored.
            Log.errorWithCause(TAG, "bad menuInfo", ex);
            return;
        }
        Log.verbose(TAG, "[onCreateContextMenu] invalid item.");
    }

    public void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramMenuInflater) {
        // This fragment inflates the action-mode menu itself into the options menu.
        super.onCreateOptionsMenu(paramMenu, null);
        paramMenuInflater.inflate(R.menu.prostudio_actionmode, paramMenu);
        this.optionsMenu = paramMenu;
        // Runs the prepare step immediately so revert visibility matches edit mode from the first
        // display.
        if (this.optionsMenu != null)
            onPrepareOptionsMenu(this.optionsMenu);
    }

    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        Log.error(TAG, "[onCreateView]");
        View localView = null;
        // Only when not initialized is the container kept as rootView; otherwise rootView is
        // cleared.
        if (!this.initialized) {
            this.rootView = paramViewGroup;
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            localView = paramLayoutInflater.inflate(R.layout.fragment_prostudio, paramViewGroup, false);
        } else {
            rootView = null;
            localView = paramLayoutInflater.inflate(R.layout.fragment_prostudio, paramViewGroup, false);
        }
        return localView;
    }

    public void onDestroy() {
        if (uiHandler != null)
            for (int i = 0; i < 9; i++) {
                uiHandler.removeMessages(i);
            }
        hideActionPanel();

        this.rootView = null;
        // The public context is cleared here, so code outside must not use it after destroy.
        this.context = null;
        Log.error(TAG, "[onDestroy]");
        if (this.initialized) {
            super.onDestroy();
        }
    }

    public void onDestroyView() {
        Log.error(TAG, "[onDestroyView]");
        super.onDestroyView();
    }

    public void onDetach() {
        Log.error(TAG, "[onDetach]");
        super.onDetach();
    }

    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        boolean result = false;
        switch (paramMenuItem.getItemId()) {
            default:
                result = super.onOptionsItemSelected(paramMenuItem);
                break;
            case R.id.prostudio_revert:
                revert();
                result = true;
                break;
        }
        return result;
    }

    public void onPause() {
        Log.error(TAG, "[onPause]");
        if (this.initialized)
            super.onPause();
        this.clearMenu();
        unregisterRefreshReceiver();
        // Pending-update flags are cleared on pause, so changes flagged before pausing are not
        // applied after the next resume.
        this.effectUpdatePending = false;
        this.isBassChanged = false;
        this.eqUpdatePending = false;
    }

    public void onPrepareOptionsMenu(Menu paramMenu) {
        super.onPrepareOptionsMenu(paramMenu);
        if (paramMenu != null)
            if (!this.editMode || toolbar != null) {
                MenuItem localMenuItem = paramMenu.findItem(R.id.prostudio_revert);
                if (localMenuItem != null)
                    localMenuItem.setVisible(false);
            } else {
                MenuItem localMenuItem = paramMenu.findItem(R.id.prostudio_revert);
                if (localMenuItem != null) {
                    localMenuItem.setVisible(true);
                }
            }
    }

    public void onResume() {
        Log.error(TAG, "[onResume]");
        if (this.initialized) {
            super.onResume();
        }

        // The device manager and current device are read again on every resume, since the current
        // device can change while paused.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        if (this.uiHandler != null) {
            // Clears pending messages 2 and 3 before posting 2, so exactly one message 2 is queued
            // on resume and any pending 3 is dropped.
            this.uiHandler.removeMessages(2);
            this.uiHandler.removeMessages(3);
            this.uiHandler.sendEmptyMessage(2);
        }

        registerRefreshReceiver();
        this.setupActionMenu();
    }

    public void onSaveInstanceState(Bundle paramBundle) {
        // Saves lastTab under "position", currentMode under "tab", whether an action mode is
        // active under "actionmode", and editMode under "editmode".
        paramBundle.putInt("position", this.lastTab);
        paramBundle.putInt("tab", this.currentMode);
        paramBundle.putBoolean("actionmode", this.actionMode != null);
        paramBundle.putBoolean("editmode", this.editMode);
        Log.error(TAG, "[onSaveInstanceState]");
        super.onSaveInstanceState(paramBundle);
    }

    public void onStart() {
        Log.error(TAG, "[onStart]");
        if (this.initialized)
            super.onStart();
    }

    public void onStop() {
        Log.error(TAG, "[onStop]");
        if (this.initialized)
            super.onStop();
        if (this.uiHandler != null) {
            // Removes message codes 0 through 8 so no queued UI update runs after the fragment has
            // stopped.
            for (int i = 0; i < 9; i++) {
                this.uiHandler.removeMessages(i);
            }
        }

        hideActionPanel();
    }

    private class ViewPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.TextTabProvider {

        /**
         * Pages are long-lived fields reused by instantiateItem, so they are never removed from
         * the container here; they are only reset and hidden.
         */
        public void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject) {
            Log.error(TAG, "[ViewPagerAdapter.destroyItem] " + paramInt);
            View localView = (View) paramObject;
            if (localView != null) {
                localView.setTranslationX(0.0F);
                localView.setScaleX(1.0F);
                localView.setScaleY(1.0F);
                localView.setAlpha(1.0F);
                localView.setVisibility(View.INVISIBLE);
            }
        }

        public int getCount() {
            // The page count is firstIndex, which starts at MODE_DEFAULT (1), so only position 0
            // (the EQ page) is shown until firstIndex is raised; higher tab indices are never
            // instantiated while it stays 1.
            return firstIndex;
        }

        public CharSequence getPageTitle(int paramInt) {
            Log.error(TAG, "[ViewPagerAdapter.getPageTitle]");

            if (paramInt == MODE_NONE) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.eq);
            } else if (paramInt == tabCrystalizer) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.crystalizer);
            } else if (paramInt == tabSurround) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.surround);
            } else if (paramInt == tabDialogPlus) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.dialog_plus);
            } else if (paramInt == tabDolby) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.dolby);
            } else if (paramInt == tabSmartVolume) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.smart_volume);
            } else if (paramInt == MODE_ALT) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.superwide_15_2);
            } else if (paramInt == tabSuperwideXfi) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.superwide_xfi);
            } else if (paramInt == TAB_SUPERWIDE) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.DTS);
            } else {
                return "";
            }
        }

        public int getPageTitleColor(int paramInt, boolean paramBoolean) {
            if (paramBoolean) {
                return getResources()
                        .getColor(R.color.colorAccent);
            } else {
                // -1 is the color int for opaque white, used for unselected titles.
                return -1;
            }
        }

        /**
         * Each page fills the full pager width.
         */
        public float getPageWidth(int paramInt) {
            return 1.0F;
        }

        /**
         * Returns a prebuilt page view, or null for tabCrystalizer and any position without a page
         * field.
         */
        public Object instantiateItem(ViewGroup paramViewGroup, int paramInt) {
            Log.error(TAG, "[ViewPagerAdapter.instantiateItem] " + paramInt);
            View view = null;
            if (paramInt == tabDolby) {
                view = dolbyPage;
            } else if (paramInt == tabSmartVolume) {
                view = bassFrame;
            } else if (paramInt == tabDialogPlus) {
                view = dialogPlusPage;
            } else if (paramInt == tabSurround) {
                view = rightContainer;
            } else if (paramInt == MODE_NONE) {
                view = eqPage;
            } else if (paramInt == MODE_ALT) {
                view = rightPanel;
            } else if (paramInt == tabSuperwideXfi) {
                view = superwideXfiPage;
            } else if (paramInt == TAB_SUPERWIDE) {
                view = dtsFrame;
            }
            // Resets translation, scale and alpha so a reused page comes back at its normal size
            // and position.
            if (view != null) {
                view.setTranslationX(0.0F);
                view.setScaleX(1.0F);
                view.setScaleY(1.0F);
                view.setAlpha(1.0F);
                view.setVisibility(View.VISIBLE);
            }
            return view;
        }


        /**
         * The object returned by instantiateItem is the view itself, so identity is the whole
         * test.
         */
        public boolean isViewFromObject(View paramView, Object paramObject) {
            return paramView == paramObject;
        }

        public void restoreState(Parcelable paramParcelable, ClassLoader paramClassLoader) {
            Log.error(TAG, "[ViewPagerAdapter.restoreState]");
        }

        /**
         * No pager state is saved and restoreState ignores its input, because the pages are
         * rebuilt from fields.
         */
        public Parcelable saveState() {
            Log.error(TAG, "[ViewPagerAdapter.saveState]");
            return null;
        }

        /**
         * Refreshes the page that becomes current; the crystalizer tab and unknown positions get
         * no refresh.
         */
        public void setPrimaryItem(ViewGroup paramViewGroup, int paramInt, Object paramObject) {
            Log.error(TAG, "[ViewPagerAdapter.setPrimaryItem] " + paramInt);
            if (paramInt == MODE_NONE) {
                updateEqPage(false);
            } else if (paramInt == tabCrystalizer) {
                // The crystalizer tab needs no update
            } else if (paramInt == tabSurround) {
                updateSurroundPage(false);
            } else if (paramInt == tabDialogPlus) {
                updateDialogPlusPage(false);
            } else if (paramInt == tabSmartVolume) {
                updateSmartVolumePage(false);
            } else if (paramInt == tabDolby) {
                updateDolbyPage(false);
            } else if (paramInt == TAB_SUPERWIDE) {
                updateDtsPage(false);
            } else if (paramInt == MODE_ALT) {
                updateSuperwide152Page(false);
            } else if (paramInt == tabSuperwideXfi) {
                updateSuperwideXfiPage(false);
            }
        }
    }


    private class ViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int paramInt) {
        }

        public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
        }

        public void onPageSelected(int paramInt) {
        }
    }

    public class VoicingHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView itemText;
        public ImageView voicingButton;

        public VoicingHolderItem(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            itemText = (TextView) itemView.findViewById(R.id.item_text);
            voicingButton = (ImageView) itemView.findViewById(R.id.voicing_button);
        }

        @Override
        public void onClick(View view) {
            Log.debug(TAG, "getPosition : " + getPosition());
            try {
                if (deviceManager != null) {
                    if (deviceManager.isConnected()) {
                        // Holds the lock on the shared voicing index list while the selection and
                        // profile change, so other code locking the same list sees either the old
                        // or the new selection.
                        synchronized (SbxCardsManager.VoicingCards.indices) {
                            lowIndex = getPosition();
                            curEffectData.mEqPresetIndex = lowIndex;
                            isDirty = true;
                            if (voicingAdapter != null) {
                                voicingAdapter.notifyDataSetChanged();
                            }

                            // Only positions 0 to 3 mark the preset as selected and save the
                            // profile; other positions change the index and set isDirty without
                            // saving.
                            switch (curEffectData.mEqPresetIndex) {
                                case 0:
                                    curEffectData.mEqPresetSelected = true;
                                    saveProfile();
                                    break;
                                case 1:
                                    curEffectData.mEqPresetSelected = true;
                                    saveProfile();
                                    break;
                                case 2:
                                    curEffectData.mEqPresetSelected = true;
                                    saveProfile();
                                    break;
                                case 3:
                                    curEffectData.mEqPresetSelected = true;
                                    saveProfile();
                                    break;
                                default:
                                    break;
                            }
                            Log.debug(TAG, "position : " + getPosition());
                        }
                    } else {
                        // Device is not connected
                        MainActivity.showDeviceDisconnected(getActivity());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public class VoicingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;

        public VoicingAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            try {
                return (SbxCardsManager.VoicingCards.getCount());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            // A single view type means every holder comes from onCreateViewHolder, so the cast to
            // VoicingHolderItem below holds.
            return 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            try {
                if (curEffectData.mEqPresetSelected) {
                    // Selection is applied only for a preset index from 0 to 63 inclusive; outside
                    // that range the recycled row keeps whatever selected state it had.
                    if ((curEffectData.mEqPresetIndex >= 0) && (curEffectData.mEqPresetIndex <= 63)) {
                        holder.itemView.setSelected(curEffectData.mEqPresetIndex == position);
                        // Keeps lowIndex in step with the stored preset index each time a row is
                        // bound.
                        lowIndex = curEffectData.mEqPresetIndex;
                        Log.debug(TAG, "onBindViewHolder mCurEffectData.mEqPresetIndex : " + curEffectData.mEqPresetIndex);
                    }
                } else if (curEffectData.mRoar == 4) {
                    Log.debug(TAG, "onBindViewHolder mCurEffectData.mRoar : " + curEffectData.mRoar);
                } else {
                    Log.debug(TAG, "onBindViewHolder  otherwise");
                }
                ((VoicingHolderItem) holder).itemText.setText(SbxCardsManager.VoicingCards.titles.get(position));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.voicing_btn_item, parent, false);
            VoicingHolderItem viewHolder = new VoicingHolderItem(itemView);
            return viewHolder;
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

        }
    }

}
