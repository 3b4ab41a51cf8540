package com.fennolor.apps.avatarconnect;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import com.fennolor.apps.avatarconnect.widget.PagerSlidingTabStrip;
import com.fennolor.apps.avatarconnect.widget.SlideSeekBarView;
import com.fennolor.apps.avatarconnect.widget.ViewPagerChild;
import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.lib.protocolmgr.definitions.MalcolmProfileInformation;
import com.fennolor.lib.protocolmgr.definitions.SpeakerPresetSelectionCtrl;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

/**
 * Sound-effect screen with a tab strip over a pager. It mirrors the device's DTS, speaker-preset
 * and X-Fi Superwide state, and can roll the active profile back to the effect data captured as
 * baseEffectData or originalEffectData.
 */
public class ProStudioFragmentV2 extends Fragment {
    private static final String TAG = "AvatarConnect.ProStudioFragmentV2";

    public int layoutHeight;

    private boolean hasPendingState = false;
    private boolean isEnabled = false;

    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;

    private boolean isBusy = false;
    public Context context = null;

    private boolean created = false;
    private boolean initialized = true;
    private int selectedProfileIndex = 0;
    private ImageView logoImage = null;
    private PagerSlidingTabStrip tabStrip = null;
    private ViewPagerChild viewPager = null;
    private ViewPagerAdapter pagerAdapter = null;
    private ViewPagerOnPageChangeListener pageChangeListener = null;

    private SlideSeekBarView dtsDialogSeekBar = null;
    private TextView dialogControlTitle = null;
    private TextView dialogControlDescription = null;
    private Spinner dtsCompressionSpinner = null;
    private Switch dtsEnableSwitch = null;
    private Switch dtsAltSwitch = null;
    private TextView dtsDialogValueText = null;


    /**
     * isDirty, effectUpdatePending, isBassChanged and eqUpdatePending are all cleared together by
     * revert(), which returns the screen to an unmodified state.
     */
    private boolean isDirty = false;
    private boolean isSyncing = false;
    private boolean effectUpdatePending = false;
    private boolean isBassChanged = false;
    private boolean eqUpdatePending = false;
    private AnimatorSet fadeInAnimator = null;
    /**
     * Holds either a mode value (MODE_NONE, MODE_ALT, MODE_DEFAULT) or a tab id (3 to 8), because
     * every switchTo* method writes into this same field.
     */
    private int currentMode = 0;
    /**
     * Previous value of currentMode, saved by each non-forced switchTo* call before it overwrites
     * currentMode.
     */
    private int lastIndex = ProStudioFragmentV2.TAB_COUNT - 1;
    /**
     * Used both as the pager's off-screen page limit and as the divisor for the tab width, so the
     * page count and the tab sizing stay tied to one value.
     */
    private int firstIndex = ProStudioFragmentV2.TAB_COUNT;
    private SoundProfileEffectData baseEffectData = null;
    private SoundProfileEffectData curEffectData = null;
    private SoundProfileEffectData originalEffectData = null;
    private String currentProfileName = "";

    private Button directButton = null;
    private Button focusButton = null;
    private Button optionButtonThree = null;
    private Button optionButtonFour = null;

    private TextView eaxDescText = null;
    private ImageView logoView = null;

    private ProStudioFragmentV2Listener listener = null;

    private Button mode2Button;

    private Button firstButton;

    private class ViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {}
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {}
        @Override
        public void onPageSelected(int position) {}
    }

    /**
     * Modes and tab ids share one number space, so a new tab id must not reuse 0, 1 or 2.
     */
    public static int MODE_NONE = 0;
    public static int MODE_DEFAULT = 2;
    public static int MODE_ALT = 1;
    public static int tabSurround = 3;
    public static int tabDialogPlus = 4;
    public static int tabSmartVolume = 5;
    public static int tabDolby = 6;
    public static int tabSuperwideXfi = 7;
    public static int TAB_SUPERWIDE = 8;

    /**
     * Attaches a fresh adapter and sizes the tabs so that firstIndex tabs fill the available
     * width. With one page or fewer, the tab strip and logo are hidden and the pager takes the
     * full height.
     */
    private void setupViewPager(boolean wait)
    {
        Log.error(TAG, "[initDataSource]");
        if(viewPager != null) {
            viewPager.setChildMode(false);
            viewPager.setOffscreenPageLimit(firstIndex);
            pagerAdapter = new ViewPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            // Both branches size the tabs the same way, except that the second can shrink the
            // width to 3/5 first.
            if(initialized) {
                if(tabStrip != null) {
                    int page_width = viewPager.getWidth();
                    if(this.initialized) {
                        // Only activeMode 2 narrows the width. For example, pageIndex 900 gives
                        // 600, and with firstIndex 3 each tab's minimum width is 200 px.
                        if(this.activeMode == 2) {
                            page_width = pageIndex * 2/3;
                        } else {
                            page_width = pageIndex;
                        }
                    } else {
                        page_width = (int)Utils.dipToPixels(410.0f);
                        // take the width of the nearest ancestor that has been laid out
                        try {
                            View parent = viewPager;
                            while(parent != null && parent.getParent() instanceof View) {
                                parent = (View)parent.getParent();
                                if(parent != null) {
                                    int parentWidth = parent.getWidth();
                                    if(parentWidth > 0) {
                                        page_width = parentWidth;
                                        break;
                                    }
                                }
                            }
                        } catch(Exception bus) {
                            bus.printStackTrace();
                        }
                    }
                    if(page_width > 0) {
                        // Multiplication is done before integer division to keep precision. A
                        // width of 0 or less leaves the tab strip's own minimum width in place.
                        page_width = page_width * 1 / firstIndex;
                        tabStrip.setTabMinWidth(page_width);
                    }
                    pageChangeListener = new ViewPagerOnPageChangeListener();
                    tabStrip.setOnPageChangeListener(pageChangeListener);
                    tabStrip.setViewPager(viewPager);
                }
            } else {
                if(tabStrip != null) {
                    int page_width = viewPager.getWidth();
                    if(this.initialized) {
                        if(this.activeMode == 2) {
                            page_width = pageIndex * 2/3;
                        } else {
                            page_width = pageIndex;
                        }
                    } else {
                        // 410dp is the fallback when no ancestor has been laid out yet, since
                        // getWidth() returns 0 before layout.
                        page_width = (int)Utils.dipToPixels(410.0f);
                        // take the width of the nearest ancestor that has been laid out
                        try {
                            View parent = viewPager;
                            // Walks up from the pager and stops at the first ancestor with a
                            // positive width.
                            while(parent != null && parent.getParent() instanceof View) {
                                parent = (View)parent.getParent();
                                if(parent != null) {
                                    int parentWidth = parent.getWidth();
                                    if(parentWidth > 0) {
                                        page_width = parentWidth;
                                        break;
                                    }
                                }
                            }
                        } catch(Exception bus) {
                            bus.printStackTrace();
                        }
                    }
                    if(page_width > 0) {
                        // A pending state or the enabled flag reserves 2/5 of the width. For
                        // example, 1000 px becomes 600, and with firstIndex 3 each tab gets 200
                        // px.
                        if(hasPendingState || isEnabled)
                            page_width = page_width * 3/5;
                        page_width = page_width * 1 / firstIndex;
                        tabStrip.setTabMinWidth(page_width);
                    }
                    pageChangeListener = new ViewPagerOnPageChangeListener();
                    tabStrip.setOnPageChangeListener(pageChangeListener);
                    tabStrip.setViewPager(viewPager);
                }
            }
            if(firstIndex <= 1) {
                if(tabStrip != null) {
                    tabStrip.setVisibility(View.GONE);
                    // After this the field is null, so later switchTo* calls skip
                    // notifyPageTabsChanged().
                    tabStrip = null;
                }
                if(logoImage != null) {
                    logoImage.setVisibility(View.GONE);
                }
                FrameLayout.LayoutParams pagerLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                        );
                if(pagerLayoutParams != null) {
                    pagerLayoutParams.topMargin = 0;
                    viewPager.setLayoutParams(pagerLayoutParams);
                }
            } else {
                if(tabStrip != null) {
                    tabStrip.setVisibility(View.VISIBLE);
                }
                if(logoImage != null) {
                    logoImage.setVisibility(View.VISIBLE);
                }

                FrameLayout.LayoutParams pagerLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                        );
                if(pagerLayoutParams != null) {
                    // displayMetrics is filled in from this fragment's resources the first time it
                    // is needed here, before the 48dp conversion below.
                    if(Utils.displayMetrics == null)
                        Utils.displayMetrics = getResources().getDisplayMetrics();
                    // 48dp top margin leaves room for the visible tab strip above the pager.
                    pagerLayoutParams.topMargin = (int)Utils.dipToPixels(48f);
                    viewPager.setLayoutParams(pagerLayoutParams);
                }
            }
        }
    }

    /**
     * A step of 0 is treated as 10. Returns 0 whenever no device is attached, whatever the value.
     * A value already on a multiple of the step is returned unchanged.
     */
    private float roundToStep(float value, int step) {
        if(step == 0) {
            step = 10;
        }
        float newValue = 0.0f;
        if(device != null) {
            if(value % step == 0) {
                newValue = value;
            } else {
                float tempValue = value / step;
                tempValue = Math.round((double) tempValue);
                newValue = tempValue * 10;
                Log.debug(TAG, "value " + value);
                Log.debug(TAG, "step " + step);
                Log.debug(TAG, "tempValue " + tempValue);
                Log.debug(TAG, "newValue " + newValue);
            }

        }
        return newValue;
    }

    /**
     * The type argument is used as the delay in milliseconds. Calls are synchronized so the remove
     * and resend below cannot interleave between threads.
     */
    private synchronized  void sendRefreshDelayed(int type, int action, int option) {
        if(device != null) {
            if(deviceManager != null) {
                if(deviceManager.isDeviceConnected()) {
                    if(uiHandler != null) {
                        // Cancels any queued message 7 first, so a burst of calls produces only
                        // one refresh after the last call's delay.
                        uiHandler.removeMessages(7);
                        // action and option travel together as the message object for the handler
                        // to read back.
                        Object[] temp = {action, option};
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(7, temp), type);
                    }
                } else {
                    // A disconnected device is reported to MainActivity instead of queuing the
                    // refresh. A null deviceManager does nothing.
                    MainActivity.handleDeviceNotConnected(getActivity());
                }
            }
        }
    }

    /**
     * Runs when the mode actually changes, before the view is created, or when forced. A forced
     * call only refreshes the tabs and leaves currentMode and lastIndex as they were.
     */
    private void switchToModeNone(boolean force)
    {
        if(this.currentMode != MODE_NONE || !created || force) {
            // A running fade is finished before the switch. isStarted() also covers an animator
            // still in its start delay, and isRunning() is the check used on older releases.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if(fadeInAnimator != null && fadeInAnimator.isStarted()) {
                    fadeInAnimator.end();
                }
            } else {
                if(fadeInAnimator != null && fadeInAnimator.isRunning()) {
                    fadeInAnimator.end();
                }
            }
            // lastIndex is saved before currentMode is overwritten, so the previous mode is not
            // lost.
            if(!force) {
                this.lastIndex = this.currentMode;
                this.currentMode = MODE_NONE;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    private void switchToSurroundTab(boolean force)
    {
        // Same switching rules as switchToModeNone, with tabSurround as the target.
        if(this.currentMode != tabSurround || !created || force) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if(fadeInAnimator != null && fadeInAnimator.isStarted()) {
                    fadeInAnimator.end();
                }
            } else {
                if(fadeInAnimator != null && fadeInAnimator.isRunning()) {
                    fadeInAnimator.end();
                }
            }
            if(!force) {
                this.lastIndex = this.currentMode;
                this.currentMode = tabSurround;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    /**
     * Maps a DTS compression level to its spinner position: 30 to 1, 70 to 2, 100 to 3. Every
     * other value, including 0, maps to position 0.
     */
    private int toPresetIndex(int option) {
        int idx = 0;
        switch(option)
        {
            case 30:
                idx = 1;
                break;
            case 70:
                idx = 2;
                break;
            case 100:
                idx = 3;
                break;
            default:
                idx = 0;
                break;
        }
        return idx;
    }

    private void switchToDialogPlusTab(boolean force)
    {
        // Same switching rules as switchToModeNone, with tabDialogPlus as the target.
        if(this.currentMode != tabDialogPlus || !created || force) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if(fadeInAnimator != null && fadeInAnimator.isStarted()) {
                    fadeInAnimator.end();
                }
            } else {
                if(fadeInAnimator != null && fadeInAnimator.isRunning()) {
                    fadeInAnimator.end();
                }
            }
            if(!force) {
                this.lastIndex = this.currentMode;
                this.currentMode = tabDialogPlus;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    /**
     * Does nothing when the option matches the device's current preset. Otherwise it records the
     * option in curEffectData and saves the profile with isSyncing set. Exceptions are printed and
     * swallowed.
     */
    private synchronized void selectSpeakerPreset(int option)
    {
        try	{
            if(device != null) {
                if(deviceManager.isDeviceConnected()) {
                    Log.debug(TAG, "[mIsChangingEXA selectSpeakerPresetCtrl]");
                    if(device.speakerPresetId != option) {
                        curEffectData.mAudiophileEAXmode = option;
                        Log.debug(TAG, "[selectSpeakerPresetCtrl] presetID " + option);
                        isSyncing = true;
                        saveProfile();
                    }
                } else {
                    MainActivity.handleDeviceNotConnected(getActivity());
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void switchToAltMode(boolean force)
    {
        // Same switching rules as switchToModeNone, with MODE_ALT as the target.
        if(this.currentMode != MODE_ALT || !created || force) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if(fadeInAnimator != null && fadeInAnimator.isStarted()) {
                    fadeInAnimator.end();
                }
            } else {
                if(fadeInAnimator != null && fadeInAnimator.isRunning()) {
                    fadeInAnimator.end();
                }
            }
            if(!force) {
                this.lastIndex = this.currentMode;
                this.currentMode = MODE_ALT;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    private void updateHwButtonSelection() {
        try	{
            if(device != null){
                // Only the two known Superwide modes change the selection. Any other value leaves
                // both buttons as they were.
                if(device.xfiSuperwideMode == HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_1.getValue())
                {
                    if(firstButton != null) {
                        firstButton.setSelected(true);
                    }
                    if(mode2Button != null) {
                        mode2Button.setSelected(false);
                    }
                } else if(device.xfiSuperwideMode == HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_2.getValue())
                {
                    if(firstButton != null) {
                        firstButton.setSelected(false);
                    }
                    if(mode2Button != null) {
                        mode2Button.setSelected(true);
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears all four buttons first so that exactly one ends up selected. An unknown preset value
     * is shown as DIRECT.
     */
    private synchronized void updatePresetButtons(int selectedPreset)
    {
        try	{
            if(device != null) {
                if(directButton != null) {
                    directButton.setSelected(false);
                }
                if(focusButton != null) {
                    focusButton.setSelected(false);
                }
                if(optionButtonThree != null) {
                    optionButtonThree.setSelected(false);
                }
                if(optionButtonFour != null) {
                    optionButtonFour.setSelected(false);
                }
                if(selectedPreset == SpeakerPresetSelectionCtrl.PRESETTABLE.DIRECT.getValue()) {
                    if(directButton != null) {
                        directButton.setSelected(true);
                    }
                    if(logoView != null) {
                        logoView.setImageResource(R.drawable.img_15_2_direct);
                    }
                    if(eaxDescText != null) {
                        eaxDescText.setText(getResources().getString(R.string.audiophile_eax_direct_desc));
                    }
                } else if(selectedPreset == SpeakerPresetSelectionCtrl.PRESETTABLE.FOCUS.getValue()) {
                    if(focusButton != null) {
                        focusButton.setSelected(true);
                    }
                    if(logoView != null) {
                        logoView.setImageResource(R.drawable.img_15_2_focus);
                    }
                    if(eaxDescText != null) {
                        eaxDescText.setText(getResources().getString(R.string.audiophile_eax_focus_desc));
                    }
                } else if(selectedPreset == SpeakerPresetSelectionCtrl.PRESETTABLE.WIDE.getValue()) {
                    // The third button stands for WIDE and the fourth for SUPERWIDE.
                    if(optionButtonThree != null) {
                        optionButtonThree.setSelected(true);
                    }
                    if(logoView != null) {
                        logoView.setImageResource(R.drawable.img_15_2_wide);
                    }
                    if(eaxDescText != null) {
                        eaxDescText.setText(getResources().getString(R.string.audiophile_eax_wide_desc));
                    }
                } else if(selectedPreset == SpeakerPresetSelectionCtrl.PRESETTABLE.SUPERWIDE.getValue()) {
                    if(optionButtonFour != null) {
                        optionButtonFour.setSelected(true);
                    }
                    if(logoView != null) {
                        logoView.setImageResource(R.drawable.img_15_2_superwide);
                    }
                    if(eaxDescText != null) {
                        eaxDescText.setText(getResources().getString(R.string.audiophile_eax_superwide_desc));
                    }
                } else {
                    if(directButton != null) {
                        directButton.setSelected(true);
                    }
                    if(logoView != null) {
                        logoView.setImageResource(R.drawable.img_15_2_direct);
                    }
                    if(eaxDescText != null) {
                        eaxDescText.setText(getResources().getString(R.string.audiophile_eax_direct_desc));
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void switchToSuperwideXfiTab(boolean force)
    {
        // Same switching rules as switchToModeNone, with tabSuperwideXfi as the target.
        if(this.currentMode != tabSuperwideXfi || !created || force) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if(fadeInAnimator != null && fadeInAnimator.isStarted()) {
                    fadeInAnimator.end();
                }
            } else {
                if(fadeInAnimator != null && fadeInAnimator.isRunning()) {
                    fadeInAnimator.end();
                }
            }
            if(!force) {
                this.lastIndex = this.currentMode;
                this.currentMode = tabSuperwideXfi;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    /**
     * Copies the device's DTS state into the controls. Exceptions are printed and swallowed, so a
     * missing view cannot crash the refresh.
     */
    private void refreshDts() {
        Log.debug(TAG, "[refreshDts]");
        try	{
            if(device != null) {
                if(dtsDialogSeekBar != null) {
                    dtsDialogSeekBar.setProgress(device.dtsDialogControlLevel);
                }
                if(dtsDialogValueText != null) {
                    dtsDialogValueText.setText(String.valueOf(device.dtsDialogControlLevel));
                }
                if(dtsCompressionSpinner != null) {
                    dtsCompressionSpinner.setOnItemSelectedListener(null);
                    dtsCompressionSpinner.setSelection(toPresetIndex(device.dtsCompressionLevel));
                    dtsCompressionSpinner.setOnItemSelectedListener(dynamicRangeSelectedListener);
                }
                if(dtsEnableSwitch != null) {
                    // The listener is detached while setChecked runs, so the change callback does
                    // not fire for a value read back from the device.
                    dtsEnableSwitch.setOnCheckedChangeListener(null);
                    dtsEnableSwitch.setChecked(device.dtsEnableState);
                    dtsEnableSwitch.setOnCheckedChangeListener(switchListener);
                }
                if(dtsAltSwitch != null) {
                    dtsAltSwitch.setOnCheckedChangeListener(null);
                    dtsAltSwitch.setChecked(device.dtsAltState);
                    dtsAltSwitch.setOnCheckedChangeListener(switchListener);
                }
                // When dialog control is off, its controls are dimmed to 30% opacity, the seek bar
                // is disabled, and the description switches to the disabled text.
                if(device.dtsDialogControlEnabled == false) {
                    dtsDialogSeekBar.setAlpha(0.3f);
                    dtsDialogValueText.setAlpha(0.3f);
                    dialogControlTitle.setAlpha(0.3f);
                    dtsDialogSeekBar.setEnabled(false);
                    dialogControlDescription.setText(R.string.dts_dialog_control_description_disabled);
                } else {
                    dtsDialogSeekBar.setAlpha(1.0f);
                    dtsDialogValueText.setAlpha(1.0f);
                    dialogControlTitle.setAlpha(1.0f);
                    dtsDialogSeekBar.setEnabled(true);
                    dialogControlDescription.setText(R.string.dts_dialog_control_description);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void switchToDolbyTab(boolean force)
    {
        // Same switching rules as switchToModeNone, with tabDolby as the target.
        if(this.currentMode != tabDolby || !created || force) {
            if(Build.VERSION.SDK_INT >=	Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if(fadeInAnimator != null && fadeInAnimator.isStarted()) {
                    fadeInAnimator.end();
                }
            } else {
                if(fadeInAnimator != null && fadeInAnimator.isRunning()) {
                    fadeInAnimator.end();
                }
            }
            if(!force) {
                this.lastIndex = this.currentMode;
                this.currentMode = tabDolby;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    /**
     * isBusy records whether the receiver is registered. The guard keeps it from being registered
     * twice for these five refresh actions.
     */
    private void registerRefreshReceiver() {
        if(!isBusy) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_PRESET_SELECTION_CTRL");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_OPTION_STATE");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DTS_CONTROL");
            getActivity().registerReceiver(refreshReceiver, intentFilter);
        }
        isBusy = true;
    }

    private void switchToSuperwideTab(boolean force)
    {
        // Same switching rules as switchToModeNone, with TAB_SUPERWIDE as the target.
        if(this.currentMode != TAB_SUPERWIDE || !created || force) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if(fadeInAnimator != null && fadeInAnimator.isStarted()) {
                    fadeInAnimator.end();
                }
            } else {
                if(fadeInAnimator != null && fadeInAnimator.isRunning()) {
                    fadeInAnimator.end();
                }
            }
            if(!force) {
                this.lastIndex = this.currentMode;
                this.currentMode = TAB_SUPERWIDE;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    private void unregisterRefreshReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so it is only called while isBusy is set.
        if(isBusy) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        isBusy = false;
    }

    private void switchToSmartVolumeTab(boolean force)
    {
        // Same switching rules as switchToModeNone, with tabSmartVolume as the target.
        if(this.currentMode != tabSmartVolume || !created || force) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if(fadeInAnimator != null && fadeInAnimator.isStarted()) {
                    fadeInAnimator.end();
                }
            } else {
                if(fadeInAnimator != null && fadeInAnimator.isRunning()) {
                    fadeInAnimator.end();
                }
            }
            if(!force) {
                this.lastIndex = this.currentMode;
                this.currentMode = tabSmartVolume;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    /**
     * Restores the profile saved before editing, resends to the device only the settings that
     * differ from the current data, then resets every edit flag and hides the action panel.
     */
    private void revert() {
        Log.debug(TAG, "[revert] ");
        if(baseEffectData != null && baseEffectData.mNameSelected != null) {
            Log.debug(TAG, "first ");
            String audiophileTitle = SbxCardsManager.SbxProfileMainCards.getTitleForKey(
                    getContext(), PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceAddress),
                    "AudiophileBliss");

            // This local holds the browsing profile index and hides the currentMode field, which
            // this method leaves untouched.
            int currentMode = PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceAddress);

            // The name comparison ignores case. For the audiophile profile, baseEffectData itself
            // is written back and the audiophile card is re-selected. Any other profile restores
            // originalEffectData and re-selects the base profile's own name.
            if(baseEffectData.mNameSelected.equalsIgnoreCase(audiophileTitle)) {
                Log.debug(TAG, "second ");
                Log.debug(TAG, "mDevice.EQ_ENABLED " + device.eq +
                        " mPrevEffectData.mEqEnable " + baseEffectData.mEqEnable);
                PreferencesUtils.saveCustomSoundProfile(getContext(), currentMode, currentProfileName, baseEffectData);
                SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getContext());
                SbxCardsManager.SbxProfileMainCards.loadItems(getContext());
                SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getContext(), audiophileTitle);
                SbxCardsManager.SbxProfileMainCards.setActiveMalcolmProfile(getContext(), audiophileTitle, MalcolmProfileInformation.PROFILE_TYPE.DEVICE.getValue());
                SbxCardsManager.SbxProfileMainCards.commitEffect(getContext(), audiophileTitle);

                // A hardware command is sent only when the value differs, so an unchanged
                // Superwide state or EAX mode causes no device traffic.
                if(curEffectData.mXfiSuperwideState != baseEffectData.mXfiSuperwideState) {
                    deviceManager.getRemoteManager().sendHardwareButtonCommand(
                            HardwareButton.OPERATIONS.HW_BTN_SET_ENABLE_STATE_OPTION.getValue(),
                            HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(),
                            baseEffectData.mXfiSuperwideState);
                }
                if(curEffectData.mAudiophileEAXmode != baseEffectData.mAudiophileEAXmode) {
                    Log.debug(TAG, "[revert] secondmCurEffectData.mAudiophileEAXmode " + curEffectData.mAudiophileEAXmode);
                    Log.debug(TAG, "[revert] second mPrevEffectData.mAudiophileEAXmode " + baseEffectData.mAudiophileEAXmode);
                    deviceManager.getRemoteManager().sendSpeakerPresetSelectionCommand(
                            SpeakerPresetSelectionCtrl.OPERATIONS.SET.getValue(),
                            baseEffectData.mAudiophileEAXmode);
                }
                // isPresetLoaded is set only on the audiophile path.
                SbxCardsManager.SbxProfileMainCards.isPresetLoaded = true;
            } else {
                Log.debug(TAG, "third");
                PreferencesUtils.saveCustomSoundProfile(getContext(), currentMode, currentProfileName, originalEffectData);
                SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getContext());
                SbxCardsManager.SbxProfileMainCards.loadItems(getContext());
                SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getContext(), baseEffectData.mNameSelected);
                SbxCardsManager.SbxProfileMainCards.setActiveMalcolmProfile(getContext(), audiophileTitle, MalcolmProfileInformation.PROFILE_TYPE.DEVICE.getValue());
                SbxCardsManager.SbxProfileMainCards.commitEffect(getContext(), baseEffectData.mNameSelected);

                if(curEffectData.mXfiSuperwideState != baseEffectData.mXfiSuperwideState) {
                    deviceManager.getRemoteManager().sendHardwareButtonCommand(
                            HardwareButton.OPERATIONS.HW_BTN_SET_ENABLE_STATE_OPTION.getValue(),
                            HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(),
                            baseEffectData.mXfiSuperwideState);
                }
                if(curEffectData.mAudiophileEAXmode != baseEffectData.mAudiophileEAXmode) {
                    Log.debug(TAG, "[revert] third mCurEffectData.mAudiophileEAXmode " + curEffectData.mAudiophileEAXmode);
                    Log.debug(TAG, "[revert] third mPrevEffectData.mAudiophileEAXmode " + baseEffectData.mAudiophileEAXmode);
                    deviceManager.getRemoteManager().sendSpeakerPresetSelectionCommand(
                            SpeakerPresetSelectionCtrl.OPERATIONS.SET.getValue(),
                            baseEffectData.mAudiophileEAXmode);
                }
            }
        }
        Log.debug(TAG, "fourth ");

        // The working copy is rebuilt from the base data with an empty name and published as
        // previousEffectData before it is applied.
        curEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(baseEffectData);
        curEffectData.mNameSelected = "";
        SbxCardsManager.SbxProfileMainCards.previousEffectData = curEffectData;
        applyEffectData(curEffectData);
        isDirty = false;
        effectUpdatePending = false;
        isBassChanged = false;
        eqUpdatePending = false;
        hideActionPanel();
        try	{
            if(listener != null) {
                // An index outside the titles list throws here, and the catch turns that into a
                // logged stack trace.
                listener.onNameSelected(SbxCardsManager.SbxProfileMainCards.titles.get(selectedProfileIndex));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Used as the width source for tab sizing while initialized is true.
     */
    public int pageIndex;
    /**
     * Starts at -1, and only the value 2 changes how tabs are sized.
     */
    private int activeMode = -1;
}
