/*
 * Runs the first speaker-calibration screen, where the user sets the main-bar and subwoofer
 * distances or steps the subwoofer delay directly. Distance taps are debounced through
 * messageHandler, turned into a clamped subwoofer delay, and written with the distances and unit
 * to the device data store. Delay taps queue a delayed command and turn the new delay back into
 * distances. calibrationReceiver reloads values from device broadcasts, but refreshSuppressed
 * blocks those reloads for two seconds after any local edit. onActivityCreated caches the device
 * manager and device; onResume binds views, registers the receiver and requests distance data;
 * onPause undoes this and leaves calibration mode.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.lib.protocolmgr.definitions.DataStore;
import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager;

import java.text.DecimalFormat;
import java.util.Locale;

public class CalibrationStep1Fragment extends Fragment {
	/**
	 * Direction codes for computeSubDelay and canAdjustDelay. DIRECTION_DECREASE is 0, which is
	 * the reverse of the 0-means-increase code taken by adjustMainDistance and adjustSubDistance.
	 */
	private static int DIRECTION_INCREASE = 1;
	private static int DIRECTION_DECREASE = 0;
	private static final String TAG = "AvatarConnect.CalibrationStep1Fragment";
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	/**
	 * Tracks registration so that onResume and onPause can be called repeatedly without
	 * registering or unregistering calibrationReceiver twice.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Passed to CalibrationStep2Fragment when the user continues or skips.
	 */
	private boolean wizardMode = false;
	private ArrayAdapter<String> spinnerAdapter = null;

	private Spinner calibrationTypeSpinner;
	private View subDelayLayout = null, subDelayDistLayout = null;
	private ImageButton subDelayIncreaseButton, subDelayDecreaseButton, mainDistDecreaseButton, mainDistIncreaseButton,
			subDistDecreaseButton, subDistIncreaseButton;
	private Button cancelButton, continueButton;
	private TextView skipStepText, subDelayText, mainDistText, subDistText;
	private String[] calibrationTypeNames;

	/**
	 * Distance unit code: 1 is meters and 2 is feet, matching the /100 and /30.4 conversions.
	 * initViews treats -1 from preferences as not yet chosen.
	 */
	private int activeUnit = 0;
	/**
	 * Distances in the active unit, stepped in tenths. The device stores them in centimeters.
	 */
	private float subDistanceValue = 0, mainDistanceValue = 0;
	/**
	 * refreshSuppressed is true for two seconds after a local edit, so REFRESH_DATASTORE
	 * broadcasts cannot overwrite the value just entered. delayUpdatePending is true while a delay
	 * command waits in messageHandler.
	 */
	private boolean isMeterUnit = true, refreshSuppressed = false, delayUpdatePending = false;

	private final int INDEX_ZERO = 0;
	private final int INDEX_ONE = 1;
	/**
	 * true sizes spinner text from the pixel dimension resource; false uses a fixed 15 in the
	 * platform's default scaled-pixel unit.
	 */
	private boolean useDimenTextSize = true;

	private View.OnClickListener distanceClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Unlike delayClickListener, this listener tolerates a null deviceManager and
				// adjusts the distances anyway.
				if (deviceManager != null && deviceManager.isConnected() == false) {
					MainActivity.showDeviceNotConnected(getActivity());
				} else {
					// distance adjusters take 0 to increase and 1 to decrease
					switch (v.getId()) {
					case R.id.btn_increase_main_dist:
						adjustMainDistance(0);
						break;

					case R.id.btn_decrease_main_dist:
						adjustMainDistance(1);
						break;

					case R.id.btn_increase_sub_dist:
						adjustSubDistance(0);
						break;

					case R.id.btn_decrease_sub_dist:
						adjustSubDistance(1);
						break;

					default:
						break;
					}

					// Restarts the two-second suppression window on every tap, so a data-store
					// broadcast arriving mid-edit is ignored. Message 3 later clears the flag.
					if (messageHandler != null) {
						refreshSuppressed = true;
						messageHandler.removeMessages(3);
						messageHandler.sendEmptyMessageDelayed(3, 2000);
					}

					// Display and buttons update at once from the in-memory value; the device
					// write waits for message 2.
					updateDistanceText();
					updateDistanceButtons();

					// Debounce: each tap cancels the pending message 2 and reschedules it 500 ms
					// out. A burst of taps therefore produces one delay calculation and one set of
					// writes, 500 ms after the last tap.
					if (messageHandler != null) {
						messageHandler.removeMessages(2);
						messageHandler.sendEmptyMessageDelayed(2, 500);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// end onclick
	};

	private View.OnClickListener delayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// A disconnected device blocks every tap here, including cancel and skip.
				if (deviceManager.isConnected() == false) {
					MainActivity.showDeviceNotConnected(getActivity());
				} else {
					switch (v.getId()) {
					case R.id.btn_cancel:
						try {
							MainActivity.exitCalibration(getActivity());
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						break;

					case R.id.btn_continue:
						try {
							if (((deviceManager != null && deviceManager.isConnected()) == false)) {
								MainActivity.showDeviceNotConnected(getActivity());
							} else {
								MainActivity.showFragment(getActivity(), R.id.main_container,
										new CalibrationStep2Fragment().setWizardMode(wizardMode),
										CalibrationStep2Fragment.class.getName(), R.string.nav_calibration);
							}
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						break;

					case R.id.btn_sub_delay_decrease:
						if (device != null) {
							// computeSubDelay returns the stepped delay when it stays inside the
							// supported range, or the unchanged value otherwise. The cache is
							// updated now, while the device command is sent 800 ms later by
							// messageHandler.
							device.delaySubwoofer = (int) computeSubDelay(
									SpeakerCalibration.CHANNELMASK.SUBWOOFER.getValue(), DIRECTION_DECREASE,
									SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(), device.delaySubwoofer);
						}
						break;

					case R.id.btn_sub_delay_increase:
						if (device != null) {
							device.delaySubwoofer = (int) computeSubDelay(
									SpeakerCalibration.CHANNELMASK.SUBWOOFER.getValue(), DIRECTION_INCREASE,
									SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(), device.delaySubwoofer);
						}
						break;

					case R.id.tv_skip_step:
						try {
							MainActivity.showFragment(getActivity(), R.id.main_container,
									new CalibrationStep2Fragment().setWizardMode(wizardMode),
									CalibrationStep2Fragment.class.getName(), R.string.nav_calibration);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						break;

					default:
						break;

					}
					// Runs after every handled tap, including cancel, continue and skip, so the
					// shown delay and its buttons match device.delaySubwoofer.
					updateDelayText(1);
					updateDelayButtons();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// end onClickListener
	};

	// 0/1: delayed delay command, 2: delay from distances, 3: end of refresh suppression
	@SuppressLint("HandlerLeak")
	public final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			try {
				Log.debug(TAG, "[handleMessage]");
				switch (msg.what) {
				// Only message 0 is produced in the shown code: getChannelIndex gives 0 for the
				// subwoofer. The object array is the operation, channel and delay value packed by
				// sendDelayMessage.
				case 0:
				case 1: {
					if (device != null) {
						Object[] object = (Object[]) msg.obj;
						int operator = (Integer) object[0];
						int channel = (Integer) object[1];
						int delay = (Integer) object[2];

						deviceManager.getRemoteManager().setSpeakerCalibrationValue(operator, channel, delay);
						delayUpdatePending = false;
					}
					break;
				}

				case 2: {

					int delay = 0;
					double distance1 = 0;
					double distance2 = 0;

					// Utils.calculateDelay receives centimeters in meter mode and raw feet
					// otherwise, together with the unit flag. For example, 3.0 m and 2.5 m become
					// 300 and 250.
					if (isMeterUnit) {
						distance1 = mainDistanceValue * 100;
						distance2 = subDistanceValue * 100;
					} else {
						distance1 = mainDistanceValue;
						distance2 = subDistanceValue;
					}

					delay = Utils.calculateDelay(distance1, distance2, isMeterUnit);
					Log.debug(TAG, "getCalculatedDelayBaseOnDistance delay " + delay);

					if (deviceManager != null && device != null) {

						// Clamps to the device's supported range before sending, so a large
						// distance gap sends subMaxDelaySupported instead of an out-of-range
						// value.
						if (delay > device.subMaxDelaySupported) {
							delay = device.subMaxDelaySupported;
						} else if (delay < device.subMinDelaySupported) {
							delay = device.subMinDelaySupported;
						}

						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(),
								SpeakerCalibration.CHANNELMASK.SUBWOOFER.getValue(), delay);

						device.delaySubwoofer = delay;

						Log.debug(TAG, "final delay sub sent to FW " + delay);
					}

					// Preferences keep the distances in the active unit, not in centimeters.
					PreferencesUtils.setDistanceValue(getActivity(), "mainbar_distance", mainDistanceValue);
					PreferencesUtils.setDistanceValue(getActivity(), "subwoofer_distance", subDistanceValue);

					if (deviceManager != null) {

						int[] mainDistanceCentiMeterArray = new int[1];
						int[] subDistanceCentiMeterArray = new int[1];
						int[] distanceUnitArray = new int[1];

						// Converts to centimeters for the data store. For example, 2.5 m gives 250
						// and 10.0 ft gives round(304.0) = 304. If activeUnit is neither 1 nor 2,
						// both arrays stay 0 and 0 is written as each distance.
						if (activeUnit == 1) {

							mainDistanceCentiMeterArray[0] = Math.round(mainDistanceValue * 100);
							subDistanceCentiMeterArray[0] = Math.round(subDistanceValue * 100);

							distanceUnitArray[0] = 1;

							Log.debug(TAG, "METER mainDistance converted to centimeter " + mainDistanceCentiMeterArray[0]);
							Log.debug(TAG, "METER subDistance converted to centimeter " + subDistanceCentiMeterArray[0]);
						} else if (activeUnit == 2) {
							mainDistanceCentiMeterArray[0] = Math.round(mainDistanceValue * 30.4f);
							subDistanceCentiMeterArray[0] = Math.round(subDistanceValue * 30.4f);

							Log.debug(TAG, "FEET mainDistance converted to centimeter " + mainDistanceCentiMeterArray[0]);
							Log.debug(TAG, "FEET subDistance converted to centimeter " + subDistanceCentiMeterArray[0]);

							distanceUnitArray[0] = 2;
						}

						deviceManager.getRemoteManager().writeData(0,
								DataStore.DATA_INDEX_TABLE.DIST_FROM_MAIN.getValue(), 2, mainDistanceCentiMeterArray);

						device.distanceMain = mainDistanceCentiMeterArray[0];

						deviceManager.getRemoteManager().writeData(0,
								DataStore.DATA_INDEX_TABLE.DIST_FROM_SUB.getValue(), 2, subDistanceCentiMeterArray);

						device.distanceSub = subDistanceCentiMeterArray[0];

						// The unit is written only when it differs from the cached device value,
						// which avoids a redundant write on every distance change.
						if (device.distanceUnit != distanceUnitArray[0]) {
							deviceManager.getRemoteManager().writeData(0,
									DataStore.DATA_INDEX_TABLE.DIST_UNIT.getValue(), 1, distanceUnitArray);
							device.distanceUnit = distanceUnitArray[0];
						}

					}

					break;
				}
				case 3: {

					// Ends the suppression window started by a local edit, so later
					// REFRESH_DATASTORE broadcasts reload values again.
					refreshSuppressed = false;

					break;
				}

				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// end handler
	};

	private BroadcastReceiver calibrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT")) {
					Log.debug(TAG, "ACTION_REFRESH_CALIBRATION_RESULT");

					if (intent.getExtras() != null) {
						// The extra carries only the operation and channel. The delay value itself
						// is read from the device fields by saveChannelDelay.
						int[] result = intent.getExtras().getIntArray("UPDATE_CALIBRATION");
						int operation = result[0];
						int channel = result[1];

						Log.debug(TAG, "[ACTION_REFRESH_CALIBRATION_RESULT] Operation " + operation);
						Log.debug(TAG, "[ACTION_REFRESH_CALIBRATION_RESULT] Channel " + channel);

						if (operation == SpeakerCalibration.OPERATIONS.GET_DELAY.getValue()) {
							// Skips the refresh while a delay command for this channel is still
							// queued, so the device's older value does not replace the one just
							// chosen. Non-subwoofer channels map to -1, and no shown code queues a
							// message with that code.
							if (!hasPendingMessage(getChannelIndex(channel))) {
								saveChannelDelay(operation, channel);
								updateDelayText(getChannelIndex(channel));
							}
						} else if (operation == SpeakerCalibration.OPERATIONS.GET_MODE.getValue()) {
							Log.debug(TAG, "[GET_MODE]");
						}

						updateDelayButtons();
					}

				} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP")) {
					Log.debug(TAG, "[BroadcastListener] ACTION_REFRESH_SUBWOOFER_SETUP");

				} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DATASTORE")) {
					Log.debug(TAG, "[BroadcastListener] ACTION_REFRESH_DATASTORE");

					// Reloads distances and unit from the device cache only outside the two-second
					// window after a local edit.
					if (!refreshSuppressed) {

						refreshDistanceValues();
						updateUnitSelection();
						updateDistanceText();
					}

				} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")) {

					Log.debug(TAG, "[BroadcastListener] ACTION_REFRESH_DEVICE_MODE");

					try {

						if (device != null) {
							// When the device mode update reports delay calibration as no longer
							// available, this screen exits calibration.
							if (!device.delayCalibrationEnabled) {
								MainActivity.exitCalibration(getActivity());
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Steps by one tenth through tenths arithmetic: 2.5 becomes (25 + 1) / 10 = 2.6. A value at or
	 * below 0 cannot be decreased and is set to 0. A small positive value such as 0.05 can step to
	 * -0.05, which updateDistanceText then shows and stores as 0. The caller ignores the return
	 * value and reads the field.
	 */
	private synchronized double adjustMainDistance(int DirectionToIncrease) {
		double mainDistance = 0;

		try {
			Log.debug(TAG, "mMainDistanceValue " + mainDistanceValue);

			if (DirectionToIncrease == 0) {
				mainDistanceValue = ((mainDistanceValue * 10) + 1) / 10;

			} else if (DirectionToIncrease == 1) {

				if (mainDistanceValue > 0) {
					mainDistanceValue = ((mainDistanceValue * 10) - 1) / 10;
				} else {
					mainDistanceValue = 0.0f;
					return mainDistance;
				}

			}

			Log.debug(TAG, "mMainDistanceValue " + mainDistanceValue);
			mainDistance = mainDistanceValue;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mainDistance;
	}

	/**
	 * Same tenth stepping and zero floor as adjustMainDistance, applied to the subwoofer distance.
	 */
	private synchronized double adjustSubDistance(int DirectionToIncrease) {
		double subDistance = 0;

		try {
			Log.debug(TAG, "mSubDistanceValue " + subDistanceValue);

			if (DirectionToIncrease == 0) {
				subDistanceValue = ((subDistanceValue * 10) + 1) / 10;

			} else if (DirectionToIncrease == 1) {

				if (subDistanceValue > 0) {
					subDistanceValue = ((subDistanceValue * 10) - 1) / 10;
				} else {
					subDistanceValue = 0.0f;
					return subDistance;
				}

			}

			Log.debug(TAG, "mSubDistanceValue " + subDistanceValue);
			subDistance = subDistanceValue;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return subDistance;
	}

	/**
	 * Steps value by device.delayStep in the given direction. The new delay is accepted only
	 * inside the inclusive range subMinDelaySupported to subMaxDelaySupported. For example, value
	 * 10, step 1, max 10 and an increase give 11, which is rejected, so 10 is returned. An
	 * accepted value queues an 800 ms delayed command and rewrites the distances through
	 * applyDistance. With no device, the result is 0.
	 */
	private synchronized float computeSubDelay(int channel, int context, int operation, float value) {
		float subDelay = 0;
		float levelStep = 0.0f, delayStep = 0.0f;

		try {

			if (device != null) {
				levelStep = device.levelStep;
				delayStep = device.delayStep;
			} else {
				return subDelay;
			}

			if (channel == SpeakerCalibration.CHANNELMASK.SUBWOOFER.getValue()
					&& operation == SpeakerCalibration.OPERATIONS.SET_DELAY.getValue()) {

				if (context == DIRECTION_INCREASE) {

					subDelay = delayStep + value;

				} else if (context == DIRECTION_DECREASE) {

					subDelay = value - delayStep;

				} else {
					return value;
				}

				Log.debug(TAG, " tempValue : " + subDelay + " value " + value);

				if (subDelay >= device.subMinDelaySupported && subDelay <= device.subMaxDelaySupported) {

					sendDelayMessage(800, SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(), channel, (int) subDelay);

					applyDistance(subDelay);
				} else {
					subDelay = value;
				}

			} else {
				return value;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return subDelay;
	}

	/**
	 * Works backward from a delay to the distances stored on the device. It first keeps the cached
	 * main distance (centimeters) and solves for the subwoofer distance. When Utils returns the
	 * -999 marker, it solves for the main distance with the subwoofer at 0 and writes both. Only
	 * the device cache and data store change here; mainDistanceValue and subDistanceValue keep
	 * their old values.
	 */
	private void applyDistance(float subDelay) {

		try {

			if (messageHandler != null) {
				// Starts the two-second suppression window, as a distance tap does.
				refreshSuppressed = true;
				messageHandler.removeMessages(3);
				messageHandler.sendEmptyMessageDelayed(3, 2000);
			}

			if (device != null) {

				int[] mainDistanceCentiMeterArray = new int[1];
				int[] subDistanceCentiMeterArray = new int[1];

				float distanceSub = Utils.calculateSubwooferDistance((int) subDelay, device.distanceMain);

				if (distanceSub != -999.0f) {
					Log.debug(TAG, "distanceSub " + distanceSub + " mDevice.DATASTORE_DISTANCE_MAIN "
							+ device.distanceMain);
					subDistanceCentiMeterArray[0] = (int) distanceSub;

					deviceManager.getRemoteManager().writeData(0,
							DataStore.DATA_INDEX_TABLE.DIST_FROM_SUB.getValue(), 2, subDistanceCentiMeterArray);

					device.distanceSub = (int) distanceSub;

				} else {

					float distanceMain = Utils.calculateMainDistance((int) subDelay, 0.0f);

					Log.debug(TAG, " distanceMain " + distanceMain);
					mainDistanceCentiMeterArray[0] = (int) distanceMain;
					subDistanceCentiMeterArray[0] = 0;

					deviceManager.getRemoteManager().writeData(0,
							DataStore.DATA_INDEX_TABLE.DIST_FROM_SUB.getValue(), 2, subDistanceCentiMeterArray);

					deviceManager.getRemoteManager().writeData(0,
							DataStore.DATA_INDEX_TABLE.DIST_FROM_MAIN.getValue(), 2, mainDistanceCentiMeterArray);

					device.distanceSub = 0;
					device.distanceMain = (int) distanceMain;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies the cached delay for channel 0 to 9 into preferences. Any other channel number is
	 * saved as 0.0.
	 */
	private void saveChannelDelay(int operation, int channel) {

		try {
			if (device != null) {
				if (operation == SpeakerCalibration.OPERATIONS.GET_DELAY.getValue()) {
					float delay = 0.0f;

					switch (channel) {

					case 0:
						delay = device.delayFrontLeft;
						break;
					case 1:
						delay = device.delayFrontRight;
						break;
					case 2:
						delay = device.delayFrontCenter;
						break;
					case 3:
						delay = device.delaySubwoofer;
						break;
					case 4:
						delay = device.delayRearLeft;
						break;
					case 5:
						delay = device.delayRearRight;
						break;
					case 6:
						delay = device.delaySideLeft;
						break;
					case 7:
						delay = device.delaySideRight;
						break;
					case 8:
						delay = device.delayTopLeft;
						break;
					case 9:
						delay = device.delayTopRight;
						break;

					}

					PreferencesUtils.setCalibration(getActivity(), operation, channel, delay);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes any queued message for the channel before queueing the new one, so only the latest
	 * value is sent, delay milliseconds after the last call. Here value is the speaker delay and
	 * delay is the wait time.
	 */
	private synchronized void sendDelayMessage(int delay, int operation, int channel, int value) {
		if (messageHandler != null) {
			messageHandler.removeMessages(getChannelIndex(channel));
			Object[] mEdit = new Object[3];
			mEdit[0] = operation;
			mEdit[1] = channel;
			mEdit[2] = value;
			messageHandler.sendMessageDelayed(messageHandler.obtainMessage(getChannelIndex(channel), mEdit), delay);
			delayUpdatePending = true;
		}
	}

	/**
	 * While the device is disconnected this returns true, so the buttons stay enabled and a tap
	 * shows the not-connected notice. While connected, it needs the matching support flag and a
	 * current value strictly inside the limit. For example, a delay of 10 with a max of 10
	 * disables increase. An unknown type or a null device gives false.
	 */
	private boolean canAdjustDelay(float curValue, float limitValue, int direction, int type) {
		boolean canAdjustDelay = false;

		try {

			if (device != null) {

				if (!deviceManager.isConnected()) {
					canAdjustDelay = true;
				} else {
					boolean isSupported = false;

					if (type == SpeakerCalibration.SUPPORTTYPE.DELAY.getValue()) {
						isSupported = device.delayCalibrationEnabled;
					} else {
						isSupported = device.levelCalibrationEnabled;
					}

					if (type == SpeakerCalibration.SUPPORTTYPE.LEVEL.getValue()) {
						if (direction == DIRECTION_INCREASE) {
							if (curValue < limitValue) {
								// Since isSupported & true equals isSupported, the result is just
								// the support flag.
								canAdjustDelay = isSupported & true;
							}
						} else {
							if (curValue > limitValue) {
								canAdjustDelay = isSupported & true;
							}
						}
					} else if (type == SpeakerCalibration.SUPPORTTYPE.DELAY.getValue()) {
						if (direction == DIRECTION_INCREASE) {
							if (curValue < limitValue) {
								canAdjustDelay = isSupported & true;
							}
						} else {
							if (curValue > limitValue) {
								canAdjustDelay = isSupported & true;
							}
						}

					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return canAdjustDelay;
	}

	/**
	 * Index 0 and index 1 both show device.delaySubwoofer. Any other index, such as -1 from a
	 * non-subwoofer channel, leaves the text unchanged.
	 */
	private void updateDelayText(int index) {

		try {

			if (device != null) {

				DecimalFormat df = new DecimalFormat("0.0");

				if (index == 1) {

					if (subDelayText != null) {
						subDelayText.setText(String.valueOf(device.delaySubwoofer));
					}

				} else if (index == 0) {

					if (subDelayText != null) {
						subDelayText.setText(String.valueOf(device.delaySubwoofer));
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The returned index doubles as the messageHandler message code for the channel's queued delay
	 * command: 0 for the subwoofer and -1 for any other channel.
	 */
	private synchronized int getChannelIndex(int channel) {
		int channelIndex = -1;

		// only the subwoofer has its own message slot
		if (channel == SpeakerCalibration.CHANNELMASK.SUBWOOFER.getValue()) {
			channelIndex = 0;
		}

		return channelIndex;
	}

	private void updateUnitSelection() {
		try {

			if (device != null) {
				// When a device is present, its cached unit overrides the unit taken from
				// preferences.
				activeUnit = device.distanceUnit;
			}

			if (activeUnit == 1) {
				isMeterUnit = true;

				if (calibrationTypeSpinner != null) {
					// Spinner position 0 is meters and 1 is feet, the same mapping used by the
					// item-selected listener in setupSpinner.
					calibrationTypeSpinner.setSelection(0);
				}
			} else if (activeUnit == 2) {
				isMeterUnit = false;

				if (calibrationTypeSpinner != null) {
					calibrationTypeSpinner.setSelection(1);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A device unit of 0 means the data store was reset. In that case this writes 300 cm for both
	 * distances and the meter unit, and stores 3.0 m in preferences. A unit of -1 leaves
	 * activeUnit as it is. The cached centimeters are then converted into the active unit,
	 * skipping any distance equal to the -999 marker.
	 */
	private void refreshDistanceValues() {
		try {

			if (device != null) {
				if (device.distanceUnit != -1) {

					if (device.distanceUnit == 0) // reset data store
					{
						if (deviceManager != null) {
							int[] distance = new int[1];
							distance[0] = 300;
							deviceManager.getRemoteManager().writeData(0,
									DataStore.DATA_INDEX_TABLE.DIST_FROM_MAIN.getValue(), 2, distance);
							device.distanceMain = distance[0];
							deviceManager.getRemoteManager().writeData(0,
									DataStore.DATA_INDEX_TABLE.DIST_FROM_SUB.getValue(), 2, distance);

							device.distanceSub = distance[0];

							int[] distanceUnitArray = new int[1];
							distanceUnitArray[0] = 1;
							isMeterUnit = true;
							deviceManager.getRemoteManager().writeData(0,
									DataStore.DATA_INDEX_TABLE.DIST_UNIT.getValue(), 1, distanceUnitArray);
							device.distanceUnit = 1;
							activeUnit = 1;

							PreferencesUtils.setDistanceUnit(getActivity(), 1);
							PreferencesUtils.setDistanceValue(getActivity(), "mainbar_distance", 3.0f);
							PreferencesUtils.setDistanceValue(getActivity(), "subwoofer_distance", 3.0f);
						}
					} else {
						activeUnit = device.distanceUnit;
						Log.debug(TAG, "updateDistanceValue mActiveUnit " + activeUnit);
					}
				}

				if (device.distanceSub != -999) {
					if (activeUnit == 1) {
						// For example, 300 cm gives 3.0 m, or 300 / 30.4 ≈ 9.87 ft when feet are
						// active.
						subDistanceValue = device.distanceSub / 100f; // convert to meter
					} else if (activeUnit == 2) {
						subDistanceValue = device.distanceSub / 30.4f; // convert to feet
					}

					Log.debug(TAG, "updateDistanceValue mSubDistanceValue " + subDistanceValue);
					PreferencesUtils.setDistanceValue(getActivity(), "subwoofer_distance", subDistanceValue);
				}

				if (device.distanceMain != -999) {
					if (activeUnit == 1) {
						mainDistanceValue = device.distanceMain / 100f;
					} else if (activeUnit == 2) {
						mainDistanceValue = device.distanceMain / 30.4f;
					}

					Log.debug(TAG, "updateDistanceValue mMainDistanceValue " + mainDistanceValue);
					PreferencesUtils.setDistanceValue(getActivity(), "mainbar_distance", mainDistanceValue);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reports whether a message with this code is queued. Used to avoid overwriting a delay that
	 * is still waiting to be sent.
	 */
	private synchronized boolean hasPendingMessage(int index) {
		try {
			if (messageHandler != null) {
				return messageHandler.hasMessages(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * As a side effect, this clamps negative distances in the fields to 0. It shows one decimal
	 * using the default locale's separator, so 9.868 is displayed as 9.9.
	 */
	private void updateDistanceText() {

		try {

			DecimalFormat df = new DecimalFormat("0.0");

			if (mainDistText != null) {

				if (mainDistanceValue <= 0) {
					mainDistanceValue = 0.0f;
				}

				mainDistText.setText(df.format(mainDistanceValue));
			}

			if (subDistText != null) {

				if (subDistanceValue <= 0) {
					subDistanceValue = 0.0f;
				}

				subDistText.setText(df.format(subDistanceValue));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Type 0 shows the distance-based layout and type 1 shows the direct delay layout. Other
	 * values change nothing. Returns false only when a layout is missing or an exception occurs.
	 */
	private boolean setDelayLayoutVisible(int type) {
		boolean visible = true;

		try {

			if (subDelayDistLayout != null && subDelayLayout != null) {

				if (type == 0) {
					subDelayDistLayout.setVisibility(View.VISIBLE);
					subDelayLayout.setVisibility(View.GONE);
				} else if (type == 1) {
					subDelayDistLayout.setVisibility(View.GONE);
					subDelayLayout.setVisibility(View.VISIBLE);
				}
			} else {
				visible = false;
			}
		} catch (Exception e) {
			visible = false;
			e.printStackTrace();
		}

		return visible;
	}

	/**
	 * Only the decrease buttons are toggled, disabled at 0. The increase buttons have no upper
	 * limit here.
	 */
	private void updateDistanceButtons() {
		try {

			if (mainDistDecreaseButton != null) {
				mainDistDecreaseButton.setEnabled(!(mainDistanceValue <= 0));
			}

			if (subDistDecreaseButton != null) {
				subDistDecreaseButton.setEnabled(!(subDistanceValue <= 0));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enables each delay button only while delaySubwoofer can still move toward the supported
	 * maximum or minimum, as decided by canAdjustDelay.
	 */
	private void updateDelayButtons() {
		try {
			if (device != null) {
				int type = SpeakerCalibration.SUPPORTTYPE.DELAY.getValue();

				if (subDelayIncreaseButton != null) {
					subDelayIncreaseButton.setEnabled(
							canAdjustDelay(device.delaySubwoofer, device.subMaxDelaySupported, DIRECTION_INCREASE, type));
				}

				if (subDelayDecreaseButton != null) {
					subDelayDecreaseButton.setEnabled(
							canAdjustDelay(device.delaySubwoofer, device.subMinDelaySupported, DIRECTION_DECREASE, type));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the unit spinner from the string array and styles its rows. Selecting an item writes
	 * the unit to preferences and the device, then reconverts the cached centimeter distances into
	 * the new unit.
	 */
	private void setupSpinner() {
		try {
			calibrationTypeNames = getResources().getStringArray(R.array.array_auto_calibration_);

			spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.calibration_spinner_view,
					android.R.id.text1, calibrationTypeNames) {
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {

					View view = super.getDropDownView(position, convertView, parent);

					if (view != null && view instanceof TextView) {
						((TextView) view).setGravity(Gravity.CENTER);
						((TextView) view).setBackgroundResource(R.drawable.list_item_highlight);
						((TextView) view).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
						if (useDimenTextSize) {
							((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
									.getDimensionPixelSize(R.dimen.font_15));
						} else {
							((TextView) view).setTextSize(15.0f);
						}

						((TextView) view).setShadowLayer(2.0f, 0.0f, 2.0f, 0x80000000);
					}

					return view;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					View view = super.getView(position, convertView, parent);

					if (view != null) {
						TextView textView = (TextView) view.findViewById(android.R.id.text1);

						if (textView != null) {
							textView.setTextColor(getResources().getColor(R.color.profile_color_desc_normal));
							if (useDimenTextSize) {
								textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
										.getDimensionPixelSize(R.dimen.font_15));
							} else {
								textView.setTextSize(15.0f);
							}
						}
					}

					return view;
				}
				// end getview
			};

			if (spinnerAdapter != null) {
				spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			}

			if (calibrationTypeSpinner != null && spinnerAdapter != null) {
				calibrationTypeSpinner.setAdapter(spinnerAdapter);

				calibrationTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// Returning false leaves the touch to the spinner's normal handling.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {

						}
						return false;
					}
				});

				calibrationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

						try {

							Log.debug(TAG, "[onItemSelected] mSpinnerCalibrationType "
									+ parent.getItemAtPosition(position).toString() + " pos :" + String.valueOf(position));

							String currentString = parent.getItemAtPosition(position).toString();

							switch (position)

							{
							case 0: {

								setDelayLayoutVisible(0);

								isMeterUnit = true;
								activeUnit = 1;
								// activeUnit is set before refreshDistanceValues, so the
								// conversion uses the new unit even when no device is present.
								PreferencesUtils.setDistanceUnit(getActivity(), activeUnit);

								if (messageHandler != null) {
									// Suppresses data-store reloads for two seconds, so a
									// broadcast caused by the unit write does not interfere with
									// the local change.
									refreshSuppressed = true;
									messageHandler.removeMessages(3);
									messageHandler.sendEmptyMessageDelayed(3, 2000);
								}

								if (deviceManager != null) {
									int[] distanceUnitArray = new int[1];
									distanceUnitArray[0] = 1;
									deviceManager.getRemoteManager().writeData(0,
											DataStore.DATA_INDEX_TABLE.DIST_UNIT.getValue(), 1, distanceUnitArray);

									device.distanceUnit = 1;
								}

								// device.distanceUnit was just set to 1, so refreshDistanceValues
								// keeps activeUnit at 1 and converts the cached centimeters into
								// meters.
								refreshDistanceValues();
								updateDistanceText();
							}
								break;

							case 1: {

								// Both unit choices keep the distance layout, since the direct
								// delay layout is never selected in this listener.
								setDelayLayoutVisible(0);

								isMeterUnit = false;
								activeUnit = 2;
								PreferencesUtils.setDistanceUnit(getActivity(), activeUnit);

								if (messageHandler != null) {
									refreshSuppressed = true;
									messageHandler.removeMessages(3);
									messageHandler.sendEmptyMessageDelayed(3, 2000);
								}

								if (deviceManager != null) {
									int[] distanceUnitArray = new int[1];
									distanceUnitArray[0] = 2;

									deviceManager.getRemoteManager().writeData(0,
											DataStore.DATA_INDEX_TABLE.DIST_UNIT.getValue(), 1, distanceUnitArray);
									device.distanceUnit = 2;
								}

								// Same sequence as for meters, converting the cached centimeters
								// into feet.
								refreshDistanceValues();
								updateDistanceText();
							}
								break;

							default:
								setDelayLayoutVisible(0);
								break;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					// onnothing selected
					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

			}

			// end try
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties both cached result collections, each under its own lock, and then asks the device to
	 * resend calibration results.
	 */
	private synchronized void clearCalibrationData() {
		if (device != null) {
			synchronized (device.CALIBRATION_RESULT_LEVEL) {
				device.CALIBRATION_RESULT_LEVEL.clear();
			}

			synchronized (device.CALIBRATION_RESULT_DELAY) {
				device.CALIBRATION_RESULT_DELAY.clear();
			}

			deviceManager.getRemoteManager().requestCalibrationResult(SbxRemoteManager.CALIBRATION_CHANNEL);

		}
	}

	private void registerCalibrationReceiver() {
		// Android throws when unregistering a receiver that is not registered; this flag and the
		// matching check in unregisterCalibrationReceiver prevent that.
		if (receiverRegistered == false) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DATASTORE");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");

			getActivity().registerReceiver(calibrationReceiver, intentFilter);
		}

		receiverRegistered = true;
	}

	private void unregisterCalibrationReceiver() {
		if (receiverRegistered) {
			getActivity().unregisterReceiver(calibrationReceiver);
		}

		receiverRegistered = false;
	}

	/**
	 * Returns this so the call can be chained onto the constructor, as done when
	 * CalibrationStep2Fragment is shown.
	 */
	public Fragment setWizardMode(boolean mode) {
		wizardMode = mode;
		Log.debug(TAG, "mIsWizardMode : " + wizardMode);
		return this;
	}

	/**
	 * Runs from onActivityCreated and again from each onResume, so getView() must already exist.
	 * Each run rebinds the views and reloads the unit and distances from preferences, overwriting
	 * the in-memory values.
	 */
	public void initViews() {
		Log.debug(TAG, "onInitialize");
		calibrationTypeSpinner = (Spinner) getView().findViewById(R.id.calibration_type_spinner);
		subDelayLayout = getView().findViewById(R.id.linear_layout_subwoofer_delay);
		subDelayDistLayout = getView().findViewById(R.id.linear_layout_subwoofer_delay_dist);

		subDelayIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_sub_delay_increase);
		subDelayDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_sub_delay_decrease);
		subDelayText = (TextView) getView().findViewById(R.id.textView_sub_delay);

		mainDistDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_decrease_main_dist);
		mainDistIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_increase_main_dist);
		mainDistText = (TextView) getView().findViewById(R.id.textView_main_dist);

		subDistText = (TextView) getView().findViewById(R.id.textView_sub_dist);
		subDistDecreaseButton = (ImageButton) getView().findViewById(R.id.btn_decrease_sub_dist);
		subDistIncreaseButton = (ImageButton) getView().findViewById(R.id.btn_increase_sub_dist);

		cancelButton = (Button) getView().findViewById(R.id.btn_cancel);
		continueButton = (Button) getView().findViewById(R.id.btn_continue);

		skipStepText = (TextView) getView().findViewById(R.id.tv_skip_step);

		subDelayDecreaseButton.setOnClickListener(delayClickListener);
		subDelayIncreaseButton.setOnClickListener(delayClickListener);
		cancelButton.setOnClickListener(delayClickListener);
		continueButton.setOnClickListener(delayClickListener);
		skipStepText.setOnClickListener(delayClickListener);

		mainDistDecreaseButton.setOnClickListener(distanceClickListener);
		mainDistIncreaseButton.setOnClickListener(distanceClickListener);
		subDistDecreaseButton.setOnClickListener(distanceClickListener);
		subDistIncreaseButton.setOnClickListener(distanceClickListener);

		activeUnit = PreferencesUtils.getDistanceUnit(getActivity());
		mainDistanceValue = PreferencesUtils.getDistanceValue(getActivity(), "mainbar_distance");
		subDistanceValue = PreferencesUtils.getDistanceValue(getActivity(), "subwoofer_distance");

		Log.debug(TAG, "from sharepref mActiveUnit " + activeUnit);
		Log.debug(TAG, "from sharepref mMainDistanceValue " + mainDistanceValue);
		Log.debug(TAG, "from sharepref mSubDistanceValue " + subDistanceValue);

		try {

			Locale current = Resources.getSystem().getConfiguration().locale;
			Log.debug(TAG, "locale " + current);

			// With no saved unit, the system locale decides: en_US picks feet, and any other
			// locale picks meters.
			if (activeUnit == -1) {
				if (current.toString().equalsIgnoreCase("en_US")) // US
				{

					PreferencesUtils.setDistanceUnit(getActivity(), 2);
					activeUnit = 2;

					isMeterUnit = false;

					updateUnitSelection();
				} else {
					PreferencesUtils.setDistanceUnit(getActivity(), 1);
					activeUnit = 1;

					isMeterUnit = true;

					updateUnitSelection();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// When a device is present, this final call still lets the device's cached unit override
		// the preference or locale choice.
		updateUnitSelection();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The device is read once here and cached for the fragment's lifetime. The listeners,
		// handler and receiver all use this cached reference.
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		initViews();
		setupSpinner();

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_calibration_step1, container, false);
		return view;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterCalibrationReceiver();
		// Removes the keep-screen-on flag added in onResume.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (deviceManager != null) {
			// Leaves level or delay calibration mode on the device when the screen pauses, so the
			// device does not stay in a calibration mode after leaving this screen.
			if (device.calibrationMode == SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue()
					|| device.calibrationMode == SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_DELAY_MODE.getValue()) {
				deviceManager.getRemoteManager().setSpeakerCalibrationValue(SpeakerCalibration.OPERATIONS.SET_MODE.getValue(),
						SpeakerCalibration.CALIBRATIONMODE.NOT_CALIBRATION_MODE.getValue(), 0);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Views are bound before the receiver is registered, so broadcast handlers find their
		// views in place.
		initViews();
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		registerCalibrationReceiver();

		if (deviceManager != null) {
			MainActivity.refreshDeviceStatus(getActivity());
			// Requests the unit and both distances from the device.
			deviceManager.getRemoteManager().requestData(DataStore.DATA_INDEX_TABLE.DIST_UNIT.getValue());
			deviceManager.getRemoteManager().requestData(DataStore.DATA_INDEX_TABLE.DIST_FROM_MAIN.getValue());
			deviceManager.getRemoteManager().requestData(DataStore.DATA_INDEX_TABLE.DIST_FROM_SUB.getValue());
			clearCalibrationData();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
