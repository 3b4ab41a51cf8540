/*
 * Enumerates voice effect command ids, each with an index equal to its id, and fromMask maps a
 * received id back to a constant through a HashMap filled in declaration order.
 */
package com.fennolor.lib.protocolmgr.definitions;

import android.util.SparseArray;

import java.util.HashMap;

public class MalcolmParamVoiceFX {
    public enum MALCOLMVOICECOMMANDID {

        UNKNOWN(-1, 0x0L),
        /**
         * Ids 0–3 and 5–9 have no constant, so fromMask of any of them returns UNKNOWN. Id 0 also
         * returns UNKNOWN, because only UNKNOWN uses it.
         */
        VOICE_NOISE_REDUCTION_ENABLE(4, 0x4L),
        VOICE_FX_ENABLE(10, 0x0AL),
        VOICE_FX_FORMAT_1_FREQUENCY(11, 0x0BL),
        VOICE_FX_FORMAT_2_FREQUENCY(12, 0x0CL),
        VOICE_FX_FORMAT_3_FREQUENCY(13, 0x0DL),
        VOICE_FX_PITCH_MODULATION(14, 0xEL),
        VOICE_FX_ENVELOPE_MODULATION(15, 0xFL),
        VOICE_FX_PITCH_VARIABLITY(16, 0x10L),
        VOICE_FX_QUIVER_DEPTH(17, 0x11L),
        VOICE_FX_CONTOUR_DEPTH(18, 0x12L);

        static final SparseArray<MALCOLMVOICECOMMANDID> BY_VALUE = new SparseArray<MALCOLMVOICECOMMANDID>();
        static final HashMap<Long, MALCOLMVOICECOMMANDID> BY_MASK = new HashMap<Long, MALCOLMVOICECOMMANDID>();

        static {
            for (MALCOLMVOICECOMMANDID type : values()) {
                BY_VALUE.put(type.value, type);
                BY_MASK.put(type.mask, type);
            }
        }

        private final int value;
        private final long mask;

        private MALCOLMVOICECOMMANDID(int value, long mask) {
            this.value = value;
            this.mask = mask;
        }

        /**
         * Boxes the long to a Long key and looks it up twice, e.g. fromMask(0x0A) gives
         * VOICE_FX_ENABLE.
         */
        public static MALCOLMVOICECOMMANDID fromMask(long pValue) {
            return BY_MASK.get(pValue) == null ? UNKNOWN : BY_MASK.get(pValue);
        }

    }
}
