/*
 * Tracks music playback position as a percentage for a seek bar. One shared instance starts a
 * once-per-second timer from a known duration and start position, turns elapsed time into a value
 * from 0 to 100, stores it in the static progress read by getProgress, and reports start,
 * progress, cancel and completion to one ElapseListener. computeProgressTime does the reverse,
 * turning a seek percentage back into a time. When the static enabled flag is false, starting,
 * stopping and reading progress do nothing or return 0.
 */
package com.fennolor.logic.sbxapplogic;

import android.os.CountDownTimer;

/**
 * Provides function for music play duration.
 *
 */
public class MusicDurationHelper
{
  static String TAG = "SbxAppLogic.MusicDurationHelper";
  
  /**
   * Turning this off makes startCountdown and stopTimer do nothing and getProgress return 0, but
   * leaves a timer that is already running.
   */
  public static boolean enabled = true;
  
  private static MusicDurationHelper instance = null;
  
  private SbxDeviceManager deviceManager = null;
  private SbxDevice device = null;
  
  static int progress = 0;
  private static long duration = 0L;
  static long elapsed = 0L;
  
  ElapseListener listener;
  CountUpTimer timer;
  
  public static synchronized MusicDurationHelper getInstance()
  {
      if(instance == null)
      {
          instance = new MusicDurationHelper();
          Log.info(TAG, "[SbxDeviceManager] Instantiated.");
      }
      
      return instance;
  }
  
  public static int getProgress()
  {
      return enabled ? progress:0;
  }
  
  /**
   * Converts a seekbar progress to the corresponding time position.
   * @param progress Seekbar progress
   * @param duration Total play duration
   * @return long current time position of music playback
   */
  public long computeProgressTime(int progress, long duration)
  {
    long currentElapse = 0L;
    
    if(duration != 0)
    {
      try
      {
        // progress is widened to long before multiplying, so 25 of a 200000 duration gives 50000;
        // a zero duration returns 0 without dividing.
        currentElapse = (progress * duration) / 100;
        Log.debug(TAG, "duration " + duration + " temp " + currentElapse + " progress " + progress);

      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
    
    return currentElapse;
  }
  
  /**
   * Start current time counter in seekbar.
   * @param duration Total play duration
   * @param currentElapse Current play position
   */
  public void startCountdown(long duration, long currentElapse)
  {
      if(enabled)
      {
          // These write the static fields, so every later call sees the latest duration and start
          // position.
          this.duration = duration;
          this.elapsed = currentElapse;

          long timeRemaining = this.duration - this.elapsed;
          
          Log.debug(TAG, "duration : " + duration);
          Log.debug(TAG, "currentElapse : " + currentElapse);
          Log.debug(TAG, "remaining : " + timeRemaining);
          
          if(listener != null)
            listener.onStart();
          
          // Cancels any earlier timer so only one runs; since onStart was already sent, the
          // listener then also gets onCancel and onComplete from this call before the new timer
          // starts.
          stopTimer();

          // The timer covers only the remaining time: with duration 200000 and start 50000 it runs
          // 150000 ms, and its last tick gives (50000 + 150000) * 100 / 200000 = 100, which fires
          // onComplete.
          timer = new CountUpTimer(timeRemaining) 
          {
              @Override
              public void onElapse(int dur) 
              {
                  int max = 100;
                  int val = 0;
                  long temp = 0;
                  int progress = 0;
                  try 
                  {
                      // Percentage of duration including the start position, e.g. 50000 of 200000
                      // gives 25. 100 or above is clamped and onComplete fires; below 0 becomes 0.
                      temp = ((currentElapse + dur) * 100) / duration;
                      progress = (int)temp;
                      Log.debug(TAG, "duration " + duration + " temp " + temp + " progress " + progress + " dur " + dur);
                      
                      if(progress >= max)
                      {
                        progress = max;
                        
                        if(listener != null)
                          listener.onComplete();
                      }
                      
                      val = progress;
                      if(val < 0) 
                      {
                        val = 0;
                      }
                      
                      MusicDurationHelper.progress = val;

                      if(listener != null)
                        listener.onProgress(val);
                  } 
                  catch (Exception ex) 
                  {
                      // A zero duration makes the division above throw, so that tick reports
                      // nothing.
                      ex.printStackTrace();
                  }
              }
          };
          timer.start();
      }
  }
  
  public void setListener(ElapseListener listener)
  {
    this.listener = listener;
  }
  
  /**
   * Stop music duration progress
   */
  public void stopTimer()
  {
      // When enabled, sends onCancel and then onComplete even if no timer was running.
      if(enabled)
      {
          if(timer != null)
          {
              timer.cancel();
              timer = null;
          }

          if(listener != null)
            listener.onCancel();
                  
          if(listener != null)
            listener.onComplete();
      }
  }
  
  /**
   * Creates a music progress timer.
   */
  public abstract class CountUpTimer extends CountDownTimer 
  {
      private long duration = 0L;
      
      public CountUpTimer(long remaining) 
      {
          // Ticks every 1000 ms over the remaining time; onTick gets the time left, turned into
          // time elapsed since this timer started, so 140000 left of 150000 gives 10000.
          super(remaining, 1000);
          this.duration = remaining;
      }

      @Override
      public void onTick(long millisUntilFinished) 
      {
          try 
          {
              onElapse((int) (duration - millisUntilFinished));
          } 
          catch (Exception ex) 
          {
              ex.printStackTrace();
          }
      }

      @Override
      public void onFinish() 
      {
          // Reports the whole remaining time as elapsed, so the final update reaches the end
          // position even when the last regular tick came early.
          this.onTick(0);
      }

      public abstract void onElapse(int val);
  }
  
  /**
   * Listener for updating of seekbar with music progress.
   */
  public static interface ElapseListener 
  {
      void onStart();
      void onProgress(int progress);
      void onUpdate();
      void onComplete();
      void onCancel();
  }
}
