/*
 * Holds one setting as plain mutable fields, each with a getter and a setter that store or return
 * it unchanged. The value is not held to its range or step: setValue keeps a number below
 * minValue, above maxValue or off the step grid, and min, max and step are never compared with one
 * another. A new instance is an EQUALIZER setting, not enabled and not multi-mode, with every
 * number at zero and the description null.
 */
package com.fennolor.logic.sbxapplogic.SoundExperience;

/**
 * One setting of a sound experience profile for an output: its kind, value, range and step.
 */
public class SbxSoundExpProfileSettings {

    /** The effect a setting belongs to. */
    public enum SbxSoundSettingType {
        SURROUND,
        CRYSTALIZER,
        BASS,
        SMART_VOLUME,
        DIALOG_PLUS,
        EQUALIZER
    }

    private int id;
    private int profileId;
    /**
     * Starts as EQUALIZER, so a setting whose type is never set reads as the equalizer; setType
     * also accepts null.
     */
    private SbxSoundSettingType type = SbxSoundSettingType.EQUALIZER;
    private int outputType;
    private String description;
    /**
     * A float, so tenths such as 0.1 are held only approximately; compare values with a tolerance
     * rather than with ==.
     */
    private float value;
    private float defaultValue;
    private float minValue;
    private float maxValue;
    /**
     * Zero at start; until it is set, a caller dividing by it, as in (maxValue - minValue) /
     * stepValue, gets infinity, or NaN when the range is also zero.
     */
    private float stepValue;
    private boolean enabled;
    /**
     * Only a flag; the class holds no list of modes itself.
     */
    private boolean multiMode;
    private int extraColumn1;
    private int extraColumn2;
    private int extraColumn3;
    private int extraColumn4;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public SbxSoundSettingType getType() {
        return type;
    }

    public void setType(SbxSoundSettingType type) {
        this.type = type;
    }

    public int getOutputType() {
        return outputType;
    }

    public void setOutputType(int outputType) {
        this.outputType = outputType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(float defaultValue) {
        this.defaultValue = defaultValue;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public float getStepValue() {
        return stepValue;
    }

    public void setStepValue(float stepValue) {
        this.stepValue = stepValue;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public int getExtraColumn1() {
        return extraColumn1;
    }

    public void setExtraColumn1(int extraColumn1) {
        this.extraColumn1 = extraColumn1;
    }

    public int getExtraColumn2() {
        return extraColumn2;
    }

    public void setExtraColumn2(int extraColumn2) {
        this.extraColumn2 = extraColumn2;
    }

    public int getExtraColumn3() {
        return extraColumn3;
    }

    public void setExtraColumn3(int extraColumn3) {
        this.extraColumn3 = extraColumn3;
    }

    public int getExtraColumn4() {
        return extraColumn4;
    }

    public void setExtraColumn4(int extraColumn4) {
        this.extraColumn4 = extraColumn4;
    }
}
