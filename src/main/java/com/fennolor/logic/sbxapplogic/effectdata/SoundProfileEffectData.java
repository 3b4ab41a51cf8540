package com.fennolor.logic.sbxapplogic.effectdata;

/**
 * The settings of one sound profile: the speaker effects (surround, crystalizer, dialog plus,
 * bass, smart volume, Dolby and DTS processing), the equalizer gains per band and what the app
 * shows of them. The built-in profiles, the stored custom profiles and the profile sent to the
 * speaker all use it.
 */
public class SoundProfileEffectData {

    /** The preset id of a custom equalizer, next to the ids 64 to 78 of the built-in presets. */
    public static int CUSTOM_EQ_PRESET_ID = 79;

    /** The number of equalizer bands; the equalizer tables set it. */
    public static int numOfBands = 10;

    /** The profile's key, for example "AudiophileBliss" or "PersonalSound1". */
    public String mId;
    public boolean mEnabled;
    public int mProfileType;
    public int mSystemVolume;

    public boolean mSurroundEnabled;
    public float mSurroundStrength;
    public float mSurroundMode;

    public boolean mCrystalizerEnabled;
    public float mCrystalizerStrength;

    public boolean mDialogPlusEnabled;
    public float mDialogPlusStrength;
    public float mDialogPlusMode;

    public boolean mBassEnabled;
    public int mBassMode;
    public int mBassStrength;
    /** The bass crossover frequency in Hz. */
    public int mBassFrequency;

    public int mPerceptualBassEnabled;
    public int mPerceptualBassMode;
    public float mPerceptualBassStrength;

    /** The equalizer: band centres in Hz, one gain in dB per band, and the preset key. */
    public boolean mEqEnabled;
    public int[] mFrequencies = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    public float[] mGains = new float[numOfBands];
    public String mEqPreset;
    public int mEqPresetIndex;
    public int mEqPresetMode;
    public int mIsGraphEqEnabled;
    public float mGraphEqMode;
    public int mGraphEqBandCount;
    public float mGraphEqPreampGain;

    /** Bass and treble as a percentage of the equalizer's full scale, and as gains in dB. */
    public float mBassLevel;
    public float mTrebleLevel;
    public float mBassGain;
    public float mTrebleGain;

    public boolean mCompressorEnabled;
    public float mCompressorThreshold;
    public float mCompressorRatio;
    public float mCompressorAttack;
    public float mCompressorRelease;

    public boolean mLoudnessEnabled;
    public boolean mCrossfeedEnabled;
    public boolean mDynamicRangeEnabled;
    public boolean mAutoControllerEnabled;
    public boolean mAutoControllerActive;

    /** Smart volume. */
    public boolean mSvmEnabled;
    public float mSvmMode;
    public float mSvmStrength;

    public boolean mReverbEnabled;
    public float mReverbMode;

    public int mPersonalSoundMode;
    public int mPersonalSoundPreset;
    public int mPersonalSoundEarIndex;
    public float[] mPersonalSoundLeftGains;
    public float[] mPersonalSoundRightGains;
    public float mPersonalSoundLeftVolume;
    public float mPersonalSoundRightVolume;

    public int roar;

    public boolean mDolbyEnabled;
    public float mDolbyProcessStrength;
    public float mDolbyProcessingMode;
    public float mDolbyDynamicRangeCtl;
    public float mDolbyDynamicRangeScale;
    public boolean mDolbySurroundUpMix;
    public boolean mDolbySurroundVirtualizer;
    public boolean mDolbyContentPostProcess;
    public boolean mDolbyLegacyDecode;
    public boolean mDolbyLoudnessManagement;

    public boolean mXFiEnable;
    public boolean mSuperWideEnable;
    public float superWideStrength;
    public int mActiveSpkPresetCtrl;
    public int mSuperwideXFImode;
    public int mAudiophileEAXmode;

    public float mDtsDialogControl;
    public float mDynamicRangeCompression;
    public boolean mNeuralX;
    public boolean mDtsSuperWide;

    public SoundProfileEffectData() {
    }

    // playback group:
    /** The speaker's Roar level (SbxDevice.roarLevel) kept with the profile. */
    public int teraBass;
    // sound group:
    /** The graphic equalizer's preset id (SbxEffectsManager.SbxEqualizer.getPresetId of mEqPreset). */
    public int mGraphEqPresetIndex;

    /** Set once the user picked a voicing preset for this profile. */
    public boolean mEqPresetSelected;

    /** The audiophile strength of the equalizer preset (SbxEffectsManager.SbxEqualizer.getAudiophileStrength). */
    public float audiophileStrength;
}
