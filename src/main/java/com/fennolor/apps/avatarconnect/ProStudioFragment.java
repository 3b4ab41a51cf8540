/*
 * Edits one working copy of audio effect data through bass and treble sliders, an EQ curve with a
 * preset spinner, three stepped dials and a voicing grid. Each edit sets isDirty, and
 * saveEffectData stores the copy as the custom "PersonalSound1" profile, commits it and offers a
 * revert to the snapshot taken on opening. The snapshot, working copy, personal copy and device id
 * are mirrored in static fields of SbxCardsManager.SbxProfileMainCards, where a recreated fragment
 * finds them. With isFragmentMode false, views come from the container given to onCreateView, and
 * revert uses an animated frame instead of a menu item.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.DialSeekBarView;
import com.fennolor.apps.avatarconnect.widget.EQView;
import com.fennolor.apps.avatarconnect.widget.PagerSlidingTabStrip;
import com.fennolor.apps.avatarconnect.widget.SlideSeekBarView;
import com.fennolor.apps.avatarconnect.widget.ViewPagerChild;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as a Fragment in both modes. With isFragmentMode false, the super calls for create,
 * activity-created, start, resume, pause, stop and destroy are skipped, and getContext returns the
 * context field instead of the activity. onAttach, onDestroyView and onDetach always call super.
 */
public class ProStudioFragment extends Fragment
{
	private static final String TAG = "AvatarConnect.ProStudioFragment";
	
	/**
	 * Set in onActivityCreated on API 13 and up: a smallest screen width of at least 600 dp marks
	 * a portrait or landscape tablet, anything narrower marks the compact layout. Embedded mode
	 * always uses the compact layout. initDataSource reads the tablet flags only to narrow the tab
	 * width to three fifths.
	 */
	private boolean isLandscapeTablet = false;
	private boolean isPortraitTablet = false;
	private boolean isCompactLayout = true;
	
	/**
	 * Fetched from AppServices in onActivityCreated and again in onResume. refreshVoicingList and
	 * revertToProfile read fields of device directly, so they must run after one of those two.
	 */
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	// Constants for states, operations
	private static final int MSG_INIT_DATASOURCE = 1;
	/**
	 * Message codes for uiHandler. MSG_FADE_IN and MSG_FADE_OUT drive the overlay fade, and onStop
	 * and onDestroy remove codes 0 to 5, which covers all three.
	 */
	private static final int MSG_FADE_IN = 2;
	private static final int MSG_FADE_OUT = 3;
	/**
	 * Keeps registering and unregistering idempotent, because unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean isRefreshReceiverRegistered = false;
	
	/**
	 * getContext returns this only when isFragmentMode is false, but GridLayoutManager and
	 * VoicingAdapter are built from it in both modes. onDestroy clears it.
	 */
	public Context context = null;
	/**
	 * Window size in pixels, filled by updateOrientation. initDataSource bases the tab width on
	 * screenWidth.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Stays false until the very end of onActivityCreated. The tab selection methods treat an
	 * uninitialized fragment as always needing a selection, and selectTab scrolls without
	 * animation until it is true.
	 */
	private boolean isInitialized = false;
	/**
	 * Chooses between the two hosting modes: where views are looked up, whether the super
	 * lifecycle methods run, and whether revert is offered as a menu item or as revertFrame.
	 * Nothing in this class assigns it after initialization.
	 */
	private boolean isFragmentMode = true;
	/**
	 * Set to the container in onCreateView when embedded and used as the root of every view lookup
	 * in onActivityCreated. onDestroy clears it.
	 */
	private View parentView = null;
	/**
	 * Index into SbxCardsManager.SbxProfileMainCards.titles for the title passed to the listener.
	 * It is saved under KEY_POSITION.
	 */
	private int currentPosition = 0;
	private Fragment childFragment = null;
	private boolean isMultiWindow = false;
	/**
	 * Describe how onActivityCreated is running. isRestoring is set when both saved state and the
	 * static working copy exist, and isFreshStart otherwise. Both are cleared once setup finishes.
	 */
	private boolean isFreshStart = true;
	private boolean isRestoring = false;
	/**
	 * Configuration orientation last seen by updateOrientation, or -1 before the first call. In
	 * landscape, initDataSource uses two thirds of screenWidth.
	 */
	private int orientation = -1;
	private Menu optionsMenu = null;
	/**
	 * Written to KEY_ACTIONMODE only as a presence flag. ProStudioActionModeHandler clears it when
	 * the mode ends.
	 */
	private ActionMode actionMode = null;
	private ProStudioActionModeHandler actionModeHandler = null;
	/**
	 * True while a revert is available. It sets revert menu visibility in updateRevertMenuItem and
	 * onPrepareOptionsMenu, chooses the title in onActivityCreated, and is saved under
	 * KEY_EDITMODE.
	 */
	private boolean isEditMode = false;
	private Toolbar toolbar = null;
	private ImageView tabStripBackground = null;
	
	private PagerSlidingTabStrip tabStrip = null;
	private ViewPagerChild viewPager = null;
	private ViewPagerAdapter pagerAdapter = null;
	private ViewPagerOnPageChangeListener pageChangeListener = null;
	
	/**
	 * The two EQ sub views. setEqSubState sets one to alpha 0.2 and the other to full opacity.
	 */
	private View eqSub1View = null;
	private View eqSub2View = null;
	
	/**
	 * The four page views. ViewPagerAdapter.instantiateItem hands out these existing views by
	 * position instead of inflating new ones.
	 */
	private LinearLayout eqTabPage = null;
	private FrameLayout crystalizerTabPage = null;
	private FrameLayout surroundTabPage = null;
	private FrameLayout dialogPlusTabPage = null;
	
	/**
	 * Progress counts half-dB steps when EQView.USE_HALF_STEP is set and whole dB otherwise. The
	 * range is set in onActivityCreated.
	 */
	private SlideSeekBarView bassSeekBar = null;
	private SlideSeekBarView trebleSeekBar = null;
	private TextView bassMinLabel = null;
	private TextView bassMaxLabel = null;
	private TextView trebleMinLabel = null;
	private TextView trebleMaxLabel = null;
	
	/**
	 * Each dial runs from 0 to 100 and comes to rest on one of three detents, 0, 50 and 100, one
	 * per effect level.
	 */
	private DialSeekBarView crystalizerDial = null;
	private DialSeekBarView surroundDial = null;
	private DialSeekBarView dialogPlusDial = null;
	private ImageView crystalizerIcon = null;
	private ImageView surroundIcon = null;
	private ImageView dialogPlusIcon = null;
	
	private TextView bassValueText = null;
	private TextView trebleValueText = null;
	private TextView crystalizerLevelText = null;
	private TextView crystalizerLabelText = null;
	private TextView surroundLevelText = null;
	private TextView surroundLabelText = null;
	private TextView dialogPlusLevelText = null;
	private TextView dialogPlusLabelText = null;
	
	/**
	 * The EQ curve holds the band gains. Its bass and treble sync gains are kept in step with the
	 * two sliders in both directions.
	 */
	private EQView eqView = null;
	/**
	 * Lists SbxEffectsManager.SbxEqualizer.labels. Picking an entry loads that preset's gains into
	 * the working copy.
	 */
	private Spinner eqPresetSpinner = null;
	private ArrayAdapter<String> eqPresetAdapter = null;
	/**
	 * Animated in only in embedded mode. hideRevertFrame hides it in either mode.
	 */
	private View revertFrame = null;
	private Button revertButton = null;
	/**
	 * Every user edit sets this. saveEffectData writes only when it is true and clears it on every
	 * path. The refresh receiver skips reloading while it is true, so pending edits are not
	 * overwritten.
	 */
	private boolean isDirty = false;
	private RecyclerView voicingList = null;
	private VoicingAdapter voicingAdapter = null;
	/**
	 * Adapter position of the last voicing item clicked. onBindViewHolder also updates it from the
	 * preset index, and onEqSub1Clicked uses it as the preset index.
	 */
	private int selectedVoicingIndex = 0;

	// Saved instance state keys
	private static final String KEY_POSITION = "position";
	private static final String KEY_TAB = "tab";
	private static final String KEY_ACTIONMODE = "actionmode";
	private static final String KEY_EDITMODE = "editmode";

	/**
	 * Becomes 1 or 2 after setEqSubState and is 0 before the first call.
	 */
	private int activeEqSub = 0;

	/**
	 * Record which control was edited since the last reset. revertToProfile, reloadCurrentProfile
	 * and onPause clear all three.
	 */
	private boolean isEqGainsEdited = false;
	private boolean isBassEdited = false;
	private boolean isTrebleEdited = false;
	private GridLayoutManager gridLayoutManager;
	
	/**
	 * tabAnimator is ended before any tab change. revertAnimator holds the running slide-in of
	 * revertFrame and is set to null when that animation ends.
	 */
	private AnimatorSet tabAnimator = null;
	private AnimatorSet revertAnimator = null;
	
	private ArrayList<Button> tabButtons = new ArrayList<>();
	
	/**
	 * currentTab numbers the pages 0 EQ, 1 crystalizer, 2 surround and 3 dialog plus. tabCount
	 * starts at 4, but initDataSource sets it to 1, so the pager shows the EQ page alone.
	 */
	private int currentTab = 0;
	private int previousTab = 3;
	private int tabCount = 4;
	
	/**
	 * profileEffectData is the snapshot of the selected profile taken on opening and is the revert
	 * target. currentEffectData is the working copy, whose mId stays blank until saved.
	 * personalSoundEffectData is the "PersonalSound1" data as it was on opening, written back when
	 * reverting to a different profile.
	 */
	private SoundProfileEffectData profileEffectData = null;
	private SoundProfileEffectData currentEffectData = null;
	private SoundProfileEffectData personalSoundEffectData = null;
	
	/**
	 * Key under which custom profiles and custom EQ gains are stored in preferences. On a fresh
	 * start it comes from the device, and on restore from the static mirror.
	 */
	private String deviceId = "";
	
	/**
	 * Opacity applied to the EQ overlay and the slider range labels. The fade messages keep it
	 * between 0 and 1.
	 */
	private float overlayAlpha = 0.0f;
	
	/**
	 * Last custom EQ gains written to preferences, one entry per band. Each edit replaces it with
	 * a clone, so later changes to the view's array cannot alter it.
	 */
	private float[] savedEqGains = new float[BassTreble.bandCount];
	
	/**
	 * Host callbacks. onTitleChanged is called from onActivityCreated and revertToProfile with a
	 * card title or the personal profile name. onEditModeEnded is called from
	 * ProStudioActionModeHandler when its action mode ends.
	 */
	public interface ProStudioFragmentListener
	{
		/**
		 * Called when the action mode is destroyed.
		 */
		public void onEditModeEnded();
		
		/**
		 * Called when the fragment title is changed.
		 */
		public void onTitleChanged(String title);
	}
	
	/**
	 * Null-checked before every call. Each title call sits in a try block, so a bad title index is
	 * only logged.
	 */
	private ProStudioFragmentListener listener = null;
		
	/**
	 * Bound to the looper of the thread that builds the fragment. A touch down posts MSG_FADE_IN,
	 * which makes the overlay fully opaque. A touch up posts MSG_FADE_OUT one second later, and
	 * each fade-out step lowers the alpha by 0.05 and reposts itself after 200 ms until it reaches
	 * 0. From 1.0 that takes twenty steps, ending roughly 1000 + 19 × 200 = 4800 ms after the
	 * finger lifts, give or take float rounding.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case MSG_INIT_DATASOURCE:
				{
					Log.debug(TAG, "[MSG_INIT_DATASOURCE]");
					// Rebuilds the pager adapter and the tab strip layout through initDataSource
					// when this message arrives.
					initDataSource(false);
					break;
				}
				
				case MSG_FADE_IN:
				{
					try
					{
						overlayAlpha = 1.0f;
						if (eqView != null) eqView.setOverlayAlpha(overlayAlpha);
						if (bassMinLabel != null) bassMinLabel.setAlpha(overlayAlpha);
						if (bassMaxLabel != null) bassMaxLabel.setAlpha(overlayAlpha);
						if (trebleMinLabel != null) trebleMinLabel.setAlpha(overlayAlpha);
						if (trebleMaxLabel != null) trebleMaxLabel.setAlpha(overlayAlpha);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
				
				case MSG_FADE_OUT:
				{
					// View calls are wrapped, so an exception from a view is only logged and the
					// rescheduling below still runs.
					try
					{
						overlayAlpha -= 0.05f;
						// Clamps to the range 0 to 1. The lower bound makes the last step land
						// exactly on 0 even when float rounding leaves a small negative value.
						if (overlayAlpha > 1.0f) overlayAlpha = 1.0f;
						else if (overlayAlpha < 0.0f) overlayAlpha = 0.0f;
						
						if (eqView != null) eqView.setOverlayAlpha(overlayAlpha);
						if (bassMinLabel != null) bassMinLabel.setAlpha(overlayAlpha);
						if (bassMaxLabel != null) bassMaxLabel.setAlpha(overlayAlpha);
						if (trebleMinLabel != null) trebleMinLabel.setAlpha(overlayAlpha);
						if (trebleMaxLabel != null) trebleMaxLabel.setAlpha(overlayAlpha);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					// Removes any queued step before posting the next, so at most one MSG_FADE_OUT
					// is pending and repeated touches do not speed up the fade.
					if (overlayAlpha > 0.0f)
					{
						this.removeMessages(MSG_FADE_OUT);
						this.sendEmptyMessageDelayed(MSG_FADE_OUT, 200);
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Broadcast receiver for UI update.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles only the REFRESH_VIEW action. Any other action reaching this receiver is
			// ignored.
			if(intent.getAction().equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW"))
			{
				Log.debug(TAG, "ACTION_REFRESH_VIEW");
				
				if (intent.getExtras()!=null) // Check whether the Bundle extra has data
				{
					// getInt returns 0 when "UPDATE" is absent, so only an explicit 1 triggers a
					// reload.
					int operationMode = intent.getExtras().getInt("UPDATE");
					
					Log.debug(TAG, "operationmainstudio " + operationMode);
					
					switch(operationMode)
					{
					case 1:
						// Reloading only when nothing is pending keeps an unsaved slider or dial
						// change from being replaced by the stored profile mid-edit.
						if(!isDirty)
						{
							reloadCurrentProfile();
							refreshVoicingList();
						}
						break;
					}
				}
			}
		}
	};
	
	/**
	 * Public click handlers for the two EQ sub views. Each forwards to onEqSub1Clicked or
	 * onEqSub2Clicked.
	 */
	public View.OnClickListener eqSub1ClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Log.error(TAG, "[mEQSub1ClickListener]");
			onEqSub1Clicked();
		}
	};
	
	public View.OnClickListener eqSub2ClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Log.error(TAG, "[mEQSub2ClickListener]");
			onEqSub2Clicked();
		}
	};
	
	/**
	 * Pushes effect data into every view that exists, without marking anything dirty. Slider
	 * positions come from the gains, doubled when EQView.USE_HALF_STEP is set, so 3.5 dB becomes
	 * progress 7. Each dial turns its strength into a percentage and snaps it to detent 0, 50 or
	 * 100, then sets a level digit, a color and a label for that level.
	 */
	private void updateViewsFromEffectData(SoundProfileEffectData data)
	{
		if(bassSeekBar!=null)
		{
			Log.debug(TAG, "SetValue mCurEffectData.mBassGain " + currentEffectData.mBassGain);
			
			if(EQView.USE_HALF_STEP)
			{
				bassSeekBar.setProgress(Utils.roundToInt(currentEffectData.mBassGain * 2));
			}
			else
			{
				bassSeekBar.setProgress(Utils.roundToIntFine(currentEffectData.mBassGain));
			}
			if(bassValueText!=null)
			{
				bassValueText.setText(Utils.formatRounded(currentEffectData.mBassGain));
			}
		}
		
		if(trebleSeekBar!=null)
		{
			Log.debug(TAG, "SetValue mCurEffectData.mTrebleGain " + currentEffectData.mTrebleGain);
			
			if(EQView.USE_HALF_STEP)
			{
				trebleSeekBar.setProgress(Utils.roundToInt(currentEffectData.mTrebleGain * 2));
			}
			else
			{
				trebleSeekBar.setProgress(Utils.roundToIntFine(currentEffectData.mTrebleGain));
			}
			if(trebleValueText!=null)
			{
				trebleValueText.setText(Utils.formatRounded(currentEffectData.mTrebleGain));
			}
		}
		
		if(crystalizerDial != null)
		{
			// The crystalizer dial writes strengths 0, 0.65 and 0.8. As percentages 0, 65 and 80,
			// they land on detents 0, 50 and 100, and on level texts "0", "1" and "2" through the
			// 33 and 66 cut-offs below.
			float levelValue = data.mCrystalizerStrength * 100.0f;
			float progress;
			if(levelValue < 65.0f)
			{
				progress = 0;
			}
			else if(levelValue < 80.0f)
			{
				progress = 50;
			}
			else
			{
				progress = 100;
			}
			crystalizerDial.setProgress((int)progress, (int)progress, false);
			if(crystalizerLevelText != null)
			{
				if(levelValue < 33.0f)
				{
					if(crystalizerDial != null) crystalizerDial.setColor(-14309977);
					crystalizerLevelText.setText("0");
					if(crystalizerLabelText!=null)
					{
						crystalizerLabelText.setText(R.string.crystalizer_0);
					}
				}
				else if(levelValue < 66.0f)
				{
					if(crystalizerDial != null) crystalizerDial.setColor(-13976386);
					crystalizerLevelText.setText("1");
					if(crystalizerLabelText!=null)
					{
						crystalizerLabelText.setText(R.string.crystalizer_1);
					}
				}
				else
				{
					if(crystalizerDial != null) crystalizerDial.setColor(-13577001);
					crystalizerLevelText.setText("2");
					if(crystalizerLabelText!=null)
					{
						crystalizerLabelText.setText(R.string.crystalizer_2);
					}
				}
			}
		}
		
		if(surroundDial != null)
		{
			// The surround dial writes strengths 0, 0.33 and 0.66, which scale to 0, 33 and 66.
			// These fall on detents 0, 50 and 100, using the same cut-offs as the level text.
			float levelValue = data.mSurroundStrength * 100.0f;
			float progress;
			if(levelValue < 33.0f)
			{
				progress = 0;
			}
			else if(levelValue < 66.0f)
			{
				progress = 50;
			}
			else
			{
				progress = 100;
			}
			surroundDial.setProgress((int)progress, (int)progress, false);
			if(surroundLevelText != null)
			{
				if(levelValue < 33.0f)
				{
					if(surroundDial != null) surroundDial.setColor(-14309977);
					surroundLevelText.setText("0");
					if(surroundLabelText!=null)
					{
						surroundLabelText.setText(R.string.surround_0);
					}
				}
				else if(levelValue < 66.0f)
				{
					if(surroundDial != null) surroundDial.setColor(-13976386);
					surroundLevelText.setText("1");
					if(surroundLabelText!=null)
					{
						surroundLabelText.setText(R.string.surround_1);
					}
				}
				else
				{
					if(surroundDial != null) surroundDial.setColor(-13577001);
					surroundLevelText.setText("2");
					if(surroundLabelText!=null)
					{
						surroundLabelText.setText(R.string.surround_2);
					}
				}
			}
		}
		
		if(dialogPlusDial != null)
		{
			// Dialog plus strengths are 0, 0.5 and 1.0, so the percentages 0, 50 and 100 map
			// straight onto the three detents and level texts.
			float levelValue = data.mDialogPlusStrength * 100.0f;
			float progress;
			if(levelValue < 50.0f)
			{
				progress = 0;
			}
			else if(levelValue < 100.0f)
			{
				progress = 50;
			}
			else
			{
				progress = 100;
			}
			dialogPlusDial.setProgress((int)progress, (int)progress, false);
			if(dialogPlusLevelText != null)
			{
				if(levelValue < 50.0f)
				{
					dialogPlusDial.setColor(-16751988);
					dialogPlusLevelText.setText("0");
					if(dialogPlusLabelText!=null)
					{
						dialogPlusLabelText.setText(R.string.dialogplus_0);
					}
				}
				else if(levelValue < 100.0f)
				{
					dialogPlusDial.setColor(-16742721);
					dialogPlusLevelText.setText("1");
					if(dialogPlusLabelText!=null)
					{
						dialogPlusLabelText.setText(R.string.dialogplus_1);
					}
				}
				else
				{
					dialogPlusDial.setColor(-16738087);
					dialogPlusLevelText.setText("2");
					if(dialogPlusLabelText!=null)
					{
						dialogPlusLabelText.setText(R.string.dialogplus_2);
					}
				}
			}
		}
		
		if(eqView!=null)
		{
			eqView.setBassSyncGain(data.mBassGain, false);
			eqView.setTrebleSyncGain(data.mTrebleGain, false);
			eqView.setEQGains(data.mGains, true);
		}
		
		if(eqPresetSpinner!=null)
		{
			// The spinner may report this programmatic selection through onItemSelected. That
			// handler's comparison with currentEffectData.mEqPreset keeps such reports from
			// marking the data dirty.
			eqPresetSpinner.setAdapter(eqPresetAdapter);
			eqPresetSpinner.setSelection(SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), data.mEqPreset));
		}
	}
	
	/**
	 * Rebuilds the pager with a new ViewPagerAdapter and sets the tab strip's minimum tab width.
	 * tabCount is forced to 1, so only the EQ page is paged in, the tab strip is hidden and
	 * dropped, and the pager gets the whole parent with no top margin.
	 */
	private void initDataSource(boolean reload)
	{
		Log.error(TAG, "[initDataSource]");
		
		if(viewPager != null)
		{
			// With one page, getCount returns 1 and instantiateItem is asked only for position 0,
			// the EQ page.
			tabCount = 1;
			
			viewPager.setChildMode(false);
			// The offscreen limit equals the page count, so every page stays attached.
			viewPager.setOffscreenPageLimit(tabCount);
			
			// reset the adapter which will force a rebuild of the tabs
			pagerAdapter = new ViewPagerAdapter();
			viewPager.setAdapter(pagerAdapter);
			
			// Tab width is two thirds of screenWidth in landscape and the full width otherwise,
			// cut to three fifths on tablets, then divided among tabCount tabs. For example, a
			// 1920 px landscape tablet gives 1280, then 768, and with one tab a minimum width of
			// 768.
			if(isFragmentMode)
			{
				if(tabStrip != null)
				{
					viewPager.getWidth();
					int pw;
					if(isFragmentMode)
					{
						if(orientation == Configuration.ORIENTATION_LANDSCAPE)
						{
							pw = screenWidth * 2 / 3;
						}
						else
						{
							pw = screenWidth;
						}
					}
					else
					{
						// Starts from 410 dp, then walks up the parents and takes the first
						// non-zero width. Parents not yet laid out report 0 and are skipped.
						int tabWidth = (int)Utils.dipToPixels(410);
						try
						{
							// Use the width of the first ancestor that has been laid out
							View parent = viewPager;
							while(parent != null && parent.getParent() instanceof View)
							{
								parent = (View)parent.getParent();
								if(parent != null)
								{
									int width = parent.getWidth();
									if(width > 0)
									{
										tabWidth = width;
										break;
									}
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						pw = tabWidth;
					}
					if(pw > 0)
					{
						if(isLandscapeTablet || isPortraitTablet)
						{
							// 3/5 on tablets
							pw = pw * 3 / 5;
						}
						tabStrip.setTabMinWidth(1 * pw / tabCount);
					}
					pageChangeListener = new ViewPagerOnPageChangeListener();
					tabStrip.setOnPageChangeListener(pageChangeListener);
					tabStrip.setViewPager(viewPager);
				}
			}
			else
			{
				if(tabStrip != null)
				{
					viewPager.getWidth();
					int pw;
					if(isFragmentMode)
					{
						if(orientation == Configuration.ORIENTATION_LANDSCAPE)
						{
							pw = screenWidth * 2 / 3;
						}
						else
						{
							pw = screenWidth;
						}
					}
					else
					{
						int tabWidth = (int)Utils.dipToPixels(410);
						try
						{
							// Use the width of the first ancestor that has been laid out
							View parent = viewPager;
							while(parent != null && parent.getParent() instanceof View)
							{
								parent = (View)parent.getParent();
								if(parent != null)
								{
									int width = parent.getWidth();
									if(width > 0)
									{
										tabWidth = width;
										break;
									}
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						pw = tabWidth;
					}
					if(pw > 0)
					{
						if(isLandscapeTablet || isPortraitTablet)
						{
							// 3/5 on tablets
							pw = pw * 3 / 5;
						}
						tabStrip.setTabMinWidth(1 * pw / tabCount);
					}
					pageChangeListener = new ViewPagerOnPageChangeListener();
					tabStrip.setOnPageChangeListener(pageChangeListener);
					tabStrip.setViewPager(viewPager);
				}
			}
			
			// With a single tab the strip is hidden and its reference nulled, so later
			// page-selection calls skip notifyPageTabsChanged.
			if(tabCount <= 1)
			{
				// No tab strip if just 1 tab
				if(tabStrip != null)
				{
					tabStrip.setVisibility(View.GONE);
					tabStrip = null;
				}
				if(tabStripBackground != null)
				{
					tabStripBackground.setVisibility(View.GONE);
				}
				
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				if(params != null)
				{
					params.topMargin = 0;
					// Resize viewPager
					viewPager.setLayoutParams(params);
				}
			}
			else
			{
				if(tabStrip != null)
				{
					tabStrip.setVisibility(View.VISIBLE);
				}
				if(tabStripBackground != null)
				{
					tabStripBackground.setVisibility(View.VISIBLE);
				}
				
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				if(params != null)
				{
					// Fills Utils.displayMetrics from the resources if it is still unset, before
					// the dp conversion that follows.
					if(Utils.displayMetrics==null) Utils.displayMetrics = getResources().getDisplayMetrics();
					// Leaves 48 dp at the top of the pager for the visible tab strip.
					params.topMargin = (int)Utils.dipToPixels(48);
					// Resize viewPager
					viewPager.setLayoutParams(params);
				}
			}
		}
	}
	
	/**
	 * Handles page 0 becoming the primary page. The guard lets it run when the page changes,
	 * before initialization, or when forced. A forced call refreshes the strip without touching
	 * currentTab or previousTab. Any running tab animation is ended first so it cannot finish over
	 * the new page; API 14 and up checks isStarted, older versions isRunning.
	 */
	private void onEqPageSelected(boolean force)
	{
		if((currentTab != 0 || !isInitialized) || force)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if(tabAnimator != null && tabAnimator.isStarted())
				{
					tabAnimator.end();
				}
			}
			else
			{
				if(tabAnimator != null && tabAnimator.isRunning())
				{
					tabAnimator.end();
				}
			}
			
			if(!force)
			{
				previousTab = currentTab;
				currentTab = 0;
			}
			
			if(tabStrip != null)
			{
				tabStrip.notifyPageTabsChanged();
			}
		}
	}
	
	/**
	 * Sub 1 sets eqSub1View to alpha 0.2 and eqSub2View to 1.0, and sub 2 does the reverse. Any
	 * other value changes nothing, not even activeEqSub.
	 */
	private void setEqSubState(int sub)
	{
		switch(sub)
		{
			case 1:
			{
				if(eqSub1View != null)
				{
					eqSub1View.setAlpha(0.2f);
				}
				if(eqSub2View != null)
				{
					eqSub2View.setAlpha(1.0f);
				}
				activeEqSub = 1;
				break;
			}
			case 2:
			{
				if(eqSub1View != null)
				{
					eqSub1View.setAlpha(1.0f);
				}
				if(eqSub2View != null)
				{
					eqSub2View.setAlpha(0.2f);
				}
				activeEqSub = 2;
				break;
			}
		}
	}
	
	/**
	 * Same steps as onEqPageSelected, for page 1.
	 */
	private void onCrystalizerPageSelected(boolean force)
	{
		if((currentTab != 1 || !isInitialized) || force)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if(tabAnimator != null && tabAnimator.isStarted())
				{
					tabAnimator.end();
				}
			}
			else
			{
				if(tabAnimator != null && tabAnimator.isRunning())
				{
					tabAnimator.end();
				}
			}
			
			if(!force)
			{
				previousTab = currentTab;
				currentTab = 1;
			}
			
			if(tabStrip != null)
			{
				tabStrip.notifyPageTabsChanged();
			}
		}
	}
	
	/**
	 * Same steps as onEqPageSelected, for page 2.
	 */
	private void onSurroundPageSelected(boolean force)
	{
		if((currentTab != 2 || !isInitialized) || force)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if(tabAnimator != null && tabAnimator.isStarted())
				{
					tabAnimator.end();
				}
			}
			else
			{
				if(tabAnimator != null && tabAnimator.isRunning())
				{
					tabAnimator.end();
				}
			}
			
			if(!force)
			{
				previousTab = currentTab;
				currentTab = 2;
			}
			
			if(tabStrip != null)
			{
				tabStrip.notifyPageTabsChanged();
			}
		}
	}
	
	/**
	 * Same steps as onEqPageSelected, for page 3.
	 */
	private void onDialogPlusPageSelected(boolean force)
	{
		if((currentTab != 3 || !isInitialized) || force)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if(tabAnimator != null && tabAnimator.isStarted())
				{
					tabAnimator.end();
				}
			}
			else
			{
				if(tabAnimator != null && tabAnimator.isRunning())
				{
					tabAnimator.end();
				}
			}
			
			if(!force)
			{
				previousTab = currentTab;
				currentTab = 3;
			}
			
			if(tabStrip != null)
			{
				tabStrip.notifyPageTabsChanged();
			}
		}
	}
	
	/**
	 * Registers for REFRESH_VIEW on the host activity, so the fragment must be attached. The flag
	 * is set either way, so repeated calls register only once. onResume calls this and onPause
	 * undoes it.
	 */
	private void registerRefreshReceiver()
	{
		if(!isRefreshReceiverRegistered)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
			getActivity().registerReceiver(refreshReceiver, filter);
		}
		isRefreshReceiverRegistered = true;
	}
	
	/**
	 * Unregisters only when registered, then clears the flag.
	 */
	private void unregisterRefreshReceiver()
	{
		if(isRefreshReceiverRegistered)
		{
			getActivity().unregisterReceiver(refreshReceiver);
		}
		isRefreshReceiverRegistered = false;
	}
	
	/**
	 * Restores the snapshot taken on opening. If the snapshot is the personal profile, its
	 * original values go back into custom slot 0, and that profile is selected and committed
	 * again. Otherwise custom slot 0 gets the personal data as it was on opening, undoing edits
	 * saved there, and the original profile id is selected and committed. Either way the working
	 * copy is reset from the snapshot, flags are cleared, revert is hidden, the grid is rebuilt
	 * and the title is reported.
	 */
	private void revertToProfile()
	{
		if(profileEffectData != null && profileEffectData.mId != null)
		{
			Log.debug(TAG, "first ");
			
			// Ids are compared ignoring case, as everywhere in this class.
			if(profileEffectData.mId.equalsIgnoreCase("PersonalSound1"))
			{
				Log.debug(TAG, "second ");
				Log.debug(TAG, "mDevice.EQ_ENABLED " + device.eq + " mPrevEffectData.mEqEnabled " + profileEffectData.mEqEnabled);
				// Store state to database
				PreferencesUtils.saveCustomSoundProfile(getContext(), 0, deviceId, profileEffectData);
				
				// Follows the same store, reload effects, reload cards, select, commit order that
				// saveEffectData uses.
				SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getContext());
				
				// Update cards data source
				SbxCardsManager.SbxProfileMainCards.loadItems(getContext());
				
				// Save last selected item to database
				SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getContext(), "PersonalSound1");
				
				// Update device
				SbxCardsManager.SbxProfileMainCards.commitEffect(getContext(), "PersonalSound1");
				
				// Mark as loaded
				SbxCardsManager.SbxProfileMainCards.isPresetLoaded = true;
			}
			else
			{
				Log.debug(TAG, "third");
				PreferencesUtils.saveCustomSoundProfile(getContext(), 0, deviceId, personalSoundEffectData);
				SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getContext());
				
				SbxCardsManager.SbxProfileMainCards.loadItems(getContext());
				
				SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getContext(), profileEffectData.mId);
				
				SbxCardsManager.SbxProfileMainCards.commitEffect(getContext(), profileEffectData.mId);
			}
		}
		Log.debug(TAG, "fourth ");
		// A fresh copy, so later edits never touch the snapshot. The blank mId marks it as not yet
		// saved under "PersonalSound1". It is also published to the static mirror for recreation.
		currentEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(profileEffectData);
		currentEffectData.mId = "";
		SbxCardsManager.SbxProfileMainCards.currentEffectData = currentEffectData;
		
		updateViewsFromEffectData(currentEffectData);
		
		isDirty = false;
		isEqGainsEdited = false;
		isBassEdited = false;
		isTrebleEdited = false;
		hideRevertFrame();
		
		refreshVoicingList();
		
		try
		{
			if(listener != null)
			{
				// The title comes from the card list at currentPosition. An index beyond the list
				// is caught and logged.
				listener.onTitleChanged(SbxCardsManager.SbxProfileMainCards.titles.get(currentPosition));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Persists the working copy when isDirty is set, and leaves isDirty false on every path.
	 * Without a connection the edits are dropped: the copy is reset from the snapshot, the views
	 * are redrawn and a not-connected message is shown. A copy that still equals the snapshot is
	 * not written, unless it already carries the "PersonalSound1" id from an earlier save. That
	 * way, moving a control back to its original value after a save is still stored.
	 */
	private void saveEffectData()
	{
		// Save effect data
		if(isDirty)
		{
			if(!deviceManager.isConnected())
			{
				currentEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(profileEffectData);
				currentEffectData.mId = "";
				SbxCardsManager.SbxProfileMainCards.currentEffectData = currentEffectData;
				updateViewsFromEffectData(currentEffectData);
				isDirty = false;
				
				MainActivity.showDeviceNotConnected(getActivity());
				return;
			}
			
			// effectsEqual compares the working copy with the snapshot. The mId test lets copies
			// already saved once bypass this shortcut.
			if((currentEffectData.mId == null || !currentEffectData.mId.equalsIgnoreCase("PersonalSound1")) && SbxCardsManager.SbxProfileMainCards.effectsEqual(currentEffectData, profileEffectData))
			{
				isDirty = false;
				return;
			}
			
			Log.debug(TAG, "save() mCurEffectData.mEqPresetIndex " + currentEffectData.mEqPresetIndex);
			for (int i = 0; i < currentEffectData.mGains.length ;i++)
			{
				Log.debug(TAG, "save() mCurEffectData.mGains " + i + " " + currentEffectData.mGains[i]);
			}
			Log.debug(TAG, "save() mCurEffectData.roar " + currentEffectData.roar);
			Log.debug(TAG, "save() mCurEffectData.mEqEnabled " + currentEffectData.mEqEnabled);
			// From here the working copy carries the "PersonalSound1" id and is stored in custom
			// slot 0 under deviceId. The personal profile is then selected and committed.
			currentEffectData.mId = "PersonalSound1";
			PreferencesUtils.saveCustomSoundProfile(getContext(), 0, deviceId, currentEffectData);
			SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getContext());
			
			SbxCardsManager.SbxProfileMainCards.loadItems(getContext());
			
			SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getContext(), "PersonalSound1");
			
			SbxCardsManager.SbxProfileMainCards.commitEffect(getContext(), "PersonalSound1");
			
			// Mark as loaded
			SbxCardsManager.SbxProfileMainCards.isPresetLoaded = true;

			// Show revert frame
			showRevertFrame();
		}
		// Mark as saved
		isDirty = false;
	}
	
	/**
	 * Recomputes screenWidth and screenHeight; the unchanged-orientation check only logs, so sizes
	 * are recomputed either way. On API 13 and up, when the configuration gives positive dp sizes,
	 * they replace the display metrics as dp × density rounded to nearest. For example, 411 dp at
	 * density 2.625 is 1078.875; adding 0.5 and truncating gives 1079.
	 */
	private void updateOrientation()
	{
		Configuration config = getContext().getResources().getConfiguration();
		if(orientation == config.orientation)
		{
			// No changes
			Log.debug(TAG, "[updateOrientation] unchanged.");
		}
		// Update screen size
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int dmWidth = dm.widthPixels;
		int dmHeight = dm.heightPixels;
		
		// Both branches assign the same sizes; only the stored orientation value differs.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			Log.error(TAG, "[updateOrientation] LANDSCAPE.");
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			screenWidth = dmWidth;
			screenHeight = dmHeight;
		}
		else
		{
			Log.error(TAG, "[updateOrientation] PORTRAIT.");
			orientation = Configuration.ORIENTATION_PORTRAIT;
			screenWidth = dmWidth;
			screenHeight = dmHeight;
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && config.screenWidthDp > 0 && config.screenHeightDp > 0)
		{
			screenWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, dm) + 0.5f);
			screenHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, dm) + 0.5f);
			Log.debug(TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
		}
	}
	
	/**
	 * Replaces the working copy with a fresh copy of whichever profile is stored as selected, and
	 * clears all edit flags. profileEffectData is left alone, so a later revert still goes to the
	 * snapshot taken on opening.
	 */
	private void reloadCurrentProfile()
	{
		currentEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(SbxCardsManager.SbxProfileMainCards.getEffectData(SbxCardsManager.SbxProfileMainCards.getSelectedValue(getContext())));
		currentEffectData.mId = "";
		SbxCardsManager.SbxProfileMainCards.currentEffectData = currentEffectData;
		updateViewsFromEffectData(currentEffectData);
		isDirty = false;
		isEqGainsEdited = false;
		isBassEdited = false;
		isTrebleEdited = false;
	}
	
	/**
	 * Applies the voicing index chosen in the grid as the EQ preset index. Only indices 0 to 3
	 * enable the EQ and save. Any other index changes the preset index and leaves isDirty set for
	 * the next save. The grid is rebuilt afterwards.
	 */
	private void onEqSub1Clicked()
	{
		currentEffectData.mEqPresetIndex = selectedVoicingIndex;
		isDirty = true;

		if(voicingAdapter != null) voicingAdapter.notifyDataSetChanged();

		switch (currentEffectData.mEqPresetIndex)
		{
			case 0:
				currentEffectData.mEqEnabled = true;
				saveEffectData();
				break;
			case 1:
				currentEffectData.mEqEnabled = true;
				saveEffectData();
				break;
			case 2:
				currentEffectData.mEqEnabled = true;
				saveEffectData();
				break;
			case 3:
				currentEffectData.mEqEnabled = true;
				saveEffectData();
				break;
		}
		refreshVoicingList();
	}
	
	/**
	 * Enables the EQ, sets the preset index to the id of the current mEqPreset, saves, and
	 * rebuilds the grid. It is called on slider touch down, on EQ curve touch down and touch up,
	 * and on spinner touch down. So touching any of those controls stores the EQ as enabled before
	 * any value changes.
	 */
	private void onEqSub2Clicked()
	{
		currentEffectData.mEqEnabled = true;
		currentEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetId(getContext(), currentEffectData.mEqPreset);

		Log.warn(TAG, "touching the screen:mCurEffectData.mEqPresetIndex " + currentEffectData.mEqPresetIndex);

		isDirty = true;

		saveEffectData();

		// Two columns with every item spanning one. The same grid is built in refreshVoicingList
		// and onActivityCreated.
		gridLayoutManager = new GridLayoutManager(context, 2);

		gridLayoutManager.setSpanSizeLookup(
				new GridLayoutManager.SpanSizeLookup()
				{
					@Override
					public int getSpanSize(int position)
					{
						return 1;
					}
				});

		if(voicingList != null)
		{
			voicingList.setHasFixedSize(true);
			voicingList.setLayoutManager(gridLayoutManager);

			voicingAdapter = new VoicingAdapter(context);
			voicingList.setAdapter(voicingAdapter);
			voicingAdapter.notifyDataSetChanged();
		}
		
		refreshVoicingList();
	}
	
	/**
	 * Enters edit mode. In fragment mode that shows the revert menu item and invalidates the
	 * options menu. In embedded mode it acts only when revertFrame is not already visible: it ends
	 * any running revert animation, loads the slide-up fade-in, and makes the frame visible as
	 * soon as the animation starts.
	 */
	public void showRevertFrame()
	{
		if(isFragmentMode)
		{
			// Set edit mode
			isEditMode = true;
			updateRevertMenuItem();
			// Invalidate options menu
			getActivity().invalidateOptionsMenu();
		}
		else
		{
			if(revertFrame!=null && revertFrame.getVisibility()!=View.VISIBLE)
			{
				// Play animation
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					if(revertAnimator != null && revertAnimator.isStarted())
					{
						revertAnimator.end();
					}
				}
				else
				{
					if(revertAnimator != null && revertAnimator.isRunning())
					{
						revertAnimator.end();
					}
				}
				revertAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(context, R.animator.menu_slideup_fadein);
				revertAnimator.setStartDelay(0);
				revertAnimator.setTarget(revertFrame);
				revertAnimator.addListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						revertFrame.setVisibility(View.VISIBLE);
						// Clearing the reference marks that no revert animation is running.
						revertAnimator = null;
					}
					
					@Override
					public void onAnimationStart(Animator animation)
					{
						revertFrame.setVisibility(View.VISIBLE);
					}
				});
				revertAnimator.start();
				// Set edit mode
				isEditMode = true;
			}
		}
	}
	
	/**
	 * Moves the pager to page 0 to 3 unless that page is already current after initialization.
	 * With a pager, currentTab changes later through setPrimaryItem, and the scroll is animated
	 * only once initialized. Without a pager, the index is stored directly and isInitialized is
	 * cleared, so the next call is not skipped. ViewPager clamps an item beyond its count, so with
	 * one page every index shows page 0. Other indices are ignored.
	 */
	public void selectTab(int index)
	{
		Log.error(TAG, "[onTabSelected]");
		
		try
		{
			if(index == 0)
			{
				if((currentTab != 0 || !isInitialized))
				{
					if(viewPager!=null)
					{
						// Navigate to the selected page
						viewPager.setCurrentItem(0, isInitialized);
					}
					else
					{
						isInitialized = false;
						currentTab = 0;
					}
				}
			}
			else if(index == 1)
			{
				if((currentTab != 1 || !isInitialized))
				{
					if(viewPager!=null)
					{
						// Navigate to the selected page
						viewPager.setCurrentItem(1, isInitialized);
					}
					else
					{
						isInitialized = false;
						currentTab = 1;
					}
				}
			}
			else if(index == 2)
			{
				if((currentTab != 2 || !isInitialized))
				{
					if(viewPager!=null)
					{
						// Navigate to the selected page
						viewPager.setCurrentItem(2, isInitialized);
					}
					else
					{
						isInitialized = false;
						currentTab = 2;
					}
				}
			}
			else if(index == 3)
			{
				if((currentTab != 3 || !isInitialized))
				{
					if(viewPager!=null)
					{
						// Navigate to the selected page
						viewPager.setCurrentItem(3, isInitialized);
					}
					else
					{
						isInitialized = false;
						currentTab = 3;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Leaves edit mode. In fragment mode it hides the revert menu item and invalidates the options
	 * menu. In both modes, when revertFrame exists, any running animation is ended first, because
	 * its end callback sets the frame visible; only then is the frame hidden, so it stays hidden.
	 */
	public void hideRevertFrame()
	{
		if(isFragmentMode)
		{
			// Set not edit mode
			isEditMode = false;
			updateRevertMenuItem();
			// Invalidate options menu
			getActivity().invalidateOptionsMenu();
		}
		if(revertFrame!=null)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if(revertAnimator != null && revertAnimator.isStarted())
				{
					revertAnimator.end();
				}
			}
			else
			{
				if(revertAnimator != null && revertAnimator.isRunning())
				{
					revertAnimator.end();
				}
			}
			// Set hidden
			revertFrame.setVisibility(View.GONE);
			// Set not edit mode
			isEditMode = false;
		}
	}
	
	/**
	 * Calls selectTab only when it would act, meaning the target differs from currentTab or the
	 * fragment is not initialized. Indices outside 0 to 3 always count as needed, and selectTab
	 * then ignores them.
	 */
	public void selectTabIfNeeded(int index)
	{
		boolean needed;
		if(index == 0)
		{
			needed = currentTab != 0 || !isInitialized;
		}
		else if(index == 1)
		{
			needed = currentTab != 1 || !isInitialized;
		}
		else if(index == 2)
		{
			needed = currentTab != 2 || !isInitialized;
		}
		else
		{
			needed = index != 3 || currentTab != 3 || !isInitialized;
		}
		
		if(needed)
		{
			try
			{
				selectTab(index);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds the revert menu to the host toolbar and routes its clicks to onOptionsItemSelected.
	 * onResume calls this and onPause empties the menu with clearToolbarMenu, so each resume
	 * starts from an empty menu instead of adding a second copy.
	 */
	public void setupToolbarMenu()
	{
		if(toolbar != null)
		{
			toolbar.inflateMenu(R.menu.prostudio_actionmode);
			
			toolbar.setOnMenuItemClickListener(
				new Toolbar.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						return onOptionsItemSelected(item);
					}
				});
			
			// Update revert menu
			updateRevertMenuItem();
		}
	}
	
	/**
	 * Shows the toolbar's revert item only in edit mode. The item may be absent if the menu was
	 * cleared, hence the null checks.
	 */
	public void updateRevertMenuItem()
	{
		if(toolbar != null)
		{
			Menu menu = toolbar.getMenu();
			if(menu != null)
			{
				if(isEditMode)
				{
					// Enable revert menu item
					MenuItem revert = menu.findItem(R.id.prostudio_revert);
					if(revert != null) revert.setVisible(true);
				}
				else
				{
					// Disable revert menu item
					MenuItem revert = menu.findItem(R.id.prostudio_revert);
					if(revert != null) revert.setVisible(false);
				}
			}
		}
	}
	
	/**
	 * Detaches the click callback and removes every item, undoing setupToolbarMenu.
	 */
	public void clearToolbarMenu()
	{
		if(toolbar != null)
		{
			// Remove callback
			toolbar.setOnMenuItemClickListener(null);
			
			// Empty all menu items
			Menu menu = toolbar.getMenu();
			if(menu != null)
			{
				menu.clear();
			}
		}
	}
	
	/**
	 * Rebuilds the voicing grid with a new layout manager and adapter, then sets the EQ sub state
	 * from the working copy. With the EQ enabled, preset indices 64 to 191 give sub state 1 and 0
	 * to 63 give sub state 2. Any other index leaves the grid and sub state unchanged. With the EQ
	 * disabled the grid is rebuilt with sub state 2. device must already be set, since its fields
	 * are read for logging.
	 */
	public void refreshVoicingList()
	{
		int terabass = device.roarLevel;
		
		Log.debug(TAG, "mDevice.EQPRESETINDEX : " + device.eqPresetIndex);
		Log.debug(TAG, "mCurEffectData.mEqPresetIndex : " + currentEffectData.mEqPresetIndex);
		Log.debug(TAG, "mDevice.EQ_ENABLED : " + device.eq);
		Log.debug(TAG, "mCurEffectData.mEqEnabled : " + currentEffectData.mEqEnabled);
		Log.debug(TAG, "terabass : " + terabass);
		
		if (currentEffectData.mEqEnabled)
		{
			if (currentEffectData.mEqPresetIndex >= 64 && currentEffectData.mEqPresetIndex <= 191) {
				
				Log.debug(TAG, "reload view with mEqEnable true");
				if(voicingList != null)
				{
					gridLayoutManager = new GridLayoutManager(context, 2);
					gridLayoutManager.setSpanSizeLookup(
							new GridLayoutManager.SpanSizeLookup()
							{
								@Override
								public int getSpanSize(int position)
								{
									return 1;
								}
							});
					voicingList.setHasFixedSize(true);
					voicingList.setLayoutManager(gridLayoutManager);
					
					voicingAdapter = new VoicingAdapter(context);
					voicingList.setAdapter(voicingAdapter);
					voicingAdapter.notifyDataSetChanged();
					// EQ sub state
					setEqSubState(1);
				}
			} else if (currentEffectData.mEqPresetIndex >= 0 && currentEffectData.mEqPresetIndex <= 63) {

				Log.debug(TAG, "reload view with mEqEnable false");
				if(voicingList != null)
				{
					gridLayoutManager = new GridLayoutManager(context, 2);
					gridLayoutManager.setSpanSizeLookup(
							new GridLayoutManager.SpanSizeLookup()
							{
								@Override
								public int getSpanSize(int position)
								{
									return 1;
								}
							});
					voicingList.setHasFixedSize(true);
					voicingList.setLayoutManager(gridLayoutManager);
					
					voicingAdapter = new VoicingAdapter(context);
					voicingList.setAdapter(voicingAdapter);
					voicingAdapter.notifyDataSetChanged();
					// EQ sub state
					setEqSubState(2);
				}
			}
		}
		else
		{
			if(voicingList != null)
			{
				gridLayoutManager = new GridLayoutManager(context, 2);
				gridLayoutManager.setSpanSizeLookup(
					new GridLayoutManager.SpanSizeLookup()
					{
						@Override
						public int getSpanSize(int position)
						{
							return 1;
						}
					});
				voicingList.setHasFixedSize(true);
				voicingList.setLayoutManager(gridLayoutManager);
				
				voicingAdapter = new VoicingAdapter(context);
				voicingList.setAdapter(voicingAdapter);
				voicingAdapter.notifyDataSetChanged();
				// EQ sub state
				setEqSubState(2);
			}
		}
	}
	
	/**
	 * Returns the host activity in fragment mode and otherwise the context field, which starts out
	 * null. Every resource lookup in this class goes through it.
	 */
	@Override
	public Context getContext()
	{
		return isFragmentMode ? getActivity() : context;
	}
	
	/**
	 * Does the main setup once views exist: layout flags, the toolbar, restored or new effect
	 * data, every view reference, all listeners, the initial view values, the pager and the saved
	 * tab. isInitialized becomes true only at the very end.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.error(TAG, "[onActivityCreated]");
		
		if (isFragmentMode) super.onActivityCreated(savedInstanceState);
		
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		
		if(isFragmentMode)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				// Determine whether we are in landscape/portrait tablet layout.
				isLandscapeTablet = false;
				isPortraitTablet = false;
		
				isCompactLayout = false;
				Configuration config = getContext().getResources().getConfiguration();
				
				// 600 dp smallest width is the tablet cut-off.
				if(config.smallestScreenWidthDp >= 600)
				{
					if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
					{
						isPortraitTablet = true;
					}
					else
					{
						isLandscapeTablet = true;
					}
				}
				else
				{
					isCompactLayout = true;
				}
			}
		}
		else
		{
			isLandscapeTablet = false;
			isPortraitTablet = false;
					
			isCompactLayout = true;
		}
		
		if(isFragmentMode)
		{
			// Get toolbar reference
			try
			{
				// The toolbar is looked up two parents above the fragment's view. Any failure is
				// logged and leaves toolbar null, and onPrepareOptionsMenu then handles the revert
				// item instead.
				View parent = (View)getView().getParent().getParent();
				if(parent!=null)
				{
					toolbar = (Toolbar)parent.findViewById(R.id.nowplaying_toolbar);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		int position;
		int tab;
		// Restores only when both saved state and the static working copy exist; after a process
		// restart the static fields start null, so a fresh snapshot is taken. The effect data
		// objects come from the static mirror, while the bundle holds only position, tab and edit
		// mode.
		if (savedInstanceState != null && SbxCardsManager.SbxProfileMainCards.currentEffectData != null)
		{
			isFreshStart = false;
			isRestoring = true;
			position = savedInstanceState.getInt(KEY_POSITION, 0);
			tab = savedInstanceState.getInt(KEY_TAB, 0);
			// Edit mode is reapplied only in fragment mode, where showRevertFrame just sets the
			// flag and the menu item.
			if(isFragmentMode && savedInstanceState.getBoolean(KEY_EDITMODE, false))
			{
				showRevertFrame();
			}
			
			profileEffectData = SbxCardsManager.SbxProfileMainCards.previousEffectData;
			currentEffectData = SbxCardsManager.SbxProfileMainCards.currentEffectData;
			personalSoundEffectData = SbxCardsManager.SbxProfileMainCards.pendingEffectData;
			deviceId = SbxCardsManager.SbxProfileMainCards.deviceId;
		}
		else
		{
			isFreshStart = true;
			isRestoring = false;
			// Fresh start. The position is that of the stored selection, with 0 as the fallback
			// argument, and the snapshot is copied from the selected profile's data. The working
			// copy is a second copy with a blank id, and the personal copy holds the current
			// "PersonalSound1" data.
			position = SbxCardsManager.SbxProfileMainCards.findSelectedPosition(getContext(), 0);
			tab = currentTab;
			profileEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(SbxCardsManager.SbxProfileMainCards.getEffectData(SbxCardsManager.SbxProfileMainCards.getSelectedValue(getContext())));
			currentEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(profileEffectData);
			currentEffectData.mId = "";
			personalSoundEffectData = SbxCardsManager.SbxProfileMainCards.copyEffectData(SbxCardsManager.SbxProfileMainCards.getEffectData("PersonalSound1"));
			deviceId = device.deviceId;
						
			// Publishing to the static mirror lets a recreated fragment continue with the same
			// objects.
			SbxCardsManager.SbxProfileMainCards.previousEffectData = profileEffectData;
			SbxCardsManager.SbxProfileMainCards.currentEffectData = currentEffectData;
			SbxCardsManager.SbxProfileMainCards.pendingEffectData = personalSoundEffectData;
			SbxCardsManager.SbxProfileMainCards.deviceId = deviceId;
		}
		
		// Get all tab view references
		if(isFragmentMode)
		{
			// Get tabs reference
			eqSub1View = getView().findViewById(R.id.eqSub1);
			eqSub2View = getView().findViewById(R.id.eqSub2);
			tabStripBackground = (ImageView)getView().findViewById(R.id.pager_tab_strip_bg);
			tabStrip = (PagerSlidingTabStrip)getView().findViewById(R.id.pager_tab_strip);
			viewPager = (ViewPagerChild)getView().findViewById(R.id.pager);
			eqTabPage = (LinearLayout) getView().findViewById(R.id.prostudio_eq_tabpage);
			crystalizerTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_crystalizer_tabpage);
			surroundTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_surround_tabpage);
			dialogPlusTabPage = (FrameLayout) getView().findViewById(R.id.prostudio_dialogplus_tabpage);
			
			bassSeekBar = (SlideSeekBarView)getView().findViewById(R.id.prostudio_bass);
			trebleSeekBar = (SlideSeekBarView)getView().findViewById(R.id.prostudio_treble);
			bassMinLabel = (TextView)getView().findViewById(R.id.prostudio_bass_min);
			bassMaxLabel = (TextView)getView().findViewById(R.id.prostudio_bass_max);
			trebleMinLabel = (TextView)getView().findViewById(R.id.prostudio_treble_min);
			trebleMaxLabel = (TextView)getView().findViewById(R.id.prostudio_treble_max);
			
			crystalizerDial = (DialSeekBarView)getView().findViewById(R.id.prostudio_crystalizer);
			surroundDial = (DialSeekBarView)getView().findViewById(R.id.prostudio_surround);
			dialogPlusDial = (DialSeekBarView)getView().findViewById(R.id.prostudio_dialogplus);
			
			crystalizerLevelText = (TextView)getView().findViewById(R.id.prostudio_crystalizer_value);
			crystalizerLabelText = (TextView)getView().findViewById(R.id.prostudio_crystalizer_value2);
			surroundLevelText = (TextView)getView().findViewById(R.id.prostudio_surround_value);
			surroundLabelText = (TextView)getView().findViewById(R.id.prostudio_surround_value2);
			dialogPlusLevelText = (TextView)getView().findViewById(R.id.prostudio_dialogplus_value);
			dialogPlusLabelText = (TextView)getView().findViewById(R.id.prostudio_dialogplus_value2);
			
			eqView = (EQView)getView().findViewById(R.id.prostudio_eq_graph);
			eqPresetSpinner = (Spinner)getView().findViewById(R.id.prostudio_eq_spinner);
			voicingList = (RecyclerView)getView().findViewById(R.id.voicing_list);
			revertFrame = getView().findViewById(R.id.revert_frame);
			revertButton = (Button)getView().findViewById(R.id.revert_button);

			// A TextView with marquee ellipsizing scrolls only while selected, so each of these
			// three labels is selected once here.
			TextView crystText = (TextView)getView().findViewById(R.id.prostudio_crystalizer_text);
			if(crystText!=null)
			{
				crystText.setSelected(true);
			}
			TextView surndText = (TextView)getView().findViewById(R.id.prostudio_surround_text);
			if(surndText!=null)
			{
				surndText.setSelected(true);
			}
			TextView dplusText = (TextView)getView().findViewById(R.id.prostudio_dialogplus_text);
			if(dplusText!=null)
			{
				dplusText.setSelected(true);
			}
		}
		else
		{
			// Get tab reference
			eqSub1View = parentView.findViewById(R.id.eqSub1);
			eqSub2View = parentView.findViewById(R.id.eqSub2);
			tabStripBackground = (ImageView)parentView.findViewById(R.id.pager_tab_strip_bg);
			tabStrip = (PagerSlidingTabStrip)parentView.findViewById(R.id.pager_tab_strip);
			viewPager = (ViewPagerChild)parentView.findViewById(R.id.pager);
			eqTabPage = (LinearLayout)parentView.findViewById(R.id.prostudio_eq_tabpage);
			crystalizerTabPage = (FrameLayout) parentView.findViewById(R.id.prostudio_crystalizer_tabpage);
			surroundTabPage = (FrameLayout) parentView.findViewById(R.id.prostudio_surround_tabpage);
			dialogPlusTabPage = (FrameLayout) parentView.findViewById(R.id.prostudio_dialogplus_tabpage);
			
			bassSeekBar = (SlideSeekBarView)parentView.findViewById(R.id.prostudio_bass);
			trebleSeekBar = (SlideSeekBarView)parentView.findViewById(R.id.prostudio_treble);
			bassMinLabel = (TextView)parentView.findViewById(R.id.prostudio_bass_min);
			bassMaxLabel = (TextView)parentView.findViewById(R.id.prostudio_bass_max);
			trebleMinLabel = (TextView)parentView.findViewById(R.id.prostudio_treble_min);
			trebleMaxLabel = (TextView)parentView.findViewById(R.id.prostudio_treble_max);
			
			crystalizerDial = (DialSeekBarView)parentView.findViewById(R.id.prostudio_crystalizer);
			surroundDial = (DialSeekBarView)parentView.findViewById(R.id.prostudio_surround);
			dialogPlusDial = (DialSeekBarView)parentView.findViewById(R.id.prostudio_dialogplus);
			
			crystalizerLevelText = (TextView)parentView.findViewById(R.id.prostudio_crystalizer_value);
			crystalizerLabelText = (TextView)parentView.findViewById(R.id.prostudio_crystalizer_value2);
			surroundLevelText = (TextView)parentView.findViewById(R.id.prostudio_surround_value);
			surroundLabelText = (TextView)parentView.findViewById(R.id.prostudio_surround_value2);
			dialogPlusLevelText = (TextView)parentView.findViewById(R.id.prostudio_dialogplus_value);
			dialogPlusLabelText = (TextView)parentView.findViewById(R.id.prostudio_dialogplus_value2);
			
			eqView = (EQView)parentView.findViewById(R.id.prostudio_eq_graph);
			eqPresetSpinner = (Spinner)parentView.findViewById(R.id.prostudio_eq_spinner);
			voicingList = (RecyclerView)parentView.findViewById(R.id.voicing_list);
			revertFrame = parentView.findViewById(R.id.revert_frame);
			revertButton = (Button)parentView.findViewById(R.id.revert_button);
			
			TextView crystText = (TextView)parentView.findViewById(R.id.prostudio_crystalizer_text);
			if(crystText!=null)
			{
				crystText.setSelected(true);
			}
			TextView surndText = (TextView)parentView.findViewById(R.id.prostudio_surround_text);
			if(surndText!=null)
			{
				surndText.setSelected(true);
			}
			TextView dplusText = (TextView)parentView.findViewById(R.id.prostudio_dialogplus_text);
			if(dplusText!=null)
			{
				dplusText.setSelected(true);
			}
		}
		
		// RecyclerView
		if(voicingList != null)
		{
			gridLayoutManager = new GridLayoutManager(context, 2);
			
			gridLayoutManager.setSpanSizeLookup(
				new GridLayoutManager.SpanSizeLookup()
				{
					@Override
					public int getSpanSize(int position)
					{
						return 1;
					}
				});
				
			voicingList.setHasFixedSize(true);
			voicingList.setLayoutManager(gridLayoutManager);
			
			voicingAdapter = new VoicingAdapter(context);
			voicingList.setAdapter(voicingAdapter);
		}
		
		// Bass SeekBar
		if(bassSeekBar != null)
		{
			bassSeekBar.setOnSeekBarChangeListener(
				new SlideSeekBarView.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(View v, int progress, boolean fromUser)
					{	
						// Only user drags change data. Progress becomes a gain in dB, halved under
						// USE_HALF_STEP and clipped to ±MAXGAIN, so progress 7 gives 3.5 dB, and
						// the percentage is 100 × gain / MAXGAIN. A changed gain marks the data
						// dirty and goes into the EQ curve's bass band. The resulting band gains
						// are stored in the working copy and in preferences as the custom EQ.
						if(fromUser)
						{
							// Convert progress to float
							float bassgain = progress;
						
							if(EQView.USE_HALF_STEP) bassgain /= 2.0f;
							
							// Clip gain
							if(bassgain > EQView.MAXGAIN) bassgain = EQView.MAXGAIN;
							if(bassgain < -EQView.MAXGAIN) bassgain = -EQView.MAXGAIN;
							// Determine percentage
							float percentage = 100.0f * bassgain / EQView.MAXGAIN;
							if(bassgain != currentEffectData.mBassGain)
							{
								isDirty = true;
								isBassEdited = true;
								currentEffectData.mBassLevel = percentage;
								currentEffectData.mBassGain = bassgain;
								
								if(bassValueText != null)
								{
									bassValueText.setText(Utils.formatRounded(currentEffectData.mBassGain));
								}

								if(eqView != null)
								{
									// Just update the bass band as mixed
									eqView.setBassSyncGain(currentEffectData.mBassGain , true);
									// The two clones keep the working copy and savedEqGains
									// independent of the array returned by the view and of each
									// other.
									float[] gains = eqView.getEQGains();
									
									currentEffectData.mGains = gains.clone();
									savedEqGains = gains.clone();
									
									// Save the custom EQ gains
									PreferencesUtils.setCustomEqGains(getContext(), deviceId, savedEqGains);
								}
							}
						}
					}
					
					// Starting and stopping the drag toggles the curve's shadow and bass sync
					// mode.
					@Override
					public void onStartTrackingTouch(View v)
					{
						if(eqView!=null)
						{
							eqView.setBassTrebleRef();
							eqView.setShadow(false, true);
							eqView.setBassSync(true, true);
						}
					}
					
					@Override
					public void onStopTrackingTouch(View v)
					{							
						if(eqView!=null)
						{
							eqView.setShadow(true, true);
							eqView.setBassSync(false, true);
						}
						
						// Check if preset needs updating
						if((currentEffectData.mEqPreset != null && !currentEffectData.mEqPreset.equalsIgnoreCase("CustomEQ")))
						{
							// When the edited gains no longer match the gains of the named preset,
							// the preset becomes "CustomEQ" with its audiophile strength and id,
							// and the spinner moves to it. The save below then stores the change
							// and shows revert.
							float[] presetGains = SbxEffectsManager.SbxEqualizer.getPresetGains(getContext(), SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), currentEffectData.mEqPreset));
							if(presetGains != null && !Arrays.equals(presetGains, currentEffectData.mGains))
							{
								// Update the selected preset to CustomEQ
								currentEffectData.mEqPreset = "CustomEQ";
								currentEffectData.audiophileStrength = SbxEffectsManager.SbxEqualizer.getAudiophileStrength(getContext(), currentEffectData.mEqPreset);
								currentEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetId(getContext(), currentEffectData.mEqPreset);

								// Update spinner
								if(eqPresetSpinner!=null)
								{
									eqPresetSpinner.setAdapter(eqPresetAdapter);
									eqPresetSpinner.setSelection(SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), currentEffectData.mEqPreset));
								}
							}
						}
						
						// Save changes
						saveEffectData();
					}
									
					// Touch down shows the range labels at full opacity and calls onEqSub2Clicked,
					// which enables the EQ and saves at once. Touch up starts the fade one second
					// later.
					@Override
					public void onTouchDown(View v)
					{
						if(uiHandler != null)
						{
							uiHandler.removeMessages(MSG_FADE_IN);
							uiHandler.removeMessages(MSG_FADE_OUT);
							uiHandler.sendEmptyMessage(MSG_FADE_IN);
						}
						
						onEqSub2Clicked();
					}
					
					@Override
					public void onTouchUp(View v)
					{
						if(uiHandler != null)
						{
							uiHandler.removeMessages(MSG_FADE_IN);
							uiHandler.removeMessages(MSG_FADE_OUT);
							uiHandler.sendEmptyMessageDelayed(MSG_FADE_OUT, 1000);
						}
					}
				});
			// Under half steps the maximum is doubled so that each progress unit stands for 0.5
			// dB.
			if(EQView.USE_HALF_STEP)
			{
				// Set the max value of the SeekBar to be 2x maxgain
				bassSeekBar.setMaxValue((int)EQView.MAXGAIN * 2, true);
			}
			else
			{
				// Set the max value of the SeekBar to be maxgain
				bassSeekBar.setMaxValue((int)EQView.MAXGAIN, true);
			}
			bassSeekBar.setColor(-62092);
			bassSeekBar.setSecondaryColor(-1962135);
			
			// Embedded mode uses a different control point drawable.
			if(!isFragmentMode)
			{
				bassSeekBar.setCtrlPointResource(R.drawable.svg_slider_adjust);
			}
			
			// The range labels show ±MAXGAIN truncated to whole numbers.
			String bassMinString = String.valueOf((int)-EQView.MAXGAIN);
			String bassMaxString = String.valueOf((int)EQView.MAXGAIN); 
			if(bassMinLabel != null) bassMinLabel.setText(bassMinString);
			if(bassMaxLabel != null) bassMaxLabel.setText(bassMaxString);
		}
		
		if(trebleSeekBar != null)
		{
			trebleSeekBar.setOnSeekBarChangeListener(
				new SlideSeekBarView.OnSeekBarChangeListener()
				{
					// Same conversion, clipping and storage as the bass slider, applied to the
					// treble band, mTrebleLevel and mTrebleGain.
					@Override
					public void onProgressChanged(View v, int progress, boolean fromUser)
					{
						if(fromUser)
						{
							// Convert progress to float
							float treblegain = progress;
					
							if(EQView.USE_HALF_STEP) treblegain /= 2.0f;
						
							// Clip gain
							if(treblegain > EQView.MAXGAIN) treblegain = EQView.MAXGAIN;
							if(treblegain < -EQView.MAXGAIN) treblegain = -EQView.MAXGAIN;
							
							// Determine percentage
							float percentage = 100.0f * treblegain / EQView.MAXGAIN;
							if(treblegain != currentEffectData.mTrebleGain)
							{
								isDirty = true;
								isTrebleEdited = true;

								currentEffectData.mTrebleLevel = percentage;
								currentEffectData.mTrebleGain = treblegain;
								
								if(trebleValueText != null)
								{
									trebleValueText.setText(Utils.formatRounded(currentEffectData.mTrebleGain));
								}

								if(eqView != null)
								{
									// Just update the treble band as mixed
									eqView.setTrebleSyncGain(currentEffectData.mTrebleGain , true);
									float[] gains = eqView.getEQGains();
									currentEffectData.mGains = gains.clone();
									savedEqGains = gains.clone();
									
									// Save the custom EQ gains
									PreferencesUtils.setCustomEqGains(getContext(), deviceId, savedEqGains);
								}
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch(View v)
					{
						if(eqView!=null)
						{
							eqView.setBassTrebleRef() ;
							eqView.setShadow(false, true);
							eqView.setTrebleSync(true, true);
						}
					}
					
					@Override
					public void onStopTrackingTouch(View v)
					{
						if(eqView!=null)
						{
							eqView.setShadow(true, true);
							eqView.setTrebleSync(false, true);
						}
						// Check if preset needs updating
						if((currentEffectData.mEqPreset != null && !currentEffectData.mEqPreset.equalsIgnoreCase("CustomEQ")))
						{
							float[] presetGains = SbxEffectsManager.SbxEqualizer.getPresetGains(getContext(), SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), currentEffectData.mEqPreset));
							if(presetGains != null && !Arrays.equals(presetGains, currentEffectData.mGains))
							{
								// Update the selected preset to CustomEQ
								currentEffectData.mEqPreset = "CustomEQ";
								currentEffectData.audiophileStrength = SbxEffectsManager.SbxEqualizer.getAudiophileStrength(getContext(), currentEffectData.mEqPreset);
								currentEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetId(getContext(), currentEffectData.mEqPreset);
								// Update spinner
								if(eqPresetSpinner!=null)
								{
									eqPresetSpinner.setAdapter(eqPresetAdapter);
									eqPresetSpinner.setSelection(SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), currentEffectData.mEqPreset));
								}
							}
						}
						// Save changes
						saveEffectData();
					}
					
					@Override
					public void onTouchDown(View v)
					{
						if(uiHandler != null)
						{
							uiHandler.removeMessages(MSG_FADE_IN);
							uiHandler.removeMessages(MSG_FADE_OUT);
							uiHandler.sendEmptyMessage(MSG_FADE_IN);
						}
						onEqSub2Clicked();
					}
					
					@Override
					public void onTouchUp(View v)
					{
						if(uiHandler != null)
						{
							uiHandler.removeMessages(MSG_FADE_IN);
							uiHandler.removeMessages(MSG_FADE_OUT);
							uiHandler.sendEmptyMessageDelayed(MSG_FADE_OUT, 1000);
						}
					}
				});
			if(EQView.USE_HALF_STEP)
			{
				// Set the max value of the SeekBar to be 2x maxgain
				trebleSeekBar.setMaxValue((int)EQView.MAXGAIN * 2, true);
			}
			else
			{
				// Set the max value of the SeekBar to be maxgain
				trebleSeekBar.setMaxValue((int)EQView.MAXGAIN, true);
			}
			trebleSeekBar.setColor(-16711681);
			trebleSeekBar.setSecondaryColor(-16521240);
			if(!isFragmentMode)
			{
				trebleSeekBar.setCtrlPointResource(R.drawable.svg_slider_adjust);
			}
			String trebleMinString = String.valueOf((int)-EQView.MAXGAIN);
			String trebleMaxString = String.valueOf((int)EQView.MAXGAIN); 
			
			if(trebleMinLabel !=null) trebleMinLabel.setText(trebleMinString);
			if(trebleMaxLabel !=null) trebleMaxLabel.setText(trebleMaxString);
		}
		
		if(crystalizerDial != null)
		{
			crystalizerDial.setOnSeekBarChangeListener(
				new DialSeekBarView.OnSeekBarChangeListener()
				{
					// Cut-offs that split progress into three levels: below thresholds[1] is level
					// 0, below thresholds[2] is level 1, otherwise level 2. The defaults are 33
					// and 66. onStartTrackingTouch swaps in a set based on the current level, and
					// any progress report without an active touch returns to the defaults.
					private int[] thresholds = {0, 33, 66};
					private int[] defaultThresholds = {0, 33, 66};
					
					@Override
					public void onProgressChanged(View v, int progress, boolean fromUser, boolean touchActive)
					{
						if(fromUser)
						{
							float dialValue = 0;
							float levelValue = 0;
							if(progress > 100) progress = 100;
							if(progress < 0) progress = 0;
							
							dialValue = ((float)progress / 100.0f);
							
							if(!touchActive)
							{
								thresholds = defaultThresholds;
							}
							
							// Determine level value
							if(progress < thresholds[1])
							{
								// Level 0 stores strength 0, level 1 stores 0.65 and level 2
								// stores 0.8, replacing the fraction computed above.
								dialValue = 0.0f;
							}
							else if(progress < thresholds[2])
							{
								dialValue = 0.65f;
							}
							else
							{
								dialValue = 0.8f;
							}
							
							// Set level value
							levelValue = dialValue;
							
							// Work happens only when the level changes, so dragging within one
							// level does not mark the data dirty or restyle the dial. Enabled
							// follows a strength above 0.
							if(levelValue != currentEffectData.mCrystalizerStrength)
							{
								isDirty = true;
								// Set level value
								currentEffectData.mCrystalizerStrength = levelValue;
								// Set enable state
								currentEffectData.mCrystalizerEnabled = (levelValue > 0.0f);
								
								if(crystalizerLevelText != null)
								{
									if(progress < thresholds[1])//OFF
									{
										if(crystalizerDial != null) crystalizerDial.setColor(-14309977);
										crystalizerLevelText.setText("0");
										if(crystalizerLabelText!=null)
										{
											crystalizerLabelText.setText(R.string.crystalizer_0);
										}
									}
									else if(progress < thresholds[2])
									{
										if(crystalizerDial != null) crystalizerDial.setColor(-13976386);
										crystalizerLevelText.setText("1");
										if(crystalizerLabelText!=null)
										{
											crystalizerLabelText.setText(R.string.crystalizer_1);
										}
									}
									else
									{
										if(crystalizerDial != null) crystalizerDial.setColor(-13577001);
										crystalizerLevelText.setText("2");
										if(crystalizerLabelText!=null)
										{
											crystalizerLabelText.setText(R.string.crystalizer_2);
										}
									}
								}
							}
						}
					}
					
					// Picks drag cut-offs around the current detent. From detent 0, progress 16
					// reaches level 1 and 58 reaches level 2. From detent 50, below 42 turns it
					// off and 58 or more reaches level 2. From detent 100, below 84 drops to level
					// 1 and below 42 to off. The current level is read from the stored strength
					// with the same 65 and 80 boundaries used in updateViewsFromEffectData.
					@Override
					public void onStartTrackingTouch(View v)
					{
						// Apply hysteresis
						float levelValue = currentEffectData.mCrystalizerStrength * 100.0f;
						if(levelValue < 65.0f)
						{
							thresholds = new int[] {0, 16, 58};
						}
						else if(levelValue < 80.0f)
						{
							thresholds = new int[] {0, 42, 58};
						}
						else
						{
							thresholds = new int[] {0, 42, 84};
						}							
					}
					
					// Saves first, then snaps the dial to the detent of the stored strength. If
					// saveEffectData reset the copy because no device is connected, the dial snaps
					// to the restored value.
					@Override
					public void onStopTrackingTouch(View v)
					{
						float progress = 0;
						// Save effect data
						saveEffectData();
						
						if(crystalizerDial != null)
						{
							float levelValue = (currentEffectData.mCrystalizerStrength * 100.0f);
							
							//OFF
							if(levelValue < 65.0f)
							{
								progress = 0;
							}
							else if(levelValue < 80.0f)
							{
								progress = 50;
							}
							else
							{
								progress = 100;
							}
							
							crystalizerDial.setProgress((int)progress, (int)progress, true);
						}
					}
					
					// Dials take no part in the overlay fade.
					@Override
					public void onTouchDown(View v)
					{
					}
					
					@Override
					public void onTouchUp(View v)
					{
					}
				});
				
			// Setting max for progress
			crystalizerDial.setMaxValue(100);
						
			crystalizerDial.setColor(-16730881);
			
			if(!isFragmentMode)
			{
				crystalizerDial.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				crystalizerDial.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
		}
		
		if(surroundDial != null)
		{
			surroundDial.setOnSeekBarChangeListener(
				new DialSeekBarView.OnSeekBarChangeListener()
				{
					private int[] thresholds = {0, 33, 66};
					private int[] defaultThresholds = {0, 33, 66};
					
					// Same level logic as the crystalizer dial. Surround stores strengths 0, 0.33
					// and 0.66 and also sets mSurroundMode to the level number 0, 1 or 2.
					@Override
					public void onProgressChanged(View v, int progress, boolean fromUser, boolean touchActive)
					{
						if(fromUser)
						{
							float dialValue = 0;
							float stepValue = 0;
							if(progress > 100) progress = 100;
							if(progress < 0) progress = 0;
							
							dialValue = ((float)progress / 100.0f);
							
							if(!touchActive)
							{
								thresholds = defaultThresholds;
							}
							
							// Determine level value
							if(progress < thresholds[1])//OFF
							{
								dialValue = 0.0f;
								stepValue = 0;
							}
							else if(progress < thresholds[2])
							{
								dialValue = 0.33f;
								stepValue = 1;
							}
							else
							{
								dialValue = 0.66f;
								stepValue = 2;
							}
							
							// Compared against the stored strength, so dragging within one level
							// writes nothing.
							if(dialValue != currentEffectData.mSurroundStrength)
							{
								isDirty = true;
								// Set level value
								currentEffectData.mSurroundStrength = dialValue;
								currentEffectData.mSurroundMode = stepValue;
								// Set enable state
								currentEffectData.mSurroundEnabled = (dialValue > 0.0f);
								
								if(surroundLevelText != null)
								{
									if(progress < thresholds[1])//OFF
									{
										if(surroundDial != null) surroundDial.setColor(-14309977);
										surroundLevelText.setText("0");
										if(surroundLabelText!=null)
										{
											surroundLabelText.setText(R.string.surround_0);
										}
									}
									else if(progress < thresholds[2])
									{
										if(surroundDial != null) surroundDial.setColor(-13976386);
										surroundLevelText.setText("1");
										if(surroundLabelText!=null)
										{
											surroundLabelText.setText(R.string.surround_1);
										}
									}
									else
									{
										if(surroundDial != null) surroundDial.setColor(-13577001);
										surroundLevelText.setText("2");
										if(surroundLabelText!=null)
										{
											surroundLabelText.setText(R.string.surround_2);
										}
									}
								}
							}
						}
					}
					
					// Same cut-off sets as the crystalizer dial, chosen from the surround strength
					// with 33 and 66 as the level boundaries.
					@Override
					public void onStartTrackingTouch(View v)
					{
						// Apply hysteresis
						float levelValue = currentEffectData.mSurroundStrength * 100.0f;
						if(levelValue < 33.0f)
						{
							thresholds = new int[] {0, 16, 58};
						}
						else if(levelValue < 66.0f)
						{
							thresholds = new int[] {0, 42, 58};
						}
						else
						{
							thresholds = new int[] {0, 42, 84};
						}							
					}
					
					// Saves, then snaps to detent 0, 50 or 100 from the stored surround strength.
					@Override
					public void onStopTrackingTouch(View v)
					{
						float progress = 0;
						// Save effect data
						saveEffectData();
						
						if(surroundDial != null)
						{
							float levelValue = (currentEffectData.mSurroundStrength * 100.0f);
							
							if(levelValue < 33.0f)//OFF
							{
								progress = 0;
							}
							else if(levelValue < 66.0f)
							{
								progress = 50;
							}
							else
							{
								progress = 100;
							}
							
							surroundDial.setProgress((int)progress, (int)progress, true);
						}
					}
					
					@Override
					public void onTouchDown(View v)
					{
					}
					
					@Override
					public void onTouchUp(View v)
					{
					}
				});
				
			// Setting max for progress
			surroundDial.setMaxValue(100);
							
			surroundDial.setColor(-13243410);
			
			if(!isFragmentMode)
			{
				surroundDial.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				surroundDial.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
		}
		
		if(dialogPlusDial != null)
		{
			dialogPlusDial.setOnSeekBarChangeListener(
				new DialSeekBarView.OnSeekBarChangeListener()
				{
					private int[] thresholds = {0, 33, 66};
					private int[] defaultThresholds = {0, 33, 66};
					
					// Same level logic as the crystalizer dial, storing dialog plus strengths 0,
					// 0.5 and 1.0.
					@Override
					public void onProgressChanged(View v, int progress, boolean fromUser, boolean touchActive)
					{
						if(fromUser)
						{
							float dialValue = 0;
							float levelValue = 0;
							if(progress > 100) progress = 100;
							if(progress < 0) progress = 0;
							
							dialValue = ((float)progress / 100.0f);
							
							if(!touchActive)
							{
								thresholds = defaultThresholds;
							}
							
							// Determine level value
							if(progress < thresholds[1])
							{
								dialValue = 0.0f;
							}
							else if(progress < thresholds[2])
							{
								dialValue = 0.5f;
							}
							else
							{
								dialValue = 1.0f;
							}
							
							// Set level value
							levelValue = dialValue;
							
							if(levelValue != currentEffectData.mDialogPlusStrength)
							{
								isDirty = true;
								// Set level value
								currentEffectData.mDialogPlusStrength = levelValue;
								// Set enable state
								currentEffectData.mDialogPlusEnabled = (levelValue > 0.0f);
								
								if(dialogPlusLevelText != null)
								{
									if(progress < thresholds[1])//OFF
									{
										dialogPlusDial.setColor(-16751988);
										dialogPlusLevelText.setText("0");
										if(dialogPlusLabelText!=null)
										{
											dialogPlusLabelText.setText(R.string.dialogplus_0);
										}
									}
									else if(progress < thresholds[2])
									{
										dialogPlusDial.setColor(-16742721);
										dialogPlusLevelText.setText("1");
										if(dialogPlusLabelText!=null)
										{
											dialogPlusLabelText.setText(R.string.dialogplus_1);
										}
									}
									else
									{
										dialogPlusDial.setColor(-16738087);
										dialogPlusLevelText.setText("2");
										if(dialogPlusLabelText!=null)
										{
											dialogPlusLabelText.setText(R.string.dialogplus_2);
										}
									}
								}
							}
						}
					}
					
					// Same cut-off sets, chosen with 50 and 100 as the level boundaries.
					@Override
					public void onStartTrackingTouch(View v)
					{
						// Apply hysteresis
						float levelValue = (currentEffectData.mDialogPlusStrength * 100.0f);
						if(levelValue < 50.0f)
						{
							thresholds = new int[] {0, 16, 58};
						}
						else if(levelValue < 100.0f)
						{
							thresholds = new int[] {0, 42, 58};
						}
						else
						{
							thresholds = new int[] {0, 42, 84};
						}							
					}
					
					@Override
					public void onStopTrackingTouch(View v)
					{
						float progress = 0;
						// Save effect data
						saveEffectData();
						
						if(dialogPlusDial != null)
						{
							float levelValue = (currentEffectData.mDialogPlusStrength * 100.0f);
							
							if(levelValue < 50.0f)//OFF
							{
								progress = 0;
							}
							else if(levelValue < 100.0f)
							{
								progress = 50;
							}
							else
							{
								progress = 100;
							}
							
							dialogPlusDial.setProgress((int)progress, (int)progress, true);
						}
					}
					
					@Override
					public void onTouchDown(View v)
					{
					}
					
					@Override
					public void onTouchUp(View v)
					{
					}
				});
				
			// Setting max for progress
			dialogPlusDial.setMaxValue(100);
			
			dialogPlusDial.setColor(-16730881);
			
			if(!isFragmentMode)
			{
				dialogPlusDial.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);
				dialogPlusDial.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
		}
		
		if(eqView != null)
		{
			// Returns false so the EQView still receives the event. Lifting a finger from the
			// curve calls onEqSub2Clicked.
			eqView.setOnTouchListener(
				new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if(event.getAction() == MotionEvent.ACTION_UP)
						{
							onEqSub2Clicked();
						}
						return false;
					}
				});
			
			eqView.setValueChangedListener(
				new EQView.ValueChangedListener()
				{
					// Acts only when the new gains differ from the working copy, and stores clones
					// in the working copy and preferences. It then reads the curve's bass and
					// treble sync gains, clips them to ±MAXGAIN and moves both sliders to match;
					// under half steps a sync gain of -2.5 dB gives progress -5. The save happens
					// when tracking stops, not here.
					@Override
					public void onEQValueChanged(View v, float[] oldvalues, float[] newvalues, boolean fromUser, boolean touchActive)
					{
						if(newvalues != null && !Arrays.equals(newvalues, currentEffectData.mGains))
						{
							isDirty = true;
							isEqGainsEdited = true;
							
							currentEffectData.mGains = newvalues.clone();
							savedEqGains = newvalues.clone();
							
							PreferencesUtils.setCustomEqGains(getContext(), deviceId, savedEqGains);								
							// Update bass and treble percentages
							if(bassSeekBar!=null)
							{
								float bassGain = eqView.getBassSyncGain();
								// Clip gain
								if(bassGain > EQView.MAXGAIN) bassGain = EQView.MAXGAIN;
								if(bassGain < -EQView.MAXGAIN) bassGain = -EQView.MAXGAIN;
								// Determine percentage
								float percentage = 100.0f * bassGain / EQView.MAXGAIN;
								// Set effect value
								currentEffectData.mBassLevel = percentage;
								currentEffectData.mBassGain = bassGain;

								Log.debug(TAG, "mCurEffectData.mBassGain " + currentEffectData.mBassGain);
								// Update view
								if(EQView.USE_HALF_STEP)
								{
									// Half dB steps
									bassSeekBar.setProgress(Utils.roundToInt(currentEffectData.mBassGain * 2));
								}
								else
								{
									bassSeekBar.setProgress(Utils.roundToIntFine(currentEffectData.mBassGain));
								}
								if(bassValueText!=null)
								{
									bassValueText.setText(Utils.formatRounded(currentEffectData.mBassGain));
								}
							}
							
							if(trebleSeekBar != null)
							{
								float trebleGain = eqView.getTrebleSyncGain();
								// Clip gain
								if(trebleGain > EQView.MAXGAIN) trebleGain = EQView.MAXGAIN;
								if(trebleGain < -EQView.MAXGAIN) trebleGain = -EQView.MAXGAIN;
								// Determine percentage
								float percentage = 100.0f * trebleGain / EQView.MAXGAIN;
								// Set effect value
								currentEffectData.mTrebleLevel = percentage;
								currentEffectData.mTrebleGain = trebleGain;
								Log.debug(TAG, "mCurEffectData.mTrebleGain " + currentEffectData.mTrebleGain);

								// Update view
								if(EQView.USE_HALF_STEP)
								{
									// Half dB steps
									trebleSeekBar.setProgress(Utils.roundToInt(currentEffectData.mTrebleGain * 2));
								}
								else
								{
									trebleSeekBar.setProgress(Utils.roundToIntFine(currentEffectData.mTrebleGain));
								}
								
								if(trebleValueText != null)
								{
									trebleValueText.setText(Utils.formatRounded(currentEffectData.mTrebleGain));
								}
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch(View v)
					{
					}
					
					// Same preset check as the sliders, followed by the save.
					@Override
					public void onStopTrackingTouch(View v)
					{
						// Check if preset needs updating
						if((currentEffectData.mEqPreset != null && !currentEffectData.mEqPreset.equalsIgnoreCase("CustomEQ")))
						{
							float[] presetGains = SbxEffectsManager.SbxEqualizer.getPresetGains(getContext(), SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), currentEffectData.mEqPreset));
							if(presetGains != null && !Arrays.equals(presetGains, currentEffectData.mGains))
							{
								// Update the selected preset to CustomEQ
								currentEffectData.mEqPreset = "CustomEQ";
								currentEffectData.audiophileStrength = SbxEffectsManager.SbxEqualizer.getAudiophileStrength(getContext(), currentEffectData.mEqPreset);
								currentEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetId(getContext(), currentEffectData.mEqPreset);
								// Update spinner
								if(eqPresetSpinner!=null)
								{
									eqPresetSpinner.setAdapter(eqPresetAdapter);
									eqPresetSpinner.setSelection(SbxEffectsManager.SbxEqualizer.getPresetIndex(getContext(), currentEffectData.mEqPreset));
								}
							}
						}							
						// Save changes
						saveEffectData();
					}
					
					@Override
					public void onTouchDown(View v)
					{
						if(uiHandler != null)
						{
							uiHandler.removeMessages(MSG_FADE_IN);
							uiHandler.removeMessages(MSG_FADE_OUT);
							uiHandler.sendEmptyMessage(MSG_FADE_IN);
						}
						onEqSub2Clicked();
					}
					
					@Override
					public void onTouchUp(View v)
					{
						if(uiHandler != null)
						{
							uiHandler.removeMessages(MSG_FADE_IN);
							uiHandler.removeMessages(MSG_FADE_OUT);
							uiHandler.sendEmptyMessageDelayed(MSG_FADE_OUT, 1000);
						}
					}
				});
		}
		
		if(eqPresetSpinner != null)
		{
			// Embedded mode only. Reads Spinner's private mPopup by reflection and, when it is a
			// ListPopupWindow, limits the dropdown to 240 dp. Any failure, such as a missing field
			// or a popup of another type, is caught as Throwable and only logged.
			if(!isFragmentMode)
			{
				// Hack to resize the dropdown height through reflection
				try
				{
					final Field popup = Spinner.class.getDeclaredField("mPopup");
					popup.setAccessible(true);
					// Get private mPopup member variable and try cast to ListPopupWindow
					final ListPopupWindow popupWindow = (ListPopupWindow) popup.get(eqPresetSpinner);
					// Set popupWindow height to 240dp
					popupWindow.setHeight((int) Utils.dipToPixels(240));
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
			}
			
			// The code treats a list position as the preset position passed to getPresetKey and
			// getPresetGains.
			eqPresetAdapter = new ArrayAdapter<String>(getContext(), R.layout.eq_spinner_view, android.R.id.text1, SbxEffectsManager.SbxEqualizer.labels)
			{
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent)
				{
					// Dropdown rows are centered, drawn on the list_item_highlight background in
					// sans-serif-light, with a shadow of radius 2 offset 2 px down.
					View view = super.getDropDownView(position, convertView, parent);

					// Style the dropdown text
					if(view != null && view instanceof TextView)
					{
						((TextView)view).setGravity(Gravity.CENTER);
						((TextView)view).setBackgroundResource(R.drawable.list_item_highlight);
	
						((TextView)view).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
						// Fragment mode sizes text from the font_15 dimension in pixels. Embedded
						// mode uses setTextSize(15), which is in scaled pixels.
						if(isFragmentMode)
						{
							((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
						}
						else
						{
							((TextView)view).setTextSize(15);
						}
						((TextView)view).setShadowLayer(2, 0, 2, 0x80000000);
					}
					
					return view;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					// The closed spinner shows the label plus a small icon for the preset key at
					// that position.
					View view = super.getView(position, convertView, parent);
					
					// Style the selected item text
					if(view != null)
					{
						TextView text1 = (TextView)view.findViewById(android.R.id.text1);
						if(text1 != null)
						{
							if(isFragmentMode)
							{
								text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
							}
							else
							{
								text1.setTextSize(15);
							}
						}
						ImageView spinnerIcon = (ImageView)view.findViewById(R.id.spinner_icon);
						if(spinnerIcon != null)
						{
							spinnerIcon.setImageResource(SbxEffectsManager.SbxEqualizer.getSmallIconResId(getContext(), SbxEffectsManager.SbxEqualizer.getPresetKey(getContext(), position)));
						}
					}
					return view;
				}					
			};
			eqPresetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			eqPresetSpinner.setAdapter(eqPresetAdapter);
			// A touch down on the spinner calls onEqSub2Clicked before the list opens. Returning
			// false keeps normal spinner handling.
			eqPresetSpinner.setOnTouchListener(
				new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if(event.getAction() == MotionEvent.ACTION_DOWN)
						{
							onEqSub2Clicked();
						}
						return false;
					}
				});
			eqPresetSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
				{
					// Spinner also reports programmatic selections and its first layout, so the
					// comparison with the current preset key keeps those from marking the data
					// dirty. A new preset loads its gains: "CustomEQ" reloads the saved custom
					// gains from preferences, and any other key uses the preset's gains for that
					// position. The working copy, grid, curve and sliders are updated, then the
					// change is saved.
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						Log.debug(TAG, "[onItemSelected] " + parent.getItemAtPosition(position).toString() + " pos :" + String.valueOf(position));
						String selected = SbxEffectsManager.SbxEqualizer.getPresetKey(getContext(), position);
						if(selected != null && !selected.equalsIgnoreCase(currentEffectData.mEqPreset))
						{
							isDirty = true;
							isEqGainsEdited = true;
							
							float[] newvalues;
							// Handle loading custom EQ preset
							if(selected != null && selected.equalsIgnoreCase("CustomEQ"))
							{
								// Custom gains come back from preferences under deviceId. Bass and
								// treble are first taken from the BASS_INDEX and TREBLE_INDEX
								// bands, then replaced below by the curve's sync gains when the
								// sliders exist.
								savedEqGains = PreferencesUtils.getCustomEqGains(getContext(), deviceId);
								
								newvalues = savedEqGains.clone();
								
								// Load bass and treble values
								currentEffectData.mBassGain = newvalues[EQView.BASS_INDEX];
								currentEffectData.mTrebleGain = newvalues[EQView.TREBLE_INDEX];
								currentEffectData.mBassLevel = (newvalues[EQView.BASS_INDEX] * 100.0f / EQView.MAXGAIN);
								currentEffectData.mTrebleLevel = (newvalues[EQView.TREBLE_INDEX] * 100.0f / EQView.MAXGAIN);
							}
							else
							{
								newvalues = SbxEffectsManager.SbxEqualizer.getPresetGains(getContext(), position);
							}
							
							currentEffectData.mGains = newvalues.clone();
							currentEffectData.mEqPreset = selected;
							currentEffectData.audiophileStrength = SbxEffectsManager.SbxEqualizer.getAudiophileStrength(getContext(), currentEffectData.mEqPreset);
							currentEffectData.mEqPresetIndex = SbxEffectsManager.SbxEqualizer.getPresetId(getContext(), currentEffectData.mEqPreset);
							refreshVoicingList();
							if(eqView!=null)
							{
								eqView.setEQGains(newvalues, true);
							}
							
							if(bassSeekBar!=null)
							{
								float bassGain = eqView.getBassSyncGain();
								// Clip gain
								if(bassGain > EQView.MAXGAIN) bassGain = EQView.MAXGAIN;
								if(bassGain < -EQView.MAXGAIN) bassGain = -EQView.MAXGAIN;
								// Determine percentage
								float percentage = 100.0f * bassGain / EQView.MAXGAIN;
								// Set effect value
								currentEffectData.mBassLevel = percentage;
								currentEffectData.mBassGain = bassGain;

								Log.debug(TAG, "Spinner mCurEffectData.mBassGain " + currentEffectData.mBassGain);
								// Update view
								if(EQView.USE_HALF_STEP)
								{
									// Half dB steps
									bassSeekBar.setProgress(Utils.roundToInt(currentEffectData.mBassGain * 2));
								}
								else
								{
									bassSeekBar.setProgress(Utils.roundToIntFine(currentEffectData.mBassGain));
								}
								if(bassValueText!=null)
								{
									bassValueText.setText(Utils.formatRounded(currentEffectData.mBassGain));
								}
							}
							if(trebleSeekBar != null)
							{
								float trebleGain = eqView.getTrebleSyncGain();
								// Clip gain
								if(trebleGain > EQView.MAXGAIN) trebleGain = EQView.MAXGAIN;
								if(trebleGain < -EQView.MAXGAIN) trebleGain = -EQView.MAXGAIN;
								// Determine percentage
								float percentage = 100.0f * trebleGain / EQView.MAXGAIN;
								// Set effect value
								currentEffectData.mTrebleLevel = percentage;
								currentEffectData.mTrebleGain = trebleGain;

								Log.debug(TAG, "Spinner mCurEffectData.mTrebleGain " + currentEffectData.mTrebleGain);
								// Update view
								if(EQView.USE_HALF_STEP)
								{
									// Half dB steps
									trebleSeekBar.setProgress(Utils.roundToInt(currentEffectData.mTrebleGain * 2));
								}
								else
								{
									trebleSeekBar.setProgress(Utils.roundToIntFine(currentEffectData.mTrebleGain));
								}
								
								if(trebleValueText != null)
								{
									trebleValueText.setText(Utils.formatRounded(currentEffectData.mTrebleGain));
								}
							}

							// Save changes
							saveEffectData();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
					}	
				});
		}
		// The revert button and the revert menu items all end in revertToProfile.
		if(revertButton!=null)
		{
			revertButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						revertToProfile();	
					}
				});
		}
		
		// Fills every view from the working copy before the pager is rebuilt and the tab selected.
		updateViewsFromEffectData(currentEffectData);
		
		// Initialize profile effect data source
		initDataSource(true);
		
		// Sanity check the tab
		if(tab < 0 || tab >= 4) tab = 0;
		currentPosition = position;
		
		// The saved tab has already been forced into 0 to 3, falling back to the EQ page.
		selectTabIfNeeded(tab);
		
		// Only a hosted fragment contributes to the options menu.
		if (isFragmentMode) setHasOptionsMenu(true);
		
		try
		{
			if(listener != null)
			{
				if(isEditMode)
				{
					// In edit mode the title is the personal profile name, otherwise the card
					// title at currentPosition. A bad index is caught and leaves the title
					// unchanged.
					listener.onTitleChanged(getContext().getResources().getString(R.string.personal_sound1));
				}
				else
				{
					listener.onTitleChanged(SbxCardsManager.SbxProfileMainCards.titles.get(currentPosition));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Initialization is marked done last, so any page-selection callback arriving during setup
		// sees isInitialized false and runs.
		isInitialized = true;
		isFreshStart = false;
		isRestoring = false;
	}

	@Override
	public void onAttach(Activity activity)
	{
		Log.error(TAG, "[onAttach]");
		super.onAttach(activity);
	}

	/**
	 * Only recomputes the stored sizes. Views and the layout flags set in onActivityCreated are
	 * not rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.error(TAG, "[onConfigurationChanged]");
		super.onConfigurationChanged(newConfig);
		
		// Update orientation
		updateOrientation();
	}
		
	/**
	 * No context items are handled. Returning false lets other handlers process the item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Log.error(TAG, "[onContextItemSelected]");
		
		if(item != null)
		{
			int itemID = item.getItemId();
			switch(itemID)
			{
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * Runs before any view exists. Besides clearing state, it flags multi-window when the
	 * configuration reports exactly 480 × 640 dp and both sizes in pixels are smaller than the
	 * display metrics. At density 2, 960 × 1280 against a 1440 × 2560 display sets isMultiWindow.
	 * updateOrientation then fills the window size.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.error(TAG, "[onCreate]");
		if (isFragmentMode) super.onCreate(savedInstanceState);
		
		// Initialize state
		isInitialized = false;
		isMultiWindow = false;
		
		/**
		 * Detect multi-window mode.
		 */
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int dmWidth = dm.widthPixels;
		int dmHeight = dm.heightPixels;
		Log.debug(TAG, "[onCreate] metrics " + dm.widthPixels + "x" + dm.heightPixels);
		Configuration config = getContext().getResources().getConfiguration();
		int widthPx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, dm) + 0.5f);
		int heightPx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, dm) + 0.5f);
		Log.debug(TAG, "[onCreate] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && config.screenWidthDp == 480 && config.screenHeightDp == 640)
		{
			if(widthPx < dmWidth && heightPx < dmHeight)
			{
				// Multi-Window mode
				Log.debug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
				isMultiWindow = true;
			}
		}
		
		// Update screen size and orientation
		updateOrientation();
		Log.debug(TAG, "[onCreate] Window screensize " + screenWidth + "x" + screenHeight);
	}
		
	/**
	 * Builds no menu. A non-null view returns at once, and a menuInfo that is not an
	 * AdapterContextMenuInfo is logged.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		Log.error(TAG, "[onCreateContextMenu]");
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			if(v != null)
			{
				return;
			}
		}
		catch(ClassCastException e)
		{
			Log.errorWithCause(TAG, "bad menuInfo", e);
			return;
		}

		Log.verbose(TAG, "[onCreateContextMenu] invalid item.");
	}

	/**
	 * Inflates the same revert menu the toolbar uses and applies its visibility at once through
	 * onPrepareOptionsMenu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, null);
		inflater.inflate(R.menu.prostudio_actionmode, menu);
		this.optionsMenu = menu;
		if(this.optionsMenu != null) onPrepareOptionsMenu(this.optionsMenu);
	}

	/**
	 * Both modes inflate the same layout without attaching it. Embedded mode also keeps the
	 * container as the lookup root for onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.error(TAG, "[onCreateView]");
		View view;
		
		if(isFragmentMode)
		{
			parentView = null;
			view = inflater.inflate(R.layout.fragment_prostudio, container, false);
		}
		else
		{
			parentView = container;
			view = inflater.inflate(R.layout.fragment_prostudio, container, false);
		}
		return view;
	}

	/**
	 * Clears message codes 0 to 5, covering every code this class posts, so no fade step runs
	 * after destruction. It then hides revert and drops the view and context references.
	 */
	@Override
	public void onDestroy()
	{
		// Remove all pending messages
		if(uiHandler != null)
		{
			for(int i = 0; i < 6; i++)
			{
				uiHandler.removeMessages(i);
			}
		}
		
		hideRevertFrame();
		
		// Release references
		parentView = null;
		context = null;		

		Log.error(TAG, "[onDestroy]");
		if (isFragmentMode) super.onDestroy();
	}
	
	@Override
	public void onDestroyView()
	{
		Log.error(TAG, "[onDestroyView]");
		super.onDestroyView();
	}
	
	@Override
	public void onDetach()
	{
		Log.error(TAG, "[onDetach]");
		super.onDetach();
	}
	
	/**
	 * Toolbar clicks also arrive here through setupToolbarMenu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.prostudio_revert:
			revertToProfile();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Clears the toolbar menu and stops listening for refreshes while paused. The edited flags
	 * reset, but isDirty and the working copy remain.
	 */
	@Override
	public void onPause()
	{
		Log.error(TAG, "[onPause]");
		if (isFragmentMode) super.onPause();
		
		clearToolbarMenu();
		
		unregisterRefreshReceiver();
		
		isEqGainsEdited = false;
		isBassEdited = false;
		isTrebleEdited = false;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		if(menu != null)
		{
			// Shown only when there is no toolbar. With a toolbar, updateRevertMenuItem shows the
			// toolbar's copy, so revert never appears twice.
			if(isEditMode && toolbar == null)
			{
				// Enable revert menu item
				MenuItem revert = menu.findItem(R.id.prostudio_revert);
				if(revert != null) revert.setVisible(true);
			}
			else
			{
				// Disable revert menu item
				MenuItem revert = menu.findItem(R.id.prostudio_revert);
				if(revert != null) revert.setVisible(false);
			}
		}
	}
	
	/**
	 * Refetches the device so later reads use the manager's current device. It also makes the
	 * range labels fully visible, starts listening for refreshes, and rebuilds the toolbar menu
	 * and the voicing grid.
	 */
	@Override
	public void onResume()
	{
		Log.error(TAG, "[onResume]");
		if (isFragmentMode) super.onResume();
		
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		
		// Show idle state
		if(uiHandler != null)
		{
			uiHandler.removeMessages(MSG_FADE_IN);
			uiHandler.removeMessages(MSG_FADE_OUT);
			uiHandler.sendEmptyMessage(MSG_FADE_IN);
		}
		
		registerRefreshReceiver();
		
		setupToolbarMenu();
		
		refreshVoicingList();
	}

	/**
	 * Only position, tab and the two mode flags go into the bundle. The effect data survives
	 * through the static mirror, which onActivityCreated reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save position
		outState.putInt(KEY_POSITION, currentPosition);
		outState.putInt(KEY_TAB, currentTab);
		outState.putBoolean(KEY_ACTIONMODE, actionMode != null);
		outState.putBoolean(KEY_EDITMODE, isEditMode);
		Log.error(TAG, "[onSaveInstanceState]");
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		Log.error(TAG, "[onStart]");
		if (isFragmentMode) super.onStart();
	}
	
	/**
	 * Like onDestroy, removes pending fade steps and hides revert whenever the fragment stops.
	 */
	@Override
	public void onStop()
	{
		Log.error(TAG, "[onStop]");
		if (isFragmentMode) super.onStop();
		
		// Remove all pending messages
		if(uiHandler != null)
		{
			for(int i = 0; i < 6; i++)
			{
				uiHandler.removeMessages(i);
			}
		}
		hideRevertFrame();
	}
	
	// ViewHolder for a voicing item.
	public class VoicingHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public TextView itemText;
		public ImageView voicingButton;
		
		/**
		 * The whole item is clickable and handles its own clicks. item_text receives the voicing
		 * title in onBindViewHolder.
		 */
		public VoicingHolderItem(View v)
		{
			super(v);
			v.setClickable(true);
			v.setOnClickListener(this);
			
			itemText = (TextView) v.findViewById(R.id.item_text);
			voicingButton = (ImageView) v.findViewById(R.id.voicing_button);
		}
		
		/**
		 * The adapter position is used directly as the EQ preset index. Clicks are refused when no
		 * device is connected. Only indices 0 to 3 enable the EQ and save. The work runs while
		 * holding the lock on VoicingCards.codeNames.
		 */
		@Override
		public void onClick(View v)
		{
			Log.debug(TAG, "getPosition : " + this.getPosition());
			try
			{
				if(deviceManager != null)
				{
					if (deviceManager.isConnected())
					{
						synchronized (SbxCardsManager.VoicingCards.codeNames)
						{
							// The clicked position becomes both selectedVoicingIndex and the
							// preset index, followed by the same steps as onEqSub1Clicked.
							selectedVoicingIndex = this.getPosition();
							
							currentEffectData.mEqPresetIndex = selectedVoicingIndex;
							isDirty = true;
							if(voicingAdapter != null) voicingAdapter.notifyDataSetChanged();
							switch (currentEffectData.mEqPresetIndex)
							{
								case 0:
									currentEffectData.mEqEnabled = true;
									saveEffectData();
									break;
								case 1:
									currentEffectData.mEqEnabled = true;
									saveEffectData();
									break;
								case 2:
									currentEffectData.mEqEnabled = true;
									saveEffectData();
									break;
								case 3:
									currentEffectData.mEqEnabled = true;
									saveEffectData();
									break;
							}
							refreshVoicingList();
							Log.debug(TAG, "position : " + this.getPosition());
						}
					}
					else
					{
						MainActivity.showDeviceNotConnected(getActivity());
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Supplies one view type and one item per voicing card. Each bind sets the item's title and,
	 * when the EQ is enabled with a preset index from 0 to 63, marks the item whose position
	 * matches.
	 */
	public class VoicingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private Context context;
		
		public VoicingAdapter(Context context)
		{
			this.context = context;
		}
		
		@Override
		public int getItemCount()
		{
			// An exception from getCount is logged, and the grid shows no items.
			try
			{
				return SbxCardsManager.VoicingCards.getCount();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}
		
		@Override
		public long getItemId(int position)
		{
			return super.getItemId(position);
		}
		
		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}
		
		/**
		 * The selection mark is set only for EQ-enabled data with a preset index from 0 to 63.
		 * Index 2 selects the third item, and the other items are deselected as they bind. The
		 * roar checks only log.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			try
			{
				if (currentEffectData.mEqEnabled)
				{
					if (currentEffectData.mEqPresetIndex >= 0 && currentEffectData.mEqPresetIndex <= 63)
					{
						holder.itemView.setSelected(currentEffectData.mEqPresetIndex == position);
						selectedVoicingIndex = currentEffectData.mEqPresetIndex;
						Log.debug(TAG, "onBindViewHolder mCurEffectData.mEqPresetIndex : " + currentEffectData.mEqPresetIndex);
					}
				}
				else
				{
					if (currentEffectData.roar == 4)
					{
						Log.debug(TAG, "onBindViewHolder mCurEffectData.roar : " + currentEffectData.roar);
					}
					else
					{
						Log.debug(TAG, "onBindViewHolder  otherwise");
					}
				}
				((VoicingHolderItem) holder).itemText.setText(SbxCardsManager.VoicingCards.titles.get(position));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Every item is inflated from voicing_btn_item and wrapped in VoicingHolderItem, so
			// the cast in onBindViewHolder always holds.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voicing_btn_item, parent, false);
			return new VoicingHolderItem(view);
		}
		
		@Override
		public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
		{
			super.onViewAttachedToWindow(holder);
		}
	}

	/**
	 * All callbacks are empty. Page changes reach the fragment through
	 * ViewPagerAdapter.setPrimaryItem instead.
	 */
	private class ViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int position)
		{
		}
	}

	/**
	 * Pages are the four views already in the layout. instantiateItem returns them without adding
	 * them to the container, and destroyItem only hides them. Both reset translation, scale and
	 * alpha, so a page reused after an animation starts clean. Page identity is reference
	 * equality.
	 */
	private class ViewPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.TextTabProvider
	{		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			Log.error(TAG, "[ViewPagerAdapter.destroyItem] " + String.valueOf(position));
			
			View view = (View)object;
			if(view != null)
			{
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);
				view.setAlpha(1);
				view.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public int getCount() { return tabCount; }
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			Log.error(TAG, "[ViewPagerAdapter.getPageTitle]");
			// Positions 0 to 3 map to the EQ, crystalizer, surround and dialog plus strings. Any
			// other position yields an empty title.
			return position == 0 ? getContext().getResources().getString(R.string.eq) : (position == 1 ? getContext().getResources().getString(R.string.crystalizer) : (position == 2 ? getContext().getResources().getString(R.string.surround) : (position == 3 ? getContext().getResources().getString(R.string.dialog_plus) : "")));
		}
		
		@Override
		public int getPageTitleColor(int position, boolean selected)
		{
			Log.error(TAG, "[ViewPagerAdapter.getPageTitleColor]");
			// Selected tabs use the accent color and others opaque white.
			return selected ? getResources().getColor(R.color.colorAccent) : 0xffffffff;
		}

		@Override
		public float getPageWidth(int position)
		{
			Log.error(TAG, "[ViewPagerAdapter.getPageWidth]");
			// Each page fills the pager's full width.
			return 1.f;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Log.error(TAG, "[ViewPagerAdapter.instantiateItem] " + String.valueOf(position));
			
			View view = null;
			if(position == 3)
			{
				// Positions other than 1 to 3, including 0, give the EQ page.
				view = dialogPlusTabPage;
			}
			else if(position == 2)
			{
				view = surroundTabPage;
			}
			else if(position == 1)
			{
				view = crystalizerTabPage;
			}
			else
			{
				view = eqTabPage;
			}
			
			if(view != null)
			{
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);
				view.setAlpha(1);
				view.setVisibility(View.VISIBLE);
			}
			
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			Log.error(TAG, "[ViewPagerAdapter.isViewFromObject]");
			return (view == object);
		}

		@Override
		public void restoreState(Parcelable savedState, ClassLoader classLoader)
		{
			Log.error(TAG, "[ViewPagerAdapter.restoreState]");
		}
		
		/**
		 * No pager state is saved. The tab is kept through KEY_TAB instead.
		 */
		@Override
		public Parcelable saveState()
		{
			Log.error(TAG, "[ViewPagerAdapter.saveState]");
			return null;
		}

		/**
		 * Forwards the primary page to its handler with force false, so currentTab and previousTab
		 * follow the pager. Those handlers ignore repeats once initialized.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			Log.error(TAG, "[ViewPagerAdapter.setPrimaryItem] " + String.valueOf(position));
			if(position == 0)
			{
				ProStudioFragment.this.onEqPageSelected(false);
			}
			else if(position == 1)
			{
				ProStudioFragment.this.onCrystalizerPageSelected(false);
			}
			else if(position == 2)
			{
				ProStudioFragment.this.onSurroundPageSelected(false);
			}
			else if(position == 3)
			{
				ProStudioFragment.this.onDialogPlusPageSelected(false);
			}
		}
	}

	/**
	 * Action mode callback that offers revert. Every method dereferences the fragment field, so it
	 * must be set before the mode starts.
	 */
	public class ProStudioActionModeHandler implements ActionMode.Callback
	{						
		ProStudioFragment fragment;
		
		/**
		 * Only the revert item is handled. It reverts and reports the click as consumed.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean result = false;
			Log.error(TAG, "[onActionItemClicked]");
			
			if(item != null)
			{
				int itemID = item.getItemId();
				switch(itemID)
				{
					case R.id.prostudio_revert:
						fragment.revertToProfile();
						
						result = true;
						break;
				}
			}
			return result;
		}

		/**
		 * Inflates the same revert menu as the toolbar. Returning true lets the mode start.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			fragment.getActivity().getMenuInflater().inflate(R.menu.prostudio_actionmode, menu);
			return true;
		}

		/**
		 * Clears actionMode and notifies the listener once. A second call finds actionMode null
		 * and does nothing.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			if(fragment.actionMode != null)
			{
				fragment.actionMode = null;
				if(fragment.listener != null)
				{
					fragment.listener.onEditModeEnded();
				}
			}
		}

		/**
		 * Titles the mode with the personal profile name and shows revert. Returning true tells
		 * the framework the menu was updated.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			if(mode!=null && menu!=null)
			{
				mode.setTitle(fragment.getContext().getResources().getString(R.string.personal_sound1));
				
				// Enable revert menu item
				MenuItem revert = menu.findItem(R.id.prostudio_revert);
				if(revert != null) revert.setVisible(true);
			}
			return true;
		}		
	}
}
