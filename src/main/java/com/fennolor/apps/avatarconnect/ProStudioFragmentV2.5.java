package com.fennolor.apps.avatarconnect;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.DialSeekBarView;
import com.fennolor.apps.avatarconnect.widget.EQView;
import com.fennolor.apps.avatarconnect.widget.PagerSlidingTabStrip;
import com.fennolor.apps.avatarconnect.widget.SlideSeekBarView;
import com.fennolor.apps.avatarconnect.widget.ViewPagerChild;
import com.fennolor.lib.protocolmgr.definitions.SpeakerPresetSelectionCtrl;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Edits the sound effects of the current device's profile: EQ curve and presets, bass and treble,
 * level dials, Dolby and DTS options, and speaker presets. Every edit goes into mCurEffectData and
 * is stored through saveProfile.
 */
public class ProStudioFragmentV2 extends Fragment {

	/**
	 * Tab numbers skip 4. MODE_DEFAULT also bounds the restored tab index in onActivityCreated.
	 */
	public static int MODE_NONE             = 0;
	public static int tabDialogPlus         = 1;
	public static int tabCrystalizer        = 2;
	public static int tabSurround           = 3;
	public static int tabSmartVolume        = 5;
	public static int tabDolby              = 6;
	public static int tabSuperwideXfi       = 7;
	public static int tabSuperwide          = 8;
	public static int MODE_DEFAULT          = 1;

	public int profileIndex;
	private GridLayoutManager mLayoutManager;
	private String[] dolbyDynamicRangeArray;
	private String[] dynamicRangeCompressionArray;
	private LinearLayout ll_prompt_on;
	private LinearLayout ll_visual;
	private ImageButton mPromptOnImage;
	private Button FirstButton;
	private Button Mode2Button;
	private LinearLayout ll_prompt;
	private FrameLayout profileFrame;
	private ImageButton mPromptOffImage;
	public int currentMode;
	private boolean mIsTabletLandscape = false;
	private boolean mIsTabletPortrait = false;
	private boolean isPhoneLayout = true;
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	private boolean mIsBusy = false;
	public Context context = null;
	private boolean mCreated = false;
	private boolean initialized = true;
	private View rootView = null;
	private int lastPage = 0;
	private boolean isFreshStart = true;
	private boolean mIsRestored = false;
	private int activeMode = -1;
	private Menu mOptionsMenu = null;
	private ActionMode actionMode = null;
	private ProStudioActionModeHandler actionModeHandler = null;
	private boolean editMode = false;
	private Toolbar toolbar = null;
	private ImageView logoImage = null;
	private PagerSlidingTabStrip indicator = null;
	private ViewPagerChild mPager = null;
	private ViewPagerAdapter adapter = null;
	private View eqSub1 = null;
	private View eqSub2 = null;
	private View eqTitle = null;
	private LinearLayout eqTabPage = null;
	private LinearLayout superwideTabPage = null;
	private FrameLayout superwideXfiTabPage = null;
	private FrameLayout dtsTabPage = null;
	private FrameLayout crystalizerTabPage = null;
	private FrameLayout surroundTabPage = null;
	private FrameLayout dialogPlusTabPage = null;
	private FrameLayout dolbyTabPage = null;
	private FrameLayout smartVolumeTabPage = null;
	private SlideSeekBarView bassSeekBar = null;
	private SlideSeekBarView trebleSeekBar = null;
	private TextView bassMin = null;
	private TextView bassMax = null;
	private TextView trebleMin = null;
	private TextView trebleMax = null;
	private DialSeekBarView ad1dcCrystalizer = null;
	private DialSeekBarView ad1dcSurround = null;
	private DialSeekBarView ad1dcDialogPlus = null;
	private DialSeekBarView ad1dcSmartVolume = null;
	private TextView bassValueText = null;
	private TextView trebleValueText = null;
	private TextView crystalizerText = null;
	private TextView crystalizerSubText = null;
	private TextView surroundText = null;
	private TextView surroundSubText = null;
	private TextView dialogplusText = null;
	private TextView dialogplusSubText = null;
	private TextView dolbyText = null;
	private TextView dolbySubText = null;
	private TextView smartVolumeText = null;
	private TextView smartVolumeSubText = null;
	private SwitchCompat switchDynamicRangeUpMix = null;
	private SwitchCompat switchVirtualizer = null;
	private SwitchCompat switchPostProcessor = null;
	private SwitchCompat switchLegacyDecode = null;
	private SwitchCompat switchLoudnessManagement = null;
	private SlideSeekBarView dolbySeekBarScale = null;
	private TextView dolbyValueText = null;
	private Spinner mSpinnerDolbyDynamicRange = null;
	private ArrayAdapter<String> mSpinnerDolbyDynamicRangeAdapter = null;
	private DialSeekBarView ad1dcDolby = null;
	private SlideSeekBarView dtsDialplusSeekBar = null;
	private TextView dtsDialogControlTitle = null;
	private TextView dtsDialogControlDescription = null;
	private Spinner dtsSpinnerDynamicRangeCompression = null;
	private Switch dtsNeuralxSwitch = null;
	private Switch dtsSuperWideSwitch = null;
	private TextView dtsDialplusText = null;
	private ArrayAdapter<String> dtsDynamicRangeCompressionAdapter = null;
	private boolean isDtsCompressionTouched = false;
	private EQView eqWidget = null;
	private Spinner eqSpinner = null;
	private ArrayAdapter<String> eqArrayAdapter = null;
	private View bottomSection = null;
	private Button mRevertButton = null;
	private boolean mIsDirty = false;
	private RecyclerView voicingList = null;
	private VoicingAdapter voicingAdapter = null;
	private boolean isEqChanged = false;
	private boolean isBassChanged = false;
	private boolean isTrebleChanged = false;
	private int currentPage = 0;
	private SoundProfileEffectData mBaseEffectData = null;
	private SoundProfileEffectData mCurEffectData = null;
	private SoundProfileEffectData mOriginalEffectData = null;
	private String mCurrentProfileName = "";
	/**
	 * One gain per band. This holds the last user-edited curve, which is also kept in preferences
	 * under mCurrentProfileName.
	 */
	private float [] mCustomEqGains = new float[BassTreble.bandCount];
	private Button DirectButton = null;
	private Button FocusButton  = null;
	private Button WideButton   = null;
	private Button SuperWideButton   = null;
	private TextView EaxDescTextView = null;
	private ImageView ImageView_15_2_superWide = null;
	/**
	 * True from a preset button click onward. While set, onActivityCreated does not redraw the
	 * preset buttons.
	 */
	private boolean mIsChangingEXA = false;
	private ProStudioFragmentV2Listener listener = null;

	/**
	 * Only logs the click.
	 */
	public View.OnClickListener mEQSub1ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.error("AvatarConnect.ProStudioFragmentV2", "[mEQSub1ClickListener]");
		}
	};

	public View.OnClickListener mEQSub2ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.error("AvatarConnect.ProStudioFragmentV2", "[mEQSub2ClickListener]");
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.error("AvatarConnect.ProStudioFragmentV2", "[onActivityCreated]");
		if( initialized ) 
			super.onActivityCreated(savedInstanceState);
		
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		
		if( initialized) {
		
			// smallestScreenWidthDp exists from API 13. On older versions the phone layout set in
			// the field defaults stays.
			if( Build.VERSION.SDK_INT >= 13 ) {
				mIsTabletLandscape = false;
				mIsTabletPortrait = false;
	            isPhoneLayout = false;
	            // for tablet-specific settings
	            Configuration config = getContext().getResources().getConfiguration();
	            // 600 dp or wider counts as a tablet, split by orientation. Anything narrower uses
	            // the phone layout.
	            if( config.smallestScreenWidthDp >= 600) {
	                if( config.orientation == Configuration.ORIENTATION_PORTRAIT ) {
	                	mIsTabletPortrait = true;
	                }
	                else {
	                    mIsTabletLandscape = true;
	                }
	            } 
	            else {
	            	isPhoneLayout = true;
	            }
			}
		}
		else {
            mIsTabletLandscape = false;
            mIsTabletPortrait = false;
            isPhoneLayout = true;
		}
		
		if ( initialized ) {
			try {
				// Toolbar of the enclosing now playing view
				View view = (View) getView().getParent().getParent();
				if (view != null)
					toolbar = (Toolbar) view.findViewById(R.id.nowplaying_toolbar);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		int tab;
		int position;
		// With saved state, the tab and position come from the bundle. On a fresh start, they come
		// from the browsing index and currentPage.
		if (savedInstanceState != null ) {

			isFreshStart = false;
			mIsRestored = true;
			position = savedInstanceState.getInt("position", 0);
			tab = savedInstanceState.getInt("tab", 0);
			if(initialized && savedInstanceState.getBoolean("editmode", false)) {
				startEditMode();
			}
			
			// Restore pairs each field with a static slot: base with currentEffectData, current
			// with previousEffectData, original with pendingEffectData. This must match how the
			// fresh-start branch publishes them.
			mBaseEffectData = SbxCardsManager.SbxProfileMainCards.currentEffectData;
			mCurEffectData = SbxCardsManager.SbxProfileMainCards.previousEffectData;
			mOriginalEffectData = SbxCardsManager.SbxProfileMainCards.pendingEffectData;
			mCurrentProfileName = SbxCardsManager.SbxProfileMainCards.selectedProfile;
            // Restore needs the static slots written by an earlier fresh start, because
            // mCurEffectData is dereferenced on this line.
            Log.debug("AvatarConnect.ProStudioFragmentV2", "[savedInstanceState] mCurEffectData.mSurroundMode " + mCurEffectData.mSurroundMode );

		} else {
	        SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getContext());
	        // The profile name comes from the device's browsing index, falling back to
	        // "AudiophileBliss".
	        String profileNameTag = SbxCardsManager.SbxProfileMainCards.getNameOrDefault(getContext(), PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceName), "AudiophileBliss");
			isFreshStart = true;
			mIsRestored = false;
			position = PreferencesUtils.getBrowsingActiveProfileIndex(getContext(), device.deviceName);
			
			Log.debug("AvatarConnect.ProStudioFragmentV2", "profileNameTag : "+ profileNameTag);
			Log.debug("AvatarConnect.ProStudioFragmentV2", "pos : " + position);
            tab = currentPage;

			SoundProfileEffectData effect = SbxCardsManager.SbxProfileMainCards.getEffectData(profileNameTag);
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mSurroundMode " + effect.mSurroundMode );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyEnabled " + effect.mDolbyEnabled );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyProcessStrength " + effect.mDolbyProcessStrength );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyProcessingMode " + effect.mDolbyProcessingMode );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyDynamicRangeCtl " + effect.mDolbyDynamicRangeCtl );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyDynamicRangeScale " + effect.mDolbyDynamicRangeScale );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbySurroundUpMix " + effect.mDolbySurroundUpMix );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbySurroundVirtualizer " + effect.mDolbySurroundVirtualizer );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyContentPostProcess " + effect.mDolbyContentPostProcess );
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyLegacyDecode " + effect.mDolbyLegacyDecode);
			Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] effect.mDolbyLoudnessManagement " + effect.mDolbyLoudnessManagement );

			// Three separate copies: base and the editable current copy from the loaded profile,
			// and original from a second lookup. Edits to mCurEffectData therefore never touch the
			// other two.
			mBaseEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(effect);
			mCurEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(mBaseEffectData);
			// Only the editable copy has its tag cleared. Base and original keep the profile's
			// tag.
			mCurEffectData.mProfileTag = "";
			mOriginalEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(SbxCardsManager.SbxProfileMainCards.getEffectData(profileNameTag));
			// Custom EQ gains are stored and read under this name, so they are kept per device
			// name rather than per profile.
			mCurrentProfileName = device.deviceName;

			// The same pairing that restore reads back. Keep both branches in step if a slot
			// changes.
			SbxCardsManager.SbxProfileMainCards.currentEffectData = mBaseEffectData;
			SbxCardsManager.SbxProfileMainCards.previousEffectData = mCurEffectData;
			SbxCardsManager.SbxProfileMainCards.pendingEffectData = mOriginalEffectData;
			SbxCardsManager.SbxProfileMainCards.selectedProfile = mCurrentProfileName;
            Log.debug("AvatarConnect.ProStudioFragmentV2", "[NOT savedInstanceState] mCurEffectData.mSurroundMode " + mCurEffectData.mSurroundMode );
		}		
		
	    if( initialized ) {
	        // eqSub1 and the EQ title are hidden only in this branch. The rootView branch leaves
	        // them as laid out.
	        eqSub1 = getView().findViewById(R.id.eqSub1);
	        if (eqSub1 != null) {
	        	eqSub1.setVisibility(View.GONE);
	        }
	        eqSub2 = getView().findViewById(R.id.eqSub2);
	        
	        eqTitle = (TextView) getView().findViewById(R.id.prostudio_eq_title_text);
	        if (eqTitle != null)
	        	eqTitle.setVisibility(View.GONE);
	
			logoImage = (ImageView) getView().findViewById(R.id.pager_tab_strip_bg);
	        indicator = (PagerSlidingTabStrip) getView().findViewById(R.id.pager_tab_strip);
	        mPager = (ViewPagerChild) getView().findViewById(R.id.pager);
		    eqTabPage = (LinearLayout) getView().findViewById(R.id.prostudio_eq_tabpage);
	        crystalizerTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_crystalizer_tabpage);
	        surroundTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_surround_tabpage);
	        dialogPlusTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_dialogplus_tabpage);
	        dolbyTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_dolby_tabpage);
	        dtsTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_dts_tabpage);
	        superwideTabPage = (LinearLayout) getView().findViewById(R.id.prostudio_15_2_superwide_tabpage);
	        superwideXfiTabPage  = (FrameLayout) getView().findViewById(R.id.prostudio_superwide_xfi_tabpage);
	        smartVolumeTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_svm_tabpage);    
	        
	        bassSeekBar = (SlideSeekBarView) getView().findViewById(R.id.prostudio_bass);
	        trebleSeekBar = (SlideSeekBarView) getView().findViewById(R.id.prostudio_treble);
	        this.bassMin = (TextView) getView().findViewById(R.id.prostudio_bass_min);
	        this.bassMax = (TextView) getView().findViewById(R.id.prostudio_bass_max);
	        this.trebleMin = (TextView) getView().findViewById(R.id.prostudio_treble_min);
	        this.trebleMax = (TextView) getView().findViewById(R.id.prostudio_treble_max);
	        
	        ad1dcCrystalizer = (DialSeekBarView) getView().findViewById(R.id.prostudio_crystalizer);
	        ad1dcSurround    = (DialSeekBarView) getView().findViewById(R.id.prostudio_surround);
	        ad1dcDialogPlus  = (DialSeekBarView) getView().findViewById(R.id.prostudio_dialogplus);
	        ad1dcDolby       = (DialSeekBarView) getView().findViewById(R.id.prostudio_dolby);
	        ad1dcSmartVolume = (DialSeekBarView) getView().findViewById(R.id.prostudio_svm);
	        switchDynamicRangeUpMix = (SwitchCompat) getView().findViewById(R.id.dolby_dynamic_upmix_switch);
	        switchVirtualizer = (SwitchCompat) getView().findViewById(R.id.dolby_surround_virtualizer_switch);
	        switchPostProcessor = (SwitchCompat) getView().findViewById(R.id.dolby_content_postprocess_switch);
	        switchLegacyDecode = (SwitchCompat) getView().findViewById(R.id.dolby_legacy_decode_switch);
	        switchLoudnessManagement = (SwitchCompat) getView().findViewById(R.id.dolby_loudness_management_switch);
	        dolbySeekBarScale = (SlideSeekBarView) getView().findViewById(R.id.dolby_slider_scale);
	        dolbyValueText = (TextView) getView().findViewById(R.id.dolby_range_control_scale_value);
	        mSpinnerDolbyDynamicRange = (Spinner)getView().findViewById(R.id.dolby_range_control_dropdown);

	        DirectButton = (Button) getView().findViewById(R.id.btn_direct);
		    FocusButton = (Button) getView().findViewById(R.id.btn_focus);
		    WideButton = (Button) getView().findViewById(R.id.btn_wide);
		    SuperWideButton = (Button) getView().findViewById(R.id.btn_superwide);

	        EaxDescTextView = (TextView) getView().findViewById(R.id.eax_desc);
		    ImageView_15_2_superWide = (ImageView) getView().findViewById(R.id.image_view_15_2_superwide);
			
			dtsDialplusSeekBar = (SlideSeekBarView) getView().findViewById(R.id.dtsDialogControlSeekBar);
			dtsSpinnerDynamicRangeCompression = (Spinner) getView().findViewById(R.id.dtsDynamicRangeCompressionSpinner);
			dtsNeuralxSwitch = (Switch) getView().findViewById(R.id.dtsNeuralXSwitch);
			dtsSuperWideSwitch = (Switch) getView().findViewById(R.id.dtsSuperWideSwitch);
	        
			dtsDialplusText = (TextView) getView().findViewById(R.id.dtsDialogControlValue);
			dtsDialogControlTitle = (TextView) getView().findViewById(R.id.dialog_control_title);
			dtsDialogControlDescription = (TextView) getView().findViewById(R.id.dialog_control_description);
	        crystalizerText = (TextView) getView().findViewById(R.id.prostudio_crystalizer_value);
	        crystalizerSubText = (TextView) getView().findViewById(R.id.prostudio_crystalizer_value2);
	        surroundText = (TextView) getView().findViewById(R.id.prostudio_surround_value);
	        surroundSubText = (TextView) getView().findViewById(R.id.prostudio_surround_value2);
	        dialogplusText = (TextView) getView().findViewById(R.id.prostudio_dialogplus_value);
	        dialogplusSubText = (TextView) getView().findViewById(R.id.prostudio_dialogplus_value2);
	        dolbyText = (TextView) getView().findViewById(R.id.prostudio_dolby_value);
	        dolbySubText = (TextView) getView().findViewById(R.id.prostudio_dolby_value2);
	        smartVolumeText = (TextView) getView().findViewById(R.id.prostudio_svm_value);
	        smartVolumeSubText = (TextView) getView().findViewById(R.id.prostudio_svm_value2);
	        FirstButton = (Button) getView().findViewById(R.id.btn_mode_1);
	        Mode2Button = (Button) getView().findViewById(R.id.btn_mode_2);
	        ll_prompt = (LinearLayout) getView().findViewById(R.id.linear_layout_xfi_off_prompt);
		    profileFrame = (FrameLayout) getView().findViewById(R.id.sbx_profile_frame);
	        mPromptOffImage = (ImageButton)getView().findViewById(R.id.img_close_prompt);
		    // These four views are used without null checks, so the layout must contain them.
		    FirstButton.setOnClickListener(buttonClickListener);
		    Mode2Button.setOnClickListener(buttonClickListener);
	        mPromptOffImage.setOnClickListener(buttonClickListener);
	        ll_prompt_on = (LinearLayout) getView().findViewById(R.id.linear_layout_xfi_on_prompt);
	        ll_visual = (LinearLayout) getView().findViewById(R.id.layout_visual);
	        mPromptOnImage = (ImageButton)getView().findViewById(R.id.img_close_prompt_xfi_on);
	        mPromptOnImage.setOnClickListener(buttonClickListener);
	        eqWidget = (EQView) getView().findViewById(R.id.prostudio_eq_graph);
	        eqSpinner = (Spinner) getView().findViewById(R.id.prostudio_eq_spinner);
	        voicingList = (RecyclerView) getView().findViewById(R.id.voicing_list);
	        bottomSection = getView().findViewById(R.id.revert_frame);
	        mRevertButton = (Button) getView().findViewById(R.id.revert_button);

	        TextView crystalizerTextVi = (TextView) getView().findViewById(R.id.prostudio_crystalizer_text);
	        if (crystalizerTextVi != null) {
	            // Selected state is what lets a TextView with marquee ellipsizing scroll.
	            crystalizerTextVi.setSelected(true);
	        }
	        TextView surroundTextVi = (TextView) getView().findViewById(R.id.prostudio_surround_text);
	        if (surroundTextVi != null) {
	        	surroundTextVi.setSelected(true);
	        }
	        TextView dialogPlusTextVi = (TextView) getView().findViewById(R.id.prostudio_dialogplus_text);
	        if (dialogPlusTextVi != null) {
	        	dialogPlusTextVi.setSelected(true);
	        }
	    }
	    else {
	        eqSub1 = rootView.findViewById(R.id.eqSub1);
	        eqSub2 = rootView.findViewById(R.id.eqSub2);

	        eqTitle = (TextView) rootView.findViewById(R.id.prostudio_eq_title_text);
	        logoImage = (ImageView) rootView.findViewById(R.id.pager_tab_strip_bg);
	        indicator = (PagerSlidingTabStrip) rootView.findViewById(R.id.pager_tab_strip);
	        mPager = (ViewPagerChild) rootView.findViewById(R.id.pager);
	        eqTabPage = (LinearLayout) rootView.findViewById(R.id.prostudio_eq_tabpage);

	        superwideTabPage = (LinearLayout) rootView.findViewById(R.id.prostudio_15_2_superwide_tabpage);
	        superwideXfiTabPage  = (FrameLayout) rootView.findViewById(R.id.prostudio_superwide_xfi_tabpage);
	        crystalizerTabPage = (FrameLayout) rootView.findViewById(R.id.prostudio_crystalizer_tabpage);
	        surroundTabPage = (FrameLayout) rootView.findViewById(R.id.prostudio_surround_tabpage);
	        dialogPlusTabPage = (FrameLayout) rootView.findViewById(R.id.prostudio_dialogplus_tabpage);
	        dolbyTabPage = (FrameLayout) rootView.findViewById(R.id.prostudio_dolby_tabpage);
	        dtsTabPage = (FrameLayout) rootView.findViewById(R.id.prostudio_dts_tabpage);
	        smartVolumeTabPage = (FrameLayout) rootView.findViewById(R.id.prostudio_svm_tabpage); 
	        bassSeekBar = (SlideSeekBarView) rootView.findViewById(R.id.prostudio_bass);
	        trebleSeekBar = (SlideSeekBarView) rootView.findViewById(R.id.prostudio_treble);
	        this.bassMin = (TextView) rootView.findViewById(R.id.prostudio_bass_min);
	        this.bassMax = (TextView) rootView.findViewById(R.id.prostudio_bass_max);
	        this.trebleMin = (TextView) rootView.findViewById(R.id.prostudio_treble_min);
	        this.trebleMax = (TextView) rootView.findViewById(R.id.prostudio_treble_max);
	        ad1dcCrystalizer = (DialSeekBarView) rootView.findViewById(R.id.prostudio_crystalizer);
	        ad1dcSurround    = (DialSeekBarView) rootView.findViewById(R.id.prostudio_surround);
	        ad1dcDialogPlus  = (DialSeekBarView) rootView.findViewById(R.id.prostudio_dialogplus);
	        ad1dcDolby       = (DialSeekBarView) rootView.findViewById(R.id.prostudio_dolby);
	        ad1dcSmartVolume = (DialSeekBarView) rootView.findViewById(R.id.prostudio_svm);
	        switchDynamicRangeUpMix = (SwitchCompat)rootView.findViewById(R.id.dolby_dynamic_upmix_switch);
	        switchVirtualizer = (SwitchCompat) rootView.findViewById(R.id.dolby_surround_virtualizer_switch);
	        switchPostProcessor = (SwitchCompat)rootView.findViewById(R.id.dolby_content_postprocess_switch);
	        switchLegacyDecode = (SwitchCompat)rootView.findViewById(R.id.dolby_legacy_decode_switch);
	        switchLoudnessManagement = (SwitchCompat)rootView.findViewById(R.id.dolby_loudness_management_switch);
	        dolbySeekBarScale = (SlideSeekBarView) rootView.findViewById(R.id.dolby_slider_scale);
	        dolbyValueText = (TextView)rootView.findViewById(R.id.dolby_range_control_scale_value);
	        mSpinnerDolbyDynamicRange = (Spinner)rootView.findViewById(R.id.dolby_range_control_dropdown);
		    DirectButton = (Button) rootView.findViewById(R.id.btn_direct);
		    FocusButton = (Button) rootView.findViewById(R.id.btn_focus);
		    WideButton = (Button) rootView.findViewById(R.id.btn_wide);
		    SuperWideButton = (Button) rootView.findViewById(R.id.btn_superwide);

	        EaxDescTextView = (TextView) rootView.findViewById(R.id.eax_desc);
		    ImageView_15_2_superWide = (ImageView) rootView.findViewById(R.id.image_view_15_2_superwide);

			dtsDialplusSeekBar = (SlideSeekBarView) rootView.findViewById(R.id.dtsDialogControlSeekBar);
			dtsSpinnerDynamicRangeCompression = (Spinner) rootView.findViewById(R.id.dtsDynamicRangeCompressionSpinner);
			dtsNeuralxSwitch = (Switch) rootView.findViewById(R.id.dtsNeuralXSwitch);
			dtsSuperWideSwitch = (Switch) rootView.findViewById(R.id.dtsSuperWideSwitch);

			dtsDialplusText = (TextView) rootView.findViewById(R.id.dtsDialogControlValue);
	        crystalizerText = (TextView) rootView.findViewById(R.id.prostudio_crystalizer_value);
	        crystalizerSubText = (TextView) rootView.findViewById(R.id.prostudio_crystalizer_value2);
	        surroundText = (TextView) rootView.findViewById(R.id.prostudio_surround_value);
	        surroundSubText = (TextView) rootView.findViewById(R.id.prostudio_surround_value2);
	        dialogplusText = (TextView) rootView.findViewById(R.id.prostudio_dialogplus_value);
	        dialogplusSubText = (TextView) rootView.findViewById(R.id.prostudio_dialogplus_value2);
	        dolbyText = (TextView) rootView.findViewById(R.id.prostudio_dolby_value);
	        dolbySubText = (TextView) rootView.findViewById(R.id.prostudio_dolby_value2);
	        smartVolumeText = (TextView) rootView.findViewById(R.id.prostudio_svm_value);
	        smartVolumeSubText = (TextView) rootView.findViewById(R.id.prostudio_svm_value2);
	        FirstButton = (Button) rootView.findViewById(R.id.btn_mode_1);
	        Mode2Button = (Button) rootView.findViewById(R.id.btn_mode_2);
	        ll_prompt = (LinearLayout) rootView.findViewById(R.id.linear_layout_xfi_off_prompt);
		    profileFrame = (FrameLayout) rootView.findViewById(R.id.sbx_profile_frame);
	        mPromptOffImage = (ImageButton)rootView.findViewById(R.id.img_close_prompt);
		    FirstButton.setOnClickListener(buttonClickListener);
		    Mode2Button.setOnClickListener(buttonClickListener);
	        mPromptOffImage.setOnClickListener(buttonClickListener);
	        ll_prompt_on = (LinearLayout) rootView.findViewById(R.id.linear_layout_xfi_on_prompt);
	        ll_visual = (LinearLayout) rootView.findViewById(R.id.layout_visual);
	        mPromptOnImage = (ImageButton)rootView.findViewById(R.id.img_close_prompt_xfi_on);
	        mPromptOnImage.setOnClickListener(buttonClickListener);
	        eqWidget = (EQView) rootView.findViewById(R.id.prostudio_eq_graph);
	        eqSpinner = (Spinner) rootView.findViewById(R.id.prostudio_eq_spinner);

	        voicingList = (RecyclerView) rootView.findViewById(R.id.voicing_list);
	        bottomSection = rootView.findViewById(R.id.revert_frame);
        	mRevertButton = (Button) rootView.findViewById(R.id.revert_button);

            TextView crystalizerTextVi = (TextView) rootView.findViewById(R.id.prostudio_crystalizer_text);
            if (crystalizerTextVi != null) {
                crystalizerTextVi.setSelected(true);
            }
            TextView surroundTextVi = (TextView) rootView.findViewById(R.id.prostudio_surround_text);
            if (surroundTextVi != null) {
            	surroundTextVi.setSelected(true);
            }
            TextView dialogPlusTextVi = (TextView) rootView.findViewById(R.id.prostudio_dialogplus_text);
            if (dialogPlusTextVi != null) {
            	dialogPlusTextVi.setSelected(true);
            }
	    }
	    
		if ( voicingList != null ) {
			// Two columns with every item spanning one, so items sit two per row.
			mLayoutManager = new GridLayoutManager(context, 2);
			mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return 1;
				}
			});
			
			// The list's own size does not depend on its adapter contents.
			voicingList.setHasFixedSize(true);
			voicingList.setLayoutManager(mLayoutManager);

			voicingAdapter = new VoicingAdapter(context);
			voicingList.setAdapter(voicingAdapter);
		}
	    
	    if (bassSeekBar != null) {
		    bassSeekBar.setOnSeekBarChangeListener(new SlideSeekBarView.OnSeekBarChangeListener() {
				
				@Override
				public void onTouchUp(View view) {
					// Both pending messages are cleared before queueing, so only the latest touch
					// state is pending. The release message waits 1000 ms, and a new touch within
					// that second cancels it.
					if (mUiHandler != null) {
						mUiHandler.removeMessages(2);
						mUiHandler.removeMessages(3);
						mUiHandler.sendEmptyMessageDelayed(3, 1000);
					}	
				}
				
				@Override
				public void onTouchDown(View view) {
					if (mUiHandler != null) {
						mUiHandler.removeMessages(2);
						mUiHandler.removeMessages(3);
						mUiHandler.sendEmptyMessage(2);
					}	
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {

		    		if (eqWidget != null) {	    			
		    	        eqWidget.setShadow(true, true);
		    	        eqWidget.setBassSync(false, true);
			    	}
	    			
		    		// A preset whose gains no longer match its stored curve becomes CustomEQ. A
		    		// null preset name skips this check.
		    		if (mCurEffectData.mGraphEqName != null && !mCurEffectData.mGraphEqName.equalsIgnoreCase("CustomEQ") ) {
		    			float[] prevGains = SbxEffectsManager.SbxEqualizer.getPresetGains(getContext(), SbxEffectsManager.SbxEqualizer.getPresetPosition(getContext(), mCurEffectData.mGraphEqName));
		    			float[] custom = mCurEffectData.mGraphEqGains;
		    			if (prevGains != null && !Arrays.equals(prevGains, custom)) {
		    				mCurEffectData.mGraphEqName = "CustomEQ";
		    				mCurEffectData.mGraphEqPresetIndex = SbxEffectsManager.SbxEqualizer.getGraphEqPresetIndex(getContext(), mCurEffectData.mGraphEqName);
		    				mCurEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getEqPresetIndex(getContext(), mCurEffectData.mGraphEqName);
		    				if (eqSpinner != null) {
		    					// mGraphEqName already holds CustomEQ at this point, so the
		    					// selection made here is ignored by the spinner's listener.
		    					eqSpinner.setAdapter(eqArrayAdapter);
		    					eqSpinner.setSelection(SbxEffectsManager.SbxEqualizer.getPresetPosition(getContext(), mCurEffectData.mGraphEqName));
		    				}
		    			}
					}
					
		        	saveProfile();
				}
				
				@Override
				public void onStartTrackingTouch(View arg0) {
		    		if (eqWidget != null) {
			    		// The reference is taken at drag start, before the graph is put into sync
			    		// mode.
			    		eqWidget.setBassTrebleRef();
			    		eqWidget.setShadow(false, true);	
			    		eqWidget.setBassSync(true, true);			    		
			    	}
				}
				
				@Override
				public void onProgressChanged(final View view, int value, boolean fromUser) {
					
					EQView eqView = eqWidget;
					
					if ( fromUser ) {
		    			
						float normalizedGain;
						// In half-step mode one slider step is half a unit, so progress 7 gives
						// gain 3.5. The slider's maximum is doubled to match.
						normalizedGain = (float) value;
						if (EQView.USE_HALF_STEP) {
							normalizedGain = normalizedGain/2;
						}
						
						// Clamped to ±MAXGAIN whatever the slider reports.
						if (normalizedGain > EQView.MAXGAIN) {
							normalizedGain = EQView.MAXGAIN;
						}
						
						if (normalizedGain < -EQView.MAXGAIN) {
							normalizedGain = -EQView.MAXGAIN;
						}
						
						// A percentage of MAXGAIN. With a MAXGAIN of 12, gain 3.5 gives about
						// 29.2.
						float normalized = 100*normalizedGain/EQView.MAXGAIN;
						// Nothing is marked dirty or rewritten unless the gain actually changes.
						if ( normalizedGain != mCurEffectData.mBassGain ) {
							mIsDirty = true;
							isBassChanged = true;
							mCurEffectData.mBassLevel = normalized;
							mCurEffectData.mBassGain = normalizedGain;
							if( bassValueText != null ) {
								bassValueText.setText(Utils.formatGain(mCurEffectData.mBassGain));
							}
							if ( eqView != null ) {
								
								// The bass slider moves the graph's bass band, and the full curve
								// is then read back from the graph.
								eqView.setBassSyncGain(mCurEffectData.mBassGain, true);
								
								float[] gains = eqView.getEQGains();
								// Cloned so that mCurEffectData, mCustomEqGains and the widget
								// never share one array.
								mCurEffectData.mGraphEqGains = gains.clone();
					            mCustomEqGains = gains.clone();
					            // Persisted so that picking CustomEQ in the spinner can reload
					            // these gains.
					            PreferencesUtils.setCustomEqGains(getContext(), mCurrentProfileName, mCustomEqGains);		            
						    }
						}
					}
				}
			});
		    if (EQView.USE_HALF_STEP) {
		    	// The cast binds before the multiply, so a fractional MAXGAIN is truncated before
		    	// doubling. For example, 12.5 becomes 24 steps.
		    	bassSeekBar.setMaxValue((int) EQView.MAXGAIN * 2, true);
		    }
		    else {
		    	bassSeekBar.setMaxValue((int) EQView.MAXGAIN, true);
		    }
		    
			bassSeekBar.setColor(-62092);
			bassSeekBar.setSecondaryColor(-1962135);
			
			if( !initialized )
				bassSeekBar.setCtrlPointResource(R.drawable.adjustment_bar_control_point_gold);

	        // The limit labels show whole units, truncated from MAXGAIN.
	        String strBassMin =String.valueOf((int) -EQView.MAXGAIN);
	        String strBassMax =String.valueOf((int)  EQView.MAXGAIN);
	        if ( this.bassMin != null )
	            this.bassMin.setText(strBassMin);
	        if ( this.bassMax != null )
	            this.bassMax.setText(strBassMax);
		}
		
	    if (trebleSeekBar != null) {
		    trebleSeekBar.setOnSeekBarChangeListener(new SlideSeekBarView.OnSeekBarChangeListener() {
				
				@Override
				public void onTouchUp(View view) {
					if (mUiHandler != null) {
						mUiHandler.removeMessages(2);
						mUiHandler.removeMessages(3);
						mUiHandler.sendEmptyMessageDelayed(3, 1000);
					}	
				}
				
				@Override
				public void onTouchDown(View view) {
					if (mUiHandler != null) {
						mUiHandler.removeMessages(2);
						mUiHandler.removeMessages(3);
						mUiHandler.sendEmptyMessage(2);
					}	
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {
		    		if (eqWidget != null) {
			    		eqWidget.setShadow(true, true);
			    		eqWidget.setTrebleSync(false, true);		    		
			    	}
	    			if (mCurEffectData.mGraphEqName != null && !mCurEffectData.mGraphEqName.equalsIgnoreCase("CustomEQ") ) {
		    			float[] prevGains = SbxEffectsManager.SbxEqualizer.getPresetGains(getContext(), SbxEffectsManager.SbxEqualizer.getPresetPosition(getContext(), mCurEffectData.mGraphEqName));
		    			float[] custom = mCurEffectData.mGraphEqGains;
		    			if (prevGains != null && !Arrays.equals(prevGains, custom)) {
		    				mCurEffectData.mGraphEqName = "CustomEQ";
		    				mCurEffectData.mGraphEqPresetIndex = SbxEffectsManager.SbxEqualizer.getGraphEqPresetIndex(getContext(), mCurEffectData.mGraphEqName);
		    				mCurEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getEqPresetIndex(getContext(), mCurEffectData.mGraphEqName);
		    				if (eqSpinner != null) {
		    					eqSpinner.setAdapter(eqArrayAdapter);
		    					eqSpinner.setSelection(SbxEffectsManager.SbxEqualizer.getPresetPosition(getContext(), mCurEffectData.mGraphEqName));
		    				}
		    			}
					}
		        	saveProfile();
				}
				
				@Override
				public void onStartTrackingTouch(View arg0) {

		    		if (eqWidget != null) {
			    		eqWidget.setBassTrebleRef();
			    		eqWidget.setShadow(false, true);
			    		eqWidget.setTrebleSync(true, true);			    		
			    	}
				}
				
				@Override
				public void onProgressChanged(final View view, int value, boolean fromUser) {
					
					EQView eqView = eqWidget;
					
					if ( fromUser  ) {
						float normalizedGain;
						normalizedGain = (float) value;
						
						if (EQView.USE_HALF_STEP) {
							normalizedGain = normalizedGain/2;
						}
						
						if (normalizedGain > EQView.MAXGAIN) {
							normalizedGain = EQView.MAXGAIN;
						}
						
						if (normalizedGain < -EQView.MAXGAIN) {
							normalizedGain = -EQView.MAXGAIN;
						}
						
						float normalized = 100*normalizedGain/EQView.MAXGAIN;
						if ( normalizedGain != mCurEffectData.mTrebleGain ) {
							mIsDirty = true;
							isTrebleChanged = true;
							mCurEffectData.mTrebleLevel = normalized;
							mCurEffectData.mTrebleGain = normalizedGain;
							if( trebleValueText != null ) {
								trebleValueText.setText(Utils.formatGain(mCurEffectData.mTrebleGain));
							}
							if ( eqView != null ) {
								
								eqView.setTrebleSyncGain(mCurEffectData.mTrebleGain, true);
								
								float[] gains = eqView.getEQGains();
								mCurEffectData.mGraphEqGains = gains.clone();
					            mCustomEqGains = gains.clone();
					            PreferencesUtils.setCustomEqGains(getContext(), mCurrentProfileName, mCustomEqGains);		            
						    }
						}
					}
				}
			});

		    if (EQView.USE_HALF_STEP) {
		    	trebleSeekBar.setMaxValue((int) EQView.MAXGAIN * 2, true);
		    }
		    else {
		    	trebleSeekBar.setMaxValue((int) EQView.MAXGAIN, true);
		    }
		    
		    trebleSeekBar.setColor(-16711681);  
		    trebleSeekBar.setSecondaryColor(-16521240);
			
			if( !initialized )
				trebleSeekBar.setCtrlPointResource(R.drawable.adjustment_bar_control_point_gold);

	        String strTrebleMin = String.valueOf((int) -EQView.MAXGAIN);
	        String strTrebleMax = String.valueOf((int)  EQView.MAXGAIN);
	        if ( this.trebleMin != null )
	            this.trebleMin.setText(strTrebleMin);
	        if ( this.trebleMax != null )
	            this.trebleMax.setText(strTrebleMax);

		}

	    if (ad1dcCrystalizer != null) { 
	    	ad1dcCrystalizer.setOnSeekBarChangeListener(new DialSeekBarView.OnSeekBarChangeListener() {
				
				// Progress thresholds for the three levels: below steps[1] is level 0, below
				// steps[2] is level 1, and anything else is level 2. steps[0] is never read.
				private int [] steps = { 0, 33, 66 }; 
				
				// Even thirds, used whenever a change arrives with isDragging false.
				private int [] defaultSteps = { 0, 33, 66 };
				
				@Override
				public void onProgressChanged(View view, int value, boolean fromUser, boolean isDragging) {
					
					if ( fromUser ) {
						
						if (value > 100) value = 100;
						if (value <   0) value = 0;
							
						float gain = (float)value/100;
						if( !isDragging ) {
							steps = defaultSteps;
						}
						// With the default steps, progress 0–32 gives 0, 33–65 gives 0.65, and
						// 66–100 gives 0.8. The gain computed from value/100 just above is always
						// replaced here.
						gain = (value < steps[1])?0:(value < steps[2])?0.65f:0.8f;
						
						// Only a change of level marks the data dirty and repaints, so moving
						// within one band does nothing.
						if ( gain != mCurEffectData.mCrystalizer ) {
							mIsDirty = true;
							mCurEffectData.mCrystalizer = gain;
							mCurEffectData.mCrystalizerEnabled = (gain > 0);
							if( crystalizerText != null ) {
								if( value < steps[1] ) {
									if (( ad1dcCrystalizer != null ) )
										ad1dcCrystalizer.setColor(-14309977);
									crystalizerText.setText("0");
									if(crystalizerSubText != null)
			                        	crystalizerSubText.setText(R.string.crystalizer_0);
								}
								else if( value < steps[2] ) {
									if (( ad1dcCrystalizer != null ) )
										ad1dcCrystalizer.setColor(-13976386);
									crystalizerText.setText("1");
									if(crystalizerSubText != null)
			                        	crystalizerSubText.setText(R.string.crystalizer_1);
								}
								else {
									if (( ad1dcCrystalizer != null ) )
										ad1dcCrystalizer.setColor(-13577001);
									crystalizerText.setText("2");
									if(crystalizerSubText != null)
			                        	crystalizerSubText.setText(R.string.crystalizer_2);
								}
							}
						}
					}
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {
					// The level picked during the drag is saved before the knob is snapped to that
					// level's rest position.
					saveProfile();
					if (ad1dcCrystalizer != null)  {
						float curValue = mCurEffectData.mCrystalizer*100;
						int value = 50;
						int valueAngle = 0;
						// Rest positions (value, angle) are (0,0) for 0, (50,50) for 0.65 and
						// (100,100) for 0.8. The next drag's thresholds are centred on these.
						if (curValue < 65) {
							value = 0;
						} else if (curValue < 80) {
							valueAngle = 50;
						} else {
							value = 100;
							valueAngle = 100;
						}
						ad1dcCrystalizer.setProgress(value, valueAngle, true);
					}
				}
				
				@Override
				public void onStartTrackingTouch(View arg0) {
					// While dragging, each threshold sits about 16 from where the knob rests for
					// the current level (0, 50 or 100). From level 1 (resting at 50), a drag below
					// 42 or to 58 and above changes the level. The cut-offs 65 and 80 are the
					// stored gains 0.65 and 0.8 times 100.
					float curValue = mCurEffectData.mCrystalizer*100;
					if(curValue < 65)
						steps = new int [] { 0, 16, 58};
					else if(curValue < 80)
						steps = new int [] { 0, 42, 58};
					else
						steps = new int [] { 0, 42, 84}; 
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}
			});
	    	ad1dcCrystalizer.setMaxValue(100);
	    	ad1dcCrystalizer.setColor(-16730881);
			if( !initialized ) {
				ad1dcCrystalizer.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				ad1dcCrystalizer.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
	    }
	    
	    if (ad1dcSurround != null) { 
	    	ad1dcSurround.setOnSeekBarChangeListener(new DialSeekBarView.OnSeekBarChangeListener() {
				
				private int [] steps = { 0, 33, 66 };   
				
				private int [] defaultSteps = { 0, 33, 66 };
				
				@Override
				public void onProgressChanged(View view, int value, boolean fromUser, boolean isDragging) {
					// Mode starts at 1, so only the middle band keeps mode 1. The three bands give
					// level/mode pairs 0/0, 0.67/1 and 1.0/2.
					float surroundMode = 1.0f;
					if ( fromUser ) {

						if (value > 100) value = 100;
						if (value <   0) value = 0;
							
						float gain = (float)value/100f;
						if( !isDragging ) {
							steps = defaultSteps;
						}
					
						if (value < steps[1]) {
							surroundMode = 0.0f;
							gain = 0.0f;
						} else if (value < steps[2]) {
							gain = 0.67f;
						} else {
							gain = 1.0f;
							surroundMode = 2.0f;
						}
						// Only the level is compared. The mode changes only together with the
						// level.
						if ( gain != mCurEffectData.mSurroundLevel ) {
							mIsDirty = true;
							mCurEffectData.mSurroundLevel = gain;
							mCurEffectData.mSurroundMode = surroundMode;
							mCurEffectData.mSurroundEnabled = (gain > 0);
							Log.debug("AvatarConnect.ProStudioFragmentV2", "[onProgressChanged] CurEffectData.mSurroundMode " + mCurEffectData.mSurroundMode );
							if( surroundText != null ) {
								if( value < steps[1] ) {
									if (( ad1dcSurround != null ) )
										ad1dcSurround.setColor(-10203098);
									surroundText.setText("0");
									if(surroundSubText != null)
			                        	surroundSubText.setText(R.string.surround_0);
								}
								else if( value < steps[2] ) {
									if (( ad1dcSurround != null ) )
										ad1dcSurround.setColor(-10203098);
									surroundText.setText("1");
									if(surroundSubText != null)
			                        	surroundSubText.setText(R.string.surround_1);
								}
								else {
									if (( ad1dcSurround != null ) )
										ad1dcSurround.setColor(-10203098);
									surroundText.setText("2");
									if(surroundSubText != null)
			                        	surroundSubText.setText(R.string.surround_2);
								}
							}
						}
					}
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {
					float value = 50.0f;
					float valueAngle = 0.0f;
					saveProfile();
					if (ad1dcSurround != null)  {
						float curValue = mCurEffectData.mSurroundLevel*100;
						// Exact matches against the stored levels 0, 0.67 and 1.0 (times 100). Any
						// other stored level, for example one loaded from a profile, leaves the
						// knob at that raw percentage.
						if (curValue == 0.0f) {
							value = 0.0f;
						} else if (curValue == 67.0f) {
							valueAngle = 50.0f;
						} else if (curValue == 100.0f) {
							valueAngle = 100.0f;
							value = 100.0f;
						} else {
							valueAngle = curValue;
							value = curValue;
						}
						Log.debug("AvatarConnect.ProStudioFragmentV2", "curValue : "+curValue+" value : "+value);
						ad1dcSurround.setProgress((int)value, (int)valueAngle, true);
					}
				}
				
				@Override
				public void onStartTrackingTouch(View arg0) {
					// The cut-offs 50 and 100 fall between the stored levels 0, 67 and 100, so a
					// stored 0.67 picks the middle threshold set around rest position 50.
					float curValue = mCurEffectData.mSurroundLevel*100;
					if(curValue < 50)
						steps = new int [] { 0, 16, 58};
					else if(curValue < 100)
						steps = new int [] { 0, 42, 58};
					else
						steps = new int [] { 0, 42, 84}; 
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}
			});
	    	ad1dcSurround.setMaxValue(100);
	    	ad1dcSurround.setColor(-10203098);
			if( !initialized ) {
				ad1dcSurround.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				ad1dcSurround.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
	    }
	    
	    if (ad1dcDialogPlus != null) { 
	    	ad1dcDialogPlus.setOnSeekBarChangeListener(new DialSeekBarView.OnSeekBarChangeListener() {
	    		
	    		// Four bands instead of three: below steps[1], steps[2], steps[3] and above. They
	    		// map to gains 0, 0.2, 0.5 and 1.0.
	    		private int [] steps = { 0, 25, 50, 75 };        
	    		
				private int [] defaultSteps = { 0, 25, 50, 75 };
				
				@Override
				public void onProgressChanged(View view, int value, boolean fromUser, boolean isDragging) {			
					
					if ( fromUser ) {	
						
						if (value > 100) value = 100;
						if (value <   0) value = 0;
							
						float gain = (float)value/100;
						if( !isDragging ) {
							steps = defaultSteps;
						}
					
						gain = (value < steps[1])?0:(value < steps[2])?0.2f:(value < steps[3])?0.5f:1.0f;
						
						if ( gain != mCurEffectData.mDialogPlus ) {
							mIsDirty = true;
							mCurEffectData.mDialogPlus = gain;
							mCurEffectData.mDialogplusEnable = (gain > 0);
							if( dialogplusText != null ) {
								if( value < steps[1] ) {
									ad1dcDialogPlus.setColor(-10203098);
									dialogplusText.setText("0");
									if(dialogplusSubText != null)
			                        	dialogplusSubText.setText(R.string.dialogplus_3);
								}
								else if( value < steps[2] ) {
									ad1dcDialogPlus.setColor(-10203098);
									dialogplusText.setText("1");
									if(dialogplusSubText != null)
			                        	dialogplusSubText.setText(R.string.dialogplus_0);
								}
								else if( value < steps[3] ) {
									ad1dcDialogPlus.setColor(-10203098);
									dialogplusText.setText("1");
									if(dialogplusSubText != null)
			                        	dialogplusSubText.setText(R.string.dialogplus_1);
								}
								else {
									ad1dcDialogPlus.setColor(-10203098);
									dialogplusText.setText("2");
									if(dialogplusSubText != null)
			                        	dialogplusSubText.setText(R.string.dialogplus_2);
								}
							}
						}
					}
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {
					if (ad1dcDialogPlus != null)  {
						float curValue = mCurEffectData.mDialogPlus*100;
						Log.debug("AvatarConnect.ProStudioFragmentV2", "[onStopTrackingTouch] curValue " + curValue);
						// Default knob value for the 0.2 level, whose angle is also 33.
						int value = 33;
						int valueAngle = 0;

						// Release maps gain 0, 0.2, 0.5 and 1.0 to mDialPlusMode 0 to 3 and to
						// rest positions 0, 33, 66 and 100. For 0.2 the value keeps its initial
						// 33. Any other gain leaves the mode unchanged.
						if(curValue == 0.0f) {
							mCurEffectData.mDialPlusMode = 0.0f;
							value = 0;
						} else if(curValue == 20.0f) {
							mCurEffectData.mDialPlusMode = 1.0f;
							valueAngle = 33;
						} else if(curValue == 50.0f) {
							mCurEffectData.mDialPlusMode = 2.0f;
							value = 66;
							valueAngle = 66;
						} else if(curValue == 100.0f) {
							mCurEffectData.mDialPlusMode = 3.0f;
							value = 100;
							valueAngle = 100;
						} else {
							value = valueAngle = (int)curValue;
						}
						// The mode is written just above, so saveProfile stores a mode that
						// matches the level. This mode is only ever set on release.
						saveProfile();
						ad1dcDialogPlus.setProgress(value, valueAngle, true);	
					}
				}
								
				@Override
				public void onStartTrackingTouch(View arg0) {
					float curValue = mCurEffectData.mDialogPlus*100;
					Log.debug("AvatarConnect.ProStudioFragmentV2", "[onStartTrackingTouch] curValue " + curValue);
					// Thresholds depend on the stored level. For 0.2, which rests at 33, the set
					// is {0,25,60,75}, so band 1 spans 25–59 instead of 25–49 during the drag.
					if(curValue < 25)
						steps = new int [] { 0, 15, 50, 75};
					else if(curValue < 50)
						steps = new int [] { 0, 25, 60, 75};
					else if(curValue < 75)
						steps = new int [] { 0, 25, 50, 80};
					else
						steps = new int [] { 0, 25, 50, 75}; 
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}
			});
	    	ad1dcDialogPlus.setMaxValue(100);
	    	ad1dcDialogPlus.setColor(-10203098);
			if( !initialized ) {
				ad1dcDialogPlus.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				ad1dcDialogPlus.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
	    }   
	    
	    if( ad1dcDolby != null ) {
		    ad1dcDolby.setOnSeekBarChangeListener(new DialSeekBarView.OnSeekBarChangeListener() {
				
				private int [] steps = { 0, 33, 66 };     // 0, 1, 2
				
				private int [] defaultSteps = { 0, 33, 66 };
				
				@Override
				public void onProgressChanged(View view, int value, boolean fromUser, boolean isDragging) {			
					
					if ( fromUser ) {
						
						if (value > 100) value = 100;
						if (value <   0) value = 0;
							
						float gain = (float)value/100;					
						if( !isDragging ) {
							steps = defaultSteps;
						}
						// Strengths 0, 0.33 and 0.66 for the three bands. mDolbyEnabled follows
						// any strength above 0.
						gain = (value < steps[1])?0:(value < steps[2])?0.33f:0.66f;
						if ( gain != mCurEffectData.mDolbyProcessStrength ) {
							mIsDirty = true;
							mCurEffectData.mDolbyProcessStrength = gain;
							mCurEffectData.mDolbyEnabled = (gain > 0);
							if( dolbyText != null ) {
								if( value < steps[1] ) {
									ad1dcDolby.setColor(-10203098);
									dolbyText.setText("0");
									if(dolbySubText != null)
			                        	dolbySubText.setText(R.string.dolby_movie);
								}
								else if( value < steps[2] ) {
									ad1dcDolby.setColor(-10203098);
									dolbyText.setText("1");
									if(dolbySubText != null)
			                        	dolbySubText.setText(R.string.dolby_music);
								}
								else {
									ad1dcDolby.setColor(-10203098);
									dolbyText.setText("2");
									if(dolbySubText != null)
			                        	dolbySubText.setText(R.string.dolby_night);
								}
							}
						}
					}
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {
					if (ad1dcDolby != null)  {
						float curValue = mCurEffectData.mDolbyProcessStrength*100;
						// This is read before the branches below overwrite mDolbyProcessingMode.
						// Only the last branch uses it, and it places the knob from the mode as it
						// was on entry.
						float curModeValue = mCurEffectData.mDolbyProcessingMode*100;
						int value = 50;
						int valueAngle = 0;
						
						// Bands turn the stored strength into processing mode 0, 1 or 2 and rest
						// positions 0, 50 and 100. A strength of 1.0 or more falls to the last
						// branch.
						if(curValue < 33) {
							mCurEffectData.mDolbyProcessingMode = 0.0f;
							value = 0;
						} else if(curValue < 66) {
							mCurEffectData.mDolbyProcessingMode = 1.0f;
							valueAngle = 50;
						} else if(curValue < 100) {
							mCurEffectData.mDolbyProcessingMode = 2.0f;
							value = 100;
							valueAngle = 100;
						} else {
							value = (int)curModeValue;
							valueAngle = (int)curModeValue;
						}
						// Here the knob is moved before saveProfile. The mode it saves was already
						// set above.
						ad1dcDolby.setProgress(value, valueAngle, true);
						saveProfile();
					}
				}
				
				@Override
				public void onStartTrackingTouch(View arg0) {
					// Same drag thresholds as the other three-level dials, each about 16 from the
					// rest position 0, 50 or 100.
					float curValue = mCurEffectData.mDolbyProcessStrength*100;
					if(curValue < 33)
						steps = new int [] { 0, 16, 58};
					else if(curValue < 66)
						steps = new int [] { 0, 42, 58};
					else
						steps = new int [] { 0, 42, 84}; 
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}
			});
		    ad1dcDolby.setMaxValue(100);
		    ad1dcDolby.setColor(-10203098);
			if( !initialized ) {
				ad1dcDolby.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				ad1dcDolby.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
	    }
		
		dolbyDynamicRangeArray = getResources().getStringArray(R.array.array_dolby_dynamic_control);

		mSpinnerDolbyDynamicRangeAdapter = new ArrayAdapter<String>(getContext(), R.layout.eq_spinner_view, android.R.id.text1, dolbyDynamicRangeArray) {

			@Override
			public View getDropDownView(int i, View view, ViewGroup parent) {
				View rowView = super.getDropDownView(i, view, parent);

				if (rowView != null && rowView instanceof TextView) {
					((TextView) rowView).setGravity(Gravity.CENTER);
					((TextView) rowView).setBackgroundResource(R.drawable.list_item_highlight);
					((TextView) rowView).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
					// setTextSize(float) takes scaled pixels, so the fallback is 15sp, while the
					// other branch uses the font_15 dimension in raw pixels.
					if( initialized )
						((TextView) rowView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
								getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
					else
						((TextView) rowView).setTextSize(15.0f);
					((TextView) rowView).setShadowLayer(2.0f, 0.0f, 2.0f, 0x80000000);
				}

				return rowView;
	       	}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = super.getView(position, convertView, parent);

				if ( rowView != null ) {
        			TextView textView = ((TextView)rowView.findViewById(android.R.id.text1));
					if (textView != null)
					{
						textView.setTextColor(getResources().getColor(R.color.profile_color_desc_normal));
						if( initialized )
							textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
						else
							textView.setTextSize(15.0f);
					}
					ImageView img = (ImageView) rowView.findViewById(R.id.spinner_icon);
					if (img != null)
						img.setVisibility(View.GONE);
        		}
				return rowView;
			}
		};

		mSpinnerDolbyDynamicRangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerDolbyDynamicRange.setAdapter(mSpinnerDolbyDynamicRangeAdapter);
		// The touch is never consumed, so the spinner opens as usual.
		mSpinnerDolbyDynamicRange.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				}
				return false;
			}
    	});
		mSpinnerDolbyDynamicRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
				Log.debug("AvatarConnect.ProStudioFragmentV2", "[onItemSelected] mSpinnerDolbyDynamicRange "+ parent.getItemAtPosition(pos).toString()+" pos :"+ String.valueOf(pos) );
                float dynamicfloat = 0f;
                String strSelectedDynamicItem = parent.getItemAtPosition(pos).toString();
                // Labels are matched case-insensitively against localized strings: off gives 0, on
                // gives 1 and auto gives 2. Any other label also gives 0.
                if(!strSelectedDynamicItem.equalsIgnoreCase(getString(R.string.off))) {
                	if(strSelectedDynamicItem.equalsIgnoreCase(getString(R.string.on))) {
                		dynamicfloat = 1f;
                	}
                	else if(strSelectedDynamicItem.equalsIgnoreCase(getString(R.string.dolby_auto))) {
                		dynamicfloat = 2f;
                	}
                }
                Log.debug("AvatarConnect.ProStudioFragmentV2", " dynamicfloat "+ dynamicfloat + " mCurEffectData.mDolbyDynamicRangeCtl " + mCurEffectData.mDolbyDynamicRangeCtl);
                
				if(dynamicfloat != mCurEffectData.mDolbyDynamicRangeCtl && strSelectedDynamicItem != null) {
					mIsDirty = true;
					mCurEffectData.mDolbyDynamicRangeCtl = pos;
					saveProfile();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		if(dtsSpinnerDynamicRangeCompression != null){
			dynamicRangeCompressionArray = getResources().getStringArray(R.array.dynamic_range_compression);

			dtsDynamicRangeCompressionAdapter = new ArrayAdapter<String>(getContext(), R.layout.eq_spinner_view, android.R.id.text1, dynamicRangeCompressionArray) {

		       	@Override
		       	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		             View rowView = super.getDropDownView(position, convertView, parent);

				 	if(rowView != null && rowView instanceof TextView) {
			 			((TextView) rowView).setGravity(Gravity.CENTER);
			 			((TextView) rowView).setBackgroundResource(R.drawable.list_item_highlight);
					        ((TextView) rowView).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			 			if( initialized )
				 			((TextView) rowView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
			 			else
				 			((TextView) rowView).setTextSize(15.0f);
					((TextView) rowView).setShadowLayer(2.0f, 0.0f, 2.0f, 0x80000000);	
				 	}

		             return rowView;
	       		 }

		       	@Override
		       	public View getView(int position, View convertView, ViewGroup parent) {
                    View rowView = super.getView(position, convertView, parent);

                    if ( rowView != null ) {
                        TextView textView =((TextView)rowView.findViewById(android.R.id.text1));
                        if (textView != null)
                        {
							// The DTS spinner text is right-aligned, while the other spinners keep
							// the layout's gravity in the closed view.
							textView.setGravity(Gravity.RIGHT);
	                        if( initialized )
		                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
	                        else
		                        textView.setTextSize(15.0f);
                        }
                        ImageView img = (ImageView) rowView.findViewById(R.id.spinner_icon);
                        // INVISIBLE keeps the icon's space, unlike the Dolby adapter, which uses
                        // GONE.
                        if (img != null)
		         		img.setVisibility(View.INVISIBLE);
                    }

                    return rowView;
	       		 }
			};
		
			dtsDynamicRangeCompressionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			dtsSpinnerDynamicRangeCompression.setAdapter(dtsDynamicRangeCompressionAdapter);
			dtsSpinnerDynamicRangeCompression.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Records that the user touched the spinner. Returning false leaves the touch
					// to the spinner, so it still opens.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						isDtsCompressionTouched = true;
					}
					return false;
				}
			});
			dtsSpinnerDynamicRangeCompression.setOnItemSelectedListener(dynamicRangeSelectedListener);
		}
		
	    if (dtsDialplusSeekBar != null) { 
	    	// The range comes from the device, and stored values are snapped to
	    	// device.dtsDialogControlStep.
	    	dtsDialplusSeekBar.setMaxValue(device.dtsDialogControlMax, false);
	    	dtsDialplusSeekBar.setColor(-10203098);
	    	dtsDialplusSeekBar.setSecondaryColor(-10203098);
	    	dtsDialplusSeekBar.setOnSeekBarChangeListener(new SlideSeekBarView.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(View view, int progress, boolean fromUser) {
					// While the bar is disabled, any movement is undone by resetting it to the
					// stored value.
					if(dtsDialplusSeekBar.isEnabled()) {
						if ( fromUser ) {
							
							float value =  progress;
							if ( mCurEffectData.mDtsDialogControl != value ) {
								mCurEffectData.mDtsDialogControl = snapToStep(value, device.dtsDialogControlStep);
							}
							if ( dtsDialplusText != null ) {
								dtsDialplusText.setText(String.valueOf((int)mCurEffectData.mDtsDialogControl));
							}
							mIsDirty = true;
						}
					} else {
						dtsDialplusSeekBar.setProgress((int)mCurEffectData.mDtsDialogControl);
					}
				}
				
				@Override
				public void onStartTrackingTouch(View seekBar) {
				}

				@Override
				public void onStopTrackingTouch(View seekBar) {
					if(dtsDialplusSeekBar.isEnabled()) {
						saveProfile();
						if (dtsDialplusSeekBar != null) {
							// After saving, the thumb is moved to the snapped value so it lands on
							// a step.
							dtsDialplusSeekBar.setProgress((int)mCurEffectData.mDtsDialogControl);
						}
					}
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}
			});
	    }	  
	    
	    if ( dolbySeekBarScale != null ) {
		    dolbySeekBarScale.setOnSeekBarChangeListener(new SlideSeekBarView.OnSeekBarChangeListener() {
				
				@Override
				public void onProgressChanged(View view, int progress, boolean fromUser) {
					if ( fromUser ) {
						
						float value = progress;
						
						if ( mCurEffectData.mDolbyDynamicRangeScale != value ) {
							mCurEffectData.mDolbyDynamicRangeScale = value;
							if ( device != null ) {
								// Rounded to the device's step. Without a device, the raw progress
								// is kept.
								mCurEffectData.mDolbyDynamicRangeScale = roundToStep(value, device.dolbyRangeScaleStep);
							}
							if ( dolbyValueText != null ) {
								// Shown as a whole percentage out of the maximum of 100 set below.
								dolbyValueText.setText(String.valueOf((int)mCurEffectData.mDolbyDynamicRangeScale)+ "%");
							}
							mIsDirty = true;
						}
					}
				}
				
				@Override
				public void onStartTrackingTouch(View seekBar) {
				}

				@Override
				public void onStopTrackingTouch(View seekBar) {
					saveProfile();
					if (dolbySeekBarScale != null) {
						dolbySeekBarScale.setProgress((int)mCurEffectData.mDolbyDynamicRangeScale);
					}
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}

		    });
		    dolbySeekBarScale.setColor(-10203098);
		    dolbySeekBarScale.setSecondaryColor(-10203098);
		    
		    dolbySeekBarScale.setMaxValue(100, false);
			if( !initialized )
				dolbySeekBarScale.setCtrlPointResource(R.drawable.adjustment_bar_control_point_gold);
	    }
	    
	    // All Dolby and DTS switches share switchListener, which must tell them apart by view.
	    if (switchPostProcessor != null) {
	    	switchPostProcessor.setOnCheckedChangeListener(switchListener);
	    }
		
	    if (switchLegacyDecode != null) {
	    	switchLegacyDecode.setOnCheckedChangeListener(switchListener);
	    }

	    if (switchLoudnessManagement != null) {
	    	switchLoudnessManagement.setOnCheckedChangeListener(switchListener);
	    }

	    if (switchDynamicRangeUpMix != null) {
	    	switchDynamicRangeUpMix.setOnCheckedChangeListener(switchListener);
	    }

	    if (switchVirtualizer != null) {
	    	switchVirtualizer.setOnCheckedChangeListener(switchListener);
	    }
		
		if(dtsNeuralxSwitch != null) {
			dtsNeuralxSwitch.setOnCheckedChangeListener(switchListener);
		}
		if(dtsSuperWideSwitch != null) {
			dtsSuperWideSwitch.setOnCheckedChangeListener(switchListener);
		}

		if (ad1dcSmartVolume != null) {
			ad1dcSmartVolume.setOnSeekBarChangeListener(new DialSeekBarView.OnSeekBarChangeListener() {

				private int [] steps = { 0, 33, 66 };
								
				private int [] defaultSteps = { 0, 33, 66 };
				
				@Override
				public void onProgressChanged(View view, int value, boolean fromUser, boolean isDragging) {			
					
					if ( fromUser ) {
						
						if (value > 100) value = 100;
						if (value <   0) value = 0;
							
						float gain = (float)value/100;
						if( !isDragging ) {
							steps = defaultSteps;
						}
						
						// Gains 0, 0.5 and 1.0. mSmartVolumeEnabled follows any gain above 0.
						if (value < steps[1]) {
							Log.debug("AvatarConnect.ProStudioFragmentV2", "[onProgressChanged] value < STEPS[1] " + (float)value);
							gain = 0.0f;
						} else if (value < steps[2]) {
							Log.debug("AvatarConnect.ProStudioFragmentV2", "[onProgressChanged] value < STEPS[2] " + (float)value);
							gain = 0.5f;
						} else {
							Log.debug("AvatarConnect.ProStudioFragmentV2", "[onProgressChanged] else " + (float)value);
							gain = 1.0f;
						}
						
						if ( gain != mCurEffectData.mSmartVolumeLevel ) {
							mIsDirty = true;
							mCurEffectData.mSmartVolumeLevel = gain;
							mCurEffectData.mSmartVolumeEnabled = (gain > 0);
							if( smartVolumeText != null ) {
								if( value < steps[1] ) {
									ad1dcSmartVolume.setColor(-10203098);
									smartVolumeText.setText("0");
									if(smartVolumeSubText != null)
			                        	smartVolumeSubText.setText(R.string.smart_vol_0);
								}
								else if( value < steps[2] ) {
									ad1dcSmartVolume.setColor(-10203098);
									smartVolumeText.setText("1");
									if(smartVolumeSubText != null)
			                        	smartVolumeSubText.setText(R.string.smart_vol_1);
								}
								else {
									ad1dcSmartVolume.setColor(-10203098);
									smartVolumeText.setText("2");
									if(smartVolumeSubText != null)
			                        	smartVolumeSubText.setText(R.string.smart_vol_2);
								}
							}
						}
					}
				}
				
				@Override
				public void onStopTrackingTouch(View arg0) {
					// The mode is assigned only on release and before saveProfile, so the saved
					// profile carries the mode for the chosen level.
					if (ad1dcSmartVolume != null)  {
						float curValue = mCurEffectData.mSmartVolumeLevel*100;
						int value = 50;
						int valueAngle = 0;
						// level 0 / 50 / 100 maps to mode 2 / 0 / 1
						if (curValue == 0) {
							mCurEffectData.mSmartVolumeMode = 2.0f;
							value = 0;
						} else if (curValue == 50) {
							mCurEffectData.mSmartVolumeMode = 0.0f;
							valueAngle = 50;
						} else if (curValue == 100) {
							mCurEffectData.mSmartVolumeMode = 1.0f;
							value = 100;
							valueAngle = 100;
						} else {
							value = (int)curValue;
							valueAngle = (int)curValue;
						}
						
						saveProfile();
						ad1dcSmartVolume.setProgress(value, valueAngle, true);	
					}
				}
				
				@Override
				public void onStartTrackingTouch(View arg0) {
					// The stored levels are 0, 50 and 100, so the cut-offs 50 and 100 pick one
					// threshold set per level.
					float v = mCurEffectData.mSmartVolumeLevel*100.0f;
					if (v < 50) {
						steps = new int[] { 0, 16, 58};
					} else if (v < 100) {
						steps = new int[] { 0, 42, 58};
					} else {
						steps = new int[] { 0, 42, 84};
					}
				}
								
				@Override
				public void onTouchDown(View arg0) {
				}
				
				@Override
				public void onTouchUp(View arg0) {
				}
			});
			ad1dcSmartVolume.setMaxValue(100);
			ad1dcSmartVolume.setColor(-10203098); 		
			if( !initialized ) {
				ad1dcSmartVolume.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				ad1dcSmartVolume.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
		}
		
		if( eqWidget != null ) {
			eqWidget.setOnTouchListener(new View.OnTouchListener() {
		    	@Override
		        public boolean onTouch(View v, MotionEvent event) {
		    		if( event.getAction() == MotionEvent.ACTION_UP ) {
		    		}
					return false;
		        }
		    });

			eqWidget.setValueChangedListener(new EQView.ValueChangedListener() {
				@Override
				public void onEQValueChanged(View view, float[] preGains, float[] gains, boolean fromUser, boolean isDragging) {
					
					if (gains != null) {
						
						// An unchanged curve is skipped, so it neither marks the data dirty nor
						// writes preferences.
						if (!Arrays.equals(gains, mCurEffectData.mGraphEqGains)) {
							mIsDirty = true;
							isEqChanged = true;
					    	mCurEffectData.mGraphEqGains = gains.clone();
			                mCustomEqGains = gains.clone();
			                PreferencesUtils.setCustomEqGains(getContext(), mCurrentProfileName, mCustomEqGains);
					        
			                // The sliders follow the graph: the bass and treble sync gains are
			                // clamped and copied into the effect data.
			                if( bassSeekBar != null ) {
								float gain;
								gain = eqWidget.getBassSyncGain();	
								
								if (gain > EQView.MAXGAIN) {
									gain = EQView.MAXGAIN;
								}
								
								if (gain < -EQView.MAXGAIN) {
									gain = -EQView.MAXGAIN;
								}
								
					        	float normalized = 100*gain/EQView.MAXGAIN;
								mCurEffectData.mBassLevel = normalized;
								mCurEffectData.mBassGain = gain;
								
								Log.debug("AvatarConnect.ProStudioFragmentV2", "mCurEffectData.mBassGain " + mCurEffectData.mBassGain);
								// In half-step mode the slider position is twice the gain, so 3.5
								// gives progress 7. roundToInt handles gains that are not on a
								// half step.
								if(EQView.USE_HALF_STEP) {
									bassSeekBar.setProgress(Utils.roundToInt(mCurEffectData.mBassGain*2));
								}
								else {
									bassSeekBar.setProgress(Utils.toInt(mCurEffectData.mBassGain));
								}
								if( bassValueText != null ) {
									bassValueText.setText(Utils.formatGain(mCurEffectData.mBassGain));
								}
							}
			                
			                if( trebleSeekBar != null ) {
								float gain;
								gain = eqWidget.getTrebleSyncGain();
								
								if (gain > EQView.MAXGAIN) {
									gain = EQView.MAXGAIN;
								}
								
								if (gain < -EQView.MAXGAIN) {
									gain = -EQView.MAXGAIN;
								}
								
					        	float normalized = 100*gain/EQView.MAXGAIN;
								mCurEffectData.mTrebleLevel = normalized;
								mCurEffectData.mTrebleGain = gain;

								Log.debug("AvatarConnect.ProStudioFragmentV2", "mCurEffectData.mTrebleGain " + mCurEffectData.mTrebleGain);
								if(EQView.USE_HALF_STEP)
									trebleSeekBar.setProgress(Utils.roundToInt(mCurEffectData.mTrebleGain*2));
								else
									trebleSeekBar.setProgress(Utils.toInt(mCurEffectData.mTrebleGain));
								if( trebleValueText != null ) {
									trebleValueText.setText(Utils.formatGain(mCurEffectData.mTrebleGain));
								}							
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(View seekBar) {
				}

				@Override
				public void onStopTrackingTouch(View seekBar) {

	    			// The same rule as the slider release: a preset edited away from its stored
	    			// gains is renamed CustomEQ before saving.
	    			if (mCurEffectData.mGraphEqName != null && !mCurEffectData.mGraphEqName.equalsIgnoreCase("CustomEQ") ) {
		    			float[] prevGains = SbxEffectsManager.SbxEqualizer.getPresetGains(getContext(), SbxEffectsManager.SbxEqualizer.getPresetPosition(getContext(), mCurEffectData.mGraphEqName));
		    			float[] custom = mCurEffectData.mGraphEqGains;
		    			if (prevGains != null && !Arrays.equals(prevGains, custom)) {
		    				mCurEffectData.mGraphEqName = "CustomEQ";
		    				mCurEffectData.mGraphEqPresetIndex = SbxEffectsManager.SbxEqualizer.getGraphEqPresetIndex(getContext(), mCurEffectData.mGraphEqName);
		    				mCurEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getEqPresetIndex(getContext(), mCurEffectData.mGraphEqName);
		    				if (eqSpinner != null) {
		    					eqSpinner.setAdapter(eqArrayAdapter);
		    					eqSpinner.setSelection(SbxEffectsManager.SbxEqualizer.getPresetPosition(getContext(), mCurEffectData.mGraphEqName));
		    				}
		    			}
					}
					saveProfile();					
				}

				@Override
				public void onTouchDown(View view) {
					if (mUiHandler != null) {
						mUiHandler.removeMessages(2);
						mUiHandler.removeMessages(3);
						mUiHandler.sendEmptyMessage(2);
					}	
				}

				@Override
				public void onTouchUp(View view) {
					if (mUiHandler != null) {
						mUiHandler.removeMessages(2);
						mUiHandler.removeMessages(3);
						mUiHandler.sendEmptyMessageDelayed(3, 1000);
					}
				}
			});
		}
		
		if (eqSpinner != null) {
			if (!initialized) {
				try {
					// Reaches Spinner's private mPopup field to cap the drop-down at 240 dp.
					// Throwable is caught because the field may be absent or not a
					// ListPopupWindow, and the spinner then keeps its default height.
					Field popup = Spinner.class.getDeclaredField("mPopup");
				    popup.setAccessible(true);
			
				    // Get private mPopup member variable and try cast to ListPopupWindow
				    ListPopupWindow popupWindow = (ListPopupWindow)popup.get(eqSpinner);
				    // Limit the drop-down height
				    popupWindow.setHeight((int)Utils.dpToPx(240));
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// Rows follow SbxEqualizer.labels, and each row's icon comes from the preset key at
			// the same position.
			eqArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.eq_spinner_view, android.R.id.text1, SbxEffectsManager.SbxEqualizer.labels) {

				@Override
				public View getDropDownView(int i, View view, ViewGroup parent) {
					View rowView = super.getDropDownView(i, view, parent);

					if (rowView != null && rowView instanceof TextView) {
						((TextView) rowView).setGravity(Gravity.CENTER);
						((TextView) rowView).setBackgroundResource(R.drawable.list_item_highlight);
						((TextView) rowView).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
						if( initialized )
							((TextView) rowView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
						else
							((TextView) rowView).setTextSize(15.0f);
						((TextView) rowView).setShadowLayer(2.0f, 0.0f, 2.0f, 0x80000000);
					}

					return rowView;
				}

				@Override
				public View getView(final int position, View view, ViewGroup parent){
	        		View rowView = super.getView(position, view, parent);

					if ( rowView != null ) {
						TextView textView = ((TextView) rowView.findViewById(android.R.id.text1));
						if (textView != null) {
							if( initialized )
								textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
										getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
							else
								textView.setTextSize(15.0f);
						}
						ImageView img = (ImageView) rowView.findViewById(R.id.spinner_icon);
						if (img != null)
							img.setImageResource(SbxEffectsManager.SbxEqualizer.getSmallIconResId(getContext(), SbxEffectsManager.SbxEqualizer.getPresetKey(getContext(), position)));
	        		}

					return rowView;
				}
			};
			eqArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			eqSpinner.setAdapter(eqArrayAdapter);
			eqSpinner.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
					}
					return false;
				}
	    	});
			eqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {

					Log.debug("AvatarConnect.ProStudioFragmentV2", "[onItemSelected] "+ parent.getItemAtPosition(pos).toString()+" pos :"+ String.valueOf(pos) );
					
					String nameString = SbxEffectsManager.SbxEqualizer.getPresetKey(getContext(), pos);
					// Selecting the preset that is already current is ignored. Callers that switch
					// to CustomEQ set mGraphEqName before calling setSelection, so the selection
					// they trigger changes nothing here.
					if ( nameString != null && !nameString.equalsIgnoreCase(mCurEffectData.mGraphEqName) ) {
						mIsDirty = true;
						isEqChanged = true;
						
						float[] gains;
                        // CustomEQ reloads the gains last written by the sliders or graph under
                        // mCurrentProfileName, not a fixed preset.
                        if (nameString != null && nameString.equalsIgnoreCase("CustomEQ")) {
                            // Custom EQ should use custom values
                            mCustomEqGains = PreferencesUtils.getCustomEqGains(getContext(), mCurrentProfileName);
                            gains = mCustomEqGains.clone();
                            
                            mCurEffectData.mBassGain = gains[EQView.BASS_INDEX];
                            mCurEffectData.mTrebleGain = gains[EQView.TREBLE_INDEX];
                            // Gains are scaled to a percentage of MAXGAIN. With a MAXGAIN of 12, a
                            // bass gain of 6 gives level 50.
                            mCurEffectData.mBassLevel = gains[EQView.BASS_INDEX]*100/EQView.MAXGAIN;
                            mCurEffectData.mTrebleLevel = gains[EQView.TREBLE_INDEX]*100/EQView.MAXGAIN;
                        } else {
                             gains = SbxEffectsManager.SbxEqualizer.getPresetGains(getContext(), pos);
                        }
                        mCurEffectData.mGraphEqGains = gains.clone();
                        mCurEffectData.mGraphEqName = nameString;
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "[mEqSpinner.setOnItemSelectedListener] mCurEffectData.mGraphEqName "+  mCurEffectData.mGraphEqName);
                        mCurEffectData.mGraphEqPresetIndex = SbxEffectsManager.SbxEqualizer.getGraphEqPresetIndex(getContext(), mCurEffectData.mGraphEqName);
                        mCurEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getEqPresetIndex(getContext(), mCurEffectData.mGraphEqName);
                        Log.debug("AvatarConnect.ProStudioFragmentV2", "[mEqSpinner.setOnItemSelectedListener] mCurEffectData.mEqPresetIndex "+  mCurEffectData.mEqPresetIndex);
						
						if (eqWidget != null) {
							// The curve must be set before the sync gains are read below, or the
							// sliders would show the old curve.
							eqWidget.setEQGains(gains, true);
						}
			                
			            if( bassSeekBar != null ) {
							float gain;
							// Bass and treble are taken again from the widget after the new curve
							// is applied, clamped to ±MAXGAIN, and these override the values set
							// in the CustomEQ branch.
							gain = eqWidget.getBassSyncGain();	
							if (gain > EQView.MAXGAIN) {
								gain = EQView.MAXGAIN;
							}
							
							if (gain < -EQView.MAXGAIN) {
								gain = -EQView.MAXGAIN;
							}
							
				        	float normalized = 100*gain/EQView.MAXGAIN;
							mCurEffectData.mBassLevel = normalized;
							mCurEffectData.mBassGain = gain;
							
							Log.debug("AvatarConnect.ProStudioFragmentV2", "Spinner mCurEffectData.mBassGain " + mCurEffectData.mBassGain);
							if(EQView.USE_HALF_STEP) {
								bassSeekBar.setProgress(Utils.roundToInt(mCurEffectData.mBassGain*2));
							}
							else {
								bassSeekBar.setProgress(Utils.toInt(mCurEffectData.mBassGain));
							}
							if( bassValueText != null ) {
								bassValueText.setText(Utils.formatGain(mCurEffectData.mBassGain));
							}
						}
		                
		                if( trebleSeekBar != null ) {
							float gain;
							gain = eqWidget.getTrebleSyncGain();
							if (gain > EQView.MAXGAIN) {
								gain = EQView.MAXGAIN;
							}
							
							if (gain < -EQView.MAXGAIN) {
								gain = -EQView.MAXGAIN;
							}
							
				        	float normalized = 100*gain/EQView.MAXGAIN;
							mCurEffectData.mTrebleLevel = normalized;
							mCurEffectData.mTrebleGain = gain;

							Log.debug("AvatarConnect.ProStudioFragmentV2", "Spinner mCurEffectData.mTrebleGain " + mCurEffectData.mTrebleGain);
							if(EQView.USE_HALF_STEP)
								trebleSeekBar.setProgress(Utils.roundToInt(mCurEffectData.mTrebleGain*2));
							else
								trebleSeekBar.setProgress(Utils.toInt(mCurEffectData.mTrebleGain));
							if( trebleValueText != null ) {
								trebleValueText.setText(Utils.formatGain(mCurEffectData.mTrebleGain));
							}							
						}
		                
						// Saved only when a different preset was picked.
						saveProfile();
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

	    // The preset buttons are redrawn from device.speakerPreset only while no preset change is
	    // pending.
	    if( device != null && !mIsChangingEXA ) {
	    	updatePresetButtons(device.speakerPreset);
	    }
        
        if( DirectButton != null ) {
        	DirectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is set before the delayed request, passing the new preset and the
					// current one.
					mIsChangingEXA = true;
        			sendRefreshDelayed(300, SpeakerPresetSelectionCtrl.PRESETTABLE.DIRECT.getValue(), device.speakerPreset);
				}
			});
        }
        
        if( FocusButton != null ) {
        	FocusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsChangingEXA = true;
        			sendRefreshDelayed(300, SpeakerPresetSelectionCtrl.PRESETTABLE.FOCUS.getValue(), device.speakerPreset);
				}
			});
        }
        if( WideButton != null ) {
        	WideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsChangingEXA = true;
        			sendRefreshDelayed(300, SpeakerPresetSelectionCtrl.PRESETTABLE.WIDE.getValue(), device.speakerPreset);
				}
			});
        }

        if( SuperWideButton != null ) {
        	SuperWideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsChangingEXA = true;
					Log.debug("AvatarConnect.ProStudioFragmentV2", "[mIsChangingEXA onClick true]");
        			sendRefreshDelayed(300, SpeakerPresetSelectionCtrl.PRESETTABLE.SUPERWIDE.getValue(), device.speakerPreset);
				}
			});
        }
        
        if( mRevertButton != null ) {
        	mRevertButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					revert();
				}
			});
        }
        
		Log.debug("AvatarConnect.ProStudioFragmentV2", "[before set value] mCurEffectData mSurroundMode " + mCurEffectData.mSurroundMode );

		// Applied after every listener is attached, so the widgets show mCurEffectData once wiring
		// is complete.
		applyEffectData(mCurEffectData);
		
		setupViewPager(true);
		
        // Select the last used tab
        int tabIndex = (tab < 0 || tab >= MODE_DEFAULT) ? 0 : tab;
		// lastPage holds the profile position, not the tab. The title lookup below uses it.
		lastPage = position;
		selectTabIfChanged(tabIndex);
        
		if( initialized )
			setHasOptionsMenu(true);

        // A position outside titles, or a failing listener, is caught here, and the rest of the
        // setup still runs.
        try {
    		if( listener != null ) {
    			if(editMode) {
    		       	listener.onNameSelected(getContext().getResources().getString(R.string.personal_sound1));
    		    } else {
    		       	listener.onNameSelected(SbxCardsManager.SbxProfileMainCards.titles.get(lastPage));
    		    }
    		}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        refreshToolbar();
        updateSwitchVisibility();
        refreshDts();
        
		// Cleared only after setup, so callbacks fired during setup still see a fresh or restored
		// start.
		mCreated = true;
		isFreshStart = false;
		mIsRestored = false;
	}

}
