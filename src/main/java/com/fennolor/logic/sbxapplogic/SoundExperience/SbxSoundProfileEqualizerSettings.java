/*
 * Holds one equalizer as plain fields with getters and setters and no checks. bandNum, gains and
 * bands are set separately, so nothing keeps the array lengths equal to bandNum or to each other;
 * a new instance has bandNum zero and both arrays null.
 */
package com.fennolor.logic.sbxapplogic.SoundExperience;

/**
 * The equalizer of a sound experience profile for an output: the preset, the band frequencies and
 *  their gains, the gain range and step, bass and treble.
 */
public class SbxSoundProfileEqualizerSettings {

    /** The equalizer presets. */
    public enum EQPreset {
        FLAT,
        CUSTOM
    }

    private int id;
    private int settingsId;
    private int outputType;
    /**
     * A String, not an EQPreset; the class does not convert between the two, though
     * EQPreset.FLAT.name() gives "FLAT".
     */
    private String presetName;
    private int bandNum;
    /**
     * No minimum gain is stored, and maxGain is not applied to the gains array.
     */
    private float maxGain;
    private float stepSize;
    private float bassValue;
    private float trebleValue;
    /**
     * setGains and setBands keep the array they are given, and the getters return that same array,
     * so writing an element through either side changes the stored values; pass a copy to keep
     * them apart.
     */
    private float[] gains;
    private float[] bands;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSettingsId() {
        return settingsId;
    }

    public void setSettingsId(int settingsId) {
        this.settingsId = settingsId;
    }

    public int getOutputType() {
        return outputType;
    }

    public void setOutputType(int outputType) {
        this.outputType = outputType;
    }

    public String getPresetName() {
        return presetName;
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public int getBandNum() {
        return bandNum;
    }

    public void setBandNum(int bandNum) {
        this.bandNum = bandNum;
    }

    public float getMaxGain() {
        return maxGain;
    }

    public void setMaxGain(float maxGain) {
        this.maxGain = maxGain;
    }

    public float getStepSize() {
        return stepSize;
    }

    public void setStepSize(float stepSize) {
        this.stepSize = stepSize;
    }

    public float getBassValue() {
        return bassValue;
    }

    public void setBassValue(float bassValue) {
        this.bassValue = bassValue;
    }

    public float getTrebleValue() {
        return trebleValue;
    }

    public void setTrebleValue(float trebleValue) {
        this.trebleValue = trebleValue;
    }

    public float[] getGains() {
        return gains;
    }

    public void setGains(float[] gains) {
        this.gains = gains;
    }

    public float[] getBands() {
        return bands;
    }

    public void setBands(float[] bands) {
        this.bands = bands;
    }
}
