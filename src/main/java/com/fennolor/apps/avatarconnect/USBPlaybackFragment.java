/*
 * Drives a now-playing screen for USB playback on a connected speaker: it mirrors the state of the
 * current SbxDevice into buttons, text, album art, a volume bar and progress bars, and sends the
 * user's taps back through the device manager's remote manager. Device broadcasts land in
 * deviceReceiver, which calls refreshView to re-read everything from the device object. User
 * volume changes are delayed and coalesced through volumeHandler messages, and the flags
 * trackingTouch and volumeChanging stop incoming volume broadcasts from moving the bar during a
 * change. A CountDownTimer polls the playback position while playing. onActivityCreated and
 * onResume must run before any refresh, because they fetch the device and bind the views that
 * every update method reads.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.MusicDurationHelper;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

import java.util.ArrayList;

/**
 * View fields stay null until initViews and initMiniPlayer look them up, and most update methods
 * dereference them and the device directly, so they may only run after onActivityCreated.
 */
public class USBPlaybackFragment extends Fragment
{
	/**
	 * Both are fetched again in onActivityCreated and onResume, so a device swapped in the manager
	 * is picked up on the next resume; almost every method reads device without a null check.
	 */
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	/**
	 * Guards registerDeviceReceiver and unregisterDeviceReceiver, which run from both
	 * onActivityCreated and onResume, so the receiver is registered at most once at a time.
	 */
	private boolean receiverRegistered = false;
	
	LinearLayout musicInfoLayout;
	SeekBar musicSeekBar = null;	
	/**
	 * Percentage of the track played, 0 to 100, matching the max of 100 set on both progress bars.
	 */
	private int progressValue;
	ProgressBar musicProgressBar;
	/**
	 * Copy of device.genericPlayState; the logs in updatePositionTimer label 1 as playing, 2 as
	 * paused, 3 as waiting and -1 as unknown.
	 */
	private int playState;
	/**
	 * Last position read from device.position, in the same unit as songDuration, which both go
	 * through Utils.formatDuration.
	 */
	private long currentPosition;
	/**
	 * Read from device.duration in updateDuration; updatePositionTimer sets it to Long.MAX_VALUE
	 * when no time is left, which pins the computed progress near zero.
	 */
	private long songDuration;
	ImageView albumArtView;
	TextView playLabelView;
	ImageView albumIconView;
	TextView sourceTextView;
	TextView infoLine1View;
	TextView infoLine2View;
	TextView infoLine3View;
	
	/**
	 * Mini player views live in the activity layout, not this fragment's view; releaseMiniPlayer
	 * sets them back to null, and every use checks for null.
	 */
	ImageView miniAlbumArt = null;
	ImageButton miniPlayPauseButton = null;	
	TextView miniInfo1View = null;
	TextView miniInfo2View = null;
	ProgressBar miniProgressBar = null;
	TextView miniAlphabetView = null;
	
	ImageButton volumeDownButton;
	ImageButton loopButton;
	ImageButton previousButton;
	ImageButton playPauseButton;
	ImageButton nextButton;
	ImageButton shuffleButton;
	ImageButton volumeUpButton;
	ImageButton sbxEffectButton;
	ImageButton recordButton;
	SeekBar volumeSeekBar;
	ImageButton superWideButton;
	ImageButton nightButton;
	ImageButton roarButton;

	TextView initialAlbumView = null;
	/**
	 * Volume as this screen believes it to be; the up and down buttons step from it in units of 2,
	 * and updateVolumeLevel reloads it from the device.
	 */
	int volumeLevel = 0;
	
	/**
	 * Tick period of the position timer: with a 120000 remaining duration the timer fires about
	 * 240 times before finishing.
	 */
	private static long POSITION_INTERVAL_MS = 500;
	/**
	 * Null whenever no timer runs; updatePositionTimer only starts a new timer when this is null,
	 * which is why refreshView calls stopPositionTimer first.
	 */
	private CountDownTimer positionTimer;
	
	private ArrayAdapter<String> adapter = null;
	private ArrayList items = null;
	
	private AlertDialog safeVolumeDialog;
	private boolean hasPendingState = false;
	private boolean autoPlay = true;
	private Menu optionsMenu = null;
	MusicDurationHelper durationHelper;
	
	private ImageButton spotifyButton;	
	private Toolbar toolbar = null;
	/**
	 * True when the device repeats the current track; the position timer then runs with
	 * Long.MAX_VALUE instead of the remaining track time so it does not finish at track end.
	 */
	private boolean repeatOne = false;

	/**
	 * True while the user drags the volume bar, and for a further second after release on
	 * SonicCarrier devices; volume broadcasts then leave the bar alone.
	 */
	private boolean trackingTouch = false;
	/**
	 * Only carries the delayed reset of trackingTouch, so onStartTrackingTouch can cancel a
	 * pending reset from the previous drag.
	 */
	private final Handler volumeTrackingHandler = new Handler();
	/**
	 * Volume before the most recent change, used to detect crossing the 50 threshold upward; it
	 * follows programmatic bar changes and successful sends.
	 */
	private int lastVolume = 0;
	/**
	 * Set while the volume buttons are stepping and cleared by message 3 two seconds after the
	 * last step, so broadcast volume values do not pull the bar back mid-sequence.
	 */
	private boolean volumeChanging = false;
	@SuppressLint("HandlerLeak")
	private Handler volumeHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				// arg1 holds the bar progress queued by seekBarListener 300 ms earlier.
				case 1:
				{
					try{
						if (deviceManager != null) {
							int volume = message.arg1;
							// A first rise above 50 is held back until the user accepts the safe
							// volume dialog: going from 48 to 60 opens the dialog with 48 as
							// previous and 50 as target, while 52 to 60 passes because lastVolume
							// is already above 50.
							if(volume > 50 && lastVolume <= 50 && !MainActivity.safeVolumeAccepted){
								//Pop up physical volume limit
								popSafeVolumeMessage(lastVolume, 50);
								// Leaves the switch without sending, so lastVolume and volumeLevel
								// keep the pre-drag values the dialog's cancel button restores.
								break;
							}
							deviceManager.getRemoteManager().setVolume(volume);
							lastVolume = volume;
							volumeLevel = volume;
							// A volume of 0 is sent as a level and then also as an explicit mute.
							if(volume == 0){
								deviceManager.getRemoteManager().mute();
							}
							Log.debug("AvatarConnect.USBPlaybackFragment", "setVolume normal :" + String.valueOf(volume));
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
				} break;
				
				// arg1 holds the id of the pressed volume button and arg2 the stepped level; any
				// other id sends nothing.
				case 2:
				{
					try{
						int viewId = message.arg1;
						int volume = message.arg2;
						
						switch(viewId) {
							case R.id.imageButton_MasterVolumeDown:
							if (deviceManager != null) {		
								volumeChanging = true;
								Log.debug("AvatarConnect.USBPlaybackFragment", "MSG_SET_SPEAKER_VOLUME_INCREMENTAL setVolumeDown " + volume);
								deviceManager.getRemoteManager().setVolume(volume);
							}
							// Each step pushes the reset of volumeChanging two seconds past the
							// latest step, so a run of quick taps keeps the flag set until the
							// taps stop.
							if (volumeHandler != null) {
								volumeHandler.removeMessages(3);
								volumeHandler.sendEmptyMessageDelayed(3, 2000);
							}
							break;
							case R.id.imageButton_MasterVolumeUp:
							if (deviceManager != null) {		
								volumeChanging = true;
								Log.debug("AvatarConnect.USBPlaybackFragment", "MSG_SET_SPEAKER_VOLUME_INCREMENTAL setVolumeUp " + volume);
								deviceManager.getRemoteManager().setVolume(volume);
							}
							if (volumeHandler != null) {
								volumeHandler.removeMessages(3);
								volumeHandler.sendEmptyMessageDelayed(3, 2000);
							}
							break;
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
				} break;
		
				// Fired from message 2 after two quiet seconds; lets REFRESH.VOLUME_LEVEL
				// broadcasts update the bar again.
				case 3:
				Log.debug("AvatarConnect.USBPlaybackFragment", "[MSG_RESET_SET_VOLUME_FLAG ");
				volumeChanging = false;
				break;
			}
		}
	};
	
	/**
	 * Maps device broadcasts to screen refreshes; the action strings must match those added in
	 * registerDeviceReceiver.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
				Log.debug("AvatarConnect.USBPlaybackFragment","ACTION_REFRESH_HW_BUTTON");
				// Play state is read before the mode check because both branches switch on it.
				playState = device.genericPlayState;				
				Log.debug("AvatarConnect.USBPlaybackFragment", "USB mCurrentPlayState :" + playState);				
				// In mode 2 only play states 1 and 2 refresh the screen; in mode 5 only -1, 0 and
				// 1 do, and any other state skips the refresh but still updates the roar button.
				if(device.deviceMode == 2) {
					switch(playState){
						case 1:
							refreshView();
						break;
						case 2:
							refreshView();
						break;
					}
				}else if(device.deviceMode == 5) {
					switch(playState){
						case -1:
							refreshView();
						break;
						case 0:
							refreshView();
							refreshView();
						break;
						case 1:
							refreshView();
						break;
					}
				}
				updateSpeakerEffectState();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
				Log.debug("AvatarConnect.USBPlaybackFragment","ACTION_REFRESH_VIEW");
				refreshView();
				updateSpeakerEffectState();				
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL")) {
				Log.debug("AvatarConnect.USBPlaybackFragment","ACTION_REFRESH_VOLUME_LEVEL");
				// The bar is not moved while the user drags it or while button steps are pending,
				// but the mute highlight is refreshed in every case.
				if(!trackingTouch && !volumeChanging)
					updateVolumeLevel();
				updateMuteState();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO")) {
				// These three actions are only logged and change nothing on screen.
				Log.debug("AvatarConnect.USBPlaybackFragment","ACTION_REFRESH_BATTERY_INFO");
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE")) {
				Log.debug("AvatarConnect.USBPlaybackFragment","ACTION_REFRESH_HW_BUTTON_ENABLE");
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE")) {
				Log.debug("AvatarConnect.USBPlaybackFragment","ACTION_REFRESH_HW_BUTTON_STATE");			
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {
				Log.debug("AvatarConnect.USBPlaybackFragment","ACTION_ON_DEVICE_CONNECTED");
				updateButtonVisibility();
				refreshView();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) {
				Log.debug("AvatarConnect.USBPlaybackFragment", "ACTION_ON_DEVICE_DISCONNECTED");
				updateButtonVisibility();
				// The duration countdown is stopped before refreshing so the elapsed time stops
				// advancing once the device is gone.
				if( durationHelper != null)
					durationHelper.stopTimer();
				
				refreshView();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
				Log.debug("AvatarConnect.USBPlaybackFragment", "ACTION_REFRESH_DEVICE");
				refreshView();				
			}
		}
	};
	
	/**
	 * Handles every tap on this screen and the mini player's play/pause button; when disconnected
	 * it only shows the not-connected notice, and any exception is printed and swallowed.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {		
			try{
				boolean checked = true;
				if (!deviceManager.isConnected()) {
					MainActivity.showDeviceNotConnected(getActivity());
					
				}else {
					switch (arg0.getId()) {
						case R.id.imageButton_Recording: {
							Log.debug("AvatarConnect.USBPlaybackFragment", "imageButton_Recording");
							// Recording is sent as hardware button code 13 rather than a dedicated
							// command.
							deviceManager.getRemoteManager().sendHardwareButton(13);
							break;
						}
						case R.id.imageButton_SBXeffect: {
							Log.debug("AvatarConnect.USBPlaybackFragment", "imageButton_SBXeffect");
							MainActivity.showEffectsPanel(getActivity(), R.id.nowplaying_container);
							break;
						}				
						case R.id.imageButton_PreviousFile: {
							Log.debug("AvatarConnect.USBPlaybackFragment", "imageButton_PreviousFile");
							deviceManager.getRemoteManager().previous();
							break;
						}
						
						case R.id.imageButton_PlayPause:
						case R.id.miniplayer_playpause: {
							Log.debug("AvatarConnect.USBPlaybackFragment", "imageButton_PlayPause");
							playState = device.genericPlayState;
							// State 2 sends play and every other state sends pause, so an unknown
							// or waiting state is treated as playing.
							if (playState == 2) {
								deviceManager.getRemoteManager().play();
								// The playback hint appears on each play tap until
								// device.playbackHintShown becomes true.
								if(device.playbackHintShown == false){
									MainActivity.showPlaybackHint(getActivity());
								}
							}else{
								deviceManager.getRemoteManager().pause();
							}
						
							break;
						}
						
						case R.id.imageButton_NextFile: {
							Log.debug("AvatarConnect.USBPlaybackFragment", "imageButton_NextFile");
							deviceManager.getRemoteManager().next();
							break;
						}
						
						// Each tap advances the device repeat mode one step from its current
						// value; the UI follows only when a later refresh reads the new mode back.
						case R.id.imageButton_loop:{
							Log.debug("AvatarConnect.USBPlaybackFragment", "imageButton_loop");
							if(deviceManager != null) {
								// Cycle for iroarGo: 0 goes to 1 and sets repeatOne, 1 goes back
								// to 0, and 3 goes to 1, which also leaves shuffle mode; any other
								// value does nothing.
								if(DeviceUtils.isIroarGo(device.deviceType)) {
									switch(device.repeatMode) {
										case 0:
											deviceManager.getRemoteManager().setRepeatMode(1);
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 1);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											repeatOne = true;
											break;
										case 1:
											deviceManager.getRemoteManager().setRepeatMode(0);
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 0);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											repeatOne = false;
											break;
										case 3:
											deviceManager.getRemoteManager().setRepeatMode(1);
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 1);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											repeatOne = true;
											break;
									}
								}else if(DeviceUtils.isSonicCarrier(device.deviceType)){
									switch(device.repeatMode){
										case 0:
											deviceManager.getRemoteManager().setRepeatMode(1);
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 1);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											break;
										case 1:
											deviceManager.getRemoteManager().setRepeatMode(2);
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 0);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											break;
										case 2:
											deviceManager.getRemoteManager().setRepeatMode(0);
											break;
									}
									
								}else {
									switch(device.repeatMode) {
										case 0:
											deviceManager.getRemoteManager().setRepeatMode(1);
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 1);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											repeatOne = true;
											break;
										case 1:
											deviceManager.getRemoteManager().setRepeatMode(0);
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 0);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											repeatOne = false;
											break;
										case 3:
											deviceManager.getRemoteManager().setRepeatMode(1);
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 1);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											repeatOne = true;
											break;
									}
								}
							}
								break;
						}
								
						// On iroarGo and the default family, shuffle is repeat mode 3: modes 0 and
						// 1 go to 3 and 3 goes back to 0, so shuffle and repeat-one exclude each
						// other; the play label is changed at once rather than waiting for a
						// refresh.
						case R.id.imageButton_shuffle:{
							if(deviceManager != null) {
								if(DeviceUtils.isIroarGo(device.deviceType)) {
									switch(device.repeatMode) {
										case 0:
											deviceManager.getRemoteManager().setRepeatMode(3);
											if(playLabelView != null)
												playLabelView.setText(getString(R.string.shuffle));
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 3);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											repeatOne = false;
											break;
										case 1:
											deviceManager.getRemoteManager().setRepeatMode(3);
											if(playLabelView != null)
												playLabelView.setText(getString(R.string.shuffle));
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 3);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											repeatOne = false;
											break;
										case 3:
											deviceManager.getRemoteManager().setRepeatMode(0);
											if(playLabelView != null)
												playLabelView.setText(getString(R.string.play));
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 0);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											repeatOne = false;
											break;
									}
								}else if(DeviceUtils.isSonicCarrier(device.deviceType)){
									// SonicCarrier keeps shuffle in its own shuffleMode, toggled
									// between 0 and 1 independently of the repeat mode.
									switch(device.shuffleMode){
										case 0:
											deviceManager.getRemoteManager().setShuffleMode(1);
											if(playLabelView != null)
												playLabelView.setText(getString(R.string.shuffle));
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 3);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											break;
										case 1:
											deviceManager.getRemoteManager().setShuffleMode(0);
											if(playLabelView != null)
												playLabelView.setText(getString(R.string.play));
											break;
									}
								}else{
									switch(device.repeatMode) {
										case 0:
											deviceManager.getRemoteManager().setRepeatMode(3);
											if(playLabelView != null)
												playLabelView.setText(getString(R.string.shuffle));
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 3);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											repeatOne = false;
											break;
										case 1:
											deviceManager.getRemoteManager().setRepeatMode(3);
											if(playLabelView != null)
												playLabelView.setText(getString(R.string.shuffle));
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 3);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											repeatOne = false;
											break;
										case 3:
											deviceManager.getRemoteManager().setRepeatMode(0);
											if(playLabelView != null)
												playLabelView.setText(getString(R.string.play));
											try{
												if (device != null){
													AnalyticsUtils.sendShuffleMode(((SbxApplication)getActivity().getApplicationContext()), 0);
												}
											}catch(Throwable t){
												t.printStackTrace();
											}
											repeatOne = false;
											break;
									}
								}
							}
							break;
						}
								
						
						case R.id.imageButton_MasterVolumeUp: {
							Log.debug("AvatarConnect.USBPlaybackFragment", "imageButton_MasterVolumeUp");
							
							if(volumeHandler != null){
								// Step of 2 clamped to the bar max: at 19 on a 20-step bar the
								// result is 20, not 21.
								int volume = Math.min(volumeLevel + 2, volumeSeekBar.getMax());
								// Same safe volume check as message 1: stepping from 50 to 52
								// without prior acceptance opens the dialog with previous 50 and
								// target 50 and sends nothing.
								if(volume > 50 && volumeLevel <= 50 && !MainActivity.safeVolumeAccepted){
									popSafeVolumeMessage(volumeLevel, 50);
									break;
								}
								// Set before the bar moves so a volume broadcast arriving during
								// the 300 ms delay does not overwrite the new level.
								volumeChanging = true;
								volumeLevel = volume;
								if(volumeSeekBar != null){
									volumeSeekBar.setProgress(volume);
								}
									
								if(volumeDownButton != null){
								
									volumeDownButton.setSelected(false);
								}
								// Only the latest step in a quick run of taps is sent, 300 ms
								// after the last tap.
								volumeHandler.removeMessages(2);
								volumeHandler.sendMessageDelayed(volumeHandler.obtainMessage(2, 
																						arg0.getId(),
																						volumeLevel), 300);
					
							}
							try{
								if(DeviceUtils.isSonicCarrier(device.deviceType)){
									// Analytics get the volume as a percentage of the bar range:
									// SonicCarrier already uses 0 to 100, so the level passes
									// through unchanged, while the other devices scale 0 to 20,
									// for example 10 times 100 divided by 20 gives 50.
									int vol = (device.volume * 100) / 100;
									AnalyticsUtils.sendSpeakerVolume(((SbxApplication)getActivity().getApplicationContext()), vol);
								}else{
									int vol = (device.volume * 100) / 20;
									AnalyticsUtils.sendSpeakerVolume(((SbxApplication)getActivity().getApplicationContext()), vol);
								}
							}catch(Throwable t){
								t.printStackTrace();
							}
							break;
						}
						
						case R.id.imageButton_MasterVolumeDown: {
							Log.debug("AvatarConnect.USBPlaybackFragment", "imageButton_MasterVolumeDown");
								if(volumeHandler != null){
									volumeChanging = true;
									// Step of 2 clamped at zero, so 1 becomes 0; no safe volume
									// check is needed going down.
									int volume = Math.max(volumeLevel - 2, 0);
									volumeLevel = volume;
									if(volumeSeekBar != null){
										volumeSeekBar.setProgress(volume);
									}
										
									if(volumeDownButton != null){
									
										volumeDownButton.setSelected(false);
									}
									volumeHandler.removeMessages(2);
									volumeHandler.sendMessageDelayed(volumeHandler.obtainMessage(2, 
											arg0.getId(),
											volumeLevel), 300);
		
								}
								try{
									if(DeviceUtils.isSonicCarrier(device.deviceType)){
										int vol = (device.volume * 100) / 100;
										AnalyticsUtils.sendSpeakerVolume(((SbxApplication)getActivity().getApplicationContext()), vol);
									}else{
										int vol = (device.volume * 100) / 20;
										AnalyticsUtils.sendSpeakerVolume(((SbxApplication)getActivity().getApplicationContext()), vol);
									}
								}catch(Throwable t){
									t.printStackTrace();
								}
		
							break;
						}
						
						case R.id.imageButton_night: {
							if(device != null) {
								// The value sent is the opposite of the current nightOn flag,
								// since checked is always true here.
								deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.NIGHT.getValue(), (device.nightOn ? false : checked));
							}
							break;
						}
						case R.id.imageButton_xfi_superwide: {
							if(device != null) {
								deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(),(device.superWideOn ? false : checked));
								try{
									if(deviceManager != null && device != null && deviceManager.isConnected()){
										String superWideon = "Off";
										// The analytics label reads "On" when superWideOn is false
										// at this moment, matching the state just requested.
										if(!device.superWideOn){
											superWideon = "On";
										}
										AnalyticsUtils.sendSuperWideXfi(((SbxApplication)getActivity().getApplicationContext()), superWideon, 0);
									}
								}catch(Throwable t){
									t.printStackTrace();
								}
							}
							break;
						}
					
						case R.id.imageButton_Roar: {
							Log.debug("AvatarConnect.USBPlaybackFragment", "tv_terabass");	
							if (deviceManager != null) {
								// After toggling, the device's roar level is copied into the
								// selected sound profile, saved as the custom profile
								// "PersonalSound1" in slot 0, and that profile becomes the
								// selected card, so the effects screen shows the new level.
								deviceManager.getRemoteManager().toggleRoar();
								
								SoundProfileEffectData tempEffectData = SbxCardsManager.SbxProfileMainCards.getEffectData(SbxCardsManager.SbxProfileMainCards.getSelectedValue(getActivity()));									
								tempEffectData.teraBass = device.roarLevel;
								tempEffectData.mId = "PersonalSound1";
				
								PreferencesUtils.saveCustomSoundProfile(getActivity(), 0, device.deviceId, tempEffectData);
								SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getActivity());
								SbxCardsManager.SbxProfileMainCards.loadItems(getActivity());
								SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getActivity(), "PersonalSound1");
							}					
							break;
						}
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * A long press on volume down mutes the device and refreshes the mute highlight at once.
	 */
	public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View arg0) {
			if (!deviceManager.isConnected()) {
				MainActivity.showDeviceNotConnected(getActivity());
				
			}else {
				switch (arg0.getId()) {
					case R.id.imageButton_MasterVolumeDown: {
						if (deviceManager != null) {
							deviceManager.getRemoteManager().mute();
						}
						updateMuteState();
						break;
					}
				}
			}
			
			// Returning true consumes the long press, so the normal click that would step the
			// volume down is not also delivered.
			return true;
		}
	};
	
	/**
	 * Debounces drag changes into message 1 and records programmatic changes as lastVolume.
	 */
	public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Log.debug("AvatarConnect.USBPlaybackFragment", "fromUser : " + fromUser);
			if (!deviceManager.isConnected()) {
				MainActivity.showDeviceNotConnected(getActivity());
				
				// When disconnected, a user drag snaps the bar back to the device volume so it
				// cannot show a level that was never sent.
				if (fromUser){
					volumeSeekBar.setProgress(device.volume);
				}
				
			} else {
				// Each new drag position replaces the pending message, so a drag sends one volume
				// 300 ms after the bar stops moving.
				if(fromUser) {
					if (volumeHandler != null) {
						volumeHandler.removeMessages(1);
						Message msg =volumeHandler.obtainMessage(1);
						msg.arg1 = progress;
						volumeHandler.sendMessageDelayed(msg, 300);
					}					
				}else{
					// setProgress from updateVolumeLevel or the dialog arrives here with fromUser
					// false, keeping lastVolume equal to the shown level for the safe volume
					// check.
					lastVolume = progress;
				}
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			volumeTrackingHandler.removeCallbacksAndMessages(null);
			trackingTouch = true;
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {				
			try{
				if (device == null) return;
				// SonicCarrier keeps ignoring volume broadcasts for one more second after release,
				// so a broadcast still carrying the old level does not pull the bar back before
				// message 1 is sent; other devices clear the flag immediately.
				if(DeviceUtils.isSonicCarrier(device.deviceType)){
					int vol = (device.volume * 100) / 100;
					AnalyticsUtils.sendSpeakerVolume(((SbxApplication)getActivity().getApplicationContext()), vol);
					volumeTrackingHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							trackingTouch = false;
						}						
					}, 1000);
				}else{
					trackingTouch = false;
					int vol = (device.volume * 100) / 20;
					AnalyticsUtils.sendSpeakerVolume(((SbxApplication)getActivity().getApplicationContext()), vol);
				}
			}catch(Throwable t){
				t.printStackTrace();	
			}
		}		
	};
	

	/**
	 * Chooses between the live controls and the demo layout purely on the connection state.
	 */
	private void refreshDeviceControls() {

		if (deviceManager.isConnected()) {
			showControls();
		} else {
			disableControlsForDemo();
		}
	}
	
	/**
	 * Disabled state: playback buttons are greyed out, the source and play labels hidden, and the
	 * text shows the Demo string with the unknown artist string.
	 */
	private void disableControlsForDemo(){
		if(loopButton != null){
			loopButton.setEnabled(false);			
		}		
		if(shuffleButton != null){
			shuffleButton.setEnabled(false);
		}
		if(previousButton != null){
			previousButton.setEnabled(false);
		}
		if(nextButton != null){
			nextButton.setEnabled(false);
		}
		if(playPauseButton != null){
			playPauseButton.setEnabled(false);
		}
		if(sourceTextView != null){
			sourceTextView.setVisibility(View.GONE);			
		}
		if(playLabelView != null){
			playLabelView.setVisibility(View.GONE);
		}
		if(infoLine1View != null){
			infoLine1View.setText(R.string.Demo);
			infoLine1View.setVisibility(View.VISIBLE);
		}
		if(infoLine2View != null){
			infoLine2View.setText(getString(R.string.unknown_artist)); 
			infoLine2View.setVisibility(View.VISIBLE);
		}
		if(miniInfo2View != null){
			miniInfo2View.setText(getString(R.string.unknown_artist)); 
			miniInfo2View.setVisibility(View.VISIBLE);
		}		
		if(miniInfo1View != null){
			miniInfo1View.setText(R.string.Demo);
		}
	}

	/**
	 * The filter's action strings must match the ones deviceReceiver compares against.
	 */
	private void registerDeviceReceiver() {
		if(!receiverRegistered){
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR");
			getActivity().registerReceiver(deviceReceiver, intentFilter);
		}
		// Set even when already registered, so repeated calls are harmless.
		receiverRegistered = true;
	}

	private void unregisterDeviceReceiver() {
		if(receiverRegistered){
			getActivity().unregisterReceiver(deviceReceiver);
		}
		receiverRegistered = false;
	}
	
	/**
	 * Mode 2, labelled with the usb_playback string, shows the progress bar and enables repeat and
	 * shuffle; mode 5, labelled usb_speaker, hides the progress and elapsed time, disables repeat
	 * and shuffle, and shows a computer image with "---" as the title; other modes change nothing
	 * here.
	 */
	private void updateDeviceViews(){
		if(device.deviceMode == 2){
			if (musicProgressBar != null) {
				musicProgressBar.setVisibility(View.VISIBLE);
			}
			if (previousButton != null) {
				previousButton.setVisibility(View.VISIBLE);
			}
			if (nextButton != null) {
				nextButton.setVisibility(View.VISIBLE);
			}
			if (infoLine1View != null) {
				infoLine1View.setVisibility(View.VISIBLE);
			}
			if (infoLine2View != null) {
				infoLine2View.setVisibility(View.VISIBLE);
			}
			if (infoLine3View != null) {
				infoLine3View.setVisibility(View.VISIBLE);
			}
			if (sourceTextView != null) {
				sourceTextView.setText(getResources().getText(R.string.usb_playback));
			}
			if (shuffleButton != null) {
				shuffleButton.setEnabled(true);
			}
			if (loopButton != null) {
				loopButton.setEnabled(true);
			}
			if (miniAlphabetView != null) {
				miniAlphabetView.setVisibility(View.VISIBLE);
			}
		}else if(device.deviceMode == 5) {
			if (miniInfo1View != null) {
				miniInfo1View.setText(getResources().getText(R.string.usb_playback));
			}
			if (miniInfo2View != null) {
				miniInfo2View.setText("");
			}
			if (miniAlbumArt != null) {
				miniAlbumArt.setImageResource(R.drawable.svg_bg_computer);
				miniAlbumArt.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			if (musicProgressBar != null) {
				musicProgressBar.setVisibility(View.INVISIBLE);
			}
			if (shuffleButton != null) {
				shuffleButton.setEnabled(false);
			}
			if (loopButton != null) {
				Log.debug("AvatarConnect.USBPlaybackFragment", "btnLoop usbspk ");
				loopButton.setEnabled(false);
			}
			if (previousButton != null) {
				previousButton.setVisibility(View.VISIBLE);
			}
			if (nextButton != null) {
				nextButton.setVisibility(View.VISIBLE);
			}
			if (infoLine1View != null) {
				infoLine1View.setVisibility(View.VISIBLE);
				infoLine1View.setText("---");
			}
			if (infoLine2View != null) {
				infoLine2View.setVisibility(View.VISIBLE);
				infoLine2View.setText("");
			}
			if (infoLine3View != null) {
				infoLine3View.setVisibility(View.INVISIBLE);
			}
			if (sourceTextView != null) {
				sourceTextView.setText(getResources().getText(R.string.usb_speaker));
			}
			if (miniAlphabetView != null) {
				miniAlphabetView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * On SonicCarrier devices the roar button stays hidden while the superwide and night buttons
	 * appear when connected, taking their enabled and selected states from the device; on other
	 * devices roar and the effects button show only when connected.
	 */
	private void updateButtonVisibility(){
		if(device != null){
			if(DeviceUtils.isSonicCarrier(device.deviceType)){
				if(roarButton != null){
					if(!deviceManager.isConnected()){
						roarButton.setVisibility(View.INVISIBLE);
					}else{
						roarButton.setVisibility(View.INVISIBLE);
					}
				}
				if(sbxEffectButton != null){
					if(!deviceManager.isConnected()){
						sbxEffectButton.setVisibility(View.INVISIBLE);
					}else{
						sbxEffectButton.setVisibility(View.VISIBLE);
					}
				}
				if(superWideButton != null && device != null){
					if(deviceManager.isConnected()){
						superWideButton.setVisibility(View.VISIBLE);
						superWideButton.setEnabled(device.superWideEnabled);
						superWideButton.setSelected(device.superWideOn);
					}else{
						superWideButton.setVisibility(View.INVISIBLE);
					}
				}
				if(nightButton != null && device != null){
					if(deviceManager.isConnected()){
						nightButton.setVisibility(View.VISIBLE);
						nightButton.setEnabled(device.nightEnabled);
						nightButton.setSelected(device.nightOn);
					}else{
						nightButton.setVisibility(View.INVISIBLE);
					}
				}
			}else{
				if(roarButton != null){
					if(!deviceManager.isConnected()){
						roarButton.setVisibility(View.INVISIBLE);
					}else{
						roarButton.setVisibility(View.VISIBLE);
					}
				}
				if(sbxEffectButton != null){
					if(!deviceManager.isConnected()){
						sbxEffectButton.setVisibility(View.INVISIBLE);
					}else{
						sbxEffectButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * Asks the user to confirm going above the safe volume; on OK only targetVolume is sent, not
	 * the level the user aimed for.
	 */
	private void popSafeVolumeMessage(final int prevVolume, final int targetVolume){
		Log.debug("AvatarConnect.USBPlaybackFragment", "[popSafeVolumeMessage]");
		try{
			String message = getResources().getString(R.string.safe_volume_message);
			String title = getResources().getString(R.string.safe_volume_message_title);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message);
			builder.setTitle(title);
			// Not cancelable, so the user must choose one of the two buttons and the bar is never
			// left between states.
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (deviceManager != null) {
						deviceManager.getRemoteManager().setVolume(targetVolume);
						lastVolume = targetVolume;
						if(targetVolume == 0){
							deviceManager.getRemoteManager().mute();
						}
						// The flag is static on MainActivity, so once accepted the dialog is
						// skipped on every later crossing, including on other screens that read
						// it.
						MainActivity.safeVolumeAccepted = true;
						Log.debug("AvatarConnect.USBPlaybackFragment", "setVolume targetVolume :" + String.valueOf(targetVolume));
					}
				}
			});
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel restores the bar to the pre-change level; that setProgress arrives in
					// seekBarListener with fromUser false and sends nothing to the device.
					lastVolume = prevVolume;
					if(volumeSeekBar != null){
						volumeSeekBar.setProgress(prevVolume);
					}
					Log.debug("AvatarConnect.USBPlaybackFragment", "setVolume prevVolume :" + String.valueOf(prevVolume));
					dialog.dismiss();
				}
			});
			safeVolumeDialog = builder.create();
			safeVolumeDialog.show();
			MainActivity.registerDialog(safeVolumeDialog);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reverses disableControlsForDemo, except that the demo text is not cleared here; refreshView
	 * fills it later in the same pass.
	 */
	private void showControls(){
		if(sourceTextView != null){
			sourceTextView.setVisibility(View.VISIBLE);
		}
		if(playLabelView != null){
			playLabelView.setVisibility(View.VISIBLE);
		}
		if(infoLine1View != null){
			infoLine1View.setVisibility(View.VISIBLE);
		}
		if(infoLine2View != null){
			infoLine2View.setVisibility(View.VISIBLE);
		}
		if(loopButton != null){
			loopButton.setEnabled(true);
		}
		if(shuffleButton != null){
			shuffleButton.setEnabled(true);
		}
		if(previousButton != null){
			previousButton.setEnabled(true);
		}
		if(nextButton != null){
			nextButton.setEnabled(true);
		}
		if(playPauseButton != null){
			playPauseButton.setEnabled(true);
		}
	}
	
	/**
	 * Leaves play/pause enabled so playback can still be toggled when there is no track to
	 * navigate.
	 */
	private void disablePlaybackControls(){
		if(loopButton != null){
			loopButton.setEnabled(false);
		}
		if(shuffleButton != null){
			shuffleButton.setEnabled(false);
		}
		if(previousButton != null){
			previousButton.setEnabled(false);
		}
		if(nextButton != null){
			nextButton.setEnabled(false);
		}
	}
	
	/**
	 * Also shows the elapsed time line, which mode 5 hides in updateDeviceViews.
	 */
	private void enablePlaybackControls(){
		if(loopButton != null){
			loopButton.setEnabled(true);
		}
		if(shuffleButton != null){
			shuffleButton.setEnabled(true);
		}
		if(previousButton != null){
			previousButton.setEnabled(true);
		}
		if(nextButton != null){
			nextButton.setEnabled(true);
		}
		if(infoLine3View != null){
			infoLine3View.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs last in refreshView, so it overrides the enabling done by refreshDeviceControls and
	 * updateDeviceViews.
	 */
	private void updatePlaybackControls(){
		// No track title means there is nothing to navigate
		if(getTrackTitle().isEmpty()){
			disablePlaybackControls();
		}else if(device.deviceMode == 5){
			if(loopButton != null){
				loopButton.setEnabled(false);
			}
			if(shuffleButton != null){
				shuffleButton.setEnabled(false);
			}
		}else{
			enablePlaybackControls();
		}
	}
	
	/**
	 * The order matters: duration and position are read before the progress bar is computed, and
	 * the old position timer is stopped before updatePositionTimer, which only starts a timer when
	 * none exists.
	 */
	public void refreshView(){
		updateDeviceViews();
		updateCurrentPlayState();
		updateVolumeLevel();
		updateMuteState();
		updateCurrentMusicName();
		// Asks the device for a fresh position; the following reads use whatever device.position
		// holds at that moment.
		requestPlaybackPosition();
		updateDuration();
		updateCurrentPosition();
		updateProgressBar();
		stopPositionTimer();
		updatePositionTimer(songDuration, POSITION_INTERVAL_MS, currentPosition, device.genericPlayState);
		updateRepeatShuffleState();
		updateButtonVisibility();
		refreshDeviceControls();
		updatePlaybackControls();
	}
	
	/**
	 * Used on every timer tick to redraw both progress bars from a position and the cached
	 * songDuration.
	 */
	public void updateProgress(int position){
		double pos = position;
		try{
			// Division is done in double: 30000 out of 120000 gives 25; with songDuration at
			// Long.MAX_VALUE the result truncates to 0.
			progressValue = (int) (pos / songDuration * 100.0);
			musicProgressBar.setProgress(progressValue);
			if(miniProgressBar != null){
				miniProgressBar.setProgress(progressValue);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates and starts a CountDownTimer that runs for duration ms, ticking every interval ms;
	 * stopPositionTimer or onFinish clears the reference.
	 */
	public void startPositionTimer(long duration, long interval){
		positionTimer = new CountDownTimer(duration, interval) {
			@Override
			public void onFinish() {
				if(positionTimer != null){
					positionTimer.cancel();
					positionTimer = null;
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				try{
					// On disconnect the elapsed time is blanked, the mini player's second line
					// normally becomes the unknown artist string, and the timer stops itself;
					// otherwise it requests and reads the position.
					if(!deviceManager.isConnected()){
						infoLine3View.setText("");
						if(miniInfo2View != null){
							if(deviceManager.isConnected()){
								miniInfo2View.setText("");
							}else{
								miniInfo2View.setText(R.string.unknown_artist);
							}
						}
						stopPositionTimer();
					}else{
						requestPlaybackPosition();
						updateCurrentPosition();
					}
					// Runs on both branches, so even the final tick after a disconnect redraws the
					// bars with the last known position.
					updateProgress((int) currentPosition);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		positionTimer.start();
	}
	
	/**
	 * Only acts when no timer is running and the device is in mode 2: state 1 starts a timer,
	 * states 2, -1 and 3 stop it, and other states do nothing.
	 */
	public void updatePositionTimer(long duration, long interval, long position, int state){
		long repeatDuration = Long.MAX_VALUE;
		if(positionTimer == null){
			if(device.deviceMode == 2){
				if(state == 1){
					Log.debug("AvatarConnect.USBPlaybackFragment", "*********************************");
					Log.debug("AvatarConnect.USBPlaybackFragment", "Is PLAYING STATE , Start New Timer ");
					Log.debug("AvatarConnect.USBPlaybackFragment", "********************************");
					// The timer runs for the time left in the track: a 180000 duration at position
					// 60000 gives 120000 ms.
					long remainingDuration = duration - position;
					Log.debug("AvatarConnect.USBPlaybackFragment", "duration :" + Utils.formatDuration((int) duration));
					Log.debug("AvatarConnect.USBPlaybackFragment", "currentPos :" + Utils.formatDuration((int) position));
					Log.debug("AvatarConnect.USBPlaybackFragment", "remainingDuration :" + Utils.formatDuration((int) remainingDuration));
					Log.debug("AvatarConnect.USBPlaybackFragment", "remainingDuration in mili :" + String.valueOf(remainingDuration));
					// A position at or past the duration would give a timer that ends immediately,
					// so both the duration and the remaining time become Long.MAX_VALUE, letting
					// polling continue while the progress stays near zero.
					if(remainingDuration <= 0){
						songDuration = Long.MAX_VALUE;
						remainingDuration = Long.MAX_VALUE;
					}
					// With repeat-one set, the timer gets Long.MAX_VALUE so it keeps polling
					// through track restarts instead of finishing at the end of the first play.
					startPositionTimer(!repeatOne ? remainingDuration : repeatDuration, interval);
				}else if(state == 2){
					stopPositionTimer();
					Log.debug("AvatarConnect.USBPlaybackFragment", "*********************************");
					Log.debug("AvatarConnect.USBPlaybackFragment", "IS PAUSE STATE , Stop Timer ");
					Log.debug("AvatarConnect.USBPlaybackFragment", "********************************");
				}else if(state == -1){
					stopPositionTimer();
					Log.debug("AvatarConnect.USBPlaybackFragment", "*********************************");
					Log.debug("AvatarConnect.USBPlaybackFragment", "IS UNKNOWN STATE , Stop Timer ");
					Log.debug("AvatarConnect.USBPlaybackFragment", "********************************");
				}else if(state == 3){
					stopPositionTimer();
					Log.debug("AvatarConnect.USBPlaybackFragment", "*********************************");
					Log.debug("AvatarConnect.USBPlaybackFragment", "IS WAITING STATE , Stop Timer ");
					Log.debug("AvatarConnect.USBPlaybackFragment", "********************************");
				}
			}
		}else if(device.deviceMode == 5){
		}
	}
	
	/**
	 * Binds the fragment's own views and sets their initial visibility; it reads
	 * device.deviceType, so the device must be non-null, and it must run before setListeners.
	 */
	public void initViews(){
		musicInfoLayout = (LinearLayout) getView().findViewById(R.id.layout_MusicInfo);
		superWideButton = (ImageButton) getView().findViewById(R.id.imageButton_xfi_superwide);
		nightButton = (ImageButton) getView().findViewById(R.id.imageButton_night);
		recordButton = (ImageButton) getView().findViewById(R.id.imageButton_Recording);
		sbxEffectButton = (ImageButton) getView().findViewById(R.id.imageButton_SBXeffect);
		roarButton = (ImageButton) getView().findViewById(R.id.imageButton_Roar);
		playPauseButton = (ImageButton) getView().findViewById(R.id.imageButton_PlayPause);
		previousButton = (ImageButton) getView().findViewById(R.id.imageButton_PreviousFile);
		nextButton = (ImageButton) getView().findViewById(R.id.imageButton_NextFile);
		volumeDownButton = (ImageButton) getView().findViewById(R.id.imageButton_MasterVolumeDown);
		volumeUpButton = (ImageButton) getView().findViewById(R.id.imageButton_MasterVolumeUp);
		volumeSeekBar = (SeekBar) getView().findViewById(R.id.seekBar_MasterVolume);
		shuffleButton = (ImageButton) getView().findViewById(R.id.imageButton_shuffle);
		infoLine1View = (TextView) getView().findViewById(R.id.textView_InfoLine1);
		infoLine2View = (TextView) getView().findViewById(R.id.textView_InfoLine2);
		infoLine3View = (TextView) getView().findViewById(R.id.textView_InfoLine3);
		musicProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar_Music_Location);
		sourceTextView = (TextView) getView().findViewById(R.id.textView_InfoLineSource);
		albumArtView = (ImageView) getView().findViewById(R.id.image_view_albumArt);
		albumIconView = (ImageView) getView().findViewById(R.id.image_icon_albumArt);
		loopButton = (ImageButton) getView().findViewById(R.id.imageButton_loop);
		playLabelView = (TextView) getView().findViewById(R.id.textView_InfoLinePlay);
		spotifyButton = (ImageButton) getView().findViewById(R.id.imageButton_spotify);
		initialAlbumView = (TextView) getView().findViewById(R.id.textView_InitialSongAlbum);
		spotifyButton.setVisibility(View.GONE);
		musicSeekBar = (SeekBar) getView().findViewById(R.id.seekBar_music);
		musicSeekBar.setVisibility(View.GONE);
		// The bar's range follows the device family: 0 to 100 on SonicCarrier and 0 to 20
		// otherwise, the same ranges the analytics percentage assumes.
		if(DeviceUtils.isSonicCarrier(device.deviceType)){
			volumeSeekBar.setMax(100);
		}else{
			volumeSeekBar.setMax(20);
		}
		musicProgressBar.setProgress(0);
		musicProgressBar.setMax(100);
		musicProgressBar.setVisibility(View.VISIBLE);
		previousButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		infoLine1View.setVisibility(View.VISIBLE);
		infoLine2View.setVisibility(View.VISIBLE);
		infoLine3View.setVisibility(View.VISIBLE);
		recordButton.setVisibility(View.INVISIBLE);
		if(sourceTextView != null){
			sourceTextView.setText(getResources().getText(R.string.usb_playback));
		}
	}
	
	/**
	 * The mini player views are looked up in the activity because they sit outside this fragment's
	 * layout; each is reset to a neutral state and checked for null, since the activity layout may
	 * lack them.
	 */
	public void initMiniPlayer(){
		miniAlbumArt = (ImageView) getActivity().findViewById(R.id.miniplayer_albumart);
		if(miniAlbumArt != null){
			miniAlbumArt.setImageResource(0);
		}
		miniPlayPauseButton = (ImageButton) getActivity().findViewById(R.id.miniplayer_playpause);
		if(miniPlayPauseButton != null){
			// Shares clickListener, whose play/pause case also matches the miniplayer_playpause
			// id.
			miniPlayPauseButton.setOnClickListener(clickListener);
			miniPlayPauseButton.setVisibility(View.VISIBLE);
		}
		miniInfo1View = (TextView) getActivity().findViewById(R.id.miniplayer_info1);
		if(miniInfo1View != null){
			miniInfo1View.setText(getResources().getText(R.string.usb_playback));
		}
		miniInfo2View = (TextView) getActivity().findViewById(R.id.miniplayer_info2);
		if(miniInfo2View != null){
			miniInfo2View.setText("");
		}
		miniProgressBar = (ProgressBar) getActivity().findViewById(R.id.miniplayer_seekbar);
		if(miniProgressBar != null){
			miniProgressBar.setProgress(0);
			miniProgressBar.setMax(100);
		}
		miniAlphabetView = (TextView) getActivity().findViewById(R.id.miniplayer_alphabet);
		if(miniAlphabetView != null){
			miniAlphabetView.setText("");
		}
	}
	
	/**
	 * Detaches this fragment from the activity's mini player on pause, restoring neutral text and
	 * removing the click listener so taps no longer reach this fragment.
	 */
	public void releaseMiniPlayer(){
		if(miniAlbumArt != null){
			miniAlbumArt.setImageDrawable(null);
			miniAlbumArt = null;
		}
		if(miniPlayPauseButton != null){
			miniPlayPauseButton.setOnClickListener(null);
			miniPlayPauseButton = null;
		}
		if(miniInfo1View != null){
			miniInfo1View.setText(getResources().getText(R.string.usb_playback));
			miniInfo1View = null;
		}
		if(miniInfo2View != null){
			miniInfo2View.setText("");
			miniInfo2View = null;
		}
		if(miniProgressBar != null){
			miniProgressBar.setProgress(0);
			miniProgressBar = null;
		}
		if(miniAlphabetView != null){
			miniAlphabetView.setText("");
			miniAlphabetView = null;
		}
	}
	
	/**
	 * Volume down gets both a click listener for stepping and a long-click listener for mute.
	 */
	public void setListeners(){
		recordButton.setOnClickListener(clickListener);
		sbxEffectButton.setOnClickListener(clickListener);
		roarButton.setOnClickListener(clickListener);
		previousButton.setOnClickListener(clickListener);
		nextButton.setOnClickListener(clickListener);
		playPauseButton.setOnClickListener(clickListener);
		volumeDownButton.setOnClickListener(clickListener);
		volumeUpButton.setOnClickListener(clickListener);
		loopButton.setOnClickListener(clickListener);
		shuffleButton.setOnClickListener(clickListener);
		volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
		volumeDownButton.setOnLongClickListener(longClickListener);
		superWideButton.setOnClickListener(clickListener);
		nightButton.setOnClickListener(clickListener);
	}
	
	/**
	 * Sets the play/pause highlight from the device play state; in mode 2 it also starts or stops
	 * the duration countdown, while in mode 5 states other than 1, 0 and -1 leave the highlight as
	 * it was.
	 */
	public void updateCurrentPlayState(){
		playState = device.genericPlayState;
		Log.debug("AvatarConnect.USBPlaybackFragment", "updateCurrentPlayState is USB " + String.valueOf(device.genericPlayState));
		if(device.deviceMode == 2){
			if(playState == 1){
				playPauseButton.setSelected(true);
				if(miniPlayPauseButton != null){
					miniPlayPauseButton.setSelected(true);
				}
				// The countdown starts only when the helper is enabled, set up and the device
				// connected, using the device's own duration and position.
				if(MusicDurationHelper.enabled && durationHelper != null && device != null && deviceManager.isConnected()){
					durationHelper.startCountdown(device.duration, device.position);
				}
			}else{
				playPauseButton.setSelected(false);
				if(miniPlayPauseButton != null){
					miniPlayPauseButton.setSelected(false);
				}
				if(durationHelper != null && device != null){
					durationHelper.stopTimer();
				}
			}
		}else if(device.deviceMode == 5){
			if(playState == 1){
				playPauseButton.setSelected(true);
				if(miniPlayPauseButton != null){
					miniPlayPauseButton.setSelected(true);
				}
			}else if(playState == 0){
				playPauseButton.setSelected(false);
				if(miniPlayPauseButton != null){
					miniPlayPauseButton.setSelected(false);
				}
			}else if(playState == -1){
				playPauseButton.setSelected(false);
				if(miniPlayPauseButton != null){
					miniPlayPauseButton.setSelected(false);
				}
			}
		}
	}
	
	/**
	 * setProgress here triggers seekBarListener with fromUser false, which copies the level into
	 * lastVolume.
	 */
	public void updateVolumeLevel(){
		volumeLevel = device.volume;
		Log.debug("AvatarConnect.USBPlaybackFragment", "updateCurrentVolumeLevel " + volumeLevel);
		volumeSeekBar.setProgress(volumeLevel);
	}
	
	/**
	 * The volume down button doubles as the mute indicator, selected while the device reports
	 * muted.
	 */
	public void updateMuteState(){
		if(device.muted){
			volumeDownButton.setSelected(true);
		}else{
			volumeDownButton.setSelected(false);
		}
	}
	
	/**
	 * Fills title, artist, album art and initial letter on both the main view and the mini player;
	 * any failure is printed and shown as a short toast instead of being thrown.
	 */
	public void updateCurrentMusicName(){
		SbxDeviceManager manager = deviceManager;
		try{
			if(manager != null){
				if(DeviceUtils.isSonicCarrier(device.deviceType)){
					infoLine1View.setSelected(true);
				}else{
					infoLine1View.setSelected(false);
				}
				infoLine1View.setText(getTrackTitle());
				if(miniInfo1View != null){
					// An empty title falls back to the usb_playback string on the mini player
					// only; the main title line shows the empty text.
					if(getTrackTitle().isEmpty()){
						miniInfo1View.setText(getResources().getText(R.string.usb_playback));
					}else{
						miniInfo1View.setText(getTrackTitle());
					}
				}
				if(infoLine2View != null){
					infoLine2View.setText(getArtistName());
				}
				if(miniAlbumArt != null){
					if(device.deviceMode == 2){
						miniAlbumArt.setImageResource(getAlbumArtResource());
						miniAlbumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}else if(device.deviceMode == 5){
						miniAlbumArt.setImageResource(R.drawable.svg_bg_computer);
						miniAlbumArt.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				}
				if(miniInfo2View != null){
					miniInfo2View.setText(getArtistName());
				}
				if(albumArtView != null){
					if(device.deviceMode == 2){
						Log.debug("AvatarConnect.USBPlaybackFragment", "mDevice.USB_PLAYBACK_ID " + device.genericAlbumArt);
						albumArtView.setImageResource(getAlbumArtResource());
						albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						if(albumIconView != null){
							albumIconView.setVisibility(View.INVISIBLE);
						}
					}else if(device.deviceMode == 5){
						if(albumArtView != null){
							albumArtView.setImageResource(R.drawable.bg_computer);
							albumArtView.setScaleType(ImageView.ScaleType.FIT_XY);
						}
						if(albumIconView != null){
							albumIconView.setVisibility(View.VISIBLE);
							albumIconView.setImageResource(R.drawable.ic_computer);
							albumIconView.setScaleType(ImageView.ScaleType.FIT_XY);
						}
					}
				}
				// The initial letter comes from the same title used above, so it reads from "---"
				// in mode 5.
				if(miniAlphabetView != null){
					miniAlphabetView.setVisibility(View.VISIBLE);
					miniAlphabetView.setText(SbxCardsManager.getFirstLetter(getTrackTitle()));
				}
				if(initialAlbumView != null){
					initialAlbumView.setText(SbxCardsManager.getFirstLetter(getTrackTitle()));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(getActivity(), "updateCurrentMusicName Failed", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void requestPlaybackPosition(){
		deviceManager.getRemoteManager().requestPlaybackPosition();
	}
	
	/**
	 * Only caches the duration; nothing is redrawn until updateProgressBar or a timer tick.
	 */
	public void updateDuration(){
		Log.debug("AvatarConnect.USBPlaybackFragment", "updateDuration :" + Utils.formatDuration((int) device.duration));
		songDuration = device.duration;
	}
	
	public void updateCurrentPosition(){
		currentPosition = device.position;
		Log.debug("AvatarConnect.USBPlaybackFragment", "updateCurrentPosition :" + Utils.formatDuration((int) device.position) + " Song Duration : " + Utils.formatDuration((int) device.duration));
		// With the duration helper enabled, the elapsed text is written by its onProgress callback
		// instead of here.
		if(!MusicDurationHelper.enabled){
			infoLine3View.setText(Utils.formatDuration((int) currentPosition));
		}
	}
	
	/**
	 * Skips the update when either value is zero or negative, leaving the bars at their previous
	 * value, for example at the very start of a track.
	 */
	public void updateProgressBar(){
		if(currentPosition > 0 && songDuration > 0){
			try{
				// For 45000 of 180000 the result is 25 percent on both bars.
				progressValue = (int) ((double) currentPosition / songDuration * 100.0);
				musicProgressBar.setProgress(progressValue);
				if(miniProgressBar != null){
					miniProgressBar.setProgress(progressValue);
				}
				Log.debug("AvatarConnect.USBPlaybackFragment", "mCurrentPosition :" + String.valueOf(currentPosition));
				Log.debug("AvatarConnect.USBPlaybackFragment", "mSongDuration :" + String.valueOf(songDuration));
				Log.debug("AvatarConnect.USBPlaybackFragment", "mProgressValue :" + String.valueOf(progressValue) + "%");
				Log.debug("AvatarConnect.USBPlaybackFragment", "position now :" + Utils.formatDuration((int) currentPosition));
				Log.debug("AvatarConnect.USBPlaybackFragment", "song duration :" + Utils.formatDuration((int) songDuration));
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			Log.debug("AvatarConnect.USBPlaybackFragment", "No Sound found or currently not PLAYING STATE");
		}
	}
	
	public void stopPositionTimer(){
		if(positionTimer != null){
			positionTimer.cancel();
			positionTimer = null;
		}
	}
	
	/**
	 * Maps the device repeat and shuffle modes onto the loop icon, the shuffle highlight, the play
	 * label and repeatOne; in mode 5 both buttons are disabled instead.
	 */
	public void updateRepeatShuffleState(){
		if(device != null){
			// For iroarGo, repeat mode 1 shows the repeat-one icon and sets repeatOne, mode 3
			// highlights shuffle, and any other value only clears repeatOne.
			if(DeviceUtils.isIroarGo(device.deviceType)){
				if(device.deviceMode == 2){
					switch(device.repeatMode){
						case 0:
							shuffleButton.setSelected(false);
							loopButton.setImageResource(R.drawable.svg_btn_loop_selected);
							if(playLabelView != null){
								playLabelView.setText(getString(R.string.play));
							}
							repeatOne = false;
							break;
						case 1:
							shuffleButton.setSelected(false);
							loopButton.setImageResource(R.drawable.svg_btn_repeat_one_normal);
							if(playLabelView != null){
								playLabelView.setText(getString(R.string.play));
							}
							repeatOne = true;
							break;
						case 3:
							shuffleButton.setSelected(true);
							loopButton.setImageResource(R.drawable.svg_btn_loop_selected);
							if(playLabelView != null){
								playLabelView.setText(getString(R.string.shuffle));
							}
							repeatOne = false;
							break;
						default:
							repeatOne = false;
							break;
					}
				}else if(device.deviceMode == 5){
					shuffleButton.setEnabled(false);
					loopButton.setEnabled(false);
				}
			}else if(DeviceUtils.isSonicCarrier(device.deviceType)){
				// SonicCarrier sets the loop icon from repeatMode and the shuffle highlight from
				// shuffleMode separately; the shuffle switch runs second, so its label wins, and
				// repeatOne is not changed.
				if(device.deviceMode == 2){
					switch(device.repeatMode){
						case 0:
							loopButton.setImageResource(R.drawable.svg_btn_loop_normal);
							if(playLabelView != null){
								playLabelView.setText(getString(R.string.play));
							}
							break;
						case 1:
							loopButton.setImageResource(R.drawable.svg_btn_repeat_one_normal);
							if(playLabelView != null){
								playLabelView.setText(getString(R.string.play));
							}
							break;
						case 2:
							loopButton.setImageResource(R.drawable.svg_btn_loop_selected);
							if(playLabelView != null){
								playLabelView.setText(getString(R.string.play));
							}
							break;
					}
					switch(device.shuffleMode){
						case 0:
							shuffleButton.setSelected(false);
							if(playLabelView != null){
								playLabelView.setText(getString(R.string.play));
							}
							break;
						case 1:
							shuffleButton.setSelected(true);
							if(playLabelView != null){
								playLabelView.setText(getString(R.string.shuffle));
							}
							break;
					}
				}else if(device.deviceMode == 5){
					shuffleButton.setEnabled(false);
					loopButton.setEnabled(false);
				}
			}else if(device.deviceMode == 2){
				switch(device.repeatMode){
					case 0:
						shuffleButton.setSelected(false);
						loopButton.setImageResource(R.drawable.svg_btn_loop_selected);
						if(playLabelView != null){
							playLabelView.setText(getString(R.string.play));
						}
						repeatOne = false;
						break;
					case 1:
						shuffleButton.setSelected(false);
						loopButton.setImageResource(R.drawable.svg_btn_repeat_one_normal);
						if(playLabelView != null){
							playLabelView.setText(getString(R.string.play));
						}
						repeatOne = true;
						break;
					case 3:
						shuffleButton.setSelected(true);
						loopButton.setImageResource(R.drawable.svg_btn_loop_selected);
						if(playLabelView != null){
							playLabelView.setText(getString(R.string.shuffle));
						}
						repeatOne = false;
						break;
					default:
						repeatOne = false;
						break;
				}
			}else if(device.deviceMode == 5){
				shuffleButton.setEnabled(false);
				loopButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Setup order: fetch the manager and device, record this fragment and device in preferences,
	 * bind views and listeners, then register for broadcasts; preference failures are printed and
	 * do not stop setup.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		try{
			PreferencesUtils.setLastPlaybackFragment(getActivity(), "AvatarConnect.USBPlaybackFragment");
			if(device != null){
				PreferencesUtils.saveDeviceInfo(getActivity(), device.deviceId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		initViews();
		setListeners();
		registerDeviceReceiver();
		try{
			// The toolbar belongs to the container two levels above this fragment's view; if it is
			// missing, toolbar stays null and the options menu path is used.
			View parent = (View) getView().getParent().getParent();
			if(parent != null){
				toolbar = (Toolbar) parent.findViewById(R.id.nowplaying_toolbar);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// When enabled, the shared duration helper's progress callback is forwarded onto
		// volumeHandler's thread before touching the view; it writes currentPosition rather than
		// the elapsed value it receives.
		if(MusicDurationHelper.enabled){
			durationHelper = MusicDurationHelper.getInstance();
			durationHelper.setListener(new MusicDurationHelper.ElapseListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onProgress(final int elapsed) {
					try{
						volumeHandler.post(new Runnable() {
							@Override
							public void run() {
								if(deviceManager != null && deviceManager.isConnected() && infoLine3View != null){
									infoLine3View.setText(Utils.formatDuration((int) currentPosition));
								}
							}
						});
					}catch(Exception e){
						e.printStackTrace();
					}
				}

				@Override
				public void onUpdate() {
				}

				@Override
				public void onComplete() {
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Prepares the menu right after inflating so the playlist item is visible with its icon on
	 * first show.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, null);
		inflater.inflate(R.menu.nowplaying_playlist, menu);
		optionsMenu = menu;
		if(optionsMenu != null){
			onPrepareOptionsMenu(optionsMenu);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_now_playing, container, false);
	}
	
	/**
	 * The playlist item toggles the music folder screen: if it is already in the main container
	 * the app goes back, otherwise it is shown; while disconnected any item shows the
	 * not-connected notice.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(deviceManager != null && deviceManager.isConnected()){
			switch(item.getItemId()){
				case R.id.nowplaying_playlistItem:
					if(getFragmentManager().findFragmentById(R.id.main_container) instanceof MusicFolderFragmentV2){
						MainActivity.goBack(getActivity());
						break;
					}
					MainActivity.showFragment(getActivity(), R.id.main_container, new MusicFolderFragmentV2(), MusicFolderFragmentV2.class.getName(), R.string.music);
					break;
			}
		}else{
			MainActivity.showDeviceNotConnected(getActivity());
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Undoes onResume: broadcasts, the position timer, the mini player hookup, the toolbar menu
	 * and the duration countdown are all released.
	 */
	@Override
	public void onPause() {
		super.onPause();
		unregisterDeviceReceiver();
		stopPositionTimer();
		releaseMiniPlayer();
		clearToolbarMenu();
		if(durationHelper != null){
			durationHelper.stopTimer();
		}
	}
	
	/**
	 * Without a toolbar the menu item also gets its music icon here; with a toolbar it is only
	 * made visible.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if(menu != null){
			if(toolbar == null){
				MenuItem item = menu.findItem(R.id.nowplaying_playlistItem);
				if(item != null){
					item.setVisible(true);
					item.setIcon(R.drawable.svg_btn_music);
				}
			}else{
				MenuItem item = menu.findItem(R.id.nowplaying_playlistItem);
				if(item != null){
					item.setVisible(true);
				}
			}
		}
	}
	
	/**
	 * The device is fetched again because it may have changed while paused, and initMiniPlayer
	 * runs before refreshView so the mini player gets the same refresh.
	 */
	@Override
	public void onResume() {
		super.onResume();
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		initMiniPlayer();
		registerDeviceReceiver();
		refreshView();
		updateSpeakerEffectState();
		setupToolbarMenu();
	}
	
	/**
	 * The roar button is highlighted only at roar level 4; every other level, including unknown
	 * ones, clears it.
	 */
	public void updateSpeakerEffectState(){
		switch(device.roarLevel){
			case 0:
				roarButton.setSelected(false);
				break;
			case 1:
				roarButton.setSelected(false);
				break;
			case 2:
				roarButton.setSelected(false);
				break;
			case 3:
				roarButton.setSelected(false);
				break;
			case 4:
				roarButton.setSelected(true);
				break;
			default:
				roarButton.setSelected(false);
				break;
		}
	}
	
	/**
	 * Modes 1 and 2 use the track title, falling back to the track name; mode 5 uses "---", modes
	 * 13 and 21 an empty string, and any other mode the unknown_track string; a null result
	 * becomes "".
	 */
	public String getTrackTitle(){
		String title = getResources().getString(R.string.unknown_track);
		if(device.deviceMode == 1){
			title = device.genericTrackTitle;
			if(title == null || title.isEmpty()){
				title = device.genericTrackName;
			}
		}else if(device.deviceMode == 2){
			title = device.genericTrackTitle;
			if(title == null || title.isEmpty()){
				title = device.genericTrackName;
			}
		}else if(device.deviceMode == 5){
			title = "---";
		}else if(device.deviceMode == 13 || device.deviceMode == 21){
			title = "";
		}
		return title == null ? "" : title;
	}
	
	public String getArtistName(){
		String artist = getResources().getString(R.string.unknown_artist);
		if(device.deviceMode == 1){
			artist = device.artist;
		}else if(device.deviceMode == 2){
			artist = device.artist;
		}else if(device.deviceMode == 5){
			artist = "";
		}else if(device.deviceMode == 13 || device.deviceMode == 21){
			artist = "";
		}
		// Unlike getTrackTitle, a null device.artist in modes 1 and 2 is returned as null.
		return artist;
	}
	
	/**
	 * While connected with an empty title, modes 1 and 2 get a fixed SD card or USB drive picture;
	 * otherwise the picture is looked up from device.genericAlbumArt.
	 */
	public int getAlbumArtResource(){
		if(getTrackTitle().isEmpty() && deviceManager.isConnected()){
			if(device.deviceMode == 1){
				return R.drawable.svg_bg_sd_card;
			}
			if(device.deviceMode == 2){
				return R.drawable.svg_bg_usb_drive;
			}
		}
		return SbxCardsManager.getBackgroundResource(device.genericAlbumArt);
	}
	
	/**
	 * Toolbar clicks are routed through onOptionsItemSelected so both menu paths behave the same.
	 */
	public void setupToolbarMenu(){
		if(toolbar != null){
			toolbar.inflateMenu(R.menu.nowplaying_playlist);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			updateToolbarMenu();
		}
	}
	
	/**
	 * Reached only from setupToolbarMenu after its null check, so toolbar is non-null here; the
	 * item is made visible, and the icon is set only in a branch where the first lookup already
	 * returned null.
	 */
	public void updateToolbarMenu(){
		MenuItem item = toolbar.getMenu().findItem(R.id.nowplaying_playlistItem);
		if(item == null){
			if(toolbar != null){
				Menu menu = toolbar.getMenu();
				if(menu != null){
					MenuItem playlistItem = menu.findItem(R.id.nowplaying_playlistItem);
					if(playlistItem != null){
						playlistItem.setVisible(true);
						playlistItem.setIcon(R.drawable.svg_btn_music);
					}
				}
			}
		}else{
			item.setVisible(true);
		}
	}
	
	/**
	 * Clearing the menu on pause stops the next onResume's inflateMenu from adding a second copy
	 * of the playlist item.
	 */
	public void clearToolbarMenu(){
		if(toolbar != null){
			toolbar.setOnMenuItemClickListener(null);
			Menu menu = toolbar.getMenu();
			if(menu != null){
				menu.clear();
			}
		}
	}

}
