package com.fennolor.logic.sbxapplogic.effectdata;

/**
 * The smart volume settings of a speaker profile. It holds nothing yet: the app keeps a holder
 * for each of the speaker's smart volume slots.
 */
public class SmartVolumeEffectData {

    public SmartVolumeEffectData() {
    }
}
