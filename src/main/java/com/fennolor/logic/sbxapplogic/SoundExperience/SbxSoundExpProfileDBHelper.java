/*
 * Stores sound-experience profiles in a local SQLite database, together with their per-output
 * settings, multimode options, equalizer curves and voice noise-reduction values, and maps each
 * row to and from model objects. Each save method first finds the parent profile by its unique
 * name. It then looks for an existing child row, keyed by profile id plus setting type and output
 * type, and either updates that row or inserts a new one inside a transaction. Reads run a query,
 * and private read helpers copy the matched row into a fresh object; most find methods return null
 * when nothing matches or reading throws. The inner open helper creates seven tables, turns off
 * foreign-key checks on each writable open, and on a version increase drops and recreates every
 * table. All methods share the one database handle field, which has to be open before any call.
 */
package com.fennolor.logic.sbxapplogic.SoundExperience;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennolor.logic.sbxapplogic.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SbxSoundExpProfileDBHelper {

    /**
     * Set to true by the inner open helper once onCreate or onUpgrade has built the tables;
     * nothing in this class sets it back to false.
     */
    private boolean tablesCreated;
    /**
     * Single handle that every query, insert, update and transaction here goes through. Some
     * methods call rawQuery before their try block, so an exception from the query itself reaches
     * their caller.
     */
    private SQLiteDatabase database;
    private static int dbVersion = 25;
    private static String userPrefKey = "username.BlasterXKatana";

    /**
     * Equalizer presets keyed by EQPreset, read by getPreset and copied out by getPresets; one
     * value per key, since a HashMap keeps only the last put for a key.
     */
    private HashMap<SbxSoundProfileEqualizerSettings.EQPreset, SbxSoundProfileEqualizerSettings> presets;
    /**
     * Kept apart from presets, so getDefaultPreset and getPreset can return different settings for
     * the same key.
     */
    private HashMap<SbxSoundProfileEqualizerSettings.EQPreset, SbxSoundProfileEqualizerSettings> defaultPresets;

    /**
     * Copies the current cursor row of SoundExperienceProfile into the given profile and returns
     * that same object, so the cursor must already sit on a row. If a column is absent,
     * getColumnIndex returns -1 and the following get call throws. Callers catch that and return
     * null instead of a half-filled profile.
     */
    private SbxSoundExpProfile readProfile(Cursor cursor, SbxSoundExpProfile profile) {
        // _id is the AUTOINCREMENT key that saveSettings and saveEqualizerSettings copy into their
        // child rows.
        profile.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        profile.setName(cursor.getString(cursor.getColumnIndex("name")));
        profile.setShortName(cursor.getString(cursor.getColumnIndex("short_name")));
        // profile_type is declared INTEGER but holds the enum name, which SQLite keeps as text
        // because it is not numeric. Text that matches no Type constant makes valueOf throw.
        profile.setType(SbxSoundExpProfile.Type.valueOf(cursor.getString(cursor.getColumnIndex("profile_type"))));
        profile.setIndex(cursor.getInt(cursor.getColumnIndex("profile_index")));
        profile.setState(SbxSoundExpProfile.State.valueOf(cursor.getString(cursor.getColumnIndex("profile_state"))));
        profile.setSlot(cursor.getInt(cursor.getColumnIndex("profile_slot")));
        // Flags are stored as 0 or 1 by insertProfile and updateProfile; any non-zero value reads
        // back as true.
        profile.setEditable(cursor.getInt(cursor.getColumnIndex("profile_is_editable")) != 0);
        profile.setDescriptionType(cursor.getInt(cursor.getColumnIndex("description_type")));
        profile.setDescriptionSubType(cursor.getInt(cursor.getColumnIndex("description_sub_type")));
        profile.setDescriptionShort(cursor.getString(cursor.getColumnIndex("description_short")));
        profile.setDescriptionLong(cursor.getString(cursor.getColumnIndex("description_long")));
        profile.setImageSmall(cursor.getString(cursor.getColumnIndex("image_small")));
        profile.setImageLarge(cursor.getString(cursor.getColumnIndex("image_large")));
        profile.setImageBackground(cursor.getString(cursor.getColumnIndex("image_background")));
        profile.setProductName(cursor.getString(cursor.getColumnIndex("product_name")));
        profile.setCreatorName(cursor.getString(cursor.getColumnIndex("creator_name")));
        profile.setCreatorProfession(cursor.getString(cursor.getColumnIndex("creator_profession")));
        // _order is declared INTEGER but written and read as a string; text such as "3" is stored
        // as the integer 3 and getString turns it back into "3".
        profile.setOrder(cursor.getString(cursor.getColumnIndex("_order")));
        profile.setLighting(cursor.getString(cursor.getColumnIndex("_lighting")));
        profile.setEnable(cursor.getInt(cursor.getColumnIndex("_enable")));
        profile.setLightingIsOn(cursor.getInt(cursor.getColumnIndex("_lighting_is_on")));
        profile.setLedIndex(cursor.getInt(cursor.getColumnIndex("_led_index")));
        int flag = cursor.getInt(cursor.getColumnIndex("_default_settings_changed"));
        profile.setDefaultSettingsChanged(flag != 0);

        // The four spare integer columns are copied unchanged, matching the four that
        // insertProfile and updateProfile write.
        profile.setExtraColumn1(cursor.getInt(cursor.getColumnIndex("_extra_column_1")));
        profile.setExtraColumn2(cursor.getInt(cursor.getColumnIndex("_extra_column_2")));
        profile.setExtraColumn3(cursor.getInt(cursor.getColumnIndex("_extra_column_3")));
        profile.setExtraColumn4(cursor.getInt(cursor.getColumnIndex("_extra_column_4")));


        return profile;
    }


    /**
     * Finds the settings row for one profile id, setting type and output type, the key that
     * saveSettings, saveMultiMode and findMultiModes rely on. For example, profileId 3 and
     * outputType 1 build WHERE (profile_id = 3) AND (profile_settings_type = 'NAME') AND
     * (output_type = 1), where NAME is the enum constant's name. If several rows match, only the
     * first is read. The method returns null when no row matches or reading throws.
     */
    private SbxSoundExpProfileSettings findSettings(int profileId, SbxSoundExpProfileSettings.SbxSoundSettingType type, int outputType) {
        SbxSoundExpProfileSettings profile = null;
        // Filled in place by readSettings and handed back only when a row was read; in every other
        // case the result stays null.
        SbxSoundExpProfileSettings settings = new SbxSoundExpProfileSettings();
        String SELECT_EFFECT = "SELECT * FROM SoundExperienceProfileSettings WHERE (profile_id = " + profileId + ") AND (profile_settings_type = '" + type.name() + "') AND (output_type = " + outputType + ")";
        // The query runs before the try, so an exception from rawQuery itself is not caught here
        // and goes to the caller.
        Cursor cursor = database.rawQuery(SELECT_EFFECT, null);

        try {
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", SELECT_EFFECT);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                profile = readSettings(cursor, settings);
                cursor.close();
            }

        } catch (Exception e) {
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return profile;
    }

    /**
     * Copies one SoundExperienceProfileSettings row into settings and returns it. Value, default,
     * min, max and step are REAL columns read as float, so a stored 0.5 comes back as 0.5f. The
     * type text must name an SbxSoundSettingType constant, or valueOf throws.
     */
    private SbxSoundExpProfileSettings readSettings(Cursor cursor, SbxSoundExpProfileSettings settings){
        settings.setId(cursor.getInt(cursor.getColumnIndex("_id_settings")));
        settings.setEnabled(cursor.getInt(cursor.getColumnIndex("profile_settings_is_enable")) != 0);
        settings.setType(SbxSoundExpProfileSettings.SbxSoundSettingType.valueOf(cursor.getString(cursor.getColumnIndex("profile_settings_type"))));
        settings.setDescription(cursor.getString(cursor.getColumnIndex("profile_settings_description")));
        settings.setValue(cursor.getFloat(cursor.getColumnIndex("profile_settings_value")));
        settings.setDefaultValue(cursor.getFloat(cursor.getColumnIndex("profile_settings_default_value")));
        settings.setMultiMode(cursor.getInt(cursor.getColumnIndex("profile_settings_is_multimode")) != 0);
        settings.setMinValue(cursor.getFloat(cursor.getColumnIndex("profile_settings_min_value")));
        settings.setMaxValue(cursor.getFloat(cursor.getColumnIndex("profile_settings_max_value")));
        settings.setStepValue(cursor.getFloat(cursor.getColumnIndex("profile_settings_step_value")));
        // Output type is part of the lookup key with profile_id and type, so one setting type can
        // have one row per output.
        settings.setOutputType(cursor.getInt(cursor.getColumnIndex("output_type")));
        settings.setExtraColumn1(cursor.getInt(cursor.getColumnIndex("extra_column_1")));
        settings.setExtraColumn2(cursor.getInt(cursor.getColumnIndex("extra_column_2")));
        settings.setExtraColumn3(cursor.getInt(cursor.getColumnIndex("extra_column_3")));
        settings.setExtraColumn4(cursor.getInt(cursor.getColumnIndex("extra_column_4")));
        settings.setProfileId(cursor.getInt(cursor.getColumnIndex("profile_id")));
        return settings;
    }

    /**
     * Copies one multimode row into the given object. The value column is INTEGER and is read with
     * getInt before the float cast, so any fractional part is dropped: a stored 2.7 comes back as
     * 2.0f.
     */
    private SbxSoundExpProfileSettingsMultiMode readMultiMode(Cursor cursor, SbxSoundExpProfileSettingsMultiMode multiModeSetting) {
        multiModeSetting.setId(cursor.getInt(cursor.getColumnIndex("profile_settings_multimode_id")));
        multiModeSetting.setDescription(cursor.getString(cursor.getColumnIndex("profile_settings_multimode_description")));
        multiModeSetting.setValue(
                (float) cursor.getInt(cursor.getColumnIndex("profile_settings_multimode_value"))
        );
        // The settings id links this option to _id_settings of its parent settings row, which is
        // the column findMultiModes filters on.
        multiModeSetting.setSettingsId(cursor.getInt(cursor.getColumnIndex("profile_settings_multimode_settings_id")));
        return multiModeSetting;
    }

    /**
     * Copies one equalizer row. Max gain, step size, bass and treble are read with getInt and then
     * cast, so only whole numbers survive the round trip: a saved 1.5 reads back as 1.0f. Gains
     * and bands come back as float arrays parsed from their text columns.
     */
    private SbxSoundProfileEqualizerSettings readEqualizerSettings(Cursor cursor, SbxSoundProfileEqualizerSettings eqSettings) {
        eqSettings.setId(cursor.getInt(cursor.getColumnIndex("profile_settings_eq_id")));
        eqSettings.setBandNum(cursor.getInt(cursor.getColumnIndex("profile_settings_eq_band_num")));
        eqSettings.setMaxGain(
                (float) cursor.getInt(cursor.getColumnIndex("profile_settings_eq_max_gain")));
        eqSettings.setStepSize((float) cursor.getInt(
                cursor.getColumnIndex("profile_settings_eq_step_size")));
        eqSettings.setBassValue((float) cursor.getInt(
                cursor.getColumnIndex("profile_settings_eq_bass_value")));
        eqSettings.setTrebleValue((float) cursor.getInt(
                cursor.getColumnIndex("profile_settings_eq_treble_value")));
        eqSettings.setPresetName(cursor.getString(cursor.getColumnIndex("profile_settings_eq_preset_name")));
        // This column holds the profile's _id, as saveEqualizerSettings writes it, and is what
        // findEqualizerSettings filters on.
        eqSettings.setSettingsId(cursor.getInt(cursor.getColumnIndex("profile_settings_eq_settings_id")));
        eqSettings.setOutputType(cursor.getInt(cursor.getColumnIndex("profile_settings_eq_output_type")));

        String gainsColumnValue = cursor.getString(cursor.getColumnIndex("profile_settings_eq_gains"));


        // Gains and bands are stored as comma-joined float text, so "1.5,-2.0,0.0" becomes {1.5f,
        // -2.0f, 0.0f}. A NULL column leaves that array unset. Otherwise the column must hold at
        // least one number: empty text throws in the Float parse, and the caller's catch then
        // turns the read into a null result.
        String[] listItems;
        if (gainsColumnValue != null) {
            listItems = gainsColumnValue.split(",");
            float[] gains = new float[listItems.length];
            for (int i = 0; i < listItems.length; i++)
                gains[i] = new Float(listItems[i]);
            eqSettings.setGains(gains);
        }


        String bandsColumnValue = cursor.getString(cursor.getColumnIndex("profile_settings_eq_bands"));
        if (bandsColumnValue != null) {
            listItems = bandsColumnValue.split(",");
            float[] bands = new float[listItems.length];

            for (int i = 0; i < listItems.length; i++)
                bands[i] = new Float(listItems[i]);

            eqSettings.setBands(bands);
        }

        return eqSettings;
    }


    /**
     * Copies one VoiceSettingsValues row. These rows point to a profile by its name text rather
     * than by _id, so renaming a profile leaves its voice values under the old name.
     */
    private StoredInstalledProfileVoiceValues readVoiceValues(Cursor cursor, StoredInstalledProfileVoiceValues voiceSettings) {
        voiceSettings.setId(cursor.getInt(cursor.getColumnIndex("_id_voice_values")));
        voiceSettings.setProfileName(cursor.getString(cursor.getColumnIndex("index_voice_profile_name")));
        voiceSettings.setPresetType(cursor.getString(cursor.getColumnIndex("voice_preset_type")));
        voiceSettings.setNoiseReductionValue(cursor.getInt(cursor.getColumnIndex("voice_noise_reduction_value")));
        voiceSettings.setOutputType(cursor.getInt(cursor.getColumnIndex("voice_noise_reduction_output_type")));
        return voiceSettings;
    }


    /**
     * Adds a new profile row unless one with the same name is already stored; in that case it
     * writes nothing and returns RECORD_IS_ALREADY_CREATED. A NullPointerException inside the
     * transaction maps to RECORD_NOT_FOUND. Any other exception leaves the UNKNOWN set at the
     * start, and the insert is rolled back.
     */
    public OperationError insertProfile(SbxSoundExpProfile profile) {
        ContentValues contentValues = new ContentValues();
        OperationError error = OperationError.UNKNOWN;
        // name is UNIQUE NOT NULL in the table; this lookup runs before the transaction and
        // decides whether an insert is tried at all.
        if (findProfileByName(profile.getName()) == null) {
            contentValues.put("name", profile.getName());
            contentValues.put("short_name", profile.getShortName());
            // Type and state are stored by enum name and turned back with valueOf in readProfile,
            // so renaming a constant makes existing rows unreadable.
            contentValues.put("profile_type", profile.getType().name());
            contentValues.put("profile_index", profile.getIndex());
            contentValues.put("profile_state", profile.getState().name());
            contentValues.put("profile_slot", profile.getSlot());
            contentValues.put("description_type", profile.getDescriptionType());
            contentValues.put("description_sub_type", profile.getDescriptionSubType());
            contentValues.put("description_short", profile.getDescriptionShort());
            contentValues.put("description_long", profile.getDescriptionLong());
            contentValues.put("image_small", profile.getImageSmall());
            contentValues.put("image_large", profile.getImageLarge());
            contentValues.put("image_background", profile.getImageBackground());
            contentValues.put("product_name", profile.getProductName());
            contentValues.put("creator_name", profile.getCreatorName());
            contentValues.put("creator_profession", profile.getCreatorProfession());
            contentValues.put("_order", profile.getOrder());
            contentValues.put("_lighting", profile.getLighting());
            contentValues.put("_enable", profile.getEnable());
            contentValues.put("_default_settings_changed", profile.isDefaultSettingsChanged() ? 1 : 0);
            contentValues.put("_extra_column_1", profile.getExtraColumn1());
            contentValues.put("_extra_column_2", profile.getExtraColumn2());
            contentValues.put("_extra_column_3", profile.getExtraColumn3());
            contentValues.put("_extra_column_4", profile.getExtraColumn4());
            contentValues.put("_lighting_is_on", profile.getLightingIsOn());
            contentValues.put("_led_index", profile.getLedIndex());
            contentValues.put("profile_is_editable", profile.isEditable() ? 1 : 0);

            try {
                // If an exception occurs before setTransactionSuccessful, the endTransaction in
                // finally rolls the insert back.
                database.beginTransaction();

                database.insert("SoundExperienceProfile", null, contentValues);
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "table profile info created");
                database.setTransactionSuccessful();
                error = OperationError.NO_ERROR;
            } catch (NullPointerException e) {
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
                error = OperationError.RECORD_NOT_FOUND;
            } catch (Exception e) {
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
            } finally {
                database.endTransaction();
            }
        } else {
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "table profile info already exist");
            error = OperationError.RECORD_IS_ALREADY_CREATED;
        }
        return error;
    }

    /**
     * Stores noise-reduction values for one profile name and output type. It inserts a row when
     * findVoiceValues finds none for that pair and otherwise updates the matching rows. Exceptions
     * map to codes: NullPointerException to RECORD_NOT_FOUND, SQLException (for example from
     * insertOrThrow) to RECORD_IS_ALREADY_CREATED, and anything else to UNKNOWN.
     */
    public OperationError saveVoiceValues(StoredInstalledProfileVoiceValues voiceSettings) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("voice_preset_type", voiceSettings.getPresetType());

        contentValues.put("index_voice_profile_name", voiceSettings.getProfileName());
        // A value of -1 leaves this column out of the write: an insert then stores NULL, and an
        // update keeps the stored number. For example, saving -1 after 5 was saved leaves 5 in
        // place.
        if (voiceSettings.getNoiseReductionValue() != -1)
            contentValues.put("voice_noise_reduction_value", voiceSettings.getNoiseReductionValue());
        contentValues.put("voice_noise_reduction_output_type", voiceSettings.getOutputType());

        try {
            database.beginTransaction();
            // The lookup runs inside the transaction, and its result alone decides between insert
            // and update.
            StoredInstalledProfileVoiceValues valuesFound = findVoiceValues(voiceSettings.getProfileName(), voiceSettings.getOutputType());
            if (valuesFound == null) {
                database.insertOrThrow("VoiceSettingsValues", null, contentValues);
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "Voice settings table created");
                // Returning inside try still runs finally; because the transaction was marked
                // successful, endTransaction commits it.
                database.setTransactionSuccessful();

                return OperationError.NO_ERROR;
            } else {
                // The update matches on the same name and output type the lookup used, passed as
                // bound arguments, so every row with that pair is rewritten.
                database.update("VoiceSettingsValues", contentValues, "(index_voice_profile_name =? ) AND (voice_noise_reduction_output_type =? )", new String[]{voiceSettings.getProfileName(), String.valueOf(voiceSettings.getOutputType())});
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "Voice settings table updated");
                database.setTransactionSuccessful();
                return OperationError.NO_ERROR;
            }
        } catch (NullPointerException ne) {
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", ne.getMessage());
            return OperationError.RECORD_NOT_FOUND;
        } catch (SQLException se) {
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", se.getMessage());
            return OperationError.RECORD_IS_ALREADY_CREATED;
        } catch (Exception e) {
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
            return OperationError.UNKNOWN;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes one setting for the named profile, keyed by profile id, setting type and output type.
     * A missing profile returns RECORD_NOT_FOUND with no write. Otherwise the existing row for
     * that key is updated in place or a new one is inserted, each in its own transaction. The
     * profile id is copied into profile_id so that findSettings can find the row again.
     */
    public OperationError saveSettings(String profileName, SbxSoundExpProfileSettings settings) {
        ContentValues contentValues = new ContentValues();
        OperationError error;

        SbxSoundExpProfile profileFound = findProfileByName(profileName);
        if (profileFound != null) {
            // Stored by name; readSettings and findSettings both rely on this text matching an
            // SbxSoundSettingType constant.
            contentValues.put("profile_settings_type", settings.getType().name());
            contentValues.put("profile_settings_is_enable", settings.isEnabled() ? 1 : 0);
            contentValues.put("profile_settings_description", settings.getDescription());
            contentValues.put("profile_settings_value", settings.getValue());
            contentValues.put("profile_settings_default_value", settings.getDefaultValue());
            contentValues.put("profile_settings_is_multimode", settings.isMultiMode() ? 1 : 0);
            contentValues.put("profile_settings_min_value", settings.getMinValue());
            contentValues.put("profile_settings_max_value", settings.getMaxValue());
            contentValues.put("profile_settings_step_value", settings.getStepValue());
            contentValues.put("output_type", settings.getOutputType());
            contentValues.put("extra_column_1", settings.getExtraColumn1());
            contentValues.put("extra_column_2", settings.getExtraColumn2());
            contentValues.put("extra_column_3", settings.getExtraColumn3());
            contentValues.put("extra_column_4", settings.getExtraColumn4());
            contentValues.put("profile_id", profileFound.getId());

            // This lookup runs outside any transaction, and its result only chooses between the
            // insert and update branches.
            SbxSoundExpProfileSettings settingsFound = findSettings(profileFound.getId(), settings.getType(), settings.getOutputType());
            if (settingsFound == null) {
                try {
                    database.beginTransaction();
                    // insertOrThrow turns a failed insert into an SQLException, which the general
                    // catch below maps to UNKNOWN.
                    database.insertOrThrow("SoundExperienceProfileSettings", null, contentValues);
                    Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "settings table created");
                    database.setTransactionSuccessful();
                    error = OperationError.NO_ERROR;
                } catch (NullPointerException e) {
                    Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
                    error = OperationError.RECORD_NOT_FOUND;
                } catch (Exception e) {
                    Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
                    error = OperationError.UNKNOWN;
                } finally {
                    database.endTransaction();
                }
            } else {
                try {
                    database.beginTransaction();
                    // findSettings runs again here to get _id_settings; if it now returns null,
                    // getId throws and the catch returns RECORD_NOT_FOUND.
                    database.update("SoundExperienceProfileSettings", contentValues, "_id_settings = " + findSettings(profileFound.getId(), settings.getType(), settings.getOutputType()).getId(), null);
                    Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "settings table updated");
                    database.setTransactionSuccessful();
                    error = OperationError.NO_ERROR;
                } catch (NullPointerException ne) {
                    Log.debug("SBConnect.SbxSoundExpProfileDBHelper", ne.getMessage());
                    error = OperationError.RECORD_NOT_FOUND;
                } catch (Exception e) {
                    Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
                    error = OperationError.UNKNOWN;
                } finally {
                    database.endTransaction();
                }
            }
        } else {
            error = OperationError.RECORD_NOT_FOUND;
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "No such profile found");
        }

        return error;
    }


    /**
     * Stores a multimode option under the settings row found for the profile name, type and output
     * type; if either is missing, it returns RECORD_NOT_FOUND without writing. An option whose
     * description matches a stored one, ignoring case, goes to the update branch. Otherwise a new
     * row is inserted.
     */
    public OperationError saveMultiMode(String profileName, SbxSoundExpProfileSettingsMultiMode multiModeSetting, SbxSoundExpProfileSettings.SbxSoundSettingType type, int outputType) {
        ContentValues contentValues = new ContentValues();
        OperationError error;

        SbxSoundExpProfile profileFound = findProfileByName(profileName);
        if (profileFound != null) {
            SbxSoundExpProfileSettings settingsFound = findSettings(profileFound.getId(), type, outputType);
            if (settingsFound != null) {
                contentValues.put("profile_settings_multimode_description", multiModeSetting.getDescription());
                contentValues.put("profile_settings_multimode_value", multiModeSetting.getValue());
                // Putting the same key twice keeps only the last value, so the column is written
                // once.
                contentValues.put("profile_settings_multimode_value", multiModeSetting.getValue());
                contentValues.put("profile_settings_multimode_settings_id", settingsFound.getId());

                try {
                    database.beginTransaction();

                    SbxSoundExpProfileSettingsMultiMode multiModeFound = null;
                    // findMultiModes repeats the profile and settings lookups and returns the
                    // options already stored for that settings row, or an empty list when there
                    // are none.
                    ArrayList<SbxSoundExpProfileSettingsMultiMode> multiModes = findMultiModes(profileName, type, outputType);

                    // Every entry is compared, so when two stored descriptions match, the last one
                    // is kept. A stored null description throws here, and the catch then returns
                    // RECORD_NOT_FOUND.
                    for (SbxSoundExpProfileSettingsMultiMode multimode : multiModes) {
                        if (multimode.getDescription().equalsIgnoreCase(multiModeSetting.getDescription()))
                            multiModeFound = multimode;
                    }

                    if (multiModeFound == null) {
                        // New rows get their id from AUTOINCREMENT; the id on multiModeSetting is
                        // not written.
                        database.insertOrThrow("SoundExperienceProfileSettingsMultiMode", null, contentValues);
                        Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "Multimode settings table created");
                        database.setTransactionSuccessful();
                        return OperationError.NO_ERROR;
                    } else {
                        // The row is chosen by the id carried in multiModeSetting. The quoted
                        // number still matches the INTEGER key, because SQLite applies the
                        // column's numeric affinity to the text operand.
                        database.update("SoundExperienceProfileSettingsMultiMode", contentValues, "profile_settings_multimode_id= '" + multiModeSetting.getId() + "'", null);
                        Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "Multimode settings table updated");
                        database.setTransactionSuccessful();
                        return OperationError.NO_ERROR;
                    }
                } catch (NullPointerException ne) {
                    Log.debug("SBConnect.SbxSoundExpProfileDBHelper", ne.getMessage());
                    error = OperationError.RECORD_NOT_FOUND;
                } catch (Exception e) {
                    Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
                    error = OperationError.UNKNOWN;
                } finally {
                    database.endTransaction();
                }
            } else {
                error = OperationError.RECORD_NOT_FOUND;
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "Cannot Create Multimode");
            }
        } else {
            error = OperationError.RECORD_NOT_FOUND;
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "No such profile settings found");
        }

        return error;
    }

    /**
     * Stores the equalizer curve for the named profile and output type, inserting when
     * findEqualizerSettings finds no row and updating otherwise. Float arrays are flattened into
     * comma text that readEqualizerSettings splits back; a null array leaves its column out of the
     * write, so an update keeps the stored text. A missing profile returns RECORD_NOT_FOUND.
     */
    public OperationError saveEqualizerSettings(String profileName, SbxSoundProfileEqualizerSettings eqSettings) {
        ContentValues contentValues = new ContentValues();
        OperationError error;

        SbxSoundExpProfile profileFound = findProfileByName(profileName);
        if (profileFound != null) {

            contentValues.put("profile_settings_eq_band_num", eqSettings.getBandNum());
            contentValues.put("profile_settings_eq_max_gain", eqSettings.getMaxGain());
            contentValues.put("profile_settings_eq_step_size", eqSettings.getStepSize());
            contentValues.put("profile_settings_eq_bass_value", eqSettings.getBassValue());
            contentValues.put("profile_settings_eq_treble_value", eqSettings.getTrebleValue());
            contentValues.put("profile_settings_eq_preset_name", eqSettings.getPresetName());
            // The profile's _id goes into the settings-id column, which is the value
            // findEqualizerSettings filters on together with output type.
            contentValues.put("profile_settings_eq_settings_id", profileFound.getId());
            contentValues.put("profile_settings_eq_output_type", eqSettings.getOutputType());

            if (eqSettings.getGains() != null) {
                // Elements are joined using Float's string form, so {1.5f, -2f, 0f} becomes
                // "1.5,-2.0,0.0", and an empty array becomes empty text.
                String gains = "";
                float[] tempGains = null;
                tempGains = eqSettings.getGains().clone();

                if (tempGains != null && tempGains.length > 0) {
                    gains = gains + tempGains[0];
                }

                for (int index = 1; index < tempGains.length; index++) {
                    gains = gains + "," + tempGains[index];
                }
                contentValues.put("profile_settings_eq_gains", gains);
            }


            if (eqSettings.getBands() != null) {
                String bands = "";
                float[] tempBands = null;
                // Bands are joined in the same way as gains.
                tempBands = eqSettings.getBands().clone();

                if (tempBands != null && tempBands.length > 0) {
                    bands = bands + tempBands[0];
                }

                for (int index = 1; index < tempBands.length; index++) {
                    bands = bands + "," + tempBands[index];
                }
                contentValues.put("profile_settings_eq_bands", bands);
            }


            try {
                database.beginTransaction();

                // This lookup only chooses between insert and update; the update itself does not
                // reuse the row it found.
                SbxSoundProfileEqualizerSettings equalizerSettingsFound = findEqualizerSettings(profileName, eqSettings.getOutputType());

                if (equalizerSettingsFound == null) {
                    database.insertOrThrow("SoundExperienceProfileSettingsEqualizer", null, contentValues);
                    Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "Equalizer settings table created");
                    database.setTransactionSuccessful();
                    return OperationError.NO_ERROR;
                } else {
                    // The row is matched by the id carried in eqSettings, for example one read
                    // earlier through findEqualizerSettings, not by profile and output type.
                    database.update("SoundExperienceProfileSettingsEqualizer", contentValues, "profile_settings_eq_id= '" + eqSettings.getId() + "'", null);
                    Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "Equalizer settings table updated");
                    database.setTransactionSuccessful();
                    return OperationError.NO_ERROR;
                }
            } catch (NullPointerException ne) {
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", ne.getMessage());
                error = OperationError.RECORD_NOT_FOUND;
            } catch (Exception e) {
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
                error = OperationError.UNKNOWN;
            } finally {
                database.endTransaction();
            }
        } else {
            error = OperationError.RECORD_NOT_FOUND;
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "No such profile settings found - equalizer");
        }
        return error;
    }

    /**
     * Returns the preset stored for this key, or null when the map holds none.
     */
    public SbxSoundProfileEqualizerSettings getPreset(
            SbxSoundProfileEqualizerSettings.EQPreset preset) {
        return presets.get(preset);
    }

    /**
     * Returns the equalizer row for a profile name and output type, reading only the first match.
     * It returns null when the profile or row is missing or reading throws, for example when the
     * gains text cannot be parsed.
     */
    public SbxSoundProfileEqualizerSettings findEqualizerSettings(String profileName, int outputType) {
        SbxSoundProfileEqualizerSettings eqSettingsFound = null;
        SbxSoundProfileEqualizerSettings eqSettings = new SbxSoundProfileEqualizerSettings();
        try {
            SbxSoundExpProfile profileFound = findProfileByName(profileName);
            if (profileFound != null) {
                String SELECT_EFFECT = "SELECT * FROM SoundExperienceProfileSettingsEqualizer WHERE (profile_settings_eq_settings_id = " + profileFound.getId() + ") AND (profile_settings_eq_output_type = " + outputType + ")";
                Cursor cursor = database.rawQuery(SELECT_EFFECT, null);

                if (cursor.getCount() > 0) {
                    Log.debug("SBConnect.SbxSoundExpProfileDBHelper", SELECT_EFFECT);
                    // From the cursor's starting position before the first row, moveToNext lands
                    // on the first row, just as moveToFirst would.
                    cursor.moveToNext();
                    try {
                        eqSettingsFound = readEqualizerSettings(cursor, eqSettings);
                    } finally {
                        cursor.close();
                    }
                } else {
                    cursor.close();
                }
            } else {
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "No such profile found");
            }
        } catch (Exception e) {
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
        }
        return eqSettingsFound;
    }


    /**
     * Copies the preset values into a new list; the order follows HashMap iteration, which has no
     * tie to the order EQPreset declares its constants.
     */
    public ArrayList<SbxSoundProfileEqualizerSettings> getPresets() {
        ArrayList<SbxSoundProfileEqualizerSettings> returnPresets =
                new ArrayList<SbxSoundProfileEqualizerSettings>();

        for (Map.Entry<SbxSoundProfileEqualizerSettings.EQPreset, SbxSoundProfileEqualizerSettings> pairs : presets
                .entrySet()) {
            returnPresets.add(pairs.getValue());
        }
        return returnPresets;
    }
    /**
     * Does the same copy for defaultPresets; adding to or removing from the returned list leaves
     * the map as it was.
     */
    public ArrayList<SbxSoundProfileEqualizerSettings> getDefaultPresets() {
        ArrayList<SbxSoundProfileEqualizerSettings> returnPresets = new ArrayList<SbxSoundProfileEqualizerSettings>();

        for (Map.Entry<SbxSoundProfileEqualizerSettings.EQPreset, SbxSoundProfileEqualizerSettings> pairs : defaultPresets
                .entrySet()) {
            returnPresets.add(pairs.getValue());
        }
        return returnPresets;
    }


    /**
     * Lists every option stored under the settings row for profile name, type and output type. The
     * result differs by case: an empty list when the profile is unknown or has no options, null
     * when the profile exists but has no such settings row, and on an exception the list as filled
     * so far.
     */
    public ArrayList<SbxSoundExpProfileSettingsMultiMode> findMultiModes(String profileName, SbxSoundExpProfileSettings.SbxSoundSettingType type, int outputType) {
        ArrayList<SbxSoundExpProfileSettingsMultiMode> multiModes = new ArrayList<SbxSoundExpProfileSettingsMultiMode>();

        try {
            SbxSoundExpProfile profileFound = findProfileByName(profileName);
            if (profileFound != null) {
                SbxSoundExpProfileSettings settingsFound = findSettings(profileFound.getId(), type, outputType);
                if (settingsFound != null) {

                    String SELECT_EFFECT = "SELECT * FROM SoundExperienceProfileSettingsMultiMode" + " WHERE profile_settings_multimode_settings_id = " + settingsFound.getId();
                    Cursor cursor = database.rawQuery(SELECT_EFFECT, null);
                    try {
                        Log.debug("SBConnect.SbxSoundExpProfileDBHelper", SELECT_EFFECT);
                        if (cursor.moveToFirst()) {
                            // Walks the rows until isAfterLast. Each row gets its own new object,
                            // because readMultiMode fills the object it is given in place.
                            while (!cursor.isAfterLast()) {
                                multiModes.add(readMultiMode(cursor, new SbxSoundExpProfileSettingsMultiMode()));
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                } else {
                    multiModes = null;
                    Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "No such profile settings found");
                }
            }
        } catch (Exception e) {
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
        }

        return multiModes;
    }

    /**
     * Returns the first profile whose slot matches, or null when none does or reading throws. slot
     * is an int, so concatenating it into the SQL can only insert a number.
     */
    public SbxSoundExpProfile findProfileBySlot(int slot) {
        SbxSoundExpProfile profile = null;
        SbxSoundExpProfile tempProfile = new SbxSoundExpProfile();

        String SELECT_EFFECT = "SELECT * FROM SoundExperienceProfile WHERE profile_slot = " + slot;

        Cursor cursor = database.rawQuery(SELECT_EFFECT, null);

        try {
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", SELECT_EFFECT);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                profile = readProfile(cursor, tempProfile);
                cursor.close();
            }

        } catch (Exception e) {
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return profile;
    }


    /**
     * Looks a profile up by its exact name. SQLite's default text comparison is case-sensitive, so
     * "Music" and "music" are different keys. A null name returns null without a query, and no
     * match or a read error also gives null.
     */
    public SbxSoundExpProfile findProfileByName(String name) {
        SbxSoundExpProfile profile = null;
        SbxSoundExpProfile tempProfile = new SbxSoundExpProfile();
        if (name != null) {

            String fixedName = name.replaceAll("'", "\'");
            String SELECT_EFFECT = "SELECT * FROM SoundExperienceProfile WHERE name = ?";

            // The name is passed as a bound argument, so quotes inside it cannot change the SQL.
            Cursor cursor = database.rawQuery(SELECT_EFFECT, new String[]{fixedName});

            try {
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", SELECT_EFFECT);

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    profile = readProfile(cursor, tempProfile);
                    cursor.close();
                }

            } catch (Exception e) {
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return profile;
        } else
            return profile;
    }

    /**
     * Rewrites every stored column of the profile with the same name and returns RECORD_NOT_FOUND
     * without writing if no profile has that name. Exceptions other than NullPointerException
     * leave UNKNOWN and roll back.
     */
    public OperationError updateProfile(SbxSoundExpProfile profile) {
        ContentValues contentValues = new ContentValues();
        OperationError error = OperationError.UNKNOWN;

        if (findProfileByName(profile.getName()) != null) {

            // name is not put into the values, so an update never renames a profile; the name only
            // picks the row.
            contentValues.put("short_name", profile.getShortName());
            contentValues.put("profile_type", profile.getType().name());
            contentValues.put("profile_index", profile.getIndex());
            contentValues.put("profile_state", profile.getState().name());
            contentValues.put("profile_slot", profile.getSlot());
            contentValues.put("description_type", profile.getDescriptionType());
            contentValues.put("description_sub_type", profile.getDescriptionSubType());
            contentValues.put("description_short", profile.getDescriptionShort());
            contentValues.put("description_long", profile.getDescriptionLong());
            contentValues.put("image_small", profile.getImageSmall());
            contentValues.put("image_large", profile.getImageLarge());
            contentValues.put("image_background", profile.getImageBackground());
            contentValues.put("product_name", profile.getProductName());
            contentValues.put("creator_name", profile.getCreatorName());
            contentValues.put("creator_profession", profile.getCreatorProfession());

            contentValues.put("_order", profile.getOrder());
            contentValues.put("_lighting", profile.getLighting());
            contentValues.put("_enable", profile.getEnable());
            contentValues.put("_default_settings_changed", profile.isDefaultSettingsChanged() ? 1 : 0);
            contentValues.put("_extra_column_1", profile.getExtraColumn1());
            contentValues.put("_extra_column_2", profile.getExtraColumn2());
            contentValues.put("_extra_column_3", profile.getExtraColumn3());
            contentValues.put("_extra_column_4", profile.getExtraColumn4());

            // Repeated puts of one key replace the earlier value, so _enable is still written
            // once.
            contentValues.put("_enable", profile.getEnable());
            contentValues.put("_enable", profile.getEnable());
            contentValues.put("_enable", profile.getEnable());

            contentValues.put("_lighting_is_on", profile.getLightingIsOn());
            contentValues.put("_led_index", profile.getLedIndex());

            contentValues.put("profile_is_editable", profile.isEditable() ? 1 : 0);

            try {
                database.beginTransaction();
                // The where clause binds the name; because names are UNIQUE, at most one row
                // changes.
                database.update("SoundExperienceProfile", contentValues, "name=? ", new String[]{profile.getName()});
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", profile.getName());
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "table profile is updated");
                database.setTransactionSuccessful();
                error = OperationError.NO_ERROR;
            } catch (NullPointerException e) {
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
                error = OperationError.RECORD_NOT_FOUND;
            } catch (Exception e) {
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", e.getMessage());
            } finally {
                database.endTransaction();
            }
        } else {
            Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "table profile is not updated rec not found");
            error = OperationError.RECORD_NOT_FOUND;
        }
        return error;
    }


    /**
     * Reads from defaultPresets, so the result can differ from getPreset for the same key; returns
     * null when the key is absent.
     */
    public SbxSoundProfileEqualizerSettings getDefaultPreset(
            SbxSoundProfileEqualizerSettings.EQPreset preset) {
        return defaultPresets.get(preset);
    }

    /**
     * Open helper that builds and rebuilds the schema; owner points back to the outer object so
     * onCreate and onUpgrade can set its tablesCreated flag.
     */
    private class DBHelper extends SQLiteOpenHelper {
        SbxSoundExpProfileDBHelper owner;

        public String getDatabaseName() {
            return super.getDatabaseName();
        }

        /**
         * Creates all seven tables in one pass. The profile, settings, equalizer and multimode
         * tables link by integer ids, while voice values link to a profile by its name text.
         */
        public void onCreate(SQLiteDatabase database) {
            // name is UNIQUE and NOT NULL; every name-based lookup and update in the outer class
            // relies on it.
            database.execSQL("CREATE TABLE SoundExperienceProfile ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT NOT NULL UNIQUE, "
                    + "short_name TEXT, "
                    + "description_type TEXT, "
                    + "description_sub_type TEXT, "
                    + "description_short TEXT, "
                    + "description_long TEXT, "
                    + "image_small TEXT, "
                    + "image_large TEXT, "
                    + "image_background TEXT, "
                    + "product_name TEXT, "
                    + "creator_name TEXT, "
                    + "creator_profession TEXT, "
                    + "profile_type INTEGER, "
                    + "profile_index INTEGER, "
                    + "profile_state TEXT, "
                    + "profile_slot INTEGER, "
                    + "profile_is_editable flag INTEGER DEFAULT 0, "
                    + "_default_settings_changed flag INTEGER DEFAULT 0, "
                    + "_lighting TEXT, "
                    + "_led_index INTEGER, "
                    + "_enable INTEGER, "
                    + "_extra_column_1 INTEGER, "
                    + "_extra_column_2 INTEGER, "
                    + "_extra_column_3 INTEGER, "
                    + "_extra_column_4 INTEGER, "
                    + "_lighting_is_on INTEGER, "
                    + "_order INTEGER "
                    + ")");

            // Settings rows reference a profile by _id. No UNIQUE constraint covers profile_id,
            // type and output type, so only the lookup in saveSettings keeps that triple to one
            // row.
            database.execSQL("CREATE TABLE SoundExperienceProfileSettings ( "
                    + "_id_settings INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "profile_settings_type TEXT, "
                    + "profile_settings_is_enable flag INTEGER DEFAULT 0, "
                    + "profile_settings_description TEXT, "
                    + "profile_settings_value REAL, "
                    + "profile_settings_default_value REAL, "
                    + "profile_settings_is_multimode flag INTEGER DEFAULT 0, "
                    + "profile_settings_min_value REAL, "
                    + "profile_settings_max_value REAL, "
                    + "profile_settings_step_value REAL, "
                    + "output_type INTEGER, "
                    + "extra_column_1 INTEGER, "
                    + "extra_column_2 INTEGER, "
                    + "extra_column_3 INTEGER, "
                    + "extra_column_4 INTEGER, "
                    + "profile_id INTEGER, "
                    + "FOREIGN KEY ("
                    + "profile_id) REFERENCES SoundExperienceProfile(_id) "
                    + ")");

            // This foreign key points at the profile table, which matches the profile _id that
            // saveEqualizerSettings stores in the column.
            database.execSQL("CREATE TABLE SoundExperienceProfileSettingsEqualizer ( "
                    + "profile_settings_eq_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "profile_settings_eq_band_num INTEGER, "
                    + "profile_settings_eq_max_gain INTEGER, "
                    + "profile_settings_eq_step_size INTEGER, "
                    + "profile_settings_eq_bass_value INTEGER, "
                    + "profile_settings_eq_treble_value INTEGER, "
                    + "profile_settings_eq_preset_name TEXT, "
                    + "profile_settings_eq_settings_id INTEGER, "
                    + "profile_settings_eq_output_type INTEGER, "
                    + "profile_settings_eq_gains TEXT, "
                    + "profile_settings_eq_bands TEXT, "
                    + "FOREIGN KEY ("
                    + "profile_settings_eq_settings_id) REFERENCES SoundExperienceProfile(_id) "
                    + ")");

            // Each option references its settings row through _id_settings.
            database.execSQL("CREATE TABLE SoundExperienceProfileSettingsMultiMode ( "
                    + "profile_settings_multimode_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "profile_settings_multimode_description TEXT, "
                    + "profile_settings_multimode_value INTEGER, "
                    + "profile_settings_multimode_settings_id INTEGER, "
                    + "FOREIGN KEY ("
                    + "profile_settings_multimode_settings_id) REFERENCES SoundExperienceProfileSettings(_id_settings) "
                    + ")");

            database.execSQL("CREATE TABLE VoiceSettings ( "
                    + "_id_voice INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "voice_preset_type TEXT, "
                    + "voice_preset_id INTEGER, "
                    + "voice_preset_name TEXT NOT NULL UNIQUE, "
                    + "voice_preset_values TEXT, "
                    + "voice_noise_reduction_enable INTEGER, "
                    + "voice_preset_enable flag INTEGER DEFAULT 0 "
                    + ")");
            // Voice values carry no foreign key; saveVoiceValues and findVoiceValues match rows by
            // profile name plus output type.
            database.execSQL( "CREATE TABLE VoiceSettingsValues ( " +
                            "_id_voice_values INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "voice_preset_type TEXT, " +
                            "voice_noise_reduction_value INTEGER, " +
                            "voice_noise_reduction_output_type INTEGER, " +
                            "index_voice_profile_name TEXT " +
                            ")"
            );

            database.execSQL("CREATE TABLE LightingSettings ( "
                    + "_id_lighting INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lighting_name TEXT NOT NULL UNIQUE, "
                    + "lighting_mode TEXT, "
                    + "lighting_direction TEXT, "
                    + "lighting_colour TEXT, "
                    + "lighting_bouncing INTEGER, "
                    + "lighting_speed INTEGER, "
                    + "lighting_group_size INTEGER, "
                    + "lighting_group_start_index INTEGER, "
                    + "lighting_colour_string_value TEXT, "
                    + "lighting_group_index TEXT "
                    + ")");
            // Reached only after every CREATE has succeeded; if one throws, this flag is not set.
            owner.tablesCreated = true;
        }

        /**
         * Runs on each open. With foreign_keys off, SQLite enforces none of the REFERENCES
         * clauses, so child rows can be written with ids that match no parent. With synchronous
         * off, SQLite does not wait for writes to reach storage, so a power loss can drop recent
         * commits.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {

            super.onOpen(db);
            if (!db.isReadOnly()) {
                // Disable foreign key constraints and synchronous writes
                db.execSQL("PRAGMA foreign_keys=OFF;");
                db.execSQL("PRAGMA synchronous=OFF");
            }
        }

        /**
         * On any version increase, drops all seven tables and recreates them through onCreate.
         * Every stored profile, setting, equalizer, multimode and voice row is lost, and nothing
         * is carried over.
         */
        public void onUpgrade(SQLiteDatabase database, int oldVersion,
                              int newVersion) {
            if (newVersion > oldVersion) {
                database.execSQL("DROP TABLE IF EXISTS SoundExperienceProfile");
                database.execSQL("DROP TABLE IF EXISTS SoundExperienceProfileSettings");
                database.execSQL("DROP TABLE IF EXISTS SoundExperienceProfileSettingsMultiMode");
                database.execSQL("DROP TABLE IF EXISTS VoiceSettings");
                database.execSQL( "DROP TABLE IF EXISTS VoiceSettingsValues" );

                database.execSQL("DROP TABLE IF EXISTS LightingSettings");
                database.execSQL("DROP TABLE IF EXISTS SoundExperienceProfileSettingsEqualizer");
                // The tables must be dropped first, because the CREATE TABLE statements in
                // onCreate have no IF NOT EXISTS and would fail on a table that is still there.
                onCreate(database);
                Log.debug("Upgrade", "upgraded successfully");
                owner.tablesCreated = true;
            } else {
                Log.debug("Upgrade", "upgrade failed. New Database version must be higher than old Database version");
                Log.debug("SBConnect.SbxSoundExpProfileDBHelper", "New Database version must be higher than old Database version");
            }
        }

        protected DBHelper() {
            super((Context) null, (String) null, 0, (SQLiteDatabase.OpenParams) null);
        }
    }

    /**
     * Returns the voice values for one profile name and output type, reading the first match, or
     * null when no row matches. If the query or read throws, the object created at the start is
     * returned instead of null.
     */
    public StoredInstalledProfileVoiceValues findVoiceValues( String name, int outputType ) {
        StoredInstalledProfileVoiceValues voiceValues = new StoredInstalledProfileVoiceValues();
        try{
            String SELECT_VOICE = "SELECT * FROM VoiceSettingsValues WHERE (index_voice_profile_name =? ) AND " +
                    "(voice_noise_reduction_output_type = " + outputType + ")";
            Cursor cursor = database.rawQuery( SELECT_VOICE, new String[]{name} );

            if(cursor.getCount() > 0) {
                Log.debug( "SBConnect.SbxSoundExpProfileDBHelper", SELECT_VOICE );
                cursor.moveToFirst();
                voiceValues = readVoiceValues( cursor, voiceValues );
                cursor.close();
            }else {
                voiceValues = null;
                cursor.close();
            }
        }catch(Exception e) {
            Log.debug( "SBConnect.SbxSoundExpProfileDBHelper", e.getMessage() );
        }
        return voiceValues;
    }


    public static enum Operation {
        UNKNOWN,
        ADD,
        UPDATE,
        REMOVE
    }

    /**
     * Result codes of the insert, save and update methods. NO_ERROR means the transaction was
     * marked successful and committed at endTransaction. RECORD_NOT_FOUND covers a missing parent
     * row and a caught NullPointerException. RECORD_IS_ALREADY_CREATED comes from a duplicate
     * profile name or an SQLException while saving voice values.
     */
    public enum OperationError {
        UNKNOWN, OPERATION_NOT_SUPPORTED, DATABASE_IS_ALREADY_CREATED, RECORD_NOT_FOUND, UPDATE_RECORD_ERROR_MISSING_INFO, RECORD_IS_ALREADY_CREATED, NO_ERROR
    }
}
