/*
 * Implements a card view that polls the current sound-profile or smart-volume selection and
 * redraws its infographic to match. startAutoRefresh looks up the child views into a ViewHolder
 * and arms a MSG_REFRESH message on the main-thread Handler. Each MSG_REFRESH reads the selected
 * card and its effect data from SbxCardsManager and SbxEffectsManager. When the selected name
 * changed since the last poll it calls refreshAnimate, otherwise refresh; both fill the same views
 * and re-arm the next poll. Window attach state, window visibility and ancestor visibility are
 * tracked in flags, and polling only continues while all of them allow it. The rest of the class
 * converts the view's translation to and from dip, view-relative and screen-relative units.
 */
package com.fennolor.apps.avatarconnect.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.BassTreble;
import com.fennolor.apps.avatarconnect.Log;
import com.fennolor.apps.avatarconnect.PreferencesUtils;
import com.fennolor.apps.avatarconnect.R;
import com.fennolor.apps.avatarconnect.SbxCardsManager;
import com.fennolor.apps.avatarconnect.SbxCardsManager.SbxProfileMainCards;
import com.fennolor.apps.avatarconnect.SbxCardsManager.SpeakerSmartVolumeCards;
import com.fennolor.apps.avatarconnect.SbxEffectsManager;
import com.fennolor.apps.avatarconnect.Utils;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

public class CardLayout extends FrameLayout {

	private static final String TAG = "AvatarConnect.CardLayout";

	/**
	 * Values this class stores in mOrientation. updateOrientation maps the platform's landscape
	 * constant to ORIENTATION_LANDSCAPE and every other orientation to ORIENTATION_PORTRAIT.
	 */
	protected static final int ORIENTATION_PORTRAIT = 1;
	protected static final int ORIENTATION_LANDSCAPE = 2;

	/**
	 * Holds -1 only until the constructor runs updateOrientation, after which it holds one of the
	 * two constants above.
	 */
	protected int mOrientation = -1;
	/**
	 * Screen size in pixels, cached by updateOrientation. The getScreenPercentage and
	 * setScreenPercentage methods fall back to a fresh getScreenWidth or getScreenHeight while
	 * these are still 0.
	 */
	public int mScreenWidth;
	public int mScreenHeight;
	
	// Message
	public static final int MSG_POST = 0;
	/**
	 * MSG_REFRESH is the only message the handler below acts on. Any other what value reaches the
	 * switch and is ignored.
	 */
	public static final int MSG_REFRESH = 1;
	public static final int MSG_EXIT_PROSTUDIO = 2;
	public static final int MESSAGE_COUNT = 3;

	// Intervals
	public static final int POLL_INTERVAL = 800;

	// Dynamic UI Components and values
	private final ViewHolder mViewHolder = new ViewHolder();

	/**
	 * These four flags, plus the view's own visibility, form the gate that every re-arm of
	 * MSG_REFRESH checks. A poll is queued only when auto-refresh is running, the view is
	 * attached, the window is visible and no ancestor is hidden. mIsParentVisible starts true
	 * because onVisibilityChanged may not fire before the first poll.
	 */
	private boolean mIsAttachedToWindow = false;
	private boolean mIsWindowVisible = false;
	private boolean mIsParentVisible = true;
	private boolean mIsAutoRefreshRunning = false;
	private boolean mIsMiniApp = false;
	/**
	 * Card kind set by startAutoRefresh. The handler compares it case-insensitively against the
	 * two card keys, and a null value makes the next poll stop auto-refresh.
	 */
	private String mCardType = null;
	/**
	 * Last value the handler saw. startAutoRefresh seeds it, so the first poll animates only if
	 * the stored selection differs from the value the card was created with.
	 */
	private String mCurrentValue = null;
	private int mCurrentIndex = -1;
	private String mDeviceName = "";
	
	/**
	 * Card animators built by refreshAnimate. Before starting new ones, refreshAnimate ends any
	 * that are still started. Each end listener then sets its own field back to null.
	 */
	private AnimatorSet mCardAnim1 = null;
	private AnimatorSet mCardAnim2 = null;
	private AnimatorSet mCardAnim3 = null;
	private AnimatorSet mCardAnim4 = null;
	private AnimatorSet mCardAnim5 = null;
	private AnimatorSet mCardAnim6 = null;
	private AnimatorSet mCardAnim7 = null;
	private AnimatorSet mCardAnim8 = null;
	private AnimatorSet mCardAnim9 = null;
	private AnimatorSet mCardAnim10 = null;
	
	private AnimatorSet mProStudioAnim1 = null;
	
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the view, normally the UI thread. All view updates below therefore run on that
	 * thread. Callers remove any pending MSG_REFRESH before sending a new one, so at most one poll
	 * is queued at a time.
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REFRESH: {
					// The field is read once into a local, so a concurrent stopAutoRefresh or
					// startAutoRefresh cannot change the branch taken halfway through this poll.
					String cardType = mCardType;
					if (cardType == null) {
						stopAutoRefresh();
						return;
					}
					try {
						// Sound-profile card. It resolves the selected position, falling back to
						// the "AudiophileBliss" name, and compares that name with the previous
						// poll to choose between animating and plain refresh.
						if (cardType.equalsIgnoreCase("card_SpeakerSoundProfileCards")) {
							SbxCardsManager.SbxProfileMainCards.findSelectedPosition(getContext(), 0);
							String value = SbxCardsManager.SbxProfileMainCards.getNameOrDefault(getContext(), SbxCardsManager.SbxProfileMainCards.findSelectedPosition(getContext(), 0), "AudiophileBliss");
							String oldvalue = mCurrentValue;
							mCurrentValue = value;
							// The preset-loaded flag is read into a local and cleared on every
							// poll, whichever branch is taken.
							boolean bFromPreset = SbxCardsManager.SbxProfileMainCards.isPresetLoaded;
							SbxCardsManager.SbxProfileMainCards.isPresetLoaded = false;
							// Names compare case-insensitively. A null old value never equals a
							// non-null new value, so the first poll after a null seed animates.
							// Example: previous "Movie", now "movie" gives a plain refresh, not an
							// animation.
							if ((value != null) && !value.equalsIgnoreCase(oldvalue)) {
								// animate
								float[] tempEqValues = {
										0, 0, 0, 0, 0, 0, 0, 0, 0, 0
								};
								// The position is looked up again here. The thumbnail, title,
								// color and description lists are all indexed by the same pos, so
								// they must stay in the same order as each other.
								int pos = SbxCardsManager.SbxProfileMainCards.findSelectedPosition(getContext(), 0);
								int sound_profile_icon = SbxProfileMainCards.thumbnails.get(pos);
								String sound_profile_title = SbxProfileMainCards.titles.get(pos);
								int sound_profile_color = SbxProfileMainCards.colors.get(pos);
								String sound_profile_description = SbxProfileMainCards.descriptions.get(pos);
								SoundProfileEffectData effect = SbxProfileMainCards.getEffectData(SbxProfileMainCards.getNameOrDefault(getContext(), pos, "AudiophileBliss"));
								// Bass and treble pass through unscaled. Crystalizer and Dolby
								// strengths are multiplied by 100 before being banded against the
								// thresholds in refresh; for example, 0.7 becomes 70. Surround,
								// dialog-plus and SVM are passed as raw level codes that refresh
								// matches exactly.
								float value1 = effect.mBassLevel;
								float value2 = effect.mTrebleLevel;
								float value3 = effect.mCrystalizerStrength;
								float value4 = effect.mSurroundStrength;
								float value5 = effect.mCrystalizerStrength * 100f;
								float value6 = effect.mDialogPlusStrength;
								// Scaled by 100 so it can be banded below 33, below 66, or higher.
								// value12 is computed the same way and drives the separate Dolby
								// strength label.
								float value7 = effect.mDolbyProcessStrength*100f;
								float value8 = effect.mSvmStrength;
								boolean value9 = effect.mXFiEnable;
								boolean value10 = effect.mDolbyEnabled;
								boolean value11 = effect.mSuperWideEnable;
								float value12 = effect.mDolbyProcessStrength*100f; 
								// Both the EQ preset label and its color come from the effect's EQ
								// preset id.
								String eq_title = SbxEffectsManager.SbxEqualizer.getPresetLabel(getContext(), effect.mEqPreset);
								int eq_color = SbxEffectsManager.SbxEqualizer.getColor(getContext(), effect.mEqPreset);
								float[] eq_values = effect.mGains;
								// The booleans are passed as XFi, super-wide, then Dolby, matching
								// refreshAnimate's parameter order value9, value11, value10.
								// Reordering either side would swap which switch gets which state.
								refreshAnimate(
										sound_profile_icon,
										getResources().getString(R.string.sound_profile),
										sound_profile_title,
										sound_profile_color,
										sound_profile_description,
										eq_title, 
										eq_color, 
										eq_values, 
										value1,
										value2,
										value3,
										value4,
										value5,
										value6,
										value7,
										value8,
										value9,
										value11,
										value10,
										value12);
								// refreshAnimate schedules the next poll itself
								break;
							}
							else {
								// refresh
								float[] tempEqValues = {
										0, 0, 0, 0, 0, 0, 0, 0, 0, 0
								};
								// Same data gathering as the animated branch. Only the target
								// method differs, so the views are set at once without animation.
								int pos = SbxCardsManager.SbxProfileMainCards.findSelectedPosition(getContext(), 0);
								Log.debug(TAG, "[MSG_REFRESH] pos 2 " + pos);
								int sound_profile_icon = SbxProfileMainCards.thumbnails.get(pos);
								String sound_profile_title = SbxProfileMainCards.titles.get(pos);
								int sound_profile_color = SbxProfileMainCards.colors.get(pos);
								String sound_profile_description = SbxProfileMainCards.descriptions.get(pos);
								// If getEffectData returns null, the field reads below throw. The
								// catch at the end of the handler then logs the error and still
								// re-arms the poll.
								SoundProfileEffectData effect = SbxProfileMainCards.getEffectData(SbxProfileMainCards.getNameOrDefault(getContext(), pos, "AudiophileBliss"));
								float value1 = effect.mBassLevel;
								float value2 = effect.mTrebleLevel;
								float value3 = effect.mCrystalizerStrength;
								float value4 = effect.mSurroundStrength;
								float value5 = effect.mCrystalizerStrength * 100f;
								float value6 = effect.mDialogPlusStrength;
								float value7 = effect.mDolbyProcessStrength*100f;
								float value8 = effect.mSvmStrength;
								boolean value9 = effect.mXFiEnable;
								boolean value10 = effect.mDolbyEnabled;
								boolean value11 = effect.mSuperWideEnable;
								float value12 = effect.mDolbyProcessStrength*100f; 
								Log.debug(TAG, "value7 : "+ value7);
								Log.debug(TAG, "value8 : "+ value8);
								Log.debug(TAG, "effect.mDolbyProcessStrength : "+ effect.mDolbyProcessStrength);
								Log.debug(TAG, "effect.mSvmStrength : "+ effect.mSvmStrength);
								Log.debug(TAG, "effect.mDialogPlusStrength : "+ effect.mDialogPlusStrength);
								String eq_title = SbxEffectsManager.SbxEqualizer.getPresetLabel(getContext(), effect.mEqPreset);
								int eq_color = SbxEffectsManager.SbxEqualizer.getColor(getContext(), effect.mEqPreset);
								float[] eq_values = effect.mGains;
								refresh(
										sound_profile_icon,
										getResources().getString(R.string.sound_profile),
										sound_profile_title,
										sound_profile_color,
										sound_profile_description,
										eq_title, 
										eq_color, 
										eq_values, 
										value1,
										value2,
										value3,
										value4,
										value5,
										value6,
										value7,
										value8,
										value9,
										value11,
										value10,
										value12);
								// refresh schedules the next poll itself
								break;
							}
						}
						else if (cardType.equalsIgnoreCase("card_SpeakerSmartVolumeCards")) {
							// Smart-volume card. Only the stored value is compared. When it is
							// unchanged, nothing is redrawn and control falls to the re-arm at the
							// end of the handler.
							String value = SbxCardsManager.SpeakerSmartVolumeCards.getStoredValue(getContext());
							String oldvalue = mCurrentValue;
							mCurrentValue = value;
							if ((value != null) && !value.equalsIgnoreCase(oldvalue)) {
								// animate
								int pos = SbxCardsManager.SpeakerSmartVolumeCards.findPosition(getContext(), 0);
								// Same index-alignment rule as the profile lists: each list is
								// read at the same pos.
								int smart_volume_icon = SpeakerSmartVolumeCards.thumbnails.get(pos);
								String smart_volume_title = SpeakerSmartVolumeCards.titles.get(pos);
								int smart_volume_color = SpeakerSmartVolumeCards.colors.get(pos);
								String smart_volume_description = SpeakerSmartVolumeCards.descriptions.get(pos);
								// Null EQ data, zero levels and false switches are passed because
								// this card has no effect infographic. Views that exist still get
								// the zero-band texts and dial positions.
								refreshAnimate(
										smart_volume_icon,
										getResources().getString(R.string.smart_volume),
										smart_volume_title,
										smart_volume_color,
										smart_volume_description,
										null, 
										0, 
										null, 
										0,
										0,
										0,
										0,
										0,
										0,
										0,
										0,
										false,
										false,
										false,
										0);
								break;
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					// Reached when no refresh call ran: an unchanged smart-volume value, an
					// unknown card type, or an exception. It applies the same five-part gate as
					// every other re-arm.
					if (mHandler != null) {
						mHandler.removeMessages(MSG_REFRESH);
						if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && (getVisibility() == View.VISIBLE)) {
							mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL);
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * Optional callback supplied by setExpandRunnable. It runs after the description text and
	 * visibility are final: at the end of refresh, or when refreshAnimate settles the description.
	 */
	private Runnable mExpandRunnable = null;

	public CardLayout(Context context) {
		this(context, null);
	}

	public CardLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * All constructors end here. The orientation and screen-size cache is therefore filled before
	 * any percentage conversion can run.
	 */
	public CardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateOrientation();
	}

	/**
	 * Sets every found view directly from the given values, with no animation. Each holder field
	 * is null-checked because startAutoRefresh leaves a field null when its id is missing from the
	 * layout. It ends by re-arming the poll at the normal interval, even when an exception was
	 * caught.
	 */
	private void refresh(
			int icon, 
			String title, 
			String text, 
			int color, 
			String description, 
			String eq_title, 
			int eq_color, 
			float[] eq_values, 
			float value1, 
			float value2, 
			float value3, 
			float value4, 
			float value5, 
			float value6, 
			float value7,
			float value8,
			boolean value9,
			boolean value11,
			boolean value10,
			float value12) {
		try {
			// mViewHolder is final and always non-null, so this check always passes. What matters
			// are the per-view null checks.
			ViewHolder holder = mViewHolder;
			if (holder != null) {
				if (holder.icon != null) {
					holder.icon.setImageResource(icon);
				}
				if (holder.title != null) {
					holder.title.setText(title);
				}
				if (holder.text != null) {
					holder.text.setText(text);
				}
				if (holder.description != null) {
					// The text is set before visibility, so an empty or null description is
					// cleared and then hidden (GONE), removing it from layout.
					holder.description.setText(description);
					if ((description == null) || description.isEmpty()) {
						holder.description.setVisibility(View.GONE);
					}
					else {
						holder.description.setVisibility(View.VISIBLE);
					}
				}
				// The EQ curve is drawn as a bitmap the size of the view. Before layout both
				// dimensions are 0, so it uses 48 dip square. If either dimension is positive,
				// both measured values are used.
				if (holder.eq_dial != null) {
					int width = (int) Utils.dipToPixels(48.0f);
					int height = (int) Utils.dipToPixels(48.0f);
					if ((holder.eq_dial.getWidth() > 0) || (holder.eq_dial.getHeight() > 0)) {
						width = holder.eq_dial.getWidth();
						height = holder.eq_dial.getHeight();
					}
					float[] eqFreq = EQView.STEP_X ;
					// EQView.STEP_X supplies the x positions and eq_values the gains. A null
					// eq_values, as the smart-volume card sends, is handed to getBitmap as-is.
					holder.eq_dial.setImageBitmap(EQView.EQImage.getBitmap(width, height, eqFreq, eq_values));
				}
				if (holder.bass_dial != null) {
					// Bass is scaled so that a value equal to BassTreble.gainLimit passes 150 to
					// toDialAngle, and half of maxValue passes 75.
					holder.bass_dial.setDialValue(Utils.toDialAngle(value1*150/BassTreble.gainLimit), -10203098, true);
				}
				// Same scaling to toDialAngle as the bass dial above.
				if (holder.treble_dial != null) {
					holder.treble_dial.setDialValue(Utils.toDialAngle(value2*150/BassTreble.gainLimit), -10203098, true);
				}
				// The starting ratio is replaced in every branch, so only the band matters. Below
				// 65 gives 0 degrees, 65 up to 79.99 gives 180, and 80 or more gives 360. Example:
				// strength 0.7, scaled to 70, gives 180.
				if (holder.crystalizer_dial != null) {
					float degree = 360*value5/100;
					 if(value5 < 65){
		    	            degree = 0;
		    	    }
		    	    else if(value5 < 80){
		    	            degree = 180;
		    	    }
		    	    else{
		    	            degree = 360;
		    	    }
					holder.crystalizer_dial.setDialValue(Utils.toDialAngle(degree), -10203098, false);
				}
				if (holder.surround_dial != null) {
					Log.debug(TAG, "[refresh] surround_dial value4 " + value4);
					// Exact level codes map to angles: 0 gives 0, 1 gives 180 and 2 gives 360. Any
					// other value, including fractions, falls back to 0.
					float degree = 360*value4/166;
					if(value4 == 0){
	    	            degree = 0;
	    	        }
	    	        else if(value4 == 1){
	    	            degree = 180;
	    	        }
	    	        else if(value4 == 2){
	    	            degree = 360;
	    	        }
	    	        else{
	    	            degree = 0;
	    	        }
					holder.surround_dial.setDialValue(Utils.toDialAngle(degree), -10203098, false);
				}
				if (holder.dialogplus_dial != null) {
					Log.debug(TAG, "[refresh] dialogplus_dial value6 " + value6);
					// Dialog-plus levels 0 to 3 step by 120 degrees (0, 120, 240, 360). Anything
					// else shows 0.
					float degree = 360*value6/100;
					if(value6 == 0){
	    	            degree = 0;
	    	        }
					else if(value6 == 1){
	    	            degree = 120;
	    	        }
					else if(value6 == 2){
	    	            degree = 240;
	    	        }
	    	        else if(value6 == 3){
	    	            degree = 360;
	    	        }
	    	        else{
	    	            degree = 0;
	    	        }
					holder.dialogplus_dial.setDialValue(Utils.toDialAngle(degree), -10203098, false);
				}
				if (holder.dolby_dial != null) {
					Log.debug(TAG, "[refresh] dolby_dial value7 " + value7);
					// Bands on the strength scaled by 100. Below 33 gives 0 degrees, 33 to 65.99
					// gives 180, and the rest gives 360. Example: 0.5 scales to 50, giving 180.
					float degree = 360*value7/100;
					if(value7 < 33){
	    	            degree = 0;
	    	        }
	    	        else if(value7 < 66){
	    	            degree = 180;
	    	        }
	    	        else{
	    	            degree = 360;
	    	        }
					holder.dolby_dial.setDialValue(Utils.toDialAngle(degree), -10203098, false);
				}
				if (holder.svm_dial != null) {
					Log.debug(TAG, "[refresh] svm_dial value8 " + value8);
					// The level codes are not in dial order. Code 2 gives 0 degrees, 0 gives 180
					// and 1 gives 360, and unknown codes also give 0.
					float degree = 360*value8/100;
					if(value8 == 2){
	    	            degree = 0;
	    	        }
	    	        else if(value8 == 0){
	    	            degree = 180;
	    	        }
	    	        else if(value8 == 1){
	    	            degree = 360;
	    	        }
	    	        else{
	    	            degree = 0;
	    	        }
					holder.svm_dial.setDialValue(Utils.toDialAngle(degree), -10203098, false);
				}
				if (holder.eq_value != null) {
					holder.eq_value.setText(eq_title);
				}
				if (holder.bass_value != null) {
					// Bass and treble show rounded numbers, while the other effects show band
					// labels chosen with the same thresholds as their dials.
					holder.bass_value.setText(Utils.formatRounded(value1));
				}
				if (holder.treble_value != null) {
					holder.treble_value.setText(Utils.formatRounded(value2));
				}
				if (holder.crystalizer_value != null) {
					// Same bands as the crystalizer dial: below 65, below 80, and the rest.
					if(value5 < 65){
	    	            holder.crystalizer_value.setText(R.string.crystalizer_0);
	    	    }
	    	    else if(value5 < 80){
					    holder.crystalizer_value.setText(R.string.crystalizer_1);
	    	    }
	    	    else{
	    	             holder.crystalizer_value.setText(R.string.crystalizer_2);
	    	    }
				}
				if (holder.surround_value != null) {
					// Levels 0, 1 and 2 have their own strings. Every other value shows
					// surround_3, although its dial shows 0 degrees.
					if(value4 == 0){
	    	            holder.surround_value.setText(R.string.surround_0);
	    	    }
	    	    else if(value4 == 1){
		    	        holder.surround_value.setText(R.string.surround_1);
	    	    }
	    	    else if(value4 == 2){
		    	        holder.surround_value.setText(R.string.surround_2);
	    	    }
	    	    else{
	    	        holder.surround_value.setText(R.string.surround_3);
	    	    }
				}
				if (holder.dialogplus_value != null) {
					// Labels are shifted against the codes. Level 1 shows dialogplus_0, 2 shows
					// dialogplus_1 and 3 shows dialogplus_2. Both 0 and unknown values show
					// dialogplus_3.
					if(value6 == 0){
	    	            holder.dialogplus_value.setText(R.string.dialogplus_3);
	    	    }
	    	    else if(value6 == 1){
	    	            holder.dialogplus_value.setText(R.string.dialogplus_0);
	    	    }
	    	    else if(value6 == 2){
	    	    	holder.dialogplus_value.setText(R.string.dialogplus_1);
	    	    }
	    	    else if(value6 == 3){
	    	    	holder.dialogplus_value.setText(R.string.dialogplus_2);
	    	    }   
	    	    else{
	    	    	holder.dialogplus_value.setText(R.string.dialogplus_3);
	    	    }
				}
				if (holder.dolby_value != null) {
					Log.debug(TAG, "[refresh] dolby_value value7 " + value7);
					// The band names follow the dial bands. Below 33 is movie, below 66 is music,
					// and the rest is night.
					if(value7 < 33){
	    	                    holder.dolby_value.setText(R.string.dolby_movie);
	    	    }
	    	    else if(value7 < 66){
						holder.dolby_value.setText(R.string.dolby_music );
	    	    }
	    	    else{
							holder.dolby_value.setText(R.string.dolby_night);
	    	    }
				}
				if (holder.svm_value != null) {
					Log.debug(TAG, "[refresh] svm_value value8 " + value8);
					// Code 2 and unknown codes share smart_vol_0. Code 0 shows smart_vol_1 and
					// code 1 shows smart_vol_2.
					if(value8 == 2){
	    	            holder.svm_value.setText(R.string.smart_vol_0);
	    	    }
	    	    else if(value8 == 0){
							holder.svm_value.setText(R.string.smart_vol_1);
	    	    }
	    	    else if(value8 == 1){
							holder.svm_value.setText(R.string.smart_vol_2 );
	    	    }
	    	    else{
							holder.svm_value.setText(R.string.smart_vol_0);
	    	    }
				}
				// setChecked on a SwitchCompat fires its checked-change listener if one is
				// attached, so each poll can call back into whatever listener the screen
				// installed.
				if (holder.mXfiSwitch != null){
					holder.mXfiSwitch.setChecked(value9);
				}
				
				if (holder.mSuperWideSwitch != null){
					holder.mSuperWideSwitch.setChecked(value11);
				}
				if (holder.mDolbySwitch != null){
					holder.mDolbySwitch.setChecked(value10);
				}		
				
				if (holder.mDolbyStrength != null){
					// This uses the same bands as the Dolby dial, on the strength scaled by 100.
					if(value12 < 33){
						holder.mDolbyStrength.setText(R.string.dolby_movie);
			    	}
			    	else if(value12 < 66){
						holder.mDolbyStrength.setText(R.string.dolby_music );
			    	}
			    	else{
						holder.mDolbyStrength.setText(R.string.dolby_night);
			    	}
				}
				
				if (holder.mSuperWideStrength!= null){
				}
				
				// Selecting the text view is what lets a marquee-ellipsized TextView scroll. It is
				// re-applied after every text change.
				if (holder.text != null) {
					holder.text.setSelected(true);
				}
				// The expand callback has its own catch, so a failure there is logged and does not
				// skip the re-arm below.
				try {
					if (mExpandRunnable != null) {
						mExpandRunnable.run();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Re-arm at the normal interval. Removing first keeps at most one MSG_REFRESH queued.
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REFRESH);
			if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && (getVisibility() == View.VISIBLE)) {
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL);
			}	
		}
	}

	/**
	 * Same mapping as refresh, but the icon, main text and description fade in with staggered
	 * delays. Each new content is swapped in at its animation's start, so the old content stays
	 * visible until then. The title and all infographic views are set immediately. The next poll
	 * is armed at twice the interval, 1600 ms, leaving room for the 300 ms-delayed description
	 * animation.
	 */
	private void refreshAnimate(
			int icon, 
			String title, 
			String text, 
			int color, 
			String description, 
			String eq_title, 
			int eq_color, 
			float[] eq_values, 
			float value1, 
			float value2, 
			float value3, 
			float value4, 
			float value5, 
			float value6, 
			float value7,
			float value8 ,
			boolean value9,
			boolean value11,
			boolean value10,
			float value12) {
		try {
			// Ends leftover animators first. end() jumps them to their final values and fires
			// their end listeners, which null the fields, before replacements are created.
			// isStarted, which also covers the start-delay phase, only exists from API 14.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if ((mCardAnim1 != null) && mCardAnim1.isStarted()) {
					mCardAnim1.end();
				}
				if ((mCardAnim2 != null) && mCardAnim2.isStarted()) {
					mCardAnim2.end();
				}
				if ((mCardAnim3 != null) && mCardAnim3.isStarted()) {
					mCardAnim3.end();
				}
				if ((mCardAnim4 != null) && mCardAnim4.isStarted()) {
					mCardAnim4.end();
				}
				if ((mCardAnim5 != null) && mCardAnim5.isStarted()) {
					mCardAnim5.end();
				}
				if ((mCardAnim6 != null) && mCardAnim6.isStarted()) {
					mCardAnim6.end();
				}
				if ((mCardAnim7 != null) && mCardAnim7.isStarted()) {
					mCardAnim7.end();
				}
				if ((mCardAnim8 != null) && mCardAnim8.isStarted()) {
					mCardAnim8.end();
				}
				if ((mCardAnim9 != null) && mCardAnim9.isStarted()) {
					mCardAnim9.end();
				}
				
				if ((mCardAnim10 != null) && mCardAnim10.isStarted()) {
					mCardAnim10.end();
				}
				
			}
			else { // api level < 14
				// Below API 14 only isRunning is available, so an animator still waiting out its
				// start delay is not ended here.
				if ((mCardAnim1 != null) && mCardAnim1.isRunning()) {
					mCardAnim1.end();
				}
				if ((mCardAnim2 != null) && mCardAnim2.isRunning()) {
					mCardAnim2.end();
				}
				if ((mCardAnim3 != null) && mCardAnim3.isRunning()) {
					mCardAnim3.end();
				}
				if ((mCardAnim4 != null) && mCardAnim4.isRunning()) {
					mCardAnim4.end();
				}
				if ((mCardAnim5 != null) && mCardAnim5.isRunning()) {
					mCardAnim5.end();
				}
				if ((mCardAnim6 != null) && mCardAnim6.isRunning()) {
					mCardAnim6.end();
				}
				if ((mCardAnim7 != null) && mCardAnim7.isRunning()) {
					mCardAnim7.end();
				}
				if ((mCardAnim8 != null) && mCardAnim8.isRunning()) {
					mCardAnim8.end();
				}
				if ((mCardAnim9 != null) && mCardAnim9.isRunning()) {
					mCardAnim9.end();
				}
				if ((mCardAnim10 != null) && mCardAnim10.isRunning()) {
					mCardAnim10.end();
				}
			}
			ViewHolder holder = mViewHolder;
			// The title is set without animation, unlike the icon, text and description.
			if (holder.title != null) {
				holder.title.setText(title);
			}
			if (holder.icon != null) {
				final View anim1View = holder.icon;
				// Inflated fresh on each call, so every card change gets its own AnimatorSet and
				// listener.
				mCardAnim1 = (AnimatorSet)AnimatorInflater.loadAnimator(getContext(), R.animator.card_slidedown_fadein);
				mCardAnim1.setStartDelay(0);
				mCardAnim1.setTarget(anim1View);
				mCardAnim1.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						// Alpha is forced to 0 before the fade-in runs, so the view does not flash
						// at full opacity. The new icon is applied at that moment.
						anim1View.setVisibility(View.VISIBLE);
						anim1View.setAlpha(0f);
						if (holder.icon != null) {
							holder.icon.setImageResource(icon);
						}
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						anim1View.setVisibility(View.VISIBLE);
						// Clearing the field tells the next refreshAnimate that there is nothing
						// left to end.
						mCardAnim1 = null;
					}
				});
				mCardAnim1.start();
			}
			if (holder.text != null) {
				final View anim2View = holder.text;
				mCardAnim2 = (AnimatorSet)AnimatorInflater.loadAnimator(getContext(), R.animator.card_slideright_fadein);
				// Delays are staggered. The icon starts at 0 ms, the text at 100 ms and the
				// description at 300 ms.
				mCardAnim2.setStartDelay(100);
				mCardAnim2.setTarget(anim2View);
				mCardAnim2.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						anim2View.setVisibility(View.VISIBLE);
						anim2View.setAlpha(0f);
						if (holder.text != null) {
							holder.text.setText(text);
						}
						if (holder.text != null) {
							holder.text.setSelected(true);
						}
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						anim2View.setVisibility(View.VISIBLE);
						mCardAnim2 = null;
					}
				});
				mCardAnim2.start();
			}
			if (holder.description != null) {
				final View anim3View = holder.description;
				// An empty description is hidden at once and the expand callback runs immediately.
				// A non-empty one runs the callback only after its fade-in ends.
				if ((description == null) || description.isEmpty()) {
					if (holder.description != null) {
						holder.description.setText(description);
					}
					anim3View.setVisibility(View.GONE);
					try {
						if (mExpandRunnable != null) {
							mExpandRunnable.run();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					// The description reuses the slide-right fade-in with the longest delay, so it
					// appears last.
					mCardAnim3 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.card_slideright_fadein);
					mCardAnim3.setStartDelay(300);
					mCardAnim3.setTarget(anim3View);
					mCardAnim3.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							anim3View.setVisibility(View.VISIBLE);
							anim3View.setAlpha(0f);
							if (holder.description != null) {
								holder.description.setText(description);
							}
						}
						@Override
						public void onAnimationEnd(Animator animation) {
							anim3View.setVisibility(View.VISIBLE);
							mCardAnim3 = null;
							// The callback runs here, after the description is visible and its
							// text set. Any layout change it causes therefore sees the final
							// content.
							try {
								if (mExpandRunnable != null) {
									mExpandRunnable.run();
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					mCardAnim3.start();
				}
			}
			// Same bitmap sizing rule as refresh: 48 dip square until the view has a measured
			// size.
			if (holder.eq_dial != null) {
				int width = (int) Utils.dipToPixels(48.0f);
				int height = (int) Utils.dipToPixels(48.0f);
				if ((holder.eq_dial.getWidth() > 0) || (holder.eq_dial.getHeight() > 0)) {
					width = holder.eq_dial.getWidth();
					height = holder.eq_dial.getHeight();
				}
				float[] eqFreq = EQView.STEP_X;
				holder.eq_dial.setImageBitmap(EQView.EQImage.getBitmap(width, height, eqFreq, eq_values));
			}
			if (holder.bass_dial != null) {
				holder.bass_dial.setDialValue(Utils.toDialAngle(value1*150/BassTreble.gainLimit), -10203098, true);
			}
			if (holder.treble_dial != null) {
				holder.treble_dial.setDialValue(Utils.toDialAngle(value2*150/BassTreble.gainLimit), -10203098, true);
			}
			if (holder.crystalizer_dial != null) {
				float degree = 360*value5/100;
				 if(value5 < 65){
	    	            degree = 0;
	    	    }
	    	    else if(value5 < 80){
	    	            degree = 180;
	    	    }
	    	    else{
	    	            degree = 360;
	    	    }
				holder.crystalizer_dial.setDialValue(Utils.toDialAngle(degree), -10203098, false);
			}
			if (holder.surround_dial != null) {
				Log.debug(TAG, "[refreshAnimate] surround_dial value4 " + value4);
				float degree = 360*value4/166;
				if(value4 == 0){
    	            degree = 0;
    	        }
    	        else if(value4 == 1){
    	            degree = 180;
    	        }
    	        else if(value4 == 2){
    	            degree = 360;
    	        }
    	        else{
    	            degree = 0;
    	        }
				holder.surround_dial.setDialValue(Utils.toDialAngle(degree), -10203098, false);
			}
			if (holder.dialogplus_dial != null) {
				Log.debug(TAG, "[refreshAnimate] dialogplus_dial");
				float degree = 360*value6/100;
				if(value6 == 0){
    	            degree = 0;
    	        }
				else if(value6 == 1){
    	            degree = 120;
    	        }
				else if(value6 == 2){
    	            degree = 240;
    	        }
    	        else if(value6 == 3){
    	            degree = 360;
    	        }
    	        else{
    	            degree = 0;
    	        }
				holder.dialogplus_dial.setDialValue(Utils.toDialAngle(degree), -10203098, false);
			}
			if (holder.dolby_dial != null) {
				Log.debug(TAG, "[refreshAnimate] dolby_dial " + value7);
				float degree = 360*value7/100;
				if(value7 < 33){
    	            degree = 0;
    	        }
    	        else if(value7 < 66){
    	            degree = 180;
    	        }
    	        else{
    	            degree = 360;
    	        }
				holder.dolby_dial.setDialValue(Utils.toDialAngle(degree), -10203098, false);
			}
			if (holder.svm_dial != null) {
				Log.debug(TAG, "[refreshAnimate] svm_dial");
				// The starting ratio uses 166 here and 100 in refresh, but every branch below
				// overwrites it. Only the code mapping (2, 0, 1, or other) decides the angle.
				float degree = 360*value8/166;
				if(value8 == 2){
    	            degree = 0;
    	        }
    	        else if(value8 == 0){
    	            degree = 180;
    	        }
    	        else if(value8 == 1){
    	            degree = 360;
    	        }
    	        else{
    	            degree = 0;
    	        }
				holder.svm_dial.setDialValue(Utils.toDialAngle(degree), -10203098, false);
			}
			if (holder.eq_value != null) {
				holder.eq_value.setText(eq_title);
			}
			if (holder.bass_value != null) {
				holder.bass_value.setText(Utils.formatRounded(value1));
			}
			if (holder.treble_value != null) {
				holder.treble_value.setText(Utils.formatRounded(value2));
			}
			if (holder.crystalizer_value != null) {
				if(value5 < 65){
    	            holder.crystalizer_value.setText(R.string.crystalizer_0);
    	    }
    	    else if(value5 < 80){
				    holder.crystalizer_value.setText(R.string.crystalizer_1);
    	    }
    	    else{
    	             holder.crystalizer_value.setText(R.string.crystalizer_2);
    	    }
			}
			if (holder.surround_value != null) {
				if(value4 == 0){
    	            holder.surround_value.setText(R.string.surround_0);
    	    }
    	    else if(value4 == 1){
	    	        holder.surround_value.setText(R.string.surround_1);
    	    }
    	    else if(value4 == 2){
	    	        holder.surround_value.setText(R.string.surround_2);
    	    }
    	    else{
    	        holder.surround_value.setText(R.string.surround_3);
    	    }
			}
			if (holder.dialogplus_value != null) {
				if(value6 == 0){
    	            holder.dialogplus_value.setText(R.string.dialogplus_3);
    	    }
    	    else if(value6 == 1){
    	            holder.dialogplus_value.setText(R.string.dialogplus_0);
    	    }
    	    else if(value6 == 2){
    	    	holder.dialogplus_value.setText(R.string.dialogplus_1);
    	    }
    	    else if(value6 == 3){
    	    	holder.dialogplus_value.setText(R.string.dialogplus_2);
    	    }   
    	    else{
    	    	holder.dialogplus_value.setText(R.string.dialogplus_3);
    	    }
				
			}
			if (holder.dolby_value != null) {
				Log.debug(TAG, "[refreshAnimate] dolby_value value7 :"+value7);
				if(value7 < 33){
    	                    holder.dolby_value.setText(R.string.dolby_movie);
    	    }
    	    else if(value7 < 66){
						holder.dolby_value.setText(R.string.dolby_music );
    	    }
    	    else{
						holder.dolby_value.setText(R.string.dolby_night);
    	    }
			}
			if (holder.svm_value != null) {
				Log.debug(TAG, "[refreshAnimate] svm_value " + value8);
				if(value8 == 2){
    	            holder.svm_value.setText(R.string.smart_vol_0);
    	    }
    	    else if(value8 == 0){
						holder.svm_value.setText(R.string.smart_vol_1);
    	    }
    	    else if(value8 == 1){
						holder.svm_value.setText(R.string.smart_vol_2 );
    	    }
    	    else{
						holder.svm_value.setText(R.string.smart_vol_0);
    	    }
			}
			
			// The switches are applied immediately, not inside an animation, so their states
			// change the moment a new profile is detected.
			if (mViewHolder.mXfiSwitch != null){
				mViewHolder.mXfiSwitch.setChecked(value9);
			}
			
			if (mViewHolder.mSuperWideSwitch != null){
				mViewHolder.mSuperWideSwitch.setChecked(value11);
			}
			if (mViewHolder.mDolbySwitch != null){
				mViewHolder.mDolbySwitch.setChecked(value10);
			}	
			
			if (mViewHolder.mDolbyStrength != null){
				if(value12 < 33){
					mViewHolder.mDolbyStrength.setText(R.string.dolby_movie);
		    	}
		    	else if(value12 < 66){
					mViewHolder.mDolbyStrength.setText(R.string.dolby_music );
		    	}
		    	else{
					mViewHolder.mDolbyStrength.setText(R.string.dolby_night);
		    	}
			}
			
			if (mViewHolder.mSuperWideStrength!= null){
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Re-armed at 1600 ms. The handler's animated branch breaks out of the switch, so this is
		// the only place that poll gets re-armed.
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REFRESH);
			if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && (getVisibility() == View.VISIBLE)) {
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL*2);
			}
		}
	}

	/**
	 * Converts the pixel translation to dip by dividing by display density. Example: 30 px at
	 * density 2.0 gives 15.
	 */
	public float getDipX() {
		float scale = getResources().getDisplayMetrics().density;
		float value = getTranslationX();
		return (value / scale);
	}

	public float getDipY() {
		float scale = getResources().getDisplayMetrics().density;
		float value = getTranslationY();
		return (value / scale);
	}

	/**
	 * Returns a ratio, not a percentage. Before layout, width 0 is replaced by 1280. Example:
	 * translation 320 on a 1280-wide view gives 0.25.
	 */
	public float getPercentageX() {
		int width = getWidth();
		width = (width > 0) ? width : 1280;
		float value = getTranslationX();
		return (value / width);
	}

	public float getPercentageY() {
		int height = getHeight();
		height = (height > 0) ? height : 720;
		float value = getTranslationY();
		return (value / height);
	}

	/**
	 * Starts from raw display metrics. From API 13, when the configuration reports positive dp
	 * sizes, it uses those dp converted to pixels and rounded by adding 0.5 before truncating.
	 * Example: 640 dp at density 1.5 gives 960.5, which becomes 960.
	 */
	public int getScreenHeight() {
		Configuration config = getResources().getConfiguration();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if ((config.screenWidthDp > 0) && (config.screenHeightDp > 0)) {
				screenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						config.screenWidthDp,
						metrics
				) + 0.5f);
				screenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						config.screenHeightDp,
						metrics
				) + 0.5f);
			}
		}
		return screenHeight;
	}

	/**
	 * Uses the size cached by updateOrientation and recomputes only while the cache is 0. The
	 * result is a ratio of translation to screen width.
	 */
	public float getScreenPercentageX() {
		int width = mScreenWidth;
		width = (width > 0) ? width : getScreenWidth();
		float value = getTranslationX();
		return (value / width);
	}

	public float getScreenPercentageY() {
		int height = mScreenHeight;
		height = (height > 0) ? height : getScreenHeight();
		float value = getTranslationY();
		return (value / height);
	}
	
	/**
	 * Same calculation as getScreenHeight but returns the width. Both sizes are computed on every
	 * call.
	 */
	public int getScreenWidth() {
		Configuration config = getResources().getConfiguration();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if ((config.screenWidthDp > 0) && (config.screenHeightDp > 0)) {
				screenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						config.screenWidthDp,
						metrics
				) + 0.5f);
				screenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						config.screenHeightDp,
						metrics
				) + 0.5f);
			}
		}
		return screenWidth;
	}

	/**
	 * Attaching sets its flag and, if the rest of the gate allows, schedules a poll at half the
	 * interval (400 ms).
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mIsAttachedToWindow = true;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REFRESH);
			if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && (getVisibility() == View.VISIBLE)) {
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL / 2);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.info(TAG, "[onConfigurationChanged]");
		super.onConfigurationChanged(newConfig);
		updateOrientation();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mIsAttachedToWindow = false;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REFRESH);
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE) {
			try {
				// walk up the parent chain; any hidden ancestor makes this card count as hidden
				int count = 0;
				View current = this;
				while ((current != null) && (current.getParent() instanceof View)) {
					View parent = (View) current.getParent();
					if (parent == null) {
						break;
					}
					count++;
					if (parent.getVisibility() != View.VISIBLE) {
						visibility = View.INVISIBLE;
						Log.debug(TAG, "[onVisibilityChanged] parent " + count + " is not visible.");
						break;
					}
					current = parent;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A visible result re-arms at 400 ms. Any non-visible result clears mIsParentVisible and
		// drops the queued poll.
		if (visibility == View.VISIBLE) {
			mIsParentVisible = true;
			if (mHandler != null) {
				mHandler.removeMessages(MSG_REFRESH);
				if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && (getVisibility() == View.VISIBLE)) {
					mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL / 2);
				}
			}
		}
		else {
			mIsParentVisible = false;
			if (mHandler != null) {
				mHandler.removeMessages(MSG_REFRESH);
			}
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			mIsWindowVisible = true;
			if (mHandler != null) {
				mHandler.removeMessages(MSG_REFRESH);
				if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && (getVisibility() == View.VISIBLE)) {
					mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL / 2);
				}
			}
		}
		else {
			mIsWindowVisible = false;
			if (mHandler != null) {
				mHandler.removeMessages(MSG_REFRESH);
			}
		}
	}

	/**
	 * Inverse of getDipX. Multiplies by density, so 15 dip at density 2.0 sets a translation of 30
	 * px.
	 */
	public void setDipX(float dip) {
		float scale = getResources().getDisplayMetrics().density;
		setTranslationX(dip * scale);
	}

	public void setDipY(float dip) {
		float scale = getResources().getDisplayMetrics().density;
		setTranslationY(dip * scale);
	}

	/**
	 * Replaces any earlier callback. Passing null turns the callback off, because every call site
	 * checks for null.
	 */
	public void setExpandRunnable(Runnable runnable) {
		mExpandRunnable = runnable;
	}

	/**
	 * Takes a percentage, unlike getPercentageX, which returns a ratio. Example: 25 on a 1280-wide
	 * view sets a translation of 320 px. Before layout the width falls back to 1280.
	 */
	public void setPercentageX(float percentage) {
		int width = getWidth();
		width = (width > 0) ? width : 1280;
		setTranslationX((width * percentage) / 100f);
	}

	public void setPercentageY(float percentage) {
		int height = getHeight();
		height = (height > 0) ? height : 720;
		setTranslationY((height * percentage) / 100f);
	}
	
	/**
	 * Screen-relative version of setPercentageX. It prefers the cached mScreenWidth and falls back
	 * to getScreenWidth while the cache is 0.
	 */
	public void setScreenPercentageX(float percentage) {
		int width = mScreenWidth;
		width = (width > 0) ? width : getScreenWidth();
		setTranslationX((width * percentage) / 100f);
	}

	public void setScreenPercentageY(float percentage) {
		int height = mScreenHeight;
		height = (height > 0) ? height : getScreenHeight();
		setTranslationY((height * percentage) / 100f);
	}

	/**
	 * Must be called after the card's children are inflated, because it resolves every holder view
	 * by id here. Ids missing from the layout leave null fields that the refresh methods skip. It
	 * also stores the card type and seed value the handler compares against, then queues the first
	 * poll after 800 ms if the gate allows.
	 */
	public void startAutoRefresh(String cardType, String currentValue, int currentIndex, boolean isMiniApp, String mDeviceGuid) {
		Log.info(TAG, "[startAutoRefresh]");
		mDeviceName = mDeviceGuid;
		mCardType = cardType;
		mCurrentValue = currentValue;
		mCurrentIndex = currentIndex;
		mViewHolder.icon = (ImageView) findViewById(R.id.item_icon);
		mViewHolder.title = (TextView) findViewById(R.id.item_title);
		mViewHolder.text = (TextView) findViewById(R.id.item_text);
		mViewHolder.description = (TextView) findViewById(R.id.item_description);
		mViewHolder.eq_frame = findViewById(R.id.infographic_eq_frame);
		mViewHolder.bass_frame = findViewById(R.id.infographic_bass_frame);
		mViewHolder.treble_frame = findViewById(R.id.infographic_treble_frame);
		mViewHolder.crystalizer_frame = findViewById(R.id.infographic_crystalizer_frame);
		mViewHolder.surround_frame = findViewById(R.id.infographic_surround_frame);
		mViewHolder.dialogplus_frame = findViewById(R.id.infographic_dialogplus_frame);
		mViewHolder.dolby_frame = findViewById(R.id.infographic_dolby_frame);
		mViewHolder.svm_frame = findViewById(R.id.infographic_svm_frame);
		mViewHolder.eq_dial = (ImageView) findViewById(R.id.infographic_eq_dial);
		mViewHolder.bass_dial = (DialIndicatorView) findViewById(R.id.infographic_bass_dial);
		mViewHolder.treble_dial = (DialIndicatorView) findViewById(R.id.infographic_treble_dial);
		mViewHolder.crystalizer_dial = (DialIndicatorView) findViewById(R.id.infographic_crystalizer_dial);
		mViewHolder.surround_dial = (DialIndicatorView) findViewById(R.id.infographic_surround_dial);
		mViewHolder.dialogplus_dial = (DialIndicatorView) findViewById(R.id.infographic_dialogplus_dial);
		mViewHolder.dolby_dial = (DialIndicatorView) findViewById(R.id.infographic_dolby_dial);
		mViewHolder.svm_dial = (DialIndicatorView) findViewById(R.id.infographic_svm_dial);
		mViewHolder.eq_value = (TextView) findViewById(R.id.infographic_eq_value);
		mViewHolder.bass_value = (TextView) findViewById(R.id.infographic_bass_value);
		mViewHolder.treble_value = (TextView) findViewById(R.id.infographic_treble_value);
		mViewHolder.crystalizer_value = (TextView) findViewById(R.id.infographic_crystalizer_value);
		mViewHolder.surround_value = (TextView) findViewById(R.id.infographic_surround_value);
		mViewHolder.dialogplus_value = (TextView) findViewById(R.id.infographic_dialogplus_value);
		mViewHolder.dolby_value = (TextView) findViewById(R.id.infographic_dolby_value);
		mViewHolder.svm_value = (TextView) findViewById(R.id.infographic_svm_value);
		mViewHolder.expandbutton = (ImageButton)findViewById(R.id.item_expand);
		mViewHolder.mXfiSwitch = (SwitchCompat) findViewById(R.id.xfi_switch);
		mViewHolder.mSuperWideSwitch = (SwitchCompat) findViewById(R.id.super_wide_switch);
		mViewHolder.mSuperWideStrength = (TextView) findViewById(R.id.super_wide_display_sub);
		mViewHolder.mDolbySwitch = (SwitchCompat) findViewById(R.id.dolby_switch);
		mViewHolder.mDolbyButton = findViewById(R.id.dolby_layout_button);
        mViewHolder.mDolbyStrength = (TextView) findViewById(R.id.prostudio_dolby_value2);
		// The running flag is set before the gate check just below. If the view is not yet
		// attached or visible, the first poll is armed later by onAttachedToWindow or a visibility
		// callback.
		mIsAutoRefreshRunning = true;
		mIsMiniApp = isMiniApp;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REFRESH);
			if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && (getVisibility() == View.VISIBLE)) {
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL);
			}
		}
	}

	/**
	 * Clearing the flag stops future re-arms. A refresh already in progress still finishes but
	 * sees the flag false and queues nothing.
	 */
	public void stopAutoRefresh() {
		Log.info(TAG, "[stopAutoRefresh]");
		mIsAutoRefreshRunning = false;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REFRESH);
		}
	}

	/**
	 * Caches the orientation constant and screen size in pixels. Display metrics are used first;
	 * from API 13 they are replaced with positive configuration dp values converted and rounded to
	 * pixels.
	 */
	protected void updateOrientation() {
		Configuration config = getResources().getConfiguration();
		// The unchanged case is only logged. Sizes are recomputed either way.
		if (mOrientation == config.orientation) {
			Log.debug(TAG, "[updateOrientation] unchanged.");
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.info(TAG, "[updateOrientation] LANDSCAPE.");
			mOrientation = ORIENTATION_LANDSCAPE;
			mScreenWidth = screenWidth;
			mScreenHeight = screenHeight;
		}
		else {
			Log.info(TAG, "[updateOrientation] PORTRAIT.");
			mOrientation = ORIENTATION_PORTRAIT;
			mScreenWidth = screenWidth;
			mScreenHeight = screenHeight;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if ((config.screenWidthDp > 0) && (config.screenHeightDp > 0)) {
				// Same dp-to-pixel rounding as getScreenWidth and getScreenHeight, so cached and
				// freshly computed sizes agree.
				screenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						config.screenWidthDp,
						metrics
				) + 0.5f);
				screenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						config.screenHeightDp,
						metrics
				) + 0.5f);
				mScreenWidth = screenWidth;
				mScreenHeight = screenHeight;
				Log.debug(TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " +
						config.screenWidthDp + "x" + config.screenHeightDp
				);
			}
		}
	}

	/*
	 * Classes
	 */

	class ViewHolder {
		/**
		 * Every field stays null until startAutoRefresh assigns it, and stays null if the layout
		 * lacks that id. The refresh methods null-check each field before use.
		 */
		TextView title = null;
		ImageView icon = null;
		TextView text = null;
		TextView description = null;
		View eq_frame = null;
		View bass_frame = null;
		View treble_frame = null;
		View crystalizer_frame = null;
		View surround_frame = null;
		View dialogplus_frame = null;
		View dolby_frame = null;
		View svm_frame = null;
		SwitchCompat mXfiSwitch = null;
		SwitchCompat mSuperWideSwitch = null;
		SwitchCompat mDolbySwitch = null;
		View mDolbyButton = null;
		ImageView eq_dial = null;
		DialIndicatorView bass_dial = null;
		DialIndicatorView treble_dial = null;
		DialIndicatorView crystalizer_dial = null;
		DialIndicatorView surround_dial = null;
		DialIndicatorView dialogplus_dial = null;
		DialIndicatorView dolby_dial = null;
		DialIndicatorView svm_dial = null;
		TextView eq_value = null;
		TextView bass_value = null;
		TextView treble_value = null;
		TextView crystalizer_value = null;
		TextView surround_value = null;
		TextView dialogplus_value = null;
		TextView dolby_value = null;
		TextView svm_value = null;
		ImageButton expandbutton = null;
		TextView mSuperWideStrength = null;
        TextView mDolbyStrength = null;

	}
}
