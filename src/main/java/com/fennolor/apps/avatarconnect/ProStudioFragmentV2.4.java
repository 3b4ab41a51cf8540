package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.fennolor.apps.avatarconnect.SbxCardsManager.SbxProfileMainCards;
import com.fennolor.apps.avatarconnect.SbxEffectsManager.SpeakerSoundProfileEffects;
import com.fennolor.apps.avatarconnect.widget.ViewPagerChild;
import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.lib.protocolmgr.definitions.SpeakerPresetSelectionCtrl;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

public class ProStudioFragmentV2 extends Fragment {

    private static final String TAG = "AvatarConnect.ProStudioFragmentV2";

    /**
     * These values equal Configuration.ORIENTATION_PORTRAIT (1) and ORIENTATION_LANDSCAPE (2), so
     * activeMode can be compared directly with configuration.orientation.
     */
    private static final int MODE_PORTRAIT = 1;
    private static final int MODE_LANDSCAPE = 2;

    /**
     * Tab positions are mutable statics, and setViewPagerSequence replaces them for every
     * instance. When two fields hold the same index, the first matching branch in onTabSelected
     * and selectTabIfChanged wins.
     */
    public static int TAB_EQ = 0;
    public static int TAB_SUPERWIDE = 1;
    public static int TAB_CRYSTALIZER = 2;
    public static int TAB_SURROUND = 3;
    public static int TAB_DIALOGPLUS = 4;
    public static int TAB_SMART_VOLUME = 5;
    public static int TAB_DOLBY = 6;
    public static int TAB_SUPERWIDE_XFI = 7;
    public static int TAB_SUPERWIDE_ALT = 8;
    public static int TAB_COUNT = 1;

    private boolean hasPendingState = false;

    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;
    public Context context = null;

    private boolean created = false;
    /**
     * While true, getContext returns the hosting activity, and refreshToolbar and hideActionPanel
     * update the toolbar menu instead of animating the bottom panel.
     */
    private boolean initialized = true;
    private int activeMode = -1;
    private boolean editMode = false;
    private Toolbar toolbar = null;
    private ViewPagerChild viewPager = null;
    private View headerView = null;
    private View bottomPanel = null;
    private boolean isDirty = false;
    private boolean needsApply = false;
    private boolean isSyncing = false;
    private boolean effectUpdatePending = false;
    private boolean isBassChanged = false;
    private boolean eqUpdatePending = false;
    private AnimatorSet fadeOutAnimator = null;
    private int mCurTabPage = 0;
    public int pageIndex;
    public int currentTab;
    /**
     * Taken from TAB_COUNT when the object is constructed, and again in setViewPagerSequence.
     */
    private int firstIndex = TAB_COUNT;
    private SoundProfileEffectData baseEffectData = null;
    private SoundProfileEffectData mCurEffectData = null;
    private String currentProfileName = "";
    private boolean effectsLoaded = false;

    private LinearLayout primaryPanel;
    private FrameLayout primaryFrame;
    private LinearLayout secondaryPanelAlpha;
    private LinearLayout xfiOnPromptLayout;

    /**
     * Handles three pending flags in a fixed order: isDirty, then needsApply, then isSyncing. Each
     * flag is cleared after its branch runs, even when that branch did nothing.
     */
    private void save() {
        if (isDirty) {
            Log.debug(TAG, "[save]");
            if (!deviceManager.isDeviceConnected()) {
                // With no device connected, the edits are thrown away. The working copy is rebuilt
                // from baseEffectData and reapplied to the views.
                mCurEffectData = SbxProfileMainCards.copyEffectData(baseEffectData);
                mCurEffectData.mProfileNameTag = "";
                SbxProfileMainCards.previousEffectData = mCurEffectData;
                applyEffectData(mCurEffectData);
                MainActivity.showDeviceNotConnected(getActivity());
                // This early return skips the flag resets below, so isDirty, needsApply and
                // isSyncing stay set for a later call.
                return;
            }
            else {
                final String tagName = SbxProfileMainCards.getNameOrDefault(getContext(), PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId), "BlasterX");
                int currentIndex = PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId);

                // Nothing is stored when the effects still equal baseEffectData and the name tag
                // is null or differs from the active profile's name. Only isDirty is cleared in
                // that case.
                if ((mCurEffectData.mProfileNameTag == null || !mCurEffectData.mProfileNameTag.equalsIgnoreCase(tagName)) && SbxProfileMainCards.effectsEqual(mCurEffectData, baseEffectData)) {
                    isDirty = false;
                    return;
                }

                // Every profile written by this path is stored with EQ enabled, whatever the user
                // last set.
                mCurEffectData.mEqEnable = true;

                Log.debug(TAG, "save() mCurEffectData.mEqPresetIndex " + mCurEffectData.mEqPresetIndex);
                Log.debug(TAG, "save() mCurEffectData.mGraphEqName " + mCurEffectData.mGraphEqName);
                for (int indx = 0; indx < mCurEffectData.mGraphEqGains.length; indx++) {
                    Log.debug(TAG, "save() mCurEffectData.mGraphEqGains " + indx + " " + mCurEffectData.mGraphEqGains[indx]);
                }
                Log.debug(TAG, "save() mCurEffectData.mRoar " + mCurEffectData.mRoar);
                Log.debug(TAG, "save() mCurEffectData.mEqEnable " + mCurEffectData.mEqEnable);
                Log.debug(TAG, "save() mCurEffectData.mIsSvmEnabled " + mCurEffectData.mIsSvmEnabled);
                Log.debug(TAG, "save() mCurEffectData.mSvmStrength " + mCurEffectData.mSvmStrength);
                Log.debug(TAG, "save() mCurEffectData.mSvmPlusMode " + mCurEffectData.mSvmPlusMode);
                Log.debug(TAG, "save() mCurEffectData.mIsDialogPlusEnabled " + mCurEffectData.mIsDialogPlusEnabled);
                Log.debug(TAG, "save() mCurEffectData.mDialogPlusStrength " + mCurEffectData.mDialogPlusStrength);
                Log.debug(TAG, "save() mCurEffectData.mDialogPlusMode " + mCurEffectData.mDialogPlusMode);
                Log.debug(TAG, "save() mCurEffectData.mIsSurroundEnabled " + mCurEffectData.mIsSurroundEnabled);
                Log.debug(TAG, "save() mCurEffectData.mSurroundStrength " + mCurEffectData.mSurroundStrength);
                Log.debug(TAG, "save() mCurEffectData.mSurroundMode " + mCurEffectData.mSurroundMode);
                Log.debug(TAG, "save() mCurEffectData.mDolbyProcessingMode " + mCurEffectData.mDolbyProcessingMode);
                Log.debug(TAG, "save() mCurEffectData.mDolbyProcessStrength " + mCurEffectData.mDolbyProcessStrength);

                // The tag is set before the write so the stored profile carries the active
                // profile's name. "BlasterX" is the fallback when that index has no name.
                mCurEffectData.mProfileNameTag = tagName;
                PreferencesUtils.saveCustomSoundProfile(getContext(), currentIndex, currentProfileName, mCurEffectData);
                // The effect lists and cards are reloaded after the write so that the selection
                // and commit below work on the stored data.
                SpeakerSoundProfileEffects.loadEffects(getContext());
                SbxProfileMainCards.loadItems(getContext());
                SbxProfileMainCards.saveSelectedValue(getContext(), tagName);
                SbxProfileMainCards.commitEffect(getContext(), tagName);

                Log.debug(TAG, "SAVE to profileNameTag : " + tagName + " browseIndex : " + currentIndex);
                SbxProfileMainCards.isPresetLoaded = true;
                refreshToolbar();

                // Analytics failures are caught as Throwable so they cannot interrupt a save that
                // has already been stored.
                try {
                    SbxApplication app = (SbxApplication) getActivity().getApplicationContext();
                    AnalyticsUtils.sendEqPreset(app, 0);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }

        }
        isDirty = false;

        // Stores the profile the same way but does not commit it. It also pushes the super-wide
        // XFi state to the device as a hardware button enable option.
        if (needsApply) {
            final String tagName = SbxProfileMainCards.getNameOrDefault(getContext(), PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId), "BlasterX");
            int currentIndex = PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId);

            mCurEffectData.mProfileNameTag = tagName;
            PreferencesUtils.saveCustomSoundProfile(getContext(), currentIndex, currentProfileName, mCurEffectData);
            SpeakerSoundProfileEffects.loadEffects(getContext());
            SbxProfileMainCards.loadItems(getContext());
            SbxProfileMainCards.saveSelectedValue(getContext(), tagName);

            deviceManager.getRemoteManager().setHardwareButtonOption(HardwareButton.OPERATIONS.HW_BTN_SET_ENABLE_STATE_OPTION.getValue(), HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(), mCurEffectData.mSuperWideXfiState);

            Log.debug(TAG, "SAVE to profileNameTag : " + tagName + " browseIndex : " + currentIndex);
            SbxProfileMainCards.isPresetLoaded = true;
            refreshToolbar();
        }
        needsApply = false;

        // Stores the profile and sends its speaker preset selection to the device with a SET
        // operation.
        if (isSyncing) {
            final String tagName = SbxProfileMainCards.getNameOrDefault(getContext(), PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId), "BlasterX");
            int currentIndex = PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId);

            mCurEffectData.mProfileNameTag = tagName;
            PreferencesUtils.saveCustomSoundProfile(getContext(), currentIndex, currentProfileName, mCurEffectData);
            SpeakerSoundProfileEffects.loadEffects(getContext());
            SbxProfileMainCards.loadItems(getContext());
            SbxProfileMainCards.saveSelectedValue(getContext(), tagName);
            deviceManager.getRemoteManager().setSpeakerPresetSelection(SpeakerPresetSelectionCtrl.OPERATIONS.SET.getValue(), mCurEffectData.mSpeakerPresetSelection);
            Log.debug(TAG, "SAVE to profileNameTag : " + tagName + " browseIndex : " + currentIndex);
            SbxProfileMainCards.isPresetLoaded = true;
            refreshToolbar();
        }
        isSyncing = false;
    }

    private void updateOrientation() {
        int screenHeight, screenWidth;
        Configuration configuration = getContext().getResources().getConfiguration();
        int currentOrientationSetting = configuration.orientation;
        if (currentOrientationSetting == activeMode) {
            Log.debug(TAG, "[updateOrientation] unchanged.");
        }

        // pageIndex gets the width and currentTab the height, first in raw pixels.
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.error(TAG, "[updateOrientation] LANDSCAPE.");
            activeMode = MODE_LANDSCAPE;
            pageIndex = screenWidth;
            currentTab = screenHeight;
        }
        else {
            Log.error(TAG, "[updateOrientation] PORTRAIT.");
            activeMode = MODE_PORTRAIT;
            pageIndex = screenWidth;
            currentTab = screenHeight;
        }
        // screenWidthDp and screenHeightDp exist from API 13. A value of 0 means undefined, and
        // the pixel values are kept in that case.
        if (Build.VERSION.SDK_INT >= 13) {
            int swdp, wdp, hdp;
            swdp = configuration.smallestScreenWidthDp;
            wdp = configuration.screenWidthDp;
            hdp = configuration.screenHeightDp;
            if (wdp > 0 && hdp > 0) {
                // Converts dp to pixels, rounding to nearest. For example, 360 dp at density 3.0
                // gives 1080.5, which becomes 1080.
                pageIndex = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wdp, dm) + 0.5f);
                currentTab = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, hdp, dm) + 0.5f);
                Log.debug(TAG, "[updateOrientation] sw" + swdp + " " + wdp + "x" + hdp);
            }
        }
    }

    private void reloadEffects() {
        Log.debug(TAG, "[reloadEffects]");
        Log.debug(TAG, "");
        // Works on a copy so that edits do not change the cached profile data. "AudiophileBliss"
        // is the fallback name when the browsing index has none.
        mCurEffectData = SbxProfileMainCards.copyEffectData(
                SbxProfileMainCards.getEffectData(
                        SbxProfileMainCards.getNameOrDefault(
                                getContext(),
                                PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId),
                                "AudiophileBliss"
                        )
                )
        );
        mCurEffectData.mProfileNameTag = "";

        // previousEffectData is given the same object as mCurEffectData, not a copy, so later
        // edits show through both.
        SbxProfileMainCards.previousEffectData = mCurEffectData;
        applyEffectData(mCurEffectData);

        isDirty = false;
        effectUpdatePending = false;
        isBassChanged = false;
        eqUpdatePending = false;

        int posID = PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId);
        Log.debug(TAG, "[reloadEffects] pos " + posID + " tag : " + SbxProfileMainCards.getNameOrDefault(getContext(),posID,"AudiophileBliss"));
        updateHwButtonSelection();

        // The device mode is switched only while effects have not been marked loaded.
        if(device != null && !effectsLoaded){
            switchToModeK(device.modeIndex);
        }
    }

    /**
     * With XFi on, the primary panel is hidden, the prompt is shown and the secondary panel is
     * dimmed to half. With XFi off, this is reversed and the primary frame is dimmed instead. With
     * no device, both panels and the prompt are hidden and both frames are at full opacity.
     */
    private void updateSwitchVisibility() {
        if (device != null) {
            if (device.xfiEnabled) {
                if (primaryPanel != null) primaryPanel.setVisibility(View.GONE);
                if (primaryFrame != null) primaryFrame.setAlpha(1);
                if (xfiOnPromptLayout != null) xfiOnPromptLayout.setVisibility(View.VISIBLE);
                if (secondaryPanelAlpha != null) secondaryPanelAlpha.setAlpha((float) 0.5);
            } else {
                if (primaryPanel != null) primaryPanel.setVisibility(View.VISIBLE);
                if (primaryFrame != null) primaryFrame.setAlpha((float) 0.5);
                if (xfiOnPromptLayout != null) xfiOnPromptLayout.setVisibility(View.GONE);
                if (secondaryPanelAlpha != null) secondaryPanelAlpha.setAlpha(1);
            }
        } else {
            if (primaryPanel != null) primaryPanel.setVisibility(View.GONE);
            if (primaryFrame != null) primaryFrame.setAlpha(1);
            if (xfiOnPromptLayout != null) xfiOnPromptLayout.setVisibility(View.GONE);
            if (secondaryPanelAlpha != null) secondaryPanelAlpha.setAlpha(1);
        }
    }

    public Fragment setCurrentTab(int i) {
        mCurTabPage = i;
        return this;
    }

    /**
     * Also sets the page to open and resets firstIndex to the new tab count.
     */
    public Fragment setViewPagerSequence(int tabcount, int equalizer, int crystalizer, int surround, int dialogplus, int smartvolume, int dolby, int superwide, int superwideXfi, int alSuperwide, int page) {
        Log.debug(TAG, "setViewPagerSequence");
        Log.debug(TAG, "********************************************");
        Log.debug(TAG, "TAB_COUNT : " + TAB_COUNT);
        Log.debug(TAG, "TAB_EQ : " + TAB_EQ);
        Log.debug(TAG, "TAB_CRYSTALIZER : " + TAB_CRYSTALIZER);
        Log.debug(TAG, "TAB_SURROUND : " + TAB_SURROUND);
        Log.debug(TAG, "TAB_DIALOGPLUS : " + TAB_DIALOGPLUS);
        Log.debug(TAG, "TAB_SMART_VOLUME : " + TAB_SMART_VOLUME);
        Log.debug(TAG, "TAB_DOLBY : " + TAB_DOLBY);
        Log.debug(TAG, "TAB_SUPERWIDE : " + TAB_SUPERWIDE);
        Log.debug(TAG, "TAB_SUPERWIDE_XFI : " + TAB_SUPERWIDE_XFI);
        Log.debug(TAG, "mCurTabPage : " + mCurTabPage);
        Log.debug(TAG, "********************************************");
        Log.debug(TAG, "tabcount : " + tabcount);
        Log.debug(TAG, "equalizer : " + equalizer);
        Log.debug(TAG, "crystalizer : " + crystalizer);
        Log.debug(TAG, "surround : " + surround);
        Log.debug(TAG, "dialogplus : " + dialogplus);
        Log.debug(TAG, "smartvolume : " + smartvolume);
        Log.debug(TAG, "dolby : " + dolby);
        Log.debug(TAG, "superwide : " + superwide);
        Log.debug(TAG, "superwide_xfi : " + superwideXfi);
        Log.debug(TAG, "page : " + page);

        TAB_COUNT         = tabcount;
        TAB_EQ            = equalizer;
        TAB_CRYSTALIZER   = crystalizer;
        TAB_SURROUND      = surround;
        TAB_DIALOGPLUS    = dialogplus;
        TAB_SMART_VOLUME  = smartvolume;
        TAB_DOLBY         = dolby;
        TAB_SUPERWIDE     = superwide;
        TAB_SUPERWIDE_XFI = superwideXfi;
        TAB_SUPERWIDE_ALT = alSuperwide;

        mCurTabPage = page;
        firstIndex = TAB_COUNT;

        return this;
    }

    /**
     * When initialized is true, only the revert item and menu are refreshed. Otherwise the bottom
     * panel slides in, and only if it is not already visible.
     */
    public void refreshToolbar() {
        if (initialized) {
            editMode = true;
            updateRevertItem();
            getActivity().invalidateOptionsMenu();
        }
        else if (bottomPanel != null && bottomPanel.getVisibility() != View.VISIBLE) {
            // isStarted is available from API 14 and also covers an animation still in its start
            // delay. Older versions use isRunning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (fadeOutAnimator != null && fadeOutAnimator.isStarted()) fadeOutAnimator.end();
            }
            else {
                if (fadeOutAnimator != null && fadeOutAnimator.isRunning()) fadeOutAnimator.end();
            }

            // Any previous animator was ended above, and its listener cleared the field, so the
            // new one replaces it cleanly.
            fadeOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.menu_slideup_fadein);
            fadeOutAnimator.setStartDelay(0);
            fadeOutAnimator.setTarget(bottomPanel);
            fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    bottomPanel.setVisibility(View.VISIBLE);
                    fadeOutAnimator = null;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // The panel is made visible at start so that it appears while sliding in, not
                    // only at the end.
                    bottomPanel.setVisibility(View.VISIBLE);
                }
            });
            fadeOutAnimator.start();
            editMode = true;
        }
    }

    public void hideActionPanel() {
        if (initialized) {
            editMode = false;
            updateRevertItem();
            getActivity().invalidateOptionsMenu();
        }

        // The running animation is ended before hiding, because ending it fires the listener that
        // sets the panel VISIBLE. Setting GONE afterwards keeps the panel hidden.
        if (bottomPanel != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (fadeOutAnimator != null && fadeOutAnimator.isStarted()) fadeOutAnimator.end();
            }
            else {
                if (fadeOutAnimator != null && fadeOutAnimator.isRunning()) fadeOutAnimator.end();
            }
            bottomPanel.setVisibility(View.GONE);
            editMode = false;
        }
    }

    /**
     * created is passed as the smooth-scroll flag, so the pager jumps without animation until the
     * fragment is created. Without a pager, the page is only recorded for later, and created is
     * cleared so that the next selection is not skipped.
     */
    public void onTabSelected(int tab) {
        Log.error(TAG, "[onTabSelected]");

        try {
            if(tab == TAB_EQ) {
                if(mCurTabPage != TAB_EQ || !created) {
                    if(viewPager != null) viewPager.setCurrentItem(TAB_EQ, created);
                    else {
                        created = false;
                        mCurTabPage = TAB_EQ;
                    }
                }
            } else if(tab == TAB_CRYSTALIZER) {
                if(mCurTabPage != TAB_CRYSTALIZER || !created) {
                    if(viewPager != null) viewPager.setCurrentItem(TAB_CRYSTALIZER, created);
                    else {
                        created = false;
                        mCurTabPage = TAB_CRYSTALIZER;
                    }
                }
            } else if(tab == TAB_SURROUND) {
                if(mCurTabPage != TAB_SURROUND || !created) {
                    if(viewPager != null) viewPager.setCurrentItem(TAB_SURROUND, created);
                    else {
                        created = false;
                        mCurTabPage = TAB_SURROUND;
                    }
                }
            } else if(tab == TAB_DIALOGPLUS) {
                if(mCurTabPage != TAB_DIALOGPLUS || !created) {
                    if(viewPager != null) viewPager.setCurrentItem(TAB_DIALOGPLUS, created);
                    else {
                        created = false;
                        mCurTabPage = TAB_DIALOGPLUS;
                    }
                }
            } else if(tab == TAB_SUPERWIDE_ALT) {
                if(mCurTabPage != TAB_SUPERWIDE_ALT || !created) {
                    if(viewPager != null) viewPager.setCurrentItem(TAB_SUPERWIDE_ALT, created);
                    else {
                        created = false;
                        mCurTabPage = TAB_SUPERWIDE_ALT;
                    }
                }
            } else if(tab == TAB_DOLBY) {
                if(mCurTabPage != TAB_DOLBY || !created) {
                    if(viewPager != null) viewPager.setCurrentItem(TAB_DOLBY, created);
                    else {
                        created = false;
                        mCurTabPage = TAB_DOLBY;
                    }
                }
            } else if(tab == TAB_SMART_VOLUME) {
                if(mCurTabPage != TAB_SMART_VOLUME || !created) {
                    if(viewPager != null) viewPager.setCurrentItem(TAB_SMART_VOLUME, created);
                    else {
                        created = false;
                        mCurTabPage = TAB_SMART_VOLUME;
                    }
                }
            } else if(tab == TAB_SUPERWIDE) {
                if(mCurTabPage != TAB_SUPERWIDE || !created) {
                    if(viewPager != null) viewPager.setCurrentItem(TAB_SUPERWIDE, created);
                    else {
                        created = false;
                        mCurTabPage = TAB_SUPERWIDE;
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void setupActionMenu() {
        if(toolbar != null) {
            toolbar.inflateMenu(R.menu.prostudio_actionmode);
            // Toolbar clicks are routed through the fragment's own onOptionsItemSelected.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
            updateRevertItem();
        }
    }

    /**
     * An index matching no tab leaves changed true, and onTabSelected then ignores it.
     */
    public void selectTabIfChanged(int tabID) {
        boolean changed = true;

        if(tabID == TAB_EQ) changed = mCurTabPage != TAB_EQ || !created;
        else if(tabID == TAB_CRYSTALIZER) changed = mCurTabPage != TAB_CRYSTALIZER || !created;
        else if(tabID == TAB_SURROUND) changed = mCurTabPage != TAB_SURROUND || !created;
        else if(tabID == TAB_DIALOGPLUS) changed = mCurTabPage != TAB_DIALOGPLUS || !created;
        else if(tabID == TAB_DOLBY) changed = mCurTabPage != TAB_DOLBY || !created;
        else if(tabID == TAB_SUPERWIDE_ALT) changed = mCurTabPage != TAB_SUPERWIDE_ALT || !created;
        else if(tabID == TAB_SMART_VOLUME) changed = mCurTabPage != TAB_SMART_VOLUME || !created;
        else if(tabID == TAB_SUPERWIDE) changed = mCurTabPage != TAB_SUPERWIDE || !created;
        if(changed) {
            try {
                onTabSelected(tabID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The revert item is shown only while editMode is true. A missing menu or item is ignored.
     */
    public void updateRevertItem() {
        if(toolbar != null) {
            Menu menu = toolbar.getMenu();
            if(menu != null) {
                if(editMode) {
                    MenuItem item = menu.findItem(R.id.prostudio_revert);
                    if (item != null)
                        item.setVisible(true);
                } else {
                    MenuItem item = menu.findItem(R.id.prostudio_revert);
                    if (item != null)
                        item.setVisible(false);
                }
            }
        }
    }

    public void clearMenu() {
        if(toolbar != null) {
            // The listener is detached before clearing so that no click reaches the fragment after
            // its items are gone.
            toolbar.setOnMenuItemClickListener(null);
            Menu menu = toolbar.getMenu();
            if(menu != null) menu.clear();
        }
    }

    /**
     * Returns the activity while initialized is true, and otherwise the context field, which may
     * be null if it was never assigned.
     */
    @Override
    public Context getContext() {
        return initialized ? getActivity() : context;
    }

}
