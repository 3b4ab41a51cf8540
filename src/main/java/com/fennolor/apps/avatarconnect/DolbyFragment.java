/*
 * Edits the Dolby part of the current sound profile: a three-position dial for processing mode and
 * strength, five switches, a range-scale slider and a dynamic-range dropdown. When the activity is
 * created, the fragment snapshots the selected profile into mPrevEffectData and edits a working
 * copy in mCurEffectData. It also keeps a copy of the stored PersonalSound1 profile for reverting.
 * Each handler changes mCurEffectData, sets mSaveQueued and calls save(). save() writes the data
 * as the custom PersonalSound1 profile, commits it through the cards manager and shows the revert
 * option. revert() restores the snapshot, redraws the controls through setValues and hides that
 * option.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.DialSeekBarView;
import com.fennolor.apps.avatarconnect.widget.SlideSeekBarView;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

public class DolbyFragment extends Fragment {
   /**
    * Option labels for the dynamic-range spinner, loaded in onActivityCreated; onItemSelected maps
    * a label back to 0, 1 or 2 by comparing it with the off, on and auto strings.
    */
   private String[] dynamicControlOptions;
    private SbxDeviceManager deviceManager = null;
    /**
     * Read once in onActivityCreated; its deviceId becomes profileKey and its profileGroup is used
     * whenever the custom profile is written.
     */
    private SbxDevice mDevice = null;
    private boolean rightelement = false;
    private Menu optionsMenu = null;
    private ActionMode actionMode = null;
    private ProStudioActionModeHandler actionModeHandler = null;
    /**
     * True while a saved edit can be reverted; showRevertOption sets it, hideRevertOption clears
     * it, and the menu callbacks read it to show or hide the revert item.
     */
    private boolean hasChanges = false;

    private SwitchCompat dynamicUpmixSwitch = null;
    private SwitchCompat surroundVirtualizerSwitch = null;
    private SwitchCompat contentPostprocessSwitch = null;
    private SwitchCompat legacyDecodeSwitch = null;
    private SwitchCompat loudnessManagementSwitch = null;
    private SlideSeekBarView scaleSlider = null;
    private TextView scaleValueText = null;
    private Spinner dynamicRangeSpinner = null;
    private ArrayAdapter<String> dynamicRangeAdapter = null;

    private DialSeekBarView dolbyDial = null;
    private TextView dolbyValueText = null;
    private TextView dolbyLabelText = null;

    /**
     * Profile that was selected when the screen opened; save() compares against it and revert()
     * restores from it.
     */
    private SoundProfileEffectData mPrevEffectData = null;
    /**
     * Working set changed by every control handler; its id starts blank and becomes PersonalSound1
     * after the first persisted save.
     */
    private SoundProfileEffectData mCurEffectData = null;
    /**
     * Set by a handler once mCurEffectData has changed; save() writes nothing unless it is set,
     * which lets the slider change values during a drag and write once at the end.
     */
    private boolean mSaveQueued = false;

    /**
     * When set, the revert item is shown or hidden in this toolbar's menu instead of the options
     * menu.
     */
    private Toolbar toolbar = null;

    private AnimatorSet showAnimator = null;
    private AnimatorSet hideAnimator = null;

    /**
     * Stored PersonalSound1 data taken before any edit; revert() writes it back when the screen
     * was opened on a different profile, so the custom slot returns to its earlier contents.
     */
    private SoundProfileEffectData defaultEffectData = null;
    /** Key of the stored profile, taken from the current device */
    private String profileKey = "";

    private float dynamicfloat = 0;
    private View revertPanel = null;
    private Button revertButton = null;

    private boolean isMultiWindow = false;

    /**
     * Window size in pixels, filled by updateOrientation.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * -1 until updateOrientation stores the first Configuration orientation.
     */
    private int orientation = -1;

    /**
     * Told through onActionModeFinished when ProStudioActionModeHandler destroys the action mode.
     */
    private DolbyFragmentListener listener = null;

    /** Indicates whether the Fragment's views have been initialised */
    private boolean viewReady = false;

    private boolean isVisible = true;

    /**
     * Indicates whether the Fragment is initialising
     */
    private boolean isInitializing = true;

    /**
     * Indicates whether the Fragment is restoring
     */
    private boolean isRestoring = false;

    public Context context = null;

    /**
     * Pushes stored values into the controls and skips any view that findViews did not find. The
     * switches, slider, percentage text and spinner read mCurEffectData, while the dial block
     * reads the passed effect. Every caller in this class passes mCurEffectData. A switch set to a
     * new value fires switchCheckListener, which then finds the value already equal and queues no
     * save.
     */
    private void setValues(SoundProfileEffectData effect) {
        Log.debug("AvatarConnect.DolbyFragment", "[setValues]");

        if (dynamicUpmixSwitch != null) {
            dynamicUpmixSwitch.setChecked(mCurEffectData.mDolbySurroundUpMix);
        }

        if (surroundVirtualizerSwitch != null) {
            surroundVirtualizerSwitch.setChecked(mCurEffectData.mDolbySurroundVirtualizer);
        }

        if (contentPostprocessSwitch != null) {
            contentPostprocessSwitch.setChecked(mCurEffectData.mDolbyContentPostProcess);
        }

        if (legacyDecodeSwitch != null) {
            legacyDecodeSwitch.setChecked(mCurEffectData.mDolbyLegacyDecode);
        }

        if (loudnessManagementSwitch != null) {
            loudnessManagementSwitch.setChecked(mCurEffectData.mDolbyLoudnessManagement);
        }

        if (scaleSlider != null) {
            scaleSlider.setProgress((int) mCurEffectData.mDolbyDynamicRangeScale);
        }

        if (scaleValueText != null) {
            int scaleValue = (int) mCurEffectData.mDolbyDynamicRangeScale;
            scaleValueText.setText(String.valueOf(scaleValue) + "%");
        }

        if (dynamicRangeSpinner != null) {
            Log.debug("AvatarConnect.DolbyFragment", "[setValues] mCurEffectData.mDolbyDynamicRangeCtl " + mCurEffectData.mDolbyDynamicRangeCtl);
            // The stored range-control value is used directly as the spinner position, so it must
            // be a valid index into dynamicControlOptions.
            dynamicRangeSpinner.setAdapter(dynamicRangeAdapter);
            dynamicRangeSpinner.setSelection((int) mCurEffectData.mDolbyDynamicRangeCtl);
        }

        if (dolbyDial != null) {
            float value = 50F;
            float value2 = 0F;

            // The dial handler stores the strength as 0, 0.33 or 0.66; scaled by 100, it falls
            // into one of three bands split at 33 and 66. Example: 0.33 gives 33, which is not
            // below 33, so the middle band applies: dial at 50/50, text "1" and the music label.
            float enableSwitch = effect.mDolbyProcessStrength * 100;
            float mod = (float) effect.mDolbyProcessingMode * 100;
            float dolbyModes = (float) effect.mDolbyProcessingMode * 100;

            if (enableSwitch < 33) {
                value = 0F;
            } else if (enableSwitch < 66) {
                value2 = 50F;
            } else {
                value2 = 100F;
                value = 100F;
            }


                dolbyDial.setProgress((int) value, (int) value2, false);

                if (dolbyValueText != null) {
                    if (enableSwitch < 33) {
                        dolbyDial.setColor(0xFF645026);
                        dolbyValueText.setText("0");
                        if (dolbyLabelText != null) {
                            dolbyLabelText.setText(R.string.dolby_movie);
                        }
                    } else if (enableSwitch < 66) {
                        dolbyDial.setColor(0xFF645026);
                        dolbyValueText.setText("1");
                        if (dolbyLabelText != null) {
                            dolbyLabelText.setText(R.string.dolby_music);
                        }
                    } else {
                        dolbyDial.setColor(0xFF645026);
                        dolbyValueText.setText("2");
                        if (dolbyLabelText != null) {
                            dolbyLabelText.setText(R.string.dolby_night);
                        }
                    }
                }

        }
    }

    /**
     * Must run after onCreateView has inflated the layout, because getView() is dereferenced for
     * each lookup; an id absent from the layout leaves its field null.
     */
    private void findViews() {
        dolbyDial = (DialSeekBarView) getView().findViewById(R.id.prostudio_dolby);
        dynamicUpmixSwitch = (SwitchCompat) getView().findViewById(R.id.dolby_dynamic_upmix_switch);
        surroundVirtualizerSwitch = (SwitchCompat) getView().findViewById(R.id.dolby_surround_virtualizer_switch);
        contentPostprocessSwitch = (SwitchCompat) getView().findViewById(R.id.dolby_content_postprocess_switch);
        legacyDecodeSwitch = (SwitchCompat) getView().findViewById(R.id.dolby_legacy_decode_switch);
        loudnessManagementSwitch = (SwitchCompat) getView().findViewById(R.id.dolby_loudness_management_switch);
        scaleSlider = (SlideSeekBarView) getView().findViewById(R.id.dolby_slider_scale);
        scaleValueText = (TextView) getView().findViewById(R.id.dolby_range_control_scale_value);
        dynamicRangeSpinner = (Spinner) getView().findViewById(R.id.dolby_range_control_dropdown);
        revertButton = (Button) getView().findViewById(R.id.revert_button);
        dolbyValueText = (TextView) getView().findViewById(R.id.prostudio_dolby_value);
        dolbyLabelText = (TextView) getView().findViewById(R.id.prostudio_dolby_value2);
    }

    /**
     * Persists mCurEffectData only when a handler has queued a save. If the device is not ready,
     * the edits are rolled back to the snapshot and the controls redrawn; that return skips the
     * final reset, so mSaveQueued stays set. Otherwise the data is written only if its id is
     * PersonalSound1 or it differs from mPrevEffectData. The working copy starts with a blank id,
     * so the first write needs a real change; after it the id is PersonalSound1, so later queued
     * saves always write.
     */
    private void save() {
            if (mSaveQueued) {
                Log.debug("AvatarConnect.DolbyFragment", "[save]");

                if (!deviceManager.getDevice().ready) {
                    // Roll back the changes
                    mCurEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(mPrevEffectData);
                    mCurEffectData.mId = ""; // Set the profile name to blank

                    // Republishes the rolled-back object to the cards manager's shared field, as
                    // onActivityCreated does for the first working copy.
                    SbxCardsManager.SbxProfileMainCards.previousEffectData = mCurEffectData;

                    setValues(mCurEffectData);
                    MainActivity.handleUnsupportedDevice(getActivity());
                    return;
                }
                if ((mCurEffectData.mId != null && mCurEffectData.mId.equalsIgnoreCase("PersonalSound1")) ||
                        !SbxCardsManager.SbxProfileMainCards.effectsEqual(mCurEffectData, mPrevEffectData)) {
                    // If we are in the PersonalSound1 profile, or the settings have changed we should
                    // persist them to the preferences
                    mCurEffectData.mEqEnabled = true;
                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mEqPresetIndex " + mCurEffectData.mEqPresetIndex);
                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mEqPreset " + mCurEffectData.mEqPreset);
                    for (int i = 0; i < mCurEffectData.mGains.length; i++) {
                        Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mGains " + i + " " + mCurEffectData.mGains[i]);
                    }

                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.roar " + mCurEffectData.roar);
                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mEqEnabled " + mCurEffectData.mEqEnabled);

                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mSvmEnabled " + mCurEffectData.mSvmEnabled);
                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mSvmStrength " + mCurEffectData.mSvmStrength);
                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mSvmMode " + mCurEffectData.mSvmMode);
                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mDialogPlusEnabled " + mCurEffectData.mDialogPlusEnabled);
                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mDialogPlusStrength " + mCurEffectData.mDialogPlusStrength);
                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mDialogPlusMode " + mCurEffectData.mDialogPlusMode);
                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mSurroundEnabled " + mCurEffectData.mSurroundEnabled);
                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mSurroundStrength " + mCurEffectData.mSurroundStrength);
                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mSurroundMode " + mCurEffectData.mSurroundMode);

                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mDolbyProcessingMode " + mCurEffectData.mDolbyProcessingMode);
                    Log.debug("AvatarConnect.DolbyFragment", "save() mCurEffectData.mDolbyProcessStrength " + mCurEffectData.mDolbyProcessStrength);

                    // Custom settings are stored as the PersonalSound1 profile
                    mCurEffectData.mId = "PersonalSound1";

                    // Written under the device's profile group with the deviceId key; the effect
                    // and card lists are reloaded after the write and before PersonalSound1 is
                    // selected and committed.
                    PreferencesUtils.saveCustomSoundProfile(getContext(), mDevice.profileGroup, profileKey, mCurEffectData);

                    SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getContext());
                    SbxCardsManager.SbxProfileMainCards.loadItems(getContext());
                    SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getContext(), "PersonalSound1");
                    SbxCardsManager.SbxProfileMainCards.commitEffect(getContext(), "PersonalSound1");
                    SbxCardsManager.SbxProfileMainCards.isPresetLoaded = true;
                    // Sets hasChanges so the revert item appears.
                    showRevertOption();
                }

            }

            // Reached on every path except the not-ready return, so a queued save is used up
            // whether or not anything was written.
            mSaveQueued = false;

    }

    /**
     * Undoes edits made on this screen. If the screen opened on PersonalSound1, the snapshot is
     * written back into that slot and committed again. Otherwise the slot gets defaultEffectData
     * back, and the original profile id is selected and committed. When the snapshot or its id is
     * null, only the in-memory reset below happens.
     */
    private void revert() {
        Log.debug("AvatarConnect.DolbyFragment", "[revert] ");

        if (mPrevEffectData != null && mPrevEffectData.mId != null) {
            Log.debug("AvatarConnect.DolbyFragment", "first ");
            if (mPrevEffectData.mId.equalsIgnoreCase("PersonalSound1")) {
                Log.debug("AvatarConnect.DolbyFragment", "second ");
                Log.debug("AvatarConnect.DolbyFragment", "mDevice.EQ_ENABLED " + mDevice.eq + " mPrevEffectData.mEqEnabled " + mPrevEffectData.mEqEnabled);

                PreferencesUtils.saveCustomSoundProfile(getContext(), mDevice.profileGroup, profileKey, mPrevEffectData);
                SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getContext());
                SbxCardsManager.SbxProfileMainCards.loadItems(getContext());
                SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getContext(), "PersonalSound1");
                SbxCardsManager.SbxProfileMainCards.commitEffect(getContext(), "PersonalSound1");
                SbxCardsManager.SbxProfileMainCards.isPresetLoaded = true;

            } else {
                Log.debug("AvatarConnect.DolbyFragment", "third");
                PreferencesUtils.saveCustomSoundProfile(getContext(), mDevice.profileGroup, profileKey, defaultEffectData);
                SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getContext());
                SbxCardsManager.SbxProfileMainCards.loadItems(getContext());
                SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getContext(), mPrevEffectData.mId);
                SbxCardsManager.SbxProfileMainCards.commitEffect(getContext(), mPrevEffectData.mId);
            }
        }
        Log.debug("AvatarConnect.DolbyFragment", "fourth ");
        // The working copy is rebuilt from the snapshot with a blank id, so the next save again
        // writes only on a real difference.
        mCurEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(mPrevEffectData);
        mCurEffectData.mId = "";

        SbxCardsManager.SbxProfileMainCards.previousEffectData = mCurEffectData;

        setValues(mCurEffectData);
        // Cleared so that a save queued before the revert is not written afterwards.
        mSaveQueued = false;
        hideRevertOption();

    }

    /**
     * Records the current orientation and window size in pixels. The size first comes from
     * DisplayMetrics. On API 13 and later, when the configuration reports positive dp sizes, those
     * sizes are converted to pixels and used instead. Adding 0.5 before truncation rounds them:
     * 360 dp at density 3.0 gives 1080.5, stored as 1080.
     */
    private void updateOrientation() {
        Configuration cfg = getContext().getResources().getConfiguration();

        // The unchanged case is only logged; the method still recomputes everything below.
        if (orientation == cfg.orientation) {
            Log.debug("AvatarConnect.DolbyFragment", "[updateOrientation] unchanged.");
        }

        DisplayMetrics display_metrics = getContext().getResources().getDisplayMetrics();
        int w = display_metrics.widthPixels;
        int h = display_metrics.heightPixels;

        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.error("AvatarConnect.DolbyFragment", "[updateOrientation] LANDSCAPE.");
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            screenWidth = w;
            screenHeight = h;
        } else {
            Log.error("AvatarConnect.DolbyFragment", "[updateOrientation] PORTRAIT.");
            orientation = Configuration.ORIENTATION_PORTRAIT;
            screenWidth = w;
            screenHeight = h;
        }

        // screenWidthDp and screenHeightDp exist only from API 13 (HONEYCOMB_MR2), hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (cfg.screenWidthDp > 0 && cfg.screenHeightDp > 0) {
                screenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cfg.screenWidthDp, display_metrics) + 0.5f);
                screenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cfg.screenHeightDp, display_metrics) + 0.5f);
                Log.debug("AvatarConnect.DolbyFragment", "[updateOrientation] sw" + cfg.smallestScreenWidthDp + " " + cfg.screenWidthDp + "x" + cfg.screenHeightDp);
            }
        }

    }

    /**
     * Updates the toolbar menu directly and invalidates the options menu so that
     * onPrepareOptionsMenu re-evaluates the revert item.
     */
    public void showRevertOption() {

        hasChanges = true;

        updateRevertMenuItem();

        // Redraw the menu
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Syncs the toolbar's revert item with hasChanges; does nothing when no toolbar is set or its
     * menu lacks the item.
     */
    public void updateRevertMenuItem() {

        // Update the Toolbar menu directly
        if (toolbar != null) {
            Menu toolbarMenu = toolbar.getMenu();
            if (toolbarMenu != null) {
                if (hasChanges) {
                    MenuItem revertItem = toolbarMenu.findItem(R.id.prostudio_revert);
                    if (revertItem != null) {
                        revertItem.setVisible(true);
                    }
                } else {
                    MenuItem revertItem = toolbarMenu.findItem(R.id.prostudio_revert);
                    if (revertItem != null) {
                        revertItem.setVisible(false);
                    }
                }
            }
        }

    }

    /**
     * Clears hasChanges, hides the revert item in whichever menu holds it, and hides the revert
     * panel if one is set.
     */
    public void hideRevertOption() {

        hasChanges = false;

        updateRevertMenuItem();

        // Redraw the menu
        getActivity().invalidateOptionsMenu();

        if (revertPanel != null) {
            // Finish the hide animation before hiding the panel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (hideAnimator != null && hideAnimator.isStarted()) {
                    hideAnimator.end();
                }
            } else {
                if (hideAnimator != null && hideAnimator.isRunning()) {
                    hideAnimator.end();
                }
            }

            revertPanel.setVisibility(View.GONE);
            hasChanges = false;
        }
    }


    /**
     * Order matters here. findViews fills the view fields that all the wiring below uses. The
     * effect objects must exist before any listener can fire. setValues runs last so the controls
     * show the loaded profile before the initialising flags are cleared.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        deviceManager = AppServices.getInstance().getDeviceManager();
        mDevice = deviceManager.getDevice();

        findViews();

        // Snapshot of the profile currently selected in the cards manager; the working copy below
        // gets a blank id, so save() treats it as unsaved until it is written as PersonalSound1.
        mPrevEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(SbxCardsManager.SbxProfileMainCards.getEffectData(SbxCardsManager.SbxProfileMainCards.getSelectedValue(getContext())));
        mCurEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(mPrevEffectData);
        mCurEffectData.mId = ""; //for editable profile name

        // Taken before any edit so that revert can restore the custom slot when the screen was
        // opened on another profile.
        defaultEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(SbxCardsManager.SbxProfileMainCards.getEffectData("PersonalSound1"));
        profileKey = mDevice.deviceId;

        // Static fields shared through the cards manager: currentEffectData holds the snapshot and
        // previousEffectData the working copy, which save() and revert() reassign when they
        // replace mCurEffectData.
        SbxCardsManager.SbxProfileMainCards.currentEffectData = mPrevEffectData;
        SbxCardsManager.SbxProfileMainCards.previousEffectData = mCurEffectData;
        SbxCardsManager.SbxProfileMainCards.pendingEffectData = defaultEffectData;
        SbxCardsManager.SbxProfileMainCards.selectedProfile = profileKey;

        if (dolbyDial != null) {
            dolbyDial.setOnSeekBarChangeListener(new DialSeekBarView.OnSeekBarChangeListener() {
                // Band edges on the 0–100 dial: below the second entry is mode 0, below the third
                // is mode 1, otherwise mode 2. onStartTrackingTouch swaps in shifted edges for a
                // drag.
                private int[] thresholds = {0, 33, 66};
                private int[] defaultThresholds = {0, 33, 66};

                public void onStopTrackingTouch(View view) {
                    /*
                    * apply selected processing mode and strength.
                    */

                    if (dolbyDial != null) {
                        float value = 50F;
                        float value2 = 0F;

                        // Reads the strength chosen during the drag: 0, 0.33 or 0.66, about 0, 33
                        // or 66 after scaling, one per band. Mode 0 snaps the dial to 0/0, mode 1
                        // to 50/50 and mode 2 to 100/100.
                        float enableSwitch = mCurEffectData.mDolbyProcessStrength * 100;
                        float mod = (float) mCurEffectData.mDolbyProcessingMode * 100;
                        float dolbyModes = (float) mCurEffectData.mDolbyProcessingMode * 100;

                            if (enableSwitch < 33) {
                                mCurEffectData.mDolbyProcessingMode = 0F;
                                value = 0F;
                            } else if (enableSwitch < 66) {
                                mCurEffectData.mDolbyProcessingMode = 1F;
                                value2 = 50F;
                            } else {
                                mCurEffectData.mDolbyProcessingMode = 2F;
                                value2 = 100F;
                                value = 100F;
                            }

                        // save() runs before the dial snaps, so the mode written is the one just
                        // derived; if nothing was queued during the drag, nothing is written.
                        save();

                        dolbyDial.setProgress((int) value, (int) value2, true);

                    }

                }

                // Only user moves count. Progress is clamped to 0–100 and mapped to strength 0,
                // 0.33 or 0.66 by the current band edges. For example, progress 40 with the
                // defaults {0, 33, 66} gives 0.33, and with the mode-0 drag edges {0, 16, 58}
                // progress 20 already gives 0.33. The processing mode itself is set when the drag
                // ends.
                public void onProgressChanged(View view, int progress, boolean fromUser, boolean animating) {
                    if (fromUser) {
                        float value = progress;

                        if (value > 100)
                            value = 100;
                        if (value < 0)
                            value = 0;

                        float ratio = (float) (value / 100.0f);

                        // Any non-animating change restores the default edges, so shifted edges
                        // from onStartTrackingTouch last only until the first such change.
                        if (!animating) {
                            thresholds = defaultThresholds;
                        }
                        float newSelectedMode = value < thresholds[1] ? 0F : value < thresholds[2] ? 0.33F : 0.66F;

                        // Moves within one band leave the strength equal and queue nothing; only
                        // crossing an edge does, and mDolbyEnabled is true only for a strength
                        // above 0.
                        if (newSelectedMode != mCurEffectData.mDolbyProcessStrength) {
                            mSaveQueued = true;
                            mCurEffectData.mDolbyProcessStrength = newSelectedMode;
                            mCurEffectData.mDolbyEnabled = (newSelectedMode > 0F);

                            if (dolbyValueText != null) {

                                if (value < thresholds[1]) {

                                    dolbyDial.setColor(0xFF645026);
                                    dolbyValueText.setText("0");
                                    if (dolbyLabelText != null) {
                                        dolbyLabelText.setText(R.string.dolby_movie);
                                    }

                                } else if (value < thresholds[2]) {

                                    dolbyDial.setColor(0xFF645026);
                                    dolbyValueText.setText("1");
                                    if (dolbyLabelText != null) {
                                        dolbyLabelText.setText(R.string.dolby_music);
                                    }
                                } else {

                                    dolbyDial.setColor(0xFF645026);
                                    dolbyValueText.setText("2");
                                    if (dolbyLabelText != null) {
                                        dolbyLabelText.setText(R.string.dolby_night);
                                    }
                                }
                            }
                        }
                    }
                }

                public void onTouchDown(View view) {
                }

                public void onTouchUp(View view) {
                }

                public void onStartTrackingTouch(View view) {
                    // Shift the thresholds towards the current mode while dragging
                    float enableSwitch = mCurEffectData.mDolbyProcessStrength * 100;
                    // Each set moves the edges closer to the current snap position, so a short
                    // drag changes mode. For example, at mode 1 (position 50) the edges are 42 and
                    // 58, so dragging to 41 selects mode 0 instead of needing to go below 33.
                    if (enableSwitch < 33) {
                        thresholds = new int[]{0, 16, 58};
                    } else if (enableSwitch < 66) {
                        thresholds = new int[]{0, 42, 58};
                    } else {
                        thresholds = new int[]{0, 42, 84};
                    }
                }
            });
            dolbyDial.setMaxValue(100);
            dolbyDial.setColor(0xFF645026);
        }

        dynamicControlOptions = getResources().getStringArray(R.array.array_dolby_dynamic_control);

        // Dropdown rows are centred with a highlight background and light typeface; the closed
        // view hides its spinner_icon; both use the font_15 dimension as a pixel size.
        dynamicRangeAdapter = new ArrayAdapter<String>(getContext(), R.layout.eq_spinner_view, android.R.id.text1, dynamicControlOptions) {

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view != null) {
                    if (view instanceof TextView) {
                        ((TextView) view).setGravity(Gravity.CENTER);
                        ((TextView) view).setBackgroundResource(R.drawable.list_item_highlight);
                        ((TextView) view).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
                    }
                }
                return view;
            }

            public View getView(int position, View convertView, ViewGroup parrent) {
                View view = super.getView(position, convertView, parrent);

                if (view != null) {
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);

                    if (textView != null) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
                    }

                    ImageView imageView = (ImageView) view.findViewById(R.id.spinner_icon);

                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                    }
                }
                return view;
            }
        };
        // Dropdown rows come from the platform's simple dropdown layout, whose row is a TextView
        // subclass, so getDropDownView's styling applies.
        dynamicRangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dynamicRangeSpinner.setAdapter(dynamicRangeAdapter);

        // Returning false leaves every touch to the spinner's own handling.
        dynamicRangeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }
                return false;
            }
        });


        // Maps the selected label to 1 for on, 2 for auto, and 0 for off or any other label, and
        // saves only when that value differs from mDolbyDynamicRangeCtl. The value stored is the
        // position pos, which setValues later uses as the selection index.
        dynamicRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Log.debug("AvatarConnect.DolbyFragment", "[onItemSelected] mSpinnerDolbyDynamicRange "
                        + parent.getItemAtPosition(pos).toString() + " pos :" + String.valueOf(pos));
                String dynamicStr = parent.getItemAtPosition(pos).toString();
                // This local shadows the field of the same name; only the local is read here.
                float dynamicfloat = 0;

                if (!dynamicStr.equalsIgnoreCase(getString(R.string.off))) {
                    if (dynamicStr.equalsIgnoreCase(getString(R.string.on))) {
                        dynamicfloat = 1;
                    } else if (dynamicStr.equalsIgnoreCase(getString(R.string.dolby_auto))) {
                        dynamicfloat = 2;
                    } else {
                        dynamicfloat = 0;
                    }
                }
                Log.debug("AvatarConnect.DolbyFragment", " dynamicfloat " + dynamicfloat + " mCurEffectData.mDolbyDynamicRangeCtl " + mCurEffectData.mDolbyDynamicRangeCtl);
                if (dynamicfloat != mCurEffectData.mDolbyDynamicRangeCtl) {
                    if (dynamicStr != null) {
                        mSaveQueued = true;
                        mCurEffectData.mDolbyDynamicRangeCtl = pos;
                        save();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Slider moves only update the model and the percentage text and queue a save; save() runs
        // once, when the drag stops. Changes not made by the user, such as setProgress from
        // setValues, are ignored.
        if (scaleSlider != null) {
            scaleSlider.setOnSeekBarChangeListener(new SlideSeekBarView.OnSeekBarChangeListener() {

                public void onStartTrackingTouch(View view) {

                }

                public void onStopTrackingTouch(View view) {
                    save();
                }

                public void onProgressChanged(View view, int progress, boolean fromUser) {
                    if (fromUser) {
                        float value = progress;
                        if (mCurEffectData.mDolbyDynamicRangeScale != value) {
                            mCurEffectData.mDolbyDynamicRangeScale = value;

                            if (scaleValueText != null) {
                                scaleValueText.setText(String.valueOf(progress) + "%");
                            }

                            mSaveQueued = true;
                        }
                    }
                }

                public void onTouchDown(View view) {
                }

                public void onTouchUp(View view) {
                }
            });

            scaleSlider.setColor(0xFF645026);
            scaleSlider.setSecondaryColor(0xFF645026);
            // A 0–100 range lets progress map directly to the percentage shown beside the slider.
            scaleSlider.setMaxValue(100, false);
        }

        // All five switches share switchCheckListener, which tells them apart by view id.
        if (contentPostprocessSwitch != null) {
            contentPostprocessSwitch.setOnCheckedChangeListener(switchCheckListener);
        }

        if (legacyDecodeSwitch != null) {
            legacyDecodeSwitch.setOnCheckedChangeListener(switchCheckListener);
        }

        if (loudnessManagementSwitch != null) {
            loudnessManagementSwitch.setOnCheckedChangeListener(switchCheckListener);
        }

        if (dynamicUpmixSwitch != null) {
            dynamicUpmixSwitch.setOnCheckedChangeListener(switchCheckListener);
        }

        if (surroundVirtualizerSwitch != null) {
            surroundVirtualizerSwitch.setOnCheckedChangeListener(switchCheckListener);
        }


        // The revert button and the revert menu items all end in revert().
        if (revertButton != null) {
            revertButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    revert();

                }
            });
        }

        Log.debug("AvatarConnect.DolbyFragment", "[before set value] mCurEffectData mSurroundMode " + mCurEffectData.mSurroundMode);
        setValues(mCurEffectData);

        // Makes the fragment receive onCreateOptionsMenu, where the revert item is inflated.
        setHasOptionsMenu(true);

        viewReady = true;

        isInitializing = false;
        isRestoring = false;

    }

    /**
     * Implementation for handling switches to enable/disable the different
     * switches.
     */
    public CompoundButton.OnCheckedChangeListener switchCheckListener = new CompoundButton.OnCheckedChangeListener() {

        // Each case writes the new state into mCurEffectData and saves at once, but only when it
        // differs from the stored flag; a setChecked call from setValues therefore finds them
        // equal and queues nothing. Any exception is printed and goes no further than this
        // callback.
        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            try {
                switch (view.getId()) {
                    case R.id.dolby_content_postprocess_switch:
                        Log.debug("AvatarConnect.DolbyFragment", "dolby_content_postprocess_switch "
                                + isChecked);

                        if (mCurEffectData.mDolbyContentPostProcess != isChecked) {

                            mCurEffectData.mDolbyContentPostProcess = isChecked;

                            mSaveQueued = true;

                            save();
                        }
                        break;

                    case R.id.dolby_dynamic_upmix_switch:
                        Log.debug("AvatarConnect.DolbyFragment", "dolby_dynamic_upmix_switch "
                                + isChecked);

                        if (mCurEffectData.mDolbySurroundUpMix != isChecked) {

                            mCurEffectData.mDolbySurroundUpMix = isChecked;

                            mSaveQueued = true;

                            save();

                        }
                        break;

                    case R.id.dolby_legacy_decode_switch:
                        Log.debug("AvatarConnect.DolbyFragment", "dolby_legacy_decode_switch "
                                + isChecked);
                        if (mCurEffectData.mDolbyLegacyDecode != isChecked) {

                            mCurEffectData.mDolbyLegacyDecode = isChecked;

                            mSaveQueued = true;

                            save();
                        }
                        break;

                    case R.id.dolby_loudness_management_switch:
                        Log.debug("AvatarConnect.DolbyFragment", "dolby_loudness_management_switch "
                                + isChecked);
                        if (mCurEffectData.mDolbyLoudnessManagement != isChecked) {

                            mCurEffectData.mDolbyLoudnessManagement = isChecked;

                            mSaveQueued = true;

                            save();

                        }
                        break;

                    case R.id.dolby_surround_virtualizer_switch:
                        Log.debug("AvatarConnect.DolbyFragment", "dolby_surround_virtualizer_switch "
                                + isChecked);

                        if (mCurEffectData.mDolbySurroundVirtualizer != isChecked) {

                            mCurEffectData.mDolbySurroundVirtualizer = isChecked;

                            mSaveQueued = true;

                            save();
                        }
                        break;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Always returns false, leaving context items to other handlers.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.error("AvatarConnect.DolbyFragment", "[onContextItemSelected]");
        if (item != null) {
            item.getItemId();
        }
        return false;
    }

    /**
     * Sets isMultiWindow and computes the window size before any view exists. isMultiWindow is set
     * only when the configuration reports exactly 480 x 640 dp and those sizes, in pixels, are
     * smaller than the display metrics on both axes. For example, 480 dp at density 2.0 gives 960
     * px, which must be below widthPixels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.error("AvatarConnect.DolbyFragment", "[onCreate]");
        super.onCreate(savedInstanceState);

        viewReady = false;

        isMultiWindow = false;

        DisplayMetrics display_metrics = getContext().getResources().getDisplayMetrics();
        int w = display_metrics.widthPixels;
        int h = display_metrics.heightPixels;

        Log.debug("AvatarConnect.DolbyFragment", "[onCreate] metrics " + display_metrics.widthPixels + "x" + display_metrics.heightPixels);

        Configuration cfg = getContext().getResources().getConfiguration();

        // Adding 0.5 rounds the dp-to-pixel conversion to the nearest pixel instead of truncating
        // it.
        int toScreenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cfg.screenWidthDp, getContext().getResources().getDisplayMetrics()) + 0.5f);
        int toScreenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cfg.screenHeightDp, getContext().getResources().getDisplayMetrics()) + 0.5f);

        Log.debug("AvatarConnect.DolbyFragment", "[onCreate] sw" + cfg.smallestScreenWidthDp + " " + cfg
                .screenWidthDp + "x" + cfg.screenHeightDp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (cfg.screenWidthDp == 480 && cfg.screenHeightDp == 640 &&
                    toScreenWidth < w && toScreenHeight < h) {
                Log.debug("AvatarConnect.DolbyFragment", "[onCreate] ### MULTIWINDOW_APP ###");
                isMultiWindow = true;
            }
        }

        updateOrientation();

        Log.debug("AvatarConnect.DolbyFragment", "[onCreate] Window screensize " + screenWidth + "x" + screenHeight);

    }

    /**
     * Only checks that menuInfo is an AdapterContextMenuInfo and that v is non-null; no items are
     * added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        Log.error("AvatarConnect.DolbyFragment", "[onCreateContextMenu]");

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (v == null) {
                Log.verbose("AvatarConnect.DolbyFragment", "[onCreateContextMenu] invalid item.");
                return;
            }
        } catch (ClassCastException e) {
            Log.errorWithCause("AvatarConnect.DolbyFragment", "bad menuInfo", e);
            return;
        }
    }

    /**
     * Runs onPrepareOptionsMenu at once after inflating, so the revert item starts with the
     * visibility that matches hasChanges.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, null);
        inflater.inflate(R.menu.prostudio_actionmode, menu);

        optionsMenu = menu;

        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        }

    }

    /**
     * Inflated without attaching; findViews reads from this view in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_dolby, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Toolbar clicks also arrive here through DolbyFragmentMenuItemClickListener; items other than
     * revert go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.prostudio_revert:
                revert();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;

        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The options-menu revert item is shown only when there are changes and no toolbar is set;
     * with a toolbar, updateRevertMenuItem manages the item in the toolbar's own menu, so only one
     * of the two shows it.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu != null) {
            if (hasChanges && !(toolbar != null)) {
                MenuItem revertItem = menu.findItem(R.id.prostudio_revert);
                if (revertItem != null) {
                    revertItem.setVisible(true);
                }
            } else {
                MenuItem revertItem = menu.findItem(R.id.prostudio_revert);
                if (revertItem != null) {
                    revertItem.setVisible(false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * ActionMode callback that shows the revert item under the personal_sound1 title and routes it
     * to revert(). The callbacks dereference fragment, so that field must be set before the mode
     * starts. onDestroyActionMode clears the fragment's actionMode and notifies its listener only
     * if actionMode was still set.
     */
    public class ProStudioActionModeHandler implements ActionMode.Callback {

        DolbyFragment fragment;

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.error("AvatarConnect.DolbyFragment", "[onActionItemClicked]");

            boolean result = false;

            if (item != null) {
                switch (item.getItemId()) {
                    case R.id.prostudio_revert:
                        fragment.revert();
                        result = true;
                        break;

                    default:
                        break;
                }
            }
            return result;
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Load the menu resource
            MenuInflater inflater = fragment.getActivity().getMenuInflater();
            inflater.inflate(R.menu.prostudio_actionmode, menu);
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {

            if (fragment.actionMode != null) {
                fragment.actionMode = null;

                if (fragment.listener != null) {
                    fragment.listener.onActionModeFinished();
                }
            }
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Read the profile name from the Resource
            if (mode != null && menu != null) {
                String actionModeTitle = fragment.getContext().getResources().getString(R.string.personal_sound1);
                mode.setTitle(actionModeTitle);

                MenuItem revertItem = menu.findItem(R.id.prostudio_revert);
                if (revertItem != null) {
                    revertItem.setVisible(true);
                }
            }
            return true;
        }

    }

    /**
     * Receives onActionModeFinished from ProStudioActionModeHandler.onDestroyActionMode when the
     * fragment's action mode ends.
     */
    public interface DolbyFragmentListener {

        public void onActionModeFinished();

    }
}
