/*
 * Drives a manual speaker-calibration screen where each channel's level and delay are stepped with
 * buttons, a test tone can be played per channel, and subwoofer placement is entered as distances
 * in metres or feet or as a direct delay. Button taps change the shared SbxDevice fields at once
 * and post a delayed Handler message per channel, so a burst of taps reaches the remote manager as
 * one setSpeakerCalibrationValue call carrying the last value. Device reports come back through a
 * BroadcastReceiver, which stores values in preferences and refreshes the text views unless a
 * newer command for that channel is still waiting. Distances are kept in the chosen unit,
 * converted to centimetres for the DataStore, and turned into a clamped subwoofer delay 500 ms
 * after the last distance tap. onActivityCreated binds views and builds the tab pager, onResume
 * enters calibration mode and loads stored values, and onPause leaves calibration mode, restores
 * the volume and drops queued messages.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.PagerSlidingTabStrip;
import com.fennolor.apps.avatarconnect.widget.ViewPagerChild;
import com.fennolor.lib.protocolmgr.definitions.DataStore;
import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration.CALIBRATIONFLAG;
import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration.CALIBRATIONMODE;
import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration.CHANNELMASK;
import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration.OPERATIONS;
import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration.SUPPORTTYPE;
import com.fennolor.logic.sbxapplogic.CalibrationEngine.Calibration;
import com.fennolor.logic.sbxapplogic.CalibrationEngine.NewCalibration.CalibrationManager;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager;

import java.text.DecimalFormat;
import java.util.Locale;

public class CalibrationManualFragment extends Fragment {
	private static final String TAG = "AvatarConnect.CalibrationManualFragment";

	/**
	 * The four broadcast actions the receiver listens for; each is matched by string comparison in
	 * calibrationReceiver.onReceive, so a new action needs both an addAction call in
	 * registerCalibrationReceiver and a branch there.
	 */
	private static final String ACTION_REFRESH_CALIBRATION_RESULT = "com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT";
	private static final String ACTION_REFRESH_SUBWOOFER_SETUP = "com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP";
	private static final String ACTION_REFRESH_DATASTORE = "com.fennolor.logic.sbxapplogic.action.REFRESH_DATASTORE";
	private static final String ACTION_REFRESH_DEVICE_MODE = "com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE";
	/**
	 * Extras key of the int array carried by a calibration-result broadcast; element 0 is read as
	 * the operation and element 1 as the channel.
	 */
	private static final String UPDATE_CALIBRATION = "UPDATE_CALIBRATION";

	/**
	 * Preference keys under which the main-bar and subwoofer distances are stored in the active
	 * unit (metres or feet), not in centimetres.
	 */
	private static final String KEY_DISTANCE_MAINBAR = "mainbar_distance";
	private static final String KEY_DISTANCE_SUBWOOFER = "subwoofer_distance";

	/**
	 * Handler message ids. onPause removes every id from 0 up to MSG_INVALID except the subwoofer
	 * distance write, so a new id must stay below MSG_INVALID to be cleared when the screen is
	 * left.
	 */
	private static final int MSG_TIMEOUT_TONE_STOP = 6;
	private static final int MSG_TIMEOUT_REFRESH_GETVALUES = 7;
	private static final int MSG_ENTER_MAIN_VOLUME = 8;
	private static final int MSG_LEFT_MAIN_VOLUME = 9;
	private static final int MSG_QUEUE_INT_DELAY_CHANNEL_SUB = 10;
	private static final int MSG_QUEUE_LEVEL_CHANNEL_FL = 11;
	private static final int MSG_QUEUE_LEVEL_CHANNEL_FR = 12;
	private static final int MSG_QUEUE_LEVEL_CHANNEL_FC = 13;
	private static final int MSG_QUEUE_LEVEL_CHANNEL_SUB = 14;
	private static final int MSG_QUEUE_LEVEL_CHANNEL_RL = 15;
	private static final int MSG_QUEUE_LEVEL_CHANNEL_RR = 16;
	private static final int MSG_QUEUE_LEVEL_CHANNEL_SL = 17;
	private static final int MSG_QUEUE_LEVEL_CHANNEL_SR = 18;
	private static final int MSG_QUEUE_LEVEL_CHANNEL_TL = 19;
	private static final int MSG_QUEUE_LEVEL_CHANNEL_TR = 20;
	private static final int MSG_QUEUE_INT_DELAY_COMMAND = 21;
	private static final int MSG_QUEUE_FLOAT_LEVEL_COMMAND = 22;
	private static final int MSG_SET_SUBWOOFER_DELAY_VALUE_TO_FW = 23;
	private static final int MSG_IGNORE_DEVICE_UPDATE_FOR_DISTANCE = 24;
	private static final int MSG_TIMEOUT_TIMER_TO_EXIT_MUTE = 25;
	/**
	 * Exclusive upper bound for the message-clearing loop in onPause; it is not sent as a message
	 * itself.
	 */
	private static final int MSG_INVALID = 26;

	/**
	 * Debounce time in milliseconds for level and delay commands: each tap reposts the channel's
	 * message with this delay, so taps less than 800 ms apart produce one device write.
	 */
	private static final int COMMAND_QUEUE_DELAY = 800;

	/**
	 * Unit codes shared by the preferences, mActiveUnit, device.distanceUnit and the DIST_UNIT
	 * DataStore entry; spinner positions 0, 1 and 2 map to metre, foot and time.
	 */
	private static final int DISTANCE_METER = 1;
	private static final int DISTANCE_FOOT = 2;
	private static final int DISTANCE_TIME = 3;
	/**
	 * Centimetres per foot as used here: feet are multiplied by it before writing and centimetres
	 * divided by it when reading, e.g. 10.0 ft becomes Math.round(304.0) = 304 cm, and 304 cm
	 * reads back as 10.0 ft.
	 */
	private static final float CENTIMETER_MULTIPLIER = 30.4F;

	/**
	 * Directions for the distance buttons only; they are the reverse of directionIncrease (1) and
	 * directionDecrease (0) used for level and delay, so the two sets must not be mixed.
	 */
	private static final int INC = 0;
	private static final int DEC = 1;

	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	private boolean receiverRegistered = false;
	private CalibrationManager calibrationManager = null;
	/**
	 * Passed on to CalibrationStep5Fragment by the Continue button; when set it also keeps the
	 * auto-calibration options menu off.
	 */
	private boolean isWizardMode = false;
	// Main volume saved on resume, restored when leaving the screen
	private int savedOptionValue = 0;
	/**
	 * Seconds the device stays in the muted calibration state after a tone stops, before
	 * MSG_TIMEOUT_TIMER_TO_EXIT_MUTE switches back to keeping active audio.
	 */
	private static int toneTimeoutSeconds = 5;
	/**
	 * Step directions compared against the direction argument of applyChannelAdjustment and
	 * canAdjustValue; any other value makes applyChannelAdjustment return the value unchanged.
	 */
	private static int directionIncrease = 1;
	private static int directionDecrease = 0;
	/**
	 * Used twice per tone start: as the hold argument of startCalibrationTone and as the auto-stop
	 * delay in milliseconds, so the handler stops a tone 10000 ms after it starts unless it is
	 * tapped off earlier.
	 */
	private static int toneLevel = 10000;
	/**
	 * Static, so they are shared by every instance of this fragment and outlive it; comingFromAuto
	 * is cleared in onPause, while comingFromAutoAndFromLink changes only through its setter.
	 */
	public static boolean comingFromAuto = false;
	public static boolean comingFromAutoAndFromLink = false;
	/**
	 * Screen size in pixels, refreshed by updateOrientation and read by initViewPager to size the
	 * tabs.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * One tone at a time: tonePlaying gates every play button, and activeToneChannel holds the
	 * view id of the button that the pending auto-stop message will deselect.
	 */
	private boolean tonePlaying = false;
	private int activeToneChannel = -1;
	private Calibration calibration;

	private Button btnCancel;
	private Button btnContinue;

	private ImageView pagerTabStripBackground = null;
	private PagerSlidingTabStrip pagerTabStrip = null;
	private ViewPagerChild pager = null;
	private ViewPagerAdapter viewPagerAdapter = null;
	private ViewPagerOnPageChangeListener pageChangeListener = null;
	/**
	 * Page count for the pager; initViewPager sets 2 for device types DeviceUtils.isSonicCarrier
	 * accepts and 1 otherwise, and with 1 page only position 0, which instantiateItem maps to the
	 * delay page, is shown.
	 */
	private int pageCount = 2;
	/**
	 * Page positions: 0 is the delay page and 1 the level page; getPageTitle, instantiateItem,
	 * setPrimaryItem and onPageSelected all rely on this order.
	 */
	private final int delayTabIndex = 0;
	private final int levelTabIndex = 1;
	/**
	 * currentTab is kept in step with the pager by setPrimaryItem through selectLevelTab and
	 * selectDelayTab; previousTab receives the prior value on each change.
	 */
	private int previousTab = levelTabIndex;
	private int currentTab = delayTabIndex;
	private FrameLayout levelTabPage = null;
	private FrameLayout delayTabPage = null;
	private AnimatorSet tabAnimator = null;
	private AnimatorSet unusedTabAnimator = null;
	private int orientation = -1;
	/**
	 * Chooses how tab widths and spinner text sizes are computed: true uses screenWidth and the
	 * font_15 dimension, false measures parent views and uses a plain 15 sp size.
	 */
	private boolean useDpWidth = true;
	private boolean hasLeftPanel = false;
	private boolean hasRightPanel = false;
	/**
	 * Set when a level or delay command is queued and cleared when the handler sends it to the
	 * device.
	 */
	private boolean levelPending = false;
	private boolean delayPending = false;

	private Spinner calibrationTypeSpinner;
	private String[] calibrationTypeNames;
	private ArrayAdapter<String> calibrationTypeAdapter = null;

	private View subwooferDelayView = null;
	private View subwooferDelayDistanceView = null;

	private TextView mainDistText;
	private TextView subDistText;
	private LinearLayout subwooferDelayLayout;
	private LinearLayout subwooferLevelLayout;

	private TextView flLevelText, frLevelText, fcLevelText, subLevelText, slLevelText, srLevelText, tlLevelText, trLevelText;
	private TextView flDelayText, frDelayText, fcDelayText, subDelayText, slDelayText, srDelayText, tlDelayText, trDelayText;
	private View buttonPanel;
	private LinearLayout visualTabLayout;

	private ImageButton decreaseMainDistButton, increaseMainDistButton, decreaseSubDistButton, increaseSubDistButton;
	private ImageButton flLevelDecreaseButton, frLevelDecreaseButton, fcLevelDecreaseButton, subLevelDecreaseButton, slLevelDecreaseButton, srLevelDecreaseButton, tlLevelDecreaseButton, trLevelDecreaseButton;
	private ImageButton flLevelIncreaseButton, frLevelIncreaseButton, fcLevelIncreaseButton, subLevelIncreaseButton, slLevelIncreaseButton, srLevelIncreaseButton, tlLevelIncreaseButton, trLevelIncreaseButton;
	private ImageButton subDelayDecreaseButton, flDelayDecreaseButton, frDelayDecreaseButton, fcDelayDecreaseButton, slDelayDecreaseButton, srDelayDecreaseButton, tlDelayDecreaseButton, trDelayDecreaseButton;
	private ImageButton subDelayIncreaseButton, flDelayIncreaseButton, frDelayIncreaseButton, fcDelayIncreaseButton, slDelayIncreaseButton, srDelayIncreaseButton, tlDelayIncreaseButton, trDelayIncreaseButton;
	private ImageButton flPlayButton, frPlayButton, fcPlayButton, subPlayButton, slPlayButton, srPlayButton, tlPlayButton, trPlayButton, subDelayPlayButton;

	/**
	 * Distances in the active unit (metres or feet), stepped by 0.1 with the distance buttons and
	 * converted to centimetres only when written to the device.
	 */
	private float mSubDistanceValue = 0;
	private float mMainDistanceValue = 0;
	/**
	 * mIsMetric selects metre handling in the delay calculation; mActiveUnit holds one of the
	 * DISTANCE_ codes or the stored preference value, which bindViews treats as unset when it is
	 * -1.
	 */
	private boolean mIsMetric = true;
	private int mActiveUnit = 0;

	/**
	 * True for 2000 ms after a local distance, unit or subwoofer delay change; while set,
	 * ACTION_REFRESH_DATASTORE broadcasts do not reload distances, so device echoes cannot
	 * overwrite values still being edited.
	 */
	private boolean mIgnoreDeviceUpdates = false;

	/**
	 * Queued device commands, tone timeouts and status polling all run through this handler; the
	 * whole switch sits in one try, so a bad payload is logged instead of thrown.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Log.debug(TAG, "[handleMessage]");
				switch (msg.what) {
					// Auto-stop when a tone's time runs out: deselects only the play button whose
					// id scheduleToneAutoStop stored, then sends the stop command and clears
					// tonePlaying so the next tap starts a new tone.
					case MSG_TIMEOUT_TONE_STOP:
						switch (activeToneChannel) {
							case R.id.fl_play_icon:
								Log.debug(TAG, "Tone auto stopped : " + "fl_play_icon");
								if (flPlayButton != null) {
									flPlayButton.setSelected(false);
								}
								break;
							case R.id.fr_play_icon:
								Log.debug(TAG, "Tone auto stopped : " + "fr_play_icon");
								if (frPlayButton != null) {
									frPlayButton.setSelected(false);
								}
								break;
							case R.id.fc_play_icon:
								Log.debug(TAG, "Tone auto stopped : " + "fc_play_icon");
								if (fcPlayButton != null) {
									fcPlayButton.setSelected(false);
								}
								break;
							case R.id.sub_play_icon:
								Log.debug(TAG, "Tone auto stopped : " + "sub_play_icon");
								if (subPlayButton != null) {
									subPlayButton.setSelected(false);
								}
								break;
							case R.id.sub_play_icon_delay:
								Log.debug(TAG, "Tone auto stopped : " + "sub_play_icon_delay");
								if (subDelayPlayButton != null) {
									subDelayPlayButton.setSelected(false);
								}
								break;
							case R.id.sl_play_icon:
								Log.debug(TAG, "Tone auto stopped : " + "sl_play_icon");
								if (slPlayButton != null) {
									slPlayButton.setSelected(false);
								}
								break;
							case R.id.sr_play_icon:
								Log.debug(TAG, "Tone auto stopped : " + "sr_play_icon");
								if (srPlayButton != null) {
									srPlayButton.setSelected(false);
								}
								break;
							case R.id.tl_play_icon:
								Log.debug(TAG, "Tone auto stopped : " + "tl_play_icon");
								if (tlPlayButton != null) {
									tlPlayButton.setSelected(false);
								}
								break;
							case R.id.tr_play_icon:
								Log.debug(TAG, "Tone auto stopped : " + "tr_play_icon");
								if (trPlayButton != null) {
									trPlayButton.setSelected(false);
								}
								break;
							default:
								break;
						}
						Log.debug(TAG, "[handleMessage end]");
						// Stopping also schedules the exit from the muted state, so the device
						// returns to normal audio toneTimeoutSeconds later unless another tone
						// starts first.
						stopToneWithTimeout();
						tonePlaying = false;
						break;
					// Polls every 3000 ms while connected and device.calibrationStatus is 0; any
					// other status clears the pending calibration results and ends polling, as
					// does a lost connection. onResume starts the first round.
					case MSG_TIMEOUT_REFRESH_GETVALUES:
						if (handler != null && device != null) {
							if (deviceManager.isConnected()) {
								if (device.calibrationStatus == 0) {
									handler.sendEmptyMessageDelayed(MSG_TIMEOUT_REFRESH_GETVALUES, 3000);
								} else {
									clearCalibrationQueue();
									handler.removeMessages(MSG_TIMEOUT_REFRESH_GETVALUES);
								}
							} else {
								handler.removeMessages(MSG_TIMEOUT_REFRESH_GETVALUES);
							}
						}
						break;
					// Posted 1000 ms after onResume; sets the volume to the calibration trim level
					// when that option is enabled.
					case MSG_ENTER_MAIN_VOLUME:
						if (CalibrationFragment.isTrimLevelEnabled && device != null && deviceManager.isConnected()) {
							deviceManager.getRemoteManager().setVolume(CalibrationFragment.trimLevel);
						}
						break;
					// Puts back the volume captured in onResume when trim level is enabled;
					// onPause does the same directly.
					case MSG_LEFT_MAIN_VOLUME:
						if (CalibrationFragment.isTrimLevelEnabled && device != null && deviceManager.isConnected()) {
							deviceManager.getRemoteManager().setVolume(savedOptionValue);
						}
						break;
					// Delivered 800 ms after the last delay tap for a channel. The payload comes
					// from queueIntCommand, so element 2 is an Integer; a Float there would throw
					// ClassCastException and be caught by the outer try.
					case MSG_QUEUE_INT_DELAY_CHANNEL_SUB:
					case MSG_QUEUE_INT_DELAY_COMMAND:
						if (device != null) {
							Object[] obj = (Object[]) msg.obj;
							int optionSetINTCH = (Integer) obj[0];
							int channelINT = (Integer) obj[1];
							int objLastValueSetINT = (Integer) obj[2];
							deviceManager.getRemoteManager().setSpeakerCalibrationValue(optionSetINTCH, channelINT, objLastValueSetINT);
							delayPending = false;
						}
						break;
					// Level counterpart of the delay case: queueFloatCommand puts a Float in
					// element 2, and the value sent is the last one tapped before the 800 ms quiet
					// period ended.
					case MSG_QUEUE_LEVEL_CHANNEL_FL:
					case MSG_QUEUE_LEVEL_CHANNEL_FR:
					case MSG_QUEUE_LEVEL_CHANNEL_FC:
					case MSG_QUEUE_LEVEL_CHANNEL_SUB:
					case MSG_QUEUE_LEVEL_CHANNEL_RL:
					case MSG_QUEUE_LEVEL_CHANNEL_RR:
					case MSG_QUEUE_LEVEL_CHANNEL_SL:
					case MSG_QUEUE_LEVEL_CHANNEL_SR:
					case MSG_QUEUE_LEVEL_CHANNEL_TL:
					case MSG_QUEUE_LEVEL_CHANNEL_TR:
					case MSG_QUEUE_FLOAT_LEVEL_COMMAND:
						if (device != null) {
							Object[] obj = (Object[]) msg.obj;
							int optionSetFloatCH = (Integer) obj[0];
							int channelFloat = (Integer) obj[1];
							float objLastValueSetFloat = (Float) obj[2];
							deviceManager.getRemoteManager().setSpeakerCalibrationValue(optionSetFloatCH, channelFloat, objLastValueSetFloat);
							levelPending = false;
						}
						break;
					// Runs 500 ms after the last distance tap: derives the subwoofer delay from
					// the two distances, clamps it to the device's subwoofer range, sends it, then
					// saves the distances to preferences and to the DataStore.
					case MSG_SET_SUBWOOFER_DELAY_VALUE_TO_FW: {
						double mainDistance;
						double subDistance;
						// Metric distances are converted from metres to centimetres before
						// Utils.calculateDelay, e.g. 3.2 m becomes 320.0; feet are passed as they
						// are, with mIsMetric telling it which unit it receives.
						if (mIsMetric) {
							mainDistance = mMainDistanceValue * 100f;
							subDistance = mSubDistanceValue * 100f;
						} else {
							mainDistance = mMainDistanceValue;
							subDistance = mSubDistanceValue;
						}
						int delay = Utils.calculateDelay(mainDistance, subDistance, mIsMetric);
						Log.debug(TAG, "getCalculatedDelayBaseOnDistance delay " + delay);

						if (deviceManager != null && device != null) {
							// Out-of-range results are pinned to the nearest bound rather than
							// rejected, e.g. a computed 25 with subMaxDelaySupported 20 is sent as
							// 20, and the same value is cached in device.delaySubwoofer.
							if (delay > device.subMaxDelaySupported) {
								delay = device.subMaxDelaySupported;
							} else if (delay < device.subMinDelaySupported) {
								delay = device.subMinDelaySupported;
							}

							deviceManager.getRemoteManager().setSpeakerCalibrationValue(OPERATIONS.SET_DELAY.getValue(), CHANNELMASK.SUBWOOFER.getValue(), delay);
							device.delaySubwoofer = delay;
							Log.debug(TAG, "final delay sub sent to FW " + delay);
						}

						// Preferences keep the distances in the active unit, unconverted.
						PreferencesUtils.setDistanceValue(getActivity(), KEY_DISTANCE_MAINBAR, mMainDistanceValue);
						PreferencesUtils.setDistanceValue(getActivity(), KEY_DISTANCE_SUBWOOFER, mSubDistanceValue);

						if (deviceManager != null) {
							int[] mainBarDistanceArray = new int[1];
							int[] subDistanceArray = new int[1];
							int[] activeUnitArray = new int[1];
							// The DataStore holds centimetres: metres are multiplied by 100 and
							// feet by CENTIMETER_MULTIPLIER, both rounded, e.g. 2.5 m gives 250
							// and 8.2 ft gives Math.round(249.28) = 249. Any other unit leaves all
							// three array entries at 0.
							if (mActiveUnit == DISTANCE_METER) {
								mainBarDistanceArray[0] = Math.round(mMainDistanceValue * 100f);
								subDistanceArray[0] = Math.round(mSubDistanceValue * 100f);
								activeUnitArray[0] = DISTANCE_METER;
								Log.debug(TAG, "METER mainDistance converted to centimeter " + mainBarDistanceArray[0]);
								Log.debug(TAG, "METER subDistance converted to centimeter " + subDistanceArray[0]);
							} else if (mActiveUnit == DISTANCE_FOOT) {
								mainBarDistanceArray[0] = Math.round(mMainDistanceValue * CENTIMETER_MULTIPLIER);
								subDistanceArray[0] = Math.round(mSubDistanceValue * CENTIMETER_MULTIPLIER);
								Log.debug(TAG, "FEET mainDistance converted to centimeter " + mainBarDistanceArray[0]);
								Log.debug(TAG, "FEET subDistance converted to centimeter " + subDistanceArray[0]);
								activeUnitArray[0] = DISTANCE_FOOT;
							}

							// Each DataStore write is mirrored in the cached device field right
							// after, so later reads in this fragment see the new value before the
							// device reports it.
							deviceManager.getRemoteManager().writeData(0,
									DataStore.DATA_INDEX_TABLE.DIST_FROM_MAIN.getValue(),
									2,
									mainBarDistanceArray
							);
							device.distanceMain = mainBarDistanceArray[0];

							deviceManager.getRemoteManager().writeData(
									0,
									DataStore.DATA_INDEX_TABLE.DIST_FROM_SUB.getValue(),
									2,
									subDistanceArray
							);
							device.distanceSub = subDistanceArray[0];
							// The unit entry is written only when it differs from the cached
							// device.distanceUnit, so an ordinary distance tap causes no unit
							// write.
							if (device.distanceUnit != activeUnitArray[0]) {
								deviceManager.getRemoteManager().writeData(0,
										DataStore.DATA_INDEX_TABLE.DIST_UNIT.getValue(),
										1,
										activeUnitArray);
								device.distanceUnit = activeUnitArray[0];
							}
						}
						break;
					}
					// Ends the 2000 ms window in which ACTION_REFRESH_DATASTORE broadcasts are
					// ignored.
					case MSG_IGNORE_DEVICE_UPDATE_FOR_DISTANCE:
						mIgnoreDeviceUpdates = false;
						break;
					// Fires toneTimeoutSeconds after a tone stops and switches the device back to
					// level mode with KEEP_ACTIVE_AUDIO unless its reported flag already has that
					// value. startCalibrationTone removes this message, so back-to-back tones stay
					// in the muted state.
					case MSG_TIMEOUT_TIMER_TO_EXIT_MUTE:
						Log.debug(TAG, "MSG_TIMEOUT_TIMER_TO_EXIT_MUTE");
						try {
							if (device.calibrationModeFlag != CALIBRATIONFLAG.KEEP_ACTIVE_AUDIO.getValue()) {
								Log.debug(TAG, "CALIBRATION_MODE_FLAG " + device.calibrationModeFlag);
								deviceManager.getRemoteManager().setSpeakerCalibrationValue(
										OPERATIONS.SET_MODE.getValue(),
										CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue(),
										CALIBRATIONFLAG.KEEP_ACTIVE_AUDIO.getValue()
								);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The flag makes repeated calls harmless: onActivityCreated and onResume both call this, and
	 * the second registerReceiver is skipped.
	 */
	private void registerCalibrationReceiver() {
		if (!receiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_REFRESH_CALIBRATION_RESULT);
			intentFilter.addAction(ACTION_REFRESH_SUBWOOFER_SETUP);
			intentFilter.addAction(ACTION_REFRESH_DATASTORE);
			intentFilter.addAction(ACTION_REFRESH_DEVICE_MODE);
			getActivity().registerReceiver(calibrationReceiver, intentFilter);
		}
		receiverRegistered = true;
	}

	/**
	 * Called from onPause; the flag avoids calling unregisterReceiver for a receiver that is not
	 * registered, which would throw IllegalArgumentException.
	 */
	private void unregisterCalibrationReceiver() {
		if (receiverRegistered) {
			getActivity().unregisterReceiver(calibrationReceiver);
		}
		receiverRegistered = false;
	}

	// Init Calibration State values from PreferenceUtils
	private void loadChannelValuesFromPrefs() {
		try {
			// Get values from sharedpreferences
			// Assign it to the datastore of the device
			int levelOperation = OPERATIONS.GET_LEVEL.getValue();
			int delayOperation = OPERATIONS.GET_DELAY.getValue();

			// Overwrites the device's cached level and delay of all ten channels with the values
			// last stored by saveChannelValue, so the screen opens with stored values; nothing is
			// sent to the device here.
			if (device != null) {
				float mValueFL = PreferencesUtils.getCalibration(this.getActivity(), levelOperation, CHANNELMASK.FRONT_LEFT.getValue());
				device.levelFrontLeft = mValueFL;

				float mValueFR = PreferencesUtils.getCalibration(this.getActivity(), levelOperation, CHANNELMASK.FRONT_RIGHT.getValue());
				device.levelFrontRight = mValueFR;

				float mValueFC = PreferencesUtils.getCalibration(this.getActivity(), levelOperation, CHANNELMASK.FRONT_CENTER.getValue());
				device.levelFrontCenter = mValueFC;

				float mValueSUB = PreferencesUtils.getCalibration(this.getActivity(), levelOperation, CHANNELMASK.SUBWOOFER.getValue());
				device.levelSubwoofer = mValueSUB;

				float mValueRL = PreferencesUtils.getCalibration(this.getActivity(), levelOperation, CHANNELMASK.REAR_LEFT.getValue());
				device.levelRearLeft = mValueRL;

				float mValueRR = PreferencesUtils.getCalibration(this.getActivity(), levelOperation, CHANNELMASK.REAR_RIGHT.getValue());
				device.levelRearRight = mValueRR;

				float mValueSL = PreferencesUtils.getCalibration(this.getActivity(), levelOperation, CHANNELMASK.SIDE_LEFT.getValue());
				device.levelSideLeft = mValueSL;

				float mValueSR = PreferencesUtils.getCalibration(this.getActivity(), levelOperation, CHANNELMASK.SIDE_RIGHT.getValue());
				device.levelSideRight = mValueSR;

				float mValueTFL = PreferencesUtils.getCalibration(this.getActivity(), levelOperation, CHANNELMASK.TOP_LEFT.getValue());
				device.levelTopLeft = mValueTFL;

				float mValueTFR = PreferencesUtils.getCalibration(this.getActivity(), levelOperation, CHANNELMASK.TOP_RIGHT.getValue());
				device.levelTopRight = mValueTFR;

				// Get values from sharedpreferences
				// Assign it to the datastore of the device
				int mDelayValueFL_INT_CM = (int) PreferencesUtils.getCalibration(this.getActivity(), delayOperation, CHANNELMASK.FRONT_LEFT.getValue());
				device.delayFrontLeft = mDelayValueFL_INT_CM;

				int mDelayValueFR_INT_CM = (int) PreferencesUtils.getCalibration(this.getActivity(), delayOperation, CHANNELMASK.FRONT_RIGHT.getValue());
				device.delayFrontRight = mDelayValueFR_INT_CM;

				int mDelayValueFC_INT_CM = (int) PreferencesUtils.getCalibration(this.getActivity(), delayOperation, CHANNELMASK.FRONT_CENTER.getValue());
				device.delayFrontCenter = mDelayValueFC_INT_CM;

				int mDelayValueSUB_INT_CM = (int) PreferencesUtils.getCalibration(this.getActivity(), delayOperation, CHANNELMASK.SUBWOOFER.getValue());
				device.delaySubwoofer = mDelayValueSUB_INT_CM;

				int mDelayValueRL_INT_CM = (int) PreferencesUtils.getCalibration(this.getActivity(), delayOperation, CHANNELMASK.REAR_LEFT.getValue());
				device.delayRearLeft = mDelayValueRL_INT_CM;

				int mDelayValueRR_INT_CM = (int) PreferencesUtils.getCalibration(this.getActivity(), delayOperation, CHANNELMASK.REAR_RIGHT.getValue());
				device.delayRearRight = mDelayValueRR_INT_CM;

				int mDelayValueSL_INT_CM = (int) PreferencesUtils.getCalibration(this.getActivity(), delayOperation, CHANNELMASK.SIDE_LEFT.getValue());
				device.delaySideLeft = mDelayValueSL_INT_CM;

				int mDelayValueSR_INT_CM = (int) PreferencesUtils.getCalibration(this.getActivity(), delayOperation, CHANNELMASK.SIDE_RIGHT.getValue());
				device.delaySideRight = mDelayValueSR_INT_CM;

				int mDelayValueTFL_INT_CM = (int) PreferencesUtils.getCalibration(this.getActivity(), delayOperation, CHANNELMASK.TOP_LEFT.getValue());
				device.delayTopLeft = mDelayValueTFL_INT_CM;

				int mDelayValueTFR_INT_CM = (int) PreferencesUtils.getCalibration(this.getActivity(), delayOperation, CHANNELMASK.TOP_RIGHT.getValue());
				device.delayTopRight = mDelayValueTFR_INT_CM;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Enables the subwoofer controls at full opacity whenever a device is known, whatever its
	 * subwooferCount; it runs on resume and on ACTION_REFRESH_SUBWOOFER_SETUP.
	 */
	private void refreshSubwooferSetup() {
		if (device != null) {
			if (device.subwooferCount < 1) {
				setControlsEnabled(true, 1f);
			} else {
				setControlsEnabled(true, 1f);
			}
		}
	}

	/**
	 * Applies the opacity to the two subwoofer layouts and the enabled state to the subwoofer step
	 * buttons, texts and both subwoofer play buttons; every view is null-checked, so it does
	 * nothing for views not yet bound.
	 */
	private void setControlsEnabled(boolean enabled, float opacity) {
		if (subwooferDelayLayout != null) {
			subwooferDelayLayout.setAlpha(opacity);
		}

		if (subwooferLevelLayout != null) {
			subwooferLevelLayout.setAlpha(opacity);
		}

		if (subLevelDecreaseButton != null) {
			subLevelDecreaseButton.setClickable(enabled);
		}

		if (subLevelDecreaseButton != null) {
			subLevelDecreaseButton.setEnabled(enabled);
		}

		if (subLevelIncreaseButton != null) {
			subLevelIncreaseButton.setClickable(enabled);
		}

		if (subLevelIncreaseButton != null) {
			subLevelIncreaseButton.setEnabled(enabled);
		}

		if (subDelayDecreaseButton != null) {
			subDelayDecreaseButton.setClickable(enabled);
		}

		if (subDelayDecreaseButton != null) {
			subDelayDecreaseButton.setEnabled(enabled);
		}

		if (subDelayIncreaseButton != null) {
			subDelayIncreaseButton.setClickable(enabled);
		}

		if (subDelayIncreaseButton != null) {
			subDelayIncreaseButton.setEnabled(enabled);
		}

		if (subLevelText != null) {
			subLevelText.setEnabled(enabled);
		}
		
		if (subDelayText != null) {
			subDelayText.setEnabled(enabled);
		}

		if (subPlayButton != null) {
			subPlayButton.setEnabled(enabled);
		}
		
		if (subDelayPlayButton != null) {
			subDelayPlayButton.setEnabled(enabled);
		}
	}

	/**
	 * Clears device.calibrationResults while holding that list's lock, so code synchronizing on
	 * the same list sees it either before or after the clear; the method itself also locks the
	 * fragment.
	 */
	private synchronized void clearCalibrationQueue() {
		if (device != null) {
			synchronized (device.calibrationResults) {
				device.calibrationResults.clear();
			}
			synchronized (device.calibrationResults) {
				device.calibrationResults.clear();
			}
		}
	}

	/**
	 * Needs getView(), so it only works after onCreateView; onActivityCreated calls it. Every step
	 * and play button shares channelClickListener and every distance button shares
	 * distanceClickListener, which both switch on the view id.
	 */
	private void bindViews() {
		levelTabPage = (FrameLayout) getView().findViewById(R.id.level_tabpage);
		delayTabPage = (FrameLayout) getView().findViewById(R.id.delay_tabpage);

		calibrationTypeSpinner = (Spinner) getView().findViewById(R.id.calibration_type_spinner);
		subwooferDelayView = getView().findViewById(R.id.linear_layout_subwoofer_delay);
		subwooferDelayDistanceView = getView().findViewById(R.id.linear_layout_subwoofer_delay_dist);
		decreaseMainDistButton = (ImageButton) getView().findViewById(R.id.btn_decrease_main_dist);
		increaseMainDistButton = (ImageButton) getView().findViewById(R.id.btn_increase_main_dist);
		decreaseSubDistButton = (ImageButton) getView().findViewById(R.id.btn_decrease_sub_dist);
		increaseSubDistButton = (ImageButton) getView().findViewById(R.id.btn_increase_sub_dist);
		mainDistText = (TextView) getView().findViewById(R.id.textView_main_dist);
		subDistText = (TextView) getView().findViewById(R.id.textView_sub_dist);

		pagerTabStripBackground = (ImageView) getView().findViewById(R.id.pager_tab_strip_bg);
		pagerTabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.pager_tab_strip);
		pager = (ViewPagerChild) getView().findViewById(R.id.pager);
		btnCancel = (Button) getView().findViewById(R.id.btn_cancel);
		btnContinue = (Button) getView().findViewById(R.id.btn_continue);

		flLevelDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_fl_level_decrease);
		frLevelDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_fr_level_decrease);
		fcLevelDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_fc_level_decrease);
		subLevelDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_sub_level_decrease);
		slLevelDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_sl_level_decrease);
		srLevelDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_sr_level_decrease);
		tlLevelDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_tl_level_decrease);
		trLevelDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_tr_level_decrease);

		flLevelIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_fl_level_increase);
		frLevelIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_fr_level_increase);
		fcLevelIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_fc_level_increase);
		subLevelIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_sub_level_increase);
		slLevelIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_sl_level_increase);
		srLevelIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_sr_level_increase);
		tlLevelIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_tl_level_increase);
		trLevelIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_tr_level_increase);

		subDelayIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_sub_delay_increase);
		subDelayDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_sub_delay_decrease);

		flDelayDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_fl_delay_decrease);
		frDelayDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_fr_delay_decrease);
		fcDelayDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_fc_delay_decrease);
		slDelayDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_sl_delay_decrease);
		srDelayDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_sr_delay_decrease);
		tlDelayDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_tl_delay_decrease);
		trDelayDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_tr_delay_decrease);

		flDelayIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_fl_delay_increase);
		frDelayIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_fr_delay_increase);
		fcDelayIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_fc_delay_increase);
		slDelayIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_sl_delay_increase);
		srDelayIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_sr_delay_increase);
		tlDelayIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_tl_delay_increase);
		trDelayIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_tr_delay_increase);

		subwooferLevelLayout = (LinearLayout) getView().findViewById(R.id.linear_layout_subwoofer);
		subwooferDelayLayout = (LinearLayout) getView().findViewById(R.id.linear_layout_subwoofer_delay);

		flLevelText = (TextView) getView().findViewById(R.id.textView_fl_level);
		frLevelText = (TextView) getView().findViewById(R.id.textView_fr_level);
		fcLevelText = (TextView) getView().findViewById(R.id.textView_fc_level);
		subLevelText = (TextView) getView().findViewById(R.id.textView_sub_level);
		slLevelText = (TextView) getView().findViewById(R.id.textView_sl_level);
		srLevelText = (TextView) getView().findViewById(R.id.textView_sr_level);
		tlLevelText = (TextView) getView().findViewById(R.id.textView_tl_level);
		trLevelText = (TextView) getView().findViewById(R.id.textView_tr_level);

		flDelayText = (TextView) getView().findViewById(R.id.textView_fl_delay);
		frDelayText = (TextView) getView().findViewById(R.id.textView_fr_delay);
		fcDelayText = (TextView) getView().findViewById(R.id.textView_fc_delay);
		subDelayText = (TextView) getView().findViewById(R.id.textView_sub_delay);
		slDelayText = (TextView) getView().findViewById(R.id.textView_sl_delay);
		srDelayText = (TextView) getView().findViewById(R.id.textView_sr_delay);
		tlDelayText = (TextView) getView().findViewById(R.id.textView_tl_delay);
		trDelayText = (TextView) getView().findViewById(R.id.textView_tr_delay);

		flPlayButton = (ImageButton) getView().findViewById(R.id.fl_play_icon);
		frPlayButton = (ImageButton) getView().findViewById(R.id.fr_play_icon);
		fcPlayButton = (ImageButton) getView().findViewById(R.id.fc_play_icon);
		subPlayButton = (ImageButton) getView().findViewById(R.id.sub_play_icon);
		subDelayPlayButton = (ImageButton) getView().findViewById(R.id.sub_play_icon_delay);
		slPlayButton = (ImageButton) getView().findViewById(R.id.sl_play_icon);
		srPlayButton = (ImageButton) getView().findViewById(R.id.sr_play_icon);
		tlPlayButton = (ImageButton) getView().findViewById(R.id.tl_play_icon);
		trPlayButton = (ImageButton) getView().findViewById(R.id.tr_play_icon);

		buttonPanel = getView().findViewById(R.id.buttonPanel);
		visualTabLayout = (LinearLayout) getView().findViewById(R.id.layout_visual_tab);
		
		// These calls are not null-checked, so every id listed above must exist in
		// fragment_calibration_manual or binding fails with a NullPointerException.
		flLevelDecreaseButton.setOnClickListener(channelClickListener);
		frLevelDecreaseButton.setOnClickListener(channelClickListener);
		fcLevelDecreaseButton.setOnClickListener(channelClickListener);
		subLevelDecreaseButton.setOnClickListener(channelClickListener);
		slLevelDecreaseButton.setOnClickListener(channelClickListener);
		srLevelDecreaseButton.setOnClickListener(channelClickListener);
		tlLevelDecreaseButton.setOnClickListener(channelClickListener);
		trLevelDecreaseButton.setOnClickListener(channelClickListener);

		flLevelIncreaseButton.setOnClickListener(channelClickListener);
		frLevelIncreaseButton.setOnClickListener(channelClickListener);
		fcLevelIncreaseButton.setOnClickListener(channelClickListener);
		subLevelIncreaseButton.setOnClickListener(channelClickListener);
		slLevelIncreaseButton.setOnClickListener(channelClickListener);
		srLevelIncreaseButton.setOnClickListener(channelClickListener);
		tlLevelIncreaseButton.setOnClickListener(channelClickListener);
		trLevelIncreaseButton.setOnClickListener(channelClickListener);

		flDelayDecreaseButton.setOnClickListener(channelClickListener);
		frDelayDecreaseButton.setOnClickListener(channelClickListener);
		fcDelayDecreaseButton.setOnClickListener(channelClickListener);
		subDelayDecreaseButton.setOnClickListener(channelClickListener);
		slDelayDecreaseButton.setOnClickListener(channelClickListener);
		srDelayDecreaseButton.setOnClickListener(channelClickListener);
		tlDelayDecreaseButton.setOnClickListener(channelClickListener);
		trDelayDecreaseButton.setOnClickListener(channelClickListener);

		flDelayIncreaseButton.setOnClickListener(channelClickListener);
		frDelayIncreaseButton.setOnClickListener(channelClickListener);
		fcDelayIncreaseButton.setOnClickListener(channelClickListener);
		subDelayIncreaseButton.setOnClickListener(channelClickListener);
		slDelayIncreaseButton.setOnClickListener(channelClickListener);
		srDelayIncreaseButton.setOnClickListener(channelClickListener);
		tlDelayIncreaseButton.setOnClickListener(channelClickListener);
		trDelayIncreaseButton.setOnClickListener(channelClickListener);

		flPlayButton.setOnClickListener(channelClickListener);
		frPlayButton.setOnClickListener(channelClickListener);
		fcPlayButton.setOnClickListener(channelClickListener);
		subPlayButton.setOnClickListener(channelClickListener);
		subDelayPlayButton.setOnClickListener(channelClickListener);
		slPlayButton.setOnClickListener(channelClickListener);
		srPlayButton.setOnClickListener(channelClickListener);
		tlPlayButton.setOnClickListener(channelClickListener);
		trPlayButton.setOnClickListener(channelClickListener);

		decreaseMainDistButton.setOnClickListener(distanceClickListener);
		increaseMainDistButton.setOnClickListener(distanceClickListener);
		decreaseSubDistButton.setOnClickListener(distanceClickListener);
		increaseSubDistButton.setOnClickListener(distanceClickListener);

		// The button panel and the CalibrationManager are set up only when arriving from automatic
		// calibration; otherwise calibrationManager stays null, which the Cancel handler checks.
		try {
			if (comingFromAuto || comingFromAutoAndFromLink) {
				if (buttonPanel != null) {
					buttonPanel.setVisibility(View.VISIBLE);
				}
				calibrationManager = CalibrationManager.getInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cancel is shown only in the auto-and-link flow; it reverts levels through the
		// CalibrationManager before going back.
		if (btnCancel != null) {
			if (comingFromAutoAndFromLink) {
				btnCancel.setVisibility(View.VISIBLE);
				btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (calibrationManager != null) {
							calibrationManager.revertLevels();
						}
						MainActivity.goBack(getActivity());
					}
				});
			} else {
				btnCancel.setVisibility(View.GONE);
			}
		}

		// Continue opens the next wizard step and carries over isWizardMode.
		if (btnContinue != null) {
			btnContinue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity.showFragment(
							getActivity(),
							-1,
							new CalibrationStep5Fragment().setWizardMode(isWizardMode),
							CalibrationStep5Fragment.class.getName(),
							R.string.manual_calibration
					);
				}
			});
		}

		// Unit and distances are first read from preferences; loadDistanceFromDevice below
		// replaces them from the device when it holds values.
		mActiveUnit = PreferencesUtils.getDistanceUnit(getActivity());
		mMainDistanceValue = PreferencesUtils.getDistanceValue(getActivity(), KEY_DISTANCE_MAINBAR);
		mSubDistanceValue = PreferencesUtils.getDistanceValue(getActivity(), KEY_DISTANCE_SUBWOOFER);

		Log.debug(TAG, "from sharepref mActiveUnit " + mActiveUnit);
		Log.debug(TAG, "from sharepref mMainDistanceValue " + mMainDistanceValue);
		Log.debug(TAG, "from sharepref mSubDistanceValue " + mSubDistanceValue);

		try {
			Locale current = Resources.getSystem().getConfiguration().locale;
			Log.debug(TAG, "locale " + current);

			// default locale US special case
			if (mActiveUnit == -1) {
				if (current.toString().equalsIgnoreCase("en_US")) {
					PreferencesUtils.setDistanceUnit(getActivity(),
							DISTANCE_FOOT
					);
					mActiveUnit = DISTANCE_FOOT;
					mIsMetric = false;
					syncDistanceUnit();
				} else {
					PreferencesUtils.setDistanceUnit(getActivity(),
							DISTANCE_METER
					);
					mActiveUnit = DISTANCE_METER;
					mIsMetric = true;
					syncDistanceUnit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Order matters: distances are converted with the device's unit, the spinner is moved to
		// match, and only then are the texts and decrease buttons drawn from the final values.
		loadDistanceFromDevice();
		syncDistanceUnit();
		updateDistanceTexts();
		updateDistanceButtons();
	}

	/**
	 * A distance at or below 0 disables its decrease button; adjustMainDistance and
	 * adjustSubDistance also stop at 0 if it is tapped anyway.
	 */
	private void updateDistanceButtons() {
		try {
			if (decreaseMainDistButton != null) {
				decreaseMainDistButton.setEnabled(!(mMainDistanceValue <= 0));
			}

			if (decreaseSubDistButton != null) {
				decreaseSubDistButton.setEnabled(!(mSubDistanceValue <= 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills screenWidth and screenHeight from the display metrics and records the orientation; the
	 * unchanged check only logs and does not skip the update.
	 */
	private void updateOrientation() {
		Configuration config = getContext().getResources().getConfiguration();
		
		if (orientation == config.orientation) {
			Log.debug(TAG, "[updateOrientation] unchanged.");
		}
		
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int new_screen_width = dm.widthPixels;
		int new_screen_height = dm.heightPixels;
		
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.error(TAG, "[updateOrientation] LANDSCAPE.");
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			screenWidth = new_screen_width;
			screenHeight = new_screen_height;
		} else {
			Log.error(TAG, "[updateOrientation] PORTRAIT.");
			orientation = Configuration.ORIENTATION_PORTRAIT;
			screenWidth = new_screen_width;
			screenHeight = new_screen_height;
		}

		// From API 13 the dp size in the configuration replaces the raw metrics, rounded to the
		// nearest pixel, e.g. 360 dp at density 3.0 gives (int)(1080 + 0.5) = 1080.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
				screenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, dm) + 0.5f);
				screenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, dm) + 0.5f);
				Log.debug(TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
			}
		}
	}

	/**
	 * Mode 0 shows the distance controls and hides the direct subwoofer delay row, mode 1 does the
	 * reverse, and other modes leave both as they are. Returns false only when either view is
	 * missing or an exception occurs.
	 */
	private boolean setSubwooferLayoutMode(int mode) {
		boolean retval = true;

		try {
			if (subwooferDelayDistanceView != null && subwooferDelayView != null) {
				if (mode == 0) {
					subwooferDelayDistanceView.setVisibility(View.VISIBLE);
					subwooferDelayView.setVisibility(View.GONE);
				} else if (mode == 1) {
					subwooferDelayDistanceView.setVisibility(View.GONE);
					subwooferDelayView.setVisibility(View.VISIBLE);
				}

			} else {
				retval = false;
			}
		} catch (Exception e) {
			retval = false;
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * Fills the unit spinner from array_calibration_type and applies unit changes: positions 0 and
	 * 1 switch between metres and feet in preferences and on the device, position 2 switches to
	 * direct delay entry.
	 */
	private void setupUnitSpinner() {
		try {
			calibrationTypeNames = getResources().getStringArray(R.array.array_calibration_type);

			// Both overrides restyle the row ArrayAdapter built: dropdown rows are centred with a
			// light sans-serif face, highlight background and shadow, and the closed spinner uses
			// the profile description colour; the text size follows useDpWidth.
			calibrationTypeAdapter = new ArrayAdapter<String>(getContext(), R.layout.calibration_spinner_view, android.R.id.text1, calibrationTypeNames) {
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view = super.getDropDownView(position, convertView, parent);

					if (view != null && view instanceof TextView) {
						((TextView) view).setGravity(Gravity.CENTER);
						((TextView) view).setBackgroundResource(R.drawable.list_item_highlight);
						((TextView) view).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
						if (useDpWidth) {
							((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
						} else {
							((TextView) view).setTextSize(15);
						}

						((TextView) view).setShadowLayer(2, 0, 2, 0x80000000);
					}

					return view;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);

					if (view != null) {
						TextView tv = (TextView) view.findViewById(android.R.id.text1);
						if (tv != null) {
							tv.setTextColor(CalibrationManualFragment.this.getResources().getColor(R.color.profile_color_desc_normal));
							if (useDpWidth) {
								tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
							} else {
								tv.setTextSize(15);
							}
						}
					}

					return view;
				}
			};

			if (calibrationTypeAdapter != null) {
				calibrationTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			}

			if (calibrationTypeSpinner != null && calibrationTypeAdapter != null) {
				calibrationTypeSpinner.setAdapter(calibrationTypeAdapter);
				// Returning false leaves the touch unconsumed, so the spinner still opens
				// normally.
				calibrationTypeSpinner.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
						}
						return false;
					}
				});
				// Spinner calls this when its selection changes, including changes made by
				// setSelection in syncDistanceUnit, so a unit that arrives from the device also
				// passes through here and is written back.
				calibrationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						try {
							Log.debug(TAG, "[onItemSelected] " + "mSpinnerCalibrationType " + parent.getItemAtPosition(position).toString() + " pos :" + String.valueOf(position));

							parent.getItemAtPosition(position).toString();

							switch (position) {
								case 0:
									setSubwooferLayoutMode(0);
									mIsMetric = true;
									mActiveUnit = DISTANCE_METER;
									PreferencesUtils.setDistanceUnit(getActivity(), mActiveUnit);

									// Starts a 2000 ms window in which datastore broadcasts are
									// ignored, so the device's echo of the unit write cannot
									// reload distances; reposting restarts the window.
									if (handler != null) {
										mIgnoreDeviceUpdates = true;
										handler.removeMessages(MSG_IGNORE_DEVICE_UPDATE_FOR_DISTANCE);
										handler.sendEmptyMessageDelayed(MSG_IGNORE_DEVICE_UPDATE_FOR_DISTANCE, 2000);
									}

									if (deviceManager != null) {
										int[] activeUnitArray = new int[1];
										activeUnitArray[0] = DISTANCE_METER;
										deviceManager.getRemoteManager().writeData(0,
												DataStore.DATA_INDEX_TABLE.DIST_UNIT.getValue(),
												1,
												activeUnitArray);
										device.distanceUnit = DISTANCE_METER;
									}

									// Runs after device.distanceUnit became DISTANCE_METER, so
									// loadDistanceFromDevice copies that unit into mActiveUnit and
									// converts the cached centimetres to metres, e.g. 300 cm shows
									// as 3.0.
									loadDistanceFromDevice();
									updateDistanceTexts();
									break;
								case 1:
									setSubwooferLayoutMode(0);
									mIsMetric = false;
									mActiveUnit = DISTANCE_FOOT;
									PreferencesUtils.setDistanceUnit(getActivity(), mActiveUnit);

									if (handler != null) {
										mIgnoreDeviceUpdates = true;
										handler.removeMessages(MSG_IGNORE_DEVICE_UPDATE_FOR_DISTANCE);
										handler.sendEmptyMessageDelayed(MSG_IGNORE_DEVICE_UPDATE_FOR_DISTANCE, 2000);
									}

									if (deviceManager != null) {
										int[] activeUnitArray = new int[1];
										activeUnitArray[0] = DISTANCE_FOOT;
										deviceManager.getRemoteManager().writeData(0,
												DataStore.DATA_INDEX_TABLE.DIST_UNIT.getValue(),
												1,
												activeUnitArray);
										device.distanceUnit = DISTANCE_FOOT;
									}

									// Same order for feet, e.g. 300 cm / 30.4 ≈ 9.87, shown as
									// 9.9.
									loadDistanceFromDevice();
									updateDistanceTexts();
									break;
								case 2:
									// Time mode shows the direct delay row. loadDistanceFromDevice
									// runs before device.distanceUnit becomes DISTANCE_TIME, so
									// when the device holds a unit it converts with that unit and
									// mActiveUnit takes it; the unit preference is not changed in
									// this case.
									setSubwooferLayoutMode(1);
									mIsMetric = false;
									mActiveUnit = DISTANCE_TIME;
									loadDistanceFromDevice();
									updateDistanceTexts();

									if (deviceManager != null) {
										int[] activeUnitArray = new int[1];
										activeUnitArray[0] = DISTANCE_TIME;
										deviceManager.getRemoteManager().writeData(0,
												DataStore.DATA_INDEX_TABLE.DIST_UNIT.getValue(),
												1,
												activeUnitArray);
										device.distanceUnit = DISTANCE_TIME;
									}
									break;
								default:
									setSubwooferLayoutMode(0);
									break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Reads device.distanceUnit and the centimetre distances into the fields in the active unit
	 * and saves them to preferences. A unit of -1 leaves mActiveUnit alone, a unit of 0 resets the
	 * device to 300 cm in metres, and a distance of -999 leaves its field untouched.
	 */
	private void loadDistanceFromDevice() {
		try {
			if (device != null) {
				if (device.distanceUnit != -1) {
					// Unit 0: writes 300 cm to both distance entries and metres as the unit, and
					// stores 3.0 m in preferences; the fields are then filled from those 300 cm
					// below.
					if (device.distanceUnit == 0) {
						if (deviceManager != null) {
							int[] defaultDistanceArray = new int[1];
							defaultDistanceArray[0] = 3 * 100;
							deviceManager.getRemoteManager().writeData(0, DataStore.DATA_INDEX_TABLE.DIST_FROM_MAIN.getValue(), 2, defaultDistanceArray);
							device.distanceMain = defaultDistanceArray[0];

							deviceManager.getRemoteManager().writeData(0, DataStore.DATA_INDEX_TABLE.DIST_FROM_SUB.getValue(), 2, defaultDistanceArray);
							device.distanceSub = defaultDistanceArray[0];

							int[] activeUnitArray = new int[1];

							activeUnitArray[0] = DISTANCE_METER;
							mIsMetric = true;
							deviceManager.getRemoteManager().writeData(0,
									DataStore.DATA_INDEX_TABLE.DIST_UNIT.getValue(),
									1,
									activeUnitArray);
							device.distanceUnit = DISTANCE_METER;

							mActiveUnit = DISTANCE_METER;
							PreferencesUtils.setDistanceUnit(getActivity(), mActiveUnit);
							PreferencesUtils.setDistanceValue(getActivity(), KEY_DISTANCE_MAINBAR, 3f);
							PreferencesUtils.setDistanceValue(getActivity(), KEY_DISTANCE_SUBWOOFER, 3f);
						}
					} else {
						// Any other code is taken as the unit for the conversions that follow.
						mActiveUnit = device.distanceUnit;
						Log.debug(TAG, "updateDistanceValue mActiveUnit " + mActiveUnit);
					}
				}

				// Centimetres are converted to the active unit, e.g. 250 cm gives 2.5 m or 250 /
				// 30.4 ≈ 8.22 ft. In time mode neither branch applies, so the field keeps its old
				// value but is still saved.
				if (device.distanceSub != -999) {
					if (mActiveUnit == DISTANCE_METER) {
						mSubDistanceValue = (float) device.distanceSub / 100f;
					} else if (mActiveUnit == DISTANCE_FOOT) {
						mSubDistanceValue = ((float) device.distanceSub / CENTIMETER_MULTIPLIER);
					}
					Log.debug(TAG, "updateDistanceValue mSubDistanceValue " + mSubDistanceValue);
					PreferencesUtils.setDistanceValue(getActivity(),
							KEY_DISTANCE_SUBWOOFER, mSubDistanceValue
					);
				}

				if (device.distanceMain != -999) {
					if (mActiveUnit == DISTANCE_METER) {
						mMainDistanceValue = (float) device.distanceMain / 100f;
					} else if (mActiveUnit == DISTANCE_FOOT) {
						mMainDistanceValue = ((float) device.distanceMain / CENTIMETER_MULTIPLIER);
					}
					Log.debug(TAG, "updateDistanceValue mMainDistanceValue " + mMainDistanceValue);
					PreferencesUtils.setDistanceValue(getActivity(),
							KEY_DISTANCE_MAINBAR, mMainDistanceValue
					);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies device.distanceUnit into mActiveUnit when a device exists and moves the spinner to
	 * the matching position; metres and feet also set mIsMetric, while time leaves it as it was.
	 */
	private void syncDistanceUnit() {
		try {
			if (device != null) {
				mActiveUnit = device.distanceUnit;
			}

			if (mActiveUnit == DISTANCE_METER) {
				mIsMetric = true;

				if (calibrationTypeSpinner != null) {
					calibrationTypeSpinner.setSelection(0);
				}
			} else if (mActiveUnit == DISTANCE_FOOT) {
				mIsMetric = false;

				if (calibrationTypeSpinner != null) {
					calibrationTypeSpinner.setSelection(1);
				}
			} else if (mActiveUnit == DISTANCE_TIME) {
				if (calibrationTypeSpinner != null) {
					calibrationTypeSpinner.setSelection(2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clamps negative distances to 0 in the fields themselves, then shows each with one decimal,
	 * e.g. 2.7 as "2.7". A decrease from 0.05 yields (0.5 - 1) / 10 = -0.05, which this resets to
	 * 0 and shows as "0.0".
	 */
	private void updateDistanceTexts() {
		DecimalFormat df = null;

		try {
			df = new DecimalFormat("0.0");

			if (mainDistText != null) {
				if (mMainDistanceValue <= 0) {
					mMainDistanceValue = 0;
				}

				mainDistText.setText(df.format(mMainDistanceValue));
			}

			if (subDistText != null) {
				if (mSubDistanceValue <= 0) {
					mSubDistanceValue = 0;
				}
				subDistText.setText(df.format(mSubDistanceValue));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the static flag, so it affects every instance until onPause clears it; returns this
	 * for chaining when the fragment is created.
	 */
	public Fragment setComingFromAuto(boolean value) {
		comingFromAuto = value;
		Log.debug(TAG, "mIsComingFromAuto : " + comingFromAuto);
		return this;
	}

	/**
	 * Calls onTabSelected only when it would change something: index 1 when the level tab is not
	 * current, index 0 when the delay tab is not current; any other index also reaches
	 * onTabSelected, which ignores it.
	 */
	public void setSelectedTab(int index) {
		if (index == levelTabIndex ? currentTab != levelTabIndex : index != delayTabIndex || currentTab != delayTabIndex) {
			try {
				onTabSelected(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static like comingFromAuto, but onPause does not reset it, so it stays set for later
	 * instances until changed here.
	 */
	public Fragment setComingFromAutoAndLink(boolean value) {
		comingFromAutoAndFromLink = value;
		Log.debug(TAG, "mIsComingFromAutoAndFromLink : " + comingFromAutoAndFromLink);
		return this;
	}

	/**
	 * With a pager the move goes through setCurrentItem without animation, and currentTab is
	 * updated afterwards by setPrimaryItem; without a pager currentTab is set directly.
	 */
	public void onTabSelected(int index) {
		Log.error(TAG, "[onTabSelected] " + index);
		try {
			if (index == levelTabIndex) {
				if (currentTab != levelTabIndex) {
					if (pager != null) {
						pager.setCurrentItem(levelTabIndex, false);
						Log.debug(TAG, "SetCurrentitem Level");
					} else {
						currentTab = levelTabIndex;
					}
				}
			} else if (index == delayTabIndex) {
				if (currentTab != delayTabIndex) {
					if (pager != null) {
						pager.setCurrentItem(delayTabIndex, false);
						Log.debug(TAG, "SetCurrentitem Delay");
					} else {
						currentTab = delayTabIndex;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns this for chaining; read by onActivityCreated for the options menu and passed on by
	 * Continue.
	 */
	public Fragment setWizardMode(boolean value) {
		isWizardMode = value;
		return this;
	}

	// -----------------------------------------------------------------------------
	// Overriding
	// -----------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Setup order matters: orientation is measured before initViewPager uses screenWidth,
		// views are bound before the pager and spinner use them, and the spinner listener is
		// attached last.
		super.onActivityCreated(savedInstanceState);

		// The MainActivity flag can switch the auto flow on here but never off.
		if (MainActivity.isComingFromAutoCalibration) {
			comingFromAuto = true;
		}

		updateOrientation();

		deviceManager = AppServices.getInstance()
				.getDeviceManager();
		device = deviceManager.getDevice();

		// Asks the device for the stored unit and both distances; the receiver registered below
		// reloads distances on ACTION_REFRESH_DATASTORE.
		if (deviceManager != null) {
			deviceManager.getRemoteManager().requestData(
					DataStore.DATA_INDEX_TABLE.DIST_UNIT.getValue()
			);

			deviceManager.getRemoteManager().requestData(
					DataStore.DATA_INDEX_TABLE.DIST_FROM_MAIN.getValue()
			);

			deviceManager.getRemoteManager().requestData(
					DataStore.DATA_INDEX_TABLE.DIST_FROM_SUB.getValue()
			);
		}

		// The auto-calibration menu entry is offered only when the device supports automatic
		// calibration and the screen is not part of the wizard or either auto flow.
		if (device != null && deviceManager != null && deviceManager.getRemoteManager().supportsAutoCalibration()) {
			Log.debug(TAG, "pink noise supported and has option menu ");
			Log.debug(TAG, "mIsComingFromAuto " + comingFromAuto);
			Log.debug(TAG, "mIsWizardMode " + isWizardMode);
			if (!comingFromAuto && !isWizardMode && !comingFromAutoAndFromLink) {
				Log.debug(TAG, "has option menu");
				setHasOptionsMenu(true);
			}
		}

		bindViews();
		initViewPager(true);
		registerCalibrationReceiver();

		Log.debug(TAG, "CALIBRATION_MIN_DELAY_SUPPORTED " + device.minDelaySupported);
		Log.debug(TAG, "CALIBRATION_MAX_DELAY_SUPPORTED " + device.maxDelaySupported);
		Log.debug(TAG, "CALIBRATION_MIN_LEVEL_SUPPORTED " + device.minLevelSupported);
		Log.debug(TAG, "CALIBRATION_MAX_LEVEL_SUPPORTED " + device.maxLevelSupported);
		Log.debug(TAG, "CALIBRATION_SUB_MIN_DELAY_SUPPORTED " + device.subMinDelaySupported);
		Log.debug(TAG, "CALIBRATION_SUB_MAX_DELAY_SUPPORTED " + device.subMaxDelaySupported);
		Log.debug(TAG, "CALIBRATION_SUB_MIN_LEVEL_SUPPORTED " + device.subMinLevelSupported);
		Log.debug(TAG, "CALIBRATION_SUB_MAX_LEVEL_SUPPORTED " + device.subMaxLevelSupported);

		// Set up after bindViews has settled the unit and distances, so the selection listener
		// starts from those values.
		setupUnitSpinner();
	}

	/**
	 * Only the screen size fields are refreshed; the tab widths computed in initViewPager stay as
	 * they were.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.error(TAG, "[onConfigurationChanged]");
		
		super.onConfigurationChanged(newConfig);

		updateOrientation();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the auto_calibration menu; onPrepareOptionsMenu then makes its item visible with
	 * its icon.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, null);
		Log.debug(TAG, "[onCreateOptionsMenu]");
		inflater.inflate(R.menu.auto_calibration, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_calibration_manual, container, false);
	}

	/**
	 * The auto-calibration item opens step 1 of the wizard, not in wizard mode, in the main
	 * container; while disconnected any item shows the not-connected message instead.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.debug(TAG, "[onOptionsItemSelected]");

		if (deviceManager != null && deviceManager.isConnected()) {
			try {
				switch (item.getItemId()) {
					case R.id.auto_calibration_item:
						// Switch to the auto calibration wizard
						try {
							MainActivity.showFragment(
									getActivity(),
									R.id.main_container,
									new CalibrationStep1Fragment().setWizardMode(false),
									CalibrationStep1Fragment.class.getName(),
									R.string.nav_calibration
							);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			MainActivity.showDeviceNotConnected(getActivity());
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Undoes what onResume set up: restores the volume captured on resume if trim level is
	 * enabled, takes the device out of calibration mode, unregisters the receiver, drops queued
	 * messages, lets the screen sleep and clears the static comingFromAuto flag.
	 */
	@Override
	public void onPause() {
		super.onPause();

		Log.debug(TAG, "onPause");
		if (deviceManager != null) {
			if (CalibrationFragment.isTrimLevelEnabled && device != null && deviceManager.isConnected()) {
				deviceManager.getRemoteManager().setVolume(savedOptionValue);
			}

			deviceManager.getRemoteManager().setSpeakerCalibrationValue(
					OPERATIONS.SET_MODE.getValue(),
					CALIBRATIONMODE.NOT_CALIBRATION_MODE.getValue(), 0
			);
		}

		calibration = null;
		unregisterCalibrationReceiver();

		// Level and delay commands still inside the 800 ms debounce are removed here, so a tap
		// made just before leaving is not sent; the distance write is kept.
		if (handler != null) {
			for (int i = 0; i < MSG_INVALID; ++i) {
				// A pending distance write is still delivered after leaving
				if (i != MSG_SET_SUBWOOFER_DELAY_VALUE_TO_FW) {
					handler.removeMessages(i);
				}
			}
		}

		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		comingFromAuto = false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (menu != null) {
			Log.debug(TAG, "[onPrepareOptionsMenu]");
			MenuItem item = menu.findItem(R.id.auto_calibration_item);
			if (item != null) {
				item.setVisible(true);
				item.setIcon(R.drawable.btn_auto_calibration);
			}
		}
	}

	/**
	 * Order matters: stored values are loaded into the device object before texts and button
	 * states are drawn from it, and the current volume is captured before MSG_ENTER_MAIN_VOLUME
	 * may change it 1000 ms later.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Log.debug(TAG, "onResume");
		// Keeps the screen on during calibration; onPause clears the flag.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		registerCalibrationReceiver();
		loadChannelValuesFromPrefs();

		updateLevelDelayTexts(MSG_QUEUE_INT_DELAY_COMMAND);
		updateLevelDelayTexts(MSG_QUEUE_FLOAT_LEVEL_COMMAND);

		updateAdjustButtons();

		// Starts the 3000 ms calibration-status poll.
		if (handler != null) {
			handler.sendEmptyMessage(MSG_TIMEOUT_REFRESH_GETVALUES);
		}

		if (device != null) {
			savedOptionValue = device.volume;
			//UPDATE VOLUME WHEN ENTER MENU
			if (handler != null) {
				handler.sendEmptyMessageDelayed(MSG_ENTER_MAIN_VOLUME, 1000);
			}
		}

		// Puts the device in level calibration mode with KEEP_ACTIVE_AUDIO, the same state
		// MSG_TIMEOUT_TIMER_TO_EXIT_MUTE returns to after a tone, and requests the distance
		// entries again on each resume.
		if (deviceManager != null && deviceManager.isConnected()) {
			// Set mode to calibration mode
			MainActivity.hideNotConnectedMessage(getActivity());
			deviceManager.getRemoteManager().setSpeakerCalibrationValue(OPERATIONS.SET_MODE.getValue(), CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue(), CALIBRATIONFLAG.KEEP_ACTIVE_AUDIO.getValue());
			deviceManager.getRemoteManager().requestData(
					DataStore.DATA_INDEX_TABLE.DIST_UNIT.getValue()
			);

			deviceManager.getRemoteManager().requestData(
					DataStore.DATA_INDEX_TABLE.DIST_FROM_MAIN.getValue()
			);

			deviceManager.getRemoteManager().requestData(
					DataStore.DATA_INDEX_TABLE.DIST_FROM_SUB.getValue()
			);
		}

		refreshSubwooferSetup();
		// Report screen usage
		try {
			// Screen usage is reported only while connected; Throwable is caught, so an analytics
			// failure cannot propagate out of onResume.
			if (deviceManager != null && deviceManager.isConnected()) {
				AnalyticsUtils.sendScreenUsage(
						(SbxApplication) getActivity().getApplicationContext(), "Calibration"
				);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.debug(TAG, "onDestroy");
	}

	/**
	 * The argument is a message id naming what to redraw: MSG_QUEUE_FLOAT_LEVEL_COMMAND redraws
	 * all eight level texts, MSG_QUEUE_INT_DELAY_COMMAND all eight delay texts, a per-channel id
	 * only that channel; the rear-channel ids and other values change nothing. Levels show one
	 * decimal, e.g. -2.5 as "-2.5", delays whole numbers.
	 */
	private void updateLevelDelayTexts(int msg) {
		try {
			if (device != null) {
				DecimalFormat df = new DecimalFormat("0.0");

				if (msg == MSG_QUEUE_FLOAT_LEVEL_COMMAND) {
					if (flLevelText != null) {
						flLevelText.setText(df.format(device.levelFrontLeft));
					}

					if (frLevelText != null) {
						frLevelText.setText(df.format(device.levelFrontRight));
					}

					if (fcLevelText != null) {
						fcLevelText.setText(df.format(device.levelFrontCenter));
					}

					if (subLevelText != null) {
						subLevelText.setText(df.format(device.levelSubwoofer));
					}

					if (slLevelText != null) {
						slLevelText.setText(df.format(device.levelSideLeft));
					}

					if (srLevelText != null) {
						srLevelText.setText(df.format(device.levelSideRight));
					}

					if (tlLevelText != null) {
						tlLevelText.setText(df.format(device.levelTopLeft));
					}

					if (trLevelText != null) {
						trLevelText.setText(df.format(device.levelTopRight));
					}
				} else if (msg == MSG_QUEUE_LEVEL_CHANNEL_FL) {
					if (flLevelText != null) {
						flLevelText.setText(df.format(device.levelFrontLeft));
					}
				} else if (msg == MSG_QUEUE_LEVEL_CHANNEL_FR) {
					if (frLevelText != null) {
						frLevelText.setText(df.format(device.levelFrontRight));
					}
				} else if (msg == MSG_QUEUE_LEVEL_CHANNEL_FC) {
					if (fcLevelText != null) {
						fcLevelText.setText(df.format(device.levelFrontCenter));
					}
				} else if (msg == MSG_QUEUE_LEVEL_CHANNEL_SUB) {
					if (subLevelText != null) {
						subLevelText.setText(df.format(device.levelSubwoofer));
					}
				} else if (msg == MSG_QUEUE_LEVEL_CHANNEL_SL) {
					if (slLevelText != null) {
						slLevelText.setText(df.format(device.levelSideLeft));
					}
				} else if (msg == MSG_QUEUE_LEVEL_CHANNEL_SR) {
					if (srLevelText != null) {
						srLevelText.setText(df.format(device.levelSideRight));
					}
				} else if (msg == MSG_QUEUE_LEVEL_CHANNEL_TL) {
					if (tlLevelText != null) {
						tlLevelText.setText(df.format(device.levelTopLeft));
					}
				} else if (msg == MSG_QUEUE_LEVEL_CHANNEL_TR) {
					if (trLevelText != null) {
						trLevelText.setText(df.format(device.levelTopRight));
					}
				} else if (msg == MSG_QUEUE_INT_DELAY_COMMAND) {
					if (flDelayText != null) {
						flDelayText.setText(String.valueOf(device.delayFrontLeft));
					}

					if (frDelayText != null) {
						frDelayText.setText(String.valueOf(device.delayFrontRight));
					}

					if (fcDelayText != null) {
						fcDelayText.setText(String.valueOf(device.delayFrontCenter));
					}

					if (subDelayText != null) {
						subDelayText.setText(String.valueOf(device.delaySubwoofer));
					}

					if (slDelayText != null) {
						slDelayText.setText(String.valueOf(device.delaySideLeft));
					}

					if (srDelayText != null) {
						srDelayText.setText(String.valueOf(device.delaySideRight));
					}

					if (tlDelayText != null) {
						tlDelayText.setText(String.valueOf(device.delayTopLeft));
					}

					if (trDelayText != null) {
						trDelayText.setText(String.valueOf(device.delayTopRight));
					}
				} else if (msg == MSG_QUEUE_INT_DELAY_CHANNEL_SUB) {
					if (subDelayText != null) {
						subDelayText.setText(String.valueOf(device.delaySubwoofer));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Stores the channel value just reported by the device; channels are numbered by channel index
	private void saveChannelValue(int operation, int channel) {
		try {
			float mChannelJustCalibratedValue = 0;

			// Channel numbers 0 to 9 pick the device field in the order FL, FR, FC, SUB, RL, RR,
			// SL, SR, TL, TR; any other number stores 0. The value saved is the device's current
			// cached value, which loadChannelValuesFromPrefs reads back on resume.
			if (device != null) {
				if (operation == OPERATIONS.GET_LEVEL.getValue()) {
					switch (channel) {
						case 0:
							mChannelJustCalibratedValue = device.levelFrontLeft;
							break;
						case 1:
							mChannelJustCalibratedValue = device.levelFrontRight;
							break;
						case 2:
							mChannelJustCalibratedValue = device.levelFrontCenter;
							break;
						case 3:
							mChannelJustCalibratedValue = device.levelSubwoofer;
							break;
						case 4:
							mChannelJustCalibratedValue = device.levelRearLeft;
							break;
						case 5:
							mChannelJustCalibratedValue = device.levelRearRight;
							break;
						case 6:
							mChannelJustCalibratedValue = device.levelSideLeft;
							break;
						case 7:
							mChannelJustCalibratedValue = device.levelSideRight;
							break;
						case 8:
							mChannelJustCalibratedValue = device.levelTopLeft;
							break;
						case 9:
							mChannelJustCalibratedValue = device.levelTopRight;
							break;
						default:
							break;
					}

					// Stored under the GET_LEVEL operation value here and GET_DELAY below, the
					// same operations loadChannelValuesFromPrefs reads with.
					PreferencesUtils.setCalibration(this.getActivity(),
							operation, channel, mChannelJustCalibratedValue
					);
				} else if (operation == OPERATIONS.GET_DELAY.getValue()) {
					switch (channel) {
						case 0:
							mChannelJustCalibratedValue = device.delayFrontLeft;
							break;
						case 1:
							mChannelJustCalibratedValue = device.delayFrontRight;
							break;
						case 2:
							mChannelJustCalibratedValue = device.delayFrontCenter;
							break;
						case 3:
							mChannelJustCalibratedValue = device.delaySubwoofer;
							break;
						case 4:
							mChannelJustCalibratedValue = device.delayRearLeft;
							break;
						case 5:
							mChannelJustCalibratedValue = device.delayRearRight;
							break;
						case 6:
							mChannelJustCalibratedValue = device.delaySideLeft;
							break;
						case 7:
							mChannelJustCalibratedValue = device.delaySideRight;
							break;
						case 8:
							mChannelJustCalibratedValue = device.delayTopLeft;
							break;
						case 9:
							mChannelJustCalibratedValue = device.delayTopRight;
							break;
						default:
							break;
					}

					PreferencesUtils.setCalibration(this.getActivity(),
							operation, channel, mChannelJustCalibratedValue
					);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides whether a step button is enabled: false without a device, true for either direction
	 * while disconnected, otherwise true only if that calibration kind is enabled and current is
	 * strictly inside the limit, e.g. level 9.5 with maximum 10 allows an increase and level 10
	 * does not. An unknown limitType gives false.
	 */
	private boolean canAdjustValue(float current, float limit, int direction, int limitType) {
		boolean retval = false;

		try {
			if (device != null) {
				if (deviceManager.isConnected() == true) {
					boolean bRet;

					if (limitType == SUPPORTTYPE.DELAY.getValue()) {
						bRet = device.delayCalibrationEnabled;
					} else {
						bRet = device.levelCalibrationEnabled;
					}

					if (limitType == SUPPORTTYPE.LEVEL.getValue()) {
						if (direction == directionIncrease) {
							if (current < limit) {
								retval = bRet & true;
							}
						} else {
							if (current > limit) {
								retval = bRet & true;
							}
						}
					} else if (limitType == SUPPORTTYPE.DELAY.getValue()) {
						if (direction == directionIncrease) {
							if (current < limit) {
								retval = bRet & true;
							}
						} else {
							if (current > limit) {
								retval = bRet & true;
							}
						}
					}
				} else {
					// While disconnected the buttons stay enabled; the click listener then shows
					// the not-connected message instead of stepping.
					retval = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * Recomputes the level buttons of the eight shown channels and the subwoofer delay buttons;
	 * the other delay buttons keep their enabled state. The subwoofer is checked against its own
	 * limits.
	 */
	private void updateAdjustButtons() {
		try {
			if (device != null) {
				int limitType = SUPPORTTYPE.LEVEL.getValue();

				if (flLevelIncreaseButton != null) {
					flLevelIncreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelFrontLeft,
									device.maxLevelSupported,
									directionIncrease,
									limitType
							)
					);
				}

				if (flLevelDecreaseButton != null) {
					flLevelDecreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelFrontLeft,
									device.minLevelSupported,
									directionDecrease,
									limitType
							)
					);
				}

				if (frLevelIncreaseButton != null) {
					frLevelIncreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelFrontRight,
									device.maxLevelSupported,
									directionIncrease,
									limitType
							)
					);
				}

				if (frLevelDecreaseButton != null) {
					frLevelDecreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelFrontRight,
									device.minLevelSupported,
									directionDecrease,
									limitType
							)
					);
				}

				if (fcLevelIncreaseButton != null) {
					fcLevelIncreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelFrontCenter,
									device.maxLevelSupported,
									directionIncrease,
									limitType
							)
					);
				}

				if (fcLevelDecreaseButton != null) {
					fcLevelDecreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelFrontCenter,
									device.minLevelSupported,
									directionDecrease,
									limitType
							)
					);
				}

				if (subLevelIncreaseButton != null) {
					subLevelIncreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelSubwoofer,
									device.subMaxLevelSupported,
									directionIncrease,
									limitType
							)
					);
				}

				if (subLevelDecreaseButton != null) {
					subLevelDecreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelSubwoofer,
									device.subMinLevelSupported,
									directionDecrease,
									limitType
							)
					);
				}

				if (slLevelIncreaseButton != null) {
					slLevelIncreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelSideLeft,
									device.maxLevelSupported,
									directionIncrease,
									limitType
							)
					);
				}

				if (slLevelDecreaseButton != null) {
					slLevelDecreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelSideLeft,
									device.minLevelSupported,
									directionDecrease,
									limitType
							)
					);
				}

				if (srLevelIncreaseButton != null) {
					srLevelIncreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelSideRight,
									device.maxLevelSupported,
									directionIncrease,
									limitType
							)
					);
				}

				if (srLevelDecreaseButton != null) {
					srLevelDecreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelSideRight,
									device.minLevelSupported,
									directionDecrease,
									limitType
							)
					);
				}

				if (tlLevelIncreaseButton != null) {
					tlLevelIncreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelTopLeft,
									device.maxLevelSupported,
									directionIncrease,
									limitType
							)
					);
				}

				if (tlLevelDecreaseButton != null) {
					tlLevelDecreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelTopLeft,
									device.minLevelSupported,
									directionDecrease,
									limitType
							)
					);
				}

				if (trLevelIncreaseButton != null) {
					trLevelIncreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelTopRight,
									device.maxLevelSupported,
									directionIncrease,
									limitType
							)
					);
				}

				if (trLevelDecreaseButton != null) {
					trLevelDecreaseButton.setEnabled(
							this.canAdjustValue(
									device.levelTopRight,
									device.minLevelSupported,
									directionDecrease,
									limitType
							)
					);
				}

				// Delays are ints on the device and are cast to float for the shared comparison.
				limitType = SUPPORTTYPE.DELAY.getValue();
				if (subDelayIncreaseButton != null) {
					subDelayIncreaseButton.setEnabled(
							this.canAdjustValue(
									(float) device.delaySubwoofer,
									(float) device.subMaxDelaySupported,
									directionIncrease,
									limitType
							)
					);
				}

				if (subDelayDecreaseButton != null) {
					subDelayDecreaseButton.setEnabled(
							this.canAdjustValue(
									(float) device.delaySubwoofer,
									(float) device.subMinDelaySupported,
									directionDecrease,
									limitType
							)
					);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes the delay tab current unless it already is; forceSelect skips that check and the
	 * bookkeeping, only ending any tab animation and redrawing the strip. setPrimaryItem calls
	 * this on each pager pass, and the guard makes repeat calls do nothing.
	 */
	private void selectDelayTab(boolean forceSelect) {
		if (currentTab != delayTabIndex || forceSelect) {
			// AnimatorSet offers isStarted from API 14; older versions are checked with isRunning.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (tabAnimator != null && tabAnimator.isStarted()) {
					tabAnimator.end();
				}
			} else {
				if (tabAnimator != null && tabAnimator.isRunning()) {
					tabAnimator.end();
				}
			}

			if (!forceSelect) {
				previousTab = currentTab;
				currentTab = delayTabIndex;
			}

			if (pagerTabStrip != null) {
				pagerTabStrip.notifyPageTabsChanged();
			}
		}
	}

	/**
	 * Level-tab counterpart of selectDelayTab with the same guard and forceSelect rules.
	 */
	private void selectLevelTab(boolean forceSelect) {
		if (currentTab != levelTabIndex || forceSelect) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (tabAnimator != null && tabAnimator.isStarted()) {
					tabAnimator.end();
				}
			} else {
				if (tabAnimator != null && tabAnimator.isRunning()) {
					tabAnimator.end();
				}
			}

			if (!forceSelect) {
				previousTab = currentTab;
				currentTab = levelTabIndex;
			}

			if (pagerTabStrip != null) {
				pagerTabStrip.notifyPageTabsChanged();
			}
		}
	}

	/**
	 * Replaces any message still waiting under the channel's delay id and posts the new
	 * [operation, channel, value] after the given delay, so only the last value of a burst is
	 * sent. Non-subwoofer delays share one id, so a tap on another such channel within the delay
	 * replaces the earlier channel's command.
	 */
	private synchronized void queueIntCommand(int delay, final int optionDelay, final int channel, final int lastValueSet) {

		if (handler != null) {
			handler.removeMessages(getDelayMessageId(channel));
			final Object[] obj = {
					optionDelay, channel, lastValueSet
			};
			handler.sendMessageDelayed(handler.obtainMessage(getDelayMessageId(channel), obj), delay);
			delayPending = true;
		}
	}

	/**
	 * Level counterpart with a per-channel id from getLevelMessageId; a mask it does not know
	 * gives id -1, which the handler's default case ignores.
	 */
	private synchronized void queueFloatCommand(int delay, final int optionLevel, final int channel, final float lastValueSet) {
		if (handler != null) {
			handler.removeMessages(getLevelMessageId(channel));
			final Object[] obj = {
					optionLevel, channel, lastValueSet
			};
			handler.sendMessageDelayed(handler.obtainMessage(getLevelMessageId(channel), obj), delay);
			levelPending = true;
		}
	}

	/**
	 * Keeps a single pending auto-stop: an earlier one is removed, and id records which play
	 * button the handler deselects when it fires.
	 */
	private synchronized void scheduleToneAutoStop(int delay, int id) {
		if (handler != null) {
			activeToneChannel = id;
			handler.removeMessages(MSG_TIMEOUT_TONE_STOP);
			handler.sendEmptyMessageDelayed(MSG_TIMEOUT_TONE_STOP, delay);
		}
	}

	/**
	 * Cancels a pending return from the muted state, switches to level mode with
	 * MUTE_ACTIVE_AUDIO, then starts the tone on the given channel mask with a fixed 100 and the
	 * given hold; errors are logged.
	 */
	private synchronized void startCalibrationTone(long id, int hold, int mode) {
		try {
			Log.debug(TAG, "id : " + id);
			if (deviceManager != null) {
				if (device.calibrationMode != mode) {
				}

				if (this.handler != null) {
					handler.removeMessages(MSG_TIMEOUT_TIMER_TO_EXIT_MUTE);
				}

				deviceManager.getRemoteManager().setSpeakerCalibrationValue(OPERATIONS.SET_MODE.getValue(),
						CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue(),
						CALIBRATIONFLAG.MUTE_ACTIVE_AUDIO.getValue());
				deviceManager.getRemoteManager().sendSpeakerCalibration(
						OPERATIONS.SET_CALIBRATION_TONE.getValue(),
						(int) id,
						100, hold, 0
				);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Stop the calibration tone and schedule leaving the muted state
	private synchronized void stopToneWithTimeout() {
		try {
			Log.debug(TAG, "[stopSpecificChannelTone]");

			// Sends the tone command with all zeros to stop it, then restarts the exit-mute timer
			// at toneTimeoutSeconds * 1000, i.e. 5000 ms.
			if (deviceManager != null) {
				deviceManager.getRemoteManager().sendSpeakerCalibration(OPERATIONS.SET_CALIBRATION_TONE.getValue(), 0, 0, 0, 0);
			}

			if (handler != null) {
				handler.removeMessages(MSG_TIMEOUT_TIMER_TO_EXIT_MUTE);
				handler.sendEmptyMessageDelayed(MSG_TIMEOUT_TIMER_TO_EXIT_MUTE,
						toneTimeoutSeconds * 1000
				);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a channel mask to its own level message id, so level commands for different channels
	 * are debounced independently; unknown masks give -1.
	 */
	private synchronized int getLevelMessageId(int channelMask) {
		int retval = -1;

		if (channelMask == CHANNELMASK.FRONT_LEFT.getValue()) {
			retval = MSG_QUEUE_LEVEL_CHANNEL_FL;
		} else if (channelMask == CHANNELMASK.FRONT_RIGHT.getValue()) {
			retval = MSG_QUEUE_LEVEL_CHANNEL_FR;
		} else if (channelMask == CHANNELMASK.FRONT_CENTER.getValue()) {
			retval = MSG_QUEUE_LEVEL_CHANNEL_FC;
		} else if (channelMask == CHANNELMASK.SUBWOOFER.getValue()) {
			retval = MSG_QUEUE_LEVEL_CHANNEL_SUB;
		} else if (channelMask == CHANNELMASK.REAR_LEFT.getValue()) {
			retval = MSG_QUEUE_LEVEL_CHANNEL_RL;
		} else if (channelMask == CHANNELMASK.REAR_RIGHT.getValue()) {
			retval = MSG_QUEUE_LEVEL_CHANNEL_RR;
		} else if (channelMask == CHANNELMASK.SIDE_LEFT.getValue()) {
			retval = MSG_QUEUE_LEVEL_CHANNEL_SL;
		} else if (channelMask == CHANNELMASK.SIDE_RIGHT.getValue()) {
			retval = MSG_QUEUE_LEVEL_CHANNEL_SR;
		} else if (channelMask == CHANNELMASK.TOP_LEFT.getValue()) {
			retval = MSG_QUEUE_LEVEL_CHANNEL_TL;
		} else if (channelMask == CHANNELMASK.TOP_RIGHT.getValue()) {
			retval = MSG_QUEUE_LEVEL_CHANNEL_TR;
		}

		return retval;
	}

	// Only the subwoofer delay has its own queue message
	private synchronized int getDelayMessageId(int channelMask) {
		// Every mask except the subwoofer, unknown ones included, maps to
		// MSG_QUEUE_INT_DELAY_COMMAND.
		int retval = MSG_QUEUE_INT_DELAY_COMMAND;

		if (channelMask != CHANNELMASK.FRONT_LEFT.getValue()
				&& channelMask != CHANNELMASK.FRONT_RIGHT.getValue()
				&& channelMask != CHANNELMASK.FRONT_CENTER.getValue()) {
			if (channelMask == CHANNELMASK.SUBWOOFER.getValue()) {
				retval = MSG_QUEUE_INT_DELAY_CHANNEL_SUB;
			}
		}

		return retval;
	}

	/**
	 * Tells whether a command for that id is still waiting in the handler; the receiver uses it to
	 * skip device reports while a newer value is queued.
	 */
	private synchronized boolean hasPendingMessage(int msg) {
		boolean retval = false;

		try {
			if (handler != null) {
				retval = handler.hasMessages(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * Sets the selected state of the eight level play buttons; the subwoofer delay play button is
	 * handled separately by setSubDelayPlayButtonSelected.
	 */
	private void setPlayButtonsSelected(boolean value) {
		if (flPlayButton != null) {
			flPlayButton.setSelected(value);
		}
		if (frPlayButton != null) {
			frPlayButton.setSelected(value);
		}
		if (fcPlayButton != null) {
			fcPlayButton.setSelected(value);
		}
		if (subPlayButton != null) {
			subPlayButton.setSelected(value);
		}

		if (slPlayButton != null) {
			slPlayButton.setSelected(value);
		}

		if (srPlayButton != null) {
			srPlayButton.setSelected(value);
		}

		if (tlPlayButton != null) {
			tlPlayButton.setSelected(value);
		}

		if (trPlayButton != null) {
			trPlayButton.setSelected(value);
		}
	}
	
	private void setSubDelayPlayButtonSelected(boolean value) {
		if (subDelayPlayButton != null) {
			subDelayPlayButton.setSelected(value);
		}
	}

	// ---------------------------------------------------------------------
	// Listeners
	// ---------------------------------------------------------------------

	private BroadcastReceiver calibrationReceiver = new BroadcastReceiver() {
		// For a calibration result, the report is stored and shown only when no command for that
		// channel is waiting; otherwise the queued value, already on screen, would be replaced by
		// the older device value. Button states are refreshed in both cases.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action.equals(ACTION_REFRESH_CALIBRATION_RESULT)) {
					Log.debug(TAG, "ACTION_REFRESH_CALIBRATION_RESULT");
					if (intent.getExtras() != null) {
						// The extras must carry UPDATE_CALIBRATION with at least two elements; a
						// missing array throws inside the try and the broadcast is dropped.
						int[] result = intent.getExtras().getIntArray(UPDATE_CALIBRATION);
						int operation = result[0];
						int channel = result[1];

						Log.debug(TAG, "[ACTION_REFRESH_CALIBRATION_RESULT] Operation " + operation);
						Log.debug(TAG, "[ACTION_REFRESH_CALIBRATION_RESULT] Channel " + channel);

						if (operation == OPERATIONS.GET_LEVEL.getValue()) {
							if (!hasPendingMessage(getLevelMessageId(channel))) {
								saveChannelValue(operation, channel);
								updateLevelDelayTexts(getLevelMessageId(channel));
							}
						} else if (operation == OPERATIONS.GET_DELAY.getValue()) {
							// A report for any non-subwoofer delay checks the shared delay id and,
							// when nothing is waiting, redraws all eight delay texts.
							if (!hasPendingMessage(getDelayMessageId(channel))) {
								saveChannelValue(operation, channel);
								updateLevelDelayTexts(getDelayMessageId(channel));
							}
						} else if (operation == OPERATIONS.GET_MODE.getValue()) {
							Log.debug(TAG, "[GET_MODE]");
						}

						updateAdjustButtons();
					}
				} else if (action.equals(ACTION_REFRESH_SUBWOOFER_SETUP)) {
					Log.debug(TAG, "[BroadcastListener] ACTION_REFRESH_SUBWOOFER_SETUP");
					refreshSubwooferSetup();
				} else if (action.equals(ACTION_REFRESH_DATASTORE)) {
					Log.debug(TAG, "[BroadcastListener] ACTION_REFRESH_DATASTORE");
					// Distance reloads are skipped during the 2000 ms window after a local edit.
					if (!mIgnoreDeviceUpdates) {
						loadDistanceFromDevice();
						syncDistanceUnit();
						updateDistanceTexts();
					}
				} else if (action.equals(ACTION_REFRESH_DEVICE_MODE)) {
					Log.debug(TAG, "[BroadcastListener] ACTION_REFRESH_DEVICE_MODE");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Handles every level, delay and play button by view id. Step buttons write the value returned
	 * by applyChannelAdjustment straight into the device field, so the display changes at once
	 * while the device write waits 800 ms; after any tap all texts and button states are redrawn.
	 */
	private View.OnClickListener channelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (deviceManager.isConnected() == true) {
					switch (v.getId()) {
						case R.id.btn_fl_level_decrease:
							// The field takes whatever applyChannelAdjustment returns, which is
							// the old value when the step would leave the supported range.
							if (device != null) {
								device.levelFrontLeft = applyChannelAdjustment(
										CHANNELMASK.FRONT_LEFT.getValue(),
										directionDecrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelFrontLeft
								);
							}
							break;
						case R.id.btn_fl_level_increase:
							if (device != null) {
								device.levelFrontLeft = applyChannelAdjustment(
										CHANNELMASK.FRONT_LEFT.getValue(),
										directionIncrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelFrontLeft
								);
							}
							break;
						case R.id.btn_fl_delay_decrease:

							if (device != null) {
								// Delays pass through the float-based adjuster and are truncated
								// back to int.
								device.delayFrontLeft = (int) applyChannelAdjustment(
										CHANNELMASK.FRONT_LEFT.getValue(),
										directionDecrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delayFrontLeft
								);
							}
							break;
						case R.id.btn_fl_delay_increase:
							if (device != null) {
								device.delayFrontLeft = (int) applyChannelAdjustment(
										CHANNELMASK.FRONT_LEFT.getValue(),
										directionIncrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delayFrontLeft
								);
							}
							break;
						case R.id.btn_fr_level_decrease:
							if (device != null) {
								device.levelFrontRight = applyChannelAdjustment(
										CHANNELMASK.FRONT_RIGHT.getValue(),
										directionDecrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelFrontRight
								);
							}
							break;
						case R.id.btn_fr_level_increase:
							if (device != null) {
								device.levelFrontRight = applyChannelAdjustment(
										CHANNELMASK.FRONT_RIGHT.getValue(),
										directionIncrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelFrontRight
								);
							}
							break;
						case R.id.btn_fr_delay_decrease:
							if (device != null) {
								device.delayFrontRight = (int) applyChannelAdjustment(
										CHANNELMASK.FRONT_RIGHT.getValue(),
										directionDecrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delayFrontRight
								);
							}
							break;
						case R.id.btn_fr_delay_increase:
							if (device != null) {
								device.delayFrontRight = (int) applyChannelAdjustment(
										CHANNELMASK.FRONT_RIGHT.getValue(),
										directionIncrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delayFrontRight
								);
							}
							break;
						case R.id.btn_fc_level_decrease:
							if (device != null) {
								device.levelFrontCenter = applyChannelAdjustment(
										CHANNELMASK.FRONT_CENTER.getValue(),
										directionDecrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelFrontCenter
								);
							}

							break;
						case R.id.btn_fc_level_increase:
							if (device != null) {
								device.levelFrontCenter = applyChannelAdjustment(
										CHANNELMASK.FRONT_CENTER.getValue(),
										directionIncrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelFrontCenter
								);
							}
							break;
						case R.id.btn_fc_delay_decrease:
							if (device != null) {
								device.delayFrontCenter = (int) applyChannelAdjustment(
										CHANNELMASK.FRONT_CENTER.getValue(),
										directionDecrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delayFrontCenter
								);
							}

							break;
						case R.id.btn_fc_delay_increase:
							if (device != null) {
								device.delayFrontCenter = (int) applyChannelAdjustment(
										CHANNELMASK.FRONT_CENTER.getValue(),
										directionIncrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delayFrontCenter
								);
							}
							break;
						case R.id.btn_sub_level_decrease:
							if (device != null) {
								device.levelSubwoofer = applyChannelAdjustment(
										CHANNELMASK.SUBWOOFER.getValue(),
										directionDecrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelSubwoofer
								);
							}
							break;
						case R.id.btn_sub_level_increase:
							if (device != null) {
								device.levelSubwoofer = applyChannelAdjustment(
										CHANNELMASK.SUBWOOFER.getValue(),
										directionIncrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelSubwoofer
								);
							}
							break;
						case R.id.btn_sub_delay_decrease:
							if (device != null) {
								device.delaySubwoofer = (int) applyChannelAdjustment(
										CHANNELMASK.SUBWOOFER.getValue(),
										directionDecrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delaySubwoofer
								);
							}
							break;
						case R.id.btn_sub_delay_increase:
							if (device != null) {
								device.delaySubwoofer = (int) applyChannelAdjustment(
										CHANNELMASK.SUBWOOFER.getValue(),
										directionIncrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delaySubwoofer
								);
							}
							break;
						case R.id.btn_sl_level_decrease:
							if (device != null) {
								device.levelSideLeft = applyChannelAdjustment(
										CHANNELMASK.SIDE_LEFT.getValue(),
										directionDecrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelSideLeft
								);
							}
							break;
						case R.id.btn_sl_level_increase:
							if (device != null) {
								device.levelSideLeft = applyChannelAdjustment(
										CHANNELMASK.SIDE_LEFT.getValue(),
										directionIncrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelSideLeft
								);
							}
							break;
						case R.id.btn_sl_delay_decrease:
							if (device != null) {
								device.delaySideLeft = (int) applyChannelAdjustment(
										CHANNELMASK.SIDE_LEFT.getValue(),
										directionDecrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delaySideLeft
								);
							}
							break;
						case R.id.btn_sl_delay_increase:
							if (device != null) {
								device.delaySideLeft = (int) applyChannelAdjustment(
										CHANNELMASK.SIDE_LEFT.getValue(),
										directionIncrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delaySideLeft
								);
							}
							break;
						case R.id.btn_sr_level_decrease:
							if (device != null) {
								device.levelSideRight = applyChannelAdjustment(
										CHANNELMASK.SIDE_RIGHT.getValue(),
										directionDecrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelSideRight
								);
							}
							break;
						case R.id.btn_sr_level_increase:
							if (device != null) {
								device.levelSideRight = applyChannelAdjustment(
										CHANNELMASK.SIDE_RIGHT.getValue(),
										directionIncrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelSideRight
								);
							}
							break;
						case R.id.btn_sr_delay_decrease:
							if (device != null) {
								device.delaySideRight = (int) applyChannelAdjustment(
										CHANNELMASK.SIDE_RIGHT.getValue(),
										directionDecrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delaySideRight
								);
							}
							break;
						case R.id.btn_sr_delay_increase:
							if (device != null) {
								device.delaySideRight = (int) applyChannelAdjustment(
										CHANNELMASK.SIDE_RIGHT.getValue(),
										directionIncrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delaySideRight
								);
							}
							break;
						case R.id.btn_tl_level_decrease:
							if (device != null) {
								device.levelTopLeft = applyChannelAdjustment(
										CHANNELMASK.TOP_LEFT.getValue(),
										directionDecrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelTopLeft
								);
							}
							break;
						case R.id.btn_tl_level_increase:
							if (device != null) {
								device.levelTopLeft = applyChannelAdjustment(
										CHANNELMASK.TOP_LEFT.getValue(),
										directionIncrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelTopLeft
								);
							}
							break;
						case R.id.btn_tl_delay_decrease:
							if (device != null) {
								device.delayTopLeft = (int) applyChannelAdjustment(
										CHANNELMASK.TOP_LEFT.getValue(),
										directionDecrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delayTopLeft
								);
							}
							break;
						case R.id.btn_tl_delay_increase:
							if (device != null) {
								device.delayTopLeft = (int) applyChannelAdjustment(
										CHANNELMASK.TOP_LEFT.getValue(),
										directionIncrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delayTopLeft
								);
							}
							break;
						case R.id.btn_tr_level_decrease:
							if (device != null) {
								device.levelTopRight = applyChannelAdjustment(
										CHANNELMASK.TOP_RIGHT.getValue(),
										directionDecrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelTopRight
								);
							}
							break;
						case R.id.btn_tr_level_increase:
							if (device != null) {
								device.levelTopRight = applyChannelAdjustment(
										CHANNELMASK.TOP_RIGHT.getValue(),
										directionIncrease, OPERATIONS.SET_LEVEL.getValue(),
										device.levelTopRight
								);
							}
							break;
						case R.id.btn_tr_delay_decrease:
							if (device != null) {
								device.delayTopRight = (int) applyChannelAdjustment(
										CHANNELMASK.TOP_RIGHT.getValue(),
										directionDecrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delayTopRight
								);
							}
							break;
						case R.id.btn_tr_delay_increase:
							if (device != null) {
								device.delayTopRight = (int) applyChannelAdjustment(
										CHANNELMASK.TOP_RIGHT.getValue(),
										directionIncrease, OPERATIONS.SET_DELAY.getValue(),
										(float) device.delayTopRight
								);
							}
							break;
						// Starts a tone only when none is playing; tapping any play button while a
						// tone plays stops it instead, whichever channel it was on.
						case R.id.fl_play_icon:
							if (!tonePlaying) {
								Log.debug(TAG, "[Start play tone] " + "fl_play_icon");
								tonePlaying = true;
								flPlayButton.setSelected(true);
								startCalibrationTone(
										CHANNELMASK.FRONT_LEFT.getMask(),
										toneLevel,
										CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue()
								);
								scheduleToneAutoStop(toneLevel, R.id.fl_play_icon);
							} else {
								Log.debug(TAG, "[Stop play tone] " + "fl_play_icon");
								stopToneWithTimeout();
								setPlayButtonsSelected(false);
								tonePlaying = false;
								flPlayButton.setSelected(false);
							}
							break;
						case R.id.fr_play_icon:
							if (!tonePlaying) {
								Log.debug(TAG, "[Start play tone] " + "fr_play_icon");
								tonePlaying = true;
								frPlayButton.setSelected(true);
								startCalibrationTone(
										CHANNELMASK.FRONT_RIGHT.getMask(),
										toneLevel,
										CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue()
								);
								scheduleToneAutoStop(toneLevel, R.id.fr_play_icon);
							} else {
								Log.debug(TAG, "[Stop play tone] " + "fr_play_icon");
								stopToneWithTimeout();
								setPlayButtonsSelected(false);
								tonePlaying = false;
								frPlayButton.setSelected(false);
							}
							break;
						case R.id.fc_play_icon:
							if (!tonePlaying) {
								Log.debug(TAG, "[Start play tone] " + "fc_play_icon");
								tonePlaying = true;
								fcPlayButton.setSelected(true);
								startCalibrationTone(
										CHANNELMASK.FRONT_CENTER.getMask(),
										toneLevel,
										CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue()
								);
								scheduleToneAutoStop(toneLevel, R.id.fc_play_icon);
							} else {
								Log.debug(TAG, "[Stop play tone] " + "fc_play_icon");
								stopToneWithTimeout();
								setPlayButtonsSelected(false);
								tonePlaying = false;
								fcPlayButton.setSelected(false);
							}
							break;
						case R.id.sub_play_icon:
							if (!tonePlaying) {
								Log.debug(TAG, "[Start play tone] " + "sub_play_icon");
								tonePlaying = true;
								subPlayButton.setSelected(true);
								startCalibrationTone(
										CHANNELMASK.SUBWOOFER.getMask(),
										toneLevel,
										CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue()
								);
								scheduleToneAutoStop(toneLevel, R.id.sub_play_icon);
							} else {
								Log.debug(TAG, "[Stop play tone] " + "sub_play_icon");
								stopToneWithTimeout();
								setPlayButtonsSelected(false);
								tonePlaying = false;
								subPlayButton.setSelected(false);
							}
							break;
						// The delay-page play button uses the subwoofer mask and the delay
						// calibration mode; stopping it clears only this button.
						case R.id.sub_play_icon_delay:
							if (!tonePlaying) {
								Log.debug(TAG, "[Start play tone] " + "sub_play_icon");
								tonePlaying = true;
								subDelayPlayButton.setSelected(true);
								startCalibrationTone(
										CHANNELMASK.SUBWOOFER.getMask(),
										toneLevel,
										CALIBRATIONMODE.CALIBRATION_DELAY_MODE.getValue()
								);
								scheduleToneAutoStop(toneLevel, R.id.sub_play_icon_delay);
							} else {
								Log.debug(TAG, "[Stop play tone] " + "sub_play_icon_delay");
								stopToneWithTimeout();
								setSubDelayPlayButtonSelected(false);
								tonePlaying = false;
								subDelayPlayButton.setSelected(false);
							}
							break;
						case R.id.sl_play_icon:
							if (!tonePlaying) {
								Log.debug(TAG, "[Start play tone] " + "sl_play_icon");
								tonePlaying = true;
								slPlayButton.setSelected(true);
								startCalibrationTone(
										CHANNELMASK.SIDE_LEFT.getMask(),
										toneLevel,
										CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue()
								);
								scheduleToneAutoStop(toneLevel, R.id.sl_play_icon);
							} else {
								Log.debug(TAG, "[Stop play tone] " + "sl_play_icon");
								stopToneWithTimeout();
								setPlayButtonsSelected(false);
								tonePlaying = false;
								slPlayButton.setSelected(false);
							}
							break;
						case R.id.sr_play_icon:
							if (!tonePlaying) {
								Log.debug(TAG, "[Start play tone] " + "sr_play_icon");
								tonePlaying = true;
								srPlayButton.setSelected(true);
								startCalibrationTone(
										CHANNELMASK.SIDE_RIGHT.getMask(),
										toneLevel,
										CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue()
								);
								scheduleToneAutoStop(toneLevel, R.id.sr_play_icon);
							} else {
								Log.debug(TAG, "[Stop play tone] " + "sr_play_icon");
								stopToneWithTimeout();
								setPlayButtonsSelected(false);
								tonePlaying = false;
								srPlayButton.setSelected(false);
							}
							break;
						case R.id.tl_play_icon:
							if (!tonePlaying) {
								Log.debug(TAG, "[Start play tone] " + "tl_play_icon");
								tonePlaying = true;
								tlPlayButton.setSelected(true);
								startCalibrationTone(
										CHANNELMASK.TOP_LEFT.getMask(),
										toneLevel,
										CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue()
								);
								scheduleToneAutoStop(toneLevel, R.id.tl_play_icon);
							} else {
								Log.debug(TAG, "[Stop play tone] " + "tl_play_icon");
								stopToneWithTimeout();
								setPlayButtonsSelected(false);
								tonePlaying = false;
								tlPlayButton.setSelected(false);
							}
							break;
						case R.id.tr_play_icon:
							if (!tonePlaying) {
								Log.debug(TAG, "[Start play tone] " + "tr_play_icon");
								tonePlaying = true;
								trPlayButton.setSelected(true);
								startCalibrationTone(
										CHANNELMASK.TOP_RIGHT.getMask(),
										toneLevel,
										CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue()
								);
								scheduleToneAutoStop(toneLevel, R.id.tr_play_icon);
							} else {
								Log.debug(TAG, "[Stop play tone] " + "tr_play_icon");
								stopToneWithTimeout();
								setPlayButtonsSelected(false);
								tonePlaying = false;
								trPlayButton.setSelected(false);
							}
							break;
						default:
							break;
					}
					// Both text sets and the step buttons are refreshed after every tap, play taps
					// included.
					updateLevelDelayTexts(MSG_QUEUE_INT_DELAY_COMMAND);
					updateLevelDelayTexts(MSG_QUEUE_FLOAT_LEVEL_COMMAND);

					updateAdjustButtons();
				} else {
					MainActivity.showDeviceNotConnected(getActivity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// Steps a channel's level or delay once; the new value is queued and returned only if it stays within the supported range
	private synchronized float applyChannelAdjustment(int option, int direction, int commandType, float lastValueSet) {
		// Without a device 0 is returned; the click listener checks for a device before calling.
		float tempValue = 0;

		if (device == null) {
			return 0;
		}

		try {
			// The stepped value uses device.levelStep for levels and device.delayStep for delays;
			// an unknown direction or command returns the input unchanged.
			float levelStep = device.levelStep;
			int delayStep = device.delayStep;

			if (option == CHANNELMASK.SUBWOOFER.getValue()) {
				if (commandType == OPERATIONS.SET_LEVEL.getValue()) {
					if (direction == directionIncrease) {
						tempValue = levelStep + lastValueSet;
					} else if (direction == directionDecrease) {
						tempValue = lastValueSet - levelStep;
					} else {
						return lastValueSet;
					}
				} else if (commandType == OPERATIONS.SET_DELAY.getValue()) {
					if (direction == directionIncrease) {
						tempValue = delayStep + lastValueSet;
					} else if (direction == directionDecrease) {
						tempValue = lastValueSet - delayStep;
					} else {
						return lastValueSet;
					}
				} else {
					return lastValueSet;
				}
			} else {
				if (commandType == OPERATIONS.SET_LEVEL.getValue()) {
					if (direction == directionIncrease) {
						tempValue = levelStep + lastValueSet;
					} else if (direction == directionDecrease) {
						tempValue = lastValueSet - levelStep;
					} else {
						return lastValueSet;
					}
				} else if (commandType == OPERATIONS.SET_DELAY.getValue()) {
					if (direction == directionIncrease) {
						tempValue = delayStep + lastValueSet;
					} else if (direction == directionDecrease) {
						tempValue = lastValueSet - delayStep;
					} else {
						return lastValueSet;
					}
				} else {
					return lastValueSet;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return lastValueSet;
		}

		// Inside the supported range the command is queued for 800 ms later and the new value
		// returned; outside, nothing is sent and the old value returned. E.g. level -9.5 with step
		// 0.5 and minimum -10 steps to -10.0; the next decrease gives -10.5 and returns -10.0.
		try {
			if (option == CHANNELMASK.SUBWOOFER.getValue()) {
				Log.debug(TAG, " tempValue : " + tempValue + " value " + lastValueSet);
				if (commandType == OPERATIONS.SET_LEVEL.getValue()) {
					if (tempValue >= device.subMinLevelSupported && tempValue <= device.subMaxLevelSupported) {
						queueFloatCommand(
								COMMAND_QUEUE_DELAY, OPERATIONS.SET_LEVEL.getValue(), option, tempValue
						);
						lastValueSet = tempValue;
					}
				} else {
					if (tempValue >= device.subMinDelaySupported && tempValue <= device.subMaxDelaySupported) {
						queueIntCommand(
								COMMAND_QUEUE_DELAY, OPERATIONS.SET_DELAY.getValue(), option, (int) tempValue
						);
						// A subwoofer delay step also rewrites the DataStore distances to match
						// the new delay.
						updateSubDistance(tempValue);
						lastValueSet = tempValue;
					}
				}
			} else if (commandType == OPERATIONS.SET_LEVEL.getValue()) {
				Log.debug(TAG, " tempValue : " + tempValue + " value " + lastValueSet);
				if (tempValue >= device.minLevelSupported && tempValue <= device.maxLevelSupported) {
					queueFloatCommand(
							COMMAND_QUEUE_DELAY, OPERATIONS.SET_LEVEL.getValue(), option, tempValue
					);
					lastValueSet = tempValue;
				}
			} else {
				Log.debug(TAG, " tempValue : " + tempValue);
				if (tempValue >= device.minDelaySupported && tempValue <= device.maxDelaySupported) {
					queueIntCommand(
							COMMAND_QUEUE_DELAY,
							OPERATIONS.SET_DELAY.getValue(),
							option, (int) tempValue
					);
					lastValueSet = tempValue;
				}
			}
			return lastValueSet;
		} catch (Exception e) {
			e.printStackTrace();
			// If queueing throws, the stepped value is returned even though it was not sent.
			return tempValue;
		}
	}

	/**
	 * Keeps the stored distances in line with a subwoofer delay set directly:
	 * Utils.calculateSubwooferDistance gives a subwoofer distance from the delay and the current
	 * main distance; when it returns -999, the main distance is derived from the delay instead and
	 * the subwoofer distance set to 0. Only the DataStore and device fields change, not the
	 * on-screen distances.
	 */
	private void updateSubDistance(float delayMs) {
		try {
			if (handler != null) {
				// Opens the 2000 ms window first so the datastore echo of these writes does not
				// reload distances.
				mIgnoreDeviceUpdates = true;
				handler.removeMessages(MSG_IGNORE_DEVICE_UPDATE_FOR_DISTANCE);
				handler.sendEmptyMessageDelayed(MSG_IGNORE_DEVICE_UPDATE_FOR_DISTANCE, 2000);
			}

			if (device != null) {
				int[] mainBarDistance = new int[1];
				int[] subDistance = new int[1];

				float distanceSub = Utils.calculateSubwooferDistance((int) delayMs, device.distanceMain);

				if (distanceSub != -999) {
					Log.debug(TAG, "distanceSub " + distanceSub + " mDevice.DATASTORE_DISTANCE_MAIN " + device.distanceMain);
					subDistance[0] = (int) distanceSub;
					deviceManager.getRemoteManager().writeData(
							0,
							DataStore.DATA_INDEX_TABLE.DIST_FROM_SUB.getValue(),
							2,
							subDistance
					);
					device.distanceSub = (int) distanceSub;
				} else {
					float distanceMain = Utils.calculateMainDistance((int) delayMs, 0);

					Log.debug(TAG, " distanceMain " + distanceMain);

					mainBarDistance[0] = (int) distanceMain;
					subDistance[0] = 0;
					deviceManager.getRemoteManager().writeData(
							0,
							DataStore.DATA_INDEX_TABLE.DIST_FROM_SUB.getValue(),
							2,
							subDistance
					);
					deviceManager.getRemoteManager().writeData(
							0,
							DataStore.DATA_INDEX_TABLE.DIST_FROM_MAIN.getValue(),
							2,
							mainBarDistance
					);
					device.distanceSub = 0;
					device.distanceMain = (int) distanceMain;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no deviceManager the taps are still applied; only a known manager that is disconnected
	 * blocks them.
	 */
	private View.OnClickListener distanceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (deviceManager != null && deviceManager.isConnected() == false) {
					MainActivity.showDeviceNotConnected(getActivity());
				} else {
					switch (v.getId()) {

						case R.id.btn_decrease_main_dist:
							adjustMainDistance(DEC);
							break;
						case R.id.btn_increase_main_dist:
							adjustMainDistance(INC);
							break;
						case R.id.btn_decrease_sub_dist:
							adjustSubDistance(DEC);
							break;
						case R.id.btn_increase_sub_dist:
							adjustSubDistance(INC);
							break;
						default:
							break;
					}

					// The ignore window and the device write are both restarted on each tap, so a
					// burst of taps ends in one MSG_SET_SUBWOOFER_DELAY_VALUE_TO_FW 500 ms after
					// the last one.
					if (handler != null) {
						mIgnoreDeviceUpdates = true;
						handler.removeMessages(MSG_IGNORE_DEVICE_UPDATE_FOR_DISTANCE);
						handler.sendEmptyMessageDelayed(MSG_IGNORE_DEVICE_UPDATE_FOR_DISTANCE, 2000);
					}

					// Texts are refreshed before the write is scheduled; when the text views
					// exist, updateDistanceTexts clamps a negative result to 0 before the delayed
					// write reads it.
					updateDistanceTexts();
					updateDistanceButtons();

					if (handler != null) {
						handler.removeMessages(MSG_SET_SUBWOOFER_DELAY_VALUE_TO_FW);
						handler.sendEmptyMessageDelayed(MSG_SET_SUBWOOFER_DELAY_VALUE_TO_FW, 500);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Steps by 0.1 through tenths, e.g. 2.3 becomes (23 + 1) / 10 = 2.4. A decrease at 0 or below
	 * sets 0 and returns 0; otherwise the new value is returned.
	 */
	private synchronized double adjustSubDistance(int direction) {
		double value = 0;
		try {
			Log.debug(TAG, "mSubDistanceValue " + mSubDistanceValue);

			if (direction == INC) {
				mSubDistanceValue = (mSubDistanceValue * 10f + 1) / 10f;
			} else if (direction == DEC) {
				if (mSubDistanceValue <= 0) {
					mSubDistanceValue = 0;
					return value;
				}
				mSubDistanceValue = (mSubDistanceValue * 10f - 1) / 10f;
			}

			Log.debug(TAG, "mSubDistanceValue " + mSubDistanceValue);
			value = mSubDistanceValue;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Same 0.1 stepping for the main-bar distance, e.g. 1.0 decreases to (10 - 1) / 10 = 0.9.
	 */
	private synchronized double adjustMainDistance(int direction) {
		double value = 0;
		try {
			Log.debug(TAG, "mMainDistanceValue " + mMainDistanceValue);
			if (direction == INC) {
				mMainDistanceValue = (mMainDistanceValue * 10f + 1) / 10f;
			} else if (direction == DEC) {
				if (mMainDistanceValue <= 0) {
					mMainDistanceValue = 0;
					return value;
				}
				mMainDistanceValue = (mMainDistanceValue * 10f - 1) / 10f;
			}

			Log.debug(TAG, "mMainDistanceValue " + mMainDistanceValue);
			value = mMainDistanceValue;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Only page selection is handled: selecting position 0 clears the level play buttons and
	 * tonePlaying, position 1 clears the subwoofer delay play button. No stop command is sent
	 * here; a pending auto-stop still fires.
	 */
	private class ViewPagerOnPageChangeListener
			implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			Log.debug(TAG, "[onPageSelected] position " + position);
			try {
				if (device != null) {
					switch (position) {
						case 0:
							if (tonePlaying) {
								setPlayButtonsSelected(false);
								tonePlaying = false;
							}
							break;
						case 1:
							if (tonePlaying) {
								setSubDelayPlayButtonSelected(false);
								tonePlaying = false;
							}
							break;
						default:
							break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serves the two FrameLayouts already in the fragment layout instead of inflating pages:
	 * instantiateItem shows them without adding them to the container, destroyItem resets their
	 * transforms and hides them. A page is identified by the view itself, and no state is saved.
	 */
	private class ViewPagerAdapter extends PagerAdapter
			implements PagerSlidingTabStrip.TextTabProvider {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.error(TAG, "[ViewPagerAdapter.destroyItem] " + position);

			View view = (View) object;
			if (view != null) {
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);
				view.setAlpha(1);
				// Pages are hidden rather than removed
				view.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		/**
		 * Titles come from the level and delay strings; any other position gets an empty title.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			Log.error(TAG, "[ViewPagerAdapter.getPageTitle]");
			return position == levelTabIndex ? getContext().getResources().getString(R.string
					.level) : position == delayTabIndex ? getContext().getResources()
					.getString(R.string.delay) : "";
		}

		@Override
		public int getPageTitleColor(int position, boolean selected) {
			Log.error(TAG, "[ViewPagerAdapter.getPageTitleColor]");
			return selected ? getResources().getColor(R.color.colorAccent) : Color.WHITE;
		}

		@Override
		public float getPageWidth(int position) {
			Log.error(TAG, "[ViewPagerAdapter.getPageWidth]");
			return 1.0f;
		}

		/**
		 * Positions beyond 1 fall back to the delay page; transforms are reset to identity, so a
		 * page comes back at full size and opacity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.error(TAG, "[ViewPagerAdapter.instantiateItem] " + position);
			View view = null;
			switch (position) {
				case delayTabIndex:
					view = delayTabPage;
					break;
				case levelTabIndex:
					view = levelTabPage;
					break;
				default:
					view = delayTabPage;
					break;
			}

			if (view != null) {
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);
				view.setAlpha(1);
				view.setVisibility(View.VISIBLE);
			}
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			Log.error(TAG, "[ViewPagerAdapter.restoreState]");
		}

		@Override
		public Parcelable saveState() {
			Log.error(TAG, "[ViewPagerAdapter.saveState]");
			return null;
		}

		/**
		 * ViewPager calls this as it settles on a page, which is how currentTab follows swipes as
		 * well as setCurrentItem.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			Log.error(TAG, "[ViewPagerAdapter.setPrimaryItem] " + position);
			if (position == levelTabIndex) {
				selectLevelTab(false);
			} else if (position == delayTabIndex) {
				selectDelayTab(false);
			}
		}
	}

	/**
	 * Builds the pager from pageCount, gives each tab an equal share of the available width,
	 * attaches the tab strip and page listener, and hides the strip when only one page exists.
	 * Expects bindViews and updateOrientation to have run.
	 */
	private void initViewPager(boolean forceReload) {
		Log.error(TAG, "[initDataSource]");

		// Without a device pageCount keeps its previous value, 2 on first use.
		if (device != null) {
			if (DeviceUtils.isSonicCarrier(device.deviceType)) {
				pageCount = 2;
			} else {
				pageCount = 1;
			}
		}

		if (pager != null) {
			pager.setChildMode(false);
			pager.setOffscreenPageLimit(pageCount);
			// The offscreen limit equals the page count, so both pages stay instantiated.
			pager.setAdapter(viewPagerAdapter = new ViewPagerAdapter());

			if (useDpWidth) {
				if (pagerTabStrip != null) {
					int w = pager.getWidth();

					// Tab width is the full screen width in portrait and two thirds of it in
					// landscape, split evenly, e.g. a 1920 px landscape screen gives 1280 and 640
					// per tab with two pages.
					if (useDpWidth) {
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							w = (screenWidth * 2 / 3);
						} else {
							w = screenWidth;
						}
					} else {
						// Use the first parent with a measured width, falling back to a fixed panel width
						final int MAX_PANEL_WIDTH = (int) Utils.dipToPixels(410);
						View v = pager;
						try {
							while (v != null) {
								if (v.getParent() instanceof View) {
									v = (View) v.getParent();
									if (v != null) {
										int parentWidth = v.getWidth();
										if (parentWidth > 0) {
											w = parentWidth;
											break;
										}
									}
								} else {
									w = MAX_PANEL_WIDTH;
									break;
								}
							}
						} catch (Exception ee) {
							ee.printStackTrace();
							w = MAX_PANEL_WIDTH;
						}
					}
					Log.debug(TAG, "mScreenWidth : " + screenWidth);
					if (w > 0) {
						Log.debug(TAG, "w : " + w + " tabMinWidth : " + w * 1 / pageCount);
						pagerTabStrip.setTabMinWidth(w * 1 / pageCount);
					}
					pagerTabStrip.setOnPageChangeListener((pageChangeListener = new
							ViewPagerOnPageChangeListener()));
					pagerTabStrip.setViewPager(pager);
				}
			} else {
				if (pagerTabStrip != null) {
					int w = pager.getWidth();

					if (useDpWidth) {
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							w = (screenWidth * 2 / 3);
						} else {
							w = screenWidth;
						}
					} else {
						// Use the first parent with a measured width, falling back to a fixed panel width
						final int MAX_PANEL_WIDTH = (int) Utils.dipToPixels(410);
						View v = pager;
						try {
							while (v != null) {
								if (v.getParent() instanceof View) {
									v = (View) v.getParent();
									if (v != null) {
										int parentWidth = v.getWidth();
										if (parentWidth > 0) {
											w = parentWidth;
											break;
										}
									}
								} else {
									w = MAX_PANEL_WIDTH;
									break;
								}
							}
						} catch (Exception ee) {
							ee.printStackTrace();
							w = MAX_PANEL_WIDTH;
						}
					}

					// With a side panel the width is cut to three fifths before splitting, e.g.
					// 1000 px becomes 600 and 300 per tab with two pages.
					boolean dualPanel = false;
					if (w > 0) {
						if (hasLeftPanel) {
							dualPanel = true;
						} else if (hasRightPanel) {
							dualPanel = true;
						}

						if (dualPanel) {
							w = w * 3 / 5;
						}

						pagerTabStrip.setTabMinWidth(w * 1 / pageCount);
					}
					pagerTabStrip.setOnPageChangeListener((pageChangeListener = new
							ViewPagerOnPageChangeListener()));
					pagerTabStrip.setViewPager(pager);
				}
			}

			// With one page the tab strip is hidden and its field set to null, so later tab code
			// skips it, and the pager fills the frame with no top margin.
			if (pageCount <= 1) {
				if (pagerTabStrip != null) {
					pagerTabStrip.setVisibility(View.GONE);
					pagerTabStrip = null;
				}
				if (pagerTabStripBackground != null) {
					pagerTabStripBackground.setVisibility(View.GONE);
				}

				FrameLayout.LayoutParams params = null;
				params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				if (params != null) {
					params.topMargin = 0;
					pager.setLayoutParams(params);
				}
			} else {
				if (pagerTabStrip != null) {
					pagerTabStrip.setVisibility(View.VISIBLE);
				}
				if (pagerTabStripBackground != null) {
					pagerTabStripBackground.setVisibility(View.VISIBLE);
				}

				FrameLayout.LayoutParams params = null;
				params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				if (params != null) {
					// Utils.displayMetrics is filled from this fragment's resources when still
					// null, before the 48 dp tab-strip margin is converted to pixels.
					if (Utils.displayMetrics == null) {
						Utils.displayMetrics = getResources().getDisplayMetrics();
					}
					params.topMargin = (int) Utils.dipToPixels(48);
					pager.setLayoutParams(params);
				}
			}

			// Arriving from automatic calibration opens the level tab.
			try {
				if (comingFromAuto) {
					setSelectedTab(levelTabIndex);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
