package com.fennolor.apps.avatarconnect;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.DialSeekBarView;
import com.fennolor.apps.avatarconnect.widget.EQView;
import com.fennolor.apps.avatarconnect.widget.PagerSlidingTabStrip;
import com.fennolor.apps.avatarconnect.widget.SlideSeekBarView;
import com.fennolor.apps.avatarconnect.widget.ViewPagerChild;
import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;
import java.util.ArrayList;

/**
 * Fragment with the studio effect controls for the connected SbxDevice. UI work arrives through
 * mUiHandler messages and refresh broadcasts handled by refreshReceiver.
 */
public class ProStudioFragmentV2 extends Fragment {

    /**
     * Callbacks to the host: one when the action mode ends, one when a name is chosen.
     */
    public static interface ProStudioFragmentV2Listener {
        public void onActionModeDestroyed();
        public void onNameSelected (String name);
    }

    private final static String LOG_TAG = "AvatarConnect.ProStudioFragmentV2";

    /**
     * These constants are public and not final, so any class can change them at run time.
     */
    public static int MODE_NONE = 0;

    public static int MODE_ALT = 1;

    public static int tabCrystalizer = 2;
    public static int tabSurround = 3;
    public static int tabDialogPlus = 4;
    public static int tabSmartVolume = 5;
    public static int tabDolby = 6;
    public static int tabSuperwideXfi = 7;

    public static int TAB_SUPERWIDE = 8;

    public static int MODE_DEFAULT = 1;

    // ===============UI Handler messages============

    private static final int MSG_INIT_DATASOURCE = 1;

    private static final int MSG_STATUS_TEXT_FADE_IN = 2;
    private static final int MSG_STATUS_TEXT_FADE_OUT = 3;

    private static final int MSG_SET_AUDIOPHILE_EXA = 7;
    private static final int MSG_INTERNAL_RELEASE_EXA_CHANGEFLAG = 8;
    /**
     * Message ids only need to be distinct within mUiHandler. Id 6 is the Superwide X-Fi mode
     * change, despite where it sits in the list.
     */
    private static final int MSG_SET_SUPERWIDE_XFI_MODE = 6;

    // ==============Variables================

    private boolean mIsHasPendingState = false;
    private boolean mIsEnabled = false;
    private boolean mIsPhoneLayout = true;

    private SbxDeviceManager mDeviceManager = null;
    private SbxDevice mDevice = null;

    private boolean mIsBusy = false;
    public Context mContext = null;

    private boolean mIsCreated = false;
    private boolean mIsInitialDataSource = true;

    private View mRootView = null;
    private int mLastTab = 0;

    private Fragment mCurrentFragment = null;

    private boolean mIsPaused = false;
    private boolean mIsFreshStart = true;

    private boolean mIsRestored = false;

    ///===============Action Mode============
    private int mActiveMode = -1;
    private Menu mOptionsMenu = null;
    private ActionMode mActionMode = null;
    private ProStudioActionModeHandler mActionModeHandler = null;
    private boolean mIsEditMode = false;

    ///===============UI objects==============
    private Toolbar mToolbar = null;
    private ImageView mAppLogo = null;

    // for content layout
    private PagerSlidingTabStrip mTabs = null;
    private ViewPagerChild mPager = null;
    private ViewPagerAdapter mAdapter = null;
    private ViewPagerOnPageChangeListener mPageListener = null;

    public int mPageIndex;
    public int mSubPageIndex;

    // for Equalizer header
    private View mHeader = null;
    private View mContentHeader = null;
    private View mEqualTextTitle = null;

    // for left layout
    private LinearLayout mLeftHorizontalLayout = null;
    // for right layout
    private LinearLayout mRightHorizontalLayout = null;

    // for Superwide Xfi
    private FrameLayout mFrameXfiSuperwideLayout = null;
    // for DTS
    private FrameLayout mFrameDtsLayout = null;
    // for Crystalizer
    private FrameLayout mFrameCrystalizerLayout = null;
    //for Surround
    private FrameLayout mFrameSurroundLayout = null;
    // for DialogPlus
    private FrameLayout mFrameDialogPlusLayout = null;
    // for dolby
    private FrameLayout mFrameDolbyLayout = null;
    // for bass treble
    private FrameLayout mFrameBassTrebleLayout = null;

    //=====for bass treble =====================
    private SlideSeekBarView mSlideSeekBarViewBass = null;
    private SlideSeekBarView mSlideSeekBarViewTreble = null;
    private TextView mLabelBassMin = null;
    private TextView mLabelBassMax = null;
    private TextView mLabelStatus = null;
    private TextView mLabelTrebleMax = null;

    // for Crystalizer
    private DialSeekBarView mDialogCrystalizer = null;

    // for Surround
    private DialSeekBarView mDialogSurround = null;

    // for DialogPlus
    private DialSeekBarView mDialogDialogPlus = null;

    // for smart volume
    private DialSeekBarView mDialogSmartVolume = null;

    // for ear icon
    private ImageView mEar1 = null;
    private ImageView mEar2 = null;
    private ImageView mEar3 = null;

    //=====for Superwide Xfi (Crystlizer)=====================
    private TextView mXFiCrystalizerVal = null;
    private TextView mTabCrystalizerTitle = null;

    //=====for bass treble =====================
    private TextView mXFiBassVal = null;
    private TextView mXFiTrebleVal = null;


    //=====for Surround =====================
    private TextView mXFiSurroundVal = null;
    private TextView mLabelSix = null;

    //=====for Dialog Plus=====================
    private TextView mXFiDialogPlusVal = null;
    private TextView mTabDialogPlusTitle = null;

    //=====for dolby =====================
    private TextView mDolbyValue = null;
    private TextView mTabDolbyDtsTitle = null;
    private TextView mXFiLabelDolby = null;
    private TextView mLabelEleven = null;


    private SwitchCompat mSwitchDynamicUpMix = null;
    private SwitchCompat mSwitchVirtualizer =  null;
    private SwitchCompat mSwitchPostProcess = null;
    private SwitchCompat mSwitchLegacyDecode = null;
    private SwitchCompat mSwitchLoudness = null;
    private SlideSeekBarView mSeekBarViewDolbyScale = null;
    private TextView mXFiDolbyScaleVal = null;
    private Spinner mDtsDynamicRangeSpinner = null;
    private ArrayAdapter<String> mCompressionSpinnerAdapter = null;

    private DialSeekBarView mXFIModuleContorl = null;

    //For DTS
    private SlideSeekBarView mDtsDialogControl = null;

    private TextView mDtsTitle = null;
    private TextView mDtsDescription = null;
    private Spinner mDtsCompressionSpinner = null;
    private Switch mDtsEnableSwitch = null;
    private Switch mDtsAlt = null;
    private TextView mXInAudiovalue = null;
    private ArrayAdapter<String> mAdapterCompressionSpinner = null;

    /**
     * Must be true for a spinner selection to be saved, and is cleared after each save.
     */
    private boolean mIsDtsCompressionTouched = false;

    //for EQ
    private EQView mEqGraphView = null;
    private Spinner mEqNameSpinner = null;
    private ArrayAdapter<String> mDropdownAdapter = null;
    private View mButtonPanel = null;
    private Button mButtonApply = null;


    private boolean	mIsDirty = false;
    private boolean mIsNeedsApply = false;
    private boolean mIsSyncing = false;
    private boolean mIsLoadingPreset = false;

    // for VoicingAdapter
    private RecyclerView mRecyclerView = null;
    private VoicingAdapter mVoicingAdapter = null;
    private int lowIndex = 0;
    private int highIndex = 0;

    private boolean mFlag_effectupdate = false;
    private boolean mIsPendingRefresh = false;
    private boolean mIsBassChanged = false;

    private AnimatorSet mFadeInAnimator = null;
    private AnimatorSet mFadeOutAnimator = null;

    // for Speaker
    private ArrayList<Button> mSpkButtonList = new ArrayList<> ();
    private int mCurrentPresetIndex = 0;
    /**
     * MODE_DEFAULT - 1 gives 0, so the previous mode starts out different from the current mode of
     * 1.
     */
    private int mPreviousMode = MODE_DEFAULT - 1;
    private int mCurrentMode = MODE_DEFAULT;

    //effect preset data
    private SoundProfileEffectData mSavedEffectData = null;
    private SoundProfileEffectData mCurEffectData = null;
    private SoundProfileEffectData mDefaultEffectData = null;

    private String mPresetName = "";
    private float mOverlayAlpha = 0.0f;
    private GridLayoutManager mGridLayoutManager;
    private float[] mBassTrebleValues = new float[BassTreble.NUM_BANDS];

    private String[] bandNames;
    private String[] dolbyDynamicNames;

    private Button mOptBtnDirect = null;
    private Button mOptBtnFocus = null;
    private Button mOptBtnThree = null;
    private Button mOptBtnFour = null;
    private TextView mOffPromptText = null;
    private ImageView mOffPromptImage = null;

    // prompt shown while X-Fi is on
    private LinearLayout xfiOnPromptLayout;
    private LinearLayout secondaryPanelAlpha;
    private ImageButton closeOffPromptButton;

    private Button mode1Button;
    private Button mode2Button;
    private LinearLayout primaryPanel;
    private FrameLayout primaryFrame;
    private ImageButton closePromptButton;

    // set while a speaker preset change is still being applied
    private boolean mIsChangingEXA = false;

    private ProStudioFragmentV2Listener proStudioFragmentV2Listener = null;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. It keeps a reference to the fragment while messages are queued.
     */
    @SuppressLint("HandlerLeak")
    public final Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_DATASOURCE:
                    Log.debug(LOG_TAG, "[MSG_INIT_DATASOURCE]");
                    setupViewPager(false);
                    break;
                case MSG_SET_SUPERWIDE_XFI_MODE: {
                    try {
                        // Both mode messages expect msg.obj to be an Object[] holding two
                        // Integers, fromMode then toMode. A payload of another shape throws and is
                        // only printed.
                        Object[] parameter = (Object[])msg.obj;
                        int fromMode = (Integer)parameter[0];
                        int toMode = (Integer)parameter[1];
                        // Needs a bound device and two different modes. The effect data, device
                        // field, button highlight and saved profile then all take fromMode, and
                        // mIsNeedsApply records that it still has to be applied.
                        if(mDevice != null && fromMode != toMode) {
                            mCurEffectData.mSuperwideXFImode = fromMode;
                            Log.debug(LOG_TAG, "mCurEffectData.mSuperwideXFImode : " + mCurEffectData.mSuperwideXFImode);
                            mDevice.mSuperwideXFImode = fromMode;
                            updateHwButtonSelection();
                            mIsNeedsApply = true;
                            saveProfile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                // Shows the overlay labels at full opacity at once. A fade-out step already queued
                // is not removed, so fading resumes from 1.0 on its next tick.
                case MSG_STATUS_TEXT_FADE_IN:
                    try {
                        mOverlayAlpha = 1.0f;
                        if (mEqGraphView != null) {
                            mEqGraphView.setOverlayAlpha(mOverlayAlpha);
                        }

                        if (mLabelBassMin != null) {
                            mLabelBassMin.setAlpha(mOverlayAlpha);
                        }

                        if (mLabelBassMax != null) {
                            mLabelBassMax.setAlpha(mOverlayAlpha);
                        }

                        if (mLabelStatus != null) {
                            mLabelStatus.setAlpha(mOverlayAlpha);
                        }

                        if (mLabelTrebleMax != null) {
                            mLabelTrebleMax.setAlpha(mOverlayAlpha);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MSG_STATUS_TEXT_FADE_OUT:
                    try {
                        mOverlayAlpha = mOverlayAlpha - 0.05f;

                        // Clamps opacity to the range 0.0 to 1.0. A fade-out therefore ends at
                        // exactly 0.0 and stops rescheduling itself.
                        if (mOverlayAlpha > 1.0f) {
                            mOverlayAlpha = 1.0f;
                        } else if(mOverlayAlpha < 0.0f) {
                            mOverlayAlpha = 0.0f;
                        }

                        if (mEqGraphView != null) {
                            mEqGraphView.setOverlayAlpha(mOverlayAlpha);
                        }

                         if (mLabelBassMin != null) {
                            mLabelBassMin.setAlpha(mOverlayAlpha);
                        }

                        if (mLabelBassMax != null) {
                            mLabelBassMax.setAlpha(mOverlayAlpha);
                        }

                        if (mLabelStatus != null) {
                            mLabelStatus.setAlpha(mOverlayAlpha);
                        }

                        if (mLabelTrebleMax != null) {
                            mLabelTrebleMax.setAlpha(mOverlayAlpha);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Fading continues only while some opacity remains. The queued step is removed
                    // first, so at most one fade-out step is ever pending. At 0.05 every 200 ms, a
                    // fade from 1.0 takes about 20 steps, roughly four seconds.
                    if (mOverlayAlpha > 0.0f) {
                        removeMessages(MSG_STATUS_TEXT_FADE_OUT);
                        sendEmptyMessageDelayed(MSG_STATUS_TEXT_FADE_OUT, 200);
                    }
                    break;


                case MSG_SET_AUDIOPHILE_EXA: {
                    try {
                        Log.debug(LOG_TAG,  "mIsChangingEXA MSG_SET_AUDIOPHILE_EXA");
                        Object[] parameter = (Object[])msg.obj;
                        int fromMode = (Integer)parameter[0];
                        int toMode = (Integer)parameter[1];
                        // Nothing is applied when both modes match. Otherwise the preset, the
                        // device field and the buttons all take fromMode.
                        if(fromMode != toMode) {
                            selectSpeakerPreset(fromMode);
                            mDevice.mAudiophileEXA = fromMode;
                            updatePresetButtons(fromMode);
                            if(mUiHandler != null) {
                                mUiHandler.removeMessages(MSG_INTERNAL_RELEASE_EXA_CHANGEFLAG);
                                // Keeps mIsChangingEXA set for 3 s after the latest preset change.
                                // The pending release is removed first, so each new change
                                // restarts the countdown instead of clearing the flag early.
                                mUiHandler.sendEmptyMessageDelayed(MSG_INTERNAL_RELEASE_EXA_CHANGEFLAG, 3000);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case MSG_INTERNAL_RELEASE_EXA_CHANGEFLAG: {
                    Log.debug(LOG_TAG,  "mIsChangingEXA = false");
                    mIsChangingEXA = false;
                    break;
                }


                default:
                    break;
            }
        }
    };




    private class ViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int pos) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // Clicks do nothing without a device. With a device but no connection, the user is
                // told and no button is handled.
                if (mDevice != null) {
                    if (mDeviceManager.isConnected()) {

                        switch (v.getId())
                        {
                            case R.id.btn_mode_1:
                            {
                                Log.debug(LOG_TAG, "mBtnSuperWideXfiMode1 pressed ");
                                // The update is delayed 300 ms and carries both the requested
                                // option value and the mode currently on the device.
                                scheduleValuesUpdate(300, HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_1.getValue(), mDevice.mSuperwideXFImode);
                                break;
                            }

                            case R.id.btn_mode_2:
                            {
                                Log.debug(LOG_TAG, "mBtnSuperWideXfiMode2 pressed ");
                                scheduleValuesUpdate(300, HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_2.getValue(), mDevice.mSuperwideXFImode);
                                break;
                            }

                            // Closing a prompt hides it and restores full opacity on the panel
                            // behind it.
                            case R.id.img_close_prompt:
                            {
                                Log.debug(LOG_TAG, "img_close_prompt pressed ");
                                if (primaryPanel != null) {
                                    primaryPanel.setVisibility(View.GONE);
                                }

                                if (primaryFrame != null) {
                                    primaryFrame.setAlpha(1.0f);
                                }
                                break;
                            }

                            // Same pattern for the X-Fi-on prompt: hide it, then restore the
                            // secondary panel's opacity.
                            case R.id.img_close_prompt_xfi_on:
                            {
                                Log.debug(LOG_TAG, "img_close_prompt img_close_prompt_xfi_on ");
                                if (xfiOnPromptLayout != null) {
                                    xfiOnPromptLayout.setVisibility(View.GONE);
                                }

                                if (secondaryPanelAlpha != null) {
                                    secondaryPanelAlpha.setAlpha(1.0f);
                                }

                                break;
                            }

                            default:
                                break;
                        }

                    } else {
                        MainActivity.showDeviceNotConnected(getActivity());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Dispatches refresh broadcasts by action string. Unknown actions are ignored, and any
     * exception is only printed.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                    Log.debug(LOG_TAG, "ACTION_REFRESH_VIEW");
                    if (intent.getExtras() != null) {

                        // getInt yields 0 when the key is absent. That matches neither branch, so
                        // such a broadcast does nothing.
                        int comPendMainstudio = intent.getExtras().getInt("UPDATE");

                        Log.debug(LOG_TAG, "operationmainstudio " +comPendMainstudio);
                        if(comPendMainstudio == 1) {
                            Log.debug(LOG_TAG, "[ProStudioFragmentV2] GET_OPERATION");

                            // Effects are reloaded only when there are no unsaved edits, so local
                            // changes are not overwritten by device data.
                            if (!mIsDirty) {

                                reloadEffects();
                                Log.debug(LOG_TAG, "not mIsDirty");
                            }
                        } else if(comPendMainstudio == MainActivity.UPDATE_ACTIVE_PROFILE) {
                            Log.debug(LOG_TAG, "[ProStudioFragmentV2] MALCOLM_ACTIVE_PROFILE prompt user back to profile Main page when there is active profile change");
                            MainActivity.returnToProfileMain(getActivity());
                        }
                    }
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_PRESET_SELECTION_CTRL")) {
                    Log.debug(LOG_TAG, "ACTION_REFRESH_SPEAKER_PRESET_SELECTION_CTRL");
                    // Device refreshes are ignored while a preset change is still being applied.
                    // This stops them from moving the preset buttons back before the device
                    // reports the new value.
                    if (!mIsChangingEXA) {
                        if (mDevice != null) {
                            updatePresetButtons(mDevice.mAudiophileEXA);
                        }
                    }
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DTS_CONTROL")) {
                    Log.debug(LOG_TAG, "ACTION_REFRESH_DTS_CONTROL");
                    // DTS, hardware-button state and switch visibility each get their own refresh;
                    // none of them depends on mIsDirty.
                    refreshDts();
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_OPTION_STATE")) {
                    Log.debug(LOG_TAG, "ACTION_REFRESH_HW_BUTTON_OPTION_STATE");
                    updateHwButtonSelection();
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
                    Log.debug(LOG_TAG, "ACTION_REFRESH_HW_BUTTON");
                    updateSwitchVisibility();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public AdapterView.OnItemSelectedListener dynamicRangeSelectedListener = new AdapterView.OnItemSelectedListener() {


        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {



            Log.debug(LOG_TAG, "[onItemSelected] mDtsDynamicRangeSpinner " + adapterView.getItemAtPosition(i).toString() + " pos :" + String.valueOf(i));


        String name = adapterView.getItemAtPosition(i).toString();

        // Maps labels to compression levels: off 0, light 30, medium 70, heavy 100. A label
        // matching none of them also yields 0.
        float dynamicfloat = 0.0f;
        if (name.equalsIgnoreCase(getString((R.string.dts_dynamic_range_off)))) {

            dynamicfloat = 0.0f;

        } else if (name.equalsIgnoreCase(getString((R.string.dts_dynamic_range_light)))) {
            dynamicfloat = 30.0f;

        } else if (name.equalsIgnoreCase(getString(R.string.dts_dynamic_range_medium))) {
            dynamicfloat = 70.0f;

        } else if (name.equalsIgnoreCase(getString(R.string.dts_dynamic_range_heavy))) {

            dynamicfloat = 100.0f;
        }

        Log.debug(LOG_TAG, " dynamicfloat " + dynamicfloat + " mCurEffectData.mDynamicRangeCompression " + mCurEffectData.mDynamicRangeCompression + (dynamicfloat - mCurEffectData.mDynamicRangeCompression != 0  && name != null) );


        // Saves only on a real change made while the touch flag is set. Clearing the flag
        // afterwards keeps later selections made from code from writing the profile.
        if (dynamicfloat - mCurEffectData.mDynamicRangeCompression != 0  && name != null && mIsDtsCompressionTouched)
        {
            mIsDirty = true;

            mCurEffectData.mDynamicRangeCompression = dynamicfloat;
            saveProfile();

            mIsDtsCompressionTouched = false;
        }


        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

}
