/*
 * Holds one mode as four plain fields with getters and setters that store and return values
 * unchanged; settingsId is an int that the caller sets, so nothing checks that it matches the id
 * of any setting.
 */
package com.fennolor.logic.sbxapplogic.SoundExperience;

/**
 * One of the modes of a multi-mode setting: its name and value.
 */
public class SbxSoundExpProfileSettingsMultiMode {

    private int id;
    private int settingsId;
    private String description;
    private float value;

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
}
