/*
 * Shows the device's sound profiles as a one-column list of cards, with an option-button row and
 * an optional header row mixed in, and turns taps on them into profile, preset and hardware-button
 * commands. createProfileList builds profileItems from the live device lists. When the device is
 * offline or reports an empty list, it builds them by unpacking the values kept in preferences
 * through decodeOfflineProfileList, and RecyclerViewAdapter then draws those rows by view type.
 * Row taps go through handleProfileClick, which either sends a new selection to the device after a
 * 500 ms wait on messageHandler or opens an editor or info fragment. Broadcasts rebuild the rows
 * or re-map the highlight, while isSettingProfile and isSettingPresetSelection hold back some of
 * those updates for about three seconds after a local change.
 */
package com.fennolor.apps.avatarconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.StateFulRecyclerView;
import com.fennolor.apps.avatarconnect.widget.tvrecyclerview.TvGridLayoutManager;
import com.fennolor.lib.protocolmgr.definitions.AdvancedSubFeature;
import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.lib.protocolmgr.definitions.MalcolmProfileInformation;
import com.fennolor.lib.protocolmgr.definitions.SpeakerPresetSelectionCtrl;
import com.fennolor.logic.sbxapplogic.MalcolmProfileInfoItem;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.ArrayList;

/**
 * Lifecycle order matters. onCreate sizes the screen, and onActivityCreated needs the inflated
 * view to find the grid and builds the first list. onResume and onPause pair receiver registration
 * with a fresh rebuild, so the device reference is re-read each time the fragment comes back.
 */
public class SbxProfileMainFragmentV2 extends Fragment {


    /**
     * Fetched from AppServices in onActivityCreated and again in onResume. Several methods call it
     * without a null check, so they rely on those calls having run first.
     */
    private SbxDeviceManager deviceManager = null;
    /**
     * Guards registerStateReceiver and unregisterStateReceiver, so the receiver is registered at
     * most once per resume, even though onActivityCreated and onResume both register it.
     */
    private boolean receiverRegistered = false;
    private StateFulRecyclerView profileRecyclerView = null;
    private TvGridLayoutManager layoutManager;
    private RecyclerViewAdapter profileAdapter = null;
    /**
     * The rows the adapter shows; each createProfileList call replaces this with a new list.
     * Indexes here are adapter positions and include the option-button row and any header, so they
     * differ from profile indices. For a device list of three profiles, the first profile sits at
     * position 1 because the option-button row takes position 0.
     */
    private ArrayList<MalcolmProfileItem> profileItems = null;

    /**
     * Device snapshot from deviceManager. When it is null, createProfileList falls back to the
     * stored list and the option buttons send nothing.
     */
    private SbxDevice device = null;
    public int screenWidth, screenHeight;
    /**
     * Starts at -1, which matches none of the Configuration orientation constants, so the first
     * updateOrientation call is never reported as unchanged.
     */
    private int lastOrientation = -1;

    /**
     * Adapter position of the highlighted row. It drives the row highlight, which of the info and
     * arrow buttons shows, and whether handleProfileClick treats a tap as a new selection or as a
     * tap on the current one.
     */
    private int selectedPosition = 0;

    /**
     * Set false in onCreate and true at the end of onActivityCreated. handleProfileClick only
     * saves and sends a new selection while it is true.
     */
    private boolean viewReady = false;

    /**
     * Set from the moment a selection is scheduled until MSG_PROFILE_SAVE_RESET arrives 3000 ms
     * after the profile was applied. While it is set, REFRESH_MALCOLM_ACTIVE_PROFILE broadcasts do
     * not move the highlight.
     */
    private boolean isSettingProfile = false;
    /**
     * Set by setSpeakerPreset and cleared by MSG_RECOILSPRESETSELCTRL 3000 ms later, so a
     * REFRESH_PRESET_SELECTION_CTRL broadcast in that window does not redraw the rows from an
     * older report.
     */
    private boolean isSettingPresetSelection = false;

    /**
     * Static, so the setting is shared by every instance. When true, one PROFILE_HEADER row is
     * inserted just before the first personal sound profile.
     */
    private static boolean showPersonalSoundHeader = false;
    /**
     * Index in the profile list before which the HW_OPTION_BUTTON row is inserted. With 0 the
     * option row comes first, and because the insert happens inside the loop, the row appears only
     * when the list holds at least one profile.
     */
    private static int hwOptionPosition = 0 ;
    /**
     * Profile index passed to SbxProfileInfoFragment when the super-wide edit area is tapped, in
     * place of a card position.
     */
    public static int soundExperienceIndex = 1001;

    /**
     * Looks up the tag through the row's profile index in codeNames, not through the row's own
     * tag. It returns an empty string for a null or empty list, and null when anything in the
     * lookup throws, for example an out-of-range position. Callers call equalsIgnoreCase on the
     * result inside their own try blocks.
     */
    private synchronized String getProfileTag(int position){
        String profile_tag = "";
        try {
            if ( profileItems == null || profileItems.size() == 0) {
                return profile_tag;
            }

            // The option-button and header rows carry -1 here, so for those rows -1 is the key
            // used below.
            int profile_index = profileItems.get(position).getProfileIndex();

            profile_tag = SbxCardsManager.SbxProfileMainCards.codeNames.get(profile_index);

        } catch (Exception e) {
            profile_tag = null;
            e.printStackTrace();
        }

        return profile_tag;
    }

    /**
     * Maps a device profile type, and for personal sound also its sub type, to the card tag used
     * by SbxCardsManager. Several known types map to an empty string, and a personal sound type
     * with an unlisted sub type also stays empty. Any type not listed falls through to
     * AudiophileBliss. Example: MOVIE gives Cinemania, and PERSONAL_SOUND with PERSONAL_SOUND_2
     * gives PersonalSound2.
     */
    private synchronized String getMalcolmProfileTag(int profileType , int subType ){

        String profile_tag = "";
        try {
            if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.DEFAULT.getValue()){

                profile_tag = "";  // for default type
            }else if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.MOVIE.getValue()){

                profile_tag = "Cinemania";  // for movie type

            }else if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.MUSIC.getValue()){

                profile_tag ="Music" ;  // for music type

            }else if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.GAMING.getValue()){

                profile_tag ="GameOn"; // for gaming type

            }else if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.ACTION_ADVENTURE.getValue() ||
                    profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.DRIVING_SIMULATION.getValue() ||
                    profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.REAL_TIME_STRATEGY.getValue() ||
                    profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.FIRST_PERSON_SHOOTER.getValue() ||
                    profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.NIGHT.getValue()){

                profile_tag = "";

            }else if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.KARAOKE.getValue()){

                profile_tag ="Karaoke" ; // for karaoke type

            }else if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.VOICE.getValue()){

                profile_tag = "";

            }else if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.NEUTRAL.getValue()){

                profile_tag ="";

            }else if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.SPORTS.getValue()){

                profile_tag ="";

            }else if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.FATAL1_TY.getValue()) {

                profile_tag = "";
            }else if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.AUDIOPHILE.getValue()){

                profile_tag ="AudiophileBliss"; // for audiophile type

            }else if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.TV_SERIES.getValue()){

                profile_tag = "TVSeries"; // for tv series type

            }else if (profileType == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.PERSONAL_SOUND.getValue()){
                if (subType == MalcolmProfileInformation.MALCOLM_PROFILE_SUB_TYPE_TABLE.PERSONAL_SOUND_1.getValue()){

                    profile_tag ="PersonalSound1";  // for Personal Sound
                }
                else if(subType == MalcolmProfileInformation.MALCOLM_PROFILE_SUB_TYPE_TABLE.PERSONAL_SOUND_2.getValue()) {

                    profile_tag = "PersonalSound2";  // for Personal Sound
                }
                else if (subType == MalcolmProfileInformation.MALCOLM_PROFILE_SUB_TYPE_TABLE.PERSONAL_SOUND_3.getValue()){

                    profile_tag = "PersonalSound3";  // for Personal Sound

                }
            }else {

                // An unrecognised profile type is shown as the AudiophileBliss card rather than an
                // empty tag.
                profile_tag ="AudiophileBliss"; // for audiophile type
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return profile_tag;
    }

    /**
     * Rebuilds the rows from the list read back from preferences; each element must be an Integer
     * that packs one profile's fields. The first loop unpacks each value into a
     * MalcolmProfileInfoItem. The second loop lays out rows the same way the connected branch of
     * createProfileList does, but with fixed option-button values and the DIRECT preset. It
     * returns null if any step throws, for example when an element is not an Integer or the list
     * itself is null.
     */
    private synchronized ArrayList decodeOfflineProfileList(ArrayList array )
    {
        boolean profileType_default_bol;
        boolean autoSaveFlag_bol;
        boolean updatableFlag_bol;
        boolean customizable_bol;
        ArrayList<MalcolmProfileItem> mallcom_Profile_item_list = null;
        ArrayList<MalcolmProfileInfoItem> offline_profile_item_list = null;
        int profile_type ;
        int profile_sub_type;
        int profile_flag_bit0 ;
        int profile_flag_bit1 ;
        int profile_flag_bit2 ;
        int profile_flag_bit3 ;
        int lower_limit;
        int profile_flag_bit4;
        int offLineSpeakerPresetSelectionCtrl = SpeakerPresetSelectionCtrl.PRESETTABLE.DIRECT.getValue();

        try{

            offline_profile_item_list = new ArrayList<>();
            mallcom_Profile_item_list = new ArrayList<>();;

            for (int index = 0; index < array.size(); index++) {

                // Bit layout, traced for the value 0x0205C183. The type is 0x83 & 0x7F = 3, and
                // bit 7 is 1, so isDefault is true. The sub type is 0xC1 & 0x3F = 1, and bits 14
                // and 15 are both 1, so isAutoSave and isUpdatable are true. numberParam is 0x05,
                // bit 23 is 0 so isCustomizable is true, and flags is 0x02.
                MalcolmProfileInfoItem profile_info = new MalcolmProfileInfoItem();

                // b0 ~ b6
                profile_type = (int)(((Integer)array.get(index)).intValue() & 0x7F);

                // b7
                profile_flag_bit0 = (int)((((Integer)array.get(index)).intValue() >> 7) & 0x1);
                if(profile_flag_bit0 != 0)
                    profileType_default_bol = true;
                else
                    profileType_default_bol = false;

                // b8 ~ b13
                profile_sub_type = (int)((((Integer)array.get(index)).intValue() >> 8) & 0x3F);

                // b14
                profile_flag_bit2 = (int)((((Integer)array.get(index)).intValue() >> 14) & 0x1);
                if(profile_flag_bit2 != 0)
                    autoSaveFlag_bol = true;
                else
                    autoSaveFlag_bol = false;

                // b15
                profile_flag_bit3 = (int)((((Integer)array.get(index)).intValue() >> 15) & 0x1);
                if(profile_flag_bit3 != 0)
                    updatableFlag_bol = true;
                else
                    updatableFlag_bol = false;

                //b16 ~ b22
                lower_limit = 16;
                // Seven bits wide, so numberParam ranges from 0 to 127. The mask stops below bit
                // 23, which is read separately as the customizable flag.
                int profile_number = (int)((((Integer)array.get(index)).intValue() >> lower_limit) & 0x7F);

                // b23
                profile_flag_bit1 = (int)((((Integer)array.get(index)).intValue() >> 23) & 0x1);
                // This bit is inverted: a cleared bit 23 means the profile is customizable, and a
                // set bit means it is not.
                if(profile_flag_bit1 != 1)
                    customizable_bol = true;
                else
                    customizable_bol = false;

                // b24 ~ b31
                profile_flag_bit4 = (int)((((Integer)array.get(index)).intValue() >> 24) & 0xFF);

                profile_info.profileType = profile_type;
                profile_info.isDefault = profileType_default_bol;
                profile_info.subType = profile_sub_type;
                profile_info.isAutoSave = autoSaveFlag_bol;
                profile_info.isUpdatable = updatableFlag_bol;
                profile_info.isCustomizable = customizable_bol;
                profile_info.numberParam = profile_number;
                profile_info.flags = profile_flag_bit4;

                Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[getOfflineMalcolmProfileItemList] [type] : " + profile_type +
                        " [isDefault] : " + profileType_default_bol +
                        " [subType] " + profile_sub_type +
                        " [isAutoSave] : " + autoSaveFlag_bol +
                        " [isUpdateAble] : " + updatableFlag_bol +
                        " [isCustomizable] : " + customizable_bol+
                        " [numberParam] " +profile_number +
                        " [Flags ] " + profile_flag_bit4);

                offline_profile_item_list.add(profile_info);

            }

            boolean is_Customizable = false;
            int type = 0;
            int sub_type = 0;
            boolean personalHeaderAdded = false;
            // Offline option-row state: both toggles drawn on and enabled, super-wide in mode 1
            // and night in its X_FI_NIGHT mode, because no live device values are read on this
            // path.
            int X_FI_button_default_mode = HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_1.getValue();
            int Night_button_default_mode = HardwareButton.BUTTON_OPTION.X_FI_NIGHT.getValue();
            offLineSpeakerPresetSelectionCtrl = SpeakerPresetSelectionCtrl.PRESETTABLE.DIRECT.getValue();





            // Example with the header on and stored types MUSIC, PERSONAL_SOUND with sub type 1,
            // and AUDIOPHILE. The result is HW_OPTION_BUTTON, Music, PROFILE_HEADER,
            // PersonalSound1, AudiophileBliss, so adapter positions 0 to 4 hold profile indices
            // -1, 0, -1, 1, 2.
            for (int index = 0; index < offline_profile_item_list.size(); index++) {
                is_Customizable = offline_profile_item_list.get(index).isCustomizable;
                type = offline_profile_item_list.get(index).profileType;
                sub_type = offline_profile_item_list.get(index).subType;
                if (index == hwOptionPosition) {

                    // Option-button row with profile index -1. The 0 here, like the 3 for the
                    // header and the 1 for profile rows, is one of the view types that
                    // onCreateViewHolder inflates.
                    mallcom_Profile_item_list.add(new MalcolmProfileItem(-1, 0,0, "HW_OPTION_BUTTON", false, true, 0,
                            true,true,true,true,X_FI_button_default_mode,Night_button_default_mode,0));
                }


                // the header is added once, before the first personal sound profile
                if (showPersonalSoundHeader && !personalHeaderAdded ){
                    if (type == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.PERSONAL_SOUND.getValue()){
                        mallcom_Profile_item_list.add(new MalcolmProfileItem(-1, 0, 0, "PROFILE_HEADER", false, true, 3,false,false,false,false
                                ,0,0,0));
                        personalHeaderAdded = true;
                    }
                }

                // Profile rows carry their index in the stored list and their tag from
                // getMalcolmProfileTag. Every offline row gets the DIRECT preset.
                mallcom_Profile_item_list.add(new MalcolmProfileItem(index, type, sub_type, getMalcolmProfileTag(type, sub_type),
                        is_Customizable, false, 1, false,false,false,false,0,0,offLineSpeakerPresetSelectionCtrl));
                Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "getMalcolmProfileTag "+ getMalcolmProfileTag(type, sub_type));


            }


        }catch (Exception e){
            e.printStackTrace();
            // A failure drops the whole list rather than returning the rows decoded so far.
            mallcom_Profile_item_list =null;
        }
        return mallcom_Profile_item_list;
    }



    /**
     * Must run after onCreateView has inflated the layout, because it reads from getView().
     * onActivityCreated calls it at that point.
     */
    private void findViews(){

        profileRecyclerView = (StateFulRecyclerView) getView().findViewById(R.id.selectiongrid);

    }

    /**
     * Decides what a tap on a row does from two facts: whether the device is connected, and
     * whether the row is already selected. Offline, only the selected row responds, by opening an
     * editor or the info screen. Connected, a different row becomes the selection and is sent
     * after 500 ms. The already selected row opens ProStudio when customizable and the info screen
     * when not.
     */
    private synchronized void handleProfileClick(int position ){

        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[onClickMalcolmProfile]");
        String profile_tag ;
        int Card_Index;

        try {

            // Offline branch: the selection cannot change without a device, so only the
            // highlighted row opens a screen, and any other row shows the not-connected notice.
            if (!deviceManager.isConnected()) {
                if (selectedPosition == position) {

                    profile_tag = getProfileTag(position);



                    // Offline editors use fixed three-page layouts without checking smart EQ or
                    // DTS support. The arguments are the same ones the connected path uses when
                    // smart EQ is supported and DTS is not.
                    if (profile_tag.equalsIgnoreCase("AudiophileBliss")) {

                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "Is audiophile");


                        startProStudioFragment(
                                3,
                                1,
                                -1,
                                -1,
                                -1,
                                -1,
                                2,
                                0,
                                -1,
                                -1,
                                0
                        );
                    } else if (profile_tag.equalsIgnoreCase("PersonalSound1") || profile_tag.equalsIgnoreCase("PersonalSound2") || profile_tag.equalsIgnoreCase("PersonalSound3")) {

                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "Is  Personal");

                        startProStudioFragment(
                                3,
                                0,
                                -1,
                                -1,
                                -1,
                                -1,
                                2,
                                -1,
                                1,
                                -1,
                                0
                        );
                    }else {

                        // Other offline rows open the info screen for the card found by the row's
                        // own tag, with 0 passed as the default card index.
                        Card_Index = SbxCardsManager.SbxProfileMainCards.getPosition(getActivity(), profileItems.get(position).getProfileTag(), 0);

                        MainActivity.showFragment(getActivity(), -1, new SbxProfileInfoFragment()
                                        .setProfileIndex(Card_Index),
                                SbxProfileInfoFragment.class.getName(), R.string.nav_sound_experience);
                    }

                } else {

                    MainActivity.showDeviceNotConnected(getActivity());       //for offline speaker

                }


            } else {
                // Connected, different row. selectedPosition is updated first, so the redraw at
                // the end highlights the new row even if the saving steps below throw.
                if (selectedPosition != position) {
                    selectedPosition = position;

                    // Before onActivityCreated finishes, the highlight moves but nothing is saved
                    // or sent.
                    if (viewReady) {
                        try {


                            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[onClick] mPosition : " + selectedPosition);

                            profile_tag = getProfileTag(position);

                            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[onClick] value_tag : " + profile_tag);

                            // The choice is saved locally at once, while the device command waits
                            // 500 ms in scheduleProfileSave. Tapping another row within that time
                            // replaces the pending command, so only the last tag is sent.
                            SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getActivity(), profile_tag);

                            scheduleProfileSave(500, profile_tag,MalcolmProfileInformation.PROFILE_TYPE.DEVICE.getValue());

                            saveLastSelectedProfile(profile_tag);

                            // Effects are reloaded right after the local save, before the delayed
                            // device command goes out.
                            SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getActivity());

                            int defaultValue = 0;
                            // The card index names the analytics event. Because 0 is passed as the
                            // default, an unknown tag reports the title of card 0.
                            Card_Index = SbxCardsManager.SbxProfileMainCards.getPosition(getActivity(), profile_tag,
                                    defaultValue);

                            String cardName = SbxCardsManager.SbxProfileMainCards.titles.get(Card_Index);

                            AnalyticsUtils.sendSoundExperience((SbxApplication) getActivity().getApplicationContext(), cardName, 0);

                            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[AnalyticsUtils] sound experience profile : " + cardName);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    // Connected, same row: customizable profiles open ProStudio, and other
                    // profiles open the info screen for their card.
                    if (profileItems.get(position).isCustomizable()) {

                        profile_tag = getProfileTag(position);
                        // Stores the browsing index under the device id before the editor opens.
                        // When device is null, neither this step nor a ProStudio screen happens.
                        if (device != null) {
                            int selectedPos = SbxCardsManager.SbxProfileMainCards.getPosition(getContext(), profile_tag, 0);

                            PreferencesUtils.setBrowsingActiveProfileIndex(getActivity(), selectedPos, device.deviceId);
                            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[setMalcolmBrowsingActiveProfileIndex] browsingIndex " + selectedPos);
                        }


                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[onClick] value_tag : " + profile_tag);

                        // The ProStudio layout depends on three facts: whether the row is
                        // AudiophileBliss, device.smartEqSupported, and DTS_CONTROL support. Each
                        // of the eight combinations below has its own argument set.
                        if (profile_tag.equalsIgnoreCase("AudiophileBliss")) {
                            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "is audiophile");

                            if (device != null) {

                                if (device.smartEqSupported) {

                                    if (deviceManager.getRemoteManager().isFeatureSupported(AdvancedSubFeature.FEATUREMASK.DTS_CONTROL.getMask())) {

                                        // Smart EQ and DTS are both present, giving four pages
                                        // with smartEQ at 2 and dts at 3.
                                        startProStudioFragment(
                                                4,
                                                1,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                2,
                                                0,
                                                -1,
                                                3,
                                                0
                                        );

                                    } else {

                                        startProStudioFragment(
                                                3,
                                                1,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                2,
                                                0,
                                                -1,
                                                -1,
                                                0
                                        );
                                    }

                                } else {

                                    // Without smart EQ, the smartEQ argument becomes -1 and DTS,
                                    // when supported, moves down to 2, so the page count drops by
                                    // one.
                                    if (deviceManager.getRemoteManager().isFeatureSupported(AdvancedSubFeature.FEATUREMASK.DTS_CONTROL.getMask())) {

                                        startProStudioFragment(
                                                3,
                                                1,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                0,
                                                -1,
                                                2,
                                                0
                                        );
                                    } else {

                                        // With neither feature, only two pages remain:
                                        // theaterTuning 0 and profileIndex 1.
                                        startProStudioFragment(
                                                2,
                                                1,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                0,
                                                -1,
                                                -1,
                                                0

                                        );
                                    }
                                }
                            }

                        } else {
                            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "not audiophile");

                            if (device != null) {
                                // Other customizable profiles use profileIndex 0 and a
                                // speakerOptimizer page at 1 in place of theaterTuning. Otherwise
                                // they follow the same smart EQ and DTS rules as the
                                // AudiophileBliss branch.
                                if (device.smartEqSupported) {

                                    if (deviceManager.getRemoteManager().isFeatureSupported(AdvancedSubFeature.FEATUREMASK.DTS_CONTROL.getMask())) {

                                        startProStudioFragment(
                                                4,
                                                0,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                2,
                                                -1,
                                                1,
                                                3,
                                                0
                                        );

                                    } else {

                                        startProStudioFragment(
                                                3,
                                                0,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                2,
                                                -1,
                                                1,
                                                -1,
                                                0

                                        );
                                    }

                                } else {

                                    if (deviceManager.getRemoteManager().isFeatureSupported(AdvancedSubFeature.FEATUREMASK.DTS_CONTROL.getMask())) {

                                        startProStudioFragment(
                                                3,
                                                0,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                1,
                                                2,
                                                0);
                                    } else {

                                        startProStudioFragment(
                                                2,
                                                0,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                -1,
                                                1,
                                                -1,
                                                0
                                        );

                                    }
                                }
                            }

                        }
                    } else {

                        // A non-customizable selected row opens the info screen for its card,
                        // found by the row's tag with 0 as the default.
                        Card_Index = SbxCardsManager.SbxProfileMainCards.getPosition(getActivity(), profileItems.get(position).getProfileTag(), 0);
                        MainActivity.showFragment(getActivity(), -1, new SbxProfileInfoFragment()
                                        .setProfileIndex(Card_Index),
                                SbxProfileInfoFragment.class.getName(), R.string.nav_sound_experience);
                    }

                }


                // Redraws every row, so the highlight, the info and arrow buttons and the preset
                // block follow selectedPosition. This runs only on the connected path.
                if (profileAdapter != null) {
                    profileAdapter.notifyDataSetChanged();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Opens ProStudioFragmentV2 configured through setViewPagerSequence. In every call in this
     * class, color and the three equalizer arguments are -1 and Reset_Everything is 0. The
     * remaining arguments that are not -1 take distinct values from 0 to viewPagerSequence - 1.
     * For example, (4, 1, ..., 2, 0, -1, 3) gives theaterTuning 0, profileIndex 1, smartEQ 2 and
     * dts 3.
     */
    private synchronized void startProStudioFragment (
            int viewPagerSequence,

            int profileIndex,

            int color,
            int equalizer_profile_index,
            int equalizer_profile_type,
            int equalizer_profile_subtype,
            int smartEQ,
            int theaterTuning,
            int speakerOptimizer,
            int dts,
            int Reset_Everything){

        try {


            // setViewPagerSequence is chained on the new fragment, and showFragment receives its
            // result.
            MainActivity.showFragment(
                    getActivity(),
                    -1,
                    new ProStudioFragmentV2()
                            .setViewPagerSequence(
                                    viewPagerSequence,
                                    profileIndex,
                                    color,
                                    equalizer_profile_index,
                                    equalizer_profile_type,
                                    equalizer_profile_subtype,
                                    smartEQ,
                                    theaterTuning,
                                    speakerOptimizer,
                                    dts,
                                    Reset_Everything
                            ),
                    ProStudioFragmentV2.class.getName(),
                    R.string.nav_sound_experience);

        }catch (Exception e){

            e.printStackTrace();
        }

    }

    /**
     * isSettingProfile is set before posting, so broadcasts are already held back during the wait.
     * removeMessages drops any pending MSG_RECOILS, leaving one send for a burst of taps: taps at
     * 0 ms and 300 ms send only the second tag, at about 800 ms.
     */
    private synchronized void  scheduleProfileSave(int delay, String profile_tag ,int profileType) {
        if (messageHandler != null) {
            isSettingProfile = true;
            messageHandler.removeMessages(MSG_RECOILS);
            // The tag and the profile type travel together in msg.obj. MSG_RECOILS reads them in
            // the same order, index 0 as a String and index 1 as an Integer.
            Object[] obj = new Object[2];
            obj[0] = profile_tag;
            obj[1] = profileType;
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(MSG_RECOILS, obj), delay);
        }
    }

    /**
     * Sends a preset only when it differs from device.activeSpeakerPresetCtrl, so tapping the
     * already active preset does nothing.
     */
    private void setSpeakerPreset(SpeakerPresetSelectionCtrl.PRESETTABLE preset) {

        try{

            if( device !=null && device.activeSpeakerPresetCtrl != preset.getValue()) {
                isSettingPresetSelection = true;//to ignore soure over-write update
                deviceManager.getRemoteManager().setSpeakerPresetSelectionCtrl(SpeakerPresetSelectionCtrl.OPERATIONS.SET.getValue(),preset.getValue());

                // The local device field is updated without waiting for a reply, so refreshAdapter
                // can draw the new preset. createProfileList copies this field only while
                // connected; otherwise the rows show DIRECT.
                device.activeSpeakerPresetCtrl = preset.getValue();

                refreshAdapter();

                if(messageHandler!=null){
                    messageHandler.removeMessages(MSG_RECOILSPRESETSELCTRL);
                    // Each new preset restarts the 3000 ms window in which
                    // REFRESH_PRESET_SELECTION_CTRL broadcasts are ignored.
                    messageHandler.sendEmptyMessageDelayed(MSG_RECOILSPRESETSELCTRL,3000);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Stores the tag together with a running counter. With a stored count of 7, the tag is saved
     * with 8 and the count becomes 8.
     */
    private void saveLastSelectedProfile(String lastTag){
        int lastCount = 0;

        lastCount = PreferencesUtils.getSbxProfileCount(getActivity()) + 1;

        PreferencesUtils.setLastSbxProfile(getActivity(), lastTag, lastCount);
        PreferencesUtils.setSbxProfileCount(getActivity(), lastCount);
        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "setLastSelectedSbxProfile : " + lastTag + " prefCount : " + lastCount);
    }

    /**
     * Listens for eight refresh actions from the app logic. The receiver is registered on the
     * activity, so getActivity() must be available, which holds from onActivityCreated through
     * onPause.
     */
    private void registerStateReceiver() {
        if(!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_EFFECT_DATA");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_MALCOLM_PROFILE_INFO");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_MALCOLM_ACTIVE_PROFILE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_OPTION_STATE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_PRESET_SELECTION_CTRL");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");
            getActivity().registerReceiver(stateReceiver, filter); // get status info

            receiverRegistered = true;
        }
    }

    /**
     * Called from onPause. The flag makes a second call do nothing and lets onResume register
     * again.
     */
    private void unregisterStateReceiver() {
        if(receiverRegistered) {
            getActivity().unregisterReceiver(stateReceiver);

            receiverRegistered = false;
        }
    }


    /**
     * Maps the stored card selection back to an adapter position. The stored index becomes a card
     * name, with AudiophileBliss as the default name, and the first row whose tag matches that
     * name becomes selectedPosition. If no row matches, selectedPosition keeps its old value, and
     * the adapter is redrawn either way.
     */
    private void updateSelection() {
        int Selected_pos = 0;

        try{

            Selected_pos = SbxCardsManager.SbxProfileMainCards.findSelectedPosition(getActivity(), -1);
            String cardName = SbxCardsManager.SbxProfileMainCards.getNameOrDefault(getActivity(), Selected_pos, "AudiophileBliss");

            if(profileItems != null && !profileItems.isEmpty()){
                for (int i = 0; i < profileItems.size(); i++) {

                    if(cardName.equalsIgnoreCase(profileItems.get(i).getProfileTag())) {

                        selectedPosition = i;
                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", " [updateSelection] mMalcolmProfileItemList mPosition " + selectedPosition+ " profileTag : " +cardName );
                        break;
                    }
                }
            }


            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[updateSelection] SbxProfileManCard.getSelectedPos Card Index : "+Selected_pos);

            if (profileRecyclerView != null && profileAdapter != null) {

                profileAdapter.notifyDataSetChanged();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds profileItems from the device or preferences before redrawing. notifyAdapterChanged,
     * by contrast, only redraws the existing rows.
     */
    private void refreshAdapter() {

        try {
            createProfileList();

            if (profileRecyclerView != null) {
                if (profileAdapter != null) {
                    profileAdapter.notifyDataSetChanged();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Records the orientation and the window size in pixels. An unchanged orientation is only
     * logged, and the sizes are still recomputed. On API 13 and later, the dp size from
     * Configuration replaces the DisplayMetrics values: with screenWidthDp 411 and density 2.625,
     * 411 × 2.625 + 0.5 = 1079.375, stored as 1079.
     */
    private void updateOrientation() {
        Configuration configuration;

        int screen_Width;
        int screen_Height;

        configuration = getResources().getConfiguration();

        if (lastOrientation == configuration.orientation) // orientation no changed
        {
            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[updateOrientation] unchanged.");

        }

        // The metrics describing the size of the base application windor area.
        DisplayMetrics dm = getResources().getDisplayMetrics();

        screen_Width = dm.widthPixels;
        screen_Height = dm.heightPixels;

        // Any orientation other than landscape, including undefined, is recorded as portrait.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.error("AvatarConnect.SbxProfileMainFragmentV2", "[updateOrientation] LANDSCAPE.");
            this.lastOrientation = Configuration.ORIENTATION_LANDSCAPE;
            this.screenWidth = screen_Width;
            this.screenHeight = screen_Height;
        } else {
            Log.error("AvatarConnect.SbxProfileMainFragmentV2", "[updateOrientation] PORTRAIT.");

            this.lastOrientation = Configuration.ORIENTATION_PORTRAIT;
            this.screenWidth = screen_Width;
            this.screenHeight = screen_Height;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // available since honeycomb 3.2

            if ((configuration.screenWidthDp > 0) && (configuration.screenHeightDp > 0)) {
                this.screenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        configuration.screenWidthDp, dm) + 0.5f);
                this.screenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        configuration.screenHeightDp, dm) + 0.5f);

                Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[updateOrientation] sw" + configuration.smallestScreenWidthDp + " "
                        + configuration.screenWidthDp + "x" + configuration.screenHeightDp);

            }
        }

    }

    /**
     * Redraws without rebuilding. Broadcast handlers that need fresh device data call
     * createProfileList first.
     */
    private void notifyAdapterChanged() {

        try {
            if (profileRecyclerView != null) {
                if (profileAdapter != null) {
                    profileAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces profileItems with rows for the current state. When a connected device reports
     * profiles, the rows come from device.malcolmProfileInfoList with live option-button and
     * preset values, and the raw values are saved to preferences. In every other case, the list is
     * decoded from those preferences. It does not notify the adapter, so callers redraw
     * afterwards.
     */
    private synchronized void createProfileList() {

        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[createMalcolmProfileList]");
        int profile_type;
        int profile_sub_type;
        boolean is_Customizable = false;
        boolean superWideExpand = false;
        boolean nightExpand = false;
        boolean superWideEnable = false;
        boolean nightEnable = false;
        int superWideButtonMode = 1;
        int nightButtonMode = HardwareButton.BUTTON_OPTION.X_FI_NIGHT.getValue();
        int activeSpeakerPresetCtrl = SpeakerPresetSelectionCtrl.PRESETTABLE.DIRECT.getValue();
        boolean personalHeaderAdded = false;



        try {

            // A fresh list is assigned before it is filled, so a failure part-way leaves only the
            // rows added so far, and a failed decode leaves null.
            profileItems = new ArrayList<>();

            if (device != null ) {

                if (deviceManager.isConnected()) {

                    // The option-row values and the preset given to every profile row are copied
                    // from the device once, before the loop.
                    superWideExpand = device.superWideOn;
                    nightExpand = device.nightOn;
                    superWideEnable = device.superWideEnabled;
                    nightEnable = device.nightEnabled;
                    superWideButtonMode = device.hwButtonOptionState;
                    nightButtonMode = device.nightActiveMode;
                    activeSpeakerPresetCtrl = device.activeSpeakerPresetCtrl;

                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "superWideOnOff : " + superWideExpand);
                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "nightOnOff : " + nightExpand);
                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "superWideEnable : " + superWideEnable);
                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "nightEnable " + nightEnable);
                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "superwideActiveMode : " + superWideButtonMode);
                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "nightActiveMode : " + nightButtonMode);
                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "activeSpeakerPresetCtrl : " + activeSpeakerPresetCtrl);

                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[createMalcolmProfileList] FacebookProfile info detail list size "+ device.malcolmProfileInfoList.size());


                    if (device.malcolmProfileInfoList.size() != 0) {

                        for (int index = 0; index < device.malcolmProfileInfoList.size(); index++) {

                            is_Customizable = device.malcolmProfileInfoList.get(index).isCustomizable;
                            profile_type = device.malcolmProfileInfoList.get(index).profileType;
                            profile_sub_type = device.malcolmProfileInfoList.get(index).subType;

                            // Same row layout as decodeOfflineProfileList, but the option-button
                            // row carries the live toggle, enable and mode values.
                            if (index == hwOptionPosition) {

                                profileItems.add(new MalcolmProfileItem(-1, 0,0, "HW_OPTION_BUTTON", false, true, 0, superWideExpand,nightExpand,superWideEnable,nightEnable,superWideButtonMode,nightButtonMode,0));

                            }

                            // the header is added once, before the first personal sound profile
                            if (showPersonalSoundHeader && !personalHeaderAdded ){
                                if (profile_type == MalcolmProfileInformation.MALCOLM_PROFILE_TYPE_TABLE.PERSONAL_SOUND.getValue()){
                                    profileItems.add(new MalcolmProfileItem(-1, 0, 0, "PROFILE_HEADER", false, true, 3,false,false,false,false
                                            ,0,0,0));
                                    personalHeaderAdded = true;
                                }
                            }

                            profileItems.add(new MalcolmProfileItem(index, profile_type, profile_sub_type, getMalcolmProfileTag(profile_type, profile_sub_type),
                                    is_Customizable, false, 1, false,false,false,false,0,0,activeSpeakerPresetCtrl));

                            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "getMalcolmProfileTag " + getMalcolmProfileTag(profile_type, profile_sub_type));

                        }
                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "mMalcolmProfileItemList Size : " + profileItems.size());


                        // Each live build saves malcolmProfileInfoValues as strings, so a later
                        // offline rebuild decodes the list seen here.
                        ArrayList<String> strList = new ArrayList<>();

                        for (int index = 0; index < device.malcolmProfileInfoValues.size(); index++) {
                            strList.add(String.valueOf(device.malcolmProfileInfoValues.get(index)));
                        }


                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "temporaryList size " + strList.size());

                        PreferencesUtils.saveMalcolmProfileInfoList(getActivity(), strList);

                    } else {

                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[list empty , get from share pref] ");

                        // A connected device with an empty profile list is handled like the
                        // offline case.
                        profileItems =decodeOfflineProfileList(PreferencesUtils.getMalcolmProfileInfoList(getActivity()));
                    }

                } else {

                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[offline mode] ");
                    profileItems =decodeOfflineProfileList(PreferencesUtils.getMalcolmProfileInfoList(getActivity()));

                }

            } else {

                Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[offline mode] ");
                profileItems =decodeOfflineProfileList(PreferencesUtils.getMalcolmProfileInfoList(getActivity()));
            }



        }catch (Exception e){
            e.printStackTrace();


        }
    }

    /**
     * Switches to AudiophileBliss at once, without the 500 ms wait or the isSettingProfile window
     * used by row taps. It calls setActiveMalcolmProfile directly, the same call MSG_RECOILS makes
     * after the wait. It then records the choice, stores the browsing index and reloads effects,
     * and updateSelection moves the highlight to the AudiophileBliss row.
     */
    private void applyAudiophileProfile() {

        try{
            String profile_tag = "AudiophileBliss";

            SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getActivity(),profile_tag);

            SbxCardsManager.SbxProfileMainCards.setActiveMalcolmProfile(getActivity(),profile_tag, MalcolmProfileInformation.PROFILE_TYPE.DEVICE.getValue());

            saveLastSelectedProfile(profile_tag);

            if (device != null) {
                int selectedPos = SbxCardsManager.SbxProfileMainCards.findSelectedPosition(getActivity(),0);
                PreferencesUtils.setBrowsingActiveProfileIndex(getActivity(), selectedPos, device.deviceId);
                Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[setMalcolmBrowsingActiveProfileIndex] selectedPos " + selectedPos);
            }

            SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getActivity());

            updateSelection();

        }catch (Exception e){
            e.printStackTrace();
        }



    }

    /**
     * Bounds-checked, so an out-of-range selectedPosition after a rebuild returns false instead of
     * throwing. With five rows, a selectedPosition of 5 gives false.
     */
    private boolean isAudiophileSelected() {
        return profileItems != null && selectedPosition >= 0 && selectedPosition < profileItems.size()
                && "AudiophileBliss".equalsIgnoreCase(profileItems.get(selectedPosition).getProfileTag());
    }

    /**
     * Runs once the view exists, so findViews can find the grid. viewReady is set only after the
     * adapter is attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.error("AvatarConnect.SbxProfileMainFragmentV2", "[onActivityCreated]");

        deviceManager = AppServices.getInstance().getDeviceManager();

        device = deviceManager.getDevice();
        findViews();
        registerStateReceiver();

        // This seeds selectedPosition with a stored card index, default 0, which is not yet an
        // adapter position. updateSelection in onResume maps it to the matching row.
        selectedPosition = SbxCardsManager.SbxProfileMainCards.findSelectedPosition(getActivity(),0);

        createProfileList();

        // One column, and the span lookup gives each row one span, so every row fills the width.
        layoutManager = new TvGridLayoutManager(getContext(), 1);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        if (profileRecyclerView != null) {

            // Fixed size tells RecyclerView that adapter changes do not change the size of the
            // list view itself.
            profileRecyclerView.setHasFixedSize(true);
            profileRecyclerView.setLayoutManager(layoutManager);

            profileAdapter = new RecyclerViewAdapter(getActivity());
            profileRecyclerView.setAdapter(profileAdapter);

        }

        viewReady = true;
    }




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.error("AvatarConnect.SbxProfileMainFragmentV2", "[onConfigurationChanged]");
        super.onConfigurationChanged(newConfig);

        // Recomputes the stored screen size after rotation; the rows are not rebuilt here.
        updateOrientation();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.error("AvatarConnect.SbxProfileMainFragmentV2", "[onCreate]");
        super.onCreate(savedInstanceState);
        viewReady = false;
        // Runs before any view exists, because it only needs resources and the configuration.
        updateOrientation();
        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[onCreate] Window screensize " + screenWidth + "x" + screenHeight);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container.
        View view = inflater.inflate(R.layout.fragment_sbxprofile_main_v2, container, false);
        return view;
    }

    // broadcast
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // Registered without a handler, so it runs on the main thread, the same thread as the
        // adapter binds and messageHandler. Its rebuilds therefore do not run in the middle of a
        // bind.
        @Override
        public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();

            try {
                if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                    if (intent.getExtras() != null) {
                        // A missing UPDATE extra reads as 0.
                        int updateState = intent.getExtras().getInt("UPDATE");

                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "UPDATE " + updateState);

                        if (updateState == MainActivity.MALCOLM_ACTIVE_PROFILE ) {

                            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[SbxProfileMainFragmentV2] MainActivity.MALCOLM_ACTIVE_PROFILE");
                            updateSelection();
                        } else  if (updateState == 1 ){

                            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[SbxProfileMainFragmentV2] SbxDeviceManager.GET_OPERATION do nothing");

                        }

                    }
                }
                    else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_EFFECT_DATA")) {

                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[mBroadcastListener] SbxProfileMainFragment recv ACTION_REFRESH_EFFECT_DATA.");

                    }else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_OPTION_STATE")) {


                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "ACTION_REFRESH_HW_BUTTON_OPTION_STATE");

                    // The option-button state lives in the row list, so the list is rebuilt before
                    // redrawing.
                    createProfileList();

                    notifyAdapterChanged();
                }else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_MALCOLM_PROFILE_INFO")) {


                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "ACTION_REFRESH_MALCOLM_PROFILE_INFO");

                    // After a new profile list arrives, the highlight is re-mapped because rows
                    // may have shifted; updateSelection also redraws.
                    createProfileList();
                    updateSelection();

                }else  if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_MALCOLM_ACTIVE_PROFILE")){

                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "ACTION_REFRESH_MALCOLM_ACTIVE_PROFILE");

                    // Skipped while a locally chosen profile is pending or was applied less than
                    // three seconds ago, so a device report of the earlier profile cannot move the
                    // highlight back.
                    if (isSettingProfile == false) {

                        updateSelection();
                    }

                }else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {


                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "ACTION_REFRESH_HW_BUTTON");

                    createProfileList();
                    notifyAdapterChanged();


                }else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_PRESET_SELECTION_CTRL")) {

                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "ACTION_REFRESH_SPEAKER_PRESET_SELECTION_CTRL");
                    // Skipped for 3000 ms after setSpeakerPreset, so an older report does not
                    // replace the preset just drawn.
                    if(!isSettingPresetSelection)
                        refreshAdapter();

                }else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE")) {


                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "ACTION_REFRESH_HW_BUTTON_ENABLE");

                    createProfileList();
                    notifyAdapterChanged();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onDestroy() {

        super.onDestroy();
    }




    @Override
    public void onPause() {

        super.onPause();
        // Paired with registerStateReceiver in onResume, so no broadcasts are handled while
        // paused.
        unregisterStateReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the manager and the device, because the connection may have changed while the
        // fragment was paused.
        deviceManager = AppServices.getInstance().getDeviceManager();

        device = deviceManager.getDevice();

        registerStateReceiver();
        createProfileList();
        updateSelection();
        // Posting defers the scroll until after onResume has returned and the rebuilt list is in
        // place. The selected row then lands 30 dp from the start of the list.
        messageHandler.post(new Runnable() {

            @Override
            public void run() {
                if (layoutManager != null && selectedPosition >= 0) {
                    layoutManager.scrollToPositionWithOffset(selectedPosition, (int)Utils.dipToPixels(30));
                }
            }
        });


        try{
            if (deviceManager != null ) {
                if(deviceManager.isConnected()){
                    // Screen usage is reported only while connected. Throwable is caught so a
                    // failing report does not stop onResume.
                    AnalyticsUtils.sendScreenUsage((SbxApplication) getActivity().getApplicationContext(),"Sound Experience");
                }
            }
        }
        catch(Throwable e){
            e.printStackTrace();
        }

    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reads profileItems from the enclosing fragment on each call, so after a rebuild and a notify
     * it sees the new list.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context = null;

        public RecyclerViewAdapter(Context context) {
            super();

            this.context = context;

        }

        @Override
        public long getItemId(int i) {
            return super.getItemId(i);
        }

        @Override
        public int getItemViewType(int position) {
            int type = 0;

            if(profileItems != null) {
                // This block locks the list instance held at that moment, while the fragment's
                // synchronized methods lock the fragment itself.
                synchronized (profileItems) {
                    try {

                        // On an error the type stays 0, the option-button layout.
                        type = profileItems.get(position).getViewType();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return type;
        }

        @Override
        public int getItemCount() {
            int size = 0;
            if (profileItems != null) {
                synchronized (profileItems) {
                    try {
                        size = profileItems.size();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return size;

        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            View card = null;

            // Types 0, 1 and 3 inflate the option row, a profile card and the header; any other
            // type returns a null holder.
            if (viewType == 0) {

                card = LayoutInflater.from(parent.getContext()).inflate(R.layout.sbx_profile_option_button, parent,
                        false);
                vh =new ProfileOptionButton(card);

            }else if (viewType == 1 ) {
                card = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.sbx_card_vertical,parent, false);
                vh = new ProfileItem(card);


            }else if (viewType == 3){
                card = LayoutInflater.from(parent.getContext()).inflate(R.layout.sbx_profile_header, parent,false);
                vh = new ProfileHeader(card);

            }


            return vh;
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String profileTag;
            int cards_Pos = 0;
            int height =0;
            int textHeight =0;

            // Option rows reflect the device toggles, profile cards reflect selectedPosition, and
            // header rows only set their title.
            synchronized (profileItems) {
                try {

                    if (holder instanceof ProfileOptionButton) { //HW Options

                        boolean nightEnable = profileItems.get(position).isNightEnabled();
                        boolean nightExpand = profileItems.get(position).isNightOn();
                        boolean superWideExpand = profileItems.get(position).isSuperWideOn();
                        boolean superWideEnable = profileItems.get(position).isSuperWideEnabled();

                        // The super-wide button and its edit area are enabled unconditionally;
                        // only the night button and its edit area follow nightEnabled.
                        if (((ProfileOptionButton) holder).superWideButton != null) {
                            ((ProfileOptionButton) holder).superWideButton.setEnabled(true);
                            ((ProfileOptionButton) holder).superWideButton.setSelected(superWideExpand);
                        }

                        if (((ProfileOptionButton) holder).nightButton != null) {
                            ((ProfileOptionButton) holder).nightButton.setEnabled(nightEnable);
                            ((ProfileOptionButton) holder).nightButton.setSelected(nightExpand);
                        }

                        if (((ProfileOptionButton) holder).superWideEditLayout != null) {
                            ((ProfileOptionButton) holder).superWideEditLayout.setEnabled(true);
                        }

                        if (((ProfileOptionButton) holder).nightEditLayout != null) {

                            ((ProfileOptionButton) holder).nightEditLayout.setEnabled(nightEnable);
                        }

                        // The mode block is hidden while super-wide is enabled and shown while it
                        // is disabled.
                        if (((ProfileOptionButton) holder).superWideModeLayout != null){
                            if (superWideEnable){
                                ((ProfileOptionButton) holder).superWideModeLayout.setVisibility(View.GONE);
                            }
                            else{
                                ((ProfileOptionButton) holder).superWideModeLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        if (((ProfileOptionButton) holder).superWideText != null) {
                            int mMode = profileItems.get(position).getSuperWideMode();
                            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", " mode " +mMode+ " position " + position);

                           // Only modes 1 and 2 set text; any other mode leaves whatever text the
                           // recycled view held.
                           if (mMode == HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_1.getValue()){

                               ((ProfileOptionButton) holder).superWideText.setText(getString(R.string.xfi_superwide_mode_1));
                           }
                           else if (mMode == HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_2.getValue()){
                               ((ProfileOptionButton) holder).superWideText.setText(getString(R.string.xfi_superwide_mode_2));
                           }

                            // Disabled features are dimmed to 0.3 alpha with grey text, and
                            // enabled ones return to full alpha and the title colour.
                            if (superWideEnable) {
                                ((ProfileOptionButton) holder).superWideText.setAlpha(1.0F);
                                ((ProfileOptionButton) holder).superWideText.setTextColor(getResources().getColor(R.color.sbx_card_title_textcolor));

                            }else {
                                ((ProfileOptionButton) holder).superWideText.setAlpha(0.3F);
                                ((ProfileOptionButton) holder).superWideText.setTextColor(getResources().getColor(R.color.grey));

                            }
                        }
                        if (((ProfileOptionButton) holder).nightText != null) {
                            if (nightEnable) {
                                ((ProfileOptionButton) holder).nightText.setAlpha(1.0F);
                                ((ProfileOptionButton) holder).nightText.setTextColor(getResources().getColor(R.color.sbx_card_title_textcolor));

                            }else {
                                ((ProfileOptionButton) holder).nightText.setAlpha(0.3F);
                                ((ProfileOptionButton) holder).nightText.setTextColor(getResources().getColor(R.color.grey));

                            }
                        }



                    } else if (holder instanceof ProfileItem) {

                        View itemView = holder.itemView;
                        // The selected state and the highlight are set on every bind, because
                        // recycled views keep the previous row's state.
                        itemView.setSelected(position == selectedPosition);

                        if (position == selectedPosition)
                            itemView.setBackgroundResource(R.drawable.list_item_highlight_alpha);
                        else
                            itemView.setBackgroundResource(0);


                        // Card lookup by tag with 0 as the default; the name, description and icon
                        // all use this index.
                        cards_Pos = SbxCardsManager.SbxProfileMainCards.getPosition(getActivity(),
                                profileItems.get(position).getProfileTag(), 0);

                        String str = "";

                        if (((ProfileItem) holder).titleText != null) {
                        }

                        if (((ProfileItem) holder).nameText != null) {

                            str = SbxCardsManager.SbxProfileMainCards.titles.get(cards_Pos);
                            ((ProfileItem) holder).nameText.setText(str);
                            ((ProfileItem) holder).nameText.measure(0, 0);
                            // measure(0, 0) uses unspecified specs, so this is the text's natural
                            // height, used below to size verticalLayout.
                            textHeight = ((ProfileItem) holder).nameText.getMeasuredHeight();


                            if (position  == selectedPosition){

                                ((ProfileItem) holder).nameText.setTextColor(getResources().getColor(R.color.white));

                            }else {
                                ((ProfileItem) holder).nameText.setTextColor(getResources().getColor(R.color.sbx_card_text_textcolor));

                            }
                        }

                        if (((ProfileItem) holder).descriptionText != null) {

                            str = SbxCardsManager.SbxProfileMainCards.descriptions.get(cards_Pos);
                            profileTag = profileItems.get(position).getProfileTag();
                            ((ProfileItem) holder).descriptionText.setText(str);

                            // Personal sound cards hide their description line; other cards show
                            // it.
                            if ((profileTag.equalsIgnoreCase("PersonalSound1") || profileTag.equalsIgnoreCase("PersonalSound2") || profileTag.equalsIgnoreCase("PersonalSound3"))){
                                ((ProfileItem) holder).descriptionText.setVisibility(View.GONE);
                            }else {
                                ((ProfileItem) holder).descriptionText.setVisibility(View.VISIBLE);
                            }

                            ((ProfileItem) holder).descriptionText.measure(0, 0);
                            height = ((ProfileItem) holder).descriptionText.getMeasuredHeight();

                        }

                        if (((ProfileItem) holder).iconView != null) {

                            ((ProfileItem) holder).iconView.setImageResource(SbxCardsManager.SbxProfileMainCards.thumbnails.get(cards_Pos));
                        }

                        if (((ProfileItem) holder).infoButton != null) {

                            // On the selected row, the info button shows for non-customizable
                            // profiles and the arrow for customizable ones. Other rows show
                            // neither.
                            if (profileItems.get(position).isCustomizable()) {
                                ((ProfileItem) holder).infoButton.setVisibility(View.INVISIBLE);
                            } else {

                                if (position == selectedPosition) {

                                    ((ProfileItem) holder).infoButton.setVisibility(View.VISIBLE);
                                } else {
                                    ((ProfileItem) holder).infoButton.setVisibility(View.INVISIBLE);
                                }

                            }

                            ((ProfileItem) holder).infoButton.setOnClickListener(new View.OnClickListener() {//editicon

                                @Override
                                public void onClick(View view) {

                                    // Reads the row at the position captured when this listener
                                    // was set; each bind replaces the listener with one for the
                                    // newly bound position.
                                    int ItemPosition = SbxCardsManager.SbxProfileMainCards.getPosition(getActivity(), profileItems.get(position).getProfileTag(), 0);
                                    int profileIndex = profileItems.get(position).getProfileIndex();
                                    String profileTag = profileItems.get(position).getProfileTag();
                                    int SbxCardPos = SbxCardsManager.SbxProfileMainCards.getPosition(getActivity(), profileTag, 0);
                                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[onBindViewHolder] itempos " +ItemPosition);
                                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[onBindViewHolder] profileIndex " +profileIndex);
                                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[onBindViewHolder] profileTag " +profileTag);
                                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[onBindViewHolder] SbxCardPos " +SbxCardPos);

                                    MainActivity.showFragment(getActivity(), -1, new SbxProfileInfoFragment()
                                                    .setProfileIndex(ItemPosition),
                                            SbxProfileInfoFragment.class.getName(), R.string.nav_sound_experience);

                                }
                            });
                        }

                        if (((ProfileItem) holder).arrowButton != null) {

                            if (profileItems.get(position).isCustomizable()) {

                                if (position == selectedPosition) {

                                    ((ProfileItem) holder).arrowButton.setVisibility(View.VISIBLE);
                                } else {
                                    ((ProfileItem) holder).arrowButton.setVisibility(View.INVISIBLE);
                                }

                            } else {
                                ((ProfileItem) holder).arrowButton.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (((ProfileItem) holder).presetSelectionLayout != null) {   // speaker preset selection

                            profileTag = profileItems.get(position).getProfileTag();
                            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "profileTag " + profileTag);

                            // The preset block appears only on the AudiophileBliss card. It is
                            // dimmed and disabled unless that card is selected, and the active
                            // preset is marked in both cases.
                            if(profileTag.equalsIgnoreCase("AudiophileBliss"))
                            {
                                ((ProfileItem) holder).presetSelectionLayout.setVisibility(View.VISIBLE);

                                if (selectedPosition != position) {
                                    ((ProfileItem) holder).presetSelectionLayout.setEnabled(false);
                                    ((ProfileItem) holder).presetSelectionLayout.setAlpha(0.3f);

                                    updatePresetSelection(position,holder,true);

                                } else {
                                    ((ProfileItem) holder).presetSelectionLayout.setEnabled(true);
                                    ((ProfileItem) holder).presetSelectionLayout.setAlpha(1.0f);

                                    updatePresetSelection(position,holder,true);
                                }

                            }
                            else
                            {
                                ((ProfileItem) holder).presetSelectionLayout.setVisibility(View.GONE);
                            }
                        }
                        //Set vertical text layout height for description
                        ViewGroup.LayoutParams lp = ((ProfileItem) holder).verticalLayout.getLayoutParams();
                        // The text block height is the sum of the measured name and description
                        // heights: 40 px and 60 px give 100 px.
                        lp.height = height+textHeight;
                        ((ProfileItem) holder).verticalLayout.setLayoutParams(lp);


                    }else if (holder instanceof ProfileHeader ){
                        if (((ProfileHeader) holder).titleText != null) {
                            CharSequence title = getResources().getText(R.string.customization);
                            ((ProfileHeader)holder).titleText.setText(title);
                        }

                    }



                }catch (Exception e){
                    e.printStackTrace();
                }

            } //end of synchronized

        }


        /**
         * Clears all four preset layouts, then, when uiOnly is true, marks the one matching the
         * row's speaker preset. An unknown value leaves all four cleared, and with uiOnly false
         * they stay cleared.
         */
        private void updatePresetSelection(int position, RecyclerView.ViewHolder holder,boolean uiOnly) {

            try {

                if (((ProfileItem) holder).presetDirectLayout != null) {
                    ((ProfileItem) holder).presetDirectLayout.setSelected(false);
                }

                if (((ProfileItem) holder).presetFocusLayout != null) {
                    ((ProfileItem) holder).presetFocusLayout.setSelected(false);
                }

                if (((ProfileItem) holder).presetWideLayout != null) {
                    ((ProfileItem) holder).presetWideLayout.setSelected(false);
                }

                if (((ProfileItem) holder).presetSuperWideLayout != null) {
                    ((ProfileItem) holder).presetSuperWideLayout.setSelected(false);
                }

                if(uiOnly) {

                    int activePresetCtrl = profileItems.get(position).getSpeakerPresetCtrl();


                    if (activePresetCtrl == SpeakerPresetSelectionCtrl.PRESETTABLE.DIRECT.getValue()) {
                        if (((ProfileItem) holder).presetDirectLayout != null) {
                            ((ProfileItem) holder).presetDirectLayout.setSelected(true);
                        }
                    } else if (activePresetCtrl == SpeakerPresetSelectionCtrl.PRESETTABLE.FOCUS.getValue()) {
                        if (((ProfileItem) holder).presetFocusLayout != null) {
                            ((ProfileItem) holder).presetFocusLayout.setSelected(true);
                        }
                    } else if (activePresetCtrl == SpeakerPresetSelectionCtrl.PRESETTABLE.WIDE.getValue()) {
                        if (((ProfileItem) holder).presetWideLayout != null) {
                            ((ProfileItem) holder).presetWideLayout.setSelected(true);
                        }
                    } else if (activePresetCtrl == SpeakerPresetSelectionCtrl.PRESETTABLE.SUPERWIDE.getValue()) {
                        if (((ProfileItem) holder).presetSuperWideLayout != null) {
                            ((ProfileItem) holder).presetSuperWideLayout.setSelected(true);
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Created with the no-argument constructor, so it uses the Looper of the thread that
     * constructs the fragment and handles messages in order on that thread. Each message type is
     * keyed by what, which removeMessages relies on to keep one pending message per type.
     */
    public final Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_RECOILS:// apply the delayed profile selection, then clear the setting flag after three seconds
                {
                    try {

                        Object[] obj = (Object[]) msg.obj;

                        String profile_tag = (String) obj[0];

                        // Unboxes the Integer that scheduleProfileSave stored at index 1.
                        int profileType = (int)obj[1];

                        // This is the deferred send from scheduleProfileSave. The reset timer
                        // starts only now, so isSettingProfile stays set for about 3.5 s after the
                        // last tap: 500 ms of wait plus 3000 ms.
                        SbxCardsManager.SbxProfileMainCards.setActiveMalcolmProfile(getActivity(),profile_tag, profileType);

                        if (messageHandler != null) {
                            messageHandler.removeMessages(MSG_PROFILE_SAVE_RESET);
                            messageHandler.sendEmptyMessageDelayed(MSG_PROFILE_SAVE_RESET, 3000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case MSG_REFRESH:
                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[MSG_REFRESH]");

                    // Re-maps the stored selection to a row and redraws, the same work as a
                    // MALCOLM_ACTIVE_PROFILE refresh.
                    updateSelection();

                    break;

                case MSG_PROFILE_SAVE_RESET:
                    try {
                        isSettingProfile = false;
                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "mIsSettingMalcolmProfile to false");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case MSG_RECOILSPRESETSELCTRL:
                {
                    try
                    {
                        isSettingPresetSelection = false;
                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "mIsSettingSpeakerPresetSelection to false");
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;

                }


            }


        }

    };

    /**
     * Holds a profile card's views and wires its clicks. The card itself selects or opens, the
     * arrow acts on the selected row, and the four preset layouts switch the speaker preset.
     */
    public class ProfileItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleText, nameText, descriptionText;
        ImageView iconView;
        ImageButton infoButton, arrowButton;
        LinearLayout presetSelectionLayout, presetDirectLayout, presetFocusLayout, presetWideLayout, presetSuperWideLayout, verticalLayout;


        public ProfileItem(View v) {

            super(v);
            // The whole card is clickable and routes to onClick below with the holder's adapter
            // position.
            v.setOnClickListener(this);


            titleText = (TextView) v.findViewById(R.id.quote_title);
            iconView = (ImageView) v.findViewById(R.id.item_icon);
            nameText = (TextView) v.findViewById(R.id.item_text);
            descriptionText = (TextView) v.findViewById(R.id.item_description);
            infoButton = (ImageButton) v.findViewById(R.id.info_button);
            arrowButton = (ImageButton) v.findViewById(R.id.arrow_button);
            presetSelectionLayout =  (LinearLayout) v.findViewById(R.id.linearlayout_speaker_preset_selection);
            presetDirectLayout = (LinearLayout) v.findViewById(R.id.sub_linear_1);
            presetFocusLayout = (LinearLayout) v.findViewById(R.id.sub_linear_2);
            presetWideLayout = (LinearLayout) v.findViewById(R.id.sub_linear_3);
            presetSuperWideLayout = (LinearLayout) v.findViewById(R.id.sub_linear_4);
            verticalLayout = (LinearLayout) v.findViewById(R.id.linearlayout_speaker_vertical);



            if (arrowButton != null) {
                arrowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[btn_arrow] mPosition " + selectedPosition);

                        // Passes selectedPosition rather than this holder's position. The arrow
                        // shows only on the selected customizable row, so this takes the same-row
                        // path in handleProfileClick and opens ProStudio.
                        handleProfileClick(selectedPosition);

                    }
                });
            }


            presetDirectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[sub_linear_1 Onclick] ");
                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "mPosition "+selectedPosition);
                    // Any selection other than the AudiophileBliss row first switches to the
                    // AudiophileBliss profile, then the preset is sent. The same order is used in
                    // all four preset listeners.
                    if (!isAudiophileSelected()) {

                        // Applies the profile at once rather than after the 500 ms wait used by
                        // row taps, so the profile switch is requested before the preset below.
                        applyAudiophileProfile();

                    }

                    setSpeakerPreset(SpeakerPresetSelectionCtrl.PRESETTABLE.DIRECT);

                }
            });

            presetFocusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[sub_linear_2 Onclick] ");
                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "mPosition "+selectedPosition);
                    if (!isAudiophileSelected()) {

                        applyAudiophileProfile();

                    }

                    setSpeakerPreset(SpeakerPresetSelectionCtrl.PRESETTABLE.FOCUS);

                }
            });

            presetWideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[sub_linear_3 Onclick] ");
                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "mPosition "+selectedPosition);
                    if (!isAudiophileSelected()) {

                        applyAudiophileProfile();

                    }

                    setSpeakerPreset(SpeakerPresetSelectionCtrl.PRESETTABLE.WIDE);
                }
            });

            presetSuperWideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[sub_linear_4 Onclick] ");
                    Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "mPosition "+selectedPosition);
                    if (!isAudiophileSelected()) {

                        applyAudiophileProfile();

                    }

                    setSpeakerPreset(SpeakerPresetSelectionCtrl.PRESETTABLE.SUPERWIDE);

                }
            });
        }


        @Override
        public void onClick(View v) {
            int latest_clicked_position;


            Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[CountryItem] latest position " + getPosition()
                    + " previous position: " + selectedPosition);

            // getPosition gives the holder's adapter position at tap time, which
            // handleProfileClick compares with selectedPosition.
            latest_clicked_position = getPosition();

            handleProfileClick(latest_clicked_position);

        }

    }

    public class ProfileHeader extends RecyclerView.ViewHolder  {
        TextView titleText;

        public ProfileHeader(View v){
            super(v);

            titleText = (TextView) v.findViewById(R.id.quote_title);

        }
    }

    /**
     * Holds the option row. The two image buttons toggle super-wide and night on the device, and
     * the super-wide edit area opens the info screen with soundExperienceIndex.
     */
    public class ProfileOptionButton extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView superWideText,nightText ;
        LinearLayout   superWideRow;
        ImageButton superWideButton,nightButton;
        LinearLayout superWideEditLayout,nightEditLayout,superWideModeLayout;

        public ProfileOptionButton(View v){
            super(v);


            superWideText = (TextView) v.findViewById(R.id.item_text_xfi_superwide);
            nightText = (TextView) v.findViewById(R.id.item_text_night);
            superWideRow = (LinearLayout) v.findViewById(R.id.linear_xfi_1);
            superWideButton =  (ImageButton) v.findViewById(R.id.imageButton_xfi);
            nightButton =  (ImageButton) v.findViewById(R.id.imageButton_night);
            superWideEditLayout =  (LinearLayout) v.findViewById(R.id.layout_edit_xfi_superwide);
            nightEditLayout =  (LinearLayout) v.findViewById(R.id.layout_edit_night);
            superWideModeLayout =  (LinearLayout) v.findViewById(R.id.linear_xfi_3);


            // One listener serves all four views, and onClick tells them apart by view id.
            superWideButton.setOnClickListener(this);
            nightButton.setOnClickListener(this);
            superWideEditLayout.setOnClickListener(this);
            nightEditLayout.setOnClickListener(this);



        }

        @Override
        public void onClick(View v) {

            boolean superWideExpand ;
            boolean nightExpand;

            try {
                Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[ProfileOptionButton] " + getPosition());

                switch (v.getId()) {
                    case R.id.imageButton_xfi:
                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[ProfileOptionButton] imageButton_xfi");

                        if(device != null) {
                            if (deviceManager.isConnected()) {
                                superWideExpand = device.superWideOn;
                                // The command sends the inverse of the last known device state.
                                // device.superWideOn is not changed here, so the row keeps its
                                // old look until createProfileList runs again.
                                deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(),!superWideExpand);
                            }else {

                                MainActivity.showDeviceNotConnected(getActivity());

                            }
                        }

                        break;

                    case R.id.imageButton_night:

                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[ProfileOptionButton] imageButton_night");

                        if(device != null) {
                            if (deviceManager.isConnected()) {
                                nightExpand = device.nightOn;
                                // The night toggle works the same way: the inverse of
                                // device.nightOn is sent and the local flag is left as is.
                                deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.NIGHT.getValue(),!nightExpand);
                            }else {
                                MainActivity.showDeviceNotConnected(getActivity());
                            }

                        }

                        break;

                    case R.id.layout_edit_xfi_superwide:
                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[ProfileOptionButton] layout_edit_xfi_superwide");

                        // Opens SbxProfileInfoFragment with the fixed soundExperienceIndex rather
                        // than a card position from the list.
                        MainActivity.showFragment(getActivity(), -1, new SbxProfileInfoFragment()
                                        .setProfileIndex(soundExperienceIndex),
                                SbxProfileInfoFragment.class.getName(), R.string.nav_sound_experience);

                        break;

                    case R.id.layout_edit_night:

                        Log.debug("AvatarConnect.SbxProfileMainFragmentV2", "[ProfileOptionButton] layout_edit_night");

                        // The night edit area is clickable but only logs.
                        break;


                    default:
                        break;
                }
            }catch (Exception e){

                e.printStackTrace();
            }

        }
    }



    /**
     * Message codes for messageHandler. They must stay distinct because removeMessages and the
     * switch in handleMessage both match on them.
     */
    private final static int MSG_REFRESH = 1;
    private final static int MSG_RECOILS = 4;
    private final static int MSG_PROFILE_SAVE_RESET = 5;
    private final static int MSG_RECOILSPRESETSELCTRL = 6;




}
