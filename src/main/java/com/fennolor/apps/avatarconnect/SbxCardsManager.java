/*
 * Keeps, in static lists, the card data that the app's screens draw: sound profiles, a profile
 * preview header, smart volume modes, input sources, output sources and voicings, plus a mixed
 * list of recent rows for the home screen. Most members rely on state that init sets: the
 * application context, the device manager and a snapshot of its current device, after which
 * loadAllCardsInfo clears and refills every nested card class from fixed resource tables. In each
 * loadable card class the lists are parallel, so index i of every list describes one card, and
 * loading locks titles then codeNames. Lookups by code name load the lists first when they are
 * empty and match names without regard to case. Recent.loadRecentItems rebuilds its shared items
 * list from the device type, the connection state, feature flags, stored preferences and music
 * history.
 */
package com.fennolor.apps.avatarconnect;

import android.content.Context;

import com.fennolor.lib.protocolmgr.definitions.ActiveMalcolmProfile;
import com.fennolor.lib.protocolmgr.definitions.DeviceMode;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.MusicHistory.MusicHistoryManager;
import com.fennolor.logic.sbxapplogic.MusicLibrary.DeviceSourceDefinition;
import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every field is static, so one copy of this state serves the whole process; nothing here depends
 * on an instance.
 */
public class SbxCardsManager {
    /**
     * Application context stored by init and null until then. getCardDisplayName and
     * loadRecentItems read preferences and resources through it, so both need init to have run
     * before they are called.
     */
    private static Context appContext = null;
    /**
     * Feature flags read from the remote manager by loadRecentItems, only while connected; while
     * offline the previous array is kept, and it stays null until the first connected read. The
     * carrier branch reads indexes 1 to 4, 14 and 15 and the other branches indexes 0 to 3, so the
     * array must be long enough for the branch in use.
     */
    private static boolean[] featureFlags;
    /**
     * Set once by init together with currentDevice. currentDevice is a snapshot of the manager's
     * device at that moment; the source pages and Recent use its type, mode and support fields
     * until init runs again.
     */
    private static SbxDeviceManager deviceManager = null;
    private static SbxDevice currentDevice = null;
    /**
     * Becomes true at the end of init, only after every card list has been loaded.
     */
    private static boolean initialized = false;
    /**
     * True until loadAllCardsInfo has finished a full load of all six card classes.
     */
    private static boolean cardsLoadPending = true;
    private static boolean refreshPending = false;
    /**
     * Filler values passed to RecentItemObject for the parts a row does not use, such as the title
     * of a blank row or the background of a source row.
     */
    private static String emptyString = "";
    private static int zeroValue = 0;
    /**
     * Cap on the distinct recently used profiles and sources that the carrier branch of
     * loadRecentItems collects; once six names are held, further stored slots are read but not
     * added. It is public and mutable, so a change takes effect on the next load.
     */
    public static int maxLastUsedCount = 6;
    /**
     * Raw list of Integer mode values that the carrier branch of loadRecentItems rebuilds from the
     * feature flags while connected, and that the carrier and fallback branches pass as the filter
     * to getRecentItemsFiltered. The fallback branch never fills it, so there it holds whatever
     * the carrier branch last built, which is empty at start.
     */
    public static ArrayList selectedSourceModes = new ArrayList<>();

    /**
     * Maps a card index onto one of 23 background drawables. Indexes up to 23 are used as they are
     * and larger ones are reduced modulo 23, so 24 gives 1 (img_bg_2) and 46 gives 0 (img_bg_1).
     * Index 23 reaches its case directly and shares img_bg_1 with 0. loadRecentItems passes 19 for
     * every shuffle row, which gives img_bg_20, and the stored background number for each history
     * row.
     */
    public static int getBackgroundResource(int cardIndex) {
        int bgIndex = cardIndex;
        if (cardIndex > 23) {
            bgIndex = cardIndex % 23;
        }
        // After the reduction above every index from 0 to 23 has a case, so this starting value is
        // what negative indexes get.
        int resourceId = R.drawable.img_bg_10;
        switch (bgIndex) {
            case 0:
            case 23:
                resourceId = R.drawable.img_bg_1;
                break;
            case 1:
                resourceId = R.drawable.img_bg_2;
                break;
            case 2:
                resourceId = R.drawable.img_bg_3;
                break;
            case 3:
                resourceId = R.drawable.img_bg_4;
                break;
            case 4:
                resourceId = R.drawable.img_bg_5;
                break;
            case 5:
                resourceId = R.drawable.img_bg_6;
                break;
            case 6:
                resourceId = R.drawable.img_bg_7;
                break;
            case 7:
                resourceId = R.drawable.img_bg_8;
                break;
            case 8:
                resourceId = R.drawable.img_bg_9;
                break;
            case 9:
                resourceId = R.drawable.img_bg_10;
                break;
            case 10:
                resourceId = R.drawable.img_bg_11;
                break;
            case 11:
                resourceId = R.drawable.img_bg_12;
                break;
            case 12:
                resourceId = R.drawable.img_bg_13;
                break;
            case 13:
                resourceId = R.drawable.img_bg_14;
                break;
            case 14:
                resourceId = R.drawable.img_bg_15;
                break;
            case 15:
                resourceId = R.drawable.img_bg_16;
                break;
            case 16:
                resourceId = R.drawable.img_bg_17;
                break;
            case 17:
                resourceId = R.drawable.img_bg_18;
                break;
            case 18:
                resourceId = R.drawable.img_bg_19;
                break;
            case 19:
                resourceId = R.drawable.img_bg_20;
                break;
            case 20:
                resourceId = R.drawable.img_bg_21;
                break;
            case 21:
                resourceId = R.drawable.img_bg_22;
                break;
            case 22:
                resourceId = R.drawable.img_bg_23;
                break;
        }
        return resourceId;
    }


    /**
     * Returns, upper-cased, the first character that is not an ASCII digit, a space or one of the
     * listed punctuation marks, for the letter on a history card. Null and the empty string both
     * give the empty string. When every character is skipped the first character is returned, so
     * "123" gives "1". Any exception inside, as from a string holding only the marker character,
     * is printed and gives null. The method is synchronized on the SbxCardsManager class, the same
     * lock loadAllCardsInfo takes.
     */
    public static synchronized String getFirstLetter(String str) {
        if (str != null) {
            if (!str.equalsIgnoreCase("")) {
                try {
                    String temp = str;
                    // 65279 is the byte order mark, which is skipped
                    if (Character.codePointAt(str, 0) == 65279) {
                        // The scan below then works on this shortened, upper-cased copy, so the
                        // marker can never be the letter returned.
                        temp = str.substring(1, str.length()).toUpperCase();
                    } else {
                        // substring(0, length) covers the whole string, so this branch only
                        // upper-cases it.
                        temp = str.substring(0, str.length()).toUpperCase();
                    }
                    for (int x = 0; x < temp.length(); x++) {
                        char c = temp.charAt(x);
                        // A character is returned when it is outside 0 to 9, is not a space and is
                        // not in the punctuation string. Example: "2 fast!" becomes "2 FAST!", the
                        // digit and the space are skipped, and "F" comes back. Letters from any
                        // script pass, since only these characters are excluded.
                        if ((c < '0' || c > '9') && !temp.substring(x, x + 1).equalsIgnoreCase(" ") && !"[]{}^$@!|\\\"*+<>?/%.,:#`()_=~;-&".contains(temp.substring(x, x + 1))) {
                            return temp.substring(x, x + 1);
                        }
                    }
                    // Reached only when every character was skipped, so the first character,
                    // itself a digit, space or mark, is returned; an empty copy throws here and
                    // the catch gives null.
                    return temp.substring(0, 1).toUpperCase();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return "";
    }

    /**
     * Output target cards. The six public lists are parallel: index i of thumbnails, titles,
     * codeNames, sourceModes, descriptions and englishStringArray describe one card. They are
     * filled only when DeviceUtils.isSonicCarrier accepts the current device's type; for any other
     * device they stay empty after loading.
     */
    public static class OutputSourcePage {
        public static ArrayList<Integer> thumbnails = new ArrayList<>();
        public static ArrayList<String> titles = new ArrayList<>();
        public static ArrayList<String> codeNames = new ArrayList<>();
        public static ArrayList<Integer> sourceModes = new ArrayList<>();
        public static ArrayList<String> descriptions = new ArrayList<>();
        public static ArrayList<String> englishStringArray = new ArrayList<>();
        /**
         * Source tables for loadItems. Every array here must have the same length as codeName,
         * because loadItems reads each one at index n for every n below codeName.length. All three
         * code names start with card_, so isHeaderKey and isLineKey return false for every loaded
         * index of this page.
         */
        private static final String[] codeName = {"card_SPEAKER", "card_BT_HEADPHONE", "card_RCA_OUT"};
        private static final int[] thumbnailResource = {R.drawable.btn_output_source_speaker, R.drawable.btn_output_source_bt_headphone, R.drawable.btn_output_source_lineout};
        private static final int[] titleResource = {R.string.output_speaker, R.string.output_bluetooth_headphone, R.string.output_lineout};
        /**
         * getDeviceModeValue in this class maps 26 to OTT_PLAYBACK and 23 to HDMI_PLAYBACK, while
         * -1 matches none of its cases and falls to its BLUETOOTH default.
         */
        private static final int[] sourceMode = {26, -1, 23};
        private static final int[] descriptionResource = {R.string.desc_speaker, R.string.desc_bluetooth_headphone, R.string.desc_lineout};
        private static final String[] englishName = {"Speaker", "Bluetooth_headphone", "Line_out"};

        /**
         * Returns 3 after a load for a carrier device and 0 before any load or for other devices.
         * Reading under codeNames makes a call that overlaps loadItems wait until the refill is
         * complete.
         */
        public static int getCount() {
            int size;
            synchronized (codeNames) {
                size = codeNames.size();
            }
            return size;
        }

        /**
         * Clears and refills all six lists while holding titles and then codeNames; any code that
         * takes both locks must take them in this order, or two threads could each wait for the
         * other. The lists are cleared before the device check, so a reload after switching to a
         * non-carrier device leaves the page empty.
         */
        public static void loadItems(Context context) {
            synchronized (titles) {
                synchronized (codeNames) {
                    thumbnails.clear();
                    titles.clear();
                    codeNames.clear();
                    sourceModes.clear();
                    descriptions.clear();
                    englishStringArray.clear();
                    // currentDevice must be set whenever deviceManager is, since its type is read
                    // as soon as the manager is non-null; init sets both before loading.
                    if (SbxCardsManager.deviceManager != null && DeviceUtils.isSonicCarrier(currentDevice.deviceType)) {
                        for (int n = 0; n < codeName.length; n++) {
                            // An exception for one entry, such as a missing string resource, is
                            // printed and the loop goes on to the next entry. Lists appended
                            // before the failing call keep their entry and later ones do not, so
                            // every resource named in the tables must exist for index i to keep
                            // lining up across the lists.
                            try {
                                thumbnails.add(Integer.valueOf(thumbnailResource[n]));
                                titles.add(context.getResources().getString(titleResource[n]));
                                codeNames.add(codeName[n]);
                                sourceModes.add(Integer.valueOf(sourceMode[n]));
                                descriptions.add(context.getResources().getString(descriptionResource[n]));
                                englishStringArray.add(englishName[n]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns the index of the card whose code name equals name, ignoring case, or
         * defaultValue. An empty page is loaded first; for a non-carrier device the load leaves it
         * empty, so every call loads again and returns defaultValue. The emptiness check and the
         * load are separate steps, so two threads may both load, but each load clears first and
         * the lists still end with one copy of each card. Example: "card_rca_out" gives 2 on a
         * carrier device.
         */
        public static int getPosition(Context context, String name, int defaultValue) {
            int n;
            synchronized (codeNames) {
                n = codeNames.isEmpty() ? 1 : 0;
            }
            if (n != 0) {
                loadItems(context);
            }
            synchronized (codeNames) {
                for (int i = 0; i < codeNames.size(); i++) {
                    try {
                        // equalsIgnoreCase returns false for a null argument, so a null name
                        // matches nothing and gives defaultValue.
                        if (codeNames.get(i).equalsIgnoreCase(name)) {
                            return i;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return defaultValue;
        }

        /**
         * True when the code name at index starts with header_. The prefix test is case-sensitive,
         * unlike getPosition, and an index outside the list throws inside the try and gives false.
         */
        public static boolean isHeaderKey(int index) {
            try {
                synchronized (codeNames) {
                    if (codeNames.get(index).startsWith("header_")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Same prefix test with line_; no entry on this page has it, so every index gives false.
         */
        public static boolean isLineKey(int index) {
            try {
                synchronized (codeNames) {
                    if (codeNames.get(index).startsWith("line_")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Same test with card_: true for indexes 0 to 2 after a carrier load, and false for any
         * other index through the caught exception.
         */
        public static boolean isCardKey(int index) {
            try {
                synchronized (codeNames) {
                    if (codeNames.get(index).startsWith("card_")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Input source cards, with the same six parallel lists and the same locking as
     * OutputSourcePage. loadItems picks one of two tables by device type: the four-entry table
     * when isIroarGo accepts the type and for any type neither predicate accepts, and the
     * fifteen-entry carrier table when isSonicCarrier does. Each code name carries one of the
     * prefixes header_, line_ or card_, which the is...Key methods test.
     */
    public static class SourcePage {
        public static ArrayList<Integer> thumbnails = new ArrayList<>();
        public static ArrayList<String> titles = new ArrayList<>();
        public static ArrayList<String> codeNames = new ArrayList<>();
        public static ArrayList<Integer> sourceModes = new ArrayList<>();
        public static ArrayList<String> descriptions = new ArrayList<>();
        public static ArrayList<String> englishStringArray = new ArrayList<>();
        /**
         * Four-entry table: one header_ entry at index 0, then three card_ entries. Every array in
         * this group must match codeName in length. The header's mode -1 matches no case in
         * getDeviceModeValue and so maps to its BLUETOOTH default.
         */
        private static final String[] codeName = {"header_OtherSource", "card_Bluetooth", "card_AUXPlayback", "card_USBSpeaker"};
        private static final int[] thumbnailResource = {R.drawable.transparent, R.drawable.btn_source_bt, R.drawable.btn_source_aux_in, R.drawable.btn_source_computer};
        private static final int[] titleResource = {R.string.othersource, R.string.bluetooth, R.string.aux_playback, R.string.usb_speaker};
        private static final int[] sourceMode = {-1, 0, 3, 5};
        private static final int[] descriptionResource = {R.string.othersource, R.string.desc_bluetooth_playback, R.string.desc_aux_playback, R.string.desc_usb_speaker};
        private static final String[] englishName = {"Other Sources", "Bluetooth", "AUX Playback", "USB Speaker/PC"};
        /**
         * Fifteen-entry table for a carrier device; all six carrier arrays must keep the same
         * length and order. The line_ entries at indexes 1, 6 and 9 separate the cards into runs:
         * index 0, then 2 to 5, 7 and 8, then 10 to 14. Example: getPosition with "card_HDMI_2"
         * gives 3, isLineKey(1) is true, and that card's mode 23 maps through getDeviceModeValue
         * to HDMI_PLAYBACK.
         */
        private static final int[] carrierThumbnailResource = {R.drawable.btn_source_home, R.drawable.transparent, R.drawable.btn_source_hdmi, R.drawable.btn_source_hdmi, R.drawable.btn_source_hdmi, R.drawable.btn_source_hdmi, R.drawable.transparent, R.drawable.btn_source_optical, R.drawable.btn_source_optical, R.drawable.transparent, R.drawable.btn_source_bt, R.drawable.btn_source_wifi, R.drawable.btn_source_rca, R.drawable.btn_source_hdmi, R.drawable.btn_source_aux_in};
        private static final int[] carrierTitleResource = {R.string.home, R.string.desc_empty, R.string.HDMI_1, R.string.HDMI_2, R.string.HDMI_3, R.string.HDMI_4, R.string.desc_empty, R.string.optical_1, R.string.optical_2, R.string.desc_empty, R.string.bluetooth, R.string.wifi_audio, R.string.rca, R.string.hdmi_arc, R.string.aux_in_1};
        private static final String[] carrierCodeName = {"card_ANDROID_TV", "line_HDMI", "card_HDMI_1", "card_HDMI_2", "card_HDMI_3", "card_HDMI_4", "line_OPTICAL", "card_OPTICAL_1", "card_OPTICAL_2", "line_OTHER", "card_Bluetooth", "card_WIFI_AUDIO", "card_RCA", "card_HDMI_ARC", "card_AUX_1"};
        private static final int[] carrierSourceMode = {26, -1, 23, 23, 23, 23, -1, 25, 25, -1, 0, 28, 24, 27, 3};
        private static final int[] carrierDescriptionResource = {R.string.desc_empty, R.string.desc_empty, R.string.desc_hdmi_1, R.string.desc_hdmi_2, R.string.desc_hdmi_3, R.string.desc_hdmi_4, R.string.desc_empty, R.string.desc_optical_1, R.string.desc_optical_2, R.string.desc_empty, R.string.desc_bluetooth_playback, R.string.desc_wifi, R.string.desc_rca, R.string.desc_hdmi_arc, R.string.desc_aux_playback};
        private static final String[] carrierEnglishName = {"Bluetooth", "", "Bluetooth", "Bluetooth", "Bluetooth", "Bluetooth", "", "Bluetooth", "Bluetooth", "", "Bluetooth", "Bluetooth", "Bluetooth", "Bluetooth", "AUX Playback"};


        /**
         * Returns 4 or 15 after a load, depending on the table chosen, and 0 before any load or
         * when the device manager was null at load time.
         */
        public static int getCount() {
            int size;
            synchronized (codeNames) {
                size = codeNames.size();
            }
            return size;
        }

        /**
         * The lists are cleared before the device check, so with no device manager the page ends
         * up empty. Each branch catches per entry as OutputSourcePage does: an entry that throws
         * partway is printed and skipped, so the resources named in the chosen table must exist
         * for the lists to stay aligned.
         */
        public static void loadItems(Context context) {
            synchronized (titles) {
                synchronized (codeNames) {
                    thumbnails.clear();
                    titles.clear();
                    codeNames.clear();
                    sourceModes.clear();
                    descriptions.clear();
                    englishStringArray.clear();
                    if (SbxCardsManager.deviceManager != null) {
                        // Tested before the carrier predicate, so a type that both predicates
                        // accepted would get the four-entry table.
                        if (DeviceUtils.isIroarGo(currentDevice.deviceType)) {
                            for (int n = 0; n < codeName.length; n++) {
                                try {
                                    thumbnails.add(Integer.valueOf(thumbnailResource[n]));
                                    titles.add(context.getResources().getString(titleResource[n]));
                                    codeNames.add(codeName[n]);
                                    sourceModes.add(Integer.valueOf(sourceMode[n]));
                                    descriptions.add(context.getResources().getString(descriptionResource[n]));
                                    englishStringArray.add(englishName[n]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (DeviceUtils.isSonicCarrier(currentDevice.deviceType)) {
                            for (int n = 0; n < carrierCodeName.length; n++) {
                                try {
                                    thumbnails.add(Integer.valueOf(carrierThumbnailResource[n]));
                                    titles.add(context.getResources().getString(carrierTitleResource[n]));
                                    codeNames.add(carrierCodeName[n]);
                                    sourceModes.add(Integer.valueOf(carrierSourceMode[n]));
                                    descriptions.add(context.getResources().getString(carrierDescriptionResource[n]));
                                    englishStringArray.add(carrierEnglishName[n]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Any type neither predicate accepts gets the same four-entry table as
                            // the isIroarGo branch.
                            for (int n = 0; n < codeName.length; n++) {
                                try {
                                    thumbnails.add(Integer.valueOf(thumbnailResource[n]));
                                    titles.add(context.getResources().getString(titleResource[n]));
                                    codeNames.add(codeName[n]);
                                    sourceModes.add(Integer.valueOf(sourceMode[n]));
                                    descriptions.add(context.getResources().getString(descriptionResource[n]));
                                    englishStringArray.add(englishName[n]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Same lookup as OutputSourcePage.getPosition against whichever table was loaded, so the
         * index of a code name depends on the device type: "card_Bluetooth" is 1 in the four-entry
         * table and 10 in the carrier table.
         */
        public static int getPosition(Context context, String name, int defaultValue) {
            int n;
            synchronized (codeNames) {
                n = codeNames.isEmpty() ? 1 : 0;
            }
            if (n != 0) {
                loadItems(context);
            }
            synchronized (codeNames) {
                for (int i = 0; i < codeNames.size(); i++) {
                    try {
                        if (codeNames.get(i).equalsIgnoreCase(name)) {
                            return i;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return defaultValue;
        }

        /**
         * True only for index 0 of the four-entry table; the carrier table has no header_ entry.
         * Out-of-range indexes give false.
         */
        public static boolean isHeaderKey(int index) {
            try {
                synchronized (codeNames) {
                    if (codeNames.get(index).startsWith("header_")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * True for indexes 1, 6 and 9 of the carrier table and for no index of the four-entry
         * table.
         */
        public static boolean isLineKey(int index) {
            try {
                synchronized (codeNames) {
                    if (codeNames.get(index).startsWith("line_")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * True for every index of the loaded table that is neither the header nor a line entry,
         * and false past the end of the list.
         */
        public static boolean isCardKey(int index) {
            try {
                synchronized (codeNames) {
                    if (codeNames.get(index).startsWith("card_")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Voicing cards held in seven parallel lists, filled with the same four entries for every
     * device type. The class offers only getCount and loadItems, so the lists are read by index
     * after a load.
     */
    public static class VoicingCards {
        public static ArrayList<Integer> thumbnails = new ArrayList<>();
        public static ArrayList<String> titles = new ArrayList<>();
        public static ArrayList<String> codeNames = new ArrayList<>();
        public static ArrayList<Integer> sourceModes = new ArrayList<>();
        public static ArrayList<Integer> colors = new ArrayList<>();
        public static ArrayList<String> descriptions = new ArrayList<>();
        public static ArrayList<String> englishStringArray = new ArrayList<>();
        private static final String[] codeName = {"Neutral", "Warm", "Energetic", "SuperWide"};
        private static final int[] thumbnailResource = {R.drawable.btn_voicing_neutral, R.drawable.btn_voicing_warm, R.drawable.btn_voicing_energetic, R.drawable.btn_voicing_super_wide};
        private static final int[] titleResource = {R.string.neutral, R.string.warm, R.string.energetic, R.string.super_wide};
        /**
         * The mode list numbers the four voicings 0 to 3 in table order, so a voicing's mode
         * equals its index.
         */
        private static final int[] sourceMode = {0, 1, 2, 3};
        /**
         * All four cards share one color value and one description string; only thumbnail, title
         * and code name differ.
         */
        private static final int[] color = {-3355444, -3355444, -3355444, -3355444};
        private static final int[] descriptionResource = {R.string.prostudio_surround_description, R.string.prostudio_surround_description, R.string.prostudio_surround_description, R.string.prostudio_surround_description};
        private static final String[] englishName = {"Neutral", "Warm", "Energetic", "SuperWide"};

        /**
         * Counts sourceModes under the codeNames lock, which loadItems holds for its whole clear
         * and refill, so a load in progress is never seen half done.
         */
        public static int getCount() {
            int size;
            synchronized (codeNames) {
                size = sourceModes.size();
            }
            return size;
        }

        /**
         * Unlike the source pages it reads no device state, so after any load getCount returns 4.
         * The same lock order, titles then codeNames, applies here.
         */
        public static void loadItems(Context context) {
            synchronized (titles) {
                synchronized (codeNames) {
                    thumbnails.clear();
                    titles.clear();
                    codeNames.clear();
                    sourceModes.clear();
                    colors.clear();
                    descriptions.clear();
                    englishStringArray.clear();
                    for (int n = 0; n < codeName.length; n++) {
                        try {
                            thumbnails.add(Integer.valueOf(thumbnailResource[n]));
                            titles.add(context.getResources().getString(titleResource[n]));
                            codeNames.add(codeName[n]);
                            sourceModes.add(Integer.valueOf(sourceMode[n]));
                            colors.add(Integer.valueOf(color[n]));
                            descriptions.add(context.getResources().getString(descriptionResource[n]));
                            englishStringArray.add(englishName[n]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Smart volume mode cards: two entries, Auto and Nightmode, held in seven parallel lists.
     * There is no getCount and no sourceModes list; findPosition matches the stored preference
     * against the code names.
     */
    public static class SpeakerSmartVolumeCards {
        public static ArrayList<Integer> thumbnails = new ArrayList<>();
        public static ArrayList<Integer> smallThumbnails = new ArrayList<>();
        public static ArrayList<String> titles = new ArrayList<>();
        public static ArrayList<String> codeNames = new ArrayList<>();
        public static ArrayList<Integer> colors = new ArrayList<>();
        public static ArrayList<String> descriptions = new ArrayList<>();
        public static ArrayList<String> englishStringArray = new ArrayList<>();
        private static final String[] codeName = {"Auto", "Nightmode"};
        /**
         * Entries pair by index, so Auto takes the first element of every array and Nightmode the
         * second. The drawable, title and description names do not follow the code names, so
         * editing one array without the others changes what each card shows.
         */
        private static final int[] thumbnailResource = {R.drawable.zii_sbxc_thumb_svm_mild, R.drawable.zii_sbxc_thumb_svm_auto};
        private static final int[] smallThumbnailResource = {R.drawable.zii_sbxc_thumb_svm_mild_small, R.drawable.zii_sbxc_thumb_svm_auto_small};
        private static final int[] titleResource = {R.string.normal, R.string.night};
        private static final int[] color = {-16711745, -8912641};
        private static final int[] descriptionResource = {R.string.svm_normal_description, R.string.svm_night_description};
        private static final String[] englishName = {"Auto", "Night Mode"};

        /**
         * Returns the index of the card whose code name equals the stored smart volume value,
         * ignoring case, or defaultValue when the value is null or matches neither code name. The
         * lists are loaded first if empty. The stored value is read between the two locked
         * sections, so only the scan is guarded. Example: a stored "nightmode" gives 1.
         */
        public static int findPosition(Context context, int defaultValue) {
            int n;
            synchronized (codeNames) {
                n = codeNames.isEmpty() ? 1 : 0;
            }
            if (n != 0) {
                loadItems(context);
            }
            String str = getStoredValue(context);
            synchronized (codeNames) {
                for (int i = 0; i < codeNames.size(); i++) {
                    try {
                        if (codeNames.get(i).equalsIgnoreCase(str)) {
                            return i;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return defaultValue;
        }

        /**
         * Fills the same two entries for every device, clearing all seven lists first while
         * holding titles then codeNames.
         */
        public static void loadItems(Context context) {
            synchronized (titles) {
                synchronized (codeNames) {
                    thumbnails.clear();
                    smallThumbnails.clear();
                    titles.clear();
                    codeNames.clear();
                    colors.clear();
                    descriptions.clear();
                    englishStringArray.clear();
                    for (int n = 0; n < codeName.length; n++) {
                        try {
                            thumbnails.add(Integer.valueOf(thumbnailResource[n]));
                            smallThumbnails.add(Integer.valueOf(smallThumbnailResource[n]));
                            titles.add(context.getResources().getString(titleResource[n]));
                            codeNames.add(codeName[n]);
                            colors.add(Integer.valueOf(color[n]));
                            descriptions.add(context.getResources().getString(descriptionResource[n]));
                            englishStringArray.add(englishName[n]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Reads the stored smart volume code name through PreferencesUtils; findPosition compares
         * it with the loaded code names.
         */
        public static String getStoredValue(Context context) {
            return PreferencesUtils.getSpeakerSvm(context);
        }
    }

    /**
     * Sound profile cards plus helpers that map a profile code name to shared effect data, apply
     * it, compare two effect sets and send the active profile slot to the device. Twelve parallel
     * lists are filled from eight-entry tables, so positions 0 to 7 follow codeName order. Several
     * helpers also accept names outside those eight, such as BlasterX, SonicBass and Karaoke, for
     * which getPosition returns the default it is passed.
     */
    public static class SbxProfileMainCards {
        public static ArrayList<Integer> thumbnails = new ArrayList<>();
        public static ArrayList<Integer> miniThumbnails = new ArrayList<>();
        public static ArrayList<String> titles = new ArrayList<>();
        /**
         * Holds the title string resource ids, at the same index as the resolved strings in
         * titles.
         */
        public static ArrayList<Integer> totalTitle = new ArrayList<>();
        public static ArrayList<String> codeNames = new ArrayList<>();
        public static ArrayList<Integer> colors = new ArrayList<>();
        public static ArrayList<String> categories = new ArrayList<>();
        public static ArrayList<String> descriptions = new ArrayList<>();
        public static ArrayList<String> englishStringArray = new ArrayList<>();
        public static ArrayList<String> profileDescriptions = new ArrayList<>();
        public static ArrayList<String> profileAuthors = new ArrayList<>();
        public static ArrayList<String> profileTitles = new ArrayList<>();
        public static boolean isInitialized = false;
        public static boolean isCustomLoaded = false;
        public static boolean isPresetLoaded = false;
        public static SoundProfileEffectData currentEffectData = null;
        public static SoundProfileEffectData previousEffectData = null;
        public static SoundProfileEffectData pendingEffectData = null;
        public static String selectedProfile = "";
        /**
         * Eight-entry tables indexed by profile position. loadRecentItems reads titleResource and
         * miniThumbnailResource directly with positions from getPosition, so their order must
         * match codeName, and every array here must have the same length as codeName.
         */
        private static final int[] thumbnailResource = {R.drawable.svg_ic_audiophile, R.drawable.svg_ic_x_fi_music, R.drawable.svg_ic_movie, R.drawable.svg_ic_gaming, R.drawable.svg_ic_tv_series, R.drawable.svg_ic_personal_1, R.drawable.svg_ic_personal_2, R.drawable.svg_ic_personal_3};
        private static final int[] miniThumbnailResource = {R.drawable.svg_thumb_audiophile, R.drawable.svg_thumb_x_fi_music, R.drawable.svg_thumb_movie, R.drawable.svg_thumb_gaming, R.drawable.svg_thumb_tv_series, R.drawable.svg_thumb_personal_1, R.drawable.svg_thumb_personal_2, R.drawable.svg_thumb_personal_3};
        private static final int[] titleResource = {R.string.audiophile, R.string.x_fi_music, R.string.movie, R.string.game_on, R.string.tv_series, R.string.personal_sound1, R.string.personal_sound2, R.string.personal_sound3};
        /**
         * Positions: AudiophileBliss 0, Music 1, Cinemania 2, GameOn 3, TVSeries 4 and
         * PersonalSound1 to PersonalSound3 at 5 to 7. setActiveMalcolmProfile sends these
         * positions to the device, so reordering this array changes the numbers sent.
         */
        private static final String[] codeName = {"AudiophileBliss", "Music", "Cinemania", "GameOn", "TVSeries", "PersonalSound1", "PersonalSound2", "PersonalSound3"};
        private static final int[] color = {-5765893, -11534081, -15138817, -256, -5765893, -5765893, -10027264, -10027264};
        /**
         * The category, profile description, profile author and profile title tables name one
         * resource each for all eight entries.
         */
        private static final int[] categoryResource = {R.string.music, R.string.music, R.string.music, R.string.music, R.string.music, R.string.music, R.string.music, R.string.music};
        private static final int[] descriptionResource = {R.string.audiophile_description, R.string.music_description, R.string.movie_dialogplus_description, R.string.game_on_description, R.string.tv_series_description, R.string.personal_sound_description, R.string.personal_sound_description, R.string.personal_sound_description};
        private static final int[] profileDescriptionResource = {R.string.sonicbass_profile_desc, R.string.sonicbass_profile_desc, R.string.sonicbass_profile_desc, R.string.sonicbass_profile_desc, R.string.sonicbass_profile_desc, R.string.sonicbass_profile_desc, R.string.sonicbass_profile_desc, R.string.sonicbass_profile_desc};
        private static final int[] profileAuthorResource = {R.string.sonicbass_profile_author, R.string.sonicbass_profile_author, R.string.sonicbass_profile_author, R.string.sonicbass_profile_author, R.string.sonicbass_profile_author, R.string.sonicbass_profile_author, R.string.sonicbass_profile_author, R.string.sonicbass_profile_author};
        private static final int[] profileTitleResource = {R.string.sonicbass_profile_title, R.string.sonicbass_profile_title, R.string.sonicbass_profile_title, R.string.sonicbass_profile_title, R.string.sonicbass_profile_title, R.string.sonicbass_profile_title, R.string.sonicbass_profile_title, R.string.sonicbass_profile_title};
        private static final String[] englishName = {"Audiophile Bliss", "Music", "Cinemania", "Game On", "Tv Series", "Personal 1", "Personal 2", "Personal 3"};

        /**
         * 8 after a load and 0 before; read under codeNames so a call overlapping loadItems waits
         * for the full refill.
         */
        public static int getCount() {
            int size;
            synchronized (codeNames) {
                size = codeNames.size();
            }
            return size;
        }

        /**
         * Clears and refills the twelve lists while holding titles then codeNames. The tables do
         * not depend on the device, so every complete load gives eight entries. loadAllCardsInfo
         * loads this class before the others.
         */
        public static void loadItems(Context context) {
            Log.debug("AvatarConnect.SbxCardsManager", "[loadValues]");
            synchronized (titles) {
                synchronized (codeNames) {
                    thumbnails.clear();
                    miniThumbnails.clear();
                    titles.clear();
                    totalTitle.clear();
                    codeNames.clear();
                    colors.clear();
                    categories.clear();
                    descriptions.clear();
                    englishStringArray.clear();
                    profileDescriptions.clear();
                    profileAuthors.clear();
                    profileTitles.clear();
                    for (int n = 0; n < codeName.length; n++) {
                        try {
                            thumbnails.add(Integer.valueOf(thumbnailResource[n]));
                            miniThumbnails.add(Integer.valueOf(miniThumbnailResource[n]));
                            titles.add(context.getResources().getString(titleResource[n]));
                            totalTitle.add(Integer.valueOf(titleResource[n]));
                            codeNames.add(codeName[n]);
                            colors.add(Integer.valueOf(color[n]));
                            categories.add(context.getResources().getString(categoryResource[n]));
                            descriptions.add(context.getResources().getString(descriptionResource[n]));
                            englishStringArray.add(englishName[n]);
                            profileDescriptions.add(context.getResources().getString(profileDescriptionResource[n]));
                            profileAuthors.add(context.getResources().getString(profileAuthorResource[n]));
                            profileTitles.add(context.getResources().getString(profileTitleResource[n]));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Builds a new SoundProfileEffectData with every listed field taken from source, holding
         * source's monitor so a writer that also locks on source cannot change it partway through
         * the copy. The two arrays are cloned, so editing the copy's frequencies or gains leaves
         * source untouched; every other field is assigned directly. source and both of its arrays
         * must be non-null.
         */
        public static SoundProfileEffectData copyEffectData(SoundProfileEffectData source) {
            SoundProfileEffectData effectData = new SoundProfileEffectData();
            if (effectData != null) {
                synchronized (source) {
                    effectData.mId = source.mId;
                    effectData.mSurroundEnabled = source.mSurroundEnabled;
                    effectData.mSurroundStrength = source.mSurroundStrength;
                    effectData.mSurroundMode = source.mSurroundMode;
                    effectData.mCrystalizerEnabled = source.mCrystalizerEnabled;
                    effectData.mCrystalizerStrength = source.mCrystalizerStrength;
                    effectData.mDialogPlusEnabled = source.mDialogPlusEnabled;
                    effectData.mDialogPlusStrength = source.mDialogPlusStrength;
                    effectData.mDialogPlusMode = source.mDialogPlusMode;
                    effectData.mBassEnabled = source.mBassEnabled;
                    effectData.mBassStrength = source.mBassStrength;
                    effectData.mBassFrequency = source.mBassFrequency;
                    effectData.mIsGraphEqEnabled = source.mIsGraphEqEnabled;
                    effectData.mGraphEqMode = source.mGraphEqMode;
                    effectData.mGraphEqBandCount = source.mGraphEqBandCount;
                    effectData.mGraphEqPreampGain = source.mGraphEqPreampGain;
                    // clone gives a new array of the same length and elements, which effectsEqual
                    // compares element by element with Arrays.equals.
                    effectData.mFrequencies = source.mFrequencies.clone();
                    effectData.mGains = source.mGains.clone();
                    effectData.mEqPreset = source.mEqPreset;
                    effectData.mBassLevel = source.mBassLevel;
                    effectData.mTrebleLevel = source.mTrebleLevel;
                    effectData.mBassGain = source.mBassGain;
                    effectData.mTrebleGain = source.mTrebleGain;
                    effectData.mEqPresetIndex = source.mEqPresetIndex;
                    effectData.mEqEnabled = source.mEqEnabled;
                    effectData.mEqPresetMode = source.mEqPresetMode;
                    effectData.mSvmStrength = source.mSvmStrength;
                    effectData.mSvmEnabled = source.mSvmEnabled;
                    effectData.mSvmMode = source.mSvmMode;
                    effectData.mDolbyEnabled = source.mDolbyEnabled;
                    effectData.mDolbyProcessStrength = source.mDolbyProcessStrength;
                    effectData.mDolbyProcessingMode = source.mDolbyProcessingMode;
                    effectData.mDolbyDynamicRangeCtl = source.mDolbyDynamicRangeCtl;
                    effectData.mDolbyDynamicRangeScale = source.mDolbyDynamicRangeScale;
                    effectData.mDolbySurroundUpMix = source.mDolbySurroundUpMix;
                    effectData.mDolbySurroundVirtualizer = source.mDolbySurroundVirtualizer;
                    effectData.mDolbyContentPostProcess = source.mDolbyContentPostProcess;
                    effectData.mDolbyLegacyDecode = source.mDolbyLegacyDecode;
                    effectData.mDolbyLoudnessManagement = source.mDolbyLoudnessManagement;
                    effectData.mActiveSpkPresetCtrl = source.mActiveSpkPresetCtrl;
                    effectData.mSuperwideXFImode = source.mSuperwideXFImode;
                    effectData.mXFiEnable = source.mXFiEnable;
                    effectData.mSuperWideEnable = source.mSuperWideEnable;
                    effectData.mAudiophileEAXmode = source.mAudiophileEAXmode;
                    effectData.mDtsDialogControl = source.mDtsDialogControl;
                    effectData.mNeuralX = source.mNeuralX;
                    effectData.mDtsSuperWide = source.mDtsSuperWide;
                    effectData.mDynamicRangeCompression = source.mDynamicRangeCompression;
                }
            }
            return effectData;
        }

        /**
         * Returns, not a copy, the shared profile object from SbxEffectsManager for a code name,
         * matched ignoring case; changing the result changes that shared object, while
         * copyEffectData makes an independent one. Null, unknown names and any exception give
         * blasterXProfile. "custom" returns customProfiles.get(0), and when that call throws the
         * catch gives blasterXProfile.
         */
        public static SoundProfileEffectData getEffectData(String name) {
            try {
                if (name == null) {
                    return SbxEffectsManager.SpeakerSoundProfileEffects.blasterXProfile;
                } else if (name.equalsIgnoreCase("BlasterX")) {
                    return SbxEffectsManager.SpeakerSoundProfileEffects.blasterXProfile;
                } else if (name.equalsIgnoreCase("AudiophileBliss")) {
                    return SbxEffectsManager.SpeakerSoundProfileEffects.audiophileProfile;
                } else if (name.equalsIgnoreCase("GameOn")) {
                    return SbxEffectsManager.SpeakerSoundProfileEffects.gameOnProfile;
                } else if (name.equalsIgnoreCase("SonicBass")) {
                    return SbxEffectsManager.SpeakerSoundProfileEffects.sonicBassProfile;
                } else if (name.equalsIgnoreCase("TVSeries")) {
                    return SbxEffectsManager.SpeakerSoundProfileEffects.tvSeriesProfile;
                } else if (name.equalsIgnoreCase("Cinemania")) {
                    return SbxEffectsManager.SpeakerSoundProfileEffects.cinemaniaProfile;
                } else if (name.equalsIgnoreCase("Karaoke")) {
                    return SbxEffectsManager.SpeakerSoundProfileEffects.karaokeProfile;
                } else if (name.equalsIgnoreCase("Music")) {
                    return SbxEffectsManager.SpeakerSoundProfileEffects.musicProfile;
                } else if (name.equalsIgnoreCase("PersonalSound1")) {
                    Log.debug("AvatarConnect.SbxCardsManager", "[getEffectData] CUSTOM0");
                    return SbxEffectsManager.SpeakerSoundProfileEffects.personalSoundProfile1;
                } else if (name.equalsIgnoreCase("PersonalSound2")) {
                    Log.debug("AvatarConnect.SbxCardsManager", "[getEffectData] CUSTOM1");
                    return SbxEffectsManager.SpeakerSoundProfileEffects.personalSoundProfile2;
                } else if (name.equalsIgnoreCase("PersonalSound3")) {
                    Log.debug("AvatarConnect.SbxCardsManager", "[getEffectData] CUSTOM2");
                    return SbxEffectsManager.SpeakerSoundProfileEffects.personalSoundProfile3;
                } else if (name.equalsIgnoreCase("custom")) {
                    return SbxEffectsManager.SpeakerSoundProfileEffects.customProfiles.get(0);
                } else {
                    return SbxEffectsManager.SpeakerSoundProfileEffects.blasterXProfile;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return SbxEffectsManager.SpeakerSoundProfileEffects.blasterXProfile;
            }
        }

        /**
         * Returns the code name at index, or defaultValue when index is outside 0 to 7 or the
         * entry is empty. The lists are loaded first if empty. Example: index 3 gives "GameOn",
         * while index 8 throws inside the try and gives defaultValue.
         */
        public static String getNameOrDefault(Context context, int index, String defaultValue) {
            String value;
            int n;
            synchronized (codeNames) {
                n = codeNames.isEmpty() ? 1 : 0;
            }
            if (n != 0) {
                loadItems(context);
            }
            synchronized (codeNames) {
                String n2 = defaultValue;
                try {
                    if (!codeNames.get(index).isEmpty()) {
                        n2 = codeNames.get(index);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                value = n2;
            }
            return value;
        }

        /**
         * Returns the localized title of the profile whose code name equals str, ignoring case, or
         * str2 when none matches. titles is read under the codeNames lock alone, which is enough
         * because loadItems holds that lock for the whole time it writes titles. Example: "gameon"
         * finds index 3 and returns the text of R.string.game_on.
         */
        public static String getTitleForKey(Context context, String str, String str2) {
            int n;
            synchronized (codeNames) {
                n = codeNames.isEmpty() ? 1 : 0;
            }
            if (n != 0) {
                loadItems(context);
            }
            synchronized (codeNames) {
                for (int i = 0; i < codeNames.size(); i++) {
                    try {
                        if (codeNames.get(i).equalsIgnoreCase(str)) {
                            return titles.get(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return str2;
        }

        /**
         * Reads the selected profile code name stored for the current device's type, so each
         * device type keeps its own selection. Needs currentDevice from init.
         */
        public static String getSelectedValue(Context context) {
            Log.debug("AvatarConnect.SbxCardsManager", "[getSelectedValue]");
            return PreferencesUtils.getSpeakerSoundProfile(context, currentDevice.deviceType);
        }

        /**
         * Stores name as the selected profile for the current device's type; getSelectedValue and
         * findSelectedPosition read it back.
         */
        public static void saveSelectedValue(Context context, String name) {
            PreferencesUtils.setSpeakerSoundProfile(context, currentDevice.deviceType, name);
            Log.debug("AvatarConnect.SbxCardsManager", "[setSelectedValue]");
        }

        /**
         * Index of the profile whose code name equals name, ignoring case, else defaultValue.
         * BlasterX, SonicBass, Karaoke, Night and custom are not among the eight code names and so
         * get defaultValue; setActiveMalcolmProfile and loadRecentItems pass 0, which is
         * AudiophileBliss's position.
         */
        public static int getPosition(Context context, String name, int defaultValue) {
            int n;
            synchronized (codeNames) {
                n = codeNames.isEmpty() ? 1 : 0;
            }
            if (n != 0) {
                loadItems(context);
            }
            synchronized (codeNames) {
                for (int i = 0; i < codeNames.size(); i++) {
                    try {
                        if (codeNames.get(i).equalsIgnoreCase(name)) {
                            return i;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return defaultValue;
        }

        /**
         * Matches the code name stored for the current device type against the loaded list. A
         * stored name that is null or not one of the eight gives defaultValue. The preference is
         * read between the two locked sections, not under the lock.
         */
        public static int findSelectedPosition(Context context, int defaultValue) {
            int n;
            synchronized (codeNames) {
                n = codeNames.isEmpty() ? 1 : 0;
            }
            if (n != 0) {
                loadItems(context);
            }
            String s = getSelectedValue(context);
            synchronized (codeNames) {
                for (int i = 0; i < codeNames.size(); i++) {
                    try {
                        if (codeNames.get(i).equalsIgnoreCase(s)) {
                            return i;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return defaultValue;
        }

        /**
         * Logs each pair of fields, then compares them in groups and returns false at the first
         * difference, so the result is true only when every compared field matches. mId is copied
         * by copyEffectData but not compared, so two profiles with different ids and identical
         * settings are equal here. Any exception, including a null argument or a null mEqPreset on
         * effect1, is printed and the result stays false.
         */
        public static boolean effectsEqual(SoundProfileEffectData effect1, SoundProfileEffectData effect2) {
            boolean result = false;
            try {
                Log.debug("AvatarConnect.SbxCardsManager", " mIsSurroundEnabled : " + effect1.mSurroundEnabled + " " + effect2.mSurroundEnabled);
                Log.debug("AvatarConnect.SbxCardsManager", " mSurroundStrength : " + effect1.mSurroundStrength + " " + effect2.mSurroundStrength);
                Log.debug("AvatarConnect.SbxCardsManager", " mSurroundMode : " + effect1.mSurroundMode + " " + effect2.mSurroundMode);
                Log.debug("AvatarConnect.SbxCardsManager", " mIsDialogPlusEnabled : " + effect1.mDialogPlusEnabled + " " + effect2.mDialogPlusEnabled);
                Log.debug("AvatarConnect.SbxCardsManager", " mDialogPlusStrength : " + effect1.mDialogPlusStrength + " " + effect2.mDialogPlusStrength);
                Log.debug("AvatarConnect.SbxCardsManager", " mDialogPlusMode : " + effect1.mDialogPlusMode + " " + effect2.mDialogPlusMode);
                Log.debug("AvatarConnect.SbxCardsManager", " mSvmStrength : " + effect1.mSvmStrength + " " + effect2.mSvmStrength);
                Log.debug("AvatarConnect.SbxCardsManager", " mSvmPlusMode : " + effect1.mSvmMode + " " + effect2.mSvmMode);
                Log.debug("AvatarConnect.SbxCardsManager", " mIsSvmEnabled : " + effect1.mSvmEnabled + " " + effect2.mSvmEnabled);

                Log.debug("AvatarConnect.SbxCardsManager", " mDolbyProcessStrength : " + effect1.mDolbyProcessStrength + " " + effect2.mDolbyProcessStrength);
                Log.debug("AvatarConnect.SbxCardsManager", " mDolbyProcessingMode : " + effect1.mDolbyProcessingMode + " " + effect2.mDolbyProcessingMode);
                Log.debug("AvatarConnect.SbxCardsManager", " mDolbyDynamicRangeCtl : " + effect1.mDolbyDynamicRangeCtl + " " + effect2.mDolbyDynamicRangeCtl);
                Log.debug("AvatarConnect.SbxCardsManager", " mDolbyDynamicRangeScale : " + effect1.mDolbyDynamicRangeScale + " " + effect2.mDolbyDynamicRangeScale);
                Log.debug("AvatarConnect.SbxCardsManager", " mDolbySurroundUpMix : " + effect1.mDolbySurroundUpMix + " " + effect2.mDolbySurroundUpMix);
                Log.debug("AvatarConnect.SbxCardsManager", " mDolbySurroundVirtualizer : " + effect1.mDolbySurroundVirtualizer + " " + effect2.mDolbySurroundVirtualizer);
                Log.debug("AvatarConnect.SbxCardsManager", " mDolbyContentPostProcess : " + effect1.mDolbyContentPostProcess + " " + effect2.mDolbyContentPostProcess);
                Log.debug("AvatarConnect.SbxCardsManager", " mDolbyLegacyDecode : " + effect1.mDolbyLegacyDecode + " " + effect2.mDolbyLegacyDecode);
                Log.debug("AvatarConnect.SbxCardsManager", " mDolbyLoudnessManagement : " + effect1.mDolbyLoudnessManagement + " " + effect2.mDolbyLoudnessManagement);

                Log.debug("AvatarConnect.SbxCardsManager", " mXFiEnable : " + effect1.mXFiEnable + " " + effect2.mXFiEnable);
                Log.debug("AvatarConnect.SbxCardsManager", " mSuperWideEnable : " + effect1.mSuperWideEnable + " " + effect2.mSuperWideEnable);
                Log.debug("AvatarConnect.SbxCardsManager", " mDolbyEnabled : " + effect1.mDolbyEnabled + " " + effect2.mDolbyEnabled);

                Log.debug("AvatarConnect.SbxCardsManager", " mActiveSpkPresetCtrl : " + effect1.mActiveSpkPresetCtrl + " " + effect2.mActiveSpkPresetCtrl);
                Log.debug("AvatarConnect.SbxCardsManager", " mSuperwideXFImode : " + effect1.mSuperwideXFImode + " " + effect2.mSuperwideXFImode);
                Log.debug("AvatarConnect.SbxCardsManager", " mAudiophileEAXmode : " + effect1.mAudiophileEAXmode + " " + effect2.mAudiophileEAXmode);
                for (int i = 0; i < effect1.mFrequencies.length; i++) {
                    Log.debug("AvatarConnect.SbxCardsManager", "effect1.mFrequencies " + i + " " + effect1.mFrequencies[i] + " " + effect2.mFrequencies[i]);
                }

                for (int i2 = 0; i2 < effect1.mGains.length; i2++) {
                    Log.debug("AvatarConnect.SbxCardsManager", "effect1.mGains " + i2 + " " + effect1.mGains[i2] + " " + effect2.mGains[i2]);
                }

                Log.debug("AvatarConnect.SbxCardsManager", " mEqPresetIndex : " + effect1.mEqPresetIndex + " " + effect2.mEqPresetIndex);
                Log.debug("AvatarConnect.SbxCardsManager", " mGraphEqName : " + effect1.mEqPreset + " " + effect2.mEqPreset);
                Log.debug("AvatarConnect.SbxCardsManager", " mGraphEqMode : " + effect1.mGraphEqMode + " " + effect2.mGraphEqMode);
                Log.debug("AvatarConnect.SbxCardsManager", " mGraphEqPreampGain : " + effect1.mGraphEqPreampGain + " " + effect2.mGraphEqPreampGain);
                Log.debug("AvatarConnect.SbxCardsManager", " mBass : " + effect1.mBassLevel + " " + effect2.mBassLevel);
                Log.debug("AvatarConnect.SbxCardsManager", " mTreble : " + effect1.mTrebleLevel + " " + effect2.mTrebleLevel);
                Log.debug("AvatarConnect.SbxCardsManager", " mBassGain : " + effect1.mBassGain + " " + effect2.mBassGain);
                Log.debug("AvatarConnect.SbxCardsManager", " mTrebleGain : " + effect1.mTrebleGain + " " + effect2.mTrebleGain);
                Log.debug("AvatarConnect.SbxCardsManager", " mEqEnable : " + effect1.mEqEnabled + " " + effect2.mEqEnabled);

                Log.debug("AvatarConnect.SbxCardsManager", " mDtsDialogControl : " + effect1.mDtsDialogControl + " " + effect2.mDtsDialogControl);
                Log.debug("AvatarConnect.SbxCardsManager", " mDynamicRangeCompression : " + effect1.mDynamicRangeCompression + " " + effect2.mDynamicRangeCompression);
                Log.debug("AvatarConnect.SbxCardsManager", " mNeuralX : " + effect1.mNeuralX + " " + effect2.mNeuralX);
                Log.debug("AvatarConnect.SbxCardsManager", " mDtsSuperWide : " + effect1.mDtsSuperWide + " " + effect2.mDtsSuperWide);

                // Fields compared with == must match exactly; no tolerance is applied to any of
                // them.
                if (!(effect1.mSurroundEnabled == effect2.mSurroundEnabled && effect1.mSurroundStrength == effect2.mSurroundStrength && effect1.mSurroundMode == effect2.mSurroundMode && effect1.mCrystalizerEnabled == effect2.mCrystalizerEnabled && effect1.mCrystalizerStrength == effect2.mCrystalizerStrength)) {
                    return false;
                } else if (!(effect1.mDialogPlusEnabled == effect2.mDialogPlusEnabled && effect1.mDialogPlusStrength == effect2.mDialogPlusStrength && effect1.mDialogPlusMode == effect2.mDialogPlusMode && effect1.mBassEnabled == effect2.mBassEnabled && effect1.mBassStrength == effect2.mBassStrength && effect1.mBassFrequency == effect2.mBassFrequency && effect1.mIsGraphEqEnabled == effect2.mIsGraphEqEnabled && effect1.mGraphEqMode == effect2.mGraphEqMode && effect1.mGraphEqBandCount == effect2.mGraphEqBandCount)) {
                    return false;
                } else if (effect1.mGraphEqPreampGain != effect2.mGraphEqPreampGain) {
                    return false;
                } else if (!Arrays.equals(effect1.mFrequencies, effect2.mFrequencies)) {
                    return false;
                } else if (!Arrays.equals(effect1.mGains, effect2.mGains)) {
                    return false;
                } else if (!effect1.mEqPreset.equalsIgnoreCase(effect2.mEqPreset)) {
                    return false;
                } else if (!(effect1.mBassLevel == effect2.mBassLevel && effect1.mTrebleLevel == effect2.mTrebleLevel && effect1.mBassGain == effect2.mBassGain && effect1.mTrebleGain == effect2.mTrebleGain && effect1.mEqPresetIndex == effect2.mEqPresetIndex && effect1.mEqEnabled == effect2.mEqEnabled && effect1.mEqPresetMode == effect2.mEqPresetMode && effect1.mSvmStrength == effect2.mSvmStrength && effect1.mSvmEnabled == effect2.mSvmEnabled)) {
                    return false;
                } else if (!(effect1.mSvmMode == effect2.mSvmMode)) {
                    return false;
                }

                else if(!(effect1.mDolbyProcessStrength == effect2.mDolbyProcessStrength)) {
                    return false;
                } else if(!(effect1.mDolbyProcessingMode == effect2.mDolbyProcessingMode)) {
                    return false;
                } else if(!(effect1.mDolbyDynamicRangeCtl == effect2.mDolbyDynamicRangeCtl)) {
                    return false;
                } else if(!(effect1.mDolbyDynamicRangeScale == effect2.mDolbyDynamicRangeScale)) {
                    return false;
                } else if(!(effect1.mDolbySurroundUpMix == effect2.mDolbySurroundUpMix)) {
                    return false;
                } else if(!(effect1.mDolbySurroundVirtualizer == effect2.mDolbySurroundVirtualizer)) {
                    return false;
                } else if(!(effect1.mDolbyContentPostProcess == effect2.mDolbyContentPostProcess)) {
                    return false;
                } else if(!(effect1.mDolbyLegacyDecode == effect2.mDolbyLegacyDecode)) {
                    return false;
                } else if(!(effect1.mDolbyLoudnessManagement == effect2.mDolbyLoudnessManagement)) {
                    return false;
                }

                else if(!(effect1.mXFiEnable == effect2.mXFiEnable)) {
                    return false;
                }
                else if ( !(effect1.mSuperWideEnable == effect2.mSuperWideEnable )) {
                    return false;
                } else if ( !(effect1.mDolbyEnabled == effect2.mDolbyEnabled )) {
                    return false;
                }

                else if ( !(effect1.mActiveSpkPresetCtrl == effect2.mActiveSpkPresetCtrl )) {
                    return false;
                } else if ( !(effect1.mSuperwideXFImode == effect2.mSuperwideXFImode )) {
                    return false;
                } else if ( !(effect1.mAudiophileEAXmode == effect2.mAudiophileEAXmode )) {
                    return false;
                } else if ( !(effect1.mDtsDialogControl == effect2.mDtsDialogControl )) {
                    return false;
                } else if ( !(effect1.mDynamicRangeCompression == effect2.mDynamicRangeCompression )) {
                    return false;
                } else if ( !(effect1.mNeuralX == effect2.mNeuralX )) {
                    return false;
                } else if ( !(effect1.mDtsSuperWide == effect2.mDtsSuperWide )) {
                    return false;
                }

                else {
                    // Reached only after every group above has matched.
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Applies the profile for a code name through SbxEffectsManager.applyProfile, matching
         * ignoring case; null applies blasterXProfile. Unlike getEffectData, a non-null name that
         * matches nothing applies nothing, because the chain has no final else. It is synchronized
         * on the SbxProfileMainCards class, which it shares with setActiveMalcolmProfile, so the
         * two never run at the same time.
         */
        public static synchronized void commitEffect(Context context, String str) {
            try {
                Log.debug("AvatarConnect.SbxCardsManager", "[commitEffect] value_tag " + str);
                if (str == null) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.blasterXProfile);
                } else if (str.equalsIgnoreCase("BlasterX")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.blasterXProfile);
                } else if (str.equalsIgnoreCase("AudiophileBliss")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.audiophileProfile);
                } else if (str.equalsIgnoreCase("Music")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.musicProfile);
                } else if (str.equalsIgnoreCase("GameOn")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.gameOnProfile);
                } else if (str.equalsIgnoreCase("SonicBass")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.sonicBassProfile);
                } else if (str.equalsIgnoreCase("TVSeries")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.tvSeriesProfile);
                } else if (str.equalsIgnoreCase("Cinemania")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.cinemaniaProfile);
                } else if (str.equalsIgnoreCase("Karaoke")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.karaokeProfile);
                } else if (str.equalsIgnoreCase("PersonalSound1")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.personalSoundProfile1);
                } else if (str.equalsIgnoreCase("PersonalSound2")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.personalSoundProfile2);
                } else if (str.equalsIgnoreCase("PersonalSound3")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.personalSoundProfile3);
                } else if (str.equalsIgnoreCase("custom")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.applyProfile(context, SbxEffectsManager.SpeakerSoundProfileEffects.customProfiles.get(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends a SET operation naming slot and the profile's position in codeNames, matched
         * ignoring case; null is sent as BlasterX. Since getPosition returns the passed 0 for
         * names outside the eight code names, BlasterX, SonicBass, Karaoke and custom all send 0,
         * the same number as AudiophileBliss, while PersonalSound1 to PersonalSound3 send 5 to 7.
         * A name matching no branch sends nothing, and any exception is printed.
         */
        public static synchronized void setActiveMalcolmProfile(Context context, String valueTag, int slot) {
            try {
                if (valueTag == null) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "BlasterX", 0));
                } else if (valueTag.equalsIgnoreCase("BlasterX")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "BlasterX", 0));
                } else if (valueTag.equalsIgnoreCase("AudiophileBliss")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "AudiophileBliss", 0));
                } else if (valueTag.equalsIgnoreCase("Music")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "Music", 0));
                } else if (valueTag.equalsIgnoreCase("GameOn")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "GameOn", 0));
                } else if (valueTag.equalsIgnoreCase("SonicBass")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "SonicBass", 0));
                } else if (valueTag.equalsIgnoreCase("TVSeries")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "TVSeries", 0));
                } else if (valueTag.equalsIgnoreCase("Cinemania")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "Cinemania", 0));
                } else if (valueTag.equalsIgnoreCase("Karaoke")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "Karaoke", 0));
                } else if (valueTag.equalsIgnoreCase("PersonalSound1")) {
                    // The log line computes the position a second time; both calls give the same
                    // index unless the lists reload in between.
                    Log.debug("AvatarConnect.SbxCardsManager", "[setActiveMalcolmProfile] CUSTOM0 getPosition : " + getPosition(context, "PersonalSound1", 0));
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "PersonalSound1", 0));
                } else if (valueTag.equalsIgnoreCase("PersonalSound2")) {
                    Log.debug("AvatarConnect.SbxCardsManager", "[setActiveMalcolmProfile] CUSTOM1 getPosition : " + getPosition(context, "PersonalSound2", 0));
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "PersonalSound2", 0));
                } else if (valueTag.equalsIgnoreCase("PersonalSound3")) {
                    Log.debug("AvatarConnect.SbxCardsManager", "[setActiveMalcolmProfile] CUSTOM2 getPosition : " + getPosition(context, "PersonalSound3", 0));
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "PersonalSound3", 0));
                } else if (valueTag.equalsIgnoreCase("custom")) {
                    SbxEffectsManager.SpeakerSoundProfileEffects.setDeviceParameter(ActiveMalcolmProfile.OPERATION.SET.getValue(), slot, getPosition(context, "custom", 0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // sound group:
        /** The speaker the ProStudio screen edits, kept over a restart of the screen. */
        public static String deviceId = null;
    }

    /**
     * Two-entry list for the sound profile preview: a header entry and a cards entry, both titled
     * from R.string.sound_profile. Four parallel lists, filled the same way for every device.
     */
    public static class SbxProfilePreviewCards {
        public static ArrayList<String> titles = new ArrayList<>();
        public static ArrayList<Integer> titleReso = new ArrayList<>();
        public static ArrayList<String> codeNames = new ArrayList<>();
        public static ArrayList<String> englishStringArray = new ArrayList<>();
        public static boolean loaded = false;
        private static final int[] titleResource = {R.string.sound_profile, R.string.sound_profile};
        /**
         * Both code names start with card_, so a card_ prefix test matches both entries; only the
         * rest of the name tells them apart.
         */
        private static final String[] codeName = {"card_SpeakerSoundProfileHeader", "card_SpeakerSoundProfileCards"};
        private static final String[] englishName = {"HEADER", "Sound Experience"};

        public static int getCount() {
            int size;
            synchronized (codeNames) {
                size = codeNames.size();
            }
            return size;
        }

        /**
         * Clears and refills while holding titles then codeNames; titleReso keeps each title's
         * resource id at the same index as its resolved string.
         */
        public static void loadItems(Context context) {
            synchronized (titles) {
                synchronized (codeNames) {
                    titles.clear();
                    titleReso.clear();
                    codeNames.clear();
                    englishStringArray.clear();
                    for (int n = 0; n < codeName.length; n++) {
                        try {
                            titles.add(context.getResources().getString(titleResource[n]));
                            titleReso.add(Integer.valueOf(titleResource[n]));
                            codeNames.add(codeName[n]);
                            englishStringArray.add(englishName[n]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the home screen's mixed rows in items: a leading row, a shuffle-all row, music
     * history rows with placeholder padding, source rows and, for some device types, sound profile
     * rows, each a RecentItemObject. loadRecentItems rebuilds the list in place and returns it, so
     * every caller holds the same list object.
     */
    public static class Recent {
        /**
         * Rebuilt in place under its own monitor by loadRecentItems; code that walks it while
         * another thread may be loading needs to lock on it as well to see a whole list.
         */
        public static ArrayList<RecentItemObject> items = new ArrayList<RecentItemObject>();
        /**
         * Icons chosen by fixed index: 0 for SD shuffle and history rows, 1 for USB, 2
         * card_Bluetooth, 3 AUX, 4 the USB speaker row, 5 every HDMI source including ARC, 8
         * card_WIFI_AUDIO, 9 card_RCA, 10 both optical inputs and 13 card_ANDROID_TV; indexes 6,
         * 7, 11 and 12 are not read in this class.
         */
        public static final int[] thumbnailResourceArray = {R.drawable.svg_ic_sdcard, R.drawable.svg_ic_usbdrive, R.drawable.svg_ic_bluetooth_color, R.drawable.svg_ic_aux_color, R.drawable.svg_ic_computer_color, R.drawable.svg_ic_hdmi_color, R.drawable.svg_ic_linein_color, R.drawable.svg_ic_lineout_color, R.drawable.svg_ic_wifi_color, R.drawable.svg_ic_rca_color, R.drawable.svg_ic_optical_color, R.drawable.svg_ic_bthp_color, R.drawable.svg_ic_speaker_color, R.drawable.svg_ic_androidtv_color};
        /**
         * Filter code passed to getRecentItems: 1, 2 or 3 after a connected load, 0 before any. It
         * is only updated while connected, so offline loads reuse the last connected value. In the
         * carrier branch 1 means only SD flags are set, 2 only USB flags, and 3 both or neither.
         */
        private static int mFeatureFlag;

        /**
         * The model name of the speaker remembered last, whose music history the offline rows
         * show; null with no speaker remembered.
         */
        private static String getLastConnectedDeviceName() {
            ArrayList<SbxConnectionManager.Device> devices = SbxConnectionManager.getInstance(appContext).getRememberedDevices();
            return devices.isEmpty() ? null : devices.get(devices.size() - 1).name;
        }


        /**
         * Returns the value stored in preferences under the card's code name; when that value
         * equals "UNKNOWN", ignoring case, it falls back to the localized default for the twelve
         * code names listed. A code name outside those twelve keeps "UNKNOWN". The stored value
         * must be non-null, since equalsIgnoreCase is called on it, and appContext must be set.
         * Example: with "unknown" stored, card_HDMI_2 gives the text of R.string.HDMI_2.
         */
        public static String getCardDisplayName(String cardname){
            String name = PreferencesUtils.getStringValue(SbxCardsManager.appContext, cardname);
            if(name.equalsIgnoreCase("UNKNOWN")){
                if(cardname.equalsIgnoreCase("card_Bluetooth")) {
                    name = SbxCardsManager.appContext.getResources().getString(R.string.bluetooth);
                }else if(cardname.equalsIgnoreCase("card_HDMI_1")){
                    name = SbxCardsManager.appContext.getResources().getString(R.string.HDMI_1);
                }else if(cardname.equalsIgnoreCase("card_HDMI_2")){
                    name = SbxCardsManager.appContext.getResources().getString(R.string.HDMI_2);
                }else if(cardname.equalsIgnoreCase("card_HDMI_3")){
                    name = SbxCardsManager.appContext.getResources().getString(R.string.HDMI_3);
                }else if(cardname.equalsIgnoreCase("card_HDMI_4")){
                    name = SbxCardsManager.appContext.getResources().getString(R.string.HDMI_4);
                }else if(cardname.equalsIgnoreCase("card_AUX_1")){
                    name = SbxCardsManager.appContext.getResources().getString(R.string.aux_in_1);
                }else if(cardname.equalsIgnoreCase("card_OPTICAL_1")){
                    name = SbxCardsManager.appContext.getResources().getString(R.string.optical_1);
                }else if(cardname.equalsIgnoreCase("card_OPTICAL_2")){
                    name = SbxCardsManager.appContext.getResources().getString(R.string.optical_2);
                }else if(cardname.equalsIgnoreCase("card_RCA")){
                    name = SbxCardsManager.appContext.getResources().getString(R.string.rca);
                }else if(cardname.equalsIgnoreCase("card_ANDROID_TV")){
                    name = SbxCardsManager.appContext.getResources().getString(R.string.Android_Tv);
                }else if(cardname.equalsIgnoreCase("card_HDMI_ARC")){
                    name = SbxCardsManager.appContext.getResources().getString(R.string.hdmi_arc);
                }else if(cardname.equalsIgnoreCase("card_WIFI_AUDIO")){
                    name = SbxCardsManager.appContext.getResources().getString(R.string.wifi_audio);
                }
            }

            return name;
        }

        /**
         * Rebuilds items for currentDevice and returns it; with no current device the list comes
         * back unchanged. The branch is picked by device type: isIroarGo, isSonicCarrier, or
         * anything else. Each branch refreshes feature flags when connected, clears items, then
         * appends rows in order: a leading row, a shuffle row with history rows and placeholders
         * or a NOSOURCE or OFFLINE row, then source rows and, except for isIroarGo types, profile
         * rows. historyCount caps the history rows and compactCount sets padding for short
         * histories.
         */
        public static synchronized ArrayList<RecentItemObject> loadRecentItems(Context context, int historyCount, int compactCount) {
            synchronized (items) {
                if (currentDevice != null) {
                    Log.debug("AvatarConnect.SbxCardsManager", "[loadValues] mDevice.NAME : " + currentDevice.deviceType);
                    if (DeviceUtils.isIroarGo(currentDevice.deviceType)) {
                        if (deviceManager.isConnected()) {
                            // Example of the encoding below: flag 0 set and flag 1 clear give 1,
                            // flag 1 alone gives 2, and both clear give 3, the same as both set.
                            featureFlags = deviceManager.getRemoteManager().getFeatureFlags();
                            if (featureFlags != null) {
                                if (featureFlags[0] && featureFlags[1]) {
                                    mFeatureFlag = 3;
                                } else if (featureFlags[0]) {
                                    mFeatureFlag = 1;
                                } else if (featureFlags[1]) {
                                    mFeatureFlag = 2;
                                } else {
                                    mFeatureFlag = 3;
                                }
                            }
                        }
                        items.clear();
                        // Leading row of every rebuild. Across this method the eighth
                        // RecentItemObject argument takes 0 here, 1 for shuffle, history and
                        // placeholder rows, 2 for the blank row before sources, 3 for source rows,
                        // 4 for NOSOURCE and OFFLINE, 5 for the blank row before profiles and 7
                        // for profile rows; the seventh is 1 except 2 for placeholders and 2 or 3
                        // for the USB speaker or AUX row when its flag is clear.
                        items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 0, zeroValue, emptyString, emptyString, zeroValue));
                        if (deviceManager.isConnected()) {
                            // With flags 0 and 1 both clear a single NOSOURCE row replaces the
                            // shuffle and history rows; a null flag array skips this test and the
                            // history is shown.
                            if (featureFlags != null && !featureFlags[1] && !featureFlags[0]) {
                                items.add(new RecentItemObject("NOSOURCE", emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 4, zeroValue, emptyString, emptyString, zeroValue));
                            } else {
                                // Shuffle row: device mode 1 chooses the SD title and icon, mode 2
                                // the USB ones; for any other mode the stored last mode decides,
                                // "AvatarConnect.SDPlaybackFragment" choosing SD and any other
                                // value USB.
                                String playbackmode = PreferencesUtils.getLastMode(appContext);
                                if (deviceManager != null) {
                                    if (currentDevice.deviceMode == 1) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (currentDevice.deviceMode == 2) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (playbackmode.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    }
                                }
                                try {
                                    // The device type is wrapped in single quotes, so a type ABC
                                    // is passed as the text 'ABC'. Columns of each returned row,
                                    // as read below: 0 title, 1 subtitle, 2 background number, 3
                                    // mode, 4 an integer and 5 and 6 strings passed through to
                                    // RecentItemObject.
                                    String[][] musicEntry = MusicHistoryManager.getRecentItems("'" + currentDevice.deviceType + "'", appContext, historyCount, mFeatureFlag);
                                    if (musicEntry != null) {
                                        Log.debug("AvatarConnect.SbxCardsManager", "musicEntry.length " + String.valueOf(musicEntry.length));
                                        if (musicEntry.length < historyCount) {
                                            // Rows whose mode is none of SD_1 to SD_4, USB_1 or
                                            // USB_2 are skipped, so fewer rows than
                                            // musicEntry.length may be added, while the
                                            // placeholder count below still uses
                                            // musicEntry.length.
                                            for (int x = 0; x < musicEntry.length; x++) {
                                                int mode = Integer.parseInt(musicEntry[x][3]);
                                                if (mode == DeviceSourceDefinition.MODES.SD_1.getValue() || mode == DeviceSourceDefinition.MODES.SD_2.getValue() || mode == DeviceSourceDefinition.MODES.SD_3.getValue() || mode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
                                                    // SD rows take icon 0; the letter comes from
                                                    // getFirstLetter on the title and the background
                                                    // from getBackgroundResource on column 2, so a
                                                    // stored 30 gives index 7 and img_bg_8.
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[0], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                } else if (mode == DeviceSourceDefinition.MODES.USB_1.getValue() || mode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[1], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                }
                                            }
                                            // Padding for a short history. With historyCount 6 the
                                            // threshold is (6 + 1) / 2 - 1 = 2; with compactCount
                                            // 4, one row gives 4 - 1 - 1 = 2 placeholders and two
                                            // rows give 1, while three rows give 6 - 3 = 3 and
                                            // five give 1. A negative count adds none.
                                            int placeholderCount = musicEntry.length <= (historyCount + 1) / 2 - 1 ? compactCount - musicEntry.length - 1 : historyCount - musicEntry.length;
                                            for (int x = 0; x < placeholderCount; x++) {
                                                items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 2, 1, zeroValue, emptyString, emptyString, zeroValue));
                                            }
                                        } else {
                                            // When the history fills historyCount, the same query
                                            // runs again and exactly historyCount rows are read
                                            // from its result; any further rows are not shown.
                                            musicEntry = MusicHistoryManager.getRecentItems("'" + currentDevice.deviceType + "'", appContext, historyCount, mFeatureFlag);
                                            for (int x = 0; x < historyCount; x++) {
                                                int mode = Integer.parseInt(musicEntry[x][3]);
                                                if (mode == DeviceSourceDefinition.MODES.SD_1.getValue() || mode == DeviceSourceDefinition.MODES.SD_2.getValue() || mode == DeviceSourceDefinition.MODES.SD_3.getValue() || mode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[0], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                } else if (mode == DeviceSourceDefinition.MODES.USB_1.getValue() || mode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[1], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                // Offline, the history of the last remembered speaker is used.
                                // With none remembered the name is null and the key becomes the
                                // text 'null' in quotes. The shuffle and history rows appear only
                                // when the query result is non-null and getItemCount, called with
                                // 3, is non-zero.
                                long count = MusicHistoryManager.getItemCount("'" + getLastConnectedDeviceName() + "'", 3, appContext);
                                String[][] musicEntry = MusicHistoryManager.getRecentItems("'" + getLastConnectedDeviceName() + "'", appContext, historyCount, mFeatureFlag);
                                Log.debug("AvatarConnect.SbxCardsManager", "count : " + count);
                                if (musicEntry != null && count != 0L) {
                                    String playbackmode = PreferencesUtils.getLastMode(appContext);
                                    if (currentDevice.deviceMode == 1) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (currentDevice.deviceMode == 2) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (playbackmode.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    }
                                }
                                if (musicEntry != null && count != 0L) {
                                    Log.debug("AvatarConnect.SbxCardsManager", "musicEntry.length " + String.valueOf(musicEntry.length));
                                    if (musicEntry.length < historyCount) {
                                        for (int x = 0; x < musicEntry.length; x++) {
                                            int mode = Integer.parseInt(musicEntry[x][3]);
                                            if (mode == DeviceSourceDefinition.MODES.SD_1.getValue() || mode == DeviceSourceDefinition.MODES.SD_2.getValue() || mode == DeviceSourceDefinition.MODES.SD_3.getValue() || mode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
                                                items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[0], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                            } else if (mode == DeviceSourceDefinition.MODES.USB_1.getValue() || mode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
                                                items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[1], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                            }
                                        }
                                        int placeholderCount;
                                        if (musicEntry.length <= (historyCount + 1) / 2 - 1) {
                                            placeholderCount = compactCount - musicEntry.length - 1;
                                            Log.debug("AvatarConnect.SbxCardsManager", "card manager 1 " + placeholderCount);
                                        } else {
                                            placeholderCount = historyCount - musicEntry.length;
                                            Log.debug("AvatarConnect.SbxCardsManager", "card manager 2 " + placeholderCount);
                                        }
                                        for (int x = 0; x < placeholderCount; x++) {
                                            items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 2, 1, zeroValue, emptyString, emptyString, zeroValue));
                                        }
                                    } else {
                                        // This second query uses currentDevice.deviceType, not the last
                                        // connected device name used above.
                                        musicEntry = MusicHistoryManager.getRecentItems("'" + currentDevice.deviceType + "'", appContext, historyCount, mFeatureFlag);
                                        // Here a non-null result and a positive historyCount are
                                        // checked before reading; the loop still reads exactly
                                        // historyCount rows.
                                        if (historyCount > 0 && musicEntry != null) {
                                            for (int x = 0; x < historyCount; x++) {
                                                int mode = Integer.parseInt(musicEntry[x][3]);
                                                if (mode == DeviceSourceDefinition.MODES.SD_1.getValue() || mode == DeviceSourceDefinition.MODES.SD_2.getValue() || mode == DeviceSourceDefinition.MODES.SD_3.getValue() || mode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[0], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                } else if (mode == DeviceSourceDefinition.MODES.USB_1.getValue() || mode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[1], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Offline with no stored history: one OFFLINE row stands in
                                    // for the shuffle and history rows.
                                    items.add(new RecentItemObject("OFFLINE", emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 4, zeroValue, emptyString, emptyString, zeroValue));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Connected source rows: a blank row, the card_Bluetooth-titled row, then,
                        // only when the flag array is non-null, AUX and USB speaker rows whose
                        // seventh argument is 1 when flag 2 or flag 3 is set and 3 or 2 when
                        // clear. Each of these rows carries the bare code name card_.
                        if (deviceManager.isConnected()) {
                            try {
                                items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 2, zeroValue, emptyString, emptyString, zeroValue));
                                items.add(new RecentItemObject(context.getResources().getString(R.string.bluetooth), emptyString, emptyString, thumbnailResourceArray[2], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_", zeroValue));
                                if (featureFlags != null) {
                                    if (featureFlags[2]) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.aux_playback), emptyString, emptyString, thumbnailResourceArray[3], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_", zeroValue));
                                    } else {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.aux_playback), emptyString, emptyString, thumbnailResourceArray[3], zeroValue, zeroValue, 3, 3, zeroValue, emptyString, "card_", zeroValue));
                                    }
                                    if (featureFlags[3]) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.usb_speaker), emptyString, emptyString, thumbnailResourceArray[4], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_", zeroValue));
                                    } else {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.usb_speaker), emptyString, emptyString, thumbnailResourceArray[4], zeroValue, zeroValue, 2, 3, zeroValue, emptyString, "card_", zeroValue));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Offline, the same three source rows are added with seventh argument
                            // 1 each, since no flags are consulted.
                            items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 2, zeroValue, emptyString, emptyString, zeroValue));
                            items.add(new RecentItemObject(context.getResources().getString(R.string.bluetooth), emptyString, emptyString, thumbnailResourceArray[2], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_", zeroValue));
                            items.add(new RecentItemObject(context.getResources().getString(R.string.aux_playback), emptyString, emptyString, thumbnailResourceArray[3], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_", zeroValue));
                            items.add(new RecentItemObject(context.getResources().getString(R.string.usb_speaker), emptyString, emptyString, thumbnailResourceArray[4], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_", zeroValue));
                        }
                    } else if (DeviceUtils.isSonicCarrier(currentDevice.deviceType)) {
                        // Carrier branch: history is filtered by the modes the device reports, and
                        // the profile and source rows come from recently used slots in preferences
                        // rather than fixed lists.
                        if (deviceManager.isConnected()) {
                            // Indexes up to 15 are read directly, so this branch needs a non-null
                            // array of at least 16 entries from the remote manager.
                            featureFlags = deviceManager.getRemoteManager().getFeatureFlags();
                            Log.debug("AvatarConnect.SbxCardsManager", "mFeatureFlag[1]  " + featureFlags[1]);
                            Log.debug("AvatarConnect.SbxCardsManager", "mFeatureFlag[2]  " + featureFlags[2]);
                            Log.debug("AvatarConnect.SbxCardsManager", "mFeatureFlag[3]  " + featureFlags[3]);
                            Log.debug("AvatarConnect.SbxCardsManager", "mFeatureFlag[4]  " + featureFlags[4]);
                            Log.debug("AvatarConnect.SbxCardsManager", "mFeatureFlag[14] " + featureFlags[14]);
                            Log.debug("AvatarConnect.SbxCardsManager", "mFeatureFlag[15] " + featureFlags[15]);
                            // Rebuilt from scratch on every connected load: flags 1 to 4 add SD_1
                            // to SD_4, flags 14 and 15 add USB_1 and USB_2. Example: flags 2 and
                            // 14 set give the filter [SD_2, USB_1] and mFeatureFlag 3.
                            selectedSourceModes.clear();
                            if (featureFlags[1]) {
                                selectedSourceModes.add(Integer.valueOf(DeviceSourceDefinition.MODES.SD_1.getValue()));
                            }
                            if (featureFlags[2]) {
                                selectedSourceModes.add(Integer.valueOf(DeviceSourceDefinition.MODES.SD_2.getValue()));
                            }
                            if (featureFlags[3]) {
                                selectedSourceModes.add(Integer.valueOf(DeviceSourceDefinition.MODES.SD_3.getValue()));
                            }
                            if (featureFlags[4]) {
                                selectedSourceModes.add(Integer.valueOf(DeviceSourceDefinition.MODES.SD_4.getValue()));
                            }
                            if (featureFlags[14]) {
                                selectedSourceModes.add(Integer.valueOf(DeviceSourceDefinition.MODES.USB_1.getValue()));
                            }
                            if (featureFlags[15]) {
                                selectedSourceModes.add(Integer.valueOf(DeviceSourceDefinition.MODES.USB_2.getValue()));
                            }
                            if ((featureFlags[1] || featureFlags[2] || featureFlags[3] || featureFlags[4]) && (featureFlags[14] || featureFlags[15])) {
                                mFeatureFlag = 3;
                            } else if (featureFlags[1] || featureFlags[2] || featureFlags[3] || featureFlags[4]) {
                                mFeatureFlag = 1;
                            } else if (featureFlags[14] || featureFlags[15]) {
                                mFeatureFlag = 2;
                            } else {
                                mFeatureFlag = 3;
                            }
                        }
                        items.clear();
                        items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 0, zeroValue, emptyString, emptyString, zeroValue));
                        if (deviceManager.isConnected()) {
                            // Same NOSOURCE rule as the first branch, based on flags 0 and 1.
                            if (featureFlags != null && !featureFlags[1] && !featureFlags[0]) {
                                items.add(new RecentItemObject("NOSOURCE", emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 4, zeroValue, emptyString, emptyString, zeroValue));
                            } else {
                                String playbackmode = PreferencesUtils.getLastMode(appContext);
                                if (deviceManager != null) {
                                    if (currentDevice.deviceMode == 1) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (currentDevice.deviceMode == 2) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (playbackmode.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    }
                                }
                                try {
                                    Log.debug("AvatarConnect.SbxCardsManager", "testing alex moore  mDevice.NAME : " + currentDevice.deviceType + "  mDevice.FRIENDLY_NAME " + currentDevice.friendlyName);
                                    // The filtered query gets the quoted device type, historyCount
                                    // and the selectedSourceModes list built above.
                                    String[][] musicEntry = MusicHistoryManager.getRecentItemsFiltered("'" + currentDevice.deviceType + "'", appContext, historyCount, selectedSourceModes);
                                    if (musicEntry != null) {
                                        Log.debug("AvatarConnect.SbxCardsManager", "musicEntry.length " + String.valueOf(musicEntry.length));
                                        if (musicEntry.length < historyCount) {
                                            for (int x = 0; x < musicEntry.length; x++) {
                                                int mode = Integer.parseInt(musicEntry[x][3]);
                                                if (mode == DeviceSourceDefinition.MODES.SD_1.getValue() || mode == DeviceSourceDefinition.MODES.SD_2.getValue() || mode == DeviceSourceDefinition.MODES.SD_3.getValue() || mode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[0], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                } else if (mode == DeviceSourceDefinition.MODES.USB_1.getValue() || mode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[1], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                }
                                            }
                                            int placeholderCount = musicEntry.length <= (historyCount + 1) / 2 - 1 ? compactCount - musicEntry.length - 1 : historyCount - musicEntry.length;
                                            for (int x = 0; x < placeholderCount; x++) {
                                                items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 2, 1, zeroValue, emptyString, emptyString, zeroValue));
                                            }
                                        } else {
                                            musicEntry = MusicHistoryManager.getRecentItemsFiltered("'" + currentDevice.deviceType + "'", appContext, historyCount, selectedSourceModes);
                                            for (int x = 0; x < historyCount; x++) {
                                                int mode = Integer.parseInt(musicEntry[x][3]);
                                                if (mode == DeviceSourceDefinition.MODES.SD_1.getValue() || mode == DeviceSourceDefinition.MODES.SD_2.getValue() || mode == DeviceSourceDefinition.MODES.SD_3.getValue() || mode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[0], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                } else if (mode == DeviceSourceDefinition.MODES.USB_1.getValue() || mode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[1], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                // Offline carrier: unlike the other two branches, a shuffle row is
                                // added whether or not stored history exists, and no OFFLINE row
                                // is ever added.
                                long count = MusicHistoryManager.getItemCount("'" + getLastConnectedDeviceName() + "'", 3, appContext);
                                String[][] musicEntry = MusicHistoryManager.getRecentItemsFiltered("'" + getLastConnectedDeviceName() + "'", appContext, historyCount, selectedSourceModes);
                                Log.debug("AvatarConnect.SbxCardsManager", "count : " + count);
                                if (musicEntry != null && count != 0L) {
                                    String playbackmode = PreferencesUtils.getLastMode(appContext);
                                    if (currentDevice.deviceMode == 1) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (currentDevice.deviceMode == 2) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (playbackmode.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    }
                                } else {
                                    String playbackmode = PreferencesUtils.getLastMode(appContext);
                                    if (currentDevice.deviceMode == 1) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (currentDevice.deviceMode == 2) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (playbackmode.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    }
                                }
                                if (musicEntry != null && count != 0L) {
                                    Log.debug("AvatarConnect.SbxCardsManager", "musicEntry.length " + String.valueOf(musicEntry.length));
                                    if (musicEntry.length < historyCount) {
                                        for (int x = 0; x < musicEntry.length; x++) {
                                            int mode = Integer.parseInt(musicEntry[x][3]);
                                            if (mode == DeviceSourceDefinition.MODES.SD_1.getValue() || mode == DeviceSourceDefinition.MODES.SD_2.getValue() || mode == DeviceSourceDefinition.MODES.SD_3.getValue() || mode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
                                                items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[0], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                            } else if (mode == DeviceSourceDefinition.MODES.USB_1.getValue() || mode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
                                                items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[1], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                            }
                                        }
                                        int placeholderCount;
                                        if (musicEntry.length <= (historyCount + 1) / 2 - 1) {
                                            placeholderCount = compactCount - musicEntry.length - 1;
                                            Log.debug("AvatarConnect.SbxCardsManager", "card manager 1 " + placeholderCount);
                                        } else {
                                            placeholderCount = historyCount - musicEntry.length;
                                            Log.debug("AvatarConnect.SbxCardsManager", "card manager 2 " + placeholderCount);
                                        }
                                        for (int x = 0; x < placeholderCount; x++) {
                                            items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 2, 1, zeroValue, emptyString, emptyString, zeroValue));
                                        }
                                    } else {
                                        musicEntry = MusicHistoryManager.getRecentItemsFiltered("'" + currentDevice.deviceType + "'", appContext, historyCount, selectedSourceModes);
                                        if (historyCount > 0 && musicEntry != null) {
                                            for (int x = 0; x < historyCount; x++) {
                                                int mode = Integer.parseInt(musicEntry[x][3]);
                                                if (mode == DeviceSourceDefinition.MODES.SD_1.getValue() || mode == DeviceSourceDefinition.MODES.SD_2.getValue() || mode == DeviceSourceDefinition.MODES.SD_3.getValue() || mode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[0], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                } else if (mode == DeviceSourceDefinition.MODES.USB_1.getValue() || mode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[1], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Profile rows. Connected, the stored profile slots are read from the
                        // highest slot number down to 1, skipping names already collected and
                        // adding none once maxLastUsedCount names are held.
                        try {
                            if (deviceManager.isConnected()) {
                                int count = PreferencesUtils.getSbxProfileCount(context);
                                Log.debug("AvatarConnect.SbxCardsManager", "[SbxCardManager ] FacebookProfile count " + count);
                                ArrayList<Object> mLastUsedProfileArray = new ArrayList<Object>();
                                // First use: three slots are seeded and the count saved, so later
                                // loads read them back. Read from slot 3 down they give GameOn,
                                // Music, AudiophileBliss, in that order.
                                if (count == 0) {
                                    PreferencesUtils.setLastSbxProfile(appContext, "AudiophileBliss", 1);
                                    PreferencesUtils.setLastSbxProfile(appContext, "Music", 2);
                                    PreferencesUtils.setLastSbxProfile(appContext, "GameOn", 3);
                                    PreferencesUtils.setSbxProfileCount(appContext, 3);
                                    count = 3;
                                }
                                // containsString matches exactly, so a name stored twice with
                                // different case is collected twice.
                                for (int n = count; n > 0; --n) {
                                    String name = PreferencesUtils.getLastSbxProfile(context, n);
                                    if (containsString(mLastUsedProfileArray, name)) {
                                    } else {
                                        if (mLastUsedProfileArray.size() < maxLastUsedCount) {
                                            mLastUsedProfileArray.add(name);
                                        }
                                    }
                                }
                                // Blank row placed ahead of the profile rows.
                                items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 5, zeroValue, emptyString, emptyString, zeroValue));
                                for (int n = 0; n < mLastUsedProfileArray.size(); ++n) {
                                    // Each recognized name adds a row with the title and mini
                                    // thumbnail at that profile's getPosition index and the name
                                    // itself as the code name. BlasterX, SonicBass, Karaoke and
                                    // Night are not among the eight code names, so they take index
                                    // 0's title and thumbnail. A collected name matching none of
                                    // these branches adds no row.
                                    if (mLastUsedProfileArray.get(n).toString().equalsIgnoreCase("BlasterX")) {
                                        String name = context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "BlasterX", 0)]);
                                        items.add(new RecentItemObject(name, emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "BlasterX", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "BlasterX", zeroValue));
                                    } else if (mLastUsedProfileArray.get(n).toString().equalsIgnoreCase("AudiophileBliss")) {
                                        String name = context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "AudiophileBliss", 0)]);
                                        items.add(new RecentItemObject(name, emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "AudiophileBliss", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "AudiophileBliss", zeroValue));
                                    } else if (mLastUsedProfileArray.get(n).toString().equalsIgnoreCase("Music")) {
                                        String name = context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "Music", 0)]);
                                        items.add(new RecentItemObject(name, emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "Music", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "Music", zeroValue));
                                    } else if (mLastUsedProfileArray.get(n).toString().equalsIgnoreCase("Cinemania")) {
                                        String name = context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "Cinemania", 0)]);
                                        items.add(new RecentItemObject(name, emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "Cinemania", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "Cinemania", zeroValue));
                                    } else if (mLastUsedProfileArray.get(n).toString().equalsIgnoreCase("GameOn")) {
                                        String name = context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "GameOn", 0)]);
                                        items.add(new RecentItemObject(name, emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "GameOn", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "GameOn", zeroValue));
                                    } else if (mLastUsedProfileArray.get(n).toString().equalsIgnoreCase("SonicBass")) {
                                        String name = context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "SonicBass", 0)]);
                                        items.add(new RecentItemObject(name, emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "SonicBass", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "SonicBass", zeroValue));
                                    } else if (mLastUsedProfileArray.get(n).toString().equalsIgnoreCase("TVSeries")) {
                                        String name = context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "TVSeries", 0)]);
                                        items.add(new RecentItemObject(name, emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "TVSeries", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "TVSeries", zeroValue));
                                    } else if (mLastUsedProfileArray.get(n).toString().equalsIgnoreCase("Karaoke")) {
                                        String name = context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "Karaoke", 0)]);
                                        items.add(new RecentItemObject(name, emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "Karaoke", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "Karaoke", zeroValue));
                                    } else if (mLastUsedProfileArray.get(n).toString().equalsIgnoreCase("Night")) {
                                        String name = context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "Night", 0)]);
                                        items.add(new RecentItemObject(name, emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "Night", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "Night", zeroValue));
                                    } else if (mLastUsedProfileArray.get(n).toString().equalsIgnoreCase("PersonalSound1")) {
                                        String name = context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "PersonalSound1", 0)]);
                                        items.add(new RecentItemObject(name, emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "PersonalSound1", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "PersonalSound1", zeroValue));
                                    } else if (mLastUsedProfileArray.get(n).toString().equalsIgnoreCase("PersonalSound2")) {
                                        String name = context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "PersonalSound2", 0)]);
                                        items.add(new RecentItemObject(name, emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "PersonalSound2", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "PersonalSound2", zeroValue));
                                    } else if (mLastUsedProfileArray.get(n).toString().equalsIgnoreCase("PersonalSound3")) {
                                        String name = context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "PersonalSound3", 0)]);
                                        items.add(new RecentItemObject(name, emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "PersonalSound3", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "PersonalSound3", zeroValue));
                                    }
                                }
                            } else {
                                // Offline: a blank row and three fixed profile rows, Music,
                                // AudiophileBliss and Cinemania.
                                items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 5, zeroValue, emptyString, emptyString, zeroValue));
                                items.add(new RecentItemObject(context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "Music", 0)]), emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "Music", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "Music", zeroValue));
                                items.add(new RecentItemObject(context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "AudiophileBliss", 0)]), emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "AudiophileBliss", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "AudiophileBliss", zeroValue));
                                items.add(new RecentItemObject(context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "Cinemania", 0)]), emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "Cinemania", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "Cinemania", zeroValue));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // addedCount only tallies the source rows added below.
                            int addedCount = 0;
                            items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 2, zeroValue, emptyString, emptyString, zeroValue));
                            if (deviceManager.isConnected()) {
                                int count = PreferencesUtils.getSourceCount(context);
                                Log.debug("AvatarConnect.SbxCardsManager", "[SbxCardManager ] count " + count);
                                ArrayList<Object> mLastUsedSourceArray = new ArrayList<Object>();
                                // First use seeds three source slots and saves the count, the same
                                // way the profile slots are seeded above.
                                if (count == 0) {
                                    PreferencesUtils.setLastSource(appContext, "card_WIFI_AUDIO", 1);
                                    PreferencesUtils.setLastSource(appContext, "card_HDMI_1", 2);
                                    PreferencesUtils.setLastSource(appContext, "card_Bluetooth", 3);
                                    PreferencesUtils.setSourceCount(appContext, 3);
                                    count = 3;
                                }
                                for (int n = count; n > 0; --n) {
                                    String name = PreferencesUtils.getLastSource(context, n);
                                    if (containsString(mLastUsedSourceArray, name)) {
                                    } else {
                                        if (mLastUsedSourceArray.size() < maxLastUsedCount) {
                                            mLastUsedSourceArray.add(name);
                                        }
                                    }
                                }
                                for (int n = 0; n < mLastUsedSourceArray.size(); ++n) {
                                    Log.debug("AvatarConnect.SbxCardsManager", "[SbxCardManager ] mLastUsedSourceArray " + mLastUsedSourceArray.get(n).toString());
                                }
                                // A collected source becomes a row only when the current device
                                // reports support for it through the matching is...Supported
                                // field, so fewer rows than names may appear. Titles come from
                                // getCardDisplayName and icons from the fixed thumbnail indexes.
                                for (int n = 0; n < mLastUsedSourceArray.size(); ++n) {
                                    if (mLastUsedSourceArray.get(n).toString().equalsIgnoreCase("card_Bluetooth")) {
                                        if (currentDevice.isBluetoothSupported) {
                                            items.add(new RecentItemObject(getCardDisplayName("card_Bluetooth"), emptyString, emptyString, thumbnailResourceArray[2], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_Bluetooth", zeroValue));
                                            addedCount++;
                                        }
                                    } else if (mLastUsedSourceArray.get(n).toString().equalsIgnoreCase("card_HDMI_1")) {
                                        if (currentDevice.isHdmi1Supported) {
                                            items.add(new RecentItemObject(getCardDisplayName("card_HDMI_1"), emptyString, emptyString, thumbnailResourceArray[5], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_HDMI_1", zeroValue));
                                            addedCount++;
                                        }
                                    } else if (mLastUsedSourceArray.get(n).toString().equalsIgnoreCase("card_HDMI_2")) {
                                        if (currentDevice.isHdmi2Supported) {
                                            items.add(new RecentItemObject(getCardDisplayName("card_HDMI_2"), emptyString, emptyString, thumbnailResourceArray[5], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_HDMI_2", zeroValue));
                                            addedCount++;
                                        }
                                    } else if (mLastUsedSourceArray.get(n).toString().equalsIgnoreCase("card_HDMI_3")) {
                                        if (currentDevice.isHdmi3Supported) {
                                            items.add(new RecentItemObject(getCardDisplayName("card_HDMI_3"), emptyString, emptyString, thumbnailResourceArray[5], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_HDMI_3", zeroValue));
                                            addedCount++;
                                        }
                                    } else if (mLastUsedSourceArray.get(n).toString().equalsIgnoreCase("card_HDMI_4")) {
                                        if (currentDevice.isHdmi4Supported) {
                                            items.add(new RecentItemObject(getCardDisplayName("card_HDMI_4"), emptyString, emptyString, thumbnailResourceArray[5], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_HDMI_4", zeroValue));
                                            addedCount++;
                                        }
                                    } else if (mLastUsedSourceArray.get(n).toString().equalsIgnoreCase("card_AUX_1")) {
                                        if (currentDevice.isAux1Supported) {
                                            items.add(new RecentItemObject(getCardDisplayName("card_AUX_1"), emptyString, emptyString, thumbnailResourceArray[3], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_AUX_1", zeroValue));
                                            addedCount++;
                                        }
                                    } else if (mLastUsedSourceArray.get(n).toString().equalsIgnoreCase("card_OPTICAL_1")) {
                                        if (currentDevice.isOptical1Supported) {
                                            items.add(new RecentItemObject(getCardDisplayName("card_OPTICAL_1"), emptyString, emptyString, thumbnailResourceArray[10], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_OPTICAL_1", zeroValue));
                                            addedCount++;
                                        }
                                    } else if (mLastUsedSourceArray.get(n).toString().equalsIgnoreCase("card_OPTICAL_2")) {
                                        if (currentDevice.isOptical2Supported) {
                                            items.add(new RecentItemObject(getCardDisplayName("card_OPTICAL_2"), emptyString, emptyString, thumbnailResourceArray[10], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_OPTICAL_2", zeroValue));
                                            addedCount++;
                                        }
                                    } else if (mLastUsedSourceArray.get(n).toString().equalsIgnoreCase("card_RCA")) {
                                        if (currentDevice.isRcaSupported) {
                                            items.add(new RecentItemObject(getCardDisplayName("card_RCA"), emptyString, emptyString, thumbnailResourceArray[9], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_RCA", zeroValue));
                                            addedCount++;
                                        }
                                    } else if (mLastUsedSourceArray.get(n).toString().equalsIgnoreCase("card_ANDROID_TV")) {
                                        if (currentDevice.isAndroidTvSupported) {
                                            items.add(new RecentItemObject(getCardDisplayName("card_ANDROID_TV"), emptyString, emptyString, thumbnailResourceArray[13], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_ANDROID_TV", zeroValue));
                                            addedCount++;
                                        }
                                    } else if (mLastUsedSourceArray.get(n).toString().equalsIgnoreCase("card_HDMI_ARC")) {
                                        if (currentDevice.isHdmiArcSupported) {
                                            items.add(new RecentItemObject(getCardDisplayName("card_HDMI_ARC"), emptyString, emptyString, thumbnailResourceArray[5], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_HDMI_ARC", zeroValue));
                                            addedCount++;
                                        }
                                    } else if (mLastUsedSourceArray.get(n).toString().equalsIgnoreCase("card_WIFI_AUDIO")) {
                                        if (currentDevice.isWifiAudioSupported) {
                                            items.add(new RecentItemObject(getCardDisplayName("card_WIFI_AUDIO"), emptyString, emptyString, thumbnailResourceArray[8], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_WIFI_AUDIO", zeroValue));
                                            addedCount++;
                                        }
                                    }
                                }
                            } else {
                                // Offline: fixed card_WIFI_AUDIO, card_HDMI_1 and card_Bluetooth
                                // rows, added without support checks.
                                items.add(new RecentItemObject(getCardDisplayName("card_WIFI_AUDIO"), emptyString, emptyString, thumbnailResourceArray[8], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_WIFI_AUDIO", zeroValue));
                                items.add(new RecentItemObject(getCardDisplayName("card_HDMI_1"), emptyString, emptyString, thumbnailResourceArray[5], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_HDMI_1", zeroValue));
                                items.add(new RecentItemObject(getCardDisplayName("card_Bluetooth"), emptyString, emptyString, thumbnailResourceArray[2], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_Bluetooth", zeroValue));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Fallback for any other type: flags, the NOSOURCE rule and the shuffle
                        // row as in the first branch, but history uses the filtered query with
                        // selectedSourceModes, and fixed profile rows end the list.
                        if (deviceManager.isConnected()) {
                            featureFlags = deviceManager.getRemoteManager().getFeatureFlags();
                            if (featureFlags != null) {
                                if (featureFlags[0] && featureFlags[1]) {
                                    mFeatureFlag = 3;
                                } else if (featureFlags[0]) {
                                    mFeatureFlag = 1;
                                } else if (featureFlags[1]) {
                                    mFeatureFlag = 2;
                                } else {
                                    mFeatureFlag = 3;
                                }
                            }
                        }
                        items.clear();
                        items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 0, zeroValue, emptyString, emptyString, zeroValue));
                        if (deviceManager.isConnected()) {
                            if (featureFlags != null && !featureFlags[1] && !featureFlags[0]) {
                                items.add(new RecentItemObject("NOSOURCE", emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 4, zeroValue, emptyString, emptyString, zeroValue));
                            } else {
                                String playbackmode = PreferencesUtils.getLastMode(appContext);
                                if (deviceManager != null) {
                                    if (currentDevice.deviceMode == 1) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (currentDevice.deviceMode == 2) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (playbackmode.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    }
                                }
                                try {
                                    String[][] musicEntry = MusicHistoryManager.getRecentItemsFiltered("'" + currentDevice.deviceType + "'", appContext, historyCount, selectedSourceModes);
                                    if (musicEntry != null) {
                                        Log.debug("AvatarConnect.SbxCardsManager", "musicEntry.length " + String.valueOf(musicEntry.length));
                                        if (musicEntry.length < historyCount) {
                                            for (int x = 0; x < musicEntry.length; x++) {
                                                int mode = Integer.parseInt(musicEntry[x][3]);
                                                if (mode == DeviceSourceDefinition.MODES.SD_1.getValue() || mode == DeviceSourceDefinition.MODES.SD_2.getValue() || mode == DeviceSourceDefinition.MODES.SD_3.getValue() || mode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[0], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                } else if (mode == DeviceSourceDefinition.MODES.USB_1.getValue() || mode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[1], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                }
                                            }
                                            int placeholderCount = musicEntry.length <= (historyCount + 1) / 2 - 1 ? compactCount - musicEntry.length - 1 : historyCount - musicEntry.length;
                                            for (int x = 0; x < placeholderCount; x++) {
                                                items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 2, 1, zeroValue, emptyString, emptyString, zeroValue));
                                            }
                                        } else {
                                            musicEntry = MusicHistoryManager.getRecentItemsFiltered("'" + currentDevice.deviceType + "'", appContext, historyCount, selectedSourceModes);
                                            for (int x = 0; x < historyCount; x++) {
                                                int mode = Integer.parseInt(musicEntry[x][3]);
                                                if (mode == DeviceSourceDefinition.MODES.SD_1.getValue() || mode == DeviceSourceDefinition.MODES.SD_2.getValue() || mode == DeviceSourceDefinition.MODES.SD_3.getValue() || mode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[0], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                } else if (mode == DeviceSourceDefinition.MODES.USB_1.getValue() || mode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[1], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                long count = MusicHistoryManager.getItemCount("'" + getLastConnectedDeviceName() + "'", 3, appContext);
                                String[][] musicEntry = MusicHistoryManager.getRecentItemsFiltered("'" + getLastConnectedDeviceName() + "'", appContext, historyCount, selectedSourceModes);
                                Log.debug("AvatarConnect.SbxCardsManager", "count : " + count);
                                if (musicEntry != null && count != 0L) {
                                    String playbackmode = PreferencesUtils.getLastMode(appContext);
                                    if (currentDevice.deviceMode == 1) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (currentDevice.deviceMode == 2) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else if (playbackmode.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.sd_music), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[0], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    } else {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.recent_shuffle_all), context.getResources().getString(R.string.usb_playback), emptyString, SbxCardsManager.getBackgroundResource(19), thumbnailResourceArray[1], zeroValue, 1, 1, zeroValue, emptyString, emptyString, zeroValue));
                                    }
                                }
                                if (musicEntry != null && count != 0L) {
                                    Log.debug("AvatarConnect.SbxCardsManager", "musicEntry.length " + String.valueOf(musicEntry.length));
                                    if (musicEntry.length < historyCount) {
                                        for (int x = 0; x < musicEntry.length; x++) {
                                            int mode = Integer.parseInt(musicEntry[x][3]);
                                            if (mode == DeviceSourceDefinition.MODES.SD_1.getValue() || mode == DeviceSourceDefinition.MODES.SD_2.getValue() || mode == DeviceSourceDefinition.MODES.SD_3.getValue() || mode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
                                                items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[0], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                            } else if (mode == DeviceSourceDefinition.MODES.USB_1.getValue() || mode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
                                                items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[1], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                            }
                                        }
                                        int placeholderCount;
                                        if (musicEntry.length <= (historyCount + 1) / 2 - 1) {
                                            placeholderCount = compactCount - musicEntry.length - 1;
                                            Log.debug("AvatarConnect.SbxCardsManager", "card manager 1 " + placeholderCount);
                                        } else {
                                            placeholderCount = historyCount - musicEntry.length;
                                            Log.debug("AvatarConnect.SbxCardsManager", "card manager 2 " + placeholderCount);
                                        }
                                        for (int x = 0; x < placeholderCount; x++) {
                                            items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 2, 1, zeroValue, emptyString, emptyString, zeroValue));
                                        }
                                    } else {
                                        musicEntry = MusicHistoryManager.getRecentItemsFiltered("'" + currentDevice.deviceType + "'", appContext, historyCount, selectedSourceModes);
                                        if (historyCount > 0 && musicEntry != null) {
                                            for (int x = 0; x < historyCount; x++) {
                                                int mode = Integer.parseInt(musicEntry[x][3]);
                                                if (mode == DeviceSourceDefinition.MODES.SD_1.getValue() || mode == DeviceSourceDefinition.MODES.SD_2.getValue() || mode == DeviceSourceDefinition.MODES.SD_3.getValue() || mode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[0], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                } else if (mode == DeviceSourceDefinition.MODES.USB_1.getValue() || mode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
                                                    items.add(new RecentItemObject(musicEntry[x][0], musicEntry[x][1], SbxCardsManager.getFirstLetter(musicEntry[x][0]), SbxCardsManager.getBackgroundResource(Integer.parseInt(musicEntry[x][2])), thumbnailResourceArray[1], Integer.parseInt(musicEntry[x][2]), 1, 1, Integer.parseInt(musicEntry[x][4]), musicEntry[x][5], musicEntry[x][6], mode));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    items.add(new RecentItemObject("OFFLINE", emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 4, zeroValue, emptyString, emptyString, zeroValue));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Connected source rows follow the same rules as in the first branch.
                        if (deviceManager.isConnected()) {
                            try {
                                items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 2, zeroValue, emptyString, emptyString, zeroValue));
                                items.add(new RecentItemObject(context.getResources().getString(R.string.bluetooth), emptyString, emptyString, thumbnailResourceArray[2], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_", zeroValue));
                                if (featureFlags != null) {
                                    if (featureFlags[2]) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.aux_playback), emptyString, emptyString, thumbnailResourceArray[3], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_", zeroValue));
                                    } else {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.aux_playback), emptyString, emptyString, thumbnailResourceArray[3], zeroValue, zeroValue, 3, 3, zeroValue, emptyString, "card_", zeroValue));
                                    }
                                    if (featureFlags[3]) {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.usb_speaker), emptyString, emptyString, thumbnailResourceArray[4], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_", zeroValue));
                                    } else {
                                        items.add(new RecentItemObject(context.getResources().getString(R.string.usb_speaker), emptyString, emptyString, thumbnailResourceArray[4], zeroValue, zeroValue, 2, 3, zeroValue, emptyString, "card_", zeroValue));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Offline source rows here are the carrier branch's offline set,
                            // card_WIFI_AUDIO, card_HDMI_1 and card_Bluetooth, not the first
                            // branch's three.
                            items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 2, zeroValue, emptyString, emptyString, zeroValue));
                            items.add(new RecentItemObject(getCardDisplayName("card_WIFI_AUDIO"), emptyString, emptyString, thumbnailResourceArray[8], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_WIFI_AUDIO", zeroValue));
                            items.add(new RecentItemObject(getCardDisplayName("card_HDMI_1"), emptyString, emptyString, thumbnailResourceArray[5], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_HDMI_1", zeroValue));
                            items.add(new RecentItemObject(getCardDisplayName("card_Bluetooth"), emptyString, emptyString, thumbnailResourceArray[2], zeroValue, zeroValue, 1, 3, zeroValue, emptyString, "card_Bluetooth", zeroValue));
                        }
                        try {
                            // Profile rows are the same whatever the connection state: a blank
                            // row, then AudiophileBliss, Music and GameOn at positions 0, 1 and 3.
                            items.add(new RecentItemObject(emptyString, emptyString, emptyString, zeroValue, zeroValue, zeroValue, 1, 5, zeroValue, emptyString, emptyString, zeroValue));
                            items.add(new RecentItemObject(context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "AudiophileBliss", 0)]), emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "AudiophileBliss", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "AudiophileBliss", zeroValue));
                            items.add(new RecentItemObject(context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "Music", 0)]), emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "Music", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "Music", zeroValue));
                            items.add(new RecentItemObject(context.getResources().getString(SbxProfileMainCards.titleResource[SbxProfileMainCards.getPosition(context, "GameOn", 0)]), emptyString, emptyString, SbxProfileMainCards.miniThumbnailResource[SbxProfileMainCards.getPosition(context, "GameOn", 0)], zeroValue, zeroValue, 1, 7, zeroValue, emptyString, "GameOn", zeroValue));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The same list object is returned on every call, including when currentDevice is null
            // and nothing was rebuilt.
            return items;
        }

    }

    /**
     * Stores the application context rather than the one passed in, so the static field keeps no
     * screen-level context alive. The device manager and its current device are stored before
     * loadAllCardsInfo because SourcePage and OutputSourcePage read both while loading, and
     * initialized becomes true only after the load. Calling init again replaces the device
     * snapshot and reloads every list.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        deviceManager = SbxDeviceManager.getInstance();
        currentDevice = deviceManager.getDevice();
        loadAllCardsInfo(context);
        initialized = true;
        Log.debug("AvatarConnect.SbxCardsManager", "[init]");
    }

    /**
     * True when list holds an element equal to name by equals, so the test is case-sensitive,
     * unlike the equalsIgnoreCase matching elsewhere. A null or empty list gives false. Each pass
     * asks indexOf about the whole list, so the first pass already decides the result.
     */
    public static boolean containsString(ArrayList list, String name) {
        if (list == null || list.size() == 0) {
            return false;
        }
        for (int n = 0; n < list.size(); n++) {
            if (list.indexOf(name) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a source mode from the card tables to a DeviceMode value. Example: card_OPTICAL_1 has
     * mode 25 in SourcePage's carrier table, which gives OPTICAL_PLAYBACK. Any unlisted value,
     * including the -1 of header_ and line_ entries, gives the BLUETOOTH value, the same as 0.
     */
    public static int getDeviceModeValue(int index) {
        int n;
        switch (index) {
            case 0:
                n = DeviceMode.MODES.BLUETOOTH.getValue();
                break;
            case 1:
                n = DeviceMode.MODES.SD_PLAYBACK.getValue();
                break;
            case 2:
                n = DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue();
                break;
            case 3:
                n = DeviceMode.MODES.AUX_PLAYBACK.getValue();
                break;
            case 23:
                n = DeviceMode.MODES.HDMI_PLAYBACK.getValue();
                break;
            case 24:
                n = DeviceMode.MODES.RCA_PLAYBACK.getValue();
                break;
            case 25:
                n = DeviceMode.MODES.OPTICAL_PLAYBACK.getValue();
                break;
            case 26:
                n = DeviceMode.MODES.OTT_PLAYBACK.getValue();
                break;
            case 27:
                n = DeviceMode.MODES.HDMI_ARC_PLAYBACK.getValue();
                break;
            case 28:
                n = DeviceMode.MODES.WIFI_PLAYBACK.getValue();
                break;
            default:
                n = DeviceMode.MODES.BLUETOOTH.getValue();
                break;
        }
        return n;
    }

    /**
     * Gives a card's number within its own group: card_HDMI_1 to card_HDMI_4 become 0 to 3, the
     * two optical cards 0 and 1, and card_AUX_1 0. Every other name also gives 0, so 0 alone does
     * not show that the name was recognized. codeName must be non-null.
     */
    public static int getCardIndex(String codeName) {
        int defaultValue = 0;
        if (codeName.equalsIgnoreCase("card_HDMI_1")) {
            defaultValue = 0;
        } else if (codeName.equalsIgnoreCase("card_HDMI_2")) {
            defaultValue = 1;
        } else if (codeName.equalsIgnoreCase("card_HDMI_3")) {
            defaultValue = 2;
        } else if (codeName.equalsIgnoreCase("card_HDMI_4")) {
            defaultValue = 3;
        } else if (codeName.equalsIgnoreCase("card_OPTICAL_1")) {
            defaultValue = 0;
        } else if (codeName.equalsIgnoreCase("card_OPTICAL_2")) {
            defaultValue = 1;
        } else if (codeName.equalsIgnoreCase("card_AUX_1")) {
            defaultValue = 0;
        }
        return defaultValue;
    }

    /**
     * Reloads all six card classes in a fixed order, each under its own locks, then clears
     * cardsLoadPending. It is synchronized on the SbxCardsManager class, so two full loads never
     * interleave, and getFirstLetter shares that lock. The source pages read deviceManager and
     * currentDevice, which init sets before calling this.
     */
    public static synchronized void loadAllCardsInfo(Context context) {

        Log.error("AvatarConnect.SbxCardsManager", "[loadAllCardsInfo]");
        SbxProfileMainCards.loadItems(context);
        SbxProfilePreviewCards.loadItems(context);
        SpeakerSmartVolumeCards.loadItems(context);
        SourcePage.loadItems(context);
        OutputSourcePage.loadItems(context);
        VoicingCards.loadItems(context);

        cardsLoadPending = false;
    }

    /**
     * Runs if the garbage collector reclaims an instance of this class and only writes a log line;
     * none of the static state is touched.
     */
    @Override
    protected void finalize() {
        Log.error("AvatarConnect.SbxCardsManager", "[finalize]");
    }
}
