/*
 * Runs a speaker level calibration using the phone microphone. A Handler steps through the
 * channels one by one. Each step asks the speaker, through the remote manager, to play a test tone
 * on one channel and starts a thread that records the microphone and measures it. When the signal
 * rises above a threshold, one averaged RMS value is stored and advanceStep schedules the next
 * channel. After the last channel, calculateLevels turns the stored values into level changes
 * relative to front left and sends them to the speaker. init must run first: it caches the device,
 * context and lists, and registers the receiver that records each channel's earlier level so
 * revertLevels can restore it.
 */
package com.fennolor.logic.sbxapplogic.CalibrationEngine.NewCalibration;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration;
import com.fennolor.logic.sbxapplogic.CalibrationEngine.Calibration;
import com.fennolor.logic.sbxapplogic.Log;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.Utils;
import com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager;

import java.util.ArrayList;

public class CalibrationManager {

	private static String TAG = "SbxAppLogic.CalibrationManager";
	/**
	 * Application context set by init and used to register and unregister the receiver, so init
	 * must run before either happens.
	 */
	private static Context appContext = null;

	/**
	 * Both set by init; most methods check deviceManager for null and send nothing to the speaker
	 * until init has run.
	 */
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	/**
	 * May be null; every callback below is guarded. Callbacks come from the handler thread, from
	 * the recording threads and from the receiver.
	 */
	private CalibrateListener listener;

	private static final Object lock = new Object();

	/**
	 * Keeps registerReceiver and unregisterReceiver paired, so repeated init or release calls
	 * never register or unregister the receiver twice.
	 */
	private boolean receiverRegistered = false;
	private MediaRecorder mediaRecorder;
	/**
	 * Shared recorder: each recording thread releases whatever is here and replaces it, and the
	 * stop methods stop and release it from other threads.
	 */
	private AudioRecord audioRecord;
	/**
	 * Reallocated by each recording thread. The start methods return this field right after
	 * starting their thread, which is usually before the thread has replaced it.
	 */
	private short[] audioBuffer;

	/**
	 * Every AudioRecord in this class records 16-bit mono PCM at this rate.
	 */
	private final int sampleRate = 44100;
	private final int highSampleRate = 96000;
	private boolean enabled = true;

	/**
	 * Filled by initAudioRecord. getMinBufferSize reports bytes, and the short array is given that
	 * same count.
	 */
	private int bufferSize;
	private short[] minBuffer;

	/**
	 * Running mean of per-buffer RMS values and the number of buffers in it; processAudio updates
	 * both and resets them when measuring starts.
	 */
	private float averageRms = 0;
	private int sampleCount = 0;

	// Ambient Noise
	private double ambientNoise = 0;
	/**
	 * dBFS peak a channel's recording must exceed before measuring begins. It starts at -25, and
	 * the ambient check replaces it with ambient noise plus 10. It is static, so it keeps the last
	 * value between runs.
	 */
	private static double levelThresholdDb = -25;
	/**
	 * An ambient peak above -20 dBFS aborts the run before any tone plays.
	 */
	private static double ambientThresholdDb = -20;
	/**
	 * A buffer whose peak is below -50 dBFS, including an all-zero buffer at negative infinity,
	 * stops the current channel's recording.
	 */
	private static int silenceThresholdDb = -50;

	// Main Process
	private boolean measuring = false;
	/**
	 * Loop condition of the level recording thread; stopRecording and release clear it to end the
	 * loop.
	 */
	private boolean recording = false;
	/**
	 * Loop condition of the meter thread started by startAudioRecording.
	 */
	private boolean audioRecording = false;
	/**
	 * True while the single ambient measurement is pending. Clearing it stops the ambient thread
	 * from scheduling the first channel.
	 */
	private boolean ambientChecking = false;
	private boolean flag = true;
	private long lastTime = 0;
	/**
	 * One AudioBufferItem per measured channel in the order measured. calculateLevels reads it and
	 * then clears it.
	 */
	private ArrayList<AudioBufferItem> audioItems = null;
	/**
	 * Number of items stored since measuring began; the level thread's loop ends once it reaches
	 * 1.
	 */
	private int measureCount = 0;
	/**
	 * Buffers processed since the channel's recording started; checkTimeout gives up at 10.
	 */
	private int callCount = 0;

	// Calibrate
	private int currentStep = -1;
	/**
	 * Rounds requested by startCalibration and rounds begun so far. roundIndex is incremented each
	 * time a round starts at MSG_STARTING.
	 */
	private int totalRounds = 1;
	private int roundIndex = 0;
	/**
	 * Read by isCalibrating. It is set by the handler and cleared on finish, stop, timeout,
	 * silence or loud ambient noise, but those clears mostly happen only when a listener is set.
	 */
	private boolean calibrating = false;

	// Sampling
	private Thread levelThread = null;
	private Thread ambientThread = null;
	private Thread audioThread = null;
	/**
	 * Samples obtained by the last ambient check; the level thread sizes its buffer from it.
	 */
	private long samplesRead = 0;

	// Previous values
	private ArrayList<CalibrationItem> previousLevels = null;
	/**
	 * Set once the TOP_RIGHT level report arrives; after that the receiver appends nothing more to
	 * previousLevels.
	 */
	private boolean levelsComplete = false;
	/**
	 * Holds the subwoofer's peak dB while it plays; calculateLevels then replaces it with a delta
	 * and finally a level.
	 */
	private double subwooferValue = 0;
	private ArrayList resultLevels = null;
	/**
	 * Widens the window, in the same units as the other channels' level changes, inside which the
	 * subwoofer's own measurement is used instead of the average.
	 */
	private double subwooferTolerance = 4;

	/**
	 * Single shared instance; only getInstance creates it.
	 */
	private static CalibrationManager instance = null;

	private Calibration calibration = null;

	/**
	 * Synchronized so two threads calling at once cannot each create an instance.
	 */
	public static synchronized CalibrationManager getInstance() {
		if (instance == null) {
			instance = new CalibrationManager();

			Log.info(TAG, "[CalibrationManager] Instantiated.");
		}
		return instance;
	}

	/**
	 * Progress and result callbacks. They may arrive on the handler's thread, a recording thread
	 * or the receiver's thread, so implementations that touch UI must switch threads themselves.
	 */
	public interface CalibrateListener {

		/**
		 * Receives a copy of the measured items taken before calculateLevels clears the list, or
		 * null if the list was gone.
		 */
		void onFinished(ArrayList<AudioBufferItem> itemsList);

		void onStopped();

		void onStarting();

		/**
		 * Receives the channel passed to stopTone; stops made through stopRecording or release
		 * pass 0.
		 */
		void onToneStopped(int channelID);

		void onChannelDb(int channelID, double db);

		void onChannelSet(int channelID);

		/**
		 * The subwoofer is always reported with 0 and 0 here; its real level is sent afterwards
		 * without this callback.
		 */
		void onChannelLevel(int channelID, float levelAdjustment,
				float finalLevelValue);

		/**
		 * The shown code sends status 0 with channel 0 and rms 0 after ten buffers without a
		 * measurement, status 0 with the channel and its peak dB on silence, and status 1 with
		 * channel 2 and rms 0 when ambient noise is too loud.
		 */
		void onStatus(int status, int channelID, double rms);

		/**
		 * Sent after every handler message. MSG_INIT reports channel -1, and an unknown message
		 * reports 0.
		 */
		void onProgress(int channelID, int round);

		void onChannelRms(int channelID, float rms);

		/**
		 * One peak dB per buffer read by the meter started with startAudioRecording.
		 */
		void onDecibelSample(double db);

		/**
		 * Only ever sent with true, when the TOP_RIGHT level report completes previousLevels.
		 */
		void onLevelsDone(boolean done);

		void onCalibrationStart();
	}

	/**
	 * Protected so callers go through getInstance.
	 */
	protected CalibrationManager() {
	}

	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that first calls getInstance. That thread must have a Looper, normally the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Stays 0 for unknown messages, which is then what onProgress reports.
			int currentChannel = 0;
			switch (msg.what) {
			// Zeroes the level of every enabled channel, then runs the ambient check. Its thread
			// calls advanceStep(-1), which schedules MSG_FL five seconds later.
			case MSG_INIT:
				calibrating = true;
				resetCalibrationValue(SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE
						.getValue());
				currentChannel = -1;
				startAmbientNoiseChecking();
				break;
			// Each channel case plays the tone and starts a recording thread. That thread's
			// processAudio calls advanceStep(currentStep) once the channel is measured, which
			// schedules the next case.
			case MSG_FL:
				currentChannel = SpeakerCalibration.CHANNELMASK.FRONT_LEFT
						.getValue();
				calibrating = true;

				setCalibrationTone(currentChannel);
				startLevelRecording(currentChannel);
				break;
			case MSG_FR:
				currentChannel = SpeakerCalibration.CHANNELMASK.FRONT_RIGHT
						.getValue();
				calibrating = true;

				setCalibrationTone(currentChannel);
				startLevelRecording(currentChannel);
				break;
			case MSG_FC:
				currentChannel = SpeakerCalibration.CHANNELMASK.FRONT_CENTER
						.getValue();
				calibrating = true;

				setCalibrationTone(currentChannel);
				startLevelRecording(currentChannel);
				break;
			case MSG_SUB:
				currentChannel = SpeakerCalibration.CHANNELMASK.SUBWOOFER
						.getValue();
				calibrating = true;

				setCalibrationTone(currentChannel);
				startLevelRecording(currentChannel);
				break;
			case MSG_RL:
				currentChannel = SpeakerCalibration.CHANNELMASK.REAR_LEFT
						.getValue();
				calibrating = true;

				setCalibrationTone(currentChannel);
				startLevelRecording(currentChannel);
				break;
			case MSG_RR:
				currentChannel = SpeakerCalibration.CHANNELMASK.REAR_RIGHT
						.getValue();
				calibrating = true;

				setCalibrationTone(currentChannel);
				startLevelRecording(currentChannel);
				break;
			case MSG_SL:
				currentChannel = SpeakerCalibration.CHANNELMASK.SIDE_LEFT
						.getValue();
				calibrating = true;

				setCalibrationTone(currentChannel);
				startLevelRecording(currentChannel);
				break;
			case MSG_SR:
				currentChannel = SpeakerCalibration.CHANNELMASK.SIDE_RIGHT
						.getValue();
				calibrating = true;

				setCalibrationTone(currentChannel);
				startLevelRecording(currentChannel);
				break;
			case MSG_TFL:
				currentChannel = SpeakerCalibration.CHANNELMASK.TOP_LEFT.getValue();
				calibrating = true;

				setCalibrationTone(currentChannel);
				startLevelRecording(currentChannel);
				break;
			case MSG_TFR:
				currentChannel = SpeakerCalibration.CHANNELMASK.TOP_RIGHT
						.getValue();
				calibrating = true;

				setCalibrationTone(currentChannel);
				startLevelRecording(currentChannel);
				break;
			default:
				break;
			}

			// Runs for every message, so the first channel reported here for a round is -1, coming
			// from MSG_INIT.
			if (listener != null) {
				listener.onProgress(currentChannel, roundIndex);
			}
		}
	};

	/**
	 * Step codes. The ten channel steps are numbered 0 to 9, which lets release and
	 * stopCalibrationProcess remove them all with a loop over 0..9.
	 */
	private static final int MSG_INIT = -2;
	/**
	 * Used only as an advanceStep argument and as the starting value of currentStep; the shown
	 * code never posts it as a message.
	 */
	private static final int MSG_STARTING = -1;
	private static final int MSG_FL = 0;
	private static final int MSG_FR = 1;
	private static final int MSG_FC = 2;
	private static final int MSG_SUB = 3;
	private static final int MSG_RL = 4;
	private static final int MSG_RR = 5;
	private static final int MSG_SL = 6;
	private static final int MSG_SR = 7;
	private static final int MSG_TFL = 8;
	private static final int MSG_TFR = 9;

	/**
	 * Marks a finished sequence in currentStep; it is removed from the queue but never posted.
	 */
	private static final int MSG_ENDING = -999;

	/**
	 * Prepares a recorder at the smallest buffer size. Any exception gives false, which init
	 * ignores. Each recording thread releases this recorder and builds its own.
	 */
	private synchronized boolean initAudioRecord() {
		try {
			bufferSize = AudioRecord.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			Log.debug(TAG, "BufferSize " + bufferSize);
			minBuffer = new short[bufferSize];
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					bufferSize);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Only REFRESH_CALIBRATION_RESULT is handled; the other actions in the filter fall through.
	 * The extra "UPDATE_CALIBRATION" array holds the operation at index 0 and the channel at index
	 * 1. A null action or a missing array throws and is caught, so the broadcast is ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (intent.getAction().equals(
						"com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT")) {
					Log.debug(TAG, "ACTION_REFRESH_CALIBRATION_RESULT");

					// Gets the data from the incoming Intent
					if (intent.getExtras() != null) {
						int[] data = intent.getExtras().getIntArray(
								"UPDATE_CALIBRATION");
						int operationID = data[0];
						int channelID = data[1];

						Log.debug(TAG,
								"[ACTION_REFRESH_CALIBRATION_RESULT] Operation "
										+ operationID);
						Log.debug(TAG,
								"[ACTION_REFRESH_CALIBRATION_RESULT] Channel "
										+ channelID);

						// For a GET_LEVEL report on an enabled channel, the device's current level
						// for that channel is appended to previousLevels as the value revertLevels
						// restores.
						if (operationID == SpeakerCalibration.OPERATIONS.GET_LEVEL
								.getValue()) {

							if (channelID == SpeakerCalibration.CHANNELMASK.FRONT_LEFT
									.getValue()) {
								if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.FRONT_LEFT
										.getValue())) {
									// Repeated reports for one channel each append again until
									// levelsComplete is set, so previousLevels can hold
									// duplicates.
									if (!levelsComplete) {
										CalibrationItem pDb = new CalibrationItem();
										pDb.channelID = SpeakerCalibration.CHANNELMASK.FRONT_LEFT
												.getValue();
										pDb.db = device.levelFrontLeft;
										previousLevels.add(pDb);
									}

								}
							} else if (channelID == SpeakerCalibration.CHANNELMASK.FRONT_RIGHT
									.getValue()) {
								if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.FRONT_RIGHT
										.getValue())) {
									if (!levelsComplete) {
										CalibrationItem pDb = new CalibrationItem();
										pDb.channelID = SpeakerCalibration.CHANNELMASK.FRONT_RIGHT
												.getValue();
										pDb.db = device.levelFrontRight;
										previousLevels.add(pDb);
									}
								}
							} else if (channelID == SpeakerCalibration.CHANNELMASK.FRONT_CENTER
									.getValue()) {
								if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.FRONT_CENTER
										.getValue())) {
									if (!levelsComplete) {
										CalibrationItem pDb = new CalibrationItem();
										pDb.channelID = SpeakerCalibration.CHANNELMASK.FRONT_CENTER
												.getValue();
										pDb.db = device.levelFrontCenter;
										previousLevels.add(pDb);
									}
								}
							} else if (channelID == SpeakerCalibration.CHANNELMASK.SUBWOOFER
									.getValue()) {
								if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.SUBWOOFER
										.getValue())) {
									if (!levelsComplete) {
										CalibrationItem pDb = new CalibrationItem();
										pDb.channelID = SpeakerCalibration.CHANNELMASK.SUBWOOFER
												.getValue();
										pDb.db = device.levelSubwoofer;

										previousLevels.add(pDb);
									}
								}
							} else if (channelID == SpeakerCalibration.CHANNELMASK.REAR_LEFT
									.getValue()) {
								if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.REAR_LEFT
										.getValue())) {
									if (!levelsComplete) {
										CalibrationItem pDb = new CalibrationItem();
										pDb.channelID = SpeakerCalibration.CHANNELMASK.REAR_LEFT
												.getValue();
										pDb.db = device.levelRearLeft;
										previousLevels.add(pDb);
									}
								}
							} else if (channelID == SpeakerCalibration.CHANNELMASK.REAR_RIGHT
									.getValue()) {
								if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.REAR_RIGHT
										.getValue())) {
									if (!levelsComplete) {
										CalibrationItem pDb = new CalibrationItem();
										pDb.channelID = SpeakerCalibration.CHANNELMASK.REAR_RIGHT
												.getValue();
										pDb.db = device.levelRearRight;
										previousLevels.add(pDb);
									}
								}
							} else if (channelID == SpeakerCalibration.CHANNELMASK.SIDE_LEFT
									.getValue()) {
								if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.SIDE_LEFT
										.getValue())) {
									if (!levelsComplete) {
										CalibrationItem pDb = new CalibrationItem();
										pDb.channelID = SpeakerCalibration.CHANNELMASK.SIDE_LEFT
												.getValue();
										pDb.db = device.levelSideLeft;
										previousLevels.add(pDb);
									}
								}
							} else if (channelID == SpeakerCalibration.CHANNELMASK.SIDE_RIGHT
									.getValue()) {
								if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.SIDE_RIGHT
										.getValue())) {
									if (!levelsComplete) {
										CalibrationItem pDb = new CalibrationItem();
										pDb.channelID = SpeakerCalibration.CHANNELMASK.SIDE_RIGHT
												.getValue();
										pDb.db = device.levelSideRight;
										previousLevels.add(pDb);
									}
								}

							} else if (channelID == SpeakerCalibration.CHANNELMASK.TOP_LEFT
									.getValue()) {
								if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.TOP_LEFT
										.getValue())) {
									if (!levelsComplete) {
										CalibrationItem pDb = new CalibrationItem();
										pDb.channelID = SpeakerCalibration.CHANNELMASK.TOP_LEFT
												.getValue();
										pDb.db = device.levelTopLeft;
										previousLevels.add(pDb);
									}
								}
							} else if (channelID == SpeakerCalibration.CHANNELMASK.TOP_RIGHT
									.getValue()) {
								if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.TOP_RIGHT
										.getValue())) {
									// TOP_RIGHT closes the set. If TOP_RIGHT is disabled,
									// levelsComplete is never set, onLevelsDone is never sent, and
									// later reports keep appending.
									if (!levelsComplete) {
										CalibrationItem pDb = new CalibrationItem();
										pDb.channelID = SpeakerCalibration.CHANNELMASK.TOP_RIGHT
												.getValue();
										pDb.db = device.levelTopRight;
										previousLevels.add(pDb);
										levelsComplete = true;

										if (listener != null) {
											listener.onLevelsDone(true);
										}
									}
								}
								// Logs the whole list after each TOP_RIGHT report, including
								// reports that arrive after the list is complete.
								for (int i = 0; i < previousLevels.size(); i++) {
									Log.debug(TAG, "mArrayListPrevLevel db "
											+ previousLevels.get(i).db
											+ " channel "
											+ previousLevels.get(i).channelID);
								}
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/* ******************************************************
	* dB to amplitude
	********************************************************* */
	private float dbToAmplitude(double db) {
		float amplitude = 0;
		try {
			amplitude = (float) Utils.dbToAmplitude(db);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return amplitude;
	}

	/* ******************************************************
	 * Compute Deltas
	 ********************************************************* */
	private double computeDelta(double firstValue, double currentValue) {
		double currentDelta = 0;
		double adjustedDelta = 0.0;
		double x = 0.0;
		try {
			x = currentValue + (adjustedDelta - firstValue);
			currentDelta = adjustedDelta - x;
			Log.debug(TAG, "**********************************************");
			Log.debug(TAG, "frontLeft " + firstValue);
			Log.debug(TAG, "target " + currentValue);
			Log.debug(TAG, "normalizeTarget " + x);
			Log.debug(TAG, "delta " + currentDelta);
		} catch (Exception e) {
			e.printStackTrace();
			currentDelta = 0;
		}
		return currentDelta;
	}

	/**
	 * Whether the channel (a CHANNELMASK value) is one of the active device's calibration
	 * channels.
	 */
	public boolean isChannelEnabled(int channelMask) {
		boolean channelEnabled = false;

		try {
			SbxDevice device = SbxDeviceManager.getInstance().getDevice();
			channelEnabled = (device.CALIBRATION_CHANNEL_MASK & (1 << channelMask)) != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return channelEnabled;
	}

	/* ******************************************************
	* Start Recording
	* In this method we are getting exact calibration channel volume and analyze it.
	********************************************************* */
	public synchronized short[] startLevelRecording(final int channelID) {
		short[] audioPacket = null;
		try {
			// These must be cleared before the thread starts, since the thread's loop and
			// processAudio read them right away.
			callCount = 0;
			recording = true;
			sampleCount = 0;
			averageRms = 0;
			measuring = false;
			measureCount = 0;

			levelThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (Thread.interrupted()) {
							return;
						}

						// Audio priority keeps buffer reads from falling behind the recorder.
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

						int minBufferSize = AudioRecord.getMinBufferSize(
								sampleRate, AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT);

						if (minBufferSize == AudioRecord.ERROR
								|| minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
							// Fallback when the size query fails: 44100 × 2 bytes, one second of
							// 16-bit mono.
							minBufferSize = sampleRate * (16 / 8);
						}

						// Sized from the last ambient read. A full 176000-sample read gives 176000
						// / 4 = 44000 samples, about one second at 44.1 kHz. Without an earlier
						// ambient check, samplesRead is 0, the buffer is empty, and processAudio
						// does nothing with it.
						int size = (int)samplesRead;
						if (samplesRead >= 176000) {
							size = size / 4;
						}

						audioBuffer = new short[size];

						// Releases the recorder left by init, the ambient check or the last
						// channel before making a new one.
						if (audioRecord != null) {
							audioRecord.release();
						}
						audioRecord = new AudioRecord(
								MediaRecorder.AudioSource.MIC, sampleRate,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

						// A recorder that fails to initialize is released and the thread ends
						// without a measurement, so no later step is scheduled.
						if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
							Log.debug(TAG, "Audio Record can't initialize!");
							audioRecord.release();
							return;
						}
						audioRecord.startRecording();
						Log.debug(TAG, "[recordContinousAudio] Start recording");

						int numOfShort = 0; // Number of samples read
						long shortsRead = 0;
						Log.debug(TAG, "mAudioBuffer.length " + audioBuffer.length);

						while (measureCount < 1 && recording) {
							numOfShort = audioRecord.read(audioBuffer, 0, audioBuffer.length);
							shortsRead += numOfShort;

							// After a short first read, reads continue at the next offset until a
							// quarter of the buffer is filled. With 44000 samples that stops at
							// 11000; the rest keeps what earlier reads left.
							if (shortsRead < audioBuffer.length){
								Log.debug(TAG, "checkpoint A shortsRead " + shortsRead + " mAudioBuffer.length " + audioBuffer.length);
								while(numOfShort > 0 && shortsRead > 0 && shortsRead < (audioBuffer.length / 4) ) {
									numOfShort =  audioRecord.read(audioBuffer, (int)shortsRead, numOfShort);
									shortsRead += numOfShort;
									Log.debug(TAG, "checkpoint B shortsRead " + shortsRead + " numberOfShort " + numOfShort);
								}
							}

							Log.debug(TAG, "[recordContinousAudio] numberOfShort " + numOfShort + " shortsRead " + shortsRead);

							int max = 0;

							// The peak is taken over the whole buffer, including any part this
							// pass did not fill.
							for (int i = 0; i < audioBuffer.length; i++) {
								max = Math.max(max, Math.abs(audioBuffer[i]));
							}

							// The peak is measured against 65535, so a full-scale 32767 sample
							// gives about -6 dB. A peak of 3277 gives 20·log10(0.05) ≈ -26 dB;
							// zero gives negative infinity.
							double db = max == 0 ? Double.NEGATIVE_INFINITY : 20 * Math.log10(max / 65535.0);
							Log.debug(TAG, "decibel " + db);

							// Get normalized value and process audio further
							processAudio(audioBuffer, audioBuffer.length, db, max, channelID);
						}

						if(!recording){
							Log.debug(TAG, "stop thread");
							levelThread.isInterrupted();

						}

						// Released here only while still recording. If stopRecording ended the
						// loop, it has already stopped and released the recorder.
						if (audioRecord != null && recording) {
							audioRecord.stop();
							audioRecord.release();
						}
						measuring = false;

						Log.info(TAG, String.format("Recording stopped. Samples read: %d", shortsRead));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			levelThread.start();

			audioPacket = audioBuffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return audioPacket;
	}

	/**
	 * Maps step numbers 0 to 9 to channel masks and asks the speaker to play the tone on that
	 * mask. Any other number leaves mask 0, the same request stopTone sends. Nothing is sent
	 * before init.
	 */
	private synchronized void setCalibrationTone(int channelID) {
		try {

			int channelMask = 0;
			if (deviceManager != null) {

				switch (channelID) {
				case 0:
					channelMask = (int) SpeakerCalibration.CHANNELMASK.FRONT_LEFT
							.getMask();
					break;
				case 1:
					channelMask = (int) SpeakerCalibration.CHANNELMASK.FRONT_RIGHT
							.getMask();
					break;
				case 2:
					channelMask = (int) SpeakerCalibration.CHANNELMASK.FRONT_CENTER
							.getMask();
					break;
				case 3:
					channelMask = (int) SpeakerCalibration.CHANNELMASK.SUBWOOFER
							.getMask();
					break;
				case 4:
					channelMask = (int) SpeakerCalibration.CHANNELMASK.REAR_LEFT
							.getMask();
					break;
				case 5:
					channelMask = (int) SpeakerCalibration.CHANNELMASK.REAR_RIGHT
							.getMask();
					break;
				case 6:
					channelMask = (int) SpeakerCalibration.CHANNELMASK.SIDE_LEFT
							.getMask();
					break;
				case 7:
					channelMask = (int) SpeakerCalibration.CHANNELMASK.SIDE_RIGHT
							.getMask();
					break;
				case 8:
					channelMask = (int) SpeakerCalibration.CHANNELMASK.TOP_LEFT
							.getMask();
					break;
				case 9:
					channelMask = (int) SpeakerCalibration.CHANNELMASK.TOP_RIGHT
							.getMask();
					break;
				default:
					break;
				}

				Log.debug(TAG, "channelID " + channelID + " channelmask "
						+ channelMask);

				deviceManager.getRemoteManager().sendSpeakerCalibration(
						SpeakerCalibration.OPERATIONS.SET_CALIBRATION_TONE
								.getValue(), channelMask, 1000, 10000, 0);

				if (listener != null) {
					listener.onChannelSet(channelID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs appContext from init. The flag keeps repeated calls from registering the same receiver
	 * twice.
	 */
	private void registerReceiver() {
		// Register for the particular broadcast based on ACTION string
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DATASTORE");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
			appContext.registerReceiver(receiver, filter);
		}
		receiverRegistered = true;
	}

	/**
	 * Unregisters only when registered, since unregistering a receiver that is not registered
	 * throws.
	 */
	private void unregisterReceiver() {
		if (receiverRegistered) {
			appContext.unregisterReceiver(receiver);
		}
		receiverRegistered = false;
	}

	/**
	 * Stops and releases the shared recorder. An exception from stop is caught and returns false.
	 */
	private synchronized boolean releaseAudioRecord() {
		try {
			if (audioRecord != null) {

				audioRecord.stop();
				audioRecord.release();
				mediaRecorder = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Turns each channel's measured RMS dB into a level change relative to front left. The change
	 * is added to the device's current level, clamped to device.minLevelSupported..maxLevel and sent. The
	 * subwoofer is set separately afterwards from its stored peak dB.
	 */
	private synchronized void calculateLevels() {
		try {

			Log.debug(TAG, "calculateLevelForEachChannel");

			double frontLeftDb = 0;

			// frontLeftDb is taken when the front left item is reached. Each item's delta is
			// frontLeftDb minus its RMS dB, so with front left at -30 and front right at -27,
			// front right gets -3. Items before front left are compared against 0.
			for (int i = 0; i < audioItems.size(); i++) {
				if (audioItems.get(i).channelID == SpeakerCalibration.CHANNELMASK.FRONT_LEFT
						.getValue()) {
					frontLeftDb = audioItems.get(i).rmsDb;
				}
				double delta = computeDelta(frontLeftDb, audioItems.get(i).rmsDb);
				audioItems.get(i).setDeltaDb(delta);
			}

			double min = 0;
			double max = 0;

			if (deviceManager != null) {

				Log.debug(TAG, "Result**********************************************************");
				double currentDelta;
				int currentID;

				resultLevels = new ArrayList();

				for (int i = 0; i < audioItems.size(); i++) {

					currentID = audioItems.get(i).channelID;
					// The delta is rounded and converted through dbToAmplitude, and the result is
					// added to the device's stored level for that channel.
					currentDelta = Utils.round(audioItems.get(i).deltaDb);
					double roundingDelta = currentDelta;
					float deltaInLevel = dbToAmplitude(currentDelta);
					float finalLevelValue = 0;

					// Entries whose list position equals SUBWOOFER's value are kept out of the min
					// and max range and out of resultLevels. Because min and max start at 0, the
					// range always includes 0.
					if (i != SpeakerCalibration.CHANNELMASK.SUBWOOFER.getValue()) {
						max = Math.max(max, deltaInLevel);
						min = Math.min(min, deltaInLevel);
						resultLevels.add(deltaInLevel);

					}

					// The device field takes the sum before clamping; only the value sent below is
					// clamped to the supported range.
					if (currentID == SpeakerCalibration.CHANNELMASK.FRONT_LEFT
							.getValue()) {
						finalLevelValue = deltaInLevel + device.levelFrontLeft;
						device.levelFrontLeft = finalLevelValue;
					} else if (currentID == SpeakerCalibration.CHANNELMASK.FRONT_RIGHT
							.getValue()) {
						finalLevelValue = deltaInLevel + device.levelFrontRight;
						device.levelFrontRight = finalLevelValue;
					} else if (currentID == SpeakerCalibration.CHANNELMASK.FRONT_CENTER
							.getValue()) {
						finalLevelValue = deltaInLevel + device.levelFrontCenter;
						device.levelFrontCenter = finalLevelValue;
					} else if (currentID == SpeakerCalibration.CHANNELMASK.SUBWOOFER
							.getValue()) {
						finalLevelValue = 0;
					} else if (currentID == SpeakerCalibration.CHANNELMASK.SIDE_LEFT
							.getValue()) {
						finalLevelValue = deltaInLevel + device.levelSideLeft;
						device.levelSideLeft = finalLevelValue;
					} else if (currentID == SpeakerCalibration.CHANNELMASK.SIDE_RIGHT
							.getValue()) {
						finalLevelValue = deltaInLevel + device.levelSideRight;
						device.levelSideRight = finalLevelValue;
					} else if (currentID == SpeakerCalibration.CHANNELMASK.REAR_LEFT
							.getValue()) {
						finalLevelValue = deltaInLevel + device.levelRearLeft;
						device.levelRearLeft = finalLevelValue;
					} else if (currentID == SpeakerCalibration.CHANNELMASK.REAR_RIGHT
							.getValue()) {
						finalLevelValue = deltaInLevel + device.levelRearRight;
						device.levelRearRight = finalLevelValue;
					} else if (currentID == SpeakerCalibration.CHANNELMASK.TOP_LEFT
							.getValue()) {
						finalLevelValue = deltaInLevel + device.levelTopLeft;
						device.levelTopLeft = finalLevelValue;
					} else if (currentID == SpeakerCalibration.CHANNELMASK.TOP_RIGHT
							.getValue()) {
						finalLevelValue = deltaInLevel + device.levelTopRight;
						device.levelTopRight = finalLevelValue;
					}

					if (finalLevelValue > device.maxLevelSupported) {
						finalLevelValue = device.maxLevelSupported;
					}

					if (finalLevelValue < device.minLevelSupported) {
						finalLevelValue = device.minLevelSupported;
					}

					// The subwoofer is not sent here; it is reported as 0, 0 and set after the
					// loop.
					if (currentID != SpeakerCalibration.CHANNELMASK.SUBWOOFER
							.getValue()) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(),
								currentID, finalLevelValue);
					} else {
						deltaInLevel = 0;
						finalLevelValue = 0;
					}

					Log.debug(TAG, "[channel ID] " + audioItems.get(i).channelID
							+ " [RMS Db] " + audioItems.get(i).rmsDb
							+ " [deltaDB] " + audioItems.get(i).deltaDb
							+ " [roundingDelta] " + roundingDelta
							+ " [LevelAdjustment] " + deltaInLevel
							+ " [finalLevelValue] " + finalLevelValue);

					if (listener != null) {
						listener.onChannelLevel(currentID, deltaInLevel,
								finalLevelValue);
					}
				}

				try {
					// Rear channels and the subwoofer are left out, so this is the mean of the
					// seven other stored levels.
					double sum = device.levelFrontLeft + device.levelFrontRight + device.levelFrontCenter
							+ device.levelSideLeft + device.levelSideRight + device.levelTopLeft
							+ device.levelTopRight;
					double average = sum / 7;

					Log.debug(TAG, "sum " + sum);
					Log.debug(TAG, "average " + average);
					Log.debug(TAG, "minAmp " + min);
					Log.debug(TAG, "maxAmp " + max);

					Log.debug(TAG, "before mSubwooferValue " + subwooferValue);
					// Turns the stored subwoofer peak into a delta against front left's RMS dB:
					// front left -30 with a subwoofer peak of -26 gives -4.
					subwooferValue = computeDelta(frontLeftDb, subwooferValue);
					Log.debug(TAG, "after mSubwooferValue " + subwooferValue);

					// The subwoofer's own delta is used only inside the window around the other
					// channels' changes. With min -2, max 3 and tolerance 4, any value between -6
					// and 7 is kept, and -4 passes. Otherwise the average of the other levels is
					// sent instead.
					if ((subwooferValue > min - subwooferTolerance)
							&& (subwooferValue < max + subwooferTolerance)) {

						Log.debug(TAG,
								"setLevel for subwoofer before mSubwooferValue "
										+ subwooferValue);

						if (subwooferValue > device.maxLevelSupported) {
							subwooferValue = device.maxLevelSupported;
						}

						if (subwooferValue < device.minLevelSupported) {
							subwooferValue = device.minLevelSupported;
						}
						subwooferValue = Utils.round(subwooferValue);
						subwooferValue = dbToAmplitude(subwooferValue);
						device.levelSubwoofer = (float) subwooferValue;
						deviceManager
								.getRemoteManager()
								.setSpeakerCalibrationValue(SpeakerCalibration.OPERATIONS.SET_LEVEL
										.getValue(),
										audioItems.get(
												SpeakerCalibration.CHANNELMASK.SUBWOOFER
														.getValue()).channelID,
										(float) subwooferValue);

						Log.debug(TAG, "setLevel for subwoofer mSubwooferValue "
								+ subwooferValue);

					} else {
						Log.debug(TAG,
								"setLevel for subwoofer before average "
										+ average);

						if (average > device.maxLevelSupported) {
							average = device.maxLevelSupported;
						}

						if (average < device.minLevelSupported) {
							average = device.minLevelSupported;
						}

						average = Utils.round(average);
						average = dbToAmplitude(average);
						device.levelSubwoofer = (float) average;
						deviceManager
								.getRemoteManager()
								.setSpeakerCalibrationValue(SpeakerCalibration.OPERATIONS.SET_LEVEL
										.getValue(),
										audioItems.get(
												SpeakerCalibration.CHANNELMASK.SUBWOOFER
														.getValue()).channelID,
										(float) average);

						Log.debug(TAG, "setLevel for subwoofer average " + average);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Cleared so the next round starts with an empty list. The copy passed to
				// onFinished is taken before this method is called.
				if (audioItems != null) {
					audioItems.clear();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// If it does not take samples after ten times, stopping calibrating
	private synchronized void checkTimeout() {
		try {
			callCount++;
			if (callCount >= 10) {
				if (listener != null) {
					calibrating = false;
					listener.onStatus(0, 0, 0);
				}

				stopRecording();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* ******************************************************
	* Audio decibel processing
	********************************************************* */
	private synchronized int processAudio(short[] values, int length,
			double db, int decibel, int channelID) {
		int count = 0;

		if (values != null && length != 0) {
			float currentAmp = computeRms(values, values.length);
			// Running mean: with a mean of 0.1 over 2 buffers and a new 0.4, it becomes (2×0.1 +
			// 0.4) / 3 = 0.2.
			averageRms = (sampleCount * averageRms + currentAmp)
					/ (sampleCount + 1);
			sampleCount++;

			checkTimeout();

			if (measuring) {

				measureCount++;

				float averageAmp = averageRms;

				Log.debug(TAG, "averageAmp " + averageAmp
						+ " mAverageRMSvalue " + averageRms);

				// 20·log10 of a linear amplitude scaled so full scale is 1; an RMS of 0.1 gives
				// -20 dB.
				double averageDb = 20 * Math.log10(averageAmp);

				if (audioItems != null) {
					AudioBufferItem item = new AudioBufferItem();
					item.channelID = channelID;
					item.rmsValue = averageRms;
					item.decibel = decibel;
					item.dbValue = db;
					item.rmsDb = averageDb;
					audioItems.add(item);

					Log.debug(TAG, "item added channelID " + channelID);

					if (listener != null) {
						listener.onChannelDb(channelID, averageDb);
						listener.onChannelRms(channelID, averageRms);
					}

					// Runs on the recording thread; the next channel is posted to the handler from
					// here.
					advanceStep(currentStep);
				}
			}

			double dbValue = db;

			// The subwoofer's peak is kept for calculateLevels, and dbValue is forced to 0, which
			// is above any threshold the code sets. The subwoofer therefore starts measuring on
			// its first buffer and never takes the silence branch.
			if (channelID == SpeakerCalibration.CHANNELMASK.SUBWOOFER
					.getValue()) {
				Log.debug(TAG, "is subwoofer , store value first !!");
				subwooferValue = dbValue;
				dbValue = 0;
			}

			Log.debug(TAG, "dbValue " + dbValue + " THRESHOLD " + levelThresholdDb);

			if (dbValue > levelThresholdDb) {
				if (!measuring) {
					Log.debug(TAG, "mTimerMeasureLevelPlaytime");
					measuring = true;
					averageRms = 0;
					sampleCount = 0;
					measureCount = 0;
				}
			}

			double averageDecibel = 20 * Math.log10(averageRms);
			Log.debug(TAG, "currentRMSValue " + currentAmp
					+ " mAverageRMSvalue " + averageRms
					+ " averageDecibel " + averageDecibel + " dbValue " + dbValue + " amp " + decibel);

			// Tested on every buffer, including the one just stored, so a buffer whose peak is
			// below -50 dB ends the channel even after it was measured.
			if(dbValue < silenceThresholdDb) {
				if (listener != null) {
					calibrating = false;
					listener.onStatus(0, channelID, dbValue);
				}
				stopRecording();
			}

			Log.debug(TAG, " count " + measureCount);
			count = measureCount;
		}
		return count;
	}

	/* ******************************************************
	* RMS Algorithm
	********************************************************* */
	public synchronized float computeRms(short[] values, int length) {
		float rootMeanSquare = 0;
		int ii = 0;

		if (values != null && length != 0) {
			try {
				float currentAmplitude = 0;
				float sum = 0;

				for (ii = 0; ii < length; ii = ii + 2) {
					currentAmplitude = Utils.roundToFloat(values[ii] / 32768.0);

					sum += (currentAmplitude * currentAmplitude);
				}

				int avgSamples = length / 2;
				float meanSquare = sum / avgSamples;
				rootMeanSquare = Utils.roundToFloat(Math.sqrt(meanSquare));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rootMeanSquare;
	}

	/* ******************************************************
	* Start Calibration Process
	********************************************************* */
	public synchronized void startCalibration(int rounds) {

		Log.debug(TAG, "startCalibrationProcess");
		totalRounds = rounds;
		roundIndex = 0;

		if (audioItems != null) {
			audioItems.clear();
		}

		// Starts the calibration process
		if (handler != null) {
			handler.removeMessages(MSG_INIT);
			handler.sendEmptyMessage(MSG_INIT);
		}

		if (listener != null) {
			listener.onCalibrationStart();
		}
	}

	/**
	 * Sends SET_MODE with the given mode and flag; does nothing before init.
	 */
	public void setMode(int calibrationMode, int muteActiveAudio) {
		if (deviceManager != null) {
			deviceManager
					.getRemoteManager()
					.setSpeakerCalibrationValue(SpeakerCalibration.OPERATIONS.SET_MODE.getValue(),
							calibrationMode, muteActiveAudio);
		}
	}

	/* ******************************************************
	* Initialize Calibration Manager
	********************************************************* */
	public void init(Context ctx) {

		Log.debug(TAG, "init");

		deviceManager = SbxDeviceManager.getInstance();
		device = deviceManager.getDevice();
		appContext = ctx.getApplicationContext();

		initAudioRecord();

		// Fresh lists on every init, so levels gathered by an earlier init are dropped.
		audioItems = new ArrayList<AudioBufferItem>();
		previousLevels = new ArrayList<CalibrationItem>();

		registerReceiver();

		setMode(SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue(),
				SpeakerCalibration.CALIBRATIONFLAG.MUTE_ACTIVE_AUDIO.getValue());
		// The speaker reports each channel's level when asked; the receiver keeps them.
		deviceManager.getRemoteManager().requestCalibrationResult(SbxRemoteManager.CALIBRATION_LEVEL);

		levelsComplete = false;
	}

	public void setListener(CalibrateListener l) {
		this.listener = l;
	}

	/**
	 * The automatic calibration of the first calibration page and of the developer pages, which
	 * works out both levels and delays.
	 */
	public synchronized Calibration getCalibration() {
		if (calibration == null) {
			calibration = new Calibration();
		}
		return calibration;
	}

	/** Starts a run of that calibration (Calibration.start). */
	public void startCalibration(int toneDuration, int channelCount, boolean applyResults, int interval,
			int ambientThreshold, int thresholdBuffer) {
		// All six arguments go to Calibration.start unchanged; this path shares none of this
		// class's recording state.
		getCalibration().start(toneDuration, channelCount, applyResults, interval, ambientThreshold, thresholdBuffer);
	}

	/** Stops the run of that calibration. */
	public void stopCalibration() {
		getCalibration().stop();
	}

	/**
	 * Readies the speaker for a run of that calibration: level calibration mode with the audio
	 * that plays muted, and the results of the target (SbxRemoteManager.CALIBRATION_*) that the
	 * app holds dropped.
	 */
	public void prepareCalibration(int target) {
		SbxDeviceManager manager = SbxDeviceManager.getInstance();
		SbxDevice device = manager.getDevice();
		// The speaker is switched to level calibration mode before the stored results are dropped.
		manager.getRemoteManager().setSpeakerCalibrationValue(SpeakerCalibration.OPERATIONS.SET_MODE.getValue(),
				SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue(),
				SpeakerCalibration.CALIBRATIONFLAG.MUTE_ACTIVE_AUDIO.getValue());
		if ((target & SbxRemoteManager.CALIBRATION_LEVEL) != 0) {
			// The result lists are locked on themselves, so other code that also locks them sees
			// either the old contents or an empty list, never a partial clear.
			synchronized (device.CALIBRATION_RESULT_LEVEL) {
				device.CALIBRATION_RESULT_LEVEL.clear();
			}
		}
		if ((target & SbxRemoteManager.CALIBRATION_DELAY) != 0) {
			synchronized (device.CALIBRATION_RESULT_DELAY) {
				device.CALIBRATION_RESULT_DELAY.clear();
			}
		}
	}

	/** Makes the channel (a CHANNELMASK value) one of the active device's calibration channels, or not. */
	public void setChannelEnabled(int channel, boolean enabled) {
		SbxDevice device = SbxDeviceManager.getInstance().getDevice();
		if (enabled) {
			// Channel 2 sets or clears bit value 4 in the mask that isChannelEnabled reads.
			device.CALIBRATION_CHANNEL_MASK |= 1 << channel;
		} else {
			device.CALIBRATION_CHANNEL_MASK &= ~(1 << channel);
		}
	}

	/* ******************************************************
	* Release Calibration Manager
	********************************************************* */
	public void release() {

		Log.debug(TAG, "release");

		if (audioItems != null) {
			audioItems.clear();
			audioItems = null;
		}

		if (previousLevels != null) {
			previousLevels.clear();
			previousLevels = null;
		}

		if (handler != null) {
			handler.removeMessages(MSG_INIT);
			handler.removeMessages(MSG_STARTING);
			handler.removeMessages(MSG_ENDING);

			// Removes the ten channel steps, numbered 0 to 9.
			for (int i = 0; i < 10; i++) {
				handler.removeMessages(i);
			}
		}

		// Clearing these ends the loops of the level and meter threads at their next check.
		recording = false;
		audioRecording = false;
		ambientChecking = false;

		try {

			if (ambientThread != null) {
				ambientThread.isInterrupted();
			}

			if (levelThread != null) {
				levelThread.isInterrupted();
			}

			if (audioThread != null) {
				audioThread.isInterrupted();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		releaseAudioRecord();
		unregisterReceiver();

		setMode(
				SpeakerCalibration.CALIBRATIONMODE.NOT_CALIBRATION_MODE.getValue(), 0);

		stopTone(0);
		levelsComplete = false;
	}

	/**
	 * Sends 0 as the delay or the level, depending on the mode, for each enabled channel in turn.
	 * Any other mode value sends nothing.
	 */
	public synchronized void resetCalibrationValue(int calibrationMode) {
		try {
			Log.debug(TAG, "resetCalibrationValue");

			if (deviceManager != null) {

				// reset delay
				if (calibrationMode == SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_DELAY_MODE
						.getValue()) {

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.FRONT_LEFT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(),
								SpeakerCalibration.CHANNELMASK.FRONT_LEFT.getValue(),
								0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.FRONT_RIGHT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(),
								SpeakerCalibration.CHANNELMASK.FRONT_RIGHT
										.getValue(), 0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.FRONT_CENTER
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(),
								SpeakerCalibration.CHANNELMASK.FRONT_CENTER
										.getValue(), 0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.SUBWOOFER
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(),
								SpeakerCalibration.CHANNELMASK.SUBWOOFER.getValue(),
								0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.SIDE_LEFT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(),
								SpeakerCalibration.CHANNELMASK.SIDE_LEFT.getValue(),
								0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.SIDE_RIGHT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(),
								SpeakerCalibration.CHANNELMASK.SIDE_RIGHT.getValue(),
								0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.REAR_LEFT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(),
								SpeakerCalibration.CHANNELMASK.REAR_LEFT.getValue(), 0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.REAR_RIGHT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(),
								SpeakerCalibration.CHANNELMASK.REAR_RIGHT.getValue(),
								0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.TOP_LEFT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(),
								SpeakerCalibration.CHANNELMASK.TOP_LEFT.getValue(), 0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.TOP_RIGHT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(),
								SpeakerCalibration.CHANNELMASK.TOP_RIGHT.getValue(),
								0.0F);
					}

				} else if (calibrationMode == SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE
						.getValue()) {

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.FRONT_LEFT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(),
								SpeakerCalibration.CHANNELMASK.FRONT_LEFT.getValue(),
								0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.FRONT_RIGHT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(),
								SpeakerCalibration.CHANNELMASK.FRONT_RIGHT
										.getValue(), 0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.FRONT_CENTER
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(),
								SpeakerCalibration.CHANNELMASK.FRONT_CENTER
										.getValue(), 0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.SUBWOOFER
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(),
								SpeakerCalibration.CHANNELMASK.SUBWOOFER.getValue(), 0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.SIDE_LEFT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(),
								SpeakerCalibration.CHANNELMASK.SIDE_LEFT.getValue(), 0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.SIDE_RIGHT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(),
								SpeakerCalibration.CHANNELMASK.SIDE_RIGHT.getValue(),
								0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.REAR_LEFT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(),
								SpeakerCalibration.CHANNELMASK.REAR_LEFT.getValue(), 0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.REAR_RIGHT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(),
								SpeakerCalibration.CHANNELMASK.REAR_RIGHT.getValue(),
								0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.TOP_LEFT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(),
								SpeakerCalibration.CHANNELMASK.TOP_LEFT.getValue(), 0.0F);
					}

					if (isChannelEnabled(SpeakerCalibration.CHANNELMASK.TOP_RIGHT
							.getValue())) {
						deviceManager.getRemoteManager().setSpeakerCalibrationValue(
								SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(),
								SpeakerCalibration.CHANNELMASK.TOP_RIGHT.getValue(), 0.0F);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Level mode clears the level results and delay mode the delay results, locally and on the
	 * speaker; any other value clears both. Nothing happens before init, because device is null.
	 */
	public synchronized void clearCalibrationData(int type) {

		try {
			if (device != null) {
				if (type == SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE
						.getValue()) {
					synchronized (device.CALIBRATION_RESULT_LEVEL) {
						device.CALIBRATION_RESULT_LEVEL.clear();
					}

					deviceManager.getRemoteManager().clearSpeakerCalibration(SbxRemoteManager.CALIBRATION_LEVEL);
				} else if (type == SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_DELAY_MODE
						.getValue()) {
					synchronized (device.CALIBRATION_RESULT_DELAY) {
						device.CALIBRATION_RESULT_DELAY.clear();
					}

					deviceManager.getRemoteManager().clearSpeakerCalibration(SbxRemoteManager.CALIBRATION_DELAY);
				} else {
					synchronized (device.CALIBRATION_RESULT_LEVEL) {
						device.CALIBRATION_RESULT_LEVEL.clear();
					}

					synchronized (device.CALIBRATION_RESULT_DELAY) {
						device.CALIBRATION_RESULT_DELAY.clear();
					}

					deviceManager.getRemoteManager().clearSpeakerCalibration(SbxRemoteManager.CALIBRATION_ALL);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unsynchronized read of a flag that the handler and the recording threads write.
	 */
	public boolean isCalibrating() {
		Log.debug(TAG, "isCalibrating " + calibrating);
		return calibrating;
	}

	/**
	 * Stops a run at any point: the ambient check if pending, then the recording and tone. It also
	 * drops measured items, resets the step and round, and removes every queued step so no later
	 * channel starts.
	 */
	public synchronized void stopCalibrationProcess() {

		Log.debug(TAG, "stopCalibrationProcess");
		if (ambientChecking) {
			stopAmbientNoiseChecking();
		}

		stopRecording();

		if (audioItems != null) {
			audioItems.clear();
		}

		currentStep = -1;

		if (listener != null) {
			calibrating = false;
			listener.onStopped();
		}

		roundIndex = 0;

		if (handler != null) {
			handler.removeMessages(MSG_INIT);
			handler.removeMessages(MSG_STARTING);
			handler.removeMessages(MSG_ENDING);

			for (int i = 0; i < 10; i++) {
				handler.removeMessages(i);
			}
		}
	}

	/**
	 * Sends the tone request with mask 0, which ends the tone on all channels. The channel ID is
	 * only passed on to the listener.
	 */
	public synchronized void stopTone(int channelID) {
		try {
			if (deviceManager != null) {
				deviceManager.getRemoteManager().sendSpeakerCalibration(
						SpeakerCalibration.OPERATIONS.SET_CALIBRATION_TONE
								.getValue(), 0, 1000, 10000, 0);
			}

			if (listener != null) {
				listener.onToneStopped(channelID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes one ambient reading before the first tone. If the peak exceeds -20 dB the run ends
	 * with status 1. Otherwise the level threshold becomes the peak plus 10 and the first channel
	 * is scheduled. For example, ambient at -40 gives a threshold of -30.
	 */
	public synchronized short[] startAmbientNoiseChecking() {
		short[] audioPacket = null;
		try {
			ambientChecking = true;

			ambientNoise = 0;
			ambientThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (Thread.interrupted()) {
							return;
						}

						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

						int minBufferSize = AudioRecord.getMinBufferSize(
								sampleRate, AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
						Log.debug(TAG, " min buffer size " + minBufferSize);

						if (minBufferSize == AudioRecord.ERROR
								|| minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
							minBufferSize = sampleRate * (16 / 8);
						}

						// 176000 samples is about four seconds at 44.1 kHz; this local shadows the
						// bufferSize field.
						int bufferSize = 176000;

						audioBuffer = new short[bufferSize];

						if (audioRecord != null) {
							audioRecord.release();
						}
						audioRecord = new AudioRecord(
								MediaRecorder.AudioSource.MIC, sampleRate,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

						if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
							Log.debug(TAG, "Audio Record can't initialize!");
							audioRecord.release();
							return;
						}
						audioRecord.startRecording();
						Log.debug(TAG,
								"[StartAmbientNoiseChecking] Start recording");

						int numOfShort = 0; // Number of samples read
						long shortsRead = 0;

						Log.debug(TAG, "mAudioBuffer.length " + audioBuffer.length);

						// a single measurement of the ambient noise
						if (ambientChecking) {
							numOfShort = audioRecord.read(audioBuffer, 0,audioBuffer.length);
							shortsRead += numOfShort;

							if (shortsRead < audioBuffer.length){
								Log.debug(TAG, "checkpoint A shortsRead " + shortsRead + " mAudioBuffer.length " + audioBuffer.length);
								// Unlike the level thread, a short read here is topped up until
								// the whole buffer is filled.
								while(numOfShort > 0 && shortsRead > 0 && shortsRead < (audioBuffer.length)) {
									numOfShort =  audioRecord.read(audioBuffer, (int)shortsRead, numOfShort);
									shortsRead += numOfShort;
									Log.debug(TAG, "checkpoint B shortsRead " + shortsRead + " numberOfShort " + numOfShort);
								}
							}

							Log.debug(TAG, "numberOfShort " + numOfShort + " shortsRead " + shortsRead);

							// Used by the next level recording to size its buffer.
							samplesRead = shortsRead;

							int max = 0;

							for (int i = 0; i < audioBuffer.length; i++) {
								max = Math.max(max, Math.abs(audioBuffer[i]));
							}

							Log.debug(TAG, "max = " + max);
							double mAmbientNoise = max == 0 ? Double.NEGATIVE_INFINITY : 20 * Math.log10(max / 65535.0);
							ambientNoise = mAmbientNoise;
							Log.debug(TAG, "mAmbientNoise " + mAmbientNoise);

							// No step is scheduled in this branch, so the run stays here until it
							// is stopped. calibrating is cleared only when a listener is set.
							if (ambientNoise > ambientThresholdDb) {
								if (listener != null) {
									calibrating = false;
									listener.onStatus(1, 2, 0);
								}
							} else {

								// Checked again because stopAmbientNoiseChecking may have run
								// during the long read; if it did, no channel is scheduled.
								if (ambientChecking) {
									levelThresholdDb = ambientNoise + 10;
									Log.debug(TAG,"THRESHOLD updated "+ levelThresholdDb);
									currentStep = -1;
									advanceStep(currentStep);
								}
							}
						}

						// If ambientChecking was cleared, stopAmbientNoiseChecking already stopped
						// and released the recorder.
						if (audioRecord != null && ambientChecking) {
							audioRecord.stop();
							audioRecord.release();
						}

						ambientChecking = false;

						Log.info(TAG,
								String.format(
										"Recording stopped. Samples read: %d",
										shortsRead));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			ambientThread.start();

			audioPacket = audioBuffer;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return audioPacket;
	}

	/**
	 * Clearing the flag before the recorder is stopped lets the ambient thread see the stop once
	 * its read returns.
	 */
	public synchronized void stopAmbientNoiseChecking() {
		try {
			Log.debug(TAG, "stopAmbientNoiseChecking");

			ambientNoise = 0;
			ambientChecking = false;

			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Continuous microphone meter: reads 44000-sample buffers, about one second each, and reports
	 * each buffer's peak dB through onDecibelSample until stopAudioRecording.
	 */
	public synchronized short[] startAudioRecording() {
		short[] audioPacket = null;

		try {
			audioRecording = true;

			audioThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (Thread.interrupted()) {
							return;
						}

						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

						int minBufferSize = AudioRecord.getMinBufferSize(
								sampleRate, AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT);

						if (minBufferSize == AudioRecord.ERROR
								|| minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
							minBufferSize = sampleRate * (16 / 8);
						}

						int bufferSize = 44000;
						audioBuffer = new short[bufferSize];

						if (audioRecord != null) {
							audioRecord.release();
						}
						audioRecord = new AudioRecord(
								MediaRecorder.AudioSource.MIC, sampleRate,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

						if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
							Log.debug(TAG, "Audio Record can't initialize!");
							audioRecord.release();
							return;
						}
						audioRecord.startRecording();
						Log.debug(TAG, "[recordAudio] Start recording");

						int numOfShort = 0; // Number of samples read
						long shortsRead = 0;

						Log.debug(TAG, "mAudioBuffer.length " + audioBuffer.length);

						while (audioRecording) {
							numOfShort = audioRecord.read(audioBuffer, 0,
									audioBuffer.length);
							shortsRead += numOfShort;

							Log.debug(TAG, "numberOfShort " + numOfShort
									+ " shortsRead " + shortsRead);

							int max = 0;

							// The peak is taken over the samples just read only; a zero or
							// negative read count gives negative infinity.
							for (int i = 0; i < numOfShort; i++) {
								max = Math.max(max, Math.abs(audioBuffer[i]));
							}

							double mAmbientNoise = max == 0 ? Double.NEGATIVE_INFINITY : 20 * Math.log10(max / 65535.0);

							if (listener != null) {
								listener.onDecibelSample(mAmbientNoise);
							}
						}
						if (audioRecord != null) {
							audioRecord.stop();
							audioRecord.release();
						}

						Log.info(TAG, String.format(
								"Recording stopped. Samples read: %d",
								shortsRead));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			audioThread.start();

			audioPacket = audioBuffer;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return audioPacket;
	}

	/**
	 * Clearing the flag first ends the loop; the recorder is then stopped and released from this
	 * thread.
	 */
	public synchronized void stopAudioRecording() {
		try {
			audioRecording = false;

			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends each saved level back in arrival order, including duplicates. An exception, such as
	 * previousLevels being null before init or after release, is caught.
	 */
	public synchronized void revertLevels() {
		try {
			Log.debug(TAG, "revertAllValue");

			if (deviceManager != null) {
				for (int i = 0; i < previousLevels.size(); i++) {
					int channelID = previousLevels.get(i).channelID;
					float db = previousLevels.get(i).db;
					deviceManager.getRemoteManager().setSpeakerCalibrationValue(
							SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(),
							channelID, db);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also called from the recording thread by checkTimeout and on silence. The finally block
	 * stops the tone even if stopping the recorder throws.
	 */
	public synchronized void stopRecording() {
		try {

			recording = false;
			measuring = false;

			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			stopTone(0);
		}
	}

	/* ******************************************************
	* Move to next step based on current step,Steps when calibration process start
	********************************************************* */
	private synchronized void advanceStep(int from) {
		try {
			if (handler != null) {
				switch (from) {
				case MSG_STARTING:
					Log.debug(TAG, "MSG_STARTING ********************************");
					// Removing any queued copy first means a step is never posted twice.
					handler.removeMessages(MSG_FL);
					handler.sendEmptyMessageDelayed(MSG_FL, 5000);
					currentStep = MSG_FL;

					if (listener != null) {
						calibrating = true;
						listener.onStarting();
					}

					// Counts rounds begun: the first round makes roundIndex 1.
					roundIndex++;
					break;
				case MSG_FL:
					Log.debug(TAG,
							"MSG_FL done ,Going to MSG_FR ********************************");
					stopTone(MSG_FL);
					handler.removeMessages(MSG_FR);
					handler.sendEmptyMessageDelayed(MSG_FR, 1000);
					currentStep = MSG_FR;
					break;
				case MSG_FR:
					Log.debug(TAG,
							"MSG_FR done ,Going to MSG_FC ********************************");
					stopTone(MSG_FR);
					handler.removeMessages(MSG_FC);
					handler.sendEmptyMessageDelayed(MSG_FC, 1000);
					currentStep = MSG_FC;
					break;
				case MSG_FC:
					Log.debug(TAG,
							"MSG_FC done ,Going to MSG_SUB ********************************");
					stopTone(MSG_FC);
					handler.removeMessages(MSG_SUB);
					handler.sendEmptyMessageDelayed(MSG_SUB, 1000);
					currentStep = MSG_SUB;
					break;
				case MSG_SUB:
					Log.debug(TAG,
							"MSG_SUB done ,Going to MSG_SL ********************************");
					stopTone(MSG_SUB);
					handler.removeMessages(MSG_SL);
					handler.sendEmptyMessageDelayed(MSG_SL, 1000);
					currentStep = MSG_SL;
					break;
				case MSG_SL:
					Log.debug(TAG,
							"MSG_SL done ,Going to MSG_SR ********************************");
					stopTone(MSG_SL);
					handler.removeMessages(MSG_SR);
					handler.sendEmptyMessageDelayed(MSG_SR, 1000);
					currentStep = MSG_SR;
					break;
				case MSG_SR:
					Log.debug(TAG,
							"MSG_SR done ,Going to MSG_TFL ********************************");
					stopTone(MSG_SR);
					handler.removeMessages(MSG_TFL);
					handler.sendEmptyMessageDelayed(MSG_TFL, 1000);
					currentStep = MSG_TFL;
					break;
				case MSG_TFL:
					Log.debug(TAG,
							"MSG_TFL done ,Going to MSG_TFR ********************************");
					stopTone(MSG_TFL);
					handler.removeMessages(MSG_TFR);
					handler.sendEmptyMessageDelayed(MSG_TFR, 1000);
					currentStep = MSG_TFR;
					break;
				case MSG_RL:
					Log.debug(TAG,
							"MSG_RL done ,Going to MSG_RR ********************************");
					stopTone(MSG_RL);
					handler.removeMessages(MSG_RR);
					handler.sendEmptyMessageDelayed(MSG_RR, 1000);
					currentStep = MSG_RR;
					break;
				case MSG_RR:
					Log.debug(TAG,
							"MSG_RR done ,Going to MSG_SL ********************************");
					stopTone(MSG_RR);
					handler.removeMessages(MSG_SL);
					handler.sendEmptyMessageDelayed(MSG_SL, 1000);
					currentStep = MSG_SL;
					break;
				case MSG_TFR:
					Log.debug(TAG,
							"MSG_TFR done ,Going to MSG_ENDING ********************************");
					stopTone(MSG_TFR);

					// Copied because calculateLevels clears audioItems.
					ArrayList<AudioBufferItem> finishedItems = audioItems != null
							? new ArrayList<AudioBufferItem>(audioItems) : null;
					calculateLevels();

					// With totalRounds 2, the first round ends with roundIndex 1, so a second
					// round starts right away, without a new ambient check or level reset. It
					// builds on the levels the first round just sent.
					if (roundIndex < totalRounds) {
						currentStep = MSG_STARTING;
						advanceStep(MSG_STARTING);
					} else {

						currentStep = MSG_ENDING;

						if (listener != null) {
							calibrating = false;
							listener.onFinished(finishedItems);
						}

						// Cleared again so the flag is reset even when no listener is set.
						calibrating = false;
						roundIndex = 0;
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
