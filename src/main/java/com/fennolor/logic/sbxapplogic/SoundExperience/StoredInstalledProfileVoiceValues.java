/*
 * A plain mutable record of one stored voice row, identified by an id, a profile name and an
 * output type; its getters and setters only read and write the fields, with no checks or shared
 * state.
 */
package com.fennolor.logic.sbxapplogic.SoundExperience;

/**
 * The voice values stored for an installed profile and output: the preset type and the noise
 *  reduction level (-1: none stored).
 */
public class StoredInstalledProfileVoiceValues {

    /**
     * A new record's id stays 0 until setId is called.
     */
    private int id;
    private String profileName;
    private String presetType;
    private int outputType;
    /**
     * Starts at -1 until setNoiseReductionValue runs, and the setter accepts any int without a
     * range check.
     */
    private int noiseReductionValue = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getPresetType() {
        return presetType;
    }

    public void setPresetType(String presetType) {
        this.presetType = presetType;
    }

    public int getOutputType() {
        return outputType;
    }

    public void setOutputType(int outputType) {
        this.outputType = outputType;
    }

    public int getNoiseReductionValue() {
        return noiseReductionValue;
    }

    public void setNoiseReductionValue(int noiseReductionValue) {
        this.noiseReductionValue = noiseReductionValue;
    }
}
