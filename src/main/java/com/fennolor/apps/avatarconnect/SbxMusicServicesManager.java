/*
 * Keeps two card lists for the music screen. Each is a set of parallel public lists (icon id,
 * title, key, description, subtitle), where index i of every list describes one card. init stores
 * the application context and the current device from the SbxDeviceManager singleton in static
 * fields, then loadAllCards rebuilds MusicServices and then SpotifyPreset. Both loaders read those
 * static fields and build nothing while deviceManager is null, so init must run before either list
 * can hold cards. A card's kind is told by its key prefix: card_, header_ or line_.
 */
package com.fennolor.apps.avatarconnect;

import android.content.Context;

import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.ArrayList;

public class SbxMusicServicesManager {
    private static boolean initialized = false;
    private static Context appContext = null;
    /**
     * Static state set by init and read by both nested loaders.
     */
    private static SbxDeviceManager deviceManager = null;
    private static SbxDevice device = null;

    /**
     * Stores the application context so the static field does not hold on to an activity. The
     * passed context is still used for string lookups during this first load.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();

        // create
        SbxDeviceManager deviceManager = SbxDeviceManager.getInstance();
        // The device is captured once here. loadAllCards reuses it on every later call, so a
        // different device is picked up only by calling init again.
        SbxDevice device = deviceManager.getDevice();

        // set references
        SbxMusicServicesManager.deviceManager = deviceManager;
        // Both statics are set before loadAllCards runs, because the loaders produce empty lists
        // while deviceManager is null.
        SbxMusicServicesManager.device = device;

        // load all cards
        loadAllCards(context);

        initialized = true;
        Log.debug("AvatarConnect.SbxMusicServicesManager", "[init]");
    }

    /**
     * Synchronized on the class, so two reloads cannot interleave. MusicServices is rebuilt before
     * SpotifyPreset, and each takes its own list locks.
     */
    public static synchronized void loadAllCards(Context context) {
        Log.error("AvatarConnect.SbxMusicServicesManager", "[loadAllCardsInfo]");

        // card - MusicServices
        MusicServices.loadCards(context);
        // card - SpotifyPreset
        SpotifyPreset.loadCards(context);
    }

    public static class SpotifyPreset {
        /**
         * Number of preset cards to build. loadCards replaces it with a non-zero
         * device.spotifyPresetCount and otherwise keeps the last value. For example, after one
         * device reports 2, a later device reporting 0 still gets 2.
         */
        public static int count = 3;

        /**
         * Three-entry tables, parallel with titleResIds, keys, descResIds and subtitles, so rows
         * exist only for indexes 0 to 2. A count above 3 makes the extra iterations throw
         * ArrayIndexOutOfBoundsException on this first array read, before any list is appended, so
         * the lists stay aligned.
         */
        private static final int[] iconResIds = {
                R.drawable.svg_icn_spotify_x48,
                R.drawable.svg_icn_spotify_x48,
                R.drawable.svg_icn_spotify_x48,
        };

        private static final int[] titleResIds = {
                R.string.spotify_playlist,
                R.string.spotify_playlist,
                R.string.spotify_playlist,
        };

        private static final String keys[] = {
                "card_SPOTIFY_PRESET_1",
                "card_SPOTIFY_PRESET_2",
                "card_SPOTIFY_PRESET_3",
        };

        private static final int[] descResIds = {
                R.string.desc_empty,
                R.string.desc_empty,
                R.string.desc_empty,
        };

        private static final String[] subtitles = {
                "",
                "",
                "",
        };

        /**
         * Parallel outputs of loadCards. Titles and descriptions are stored as resolved strings,
         * not resource ids.
         */
        public static ArrayList<Integer> iconIdList = new ArrayList<Integer>();
        public static ArrayList<String> titleList = new ArrayList<String>();
        public static ArrayList<String> keyList = new ArrayList<String>();
        public static ArrayList<String> descriptionList = new ArrayList<String>();
        public static ArrayList<String> subtitleList = new ArrayList<String>();

        /**
         * Clears and refills the five lists under the titleList and keyList locks. No cards are
         * built while deviceManager is null, and a null device leaves count unchanged. Example:
         * with count 3, the titles are the playlist string followed by 1, 2 and 3, and the keys
         * are card_SPOTIFY_PRESET_1 to card_SPOTIFY_PRESET_3.
         */
        public static void loadCards(Context context) {
            synchronized (titleList) {
                synchronized (keyList) {
                    iconIdList.clear();
                    titleList.clear();
                    keyList.clear();
                    descriptionList.clear();
                    subtitleList.clear();

                    if (device != null) {
                        // Zero counts as no report and keeps the current count. A negative value
                        // is accepted and makes the loop below run no times.
                        if (device.spotifyPresetCount != 0) {
                            count = device.spotifyPresetCount;
                        }
                    }

                    if (deviceManager != null) {
                        for (int i = 0; i < count; i++) {
                            try {
                                iconIdList.add(iconResIds[i]);
                                // i + 1 gives the one-based slot number appended to the shared
                                // playlist title, which is the only part that differs between the
                                // titles.
                                titleList.add(
                                        context.getResources().getString(titleResIds[i]) +
                                                " " +
                                                String.valueOf(i + 1)
                                );
                                keyList.add(keys[i]);
                                descriptionList.add(context.getResources().getString(descResIds[i]));
                                subtitleList.add(subtitles[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Every key built here starts with card_, so this is true for any index in range. An
         * out-of-range index throws inside the try and yields false.
         */
        public static boolean isCard(int mIndex) {
            try {
                synchronized (keyList) {
                    String key = keyList.get(mIndex);
                    if (key.startsWith("card_")) {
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
    }


    /**
     * Only sonic-carrier devices get any rows, and whether the header and Spotify rows appear
     * depends on the flags below.
     */
    public static class MusicServices {
        /**
         * Read at load time: the card_SPOTIFY row appears only when spotifyEnabled is true, and
         * the header_MUSIC_SERVICES row only when musicServicesCount is at least 1. Changing
         * either flag has no effect until loadCards runs again.
         */
        public static boolean spotifyEnabled = false;
        public static int musicServicesCount = 0;

        /**
         * Three-entry tables, parallel with titleResIds, keys, descResIds and subtitles, and
         * walked in this order by loadCards.
         */
        private static final int[] iconResIds = {
                R.drawable.svg_icn_my_music,
                R.drawable.transparent,
                R.drawable.svg_icn_spotify_x48,
        };

        private static final int[] titleResIds = {
                R.string.my_music,
                R.string.music_services,
                R.string.spotify,
        };

        private static final String keys[] = {
                "card_MY_MUSIC",
                "header_MUSIC_SERVICES",
                "card_SPOTIFY",
        };

        private static final int[] descResIds = {
                R.string.desc_empty,
                R.string.desc_empty,
                R.string.desc_empty,
        };

        private static final String[] subtitles = {
                "",
                "",
                "",
        };

        public static ArrayList<Integer> iconIdList = new ArrayList<Integer>();
        public static ArrayList<String> titleList = new ArrayList<String>();
        public static ArrayList<String> keyList = new ArrayList<String>();
        public static ArrayList<String> descriptionList = new ArrayList<String>();
        public static ArrayList<String> subtitleList = new ArrayList<String>();

        /**
         * Rebuilds the five lists in table order, keeping only the rows the flags allow, so list
         * positions shift when a row is dropped. Example: with spotifyEnabled true and
         * musicServicesCount 0, the keys are card_MY_MUSIC at 0 and card_SPOTIFY at 1; with both
         * flags set, card_SPOTIFY moves to 2. A non-sonic-carrier device, or a null device or
         * manager, leaves all lists empty.
         */
        public static void loadCards(Context context) {
            synchronized (titleList) {
                synchronized (keyList) {
                    iconIdList.clear();
                    titleList.clear();
                    keyList.clear();
                    descriptionList.clear();
                    subtitleList.clear();

                    // device.deviceType is read outside the try, so device is checked along with
                    // deviceManager.
                    if (deviceManager != null && device != null) {
                        if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                            for (int i = 0; i < keys.length; i++) {
                                try {
                                    // Keys are compared case-insensitively; card_MY_MUSIC matches
                                    // neither test and falls through to the unconditional branch.
                                    if (keys[i].equalsIgnoreCase("card_SPOTIFY")) {
                                        if (spotifyEnabled) {
                                            iconIdList.add(iconResIds[i]);
                                            titleList.add(context.getResources().getString(titleResIds[i]));
                                            keyList.add(keys[i]);
                                            descriptionList.add(context.getResources().getString(descResIds[i]));
                                            subtitleList.add(subtitles[i]);
                                        }
                                    } else if (keys[i].equalsIgnoreCase("header_MUSIC_SERVICES")) {
                                        if (musicServicesCount >= 1) {
                                            iconIdList.add(iconResIds[i]);
                                            titleList.add(context.getResources().getString(titleResIds[i]));
                                            keyList.add(keys[i]);
                                            descriptionList.add(context.getResources().getString(descResIds[i]));
                                            subtitleList.add(subtitles[i]);
                                        }
                                    } else {
                                        iconIdList.add(iconResIds[i]);
                                        titleList.add(context.getResources().getString(titleResIds[i]));
                                        keyList.add(keys[i]);
                                        descriptionList.add(context.getResources().getString(descResIds[i]));
                                        subtitleList.add(subtitles[i]);
                                    }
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
         * None of the keys built here starts with line_, so rows from loadCards test false, as
         * does an out-of-range index.
         */
        public static boolean isLine(int mIndex) {
            try {
                synchronized (keyList) {
                    String key = keyList.get(mIndex);
                    if (key.startsWith("line_")) {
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
         * Among the keys built here, only header_MUSIC_SERVICES matches, and it sits at index 1
         * when present, right after card_MY_MUSIC.
         */
        public static boolean isHeader(int mIndex) {
            try {
                synchronized (keyList) {
                    String key = keyList.get(mIndex);
                    if (key.startsWith("header_")) {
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
         * True for card_MY_MUSIC and card_SPOTIFY. Indexes must come from the current keyList,
         * since a skipped row shifts the positions of the rows after it.
         */
        public static boolean isCard(int mIndex) {
            try {
                synchronized (keyList) {
                    String key = keyList.get(mIndex);
                    if (key.startsWith("card_")) {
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
    }
}
