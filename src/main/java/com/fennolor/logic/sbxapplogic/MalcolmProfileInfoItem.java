package com.fennolor.logic.sbxapplogic;

/**
 * One sound profile of the speaker's profile list, as the speaker reports it in one packed word:
 * bits 0-6 the type (MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE), bit 7 the default
 * flag, bits 8-13 the subtype, bit 14 auto-save, bit 15 updatable, bits 16-22 numberParam, bit
 * 23 set for a fixed (not customizable) profile, bits 24-31 flags.
 */
public class MalcolmProfileInfoItem {

    public int profileType = 0;
    public boolean isDefault = false;
    public int subType = 0;
    public boolean isAutoSave = false;
    public boolean isUpdatable = false;
    public boolean isCustomizable = false;
    public int numberParam = 0;
    public int flags = 0;

    /** The profile of a packed word. */
    public static MalcolmProfileInfoItem fromValue(int value) {
        MalcolmProfileInfoItem item = new MalcolmProfileInfoItem();
        item.profileType = value & 0x7F;
        item.isDefault = ((value >> 7) & 1) != 0;
        item.subType = (value >> 8) & 0x3F;
        item.isAutoSave = ((value >> 14) & 1) != 0;
        item.isUpdatable = ((value >> 15) & 1) != 0;
        item.numberParam = (value >> 16) & 0x7F;
        item.isCustomizable = ((value >> 23) & 1) == 0;
        item.flags = (value >> 24) & 0xFF;
        return item;
    }
}
