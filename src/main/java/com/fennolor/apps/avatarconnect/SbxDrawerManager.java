/*
 * Builds and queries the navigation drawer's row model. reload copies one of two fixed row tables
 * into four parallel public lists, where index i of titleIdList, viewIdList, keyList and
 * iconIdList describes the same row. The device passed to reload picks the table, and the device
 * and manager are kept in static fields so that indexOfKey and keyForViewId can rebuild the lists
 * on demand when they find them empty. The selected row is held as a key string, currentKey, which
 * indexOfKey maps back to a list position. Rows whose key starts with title_ are section headers,
 * and isTitle reports them.
 */
package com.fennolor.apps.avatarconnect;

import android.content.Context;

import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.ArrayList;

public class SbxDrawerManager {
    /**
     * Last arguments given to reload. Both start null, so a lazy reload before any explicit one
     * builds the sbx table.
     */
    private static SbxDeviceManager deviceManager = null;
    private static SbxDevice device = null;

    // Drawer
    public static class NavDrawer {

        /**
         * Legacy table, one of four parallel 12-entry arrays (with legacyViewIds, keys and
         * legacyIconResIds). Entry i of each array forms one row, so an entry added or removed in
         * one array must be matched in the other three. The title_NULL header row has 0 here.
         */
        private static final int[] legacyTitleResIds = {
                // main
                R.string.nav_favorites,
                R.string.nav_source,
                // manage storage
                R.string.nav_music,
                R.string.sd_card,
                R.string.usb_drive,
                // our features
                R.string.nav_sounding,
                R.string.nav_sound_experience,
                R.string.nav_setup,
                R.string.nav_connection,
                // sub
                0,
                R.string.nav_settings,
                R.string.nav_about
        };

        /**
         * Every header row (key starting with title_) carries 0 here. keyForViewId matches clicked
         * ids against these values.
         */
        private static final int[] legacyViewIds = {
                // main
                R.id.navdrawer_home,
                R.id.navdrawer_source,
                // manage storage
                0,
                R.id.navdrawer_sdcard,
                R.id.navdrawer_usbdrive,
                // our features
                0,
                R.id.navdrawer_sbxeffects,
                0,
                R.id.navdrawer_connection,
                // sub
                0,
                R.id.navdrawer_settings,
                R.id.navdrawer_about
        };

        /**
         * The same key (home, source, sbxeffects, connection, settings, about) sits at different
         * indexes in the legacy and sbx tables, so after a reload a position must be looked up by
         * key rather than reused.
         */
        private static final String keys[] = {
                // main
                "home",
                "source",
                // manage storage
                "title_music",
                "sdcard",
                "usbdrive",
                // our features
                "title_sounding",
                "sbxeffects",
                "title_setup",
                "connection",
                // sub
                "title_NULL",
                "settings",
                "about"
        };

        /**
         * Holds 0 for every header and for the connection, settings and about rows.
         */
        private static final int[] legacyIconResIds = {
                // main
                R.drawable.svg_ic_home_normal,
                R.drawable.svg_ic_source_normal,
                // manage storage
                0,
                R.drawable.svg_ic_sd_card_normal,
                R.drawable.svg_ic_flashdrive_normal,
                // our features
                0,
                R.drawable.ic_sound_experience,
                0,
                0,
                // sub
                0,
                0,
                0
        };

        /**
         * Sbx table: titleResIds, viewIds, keys2 and iconResIds each have 11 entries, kept
         * parallel like the legacy arrays. It has a single music_folder row where the legacy table
         * has the storage rows, and it adds a bass row.
         */
        private static final int[] titleResIds = {
                // main
                R.string.nav_favorites,
                R.string.nav_source,
                R.string.nav_music_folder,
                // our features
                R.string.nav_sounding,
                R.string.nav_sound_experience,
                R.string.nav_setup,
                R.string.nav_connection,
                R.string.nav_bass,
                // sub
                0,
                R.string.nav_settings,
                R.string.nav_about
        };

        private static final int[] viewIds = {
                // main
                R.id.navdrawer_home,
                R.id.navdrawer_source,
                R.id.navdrawer_music_folder,
                // our features
                0,
                R.id.navdrawer_sbxeffects,
                0,
                R.id.navdrawer_connection,
                R.id.navdrawer_bass,
                // sub
                0,
                R.id.navdrawer_settings,
                R.id.navdrawer_about
        };

        private static final String keys2[] = {
                // main
                "home",
                "source",
                "music_folder",
                // our features
                "title_sounding",
                "sbxeffects",
                "title_setup",
                "connection",
                "bass",
                // sub
                "title_NULL",
                "settings",
                "about"
        };

        private static final int[] iconResIds = {
                // main
                R.drawable.svg_ic_home_normal,
                R.drawable.svg_ic_source_normal,
                R.drawable.svg_ic_music_normal,
                // our features
                0,
                R.drawable.svg_ic_xfi_normal,
                0,
                R.drawable.svg_ic_connectspk_normal,
                R.drawable.svg_ic_subwoofer_normal,
                // sub
                0,
                0,
                0
        };

        /**
         * Public row model shared with callers. reload clears and refills all four lists together
         * while holding the titleIdList and keyList locks, so readers lock keyList, as the methods
         * here do, to avoid seeing a half-built list.
         */
        public static ArrayList<Integer> titleIdList = new ArrayList<Integer>();
        public static ArrayList<Integer> viewIdList = new ArrayList<Integer>();
        public static ArrayList<String> keyList = new ArrayList<String>();
        public static ArrayList<Integer> iconIdList = new ArrayList<Integer>();

        /**
         * Taken under the keyList lock, so the count cannot be read while reload is partway
         * through.
         */
        public static int size() {
            synchronized (keyList) {
                return keyList.size();
            }
        }

        /**
         * Starts as home, which is the first key of both tables, so indexOfKey finds row 0 until
         * setCurrentKey changes it.
         */
        private static String currentKey = keys[0];

        /**
         * Returns the row index of currentKey, matched case-insensitively, or defaultIndex when no
         * row has it. An empty list first triggers a reload with the stored device. Example: with
         * the sbx table and currentKey connection, the loop stops at index 6; the legacy table
         * puts connection at 8.
         */
        public static int indexOfKey(Context context, int defaultIndex) {
            boolean emptyList = false;
            synchronized (keyList) {
                emptyList = keyList.isEmpty();
            }
            if (emptyList) {
                reload(context, deviceManager, device);
            }

            String theKey = getCurrentKey(context);
            synchronized (keyList) {
                for (int i = 0; i < keyList.size(); i++) {
                    try {
                        // Only a null list entry would throw here; the catch logs it and the scan
                        // moves on to the next row.
                        if (keyList.get(i).equalsIgnoreCase(theKey)) {
                            defaultIndex = i;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return defaultIndex;
        }

        /**
         * The context is not read. The key lives only in the static field, so it does not survive
         * the process ending.
         */
        public static String getCurrentKey(Context context) {
            return currentKey;
        }

        /**
         * Replaces the four lists with one table chosen by device.deviceType; a null device gets
         * the sbx table. The device and manager are stored so that later lazy reloads from indexOfKey
         * and keyForViewId reuse them.
         */
        public static void reload(
                Context context,
                SbxDeviceManager deviceManager,
                SbxDevice device
        ) {
            // Stored before the lists are rebuilt, so later lazy reloads use this same device.
            SbxDrawerManager.deviceManager = deviceManager;
            SbxDrawerManager.device = device;
            // Locks are taken in the order titleIdList, then keyList. viewIdList and iconIdList
            // are guarded by these two locks rather than their own.
            synchronized (titleIdList) {
                synchronized (keyList) {
                    titleIdList.clear();
                    viewIdList.clear();
                    keyList.clear();
                    iconIdList.clear();
                    // The sonic-carrier test comes first, so a type that also passes isLegacyModel
                    // still gets the sbx table. Only a non-null, non-sonic-carrier legacy model
                    // gets the legacy table, and every other type falls back to sbx.
                    if (device == null || DeviceUtils.isSonicCarrier(device.deviceType)) {
                        // sbx
                        for (int i = 0; i < keys2.length; i++) {
                            try {
                                titleIdList.add(titleResIds[i]);
                                viewIdList.add(viewIds[i]);
                                keyList.add(keys2[i]);
                                iconIdList.add(iconResIds[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // legacy
                        if (DeviceUtils.isLegacyModel(device.deviceType)) {
                            for (int i = 0; i < keys.length; i++) {
                                try {
                                    titleIdList.add(legacyTitleResIds[i]);
                                    viewIdList.add(legacyViewIds[i]);
                                    keyList.add(keys[i]);
                                    iconIdList.add(legacyIconResIds[i]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // sbx
                            for (int i = 0; i < keys2.length; i++) {
                                try {
                                    titleIdList.add(titleResIds[i]);
                                    viewIdList.add(viewIds[i]);
                                    keyList.add(keys2[i]);
                                    iconIdList.add(iconResIds[i]);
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
         * Stores any string, even one absent from the current table; indexOfKey then returns its
         * default.
         */
        public static void setCurrentKey(Context context, String key) {
            currentKey = key;
        }

        /**
         * True when the row's key starts with title_ (case-sensitive), marking a section header.
         * An index outside the list throws inside the try and yields false.
         */
        public static boolean isTitle(int mIndex) {
            try {
                synchronized (keyList) {
                    String key = keyList.get(mIndex);
                    if (key.startsWith("title_")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Maps a clicked view id to its row key by scanning viewIdList in order and returning the
         * first match, or row 0 when none matches. Example: in the sbx table, navdrawer_bass sits
         * at index 7 and returns bass. A viewId of 0 matches the first header row, title_sounding
         * in the sbx table, since headers carry 0.
         */
        public static String keyForViewId(Context context, int viewId) {
            // If either list is empty, the lists are first rebuilt from the stored device.
            if (titleIdList.isEmpty() || keyList.isEmpty()) {
                reload(context, deviceManager, device);
            }

            synchronized (keyList) {
                for (int i = 0; i < viewIdList.size(); i++) {
                    try {
                        // viewIdList holds Integer objects, so == here unboxes the entry and
                        // compares values.
                        if (viewIdList.get(i) == viewId) {
                            return keyList.get(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The fallback is row 0, which is home in both tables.
                return keyList.get(0);
            }
        }

    }

}
