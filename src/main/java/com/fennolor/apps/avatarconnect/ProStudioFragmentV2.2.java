package com.fennolor.apps.avatarconnect;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.DialSeekBarView;
import com.fennolor.apps.avatarconnect.widget.EQView;
import com.fennolor.apps.avatarconnect.widget.PagerSlidingTabStrip;
import com.fennolor.apps.avatarconnect.widget.SlideSeekBarView;
import com.fennolor.apps.avatarconnect.widget.ViewPagerChild;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

/**
 * Fragment holding the sound-effect controls for an SbxDevice. applyEffectData() pushes a
 * SoundProfileEffectData into the widgets, and switchListener writes switch changes back into
 * curEffectData and applies them.
 */
public class ProStudioFragmentV2 extends Fragment {

    public static int MODE_NONE = 0;
    public static int MODE_ALT = 1;

    public static int tabDolby = 6;
    public static int tabSuperwideXfi = 7;

    public static int MODE_DEFAULT = 1;

    public int pageIndex;

    private SbxDevice device = null;
    public Context context = null;

    private boolean initialized = true;

    private Toolbar toolbar = null;
    private ImageView logoImage = null;
    private PagerSlidingTabStrip tabStrip = null;
    private ViewPagerChild viewPager = null;
    private ViewPagerAdapter pagerAdapter = null;

    private View contentView = null;

    private FrameLayout crystalizerTabPage = null;
    private FrameLayout rightContainer = null;

    private SlideSeekBarView bassSeekBar = null;
    private SlideSeekBarView trebleSeekBar = null;
    private DialSeekBarView crystalizerDial = null;
    private DialSeekBarView surroundDial = null;
    private DialSeekBarView dialogPlusDial = null;
    private DialSeekBarView dialFour = null;
    private TextView bassValueText = null;
    private TextView trebleValueText = null;
    private TextView crystalizerValueText = null;
    private TextView crystalizerLabelText = null;
    private TextView surroundValueText = null;
    private TextView labelSix = null;
    private TextView dialogPlusValueText = null;
    private TextView dialogPlusLabelText = null;
    private TextView dolbyValueText = null;
    private TextView dolbyLabelText = null;
    private TextView labelEleven = null;
    private TextView labelTwelve = null;

    private SwitchCompat dolbyDynamicUpmixSwitch = null;
    private SwitchCompat dolbyVirtualizerSwitch = null;
    private SwitchCompat dolbyPostProcessSwitch = null;
    private SwitchCompat dolbyLegacyDecodeSwitch = null;
    private SwitchCompat dolbyLoudnessSwitch = null;

    private SlideSeekBarView dolbyScaleSeekBar = null;
    private TextView dolbyScaleValueText = null;

    private Spinner dolbyRangeSpinner = null;
    private ArrayAdapter<String> dolbyRangeAdapter = null;

    private DialSeekBarView dialGain = null;

    private SlideSeekBarView dtsDialogSeekBar = null;
    private Spinner dtsCompressionSpinner = null;
    private Switch dtsNeuralSwitch = null;
    private Switch dtsSuperWideSwitch = null;

    private TextView dtsDialogValueText = null;

    private EQView eqView = null;
    private Spinner eqNameSpinner = null;
    private ArrayAdapter<String> eqNameAdapter = null;

    private boolean isDirty = false;

    private SoundProfileEffectData curEffectData = null;

    /**
     * Shared by the Dolby and DTS switches, which are told apart by view id. A change is written
     * only when it differs from curEffectData, so setting a switch to the value it already holds
     * marks nothing dirty and does not call applyChanges().
     */
    public CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Any exception, including a NullPointerException while curEffectData is still null,
            // is caught and printed here so it does not leave the UI callback.
            try {
                switch (button.getId()) {
                    case R.id.dolby_content_postprocess_switch:
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "dolby_content_postprocess_switch " + isChecked);
                        if (ProStudioFragmentV2.this.curEffectData.mDolbyContentPostProcess != isChecked) {
                            ProStudioFragmentV2.this.curEffectData.mDolbyContentPostProcess = isChecked;
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.applyChanges();
                        }
                        break;
                    case R.id.dolby_dynamic_upmix_switch:
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "dolby_dynamic_upmix_switch " + isChecked);
                        if (ProStudioFragmentV2.this.curEffectData.mDolbySurroundUpMix != isChecked) {
                            ProStudioFragmentV2.this.curEffectData.mDolbySurroundUpMix = isChecked;
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.applyChanges();
                        }
                        break;
                    case R.id.dolby_legacy_decode_switch:
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "dolby_legacy_decode_switch " + isChecked);
                        if (ProStudioFragmentV2.this.curEffectData.mDolbyLegacyDecode != isChecked) {
                            ProStudioFragmentV2.this.curEffectData.mDolbyLegacyDecode = isChecked;
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.applyChanges();
                        }
                        break;
                    case R.id.dolby_loudness_management_switch:
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "dolby_loudness_management_switch " + isChecked);
                        if (ProStudioFragmentV2.this.curEffectData.mDolbyLoudnessManagement != isChecked) {
                            ProStudioFragmentV2.this.curEffectData.mDolbyLoudnessManagement = isChecked;
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.applyChanges();
                        }
                        break;
                    case R.id.dolby_surround_virtualizer_switch:
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "dolby_surround_virtualizer_switch " + isChecked);
                        if (ProStudioFragmentV2.this.curEffectData.mDolbySurroundVirtualizer != isChecked) {
                            ProStudioFragmentV2.this.curEffectData.mDolbySurroundVirtualizer = isChecked;
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.applyChanges();
                        }
                        break;
                    case R.id.dtsNeuralXSwitch:
                        // The DTS cases log after the assignment, so the logged value is the
                        // stored one, which equals isChecked.
                        if (ProStudioFragmentV2.this.curEffectData.mDtsNeuralX != isChecked) {
                            ProStudioFragmentV2.this.curEffectData.mDtsNeuralX = isChecked;
                            Log.debug("AvatarConnect.ProStudioFragmentV2",
                                    "dts_neural_switch " + ProStudioFragmentV2.this.curEffectData.mDtsNeuralX);
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.applyChanges();
                        }
                        break;
                    case R.id.dtsSuperWideSwitch:
                        if (ProStudioFragmentV2.this.curEffectData.mDtsSuperWide != isChecked) {
                            ProStudioFragmentV2.this.curEffectData.mDtsSuperWide = isChecked;
                            Log.debug("AvatarConnect.ProStudioFragmentV2",
                                    "dts_super_wide_switch " + ProStudioFragmentV2.this.curEffectData.mDtsSuperWide);
                            ProStudioFragmentV2.this.isDirty = true;
                            ProStudioFragmentV2.this.applyChanges();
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
     * Only logs; a click has no other effect.
     */
    public View.OnClickListener eqSub1ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.info("AvatarConnect.ProStudioFragmentV2", "[mEQSub1ClickListener]");
        }
    };

    public View.OnClickListener eqSub2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.info("AvatarConnect.ProStudioFragmentV2", "[mEQSub2ClickListener]");
        }
    };

    /**
     * Returns value unchanged when it is already a whole multiple of step. It returns 0 whenever
     * no device is set, whatever the input.
     */
    private float snapToStep(float value, int step) {
        if (step == 0) {
            // If step is not set, use default.
            step = 1;
        }

        // Checked after the step default, so a null device gives 0 even when step was 0.
        if (device == null) {
            return 0;
        }

        if (value % step == 0) {
            return value;
        } else {
            float tempValue = Math.round((double) (value / step));
            float newValue = 1f * tempValue * 10;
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
     * indices. Does nothing while uiHandler is null.
     */
    private synchronized void scheduleValuesUpdate(int delayInMilliSeconds,
                                                   int unsignedTypeCurIndex, int unsignedSubOptionIndex) {
        if (uiHandler == null) {
            return;
        }
        /*
         * Cancel pending update first.
         */
        uiHandler.removeMessages(6);

        // The handler reads the indices by position: index 0 is the type index and index 1 is the
        // sub-option index.
        Object[] argument = new Object[2];
        argument[0] = unsignedTypeCurIndex;
        argument[1] = unsignedSubOptionIndex;
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(6, argument),
                delayInMilliSeconds);
        return;
    }


    /**
     * Maps effect data onto every widget that exists; each widget is skipped while it is null.
     * Most dials ignore their level fields and take their position from a mode field.
     */
    private void applyEffectData(SoundProfileEffectData data) {
        Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues]");

        // Basic Bass/Treble
        if (bassSeekBar != null) {
            Log.debug("AvatarConnect.ProStudioFragmentV2", "SetValue mCurEffectData.mBassGain "
                    + curEffectData.mBassGain);
            // With half steps, each seek-bar step is 0.5 of gain, so the gain is doubled. For
            // example, a gain of 3.5 gives progress 7.
            if (EQView.USE_HALF_STEP) {
                bassSeekBar.setProgress(
                        Utils.roundToInt(curEffectData.mBassGain * 2));
            } else {
                bassSeekBar.setProgress(
                        Utils.roundToIntFine(curEffectData.mBassGain));
            }
            if (bassValueText != null) {
                bassValueText.setText(Utils.formatRounded(curEffectData.mBassGain));
            }
        }

        if (trebleSeekBar != null) {
            Log.debug("AvatarConnect.ProStudioFragmentV2", "SetValue mCurEffectData.mTrebleGain "
                    + curEffectData.mTrebleGain);
            if (EQView.USE_HALF_STEP) {
                trebleSeekBar.setProgress(
                        Utils.roundToInt(curEffectData.mTrebleGain * 2));
            } else {
                trebleSeekBar.setProgress(
                        Utils.roundToIntFine(curEffectData.mTrebleGain));
            }
            if (trebleValueText != null) {
                trebleValueText.setText(Utils.formatRounded(curEffectData.mTrebleGain));
            }
        }

        // Crystalizer Values
        if (crystalizerDial != null) {
            // The level is scaled to 0-100 and snapped to three positions. Below 65 snaps to 0, 65
            // to 79.99 snaps to 50, and the rest snaps to 100. For example, level 0.70 gives 70,
            // which snaps to 50.
            float curValueMode = (float) (data.mCrystalizerLevel * 100.0f);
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

            crystalizerDial.setProgress((int) snapValue, (int) value, false);

            // The text and colour bands split at 33 and 66, not at the snap bounds. So level 0.70
            // puts the dial at 50 but shows "2", and level 0.50 puts the dial at 0 but shows "1".
            if (crystalizerValueText != null) {
                if (curValueMode < 33) {
                    if (crystalizerDial != null) {
                        crystalizerDial.setColor(Color.rgb(0x25, 0xa5, 0xa7));
                    }
                    crystalizerValueText.setText("0");
                    if (crystalizerLabelText != null) {
                        crystalizerLabelText.setText(R.string.crystalizer_0);
                    }
                } else if (curValueMode < 66) {
                    if (crystalizerDial != null) {
                        crystalizerDial.setColor(Color.rgb(0x2A, 0xbc, 0xbe));
                    }
                    crystalizerValueText.setText("1");
                    if (crystalizerLabelText != null) {
                        crystalizerLabelText.setText(R.string.crystalizer_1);
                    }
                } else {
                    if (crystalizerDial != null) {
                        crystalizerDial.setColor(Color.rgb(0x30, 0xd4, 0xd7));
                    }
                    crystalizerValueText.setText("2");
                    if (crystalizerLabelText != null) {
                        crystalizerLabelText.setText(R.string.crystalizer_2);
                    }
                }
            }
        }

        // Surround
        if (surroundDial != null) {
            float curValueMode = (float) (data.mSurroundLevel * 100.0f);
            float value = curValueMode;
            float snapValue = value;
            // The level-based value is overwritten here. Only mSurroundMode decides the dial
            // position.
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
                // A mode outside 0-2 parks the dial at 0. The text, colour and label below are
                // then left as they were.
                value = 0;
                snapValue = 0;
            }

            Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValue] curValueMode : " + curValueMode + " value : " + value);

            surroundDial.setProgress((int) snapValue, (int) value, false);

            if (surroundValueText != null) {
                if (curValueMode == 0) {
                    if (surroundDial != null) {
                        surroundDial.setColor(Color.rgb(0x64, 0x50, 0x26));
                    }
                    surroundValueText.setText("0");
                    if (labelSix != null) {
                        labelSix.setText(R.string.surround_0);
                    }
                } else if (curValueMode == 1) {
                    if (surroundDial != null) {
                        surroundDial.setColor(Color.rgb(0x64, 0x50, 0x26));
                    }
                    surroundValueText.setText("1");
                    if (labelSix != null) {
                        labelSix.setText(R.string.surround_1);
                    }
                } else if (curValueMode == 2) {
                    if (surroundDial != null) {
                        surroundDial.setColor(Color.rgb(0x64, 0x50, 0x26));
                    }
                    surroundValueText.setText("2");
                    if (labelSix != null) {
                        labelSix.setText(R.string.surround_2);
                    }
                }
            }
        }

        // Dialog Plus
        if (dialogPlusDial != null) {
            float curValueMode = (float) (data.mDialogPlusLevel * 100.0f);
            float value = curValueMode;
            float snapValue = value;
            // As with surround, only mDialogPlusMode counts. Modes 0, 1, 2 and 3 map to 0, 33, 66
            // and 100.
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
                // A mode outside 0-3 puts the dial at 100 but leaves the text and label unchanged.
                value = 100;
                snapValue = 100;
            }

            dialogPlusDial.setProgress((int) snapValue, (int) value, false);

            // Modes 1 and 2 both display "1" and differ only in their label. Each mode's label
            // string is the one named below, not the one matching its number.
            if (dialogPlusValueText != null) {
                if (curValueMode == 0) {
                    dialogPlusDial.setColor(Color.rgb(0x64, 0x50, 0x26));
                    dialogPlusValueText.setText("0");
                    if (dialogPlusLabelText != null) {
                        dialogPlusLabelText.setText(R.string.dialogplus_3);
                    }
                } else if (curValueMode == 1) {
                    dialogPlusDial.setColor(Color.rgb(0x64, 0x50, 0x26));
                    dialogPlusValueText.setText("1");
                    if (dialogPlusLabelText != null) {
                        dialogPlusLabelText.setText(R.string.dialogplus_0);
                    }
                } else if (curValueMode == 2) {
                    dialogPlusDial.setColor(Color.rgb(0x64, 0x50, 0x26));
                    dialogPlusValueText.setText("1");
                    if (dialogPlusLabelText != null) {
                        dialogPlusLabelText.setText(R.string.dialogplus_1);
                    }
                } else if (curValueMode == 3) {
                    dialogPlusDial.setColor(Color.rgb(0x64, 0x50, 0x26));
                    dialogPlusValueText.setText("2");
                    if (dialogPlusLabelText != null) {
                        dialogPlusLabelText.setText(R.string.dialogplus_2);
                    }
                }
            }
        }

        // Dolby Settings
        {
            // These setChecked calls keep their listeners attached. If switchListener is attached,
            // it sees values taken from curEffectData itself, so its equality check skips
            // re-applying.
            if (dolbyDynamicUpmixSwitch != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbySurroundUpMix "
                        + curEffectData.mDolbySurroundUpMix);
                dolbyDynamicUpmixSwitch.setChecked(curEffectData.mDolbySurroundUpMix);
            }

            if (dolbyVirtualizerSwitch != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbySurroundVirtualizer "
                        + curEffectData.mDolbySurroundVirtualizer);
                dolbyVirtualizerSwitch.setChecked(curEffectData.mDolbySurroundVirtualizer);
            }

            if (dolbyPostProcessSwitch != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbyContentPostProcess "
                        + curEffectData.mDolbyContentPostProcess);
                dolbyPostProcessSwitch.setChecked(curEffectData.mDolbyContentPostProcess);
            }

            if (dolbyLegacyDecodeSwitch != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbyLegacyDecode "
                        + curEffectData.mDolbyLegacyDecode);
                dolbyLegacyDecodeSwitch.setChecked(curEffectData.mDolbyLegacyDecode);
            }

            if (dolbyLoudnessSwitch != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbyLoudnessManagement "
                        + curEffectData.mDolbyLoudnessManagement);
                dolbyLoudnessSwitch.setChecked(curEffectData.mDolbyLoudnessManagement);
            }

            if (dolbyScaleSeekBar != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbyDynamicRangeScale "
                        + curEffectData.mDolbyDynamicRangeScale);
                // The cast truncates the scale. For example, 72.9 shows as progress 72 and "72%".
                dolbyScaleSeekBar.setProgress((int) curEffectData.mDolbyDynamicRangeScale);
            }

            if (dolbyScaleValueText != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbyDynamicRangeScale "
                        + curEffectData.mDolbyDynamicRangeScale);
                dolbyScaleValueText.setText(String.valueOf((int) (curEffectData.mDolbyDynamicRangeScale)) + "%");
            }

            if (dolbyRangeSpinner != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] mCurEffectData.mDolbyDynamicRangeCtl "
                        + curEffectData.mDolbyDynamicRangeCtl);
                // The adapter is set again on every call before the selection. The range control
                // value is truncated to an int and used directly as the spinner position.
                dolbyRangeSpinner.setAdapter(dolbyRangeAdapter);
                dolbyRangeSpinner.setSelection((int) curEffectData.mDolbyDynamicRangeCtl);
            }

            if (dialGain != null) {
                Log.debug("AvatarConnect.ProStudioFragmentV2", "[setValues] effect.mDolbyProcessStrength " + data.mDolbyProcessStrength);
                float value = 0;
                float curValueMode = (float) (data.mDolbyProcessStrength * 100.0f);
                float snapValue = (float) (data.mDolbyProcessMode * 100.0f);
                // Only mDolbyProcessMode is used below. Modes 0, 1 and 2 place the dial at 0, 50
                // and 100, shown as movie, music and night.
                curValueMode = data.mDolbyProcessMode;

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

                // This passes (value, snapValue), unlike the dials above. For modes 0-2 both are
                // equal. For any other mode, value stays 0 while snapValue is mode × 100, and the
                // text and label are left unchanged.
                dialGain.setProgress((int) value, (int) snapValue, false);

                if (dolbyValueText != null) {
                    if (curValueMode == 0) {
                        dialGain.setColor(Color.rgb(0x64, 0x50, 0x26));
                        dolbyValueText.setText("0");
                        if (dolbyLabelText != null) {
                            dolbyLabelText.setText(R.string.dolby_movie);
                        }
                    } else if (curValueMode == 1) {
                        dialGain.setColor(Color.rgb(0x64, 0x50, 0x26));
                        dolbyValueText.setText("1");
                        if (dolbyLabelText != null) {
                            dolbyLabelText.setText(R.string.dolby_music);
                        }
                    } else if (curValueMode == 2) {
                        dialGain.setColor(Color.rgb(0x64, 0x50, 0x26));
                        dolbyValueText.setText("2");
                        if (dolbyLabelText != null) {
                            dolbyLabelText.setText(R.string.dolby_night);
                        }
                    }
                }
            }
        }

        // Smart Volume
        if (dialFour != null) {
            float curValueMode = (float) (data.mSmartVolumeLevel * 100.0f);
            float value = curValueMode;
            float snapValue = value;
            // Only mSmartVolumeMode is used. The order is not numeric: mode 2 sits at 0, mode 0 at
            // 50 and mode 1 at 100. The displayed "0", "1" and "2" follow the dial position, not
            // the mode number.
            curValueMode = data.mSmartVolumeMode;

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

            // For a mode outside 0-2, value and snapValue keep the level scaled to 0-100. For
            // example, level 0.4 gives 40.
            dialFour.setProgress((int) value, (int) snapValue, false);

            if (labelEleven != null) {
                if (curValueMode == 2) {
                    dialFour.setColor(Color.rgb(0x64, 0x50, 0x26));
                    labelEleven.setText("0");
                    if (labelTwelve != null) {
                        labelTwelve.setText(R.string.smart_vol_0);
                    }
                } else if (curValueMode == 0) {
                    dialFour.setColor(Color.rgb(0x64, 0x50, 0x26));
                    labelEleven.setText("1");
                    if (labelTwelve != null) {
                        labelTwelve.setText(R.string.smart_vol_1);
                    }
                } else if (curValueMode == 1) {
                    dialFour.setColor(Color.rgb(0x64, 0x50, 0x26));
                    labelEleven.setText("2");
                    if (labelTwelve != null) {
                        labelTwelve.setText(R.string.smart_vol_2);
                    }
                }
            }
        }

        // EQ
        if (eqView != null) {
            // fromUser is false, so these are pushed as device values, not as edits.
            eqView.setBassSyncGain(data.mBassGain, false /*fromUser*/);
            eqView.setTrebleSyncGain(data.mTrebleGain, false /*fromUser*/);
            eqView.setEQGains(data.mGraphEqGains, true /*isIntegerValues*/);
        }

        if (eqNameSpinner != null) {
            eqNameSpinner.setAdapter(eqNameAdapter);
            Log.debug("AvatarConnect.ProStudioFragmentV2", "mGraphEqName  : " + data.mGraphEqName);
            // The spinner position comes from looking up the stored preset name, so the stored
            // name must match a preset name to select the right entry.
            eqNameSpinner.setSelection(SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), data.mGraphEqName));
        }

        // DTS:X Settings
        if (dtsDialogSeekBar != null){
            // The dialog control is truncated to an int for both the seek bar and its text.
            dtsDialogSeekBar.setProgress((int) data.mDtsDialogControl);
        }

        if (dtsDialogValueText != null){

            dtsDialogValueText.setText(String.valueOf((int) data.mDtsDialogControl));
        }
        
        if (dtsCompressionSpinner != null){
            // detach the listener so that setting the selection does not trigger it
            dtsCompressionSpinner.setOnItemSelectedListener(null);
            dtsCompressionSpinner.setSelection(toPresetIndex((int) data.mDtsDynamicRangeControl));
            dtsCompressionSpinner.setOnItemSelectedListener(dynamicRangeSelectedListener);
        }

        if (dtsNeuralSwitch != null){
            // The listener is detached here because data may differ from curEffectData. Otherwise
            // setChecked would reach switchListener, write the value into curEffectData, mark it
            // dirty and call applyChanges() while values are only being shown.
            dtsNeuralSwitch.setOnCheckedChangeListener(null);
            dtsNeuralSwitch.setChecked(data.mDtsNeuralX);
            dtsNeuralSwitch.setOnCheckedChangeListener(switchListener);
        }

        if (dtsSuperWideSwitch != null){
            dtsSuperWideSwitch.setOnCheckedChangeListener(null);
            dtsSuperWideSwitch.setChecked(data.mDtsSuperWide);
            dtsSuperWideSwitch.setOnCheckedChangeListener(switchListener);
        }

        // These run last, after every widget above has been set from the data.
        updateHwButtonSelection();

        updatePresetButtons(data.mPresetIndex);
    }

}
