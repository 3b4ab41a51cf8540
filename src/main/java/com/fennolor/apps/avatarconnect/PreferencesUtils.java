/*
 * Stores the app's settings, last-used states, account and product details, and custom sound
 * profiles in Android SharedPreferences, through static getter and setter pairs that open the
 * private "AvatarConnect" file by name; a few use "AvatarConnect_SYNC" or a separate Wi-Fi file
 * instead. Most setters stamp the int key "version" with VERSION in the same edit as their value.
 * Most getters check that key first: a missing key counts as current, while any other stored
 * number wipes the whole "AvatarConnect" file and returns the getter's initial value without
 * reading. Every public static method is synchronized, so calls within one process run one at a
 * time on the class lock.
 */
package com.fennolor.apps.avatarconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.fennolor.apps.restapi.RESTAPI.Products.Products;
import com.fennolor.apps.restapi.RESTAPI.Users.Users;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;
import com.fennolor.logic.sbxapplogic.vendor.sbx.WifiItem;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Holds no instance state and builds every key string inline, so a setter and its getter agree
 * only when both spell the key identically, e.g. "calibrate_before_" with its trailing underscore,
 * or "distance_value_" followed by the caller's id.
 */
public class PreferencesUtils {

	/**
	 * Nothing to initialise; callers use the static methods directly and never need an instance.
	 */
	public PreferencesUtils() {
	}

	/**
	 * Written under "version" by most setters and compared by most getters. Raising it makes the
	 * first version-checked read on a device holding older data wipe the whole "AvatarConnect"
	 * file; reads after that find no stamp and pass.
	 */
	private static final int VERSION = 100;
	/**
	 * Null fallback for string reads, so a caller gets null both for a missing key and for a read
	 * that hit a version mismatch and returned before reading.
	 */
	public static final String DEFAULT_STRING = null;

	/**
	 * Removes all the saved preferences.
	 * 
	 * @param preferences
	 *            SharedPreferences from Avatar Connect
	 */
	private static void clearPreferences(SharedPreferences preferences) {
		// Only the version-checked getters call this, and each passes the "AvatarConnect" file, so
		// the sync file and the Wi-Fi file are never wiped here.
		Log.error("AvatarConnect.PreferencesUtils", "[clearPreferencesImpl]");
		SharedPreferences.Editor editor = preferences.edit();
		{
			// clear() removes every key in the file, including "version" itself; the getters read
			// that key with VERSION as fallback, so the next read counts as current and the wipe
			// happens only once per mismatch.
			editor.clear();
		}
		// apply() updates the in-memory map at once and writes to disk in the background, while
		// commit() blocks until written and returns a result that is ignored here; apply() exists
		// only from API level 9 (GINGERBREAD), hence this branch, which most writers repeat.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Writes the stamp and the time in one edit so they reach the file together; the long is
	 * stored unchanged and only getFirmwareCheckTime reads it back.
	 */
	public static synchronized void setFirmwareCheckTime(Context context,
			long checkFirmwareTime) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// save version and firmware check time
		editor.putInt("version", VERSION);
		editor.putLong("checkfirmware_time", checkFirmwareTime);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns the long saved by setFirmwareCheckTime, or 0 when none is stored or when a version
	 * mismatch wiped the file.
	 */
	public static synchronized long getFirmwareCheckTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		// A missing "version" key reads back as VERSION and so counts as a match; only a stored
		// different number, e.g. 99 against 100, takes the wipe branch.
		int version = preferences.getInt("version", VERSION);
		long checkFirmwareTime = 0;
		if (version != VERSION) {
			Log.verbose("AvatarConnect.PreferencesUtils", "version mismatch "
					+ version + " " + VERSION);
			// After the wipe this call still returns the initial 0 rather than reading, and the
			// key it would have read is gone as well.
			clearPreferences(preferences);
		} else {
			checkFirmwareTime = preferences.getLong("checkfirmware_time", 0);
		}
		return checkFirmwareTime;
	}

	/**
	 * Stores the string as given; SharedPreferences treats a null value like removing the key, so
	 * getFirmwareVersion then returns DEFAULT_STRING.
	 */
	public static synchronized void setFirmwareVersion(Context context,
			String firmwareVersion) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// save version and firmware
		editor.putInt("version", VERSION);
		editor.putString("firmware_version", firmwareVersion);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Yields DEFAULT_STRING (null) both when nothing is stored and after a mismatch wipe, so
	 * callers must handle null.
	 */
	public static synchronized String getFirmwareVersion(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		String firmwareVersion = DEFAULT_STRING;
		if (version != VERSION) {
			Log.verbose("AvatarConnect.PreferencesUtils", "version mismatch "
					+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			firmwareVersion = preferences.getString("firmware_version",
					DEFAULT_STRING);
		}
		return firmwareVersion;
	}

	/**
	 * Stamps the version and stores the flag in the same edit, so a later read of this flag passes
	 * the version check.
	 */
	public static synchronized void setSpotifyFeature(Context context,
			boolean spotifyFeature) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", VERSION);
		editor.putBoolean("spotify_feature", spotifyFeature);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns false when the flag was never stored and after a wipe, so false is the result until
	 * true has been saved.
	 */
	public static synchronized boolean getSpotifyFeature(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		boolean spotifyFeature = false;
		if (version != VERSION) {
			Log.verbose("AvatarConnect.PreferencesUtils", "version mismatch "
					+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			spotifyFeature = preferences.getBoolean("spotify_feature", false);
		}
		return spotifyFeature;
	}

	/**
	 * Stores the boolean under a key that only getSpotifyGuideDone reads back; the parameter's
	 * name mirrors the getter but holds the value to save.
	 */
	public static synchronized void setSpotifyGuideDone(Context context,
			boolean getSpotifyGuideDone) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", VERSION);
		editor.putBoolean("get_Spotify_guide_done", getSpotifyGuideDone);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns false until the setter above has stored true under the current version.
	 */
	public static synchronized boolean getSpotifyGuideDone(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		boolean getSpotifyGuideDone = false;
		if (version != VERSION) {
			Log.verbose("AvatarConnect.PreferencesUtils", "version mismatch "
					+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			getSpotifyGuideDone = preferences.getBoolean(
					"get_Spotify_guide_done", false);
		}
		return getSpotifyGuideDone;
	}

	/**
	 * The key ends in an underscore; getCalibrateBefore uses the same spelling, and any new caller
	 * must match it exactly.
	 */
	public static synchronized void setCalibrateBefore(Context context,
			boolean calibrateBefore) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", VERSION);
		editor.putBoolean("calibrate_before_", calibrateBefore);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Unlike the firmware getters, this one logs the mismatch at error level through the fully
	 * qualified Log class; the result is false either way.
	 */
	public static synchronized boolean getCalibrateBefore(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		boolean calibrateBefore = false;
		if (version != VERSION) {
			com.fennolor.logic.sbxapplogic.Log.error(
					"AvatarConnect.PreferencesUtils", "version mismatch "
							+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			calibrateBefore = preferences.getBoolean("calibrate_before_",
					false);
		}
		return calibrateBefore;
	}

	/**
	 * Stores the unit as a plain int; this class attaches no meaning to its values and accepts any
	 * number.
	 */
	public static synchronized void setDistanceUnit(Context context,
			int distanceUnit) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", VERSION);
		editor.putInt("distance_unit", distanceUnit);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns the stored unit, -1 when none is stored under the current version, or 0 after a
	 * mismatch wipe.
	 */
	public static synchronized int getDistanceUnit(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		int distanceUnit = 0;
		if (version != VERSION) {
			com.fennolor.logic.sbxapplogic.Log.error(
					"AvatarConnect.PreferencesUtils", "version mismatch "
							+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			// The two empty cases differ: a wipe returns 0 from the initial value, while a current
			// file with no stored unit returns -1 from getInt's fallback, so only the second case
			// reads as "never set".
			distanceUnit = preferences.getInt("distance_unit", -1);
		}
		return distanceUnit;
	}

	/**
	 * Each id gets its own key, e.g. uniqueId "A1" is saved under "distance_value_A1"; a null id
	 * becomes "distance_value_null" through string concatenation.
	 */
	public static synchronized void setDistanceValue(Context context,
			String uniqueId, float distanceValue) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", VERSION);
		editor.putFloat("distance_value_" + uniqueId, distanceValue);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns 0 for an id with nothing stored, the same value a mismatch wipe yields, so 0 cannot
	 * be told apart from no value.
	 */
	public static synchronized float getDistanceValue(Context context,
			String uniqueId) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		float distanceValue = 0;
		if (version != VERSION) {
			com.fennolor.logic.sbxapplogic.Log.error(
					"AvatarConnect.PreferencesUtils", "version mismatch "
							+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			distanceValue = preferences.getFloat("distance_value_" + uniqueId,
					0);
		}
		return distanceValue;
	}

	/**
	 * The key joins both numbers, e.g. sourceIndex 2 and distance 3 give "calibration_2_3", so
	 * each pair holds one float.
	 */
	public static synchronized void setCalibration(Context context,
			int sourceIndex, int distance, float value) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", VERSION);
		editor.putFloat("calibration_" + sourceIndex + "_" + distance, value);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns the float stored for the pair, or 0 when the pair was never saved or the file was
	 * wiped.
	 */
	public static synchronized float getCalibration(Context context,
			int sourceIndex, int distance) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		float value = 0;
		if (version != VERSION) {
			com.fennolor.logic.sbxapplogic.Log.error(
					"AvatarConnect.PreferencesUtils", "version mismatch "
							+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			// The local's initial 0 doubles as getFloat's fallback, so a missing pair and a wipe
			// both return 0.
			value = preferences.getFloat("calibration_" + sourceIndex + "_"
					+ distance, value);
		}
		return value;
	}

	/**
	 * Keeps one count under "source_count"; nothing here checks it against the per-source keys
	 * written by setLastSource.
	 */
	public static synchronized void setSourceCount(Context context, int count) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// save version and count
		{
			editor.putInt("version", VERSION);
			editor.putInt("source_count", count);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns 0 when no count is stored and after a wipe.
	 */
	public static synchronized int getSourceCount(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		int count = 0;
		if (version != VERSION) {
			com.fennolor.logic.sbxapplogic.Log.error(
					"AvatarConnect.PreferencesUtils", "version mismatch "
							+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			count = preferences.getInt("source_count", 0);
		}
		return count;
	}

	/**
	 * Follows setSourceCount's pattern with its own key, so the two counts are independent of each
	 * other.
	 */
	public static synchronized void setSbxProfileCount(Context context,
			int sbxprofilecount) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// save version and count
		{
			editor.putInt("version", VERSION);
			editor.putInt("sbxprofile_count", sbxprofilecount);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns 0 when unset or after a wipe, like getSourceCount.
	 */
	public static synchronized int getSbxProfileCount(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		int count = 0;
		if (version != VERSION) {
			com.fennolor.logic.sbxapplogic.Log.error(
					"AvatarConnect.PreferencesUtils", "version mismatch "
							+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			count = preferences.getInt("sbxprofile_count", 0);
		}
		return count;
	}

	/**
	 * The source number chooses the key, e.g. source 1 stores under "last_source_1"; getLastSource
	 * must be called with the same number to read it.
	 */
	public static synchronized void setLastSource(Context context,
			String sourceInfo, int source) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// save version and source
		{
			editor.putInt("version", VERSION);
			editor.putString("last_source_" + source, sourceInfo);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns null when nothing was saved for this source or when a wipe occurred.
	 */
	public static synchronized String getLastSource(Context context, int source) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		String lastRouting = DEFAULT_STRING;
		if (version != VERSION) {
			com.fennolor.logic.sbxapplogic.Log.error(
					"AvatarConnect.PreferencesUtils", "version mismatch "
							+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			lastRouting = preferences.getString("last_source_" + source,
					DEFAULT_STRING);
		}
		return lastRouting;
	}

	/**
	 * Stores the mode string as given under a single key, replacing any earlier value.
	 */
	public static synchronized void setLastMusicSourceMode(Context context,
			String lastMusicSourceMode) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// save version and mode
		editor.putInt("version", VERSION);
		editor.putString("last_music_source_mode", lastMusicSourceMode);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Reads the mode saved by setLastMusicSourceMode, with two different empty results.
	 */
	public static synchronized String getLastMusicSourceMode(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		String mode = DEFAULT_STRING;
		if (version != VERSION) {
			Log.verbose("AvatarConnect.PreferencesUtils", "version mismatch "
					+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			// get the last mode
			mode = preferences.getString("last_music_source_mode", "");
		}
		return mode;
	}

	/**
	 * Stores the name under "last_mode"; getLastMode supplies a fixed screen name when none is
	 * stored.
	 */
	public static synchronized void setLastMode(Context context, String lastMode) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// save version and mode
		editor.putInt("version", VERSION);
		editor.putString("last_mode", lastMode);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns the saved mode, a fixed default name when none is stored, or null after a wipe.
	 */
	public static synchronized String getLastMode(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		String mode = DEFAULT_STRING;
		if (version != VERSION) {
			Log.verbose("AvatarConnect.PreferencesUtils", "version mismatch "
					+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			// get the last mode
			mode = preferences.getString("last_mode",
					"AvatarConnect.SDPlaybackFragment");
		}
		return mode;
	}

	/**
	 * Profiles are kept per source, e.g. source 0 under "last_sbxprofile_0", so each source
	 * remembers its own.
	 */
	public static synchronized void setLastSbxProfile(Context context,
			String lastSbxProfile, int source) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// save version and profile
		editor.putInt("version", VERSION);
		editor.putString("last_sbxprofile_" + source, lastSbxProfile);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns null when nothing was saved for this source or after a wipe.
	 */
	public static synchronized String getLastSbxProfile(Context context,
			int source) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		String profile = DEFAULT_STRING;
		if (version != VERSION) {
			com.fennolor.logic.sbxapplogic.Log.error(
					"AvatarConnect.PreferencesUtils", "version mismatch "
							+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			profile = preferences.getString("last_sbxprofile_" + source,
					DEFAULT_STRING);
		}
		return profile;
	}

	/**
	 * Stores the index as an int under "last_mode_index"; no range is checked.
	 */
	public static synchronized void setLastModeIndex(Context context,
			int lastModeIndex) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// save version and mode
		editor.putInt("version", VERSION);
		editor.putInt("last_mode_index", lastModeIndex);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns 0 both for an unset index and after a wipe, so a stored index 0 looks the same as no
	 * saved value.
	 */
	public static synchronized int getLastModeIndex(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		int mode = 0;
		if (version != VERSION) {
			Log.verbose("AvatarConnect.PreferencesUtils", "version mismatch "
					+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			// get the last mode
			mode = preferences.getInt("last_mode_index", 0);
		}
		return mode;
	}

	/**
	 * Stores the trigger flag together with the version stamp.
	 */
	public static synchronized void setFirmwareUpdateTrigger(Context context,
			boolean trigger) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", VERSION);
		editor.putBoolean("firmware_update_trigger", trigger);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns false when unset or after a wipe, so only a stored true reads as set.
	 */
	public static synchronized boolean getFirmwareUpdateTrigger(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		boolean trigger = false;
		if (version != VERSION) {
			Log.verbose("AvatarConnect.PreferencesUtils", "version mismatch "
					+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			trigger = preferences.getBoolean("firmware_update_trigger", false);
		}
		return trigger;
	}

	/**
	 * The key suffix is the caller's string, e.g. key "usb" gives
	 * "browsingActiveProfileIndex_usb", so each key holds its own index.
	 */
	public static synchronized void setBrowsingActiveProfileIndex(
			Context context, int profileIndex, String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", VERSION);
		editor.putInt("browsingActiveProfileIndex_" + key, profileIndex);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns 0 when no index is stored for this key and after a wipe.
	 */
	public static synchronized int getBrowsingActiveProfileIndex(
			Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		int profileIndex = 0;
		if (version != VERSION) {
			com.fennolor.logic.sbxapplogic.Log.error(
					"AvatarConnect.PreferencesUtils", "version mismatch "
							+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			profileIndex = preferences.getInt("browsingActiveProfileIndex_"
					+ key, 0);
		}
		return profileIndex;
	}

	/**
	 * Writes the array length and one float per band; unlike most setters it neither stamps
	 * "version" nor is read back with a version check. The length goes in as a float, e.g. 5 bands
	 * store 5.0f under "customEQ"+key+"_length" and gains under "_Gain0" to "_Gain4".
	 */
	public static synchronized void setCustomEqGains(Context context,
			String key, float[] value) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// save length and gains
		editor.putFloat("customEQ" + key + "_length", value.length);
		// Saving fewer bands than before leaves the old higher-numbered gain keys in place;
		// getCustomEqGains ignores them because it reads only up to the stored length.
		for (int i = 0; i < value.length; i++) {
			editor.putFloat("customEQ" + key + "_Gain" + i, value[i]);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Rebuilds the gain array saved by setCustomEqGains without consulting "version", so a wipe
	 * from another getter simply makes it fall back to defaults.
	 */
	public static synchronized float[] getCustomEqGains(Context context,
			String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);

		// The stored float length is truncated to int, e.g. 5.0f gives 5; when absent it falls
		// back to BassTreble.bandCount.
		int gainslength = (int) preferences.getFloat("customEQ" + key
				+ "_length", BassTreble.bandCount);
		// Caps the count at 10, so a stored length of 12 reads only "_Gain0" to "_Gain9".
		if (gainslength > 10) {
			gainslength = 10;
		}
		// When the length is 0 or negative, this zero-filled array of BassTreble.bandCount entries
		// is what the caller gets.
		float[] data = new float[BassTreble.bandCount]; // initialize with
														// default value
		if (gainslength > 0) {
			try {
				data = new float[gainslength];
				// Any gain key that is missing reads as 0f.
				for (int i = 0; i < data.length; i++) {
					data[i] = preferences.getFloat("customEQ" + key + "_Gain"
							+ i, 0f);
				}
			} catch (Exception e) {
				// If a gain key holds a non-float value, getFloat throws ClassCastException; data
				// then keeps the newly sized array with the gains read so far and zeros after
				// them.
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Writes each field of the profile under "custom"+index+key+suffix, e.g. index 2 and key "X"
	 * give "custom2X_Bass". Int fields such as the bass mode, strength and frequency go in as
	 * floats, and getCustomSoundProfile casts them back. Nothing here stamps "version".
	 */
	public static synchronized void saveCustomSoundProfile(Context context,
			int index, String key, SoundProfileEffectData data) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("custom" + index + key + "_Name", data.mId);
		editor.putBoolean("custom" + index + key + "_IsSurroundEnabled",
				data.mSurroundEnabled);
		editor.putFloat("custom" + index + key + "_SurroundStrength",
				data.mSurroundStrength);
		editor.putFloat("custom" + index + key + "_SurroundMode",
				data.mSurroundMode);
		editor.putBoolean("custom" + index + key + "_IsCrystalizerEnabled",
				data.mCrystalizerEnabled);
		editor.putFloat("custom" + index + key + "_CrystalizerLevel",
				data.mCrystalizerStrength);
		editor.putBoolean("custom" + index + key + "_IsDialogPlusEnabled",
				data.mDialogPlusEnabled);
		editor.putFloat("custom" + index + key + "_DialogPlusStrength",
				data.mDialogPlusStrength);
		editor.putFloat("custom" + index + key + "_DialogPlusMode",
				data.mDialogPlusMode);
		editor.putBoolean("custom" + index + key + "_IsHdSpeakerEnabled",
				data.mBassEnabled);
		// The bass mode int is stored under the "_HdsXbassEnabled" key as a float; the getter
		// reads the same key and casts it back, so the key and the field must change together.
		editor.putFloat("custom" + index + key + "_HdsXbassEnabled",
				data.mBassMode);
		editor.putFloat("custom" + index + key + "_HdsLevel", data.mBassStrength);
		editor.putFloat("custom" + index + key + "_HdsXOverFreq",
				data.mBassFrequency);
		editor.putFloat("custom" + index + key + "_GraphEqMode",
				data.mGraphEqMode);
		editor.putFloat("custom" + index + key + "_GraphEqEnabled",
				data.mIsGraphEqEnabled);
		editor.putFloat("custom" + index + key + "_GraphEqPreampGain",
				data.mGraphEqPreampGain);
		// The gain count is stored as a float before the gains; the getter caps it at 10 when
		// reading back.
		editor.putFloat("custom" + index + key + "_GraphEqGains.length",
				data.mGains.length);
		// Every gain is written, even beyond 10; with 12 gains the keys "_GraphEqGains0" to
		// "_GraphEqGains11" are saved, but only the first 10 are read back.
		for (int i = 0; i < data.mGains.length; i++) {
			editor.putFloat("custom" + index + key + "_GraphEqGains" + i,
					data.mGains[i]);
		}
		editor.putString("custom" + index + key + "_GraphEqName",
				data.mEqPreset);
		editor.putFloat("custom" + index + key + "_Bass", data.mBassLevel);
		editor.putFloat("custom" + index + key + "_Treble", data.mTrebleLevel);
		editor.putFloat("custom" + index + key + "_BassGain", data.mBassGain);
		editor.putFloat("custom" + index + key + "_TrebleGain",
				data.mTrebleGain);
		editor.putFloat("custom" + index + key + "_EqPresetIndex",
				data.mEqPresetIndex);
		editor.putBoolean("custom" + index + key + "_EqEnable", data.mEqEnabled);
		editor.putFloat("custom" + index + key + "_Roar", data.roar);
		editor.putBoolean("custom" + index + key + "_DolbyEnabled",
				data.mDolbyEnabled);
		editor.putFloat("custom" + index + key + "_DolbyProcessStrength",
				data.mDolbyProcessStrength);
		editor.putFloat("custom" + index + key + "_DolbyProcessingMode",
				data.mDolbyProcessingMode);
		editor.putFloat("custom" + index + key + "_DolbyDynamicRangeCtl",
				data.mDolbyDynamicRangeCtl);
		editor.putFloat("custom" + index + key + "_DolbyDynamicRangeScale",
				data.mDolbyDynamicRangeScale);
		editor.putBoolean("custom" + index + key + "_DolbySurroundUpMix",
				data.mDolbySurroundUpMix);
		editor.putBoolean("custom" + index + key + "_DolbySurroundVirtualizer",
				data.mDolbySurroundVirtualizer);
		editor.putBoolean("custom" + index + key + "_DolbyContentPostProcess",
				data.mDolbyContentPostProcess);
		editor.putBoolean("custom" + index + key + "_DolbyLegacyDecode",
				data.mDolbyLegacyDecode);
		editor.putBoolean("custom" + index + key + "_DolbyLoudnessManagement",
				data.mDolbyLoudnessManagement);
		editor.putBoolean("custom" + index + key + "_IsSvmEnabled",
				data.mSvmEnabled);
		editor.putFloat("custom" + index + key + "_SvmStrength",
				data.mSvmStrength);
		editor.putFloat("custom" + index + key + "_SvmPlusMode",
				data.mSvmMode);
		editor.putBoolean("custom" + index + key + "_SuperWideEnable",
				data.mSuperWideEnable);
		editor.putFloat("custom" + index + key + "_SuperWideStrength",
				data.superWideStrength);
		editor.putBoolean("custom" + index + key + "_XFiEnable",
				data.mXFiEnable);
		// These three ints use putInt, unlike the integer fields above that go through putFloat,
		// so the getter reads them with getInt; reading one key with the other type makes
		// SharedPreferences throw ClassCastException.
		editor.putInt("custom" + index + key + "_ActiveSpkPresetCtrl",
				data.mActiveSpkPresetCtrl);
		editor.putInt("custom" + index + key + "_SuperwideXFImode",
				data.mSuperwideXFImode);
		editor.putInt("custom" + index + key + "_AudiophileEAXmode",
				data.mAudiophileEAXmode);
		editor.putFloat("custom" + index + key + "_mDtsDialogControl",
				data.mDtsDialogControl);
		editor.putFloat("custom" + index + key + "_mDynamicRangeCompression",
				data.mDynamicRangeCompression);
		editor.putBoolean("custom" + index + key + "_mNeuralX", data.mNeuralX);
		editor.putBoolean("custom" + index + key + "_mDtsSuperWide",
				data.mDtsSuperWide);
		// Records the save time in milliseconds as a decimal string under "sync_timestamp" in the
		// "AvatarConnect" file; setSpeakerSoundProfile writes a key of the same name in the
		// separate sync file.
		editor.putString("sync_timestamp",
				String.valueOf(System.currentTimeMillis()));
		// commit() blocks until the whole profile is on disk, on every API level, instead of
		// taking the apply() path most setters use.
		editor.commit();
	}

	/**
	 * Builds a profile from the keys saveCustomSoundProfile writes, with no version check; each
	 * missing key falls back to the literal beside it, so an index never saved returns a profile
	 * of those defaults rather than null.
	 */
	public static synchronized SoundProfileEffectData getCustomSoundProfile(
			Context context, int index, String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SoundProfileEffectData data = new SoundProfileEffectData();
		if (data == null) {
			return null;
		}

		data.mId = preferences.getString("custom" + index + key + "_Name",
				DEFAULT_STRING);
		data.mSurroundEnabled = preferences.getBoolean("custom" + index + key
				+ "_IsSurroundEnabled", false);
		data.mSurroundStrength = preferences.getFloat("custom" + index + key
				+ "_SurroundStrength", 0);
		data.mSurroundMode = preferences.getFloat("custom" + index + key
				+ "_SurroundMode", 0);
		// Several defaults are not false or 0: crystalizer on at 0.65, bass on with mode 1,
		// strength 50 and frequency 150, graph EQ enabled as 1, preset name "CustomEQ" and SVM
		// mode 2.
		data.mCrystalizerEnabled = preferences.getBoolean("custom" + index
				+ key + "_IsCrystalizerEnabled", true);
		data.mCrystalizerStrength = preferences.getFloat("custom" + index + key
				+ "_CrystalizerLevel", 0.65f);
		data.mDialogPlusEnabled = preferences.getBoolean("custom" + index
				+ key + "_IsDialogPlusEnabled", false);
		data.mDialogPlusStrength = preferences.getFloat("custom" + index + key
				+ "_DialogPlusStrength", 0);
		data.mDialogPlusMode = preferences.getFloat("custom" + index + key
				+ "_DialogPlusMode", 0);
		data.mBassEnabled = preferences.getBoolean("custom" + index
				+ key + "_IsHdSpeakerEnabled", true);
		// The float-stored ints are truncated by the cast, e.g. 150.0f gives 150, and a stored
		// 49.9f would give 49.
		data.mBassMode = (int) preferences
				.getFloat("custom" + index + key + "_HdsXbassEnabled", 1f);
		data.mBassStrength = (int) preferences.getFloat("custom" + index + key
				+ "_HdsLevel", 50f);
		data.mBassFrequency = (int) preferences.getFloat("custom" + index + key
				+ "_HdsXOverFreq", 150f);
		data.mGraphEqMode = preferences.getFloat("custom" + index + key
				+ "_GraphEqMode", 0);
		data.mIsGraphEqEnabled = (int) preferences.getFloat("custom" + index
				+ key + "_GraphEqEnabled", 1f);
		data.mGraphEqPreampGain = preferences.getFloat("custom" + index + key
				+ "_GraphEqPreampGain", 0f);
		// The same capping rule as getCustomEqGains applies, but the default count is 10. A stored
		// count of zero or less leaves data.mGains as the SoundProfileEffectData constructor
		// set it.
		int gainslength = (int) preferences.getFloat("custom" + index + key
				+ "_GraphEqGains.length", 10f);
		if (gainslength > 10) {
			gainslength = 10;
		}
		if (gainslength > 0) {
			try {
				float[] gains = new float[gainslength];
				for (int i = 0; i < gains.length; i++) {
					gains[i] = preferences.getFloat("custom" + index + key
							+ "_GraphEqGains" + i, 0f);
				}
				// mGains is replaced only after the loop completes, so a ClassCastException
				// partway through leaves the constructor's array in place.
				data.mGains = gains;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Falls back to the preset name "CustomEQ" when no name was saved for this index and key.
		data.mEqPreset = preferences.getString("custom" + index + key
				+ "_GraphEqName", "CustomEQ");
		data.mBassLevel = preferences.getFloat("custom" + index + key + "_Bass", 0f);
		data.mTrebleLevel = preferences.getFloat("custom" + index + key + "_Treble",
				0f);
		data.mBassGain = preferences.getFloat("custom" + index + key
				+ "_BassGain", 0f);
		data.mTrebleGain = preferences.getFloat("custom" + index + key
				+ "_TrebleGain", 0f);
		data.mEqPresetIndex = (int) preferences.getFloat("custom" + index + key
				+ "_EqPresetIndex", 0f);
		data.mEqEnabled = preferences.getBoolean("custom" + index + key
				+ "_EqEnable", false);
		data.roar = (int) preferences.getFloat("custom" + index + key
				+ "_Roar", 0f);
		data.mDolbyEnabled = preferences.getBoolean("custom" + index + key
				+ "_DolbyEnabled", false);
		data.mDolbyProcessStrength = preferences.getFloat("custom" + index
				+ key + "_DolbyProcessStrength", 0f);
		data.mDolbyProcessingMode = preferences.getFloat("custom" + index + key
				+ "_DolbyProcessingMode", 0f);
		data.mDolbyDynamicRangeCtl = preferences.getFloat("custom" + index
				+ key + "_DolbyDynamicRangeCtl", 0f);
		data.mDolbyDynamicRangeScale = preferences.getFloat("custom" + index
				+ key + "_DolbyDynamicRangeScale", 0f);
		data.mDolbySurroundUpMix = preferences.getBoolean("custom" + index
				+ key + "_DolbySurroundUpMix", false);
		data.mDolbySurroundVirtualizer = preferences.getBoolean("custom"
				+ index + key + "_DolbySurroundVirtualizer", false);
		data.mDolbyContentPostProcess = preferences.getBoolean("custom" + index
				+ key + "_DolbyContentPostProcess", false);
		data.mDolbyLegacyDecode = preferences.getBoolean("custom" + index + key
				+ "_DolbyLegacyDecode", false);
		data.mDolbyLoudnessManagement = preferences.getBoolean("custom" + index
				+ key + "_DolbyLoudnessManagement", false);
		data.mSvmEnabled = preferences.getBoolean("custom" + index + key
				+ "_IsSvmEnabled", false);
		data.mSvmStrength = preferences.getFloat("custom" + index + key
				+ "_SvmStrength", 0);
		data.mSvmMode = preferences.getFloat("custom" + index + key
				+ "_SvmPlusMode", 2);
		data.mSuperWideEnable = preferences.getBoolean("custom" + index + key
				+ "_SuperWideEnable", false);
		data.superWideStrength = preferences.getFloat("custom" + index + key
				+ "_SuperWideStrength", 0);
		data.mXFiEnable = preferences.getBoolean("custom" + index + key
				+ "_XFiEnable", false);
		// Read with getInt to match the putInt the save method uses for these three fields.
		data.mActiveSpkPresetCtrl = preferences.getInt("custom" + index + key
				+ "_ActiveSpkPresetCtrl", 0);
		data.mSuperwideXFImode = preferences.getInt("custom" + index + key
				+ "_SuperwideXFImode", 0);
		data.mAudiophileEAXmode = preferences.getInt("custom" + index + key
				+ "_AudiophileEAXmode", 0);
		data.mDtsDialogControl = preferences.getFloat("custom" + index + key
				+ "_mDtsDialogControl", 0f);
		data.mDynamicRangeCompression = preferences.getFloat("custom" + index
				+ key + "_mDynamicRangeCompression", 0f);
		data.mNeuralX = preferences.getBoolean("custom" + index + key
				+ "_mNeuralX", false);
		data.mDtsSuperWide = preferences.getBoolean("custom" + index + key
				+ "_mDtsSuperWide", false);
		// The returned object is new on each call, so changes to it reach storage only through
		// saveCustomSoundProfile.
		return data;
	}

	/**
	 * Stores the prompt flag together with the version stamp.
	 */
	public static synchronized void setFirstTimePromptUserLogin(
			Context context, boolean promptUser) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// save version and prompt flag
		{
			editor.putInt("version", VERSION);
			editor.putBoolean("first_time_prompt_user_login", promptUser);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns false when unset or after a wipe, so a fresh install reports the flag as not set
	 * until true is stored.
	 */
	public static synchronized boolean getFirstTimePromptUserLogin(
			Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		boolean promptUser = false;
		if (version != VERSION) {
			Log.verbose("AvatarConnect.PreferencesUtils", "version mismatch "
					+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			promptUser = preferences.getBoolean("first_time_prompt_user_login",
					false);
		}
		return promptUser;
	}

	/**
	 * Uses commit() on every API level and writes no version stamp; the value is kept as an
	 * uninterpreted string.
	 */
	public static synchronized void setLastUsedTimestamp(Context context,
			String timestamp) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("lastused_timestamp", timestamp);
		editor.commit();
	}

	/**
	 * No version check, and the fallback "0" is a string, so a caller parsing it as a number gets
	 * 0 before any save.
	 */
	public static synchronized String getLastUsedTimestamp(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		String timestamp = preferences.getString("lastused_timestamp", "0");
		return timestamp;
	}

	/**
	 * Removes the single key name+key1, the same joining setStringByKey uses, e.g. name "pref_"
	 * and key1 "7" remove "pref_7". Returns true once the edit is handed to apply() or commit(),
	 * whose result is ignored; false means an exception was caught.
	 */
	public static synchronized boolean removeStringByKey(Context context,
			String name, String key1) {
		boolean status = false;
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"AvatarConnect", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			editor.remove(name + key1);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				editor.apply();
			else
				editor.commit();
			status = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Matches setIndexedString's layout of name+"_"+key2, e.g. "eq" and 3 remove "eq_3"; the
	 * result follows removeStringByKey's rule.
	 */
	public static synchronized boolean removeIndexedString(Context context,
			String name, int key2) {
		boolean status = false;
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"AvatarConnect", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			editor.remove(name + "_" + key2);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				editor.apply();
			else
				editor.commit();
			status = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * No separator is placed between name and key, e.g. "a"+"bc" and "ab"+"c" both give "abc", so
	 * callers supply one in name if they need it.
	 */
	public static synchronized void setStringByKey(Context context,
			String value, String name, String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", VERSION);
		editor.putString(name + key, value);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns null both when the joined key is absent and after a wipe.
	 */
	public static synchronized String getStringByKey(Context context,
			String name, String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		String value = DEFAULT_STRING;
		if (version != VERSION) {
			com.fennolor.logic.sbxapplogic.Log.error(
					"AvatarConnect.PreferencesUtils", "version mismatch "
							+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			value = preferences.getString(name + key, DEFAULT_STRING);
		}
		return value;
	}

	/**
	 * General string setter under any caller-given key; the three helpers at the end of this class
	 * store through it.
	 */
	public static synchronized void setStringValue(Context context, String key,
			String value) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", VERSION);
		editor.putString(key, value);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns the string stored under the given key, with separate results for a wipe and for a
	 * missing key.
	 */
	public static synchronized String getStringValue(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		String value = "";
		if (version != VERSION) {
			com.fennolor.logic.sbxapplogic.Log.error(
					"AvatarConnect.PreferencesUtils", "version mismatch "
							+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			// Three outcomes: "" after a wipe, "UNKNOWN" when the key is absent, otherwise the
			// stored string.
			value = preferences.getString(key, "UNKNOWN");
		}
		return value;
	}

	/**
	 * The key is key+"_"+index, e.g. "name" and 2 give "name_2"; removeIndexedString deletes the
	 * same layout.
	 */
	public static synchronized void setIndexedString(Context context,
			String key, int index, String value) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", VERSION);
		editor.putString(key + "_" + index, value);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Same three outcomes as getStringValue: "" after a wipe, "UNKNOWN" when absent, otherwise the
	 * stored value.
	 */
	public static synchronized String getIndexedString(Context context,
			String key, int index) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		String value = "";
		if (version != VERSION) {
			com.fennolor.logic.sbxapplogic.Log.error(
					"AvatarConnect.PreferencesUtils", "version mismatch "
							+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			value = preferences.getString(key + "_" + index, "UNKNOWN");
		}
		return value;
	}

	/**
	 * Saves six fields under the "active_user_information_" prefix, apart from the
	 * "user_information_" keys setUserInformation writes, so the two records never overwrite each
	 * other. Any exception, such as from a null users, is caught and printed, and the edit is then
	 * never applied.
	 */
	public static synchronized void setActiveUserInformation(Context context,
			Users users) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"AvatarConnect", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// save version and user information
			editor.putInt("version", VERSION);
			editor.putString("active_user_information_email", users.email);
			editor.putString("active_user_information_first_name",
					users.firstName);
			editor.putString("active_user_information_last_name",
					users.lastName);
			editor.putString("active_user_information_country", users.country);
			editor.putString("active_user_information_dateOfBirth",
					users.dateOfBirth);
			editor.putBoolean("active_user_information_is_subscribe",
					users.wantsEmail);

			// Each saved field is also written to the debug log, after the puts and before the
			// edit is applied.
			Log.debug("AvatarConnect.PreferencesUtils", "email " + users.email);
			Log.debug("AvatarConnect.PreferencesUtils", "firstName "
					+ users.firstName);
			Log.debug("AvatarConnect.PreferencesUtils", "lastName "
					+ users.lastName);
			Log.debug("AvatarConnect.PreferencesUtils", "country "
					+ users.country);
			Log.debug("AvatarConnect.PreferencesUtils", "dateOfBirth "
					+ users.dateOfBirth);
			Log.debug("AvatarConnect.PreferencesUtils", "wantsEmail "
					+ users.wantsEmail);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				editor.apply();
			else
				editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null after a wipe, when no email is stored, or when an exception is caught;
	 * otherwise a Users filled from the stored keys.
	 */
	public static synchronized Users getActiveUserInformation(Context context) {
		Users user = null;
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"AvatarConnect", Context.MODE_PRIVATE);
			int version = preferences.getInt("version", VERSION);
			if (version != VERSION) {
				Log.verbose("AvatarConnect.PreferencesUtils",
						"version mismatch " + version + " " + VERSION);
				clearPreferences(preferences);
			} else {
				Users users = new Users();
				users.email = preferences.getString(
						"active_user_information_email", DEFAULT_STRING);
				users.firstName = preferences.getString(
						"active_user_information_first_name", DEFAULT_STRING);
				users.lastName = preferences.getString(
						"active_user_information_last_name", DEFAULT_STRING);
				users.country = preferences.getString(
						"active_user_information_country", DEFAULT_STRING);
				users.dateOfBirth = preferences.getString(
						"active_user_information_dateOfBirth", DEFAULT_STRING);
				users.wantsEmail = preferences.getBoolean(
						"active_user_information_is_subscribe", false);
				// DEFAULT_STRING is null, so this reference comparison acts as a null check; a
				// record without an email is treated as absent even if its other fields are set.
				if (users.email == DEFAULT_STRING) {
					Log.debug("AvatarConnect.PreferencesUtils",
							"email is default");
				} else {
					user = users;
					Log.debug("AvatarConnect.PreferencesUtils",
							"email is NOT default");
					Log.debug("AvatarConnect.PreferencesUtils", "email "
							+ users.email);
					Log.debug("AvatarConnect.PreferencesUtils", "firstName "
							+ users.firstName);
					Log.debug("AvatarConnect.PreferencesUtils", "lastName "
							+ users.lastName);
					Log.debug("AvatarConnect.PreferencesUtils", "country "
							+ users.country);
					Log.debug("AvatarConnect.PreferencesUtils", "dateOfBirth "
							+ users.dateOfBirth);
					Log.debug("AvatarConnect.PreferencesUtils", "wantsEmail "
							+ users.wantsEmail);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Removes the six active-user keys and restamps "version" in one edit; all other keys stay.
	 */
	public static synchronized void removeActiveUserInformation(Context context) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"AvatarConnect", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("version", VERSION);
			editor.remove("active_user_information_email");
			editor.remove("active_user_information_first_name");
			editor.remove("active_user_information_last_name");
			editor.remove("active_user_information_country");
			editor.remove("active_user_information_dateOfBirth");
			editor.remove("active_user_information_is_subscribe");
			Log.debug("AvatarConnect.PreferencesUtils", "removeUserInformation");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				editor.apply();
			else
				editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves five fields, without the date of birth that the active-user record keeps; exceptions
	 * are caught and printed, leaving nothing applied.
	 */
	public static synchronized void setUserInformation(Context context,
			Users users) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"AvatarConnect", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// save version and user information
			editor.putInt("version", VERSION);
			editor.putString("user_information_email", users.email);
			editor.putString("user_information_first_name", users.firstName);
			editor.putString("user_information_last_name", users.lastName);
			editor.putString("user_information_country", users.country);
			editor.putBoolean("user_information_is_subscribe",
					users.wantsEmail);
			Log.debug("AvatarConnect.PreferencesUtils", "email " + users.email);
			Log.debug("AvatarConnect.PreferencesUtils", "firstName "
					+ users.firstName);
			Log.debug("AvatarConnect.PreferencesUtils", "lastName "
					+ users.lastName);
			Log.debug("AvatarConnect.PreferencesUtils", "country "
					+ users.country);
			Log.debug("AvatarConnect.PreferencesUtils", "wantsEmail "
					+ users.wantsEmail);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				editor.apply();
			else
				editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same rules as getActiveUserInformation for the "user_information_" keys: null after a wipe,
	 * with no email, or on an exception.
	 */
	public static synchronized Users getUserInformation(Context context) {
		Users user = null;
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"AvatarConnect", Context.MODE_PRIVATE);
			int version = preferences.getInt("version", VERSION);
			if (version != VERSION) {
				Log.verbose("AvatarConnect.PreferencesUtils",
						"version mismatch " + version + " " + VERSION);
				clearPreferences(preferences);
			} else {
				Users users = new Users();
				users.email = preferences.getString("user_information_email",
						DEFAULT_STRING);
				users.firstName = preferences.getString(
						"user_information_first_name", DEFAULT_STRING);
				users.lastName = preferences.getString(
						"user_information_last_name", DEFAULT_STRING);
				users.country = preferences.getString(
						"user_information_country", DEFAULT_STRING);
				users.wantsEmail = preferences.getBoolean(
						"user_information_is_subscribe", false);
				// As in the active-user getter, this null check on the email alone decides whether
				// the record counts as present.
				if (users.email == DEFAULT_STRING) {
					Log.debug("AvatarConnect.PreferencesUtils",
							"email is default");
				} else {
					user = users;
					Log.debug("AvatarConnect.PreferencesUtils",
							"email is NOT default");
					Log.debug("AvatarConnect.PreferencesUtils", "email "
							+ users.email);
					Log.debug("AvatarConnect.PreferencesUtils", "firstName "
							+ users.firstName);
					Log.debug("AvatarConnect.PreferencesUtils", "lastName "
							+ users.lastName);
					Log.debug("AvatarConnect.PreferencesUtils", "country "
							+ users.country);
					Log.debug("AvatarConnect.PreferencesUtils", "wantsEmail "
							+ users.wantsEmail);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Removes the five user keys and restamps "version"; the active-user record is left untouched.
	 */
	public static synchronized void removeUserInformation(Context context) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"AvatarConnect", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("version", VERSION);
			editor.remove("user_information_email");
			editor.remove("user_information_first_name");
			editor.remove("user_information_last_name");
			editor.remove("user_information_country");
			editor.remove("user_information_is_subscribe");
			Log.debug("AvatarConnect.PreferencesUtils", "removeUserInformation");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				editor.apply();
			else
				editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Keeps the product that registration step one filled in, for getProductInformation. */
	public static synchronized void setProductInformation(Context context,
			Products products) {
		// Saves three ints and six strings from products in one edit; any exception, such as from
		// a null products, is caught and printed, and nothing is applied.
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"AvatarConnect", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("version", VERSION);
			editor.putString("product_information_product_email", products.email);
			editor.putString("product_information_product_sku", products.sku);
			editor.putInt("product_information_product_product_id", products.productId);
			editor.putString("product_information_product_serial_number", products.serialNumber);
			editor.putString("product_information_product_purchase_date", products.dateOfPurchase);
			editor.putString("product_information_product_os", products.operatingSystem);
			editor.putString("product_information_product_country", products.country);
			editor.putInt("product_information_product_user_id", products.userId);
			editor.putInt("product_information_product_master_product_id", products.masterProductId);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				editor.apply();
			else
				editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the user getters, returns a Products even when nothing was saved, with strings null
	 * and ints 0; null comes back only after a wipe or a caught exception.
	 */
	public static synchronized Products getProductInformation(Context context) {
		Products product = null;
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"AvatarConnect", Context.MODE_PRIVATE);
			int version = preferences.getInt("version", VERSION);
			if (version != VERSION) {
				Log.verbose("AvatarConnect.PreferencesUtils",
						"version mismatch " + version + " " + VERSION);
				clearPreferences(preferences);
			} else {
				Products products = new Products();
				products.email = preferences.getString(
						"product_information_product_email", DEFAULT_STRING);
				products.sku = preferences.getString(
						"product_information_product_sku", DEFAULT_STRING);
				products.productId = preferences.getInt(
						"product_information_product_product_id", 0);
				products.serialNumber = preferences.getString(
						"product_information_product_serial_number",
						DEFAULT_STRING);
				products.dateOfPurchase = preferences.getString(
						"product_information_product_purchase_date",
						DEFAULT_STRING);
				products.operatingSystem = preferences.getString(
						"product_information_product_os", DEFAULT_STRING);
				products.country = preferences.getString(
						"product_information_product_country", DEFAULT_STRING);
				products.userId = preferences.getInt(
						"product_information_product_user_id", 0);
				products.masterProductId = preferences.getInt(
						"product_information_product_master_product_id", 0);
				product = products;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return product;
	}

	/**
	 * Uses the separate "AvatarConnect_SYNC" file, which clearPreferences never touches, and
	 * commits the value synchronously together with a fresh "sync_timestamp" in that file.
	 */
	public static synchronized void setSpeakerSoundProfile(Context context,
			String key, String value) {
		Log.debug("AvatarConnect.PreferencesUtils",
				"[setSpeakerSoundProfileValue] value " + value);
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect_SYNC", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("speaker_soundprofile" + key, value);
		editor.putString("sync_timestamp",
				String.valueOf(System.currentTimeMillis()));
		editor.commit();
	}

	/**
	 * No version check; falls back to a fixed profile name when nothing is stored for the key.
	 */
	public static synchronized String getSpeakerSoundProfile(Context context,
			String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect_SYNC", Context.MODE_PRIVATE);
		String value = preferences.getString("speaker_soundprofile" + key,
				"AudiophileBliss");
		return value;
	}

	/**
	 * Reads one fixed key in the sync file, falling back to "Auto" when it is absent.
	 */
	public static synchronized String getSpeakerSvm(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect_SYNC", Context.MODE_PRIVATE);
		String value = preferences.getString("speaker_svm", "Auto");
		return value;
	}

	/**
	 * Turns the list into a JSON array string under one key, e.g. ["3","5"], and stamps the
	 * version; an exception is caught and printed, leaving the earlier value in place.
	 */
	public static synchronized void saveMalcolmProfileInfoList(Context context,
			ArrayList<String> mEffectButtonList) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"AvatarConnect", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// save version and profile list
			editor.putInt("version", VERSION);

			editor.putString("malcolm_profile_info_list", new JSONArray(
					mEffectButtonList).toString());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				editor.apply();
			else
				editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the strings saved by the method above parsed to Integer, a fixed default list when
	 * nothing is stored, or null after a wipe or on any exception.
	 */
	public static synchronized ArrayList getMalcolmProfileInfoList(
			Context context) {
		ArrayList mEffectButtonList = null;
		ArrayList jsonArrayListString = null;
		SharedPreferences sharedPreferences = null;
		JSONArray jsonArray = null;
		try {
			sharedPreferences = context.getSharedPreferences("AvatarConnect",
					Context.MODE_PRIVATE);
			// verify the preference
			{
				int version = sharedPreferences.getInt("version", VERSION);
				if (version != VERSION) {
					Log.verbose("AvatarConnect.PreferencesUtils",
							"version mismatch " + version + " " + VERSION);
					clearPreferences(sharedPreferences);
					// Returning here skips the defaults, so a wipe yields null rather than the
					// default list.
					return mEffectButtonList;
				}
			}
			// get the attributes
			{
				String s = sharedPreferences.getString(
						"malcolm_profile_info_list", null);
				if (s != null) {
					jsonArrayListString = new ArrayList();
					jsonArray = new JSONArray(s);
					Log.debug("AvatarConnect.PreferencesUtils",
							"getMalcolmProfileInfoList not null");
					for (int i = 0; i < jsonArray.length(); i++) {
						// Copies the raw JSON elements; the next loop casts each to String, so an
						// element stored as a JSON number throws ClassCastException and the call
						// returns null.
						jsonArrayListString.add(jsonArray.get(i));
						Log.debug("AvatarConnect.PreferencesUtils",
								"jsonArray : " + jsonArray.get(i).toString());

					}

					mEffectButtonList = new ArrayList();
					for (int i = 0; i < jsonArrayListString.size(); i++) {
						// Example: a stored ["12","7"] yields Integer 12 and 7; a non-numeric
						// element such as "a" throws NumberFormatException and the catch returns
						// null.
						mEffectButtonList.add(Integer
								.parseInt(((String) jsonArrayListString.get(i))));
					}

				} else {
					// These eight ids are returned in this order whenever no list is stored; they
					// are not written back, so each call rebuilds them.
					mEffectButtonList = new ArrayList();
					Log.debug("AvatarConnect.PreferencesUtils",
							"getMalcolmProfileInfoList is null");

					// default effect ids
					mEffectButtonList.add(934030);
					mEffectButtonList.add(9322627);
					mEffectButtonList.add(9322626);
					mEffectButtonList.add(9322633);
					mEffectButtonList.add(9322639);

					mEffectButtonList.add(934288);
					mEffectButtonList.add(934544);
					mEffectButtonList.add(934800);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Drops any partly built list, so callers get either a complete list or null.
			mEffectButtonList = null;
		}
		return mEffectButtonList;
	}

	/**
	 * Stores the done flag together with the version stamp.
	 */
	public static synchronized void setNotificationPermissionDone(
			Context context, boolean isDone) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", VERSION);
		editor.putBoolean("request_notification_permission_done", isDone);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	/**
	 * Returns false when unset or after a wipe, so only a stored true reads as done.
	 */
	public static synchronized boolean getNotificationPermissionDone(
			Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"AvatarConnect", Context.MODE_PRIVATE);
		int version = preferences.getInt("version", VERSION);
		boolean isNotificationPermissionDone = false;
		if (version != VERSION) {
			Log.verbose("AvatarConnect.PreferencesUtils", "version mismatch "
					+ version + " " + VERSION);
			clearPreferences(preferences);
		} else {
			isNotificationPermissionDone = preferences.getBoolean(
					"request_notification_permission_done", false);
		}
		return isNotificationPermissionDone;
	}

	/**
	 * Writes to a third preference file with its own key names and no version stamp, so
	 * clearPreferences never wipes it; an exception such as from a null wifiItem is caught and
	 * printed, and nothing is applied.
	 */
	public static synchronized void setWifiItem(Context context,
			WifiItem wifiItem) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"CREATIVE_SHARED_PREF", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("CREATIVE_SHARED_WIFI_ADDRESS", wifiItem.address);
			editor.putInt("CREATIVE_SHARED_WIFI_PORT", wifiItem.port);
			editor.putString("CREATIVE_SHARED_WIFI_NAME", wifiItem.name);
			editor.putString("CREATIVE_SHARED_WIFI_FRIENDLY_NAME",
					wifiItem.friendlyName);
			editor.putBoolean("CREATIVE_SHARED_WIFI_CONNECTED",
					wifiItem.connected);
			editor.putInt("CREATIVE_SHARED_WIFI_TYPE", wifiItem.type);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				editor.apply();
			else
				editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// settings group:
	/** Keeps the id of the firmware the speaker ran when the user started its update. */
	public static synchronized void setFirmwareDeviceId(Context context, String firmwareDeviceId) {
		// The nested call takes the class lock again, which Java allows because synchronized is
		// reentrant; read it back with getStringValue and the same key, which gives "UNKNOWN" when
		// unset.
		setStringValue(context, "firmware_device_id", firmwareDeviceId);
	}

	// playback group:
	/** Keeps the name of the playback screen the user saw last. */
	public static synchronized void setLastPlaybackFragment(Context context, String fragmentName) {
		// Stored through setStringValue, so it carries the version stamp and getStringValue with
		// "last_playback_fragment" reads it back.
		setStringValue(context, "last_playback_fragment", fragmentName);
	}

	/** Keeps the id of the speaker whose playback screen was shown last. */
	public static synchronized void saveDeviceInfo(Context context, String deviceId) {
		// The stored key "last_playback_device_id" differs from this method's name, so readers
		// must pass that exact key to getStringValue.
		setStringValue(context, "last_playback_device_id", deviceId);
	}
}
