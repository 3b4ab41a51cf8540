/*
 * Builds and keeps, in static fields, the sound-effect state the app uses for the connected
 * device. This state covers the equalizer preset tables, the lists of surround, crystalizer and
 * dialog-plus modes, and a set of sound-profile objects. init fetches the device manager and
 * device, then loadAllEffects fills the equalizer tables first, which also sets the EQView
 * constants and the device's gain array. After that it fills the three mode lists and then the
 * profiles. Built-in profiles are written from constants, while the audiophile and personal
 * profiles are copied from stored profiles looked up by card position and device id. Profiles are
 * changed in place under their own monitors, and the remote manager is sent either one parameter
 * or a whole profile.
 */
package com.fennolor.apps.avatarconnect;

import android.content.Context;

import com.fennolor.apps.avatarconnect.widget.EQView;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SmartVolumeEffectData;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

import java.util.ArrayList;

/**
 * Holds only static members, so all callers share one copy of the device, the manager and every
 * table and profile. init must run before anything that reads device or deviceManager.
 */
public class SbxEffectsManager {
    private static final String TAG = "AvatarConnect.SbxEffectsManager";

    public static boolean eqEnabled = true;
    public static boolean debugMode = false;
    public static boolean surroundEnabled = false;
    public static boolean dialogPlusEnabled = false;

    private static Context appContext = null;
    /**
     * Stays null until init runs. SpeakerSoundProfileEffects.setDeviceParameter and applyProfile
     * call through it, so they need init to have run first.
     */
    private static SbxDeviceManager deviceManager = null;
    /**
     * The device whose deviceId selects the stored profiles in loadEffects, and whose mEqGains
     * array SbxEqualizer.init replaces. Any path that reaches SbxEqualizer.init, including its
     * lazy calls from the lookup methods, dereferences this field.
     */
    private static SbxDevice device = null;
    private static boolean initialized = false;
    private static boolean crystalizerEnabled = false;

    private static boolean loudnessEnabled = false;
    private static boolean profileEnabled = true;

    /**
     * One array object is shared by reference, as mFrequencies, by every built-in profile and by
     * the custom entry. final fixes only the reference, so writing an element through any of those
     * profiles changes it for all of them. It holds the same ten values as SbxEqualizer's float
     * band table.
     */
    public static final int[] bandFrequencies = new int[]{31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    /**
     * Keeps the application context rather than the caller's context. A static field that held an
     * Activity context would keep that Activity reachable after it is destroyed.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();

        deviceManager = SbxDeviceManager.getInstance();
        device = deviceManager.getDevice();

        // device must be assigned before this call. SbxEqualizer.init writes device.mEqGains, and
        // loadEffects reads device.deviceId. appContext must also be set first, because
        // loadEffects passes it to SbxProfileMainCards.getPosition.
        loadAllEffects(context);

        // Set only after loadAllEffects returns normally. If loading throws, the flag keeps its
        // previous value.
        initialized = true;
        Log.debug(TAG, "[init]");
    }

    /**
     * Being static synchronized, it locks SbxEffectsManager.class, so two reloads never run at
     * once. SbxEqualizer.init goes first because it sets EQView.MAXGAIN, BASS_INDEX and
     * TREBLE_INDEX, which loadEffects then uses to work out every bass and treble level. The three
     * populate calls fill independent lists, so their order among themselves does not matter.
     */
    public static synchronized void loadAllEffects(Context context) {
        Log.error(TAG, "[loadAllEffects]");
        SbxEqualizer.init(context);
        SbxCrystalizer.populate(context);
        SbxSurround.populate(context);
        SbxDialogPlus.populate(context);
        SpeakerSoundProfileEffects.loadEffects(context);
    }

    /**
     * Runs only for an instance of SbxEffectsManager when the garbage collector finalizes it, and
     * it only logs. The static state is untouched.
     */
    @Override
    protected void finalize() {
        Log.error(TAG, "[finalize]");
    }

    /**
     * Four SmartVolumeEffectData objects are created when this nested class is first initialized.
     * They keep whatever defaults that class gives its fields.
     */
    public static class SpeakerSmartVolumeEffects {

        public static SmartVolumeEffectData primarySmartVolume = new SmartVolumeEffectData();
        public static SmartVolumeEffectData secondarySmartVolume = new SmartVolumeEffectData();
        public static SmartVolumeEffectData tertiarySmartVolume = new SmartVolumeEffectData();
        public static SmartVolumeEffectData quaternarySmartVolume = new SmartVolumeEffectData();

    }

    /**
     * Each profile is one long-lived object that loadEffects overwrites field by field rather than
     * replacing. References to a profile held elsewhere therefore stay valid and see the new
     * values after a reload. Writers and readers coordinate by synchronizing on the profile object
     * itself.
     */
    public static class SpeakerSoundProfileEffects {
        public static SoundProfileEffectData blasterXProfile = new SoundProfileEffectData();

        public static SoundProfileEffectData liveConcertProfile = new SoundProfileEffectData();
        public static SoundProfileEffectData audiophileProfile = new SoundProfileEffectData();
        public static SoundProfileEffectData musicProfile = new SoundProfileEffectData();
        public static SoundProfileEffectData gameOnProfile = new SoundProfileEffectData();
        public static SoundProfileEffectData tvSeriesProfile = new SoundProfileEffectData();
        public static SoundProfileEffectData sonicBassProfile = new SoundProfileEffectData();
        public static SoundProfileEffectData cinemaniaProfile = new SoundProfileEffectData();
        public static SoundProfileEffectData personalSoundProfile1 = new SoundProfileEffectData();
        public static SoundProfileEffectData personalSoundProfile2 = new SoundProfileEffectData();
        public static SoundProfileEffectData personalSoundProfile3 = new SoundProfileEffectData();
        public static SoundProfileEffectData directModeProfile = new SoundProfileEffectData();
        public static SoundProfileEffectData auroraNightsProfile = new SoundProfileEffectData();
        public static SoundProfileEffectData karaokeProfile = new SoundProfileEffectData();

        /**
         * loadEffects rebuilds this list on every call, leaving exactly one entry in it. Code that
         * iterates it should lock the list, as loadEffects does while clearing and refilling it.
         */
        public static ArrayList<SoundProfileEffectData> customProfiles = new ArrayList<SoundProfileEffectData>();

        /**
         * Forwards one effect, type and value triple to the remote manager unchanged. Being static
         * synchronized on SpeakerSoundProfileEffects.class, it never interleaves with
         * applyProfile, but it does not contend with loadEffects, which has no method-level lock.
         */
        public static synchronized void setDeviceParameter(int effect, int type, int value) {
            deviceManager.getRemoteManager().sendActiveMalcolmProfile(effect, type, value);
        }

        /**
         * Order of loading: built-in profiles come from constants, then the stored profiles are
         * read by card position for device.deviceId, then the single custom entry is built from
         * the first stored personal profile.
         */
        public static void loadEffects(Context context) {
            // loadEffects takes no lock of its own. Each profile is written inside a block
            // synchronized on that profile, so a reader that locks the same object sees either all
            // of the old values or all of the new ones. When loadAllEffects is the caller, the
            // class-level lock on SbxEffectsManager also keeps two loads apart.
            Log.debug(TAG, "[loadEffects]");

            // Blaster X
            synchronized (blasterXProfile) {
                // Every field is set on each load, so a reload resets any change made to this
                // profile at runtime back to these constants. Its perceptual-bass mode is 1, while
                // the other built-in profiles use 0.
                blasterXProfile.mId = "BlasterX";
                blasterXProfile.mSurroundEnabled = false;
                blasterXProfile.mSurroundStrength = 0.00f;
                blasterXProfile.mSurroundMode = 0.000f;
                blasterXProfile.mCrystalizerEnabled = true;
                blasterXProfile.mCrystalizerStrength = 0.65f;
                blasterXProfile.mDialogPlusEnabled = false;
                blasterXProfile.mDialogPlusStrength = 0.000f;
                blasterXProfile.mDialogPlusMode = 0.000f;
                blasterXProfile.mBassEnabled = true;
                blasterXProfile.mBassMode = 1;
                blasterXProfile.mBassStrength = 30;
                blasterXProfile.mBassFrequency = 150;
                blasterXProfile.mPerceptualBassMode = 1;
                blasterXProfile.mPerceptualBassEnabled = 1;
                blasterXProfile.mPerceptualBassStrength = 0.00f;
                // The shared bandFrequencies array is assigned rather than copied. See the note on
                // that field.
                blasterXProfile.mFrequencies = bandFrequencies;
                // A new gains array is created on each load, so a caller still holding the
                // previous array is not affected by the reload.
                blasterXProfile.mGains = new float[]{2.0f, 0.0f, 0.0f, 2.5f, 2.0f, 2.0f, 2.0f, 3.0f, 0.0f, 0.0f};
                blasterXProfile.mEqPreset = "Acoustic";
                // The level is the gain at EQView.BASS_INDEX as a percentage of EQView.MAXGAIN.
                // After SbxEqualizer.init those are 1 and 12, so a gain of 6 would give 50. Here
                // gains[1] is 0.0, so the bass level is 0; gains[8] is also 0.0, so the treble
                // level is 0 as well.
                blasterXProfile.mBassLevel = (blasterXProfile.mGains[EQView.BASS_INDEX] / EQView.MAXGAIN) * 100;
                blasterXProfile.mTrebleLevel = (blasterXProfile.mGains[EQView.TREBLE_INDEX] / EQView.MAXGAIN) * 100;
                // The raw gain at the same index is kept next to the percentage. The
                // stored-profile copies below rebuild this gain from the level when a stored gain
                // is zero.
                blasterXProfile.mBassGain = blasterXProfile.mGains[EQView.BASS_INDEX];
                blasterXProfile.mTrebleGain = blasterXProfile.mGains[EQView.TREBLE_INDEX];

                blasterXProfile.mSystemVolume = 64;
                blasterXProfile.mEnabled = true;
                blasterXProfile.mProfileType = 0;
                blasterXProfile.mCompressorEnabled = false;
                blasterXProfile.mCompressorThreshold = 0.00f;
                blasterXProfile.mCompressorRatio = 0.00f;
                blasterXProfile.mCompressorAttack = 0.00f;
                blasterXProfile.mCompressorRelease = 0.00f;

                blasterXProfile.mLoudnessEnabled = false;

                blasterXProfile.mCrossfeedEnabled = false;

                blasterXProfile.mDynamicRangeEnabled = false;

                blasterXProfile.mAutoControllerEnabled = false;
                blasterXProfile.mAutoControllerActive = false;

                blasterXProfile.mSvmEnabled = false;
                blasterXProfile.mSvmMode = 2.00f;
                blasterXProfile.mSvmStrength = 0.00f;
                blasterXProfile.mReverbEnabled = false;
                blasterXProfile.mReverbMode = 0.000f;
                blasterXProfile.mEqEnabled = true;
                blasterXProfile.mPersonalSoundMode = 0;
                blasterXProfile.mPersonalSoundPreset = 0;
                blasterXProfile.mPersonalSoundEarIndex = 0;
            }

            // Live Concert System Effect
            synchronized (liveConcertProfile) {
                // The surround strength 0.33 with mode 1 matches the Wide entry of SbxSurround,
                // and the crystalizer strength 0.65 matches the Balanced entry of SbxCrystalizer.
                liveConcertProfile.mId = "LiveConcert";
                liveConcertProfile.mSurroundEnabled = true;
                liveConcertProfile.mSurroundStrength = 0.33f;
                liveConcertProfile.mSurroundMode = 1.000f;
                liveConcertProfile.mCrystalizerEnabled = true;
                liveConcertProfile.mCrystalizerStrength = 0.65f;
                liveConcertProfile.mDialogPlusEnabled = false;
                liveConcertProfile.mDialogPlusStrength = 0.000f;
                liveConcertProfile.mDialogPlusMode = 0.000f;
                liveConcertProfile.mBassEnabled = true;
                liveConcertProfile.mBassMode = 1;
                liveConcertProfile.mBassStrength = 30;
                liveConcertProfile.mBassFrequency = 150;
                liveConcertProfile.mPerceptualBassMode = 0;
                liveConcertProfile.mPerceptualBassEnabled = 1;
                liveConcertProfile.mPerceptualBassStrength = 0.00f;
                liveConcertProfile.mFrequencies = bandFrequencies;
                liveConcertProfile.mGains = new float[]{1.0f, 1.0f, 0.0f, 2.5f, 0.5f, 0.5f, 3.0f, 3.0f, 0.0f, 0.0f};
                liveConcertProfile.mEqPreset = "Pop";
                // gains[1] is 1.0, so the bass level is 1.0 / 12 × 100, about 8.33. gains[8] is
                // 0.0, so the treble level is 0.
                liveConcertProfile.mBassLevel = (liveConcertProfile.mGains[EQView.BASS_INDEX] / EQView.MAXGAIN) * 100;
                liveConcertProfile.mTrebleLevel = (liveConcertProfile.mGains[EQView.TREBLE_INDEX] / EQView.MAXGAIN) * 100;
                liveConcertProfile.mBassGain = liveConcertProfile.mGains[EQView.BASS_INDEX];
                liveConcertProfile.mTrebleGain = liveConcertProfile.mGains[EQView.TREBLE_INDEX];

                // Each built-in profile carries its own system volume: 64 for BlasterX, 73 here,
                // and 69 for Music and the last three built-ins.
                liveConcertProfile.mSystemVolume = 73;
                liveConcertProfile.mEnabled = true;
                liveConcertProfile.mProfileType = 0;
                liveConcertProfile.mCompressorEnabled = false;
                liveConcertProfile.mCompressorThreshold = 0.00f;
                liveConcertProfile.mCompressorRatio = 0.00f;
                liveConcertProfile.mCompressorAttack = 0.00f;
                liveConcertProfile.mCompressorRelease = 0.00f;

                liveConcertProfile.mLoudnessEnabled = false;

                liveConcertProfile.mCrossfeedEnabled = false;

                liveConcertProfile.mDynamicRangeEnabled = false;

                liveConcertProfile.mAutoControllerEnabled = false;
                liveConcertProfile.mAutoControllerActive = false;

                liveConcertProfile.mSvmEnabled = false;
                liveConcertProfile.mSvmMode = 2.00f;
                liveConcertProfile.mSvmStrength = 0.00f;
                liveConcertProfile.mReverbEnabled = false;
                liveConcertProfile.mReverbMode = 0.000f;
                liveConcertProfile.mEqEnabled = true;
                liveConcertProfile.mPersonalSoundMode = 0;
                liveConcertProfile.mPersonalSoundPreset = 0;
                liveConcertProfile.mPersonalSoundEarIndex = 0;
            }

            // Audiophile System Effect
            SoundProfileEffectData audiophileEffect = PreferencesUtils.getCustomSoundProfile(
                    context,
                    SbxCardsManager.SbxProfileMainCards.getPosition(
                            appContext,
                            "AudiophileBliss",
                            0),
                    device.deviceId);

            // getCustomSoundProfile is given the position of the AudiophileBliss card, with 0 as
            // the default position, and the current device id. When it returns null, nothing is
            // copied and audiophileProfile keeps the values from its construction or from the last
            // successful load.
            if (audiophileEffect != null) {
                synchronized (audiophileProfile) {
                    // The fields are copied one by one into the existing object rather than
                    // replacing it, so references to audiophileProfile held elsewhere see the
                    // stored values.
                    audiophileProfile.mId = audiophileEffect.mId;
                    audiophileProfile.mSurroundEnabled = audiophileEffect.mSurroundEnabled;
                    audiophileProfile.mSurroundStrength = audiophileEffect.mSurroundStrength;
                    audiophileProfile.mSurroundMode = audiophileEffect.mSurroundMode;
                    audiophileProfile.mCrystalizerEnabled = audiophileEffect.mCrystalizerEnabled;
                    audiophileProfile.mCrystalizerStrength = audiophileEffect.mCrystalizerStrength;
                    audiophileProfile.mDialogPlusEnabled = audiophileEffect.mDialogPlusEnabled;
                    audiophileProfile.mDialogPlusStrength = audiophileEffect.mDialogPlusStrength;
                    audiophileProfile.mDialogPlusMode = audiophileEffect.mDialogPlusMode;
                    audiophileProfile.mBassEnabled = audiophileEffect.mBassEnabled;
                    audiophileProfile.mBassMode = audiophileEffect.mBassMode;
                    audiophileProfile.mBassStrength = audiophileEffect.mBassStrength;
                    audiophileProfile.mBassFrequency = audiophileEffect.mBassFrequency;
                    audiophileProfile.mPerceptualBassMode = audiophileEffect.mPerceptualBassMode;
                    audiophileProfile.mPerceptualBassEnabled = audiophileEffect.mPerceptualBassEnabled;
                    audiophileProfile.mPerceptualBassStrength = audiophileEffect.mPerceptualBassStrength;
                    // Both arrays are cloned, so later writes to the stored object's arrays do not
                    // reach this profile, and edits to this profile's arrays do not reach the
                    // stored object.
                    audiophileProfile.mFrequencies = audiophileEffect.mFrequencies.clone();
                    audiophileProfile.mGains = audiophileEffect.mGains.clone();
                    audiophileProfile.mEqPreset = audiophileEffect.mEqPreset;
                    audiophileProfile.mBassLevel = audiophileEffect.mBassLevel;
                    audiophileProfile.mTrebleLevel = audiophileEffect.mTrebleLevel;
                    audiophileProfile.mBassGain = audiophileEffect.mBassGain;
                    audiophileProfile.mTrebleGain = audiophileEffect.mTrebleGain;

                    // Derive missing gains from the stored percentage levels
                    if (audiophileProfile.mBassGain == 0 && audiophileProfile.mBassLevel != 0) {
                        // The stored gain is rebuilt as MAXGAIN × level / 100 only when it is zero
                        // and the level is not. With MAXGAIN at 12, a level of 25 gives a gain of
                        // 3.0. A nonzero stored gain is kept even if it disagrees with the level,
                        // and a level of 0 leaves the gain at 0.
                        audiophileProfile.mBassGain = ((EQView.MAXGAIN) * audiophileProfile.mBassLevel) / 100;
                    }

                    if (audiophileProfile.mTrebleGain == 0 && audiophileProfile.mTrebleLevel != 0) {
                        // The same rule applies to treble. With MAXGAIN at 12, a stored level of
                        // -50 and gain 0 gives a treble gain of -6.0.
                        audiophileProfile.mTrebleGain = ((EQView.MAXGAIN) * audiophileProfile.mTrebleLevel) / 100;
                    }

                    audiophileProfile.mSystemVolume = audiophileEffect.mSystemVolume;
                    audiophileProfile.mEnabled = audiophileEffect.mEnabled;
                    audiophileProfile.mProfileType = audiophileEffect.mProfileType;
                    audiophileProfile.mCompressorEnabled = audiophileEffect.mCompressorEnabled;
                    audiophileProfile.mCompressorThreshold = audiophileEffect.mCompressorThreshold;
                    audiophileProfile.mCompressorRatio = audiophileEffect.mCompressorRatio;
                    audiophileProfile.mCompressorAttack = audiophileEffect.mCompressorAttack;
                    audiophileProfile.mCompressorRelease = audiophileEffect.mCompressorRelease;

                    audiophileProfile.mLoudnessEnabled = audiophileEffect.mLoudnessEnabled;

                    audiophileProfile.mCrossfeedEnabled = audiophileEffect.mCrossfeedEnabled;

                    audiophileProfile.mDynamicRangeEnabled = audiophileEffect.mDynamicRangeEnabled;

                    audiophileProfile.mAutoControllerEnabled = audiophileEffect.mAutoControllerEnabled;
                    audiophileProfile.mAutoControllerActive = audiophileEffect.mAutoControllerActive;

                    audiophileProfile.mSvmEnabled = audiophileEffect.mSvmEnabled;
                    audiophileProfile.mSvmMode = audiophileEffect.mSvmMode;
                    audiophileProfile.mSvmStrength = audiophileEffect.mSvmStrength;
                    audiophileProfile.mReverbEnabled = audiophileEffect.mReverbEnabled;
                    audiophileProfile.mReverbMode = audiophileEffect.mReverbMode;
                    audiophileProfile.mEqEnabled = audiophileEffect.mEqEnabled;
                    audiophileProfile.mPersonalSoundMode = audiophileEffect.mPersonalSoundMode;
                    audiophileProfile.mPersonalSoundPreset = audiophileEffect.mPersonalSoundPreset;
                    audiophileProfile.mPersonalSoundEarIndex = audiophileEffect.mPersonalSoundEarIndex;

                    // These four are assigned directly rather than cloned like mGains, so for any
                    // reference-typed value both objects refer to the same instance.
                    audiophileProfile.mPersonalSoundLeftGains = audiophileEffect.mPersonalSoundLeftGains;
                    audiophileProfile.mPersonalSoundRightGains = audiophileEffect.mPersonalSoundRightGains;
                    audiophileProfile.mPersonalSoundLeftVolume = audiophileEffect.mPersonalSoundLeftVolume;
                    audiophileProfile.mPersonalSoundRightVolume = audiophileEffect.mPersonalSoundRightVolume;
                    // the Dolby and DTS options of ProStudio's tabs, stored with this profile
                    audiophileProfile.mDolbyEnabled = audiophileEffect.mDolbyEnabled;
                    // Only the audiophile copy carries the Dolby and DTS fields. The
                    // personal-profile copies further down leave them as they were.
                    audiophileProfile.mDolbyProcessStrength = audiophileEffect.mDolbyProcessStrength;
                    audiophileProfile.mDolbyProcessingMode = audiophileEffect.mDolbyProcessingMode;
                    audiophileProfile.mDolbyDynamicRangeCtl = audiophileEffect.mDolbyDynamicRangeCtl;
                    audiophileProfile.mDolbyDynamicRangeScale = audiophileEffect.mDolbyDynamicRangeScale;
                    audiophileProfile.mDolbySurroundUpMix = audiophileEffect.mDolbySurroundUpMix;
                    audiophileProfile.mDolbySurroundVirtualizer = audiophileEffect.mDolbySurroundVirtualizer;
                    audiophileProfile.mDolbyContentPostProcess = audiophileEffect.mDolbyContentPostProcess;
                    audiophileProfile.mDolbyLegacyDecode = audiophileEffect.mDolbyLegacyDecode;
                    audiophileProfile.mDolbyLoudnessManagement = audiophileEffect.mDolbyLoudnessManagement;
                    audiophileProfile.mDtsDialogControl = audiophileEffect.mDtsDialogControl;
                    audiophileProfile.mDynamicRangeCompression = audiophileEffect.mDynamicRangeCompression;
                    audiophileProfile.mNeuralX = audiophileEffect.mNeuralX;
                    audiophileProfile.mDtsSuperWide = audiophileEffect.mDtsSuperWide;


                    // These logs come after the copy, so they compare the value just copied with
                    // its source. They pair unlike fields, such as mode against strength, in two
                    // of the three lines.
                    Log.debug(TAG, "AUDIOPHILE.mSvmStrength " + audiophileProfile.mSvmStrength +
                            " AudiophileEffect.mSvmStrength " + audiophileEffect.mSvmStrength);
                    Log.debug(TAG, "AUDIOPHILE.mDialogPlusMode " + audiophileProfile.mDialogPlusMode +
                            " AudiophileEffect.mDialogPlusStrength " + audiophileEffect.mDialogPlusStrength);
                    Log.debug(TAG, "AUDIOPHILE.mSurroundMode " + audiophileProfile.mSurroundMode +
                            " AudiophileEffect.mSurroundStrength " + audiophileEffect.mSurroundStrength);
                }
            }

            // Music System Effect
            synchronized (musicProfile) {
                // These are all-zero gains under the Flat preset key. SbxEqualizer.findPresetName
                // also maps an all-zero curve to Flat, because Flat comes before CustomEQ in its
                // tables.
                musicProfile.mId = "Music";
                musicProfile.mSurroundEnabled = false;
                musicProfile.mSurroundStrength = 0.00f;
                musicProfile.mSurroundMode = 0.000f;
                musicProfile.mCrystalizerEnabled = true;
                musicProfile.mCrystalizerStrength = 0.65f;
                musicProfile.mDialogPlusEnabled = false;
                musicProfile.mDialogPlusStrength = 0.000f;
                musicProfile.mDialogPlusMode = 0.000f;
                musicProfile.mBassEnabled = true;
                musicProfile.mBassMode = 1;
                musicProfile.mBassStrength = 30;
                musicProfile.mBassFrequency = 150;
                musicProfile.mPerceptualBassMode = 0;
                musicProfile.mPerceptualBassEnabled = 1;
                musicProfile.mPerceptualBassStrength = 0.00f;
                musicProfile.mFrequencies = bandFrequencies;
                musicProfile.mGains = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                musicProfile.mEqPreset = "Flat";
                // With every gain at 0.0, both the bass and treble levels come out as 0 whatever
                // MAXGAIN is, as long as it is nonzero.
                musicProfile.mBassLevel = (musicProfile.mGains[EQView.BASS_INDEX] / EQView.MAXGAIN) * 100;
                musicProfile.mTrebleLevel = (musicProfile.mGains[EQView.TREBLE_INDEX] / EQView.MAXGAIN) * 100;
                musicProfile.mBassGain = musicProfile.mGains[EQView.BASS_INDEX];
                musicProfile.mTrebleGain = musicProfile.mGains[EQView.TREBLE_INDEX];

                musicProfile.mSystemVolume = 69;
                musicProfile.mEnabled = true;
                musicProfile.mProfileType = 0;

                musicProfile.mCompressorEnabled = false;
                musicProfile.mCompressorThreshold = 0.00f;
                musicProfile.mCompressorRatio = 0.00f;
                musicProfile.mCompressorAttack = 0.00f;
                musicProfile.mCompressorRelease = 0.00f;

                musicProfile.mLoudnessEnabled = false;

                musicProfile.mCrossfeedEnabled = false;

                musicProfile.mDynamicRangeEnabled = false;

                musicProfile.mAutoControllerEnabled = false;
                musicProfile.mAutoControllerActive = false;

                musicProfile.mSvmEnabled = false;
                musicProfile.mSvmMode = 2.00f;
                musicProfile.mSvmStrength = 0.00f;
                musicProfile.mReverbEnabled = false;
                musicProfile.mReverbMode = 0.000f;
                musicProfile.mEqEnabled = true;
                musicProfile.mPersonalSoundMode = 0;
                musicProfile.mPersonalSoundPreset = 0;
                musicProfile.mPersonalSoundEarIndex = 0;
            }

            // Game On System Effect
            synchronized (gameOnProfile) {
                // The surround strength 0.66 with mode 2 matches the UltraWide entry of
                // SbxSurround. The bass strength is 50 here, against 30 or 35 in the other
                // built-in profiles.
                gameOnProfile.mId = "GameOn";
                gameOnProfile.mSurroundEnabled = true;
                gameOnProfile.mSurroundStrength = 0.66f;
                gameOnProfile.mSurroundMode = 2.000f;
                gameOnProfile.mCrystalizerEnabled = true;
                gameOnProfile.mCrystalizerStrength = 0.65f;
                gameOnProfile.mDialogPlusEnabled = false;
                gameOnProfile.mDialogPlusStrength = 0.000f;
                gameOnProfile.mDialogPlusMode = 0.000f;
                gameOnProfile.mBassEnabled = true;
                gameOnProfile.mBassMode = 1;
                gameOnProfile.mBassStrength = 50;
                gameOnProfile.mBassFrequency = 150;
                gameOnProfile.mPerceptualBassMode = 0;
                gameOnProfile.mPerceptualBassEnabled = 1;
                gameOnProfile.mPerceptualBassStrength = 0.00f;
                gameOnProfile.mFrequencies = bandFrequencies;
                gameOnProfile.mGains = new float[]{3.0f, -2.0f, 0.0f, 3.0f, 0.0f, 0.0f, 3.0f, 2.0f, 0.0f, 0.0f};
                gameOnProfile.mEqPreset = "GameOn";
                // gains[1] is -2.0, so the bass level is -2 / 12 × 100, about -16.67. Levels are
                // signed percentages. gains[8] is 0.0, so the treble level is 0.
                gameOnProfile.mBassLevel = (gameOnProfile.mGains[EQView.BASS_INDEX] / EQView.MAXGAIN) * 100;
                gameOnProfile.mTrebleLevel = (gameOnProfile.mGains[EQView.TREBLE_INDEX] / EQView.MAXGAIN) * 100;
                gameOnProfile.mBassGain = gameOnProfile.mGains[EQView.BASS_INDEX];
                gameOnProfile.mTrebleGain = gameOnProfile.mGains[EQView.TREBLE_INDEX];

                gameOnProfile.mSystemVolume = 70;
                gameOnProfile.mEnabled = true;
                gameOnProfile.mProfileType = 0;
                gameOnProfile.mCompressorEnabled = false;
                gameOnProfile.mCompressorThreshold = 0.00f;
                gameOnProfile.mCompressorRatio = 0.00f;
                gameOnProfile.mCompressorAttack = 0.00f;
                gameOnProfile.mCompressorRelease = 0.00f;

                gameOnProfile.mLoudnessEnabled = false;

                gameOnProfile.mCrossfeedEnabled = false;

                gameOnProfile.mDynamicRangeEnabled = false;

                gameOnProfile.mAutoControllerEnabled = false;
                gameOnProfile.mAutoControllerActive = false;

                gameOnProfile.mSvmEnabled = false;
                gameOnProfile.mSvmMode = 2.00f;
                gameOnProfile.mSvmStrength = 0.00f;
                gameOnProfile.mReverbEnabled = false;
                gameOnProfile.mReverbMode = 0.000f;
                gameOnProfile.mEqEnabled = true;
                gameOnProfile.mPersonalSoundMode = 0;
                gameOnProfile.mPersonalSoundPreset = 0;
                gameOnProfile.mPersonalSoundEarIndex = 0;
            }

            // TV Series System Effect
            synchronized (tvSeriesProfile) {
                // Apart from its volume of 76 and its gain curve, this profile matches Live
                // Concert in its surround, crystalizer and bass settings.
                tvSeriesProfile.mId = "TVSeries";
                tvSeriesProfile.mSurroundEnabled = true;
                tvSeriesProfile.mSurroundStrength = 0.33f;
                tvSeriesProfile.mSurroundMode = 1.000f;
                tvSeriesProfile.mCrystalizerEnabled = true;
                tvSeriesProfile.mCrystalizerStrength = 0.65f;
                tvSeriesProfile.mDialogPlusEnabled = false;
                tvSeriesProfile.mDialogPlusStrength = 0.000f;
                tvSeriesProfile.mDialogPlusMode = 0.000f;
                tvSeriesProfile.mBassEnabled = true;
                tvSeriesProfile.mBassMode = 1;
                tvSeriesProfile.mBassStrength = 30;
                tvSeriesProfile.mBassFrequency = 150;
                tvSeriesProfile.mPerceptualBassMode = 0;
                tvSeriesProfile.mPerceptualBassEnabled = 1;
                tvSeriesProfile.mPerceptualBassStrength = 0.00f;
                tvSeriesProfile.mFrequencies = bandFrequencies;
                tvSeriesProfile.mGains = new float[]{3.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                // SbxEqualizer compares preset keys case-insensitively against its table.
                // "SonicBass" is not among those keys, so lookups such as getPresetIndex and
                // getIconResId fall through to their CustomEQ defaults for this profile.
                tvSeriesProfile.mEqPreset = "SonicBass";
                // gains[1] is 1.0, so the bass level is about 8.33. gains[8] is 0.0, so the treble
                // level is 0.
                tvSeriesProfile.mBassLevel = (tvSeriesProfile.mGains[EQView.BASS_INDEX] / EQView.MAXGAIN) * 100;
                tvSeriesProfile.mTrebleLevel = (tvSeriesProfile.mGains[EQView.TREBLE_INDEX] / EQView.MAXGAIN) * 100;
                tvSeriesProfile.mBassGain = tvSeriesProfile.mGains[EQView.BASS_INDEX];
                tvSeriesProfile.mTrebleGain = tvSeriesProfile.mGains[EQView.TREBLE_INDEX];

                tvSeriesProfile.mSystemVolume = 76;
                tvSeriesProfile.mEnabled = true;
                tvSeriesProfile.mProfileType = 0;
                tvSeriesProfile.mCompressorEnabled = false;
                tvSeriesProfile.mCompressorThreshold = 0.00f;
                tvSeriesProfile.mCompressorRatio = 0.00f;
                tvSeriesProfile.mCompressorAttack = 0.00f;
                tvSeriesProfile.mCompressorRelease = 0.00f;

                tvSeriesProfile.mLoudnessEnabled = false;

                tvSeriesProfile.mCrossfeedEnabled = false;

                tvSeriesProfile.mDynamicRangeEnabled = false;

                tvSeriesProfile.mAutoControllerEnabled = false;
                tvSeriesProfile.mAutoControllerActive = false;

                tvSeriesProfile.mSvmEnabled = false;
                tvSeriesProfile.mSvmMode = 2.00f;
                tvSeriesProfile.mSvmStrength = 0.00f;
                tvSeriesProfile.mReverbEnabled = false;
                tvSeriesProfile.mReverbMode = 0.000f;
                tvSeriesProfile.mEqEnabled = true;
                tvSeriesProfile.mPersonalSoundMode = 0;
                tvSeriesProfile.mPersonalSoundPreset = 0;
                tvSeriesProfile.mPersonalSoundEarIndex = 0;
            }

            // Cinemania System Effect
            synchronized (cinemaniaProfile) {
                // This is the only built-in profile with dialog plus enabled. Strength 0.5 with
                // mode 1 matches the Balanced entry of SbxDialogPlus, and the preset key Movie is
                // index 9 in SbxEqualizer's tables.
                cinemaniaProfile.mId = "Cinemania";
                cinemaniaProfile.mSurroundEnabled = true;
                cinemaniaProfile.mSurroundStrength = 0.33f;
                cinemaniaProfile.mSurroundMode = 1.000f;
                cinemaniaProfile.mCrystalizerEnabled = true;
                cinemaniaProfile.mCrystalizerStrength = 0.65f;
                cinemaniaProfile.mDialogPlusEnabled = true;
                cinemaniaProfile.mDialogPlusStrength = 0.500f;
                cinemaniaProfile.mDialogPlusMode = 1.000f;
                cinemaniaProfile.mBassEnabled = true;
                cinemaniaProfile.mBassMode = 1;
                cinemaniaProfile.mBassStrength = 35;
                cinemaniaProfile.mBassFrequency = 150;
                cinemaniaProfile.mPerceptualBassMode = 0;
                cinemaniaProfile.mPerceptualBassEnabled = 1;
                cinemaniaProfile.mPerceptualBassStrength = 0.00f;
                cinemaniaProfile.mFrequencies = bandFrequencies;
                cinemaniaProfile.mGains = new float[]{0.0f, 0.0f, 2.0f, 3.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f};
                cinemaniaProfile.mEqPreset = "Movie";
                // gains[1] and gains[8] are both 0.0, so both levels are 0 even though other bands
                // are boosted, such as band 3 at 3.0. Only the two indexed bands feed the level
                // fields.
                cinemaniaProfile.mBassLevel = (cinemaniaProfile.mGains[EQView.BASS_INDEX] / EQView.MAXGAIN) * 100;
                cinemaniaProfile.mTrebleLevel = (cinemaniaProfile.mGains[EQView.TREBLE_INDEX] / EQView.MAXGAIN) * 100;
                cinemaniaProfile.mBassGain = cinemaniaProfile.mGains[EQView.BASS_INDEX];
                cinemaniaProfile.mTrebleGain = cinemaniaProfile.mGains[EQView.TREBLE_INDEX];

                cinemaniaProfile.mSystemVolume = 65;
                cinemaniaProfile.mEnabled = true;
                cinemaniaProfile.mProfileType = 0;
                cinemaniaProfile.mCompressorEnabled = false;
                cinemaniaProfile.mCompressorThreshold = 0.00f;
                cinemaniaProfile.mCompressorRatio = 0.00f;
                cinemaniaProfile.mCompressorAttack = 0.00f;
                cinemaniaProfile.mCompressorRelease = 0.00f;

                cinemaniaProfile.mLoudnessEnabled = false;

                cinemaniaProfile.mCrossfeedEnabled = false;

                cinemaniaProfile.mDynamicRangeEnabled = false;

                cinemaniaProfile.mAutoControllerEnabled = false;
                cinemaniaProfile.mAutoControllerActive = false;

                cinemaniaProfile.mSvmEnabled = false;
                cinemaniaProfile.mSvmMode = 2.00f;
                cinemaniaProfile.mSvmStrength = 0.00f;
                cinemaniaProfile.mReverbEnabled = false;
                cinemaniaProfile.mReverbMode = 0.000f;
                cinemaniaProfile.mEqEnabled = true;
                cinemaniaProfile.mPersonalSoundMode = 0;
                cinemaniaProfile.mPersonalSoundPreset = 0;
                cinemaniaProfile.mPersonalSoundEarIndex = 0;
            }

            // Aurora Nights System Effect
            synchronized (auroraNightsProfile) {
                // This profile and the next two are written with the same values apart from mId.
                // The dialog-plus strength is 0.5 while dialog plus is disabled, and the gains are
                // flat.
                auroraNightsProfile.mId = "AuroraNights";
                auroraNightsProfile.mSurroundEnabled = true;
                auroraNightsProfile.mSurroundStrength = 0.33f;
                auroraNightsProfile.mSurroundMode = 1.000f;
                auroraNightsProfile.mCrystalizerEnabled = true;
                auroraNightsProfile.mCrystalizerStrength = 0.65f;
                auroraNightsProfile.mDialogPlusEnabled = false;
                auroraNightsProfile.mDialogPlusStrength = 0.500f;
                auroraNightsProfile.mDialogPlusMode = 0.000f;
                auroraNightsProfile.mBassEnabled = true;
                auroraNightsProfile.mBassMode = 1;
                auroraNightsProfile.mBassStrength = 35;
                auroraNightsProfile.mBassFrequency = 150;
                auroraNightsProfile.mPerceptualBassMode = 0;
                auroraNightsProfile.mPerceptualBassEnabled = 1;
                auroraNightsProfile.mPerceptualBassStrength = 0.00f;
                auroraNightsProfile.mFrequencies = bandFrequencies;
                auroraNightsProfile.mGains = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                auroraNightsProfile.mEqPreset = "Flat";
                auroraNightsProfile.mBassLevel = (auroraNightsProfile.mGains[EQView.BASS_INDEX] / EQView.MAXGAIN) * 100;
                auroraNightsProfile.mTrebleLevel = (auroraNightsProfile.mGains[EQView.TREBLE_INDEX] / EQView.MAXGAIN) * 100;
                auroraNightsProfile.mBassGain = auroraNightsProfile.mGains[EQView.BASS_INDEX];
                auroraNightsProfile.mTrebleGain = auroraNightsProfile.mGains[EQView.TREBLE_INDEX];

                auroraNightsProfile.mSystemVolume = 69;
                auroraNightsProfile.mEnabled = true;
                auroraNightsProfile.mProfileType = 0;
                auroraNightsProfile.mCompressorEnabled = false;
                auroraNightsProfile.mCompressorThreshold = 0.00f;
                auroraNightsProfile.mCompressorRatio = 0.00f;
                auroraNightsProfile.mCompressorAttack = 0.00f;
                auroraNightsProfile.mCompressorRelease = 0.00f;

                auroraNightsProfile.mLoudnessEnabled = false;

                auroraNightsProfile.mCrossfeedEnabled = false;

                auroraNightsProfile.mDynamicRangeEnabled = false;

                auroraNightsProfile.mAutoControllerEnabled = false;
                auroraNightsProfile.mAutoControllerActive = false;

                auroraNightsProfile.mSvmEnabled = false;
                auroraNightsProfile.mSvmMode = 2.00f;
                auroraNightsProfile.mSvmStrength = 0.00f;
                auroraNightsProfile.mReverbEnabled = false;
                auroraNightsProfile.mReverbMode = 0.000f;
                auroraNightsProfile.mEqEnabled = true;
                auroraNightsProfile.mPersonalSoundMode = 0;
                auroraNightsProfile.mPersonalSoundPreset = 0;
                auroraNightsProfile.mPersonalSoundEarIndex = 0;
            }

            // Karaoke System Effect
            synchronized (karaokeProfile) {
                // The values match Aurora Nights. Changing one of these blocks does not change the
                // others, because each writes its own object.
                karaokeProfile.mId = "Karaoke";
                karaokeProfile.mSurroundEnabled = true;
                karaokeProfile.mSurroundStrength = 0.33f;
                karaokeProfile.mSurroundMode = 1.000f;
                karaokeProfile.mCrystalizerEnabled = true;
                karaokeProfile.mCrystalizerStrength = 0.65f;
                karaokeProfile.mDialogPlusEnabled = false;
                karaokeProfile.mDialogPlusStrength = 0.500f;
                karaokeProfile.mDialogPlusMode = 0.000f;
                karaokeProfile.mBassEnabled = true;
                karaokeProfile.mBassMode = 1;
                karaokeProfile.mBassStrength = 35;
                karaokeProfile.mBassFrequency = 150;
                karaokeProfile.mPerceptualBassMode = 0;
                karaokeProfile.mPerceptualBassEnabled = 1;
                karaokeProfile.mPerceptualBassStrength = 0.00f;
                karaokeProfile.mFrequencies = bandFrequencies;
                karaokeProfile.mGains = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                karaokeProfile.mEqPreset = "Flat";
                karaokeProfile.mBassLevel = (karaokeProfile.mGains[EQView.BASS_INDEX] / EQView.MAXGAIN) * 100;
                karaokeProfile.mTrebleLevel = (karaokeProfile.mGains[EQView.TREBLE_INDEX] / EQView.MAXGAIN) * 100;
                karaokeProfile.mBassGain = karaokeProfile.mGains[EQView.BASS_INDEX];
                karaokeProfile.mTrebleGain = karaokeProfile.mGains[EQView.TREBLE_INDEX];

                karaokeProfile.mSystemVolume = 69;
                karaokeProfile.mEnabled = true;
                karaokeProfile.mProfileType = 0;
                karaokeProfile.mCompressorEnabled = false;
                karaokeProfile.mCompressorThreshold = 0.00f;
                karaokeProfile.mCompressorRatio = 0.00f;
                karaokeProfile.mCompressorAttack = 0.00f;
                karaokeProfile.mCompressorRelease = 0.00f;

                karaokeProfile.mLoudnessEnabled = false;

                karaokeProfile.mCrossfeedEnabled = false;

                karaokeProfile.mDynamicRangeEnabled = false;

                karaokeProfile.mAutoControllerEnabled = false;
                karaokeProfile.mAutoControllerActive = false;

                karaokeProfile.mSvmEnabled = false;
                karaokeProfile.mSvmMode = 2.00f;
                karaokeProfile.mSvmStrength = 0.00f;
                karaokeProfile.mReverbEnabled = false;
                karaokeProfile.mReverbMode = 0.000f;
                karaokeProfile.mEqEnabled = true;
                karaokeProfile.mPersonalSoundMode = 0;
                karaokeProfile.mPersonalSoundPreset = 0;
                karaokeProfile.mPersonalSoundEarIndex = 0;
            }

            // Direct Mode System Effect
            synchronized (directModeProfile) {
                // Direct Mode is filled in with the same values as the two profiles above it.
                directModeProfile.mId = "DirectMode";
                directModeProfile.mSurroundEnabled = true;
                directModeProfile.mSurroundStrength = 0.33f;
                directModeProfile.mSurroundMode = 1.000f;
                directModeProfile.mCrystalizerEnabled = true;
                directModeProfile.mCrystalizerStrength = 0.65f;
                directModeProfile.mDialogPlusEnabled = false;
                directModeProfile.mDialogPlusStrength = 0.500f;
                directModeProfile.mDialogPlusMode = 0.000f;
                directModeProfile.mBassEnabled = true;
                directModeProfile.mBassMode = 1;
                directModeProfile.mBassStrength = 35;
                directModeProfile.mBassFrequency = 150;
                directModeProfile.mPerceptualBassMode = 0;
                directModeProfile.mPerceptualBassEnabled = 1;
                directModeProfile.mPerceptualBassStrength = 0.00f;
                directModeProfile.mFrequencies = bandFrequencies;
                directModeProfile.mGains = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                directModeProfile.mEqPreset = "Flat";
                directModeProfile.mBassLevel = (directModeProfile.mGains[EQView.BASS_INDEX] / EQView.MAXGAIN) * 100;
                directModeProfile.mTrebleLevel = (directModeProfile.mGains[EQView.TREBLE_INDEX] / EQView.MAXGAIN) * 100;
                directModeProfile.mBassGain = directModeProfile.mGains[EQView.BASS_INDEX];
                directModeProfile.mTrebleGain = directModeProfile.mGains[EQView.TREBLE_INDEX];

                directModeProfile.mSystemVolume = 69;
                directModeProfile.mEnabled = true;
                directModeProfile.mProfileType = 0;
                directModeProfile.mCompressorEnabled = false;
                directModeProfile.mCompressorThreshold = 0.00f;
                directModeProfile.mCompressorRatio = 0.00f;
                directModeProfile.mCompressorAttack = 0.00f;
                directModeProfile.mCompressorRelease = 0.00f;

                directModeProfile.mLoudnessEnabled = false;

                directModeProfile.mCrossfeedEnabled = false;

                directModeProfile.mDynamicRangeEnabled = false;

                directModeProfile.mAutoControllerEnabled = false;
                directModeProfile.mAutoControllerActive = false;

                directModeProfile.mSvmEnabled = false;
                directModeProfile.mSvmMode = 2.00f;
                directModeProfile.mSvmStrength = 0.00f;
                directModeProfile.mReverbEnabled = false;
                directModeProfile.mReverbMode = 0.000f;
                directModeProfile.mEqEnabled = true;
                directModeProfile.mPersonalSoundMode = 0;
                directModeProfile.mPersonalSoundPreset = 0;
                directModeProfile.mPersonalSoundEarIndex = 0;
            }

            // The position comes from the card order kept by SbxProfileMainCards, with 0 as the
            // default. That position, not a fixed slot, is the key used for the stored profile
            // below.
            int index = SbxCardsManager.SbxProfileMainCards.getPosition(
                    appContext,
                    "PersonalSound1",
                    0);

            // The result is kept in a local because it is used twice: once to fill
            // personalSoundProfile1, and again when the custom entry is built at the end of this
            // method.
            SoundProfileEffectData customEffect = PreferencesUtils.getCustomSoundProfile(
                    context,
                    index,
                    device.deviceId);

            Log.debug(TAG, "[CUSTOM0] index " + index);

            // A null result leaves personalSoundProfile1 as it was, either with its default values
            // or with those from an earlier load.
            if (customEffect != null) {
                synchronized (personalSoundProfile1) {
                    personalSoundProfile1.mId = customEffect.mId;
                    personalSoundProfile1.mSurroundEnabled = customEffect.mSurroundEnabled;
                    personalSoundProfile1.mSurroundStrength = customEffect.mSurroundStrength;
                    personalSoundProfile1.mSurroundMode = customEffect.mSurroundMode;
                    personalSoundProfile1.mCrystalizerEnabled = customEffect.mCrystalizerEnabled;
                    personalSoundProfile1.mCrystalizerStrength = customEffect.mCrystalizerStrength;
                    personalSoundProfile1.mDialogPlusEnabled = customEffect.mDialogPlusEnabled;
                    personalSoundProfile1.mDialogPlusStrength = customEffect.mDialogPlusStrength;
                    personalSoundProfile1.mDialogPlusMode = customEffect.mDialogPlusMode;
                    personalSoundProfile1.mBassEnabled = customEffect.mBassEnabled;
                    personalSoundProfile1.mBassMode = customEffect.mBassMode;
                    personalSoundProfile1.mBassStrength = customEffect.mBassStrength;
                    personalSoundProfile1.mBassFrequency = customEffect.mBassFrequency;
                    personalSoundProfile1.mPerceptualBassMode = customEffect.mPerceptualBassMode;
                    personalSoundProfile1.mPerceptualBassEnabled = customEffect.mPerceptualBassEnabled;
                    personalSoundProfile1.mPerceptualBassStrength = customEffect.mPerceptualBassStrength;
                    // Cloning keeps this profile's band arrays separate from the stored object's
                    // arrays.
                    personalSoundProfile1.mFrequencies = customEffect.mFrequencies.clone();
                    personalSoundProfile1.mGains = customEffect.mGains.clone();
                    personalSoundProfile1.mEqPreset = customEffect.mEqPreset;
                    personalSoundProfile1.mBassLevel = customEffect.mBassLevel;
                    personalSoundProfile1.mTrebleLevel = customEffect.mTrebleLevel;
                    personalSoundProfile1.mBassGain = customEffect.mBassGain;
                    personalSoundProfile1.mTrebleGain = customEffect.mTrebleGain;
                    // This uses the same gain-from-level rule as the audiophile copy. With MAXGAIN
                    // at 12, a stored bass level of 50 and a gain of 0 gives a gain of 6.0.
                    if (personalSoundProfile1.mBassGain == 0 && personalSoundProfile1.mBassLevel != 0) {
                        personalSoundProfile1.mBassGain = ((EQView.MAXGAIN) * personalSoundProfile1.mBassLevel) / 100;
                    }

                    if (personalSoundProfile1.mTrebleGain == 0 && personalSoundProfile1.mTrebleLevel != 0) {
                        personalSoundProfile1.mTrebleGain = ((EQView.MAXGAIN) * personalSoundProfile1.mTrebleLevel) / 100;
                    }

                    // Unlike the audiophile copy, this block copies no Dolby or DTS fields, so
                    // those fields in personalSoundProfile1 keep their earlier values.
                    personalSoundProfile1.mSystemVolume = customEffect.mSystemVolume;
                    personalSoundProfile1.mEnabled = customEffect.mEnabled;
                    personalSoundProfile1.mProfileType = customEffect.mProfileType;
                    personalSoundProfile1.mCompressorEnabled = customEffect.mCompressorEnabled;
                    personalSoundProfile1.mCompressorThreshold = customEffect.mCompressorThreshold;
                    personalSoundProfile1.mCompressorRatio = customEffect.mCompressorRatio;
                    personalSoundProfile1.mCompressorAttack = customEffect.mCompressorAttack;
                    personalSoundProfile1.mCompressorRelease = customEffect.mCompressorRelease;
                    personalSoundProfile1.mLoudnessEnabled = customEffect.mLoudnessEnabled;

                    personalSoundProfile1.mCrossfeedEnabled = customEffect.mCrossfeedEnabled;

                    personalSoundProfile1.mDynamicRangeEnabled = customEffect.mDynamicRangeEnabled;

                    personalSoundProfile1.mAutoControllerEnabled = customEffect.mAutoControllerEnabled;
                    personalSoundProfile1.mAutoControllerActive = customEffect.mAutoControllerActive;

                    personalSoundProfile1.mSvmEnabled = customEffect.mSvmEnabled;
                    personalSoundProfile1.mSvmMode = customEffect.mSvmMode;
                    personalSoundProfile1.mSvmStrength = customEffect.mSvmStrength;
                    personalSoundProfile1.mReverbEnabled = customEffect.mReverbEnabled;
                    personalSoundProfile1.mReverbMode = customEffect.mReverbMode;
                    personalSoundProfile1.mEqEnabled = customEffect.mEqEnabled;
                    personalSoundProfile1.mPersonalSoundMode = customEffect.mPersonalSoundMode;
                    personalSoundProfile1.mPersonalSoundPreset = customEffect.mPersonalSoundPreset;
                    personalSoundProfile1.mPersonalSoundEarIndex = customEffect.mPersonalSoundEarIndex;

                    personalSoundProfile1.mPersonalSoundLeftGains = customEffect.mPersonalSoundLeftGains;
                    personalSoundProfile1.mPersonalSoundRightGains = customEffect.mPersonalSoundRightGains;
                    personalSoundProfile1.mPersonalSoundLeftVolume = customEffect.mPersonalSoundLeftVolume;
                    personalSoundProfile1.mPersonalSoundRightVolume = customEffect.mPersonalSoundRightVolume;


                    Log.debug(TAG, "CUSTOM0.mSvmStrength " + personalSoundProfile1.mSvmStrength +
                            " effect.mSvmStrength " + customEffect.mSvmStrength);
                    Log.debug(TAG, "CUSTOM0.mDialogPlusMode " + personalSoundProfile1.mDialogPlusMode +
                            " effect.mDialogPlusStrength " + customEffect.mDialogPlusStrength);
                    Log.debug(TAG, "CUSTOM0.mSurroundMode " + personalSoundProfile1.mSurroundMode +
                            " effect.mSurroundStrength " + customEffect.mSurroundStrength);

                }
            }


            // index is reused for the second card. After this line the first card's position is no
            // longer held, though customEffect still holds its profile.
            index = SbxCardsManager.SbxProfileMainCards.getPosition(
                    appContext,
                    "PersonalSound2",
                    0);

            SoundProfileEffectData customEffect1 = PreferencesUtils.getCustomSoundProfile(
                    context,
                    index,
                    device.deviceId);

            Log.debug(TAG, "[CUSTOM1] index1 " + index);
            // This uses the same copy and gain-derivation steps as for personalSoundProfile1. A
            // null result leaves personalSoundProfile2 unchanged.
            if (customEffect1 != null) {
                synchronized (personalSoundProfile2) {
                    personalSoundProfile2.mId = customEffect1.mId;
                    personalSoundProfile2.mSurroundEnabled = customEffect1.mSurroundEnabled;
                    personalSoundProfile2.mSurroundStrength = customEffect1.mSurroundStrength;
                    personalSoundProfile2.mSurroundMode = customEffect1.mSurroundMode;
                    personalSoundProfile2.mCrystalizerEnabled = customEffect1.mCrystalizerEnabled;
                    personalSoundProfile2.mCrystalizerStrength = customEffect1.mCrystalizerStrength;
                    personalSoundProfile2.mDialogPlusEnabled = customEffect1.mDialogPlusEnabled;
                    personalSoundProfile2.mDialogPlusStrength = customEffect1.mDialogPlusStrength;
                    personalSoundProfile2.mDialogPlusMode = customEffect1.mDialogPlusMode;
                    personalSoundProfile2.mBassEnabled = customEffect1.mBassEnabled;
                    personalSoundProfile2.mBassMode = customEffect1.mBassMode;
                    personalSoundProfile2.mBassStrength = customEffect1.mBassStrength;
                    personalSoundProfile2.mBassFrequency = customEffect1.mBassFrequency;
                    personalSoundProfile2.mPerceptualBassMode = customEffect1.mPerceptualBassMode;
                    personalSoundProfile2.mPerceptualBassEnabled = customEffect1.mPerceptualBassEnabled;
                    personalSoundProfile2.mPerceptualBassStrength = customEffect1.mPerceptualBassStrength;
                    personalSoundProfile2.mFrequencies = customEffect1.mFrequencies.clone();
                    personalSoundProfile2.mGains = customEffect1.mGains.clone();
                    personalSoundProfile2.mEqPreset = customEffect1.mEqPreset;
                    personalSoundProfile2.mBassLevel = customEffect1.mBassLevel;
                    personalSoundProfile2.mTrebleLevel = customEffect1.mTrebleLevel;
                    personalSoundProfile2.mBassGain = customEffect1.mBassGain;
                    personalSoundProfile2.mTrebleGain = customEffect1.mTrebleGain;
                    // With MAXGAIN at 12, a stored bass level of -25 and a gain of 0 gives a gain
                    // of -3.0.
                    if (personalSoundProfile2.mBassGain == 0 && personalSoundProfile2.mBassLevel != 0) {
                        personalSoundProfile2.mBassGain = ((EQView.MAXGAIN) * personalSoundProfile2.mBassLevel) / 100;
                    }

                    if (personalSoundProfile2.mTrebleGain == 0 && personalSoundProfile2.mTrebleLevel != 0) {
                        personalSoundProfile2.mTrebleGain = ((EQView.MAXGAIN) * personalSoundProfile2.mTrebleLevel) / 100;
                    }

                    personalSoundProfile2.mSystemVolume = customEffect1.mSystemVolume;
                    personalSoundProfile2.mEnabled = customEffect1.mEnabled;
                    personalSoundProfile2.mProfileType = customEffect1.mProfileType;
                    personalSoundProfile2.mCompressorEnabled = customEffect1.mCompressorEnabled;
                    personalSoundProfile2.mCompressorThreshold = customEffect1.mCompressorThreshold;
                    personalSoundProfile2.mCompressorRatio = customEffect1.mCompressorRatio;
                    personalSoundProfile2.mCompressorAttack = customEffect1.mCompressorAttack;
                    personalSoundProfile2.mCompressorRelease = customEffect1.mCompressorRelease;
                    personalSoundProfile2.mLoudnessEnabled = customEffect1.mLoudnessEnabled;

                    personalSoundProfile2.mCrossfeedEnabled = customEffect1.mCrossfeedEnabled;

                    personalSoundProfile2.mDynamicRangeEnabled = customEffect1.mDynamicRangeEnabled;

                    personalSoundProfile2.mAutoControllerEnabled = customEffect1.mAutoControllerEnabled;
                    personalSoundProfile2.mAutoControllerActive = customEffect1.mAutoControllerActive;

                    personalSoundProfile2.mSvmEnabled = customEffect1.mSvmEnabled;
                    personalSoundProfile2.mSvmMode = customEffect1.mSvmMode;
                    personalSoundProfile2.mSvmStrength = customEffect1.mSvmStrength;
                    personalSoundProfile2.mReverbEnabled = customEffect1.mReverbEnabled;
                    personalSoundProfile2.mReverbMode = customEffect1.mReverbMode;
                    personalSoundProfile2.mEqEnabled = customEffect1.mEqEnabled;
                    personalSoundProfile2.mPersonalSoundMode = customEffect1.mPersonalSoundMode;
                    personalSoundProfile2.mPersonalSoundPreset = customEffect1.mPersonalSoundPreset;
                    personalSoundProfile2.mPersonalSoundEarIndex = customEffect1.mPersonalSoundEarIndex;

                    personalSoundProfile2.mPersonalSoundLeftGains = customEffect1.mPersonalSoundLeftGains;
                    personalSoundProfile2.mPersonalSoundRightGains = customEffect1.mPersonalSoundRightGains;
                    personalSoundProfile2.mPersonalSoundLeftVolume = customEffect1.mPersonalSoundLeftVolume;
                    personalSoundProfile2.mPersonalSoundRightVolume = customEffect1.mPersonalSoundRightVolume;


                    Log.debug(TAG, "CUSTOM1.mSvmStrength " + personalSoundProfile2.mSvmStrength +
                            " effect1.mSvmStrength " + customEffect1.mSvmStrength);
                    Log.debug(TAG, "CUSTOM1.mDialogPlusMode " + personalSoundProfile2.mDialogPlusMode +
                            " effect1.mDialogPlusStrength " + customEffect1.mDialogPlusStrength);
                    Log.debug(TAG, "CUSTOM1.mSurroundMode " + personalSoundProfile2.mSurroundMode +
                            " effect1.mSurroundStrength " + customEffect1.mSurroundStrength);
                }
            }

            // The third card is looked up by its own position in the same way.
            index = SbxCardsManager.SbxProfileMainCards.getPosition(
                    appContext,
                    "PersonalSound3",
                    0);

            SoundProfileEffectData customEffect2 = PreferencesUtils.getCustomSoundProfile(
                    context,
                    index,
                    device.deviceId);

            Log.debug(TAG, "[CUSTOM2] index2 " + index);
            // This uses the same copy and gain-derivation steps as the two blocks above. A null
            // result leaves personalSoundProfile3 unchanged.
            if (customEffect2 != null) {
                synchronized (personalSoundProfile3) {
                    personalSoundProfile3.mId = customEffect2.mId;
                    personalSoundProfile3.mSurroundEnabled = customEffect2.mSurroundEnabled;
                    personalSoundProfile3.mSurroundStrength = customEffect2.mSurroundStrength;
                    personalSoundProfile3.mSurroundMode = customEffect2.mSurroundMode;
                    personalSoundProfile3.mCrystalizerEnabled = customEffect2.mCrystalizerEnabled;
                    personalSoundProfile3.mCrystalizerStrength = customEffect2.mCrystalizerStrength;
                    personalSoundProfile3.mDialogPlusEnabled = customEffect2.mDialogPlusEnabled;
                    personalSoundProfile3.mDialogPlusStrength = customEffect2.mDialogPlusStrength;
                    personalSoundProfile3.mDialogPlusMode = customEffect2.mDialogPlusMode;
                    personalSoundProfile3.mBassEnabled = customEffect2.mBassEnabled;
                    personalSoundProfile3.mBassMode = customEffect2.mBassMode;
                    personalSoundProfile3.mBassStrength = customEffect2.mBassStrength;
                    personalSoundProfile3.mBassFrequency = customEffect2.mBassFrequency;
                    personalSoundProfile3.mPerceptualBassMode = customEffect2.mPerceptualBassMode;
                    personalSoundProfile3.mPerceptualBassEnabled = customEffect2.mPerceptualBassEnabled;
                    personalSoundProfile3.mPerceptualBassStrength = customEffect2.mPerceptualBassStrength;
                    personalSoundProfile3.mFrequencies = customEffect2.mFrequencies.clone();
                    personalSoundProfile3.mGains = customEffect2.mGains.clone();
                    personalSoundProfile3.mEqPreset = customEffect2.mEqPreset;
                    personalSoundProfile3.mBassLevel = customEffect2.mBassLevel;
                    personalSoundProfile3.mTrebleLevel = customEffect2.mTrebleLevel;
                    personalSoundProfile3.mBassGain = customEffect2.mBassGain;
                    personalSoundProfile3.mTrebleGain = customEffect2.mTrebleGain;
                    // With MAXGAIN at 12, a stored level of 100 and a gain of 0 gives a gain of
                    // 12.0, the full MAXGAIN.
                    if (personalSoundProfile3.mBassGain == 0 && personalSoundProfile3.mBassLevel != 0) {
                        personalSoundProfile3.mBassGain = ((EQView.MAXGAIN) * personalSoundProfile3.mBassLevel) / 100;
                    }

                    if (personalSoundProfile3.mTrebleGain == 0 && personalSoundProfile3.mTrebleLevel != 0) {
                        personalSoundProfile3.mTrebleGain = ((EQView.MAXGAIN) * personalSoundProfile3.mTrebleLevel) / 100;
                    }

                    personalSoundProfile3.mSystemVolume = customEffect2.mSystemVolume;
                    personalSoundProfile3.mEnabled = customEffect2.mEnabled;
                    personalSoundProfile3.mProfileType = customEffect2.mProfileType;
                    personalSoundProfile3.mCompressorEnabled = customEffect2.mCompressorEnabled;
                    personalSoundProfile3.mCompressorThreshold = customEffect2.mCompressorThreshold;
                    personalSoundProfile3.mCompressorRatio = customEffect2.mCompressorRatio;
                    personalSoundProfile3.mCompressorAttack = customEffect2.mCompressorAttack;
                    personalSoundProfile3.mCompressorRelease = customEffect2.mCompressorRelease;
                    personalSoundProfile3.mLoudnessEnabled = customEffect2.mLoudnessEnabled;

                    personalSoundProfile3.mCrossfeedEnabled = customEffect2.mCrossfeedEnabled;

                    personalSoundProfile3.mDynamicRangeEnabled = customEffect2.mDynamicRangeEnabled;

                    personalSoundProfile3.mAutoControllerEnabled = customEffect2.mAutoControllerEnabled;
                    personalSoundProfile3.mAutoControllerActive = customEffect2.mAutoControllerActive;

                    personalSoundProfile3.mSvmEnabled = customEffect2.mSvmEnabled;
                    personalSoundProfile3.mSvmMode = customEffect2.mSvmMode;
                    personalSoundProfile3.mSvmStrength = customEffect2.mSvmStrength;
                    personalSoundProfile3.mReverbEnabled = customEffect2.mReverbEnabled;
                    personalSoundProfile3.mReverbMode = customEffect2.mReverbMode;
                    personalSoundProfile3.mEqEnabled = customEffect2.mEqEnabled;
                    personalSoundProfile3.mPersonalSoundMode = customEffect2.mPersonalSoundMode;
                    personalSoundProfile3.mPersonalSoundPreset = customEffect2.mPersonalSoundPreset;
                    personalSoundProfile3.mPersonalSoundEarIndex = customEffect2.mPersonalSoundEarIndex;

                    personalSoundProfile3.mPersonalSoundLeftGains = customEffect2.mPersonalSoundLeftGains;
                    personalSoundProfile3.mPersonalSoundRightGains = customEffect2.mPersonalSoundRightGains;
                    personalSoundProfile3.mPersonalSoundLeftVolume = customEffect2.mPersonalSoundLeftVolume;
                    personalSoundProfile3.mPersonalSoundRightVolume = customEffect2.mPersonalSoundRightVolume;


                    Log.debug(TAG, "CUSTOM2.mSvmStrength " + personalSoundProfile3.mSvmStrength +
                            " effect2.mSvmStrength " + customEffect2.mSvmStrength);
                    Log.debug(TAG, "CUSTOM2.mDialogPlusMode " + personalSoundProfile3.mDialogPlusMode +
                            " effect2.mDialogPlusStrength " + customEffect2.mDialogPlusStrength);
                    Log.debug(TAG, "CUSTOM2.mSurroundMode " + personalSoundProfile3.mSurroundMode +
                            " effect2.mSurroundStrength " + customEffect2.mSurroundStrength);

                }
            }

            // The lock is held across both the clear and the refill, so a reader that also locks
            // customProfiles never sees the list empty or half-built.
            synchronized (customProfiles) {
                customProfiles.clear();
                // The loop runs once, so the list always ends up with a single entry.
                for (int i = 0; i < 1; i++) {
                    // A new object is created on each load, so an entry obtained from an earlier
                    // list is never changed by a reload.
                    SoundProfileEffectData customEffect3 = new SoundProfileEffectData();

                    customEffect3.mId = "custom";
                    customEffect3.mSurroundEnabled = true;
                    customEffect3.mSurroundStrength = 0.33f;
                    customEffect3.mSurroundMode = 1.000f;
                    customEffect3.mCrystalizerEnabled = true;
                    customEffect3.mCrystalizerStrength = 0.8f;
                    customEffect3.mDialogPlusEnabled = false;
                    customEffect3.mDialogPlusStrength = 0.000f;
                    customEffect3.mDialogPlusMode = 0.000f;
                    customEffect3.mBassEnabled = true;
                    customEffect3.mBassMode = 1;
                    customEffect3.mBassStrength = 20;
                    customEffect3.mBassFrequency = 150;
                    customEffect3.mPerceptualBassMode = 0;
                    customEffect3.mPerceptualBassEnabled = 1;
                    customEffect3.mPerceptualBassStrength = 0.00f;
                    // The custom entry also shares the bandFrequencies array by reference.
                    customEffect3.mFrequencies = bandFrequencies;
                    customEffect3.mGains = new float[]{2.0f, 1.0f, 2.0f, 2.0f, 1.0f, 0.0f, 0.0f, 1.0f, 3.0f, 5.0f};
                    customEffect3.mEqPreset = "CustomEQ";
                    // This divides by BassTreble.gainLimit, whereas the built-in profiles divide
                    // by EQView.MAXGAIN. gains[1] is 1.0 and gains[8] is 3.0, so the levels are
                    // 100 / gainLimit and 300 / gainLimit.
                    customEffect3.mBassLevel = (customEffect3.mGains[EQView.BASS_INDEX] / BassTreble.gainLimit) * 100;
                    customEffect3.mTrebleLevel = (customEffect3.mGains[EQView.TREBLE_INDEX] / BassTreble.gainLimit) * 100;
                    customEffect3.mBassGain = customEffect3.mGains[EQView.BASS_INDEX];
                    customEffect3.mTrebleGain = customEffect3.mGains[EQView.TREBLE_INDEX];
                    // Remaining settings follow the first personal sound profile
                    customEffect3.mSystemVolume = customEffect.mSystemVolume;
                    // These fields are read from customEffect, the object returned for the
                    // PersonalSound1 card, and not from personalSoundProfile1. The gain rebuilt
                    // from a level above therefore does not apply here, and only the fields from
                    // the system volume onward are taken.
                    customEffect3.mEnabled = customEffect.mEnabled;
                    customEffect3.mProfileType = customEffect.mProfileType;
                    customEffect3.mCompressorEnabled = customEffect.mCompressorEnabled;
                    customEffect3.mCompressorThreshold = customEffect.mCompressorThreshold;
                    customEffect3.mCompressorRatio = customEffect.mCompressorRatio;
                    customEffect3.mCompressorAttack = customEffect.mCompressorAttack;
                    customEffect3.mCompressorRelease = customEffect.mCompressorRelease;
                    customEffect3.mLoudnessEnabled = customEffect.mLoudnessEnabled;

                    customEffect3.mCrossfeedEnabled = customEffect.mCrossfeedEnabled;

                    customEffect3.mDynamicRangeEnabled = customEffect.mDynamicRangeEnabled;

                    customEffect3.mAutoControllerEnabled = customEffect.mAutoControllerEnabled;
                    customEffect3.mAutoControllerActive = customEffect.mAutoControllerActive;

                    customEffect3.mSvmEnabled = customEffect.mSvmEnabled;
                    customEffect3.mSvmMode = customEffect.mSvmMode;
                    customEffect3.mSvmStrength = customEffect.mSvmStrength;
                    customEffect3.mReverbEnabled = customEffect.mReverbEnabled;
                    customEffect3.mReverbMode = customEffect.mReverbMode;
                    customEffect3.mEqEnabled = customEffect.mEqEnabled;
                    customEffect3.mPersonalSoundMode = customEffect.mPersonalSoundMode;
                    customEffect3.mPersonalSoundPreset = customEffect.mPersonalSoundPreset;
                    customEffect3.mPersonalSoundEarIndex = customEffect.mPersonalSoundEarIndex;

                    customEffect3.mPersonalSoundLeftGains = customEffect.mPersonalSoundLeftGains;
                    customEffect3.mPersonalSoundRightGains = customEffect.mPersonalSoundRightGains;
                    customEffect3.mPersonalSoundLeftVolume = customEffect.mPersonalSoundLeftVolume;
                    customEffect3.mPersonalSoundRightVolume = customEffect.mPersonalSoundRightVolume;

                    // The entry is added still inside the lock, so it appears only once it is
                    // complete.
                    customProfiles.add(customEffect3);
                }
            }
        }

        /**
         * Passes the whole profile object to the remote manager. The context argument is not read
         * here. This method shares the SpeakerSoundProfileEffects.class monitor with
         * setDeviceParameter.
         */
        public static synchronized void applyProfile(Context context, SoundProfileEffectData effect) {
            deviceManager.getRemoteManager().applySoundProfile(effect);
        }
    }

    /**
     * Four public lists are kept in step by index. Entry i of each comes from entry i of the
     * private tables, so a selected position gives the label, key, strength and display name
     * together.
     */
    public static class SbxDialogPlus {
        private static final int[] labelResIds = {R.string.dialogplus_0, R.string.dialogplus_1, R.string.dialogplus_2};
        private static final String[] modeValues = {"Normal", "Balanced", "DialogFocus"};
        /**
         * Strengths run from 0 to 1.0. Cinemania's 0.5 corresponds to the Balanced key at index 1.
         */
        private static final float[] modeStrengths = {0f, 0.5f, 1.0f};
        private static final String[] modeDisplayNames = {"Normal", "Balanced", "Dialog Focus"};
        public static ArrayList<String> labels = new ArrayList<String>();
        public static ArrayList<String> modeKeys = new ArrayList<String>();
        public static ArrayList<Float> strengths = new ArrayList<Float>();
        public static ArrayList<String> displayNames = new ArrayList<String>();

        /**
         * Takes the labels lock and then the modeKeys lock. strengths and displayNames have no
         * lock of their own, so a reader that wants all four lists to agree should lock labels as
         * well.
         */
        public static void populate(Context context) {
            synchronized (labels) {
                synchronized (modeKeys) {
                    labels.clear();
                    modeKeys.clear();
                    strengths.clear();
                    displayNames.clear();

                    // getString is evaluated before any list is appended to. If it throws for one
                    // index, the catch skips that mode entirely and the four lists stay the same
                    // length.
                    for (int i = 0; i < modeValues.length; i++) {
                        try {
                            labels.add(context.getResources().getString(labelResIds[i]));
                            modeKeys.add(modeValues[i]);
                            strengths.add(modeStrengths[i]);
                            displayNames.add(modeDisplayNames[i]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * The structure is the same as in SbxDialogPlus, with a fifth parallel list, modeIds, holding
     * integer mode numbers.
     */
    public static class SbxSurround {
        private static final int[] labelResIds = {R.string.surround_0, R.string.surround_1, R.string.surround_2};
        private static final String[] modeValues = {"Normal", "Wide", "UltraWide"};
        /**
         * The built-in profiles use 0.33 with mSurroundMode 1 (Wide) and 0.66 with mode 2
         * (UltraWide), so each strength lines up with the entry in modeIdValues at the same index.
         */
        private static final float[] modeStrengths = {0f, 0.33f, 0.66f};
        private static final int[] modeIdValues = {0, 1, 2};
        private static final String[] modeDisplayNames = {"Normal", "Wide", "Ultra Wide"};

        public static ArrayList<String> labels = new ArrayList<String>();
        public static ArrayList<String> modeKeys = new ArrayList<String>();
        public static ArrayList<Float> strengths = new ArrayList<Float>();
        public static ArrayList<Integer> modeIds = new ArrayList<Integer>();
        public static ArrayList<String> displayNames = new ArrayList<String>();

        /**
         * The lock order is the same as in SbxDialogPlus.populate: labels first, then modeKeys.
         */
        public static void populate(Context context) {
            synchronized (labels) {
                synchronized (modeKeys) {
                    labels.clear();
                    modeKeys.clear();
                    strengths.clear();
                    modeIds.clear();
                    displayNames.clear();
                    for (int i = 0; i < modeValues.length; i++) {
                        try {
                            labels.add(context.getResources().getString(labelResIds[i]));
                            modeKeys.add(modeValues[i]);
                            strengths.add(modeStrengths[i]);
                            modeIds.add(modeIdValues[i]);
                            displayNames.add(modeDisplayNames[i]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * The strengths 0.65 (Balanced) and 0.8 (High) are the crystalizer strengths the built-in
     * profiles and the custom entry use.
     */
    public static class SbxCrystalizer {
        private static final int[] labelResIds = {R.string.crystalizer_0, R.string.crystalizer_1, R.string.crystalizer_2};
        private static final String[] modeValues = {"Normal", "Balanced", "High"};
        private static final float[] modeStrengths = {0f, 0.65f, 0.8f};
        private static final int[] modeIdValues = {0, 1, 2};
        private static final String[] modeDisplayNames = {"Normal", "Balanced", "High"};

        public static ArrayList<String> labels = new ArrayList<String>();
        public static ArrayList<String> modeKeys = new ArrayList<String>();
        public static ArrayList<Float> strengths = new ArrayList<Float>();
        public static ArrayList<Integer> modeIds = new ArrayList<Integer>();
        public static ArrayList<String> displayNames = new ArrayList<String>();


        /**
         * Clears and refills all five lists under the labels and modeKeys locks. A resource lookup
         * that throws drops only that index.
         */
        public static void populate(Context context) {
            synchronized (labels) {
                synchronized (modeKeys) {
                    labels.clear();
                    modeKeys.clear();
                    strengths.clear();
                    modeIds.clear();
                    displayNames.clear();
                    for (int i = 0; i < modeValues.length; i++) {
                        try {
                            labels.add(context.getResources().getString(labelResIds[i]));
                            modeKeys.add(modeValues[i]);
                            strengths.add(modeStrengths[i]);
                            modeIds.add(modeIdValues[i]);
                            displayNames.add(modeDisplayNames[i]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Seven private tables with 16 entries each are indexed together: icon, small icon, label
     * resource, key, id, gain row and display name. init copies them into public lists, and every
     * lookup method calls init first if the labels or keys are empty. Lookups by key compare
     * case-insensitively and, on a miss, return the CustomEQ entry in the last slot.
     */
    public static class SbxEqualizer {
        /**
         * HipHop, Music, RnB and Tv_series, at indices 6, 8, 11 and 13, reuse the acoustic
         * drawable. Only CustomEQ, at index 15, has the custom icon that getIconResId also returns
         * on a miss.
         */
        private static final int[] iconResIds = {
                R.drawable.ic_zii_sbxc_eq_acoustic,
                R.drawable.ic_zii_sbxc_eq_classical,
                R.drawable.ic_zii_sbxc_eq_country,
                R.drawable.ic_zii_sbxc_eq_dance,
                R.drawable.ic_zii_sbxc_eq_flat,
                R.drawable.ic_zii_sbxc_eq_game_on,
                R.drawable.ic_zii_sbxc_eq_acoustic,
                R.drawable.ic_zii_sbxc_eq_jazz,
                R.drawable.ic_zii_sbxc_eq_acoustic,
                R.drawable.ic_zii_sbxc_eq_cinemania,
                R.drawable.ic_zii_sbxc_eq_pop,
                R.drawable.ic_zii_sbxc_eq_acoustic,
                R.drawable.ic_zii_sbxc_eq_rock,
                R.drawable.ic_zii_sbxc_eq_acoustic,
                R.drawable.ic_zii_sbxc_eq_vocal,
                R.drawable.ic_zii_sbxc_eq_custom
        };

        private static final int[] smallIconResIds = {
                R.drawable.zii_sbxc_icon_preset_eq_acoustic,
                R.drawable.zii_sbxc_icon_preset_eq_classical,
                R.drawable.zii_sbxc_icon_preset_eq_country,
                R.drawable.zii_sbxc_icon_preset_eq_dance,
                R.drawable.zii_sbxc_icon_preset_eq_flat,
                R.drawable.zii_sbxc_icon_preset_eq_game_on,
                R.drawable.zii_sbxc_icon_preset_eq_acoustic,
                R.drawable.zii_sbxc_icon_preset_eq_jazz,
                R.drawable.zii_sbxc_icon_preset_eq_acoustic,
                R.drawable.zii_sbxc_icon_preset_eq_cinemania,
                R.drawable.zii_sbxc_icon_preset_eq_pop,
                R.drawable.zii_sbxc_icon_preset_eq_acoustic,
                R.drawable.zii_sbxc_icon_preset_eq_rock,
                R.drawable.zii_sbxc_icon_preset_eq_acoustic,
                R.drawable.zii_sbxc_icon_preset_eq_vocal,
                R.drawable.zii_sbxc_icon_preset_eq_custom
        };


        /**
         * Resolved through Resources.getString in init, so the labels follow the device's locale,
         * while presetNameValues stay fixed strings.
         */
        private static final int[] labelResIds = {
                R.string.acoustic,
                R.string.classical,
                R.string.country,
                R.string.dance,
                R.string.flat,
                R.string.game_on,
                R.string.hip_hop,
                R.string.jazz,
                R.string.music,
                R.string.movie,
                R.string.pop,
                R.string.rnb,
                R.string.rock,
                R.string.tv_series,
                R.string.vocal,
                R.string.custom_eq
        };

        /**
         * These keys are what profiles store in mEqPreset and what the lookup methods match,
         * ignoring case. "CustomEQ" comes last, which makes it the fallback for every "last index"
         * return.
         */
        private static final String[] presetKeyValues = {
                "Acoustic",
                "Classical",
                "Country",
                "Dance",
                "Flat",
                "GameOn",
                "HipHop",
                "Jazz",
                "Music",
                "Movie",
                "Pop",
                "RnB",
                "Rock",
                "Tv_series",
                "Vocal",
                "CustomEQ"
        };

        /**
         * Ids 64 to 78 run in step with the keys. The last slot takes SoundProfileEffectData's
         * CUSTOM_EQ_PRESET_ID, so getPresetId and findPresetId return that id on a miss.
         */
        private static final int[] presetIdValues = {
                64,
                65,
                66,
                67,
                68,
                69,
                70,
                71,
                72,
                73,
                74,
                75,
                76,
                77,
                78,
                SoundProfileEffectData.CUSTOM_EQ_PRESET_ID
        };
        /**
         * Row i holds ten gains for key i, one per band, in the same order as bandFrequencyValues.
         * Rows 4 (Flat) and 15 (CustomEQ) are both all zeros. A search that scans from index 0
         * therefore stops at Flat for a flat curve.
         */
        private static final float[][] presetGainValues = {
                {
                        2.0f,
                        1.0f,
                        2.0f,
                        -1.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        -1.0f,
                        2.0f,
                        2.0f
                },



                {
                        1.0f,
                        6.0f,
                        6.0f,
                        2.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        -2.0f,
                        3.0f,
                        3.0f
                },

                {
                        1.0f,
                        2.0f,
                        1.0f,
                        0.0f,
                        1.0f,
                        0.0f,
                        -1.0f,
                        0.0f,
                        3.0f,
                        4.0f
                },

                {
                        1.0f,
                        3.0f,
                        3.0f,
                        3.0f,
                        -1.0f,
                        -1.0f,
                        0.0f,
                        -2.0f,
                        4.0f,
                        4.0f
                },

                {
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f
                },

                {
                        2.0f,
                        5.0f,
                        -4.0f,
                        -3.0f,
                        -4.0f,
                        -3.0f,
                        -1.0f,
                        -5.0f,
                        1.0f,
                        2.0f
                },

                {
                        3.0f,
                        4.0f,
                        3.0f,
                        3.0f,
                        2.0f,
                        3.0f,
                        0.0f,
                        -5.0f,
                        -1.0f,
                        -3.0f
                },

                {
                        2.0f,
                        2.0f,
                        0.0f,
                        2.0f,
                        4.0f,
                        4.0f,
                        0.0f,
                        -2.0f,
                        3.0f,
                        3.0f
                },

                {
                        5.0f,
                        6.0f,
                        2.0f,
                        -3.0f,
                        -2.0f,
                        -2.0f,
                        0.0f,
                        -3.0f,
                        3.0f,
                        5.0f
                },

                {
                        6.0f,
                        7.0f,
                        3.0f,
                        -1.0f,
                        0.0f,
                        2.0f,
                        1.0f,
                        -3.0f,
                        2.0f,
                        3.0f
                },

                {
                        2.0f,
                        3.0f,
                        3.0f,
                        2.0f,
                        0.0f,
                        -1.0f,
                        0.0f,
                        -1.0f,
                        3.0f,
                        6.0f
                },

                {
                        3.0f,
                        4.0f,
                        0.0f,
                        -3.0f,
                        2.0f,
                        1.0f,
                        0.0f,
                        -2.0f,
                        2.0f,
                        1.0f
                },

                {
                        1.0f,
                        2.0f,
                        2.0f,
                        1.0f,
                        -1.0f,
                        -1.0f,
                        0.0f,
                        -2.0f,
                        4.0f,
                        4.0f
                },

                {
                        0.0f,
                        3.0f,
                        1.0f,
                        -1.0f,
                        -1.0f,
                        1.0f,
                        0.0f,
                        -3.0f,
                        1.0f,
                        2.0f
                },


                {
                        -2.0f,
                        -1.0f,
                        -1.0f,
                        -1.0f,
                        2.0f,
                        4.0f,
                        4.0f,
                        -2.0f,
                        0.0f,
                        1.0f
                },

                {
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f
                }
        };

        /**
         * These are fixed display names, separate from the localized labels. For example, "R&B"
         * sits beside the key "RnB".
         */
        private static final String[] presetNameValues = {
                "Acoustic",
                "Classical",
                "Country",
                "Dance",
                "Flat",
                "Game On",
                "Hip Hop",
                "Jazz",
                "Music",
                "Movie",
                "Pop",
                "R&B",
                "Rock",
                "Tv_series",
                "Vocal",
                "Custom EQ"
        };

        /**
         * This table holds the same ten band centres as the int array bandFrequencies, as floats.
         * init passes it to BassTreble.configure and to EQView.FREQ.
         */
        private static final float[] bandFrequencyValues = {
                31.0f,
                62.0f,
                125.0f,
                250.0f,
                500.0f,
                1000.0f,
                2000.0f,
                4000.0f,
                8000.0f,
                16000.0f
        };

        /**
         * This is 10, and init derives numOfBands, NUM_OF_BANDS, MAXFREQ and TREBLE_INDEX from it.
         * Adding a band here changes all of them.
         */
        private static final int bandCount = bandFrequencyValues.length;

        /**
         * These are the x-axis labels, one per band, with thousands shown as "k".
         */
        private static final String[] textX = {
                "31",
                "62",
                "125",
                "250",
                "500",
                "1k",
                "2k",
                "4k",
                "8k",
                "16k"
        };

        /**
         * The x positions 0 to 9 are band indices, which is why init sets EQView.MAXFREQ to
         * bandCount - 1, that is 9.
         */
        private static final float stepX[] = {
                0.000f,
                1.000f,
                2.000f,
                3.000f,
                4.000f,
                5.000f,
                6.000f,
                7.000f,
                8.000f,
                9.000f
        };

        /**
         * There are nine y-axis ticks from -12 to 12 in steps of 3. The outer ticks match the ±12
         * that init sets as EQView.MAXGAIN.
         */
        private static final String textY[] = {
                "-12",
                "-9",
                "-6",
                "-3",
                "0",
                "3",
                "6",
                "9",
                "12"
        };

        private static final float stepY[] = {
                -12.000f,
                -9.000f,
                -6.000f,
                -3.000f,
                0.000f,
                3.000f,
                6.000f,
                9.000f,
                12.000f
        };

        /**
         * init copies these into EQView.RESET_X and RESET_Y: x positions 0 to 9 paired with a gain
         * of 0 at every band.
         */
        private static final float resetX[] = {
                0.000f,
                1.000f,
                2.000f,
                3.000f,
                4.000f,
                5.000f,
                6.000f,
                7.000f,
                8.000f,
                9.000f
        };

        private static final float resetY[] = {
                0.000f,
                0.000f,
                0.000f,
                0.000f,
                0.000f,
                0.000f,
                0.000f,
                0.000f,
                0.000f,
                0.000f
        };

        public static ArrayList<Integer> iconIds = new ArrayList<Integer>();
        public static ArrayList<Integer> smallIconIds = new ArrayList<Integer>();
        public static ArrayList<String> labels = new ArrayList<String>();
        public static ArrayList<String> presetKeys = new ArrayList<String>();
        public static ArrayList<Integer> presetIds = new ArrayList<Integer>();
        /**
         * Each element is one float[] row from presetGainValues, stored by reference.
         * getPresetGains casts it back on read.
         */
        public static ArrayList<Object> presetGains = new ArrayList<Object>();
        public static ArrayList<String> presetNames = new ArrayList<String>();

        /**
         * Does not call init, so it returns 0 before the tables are first filled and 16 after a
         * full fill. The fallbacks in this class use getPresetCount() - 1 as the CustomEQ slot.
         */
        public static int getPresetCount() {
            synchronized (presetKeys) {
                return presetKeys.size();
            }
        }

        /**
         * Matching ignores case, so "flat" finds index 4 and returns 68. A key with no match
         * returns the id in the last slot, CUSTOM_EQ_PRESET_ID.
         */
        public static synchronized int getPresetId(Context context, String presetKey) {
            // This lazy init also replaces device.mEqGains with a zero-filled array, so calling
            // any of these lookups before the tables exist resets the device's gains and needs
            // device to be set.
            if (labels.isEmpty() || presetKeys.isEmpty()) init(context);
            synchronized (presetKeys) {
                for (int i = 0; i < presetKeys.size(); i++) {
                    try {
                        if (presetKeys.get(i).equalsIgnoreCase(presetKey)) return presetIds.get(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return presetIds.get(getPresetCount() - 1);
        }

        /**
         * An index outside 0 to 15 throws inside the try, and the exception is caught, so the
         * method returns "CustomEQ" instead.
         */
        public static synchronized String getPresetKey(Context context, int index) {
            if (labels.isEmpty() || presetKeys.isEmpty()) init(context);
            synchronized (presetKeys) {
                try {
                    return presetKeys.get(index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return "CustomEQ";
        }

        /**
         * Scans the rows in key order and returns the first key whose first input.length gains
         * equal the input exactly. An all-zero curve of ten values returns "Flat", the row at
         * index 4, before reaching CustomEQ. No match returns "CustomEQ".
         */
        public static synchronized String findPresetName(Context context, float[] input) {
            if (labels.isEmpty() || presetKeys.isEmpty()) init(context);
            synchronized (presetKeys) {
                for (int i = 0; i < presetKeys.size(); i++) {
                    try {
                        float[] tempGains = getPresetGains(context, i);
                        boolean isSame = false;
                        int equal = 0;
                        // Only input.length bands are compared. A shorter input matches on a
                        // prefix. An empty input leaves isSame false and matches nothing. A longer
                        // input reads past the ten gains and throws, the exception is caught, and
                        // the scan moves to the next row.
                        for (int j = 0; j < input.length; j++) {
                            // The comparison is exact float equality, so 2.0001 never matches a
                            // row value of 2.0. Callers must pass gains that are already snapped
                            // to the preset values.
                            if (tempGains[j] == input[j]) {
                                equal++;
                                isSame = true;
                                Log.debug(TAG, "gain " + j + " " + input[j] +
                                        " tempGains : " + tempGains[j] + " isSame : " + isSame);
                            } else {
                                isSame = false;
                                break;
                            }
                        }
                        // Both checks are needed. equal must reach input.length, and isSame also
                        // rules out the empty input, where equal and input.length are both 0.
                        if (isSame && equal == input.length) return presetKeys.get(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return "CustomEQ";
        }

        /**
         * Takes the labels lock and then the presetKeys lock, the same order the populate methods
         * use. It clears all seven lists before refilling them, so while the locks are held the
         * lists go from empty to full.
         */
        public static void init(Context context) {
            synchronized (labels) {
                synchronized (presetKeys) {
                    iconIds.clear();
                    smallIconIds.clear();
                    labels.clear();
                    presetKeys.clear();
                    presetIds.clear();
                    presetGains.clear();
                    presetNames.clear();

                    // Within one pass, the icons are appended before getString runs. A throw from
                    // getString skips the rest of that index.
                    for (int i = 0; i < presetKeyValues.length; i++) {
                        try {
                            iconIds.add(iconResIds[i]);
                            smallIconIds.add(smallIconResIds[i]);
                            labels.add(context.getResources().getString(labelResIds[i]));
                            presetKeys.add(presetKeyValues[i]);
                            presetIds.add(presetIdValues[i]);
                            presetGains.add(presetGainValues[i]);
                            presetNames.add(presetNameValues[i]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // 12 here is the same bound that EQView.MAXGAIN and the ±12 y-axis ticks use.
                    BassTreble.configure(12f, bandFrequencyValues);

                    SoundProfileEffectData.numOfBands = bandCount;
                    EQView.NUM_OF_BANDS = bandCount;
                    // With ten bands this sets MAXFREQ to 9.0, the last x position in stepX.
                    EQView.MAXFREQ = bandCount - 1.f;
                    EQView.MAXGAIN = 12f;
                    // With ten bands, index 1 is the 62 Hz band and index 8 (bandCount - 2) is the
                    // 8000 Hz band. These are the indices loadEffects uses for every bass and
                    // treble level.
                    EQView.BASS_INDEX = 1;
                    EQView.TREBLE_INDEX = bandCount - 2;

                    // EQView gets copies, so writes through EQView's arrays leave these tables
                    // unchanged for the next init.
                    EQView.TEXT_X = textX.clone();
                    EQView.STEP_X = stepX.clone();
                    EQView.TEXT_Y = textY.clone();
                    EQView.STEP_Y = stepY.clone();
                    EQView.RESET_X = resetX.clone();
                    EQView.RESET_Y = resetY.clone();
                    EQView.FREQ = bandFrequencyValues.clone();

                    // Each call replaces the device's gains with ten zeros. That includes the lazy
                    // calls from the lookup methods, so those calls also need device to be
                    // non-null.
                    device.mEqGains = new float[SoundProfileEffectData.numOfBands];
                }
            }
        }

        /**
         * Matching ignores case, so "ROCK" returns 12. A miss returns getPresetCount() - 1, which
         * is 15 (CustomEQ) once the tables are full.
         */
        public static synchronized int getPresetIndex(Context context, String presetKey) {
            if (labels.isEmpty() || presetKeys.isEmpty()) init(context);
            synchronized (presetKeys) {
                for (int i = 0; i < presetKeys.size(); i++) {
                    try {
                        if (presetKeys.get(i).equalsIgnoreCase(presetKey)) return i;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return getPresetCount() - 1;
        }

        /**
         * This follows the same first-match scan as findPresetName but returns the id instead of
         * the key. An all-zero curve gives 68, Flat's id, and no match gives CUSTOM_EQ_PRESET_ID.
         */
        public static synchronized int findPresetId(Context context, float[] input) {
            if (labels.isEmpty() || presetKeys.isEmpty()) init(context);
            synchronized (presetKeys) {
                for (int i = 0; i < presetKeys.size(); i++) {
                    try {
                        float[] tempGains = getPresetGains(context, i);
                        boolean isSame = false;
                        int equal = 0;
                        for (int j = 0; j < input.length; j++) {
                            if (tempGains[j] == input[j]) {
                                equal++;
                                isSame = true;
                            } else {
                                isSame = false;
                                break;
                            }
                        }
                        if (isSame && equal == input.length) return presetIds.get(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return presetIds.get(getPresetCount() - 1);
        }

        /**
         * Returns the stored row itself, not a copy. A caller that writes into the result changes
         * that preset for every later lookup until the class is reloaded.
         */
        public static synchronized float[] getPresetGains(Context context, int index) {
            if (labels.isEmpty() || presetKeys.isEmpty()) init(context);
            synchronized (presetGains) {
                try {
                    return (float[]) presetGains.get(index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An index out of range falls back to the last row, CustomEQ's ten zeros, which is
            // also the shared array rather than a copy.
            return (float[]) presetGains.get(getPresetCount() - 1);
        }

        /**
         * Returns the icon at the matching index, or the custom-EQ drawable when no key matches,
         * ignoring case.
         */
        public static synchronized int getIconResId(Context context, String presetKey) {
            if (labels.isEmpty() || presetKeys.isEmpty()) init(context);
            synchronized (presetKeys) {
                for (int i = 0; i < presetKeys.size(); i++) {
                    try {
                        if (presetKeys.get(i).equalsIgnoreCase(presetKey)) return iconIds.get(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return R.drawable.ic_zii_sbxc_eq_custom;
        }

        /**
         * This is the same lookup over the small icon list, with the small custom drawable as the
         * miss value.
         */
        public static synchronized int getSmallIconResId(Context context, String presetKey) {
            if (labels.isEmpty() || presetKeys.isEmpty()) init(context);
            synchronized (presetKeys) {
                for (int i = 0; i < presetKeys.size(); i++) {
                    try {
                        if (presetKeys.get(i).equalsIgnoreCase(presetKey))
                            return smallIconIds.get(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return R.drawable.zii_sbxc_icon_preset_eq_custom;
        }

        /**
         * On a miss the label is read straight from resources, outside any try block, so it is
         * localized in the same way as the labels in the list.
         */
        public static synchronized String getPresetLabel(Context context, String presetKey) {
            if (labels.isEmpty() || presetKeys.isEmpty()) init(context);
            synchronized (presetKeys) {
                for (int i = 0; i < presetKeys.size(); i++) {
                    try {
                        if (presetKeys.get(i).equalsIgnoreCase(presetKey)) return labels.get(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return context.getResources().getString(R.string.custom_eq);
        }

        /**
         * Returns 1 only for "AudiophileBliss", ignoring case, and 0 for anything else, including
         * null. That key is not in presetKeyValues, so this check does not touch the tables.
         */
        public static synchronized float getAudiophileStrength(Context context, String preset) {
            if (preset != null && preset.equalsIgnoreCase("AudiophileBliss")) {
                return 1.f;
            }
            return 0.f;
        }

        // sound group:
        private static final int[] presetColors = {0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFFE53935, 0xFF00ACC1};

        /** The colour that shows an equalizer preset: one of a few colours, by the preset's position. */
        public static synchronized int getColor(Context context, String presetKey) {
            // The colour is chosen by the preset's index modulo the six table entries. "Rock" is
            // index 12, and 12 % 6 = 0 gives the first colour. An unknown key gives index 15, and
            // 15 % 6 = 3 gives the fourth colour.
            return presetColors[getPresetIndex(context, presetKey) % presetColors.length];
        }
    }
}
