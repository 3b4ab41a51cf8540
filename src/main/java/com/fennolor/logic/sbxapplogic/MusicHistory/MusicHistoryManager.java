/*
 * Records played tracks per device in a local history database and reads them back, all through
 * static methods. Each database method creates a new MusicHistoryDatabase in the shared static
 * field, opens it, makes its calls and closes it. The methods are synchronized on the class, so
 * only one call uses that field at a time. getSourceMode turns an app type and item index into the
 * mode value used as a lookup key, and recordPlay uses it to update an existing row or insert a
 * new one. Exceptions are printed and swallowed, so callers get 0 or null instead of an error.
 */
package com.fennolor.logic.sbxapplogic.MusicHistory;

import android.content.Context;

import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.Log;
import com.fennolor.logic.sbxapplogic.MusicLibrary.DeviceSourceDefinition;
import com.fennolor.apps.avatarconnect.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class MusicHistoryManager {

    /**
     * Replaced by every database method; only the class-level synchronization keeps one call from
     * closing another call's database.
     */
    private static MusicHistoryDatabase mMusicHistoryDatabase = null;
    private static ArrayList<MusicRecentItem> samplelist = new ArrayList<MusicRecentItem>();

    /**
     * Returns 0 for any combination not listed. For example, type 2 with item 1 gives USB_2's
     * value, type 1 with item 5 gives 0, and types 28 and 4 ignore the item index.
     */
    public static int getSourceMode(int int8AppType, int int8Item) {
        int deviceMode = 0;
        if (int8AppType == 1) {
            switch (int8Item) {
                case 0:
                    deviceMode = DeviceSourceDefinition.MODES.SD_1.getValue();
                    break;
                case 1:
                    deviceMode = DeviceSourceDefinition.MODES.SD_2.getValue();
                    break;
                case 2:
                    deviceMode = DeviceSourceDefinition.MODES.SD_3.getValue();
                    break;
                case 3:
                    deviceMode = DeviceSourceDefinition.MODES.SD_4.getValue();
                    break;
                default:
                    break;
            }

        } else if (int8AppType == 2) {
            switch (int8Item) {
                case 0:
                    deviceMode = DeviceSourceDefinition.MODES.USB_1.getValue();
                    break;
                case 1:
                    deviceMode = DeviceSourceDefinition.MODES.USB_2.getValue();
                    break;
                default:
                    break;
            }

        } else if (int8AppType == 28) {
            deviceMode = DeviceSourceDefinition.MODES.WIFI_AUDIO_1.getValue();
        } else if (int8AppType == 4) {
            deviceMode = DeviceSourceDefinition.MODES.RADIO.getValue();
        }

        return deviceMode;
    }

    /**
     * Wall-clock milliseconds since the epoch, stored as the last-played time.
     */
    private static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Returns the number of stored tracks for the device and mode, or 0 if opening or counting
     * fails; the close call runs only when no exception occurred first.
     */
    public static final synchronized long getItemCount(String hashedSerialNo,
                                                       int mode, Context context) {
        long count = 0;
        try {
            mMusicHistoryDatabase = new MusicHistoryDatabase(context);
            mMusicHistoryDatabase.open();

            count = mMusicHistoryDatabase.countTracksByDevice(hashedSerialNo,
                    mode);

            mMusicHistoryDatabase.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /***
     * Remove the BOM of Unicode meta data notation.
     *
     * @param str
     *            Target string might include the BOM
     * @return str string without BOM.
     */

    public static String stripBom(String str) {

        // A null or empty input returns an empty string, never null.
        String result = str;
        if (str == null || str.isEmpty()) {
            return "";
        }

        try {

            if (Character.codePointAt(str, 0) == 0xfeff) {
                result = str.substring(1, str.length());
            } else {
                // substring over the full length gives a string with the same content, so non-BOM
                // input passes through unchanged.
                result = str.substring(0, str.length());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes the history row with the given id; the finally block closes the database even if the
     * delete throws.
     */
    public static synchronized void deleteItem(Context context, int nId) {

        try {
            mMusicHistoryDatabase = new MusicHistoryDatabase(context);
            mMusicHistoryDatabase.open();

            mMusicHistoryDatabase.deleteTrack(nId);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mMusicHistoryDatabase.close();
        }
    }

    public static synchronized void recordPlay(Context context, String title,
                                               String artist, int mimeMode, int modes, String trackId,
                                               String hashedSerialNo, String mimetype, String album,
                                               int int8Item, String mImageUri) {

        String tittleDB = "";
        try {

            mMusicHistoryDatabase = new MusicHistoryDatabase(context);
            mMusicHistoryDatabase.open();

            Log.debug("SbxAppLogic.MusicHistoryManager", "fileName :" + trackId);
            Log.debug("SbxAppLogic.MusicHistoryManager", "artist :" + artist);
            Log.debug("SbxAppLogic.MusicHistoryManager", "album :" + album);

            Log.debug("SbxAppLogic.MusicHistoryManager", "fileName :" + stripBom(trackId));
            Log.debug("SbxAppLogic.MusicHistoryManager", "artist :" + stripBom(artist));
            Log.debug("SbxAppLogic.MusicHistoryManager", "album :" + stripBom(album));



            // Track id, artist, album and serial are stripped of a leading BOM and wrapped in
            // double quotes before the lookup; a result of -1 means no matching row, as the check
            // below relies on.
            int id = mMusicHistoryDatabase.findTrackId("\"" + stripBom(trackId) + "\"", "\"" + stripBom(artist) + "\"",
                    "\"" + stripBom(album) + "\"", "\"" + stripBom(hashedSerialNo) + "\"", getSourceMode(modes, int8Item), mimeMode);

            // The serial is single-quoted here and is not BOM-stripped. The new count is the
            // stored play count plus one, so a stored 4 gives 5.
            int count = mMusicHistoryDatabase.getPlayCount(mimeMode,
                    getSourceMode(modes, int8Item), "'" + hashedSerialNo + "'") + 1;

            Log.debug("SbxAppLogic.MusicHistoryManager", "id " + id);
            Log.debug("SbxAppLogic.MusicHistoryManager", "count " + count) ;

            // A match updates only the play time and count of that row; with no match a new row is
            // inserted and the count computed above is not used.
            if (id != -1) {

                mMusicHistoryDatabase.updatePlayStats(id, now(), count);
                Log.debug(
                        "SbxAppLogic.MusicHistoryManager",
                        "[mMusicHistoryDatabase OLD ITEM] id : " + id
                                + " Last Played : " + now() + " active Source : "
                                + getSourceMode(modes, int8Item)
                                + " deviceName : " + hashedSerialNo + " artist : "
                                + artist + " title : " + title + " mimeType : "
                                + mimetype + " album : " + album + " count : "
                                + count + " fileName " + trackId);

            } else {

                // The title stored for a new row depends on the device family found from the
                // serial. If no family check matches, tittleDB stays empty.
                int int32Parent = 0;
                String embeddedType = "";
                long lastPlayedTime = now();

                if (DeviceUtils.isIroarGo(hashedSerialNo)) {
                    // The extension is stripped from the unstripped trackId, so a leading BOM in
                    // trackId is kept in the stored title.
                    tittleDB = Utils.stripExtension(trackId);
                    Log.debug("SbxAppLogic.MusicHistoryManager", "ace2c fileName : " + trackId + "  tittleDB : " + tittleDB + " title "
                            + title);
                } else if (DeviceUtils.isSonicCarrier(hashedSerialNo)) {
                    Log.debug("SbxAppLogic.MusicHistoryManager", "Avatar fileName : " + trackId + "  tittleDB : " + trackId + " title "
                            + title);
                    tittleDB = trackId;
                } else if (DeviceUtils.isSonicCarrier(hashedSerialNo)) {
                    Log.debug("SbxAppLogic.MusicHistoryManager", "Avatar fileName : " + trackId + "  tittleDB : " + trackId + " title "
                            + title);
                    tittleDB = trackId;
                } else if (DeviceUtils.isMuvo2(hashedSerialNo)) {
                    tittleDB = Utils.stripExtension(trackId);
                    Log.debug("SbxAppLogic.MusicHistoryManager", "Skyhawk fileName : " + trackId + "  tittleDB : " + tittleDB + " title "
                            + title);
                } else if (DeviceUtils.isEbtM1Device(hashedSerialNo)) {
                    tittleDB = Utils.stripExtension(trackId);
                    Log.debug("SbxAppLogic.MusicHistoryManager", "Texas fileName : " + trackId + "  tittleDB : " + tittleDB + " title "
                            + title);
                } else if (DeviceUtils.isChrono(hashedSerialNo)) {
                    // On this family a radio source stores the title passed in; any other source
                    // stores the track id without its extension.
                    if (getSourceMode(modes, int8Item) == DeviceSourceDefinition.MODES.RADIO.getValue()) {
                        tittleDB = title;
                    } else {
                        tittleDB = Utils.stripExtension(trackId);
                    }

                    Log.debug("SbxAppLogic.MusicHistoryManager", "Chronos fileName : " + trackId + "  tittleDB : " + tittleDB + " title "
                            + title);

                }
                // The serial fills both of the first two arguments, and the file name, artist and
                // album are stored BOM-stripped.
                mMusicHistoryDatabase.insertTrack(hashedSerialNo,
                        hashedSerialNo, getSourceMode(modes, int8Item), "",
                        mimeMode, stripBom(trackId), "", "", mimetype, tittleDB, stripBom(artist), stripBom(album), "", 0, int32Parent, 0, 1,
                        lastPlayedTime, mImageUri, embeddedType, "", "", "");

                Log.debug("SbxAppLogic.MusicHistoryManager", "[mMusicHistoryDatabase NEW ITEM]" +hashedSerialNo + " " + hashedSerialNo + " " +
                        getSourceMode(modes, int8Item) + " " +  mimeMode + " " +
                        trackId + "   " + mimetype + " " + tittleDB+ " " + artist + " " +
                        album + "  "  + "0 " + int32Parent + " "+ "0" +
                        " " + "1 " + lastPlayedTime + " " + mImageUri);

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the database on every path, including when the lookup or insert throws.
            mMusicHistoryDatabase.close();
        }
    }

    /**
     * Deletes each track id that getOldestTrackIds returns for the device and the given item
     * value; a null list deletes nothing and logs nothing.
     */
    public static synchronized void houseKeep(String hashedSerialNo,
                                              Context context, int int8Item) {

        try {

            mMusicHistoryDatabase = new MusicHistoryDatabase(context);
            mMusicHistoryDatabase.open();

            // int8Item is passed straight to getOldestTrackIds, which decides how it selects the
            // rows.
            int[] idlist = mMusicHistoryDatabase.getOldestTrackIds(
                    hashedSerialNo, int8Item);

            if (idlist != null) {
                for (int i = 0; i < idlist.length; i++) {
                    mMusicHistoryDatabase.deleteTrack(idlist[i]);
                }
                Log.debug("SbxAppLogic.MusicHistoryManager",
                        "succesfully HouseKeeping SQLite : " + int8Item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mMusicHistoryDatabase.close();
        }

    }

    /**
     * Returns up to int8Item recent rows for the device and mode as the query's string table, or
     * null if anything fails.
     */
    public static final synchronized String[][] getRecentItems(
            String hashedSerialNo, Context context, int int8Item, int mode) {
        String[][] ret = null;

        try {
            mMusicHistoryDatabase = new MusicHistoryDatabase(context);
            mMusicHistoryDatabase.open();

            int noOfCount = (int) mMusicHistoryDatabase.countTracksByDevice(
                    hashedSerialNo, mode);

            // The requested count is capped at the stored count. With 12 rows stored, a request
            // for 20 queries 12, while a request for 5 queries 5.
            if (int8Item >= noOfCount) {
                Log.debug("SbxAppLogic.MusicHistoryManager", " noOfCount >= count " + noOfCount);
                ret = mMusicHistoryDatabase.queryTracks(hashedSerialNo,
                        noOfCount, mode);
            } else {
                Log.debug("SbxAppLogic.MusicHistoryManager", " noOfCount < count " + int8Item);
                ret = mMusicHistoryDatabase.queryTracks(hashedSerialNo,
                        int8Item, mode);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mMusicHistoryDatabase.close();
        }

        return ret;
    }

    /**
     * Same capping as getRecentItems, but counts and queries across a list of modes. An empty list
     * skips the database and returns null.
     */
    public static final synchronized String[][] getRecentItemsFiltered(
            String hashedSerialNo, Context context, int int8Item,
            ArrayList mode) {
        String[][] ret = null;

        try {
            // The database is opened only for a non-empty list, and the finally block repeats this
            // size check so that it closes only what was opened.
            if (mode.size() != 0) {
                mMusicHistoryDatabase = new MusicHistoryDatabase(context);
                mMusicHistoryDatabase.open();

                int noOfCount = (int) mMusicHistoryDatabase.countTracks(
                        hashedSerialNo, mode);

                if (int8Item >= noOfCount) {
                    Log.debug("SbxAppLogic.MusicHistoryManager", " noOfCount >= count "
                            + noOfCount);

                    ret = mMusicHistoryDatabase.queryTracksByModes(
                            hashedSerialNo, noOfCount, mode);
                } else {
                    Log.debug("SbxAppLogic.MusicHistoryManager", " noOfCount < count "
                            + int8Item);

                    ret = mMusicHistoryDatabase.queryTracksByModes(
                            hashedSerialNo, int8Item, mode);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (mode.size() != 0) {
                mMusicHistoryDatabase.close();
            }
        }

        return ret;
    }

    /**
     * Same capping as getRecentItems, but the rows come from queryTracksByMimetype with the given
     * mode. The count still comes from countTracksByDevice, so the cap uses the device-and-mode
     * row count.
     */
    public static final synchronized String[][] getHistoryItems(
            String hashedSerialNo, Context context, int int8Item, int mode) {

        String[][] ret = null;

        try {
            mMusicHistoryDatabase = new MusicHistoryDatabase(context);
            mMusicHistoryDatabase.open();

            int noOfCount = (int) mMusicHistoryDatabase.countTracksByDevice(
                    hashedSerialNo, mode);

            if (int8Item >= noOfCount) {
                Log.debug("SbxAppLogic.MusicHistoryManager", " noOfCount >= count " + noOfCount);

                ret = mMusicHistoryDatabase.queryTracksByMimetype(
                        hashedSerialNo, noOfCount, mode);
            } else {
                Log.debug("SbxAppLogic.MusicHistoryManager", " noOfCount < count " + int8Item);
                ret = mMusicHistoryDatabase.queryTracksByMimetype(
                        hashedSerialNo, int8Item, mode);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mMusicHistoryDatabase.close();
        }

        return ret;
    }

}
