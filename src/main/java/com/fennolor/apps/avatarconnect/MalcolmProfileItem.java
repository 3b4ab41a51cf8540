package com.fennolor.apps.avatarconnect;

/**
 * A row of the sound profile list: a profile of the speaker's list (profileIndex its position
 * there), or one of the rows the list adds (the hardware option row, the personal sound header),
 * which carry -1. viewType picks the row's layout: 0 the option row, 1 a profile card, 3 the
 * header. The option row carries the XFi/SuperWide and Night buttons' state.
 */
public class MalcolmProfileItem {

    private final int profileIndex;
    private final int profileType;
    private final int subType;
    private final String profileTag;
    private final boolean customizable;
    private final boolean extraRow;
    private final int viewType;
    private final boolean superWideOn;
    private final boolean nightOn;
    private final boolean superWideEnabled;
    private final boolean nightEnabled;
    private final int superWideMode;
    private final int nightMode;
    private final int speakerPresetCtrl;

    public MalcolmProfileItem(int profileIndex, int profileType, int subType, String profileTag,
            boolean customizable, boolean extraRow, int viewType, boolean superWideOn, boolean nightOn,
            boolean superWideEnabled, boolean nightEnabled, int superWideMode, int nightMode,
            int speakerPresetCtrl) {
        this.profileIndex = profileIndex;
        this.profileType = profileType;
        this.subType = subType;
        this.profileTag = profileTag;
        this.customizable = customizable;
        this.extraRow = extraRow;
        this.viewType = viewType;
        this.superWideOn = superWideOn;
        this.nightOn = nightOn;
        this.superWideEnabled = superWideEnabled;
        this.nightEnabled = nightEnabled;
        this.superWideMode = superWideMode;
        this.nightMode = nightMode;
        this.speakerPresetCtrl = speakerPresetCtrl;
    }

    public int getProfileIndex() {
        return profileIndex;
    }

    public String getProfileTag() {
        return profileTag;
    }

    public boolean isCustomizable() {
        return customizable;
    }

    public int getViewType() {
        return viewType;
    }

    public boolean isSuperWideOn() {
        return superWideOn;
    }

    public boolean isNightOn() {
        return nightOn;
    }

    public boolean isSuperWideEnabled() {
        return superWideEnabled;
    }

    public boolean isNightEnabled() {
        return nightEnabled;
    }

    public int getSuperWideMode() {
        return superWideMode;
    }

    public int getSpeakerPresetCtrl() {
        return speakerPresetCtrl;
    }
}
