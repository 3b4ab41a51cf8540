/*
 * Hosts an editor for the connected device's effect profile: a pager of prebuilt pages whose bars,
 * dials, switches and spinners all edit one working copy, mCurEffectData. onActivityCreated loads
 * the browsing profile's effect into baseEffectData and a copy into mCurEffectData, wires the
 * controls and shows the values through applyEffectData. Each user edit sets isDirty and ends in
 * save(), which stores the copy under the profile's name and sends preset and button-mode changes
 * to the device. Refresh broadcasts registered in onResume reload or redraw state, revert()
 * returns to baseEffectData, and mUiHandler runs debounced device changes and label fades.
 */
package com.fennolor.apps.avatarconnect;

import android.view.MenuInflater;
import android.view.LayoutInflater;
import android.view.ContextMenu;
import android.support.v4.view.PagerAdapter;
import android.os.Parcelable;
import android.app.Activity;
import java.util.Arrays;
import java.lang.reflect.Field;
import android.widget.ListPopupWindow;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.view.Gravity;
import android.os.Bundle;
import android.graphics.Typeface;
import com.fennolor.apps.avatarconnect.SbxEffectsManager.SpeakerSoundProfileEffects;
import com.fennolor.apps.avatarconnect.SbxCardsManager.SbxProfileMainCards;
import android.view.MenuItem;
import android.util.TypedValue;
import android.util.DisplayMetrics;
import android.content.res.Configuration;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorInflater;
import android.animation.Animator;
import com.fennolor.lib.protocolmgr.definitions.SpeakerPresetSelectionCtrl;
import com.fennolor.lib.protocolmgr.definitions.MalcolmProfileInformation;
import android.os.Build;
import android.content.IntentFilter;
import android.widget.CompoundButton;
import android.graphics.Color;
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
 * A support-library Fragment whose single layout, fragment_prostudio, already contains every
 * effect page; the pager adapter below hands out those views instead of inflating one per page.
 * Most lifecycle overrides call the superclass only when initialized is true, and the field starts
 * true, so lookups normally go through getView() and the host activity.
 */
public class ProStudioFragmentV2 extends Fragment {


    /**
     * Callback to the host screen. onNameSelected receives the title to show for the profile being
     * edited (the profile title, or the personal-sound string in edit mode), and
     * onActionModeDestroyed fires once when the revert action mode ends.
     */
    public static interface ProStudioFragmentV2Listener {
        public void onActionModeDestroyed();
        public void onNameSelected (String name);
    }

    private final static String LOG_TAG = "AvatarConnect.ProStudioFragmentV2";

    public static int MODE_NONE = 0;

    public static int MODE_ALT = 1;

    public static int tabCrystalizer = 2;
    public static int tabSurround = 3;
    public static int tabDialogPlus = 4;
    public static int tabSmartVolume = 5;
    public static int tabDolby = 6;
    public static int tabSuperwideXfi = 7;

    /**
     * Default page position of the speaker-preset page. Like the other TAB_* values it is public,
     * static and not final, so setViewPagerSequence overwrites it for every instance at once.
     */
    public static int TAB_SUPERWIDE = 1;

    /**
     * mPreviousMode starts one below this value and mCurrentMode at it.
     */
    public static int MODE_DEFAULT = 1;

    // ===============UI Handler messages============

    private static final int MSG_INIT_DATASOURCE = 1;

    /**
     * Message codes handled by mUiHandler. onStop and onDestroy remove codes 0 through 8 in a
     * loop, so a new code has to stay below 9 or it will survive those calls.
     */
    private static final int MSG_STATUS_TEXT_FADE_IN = 2;
    private static final int MSG_STATUS_TEXT_FADE_OUT = 3;

    /**
     * Posted by sendRefreshDelayed with an Object[] of {requested preset, preset active at click
     * time}; its handler applies the preset and then arms MSG_INTERNAL_RELEASE_EXA_CHANGEFLAG.
     */
    private static final int MSG_SET_AUDIOPHILE_EXA = 7;
    /**
     * Clears mIsChangingEXA three seconds after a preset change has been applied, letting refresh
     * broadcasts redraw the preset buttons again.
     */
    private static final int MSG_INTERNAL_RELEASE_EXA_CHANGEFLAG = 8;
    /**
     * Posted by scheduleValuesUpdate with an Object[] of {requested button option,
     * device.hwButtonOptionState at click time}.
     */
    private static final int MSG_SET_SUPERWIDE_XFI_MODE = 6;
    private boolean mIsInitialDataSource = true;

    private Fragment mCurrentFragment = null;

    /**
     * True only while onActivityCreated is rebuilding from a saved bundle; that method sets it in
     * the restore branch and clears it again at its end.
     */
    private boolean mIsRestored = false;
    private ProStudioActionModeHandler mActionModeHandler = null;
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
    /**
     * These labels take their alpha from mOverlayAlpha in the fade messages; each is null-checked
     * there because a layout may not contain it.
     */
    private TextView mLabelBassMin = null;
    private TextView mLabelBassMax = null;
    private TextView mLabelStatus = null;
    private TextView mLabelTrebleMax = null;

    // for ear icon
    private ImageView mEar1 = null;
    private ImageView mEar2 = null;
    private ImageView mEar3 = null;
    private TextView mTabCrystalizerTitle = null;
    private TextView mTabDialogPlusTitle = null;
    private TextView mTabDolbyDtsTitle = null;
    private TextView mXFiLabelDolby = null;
    private ArrayAdapter<String> mCompressionSpinnerAdapter = null;

    private DialSeekBarView mXFIModuleContorl = null;
    private TextView mXInAudiovalue = null;
    private ArrayAdapter<String> mAdapterCompressionSpinner = null;

    /**
     * Set by ACTION_DOWN on the compression spinner and cleared after one saved selection, so only
     * a selection that follows a touch is written; selections made by code leave it false and are
     * ignored.
     */
    private boolean mIsDtsCompressionTouched = false;
    private ArrayAdapter<String> mDropdownAdapter = null;
    private View mButtonPanel = null;
    private Button mButtonApply = null;
    private boolean mIsLoadingPreset = false;
    /**
     * Index of the voicing grid item last clicked, or last bound as the selected one.
     */
    private int lowIndex = 0;
    private int highIndex = 0;

    private boolean mFlag_effectupdate = false;
    private boolean mIsPendingRefresh = false;

    // for Speaker
    private ArrayList<Button> mSpkButtonList = new ArrayList<> ();
    private int mCurrentPresetIndex = 0;
    private int mPreviousMode = MODE_DEFAULT - 1;
    private int mCurrentMode = MODE_DEFAULT;

    //effect preset data
    private SoundProfileEffectData mSavedEffectData = null;
    /**
     * Working copy that every control writes into. save() persists it, while revert(),
     * reloadEffects() and the disconnected branch of save() replace it with a fresh copy whose mId
     * is cleared until save() names it again.
     */
    private SoundProfileEffectData mCurEffectData = null;
    private SoundProfileEffectData mDefaultEffectData = null;

    private String mPresetName = "";
    /**
     * Current alpha of the EQ overlay and its labels: 1 right after a fade-in, lowered by 0.05 per
     * fade-out message and clamped to the range 0 to 1.
     */
    private float mOverlayAlpha = 0.0f;
    private float[] mBassTrebleValues = new float[BassTreble.bandCount];

    private String[] bandNames;
    private String[] dolbyDynamicNames;
    private TextView mOffPromptText = null;
    private ImageView mOffPromptImage = null;

    // prompt shown while X-Fi is on
    private ImageButton closeOffPromptButton;

    private Button mode1Button;
    private Button mode2Button;
    private ImageButton closePromptButton;

    // set while a speaker preset change is still being applied
    private boolean mIsChangingEXA = false;

    @SuppressLint("HandlerLeak")
    public final Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_DATASOURCE:
                    Log.debug(LOG_TAG, "[MSG_INIT_DATASOURCE]");
                    // Rebuilds the pager adapter and tab strip; the boolean argument is not read
                    // by setupViewPager.
                    setupViewPager(false);
                    break;
                case MSG_SET_SUPERWIDE_XFI_MODE: {
                    try {
                        // The payload is the two-element array built by scheduleValuesUpdate; a
                        // missing or wrongly typed payload throws here and lands in the catch
                        // below.
                        Object[] parameter = (Object[])msg.obj;
                        int fromMode = (Integer)parameter[0];
                        int toMode = (Integer)parameter[1];
                        // Nothing is written without a device, or when the picked option already
                        // equaled the state at click time, e.g. pressing mode 1 while
                        // hwButtonOptionState already holds the mode 1 value.
                        if(device != null && fromMode != toMode) {
                            // fromMode holds the picked option, so it is what goes into the effect
                            // data, the cached device state and the button highlight before
                            // save().
                            mCurEffectData.mSuperwideXFImode = fromMode;
                            Log.debug(LOG_TAG, "mCurEffectData.mSuperwideXFImode : " + mCurEffectData.mSuperwideXFImode);
                            device.hwButtonOptionState = fromMode;
                            updateHwButtonSelection();
                            // isDirty is untouched here; needsApply alone makes save() store the
                            // profile and send setHardwareButtonOption with the new mode.
                            needsApply = true;
                            save();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case MSG_STATUS_TEXT_FADE_IN:
                    try {
                        // Fade-in is immediate: alpha jumps to 1 and is pushed to the EQ overlay
                        // and all four labels in one message.
                        mOverlayAlpha = 1.0f;
                        if (eqWidget != null) {
                            eqWidget.setOverlayAlpha(mOverlayAlpha);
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
                        // One fade-out step lowers alpha by 0.05, so from 1.0 it takes about
                        // twenty messages, roughly four seconds at 200 ms apart, to reach 0.
                        mOverlayAlpha = mOverlayAlpha - 0.05f;

                        // Float subtraction can overshoot below 0, so the value is clamped before
                        // it is applied to the views.
                        if (mOverlayAlpha > 1.0f) {
                            mOverlayAlpha = 1.0f;
                        } else if(mOverlayAlpha < 0.0f) {
                            mOverlayAlpha = 0.0f;
                        }

                        if (eqWidget != null) {
                            eqWidget.setOverlayAlpha(mOverlayAlpha);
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

                    // The chain re-posts itself until alpha reaches 0; removing queued fade-outs
                    // first keeps a single chain running even if a touch-up posted another one
                    // meanwhile.
                    if (mOverlayAlpha > 0.0f) {
                        removeMessages(MSG_STATUS_TEXT_FADE_OUT);
                        sendEmptyMessageDelayed(MSG_STATUS_TEXT_FADE_OUT, 200);
                    }
                    break;


                case MSG_SET_AUDIOPHILE_EXA: {
                    try {
                        Log.debug(LOG_TAG,  "mIsChangingEXA MSG_SET_AUDIOPHILE_EXA");
                        // Same payload layout as the button-mode message: element 0 is the
                        // requested preset, element 1 the preset active when the button was
                        // clicked.
                        Object[] parameter = (Object[])msg.obj;
                        int fromMode = (Integer)parameter[0];
                        int toMode = (Integer)parameter[1];
                        // A click on the preset that was already active changes nothing and leaves
                        // mIsChangingEXA set by the click.
                        if(fromMode != toMode) {
                            // selectSpeakerPreset writes the preset into mCurEffectData and runs
                            // save() with isSyncing set, which sends it to the device; the cached
                            // device value and the buttons are updated at once rather than waiting
                            // for a refresh broadcast.
                            selectSpeakerPreset(fromMode);
                            device.activeSpeakerPresetCtrl = fromMode;
                            updatePresetButtons(fromMode);
                            if(mUiHandler != null) {
                                // mIsChangingEXA stays set for three more seconds, so
                                // REFRESH_PRESET_SELECTION_CTRL broadcasts arriving in that window
                                // do not redraw the buttons; a later change restarts the three
                                // seconds.
                                mUiHandler.removeMessages(MSG_INTERNAL_RELEASE_EXA_CHANGEFLAG);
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




    /**
     * Registered on the tab strip by setupViewPager. All three callbacks are empty; page
     * bookkeeping happens in ViewPagerAdapter.setPrimaryItem instead.
     */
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

    /**
     * Shared click handler for the two mode buttons and the two prompt close buttons, told apart
     * by view id. Without a device nothing happens, and while disconnected every click, including
     * the close buttons, only shows the not-connected notice.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (device != null) {
                    if (deviceManager.isConnected()) {

                        switch (v.getId())
                        {
                            case R.id.btn_mode_1:
                            {
                                Log.debug(LOG_TAG, "mBtnSuperWideXfiMode1 pressed ");
                                // Mode clicks are debounced by 300 ms; the current device state
                                // travels with the request so the handler can skip a click that
                                // changes nothing.
                                scheduleValuesUpdate(300, HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_1.getValue(), device.hwButtonOptionState);
                                break;
                            }

                            case R.id.btn_mode_2:
                            {
                                Log.debug(LOG_TAG, "mBtnSuperWideXfiMode2 pressed ");
                                scheduleValuesUpdate(300, HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_2.getValue(), device.hwButtonOptionState);
                                break;
                            }

                            case R.id.img_close_prompt:
                            {
                                Log.debug(LOG_TAG, "img_close_prompt pressed ");
                                // Closing the off-prompt hides it and restores full opacity on the
                                // profile frame that updateSwitchVisibility dimmed to 0.5.
                                if (ll_prompt != null) {
                                    ll_prompt.setVisibility(View.GONE);
                                }

                                if (profileFrame != null) {
                                    profileFrame.setAlpha(1.0f);
                                }
                                break;
                            }

                            case R.id.img_close_prompt_xfi_on:
                            {
                                Log.debug(LOG_TAG, "img_close_prompt img_close_prompt_xfi_on ");
                                // Closing the on-prompt likewise undoes the 0.5 dimming of
                                // ll_visual.
                                if (ll_prompt_on != null) {
                                    ll_prompt_on.setVisibility(View.GONE);
                                }

                                if (ll_visual != null) {
                                    ll_visual.setAlpha(1.0f);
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
     * Handles the five refresh actions that registerRefreshReceiver adds to its IntentFilter.
     * Actions are matched by literal string, so the filter and these comparisons must list the
     * same names; any exception, including a null action, is caught and printed.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                    Log.debug(LOG_TAG, "ACTION_REFRESH_VIEW");
                    if (intent.getExtras() != null) {

                        // The UPDATE extra selects the reaction: 1 reloads the effect data,
                        // MALCOLM_ACTIVE_PROFILE returns to the profile main page, and a missing
                        // key reads as 0 and does nothing.
                        int comPendMainstudio = intent.getExtras().getInt("UPDATE");

                        Log.debug(LOG_TAG, "operationmainstudio " +comPendMainstudio);
                        if(comPendMainstudio == 1) {
                            Log.debug(LOG_TAG, "[ProStudioFragmentV2] GET_OPERATION");

                            // Unsaved edits take priority: while isDirty is set the reload is
                            // skipped so pending changes are not replaced by stored values.
                            if (!isDirty) {

                                reloadEffects();
                                Log.debug(LOG_TAG, "not mIsDirty");
                            }
                        } else if(comPendMainstudio == MainActivity.MALCOLM_ACTIVE_PROFILE) {
                            Log.debug(LOG_TAG, "[ProStudioFragmentV2] MALCOLM_ACTIVE_PROFILE prompt user back to profile Main page when there is active profile change");
                            MainActivity.returnToProfileMain(getActivity());
                        }
                    }
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_PRESET_SELECTION_CTRL")) {
                    Log.debug(LOG_TAG, "ACTION_REFRESH_SPEAKER_PRESET_SELECTION_CTRL");
                    // Preset refreshes are ignored from a preset click until three seconds after
                    // its message ran, so the buttons are not redrawn from
                    // device.activeSpeakerPresetCtrl during a change.
                    if (!mIsChangingEXA) {
                        if (device != null) {
                            updatePresetButtons(device.activeSpeakerPresetCtrl);
                        }
                    }
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DTS_CONTROL")) {
                    Log.debug(LOG_TAG, "ACTION_REFRESH_DTS_CONTROL");
                    // Redraws the dts controls from the device's cached values with their
                    // listeners detached.
                    refreshDts();
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_OPTION_STATE")) {
                    Log.debug(LOG_TAG, "ACTION_REFRESH_HW_BUTTON_OPTION_STATE");
                    // Only the highlight of the two mode buttons changes; the stored effect data
                    // is left alone.
                    updateHwButtonSelection();
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
                    Log.debug(LOG_TAG, "ACTION_REFRESH_HW_BUTTON");
                    // Re-evaluates which prompt to show from device.superWideOn.
                    updateSwitchVisibility();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Maps a compression label to a level by comparing it, case-insensitively, with the localized
     * strings: off 0, light 30, medium 70, heavy 100. toPresetIndex performs the reverse mapping
     * from level to spinner position.
     */
    public AdapterView.OnItemSelectedListener dynamicRangeSelectedListener = new AdapterView.OnItemSelectedListener() {


        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {



            Log.debug(LOG_TAG, "[onItemSelected] mDtsDynamicRangeSpinner " + adapterView.getItemAtPosition(i).toString() + " pos :" + String.valueOf(i));


        String name = adapterView.getItemAtPosition(i).toString();

        // A label matching none of the four strings keeps 0, the same level as off.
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


        // Saves only a changed level chosen after a touch; e.g. touching and picking medium while
        // 30 is stored writes 70 and saves, while a programmatic selection with the touch flag
        // false is ignored.
        if (dynamicfloat - mCurEffectData.mDynamicRangeCompression != 0  && name != null && mIsDtsCompressionTouched)
        {
            isDirty = true;

            mCurEffectData.mDynamicRangeCompression = dynamicfloat;
            save();

            // The touch flag is consumed so the next programmatic selection is not mistaken for a
            // user choice.
            mIsDtsCompressionTouched = false;
        }


        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Usable width in pixels, set by updateOrientation; setupViewPager divides it among the tabs.
     */
    public int pageIndex;

    /**
     * Cached device from the device manager, re-read in onActivityCreated and onResume; most
     * methods do nothing while it is null.
     */
    private SbxDevice device = null;
    /**
     * Returned by getContext() only when initialized is false, and used as the context of the
     * voicing grid; onDestroy clears it.
     */
    public Context context = null;

    /**
     * Chooses between two paths: true uses superclass lifecycle calls, getView() lookups and the
     * toolbar menu; false uses rootView lookups, fixed text sizes and the bottom panel. It starts
     * true.
     */
    private boolean initialized = true;

    private Toolbar toolbar = null;
    /**
     * setupViewPager hides this strip and sets the field to null when there is at most one page,
     * so every later use checks for null.
     */
    private PagerSlidingTabStrip tabStrip = null;
    private ViewPagerChild viewPager = null;
    private ViewPagerAdapter pagerAdapter = null;

    private View contentView = null;

    private FrameLayout crystalizerTabPage = null;

    private SlideSeekBarView bassSeekBar = null;
    private SlideSeekBarView trebleSeekBar = null;
    private TextView bassValueText = null;
    private TextView trebleValueText = null;
    private TextView dolbyValueText = null;

    private Spinner dtsCompressionSpinner = null;
    private Switch dtsSuperWideSwitch = null;


    /**
     * Set by every user edit. save() only persists while it is set and clears it on each of its
     * paths, so after any save() call it is false.
     */
    private boolean isDirty = false;

    /**
     * Shared by the Dolby and DTS switches, which are told apart by view id. A change is written
     * only when it differs from curEffectData, so setting a switch to the value it already holds
     * marks nothing dirty and does not call save().
     */
    public CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            try {
                // Each case compares, writes a single boolean field, marks dirty and saves at
                // once, so every toggle is persisted immediately rather than on a later gesture.
                switch (button.getId()) {
                    case R.id.dolby_content_postprocess_switch:
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "dolby_content_postprocess_switch " + isChecked);
                        if (ProStudioFragmentV2.this.mCurEffectData.mDolbyContentPostProcess != isChecked) {
                            ProStudioFragmentV2.this.mCurEffectData.mDolbyContentPostProcess = isChecked;
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.save();
                        }
                        break;
                    case R.id.dolby_dynamic_upmix_switch:
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "dolby_dynamic_upmix_switch " + isChecked);
                        if (ProStudioFragmentV2.this.mCurEffectData.mDolbySurroundUpMix != isChecked) {
                            ProStudioFragmentV2.this.mCurEffectData.mDolbySurroundUpMix = isChecked;
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.save();
                        }
                        break;
                    case R.id.dolby_legacy_decode_switch:
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "dolby_legacy_decode_switch " + isChecked);
                        if (ProStudioFragmentV2.this.mCurEffectData.mDolbyLegacyDecode != isChecked) {
                            ProStudioFragmentV2.this.mCurEffectData.mDolbyLegacyDecode = isChecked;
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.save();
                        }
                        break;
                    case R.id.dolby_loudness_management_switch:
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "dolby_loudness_management_switch " + isChecked);
                        if (ProStudioFragmentV2.this.mCurEffectData.mDolbyLoudnessManagement != isChecked) {
                            ProStudioFragmentV2.this.mCurEffectData.mDolbyLoudnessManagement = isChecked;
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.save();
                        }
                        break;
                    case R.id.dolby_surround_virtualizer_switch:
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "dolby_surround_virtualizer_switch " + isChecked);
                        if (ProStudioFragmentV2.this.mCurEffectData.mDolbySurroundVirtualizer != isChecked) {
                            ProStudioFragmentV2.this.mCurEffectData.mDolbySurroundVirtualizer = isChecked;
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.save();
                        }
                        break;
                    case R.id.dtsNeuralXSwitch:
                        if (ProStudioFragmentV2.this.mCurEffectData.mNeuralX != isChecked) {
                            ProStudioFragmentV2.this.mCurEffectData.mNeuralX = isChecked;
                            Log.debug("AvatarConnect.ProStudioFragmentV2",
                                    "dts_neural_switch " + ProStudioFragmentV2.this.mCurEffectData.mNeuralX);
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.save();
                        }
                        break;
                    case R.id.dtsSuperWideSwitch:
                        if (ProStudioFragmentV2.this.mCurEffectData.mDtsSuperWide != isChecked) {
                            ProStudioFragmentV2.this.mCurEffectData.mDtsSuperWide = isChecked;
                            Log.debug("AvatarConnect.ProStudioFragmentV2",
                                    "dts_super_wide_switch " + ProStudioFragmentV2.this.mCurEffectData.mDtsSuperWide);
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.save();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rounds value to the nearest multiple of step, treating a zero step as 1. Example with step
     * 5: 7 gives 7/5 = 1.4, rounded to 1, result 5; 8 gives 1.6, rounded to 2, result 10. Exact
     * multiples return unchanged, and a null device returns 0 before any rounding.
     */
    private float snapToStep(float value, int step) {
        if (step == 0) {
            // If step is not set, use default.
            step = 1;
        }

        if (device == null) {
            return 0;
        }

        // Float remainder, so a multiple such as 10.0 with step 5 returns as it is.
        if (value % step == 0) {
            return value;
        } else {
            // Math.round rounds halves upward, so 7.5 with step 5 (1.5) becomes 2 and the result
            // 10.
            float tempValue = Math.round((double) (value / step));
            float newValue = 1f * tempValue * step;
            Log.debug("AvatarConnect.ProStudioFragmentV2", "value " + value);
            Log.debug("AvatarConnect.ProStudioFragmentV2", "step " + step);
            Log.debug("AvatarConnect.ProStudioFragmentV2", "tempValue " + tempValue);
            Log.debug("AvatarConnect.ProStudioFragmentV2", "newValue " + newValue);
            return newValue;
        }
    }

    /**
     * Debounces updates: each call drops the pending message with the same code and posts a new
     * one. Calls made within the delay collapse into one update that carries the last call's
     * indices. Does nothing while mUiHandler is null.
     */
    private synchronized void scheduleValuesUpdate(int delayInMilliSeconds,
                                                   int unsignedTypeCurIndex, int unsignedSubOptionIndex) {
        if (mUiHandler == null) {
            return;
        }
        /*
         * Cancel pending update first.
         */
        mUiHandler.removeMessages(MSG_SET_SUPERWIDE_XFI_MODE);

        // The handler reads element 0 and element 1 back with Integer casts, so both values must
        // stay boxed ints in this order.
        Object[] argument = new Object[2];
        argument[0] = unsignedTypeCurIndex;
        argument[1] = unsignedSubOptionIndex;
        mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(MSG_SET_SUPERWIDE_XFI_MODE, argument),
                delayInMilliSeconds);
        return;
    }


    /**
     * Pushes effect values into every control without marking anything dirty. Bass, treble and the
     * dolby_* switches, slider and spinner read mCurEffectData, while the dials, EQ graph, dts
     * controls and preset buttons read data; each caller passes mCurEffectData, so both sources
     * agree.
     */
    private void applyEffectData(SoundProfileEffectData data) {
        Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues]");

        // Basic Bass/Treble
        if (bassSeekBar != null) {
            Log.debug("AvatarConnect.ProStudioFragmentV2", "SetValue mCurEffectData.mBassGain "
                    + mCurEffectData.mBassGain);
            // With half steps the bar counts in 0.5 units, so a gain of 3.5 becomes progress 7;
            // otherwise the gain is converted by Utils.roundToIntFine.
            if (EQView.USE_HALF_STEP) {
                bassSeekBar.setProgress(
                        Utils.roundToInt(mCurEffectData.mBassGain * 2));
            } else {
                bassSeekBar.setProgress(
                        Utils.roundToIntFine(mCurEffectData.mBassGain));
            }
            if (bassValueText != null) {
                bassValueText.setText(Utils.formatRounded(mCurEffectData.mBassGain));
            }
        }

        if (trebleSeekBar != null) {
            Log.debug("AvatarConnect.ProStudioFragmentV2", "SetValue mCurEffectData.mTrebleGain "
                    + mCurEffectData.mTrebleGain);
            if (EQView.USE_HALF_STEP) {
                trebleSeekBar.setProgress(
                        Utils.roundToInt(mCurEffectData.mTrebleGain * 2));
            } else {
                trebleSeekBar.setProgress(
                        Utils.roundToIntFine(mCurEffectData.mTrebleGain));
            }
            if (trebleValueText != null) {
                trebleValueText.setText(Utils.formatRounded(mCurEffectData.mTrebleGain));
            }
        }

        // Crystalizer Values
        if (ad1dcCrystalizer != null) {
            // Strength is a fraction, so ×100 gives a percent. Below 65 the dial snaps to 0, below
            // 80 to the midpoint 50, otherwise to 100, matching the three strengths the dial
            // listener writes: 0 → 0, 0.65 → 50, 0.8 → 100.
            float curValueMode = (float) (data.mCrystalizerStrength * 100.0f);
            float value = curValueMode;
            float snapValue = value;

            if (curValueMode < 65) {
                // snap to 0
                value = 0;
                snapValue = 0;
            } else if (curValueMode < 80) {
                // snap to midpoint
                snapValue = 50;
                value = 50;
            } else {
                // snap to 100
                value = 100;
                snapValue = 100;
            }

            ad1dcCrystalizer.setProgress((int) snapValue, (int) value, false);

            // Labels use cut-offs of 33 and 66, not the snap cut-offs; for the three stored
            // strengths 0, 0.65 and 0.8 both agree, giving labels 0, 1 and 2.
            if (crystalizerText != null) {
                if (curValueMode < 33) {
                    if (ad1dcCrystalizer != null) {
                        ad1dcCrystalizer.setColor(Color.rgb(0x25, 0xa5, 0xa7));
                    }
                    crystalizerText.setText("0");
                    if (crystalizerSubText != null) {
                        crystalizerSubText.setText(R.string.crystalizer_0);
                    }
                } else if (curValueMode < 66) {
                    if (ad1dcCrystalizer != null) {
                        ad1dcCrystalizer.setColor(Color.rgb(0x2A, 0xbc, 0xbe));
                    }
                    crystalizerText.setText("1");
                    if (crystalizerSubText != null) {
                        crystalizerSubText.setText(R.string.crystalizer_1);
                    }
                } else {
                    if (ad1dcCrystalizer != null) {
                        ad1dcCrystalizer.setColor(Color.rgb(0x30, 0xd4, 0xd7));
                    }
                    crystalizerText.setText("2");
                    if (crystalizerSubText != null) {
                        crystalizerSubText.setText(R.string.crystalizer_2);
                    }
                }
            }
        }

        // Surround
        if (ad1dcSurround != null) {
            // Position comes from mSurroundMode, not strength: the strength-based value is
            // replaced right away, so mode 0, 1 and 2 snap to 0, 50 and 100, and any other mode to
            // 0.
            float curValueMode = (float) (data.mSurroundStrength * 100.0f);
            float value = curValueMode;
            float snapValue = value;
            curValueMode = data.mSurroundMode;

            if (curValueMode == 0) {
                // snap to 0
                value = 0;
                snapValue = 0;
            } else if (curValueMode == 1) {
                // snap to midpoint
                snapValue = 50;
                value = 50;
            } else if (curValueMode == 2) {
                // snap to 100
                value = 100;
                snapValue = 100;
            } else {
                value = 0;
                snapValue = 0;
            }

            Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValue] curValueMode : " + curValueMode + " value : " + value);

            ad1dcSurround.setProgress((int) snapValue, (int) value, false);

            // A mode other than 0, 1 or 2 leaves the label text and colour as they were.
            if (surroundText != null) {
                if (curValueMode == 0) {
                    if (ad1dcSurround != null) {
                        ad1dcSurround.setColor(Color.rgb(0x64, 0x50, 0x26));
                    }
                    surroundText.setText("0");
                    if (surroundSubText != null) {
                        surroundSubText.setText(R.string.surround_0);
                    }
                } else if (curValueMode == 1) {
                    if (ad1dcSurround != null) {
                        ad1dcSurround.setColor(Color.rgb(0x64, 0x50, 0x26));
                    }
                    surroundText.setText("1");
                    if (surroundSubText != null) {
                        surroundSubText.setText(R.string.surround_1);
                    }
                } else if (curValueMode == 2) {
                    if (ad1dcSurround != null) {
                        ad1dcSurround.setColor(Color.rgb(0x64, 0x50, 0x26));
                    }
                    surroundText.setText("2");
                    if (surroundSubText != null) {
                        surroundSubText.setText(R.string.surround_2);
                    }
                }
            }
        }

        // Dialog Plus
        if (ad1dcDialogPlus != null) {
            // As with surround, mDialogPlusMode decides: modes 0 to 3 map to 0, 33, 66 and 100,
            // and any other mode shows 100.
            float curValueMode = (float) (data.mDialogPlusStrength * 100.0f);
            float value = curValueMode;
            float snapValue = value;
            curValueMode = data.mDialogPlusMode;

            if (curValueMode == 0) {
                // snap to 0
                value = 0;
                snapValue = 0;
            } else if (curValueMode == 1) {
                // snap to 33
                snapValue = 33;
                value = 33;
            } else if (curValueMode == 2) {
                // snap to 66
                value = 66;
                snapValue = 66;
            } else if (curValueMode == 3) {
                // snap to 100
                value = 100;
                snapValue = 100;
            } else {
                value = 100;
                snapValue = 100;
            }

            ad1dcDialogPlus.setProgress((int) snapValue, (int) value, false);

            // Modes 1 and 2 both display "1" and are told apart only by the sub-text; mode 0 uses
            // the dialogplus_3 string and modes 1 to 3 use dialogplus_0 to dialogplus_2.
            if (dialogplusText != null) {
                if (curValueMode == 0) {
                    ad1dcDialogPlus.setColor(Color.rgb(0x64, 0x50, 0x26));
                    dialogplusText.setText("0");
                    if (dialogplusSubText != null) {
                        dialogplusSubText.setText(R.string.dialogplus_3);
                    }
                } else if (curValueMode == 1) {
                    ad1dcDialogPlus.setColor(Color.rgb(0x64, 0x50, 0x26));
                    dialogplusText.setText("1");
                    if (dialogplusSubText != null) {
                        dialogplusSubText.setText(R.string.dialogplus_0);
                    }
                } else if (curValueMode == 2) {
                    ad1dcDialogPlus.setColor(Color.rgb(0x64, 0x50, 0x26));
                    dialogplusText.setText("1");
                    if (dialogplusSubText != null) {
                        dialogplusSubText.setText(R.string.dialogplus_1);
                    }
                } else if (curValueMode == 3) {
                    ad1dcDialogPlus.setColor(Color.rgb(0x64, 0x50, 0x26));
                    dialogplusText.setText("2");
                    if (dialogplusSubText != null) {
                        dialogplusSubText.setText(R.string.dialogplus_2);
                    }
                }
            }
        }

        // Dolby Settings
        {
            // These switches keep switchListener attached while they are set; the listener writes
            // only when the new state differs from mCurEffectData, which is the source here, so no
            // save follows.
            if (switchDynamicRangeUpMix != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbySurroundUpMix "
                        + mCurEffectData.mDolbySurroundUpMix);
                switchDynamicRangeUpMix.setChecked(mCurEffectData.mDolbySurroundUpMix);
            }

            if (switchVirtualizer != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbySurroundVirtualizer "
                        + mCurEffectData.mDolbySurroundVirtualizer);
                switchVirtualizer.setChecked(mCurEffectData.mDolbySurroundVirtualizer);
            }

            if (switchPostProcessor != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbyContentPostProcess "
                        + mCurEffectData.mDolbyContentPostProcess);
                switchPostProcessor.setChecked(mCurEffectData.mDolbyContentPostProcess);
            }

            if (switchLegacyDecode != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbyLegacyDecode "
                        + mCurEffectData.mDolbyLegacyDecode);
                switchLegacyDecode.setChecked(mCurEffectData.mDolbyLegacyDecode);
            }

            if (switchLoudnessManagement != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbyLoudnessManagement "
                        + mCurEffectData.mDolbyLoudnessManagement);
                switchLoudnessManagement.setChecked(mCurEffectData.mDolbyLoudnessManagement);
            }

            if (dolbySeekBarScale != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbyDynamicRangeScale "
                        + mCurEffectData.mDolbyDynamicRangeScale);
                // The scale is stored as a percent and truncated, e.g. 45.0 becomes progress 45
                // and the text 45%.
                dolbySeekBarScale.setProgress((int) mCurEffectData.mDolbyDynamicRangeScale);
            }

            if (dolbyValueText != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbyDynamicRangeScale "
                        + mCurEffectData.mDolbyDynamicRangeScale);
                dolbyValueText.setText(String.valueOf((int) (mCurEffectData.mDolbyDynamicRangeScale)) + "%");
            }

            if (mSpinnerDolbyDynamicRange != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbyDynamicRangeCtl "
                        + mCurEffectData.mDolbyDynamicRangeCtl);
                mSpinnerDolbyDynamicRange.setAdapter(mSpinnerDolbyDynamicRangeAdapter);
                // mDolbyDynamicRangeCtl is cast to int and used directly as the spinner position.
                mSpinnerDolbyDynamicRange.setSelection((int) mCurEffectData.mDolbyDynamicRangeCtl);
            }

            if (ad1dcDolby != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] effect.mDolbyProcessStrength " + data.mDolbyProcessStrength);
                float value = 0;
                float curValueMode = (float) (data.mDolbyProcessStrength * 100.0f);
                float snapValue = (float) (data.mDolbyProcessingMode * 100.0f);
                // Only mDolbyProcessingMode decides the dial: modes 0, 1 and 2 give 0, 50 and 100;
                // any other mode leaves value 0 and snapValue at mode×100, e.g. mode 3 gives 300.
                curValueMode = data.mDolbyProcessingMode;

                if (curValueMode == 0) {
                    // snap to 0
                    value = 0;
                    snapValue = 0;
                } else if (curValueMode == 1) {
                    // snap to 50
                    value = 50;
                    snapValue = 50;
                } else if (curValueMode == 2) {
                    // snap to 100
                    value = 100;
                    snapValue = 100;
                }

                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] value " + value + " snapValue " + snapValue);

                // For modes 0 to 2 value and snapValue are equal, so both arguments carry the same
                // number.
                ad1dcDolby.setProgress((int) value, (int) snapValue, false);

                if (dolbyText != null) {
                    if (curValueMode == 0) {
                        ad1dcDolby.setColor(Color.rgb(0x64, 0x50, 0x26));
                        dolbyText.setText("0");
                        if (dolbySubText != null) {
                            dolbySubText.setText(R.string.dolby_movie);
                        }
                    } else if (curValueMode == 1) {
                        ad1dcDolby.setColor(Color.rgb(0x64, 0x50, 0x26));
                        dolbyText.setText("1");
                        if (dolbySubText != null) {
                            dolbySubText.setText(R.string.dolby_music);
                        }
                    } else if (curValueMode == 2) {
                        ad1dcDolby.setColor(Color.rgb(0x64, 0x50, 0x26));
                        dolbyText.setText("2");
                        if (dolbySubText != null) {
                            dolbySubText.setText(R.string.dolby_night);
                        }
                    }
                }
            }
        }

        // Smart Volume
        if (ad1dcSmartVolume != null) {
            float curValueMode = (float) (data.mSvmStrength * 100.0f);
            float value = curValueMode;
            float snapValue = value;
            // The mode is remapped: mode 2 is the 0 position, mode 0 the midpoint and mode 1 the
            // top, the same mapping the dial's onStopTrackingTouch writes back.
            curValueMode = data.mSvmMode;

            if (curValueMode == 2) {
                // snap to 0
                value = 0;
                snapValue = 0;
            } else if (curValueMode == 0) {
                // snap to 50
                value = 50;
                snapValue = 50;
            } else if (curValueMode == 1) {
                // snap to 100
                value = 100;
                snapValue = 100;
            }

            // A mode outside 0 to 2 leaves both arguments at strength ×100.
            ad1dcSmartVolume.setProgress((int) value, (int) snapValue, false);

            if (smartVolumeText != null) {
                if (curValueMode == 2) {
                    ad1dcSmartVolume.setColor(Color.rgb(0x64, 0x50, 0x26));
                    smartVolumeText.setText("0");
                    if (smartVolumeSubText != null) {
                        smartVolumeSubText.setText(R.string.smart_vol_0);
                    }
                } else if (curValueMode == 0) {
                    ad1dcSmartVolume.setColor(Color.rgb(0x64, 0x50, 0x26));
                    smartVolumeText.setText("1");
                    if (smartVolumeSubText != null) {
                        smartVolumeSubText.setText(R.string.smart_vol_1);
                    }
                } else if (curValueMode == 1) {
                    ad1dcSmartVolume.setColor(Color.rgb(0x64, 0x50, 0x26));
                    smartVolumeText.setText("2");
                    if (smartVolumeSubText != null) {
                        smartVolumeSubText.setText(R.string.smart_vol_2);
                    }
                }
            }
        }

        // EQ
        if (eqWidget != null) {
            // Bass and treble sync gains go to the graph before the band gains, all passed as
            // program updates rather than user input.
            eqWidget.setBassSyncGain(data.mBassGain, false /*fromUser*/);
            eqWidget.setTrebleSyncGain(data.mTrebleGain, false /*fromUser*/);
            eqWidget.setEQGains(data.mGains, true /*isIntegerValues*/);
        }

        if (eqSpinner != null) {
            eqSpinner.setAdapter(eqArrayAdapter);
            Log.debug("AvatarConnect.ProStudioFragmentV2", "mGraphEqName  : " + data.mEqPreset);
            // The spinner position is looked up from the preset name through
            // SbxEqualizer.getPresetIndex.
            eqSpinner.setSelection(SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), data.mEqPreset));
        }

        // DTS:X Settings
        if (dtsDialplusSeekBar != null){
            // The dialog level is stored as a float and truncated for both the bar and its text.
            dtsDialplusSeekBar.setProgress((int) data.mDtsDialogControl);
        }

        if (dtsDialplusText != null){

            dtsDialplusText.setText(String.valueOf((int) data.mDtsDialogControl));
        }
        
        if (dtsCompressionSpinner != null){
            // detach the listener so that setting the selection does not trigger it
            dtsCompressionSpinner.setOnItemSelectedListener(null);
            // toPresetIndex turns a stored level of 0, 30, 70 or 100 into position 0 to 3; any
            // other level selects position 0.
            dtsCompressionSpinner.setSelection(toPresetIndex((int) data.mDynamicRangeCompression));
            dtsCompressionSpinner.setOnItemSelectedListener(dynamicRangeSelectedListener);
        }

        if (dtsNeuralxSwitch != null){
            // The listener is detached here because data may differ from curEffectData. Otherwise
            // setChecked would reach switchListener, write the value into curEffectData, mark it
            // dirty and call save() while values are only being shown.
            dtsNeuralxSwitch.setOnCheckedChangeListener(null);
            dtsNeuralxSwitch.setChecked(data.mNeuralX);
            dtsNeuralxSwitch.setOnCheckedChangeListener(switchListener);
        }

        if (dtsSuperWideSwitch != null){
            dtsSuperWideSwitch.setOnCheckedChangeListener(null);
            dtsSuperWideSwitch.setChecked(data.mDtsSuperWide);
            dtsSuperWideSwitch.setOnCheckedChangeListener(switchListener);
        }

        // The mode buttons follow device.hwButtonOptionState rather than data, while the preset
        // buttons follow data's mAudiophileEAXmode.
        updateHwButtonSelection();

        updatePresetButtons(data.mAudiophileEAXmode);
    }

    private static final String TAG = "AvatarConnect.ProStudioFragmentV2";

    public int layoutHeight;

    /**
     * Either flag narrows the tab width to three fifths in setupViewPager's non-initialized
     * branch.
     */
    private boolean hasPendingState = false;
    private boolean isEnabled = false;

    /**
     * Fetched from AppServices in onActivityCreated and onResume; save() calls isConnected on it,
     * so it must be set before the first edit.
     */
    private SbxDeviceManager deviceManager = null;

    /**
     * Marks the refresh receiver as registered, so registration and unregistration each happen at
     * most once per pause and resume.
     */
    private boolean isBusy = false;

    /**
     * False until onActivityCreated finishes. While false, tab selection and every switchTo*
     * method run even for the current page, and onTabSelected moves the pager without smooth
     * scrolling.
     */
    private boolean created = false;
    /**
     * Index into SbxProfileMainCards.titles whose title revert() reports to the listener.
     */
    private int selectedProfileIndex = 0;
    private ViewPagerOnPageChangeListener pageChangeListener = null;
    private TextView dialogControlTitle = null;
    private TextView dialogControlDescription = null;
    private Switch dtsEnableSwitch = null;
    private Switch dtsAltSwitch = null;
    /**
     * Set by selectSpeakerPreset so the next save() sends the preset to the device; save() clears
     * it at its end.
     */
    private boolean isSyncing = false;
    /**
     * Cleared together with isBassChanged and eqUpdatePending in revert, reloadEffects and
     * onPause.
     */
    private boolean effectUpdatePending = false;
    private boolean isBassChanged = false;
    private boolean eqUpdatePending = false;
    /**
     * Ended by each switchTo* method if it is still running, so a page switch never overlaps its
     * animation.
     */
    private AnimatorSet fadeInAnimator = null;
    /**
     * The position (TAB_*) of the page the last switchTo* call went to.
     */
    private int currentMode = 0;
    /**
     * Page before the last switchTo* call. The initializer reads TAB_COUNT when the instance is
     * created, so with the default TAB_COUNT of 1 it starts at 0.
     */
    private int lastIndex = ProStudioFragmentV2.TAB_COUNT - 1;
    /**
     * Per-instance page count used by the adapter and the tab-width math. It copies TAB_COUNT at
     * construction and again in setViewPagerSequence, so a later change to the static by another
     * instance reaches it only through that call.
     */
    private int firstIndex = ProStudioFragmentV2.TAB_COUNT;
    /**
     * Profile values as loaded: the reference that revert() and the disconnected branch of save()
     * restore, and what save() compares against to skip writes that change nothing.
     */
    private SoundProfileEffectData baseEffectData = null;

    /**
     * Buttons for the four speaker presets DIRECT, FOCUS, WIDE and SUPERWIDE; updatePresetButtons
     * clears all of them and then selects one.
     */
    private Button directButton = null;
    private Button focusButton = null;
    private Button optionButtonThree = null;
    private Button optionButtonFour = null;

    private TextView eaxDescText = null;
    private ImageView logoView = null;

    private ProStudioFragmentV2Listener listener = null;

    /**
     * Button for mode 1 (btn_mode_1); mode2Button is its pair.
     */
    private Button firstButton;

    /**
     * Installs a fresh ViewPagerAdapter, sizes the tab strip and places the pager. Tab width is
     * the available width divided by firstIndex; in the initialized branch that width is pageIndex
     * from updateOrientation, taking two thirds of it when activeMode is MODE_LANDSCAPE. Example:
     * 1080 px in portrait with 4 pages gives 270 px per tab.
     */
    private void setupViewPager(boolean wait)
    {
        Log.error(TAG, "[initDataSource]");
        if(viewPager != null) {
            viewPager.setChildMode(false);
            // With the offscreen limit equal to the page count, the pager keeps every page
            // instantiated at once.
            viewPager.setOffscreenPageLimit(firstIndex);
            pagerAdapter = new ViewPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            if(initialized) {
                if(tabStrip != null) {
                    // The measured pager width is only a starting value; both inner branches
                    // replace it.
                    int page_width = viewPager.getWidth();
                    if(this.initialized) {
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
                        // Integer division: 1080 with firstIndex 4 gives 270. A firstIndex of 0
                        // would throw ArithmeticException here.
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
                        // Used while initialized is false: 410 dp in pixels is the fallback when
                        // no ancestor has a positive width yet.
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
                        // e.g. 1080 px narrows to 648, and split across 4 pages gives 162 px per
                        // tab.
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
            // One page needs no tabs: the strip and logo are hidden and tabStrip is set to null,
            // so later notifyPageTabsChanged calls are skipped.
            if(firstIndex <= 1) {
                if(tabStrip != null) {
                    tabStrip.setVisibility(View.GONE);
                    tabStrip = null;
                }
                if(logoView != null) {
                    logoView.setVisibility(View.GONE);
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
                if(logoView != null) {
                    logoView.setVisibility(View.VISIBLE);
                }

                FrameLayout.LayoutParams pagerLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                        );
                if(pagerLayoutParams != null) {
                    if(Utils.displayMetrics == null)
                        Utils.displayMetrics = getResources().getDisplayMetrics();
                    // With tabs visible the pager starts 48 dp from the top instead of at 0.
                    pagerLayoutParams.topMargin = (int)Utils.dipToPixels(48f);
                    viewPager.setLayoutParams(pagerLayoutParams);
                }
            }
        }
    }

    /**
     * Like snapToStep, but a zero step defaults to 10 and a null device yields 0.0. Example with
     * step 10: 47 gives 4.7, rounded to 5, result 50; 45 gives 4.5, which Math.round also takes up
     * to 5, result 50.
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
                newValue = tempValue * step;
                Log.debug(TAG, "value " + value);
                Log.debug(TAG, "step " + step);
                Log.debug(TAG, "tempValue " + tempValue);
                Log.debug(TAG, "newValue " + newValue);
            }

        }
        return newValue;
    }

    /**
     * The first argument is the delay in milliseconds (300 from the preset buttons), action is the
     * requested preset and option the preset active when clicked. Without a device or manager it
     * does nothing; while disconnected it only shows the notice.
     */
    private synchronized  void sendRefreshDelayed(int type, int action, int option) {
        if(device != null) {
            if(deviceManager != null) {
                if(deviceManager.isConnected()) {
                    if(mUiHandler != null) {
                        // Cancels any queued message first, so a burst of calls produces only
                        // one refresh after the last call's delay.
                        mUiHandler.removeMessages(MSG_SET_AUDIOPHILE_EXA);
                        Object[] temp = {action, option};
                        mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(MSG_SET_AUDIOPHILE_EXA, temp), type);
                    }
                } else {
                    MainActivity.showDeviceNotConnected(getActivity());
                }
            }
        }
    }

    /**
     * Records a page change reported by setPrimaryItem. Unless forced, the previous currentMode
     * moves to lastIndex and currentMode becomes TAB_EQ; the tab strip then redraws its titles.
     * The guard makes repeated calls for the current page do nothing once created, while force
     * only redraws.
     */
    private void switchToModeNone(boolean force)
    {
        if(this.currentMode != TAB_EQ || !created || force) {
            // isStarted also covers an animator waiting on a start delay; before API 14 only
            // isRunning is available.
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
                this.currentMode = TAB_EQ;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    private void switchToSurroundTab(boolean force)
    {
        // Same switching rules as switchToModeNone, with TAB_SURROUND as the target.
        if(this.currentMode != TAB_SURROUND || !created || force) {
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
                this.currentMode = TAB_SURROUND;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    /**
     * Inverse of the compression mapping: 30 → 1, 70 → 2, 100 → 3, and 0 or any other level → 0.
     * Callers truncate the float first, so 69.9 becomes 69 and falls to 0.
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
        // Same switching rules as switchToModeNone, with TAB_DIALOGPLUS as the target.
        if(this.currentMode != TAB_DIALOGPLUS || !created || force) {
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
                this.currentMode = TAB_DIALOGPLUS;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    /**
     * Compares against device.activeSpeakerPresetCtrl, the device's last known preset; an equal
     * option does nothing. Otherwise the preset goes into mCurEffectData and save() runs with
     * isSyncing set. isDirty is not set, so save() skips its first block and goes straight to
     * sending SpeakerPresetSelectionCtrl SET.
     */
    private synchronized void selectSpeakerPreset(int option)
    {
        try	{
            if(device != null) {
                if(deviceManager.isConnected()) {
                    Log.debug(TAG, "[mIsChangingEXA selectSpeakerPresetCtrl]");
                    if(device.activeSpeakerPresetCtrl != option) {
                        mCurEffectData.mAudiophileEAXmode = option;
                        Log.debug(TAG, "[selectSpeakerPresetCtrl] presetID " + option);
                        isSyncing = true;
                        save();
                    }
                } else {
                    MainActivity.showDeviceNotConnected(getActivity());
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same rules as switchToModeNone, with TAB_SUPERWIDE as the target; setPrimaryItem calls it
     * for that page.
     */
    private void switchToAltMode(boolean force)
    {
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

    /**
     * Highlights one of the two mode buttons from device.hwButtonOptionState; a state matching
     * neither option leaves both buttons as they were.
     */
    private void updateHwButtonSelection() {
        try	{
            if(device != null){
                if(device.hwButtonOptionState == HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_1.getValue())
                {
                    if(firstButton != null) {
                        firstButton.setSelected(true);
                    }
                    if(mode2Button != null) {
                        mode2Button.setSelected(false);
                    }
                } else if(device.hwButtonOptionState == HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_2.getValue())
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
     * Clears all four preset buttons, then selects the one matching selectedPreset and swaps the
     * picture and description to match. An unknown value falls back to the DIRECT look, so one
     * button ends up selected whenever all four exist. Synchronized on the fragment, like
     * selectSpeakerPreset and the two scheduling methods.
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
        // Same switching rules as switchToModeNone, with TAB_SUPERWIDE_XFI as the target.
        if(this.currentMode != TAB_SUPERWIDE_XFI || !created || force) {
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
                this.currentMode = TAB_SUPERWIDE_XFI;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    /**
     * Redraws the dts controls from the device's cached fields rather than from mCurEffectData,
     * detaching the spinner and switch listeners while setting them so the redraw is not treated
     * as an edit. Any exception is caught and printed.
     */
    private void refreshDts() {
        Log.debug(TAG, "[refreshDts]");
        try	{
            if(device != null) {
                if(dtsDialplusSeekBar != null) {
                    dtsDialplusSeekBar.setProgress(device.dtsDialogControlLevel);
                }
                if(dtsDialplusText != null) {
                    dtsDialplusText.setText(String.valueOf(device.dtsDialogControlLevel));
                }
                if(dtsCompressionSpinner != null) {
                    dtsCompressionSpinner.setOnItemSelectedListener(null);
                    dtsCompressionSpinner.setSelection(toPresetIndex(device.dtsCompressionLevel));
                    dtsCompressionSpinner.setOnItemSelectedListener(dynamicRangeSelectedListener);
                }
                if(dtsEnableSwitch != null) {
                    dtsEnableSwitch.setOnCheckedChangeListener(null);
                    dtsEnableSwitch.setChecked(device.dtsEnableState);
                    dtsEnableSwitch.setOnCheckedChangeListener(switchListener);
                }
                if(dtsAltSwitch != null) {
                    dtsAltSwitch.setOnCheckedChangeListener(null);
                    dtsAltSwitch.setChecked(device.dtsAltState);
                    dtsAltSwitch.setOnCheckedChangeListener(switchListener);
                }
                // While dialog control is off on the device the bar, value and title dim to 0.3
                // and the bar stops taking input; the bar's listener also resets any movement to
                // the stored value.
                if(device.dtsDialogControlEnabled == false) {
                    dtsDialplusSeekBar.setAlpha(0.3f);
                    dtsDialplusText.setAlpha(0.3f);
                    dialogControlTitle.setAlpha(0.3f);
                    dtsDialplusSeekBar.setEnabled(false);
                    dialogControlDescription.setText(R.string.dts_dialog_control_description_disabled);
                } else {
                    dtsDialplusSeekBar.setAlpha(1.0f);
                    dtsDialplusText.setAlpha(1.0f);
                    dialogControlTitle.setAlpha(1.0f);
                    dtsDialplusSeekBar.setEnabled(true);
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
        // Same switching rules as switchToModeNone, with TAB_DOLBY as the target.
        if(this.currentMode != TAB_DOLBY || !created || force) {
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
                this.currentMode = TAB_DOLBY;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    /**
     * isBusy makes a second call before unregistering a no-op, which matters because
     * unregisterRefreshReceiver relies on it to unregister exactly once.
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
        // Same switching rules as switchToModeNone, with TAB_SUPERWIDE_ALT as the target.
        if(this.currentMode != TAB_SUPERWIDE_ALT || !created || force) {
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
                this.currentMode = TAB_SUPERWIDE_ALT;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    /**
     * Called from onPause. Unregistering a receiver that is not registered throws
     * IllegalArgumentException, which the isBusy check prevents.
     */
    private void unregisterRefreshReceiver() {
        if(isBusy) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        isBusy = false;
    }

    private void switchToSmartVolumeTab(boolean force)
    {
        // Same switching rules as switchToModeNone, with TAB_SMART_VOLUME as the target.
        if(this.currentMode != TAB_SMART_VOLUME || !created || force) {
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
                this.currentMode = TAB_SMART_VOLUME;
            }
            if(this.tabStrip != null) {
                tabStrip.notifyPageTabsChanged();
            }
        }
    }

    /**
     * Restores the profile to baseEffectData. When baseEffectData has an id, it rewrites and
     * reselects the stored profile and resends the button mode and speaker preset if the working
     * copy changed them. Then mCurEffectData becomes a fresh copy of the base, the views are
     * redrawn, all edit flags clear and the action panel hides.
     */
    private void revert() {
        Log.debug(TAG, "[revert] ");
        if(baseEffectData != null && baseEffectData.mId != null) {
            Log.debug(TAG, "first ");
            String audiophileTitle = SbxCardsManager.SbxProfileMainCards.getNameOrDefault(
                    getContext(), PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId),
                    "AudiophileBliss");

            // This local shadows the field of the same name; it holds the browsing profile index,
            // used as the storage slot.
            int currentMode = PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId);

            // If the base belongs to the browsing profile, the base itself is stored; otherwise
            // mOriginalEffectData is stored and the base's own id is reselected and committed.
            if(baseEffectData.mId.equalsIgnoreCase(audiophileTitle)) {
                Log.debug(TAG, "second ");
                Log.debug(TAG, "mDevice.EQ_ENABLED " + device.eq +
                        " mPrevEffectData.mEqEnabled " + baseEffectData.mEqEnabled);
                PreferencesUtils.saveCustomSoundProfile(getContext(), currentMode, mCurrentProfileName, baseEffectData);
                SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getContext());
                SbxCardsManager.SbxProfileMainCards.loadItems(getContext());
                SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getContext(), audiophileTitle);
                SbxCardsManager.SbxProfileMainCards.setActiveMalcolmProfile(getContext(), audiophileTitle, MalcolmProfileInformation.PROFILE_TYPE.DEVICE.getValue());
                SbxCardsManager.SbxProfileMainCards.commitEffect(getContext(), audiophileTitle);

                // Device-side settings are resent only when the edited copy differs from the base,
                // and this comparison must run before mCurEffectData is replaced below.
                if(mCurEffectData.mSuperwideXFImode != baseEffectData.mSuperwideXFImode) {
                    deviceManager.getRemoteManager().setHardwareButtonOption(
                            HardwareButton.OPERATIONS.HW_BTN_SET_ENABLE_STATE_OPTION.getValue(),
                            HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(),
                            baseEffectData.mSuperwideXFImode);
                }
                if(mCurEffectData.mAudiophileEAXmode != baseEffectData.mAudiophileEAXmode) {
                    Log.debug(TAG, "[revert] secondmCurEffectData.mAudiophileEAXmode " + mCurEffectData.mAudiophileEAXmode);
                    Log.debug(TAG, "[revert] second mPrevEffectData.mAudiophileEAXmode " + baseEffectData.mAudiophileEAXmode);
                    deviceManager.getRemoteManager().setSpeakerPresetSelectionCtrl(
                            SpeakerPresetSelectionCtrl.OPERATIONS.SET.getValue(),
                            baseEffectData.mAudiophileEAXmode);
                }
                SbxCardsManager.SbxProfileMainCards.isPresetLoaded = true;
            } else {
                Log.debug(TAG, "third");
                PreferencesUtils.saveCustomSoundProfile(getContext(), currentMode, mCurrentProfileName, mOriginalEffectData);
                SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getContext());
                SbxCardsManager.SbxProfileMainCards.loadItems(getContext());
                SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getContext(), baseEffectData.mId);
                SbxCardsManager.SbxProfileMainCards.setActiveMalcolmProfile(getContext(), audiophileTitle, MalcolmProfileInformation.PROFILE_TYPE.DEVICE.getValue());
                SbxCardsManager.SbxProfileMainCards.commitEffect(getContext(), baseEffectData.mId);

                if(mCurEffectData.mSuperwideXFImode != baseEffectData.mSuperwideXFImode) {
                    deviceManager.getRemoteManager().setHardwareButtonOption(
                            HardwareButton.OPERATIONS.HW_BTN_SET_ENABLE_STATE_OPTION.getValue(),
                            HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(),
                            baseEffectData.mSuperwideXFImode);
                }
                if(mCurEffectData.mAudiophileEAXmode != baseEffectData.mAudiophileEAXmode) {
                    Log.debug(TAG, "[revert] third mCurEffectData.mAudiophileEAXmode " + mCurEffectData.mAudiophileEAXmode);
                    Log.debug(TAG, "[revert] third mPrevEffectData.mAudiophileEAXmode " + baseEffectData.mAudiophileEAXmode);
                    deviceManager.getRemoteManager().setSpeakerPresetSelectionCtrl(
                            SpeakerPresetSelectionCtrl.OPERATIONS.SET.getValue(),
                            baseEffectData.mAudiophileEAXmode);
                }
            }
        }
        Log.debug(TAG, "fourth ");

        // A copy rather than the base itself, so later edits cannot alter baseEffectData; save()
        // puts the profile name back into mId when it writes.
        mCurEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(baseEffectData);
        mCurEffectData.mId = "";
        // Shared static slot that onActivityCreated reads back after a restore, so it must point
        // at the current working copy.
        SbxCardsManager.SbxProfileMainCards.previousEffectData = mCurEffectData;
        applyEffectData(mCurEffectData);
        isDirty = false;
        effectUpdatePending = false;
        isBassChanged = false;
        eqUpdatePending = false;
        hideActionPanel();
        try	{
            if(listener != null) {
                // titles.get throws for an index out of range; the catch keeps that from failing
                // revert after the state is already restored.
                listener.onNameSelected(SbxCardsManager.SbxProfileMainCards.titles.get(selectedProfileIndex));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * -1 until updateOrientation sets MODE_PORTRAIT or MODE_LANDSCAPE; setupViewPager compares it
     * with 2, the landscape value.
     */
    private int activeMode = -1;

    private static final int MODE_PORTRAIT = 1;
    private static final int MODE_LANDSCAPE = 2;

    /**
     * Page positions of each effect. They are public static fields that setViewPagerSequence
     * overwrites, so all instances share them; a position at or beyond TAB_COUNT is never shown
     * because the adapter's count is firstIndex.
     */
    public static int TAB_EQ = 0;
    public static int TAB_CRYSTALIZER = 2;
    public static int TAB_SURROUND = 3;
    public static int TAB_DIALOGPLUS = 4;
    public static int TAB_SMART_VOLUME = 5;
    public static int TAB_DOLBY = 6;
    public static int TAB_SUPERWIDE_XFI = 7;
    public static int TAB_SUPERWIDE_ALT = 8;
    /**
     * Page count; firstIndex copies it.
     */
    public static int TAB_COUNT = 1;
    /**
     * True while the revert action should be visible: refreshToolbar sets it, hideActionPanel
     * clears it, and onSaveInstanceState stores it under editmode.
     */
    private boolean editMode = false;
    private View headerView = null;
    /**
     * Slid into view by refreshToolbar on the non-initialized path and hidden by hideActionPanel.
     */
    private View bottomPanel = null;
    /**
     * Set by the button-mode message so the next save() stores the profile and sends the button
     * mode; save() clears it.
     */
    private boolean needsApply = false;
    private AnimatorSet fadeOutAnimator = null;
    /**
     * Last requested page, set by setCurrentTab and setViewPagerSequence and compared by
     * onTabSelected to skip moves to the current page.
     */
    private int mCurTabPage = 0;
    public int currentTab;
    /**
     * While false, reloadEffects also jumps to the page given by device.modeIndex.
     */
    private boolean effectsLoaded = false;

    /**
     * Persists mCurEffectData in three independent stages. With isDirty, a disconnected device
     * drops the edit, while a connected one skips an edit identical to the base unless the copy
     * already carries the profile name, and otherwise stores, selects and commits the copy and
     * refreshes the toolbar. With needsApply the copy is stored again and the button mode sent;
     * with isSyncing it is stored and the speaker preset sent.
     */
    private void save() {
        if (isDirty) {
            Log.debug(TAG, "[save]");
            // Without a connection the edit is not kept: the working copy is reset to
            // baseEffectData and redrawn before the notice shows.
            if (!deviceManager.isConnected()) {
                mCurEffectData = SbxProfileMainCards.copyEffectData(baseEffectData);
                mCurEffectData.mId = "";
                SbxProfileMainCards.previousEffectData = mCurEffectData;
                applyEffectData(mCurEffectData);
                isDirty = false;
                MainActivity.showDeviceNotConnected(getActivity());
                // This early return skips the flag resets below, so needsApply and isSyncing stay
                // set for a later call.
                return;
            }
            else {
                // The stored name of the browsing profile, or a fixed fallback name, becomes the
                // id the copy is saved under.
                final String tagName = SbxProfileMainCards.getNameOrDefault(getContext(), PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId), "BlasterX");
                int currentIndex = PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId);

                // Skips writes that change nothing, e.g. a slider moved away and back before
                // release; a copy whose id already equals the profile name is written anyway.
                if ((mCurEffectData.mId == null || !mCurEffectData.mId.equalsIgnoreCase(tagName)) && SbxProfileMainCards.effectsEqual(mCurEffectData, baseEffectData)) {
                    isDirty = false;
                    return;
                }

                // EQ is marked enabled on every save, whatever the loaded profile held.
                mCurEffectData.mEqEnabled = true;

                Log.debug(TAG, "save() mCurEffectData.mEqPresetIndex " + mCurEffectData.mEqPresetIndex);
                Log.debug(TAG, "save() mCurEffectData.mEqPreset " + mCurEffectData.mEqPreset);
                for (int indx = 0; indx < mCurEffectData.mGains.length; indx++) {
                    Log.debug(TAG, "save() mCurEffectData.mGains " + indx + " " + mCurEffectData.mGains[indx]);
                }
                Log.debug(TAG, "save() mCurEffectData.roar " + mCurEffectData.roar);
                Log.debug(TAG, "save() mCurEffectData.mEqEnabled " + mCurEffectData.mEqEnabled);
                Log.debug(TAG, "save() mCurEffectData.mSvmEnabled " + mCurEffectData.mSvmEnabled);
                Log.debug(TAG, "save() mCurEffectData.mSvmStrength " + mCurEffectData.mSvmStrength);
                Log.debug(TAG, "save() mCurEffectData.mSvmMode " + mCurEffectData.mSvmMode);
                Log.debug(TAG, "save() mCurEffectData.mDialogPlusEnabled " + mCurEffectData.mDialogPlusEnabled);
                Log.debug(TAG, "save() mCurEffectData.mDialogPlusStrength " + mCurEffectData.mDialogPlusStrength);
                Log.debug(TAG, "save() mCurEffectData.mDialogPlusMode " + mCurEffectData.mDialogPlusMode);
                Log.debug(TAG, "save() mCurEffectData.mSurroundEnabled " + mCurEffectData.mSurroundEnabled);
                Log.debug(TAG, "save() mCurEffectData.mSurroundStrength " + mCurEffectData.mSurroundStrength);
                Log.debug(TAG, "save() mCurEffectData.mSurroundMode " + mCurEffectData.mSurroundMode);
                Log.debug(TAG, "save() mCurEffectData.mDolbyProcessingMode " + mCurEffectData.mDolbyProcessingMode);
                Log.debug(TAG, "save() mCurEffectData.mDolbyProcessStrength " + mCurEffectData.mDolbyProcessStrength);

                mCurEffectData.mId = tagName;
                // mCurrentProfileName, normally the device id, is the storage key beside the
                // profile index.
                PreferencesUtils.saveCustomSoundProfile(getContext(), currentIndex, mCurrentProfileName, mCurEffectData);
                // The effect and card lists are reloaded after the write and before the name is
                // selected and committed, so the selection works on the freshly stored data.
                SpeakerSoundProfileEffects.loadEffects(getContext());
                SbxProfileMainCards.loadItems(getContext());
                SbxProfileMainCards.saveSelectedValue(getContext(), tagName);
                SbxProfileMainCards.commitEffect(getContext(), tagName);

                Log.debug(TAG, "SAVE to profileNameTag : " + tagName + " browseIndex : " + currentIndex);
                SbxProfileMainCards.isPresetLoaded = true;
                refreshToolbar();

                // Analytics errors, including a ClassCastException if the application object is
                // not SbxApplication, are caught so they never undo a completed save.
                try {
                    SbxApplication app = (SbxApplication) getActivity().getApplicationContext();
                    AnalyticsUtils.sendEqPreset(app, 0);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }

        }
        // Reached on every connected path, so isDirty is false whenever save() returns normally.
        isDirty = false;

        // Runs even when isDirty was false, which is the case after a button-mode message since
        // that only sets needsApply.
        if (needsApply) {
            final String tagName = SbxProfileMainCards.getNameOrDefault(getContext(), PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId), "BlasterX");
            int currentIndex = PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId);

            mCurEffectData.mId = tagName;
            PreferencesUtils.saveCustomSoundProfile(getContext(), currentIndex, mCurrentProfileName, mCurEffectData);
            SpeakerSoundProfileEffects.loadEffects(getContext());
            SbxProfileMainCards.loadItems(getContext());
            SbxProfileMainCards.saveSelectedValue(getContext(), tagName);

            deviceManager.getRemoteManager().setHardwareButtonOption(HardwareButton.OPERATIONS.HW_BTN_SET_ENABLE_STATE_OPTION.getValue(), HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(), mCurEffectData.mSuperwideXFImode);

            Log.debug(TAG, "SAVE to profileNameTag : " + tagName + " browseIndex : " + currentIndex);
            SbxProfileMainCards.isPresetLoaded = true;
            refreshToolbar();
        }
        needsApply = false;

        // Set only by selectSpeakerPreset; sends the preset stored in the copy and saves the
        // profile with it.
        if (isSyncing) {
            final String tagName = SbxProfileMainCards.getNameOrDefault(getContext(), PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId), "BlasterX");
            int currentIndex = PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId);

            mCurEffectData.mId = tagName;
            PreferencesUtils.saveCustomSoundProfile(getContext(), currentIndex, mCurrentProfileName, mCurEffectData);
            SpeakerSoundProfileEffects.loadEffects(getContext());
            SbxProfileMainCards.loadItems(getContext());
            SbxProfileMainCards.saveSelectedValue(getContext(), tagName);
            deviceManager.getRemoteManager().setSpeakerPresetSelectionCtrl(SpeakerPresetSelectionCtrl.OPERATIONS.SET.getValue(), mCurEffectData.mAudiophileEAXmode);
            Log.debug(TAG, "SAVE to profileNameTag : " + tagName + " browseIndex : " + currentIndex);
            SbxProfileMainCards.isPresetLoaded = true;
            refreshToolbar();
        }
        isSyncing = false;
    }

    /**
     * Records orientation in activeMode and the usable size in pageIndex (width) and currentTab
     * (height), both in pixels. Display metrics are the first guess; where the configuration
     * reports dp sizes they replace it, converted and rounded, e.g. 360 dp at density 3 gives
     * 1080.5, truncated to 1080 px.
     */
    private void updateOrientation() {
        int screenHeight, screenWidth;
        Configuration configuration = getContext().getResources().getConfiguration();
        int currentOrientationSetting = configuration.orientation;
        // Only logs; the values below are recomputed either way.
        if (currentOrientationSetting == activeMode) {
            Log.debug(TAG, "[updateOrientation] unchanged.");
        }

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int swdp, wdp, hdp;
            swdp = configuration.smallestScreenWidthDp;
            wdp = configuration.screenWidthDp;
            hdp = configuration.screenHeightDp;
            if (wdp > 0 && hdp > 0) {
                pageIndex = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wdp, dm) + 0.5f);
                currentTab = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, hdp, dm) + 0.5f);
                Log.debug(TAG, "[updateOrientation] sw" + swdp + " " + wdp + "x" + hdp);
            }
        }
    }

    /**
     * Replaces the working copy with a fresh copy of the stored effect for the browsing profile (a
     * fixed default name when unset), redraws, and clears all edit flags; baseEffectData is left
     * as it was. The REFRESH_VIEW broadcast calls it only when there are no unsaved edits.
     */
    private void reloadEffects() {
        Log.debug(TAG, "[reloadEffects]");
        Log.debug(TAG, "");
        mCurEffectData = SbxProfileMainCards.copyEffectData(
                SbxProfileMainCards.getEffectData(
                        SbxProfileMainCards.getNameOrDefault(
                                getContext(),
                                PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId),
                                "AudiophileBliss"
                        )
                )
        );
        mCurEffectData.mId = "";

        SbxProfileMainCards.previousEffectData = mCurEffectData;
        applyEffectData(mCurEffectData);

        isDirty = false;
        effectUpdatePending = false;
        isBassChanged = false;
        eqUpdatePending = false;

        int posID = PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId);
        Log.debug(TAG, "[reloadEffects] pos " + posID + " tag : " + SbxProfileMainCards.getNameOrDefault(getContext(),posID,"AudiophileBliss"));
        updateHwButtonSelection();

        // Also moves to the device's current mode page while effectsLoaded is false.
        if(device != null && !effectsLoaded){
            onTabSelected(device.modeIndex);
        }
    }

    /**
     * Shows at most one prompt: with device.superWideOn the on-prompt appears and ll_visual dims
     * to 0.5, otherwise the off-prompt appears and the profile frame dims. Without a device both
     * prompts hide and nothing is dimmed.
     */
    private void updateSwitchVisibility() {
        if (device != null) {
            if (device.superWideOn) {
                if (ll_prompt != null) ll_prompt.setVisibility(View.GONE);
                if (profileFrame != null) profileFrame.setAlpha(1);
                if (ll_prompt_on != null) ll_prompt_on.setVisibility(View.VISIBLE);
                if (ll_visual != null) ll_visual.setAlpha((float) 0.5);
            } else {
                if (ll_prompt != null) ll_prompt.setVisibility(View.VISIBLE);
                if (profileFrame != null) profileFrame.setAlpha((float) 0.5);
                if (ll_prompt_on != null) ll_prompt_on.setVisibility(View.GONE);
                if (ll_visual != null) ll_visual.setAlpha(1);
            }
        } else {
            if (ll_prompt != null) ll_prompt.setVisibility(View.GONE);
            if (profileFrame != null) profileFrame.setAlpha(1);
            if (ll_prompt_on != null) ll_prompt_on.setVisibility(View.GONE);
            if (ll_visual != null) ll_visual.setAlpha(1);
        }
    }

    /**
     * Sets the page to open and returns this, so it can be chained with setViewPagerSequence.
     */
    public Fragment setCurrentTab(int i) {
        mCurTabPage = i;
        return this;
    }

    /**
     * Assigns each effect's page position and the page count, before the view is created. The
     * positions are static and apply to every instance; only firstIndex and mCurTabPage are per
     * instance. The log above prints the old values that these assignments replace.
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
     * Shows the revert action after a save. On the initialized path it sets editMode, updates the
     * toolbar's revert item and asks the activity to rebuild its options menu; otherwise it slides
     * bottomPanel in, skipping when it is already visible.
     */
    public void refreshToolbar() {
        if (initialized) {
            editMode = true;
            updateRevertItem();
            getActivity().invalidateOptionsMenu();
        }
        else if (bottomPanel != null && bottomPanel.getVisibility() != View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (fadeOutAnimator != null && fadeOutAnimator.isStarted()) fadeOutAnimator.end();
            }
            else {
                if (fadeOutAnimator != null && fadeOutAnimator.isRunning()) fadeOutAnimator.end();
            }

            // The listener shows the panel at start and end, and drops the animator reference on
            // end so the next call builds a new one.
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
                    bottomPanel.setVisibility(View.VISIBLE);
                }
            });
            fadeOutAnimator.start();
            editMode = true;
        }
    }

    /**
     * Reverse of refreshToolbar: hides the revert item and, if present, bottomPanel without
     * animation.
     */
    public void hideActionPanel() {
        if (initialized) {
            editMode = false;
            updateRevertItem();
            getActivity().invalidateOptionsMenu();
        }

        if (bottomPanel != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (fadeOutAnimator != null && fadeOutAnimator.isStarted()) fadeOutAnimator.end();
            }
            else {
                if (fadeOutAnimator != null && fadeOutAnimator.isRunning()) fadeOutAnimator.end();
            }
            // Hidden after ending the animator, because ending it runs the end listener, which
            // makes the panel visible again.
            bottomPanel.setVisibility(View.GONE);
            editMode = false;
        }
    }

    /**
     * Moves the pager to the page whose position equals tab. Positions are tested in the order EQ,
     * crystalizer, surround, dialog plus, TAB_SUPERWIDE_ALT, dolby, smart volume, TAB_SUPERWIDE,
     * so if two share a value the first wins. Before the pager exists it only records the page in
     * mCurTabPage.
     */
    public void onTabSelected(int tab) {
        Log.error(TAG, "[onTabSelected]");

        try {
            if(tab == TAB_EQ) {
                if(mCurTabPage != TAB_EQ || !created) {
                    // Smooth scrolling only after creation, so the first selection jumps straight
                    // to the page.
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

    /**
     * Inflates the revert menu into the toolbar and routes its clicks to onOptionsItemSelected, so
     * revert works from the toolbar as well. onResume calls it each time, and clearMenu in onPause
     * removes the items so they do not pile up.
     */
    public void setupActionMenu() {
        if(toolbar != null) {
            toolbar.inflateMenu(R.menu.prostudio_actionmode);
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
     * Uses the same change test as onTabSelected; an id matching no position counts as changed, is
     * passed on, and matches nothing there.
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
     * Shows the toolbar's revert item exactly while editMode is set.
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

    /**
     * The click listener is removed before the items are cleared, so no toolbar click reaches this
     * fragment after pause.
     */
    public void clearMenu() {
        if(toolbar != null) {
            toolbar.setOnMenuItemClickListener(null);
            Menu menu = toolbar.getMenu();
            if(menu != null) menu.clear();
        }
    }

    /**
     * With initialized this is the host activity, otherwise the context field; the rest of the
     * class uses it for resources and storage. getActivity() returns null while detached, so calls
     * after onDetach get null.
     */
    @Override
    public Context getContext() {
        return initialized ? getActivity() : context;
    }
	public static int tabSuperwide          = 8;

	public int profileIndex;
	private GridLayoutManager mLayoutManager;
	private String[] dolbyDynamicRangeArray;
	private String[] dynamicRangeCompressionArray;
	/**
	 * Prompt layouts for the two superWideOn states and the views they dim; updateSwitchVisibility
	 * and the two close buttons switch them.
	 */
	private LinearLayout ll_prompt_on;
	private LinearLayout ll_visual;
	private ImageButton mPromptOnImage;
	private LinearLayout ll_prompt;
	private FrameLayout profileFrame;
	private ImageButton mPromptOffImage;
	/**
	 * Layout class set in onActivityCreated: on API 13 and later a smallest width of 600 dp or
	 * more marks a tablet in portrait or landscape, anything narrower a phone.
	 */
	private boolean mIsTabletLandscape = false;
	private boolean mIsTabletPortrait = false;
	private boolean isPhoneLayout = true;
	/**
	 * Container passed to onCreateView on the non-initialized path; views are looked up from it
	 * there instead of from getView().
	 */
	private View rootView = null;
	/**
	 * Profile position chosen in onActivityCreated; its title is reported to the listener when not
	 * in edit mode.
	 */
	private int lastPage = 0;
	private boolean isFreshStart = true;
	/**
	 * Non-null while an action mode runs; onDestroyActionMode clears it and onSaveInstanceState
	 * records whether it was set.
	 */
	private ActionMode actionMode = null;
	private View eqSub1 = null;
	private View eqSub2 = null;
	private View eqTitle = null;
	private LinearLayout eqTabPage = null;
	private LinearLayout superwideTabPage = null;
	private FrameLayout superwideXfiTabPage = null;
	private FrameLayout dtsTabPage = null;
	private FrameLayout surroundTabPage = null;
	private FrameLayout dialogPlusTabPage = null;
	private FrameLayout dolbyTabPage = null;
	private FrameLayout smartVolumeTabPage = null;
	private TextView trebleMin = null;
	private DialSeekBarView ad1dcCrystalizer = null;
	private DialSeekBarView ad1dcSurround = null;
	private DialSeekBarView ad1dcDialogPlus = null;
	private DialSeekBarView ad1dcSmartVolume = null;
	private TextView crystalizerText = null;
	private TextView crystalizerSubText = null;
	private TextView surroundText = null;
	private TextView surroundSubText = null;
	private TextView dialogplusText = null;
	private TextView dialogplusSubText = null;
	private TextView dolbyText = null;
	private TextView dolbySubText = null;
	private TextView smartVolumeText = null;
	private TextView smartVolumeSubText = null;
	private SwitchCompat switchDynamicRangeUpMix = null;
	private SwitchCompat switchVirtualizer = null;
	private SwitchCompat switchPostProcessor = null;
	private SwitchCompat switchLegacyDecode = null;
	private SwitchCompat switchLoudnessManagement = null;
	private SlideSeekBarView dolbySeekBarScale = null;
	private Spinner mSpinnerDolbyDynamicRange = null;
	private ArrayAdapter<String> mSpinnerDolbyDynamicRangeAdapter = null;
	private DialSeekBarView ad1dcDolby = null;
	private SlideSeekBarView dtsDialplusSeekBar = null;
	private Switch dtsNeuralxSwitch = null;
	private TextView dtsDialplusText = null;
	private ArrayAdapter<String> dtsDynamicRangeCompressionAdapter = null;
	private EQView eqWidget = null;
	private Spinner eqSpinner = null;
	private ArrayAdapter<String> eqArrayAdapter = null;
	private View bottomSection = null;
	private Button mRevertButton = null;
	private RecyclerView voicingList = null;
	private VoicingAdapter voicingAdapter = null;
	private boolean isEqChanged = false;
	private boolean isTrebleChanged = false;
	private int currentPage = 0;
	/**
	 * A separate copy of the stored profile effect, which revert() writes back when
	 * baseEffectData's id is not the profile's name; shared across restores through
	 * pendingEffectData.
	 */
	private SoundProfileEffectData mOriginalEffectData = null;
	/**
	 * Storage key for the custom profile and the custom EQ gains.
	 */
	private String mCurrentProfileName = "";
	/**
	 * Last custom EQ curve, written to preferences on each graph, bass or treble change and read
	 * back when CustomEQ is picked.
	 */
	private float [] mCustomEqGains = new float[BassTreble.bandCount];
	private ImageView ImageView_15_2_superWide = null;

	public View.OnClickListener mEQSub1ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.error("AvatarConnect.ProStudioFragmentV2", "[mEQSub1ClickListener]");
		}
	};

	public View.OnClickListener mEQSub2ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.error("AvatarConnect.ProStudioFragmentV2", "[mEQSub2ClickListener]");
		}
	};

	/**
	 * Builds the editor once the view exists: picks the layout class, finds the toolbar, loads or
	 * restores the effect data, looks up every control, wires their listeners, then applies the
	 * data, sets up the pager, selects the saved page and syncs toolbar, prompts and dts state.
	 * created becomes true only at the end, so the page selection inside still counts as the first
	 * one.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.error("AvatarConnect.ProStudioFragmentV2", "[onActivityCreated]");
		if( initialized ) 
			super.onActivityCreated(savedInstanceState);
		
		// The device is read before any branch because the profile index and storage key below
		// come from device.deviceId.
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		
		if( initialized) {
		
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
				mIsTabletLandscape = false;
				mIsTabletPortrait = false;
	            isPhoneLayout = false;
	            // for tablet-specific settings
	            Configuration config = getContext().getResources().getConfiguration();
	            if( config.smallestScreenWidthDp >= 600) {
	                if( config.orientation == Configuration.ORIENTATION_PORTRAIT ) {
	                	mIsTabletPortrait = true;
	                }
	                else {
	                    mIsTabletLandscape = true;
	                }
	            } 
	            else {
	            	isPhoneLayout = true;
	            }
			}
		}
		else {
            mIsTabletLandscape = false;
            mIsTabletPortrait = false;
            isPhoneLayout = true;
		}
		
		if ( initialized ) {
			try {
				// Toolbar of the enclosing now playing view
				View view = (View) getView().getParent().getParent();
				if (view != null)
					toolbar = (Toolbar) view.findViewById(R.id.nowplaying_toolbar);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		int tab;
		int position;
		// A restore is taken only when the shared previousEffectData also survived; otherwise the
		// bundle is ignored and the profile is loaded fresh, since the effect data is kept in
		// SbxProfileMainCards statics rather than in the bundle.
		if (savedInstanceState != null && SbxCardsManager.SbxProfileMainCards.previousEffectData != null) {

			isFreshStart = false;
			mIsRestored = true;
			// position and tab were written by onSaveInstanceState from lastTab and currentMode.
			position = savedInstanceState.getInt("position", 0);
			tab = savedInstanceState.getInt("tab", 0);
			if(initialized && savedInstanceState.getBoolean("editmode", false)) {
				setupActionMenu();
			}
			
			// The four values come back from the statics that the fresh-start branch filled, so
			// the same objects are edited again.
			baseEffectData = SbxCardsManager.SbxProfileMainCards.currentEffectData;
			mCurEffectData = SbxCardsManager.SbxProfileMainCards.previousEffectData;
			mOriginalEffectData = SbxCardsManager.SbxProfileMainCards.pendingEffectData;
			mCurrentProfileName = SbxCardsManager.SbxProfileMainCards.selectedProfile;
            Log.debug("AvatarConnect.ProStudioFragmentV2", "[savedInstanceState] mCurEffectData.mSurroundMode " + mCurEffectData.mSurroundMode );

		} else {
	        // Effects are loaded before the name and effect lookups below.
	        SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getContext());
	        String profileNameTag = SbxCardsManager.SbxProfileMainCards.getNameOrDefault(getContext(), PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId), "AudiophileBliss");
			isFreshStart = true;
			mIsRestored = false;
			position = PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceId);
			
			Log.debug("AvatarConnect.ProStudioFragmentV2", "profileNameTag : "+ profileNameTag);
			Log.debug("AvatarConnect.ProStudioFragmentV2", "pos : " + position);
            tab = currentPage;

			SoundProfileEffectData effect = SbxCardsManager.SbxProfileMainCards.getEffectData(profileNameTag);
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mSurroundMode " + effect.mSurroundMode );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyEnabled " + effect.mDolbyEnabled );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyProcessStrength " + effect.mDolbyProcessStrength );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyProcessingMode " + effect.mDolbyProcessingMode );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyDynamicRangeCtl " + effect.mDolbyDynamicRangeCtl );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyDynamicRangeScale " + effect.mDolbyDynamicRangeScale );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbySurroundUpMix " + effect.mDolbySurroundUpMix );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbySurroundVirtualizer " + effect.mDolbySurroundVirtualizer );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyContentPostProcess " + effect.mDolbyContentPostProcess );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyLegacyDecode " + effect.mDolbyLegacyDecode);
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyLoudnessManagement " + effect.mDolbyLoudnessManagement );

			// Three separate copies: baseEffectData is the untouched reference, mCurEffectData the
			// editable one with its id cleared, and mOriginalEffectData a second copy of the
			// stored effect for revert().
			baseEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(effect);
			mCurEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(baseEffectData);
			mCurEffectData.mId = "";
			mOriginalEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(SbxCardsManager.SbxProfileMainCards.getEffectData(profileNameTag));
			// Custom EQ gains are stored and read under the device's id, as the profile loader reads them.
			mCurrentProfileName = device.deviceId;

			// Published to the shared statics so that a restored instance picks up these same
			// objects.
			SbxCardsManager.SbxProfileMainCards.currentEffectData = baseEffectData;
			SbxCardsManager.SbxProfileMainCards.previousEffectData = mCurEffectData;
			SbxCardsManager.SbxProfileMainCards.pendingEffectData = mOriginalEffectData;
			SbxCardsManager.SbxProfileMainCards.selectedProfile = mCurrentProfileName;
            Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] mCurEffectData.mSurroundMode " + mCurEffectData.mSurroundMode );
		}		
		
	    if( initialized ) {
	        // eqSub1 and the EQ title are hidden on this path only; the rootView path leaves them
	        // as inflated.
	        eqSub1 = getView().findViewById(R.id.eqSub1);
	        if (eqSub1 != null) {
	        	eqSub1.setVisibility(View.GONE);
	        }
	        eqSub2 = getView().findViewById(R.id.eqSub2);
	        
	        eqTitle = (TextView) getView().findViewById(R.id.prostudio_eq_title_text);
	        if (eqTitle != null)
	        	eqTitle.setVisibility(View.GONE);
	
			logoView = (ImageView) getView().findViewById(R.id.pager_tab_strip_bg);
	        tabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.pager_tab_strip);
	        viewPager = (ViewPagerChild) getView().findViewById(R.id.pager);
		    eqTabPage = (LinearLayout) getView().findViewById(R.id.prostudio_eq_tabpage);
	        crystalizerTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_crystalizer_tabpage);
	        surroundTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_surround_tabpage);
	        dialogPlusTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_dialogplus_tabpage);
	        dolbyTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_dolby_tabpage);
	        dtsTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_dts_tabpage);
	        superwideTabPage = (LinearLayout) getView().findViewById(R.id.prostudio_15_2_superwide_tabpage);
	        superwideXfiTabPage  = (FrameLayout) getView().findViewById(R.id.prostudio_superwide_xfi_tabpage);
	        smartVolumeTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_svm_tabpage);    
	        
	        bassSeekBar = (SlideSeekBarView) getView().findViewById(R.id.prostudio_bass);
	        trebleSeekBar = (SlideSeekBarView) getView().findViewById(R.id.prostudio_treble);
	        this.mLabelBassMin = (TextView) getView().findViewById(R.id.prostudio_bass_min);
	        this.mLabelBassMax = (TextView) getView().findViewById(R.id.prostudio_bass_max);
	        this.trebleMin = (TextView) getView().findViewById(R.id.prostudio_treble_min);
	        this.mLabelTrebleMax = (TextView) getView().findViewById(R.id.prostudio_treble_max);
	        
	        ad1dcCrystalizer = (DialSeekBarView) getView().findViewById(R.id.prostudio_crystalizer);
	        ad1dcSurround    = (DialSeekBarView) getView().findViewById(R.id.prostudio_surround);
	        ad1dcDialogPlus  = (DialSeekBarView) getView().findViewById(R.id.prostudio_dialogplus);
	        ad1dcDolby       = (DialSeekBarView) getView().findViewById(R.id.prostudio_dolby);
	        ad1dcSmartVolume = (DialSeekBarView) getView().findViewById(R.id.prostudio_svm);
	        switchDynamicRangeUpMix = (SwitchCompat) getView().findViewById(R.id.dolby_dynamic_upmix_switch);
	        switchVirtualizer = (SwitchCompat) getView().findViewById(R.id.dolby_surround_virtualizer_switch);
	        switchPostProcessor = (SwitchCompat) getView().findViewById(R.id.dolby_content_postprocess_switch);
	        switchLegacyDecode = (SwitchCompat) getView().findViewById(R.id.dolby_legacy_decode_switch);
	        switchLoudnessManagement = (SwitchCompat) getView().findViewById(R.id.dolby_loudness_management_switch);
	        dolbySeekBarScale = (SlideSeekBarView) getView().findViewById(R.id.dolby_slider_scale);
	        dolbyValueText = (TextView) getView().findViewById(R.id.dolby_range_control_scale_value);
	        mSpinnerDolbyDynamicRange = (Spinner)getView().findViewById(R.id.dolby_range_control_dropdown);

	        directButton = (Button) getView().findViewById(R.id.btn_direct);
		    focusButton = (Button) getView().findViewById(R.id.btn_focus);
		    optionButtonThree = (Button) getView().findViewById(R.id.btn_wide);
		    optionButtonFour = (Button) getView().findViewById(R.id.btn_superwide);

	        eaxDescText = (TextView) getView().findViewById(R.id.eax_desc);
		    ImageView_15_2_superWide = (ImageView) getView().findViewById(R.id.image_view_15_2_superwide);
			
			dtsDialplusSeekBar = (SlideSeekBarView) getView().findViewById(R.id.dtsDialogControlSeekBar);
			dtsCompressionSpinner = (Spinner) getView().findViewById(R.id.dtsDynamicRangeCompressionSpinner);
			dtsNeuralxSwitch = (Switch) getView().findViewById(R.id.dtsNeuralXSwitch);
			dtsSuperWideSwitch = (Switch) getView().findViewById(R.id.dtsSuperWideSwitch);
	        
			dtsDialplusText = (TextView) getView().findViewById(R.id.dtsDialogControlValue);
			dialogControlTitle = (TextView) getView().findViewById(R.id.dialog_control_title);
			dialogControlDescription = (TextView) getView().findViewById(R.id.dialog_control_description);
	        crystalizerText = (TextView) getView().findViewById(R.id.prostudio_crystalizer_value);
	        crystalizerSubText = (TextView) getView().findViewById(R.id.prostudio_crystalizer_value2);
	        surroundText = (TextView) getView().findViewById(R.id.prostudio_surround_value);
	        surroundSubText = (TextView) getView().findViewById(R.id.prostudio_surround_value2);
	        dialogplusText = (TextView) getView().findViewById(R.id.prostudio_dialogplus_value);
	        dialogplusSubText = (TextView) getView().findViewById(R.id.prostudio_dialogplus_value2);
	        dolbyText = (TextView) getView().findViewById(R.id.prostudio_dolby_value);
	        dolbySubText = (TextView) getView().findViewById(R.id.prostudio_dolby_value2);
	        smartVolumeText = (TextView) getView().findViewById(R.id.prostudio_svm_value);
	        smartVolumeSubText = (TextView) getView().findViewById(R.id.prostudio_svm_value2);
	        firstButton = (Button) getView().findViewById(R.id.btn_mode_1);
	        mode2Button = (Button) getView().findViewById(R.id.btn_mode_2);
	        ll_prompt = (LinearLayout) getView().findViewById(R.id.linear_layout_xfi_off_prompt);
		    profileFrame = (FrameLayout) getView().findViewById(R.id.sbx_profile_frame);
	        mPromptOffImage = (ImageButton)getView().findViewById(R.id.img_close_prompt);
		    // These four listeners are set without null checks, so the layout must contain
		    // btn_mode_1, btn_mode_2 and both close images.
		    firstButton.setOnClickListener(buttonClickListener);
		    mode2Button.setOnClickListener(buttonClickListener);
	        mPromptOffImage.setOnClickListener(buttonClickListener);
	        ll_prompt_on = (LinearLayout) getView().findViewById(R.id.linear_layout_xfi_on_prompt);
	        ll_visual = (LinearLayout) getView().findViewById(R.id.layout_visual);
	        mPromptOnImage = (ImageButton)getView().findViewById(R.id.img_close_prompt_xfi_on);
	        mPromptOnImage.setOnClickListener(buttonClickListener);
	        eqWidget = (EQView) getView().findViewById(R.id.prostudio_eq_graph);
	        eqSpinner = (Spinner) getView().findViewById(R.id.prostudio_eq_spinner);
	        voicingList = (RecyclerView) getView().findViewById(R.id.voicing_list);
	        bottomSection = getView().findViewById(R.id.revert_frame);
	        mRevertButton = (Button) getView().findViewById(R.id.revert_button);

	        // If these titles use marquee ellipsizing, being selected is what starts the
	        // scrolling.
	        TextView crystalizerTextVi = (TextView) getView().findViewById(R.id.prostudio_crystalizer_text);
	        if (crystalizerTextVi != null) {
	            crystalizerTextVi.setSelected(true);
	        }
	        TextView surroundTextVi = (TextView) getView().findViewById(R.id.prostudio_surround_text);
	        if (surroundTextVi != null) {
	        	surroundTextVi.setSelected(true);
	        }
	        TextView dialogPlusTextVi = (TextView) getView().findViewById(R.id.prostudio_dialogplus_text);
	        if (dialogPlusTextVi != null) {
	        	dialogPlusTextVi.setSelected(true);
	        }
	    }
	    else {
	        // Same lookups against rootView, the container given to onCreateView.
	        eqSub1 = rootView.findViewById(R.id.eqSub1);
	        eqSub2 = rootView.findViewById(R.id.eqSub2);

	        eqTitle = (TextView) rootView.findViewById(R.id.prostudio_eq_title_text);
	        logoView = (ImageView) rootView.findViewById(R.id.pager_tab_strip_bg);
	        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.pager_tab_strip);
	        viewPager = (ViewPagerChild) rootView.findViewById(R.id.pager);
	        eqTabPage = (LinearLayout) rootView.findViewById(R.id.prostudio_eq_tabpage);

	        superwideTabPage = (LinearLayout) rootView.findViewById(R.id.prostudio_15_2_superwide_tabpage);
	        superwideXfiTabPage  = (FrameLayout) rootView.findViewById(R.id.prostudio_superwide_xfi_tabpage);
	        crystalizerTabPage = (FrameLayout) rootView.findViewById(R.id.prostudio_crystalizer_tabpage);
	        surroundTabPage = (FrameLayout) rootView.findViewById(R.id.prostudio_surround_tabpage);
	        dialogPlusTabPage = (FrameLayout) rootView.findViewById(R.id.prostudio_dialogplus_tabpage);
	        dolbyTabPage = (FrameLayout) rootView.findViewById(R.id.prostudio_dolby_tabpage);
	        dtsTabPage = (FrameLayout) rootView.findViewById(R.id.prostudio_dts_tabpage);
	        smartVolumeTabPage = (FrameLayout) rootView.findViewById(R.id.prostudio_svm_tabpage); 
	        bassSeekBar = (SlideSeekBarView) rootView.findViewById(R.id.prostudio_bass);
	        trebleSeekBar = (SlideSeekBarView) rootView.findViewById(R.id.prostudio_treble);
	        this.mLabelBassMin = (TextView) rootView.findViewById(R.id.prostudio_bass_min);
	        this.mLabelBassMax = (TextView) rootView.findViewById(R.id.prostudio_bass_max);
	        this.trebleMin = (TextView) rootView.findViewById(R.id.prostudio_treble_min);
	        this.mLabelTrebleMax = (TextView) rootView.findViewById(R.id.prostudio_treble_max);
	        ad1dcCrystalizer = (DialSeekBarView) rootView.findViewById(R.id.prostudio_crystalizer);
	        ad1dcSurround    = (DialSeekBarView) rootView.findViewById(R.id.prostudio_surround);
	        ad1dcDialogPlus  = (DialSeekBarView) rootView.findViewById(R.id.prostudio_dialogplus);
	        ad1dcDolby       = (DialSeekBarView) rootView.findViewById(R.id.prostudio_dolby);
	        ad1dcSmartVolume = (DialSeekBarView) rootView.findViewById(R.id.prostudio_svm);
	        switchDynamicRangeUpMix = (SwitchCompat)rootView.findViewById(R.id.dolby_dynamic_upmix_switch);
	        switchVirtualizer = (SwitchCompat) rootView.findViewById(R.id.dolby_surround_virtualizer_switch);
	        switchPostProcessor = (SwitchCompat)rootView.findViewById(R.id.dolby_content_postprocess_switch);
	        switchLegacyDecode = (SwitchCompat)rootView.findViewById(R.id.dolby_legacy_decode_switch);
	        switchLoudnessManagement = (SwitchCompat)rootView.findViewById(R.id.dolby_loudness_management_switch);
	        dolbySeekBarScale = (SlideSeekBarView) rootView.findViewById(R.id.dolby_slider_scale);
	        dolbyValueText = (TextView)rootView.findViewById(R.id.dolby_range_control_scale_value);
	        mSpinnerDolbyDynamicRange = (Spinner)rootView.findViewById(R.id.dolby_range_control_dropdown);
		    directButton = (Button) rootView.findViewById(R.id.btn_direct);
		    focusButton = (Button) rootView.findViewById(R.id.btn_focus);
		    optionButtonThree = (Button) rootView.findViewById(R.id.btn_wide);
		    optionButtonFour = (Button) rootView.findViewById(R.id.btn_superwide);

	        eaxDescText = (TextView) rootView.findViewById(R.id.eax_desc);
		    ImageView_15_2_superWide = (ImageView) rootView.findViewById(R.id.image_view_15_2_superwide);

			dtsDialplusSeekBar = (SlideSeekBarView) rootView.findViewById(R.id.dtsDialogControlSeekBar);
			dtsCompressionSpinner = (Spinner) rootView.findViewById(R.id.dtsDynamicRangeCompressionSpinner);
			dtsNeuralxSwitch = (Switch) rootView.findViewById(R.id.dtsNeuralXSwitch);
			dtsSuperWideSwitch = (Switch) rootView.findViewById(R.id.dtsSuperWideSwitch);

			dtsDialplusText = (TextView) rootView.findViewById(R.id.dtsDialogControlValue);
	        crystalizerText = (TextView) rootView.findViewById(R.id.prostudio_crystalizer_value);
	        crystalizerSubText = (TextView) rootView.findViewById(R.id.prostudio_crystalizer_value2);
	        surroundText = (TextView) rootView.findViewById(R.id.prostudio_surround_value);
	        surroundSubText = (TextView) rootView.findViewById(R.id.prostudio_surround_value2);
	        dialogplusText = (TextView) rootView.findViewById(R.id.prostudio_dialogplus_value);
	        dialogplusSubText = (TextView) rootView.findViewById(R.id.prostudio_dialogplus_value2);
	        dolbyText = (TextView) rootView.findViewById(R.id.prostudio_dolby_value);
	        dolbySubText = (TextView) rootView.findViewById(R.id.prostudio_dolby_value2);
	        smartVolumeText = (TextView) rootView.findViewById(R.id.prostudio_svm_value);
	        smartVolumeSubText = (TextView) rootView.findViewById(R.id.prostudio_svm_value2);
	        firstButton = (Button) rootView.findViewById(R.id.btn_mode_1);
	        mode2Button = (Button) rootView.findViewById(R.id.btn_mode_2);
	        ll_prompt = (LinearLayout) rootView.findViewById(R.id.linear_layout_xfi_off_prompt);
		    profileFrame = (FrameLayout) rootView.findViewById(R.id.sbx_profile_frame);
	        mPromptOffImage = (ImageButton)rootView.findViewById(R.id.img_close_prompt);
		    firstButton.setOnClickListener(buttonClickListener);
		    mode2Button.setOnClickListener(buttonClickListener);
	        mPromptOffImage.setOnClickListener(buttonClickListener);
	        ll_prompt_on = (LinearLayout) rootView.findViewById(R.id.linear_layout_xfi_on_prompt);
	        ll_visual = (LinearLayout) rootView.findViewById(R.id.layout_visual);
	        mPromptOnImage = (ImageButton)rootView.findViewById(R.id.img_close_prompt_xfi_on);
	        mPromptOnImage.setOnClickListener(buttonClickListener);
	        eqWidget = (EQView) rootView.findViewById(R.id.prostudio_eq_graph);
	        eqSpinner = (Spinner) rootView.findViewById(R.id.prostudio_eq_spinner);

	        voicingList = (RecyclerView) rootView.findViewById(R.id.voicing_list);
	        bottomSection = rootView.findViewById(R.id.revert_frame);
        	mRevertButton = (Button) rootView.findViewById(R.id.revert_button);

            TextView crystalizerTextVi = (TextView) rootView.findViewById(R.id.prostudio_crystalizer_text);
            if (crystalizerTextVi != null) {
                crystalizerTextVi.setSelected(true);
            }
            TextView surroundTextVi = (TextView) rootView.findViewById(R.id.prostudio_surround_text);
            if (surroundTextVi != null) {
            	surroundTextVi.setSelected(true);
            }
            TextView dialogPlusTextVi = (TextView) rootView.findViewById(R.id.prostudio_dialogplus_text);
            if (dialogPlusTextVi != null) {
            	dialogPlusTextVi.setSelected(true);
            }
	    }
	    
		if ( voicingList != null ) {
			// Two-column voicing grid in which every item spans a single column.
			mLayoutManager = new GridLayoutManager(context, 2);
			mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return 1;
				}
			});
			
			voicingList.setHasFixedSize(true);
			voicingList.setLayoutManager(mLayoutManager);

			voicingAdapter = new VoicingAdapter(context);
			voicingList.setAdapter(voicingAdapter);
		}
	    
	    if (bassSeekBar != null) {
		    // The bass bar drives both the bass gain and the graph's bass bands; touch down and up
		    // only fade the overlay labels in and out.
		    bassSeekBar.setOnSeekBarChangeListener(new SlideSeekBarView.OnSeekBarChangeListener() {
				
				@Override
				public void onTouchUp(View view) {
					// Touch-up waits a second before the stepwise fade-out begins.
					if (mUiHandler != null) {
						mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_IN);
						mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_OUT);
						mUiHandler.sendEmptyMessageDelayed(MSG_STATUS_TEXT_FADE_OUT, 1000);
					}	
				}
				
				@Override
				public void onTouchDown(View view) {
					if (mUiHandler != null) {
						mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_IN);
						mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_OUT);
						mUiHandler.sendEmptyMessage(MSG_STATUS_TEXT_FADE_IN);
					}	
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {

		    		// On release the graph leaves bass sync mode; if the curve no longer equals
		    		// the selected preset's gains, the preset becomes CustomEQ and the spinner
		    		// shows it, and save() then persists everything.
		    		if (eqWidget != null) {	    			
		    	        eqWidget.setShadow(true, true);
		    	        eqWidget.setBassSync(false, true);
			    	}
	    			
		    		if (mCurEffectData.mEqPreset != null && !mCurEffectData.mEqPreset.equalsIgnoreCase("CustomEQ") ) {
		    			float[] prevGains = SbxEffectsManager.SbxEqualizer.getPresetGains(getContext(), SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), mCurEffectData.mEqPreset));
		    			float[] custom = mCurEffectData.mGains;
		    			if (prevGains != null && !Arrays.equals(prevGains, custom)) {
		    				mCurEffectData.mEqPreset = "CustomEQ";
		    				mCurEffectData.mGraphEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetId(getContext(), mCurEffectData.mEqPreset);
		    				mCurEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), mCurEffectData.mEqPreset);
		    				if (eqSpinner != null) {
		    					eqSpinner.setAdapter(eqArrayAdapter);
		    					eqSpinner.setSelection(SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), mCurEffectData.mEqPreset));
		    				}
		    			}
					}
					
		        	save();
				}
				
				@Override
				public void onStartTrackingTouch(View arg0) {
		    		if (eqWidget != null) {
			    		// The graph takes its reference before sync mode is switched on for the
			    		// drag.
			    		eqWidget.setBassTrebleRef();
			    		eqWidget.setShadow(false, true);	
			    		eqWidget.setBassSync(true, true);			    		
			    	}
				}
				
				@Override
				public void onProgressChanged(final View view, int value, boolean fromUser) {
					
					EQView eqView = eqWidget;
					
					// Only user drags write data; progress set by applyEffectData arrives with
					// fromUser false and is ignored.
					if ( fromUser ) {
		    			
						float normalizedGain;
						normalizedGain = (float) value;
						// Half-step bars count 0.5 units, so progress 7 is a gain of 3.5; the gain
						// is then clamped to plus or minus MAXGAIN.
						if (EQView.USE_HALF_STEP) {
							normalizedGain = normalizedGain/2;
						}
						
						if (normalizedGain > EQView.MAXGAIN) {
							normalizedGain = EQView.MAXGAIN;
						}
						
						if (normalizedGain < -EQView.MAXGAIN) {
							normalizedGain = -EQView.MAXGAIN;
						}
						
						// Level is the gain as a percent of MAXGAIN, e.g. half of MAXGAIN gives 50
						// and minus MAXGAIN gives -100.
						float normalized = 100*normalizedGain/EQView.MAXGAIN;
						if ( normalizedGain != mCurEffectData.mBassGain ) {
							isDirty = true;
							isBassChanged = true;
							mCurEffectData.mBassLevel = normalized;
							mCurEffectData.mBassGain = normalizedGain;
							if( bassValueText != null ) {
								bassValueText.setText(Utils.formatRounded(mCurEffectData.mBassGain));
							}
							if ( eqView != null ) {
								
								// The graph adapts its bands to the new bass gain; its whole curve
								// is then copied into the effect data and stored as the custom
								// curve on every tick, before save() runs on release.
								eqView.setBassSyncGain(mCurEffectData.mBassGain, true);
								
								float[] gains = eqView.getEQGains();
								mCurEffectData.mGains = gains.clone();
					            mCustomEqGains = gains.clone();
					            PreferencesUtils.setCustomEqGains(getContext(), mCurrentProfileName, mCustomEqGains);		            
						    }
						}
					}
				}
			});
		    if (EQView.USE_HALF_STEP) {
		    	bassSeekBar.setMaxValue((int) EQView.MAXGAIN * 2, true);
		    }
		    else {
		    	bassSeekBar.setMaxValue((int) EQView.MAXGAIN, true);
		    }
		    
			bassSeekBar.setColor(-62092);
			bassSeekBar.setSecondaryColor(-1962135);
			
			// The gold control point is set only on the non-initialized path.
			if( !initialized )
				bassSeekBar.setCtrlPointResource(R.drawable.adjustment_bar_control_point_gold);

	        String strBassMin =String.valueOf((int) -EQView.MAXGAIN);
	        String strBassMax =String.valueOf((int)  EQView.MAXGAIN);
	        if ( this.mLabelBassMin != null )
	            this.mLabelBassMin.setText(strBassMin);
	        if ( this.mLabelBassMax != null )
	            this.mLabelBassMax.setText(strBassMax);
		}
		
	    if (trebleSeekBar != null) {
		    // Mirror of the bass bar for treble, setting isTrebleChanged and the graph's treble
		    // sync instead.
		    trebleSeekBar.setOnSeekBarChangeListener(new SlideSeekBarView.OnSeekBarChangeListener() {
				
				@Override
				public void onTouchUp(View view) {
					if (mUiHandler != null) {
						mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_IN);
						mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_OUT);
						mUiHandler.sendEmptyMessageDelayed(MSG_STATUS_TEXT_FADE_OUT, 1000);
					}	
				}
				
				@Override
				public void onTouchDown(View view) {
					if (mUiHandler != null) {
						mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_IN);
						mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_OUT);
						mUiHandler.sendEmptyMessage(MSG_STATUS_TEXT_FADE_IN);
					}	
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {
		    		if (eqWidget != null) {
			    		eqWidget.setShadow(true, true);
			    		eqWidget.setTrebleSync(false, true);		    		
			    	}
	    			if (mCurEffectData.mEqPreset != null && !mCurEffectData.mEqPreset.equalsIgnoreCase("CustomEQ") ) {
		    			float[] prevGains = SbxEffectsManager.SbxEqualizer.getPresetGains(getContext(), SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), mCurEffectData.mEqPreset));
		    			float[] custom = mCurEffectData.mGains;
		    			if (prevGains != null && !Arrays.equals(prevGains, custom)) {
		    				mCurEffectData.mEqPreset = "CustomEQ";
		    				mCurEffectData.mGraphEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetId(getContext(), mCurEffectData.mEqPreset);
		    				mCurEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), mCurEffectData.mEqPreset);
		    				if (eqSpinner != null) {
		    					eqSpinner.setAdapter(eqArrayAdapter);
		    					eqSpinner.setSelection(SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), mCurEffectData.mEqPreset));
		    				}
		    			}
					}
		        	save();
				}
				
				@Override
				public void onStartTrackingTouch(View arg0) {

		    		if (eqWidget != null) {
			    		eqWidget.setBassTrebleRef();
			    		eqWidget.setShadow(false, true);
			    		eqWidget.setTrebleSync(true, true);			    		
			    	}
				}
				
				@Override
				public void onProgressChanged(final View view, int value, boolean fromUser) {
					
					EQView eqView = eqWidget;
					
					if ( fromUser  ) {
						float normalizedGain;
						normalizedGain = (float) value;
						
						if (EQView.USE_HALF_STEP) {
							normalizedGain = normalizedGain/2;
						}
						
						if (normalizedGain > EQView.MAXGAIN) {
							normalizedGain = EQView.MAXGAIN;
						}
						
						if (normalizedGain < -EQView.MAXGAIN) {
							normalizedGain = -EQView.MAXGAIN;
						}
						
						float normalized = 100*normalizedGain/EQView.MAXGAIN;
						if ( normalizedGain != mCurEffectData.mTrebleGain ) {
							isDirty = true;
							isTrebleChanged = true;
							mCurEffectData.mTrebleLevel = normalized;
							mCurEffectData.mTrebleGain = normalizedGain;
							if( trebleValueText != null ) {
								trebleValueText.setText(Utils.formatRounded(mCurEffectData.mTrebleGain));
							}
							if ( eqView != null ) {
								
								eqView.setTrebleSyncGain(mCurEffectData.mTrebleGain, true);
								
								float[] gains = eqView.getEQGains();
								mCurEffectData.mGains = gains.clone();
					            mCustomEqGains = gains.clone();
					            PreferencesUtils.setCustomEqGains(getContext(), mCurrentProfileName, mCustomEqGains);		            
						    }
						}
					}
				}
			});

		    if (EQView.USE_HALF_STEP) {
		    	trebleSeekBar.setMaxValue((int) EQView.MAXGAIN * 2, true);
		    }
		    else {
		    	trebleSeekBar.setMaxValue((int) EQView.MAXGAIN, true);
		    }
		    
		    trebleSeekBar.setColor(-16711681);  
		    trebleSeekBar.setSecondaryColor(-16521240);
			
			if( !initialized )
				trebleSeekBar.setCtrlPointResource(R.drawable.adjustment_bar_control_point_gold);

	        String strTrebleMin = String.valueOf((int) -EQView.MAXGAIN);
	        String strTrebleMax = String.valueOf((int)  EQView.MAXGAIN);
	        if ( this.trebleMin != null )
	            this.trebleMin.setText(strTrebleMin);
	        if ( this.mLabelTrebleMax != null )
	            this.mLabelTrebleMax.setText(strTrebleMax);

		}

	    if (ad1dcCrystalizer != null) { 
	    	// Three-position dial writing strengths 0, 0.65 and 0.8. A tap uses the cut-offs 33
	    	// and 66; a drag uses cut-offs chosen in onStartTrackingTouch close to the current
	    	// level, e.g. from level 0 a drag to 16 already reaches level 1, where a tap needs 33.
	    	ad1dcCrystalizer.setOnSeekBarChangeListener(new DialSeekBarView.OnSeekBarChangeListener() {
				
				private int [] steps = { 0, 33, 66 }; 
				
				private int [] defaultSteps = { 0, 33, 66 };
				
				@Override
				public void onProgressChanged(View view, int value, boolean fromUser, boolean isDragging) {
					
					if ( fromUser ) {
						
						// Clamped to 0..100 so the cut-off tests below always land in one of the
						// three levels.
						if (value > 100) value = 100;
						if (value <   0) value = 0;
							
						float gain = (float)value/100;
						if( !isDragging ) {
							steps = defaultSteps;
						}
						// e.g. a tap at 50 is at least 33 and below 66, giving 0.65.
						gain = (value < steps[1])?0:(value < steps[2])?0.65f:0.8f;
						
						if ( gain != mCurEffectData.mCrystalizerStrength ) {
							isDirty = true;
							mCurEffectData.mCrystalizerStrength = gain;
							// The effect counts as enabled whenever the strength is above 0.
							mCurEffectData.mCrystalizerEnabled = (gain > 0);
							if( crystalizerText != null ) {
								// The label uses the same cut-offs as the gain, so text and
								// strength always agree.
								if( value < steps[1] ) {
									if (( ad1dcCrystalizer != null ) )
										ad1dcCrystalizer.setColor(-14309977);
									crystalizerText.setText("0");
									if(crystalizerSubText != null)
			                        	crystalizerSubText.setText(R.string.crystalizer_0);
								}
								else if( value < steps[2] ) {
									if (( ad1dcCrystalizer != null ) )
										ad1dcCrystalizer.setColor(-13976386);
									crystalizerText.setText("1");
									if(crystalizerSubText != null)
			                        	crystalizerSubText.setText(R.string.crystalizer_1);
								}
								else {
									if (( ad1dcCrystalizer != null ) )
										ad1dcCrystalizer.setColor(-13577001);
									crystalizerText.setText("2");
									if(crystalizerSubText != null)
			                        	crystalizerSubText.setText(R.string.crystalizer_2);
								}
							}
						}
					}
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {
					save();
					if (ad1dcCrystalizer != null)  {
						float curValue = mCurEffectData.mCrystalizerStrength*100;
						int value = 50;
						int valueAngle = 0;
						if (curValue < 65) {
							value = 0;
						} else if (curValue < 80) {
							valueAngle = 50;
						} else {
							value = 100;
							valueAngle = 100;
						}
						ad1dcCrystalizer.setProgress(value, valueAngle, true);
					}
				}
				
				@Override
				public void onStartTrackingTouch(View arg0) {
					// Drag cut-offs per current level: from 0 a move to 16 goes up, from the
					// middle 42 goes down and 58 up, from the top 84 goes down.
					float curValue = mCurEffectData.mCrystalizerStrength*100;
					if(curValue < 65)
						steps = new int [] { 0, 16, 58};
					else if(curValue < 80)
						steps = new int [] { 0, 42, 58};
					else
						steps = new int [] { 0, 42, 84}; 
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}
			});
	    	ad1dcCrystalizer.setMaxValue(100);
	    	ad1dcCrystalizer.setColor(-16730881);
			if( !initialized ) {
				ad1dcCrystalizer.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				ad1dcCrystalizer.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
	    }
	    
	    if (ad1dcSurround != null) { 
	    	// Three positions writing strengths 0, 0.67 and 1.0. The mode follows here only at the
	    	// ends, 0 for off and 2 for full, while the middle position writes the local default
	    	// of 1.
	    	ad1dcSurround.setOnSeekBarChangeListener(new DialSeekBarView.OnSeekBarChangeListener() {
				
				private int [] steps = { 0, 33, 66 };   
				
				private int [] defaultSteps = { 0, 33, 66 };
				
				@Override
				public void onProgressChanged(View view, int value, boolean fromUser, boolean isDragging) {
					float surroundMode = 1.0f;
					if ( fromUser ) {

						if (value > 100) value = 100;
						if (value <   0) value = 0;
							
						float gain = (float)value/100f;
						if( !isDragging ) {
							steps = defaultSteps;
						}
					
						if (value < steps[1]) {
							surroundMode = 0.0f;
							gain = 0.0f;
						} else if (value < steps[2]) {
							gain = 0.67f;
						} else {
							gain = 1.0f;
							surroundMode = 2.0f;
						}
						// Mode and enabled flag are written only when the strength actually
						// changes.
						if ( gain != mCurEffectData.mSurroundStrength ) {
							isDirty = true;
							mCurEffectData.mSurroundStrength = gain;
							mCurEffectData.mSurroundMode = surroundMode;
							mCurEffectData.mSurroundEnabled = (gain > 0);
							Log.debug("AvatarConnect.ProStudioFragmentV2", "[onProgressChanged] CurEffectData.mSurroundMode " + mCurEffectData.mSurroundMode );
							if( surroundText != null ) {
								if( value < steps[1] ) {
									if (( ad1dcSurround != null ) )
										ad1dcSurround.setColor(-10203098);
									surroundText.setText("0");
									if(surroundSubText != null)
			                        	surroundSubText.setText(R.string.surround_0);
								}
								else if( value < steps[2] ) {
									if (( ad1dcSurround != null ) )
										ad1dcSurround.setColor(-10203098);
									surroundText.setText("1");
									if(surroundSubText != null)
			                        	surroundSubText.setText(R.string.surround_1);
								}
								else {
									if (( ad1dcSurround != null ) )
										ad1dcSurround.setColor(-10203098);
									surroundText.setText("2");
									if(surroundSubText != null)
			                        	surroundSubText.setText(R.string.surround_2);
								}
							}
						}
					}
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {
					// Release snaps on exact percents 0, 67 and 100; any other strength falls to
					// the last branch and is shown as it is.
					float value = 50.0f;
					float valueAngle = 0.0f;
					save();
					if (ad1dcSurround != null)  {
						float curValue = mCurEffectData.mSurroundStrength*100;
						if (curValue == 0.0f) {
							value = 0.0f;
						} else if (curValue == 67.0f) {
							valueAngle = 50.0f;
						} else if (curValue == 100.0f) {
							valueAngle = 100.0f;
							value = 100.0f;
						} else {
							valueAngle = curValue;
							value = curValue;
						}
						Log.debug("AvatarConnect.ProStudioFragmentV2", "curValue : "+curValue+" value : "+value);
						ad1dcSurround.setProgress((int)value, (int)valueAngle, true);
					}
				}
				
				@Override
				public void onStartTrackingTouch(View arg0) {
					// Cut-offs keyed on the strength percent: below 50 is treated as level 0,
					// below 100 as the middle, 100 as the top.
					float curValue = mCurEffectData.mSurroundStrength*100;
					if(curValue < 50)
						steps = new int [] { 0, 16, 58};
					else if(curValue < 100)
						steps = new int [] { 0, 42, 58};
					else
						steps = new int [] { 0, 42, 84}; 
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}
			});
	    	ad1dcSurround.setMaxValue(100);
	    	ad1dcSurround.setColor(-10203098);
			if( !initialized ) {
				ad1dcSurround.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				ad1dcSurround.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
	    }
	    
	    if (ad1dcDialogPlus != null) { 
	    	// Four positions writing strengths 0, 0.2, 0.5 and 1.0, cut at 25, 50 and 75 on a tap.
	    	ad1dcDialogPlus.setOnSeekBarChangeListener(new DialSeekBarView.OnSeekBarChangeListener() {
	    		
	    		private int [] steps = { 0, 25, 50, 75 };        
	    		
				private int [] defaultSteps = { 0, 25, 50, 75 };
				
				@Override
				public void onProgressChanged(View view, int value, boolean fromUser, boolean isDragging) {			
					
					if ( fromUser ) {	
						
						if (value > 100) value = 100;
						if (value <   0) value = 0;
							
						float gain = (float)value/100;
						if( !isDragging ) {
							steps = defaultSteps;
						}
					
						// e.g. a tap at 60 is at least 50 and below 75, giving 0.5.
						gain = (value < steps[1])?0:(value < steps[2])?0.2f:(value < steps[3])?0.5f:1.0f;
						
						if ( gain != mCurEffectData.mDialogPlusStrength ) {
							isDirty = true;
							mCurEffectData.mDialogPlusStrength = gain;
							mCurEffectData.mDialogPlusEnabled = (gain > 0);
							if( dialogplusText != null ) {
								if( value < steps[1] ) {
									ad1dcDialogPlus.setColor(-10203098);
									dialogplusText.setText("0");
									if(dialogplusSubText != null)
			                        	dialogplusSubText.setText(R.string.dialogplus_3);
								}
								else if( value < steps[2] ) {
									ad1dcDialogPlus.setColor(-10203098);
									dialogplusText.setText("1");
									if(dialogplusSubText != null)
			                        	dialogplusSubText.setText(R.string.dialogplus_0);
								}
								else if( value < steps[3] ) {
									ad1dcDialogPlus.setColor(-10203098);
									dialogplusText.setText("1");
									if(dialogplusSubText != null)
			                        	dialogplusSubText.setText(R.string.dialogplus_1);
								}
								else {
									ad1dcDialogPlus.setColor(-10203098);
									dialogplusText.setText("2");
									if(dialogplusSubText != null)
			                        	dialogplusSubText.setText(R.string.dialogplus_2);
								}
							}
						}
					}
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {
					if (ad1dcDialogPlus != null)  {
						float curValue = mCurEffectData.mDialogPlusStrength*100;
						Log.debug("AvatarConnect.ProStudioFragmentV2", "[onStopTrackingTouch] curValue " + curValue);
						int value = 33;
						int valueAngle = 0;

						if(curValue == 0.0f) {
							mCurEffectData.mDialogPlusMode = 0.0f;
							value = 0;
						} else if(curValue == 20.0f) {
							mCurEffectData.mDialogPlusMode = 1.0f;
							valueAngle = 33;
						} else if(curValue == 50.0f) {
							mCurEffectData.mDialogPlusMode = 2.0f;
							value = 66;
							valueAngle = 66;
						} else if(curValue == 100.0f) {
							mCurEffectData.mDialogPlusMode = 3.0f;
							value = 100;
							valueAngle = 100;
						} else {
							value = valueAngle = (int)curValue;
						}
						save();
						ad1dcDialogPlus.setProgress(value, valueAngle, true);	
					}
				}
								
				@Override
				public void onStartTrackingTouch(View arg0) {
					// Drag cut-offs per current level, each moving the boundary next to the
					// present level a little toward it.
					float curValue = mCurEffectData.mDialogPlusStrength*100;
					Log.debug("AvatarConnect.ProStudioFragmentV2", "[onStartTrackingTouch] curValue " + curValue);
					if(curValue < 25)
						steps = new int [] { 0, 15, 50, 75};
					else if(curValue < 50)
						steps = new int [] { 0, 25, 60, 75};
					else if(curValue < 75)
						steps = new int [] { 0, 25, 50, 80};
					else
						steps = new int [] { 0, 25, 50, 75}; 
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}
			});
	    	ad1dcDialogPlus.setMaxValue(100);
	    	ad1dcDialogPlus.setColor(-10203098);
			if( !initialized ) {
				ad1dcDialogPlus.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				ad1dcDialogPlus.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
	    }   
	    
	    if( ad1dcDolby != null ) {
		    // Three positions writing strengths 0, 0.33 and 0.66; release turns them into
		    // processing modes 0, 1 and 2.
		    ad1dcDolby.setOnSeekBarChangeListener(new DialSeekBarView.OnSeekBarChangeListener() {
				
				private int [] steps = { 0, 33, 66 };     // 0, 1, 2
				
				private int [] defaultSteps = { 0, 33, 66 };
				
				@Override
				public void onProgressChanged(View view, int value, boolean fromUser, boolean isDragging) {			
					
					if ( fromUser ) {
						
						if (value > 100) value = 100;
						if (value <   0) value = 0;
							
						float gain = (float)value/100;					
						if( !isDragging ) {
							steps = defaultSteps;
						}
						// e.g. a tap at 50 is at least 33 and below 66, giving 0.33.
						gain = (value < steps[1])?0:(value < steps[2])?0.33f:0.66f;
						if ( gain != mCurEffectData.mDolbyProcessStrength ) {
							isDirty = true;
							mCurEffectData.mDolbyProcessStrength = gain;
							mCurEffectData.mDolbyEnabled = (gain > 0);
							if( dolbyText != null ) {
								if( value < steps[1] ) {
									ad1dcDolby.setColor(-10203098);
									dolbyText.setText("0");
									if(dolbySubText != null)
			                        	dolbySubText.setText(R.string.dolby_movie);
								}
								else if( value < steps[2] ) {
									ad1dcDolby.setColor(-10203098);
									dolbyText.setText("1");
									if(dolbySubText != null)
			                        	dolbySubText.setText(R.string.dolby_music);
								}
								else {
									ad1dcDolby.setColor(-10203098);
									dolbyText.setText("2");
									if(dolbySubText != null)
			                        	dolbySubText.setText(R.string.dolby_night);
								}
							}
						}
					}
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {
					if (ad1dcDolby != null)  {
						float curValue = mCurEffectData.mDolbyProcessStrength*100;
						float curModeValue = mCurEffectData.mDolbyProcessingMode*100;
						int value = 50;
						int valueAngle = 0;
						
						if(curValue < 33) {
							mCurEffectData.mDolbyProcessingMode = 0.0f;
							value = 0;
						} else if(curValue < 66) {
							mCurEffectData.mDolbyProcessingMode = 1.0f;
							valueAngle = 50;
						} else if(curValue < 100) {
							mCurEffectData.mDolbyProcessingMode = 2.0f;
							value = 100;
							valueAngle = 100;
						} else {
							value = (int)curModeValue;
							valueAngle = (int)curModeValue;
						}
						ad1dcDolby.setProgress(value, valueAngle, true);
						save();
					}
				}
				
				@Override
				public void onStartTrackingTouch(View arg0) {
					// Drag cut-offs per current level, as for the other three-position dials.
					float curValue = mCurEffectData.mDolbyProcessStrength*100;
					if(curValue < 33)
						steps = new int [] { 0, 16, 58};
					else if(curValue < 66)
						steps = new int [] { 0, 42, 58};
					else
						steps = new int [] { 0, 42, 84}; 
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}
			});
		    ad1dcDolby.setMaxValue(100);
		    ad1dcDolby.setColor(-10203098);
			if( !initialized ) {
				ad1dcDolby.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				ad1dcDolby.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
	    }
		
		dolbyDynamicRangeArray = getResources().getStringArray(R.array.array_dolby_dynamic_control);

		// Rows use eq_spinner_view; dropdown rows are centred with a highlight background, and the
		// closed view hides the spinner icon.
		mSpinnerDolbyDynamicRangeAdapter = new ArrayAdapter<String>(getContext(), R.layout.eq_spinner_view, android.R.id.text1, dolbyDynamicRangeArray) {

			@Override
			public View getDropDownView(int i, View view, ViewGroup parent) {
				View rowView = super.getDropDownView(i, view, parent);

				if (rowView != null && rowView instanceof TextView) {
					((TextView) rowView).setGravity(Gravity.CENTER);
					((TextView) rowView).setBackgroundResource(R.drawable.list_item_highlight);
					((TextView) rowView).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
					if( initialized )
						((TextView) rowView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
								getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
					else
						((TextView) rowView).setTextSize(15.0f);
					((TextView) rowView).setShadowLayer(2.0f, 0.0f, 2.0f, 0x80000000);
				}

				return rowView;
	       	}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = super.getView(position, convertView, parent);

				if ( rowView != null ) {
        			TextView textView = ((TextView)rowView.findViewById(android.R.id.text1));
					if (textView != null)
					{
						textView.setTextColor(getResources().getColor(R.color.profile_color_desc_normal));
						if( initialized )
							textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
						else
							textView.setTextSize(15.0f);
					}
					ImageView img = (ImageView) rowView.findViewById(R.id.spinner_icon);
					if (img != null)
						img.setVisibility(View.GONE);
        		}
				return rowView;
			}
		};

		mSpinnerDolbyDynamicRangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Used without a null check, unlike most controls, so the layout must contain
		// dolby_range_control_dropdown.
		mSpinnerDolbyDynamicRange.setAdapter(mSpinnerDolbyDynamicRangeAdapter);
		mSpinnerDolbyDynamicRange.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				}
				return false;
			}
    	});
		// The change test uses the label's value while the field stores pos, so the two agree only
		// when the array lists off, on and auto at positions 0, 1 and 2.
		mSpinnerDolbyDynamicRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
				Log.debug("AvatarConnect.ProStudioFragmentV2", "[onItemSelected] mSpinnerDolbyDynamicRange "+ parent.getItemAtPosition(pos).toString()+" pos :"+ String.valueOf(pos) );
                float dynamicfloat = 0f;
                String strSelectedDynamicItem = parent.getItemAtPosition(pos).toString();
                // Off and any unknown label keep 0.
                if(!strSelectedDynamicItem.equalsIgnoreCase(getString(R.string.off))) {
                	if(strSelectedDynamicItem.equalsIgnoreCase(getString(R.string.on))) {
                		dynamicfloat = 1f;
                	}
                	else if(strSelectedDynamicItem.equalsIgnoreCase(getString(R.string.dolby_auto))) {
                		dynamicfloat = 2f;
                	}
                }
                Log.debug("AvatarConnect.ProStudioFragmentV2", " dynamicfloat "+ dynamicfloat + " mCurEffectData.mDolbyDynamicRangeCtl " + mCurEffectData.mDolbyDynamicRangeCtl);
                
				if(dynamicfloat != mCurEffectData.mDolbyDynamicRangeCtl && strSelectedDynamicItem != null) {
					isDirty = true;
					mCurEffectData.mDolbyDynamicRangeCtl = pos;
					save();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		if(dtsCompressionSpinner != null){
			// A touch sets mIsDtsCompressionTouched before the selection callback runs, so only
			// touch-driven selections are saved by dynamicRangeSelectedListener.
			dynamicRangeCompressionArray = getResources().getStringArray(R.array.dynamic_range_compression);

			dtsDynamicRangeCompressionAdapter = new ArrayAdapter<String>(getContext(), R.layout.eq_spinner_view, android.R.id.text1, dynamicRangeCompressionArray) {

		       	@Override
		       	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		             View rowView = super.getDropDownView(position, convertView, parent);

				 	if(rowView != null && rowView instanceof TextView) {
			 			((TextView) rowView).setGravity(Gravity.CENTER);
			 			((TextView) rowView).setBackgroundResource(R.drawable.list_item_highlight);
					        ((TextView) rowView).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			 			if( initialized )
				 			((TextView) rowView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
			 			else
				 			((TextView) rowView).setTextSize(15.0f);
					((TextView) rowView).setShadowLayer(2.0f, 0.0f, 2.0f, 0x80000000);	
				 	}

		             return rowView;
	       		 }

		       	@Override
		       	public View getView(int position, View convertView, ViewGroup parent) {
                    View rowView = super.getView(position, convertView, parent);

                    if ( rowView != null ) {
                        TextView textView =((TextView)rowView.findViewById(android.R.id.text1));
                        if (textView != null)
                        {
							// The closed view right-aligns its text and hides the icon while
							// keeping its space.
							textView.setGravity(Gravity.RIGHT);
	                        if( initialized )
		                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
	                        else
		                        textView.setTextSize(15.0f);
                        }
                        ImageView img = (ImageView) rowView.findViewById(R.id.spinner_icon);
                        if (img != null)
		         		img.setVisibility(View.INVISIBLE);
                    }

                    return rowView;
	       		 }
			};
		
			dtsDynamicRangeCompressionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			dtsCompressionSpinner.setAdapter(dtsDynamicRangeCompressionAdapter);
			dtsCompressionSpinner.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mIsDtsCompressionTouched = true;
					}
					return false;
				}
			});
			dtsCompressionSpinner.setOnItemSelectedListener(dynamicRangeSelectedListener);
		}
		
	    if (dtsDialplusSeekBar != null) { 
	    	// The range comes from the device's dtsDialogControlMax, read once here, so device
	    	// must be set at this point.
	    	dtsDialplusSeekBar.setMaxValue(device.dtsDialogControlMax, false);
	    	dtsDialplusSeekBar.setColor(-10203098);
	    	dtsDialplusSeekBar.setSecondaryColor(-10203098);
	    	dtsDialplusSeekBar.setOnSeekBarChangeListener(new SlideSeekBarView.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(View view, int progress, boolean fromUser) {
					// While the bar is disabled every movement is undone by restoring the stored
					// value.
					if(dtsDialplusSeekBar.isEnabled()) {
						if ( fromUser ) {
							
							float value =  progress;
							if ( mCurEffectData.mDtsDialogControl != value ) {
								// Snapped to the device's step, e.g. step 2 turns progress 7 into
								// 3.5, rounded to 4, stored as 8.
								mCurEffectData.mDtsDialogControl = snapToStep(value, device.dtsDialogControlStep);
							}
							if ( dtsDialplusText != null ) {
								dtsDialplusText.setText(String.valueOf((int)mCurEffectData.mDtsDialogControl));
							}
							// Only marks dirty; save() runs when the drag ends.
							isDirty = true;
						}
					} else {
						dtsDialplusSeekBar.setProgress((int)mCurEffectData.mDtsDialogControl);
					}
				}
				
				@Override
				public void onStartTrackingTouch(View seekBar) {
				}

				@Override
				public void onStopTrackingTouch(View seekBar) {
					// Release saves and redraws the bar at the snapped value, so the thumb never
					// rests between steps.
					if(dtsDialplusSeekBar.isEnabled()) {
						save();
						if (dtsDialplusSeekBar != null) {
							dtsDialplusSeekBar.setProgress((int)mCurEffectData.mDtsDialogControl);
						}
					}
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}
			});
	    }	  
	    
	    if ( dolbySeekBarScale != null ) {
		    // Progress is rounded to device.dolbyRangeScaleStep (10 when zero), e.g. 47 becomes
		    // 50, and shown as a percent; release saves and snaps the bar to the rounded value.
		    dolbySeekBarScale.setOnSeekBarChangeListener(new SlideSeekBarView.OnSeekBarChangeListener() {
				
				@Override
				public void onProgressChanged(View view, int progress, boolean fromUser) {
					if ( fromUser ) {
						
						float value = progress;
						
						if ( mCurEffectData.mDolbyDynamicRangeScale != value ) {
							// The raw value is stored first and replaced by the rounded one only
							// when a device is present.
							mCurEffectData.mDolbyDynamicRangeScale = value;
							if ( device != null ) {
								mCurEffectData.mDolbyDynamicRangeScale = roundToStep(value, device.dolbyRangeScaleStep);
							}
							if ( dolbyValueText != null ) {
								dolbyValueText.setText(String.valueOf((int)mCurEffectData.mDolbyDynamicRangeScale)+ "%");
							}
							isDirty = true;
						}
					}
				}
				
				@Override
				public void onStartTrackingTouch(View seekBar) {
				}

				@Override
				public void onStopTrackingTouch(View seekBar) {
					save();
					if (dolbySeekBarScale != null) {
						dolbySeekBarScale.setProgress((int)mCurEffectData.mDolbyDynamicRangeScale);
					}
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}

		    });
		    dolbySeekBarScale.setColor(-10203098);
		    dolbySeekBarScale.setSecondaryColor(-10203098);
		    
		    dolbySeekBarScale.setMaxValue(100, false);
			if( !initialized )
				dolbySeekBarScale.setCtrlPointResource(R.drawable.adjustment_bar_control_point_gold);
	    }
	    
	    // Every switch shares switchListener, which tells them apart by id.
	    if (switchPostProcessor != null) {
	    	switchPostProcessor.setOnCheckedChangeListener(switchListener);
	    }
		
	    if (switchLegacyDecode != null) {
	    	switchLegacyDecode.setOnCheckedChangeListener(switchListener);
	    }

	    if (switchLoudnessManagement != null) {
	    	switchLoudnessManagement.setOnCheckedChangeListener(switchListener);
	    }

	    if (switchDynamicRangeUpMix != null) {
	    	switchDynamicRangeUpMix.setOnCheckedChangeListener(switchListener);
	    }

	    if (switchVirtualizer != null) {
	    	switchVirtualizer.setOnCheckedChangeListener(switchListener);
	    }
		
		if(dtsNeuralxSwitch != null) {
			dtsNeuralxSwitch.setOnCheckedChangeListener(switchListener);
		}
		if(dtsSuperWideSwitch != null) {
			dtsSuperWideSwitch.setOnCheckedChangeListener(switchListener);
		}

		if (ad1dcSmartVolume != null) {
			// Three positions writing strengths 0, 0.5 and 1.0, cut at 33 and 66 on a tap; the
			// mode is written only on release.
			ad1dcSmartVolume.setOnSeekBarChangeListener(new DialSeekBarView.OnSeekBarChangeListener() {

				private int [] steps = { 0, 33, 66 };
								
				private int [] defaultSteps = { 0, 33, 66 };
				
				@Override
				public void onProgressChanged(View view, int value, boolean fromUser, boolean isDragging) {			
					
					if ( fromUser ) {
						
						if (value > 100) value = 100;
						if (value <   0) value = 0;
							
						float gain = (float)value/100;
						if( !isDragging ) {
							steps = defaultSteps;
						}
						
						if (value < steps[1]) {
							Log.debug("AvatarConnect.ProStudioFragmentV2", "[onProgressChanged] value < STEPS[1] " + (float)value);
							gain = 0.0f;
						} else if (value < steps[2]) {
							Log.debug("AvatarConnect.ProStudioFragmentV2", "[onProgressChanged] value < STEPS[2] " + (float)value);
							gain = 0.5f;
						} else {
							Log.debug("AvatarConnect.ProStudioFragmentV2", "[onProgressChanged] else " + (float)value);
							gain = 1.0f;
						}
						
						if ( gain != mCurEffectData.mSvmStrength ) {
							isDirty = true;
							mCurEffectData.mSvmStrength = gain;
							mCurEffectData.mSvmEnabled = (gain > 0);
							if( smartVolumeText != null ) {
								if( value < steps[1] ) {
									ad1dcSmartVolume.setColor(-10203098);
									smartVolumeText.setText("0");
									if(smartVolumeSubText != null)
			                        	smartVolumeSubText.setText(R.string.smart_vol_0);
								}
								else if( value < steps[2] ) {
									ad1dcSmartVolume.setColor(-10203098);
									smartVolumeText.setText("1");
									if(smartVolumeSubText != null)
			                        	smartVolumeSubText.setText(R.string.smart_vol_1);
								}
								else {
									ad1dcSmartVolume.setColor(-10203098);
									smartVolumeText.setText("2");
									if(smartVolumeSubText != null)
			                        	smartVolumeSubText.setText(R.string.smart_vol_2);
								}
							}
						}
					}
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {
					if (ad1dcSmartVolume != null)  {
						float curValue = mCurEffectData.mSvmStrength*100;
						int value = 50;
						int valueAngle = 0;
						// level 0 / 50 / 100 maps to mode 2 / 0 / 1
						if (curValue == 0) {
							mCurEffectData.mSvmMode = 2.0f;
							value = 0;
						} else if (curValue == 50) {
							mCurEffectData.mSvmMode = 0.0f;
							valueAngle = 50;
						} else if (curValue == 100) {
							mCurEffectData.mSvmMode = 1.0f;
							value = 100;
							valueAngle = 100;
						} else {
							value = (int)curValue;
							valueAngle = (int)curValue;
						}
						
						// The mode is set before save() so both fields persist together, then the
						// dial snaps to 0, 50 or 100.
						save();
						ad1dcSmartVolume.setProgress(value, valueAngle, true);	
					}
				}
				
				@Override
				public void onStartTrackingTouch(View arg0) {
					// Drag cut-offs keyed on the strength percent, as for the surround dial.
					float v = mCurEffectData.mSvmStrength*100.0f;
					if (v < 50) {
						steps = new int[] { 0, 16, 58};
					} else if (v < 100) {
						steps = new int[] { 0, 42, 58};
					} else {
						steps = new int[] { 0, 42, 84};
					}
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}
			});
			ad1dcSmartVolume.setMaxValue(100);
			ad1dcSmartVolume.setColor(-10203098); 		
			if( !initialized ) {
				ad1dcSmartVolume.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				ad1dcSmartVolume.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
		}
		
		if( eqWidget != null ) {
			// Returns false so the graph still receives every touch itself.
			eqWidget.setOnTouchListener(new View.OnTouchListener() {
		    	@Override
		        public boolean onTouch(View v, MotionEvent event) {
		    		if( event.getAction() == MotionEvent.ACTION_UP ) {
		    		}
					return false;
		        }
		    });

			// Graph edits: any change in the band gains marks dirty, stores the curve as both
			// effect data and custom curve, and pulls the graph's bass and treble sync gains back
			// into the two bars.
			eqWidget.setValueChangedListener(new EQView.ValueChangedListener() {
				@Override
				public void onEQValueChanged(View view, float[] preGains, float[] gains, boolean fromUser, boolean isDragging) {
					
					if (gains != null) {
						
						// Arrays.equals compares element by element, so a callback with an
						// unchanged curve does nothing.
						if (!Arrays.equals(gains, mCurEffectData.mGains)) {
							isDirty = true;
							isEqChanged = true;
					    	mCurEffectData.mGains = gains.clone();
			                mCustomEqGains = gains.clone();
			                PreferencesUtils.setCustomEqGains(getContext(), mCurrentProfileName, mCustomEqGains);
					        
			                if( bassSeekBar != null ) {
								float gain;
								gain = eqWidget.getBassSyncGain();	
								
								if (gain > EQView.MAXGAIN) {
									gain = EQView.MAXGAIN;
								}
								
								if (gain < -EQView.MAXGAIN) {
									gain = -EQView.MAXGAIN;
								}
								
					        	float normalized = 100*gain/EQView.MAXGAIN;
								mCurEffectData.mBassLevel = normalized;
								mCurEffectData.mBassGain = gain;
								
								Log.debug("AvatarConnect.ProStudioFragmentV2", "mCurEffectData.mBassGain " + mCurEffectData.mBassGain);
								if(EQView.USE_HALF_STEP) {
									bassSeekBar.setProgress(Utils.roundToInt(mCurEffectData.mBassGain*2));
								}
								else {
									bassSeekBar.setProgress(Utils.roundToInt(mCurEffectData.mBassGain));
								}
								if( bassValueText != null ) {
									bassValueText.setText(Utils.formatRounded(mCurEffectData.mBassGain));
								}
							}
			                
			                if( trebleSeekBar != null ) {
								float gain;
								gain = eqWidget.getTrebleSyncGain();
								
								if (gain > EQView.MAXGAIN) {
									gain = EQView.MAXGAIN;
								}
								
								if (gain < -EQView.MAXGAIN) {
									gain = -EQView.MAXGAIN;
								}
								
					        	float normalized = 100*gain/EQView.MAXGAIN;
								mCurEffectData.mTrebleLevel = normalized;
								mCurEffectData.mTrebleGain = gain;

								Log.debug("AvatarConnect.ProStudioFragmentV2", "mCurEffectData.mTrebleGain " + mCurEffectData.mTrebleGain);
								if(EQView.USE_HALF_STEP)
									trebleSeekBar.setProgress(Utils.roundToInt(mCurEffectData.mTrebleGain*2));
								else
									trebleSeekBar.setProgress(Utils.roundToInt(mCurEffectData.mTrebleGain));
								if( trebleValueText != null ) {
									trebleValueText.setText(Utils.formatRounded(mCurEffectData.mTrebleGain));
								}							
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(View seekBar) {
				}

				@Override
				public void onStopTrackingTouch(View seekBar) {

	    			if (mCurEffectData.mEqPreset != null && !mCurEffectData.mEqPreset.equalsIgnoreCase("CustomEQ") ) {
		    			float[] prevGains = SbxEffectsManager.SbxEqualizer.getPresetGains(getContext(), SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), mCurEffectData.mEqPreset));
		    			float[] custom = mCurEffectData.mGains;
		    			if (prevGains != null && !Arrays.equals(prevGains, custom)) {
		    				mCurEffectData.mEqPreset = "CustomEQ";
		    				mCurEffectData.mGraphEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetId(getContext(), mCurEffectData.mEqPreset);
		    				mCurEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), mCurEffectData.mEqPreset);
		    				if (eqSpinner != null) {
		    					eqSpinner.setAdapter(eqArrayAdapter);
		    					eqSpinner.setSelection(SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), mCurEffectData.mEqPreset));
		    				}
		    			}
					}
					save();					
				}

				@Override
				public void onTouchDown(View view) {
					if (mUiHandler != null) {
						mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_IN);
						mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_OUT);
						mUiHandler.sendEmptyMessage(MSG_STATUS_TEXT_FADE_IN);
					}	
				}

				@Override
				public void onTouchUp(View view) {
					if (mUiHandler != null) {
						mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_IN);
						mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_OUT);
						mUiHandler.sendEmptyMessageDelayed(MSG_STATUS_TEXT_FADE_OUT, 1000);
					}
				}
			});
		}
		
		if (eqSpinner != null) {
			if (!initialized) {
				// Reflection reaches Spinner's private mPopup to cap the dropdown at 240 dp on the
				// non-initialized path; if the field is missing or is not a ListPopupWindow, the
				// Throwable catch leaves the default height.
				try {
					Field popup = Spinner.class.getDeclaredField("mPopup");
				    popup.setAccessible(true);
			
				    // Get private mPopup member variable and try cast to ListPopupWindow
				    ListPopupWindow popupWindow = (ListPopupWindow)popup.get(eqSpinner);
				    // Limit the drop-down height
				    popupWindow.setHeight((int)Utils.dipToPixels(240));
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// Labels come from SbxEqualizer.labels, and each closed row shows the small icon of
			// the preset at its position.
			eqArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.eq_spinner_view, android.R.id.text1, SbxEffectsManager.SbxEqualizer.labels) {

				@Override
				public View getDropDownView(int i, View view, ViewGroup parent) {
					View rowView = super.getDropDownView(i, view, parent);

					if (rowView != null && rowView instanceof TextView) {
						((TextView) rowView).setGravity(Gravity.CENTER);
						((TextView) rowView).setBackgroundResource(R.drawable.list_item_highlight);
						((TextView) rowView).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
						if( initialized )
							((TextView) rowView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
						else
							((TextView) rowView).setTextSize(15.0f);
						((TextView) rowView).setShadowLayer(2.0f, 0.0f, 2.0f, 0x80000000);
					}

					return rowView;
				}

				@Override
				public View getView(final int position, View view, ViewGroup parent){
	        		View rowView = super.getView(position, view, parent);

					if ( rowView != null ) {
						TextView textView = ((TextView) rowView.findViewById(android.R.id.text1));
						if (textView != null) {
							if( initialized )
								textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
										getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
							else
								textView.setTextSize(15.0f);
						}
						ImageView img = (ImageView) rowView.findViewById(R.id.spinner_icon);
						if (img != null)
							img.setImageResource(SbxEffectsManager.SbxEqualizer.getSmallIconResId(getContext(), SbxEffectsManager.SbxEqualizer.getPresetKey(getContext(), position)));
	        		}

					return rowView;
				}
			};
			eqArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			eqSpinner.setAdapter(eqArrayAdapter);
			eqSpinner.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
					}
					return false;
				}
	    	});
			// Picking another preset replaces the curve: CustomEQ restores the saved custom curve
			// and takes bass and treble from its bass and treble bands, any other preset uses its
			// stored gains. The graph gets the curve, the bars are synced from the graph's sync
			// gains, then save() runs.
			eqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {

					Log.debug("AvatarConnect.ProStudioFragmentV2", "[onItemSelected] "+ parent.getItemAtPosition(pos).toString()+" pos :"+ String.valueOf(pos) );
					
					String nameString = SbxEffectsManager.SbxEqualizer.getPresetKey(getContext(), pos);
					// Selecting the preset already active, as the setSelection in applyEffectData
					// does, is ignored.
					if ( nameString != null && !nameString.equalsIgnoreCase(mCurEffectData.mEqPreset) ) {
						isDirty = true;
						isEqChanged = true;
						
						float[] gains;
                        if (nameString != null && nameString.equalsIgnoreCase("CustomEQ")) {
                            // Custom EQ should use custom values
                            mCustomEqGains = PreferencesUtils.getCustomEqGains(getContext(), mCurrentProfileName);
                            // Cloned so later edits to the effect data do not write into
                            // mCustomEqGains.
                            gains = mCustomEqGains.clone();
                            
                            mCurEffectData.mBassGain = gains[EQView.BASS_INDEX];
                            mCurEffectData.mTrebleGain = gains[EQView.TREBLE_INDEX];
                            mCurEffectData.mBassLevel = gains[EQView.BASS_INDEX]*100/EQView.MAXGAIN;
                            mCurEffectData.mTrebleLevel = gains[EQView.TREBLE_INDEX]*100/EQView.MAXGAIN;
                        } else {
                             gains = SbxEffectsManager.SbxEqualizer.getPresetGains(getContext(), pos);
                        }
                        mCurEffectData.mGains = gains.clone();
                        mCurEffectData.mEqPreset = nameString;
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "[mEqSpinner.setOnItemSelectedListener] mCurEffectData.mEqPreset "+  mCurEffectData.mEqPreset);
                        mCurEffectData.mGraphEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetId(getContext(), mCurEffectData.mEqPreset);
                        mCurEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), mCurEffectData.mEqPreset);
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "[mEqSpinner.setOnItemSelectedListener] mCurEffectData.mEqPresetIndex "+  mCurEffectData.mEqPresetIndex);
						
						if (eqWidget != null) {
							eqWidget.setEQGains(gains, true);
						}
			                
			            if( bassSeekBar != null ) {
							float gain;
							gain = eqWidget.getBassSyncGain();	
							if (gain > EQView.MAXGAIN) {
								gain = EQView.MAXGAIN;
							}
							
							if (gain < -EQView.MAXGAIN) {
								gain = -EQView.MAXGAIN;
							}
							
				        	float normalized = 100*gain/EQView.MAXGAIN;
							mCurEffectData.mBassLevel = normalized;
							mCurEffectData.mBassGain = gain;
							
							Log.debug("AvatarConnect.ProStudioFragmentV2", "Spinner mCurEffectData.mBassGain " + mCurEffectData.mBassGain);
							if(EQView.USE_HALF_STEP) {
								bassSeekBar.setProgress(Utils.roundToInt(mCurEffectData.mBassGain*2));
							}
							else {
								bassSeekBar.setProgress(Utils.roundToInt(mCurEffectData.mBassGain));
							}
							if( bassValueText != null ) {
								bassValueText.setText(Utils.formatRounded(mCurEffectData.mBassGain));
							}
						}
		                
		                if( trebleSeekBar != null ) {
							float gain;
							gain = eqWidget.getTrebleSyncGain();
							if (gain > EQView.MAXGAIN) {
								gain = EQView.MAXGAIN;
							}
							
							if (gain < -EQView.MAXGAIN) {
								gain = -EQView.MAXGAIN;
							}
							
				        	float normalized = 100*gain/EQView.MAXGAIN;
							mCurEffectData.mTrebleLevel = normalized;
							mCurEffectData.mTrebleGain = gain;

							Log.debug("AvatarConnect.ProStudioFragmentV2", "Spinner mCurEffectData.mTrebleGain " + mCurEffectData.mTrebleGain);
							if(EQView.USE_HALF_STEP)
								trebleSeekBar.setProgress(Utils.roundToInt(mCurEffectData.mTrebleGain*2));
							else
								trebleSeekBar.setProgress(Utils.roundToInt(mCurEffectData.mTrebleGain));
							if( trebleValueText != null ) {
								trebleValueText.setText(Utils.formatRounded(mCurEffectData.mTrebleGain));
							}							
						}
		                
						save();
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

	    // The preset buttons are redrawn from device.activeSpeakerPresetCtrl only while no preset change is
	    // pending.
	    if( device != null && !mIsChangingEXA ) {
	    	updatePresetButtons(device.activeSpeakerPresetCtrl);
	    }
        
        // Each preset button sets mIsChangingEXA at once, so refresh broadcasts stop redrawing the
        // buttons, and queues the change for 300 ms; several clicks within that time collapse into
        // the last one.
        if( directButton != null ) {
        	directButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsChangingEXA = true;
        			sendRefreshDelayed(300, SpeakerPresetSelectionCtrl.PRESETTABLE.DIRECT.getValue(), device.activeSpeakerPresetCtrl);
				}
			});
        }
        
        if( focusButton != null ) {
        	focusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsChangingEXA = true;
        			sendRefreshDelayed(300, SpeakerPresetSelectionCtrl.PRESETTABLE.FOCUS.getValue(), device.activeSpeakerPresetCtrl);
				}
			});
        }
        if( optionButtonThree != null ) {
        	optionButtonThree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsChangingEXA = true;
        			sendRefreshDelayed(300, SpeakerPresetSelectionCtrl.PRESETTABLE.WIDE.getValue(), device.activeSpeakerPresetCtrl);
				}
			});
        }

        if( optionButtonFour != null ) {
        	optionButtonFour.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsChangingEXA = true;
					Log.debug("AvatarConnect.ProStudioFragmentV2", "[mIsChangingEXA onClick true]");
        			sendRefreshDelayed(300, SpeakerPresetSelectionCtrl.PRESETTABLE.SUPERWIDE.getValue(), device.activeSpeakerPresetCtrl);
				}
			});
        }
        
        if( mRevertButton != null ) {
        	mRevertButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					revert();
				}
			});
        }
        
		Log.debug("AvatarConnect.ProStudioFragmentV2", "[before set value] mCurEffectData mSurroundMode " + mCurEffectData.mSurroundMode );

		// Must come after the adapters above exist, since applyEffectData installs eqArrayAdapter
		// and mSpinnerDolbyDynamicRangeAdapter on their spinners.
		applyEffectData(mCurEffectData);
		
		// Needs viewPager and tabStrip, so it runs after the lookups.
		setupViewPager(true);
		
        // Select the last used tab
        int tabIndex = (tab < 0 || tab >= TAB_COUNT) ? 0 : tab;
		// position is the profile index on a fresh start, or the saved lastTab after a restore;
		// the page index is clamped to 0..TAB_COUNT-1, e.g. a saved 5 with 3 pages opens page 0.
		lastPage = position;
		selectTabIfChanged(tabIndex);
        
		if( initialized )
			setHasOptionsMenu(true);

        try {
    		if( listener != null ) {
    			// In edit mode the personal-sound title is shown, otherwise the profile title at
    			// lastPage; an index out of range is caught below.
    			if(editMode) {
    		       	listener.onNameSelected(getContext().getResources().getString(R.string.personal_sound1));
    		    } else {
    		       	listener.onNameSelected(SbxCardsManager.SbxProfileMainCards.titles.get(lastPage));
    		    }
    		}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Final sync of the revert action, the prompts and the dts controls with the device.
        refreshToolbar();
        updateSwitchVisibility();
        refreshDts();
        
		// From here on, selections of the current page are skipped and page moves scroll smoothly.
		created = true;
		isFreshStart = false;
		mIsRestored = false;
	}

    public int windowWidth;
    public int windowHeight;

    private int lastTab = 0;
    /**
     * Set in onCreate when the window matches the multi-window size test.
     */
    private boolean isPaused = false;

    private Menu optionsMenu = null;

    public void onAttach(Activity paramActivity) {
        Log.error(TAG, "[onAttach]");
        super.onAttach(paramActivity);
    }

    /**
     * Action-mode callback offering the revert item; fragment must be set before any callback
     * runs, since each one dereferences it.
     */
    public class ProStudioActionModeHandler implements ActionMode.Callback {
        ProStudioFragmentV2 fragment;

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

        /**
         * Clears actionMode and notifies the listener only once, so a second destroy call does
         * nothing.
         */
        public void onDestroyActionMode(ActionMode paramActionMode) {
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
        // Recomputes orientation and window size for the next setupViewPager call.
        updateOrientation();
    }

    /**
     * Reads the id but handles nothing, returning false so the event goes on to other handlers.
     */
    public boolean onContextItemSelected(MenuItem paramMenuItem) {
        Log.error(TAG, "[onContextItemSelected]");
        if (paramMenuItem != null) {
            paramMenuItem.getItemId();
        }
        return false;
    }

    /** === lifecycle callbacks === */
    public void onCreate(Bundle paramBundle) {
        Log.error(TAG, "[onCreate]");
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
        // The configuration's dp sizes in pixels, compared with the display metrics; e.g. 480 dp
        // at density 2 is 960 px, below a 1440 px display width.
        int screenWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp, getContext().getResources()
                .getDisplayMetrics());
        int screenHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp, getContext().getResources()
                .getDisplayMetrics());
        Log.debug(TAG, "[onCreate] sw" + configuration.smallestScreenWidthDp + " "
                + configuration.screenWidthDp + "x" + configuration.screenHeightDp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // A 480x640 dp configuration smaller than the display means a multi-window app
            if (configuration.screenWidthDp == 480
                    && configuration.screenHeightDp == 640
                    && screenWidth < orgWidth && screenHeight < orgHeight) {
                Log.debug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
                isPaused = true;
            }
        }

        // Sets activeMode and the usable size before any view is created.
        updateOrientation();
        Log.debug(TAG, "[onCreate] Window screensize " + windowWidth + "x" + windowHeight);
    }

    /**
     * Adds no items: with a valid menu info and a view it returns at once, a wrong menu info type
     * is logged, and only a null view reaches the final log.
     */
    public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView,
                                    ContextMenu.ContextMenuInfo paramContextMenuInfo) {
        Log.error(TAG, "[onCreateContextMenu]");
        try {
            // The cast only checks the type of the menu info
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) paramContextMenuInfo;
            if (paramView != null) {
                return;
            }
        } catch (ClassCastException ex) {
            Log.errorWithCause(TAG, "bad menuInfo", ex);
            return;
        }
        Log.verbose(TAG, "[onCreateContextMenu] invalid item.");
    }

    /**
     * Inflates the revert item into the activity's menu and applies onPrepareOptionsMenu's
     * visibility rule right away.
     */
    public void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramMenuInflater) {
        super.onCreateOptionsMenu(paramMenu, null);
        paramMenuInflater.inflate(R.menu.prostudio_actionmode, paramMenu);
        this.optionsMenu = paramMenu;
        if (this.optionsMenu != null)
            onPrepareOptionsMenu(this.optionsMenu);
    }

    /**
     * Both paths inflate fragment_prostudio without attaching it; the non-initialized path also
     * keeps the container as rootView for later lookups.
     */
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        Log.error(TAG, "[onCreateView]");
        View localView = null;
        if (!this.initialized) {
            this.rootView = paramViewGroup;
            localView = paramLayoutInflater.inflate(R.layout.fragment_prostudio, paramViewGroup, false);
        } else {
            rootView = null;
            localView = paramLayoutInflater.inflate(R.layout.fragment_prostudio, paramViewGroup, false);
        }
        return localView;
    }

    public void onDestroy() {
        // Codes 0 to 8 cover every MSG_* value (1, 2, 3, 6, 7, 8), so no delayed device change or
        // fade runs after destruction.
        if (mUiHandler != null)
            for (int i = 0; i < 9; i++) {
                mUiHandler.removeMessages(i);
            }
        hideActionPanel();

        this.rootView = null;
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

    /**
     * Handles revert from both the options menu and the toolbar, which setupActionMenu routes
     * here; other items go to the superclass.
     */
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

    /**
     * Clears the toolbar menu and stops broadcasts; the pending flags reset, but isDirty and
     * queued handler messages survive until onStop.
     */
    public void onPause() {
        Log.error(TAG, "[onPause]");
        if (this.initialized)
            super.onPause();
        this.clearMenu();
        unregisterRefreshReceiver();
        this.effectUpdatePending = false;
        this.isBassChanged = false;
        this.eqUpdatePending = false;
    }

    /**
     * The revert item appears in the activity menu only in edit mode and only without a toolbar;
     * with a toolbar it lives in the toolbar menu instead.
     */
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

        // The device is re-read so a device set since onActivityCreated is the one used from now
        // on.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        if (this.mUiHandler != null) {
            // Clears both pending fade messages before posting the fade-in, so exactly one fade-in
            // is queued on resume and any pending fade-out is dropped.
            this.mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_IN);
            this.mUiHandler.removeMessages(MSG_STATUS_TEXT_FADE_OUT);
            this.mUiHandler.sendEmptyMessage(MSG_STATUS_TEXT_FADE_IN);
        }

        registerRefreshReceiver();
        this.setupActionMenu();
    }

    /**
     * Only positions and flags go into the bundle; the effect data stays in SbxProfileMainCards
     * statics, which onActivityCreated checks before trusting the bundle.
     */
    public void onSaveInstanceState(Bundle paramBundle) {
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
        // Drops every queued message, including pending preset and mode changes that have not yet
        // run.
        if (this.mUiHandler != null) {
            for (int i = 0; i < 9; i++) {
                this.mUiHandler.removeMessages(i);
            }
        }

        hideActionPanel();
    }

    /**
     * Serves the prebuilt page views held in fields. Views are never added to or removed from the
     * container here: destroyItem only resets and hides a page and instantiateItem shows it again,
     * so pages keep their state and listeners across swipes.
     */
    private class ViewPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.TextTabProvider {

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
            // The page count is firstIndex, the TAB_COUNT that setViewPagerSequence sets.
            return firstIndex;
        }

        /**
         * Titles by position, tested in a fixed order, so a position shared by two TAB_* values
         * gets the first match's title; TAB_SUPERWIDE_ALT carries the R.string.DTS title.
         */
        public CharSequence getPageTitle(int paramInt) {
            Log.error(TAG, "[ViewPagerAdapter.getPageTitle]");

            if (paramInt == TAB_EQ) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.eq);
            } else if (paramInt == TAB_CRYSTALIZER) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.crystalizer);
            } else if (paramInt == TAB_SURROUND) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.surround);
            } else if (paramInt == TAB_DIALOGPLUS) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.dialog_plus);
            } else if (paramInt == TAB_DOLBY) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.dolby);
            } else if (paramInt == TAB_SMART_VOLUME) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.smart_volume);
            } else if (paramInt == TAB_SUPERWIDE) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.superwide_15_2);
            } else if (paramInt == TAB_SUPERWIDE_XFI) {
                return ProStudioFragmentV2.this.getContext().getResources()
                        .getString(R.string.superwide_xfi);
            } else if (paramInt == TAB_SUPERWIDE_ALT) {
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
                return -1;
            }
        }

        /**
         * Every page fills the full pager width.
         */
        public float getPageWidth(int paramInt) {
            return 1.0F;
        }

        /**
         * Returns a prebuilt page view, or null for TAB_CRYSTALIZER and any position without a page
         * field.
         */
        public Object instantiateItem(ViewGroup paramViewGroup, int paramInt) {
            // The crystalizer position and any position without a page field return null.
            Log.error(TAG, "[ViewPagerAdapter.instantiateItem] " + paramInt);
            View view = null;
            if (paramInt == TAB_DOLBY) {
                view = dolbyTabPage;
            } else if (paramInt == TAB_SMART_VOLUME) {
                view = smartVolumeTabPage;
            } else if (paramInt == TAB_DIALOGPLUS) {
                view = dialogPlusTabPage;
            } else if (paramInt == TAB_SURROUND) {
                view = surroundTabPage;
            } else if (paramInt == TAB_EQ) {
                view = eqTabPage;
            } else if (paramInt == TAB_SUPERWIDE) {
                view = superwideTabPage;
            } else if (paramInt == TAB_SUPERWIDE_XFI) {
                view = superwideXfiTabPage;
            } else if (paramInt == TAB_SUPERWIDE_ALT) {
                view = dtsTabPage;
            }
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
         * The page objects are the views themselves, so identity decides.
         */
        public boolean isViewFromObject(View paramView, Object paramObject) {
            return paramView == paramObject;
        }

        public void restoreState(Parcelable paramParcelable, ClassLoader paramClassLoader) {
            Log.error(TAG, "[ViewPagerAdapter.restoreState]");
        }

        /**
         * There is no adapter state to keep, so nothing is saved or restored.
         */
        public Parcelable saveState() {
            Log.error(TAG, "[ViewPagerAdapter.saveState]");
            return null;
        }

        /**
         * The pager calls this for the page being shown, often repeatedly; the guards in the
         * switchTo* methods make repeats do nothing once created. The crystalizer page has no
         * switch method.
         */
        public void setPrimaryItem(ViewGroup paramViewGroup, int paramInt, Object paramObject) {
            Log.error(TAG, "[ViewPagerAdapter.setPrimaryItem] " + paramInt);
            if (paramInt == TAB_EQ) {
                switchToModeNone(false);
            } else if (paramInt == TAB_CRYSTALIZER) {
                // The crystalizer tab needs no update
            } else if (paramInt == TAB_SURROUND) {
                switchToSurroundTab(false);
            } else if (paramInt == TAB_DIALOGPLUS) {
                switchToDialogPlusTab(false);
            } else if (paramInt == TAB_SMART_VOLUME) {
                switchToSmartVolumeTab(false);
            } else if (paramInt == TAB_DOLBY) {
                switchToDolbyTab(false);
            } else if (paramInt == TAB_SUPERWIDE_ALT) {
                switchToSuperwideTab(false);
            } else if (paramInt == TAB_SUPERWIDE) {
                switchToAltMode(false);
            } else if (paramInt == TAB_SUPERWIDE_XFI) {
                switchToSuperwideXfiTab(false);
            }
        }
    }

    /**
     * Grid cell for one voicing; a click makes its position the EQ preset index, redraws the grid
     * and saves.
     */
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
                        // Holds the lock on VoicingCards.codeNames during the update, excluding
                        // other code that synchronizes on the same list.
                        synchronized (SbxCardsManager.VoicingCards.codeNames) {
                            lowIndex = getPosition();
                            mCurEffectData.mEqPresetIndex = lowIndex;
                            isDirty = true;
                            if (voicingAdapter != null) {
                                // Rebinding every item lets onBindViewHolder move the selection to
                                // the clicked one.
                                voicingAdapter.notifyDataSetChanged();
                            }

                            // Positions 0 to 3 mark a preset as selected and save; any other
                            // position keeps the new index and dirty flag but is not saved here.
                            switch (mCurEffectData.mEqPresetIndex) {
                                case 0:
                                    mCurEffectData.mEqPresetSelected = true;
                                    save();
                                    break;
                                case 1:
                                    mCurEffectData.mEqPresetSelected = true;
                                    save();
                                    break;
                                case 2:
                                    mCurEffectData.mEqPresetSelected = true;
                                    save();
                                    break;
                                case 3:
                                    mCurEffectData.mEqPresetSelected = true;
                                    save();
                                    break;
                                default:
                                    break;
                            }
                            Log.debug(TAG, "position : " + getPosition());
                        }
                    } else {
                        // Device is not connected
                        MainActivity.showDeviceNotConnected(getActivity());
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
            return 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Highlights the item equal to mEqPresetIndex when a preset was selected and the index
            // lies in 0..63; otherwise the item's selected state is left as it was.
            try {
                if (mCurEffectData.mEqPresetSelected) {
                    if ((mCurEffectData.mEqPresetIndex >= 0) && (mCurEffectData.mEqPresetIndex <= 63)) {
                        holder.itemView.setSelected(mCurEffectData.mEqPresetIndex == position);
                        lowIndex = mCurEffectData.mEqPresetIndex;
                        Log.debug(TAG, "onBindViewHolder mCurEffectData.mEqPresetIndex : " + mCurEffectData.mEqPresetIndex);
                    }
                } else if (mCurEffectData.roar == 4) {
                    Log.debug(TAG, "onBindViewHolder mCurEffectData.roar : " + mCurEffectData.roar);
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
            // Each cell is inflated from voicing_btn_item without attaching, as RecyclerView
            // requires.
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
