/*
 * Drives the now-playing screen for the Bluetooth source of a connected speaker: volume buttons
 * and slider, play/pause and track skip, effect toggles, track metadata, and a mini player that
 * lives in the host activity. On resume it looks up its views, wires the listeners, fetches the
 * device manager and device, binds the mini player, registers a broadcast receiver and redraws
 * everything; on pause it unregisters the receiver and releases the mini player. Broadcasts from
 * the app logic layer trigger update methods that copy fields of the shared device object into the
 * views. Volume changes pass through a Handler that waits 300 ms, holds raises above 50 behind a
 * safe-volume dialog, and uses flags to keep echoed device volume from moving the slider while the
 * user is changing it.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.logic.sbxapplogic.BluetoothUtils;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.LocalMusicManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

/**
 * Fragment that also implements the audio-focus listener interface; its own callback at the end of
 * the class is empty, and a separate logging listener is kept in audioFocusListener.
 */
public class BluetoothFragment extends Fragment implements
		android.media.AudioManager.OnAudioFocusChangeListener {
	private static final String TAG = "AvatarConnect.BluetoothFragment";
	/**
	 * deviceManager and device are set in onActivityCreated and again in onResume; most handlers
	 * dereference them without a null check, so both must be set before any listener or broadcast
	 * fires.
	 */
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	/**
	 * Tracks whether statusReceiver is registered, so that a pause/resume cycle neither registers
	 * it twice nor unregisters it when it is not registered.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Button and text fields below are filled by initViews from the fragment's own layout.
	 */
	ImageButton recordingButton;
	ImageButton sbxEffectButton;
	ImageButton roarButton;

	ImageButton previousFileButton;
	ImageButton nextFileButton;
	ImageButton shuffleButton;
	ImageButton loopButton;

	ImageButton playPauseButton;
	ImageButton volumeDownButton;
	ImageButton volumeUpButton;

	ImageButton superWideButton;
	ImageButton nightButton;

	SeekBar masterVolumeSeekBar;
	TextView infoLine1View;
	TextView infoLine2View;
	TextView infoLine3View;

	ProgressBar locationProgressBar;

	LinearLayout musicInfoLayout;
	TextView sourceTextView;
	TextView playTextView;
	ImageView albumArtView;

	/**
	 * Mini-player views are found in the activity's view hierarchy, not the fragment's, and are
	 * set back to null by unbindMiniPlayer, which is why every use checks them for null.
	 */
	ImageView miniAlbumArtView = null;
	ImageButton miniPlayPauseButton = null;
	TextView miniInfo1View = null;
	TextView miniInfo2View = null;
	ProgressBar miniSeekBar = null;
	TextView miniAlphabetView = null;

	SeekBar musicSeekBar = null;
	
	private ImageButton spotifyButton;
	TextView initialSongAlbumView = null;
	
	private AlertDialog safeVolumeDialog;
	
	 
	/**
	 * Local copy of the speaker volume. The volume buttons step it by 2, floor it at 0 and cap it
	 * at the slider maximum, and it is reloaded from device.volume on every refresh.
	 */
	int volumeLevel = 0;
	protected boolean paused = false;
	/**
	 * True while the user drags the volume slider and for a short time afterwards; while it is
	 * set, volume broadcasts do not move the slider.
	 */
	private boolean trackingTouch = false;
	/**
	 * Runs the delayed clearing of trackingTouch; a new drag removes any pending clear.
	 */
	private final Handler volumeTrackingHandler = new Handler();

	/**
	 * Sends a hardware-button command through the remote manager and does nothing when no device
	 * manager is set. Every caller in this class passes group 7.
	 */
	private void sendCommand(int deviceGroupId, int command, int value) {
		if (deviceManager != null) {
			deviceManager.getRemoteManager().sendHardwareButton(deviceGroupId, command, value);
		}
	}

	/**
	 * Listens for the app-logic actions that announce volume, button, metadata and connection
	 * changes. The flag is set after the if, so it ends up true whether or not this call did the
	 * registering.
	 */
	private void registerStatusReceiver() {
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_MUSIC_METADATA");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
			// The receiver is registered on the activity, so it has to be unregistered through the
			// activity as well, which onPause does.
			getActivity().registerReceiver(statusReceiver, filter);
		}
		receiverRegistered = true;
	}

	private void unregisterStatusReceiver() {
		if (receiverRegistered)
			getActivity().unregisterReceiver(statusReceiver);
		receiverRegistered = false;
	}

	/**
	 * Maps each broadcast action to the update methods it needs. Battery, button-enable and
	 * button-state actions are only logged.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL")) {
				Log.debug(TAG, "ACTION_REFRESH_VOLUME_LEVEL");
				// The slider is left alone while the user drags it or during the 2 s after a
				// button step, so an echoed older device volume cannot pull the thumb back. The
				// mute state is still redrawn.
				if (!trackingTouch && !volumeUpdating) {
					updateVolumeProgress();
				}
				updateMuteButton();
			} else if (action
					.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
				Log.debug(TAG, "ACTION_REFRESH_HW_BUTTON");
				updateRoarButton();
				refreshViews();
			} else if (action
					.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO")) {
				Log.debug(TAG, "ACTION_REFRESH_BATTERY_INFO");
			} else if (action
					.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE")) {
				Log.debug(TAG, "ACTION_REFRESH_HW_BUTTON_ENABLE");
			} else if (action
					.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE")) {
				Log.debug(TAG, "ACTION_REFRESH_HW_BUTTON_STATE");
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
				Log.debug(TAG, "ACTION_REFRESH_VIEW");
				updateRoarButton();
				refreshViews();
			} else if (action
					.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_MUSIC_METADATA")) {
				Log.debug(TAG, "ACTION_REFRESH_MUSIC_METADATA");
				updateMusicInfo();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {
				Log.debug(TAG, "ACTION_ON_DEVICE_CONNECTED");
				updateDeviceButtons();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) {
				Log.debug(TAG, "ACTION_ON_DEVICE_DISCONNECTED");
				// Update disconnected UI
				updateDeviceButtons();
				updateMusicInfo();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
				Log.debug(TAG, "ACTION_REFRESH_DEVICE");
				updateMusicInfo();
				updateDeviceButtons();
			}
		}
	};

	/**
	 * Shared by every clickable button and by the mini-player play/pause. When the device is not
	 * connected it shows a notice and stops. The whole body is wrapped in a try, so an exception
	 * in any case is printed instead of reaching the framework.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			try{
				if (!deviceManager.isConnected()) {
					MainActivity.showDeviceNotConnected(getActivity());
					return;
				}
				
				switch (view.getId()) {
				case R.id.imageButton_xfi_superwide: {
					if (device != null) {
						// Sends the inverse of the cached superWideOn state. The analytics label
						// is worked out from the cached value before any refresh, so a cached true
						// reports "Off", which is the state being requested.
						deviceManager.getRemoteManager()
								.setHardwareButtonState(HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(),
										!device.superWideOn);
						try {
							if (deviceManager != null && device != null && deviceManager.isConnected()) {
		                        String enable;
		                            if(device.superWideOn) {
		                                enable = "Off";
		                            }
		                            else {
		                                enable = "On";
		                            }
		                            AnalyticsUtils.sendSuperWideXfi((SbxApplication) getActivity().getApplicationContext(), enable, 0 );
		                    
		                    }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
					}
					break;
				}

				case R.id.imageButton_night: {
					if (device != null) {
						deviceManager.getRemoteManager().setHardwareButtonState(
								HardwareButton.BUTTONS.NIGHT.getValue(), !device.nightOn);
					}
					break;
				}

				// Both play/pause buttons share this case. The play state is first reloaded from
				// LocalMusicManager; state 2 (shown as paused by updateMusicInfo) sends value 1,
				// state 3 (playing) sends value 2, and any other state sends nothing.
				case R.id.imageButton_PlayPause:
				case R.id.miniplayer_playpause: {
					device.genericPlayState = LocalMusicManager.BLUETOOTH_PLAYSTATE;
					try {
						if (device != null) {
							switch (device.genericPlayState) {
							case 2:
								sendCommand(
										7,
										HardwareButton.BUTTONS.MP3_PLAY_PAUSE.getValue(),
										1);
								break;
							case 3:
								sendCommand(
										7,
										HardwareButton.BUTTONS.MP3_PLAY_PAUSE.getValue(),
										2);
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}

				case R.id.imageButton_PreviousFile: {
					sendCommand(7,
							HardwareButton.BUTTONS.MP3_PREVIOUS_TRACK.getValue(),
							1);
					break;
				}

				case R.id.imageButton_NextFile: {
					sendCommand(7,
							HardwareButton.BUTTONS.MP3_NEXT_TRACK.getValue(),
							1);
					break;
				}

				// Toggles roar on the speaker, then copies device.roarLevel into the teraBass
				// field of the selected main card's effect data. It saves that data for this
				// device as custom profile slot 0 under the id "PersonalSound1", reloads the
				// speaker effects and card list, and selects that id. Saving comes before the
				// reloads so that the reloaded lists contain the new data.
				case R.id.imageButton_Roar: {

					if (deviceManager != null) {
						deviceManager.getRemoteManager().toggleRoar();
						
						SoundProfileEffectData cardData = SbxCardsManager.SbxProfileMainCards
								.getEffectData(SbxCardsManager.SbxProfileMainCards.getSelectedValue(getActivity()));
						cardData.teraBass = device.roarLevel;
						cardData.mId = "PersonalSound1";
						PreferencesUtils.saveCustomSoundProfile(getActivity(), 0, device.deviceId, cardData);
						
						SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getActivity());
						SbxCardsManager.SbxProfileMainCards.loadItems(getActivity());
						SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getActivity(), "PersonalSound1");

			
						switch (device.roarLevel) {
						default:
							break;
						}
					}
					break;
				}

				case R.id.imageButton_SBXeffect: {
					Log.debug(TAG, "imageButton_SBXeffect");
					MainActivity.showEffectsPanel(getActivity(), R.id.nowplaying_container);
					break;
				}

				case R.id.imageButton_Recording: {
					Log.debug(TAG, "imageButton_Recording");
					// Recording uses the single-argument overload with hardware button code 13.
					deviceManager.getRemoteManager().sendHardwareButton(13);
					break;
				}

				// Lowers the local level by 2, never below 0 (5 gives 3, 1 gives 0), and shows it
				// on the slider at once. It sets volumeUpdating so broadcasts do not overwrite the
				// slider, then replaces any pending incremental message (what 2) with a new one
				// due in 300 ms. That message carries the button id in arg1 and the new level in
				// arg2.
				case R.id.imageButton_MasterVolumeDown: {
					if (volumeHandler != null) {
						volumeUpdating = true;
						volumeLevel = Math.max(0, volumeLevel - 2);
						if (masterVolumeSeekBar != null) {
							masterVolumeSeekBar.setProgress(volumeLevel);
						}
						if (volumeDownButton != null) {
							volumeDownButton.setSelected(false);
						}
						volumeHandler.removeMessages(2);
						Message msg = volumeHandler.obtainMessage(
								MSG_SET_SPEAKER_VOLUME_INCREMENTAL,
								R.id.imageButton_MasterVolumeDown,
								volumeLevel);
						volumeHandler.sendMessageDelayed(msg,
								MSG_SET_VOLUME_DELAY);
					}
					
					// Analytics reports device.volume as a percentage of 100 for Sonic Carrier
					// devices and of 20 otherwise, using integer division; for example, 10 of 20
					// gives 50 and 7 of 20 gives 35.
					try {
						if (DeviceUtils.isSonicCarrier(device.deviceType)) {
							int maxVolume =  100;
							int volumePercentage = device.volume * 100 / maxVolume;
							AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(),  (int) volumePercentage);
						} else {
							int maxVolume = 20;
							int volumePercentage = device.volume * 100 / maxVolume;
							AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(),  (int) volumePercentage);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					break;
				}

				case R.id.imageButton_MasterVolumeUp: {
					if (volumeHandler != null) {
						// Safe-volume gate. If this step would go above 50 while the last recorded
						// volume is at most 50 and the warning has not been accepted, the dialog
						// is shown with a target of 50 and no step is taken; for example, level 50
						// with previousVolume 50 gives 52, which opens the dialog. On a device
						// whose slider maximum is 20, the level stays at most 20, so 20+2=22 never
						// reaches the gate.
						if (volumeLevel + 2 > 50 && previousVolume <= 50 && !MainActivity.safeVolumeAccepted) {
							showSafeVolumeDialog(previousVolume, 50);
							break;
						}
						volumeUpdating = true;
						volumeLevel += 2;
						if (masterVolumeSeekBar != null) {
							// Caps the level at the slider maximum; for example, 99+2=101 becomes
							// 100 on a 100-step slider.
							volumeLevel = Math.min(volumeLevel, masterVolumeSeekBar.getMax());
							masterVolumeSeekBar.setProgress(volumeLevel);
						}
						if (volumeDownButton != null) {
							volumeDownButton.setSelected(false);
						}
						volumeHandler.removeMessages(2);
						Message msg = volumeHandler.obtainMessage(
								MSG_SET_SPEAKER_VOLUME_INCREMENTAL,
								R.id.imageButton_MasterVolumeUp,
								volumeLevel);
						volumeHandler.sendMessageDelayed(msg,
								MSG_SET_VOLUME_DELAY);
					}
					
					try {
						if (DeviceUtils.isSonicCarrier(device.deviceType)) {
							int maxVolume =  100;
							int volumePercentage = device.volume * 100 / maxVolume;
							AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(),  (int) volumePercentage);
						} else {
							int maxVolume = 20;
							int volumePercentage = device.volume * 100 / maxVolume;
							AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(),  (int) volumePercentage);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					break;
				}

				default:
					break;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
	};

	/**
	 * A long press on volume down mutes the speaker. Returning true consumes the event, so the
	 * normal click handler does not also step the volume down.
	 */
	public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {
			if (!deviceManager.isConnected()) {
				MainActivity.showDeviceNotConnected(getActivity());
				return true;
			}

			switch (view.getId()) {
			case R.id.imageButton_MasterVolumeDown: {
				Log.debug(TAG, "imageButton_MasterVolumeDown for Long click Listener");
				if (deviceManager != null) {
					deviceManager.getRemoteManager().mute();
				}

				updateMuteButton();
				break;
			}

			default:
				break;
			}
			return true;
		}
	};

	public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Removes any pending clear of trackingTouch left from an earlier release, so it
			// cannot end tracking in the middle of this drag.
			volumeTrackingHandler.removeCallbacksAndMessages(null);
			trackingTouch = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			try {
				if (device != null) {
					// On release, Sonic Carrier devices keep trackingTouch set for another 1000
					// ms, so the echoes of the last drag are ignored; other device types clear it
					// at once.
					if (DeviceUtils.isSonicCarrier(device.deviceType)) {
						int maxVolume =  100;
						int volumePercentage = device.volume * 100 / maxVolume;
						AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(),  (int) volumePercentage);
						volumeTrackingHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								trackingTouch = false;
							}
						}, 1000);
					} else {
						int maxVolume = 20;
						int volumePercentage = device.volume * 100 / maxVolume;
						AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(),  (int) volumePercentage);
						trackingTouch = false;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// A drag while disconnected shows the notice and snaps the slider back to the device's
			// volume.
			if (fromUser && !deviceManager.isConnected()) {
				MainActivity.showDeviceNotConnected(getActivity());
				masterVolumeSeekBar.setProgress(device.volume);
				return;
			}
			// Send user changes to the device after a short delay
			if (fromUser) {

				// Debounce: each move replaces the pending MSG_SET_SPEAKER_VOLUME, so only the
				// position held for 300 ms is sent. A drag through 30, 35 and 40 within 300 ms
				// sends only 40.
				if (volumeHandler != null) {
					volumeHandler.removeMessages(MSG_SET_SPEAKER_VOLUME);
					Message msg = volumeHandler
							.obtainMessage(MSG_SET_SPEAKER_VOLUME);
					msg.arg1 = progress;
					volumeHandler.sendMessageDelayed(msg,
							MSG_SET_VOLUME_DELAY);
				}
			
			} else {
				// Changes made by code, such as updateVolumeProgress or the dialog's cancel,
				// record the baseline that the safe-volume check compares against.
				previousVolume = progress;
			}
		}
	};

	/**
	 * Message codes handled by volumeHandler: an absolute slider value, a button step, and
	 * clearing the volumeUpdating flag.
	 */
	final static int MSG_SET_SPEAKER_VOLUME = 1;
	final static int MSG_SET_SPEAKER_VOLUME_INCREMENTAL = 2;
	final static int MSG_RESET_SET_VOLUME_FLAG = 3;

	/**
	 * Delays in milliseconds: 300 before a volume is sent, and 2000 before volumeUpdating is
	 * cleared after the last button step.
	 */
	final static int MSG_SET_VOLUME_DELAY = 300;
	final static int MSG_RESET_SET_VOLUME_DELAY = 2000;

	/**
	 * volumeUpdating is true from a button step until 2 s after the last step was sent.
	 * previousVolume is the last volume set or shown by code, and the safe-volume checks compare
	 * against it.
	 */
	private boolean volumeUpdating = false;
	private int previousVolume = 0;

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds the
	 * fragment, so messages are handled on that thread together with the view updates below.
	 */
	@SuppressLint("HandlerLeak")
	private Handler volumeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_SPEAKER_VOLUME:
				try {
					if (deviceManager != null) {
						int volume = msg.arg1;

						// For example, a slider value of 60 with previousVolume 40 opens the
						// dialog and sends nothing, while 70 with previousVolume 60 is sent
						// directly. A value of 0 is sent and then muted.
						if (volume > 50 && previousVolume <= 50 && !MainActivity.safeVolumeAccepted) {
							showSafeVolumeDialog(previousVolume, 50);
						} else {
							deviceManager.getRemoteManager().setVolume(volume);
							
							previousVolume = volume;
							volumeLevel = volume;
							if (0 == volumeLevel)
								deviceManager.getRemoteManager().mute();
							Log.debug(TAG, "setVolume normal :" + String.valueOf(volume));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Both buttons send the level in arg2, then restart the 2 s reset timer, so
			// volumeUpdating stays true until 2 s after the last of several quick presses.
			case MSG_SET_SPEAKER_VOLUME_INCREMENTAL:
				try {
					int buttonId, volume;
					buttonId = msg.arg1;
					volume = msg.arg2;
					switch (buttonId) {
					case R.id.imageButton_MasterVolumeDown:
						if (deviceManager != null) {
							volumeUpdating = true;
							Log.debug(TAG, "MSG_SET_SPEAKER_VOLUME_INCREMENTAL setVolumeDown "
									+ volume);
							deviceManager.getRemoteManager().setVolume(volume);
							
							
						}
						if (volumeHandler != null) {
							volumeHandler.removeMessages(MSG_RESET_SET_VOLUME_FLAG);
							volumeHandler.sendEmptyMessageDelayed(MSG_RESET_SET_VOLUME_FLAG, MSG_RESET_SET_VOLUME_DELAY);
						}
						break;
					case R.id.imageButton_MasterVolumeUp:
						if (deviceManager != null) {
							volumeUpdating = true;
							Log.debug(TAG, "MSG_SET_SPEAKER_VOLUME_INCREMENTAL setVolumeUp "
									+ volume);
							deviceManager.getRemoteManager().setVolume(volume);
							
						}
						if (volumeHandler != null) {
							volumeHandler.removeMessages(MSG_RESET_SET_VOLUME_FLAG);
							volumeHandler.sendEmptyMessageDelayed(MSG_RESET_SET_VOLUME_FLAG, MSG_RESET_SET_VOLUME_DELAY);
						}
						break;

					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case MSG_RESET_SET_VOLUME_FLAG:
				Log.debug(TAG, "[MSG_RESET_SET_VOLUME_FLAG ");
				volumeUpdating = false;
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Logs focus changes only.
	 */
	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.debug(TAG, " onAudioFocusChange : " + focusChange);
		}
	};
	
	/**
	 * Asks before raising the volume past 50. The dialog cannot be cancelled, so the user has to
	 * choose. OK sends targetVolume (50 from both callers), records it as previousVolume, and sets
	 * the activity-wide accepted flag so later raises skip the dialog.
	 */
	private void showSafeVolumeDialog(final int prevVolume, final int targetVolume) {
		Log.debug(TAG, "[popSafeVolumeMessage]");
		try {
			try {
				String msg = getResources().getString(R.string.safe_volume_message);
				String title = getResources().getString(R.string.safe_volume_message_title);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setMessage(msg);
				builder.setTitle(title);
				builder.setCancelable(false);

				builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {			
						if (deviceManager != null) {
							deviceManager.getRemoteManager().setVolume(targetVolume);
							previousVolume = targetVolume;// updated preVolume
							
							if (0 == targetVolume) {
								deviceManager.getRemoteManager().mute();
							}
							MainActivity.safeVolumeAccepted = true;
							Log.debug(TAG, "setVolume targetVolume :" + String.valueOf(targetVolume));
						}
					}
				});
				
				builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel puts the slider back to the earlier value. Because this
						// setProgress comes from code, onProgressChanged records previousVolume
						// again with the same value.
						previousVolume = prevVolume;
						// getSeekBar update 
						if (masterVolumeSeekBar != null) {
							masterVolumeSeekBar.setProgress(prevVolume);
						}
						
						Log.debug(TAG, "setVolume prevVolume :" + String.valueOf(prevVolume));
						dialog.dismiss();
					}
				});
				
				// The dialog is also registered with MainActivity, which keeps a reference to it.
				safeVolumeDialog = builder.create();
				safeVolumeDialog.show();
				MainActivity.registerDialog(safeVolumeDialog);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
		}
	}

	/**
	 * Does nothing when device is null. When connected, it copies the Bluetooth metadata into the
	 * device and shows title, artist, album art and play state; when disconnected, it disables the
	 * transport buttons, hides the source labels, and shows the Demo text with generic art.
	 * Exceptions are printed and the update stops where it failed.
	 */
	private void updateMusicInfo() {
		try {

			if (sourceTextView != null)
				sourceTextView.setVisibility(View.VISIBLE);

			if (playTextView != null)
				playTextView.setVisibility(View.VISIBLE);

			if (device != null) {
				if (deviceManager != null && deviceManager.isConnected()) {
					Log.debug(TAG, "LocalMusicManager.BLUETOOTH_PLAYSTATE : "
							+ LocalMusicManager.BLUETOOTH_PLAYSTATE);
					Log.debug(TAG,
							"LocalMusicManager.BLUETOOTH_FILE_DURATION : "
									+ LocalMusicManager.BLUETOOTH_FILE_DURATION);
					Log.debug(TAG, "LocalMusicManager.BLUETOOTH_MIMETYPE : "
							+ LocalMusicManager.BLUETOOTH_MIMETYPE);
					Log.debug(TAG, "LocalMusicManager.BLUETOOTH_MIMETYPE : "
							+ LocalMusicManager.BLUETOOTH_MIMETYPE);
					Log.debug(TAG, "LocalMusicManager.BLUETOOTH_TITLE : "
							+ LocalMusicManager.BLUETOOTH_TITLE);
					Log.debug(TAG, "LocalMusicManager.BLUETOOTH_ARTIST : "
							+ LocalMusicManager.BLUETOOTH_ARTIST);
					Log.debug(TAG, "LocalMusicManager.BLUETOOTH_GENRE : "
							+ LocalMusicManager.BLUETOOTH_GENRE);
					Log.debug(TAG, "LocalMusicManager.BLUETOOTH_ALBUM_ART : "
							+ LocalMusicManager.BLUETOOTH_ALBUM_ART);
					if (loopButton != null)
						loopButton.setEnabled(false);

					if (shuffleButton != null)
						shuffleButton.setEnabled(false);

					if (previousFileButton != null)
						previousFileButton.setEnabled(true);

					if (nextFileButton != null)
						nextFileButton.setEnabled(true);

					if (playPauseButton != null)
						playPauseButton.setEnabled(true);

					// The play state is always reloaded, but title, artist, art and the other
					// metadata are copied only while the Bluetooth audio link reports connected;
					// otherwise the device keeps its earlier metadata.
					boolean isA2dpConnected = BluetoothUtils.isBluetoothConnected();
					
						device.genericPlayState = LocalMusicManager.BLUETOOTH_PLAYSTATE;

						if (isA2dpConnected) {
							device.fileDuration = LocalMusicManager.BLUETOOTH_FILE_DURATION;
							device.mimeType = LocalMusicManager.BLUETOOTH_MIMETYPE;
							device.genericTrackTitle = LocalMusicManager.BLUETOOTH_TITLE;
							device.artist = LocalMusicManager.BLUETOOTH_ARTIST;
							device.genre = LocalMusicManager.BLUETOOTH_GENRE;
							device.albumArt = LocalMusicManager.BLUETOOTH_ALBUM_ART;
						}

					// A null or empty artist or title gives blank text; the same rule is used for
					// the mini-player lines below.
					if (infoLine2View != null) {
						if (device.artist != null
								&& !device.artist
										.equalsIgnoreCase(""))
							infoLine2View
									.setText(device.artist);
						else
							infoLine2View.setText("");
					}

					if (DeviceUtils.isSonicCarrier(device.deviceType)) {
						infoLine1View.setSelected(true);
					} else {
						infoLine1View.setSelected(false);
					}

					if (infoLine1View != null) {
						if (device.genericTrackTitle != null
								&& !device.genericTrackTitle
										.equalsIgnoreCase(""))
							infoLine1View.setText(device.genericTrackTitle);
						else
							infoLine1View.setText("");
					}

					if (miniInfo2View != null) {
						if (device.artist != null
								&& !device.artist
										.equalsIgnoreCase(""))
							miniInfo2View
									.setText(device.artist);
						else
							miniInfo2View.setText("");
					}

					if (miniInfo1View != null) {
						if (device.genericTrackTitle != null
								&& !device.genericTrackTitle
										.equalsIgnoreCase(""))
							miniInfo1View.setText(device.genericTrackTitle);
						else
							miniInfo1View.setText("");
					}

					// A bitmap is cropped to fill the large and mini art views and hides the
					// alphabet overlay. Without art, both views show the Bluetooth icon stretched
					// to fit and the overlay is shown with empty text; the two inner branches
					// differ only in logging.
					if (musicInfoLayout != null){
						if (device.albumArt != null) {
							BitmapDrawable bdrawable = new BitmapDrawable(
									getResources(), device.albumArt);
							albumArtView.setImageDrawable(bdrawable);
							albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							if (miniAlbumArtView != null) {
								miniAlbumArtView
										.setImageBitmap(device.albumArt);
								miniAlbumArtView
										.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
							if (miniAlphabetView != null)
								miniAlphabetView
										.setVisibility(View.INVISIBLE);
						}
						else {
							miniAlphabetView
									.setVisibility(View.VISIBLE);

							if (device.genericTrackTitle != null
									&& device.artist != null) {

								miniAlbumArtView
										.setImageResource(R.drawable.svg_ic_bluetooth_color);
								albumArtView
										.setImageResource(R.drawable.svg_ic_bluetooth_color);

								albumArtView
										.setScaleType(ImageView.ScaleType.FIT_XY);
								miniAlbumArtView
										.setScaleType(ImageView.ScaleType.FIT_XY);
								
								Log.debug(TAG, "[BLUETOOTH_TITLE] "
										+ device.genericTrackTitle);
								
								miniAlphabetView
										.setText("");
							} else {
								miniAlbumArtView
										.setImageResource(R.drawable.svg_ic_bluetooth_color);
								albumArtView
										.setImageResource(R.drawable.svg_ic_bluetooth_color);

								albumArtView
										.setScaleType(ImageView.ScaleType.FIT_XY);
								miniAlbumArtView
										.setScaleType(ImageView.ScaleType.FIT_XY);
								
								miniAlphabetView
										.setText("");
							}
						}
					}
					

					// State 2 clears the selected look of both play/pause buttons, state 3 sets
					// it, and any other state leaves them as they are.
					switch (device.genericPlayState) {
					case 2:
						Log.debug(TAG, "[STATE_PAUSED]");
						if (playPauseButton != null)
							playPauseButton.setSelected(false);

						if (miniPlayPauseButton != null)
							miniPlayPauseButton.setSelected(false);
						break;
					case 3:
						Log.debug(TAG, "[STATE_PLAYING]");
						if (playPauseButton != null)
							playPauseButton.setSelected(true);

						if (miniPlayPauseButton != null)
							miniPlayPauseButton.setSelected(true);
						break;

					default:

						break;
					}

				} else {
					// Disconnected: every transport button is disabled, including the play/pause
					// button that initViews enables.
					if (loopButton != null)
						loopButton.setEnabled(false);

					if (shuffleButton != null)
						shuffleButton.setEnabled(false);

					if (previousFileButton != null)
						previousFileButton.setEnabled(false);

					if (nextFileButton != null)
						nextFileButton.setEnabled(false);

					if (playPauseButton != null)
						playPauseButton.setEnabled(false);

					if (sourceTextView != null)
						sourceTextView.setVisibility(View.GONE);

					if (playTextView != null)
						playTextView.setVisibility(View.GONE);

					if (infoLine2View != null)
						infoLine2View.setText("");

					if (infoLine1View != null)
						infoLine1View.setText(R.string.Demo);

					if (miniInfo2View != null)
						miniInfo2View.setText("");

					if (miniInfo1View != null)
						miniInfo1View.setText(R.string.Demo);

					if (musicInfoLayout != null) {
						if (miniAlbumArtView != null) {
							// The generic art comes from the card background resource for
							// device.genericAlbumArt, stretched to fit.
							miniAlbumArtView.setImageResource(SbxCardsManager
									.getBackgroundResource(device.genericAlbumArt));
							miniAlbumArtView.setScaleType(ImageView.ScaleType.FIT_XY);
						}

						if (albumArtView != null) {
							albumArtView.setImageResource(SbxCardsManager
									.getBackgroundResource(device.genericAlbumArt));
							albumArtView.setScaleType(ImageView.ScaleType.FIT_XY);
						}
						if (miniAlphabetView != null) {
							miniAlphabetView.setText("");
						}
					}

					if (playPauseButton != null)
						playPauseButton.setSelected(false);

					if (miniPlayPauseButton != null)
						miniPlayPauseButton.setSelected(false);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets which effect buttons are visible from the device type and connection state. On Sonic
	 * Carrier devices roar stays invisible, the effect button shows when connected, and super-wide
	 * and night show when connected, with enabled and selected states taken from the device flags.
	 * On other devices roar and the effect button show only when connected.
	 */
	private void updateDeviceButtons() {
		if (device != null) {
			if (DeviceUtils.isSonicCarrier(device.deviceType)) {
				if (roarButton != null) {
					if (!deviceManager.isConnected()) {
						roarButton.setVisibility(View.INVISIBLE);
					} else {
						roarButton.setVisibility(View.INVISIBLE);
					}
				}

				if (sbxEffectButton != null) {
					if (!deviceManager.isConnected()) {
						sbxEffectButton.setVisibility(View.INVISIBLE);
					} else {
						sbxEffectButton.setVisibility(View.VISIBLE);
					}
				}
				
				if (superWideButton != null) {
					if (device == null)
						return;
					if (deviceManager.isConnected()) {
						superWideButton.setVisibility(View.VISIBLE);
						superWideButton.setEnabled(device.superWideEnabled);
						superWideButton.setSelected(device.superWideOn);
					} else {
						superWideButton.setVisibility(View.INVISIBLE);
					}
				}
				if (nightButton != null) {
					if (device == null)
						return;
					if (deviceManager.isConnected()) {
						nightButton.setVisibility(View.VISIBLE);
						nightButton.setEnabled(device.nightEnabled);
						nightButton.setSelected(device.nightOn);
					} else {
						nightButton.setVisibility(View.INVISIBLE);
					}
				}
				
			} else {
				if (roarButton != null) {
					if (!deviceManager.isConnected()) {
						roarButton.setVisibility(View.INVISIBLE);
					} else {
						roarButton.setVisibility(View.VISIBLE);
					}
				}

				if (sbxEffectButton != null) {
					if (!deviceManager.isConnected()) {
						sbxEffectButton.setVisibility(View.INVISIBLE);
					} else {
						sbxEffectButton.setVisibility(View.VISIBLE);
					}
				}
			}

		}

	}

	// UI update functions

	public void refreshViews() {
		// Redraws volume, mute, device buttons and music info, in that order. Every step reads
		// device fields, so device must be set before this is called.
		updateVolumeProgress();
		updateMuteButton();
		updateDeviceButtons();
		updateMusicInfo();
	}

	public void initViews() {
		Log.debug(TAG, "onInitialize");
		
		// Every lookup goes through getView(), so this must run after onCreateView; several views
		// are dereferenced directly, so the layout has to contain them.
		musicInfoLayout = (LinearLayout) getView().findViewById(
				R.id.layout_MusicInfo);
		superWideButton = (ImageButton) getView().findViewById(
				R.id.imageButton_xfi_superwide);
		nightButton = (ImageButton) getView().findViewById(
				R.id.imageButton_night);
		recordingButton = (ImageButton) getView().findViewById(
				R.id.imageButton_Recording);
		sbxEffectButton = (ImageButton) getView().findViewById(
				R.id.imageButton_SBXeffect);
		roarButton = (ImageButton) getView().findViewById(
				R.id.imageButton_Roar);
		playPauseButton = (ImageButton) getView().findViewById(
				R.id.imageButton_PlayPause);
		previousFileButton = (ImageButton) getView().findViewById(
				R.id.imageButton_PreviousFile);
		nextFileButton = (ImageButton) getView().findViewById(
				R.id.imageButton_NextFile);
		volumeDownButton = (ImageButton) getView().findViewById(
				R.id.imageButton_MasterVolumeDown);
		volumeUpButton = (ImageButton) getView().findViewById(
				R.id.imageButton_MasterVolumeUp);
		masterVolumeSeekBar = (SeekBar) getView().findViewById(
				R.id.seekBar_MasterVolume);
		infoLine1View = (TextView) getView().findViewById(
				R.id.textView_InfoLine1);
		infoLine2View = (TextView) getView().findViewById(
				R.id.textView_InfoLine2);
		infoLine3View = (TextView) getView().findViewById(
				R.id.textView_InfoLine3);

		locationProgressBar = (ProgressBar) getView().findViewById(
				R.id.progressBar_Music_Location);

		shuffleButton = (ImageButton) getView().findViewById(
				R.id.imageButton_shuffle);

		sourceTextView = (TextView) getView().findViewById(
				R.id.textView_InfoLineSource);
		playTextView = (TextView) getView().findViewById(
				R.id.textView_InfoLinePlay);
		albumArtView = (ImageView) getView().findViewById(
				R.id.image_view_albumArt);

		loopButton = (ImageButton) getView().findViewById(
				R.id.imageButton_loop);
		
		musicSeekBar = (SeekBar) getView()
				.findViewById(R.id.seekBar_music);
		musicSeekBar.setVisibility(View.GONE);
		
		spotifyButton = (ImageButton) getView().findViewById(R.id.imageButton_spotify);
		spotifyButton.setVisibility(View.GONE);
		
		initialSongAlbumView = (TextView) getView().findViewById(R.id.textView_InitialSongAlbum);
		initialSongAlbumView.setVisibility(View.GONE);

		// The slider range is 0..100 for Sonic Carrier devices and 0..20 otherwise, the same
		// scales the analytics percentage uses. This reads device before onResume fetches it
		// again, so it relies on onActivityCreated having set it.
		if (DeviceUtils.isSonicCarrier(device.deviceType)) {

			masterVolumeSeekBar.setMax(100);
		} else {

			masterVolumeSeekBar.setMax(20);
		}

		locationProgressBar.setVisibility(View.INVISIBLE);

		previousFileButton.setVisibility(View.VISIBLE);
		nextFileButton.setVisibility(View.VISIBLE);
		infoLine1View.setVisibility(View.VISIBLE);
		infoLine2View.setVisibility(View.VISIBLE);
		infoLine3View.setVisibility(View.INVISIBLE);

		recordingButton.setVisibility(View.INVISIBLE);

		// Loop and shuffle stay disabled, and no listener is attached to them.
		loopButton.setEnabled(false);
		shuffleButton.setEnabled(false);

		previousFileButton.setEnabled(true);
		nextFileButton.setEnabled(true);
		playPauseButton.setEnabled(true);
		
		if (sourceTextView != null) {
			sourceTextView.setText(getResources().getText(R.string.bluetooth));
		}
	}

	/**
	 * Looks up the activity's mini-player views, any of which may be absent, resets them to a
	 * Bluetooth placeholder, and routes the mini play/pause button to clickListener.
	 */
	public void bindMiniPlayer() {
		miniAlbumArtView = (ImageView) getActivity().findViewById(
				R.id.miniplayer_albumart);
		if (miniAlbumArtView != null) {
			miniAlbumArtView
					.setImageResource(R.drawable.svg_bg_bluetooth);
			miniAlbumArtView.setScaleType(ImageView.ScaleType.FIT_XY);
		}

		miniPlayPauseButton = (ImageButton) getActivity().findViewById(
				R.id.miniplayer_playpause);
		if (miniPlayPauseButton != null) {
			miniPlayPauseButton.setOnClickListener(clickListener);
			miniPlayPauseButton.setSelected(false);
			miniPlayPauseButton.setVisibility(View.VISIBLE);
		}

		miniInfo1View = (TextView) getActivity().findViewById(
				R.id.miniplayer_info1);
		if (miniInfo1View != null) {
			
			miniInfo1View.setText(getResources().getText(R.string.bluetooth));
		}

		miniInfo2View = (TextView) getActivity().findViewById(
				R.id.miniplayer_info2);
		if (miniInfo2View != null) {
			miniInfo2View.setText("");
		}

		miniSeekBar = (ProgressBar) getActivity().findViewById(
				R.id.miniplayer_seekbar);
		if (miniSeekBar != null) {
			miniSeekBar.setProgress(0);
			miniSeekBar.setMax(100);
		}

		miniAlphabetView = (TextView) getActivity().findViewById(
				R.id.miniplayer_alphabet);
		if (miniAlphabetView != null) {
			miniAlphabetView.setText("");
		}
	}

	/**
	 * Resets the mini-player texts, detaches the click listener and drops the references, so
	 * updates made after a pause skip the mini player.
	 */
	public void unbindMiniPlayer() {
		if (miniAlbumArtView != null) {
			miniAlbumArtView.setImageDrawable(null);
			miniAlbumArtView = null;
		}

		if (miniPlayPauseButton != null) {
			miniPlayPauseButton.setOnClickListener(null);
			miniPlayPauseButton = null;
		}

		if (miniInfo1View != null) {
			miniInfo1View.setText(getResources().getText(R.string.bluetooth));
			miniInfo1View = null;
		}

		if (miniInfo2View != null) {
			miniInfo2View.setText("");
			miniInfo2View = null;
		}

		if (miniSeekBar != null) {
			miniSeekBar.setProgress(0);
			miniSeekBar = null;
		}

		if (miniAlphabetView != null) {
			miniAlphabetView.setText("");
			miniAlphabetView = null;
		}
	}

	/**
	 * Wires clicks on every transport, volume and effect button, a long click only on volume down,
	 * and the slider listener. It must run after initViews, because the fields are dereferenced
	 * without checks.
	 */
	public void attachListeners() {
		
		recordingButton.setOnClickListener(clickListener);
		sbxEffectButton.setOnClickListener(clickListener);
		roarButton.setOnClickListener(clickListener);

		previousFileButton.setOnClickListener(clickListener);
		nextFileButton.setOnClickListener(clickListener);
		playPauseButton.setOnClickListener(clickListener);
		volumeDownButton.setOnClickListener(clickListener);
		volumeUpButton.setOnClickListener(clickListener);

		volumeDownButton.setOnLongClickListener(longClickListener);
		masterVolumeSeekBar.setOnSeekBarChangeListener(seekBarListener);

		superWideButton.setOnClickListener(clickListener);
		nightButton.setOnClickListener(clickListener);
	}

	/**
	 * Setting the progress from code calls onProgressChanged with fromUser false, which also
	 * records previousVolume.
	 */
	public void updateVolumeProgress() {
		volumeLevel = device.volume;
		masterVolumeSeekBar.setProgress(volumeLevel);
	}

	/**
	 * Volume down doubles as the mute indicator: it is selected while the device reports muted.
	 */
	public void updateMuteButton() {
		if (device.muted) {
			volumeDownButton.setSelected(true);
		} else {
			volumeDownButton.setSelected(false);
		}
	}

	/**
	 * Only roar level 4 shows the button as selected; levels 0 to 3 and any other value show it
	 * unselected.
	 */
	public void updateRoarButton() {
		switch (device.roarLevel) {

		case 0: {
			roarButton.setSelected(false);
			break;
		}

		case 1: {
			roarButton.setSelected(false);
			break;
		}
		case 2: {
			roarButton.setSelected(false);
			break;
		}
		case 3: {
			roarButton.setSelected(false);
			break;
		}
		case 4: {
			roarButton.setSelected(true);
			break;
		}

		default:
			roarButton.setSelected(false);
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The manager and its current device come from the AppServices singleton.
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		return inflater.inflate(R.layout.fragment_now_playing, container,false);
	}

	
	@Override
	public void onPause() {
		super.onPause();

		Log.debug(TAG, "onPause");
		
		// The receiver is unregistered before the mini player is released, so no broadcast can
		// update views that are being released.
		unregisterStatusReceiver();

		unbindMiniPlayer();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Log.debug(TAG, "onResume");
		
		// Views and listeners are set up first, then the device is fetched again, the mini player
		// is bound, and the receiver is registered, so the first broadcast finds everything in
		// place. The refresh calls after that draw the current state once without waiting for a
		// broadcast, and updateMusicInfo runs twice.
		initViews();
		attachListeners();
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		bindMiniPlayer();
		registerStatusReceiver();

		refreshViews();
		updateRoarButton();
		updateMusicInfo();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Empty; focus changes are only logged, by the separate audioFocusListener.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {

	}

}
