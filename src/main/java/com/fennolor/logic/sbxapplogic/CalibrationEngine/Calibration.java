package com.fennolor.logic.sbxapplogic.CalibrationEngine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration;
import com.fennolor.logic.sbxapplogic.Log;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.Utils;
import com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The automatic calibration of the first calibration page and of the developer pages. It measures
 * the room's noise with the microphone, then has the speaker play its test tone on each channel of
 * the device's calibration mask in turn, and records when the tone arrives and how loud it is.
 * From these it works out, per channel, the level change that makes every channel as loud as
 * their mean and the delay that makes every channel arrive with the latest one. A run goes on a
 * thread of its own, and the listener hears from that thread.
 */
public class Calibration {

    private static final String TAG = "SbxAppLogic.Calibration";

    /** Tone types of the speaker's test tone. */
    public static final int SINE_TONE = 0;
    public static final int WHITE_NOISE = 1;

    /** Error of a run: the room is louder than the ambient threshold allows. */
    public static final int ERROR_AMBIENT_NOISE = 1;

    /** Error of a run: a channel's tone was not heard; the detail is the channel. */
    public static final int ERROR_NO_TONE = 2;

    private static final int SAMPLE_RATE = 44100;

    private static final int TONE_FREQUENCY = 1000;

    /** How long the room's noise is listened to before the first tone. */
    private static final int AMBIENT_MS = 1000;

    /** The quietest level 16-bit samples can tell, which silence counts as. */
    private static final double FLOOR_DB = -96;

    private static final int CHANNELS = 10;

    public interface CalibrateListener {

        /** The run is about to listen to the room. */
        void onBeforeCalibration();

        /** The room is quiet enough and the first tone is about to play. */
        void onCalibrationStarted();

        /** The speaker plays its toneIndex-th tone of the run, counting from 1. */
        default void onCalibrating(int toneIndex) {
        }

        /** Percent of the run's channels measured. */
        default void onCalibrationProgress(int progress) {
        }

        /**
         * The run has ended. aborted tells that nothing was measured; delays and levels hold each
         * channel's delay (ms) and level (dB) adjustment, by channel id.
         */
        void onCalibrationCompleted(boolean aborted, ArrayList delays, ArrayList levels);

        /** The run failed: errorType is ERROR_AMBIENT_NOISE or ERROR_NO_TONE. */
        void onCalibrationError(int errorType, int detail);

        /** The run was stopped before it ended. */
        void onCalibrationStopped();
    }

    private static double ambientLevel = FLOOR_DB;
    private static double threshold = 0;
    private static double currentDb = FLOOR_DB;
    private static double meanLevel = 0;
    private static int maxDelay = 0;
    private static String testingText1 = "";
    private static String testingText2 = "";
    private static String testingText3 = "";
    private static String testingText4 = "";

    private CalibrateListener listener = null;

    private volatile boolean running = false;

    private volatile Thread runThread = null;

    public void setCalibrateListener(CalibrateListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a run unless one is going. Each tone plays for toneDuration ms, and interval ms pass
     * between tones. The room must stay below -ambientThreshold dB, and a tone is heard once it is
     * thresholdBuffer dB above the room. With applyResults the adjustments are sent to the
     * speaker; otherwise they are only handed to the listener.
     */
    public synchronized void start(final int toneDuration, final int channelCount, final boolean applyResults,
            final int interval, final int ambientThreshold, final int thresholdBuffer) {
        if (running) {
            return;
        }
        running = true;
        final Thread previous = runThread;
        runThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (previous != null) {
                    try {
                        previous.join();
                    } catch (InterruptedException e) {
                        // stopped while waiting; measure sees it
                    }
                }
                measure(toneDuration, channelCount, applyResults, interval, ambientThreshold, thresholdBuffer);
            }
        }, "Calibration.run");
        runThread.start();
    }

    /** Stops the run that is going; the listener hears onCalibrationStopped. */
    public synchronized void stop() {
        if (running) {
            running = false;
            runThread.interrupt();
        }
    }

    private void measure(int toneDuration, int channelCount, boolean applyResults, int interval,
            int ambientThreshold, int thresholdBuffer) {
        SbxDeviceManager deviceManager = SbxDeviceManager.getInstance();
        SbxRemoteManager remoteManager = deviceManager.getRemoteManager();
        SbxDevice device = deviceManager.getDevice();
        int toneOperation = SpeakerCalibration.OPERATIONS.SET_CALIBRATION_TONE.getValue();
        float[] levels = new float[CHANNELS];
        int[] delays = new int[CHANNELS];
        boolean[] measured = new boolean[CHANNELS];
        AudioRecord recorder = null;
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, SAMPLE_RATE * 2));
            recorder.startRecording();

            notifyBefore();
            short[] room = record(recorder, AMBIENT_MS);
            ambientLevel = Math.max(peakDb(room, 0), FLOOR_DB);
            currentDb = ambientLevel;
            threshold = ambientLevel + thresholdBuffer;
            testingText3 = "Ambient : " + format(ambientLevel) + " dB";
            Log.debug(TAG, "[measure] ambient " + ambientLevel + " threshold " + threshold);
            if (ambientLevel > -ambientThreshold) {
                finishWithError(ERROR_AMBIENT_NOISE, 0);
                return;
            }
            if (applyResults) {
                remoteManager.clearSpeakerCalibration(SbxRemoteManager.CALIBRATION_ALL);
            }
            notifyStarted();

            int toneIndex = 0;
            for (int channel = 0; channel < CHANNELS && isRunning(); channel++) {
                if ((device.CALIBRATION_CHANNEL_MASK & (1 << channel)) == 0) {
                    continue;
                }
                toneIndex++;
                testingText1 = "Channel " + channel;
                testingText4 = "Tone " + toneIndex + " of " + channelCount;
                if (listener != null) {
                    listener.onCalibrating(toneIndex);
                }
                remoteManager.sendSpeakerCalibration(toneOperation, 1 << channel, TONE_FREQUENCY, toneDuration, SINE_TONE);
                short[] samples = record(recorder, toneDuration);
                remoteManager.sendSpeakerCalibration(toneOperation, 0, 0, 0, 0);
                if (!isRunning()) {
                    break;
                }
                int onset = firstAbove(samples, threshold);
                if (onset < 0) {
                    finishWithError(ERROR_NO_TONE, channel);
                    return;
                }
                delays[channel] = onset * 1000 / SAMPLE_RATE;
                levels[channel] = (float) rmsDb(samples, onset);
                measured[channel] = true;
                currentDb = levels[channel];
                testingText2 = "Delay : " + delays[channel] + " ms  Level : " + format(levels[channel]) + " dB";
                Log.debug(TAG, "[measure] channel " + channel + " delay " + delays[channel] + " level " + levels[channel]);
                if (listener != null) {
                    listener.onCalibrationProgress(channelCount > 0 ? toneIndex * 100 / channelCount : 100);
                }
                Thread.sleep(interval);
            }
            if (!isRunning()) {
                notifyStopped();
                return;
            }
            finish(measured, levels, delays, applyResults, remoteManager);
        } catch (InterruptedException e) {
            remoteManager.sendSpeakerCalibration(toneOperation, 0, 0, 0, 0);
            notifyStopped();
        } catch (Exception e) {
            e.printStackTrace();
            finishWithError(ERROR_NO_TONE, -1);
        } finally {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception e) {
                    // never started
                }
                recorder.release();
            }
            synchronized (this) {
                if (runThread == Thread.currentThread()) {
                    running = false;
                }
            }
        }
    }

    private boolean isRunning() {
        return running && runThread == Thread.currentThread();
    }

    /**
     * The adjustments: each channel's level moves to the mean of the levels, and each channel is
     * delayed by the time it arrives before the latest one.
     */
    private void finish(boolean[] measured, float[] levels, int[] delays, boolean applyResults,
            SbxRemoteManager remoteManager) {
        int count = 0;
        double sum = 0;
        int latest = 0;
        for (int channel = 0; channel < CHANNELS; channel++) {
            if (measured[channel]) {
                count++;
                sum += levels[channel];
                latest = Math.max(latest, delays[channel]);
            }
        }
        meanLevel = count > 0 ? Utils.round(sum / count) : 0;
        maxDelay = latest;
        ArrayList<Integer> delayAdjustments = new ArrayList<Integer>();
        ArrayList<Float> levelAdjustments = new ArrayList<Float>();
        for (int channel = 0; channel < CHANNELS; channel++) {
            int delay = measured[channel] ? latest - delays[channel] : 0;
            float level = measured[channel] ? (float) Utils.round(meanLevel - levels[channel]) : 0;
            delayAdjustments.add(delay);
            levelAdjustments.add(level);
            if (applyResults && measured[channel]) {
                remoteManager.setSpeakerCalibrationValue(SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(), channel, level);
                remoteManager.setSpeakerCalibrationValue(SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(), channel, delay);
            }
        }
        testingText4 = "Mean : " + format(meanLevel) + " dB  Max delay : " + maxDelay + " ms";
        if (listener != null) {
            listener.onCalibrationCompleted(count == 0, delayAdjustments, levelAdjustments);
        }
    }

    private void notifyBefore() {
        if (listener != null) {
            listener.onBeforeCalibration();
        }
    }

    private void notifyStarted() {
        if (listener != null) {
            listener.onCalibrationStarted();
        }
    }

    private void notifyStopped() {
        if (listener != null) {
            listener.onCalibrationStopped();
        }
    }

    private void finishWithError(int errorType, int detail) {
        Log.debug(TAG, "[finishWithError] " + errorType + " detail " + detail);
        if (listener != null) {
            listener.onCalibrationError(errorType, detail);
        }
    }

    /** Reads ms of audio; throws InterruptedException once the run is stopped. */
    private short[] record(AudioRecord recorder, int ms) throws InterruptedException {
        short[] samples = new short[(int) ((long) SAMPLE_RATE * ms / 1000)];
        int read = 0;
        while (read < samples.length) {
            if (!isRunning()) {
                throw new InterruptedException();
            }
            int count = recorder.read(samples, read, samples.length - read);
            if (count <= 0) {
                break;
            }
            read += count;
        }
        return samples;
    }

    /** The level in dB relative to full scale of a sample. */
    private static double sampleDb(int sample) {
        return sample == 0 ? Double.NEGATIVE_INFINITY : 20 * Math.log10(Math.abs(sample) / 32768.0);
    }

    private static double peakDb(short[] samples, int from) {
        int max = 0;
        for (int i = from; i < samples.length; i++) {
            max = Math.max(max, Math.abs(samples[i]));
        }
        return sampleDb(max);
    }

    /** The index of the first sample louder than the threshold, or -1. */
    private static int firstAbove(short[] samples, double thresholdDb) {
        for (int i = 0; i < samples.length; i++) {
            if (sampleDb(samples[i]) > thresholdDb) {
                return i;
            }
        }
        return -1;
    }

    private static double rmsDb(short[] samples, int from) {
        double sum = 0;
        for (int i = from; i < samples.length; i++) {
            double amplitude = samples[i] / 32768.0;
            sum += amplitude * amplitude;
        }
        int count = samples.length - from;
        return count > 0 && sum > 0 ? 10 * Math.log10(sum / count) : FLOOR_DB;
    }

    public static double getAmbientLevel() {
        return ambientLevel;
    }

    public static double getThreshold() {
        return threshold;
    }

    /** The latest level the microphone measured, in dB. */
    public static double getCurrentDb() {
        return currentDb;
    }

    /** The mean level of the channels of the last run, in dB. */
    public static double getMeanLevel() {
        return meanLevel;
    }

    /** The latest arrival of the channels of the last run, in ms. */
    public static int getMaxDelay() {
        return maxDelay;
    }

    /** The channel being measured. */
    public static String getTestingText1() {
        return testingText1;
    }

    /** The delay and level last measured. */
    public static String getTestingText2() {
        return testingText2;
    }

    /** The room's noise. */
    public static String getTestingText3() {
        return testingText3;
    }

    /** How far the run is, or its result. */
    public static String getTestingText4() {
        return testingText4;
    }

    private static String format(double value) {
        return String.format(Locale.US, "%.1f", value);
    }
}
