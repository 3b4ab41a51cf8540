/*
 * Enumerates audio parameter command ids, each with an index and a numeric id held in the field
 * named mask. The static block fills one table keyed by index and one keyed by id, both in
 * declaration order. fromMask turns a received id back into a constant, and getMask returns the id
 * of a constant.
 */
package com.fennolor.lib.protocolmgr.definitions;

import android.util.SparseArray;

import java.util.HashMap;

public class MalcolmParam {

    public enum MALCOLMCOMMANDID {

        UNKNOWN(-1, 0x0L),
        /**
         * UNKNOWN and CMSS_3D_ENABLE both use id 0, and the static block puts them in declaration
         * order, so CMSS_3D_ENABLE replaces UNKNOWN under key 0 and fromMask(0) returns
         * CMSS_3D_ENABLE. UNKNOWN comes back only for ids that are not listed.
         */
        CMSS_3D_ENABLE(0, 0x0L),

        CMSS_3D_IMMERSION(1, 0x1L),

        DIALOG_PLUS_ENABLE(2, 0x2L),

        DIALOG_PLUS_STRENGTH(3, 0x3L),

        SVM_ENABLE(4, 0x4L),

        SVM_STRENGTH(5, 0x5L),

        SVM_MODE(6, 0x6L),

        CRYSTALIZER_ENABLE(7, 0x7L),

        CRYSTALIZER_LEVEL(8, 0x8L),

        GRAPHIC_EQ_ENABLE(9, 0x9L),

        GRAPHIC_EQ_PREAMP_GAIN(10, 0xAL),

        GRAPHIC_EQ_GAIN_0(11, 0xBL),

        GRAPHIC_EQ_GAIN_1(12, 0xCL),

        GRAPHIC_EQ_GAIN_2(13, 0xDL),

        GRAPHIC_EQ_GAIN_3(14, 0xEL),

        GRAPHIC_EQ_GAIN_4(15, 0xFL),

        GRAPHIC_EQ_GAIN_5(16, 0x10L),

        GRAPHIC_EQ_GAIN_6(17, 0x11L),

        GRAPHIC_EQ_GAIN_7(18, 0x12L),

        GRAPHIC_EQ_GAIN_8(19, 0x13L),

        GRAPHIC_EQ_GAIN_9(20, 0x14L),

        BASS_MANAGMENT_ENABLE(21, 0x15L),

        BASS_MANAGMENT_CROSSOVER_FREQ(22, 0x16L),

        XBASS_CROSSOVER_FREQ(23, 0x17L),

        XBASS_ENABLE(24, 0x18L),

        XBASS_STRENGTH(25, 0x19L),

        BASS_MANAGEMENT_SPK_SIZE_FL_FR(26, 0x1AL),

        BASS_MANAGEMENT_SPK_SIZE_FC_LFE(27, 0x1BL),

        BASS_MANAGEMENT_SPK_SIZE_RL_RR(28, 0x1CL),

        BASS_MANAGEMENT_SPK_SIZE_SL_SR(29, 0x1DL),

        SUBWOOFER_BOOST(30, 0x1EL),

        SPEAKER_EQ_ENABLE(31, 0x01FL),

        CALIBRATOR_CENTER_EQ_ENABLE(32, 0x20L),

        CALIBRATION_CHANNEL_LEVEL_LEFT(33, 0x21L),

        CALIBRATION_CHANNEL_LEVEL_RIGHT(34, 0x22L),

        CALIBRATION_CHANNEL_LEVEL_CENTER(35, 0x23L),

        CALIBRATION_CHANNEL_LEVEL_SUBWOOFER(36, 0x24L),

        CALIBRATION_CHANNEL_LEVEL_REAR_LEFT(37, 0x25L),

        CALIBRATION_CHANNEL_LEVEL_REAR_RIGHT(38, 0x26L),

        CALIBRATION_CHANNEL_LEVEL_SIDE_LEFT(39, 0x27L),

        CALIBRATION_CHANNEL_LEVEL_SIDE_RIGHT(40, 0x28L),

        CALIBRATION_CHANNEL_INVERSE_LEFT(41, 0x29L),

        CALIBRATION_CHANNEL_INVERSE_RIGHT(42, 0x2AL),

        CALIBRATION_CHANNEL_INVERSE_CENTER(43, 0x2BL),

        CALIBRATION_CHANNEL_INVERSE_SUBWOOFER(44, 0x2CL),

        CALIBRATION_CHANNEL_INVERSE_REAR_LEFT(45, 0x2DL),

        CALIBRATION_CHANNEL_INVERSE_REAR_RIGHT(46, 0x2EL),

        CALIBRATION_CHANNEL_INVERSE_SIDE_LEFT(47, 0x2FL),

        CALIBRATION_CHANNEL_INVERSE_SIDE_RIGHT(48, 0x30L),

        CALIBRATION_CHANNEL_DELAY_LEFT(49, 0x31L),

        CALIBRATION_CHANNEL_DELAY_RIGHT(50, 0x32L),

        CALIBRATION_CHANNEL_DELAY_CENTER(51, 0x33L),

        CALIBRATION_CHANNEL_DELAY_SUBWOOFER(52, 0x34L),

        CALIBRATION_CHANNEL_DELAY_REAR_LEFT(53, 0x35L),

        CALIBRATION_CHANNEL_DELAY_REAR_RIGHT(54, 0x36L),

        CALIBRATION_CHANNEL_DELAY_SIDE_LEFT(55, 0x37L),

        CALIBRATION_CHANNEL_DELAY_SIDE_RIGHT(56, 0x38L),

        MASTER_VOLUME(57, 0x39L),

        MASTER_MUTE(58, 0x3AL),

        SPEAKER_EQ_BYPASS_GAIN(59, 0x3BL),

        CALIBRATOR_HEADROOM(60, 0x3CL),

        SPEAKER_CONFIGURATION(61, 0x3DL),

        /**
         * Up to here the id equals the index, e.g. index 62 with id 0x3E.
         */
        LINE_NOISE_REDUCTION_ENABLE(62, 0x3EL),

        /**
         * The last three ids jump to 0x70–0x72 while the indices continue at 63–65, so
         * fromMask(0x3F) returns UNKNOWN and fromMask(0x70) returns SVM_PLUS_MODE.
         */
        SVM_PLUS_MODE(63, 0x70L),

        CMSS_3D_MODE(64, 0x71L),

        DIALOG_PLUS_MODE(65, 0x72L),;

        static final SparseArray<MALCOLMCOMMANDID> BY_VALUE = new SparseArray<MALCOLMCOMMANDID>();
        /**
         * A HashMap because ids are long, which SparseArray cannot key. The long passed to
         * fromMask is boxed to Long, and Long.equals matches any boxed value that is numerically
         * equal.
         */
        static final HashMap<Long, MALCOLMCOMMANDID> BY_MASK = new HashMap<Long, MALCOLMCOMMANDID>();

        static {
            for (MALCOLMCOMMANDID type : values()) {
                BY_VALUE.put(type.value, type);
                BY_MASK.put(type.mask, type);
            }
        }

        private final int value;
        private final long mask;

        private MALCOLMCOMMANDID(int value, long mask) {
            this.value = value;
            this.mask = mask;
        }

        /**
         * Looks the id up twice, once to test for absence and once to return the constant, e.g.
         * 0x39 gives MASTER_VOLUME.
         */
        public static MALCOLMCOMMANDID fromMask(long pValue) {

            return BY_MASK.get(pValue) == null ? UNKNOWN : BY_MASK.get(pValue);

        }

        public long getMask() {
            return mask;
        }
    }
}
