/*
 * Drives a now-playing screen for a connected speaker. It mirrors device state (volume, mute,
 * input source, track text, repeat and shuffle, album art) into full-size and mini-player views,
 * and turns clicks, long presses and seek-bar drags into remote commands through the device
 * manager. State comes in from device-manager broadcasts handled by deviceReceiver and from the
 * MusicDurationHelper progress callback, and both paths end in update methods that read the shared
 * device object. Outgoing volume changes are debounced through messageHandler, while
 * masterVolumeTracking and volumeSetPending keep broadcast syncs from overwriting the bar as the
 * user adjusts it. onResume finds and binds views, registers the receiver and refreshes; onPause
 * releases the receiver, mini-player views, timer, album-art download and toolbar menu.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.lib.protocolmgr.definitions.SpotifyControl;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.MusicDurationHelper;
import com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Holds one SbxDevice reference, taken from the device manager in onActivityCreated and fetched
 * again in onResume. updatePlayPauseState, updateMuteState, updateHwButtonState and initViews read
 * that device without a null check, so they need a device to be present. The class and the
 * anonymous audioFocusListener both implement OnAudioFocusChangeListener: the class's method is
 * empty and the listener only logs the focus change.
 */
public class WifiPlaybackFragment extends Fragment
  implements AudioManager.OnAudioFocusChangeListener
{
  // UI部件
  LinearLayout musicInfoLayout;
  ImageButton loopButton;
  ImageButton recordingButton;
  ImageButton sbxEffectButton;
  ImageButton roarButton;
  ImageButton playPauseButton;
  ImageButton previousButton;
  ImageButton nextButton;
  ImageButton volumeDownButton;
  ImageButton volumeUpButton;
  ImageButton superWideButton;
  ImageButton nightButton;
  ImageButton shuffleButton;
  private ImageButton spotifyButton;
  SeekBar masterVolumeSeekBar;
  TextView infoLine1Text;
  TextView infoLine2Text;
  TextView infoLine3Text;
  TextView infoLineSourceText;
  TextView infoLinePlayText;
  ProgressBar locationProgressBar;

  /**
   * The mini-player fields here are looked up in the host activity rather than in this fragment's
   * layout. releaseMiniPlayerViews sets them back to null during onPause, so the code checks them
   * for null before each use.
   */
  ImageView miniAlbumArt = null;
  ImageButton miniPlayPauseButton;
  TextView miniInfo1Text;
  TextView miniInfo2Text;
  TextView miniAlphabetText;
  TextView initialSongAlbumText;
  ProgressBar miniSeekBar;

  ImageView albumArtView;             // 专辑封面显示
  RelativeLayout buttonLayout;        // 按钮布局
  SeekBar musicSeekBar;               // 音乐进度条
  private LinearLayout spareLayout = null;
  /**
   * Guards registerDeviceReceiver and unregisterDeviceReceiver, so the receiver is registered at
   * most once and is unregistered only when it was registered.
   */
  private boolean receiverRegistered = false;
  /**
   * Static, so one choice covers every instance. True routes track progress to musicSeekBar and
   * hides locationProgressBar; false does the reverse in initViews, updateVisualForDeviceMode and
   * the progress callback.
   */
  private static boolean useMainSeekBar = true;   // 用主进度条

  private SbxDeviceManager deviceManager = null;
  private SbxDevice device = null;
  private MusicDurationHelper musicDurationHelper;
  /**
   * Pending album-art download. updateMetadata replaces it each time it finds a usable URL, and
   * onPause cancels it so a late result is not applied to a paused fragment.
   */
  private LoadImageTask albumArtTask;
  /**
   * Kept so the warning dialog built in popSafeVolumeMessage can be handed to
   * MainActivity.registerDialog once it has been shown.
   */
  private AlertDialog volumeDialog;
  private MenuItem saveMenuItem;

  /**
   * Volume the UI shows, on the device's step scale: 0–100 for Sonic carrier devices, 0–20 for
   * others. Button presses change it right away, before the debounced command is sent, and
   * syncVolumeFromDevice overwrites it from device.volume.
   */
  int volumeLevel = 0;
  protected boolean active = false;
  /**
   * Copied from the musicMode argument of updateVisualForDeviceMode, which is true only on the
   * Wi-Fi mode (28) path. updateAlbumArt does nothing while this is false.
   */
  private boolean showingDeviceMode = false;
  /**
   * True while the volume bar is being dragged, so volume broadcasts do not move the bar under the
   * user's finger. It is cleared on release: at once for 20-step devices, one second later for
   * Sonic carrier devices.
   */
  private boolean masterVolumeTracking = false;
  /**
   * Kept apart from messageHandler so onStartTrackingTouch can drop a pending delayed reset of
   * masterVolumeTracking without touching queued volume messages.
   */
  private final Handler volumeTrackingHandler = new Handler();
  /**
   * While true, the progress callback leaves musicSeekBar alone so the thumb stays where the user
   * put it. It is set when a drag starts and cleared 2.5 s after the seek command is sent.
   */
  private boolean seekingMusic = false;
  /**
   * Set only by a touch-driven change on the music bar. onStopTrackingTouch sends a seek only when
   * it is set, then clears it.
   */
  private boolean musicSeekChanged = false;
  /**
   * Last touch position of the music bar on its 0–100 scale. When the drag ends,
   * MusicDurationHelper.computeProgressTime turns it into a time.
   */
  private int musicSeekProgress = 0;
  private boolean resumed = false;
  /**
   * Last measured height in pixels of buttonLayout (landscape) or musicInfoLayout (portrait).
   * setupLayoutMargins uses it to place the music seek bar.
   */
  private int measuredHeight = 0;
  /**
   * Menu handed to onCreateOptionsMenu, kept so onPrepareOptionsMenu can hide the save-as-preset
   * item right after inflation.
   */
  private Menu optionsMenu = null;
  /**
   * Toolbar found in onActivityCreated two parents above this fragment's view. While it is null,
   * setupSpotifyMenu and clearToolbarMenu do nothing.
   */
  private Toolbar toolbar = null;
  /**
   * Set by addSaveAsPresetItem and cleared by clearToolbarMenu when a menu exists.
   * updateSpotifyMenu checks it so the Spotify menu is not inflated into the toolbar twice.
   */
  private boolean spotifyMenuShown = false;

  // 当前音量等级保存
  private int lastVolume = 0;

  // 音量按钮设置中，暂不从设备同步音量
  private boolean volumeSetPending = false;

  // 设备状态通知
  private BroadcastReceiver deviceReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Actions are matched as exact strings, so each one handled here also has to be added to the
      // filter in registerDeviceReceiver, or it never arrives.
      String action = intent.getAction();
      if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL"))
      {
        Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTION_REFRESH_VOLUME_LEVEL");
        // Device volume is not copied into the UI while the user is dragging the bar or while a
        // button change is within its debounce and two-second hold, so an older device value
        // cannot make the bar jump back. The mute indicator is refreshed either way.
        if ((!WifiPlaybackFragment.this.masterVolumeTracking) && (!WifiPlaybackFragment.this.volumeSetPending))
          WifiPlaybackFragment.this.syncVolumeFromDevice();
        WifiPlaybackFragment.this.updateMuteState();
      }
      else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON"))
      {
        Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTION_REFRESH_HW_BUTTON");
        WifiPlaybackFragment.this.updateHwButtonState();
        WifiPlaybackFragment.this.refreshAll();
      }
      else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO"))
      {
        // Battery, button-enable and button-state actions are only logged; no view changes for
        // them.
        Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTION_REFRESH_BATTERY_INFO");
      }
      else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE"))
      {
        Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTION_REFRESH_HW_BUTTON_ENABLE");
      }
      else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE"))
      {
        Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTION_REFRESH_HW_BUTTON_STATE");
      }
      else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW"))
      {
        Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTION_REFRESH_VIEW");
        // A full view refresh runs the hardware-button, metadata, visibility, play/pause, mute and
        // Spotify-menu updates but not refreshAll, so the volume bar is not re-synced on this
        // action.
        WifiPlaybackFragment.this.updateHwButtonState();
        WifiPlaybackFragment.this.updateMetadata();
        WifiPlaybackFragment.this.updateButtonVisibility();
        WifiPlaybackFragment.this.updatePlayPauseState();
        WifiPlaybackFragment.this.updateMuteState();
        WifiPlaybackFragment.this.updateSpotifyMenu();
      }
      else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_MUSIC_METADATA"))
      {
        Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTION_REFRESH_MUSIC_METADATA");
        WifiPlaybackFragment.this.updateMetadata();
      }
      else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected"))
      {
        Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTION_ON_DEVICE_CONNECTED");
        // On connect, button visibility and source layout are updated before refreshAll. The
        // seek-bar margins are recomputed 100 ms later through messageHandler.
        WifiPlaybackFragment.this.updateButtonVisibility();
        WifiPlaybackFragment.this.updateActiveDeviceMode();
        WifiPlaybackFragment.this.refreshAll();
        if (WifiPlaybackFragment.this.messageHandler != null)
          WifiPlaybackFragment.this.messageHandler.postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              WifiPlaybackFragment.this.setupLayoutMargins();
            }
          }
          , 100L);
      }
      else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected"))
      {
        Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTION_ON_DEVICE_DISCONNECTED");
        WifiPlaybackFragment.this.updateButtonVisibility();
        // Stopping the timer ends progress updates. The music bar is hidden by a runnable posted
        // 100 ms later, which runs after refreshAll has switched the controls for the disconnected
        // state.
        WifiPlaybackFragment.this.stopMusicTimer();
        WifiPlaybackFragment.this.refreshAll();
        if (WifiPlaybackFragment.this.messageHandler != null)
          WifiPlaybackFragment.this.messageHandler.postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              if (WifiPlaybackFragment.this.musicSeekBar != null)
                WifiPlaybackFragment.this.musicSeekBar.setVisibility(View.GONE);
            }
          }
          , 100L);
      }
      else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE"))
      {
        Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTION_REFRESH_DEVICE_MODE");
        WifiPlaybackFragment.this.updateActiveDeviceMode();
      }
      else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE"))
      {
        Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTION_REFRESH_DEVICE");
        WifiPlaybackFragment.this.refreshAll();
      }
      else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SPOTIFY_CONTROL"))
      {
        Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTION_REFRESH_SPOTIFY_CONTROL");
        // A Spotify control change affects the mini-player art (Spotify logo or cover bitmap), the
        // source-dependent layout and the toolbar menu, so all three are refreshed.
        WifiPlaybackFragment.this.updateAlbumArt();
        WifiPlaybackFragment.this.updateActiveDeviceMode();
        WifiPlaybackFragment.this.updateSpotifyMenu();
      }
    }
  };

  // 监听操作（点击）
  public View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      // Every command is refused with a not-connected dialog when the manager reports no
      // connection. Exceptions thrown by any branch are caught and printed at the end.
      try
      {
        // 请检查设备是否已连接，否则弹框
        if (!WifiPlaybackFragment.this.deviceManager.isConnected())
          // 弹框，提示用户检查设备连接
          MainActivity.showDeviceNotConnected(WifiPlaybackFragment.this.getActivity());
        else
          switch (view.getId())
          {// 按钮的资源ID
            case R.id.imageButton_MasterVolumeUp:
              // 主音量增加（加2）
              if (WifiPlaybackFragment.this.messageHandler != null)
              {
                // Volume-up warning check. With volumeLevel 49, lastVolume 49 and no earlier
                // acceptance, 49 + 2 = 51 crosses 50: the dialog opens, offering 50, and
                // volumeLevel stays 49. Once the user has accepted, later presses skip the dialog.
                if ((2 + WifiPlaybackFragment.this.volumeLevel > 50) && (WifiPlaybackFragment.this.lastVolume <= 50) && (!MainActivity.safeVolumeAccepted))
                {
                  WifiPlaybackFragment.this.popSafeVolumeMessage(WifiPlaybackFragment.this.lastVolume, 50);
                  break;
                }
                // The pending flag is raised at click time rather than when the command goes out,
                // so a volume broadcast arriving during the 300 ms wait cannot overwrite the new
                // level.
                WifiPlaybackFragment.this.volumeSetPending = true;
                // Clamps to the top of the device's scale: on a 20-step device 19 becomes min(21,
                // 20) = 20; on a Sonic carrier 99 becomes min(101, 100) = 100.
                WifiPlaybackFragment.this.volumeLevel = Math.min(2 + WifiPlaybackFragment.this.volumeLevel,
                        DeviceUtils.isSonicCarrier(WifiPlaybackFragment.this.device.deviceType) ? 100 : 20);
                if (WifiPlaybackFragment.this.masterVolumeSeekBar != null)
                  WifiPlaybackFragment.this.masterVolumeSeekBar.setProgress(WifiPlaybackFragment.this.volumeLevel);
                // A volume step clears the selected look that updateMuteState uses to show mute.
                if (WifiPlaybackFragment.this.volumeDownButton != null)
                  WifiPlaybackFragment.this.volumeDownButton.setSelected(false);
                // 消息队列里面已经存在这个任务，需要先移除
                WifiPlaybackFragment.this.messageHandler.removeMessages(2);
                // 在等待 300毫秒 之后，才发送音量设置命令
                WifiPlaybackFragment.this.messageHandler.sendMessageDelayed(
                        WifiPlaybackFragment.this.messageHandler.obtainMessage(2,
                                R.id.imageButton_MasterVolumeUp, WifiPlaybackFragment.this.volumeLevel), 300L);
              }
              // 统计当前音量
              try
              {
                // Sonic 需要独立配置，音量刻度独立设置
                if (DeviceUtils.isSonicCarrier(WifiPlaybackFragment.this.device.deviceType))
                {
                  // Analytics report device.volume as a percentage; on the 100-step scale the
                  // value passes through unchanged. The return leaves onClick without reaching the
                  // break below.
                  int progress = WifiPlaybackFragment.this.device.volume * 100 / 100;
                  AnalyticsUtils.sendSpeakerVolume((SbxApplication)WifiPlaybackFragment.this.getActivity().getApplicationContext(), progress);
                  return;
                }
                // 其它设备音量刻度为 20
                int progress = WifiPlaybackFragment.this.device.volume * 100 / 20;
                // On the 20-step scale the percentage is volume × 100 / 20, so a device volume of
                // 13 is reported as 1300 / 20 = 65.
                AnalyticsUtils.sendSpeakerVolume((SbxApplication)WifiPlaybackFragment.this.getActivity().getApplicationContext(), progress);
              }
              catch (Throwable e)
              {
                e.printStackTrace();
              }
              break;
            case R.id.imageButton_MasterVolumeDown:
              // 主音量减小（减2）
              if (WifiPlaybackFragment.this.messageHandler != null)
              {
                WifiPlaybackFragment.this.volumeSetPending = true;
                // Volume-down floors at 0 and skips the warning check, because lowering cannot
                // cross 50 upward. For example, 1 becomes max(0, -1) = 0.
                WifiPlaybackFragment.this.volumeLevel = Math.max(0, -2 + WifiPlaybackFragment.this.volumeLevel);
                if (WifiPlaybackFragment.this.masterVolumeSeekBar != null)
                  WifiPlaybackFragment.this.masterVolumeSeekBar.setProgress(WifiPlaybackFragment.this.volumeLevel);
                if (WifiPlaybackFragment.this.volumeDownButton != null)
                  WifiPlaybackFragment.this.volumeDownButton.setSelected(false);
                // 消息队列里面已经存在这个任务，需要先移除
                WifiPlaybackFragment.this.messageHandler.removeMessages(2);
                // 在等待 300毫秒 之后，才发送音量设置命令
                WifiPlaybackFragment.this.messageHandler.sendMessageDelayed(
                        WifiPlaybackFragment.this.messageHandler.obtainMessage(
                                2, R.id.imageButton_MasterVolumeDown, WifiPlaybackFragment.this.volumeLevel), 300L);
              }
              // 统计当前音量
              try
              {
                // Sonic 需要独立配置，音量刻度独立设置
                if (DeviceUtils.isSonicCarrier(WifiPlaybackFragment.this.device.deviceType))
                {
                  int progress = WifiPlaybackFragment.this.device.volume * 100 / 100;
                  AnalyticsUtils.sendSpeakerVolume((SbxApplication)WifiPlaybackFragment.this.getActivity().getApplicationContext(), progress);
                  return;
                }
                // 其它设备音量刻度为 20
                int progress = WifiPlaybackFragment.this.device.volume * 100 / 20;
                AnalyticsUtils.sendSpeakerVolume((SbxApplication)WifiPlaybackFragment.this.getActivity().getApplicationContext(), progress);
              }
              catch (Throwable e)
              {
                e.printStackTrace();
              }
              break;
            case R.id.imageButton_Recording:
              // 录音机按钮
              Log.debug("AvatarConnect.WifiPlaybackFragment", "imageButton_Recording");
              // Uses the one-argument sendHardwareButton overload, unlike the transport buttons,
              // which go through sendDeviceCommand with three arguments.
              WifiPlaybackFragment.this.deviceManager.getRemoteManager().sendHardwareButton(13);
              break;
            case R.id.imageButton_SBXeffect:
              // 开启SBX音效设置
              Log.debug("AvatarConnect.WifiPlaybackFragment", "imageButton_SBXeffect");
              MainActivity.showEffectsPanel(WifiPlaybackFragment.this.getActivity(), R.id.nowplaying_container);
              break;
            case R.id.imageButton_Roar:
              if (WifiPlaybackFragment.this.deviceManager != null) {
                  // SBX Roar 按钮
                  SoundProfileEffectData data;
                  // 设置进入 Roar 之后的 SBX profile 数据
                  WifiPlaybackFragment.this.deviceManager.getRemoteManager().toggleRoar();
                  // After the Roar toggle is sent, the custom profile is rebuilt from the
                  // currently selected main card, with teraBass set to device.roarLevel as it
                  // stands when this line runs.
                  data = SbxCardsManager.SbxProfileMainCards.getEffectData(SbxCardsManager.SbxProfileMainCards.getSelectedValue(getActivity()));
                  data.teraBass = WifiPlaybackFragment.this.device.roarLevel;
                  data.mId = "PersonalSound1";
                  // The profile is stored for this device in custom slot 0 before the effect list
                  // and cards are reloaded and PersonalSound1 is made the selected card.
                  PreferencesUtils.saveCustomSoundProfile(getActivity(), 0, device.deviceId,
                          data);
                  SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getActivity());
                  SbxCardsManager.SbxProfileMainCards.loadItems(getActivity());
                  SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getActivity(), "PersonalSound1");
              }
              break;
            case R.id.miniplayer_playpause:
            case R.id.imageButton_PlayPause:
              // 播放/暂停按钮
              try
              {
                // Play state 1 sends data 2 and state 2 sends data 1 with the MP3 play/pause
                // button. Any other state sends nothing. The mini-player button shares this case,
                // so both buttons behave the same way.
                switch (WifiPlaybackFragment.this.device.genericPlayState)
                {
                  case 1:
                    WifiPlaybackFragment.this.sendDeviceCommand(7, HardwareButton.BUTTONS.MP3_PLAY_PAUSE.getValue(), 2);
                    break;
                  case 2:
                    WifiPlaybackFragment.this.sendDeviceCommand(7, HardwareButton.BUTTONS.MP3_PLAY_PAUSE.getValue(), 1);
                    break;
                }
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
              break;
            case R.id.imageButton_PreviousFile:
              // 上一首按钮
              WifiPlaybackFragment.this.sendDeviceCommand(7, HardwareButton.BUTTONS.MP3_PREVIOUS_TRACK.getValue(), 1);
              break;
            case R.id.imageButton_NextFile:
              // 下一首按钮
              WifiPlaybackFragment.this.sendDeviceCommand(7, HardwareButton.BUTTONS.MP3_NEXT_TRACK.getValue(), 1);
              break;
            case R.id.imageButton_loop:
              // 音乐循环播放按钮
              Log.debug("AvatarConnect.WifiPlaybackFragment", "imageButton_loop");
              if (WifiPlaybackFragment.this.deviceManager != null)
                switch (device.repeatMode)
                {
                  // 设置为单曲循环
                  case 0:
                    // Each tap advances loopMode 0 -> 1 -> 2 -> 0, derived from the current
                    // device.repeatMode.
                    WifiPlaybackFragment.this.deviceManager.getRemoteManager().setRepeatMode(1);
                    // Loop analytics go through sendShuffleMode: 1 after switching to repeat mode
                    // 1, 0 after switching to mode 2, and nothing when returning to 0.
                    try{
                      if (WifiPlaybackFragment.this.device != null)
                        AnalyticsUtils.sendShuffleMode((SbxApplication)WifiPlaybackFragment.this.getActivity().getApplicationContext(), 1);
                    }catch (Throwable e) {
                      e.printStackTrace();
                    }
                    break;
                  // 设置为全部循环
                  case 1:
                    WifiPlaybackFragment.this.deviceManager.getRemoteManager().setRepeatMode(2);
                    try {
                      if (WifiPlaybackFragment.this.device != null)
                        AnalyticsUtils.sendShuffleMode((SbxApplication)WifiPlaybackFragment.this.getActivity().getApplicationContext(), 0);
                    }catch (Throwable e){
                      e.printStackTrace();
                    }
                    break;
                  // 关闭循环
                  case 2:
                    WifiPlaybackFragment.this.deviceManager.getRemoteManager().setRepeatMode(0);
                    break;
                }
              break;
            case R.id.imageButton_shuffle:
              // 随机播放相关按钮
              Log.debug("AvatarConnect.WifiPlaybackFragment", "imageButton_shuffle");
              // 必须保证设备是存在的
              if (WifiPlaybackFragment.this.device != null)
                switch (device.shuffleMode)
                {
                  // 设置音乐随机播放模式
                  case 0:
                    // Shuffle toggles between 0 and 1. Turning it on reports 3 through
                    // sendShuffleMode; turning it off reports nothing. Any other current value
                    // leaves the mode unchanged.
                    WifiPlaybackFragment.this.deviceManager.getRemoteManager().setShuffleMode(1);
                    try{
                      if (WifiPlaybackFragment.this.device != null)
                        AnalyticsUtils.sendShuffleMode((SbxApplication)WifiPlaybackFragment.this.getActivity().getApplicationContext(), 3);
                    }catch (Throwable e){
                      e.printStackTrace();
                    }
                    break;
                  // 关闭音乐随机播放模式
                  case 1:
                    WifiPlaybackFragment.this.deviceManager.getRemoteManager().setShuffleMode(0);
                    break;
                }
              break;
            case R.id.imageButton_xfi_superwide:
              // Xfi Surround 按钮
              if (WifiPlaybackFragment.this.device != null)
              {
                // Sends the inverse of the cached superWideOn flag without changing that flag. The
                // button's look is updated by updateButtonVisibility on a later refresh.
                WifiPlaybackFragment.this.deviceManager.getRemoteManager().setHardwareButtonState(
                        HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(), !WifiPlaybackFragment.this.device.superWideOn);
                try
                {
                  if ((WifiPlaybackFragment.this.deviceManager != null) &&
                          (WifiPlaybackFragment.this.device != null) && (WifiPlaybackFragment.this.deviceManager.isConnected()))
                  {
                    // The flag still holds the old state, so the label names the new one: with
                    // superWideOn true the report is Off.
                    String state = WifiPlaybackFragment.this.device.superWideOn ? "Off" : "On";
                    AnalyticsUtils.sendSuperWideXfi((SbxApplication)WifiPlaybackFragment.this.getActivity().getApplicationContext(), state, 0);
                  }
                }
                catch (Throwable e)
                {
                  e.printStackTrace();
                }
              }
              break;
            case R.id.imageButton_night:
              // Night 按钮
              if (WifiPlaybackFragment.this.device != null)
                WifiPlaybackFragment.this.deviceManager.getRemoteManager().setHardwareButtonState(
                        HardwareButton.BUTTONS.NIGHT.getValue(), !WifiPlaybackFragment.this.device.nightOn);
              break;
            // Views not listed return here without action; every handled case breaks out to the
            // end instead.
            default:
              // 默认走这里
              return;
          }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  };

  // 监听事件长按（声音相关）
  public View.OnLongClickListener longClickListener = new View.OnLongClickListener()
  {
    @Override
    public boolean onLongClick(View v)
    {
      // Returns true in both branches, so a long press never also fires the click. Only
      // volume-down has this listener, and a long press on it mutes.
      if (!WifiPlaybackFragment.this.deviceManager.isConnected())
        // 弹框，提示用户检查设备
        MainActivity.showDeviceNotConnected(WifiPlaybackFragment.this.getActivity());
      else
        // 音量键对应的资源ID
        switch (v.getId())
        {
          case R.id.imageButton_MasterVolumeDown:
            Log.debug("AvatarConnect.WifiPlaybackFragment", "imageButton_MasterVolumeDown for Long click Listener");
            // 音乐静音
            if (WifiPlaybackFragment.this.deviceManager != null)
              WifiPlaybackFragment.this.deviceManager.getRemoteManager().mute();
            // The mute indicator is redrawn from device.muted right away, and again when a
            // volume-level broadcast arrives.
            WifiPlaybackFragment.this.updateMuteState();
            break;
          default:
            break;
        }
      return true;
    }

  };


  // 开启歌曲进度定时器
  private void startMusicTimer()
  {
    try
    {
      // Starts the countdown from the device's cached duration and position only when the helper
      // is enabled and created and a device is connected. updatePlayPauseState calls this for play
      // state 1.
      if ((MusicDurationHelper.enabled) && (this.musicDurationHelper != null) &&
              (this.device != null) && (this.deviceManager.isConnected()))
        this.musicDurationHelper.startCountdown(device.duration, device.position);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // 音量条/音乐进度条监听拖拽事件响应
  public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
  {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
    {
      try
      {
        switch (seekBar.getId())
        {
          case R.id.seekBar_MasterVolume:
            if (WifiPlaybackFragment.this.deviceManager != null)
            {
              // When disconnected, a touch on the volume bar is undone by setting the bar back to
              // device.volume.
              if (!WifiPlaybackFragment.this.deviceManager.isConnected())
              {
                MainActivity.showDeviceNotConnected(WifiPlaybackFragment.this.getActivity());
                if (fromTouch)
                  WifiPlaybackFragment.this.masterVolumeSeekBar.setProgress(WifiPlaybackFragment.this.device.volume);
              }
              // 音量滑动条，设备连接状态下
              else if (fromTouch)
              {
                if (WifiPlaybackFragment.this.messageHandler != null)
                {
                  // Touch changes are debounced: each one replaces the queued message 1. Dragging
                  // from 10 through 14 sends only 14, 300 ms after the last move.
                  WifiPlaybackFragment.this.messageHandler.removeMessages(1);
                  Message message = WifiPlaybackFragment.this.messageHandler.obtainMessage(1);
                  message.arg1 = progress;
                  WifiPlaybackFragment.this.messageHandler.sendMessageDelayed(message, 300L);
                }
              }
              else {
                // Changes not made by touch come from setProgress calls in syncVolumeFromDevice,
                // the volume buttons or the Cancel path of the warning dialog. They only record
                // the shown value as lastVolume, the baseline for the crossing-50 check.
                WifiPlaybackFragment.this.lastVolume = progress;
              }
            }
            break;
          // 音乐进度条
          case R.id.seekBar_music:
            if (WifiPlaybackFragment.this.deviceManager != null)
            {
              if (!WifiPlaybackFragment.this.deviceManager.isConnected())
              {
                MainActivity.showDeviceNotConnected(WifiPlaybackFragment.this.getActivity());
                if (fromTouch) {
                    // A touch on the music bar while disconnected snaps the bar back to 0.
                    WifiPlaybackFragment.this.musicSeekBar.setProgress(0);
                }
              }
              else{
                // 拖动音乐进度条有响应
                if (fromTouch)
                {
                    // Touch moves only record the position; the seek command waits for
                    // onStopTrackingTouch.
                    WifiPlaybackFragment.this.musicSeekChanged = fromTouch;
                    WifiPlaybackFragment.this.musicSeekProgress = progress;
                    WifiPlaybackFragment.this.seekingMusic = true;
                }
              }
            }
            break;
          default:
            break;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
      try
      {
        switch (seekBar.getId())
        {
          // 音量滑动条
          case R.id.seekBar_MasterVolume:
            // 开始拖动时置为 true
            WifiPlaybackFragment.this.volumeTrackingHandler.removeCallbacksAndMessages(null);
            // Removing callbacks first cancels a delayed reset from an earlier release, which
            // would otherwise clear the tracking flag in the middle of this drag.
            WifiPlaybackFragment.this.masterVolumeTracking = true;
            return;
          // 音乐播放进度条
          case R.id.seekBar_music:
            // 开始拖动时置为 true
            WifiPlaybackFragment.this.seekingMusic = true;
            return;
          default:
            // 默认进入该分支
            return;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // 结束音量/音乐进度条拖动后的监听事件处理
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
      Log.debug("AvatarConnect.WifiPlaybackFragment", "[onStopTrackingTouch]");
      try
      {
        switch (seekBar.getId())
        {
          // 音量滑动条
          case R.id.seekBar_MasterVolume:
            // 拖动结束，标志置为 false
            if (WifiPlaybackFragment.this.device != null){
              // Sonic 音量需要独立设置刻度
              if (DeviceUtils.isSonicCarrier(WifiPlaybackFragment.this.device.deviceType))
              {
                // On release, analytics report device.volume as a percentage, as the button
                // handlers do. For Sonic carrier devices the tracking flag stays set for one more
                // second, so volume broadcasts in that second are ignored.
                int progress = WifiPlaybackFragment.this.device.volume * 100 / 100;
                AnalyticsUtils.sendSpeakerVolume((SbxApplication)WifiPlaybackFragment.this.getActivity().getApplicationContext(), progress);
                WifiPlaybackFragment.this.volumeTrackingHandler.postDelayed(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    WifiPlaybackFragment.this.masterVolumeTracking = false;
                  }
                }
                , 1000L);
                return;
              }
              // 其它设备音量刻度为 20
              int progress = WifiPlaybackFragment.this.device.volume * 100 / 20;
              AnalyticsUtils.sendSpeakerVolume((SbxApplication)WifiPlaybackFragment.this.getActivity().getApplicationContext(), progress);
              // For 20-step devices the tracking flag drops at once, although the debounced
              // message 1 from the last move can still be up to 300 ms away.
              WifiPlaybackFragment.this.masterVolumeTracking = false;
            }
            break;
          case R.id.seekBar_music:
            // 音乐进度条
            if ((WifiPlaybackFragment.this.musicSeekChanged) && (WifiPlaybackFragment.this.musicDurationHelper != null))
            {
              // computeProgressTime turns the 0–100 position and device.duration into a seek time,
              // which is cast to int for seekTo.
              WifiPlaybackFragment.this.deviceManager.getRemoteManager().seekTo((int)WifiPlaybackFragment.this.musicDurationHelper.computeProgressTime(
                  WifiPlaybackFragment.this.musicSeekProgress, device.duration));
              Log.debug("AvatarConnect.WifiPlaybackFragment", " mSeekbarProgress " + WifiPlaybackFragment.this.musicSeekProgress);
              if (WifiPlaybackFragment.this.messageHandler != null)
                WifiPlaybackFragment.this.messageHandler.postDelayed(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    WifiPlaybackFragment.this.seekingMusic = false;
                    Log.debug("AvatarConnect.WifiPlaybackFragment", "mIsSeekingMusic " + WifiPlaybackFragment.this.seekingMusic);
                  }
                }
                , 2500L);
            }
            // Cleared whether or not a seek was sent, so a later drag that ends without any touch
            // move sends nothing.
            WifiPlaybackFragment.this.musicSeekChanged = false;
            return;
          default:
            return;
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
  };


  AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
  {
    @Override
    public void onAudioFocusChange(int focusChange)
    {
      // Logs the focus change and does nothing else.
      Log.debug("AvatarConnect.WifiPlaybackFragment", " onAudioFocusChange : " + focusChange);
    }
  };

  // 1：拖动音量条设置音量；2：音量按钮设置音量；3：重置音量设置中标志
  @SuppressLint({"HandlerLeak"})
  private Handler messageHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case 1:
          try
          {
            if (WifiPlaybackFragment.this.deviceManager != null)
            {
              // arg1 carries the volume-bar progress that was posted 300 ms earlier.
              int volume = msg.arg1;
              // 音量超过 50 时先弹出安全音量提示
              if ((volume > 50) && (WifiPlaybackFragment.this.lastVolume <= 50) && (!MainActivity.safeVolumeAccepted))
              {
                // Crossing 50 from at or below 50 without earlier acceptance stops here and opens
                // the dialog. Nothing is sent, and the bar keeps the dragged value until OK or
                // Cancel. A 20-step bar cannot pass 20, so only Sonic carrier bars reach this.
                WifiPlaybackFragment.this.popSafeVolumeMessage(WifiPlaybackFragment.this.lastVolume, 50);
                break;
              }
              // The level is sent first, then volumeLevel and lastVolume are updated. A level of 0
              // also sends mute.
              WifiPlaybackFragment.this.deviceManager.getRemoteManager().setVolume(volume);
              WifiPlaybackFragment.this.volumeLevel = volume;
              WifiPlaybackFragment.this.lastVolume = volume;
              if (volume == 0)
                WifiPlaybackFragment.this.deviceManager.getRemoteManager().mute();
              Log.debug("AvatarConnect.WifiPlaybackFragment", "setVolume normal :" + String.valueOf(volume));
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          break;
        case 2:
          try
          {
            // arg1 is the button id and arg2 is the level that was already clamped at click time.
            int buttonId = msg.arg1;
            int volume = msg.arg2;
            switch (buttonId)
            {
              case R.id.imageButton_MasterVolumeDown:
                if (WifiPlaybackFragment.this.deviceManager != null)
                {
                  // The pending flag is raised again as the command goes out, in case message 3
                  // cleared it in between.
                  WifiPlaybackFragment.this.volumeSetPending = true;
                  Log.debug("AvatarConnect.WifiPlaybackFragment", "MSG_SET_SPEAKER_VOLUME_INCREMENTAL setVolumeDown " + volume);
                  WifiPlaybackFragment.this.deviceManager.getRemoteManager().setVolume(volume);
                }
                if (WifiPlaybackFragment.this.messageHandler != null)
                {
                  // Dropping any queued message 3 restarts the two-second hold. Presses one second
                  // apart keep volume broadcasts ignored until 2 s after the last command is sent.
                  WifiPlaybackFragment.this.messageHandler.removeMessages(3);
                  WifiPlaybackFragment.this.messageHandler.sendEmptyMessageDelayed(3, 2000L);
                }
                break;
              case R.id.imageButton_MasterVolumeUp:
                if (WifiPlaybackFragment.this.deviceManager != null)
                {
                  WifiPlaybackFragment.this.volumeSetPending = true;
                  Log.debug("AvatarConnect.WifiPlaybackFragment", "MSG_SET_SPEAKER_VOLUME_INCREMENTAL setVolumeUp " + volume);
                  WifiPlaybackFragment.this.deviceManager.getRemoteManager().setVolume(volume);
                }
                if (WifiPlaybackFragment.this.messageHandler != null)
                {
                  WifiPlaybackFragment.this.messageHandler.removeMessages(3);
                  WifiPlaybackFragment.this.messageHandler.sendEmptyMessageDelayed(3, 2000L);
                }
                break;
              default:
                break;
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          break;
        case 3:
          Log.debug("AvatarConnect.WifiPlaybackFragment", "[MSG_RESET_SET_VOLUME_FLAG ");
          // Ends the hold, so the next volume broadcast can update the bar again.
          WifiPlaybackFragment.this.volumeSetPending = false;
          break;
        default:
          break;
      }
    }
  };

  // 获取当前输入源的显示名称
  private String getSourceLabel(int mode, int index)
  {
    // mode and index only guard against -1; the label itself comes from device.activeMode and
    // device.deviceModeIndex. A stored card name wins. A stored value of UNKNOWN (any case) falls back
    // to the built-in string. Unlisted modes or slots give an empty string.
    String label = "";
    if ((mode == -1) || (index == -1)){
      return label;
    }
    try{
      if(device != null){
        // Each branch reads the card name stored under a card_ key. HDMI and optical pick the key
        // by deviceModeIndex, so mode 23 with index 2 reads card_HDMI_3 and falls back to the
        // HDMI_3 string.
        switch (device.deviceMode){
          // HDMI 输入
          case 23:
            switch (device.deviceModeIndex){
              case 0:
                label = PreferencesUtils.getStringValue(getActivity(), "card_HDMI_1");
                if (label.equalsIgnoreCase("UNKNOWN")){
                  label = getResources().getString(R.string.HDMI_1);
                }
                return label;
              case 1:
                label = PreferencesUtils.getStringValue(getActivity(), "card_HDMI_2");
                if (label.equalsIgnoreCase("UNKNOWN")){
                  label = getResources().getString(R.string.HDMI_2);
                }
                return label;
              case 2:
                label = PreferencesUtils.getStringValue(getActivity(), "card_HDMI_3");
                if (label.equalsIgnoreCase("UNKNOWN")){
                  label = getResources().getString(R.string.HDMI_3);
                }
                return label;
              case 3:
                label = PreferencesUtils.getStringValue(getActivity(), "card_HDMI_4");
                if (label.equalsIgnoreCase("UNKNOWN")){
                  label = getResources().getString(R.string.HDMI_4);
                }
                return label;
            }
            return label;
          // RCA 输入
          case 24:
            label = PreferencesUtils.getStringValue(getActivity(), "card_RCA");
            if (label.equalsIgnoreCase("UNKNOWN")){
              label = getResources().getString(R.string.rca);
            }
            return label;
          // 光纤输入
          case 25:
            switch (device.deviceModeIndex){
              case 0:
                label = PreferencesUtils.getStringValue(getActivity(), "card_OPTICAL_1");
                if (label.equalsIgnoreCase("UNKNOWN")){
                  label = getResources().getString(R.string.optical_1);
                }
                return label;
              case 1:
                label = PreferencesUtils.getStringValue(getActivity(), "card_OPTICAL_2");
                if (label.equalsIgnoreCase("UNKNOWN")){
                  label = getResources().getString(R.string.optical_2);
                }
                return label;
            }
            return label;
          case 26:
            // Android TV has its own card key here, while updateActiveDeviceMode shows the home
            // string for the same mode.
            label = PreferencesUtils.getStringValue(getActivity(), "card_ANDROID_TV");
            if (label.equalsIgnoreCase("UNKNOWN")){
              label = getResources().getString(R.string.Android_Tv);
            }
            return label;
          case 27:
            label = PreferencesUtils.getStringValue(getActivity(), "card_HDMI_ARC");
            if (label.equalsIgnoreCase("UNKNOWN")){
              label = getResources().getString(R.string.hdmi_arc);
            }
            return label;
          case 28:
            label = PreferencesUtils.getStringValue(getActivity(), "card_WIFI_AUDIO");
            if (label.equalsIgnoreCase("UNKNOWN")){
              label = getResources().getString(R.string.wifi_audio);
            }
            return label;

        }
      }
    }
    catch (Exception e)
    {
      // A failure reading preferences or resources is printed, and whatever label had been set so
      // far is returned.
      e.printStackTrace();
    }
    return label;
  }

  // 往设备发送命令
  private void sendDeviceCommand(int commandset, int command, int data)
  {
    // Drops the command when no device manager is set. Callers pass command set 7 with an MP3
    // button value and a data argument.
    if (this.deviceManager != null)
      this.deviceManager.getRemoteManager().sendHardwareButton(commandset, command, data);
  }

  private void showOverflowMenu(final int mode, View view) {
    try {
      // Shows a popup anchored at the given view. Its save-as-preset entry opens
      // SpotifyPresetNowPlayingFragment in nowplaying_container; mode is only logged. The popup's
      // save item is kept in saveMenuItem.
      PopupMenu popup = new PopupMenu(getActivity(), view);
      popup.getMenuInflater().inflate(R.menu.nowplaying_spotify_overflow_menu, popup.getMenu());
      saveMenuItem = popup.getMenu().findItem(R.id.save);

      popup.show();

      // The click listener is attached after show. It still takes effect, because item clicks can
      // only come after the popup appears.
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          switch (item.getItemId()) {
            case R.id.save_as_preset:
              Log.debug("AvatarConnect.WifiPlaybackFragment", "save_as_preset : " + mode);
              MainActivity.showFragment(getActivity(), R.id.nowplaying_container,
                      new SpotifyPresetNowPlayingFragment(), SpotifyPresetNowPlayingFragment.class.getName(),
                      R.string.save_as_preset);
              break;
          }
          // Returns true for any item, consuming the click even for entries other than
          // save-as-preset.
          return true;
        }
      });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  // 根据当前输入源更新各控件的可用/可见状态
  private void updateVisualForDeviceMode(boolean prevEnabled, boolean playEnabled, boolean nextEnabled, boolean shuffleEnabled, boolean loopEnabled, boolean showTitle, boolean showArtist, boolean showTime, boolean showProgress, boolean musicMode, int iconRes, boolean spotify, int mode, int index)
  {
    // The three transport flags and the shuffle and loop flags set enabled state, while title,
    // artist, time and progress set visibility. musicMode picks between track text and source text
    // for the mini-player. iconRes is applied only when musicMode is false, so the 0 passed on the
    // Spotify path never reaches setImageResource.
    Log.debug("AvatarConnect.WifiPlaybackFragment", "updateVisualForDeviceMode");
    // 记录当前是否为可播放音乐的模式
    this.showingDeviceMode = musicMode;

    // spotify 相关
    if (spotify){
      // In Spotify mode the play-mode and source lines give way to the Spotify button. Outside
      // Spotify mode that button becomes INVISIBLE rather than GONE, so it keeps its space in the
      // layout.
      if (this.infoLinePlayText != null)
        this.infoLinePlayText.setVisibility(View.INVISIBLE);
      if (this.infoLineSourceText != null)
        this.infoLineSourceText.setVisibility(View.INVISIBLE);
      if (this.spotifyButton != null)
        // 显示 spotifyButton
        this.spotifyButton.setVisibility(View.VISIBLE);
    }
    // 不是 spotify
    else{
      if (this.infoLinePlayText != null)
        this.infoLinePlayText.setVisibility(View.VISIBLE);
      if (this.infoLineSourceText != null)
        this.infoLineSourceText.setVisibility(View.VISIBLE);
      if (this.spotifyButton != null)
        this.spotifyButton.setVisibility(View.INVISIBLE);
    }
    // 上一首按钮
    if (this.previousButton != null)
      this.previousButton.setEnabled(prevEnabled);
    // 下一首按钮
    if (this.nextButton != null)
      this.nextButton.setEnabled(nextEnabled);
    // 播放/暂停按钮
    if (this.playPauseButton != null)
      this.playPauseButton.setEnabled(playEnabled);
    // The mini-player play/pause button follows playEnabled through visibility, not through
    // enabled state as the main button does.
    if (this.miniPlayPauseButton != null){
      if(playEnabled)
        this.miniPlayPauseButton.setVisibility(View.VISIBLE);
      else
        this.miniPlayPauseButton.setVisibility(View.INVISIBLE);
    }
    // 音乐循环模式
    if (this.loopButton != null)
      this.loopButton.setEnabled(loopEnabled);
    // 音乐随机模式
    if (this.shuffleButton != null)
      this.shuffleButton.setEnabled(shuffleEnabled);
    // 音乐名称
    if (this.infoLine1Text != null){
      // 当前显示的音乐名称滚动显示
      if(showTitle){
        this.infoLine1Text.setVisibility(View.VISIBLE);
        // Selecting the title TextView is what lets marquee scrolling run; deselecting it when
        // hidden stops the scroll.
        this.infoLine1Text.setSelected(true);
      }
      // 当前显示的音乐名称不滚动
      else{
        this.infoLine1Text.setVisibility(View.INVISIBLE);
        this.infoLine1Text.setSelected(false);
      }
    }
    // 专辑/艺术家
    if (this.infoLine2Text != null){
        if(showArtist)
          this.infoLine2Text.setVisibility(View.VISIBLE);
        else
          this.infoLine2Text.setVisibility(View.INVISIBLE);
    }
    // 当前播放音乐时间/状态提示
    if (this.infoLine3Text != null){
      if (showTime)
        this.infoLine3Text.setVisibility(View.VISIBLE);
      else
        this.infoLine3Text.setVisibility(View.INVISIBLE);
    }
    // 更新音乐播放进度
    if (useMainSeekBar){
      // With the main bar in use, it is shown only when connected and showProgress is true, and
      // hidden when disconnected whatever showProgress says. With no device manager the bar keeps
      // its visibility.
      if (this.deviceManager != null) {
        if (this.deviceManager.isConnected())
        {
          if (this.musicSeekBar != null)
          {
            if (showProgress)
              this.musicSeekBar.setVisibility(View.VISIBLE);
            else
              this.musicSeekBar.setVisibility(View.INVISIBLE);
          }
        }
        else if (this.musicSeekBar != null)
          this.musicSeekBar.setVisibility(View.INVISIBLE);
      }
    } else {
      if (this.locationProgressBar != null){
        if (showProgress)
          this.locationProgressBar.setVisibility(View.VISIBLE);
        else
          this.locationProgressBar.setVisibility(View.INVISIBLE);
      }
    }
    // 音乐播放模式
    if (musicMode){
      // 随机播放模式名称
      if (this.infoLinePlayText != null){
        // The play-mode line follows shuffle: 0 shows play and any other value shows shuffle.
        if (device.shuffleMode == 0)
          this.infoLinePlayText.setText(getResources().getString(R.string.play));
        else
          this.infoLinePlayText.setText(getResources().getString(R.string.shuffle));
      }
      // 播放状态栏（mini-player 模式）
      if (this.miniInfo2Text != null)
      {
        if ((device.artist == null) || (device.artist.equalsIgnoreCase("")))
          this.miniInfo2Text.setText("");
        else
          this.miniInfo2Text.setText(device.artist);
      }
      // 当前音乐名称/输入源名称
      if (this.miniInfo1Text != null)
      {
        // When no title is known, the mini-player's first line falls back to the input-source
        // label.
        if ((device.genericTrackTitle == null) || (device.genericTrackTitle.equalsIgnoreCase("")))
          this.miniInfo1Text.setText(getSourceLabel(this.device.deviceMode, this.device.deviceModeIndex));
        else
          this.miniInfo1Text.setText(device.genericTrackTitle);
      }
      // The mini progress bar shows only in music mode; for other sources it is set to GONE, so it
      // takes no space.
      if (this.miniSeekBar != null)
        this.miniSeekBar.setVisibility(View.VISIBLE);
      }
    // 其它输入源模式
    else{
      // 模式名称
      if (this.infoLinePlayText != null)
        this.infoLinePlayText.setText(getResources().getString(R.string.Source));
        // 当前输入源名称
      if (this.miniInfo1Text != null)
        this.miniInfo1Text.setText(getSourceLabel(this.device.deviceMode, this.device.deviceModeIndex));
      // 当前艺术家（mini-player 模式）
      if (this.miniInfo2Text != null)
        this.miniInfo2Text.setText("");
      // 当前专辑图片（mini-player 模式）
      if (this.miniAlbumArt != null)
        this.miniAlbumArt.setImageResource(iconRes);
      // 播放状态栏显示图片
      if (this.albumArtView != null)
        this.albumArtView.setImageResource(iconRes);
      if (this.miniSeekBar != null)
        this.miniSeekBar.setVisibility(View.GONE);
      }
  }

  // Show Safe Volume Messsage
  private void popSafeVolumeMessage(final int prevVolume, final int newVolume)
  {
    // The dialog cannot be cancelled by back or an outside tap. OK sends newVolume (both callers
    // pass 50, not the level the user asked for), stores it as lastVolume and sets
    // MainActivity.safeVolumeAccepted, so later crossings go through without asking. Cancel puts
    // prevVolume back on the bar and in lastVolume.
    Log.debug("AvatarConnect.WifiPlaybackFragment", "[popSafeVolumeMessage]");
    try
    {
      String message = getResources().getString(R.string.safe_volume_message);
      String title = getResources().getString(R.string.safe_volume_message_title);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(message);
      builder.setTitle(title);
      builder.setCancelable(false);
      builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          if (WifiPlaybackFragment.this.deviceManager != null)
          {
            WifiPlaybackFragment.this.deviceManager.getRemoteManager().setVolume(newVolume);
            WifiPlaybackFragment.this.lastVolume = newVolume;
            if (newVolume == 0)
              WifiPlaybackFragment.this.deviceManager.getRemoteManager().mute();
            MainActivity.safeVolumeAccepted = true;
            Log.debug("AvatarConnect.WifiPlaybackFragment", "setVolume targetVolume :" + String.valueOf(newVolume));
          }
        }
      }
      );
      builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          WifiPlaybackFragment.this.lastVolume = prevVolume;
          if (WifiPlaybackFragment.this.masterVolumeSeekBar != null)
            WifiPlaybackFragment.this.masterVolumeSeekBar.setProgress(prevVolume);
          Log.debug("AvatarConnect.WifiPlaybackFragment", "setVolume prevVolume :" + String.valueOf(prevVolume));
          dialog.dismiss();
        }
      }
      );
      this.volumeDialog = builder.create();
      this.volumeDialog.show();
      // After showing, the dialog is also handed to MainActivity, besides being kept in
      // volumeDialog.
      MainActivity.registerDialog(this.volumeDialog);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // 设备未连接（Demo）时禁用控制
  private void disableControlsForDemo()
  {
    // Sets up the disconnected state: transport, loop and shuffle are disabled, the play-mode and
    // source lines are removed, and Demo and unknown-artist text fill both players.
    if (this.loopButton != null)
      this.loopButton.setEnabled(false);
    if (this.shuffleButton != null)
      this.shuffleButton.setEnabled(false);
    if (this.previousButton != null)
      this.previousButton.setEnabled(false);
    if (this.nextButton != null)
      this.nextButton.setEnabled(false);
    if (this.playPauseButton != null)
      this.playPauseButton.setEnabled(false);
    if (this.infoLineSourceText != null)
      this.infoLineSourceText.setVisibility(View.GONE);
    if (this.infoLinePlayText != null)
      this.infoLinePlayText.setVisibility(View.GONE);
    if (this.infoLine1Text != null)
    {
      this.infoLine1Text.setText(R.string.Demo);
      this.infoLine1Text.setVisibility(View.VISIBLE);
    }
    if (this.infoLine2Text != null)
    {
      this.infoLine2Text.setText(getString(R.string.unknown_artist));
      this.infoLine2Text.setVisibility(View.VISIBLE);
    }
    if (this.miniInfo2Text != null)
    {
      this.miniInfo2Text.setText(getString(R.string.unknown_artist));
      this.miniInfo2Text.setVisibility(View.VISIBLE);
    }
    if (this.miniInfo1Text != null)
      this.miniInfo1Text.setText(R.string.Demo);
    // Artwork is replaced only when musicInfoLayout was found. The background comes from
    // device.genericAlbumArt, so a device object is still needed while disconnected.
    if (this.musicInfoLayout != null)
    {
      if (this.miniAlbumArt != null)
      {
        this.miniAlbumArt.setImageResource(SbxCardsManager.getBackgroundResource(this.device.genericAlbumArt));
        this.miniAlbumArt.setScaleType(ImageView.ScaleType.FIT_XY);
      }
      if (this.albumArtView != null)
      {
        this.albumArtView.setImageResource(SbxCardsManager.getBackgroundResource(this.device.genericAlbumArt));
        this.albumArtView.setScaleType(ImageView.ScaleType.FIT_XY);
      }
    }
  }

  // 刷新当前来源模式
  private void refreshDeviceMode()
  {
    updateActiveDeviceMode();
  }

  // 刷新设备状态
  private void refreshDeviceState()
  {
    // Chooses the live source layout or the demo layout from the connection state; refreshAll
    // calls it as its last step.
    if (this.deviceManager.isConnected()){
      // 设备已经连接
      refreshDeviceMode();
    } else{
      // 设备未连接（Demo 模式），禁用相关控制
      disableControlsForDemo();
    }
  }

  // 根据屏幕方向，自动调整布局
  private void setupLayoutMargins()
  {
    try
    {
      // Requested orientation 6 is handled as sensor landscape and 7 as sensor portrait, as the
      // log lines name them; any other orientation leaves the bar's layout alone. Landscape sets a
      // bottom margin from the button area's height, and portrait sets a top margin from the info
      // area's height.
      if (getActivity().getRequestedOrientation() == 6)
      {
        // 横屏方向
        Log.debug("AvatarConnect.WifiPlaybackFragment", " ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
        if (this.buttonLayout != null)
        {
          ViewTreeObserver observer = this.buttonLayout.getViewTreeObserver();
          // A global-layout listener is used because the height is 0 until the view has been
          // measured. Each call to this method adds another listener.
          observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
          {
            @Override
            public void onGlobalLayout()
            {
              WifiPlaybackFragment.this.measuredHeight = WifiPlaybackFragment.this.buttonLayout.getMeasuredHeight();
              // The listener removes itself only after it sees a positive height; until then it
              // keeps running and works from a height of 0. The removal method was renamed at
              // JELLY_BEAN, hence the version check.
              if (WifiPlaybackFragment.this.measuredHeight > 0)
              {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                  WifiPlaybackFragment.this.buttonLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                  WifiPlaybackFragment.this.buttonLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Log.debug("AvatarConnect.WifiPlaybackFragment", " mMeasureHeight " + WifiPlaybackFragment.this.measuredHeight);
              }
              // The margin is the measured height passed through Utils.pxToDp, minus 5, then
              // passed to Utils.dipToPixels. j is computed only for the log line.
              int i = (int)Utils.pxToDp(WifiPlaybackFragment.this.measuredHeight, WifiPlaybackFragment.this.getActivity());
              int j = (int)Utils.dpToPx(i, WifiPlaybackFragment.this.getActivity());
              FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
              layoutParams.setMargins(0, 0, 0, (int)Utils.dipToPixels(i - 5));
              if (WifiPlaybackFragment.this.musicSeekBar != null)
                WifiPlaybackFragment.this.musicSeekBar.setLayoutParams(layoutParams);
              Log.debug("AvatarConnect.WifiPlaybackFragment", " marginIdDP " + i);
              Log.debug("AvatarConnect.WifiPlaybackFragment", " marginInPx " + j);
              Log.debug("AvatarConnect.WifiPlaybackFragment", " Utils.DIP(marginIdDP) " + Utils.dipToPixels(i));
            }
          }
          );
        }
      }
      else if (getActivity().getRequestedOrientation() == 7)
      {   // 竖屏方向
        Log.debug("AvatarConnect.WifiPlaybackFragment", " ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT");
        if (this.musicInfoLayout != null)
        {
          ViewTreeObserver observer = this.musicInfoLayout.getViewTreeObserver();
          observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
          {
            @Override
            public void onGlobalLayout()
            {
              WifiPlaybackFragment.this.measuredHeight = WifiPlaybackFragment.this.musicInfoLayout.getMeasuredHeight();
              if (WifiPlaybackFragment.this.measuredHeight > 0)
              {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                  WifiPlaybackFragment.this.musicInfoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                  WifiPlaybackFragment.this.musicInfoLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Log.debug("AvatarConnect.WifiPlaybackFragment", " mMeasureHeight " + WifiPlaybackFragment.this.measuredHeight);
              }
              int i = (int)Utils.pxToDp(WifiPlaybackFragment.this.measuredHeight, WifiPlaybackFragment.this.getActivity());
              int j = (int)Utils.dpToPx(i, WifiPlaybackFragment.this.getActivity());
              FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
              // Portrait uses the same conversion, but as a top margin, 5 less than the converted
              // height of the info area.
              layoutParams.setMargins(0, (int)Utils.dipToPixels(i - 5), 0, 0);
              if (WifiPlaybackFragment.this.musicSeekBar != null)
                WifiPlaybackFragment.this.musicSeekBar.setLayoutParams(layoutParams);
              Log.debug("AvatarConnect.WifiPlaybackFragment", " marginIdDP " + i);
              Log.debug("AvatarConnect.WifiPlaybackFragment", " marginInPx " + j);
              Log.debug("AvatarConnect.WifiPlaybackFragment", " Utils.DIP(marginIdDP) " + Utils.dipToPixels(i));
            }
          }
          );

        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // 根据当前输入源更新界面
  private void updateActiveDeviceMode(){
    try{
      // Does nothing until the source text view and the device exist. Modes other than 23–28 have
      // no case, so every view keeps its current state.
      if ((this.infoLineSourceText == null) || (this.device == null))
          return;
      Log.debug("AvatarConnect.WifiPlaybackFragment", "ACTIVE_DEVICE_MODE " + this.device.deviceMode);

      switch (this.device.deviceMode) {
        case 23:
          // hdmi  slot
          switch (this.device.deviceModeIndex){
            case 0:
              // hdmi 插槽0
              this.infoLineSourceText.setText(SbxCardsManager.Recent.getCardDisplayName("card_HDMI_1"));
              break;
            case 1:
              // hdmi 插槽1
              this.infoLineSourceText.setText(SbxCardsManager.Recent.getCardDisplayName("card_HDMI_2"));
              break;
            case 2:
              // hdmi 插槽2
              this.infoLineSourceText.setText(SbxCardsManager.Recent.getCardDisplayName("card_HDMI_3"));
              break;
            case 3:
              // hdmi 插槽3
              this.infoLineSourceText.setText(SbxCardsManager.Recent.getCardDisplayName("card_HDMI_4"));
              break;
          }

          // Every non-Wi-Fi source disables transport, shuffle and loop, hides title, artist, time
          // and progress, and shows the source icon.
          updateVisualForDeviceMode(false, false, false, false, false, false, false, false, false, false, R.drawable.svg_ic_hdmi_color, false, this.device.deviceMode, this.device.deviceModeIndex);
          break;
        case 24:
          // rca模式
          this.infoLineSourceText.setText(SbxCardsManager.Recent.getCardDisplayName("card_RCA"));

          updateVisualForDeviceMode(false, false, false, false, false, false, false, false, false, false, R.drawable.svg_ic_linein_color, false, this.device.deviceMode, this.device.deviceModeIndex);
          break;
        case 25:
          // 光纤模式
          switch (this.device.deviceModeIndex){
            case 0:
              this.infoLineSourceText.setText(SbxCardsManager.Recent.getCardDisplayName("card_OPTICAL_1"));
              break;
            case 1:
              this.infoLineSourceText.setText(SbxCardsManager.Recent.getCardDisplayName("card_OPTICAL_2"));
              break;
          }

          updateVisualForDeviceMode(false, false, false, false, false, false, false, false, false, false, R.drawable.svg_ic_optical_color, false, this.device.deviceMode, this.device.deviceModeIndex);
          break;
        case 26:
          // Android tv模式
          this.infoLineSourceText.setText(getString(R.string.home));

          updateVisualForDeviceMode(false, false, false, false, false, false, false, false, false, false, R.drawable.svg_ic_androidtv_color, false, this.device.deviceMode, this.device.deviceModeIndex);
          break;
        case 27:
          // HDMI ARC 模式
          this.infoLineSourceText.setText(SbxCardsManager.Recent.getCardDisplayName("card_HDMI_ARC"));

          updateVisualForDeviceMode(false, false, false, false, false, false, false, false, false, false, R.drawable.svg_ic_hdmi_color, false, this.device.deviceMode, this.device.deviceModeIndex);
          break;
        case 28:
          // wifi模式
          this.infoLineSourceText.setText(SbxCardsManager.Recent.getCardDisplayName("card_WIFI_AUDIO"));
          Log.debug("AvatarConnect.WifiPlaybackFragment", "SbxMusicServicesManager.MusicServices.IS_SPOTIFY_ENABLE " + SbxMusicServicesManager.MusicServices.spotifyEnabled);
          Log.debug("AvatarConnect.WifiPlaybackFragment", "SPOTIFY_PLAYBACK " + this.device.spotifyActive);
          // The Spotify layout needs both the global Spotify switch and the device's spotifyActive
          // flag; if either is off, the plain Wi-Fi layout with its icon is used. Both calls pass
          // index 0 rather than deviceModeIndex.
          if ((SbxMusicServicesManager.MusicServices.spotifyEnabled) && (this.device.spotifyActive)) {
            // 支持 spotify
            updateVisualForDeviceMode(true, true, true, true, true, true, true, true, true, true, 0, this.device.spotifyActive, this.device.deviceMode, 0);
            break;
          }
          // 不支持 spotify, 显示 wifi 模式
          updateVisualForDeviceMode(true, true, true, true, true, true, true, true, true, true, R.drawable.svg_ic_wifi_color, false, this.device.deviceMode, 0);
          break;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void registerDeviceReceiver()
  {
    if (!this.receiverRegistered)
    {
      IntentFilter filter = new IntentFilter();
      // This filter has to list every action that onReceive handles; an action missing here never
      // reaches the receiver.
      filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
      filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
      filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL");
      filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO");
      filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");
      filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE");
      filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_MUSIC_METADATA");
      filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
      filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
      filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
      filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SPOTIFY_CONTROL");
      filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
      // Registered on the activity, so getActivity must be non-null. onResume registers and
      // onPause unregisters, keeping one registration per resumed period.
      getActivity().registerReceiver(this.deviceReceiver, filter);
    }
    this.receiverRegistered = true;
  }

  private void unregisterDeviceReceiver()
  {
    // Unregisters only what was registered, since Android throws an IllegalArgumentException when
    // asked to unregister an unknown receiver.
    if (this.receiverRegistered)
      getActivity().unregisterReceiver(this.deviceReceiver);
    this.receiverRegistered = false;
  }

  private void updateSpotifyMenu() {
    // Does nothing while disconnected or without a device, so the toolbar keeps its current menu.
    // When connected, the Spotify menu is inflated once for mode 28 with Spotify active and
    // enabled; in every other case it is cleared.
    if (device != null && deviceManager.isConnected())
      if (device.spotifyActive && device.deviceMode == 28 &&
              SbxMusicServicesManager.MusicServices.spotifyEnabled) {
        if (!spotifyMenuShown)
          setupSpotifyMenu();
      } else
        clearToolbarMenu();
  }

  private void updateMetadata()
  {
    try
    {
      Log.debug("AvatarConnect.WifiPlaybackFragment", "[updateMetadata]");
      // Only the Wi-Fi mode (28) with a connected device is handled; other sources keep the text
      // set by updateVisualForDeviceMode.
      if ((this.device != null) && (this.deviceManager != null) && (this.deviceManager.isConnected()) && (this.device.deviceMode == 28))
      {
        // 刷新当前艺术家
        if (this.infoLine2Text != null){
          // A missing artist or title, including the literal text null in any letter case, is
          // shown as empty. The mini-player title falls back to the source label instead.
          if ((device.artist == null) || (device.artist.equalsIgnoreCase("")) || (device.artist.equalsIgnoreCase("null")))
            this.infoLine2Text.setText("");
          else
            this.infoLine2Text.setText(device.artist);
        }
        // 刷新当前音乐名称
        if (this.infoLine1Text != null){
          if ((device.genericTrackTitle == null) || (device.genericTrackTitle.equalsIgnoreCase("")) || (device.genericTrackTitle.equalsIgnoreCase("null")))
            this.infoLine1Text.setText("");
            else
            this.infoLine1Text.setText(device.genericTrackTitle);
        }
        // 刷新mini player的当前艺术家
        if (this.miniInfo2Text != null){
          if ((device.artist == null) || (device.artist.equalsIgnoreCase("")) || (device.artist.equalsIgnoreCase("null")))
            this.miniInfo2Text.setText("");
          else
            this.miniInfo2Text.setText(device.artist);
        }
        // 更新mini player的当前音乐
        if (this.miniInfo1Text != null){
          if ((device.genericTrackTitle == null) || (device.genericTrackTitle.equalsIgnoreCase("")) || (device.genericTrackTitle.equalsIgnoreCase("null")))
            this.miniInfo1Text.setText(getSourceLabel(this.device.deviceMode, this.device.deviceModeIndex));
          else
            this.miniInfo1Text.setText(device.genericTrackTitle);
        }
        // 音乐循环模式
        if (this.loopButton != null){
          // Repeat icons: 0 shows the normal loop icon, 1 shows repeat-one and 2 shows
          // loop-selected; other values leave the icon unchanged.
          switch (device.repeatMode){
            // 不开启音乐循环模式
            case 0:
              this.loopButton.setImageResource(R.drawable.svg_btn_loop_normal);
              break;
            // 只循环当前音乐
            case 1:
              this.loopButton.setImageResource(R.drawable.svg_btn_repeat_one_normal);
              break;
            // 循环所有音乐
            case 2:
              this.loopButton.setImageResource(R.drawable.svg_btn_loop_selected);
              break;
          }
        }
        // 音乐随机模式
        if (this.shuffleButton != null){
          // Shuffle 1 selects the button and shows shuffle. Both 0 and any other value show play,
          // but only 0 explicitly deselects the button.
          switch (device.shuffleMode){
            // 不开启
            case 0:
              this.shuffleButton.setSelected(false);
              if (this.infoLinePlayText != null)
                this.infoLinePlayText.setText(getString(R.string.play));
              break;
            // 开启
          case 1:
            this.shuffleButton.setSelected(true);
            if (this.infoLinePlayText != null)
              this.infoLinePlayText.setText(getString(R.string.shuffle));
            break;
          // 其它值显示为播放
          default:
            if (this.infoLinePlayText != null)
              this.infoLinePlayText.setText(getString(R.string.play));
            break;
          }
        }
        // 更新播放/暂停按钮
        updatePlayPauseState();
        Log.debug("AvatarConnect.WifiPlaybackFragment", "MusicFolderHelper.WIFI_ALBUM_URL " + MusicFolderHelper.albumArtUrl);
        // 专辑图片获取
        if (MusicFolderHelper.albumArtUrl != null &&
          (!MusicFolderHelper.albumArtUrl.isEmpty()) &&
          (!MusicFolderHelper.albumArtUrl.equalsIgnoreCase("")) &&
          (!MusicFolderHelper.albumArtUrl.equalsIgnoreCase("null")))
        {
          // The art URL is a shared static on MusicFolderHelper. Each time this branch runs, a
          // fresh LoadImageTask downloads it and replaces the task reference.
          if ((this.device != null) && (this.device.deviceMode == 28))
          {
            this.albumArtTask = new LoadImageTask();
            if (this.device != null) {
              try{
                // 设备本地的专辑图片
                if (MusicFolderHelper.albumArtUrl.equalsIgnoreCase("coverart.jpg"))
                {
                  MusicFolderHelper.albumArtUrl = ("http://" + this.device.address + "/coverart.jpg");
                  this.albumArtTask.execute(new String[] { MusicFolderHelper.albumArtUrl });
                  return;
                }
                // 获取专辑图片
                this.albumArtTask.execute(new String[] { MusicFolderHelper.albumArtUrl });
                return;
              }
              catch (Exception e)
              {
                e.printStackTrace();
                return;
              }
            }
          }
          // Any usable URL returns before the placeholder code below, whether or not a task was
          // started.
          return;
        }

        // With no usable URL, both art views get the image from getPlaceholderImage and the
        // initial letter is cleared.
        if (this.miniAlbumArt != null)
        {
          this.miniAlbumArt.setImageResource(getPlaceholderImage());
          this.miniAlbumArt.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        if (this.albumArtView != null)
        {
          this.albumArtView.setImageResource(getPlaceholderImage());
          this.albumArtView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        if (this.miniAlphabetText != null)
          this.miniAlphabetText.setText("");

      }
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }

    return;
  }

  private void updatePlayPauseState()
  {
    // State 2 deselects both play/pause buttons and stops the progress timer; state 1 selects them
    // and starts it; other states change nothing. Reads device without a null check.
    switch (this.device.genericPlayState)
    {
      case 2:
        if (this.playPauseButton != null)
          this.playPauseButton.setSelected(false);
        if (this.miniPlayPauseButton != null)
          this.miniPlayPauseButton.setSelected(false);
        stopMusicTimer();
        return;
      case 1:
        ImageButton button = this.playPauseButton;
        if (button != null)
          this.playPauseButton.setSelected(true);
        if (this.miniPlayPauseButton != null)
          this.miniPlayPauseButton.setSelected(true);
        startMusicTimer();
    }
  }

  // 根据设备型号与连接状态更新按钮显示
  private void updateButtonVisibility(){
    if (this.device != null)
    {
      // On Sonic carrier devices, Roar stays invisible whether connected or not, and super-wide
      // and night are shown only while connected, enabled and selected from the device flags. On
      // other devices, Roar and the effects button show only while connected, and super-wide and
      // night are left untouched.
      if (DeviceUtils.isSonicCarrier(this.device.deviceType)){
        // Roar 按钮
        if (this.roarButton != null)
        {
          if (!this.deviceManager.isConnected())
            this.roarButton.setVisibility(View.INVISIBLE);
          else
            this.roarButton.setVisibility(View.INVISIBLE);
        }
        // SBX 音效设置
        if (this.sbxEffectButton != null){
          if (!this.deviceManager.isConnected())
            this.sbxEffectButton.setVisibility(View.INVISIBLE);
          else
            this.sbxEffectButton.setVisibility(View.VISIBLE);
        }
        // 虚拟环绕声
        if ((this.superWideButton != null) && (this.device != null)){
          if (this.deviceManager.isConnected()){
            this.superWideButton.setVisibility(View.VISIBLE);
            this.superWideButton.setEnabled(this.device.superWideEnabled);
            this.superWideButton.setSelected(this.device.superWideOn);
          }
          else{
            this.superWideButton.setVisibility(View.INVISIBLE);
          }
        }
        // 夜间模式
        if ((this.nightButton != null) && (this.device != null)){
          if (this.deviceManager.isConnected()){
            this.nightButton.setVisibility(View.VISIBLE);
            this.nightButton.setEnabled(this.device.nightEnabled);
            this.nightButton.setSelected(this.device.nightOn);
          }
          else{
            this.nightButton.setVisibility(View.INVISIBLE);
          }
        }
      } else{
        // Roar 按钮
        if (this.roarButton != null){
          if (!this.deviceManager.isConnected())
            this.roarButton.setVisibility(View.INVISIBLE);
          else{
            this.roarButton.setVisibility(View.VISIBLE);
          }
        }
        // SBX 音效设置
        if (this.sbxEffectButton != null){
          if (!this.deviceManager.isConnected())
            this.sbxEffectButton.setVisibility(View.INVISIBLE);
          else{
            this.sbxEffectButton.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  // 更新专辑图片
  private void updateAlbumArt(){
    try{
      // Runs only after updateVisualForDeviceMode has put the view in music mode. The bitmap is
      // read from the shared MusicFolderHelper.albumArt, which LoadImageTask sets.
      if ((this.musicInfoLayout == null) || (this.device == null) || (!this.showingDeviceMode)){
        return;
      }
      // 是否已有专辑图片
      if (MusicFolderHelper.albumArt != null){
        // 有专辑图片
        BitmapDrawable drawable = new BitmapDrawable(getResources(), MusicFolderHelper.albumArt);
        if (this.albumArtView != null){
          // 显示专辑图片
          this.albumArtView.setImageDrawable(drawable);
          this.albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // With Spotify active, the mini-player shows the Spotify logo while the main view shows
        // the downloaded bitmap.
        if ((SbxMusicServicesManager.MusicServices.spotifyEnabled) && (this.device.spotifyActive)){
          // 支持 spotify
          if (this.miniAlbumArt != null){
            this.miniAlbumArt.setImageResource(R.drawable.svg_icn_spotify_logo_x56);
            this.miniAlbumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
          }
        } else if (this.miniAlbumArt != null){
          // 不支持 spotify
          this.miniAlbumArt.setImageBitmap(MusicFolderHelper.albumArt);
          this.miniAlbumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if(this.miniAlphabetText != null){
          this.miniAlphabetText.setVisibility(View.INVISIBLE);
        }
      } else {
        // 没有专辑图片
        if (this.miniAlphabetText != null)
          this.miniAlphabetText.setVisibility(View.VISIBLE);

        // Without a bitmap, a coloured background stands in and the mini-player shows a letter
        // instead.
        if ((device.genericTrackTitle == null) || (device.artist == null)){
          if (this.miniAlbumArt != null)
          {
            this.miniAlbumArt.setImageResource(SbxCardsManager.getBackgroundResource((int)Math.random()));

            this.miniAlbumArt.setScaleType(ImageView.ScaleType.FIT_XY);
          }
          if (this.albumArtView != null)
          {
            this.albumArtView.setImageResource(SbxCardsManager.getBackgroundResource((int)Math.random()));
            this.albumArtView.setScaleType(ImageView.ScaleType.FIT_XY);
          }
          if (this.miniAlphabetText != null){
            this.miniAlphabetText.setText("");
            return;
          }
        }
        else{
          if (this.miniAlbumArt != null)
          {
            // The background index is the title length plus the artist length: a 4-character title
            // and a 3-character artist give 7.
            this.miniAlbumArt.setImageResource(SbxCardsManager.getBackgroundResource(device.genericTrackTitle.length() + device.artist.length()));
            this.miniAlbumArt.setScaleType(ImageView.ScaleType.FIT_XY);
          }
          if (this.albumArtView != null)
          {
            this.albumArtView.setImageResource(SbxCardsManager.getBackgroundResource(device.genericTrackTitle.length() + device.artist.length()));
            this.albumArtView.setScaleType(ImageView.ScaleType.FIT_XY);
          }
          Log.debug("AvatarConnect.WifiPlaybackFragment", "[WIFI TITLE] " + device.genericTrackTitle);
          if (miniAlphabetText != null){
            // getFirstLetter of the title fills the letter overlay made visible above.
            miniAlphabetText.setText(SbxCardsManager.getFirstLetter(device.genericTrackTitle));
            return;
          }
        }
      }
    }catch (Exception e){
      e.printStackTrace();
    }

  }

  private void stopMusicTimer()
  {
    // Does nothing when the helper was never created because MusicDurationHelper was disabled.
    if (this.musicDurationHelper != null)
      this.musicDurationHelper.stopTimer();
  }

  // 刷新音量、按钮与播放状态
  public void refreshAll()
  {
    // The volume is synced before the mute indicator, visibility and play state, and
    // refreshDeviceState runs last to pick the live or demo layout. Called on resume, on connect
    // and disconnect, and for hardware-button and device broadcasts.
    syncVolumeFromDevice();
    updateMuteState();
    updateButtonVisibility();
    updatePlayPauseState();
    refreshDeviceState();
  }

  public int getPlaceholderImage()
  {
    if (this.infoLine1Text.getText() == "") {
      return R.drawable.svg_ic_wifi_color;
    }
    // Otherwise passes title length plus artist length to getBackgroundResource, the same index
    // updateAlbumArt passes for a track without art.
    return SbxCardsManager.getBackgroundResource(device.genericTrackTitle.length() + device.artist.length());
  }

  public void setupSpotifyMenu() {
    if (this.toolbar != null) {
      // Inflates the save-preset menu into the toolbar and routes its clicks to
      // onOptionsItemSelected, the handler the options menu uses. addSaveAsPresetItem then reveals
      // the item and marks the menu as shown.
      this.toolbar.inflateMenu(R.menu.nowplaying_spotify_save_preset);

      this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          return WifiPlaybackFragment.this.onOptionsItemSelected(item);
        }
      });
      addSaveAsPresetItem();
    }
  }

  public void addSaveAsPresetItem() {
    Menu menu;
    // The item is made visible with the overflow icon only if the toolbar menu contains it.
    // spotifyMenuShown is set even when it does not, so updateSpotifyMenu will not inflate again
    // until clearToolbarMenu runs.
    if ((this.toolbar != null) &&
            (this.toolbar.getMenu().findItem(R.id.nowplaying_save_as_preset) != null)) {
      menu = this.toolbar.getMenu();
      if (menu != null) {
        MenuItem item = menu.findItem(R.id.nowplaying_save_as_preset);
        if (item != null) {
          item.setVisible(true);
          item.setIcon(R.drawable.svg_overflow_menu);
        }
      }
    }
    this.spotifyMenuShown = true;
  }

  public void clearToolbarMenu() {
    if (this.toolbar != null) {
      // Removes the click listener and every toolbar item. spotifyMenuShown is reset only when
      // both a toolbar and its menu exist.
      this.toolbar.setOnMenuItemClickListener(null);
      Menu menu;
      if ((menu = this.toolbar.getMenu()) != null) {
        menu.clear();
        this.spotifyMenuShown = false;
      }
    }
  }

  public void initViews()
  {
    Log.debug("AvatarConnect.WifiPlaybackFragment", "onInitialize");
    // Needs the view from onCreateView and a non-null device for the volume scale. onResume calls
    // this before re-reading the device, so it uses the device set in onActivityCreated or on the
    // previous resume.
    this.musicInfoLayout = ((LinearLayout)getView().findViewById(R.id.layout_MusicInfo));
    this.superWideButton = ((ImageButton)getView().findViewById(R.id.imageButton_xfi_superwide));
    this.nightButton = ((ImageButton)getView().findViewById(R.id.imageButton_night));
    this.recordingButton = ((ImageButton)getView().findViewById(R.id.imageButton_Recording));
    this.sbxEffectButton = ((ImageButton)getView().findViewById(R.id.imageButton_SBXeffect));
    this.roarButton = ((ImageButton)getView().findViewById(R.id.imageButton_Roar));
    this.playPauseButton = ((ImageButton)getView().findViewById(R.id.imageButton_PlayPause));
    this.previousButton = ((ImageButton)getView().findViewById(R.id.imageButton_PreviousFile));
    this.nextButton = ((ImageButton)getView().findViewById(R.id.imageButton_NextFile));
    this.volumeDownButton = ((ImageButton)getView().findViewById(R.id.imageButton_MasterVolumeDown));
    this.volumeUpButton = ((ImageButton)getView().findViewById(R.id.imageButton_MasterVolumeUp));
    this.masterVolumeSeekBar = ((SeekBar)getView().findViewById(R.id.seekBar_MasterVolume));
    this.infoLine1Text = ((TextView)getView().findViewById(R.id.textView_InfoLine1));
    this.infoLine2Text = ((TextView)getView().findViewById(R.id.textView_InfoLine2));
    this.infoLine3Text = ((TextView)getView().findViewById(R.id.textView_InfoLine3));
    this.locationProgressBar = ((ProgressBar)getView().findViewById(R.id.progressBar_Music_Location));
    this.shuffleButton = ((ImageButton)getView().findViewById(R.id.imageButton_shuffle));
    this.infoLineSourceText = ((TextView)getView().findViewById(R.id.textView_InfoLineSource));
    this.albumArtView = ((ImageView)getView().findViewById(R.id.image_view_albumArt));
    this.loopButton = ((ImageButton)getView().findViewById(R.id.imageButton_loop));
    this.infoLinePlayText = ((TextView)getView().findViewById(R.id.textView_InfoLinePlay));
    this.musicSeekBar = ((SeekBar)getView().findViewById(R.id.seekBar_music));
    this.spotifyButton = ((ImageButton)getView().findViewById(R.id.imageButton_spotify));
    this.buttonLayout = ((RelativeLayout)getView().findViewById(R.id.layout_button));
    this.initialSongAlbumText = ((TextView)getView().findViewById(R.id.textView_InitialSongAlbum));
    this.initialSongAlbumText.setVisibility(View.GONE);
    // The bar's maximum sets the volume scale for the rest of the fragment: 100 steps for Sonic
    // carrier devices, 20 otherwise, matching the clamp in the volume-up handler.
    if (DeviceUtils.isSonicCarrier(this.device.deviceType))
      this.masterVolumeSeekBar.setMax(100);
    else
      this.masterVolumeSeekBar.setMax(20);
    // Recording and Roar start invisible; updateButtonVisibility later shows Roar for connected
    // devices that are not Sonic carriers.
    this.recordingButton.setVisibility(View.INVISIBLE);
    this.roarButton.setVisibility(View.INVISIBLE);
    // Both progress views use a 0–100 scale, matching the percentage computed in the progress
    // callback.
    this.locationProgressBar.setProgress(0);
    this.locationProgressBar.setMax(100);
    this.musicSeekBar.setMax(100);
    this.musicSeekBar.setProgress(0);
    if (useMainSeekBar){
      if (this.locationProgressBar != null)
        this.locationProgressBar.setVisibility(View.INVISIBLE);
      if (this.musicSeekBar != null)
        this.musicSeekBar.setVisibility(View.VISIBLE);
    } else {

      if (this.locationProgressBar != null)
        this.locationProgressBar.setVisibility(View.VISIBLE);
      if (this.musicSeekBar != null)
        this.musicSeekBar.setVisibility(View.INVISIBLE);
    }
    // Loop and shuffle get their click listener here rather than in bindListeners.
    this.loopButton.setOnClickListener(this.clickListener);
    this.shuffleButton.setOnClickListener(this.clickListener);
    // Margins are recomputed on every resume.
    setupLayoutMargins();
  }

  public void initMiniPlayerViews(){
    // The mini-player lives in the activity layout, so its ids are looked up there; any view that
    // is missing stays null and is skipped. Its play/pause button shares clickListener with the
    // main button.
    this.miniAlbumArt = ((ImageView)getActivity().findViewById(R.id.miniplayer_albumart));
    if (this.miniAlbumArt != null){
      this.miniAlbumArt.setImageResource(R.drawable.img_bg_20);
      this.miniAlbumArt.setScaleType(ImageView.ScaleType.FIT_XY);
    }
    this.miniPlayPauseButton = ((ImageButton)getActivity().findViewById(R.id.miniplayer_playpause));

    if (this.miniPlayPauseButton != null)
    {
      this.miniPlayPauseButton.setOnClickListener(this.clickListener);
      this.miniPlayPauseButton.setSelected(false);
      this.miniPlayPauseButton.setVisibility(View.VISIBLE);
    }
    this.miniInfo1Text = ((TextView)getActivity().findViewById(R.id.miniplayer_info1));
    if (this.miniInfo1Text != null)
      this.miniInfo1Text.setText("");
    this.miniInfo2Text = ((TextView)getActivity().findViewById(R.id.miniplayer_info2));
    if (this.miniInfo2Text != null)
      this.miniInfo2Text.setText("");
    this.miniSeekBar = ((ProgressBar)getActivity().findViewById(R.id.miniplayer_seekbar));
    if (this.miniSeekBar != null)
    {
      this.miniSeekBar.setProgress(0);
      this.miniSeekBar.setMax(100);
    }
    this.miniAlphabetText = ((TextView)getActivity().findViewById(R.id.miniplayer_alphabet));
    if (this.miniAlphabetText != null)
      this.miniAlphabetText.setText("");
  }

  public void releaseMiniPlayerViews()
  {
    // Clears content and drops each reference, so later updates skip the mini-player until the
    // next resume runs initMiniPlayerViews. The first line is left showing the source label rather
    // than emptied.
    if (this.miniAlbumArt != null)
    {
      this.miniAlbumArt.setImageDrawable(null);
      this.miniAlbumArt = null;
    }
    if (this.miniPlayPauseButton != null)
    {
      this.miniPlayPauseButton.setOnClickListener(null);
      this.miniPlayPauseButton = null;
    }
    if (this.miniInfo1Text != null)
    {
      this.miniInfo1Text.setText(getSourceLabel(this.device.deviceMode, this.device.deviceModeIndex));
      this.miniInfo1Text = null;
    }
    if (this.miniInfo2Text != null)
    {
      this.miniInfo2Text.setText("");
      this.miniInfo2Text = null;
    }
    if (this.miniSeekBar != null)
    {
      this.miniSeekBar.setProgress(0);
      this.miniSeekBar = null;
    }
    if (this.miniAlphabetText != null)
    {
      this.miniAlphabetText.setText("");
      this.miniAlphabetText = null;
    }
  }

  public void bindListeners(){
    // Dereferences the views found in initViews, so it must run after it. Volume-down gets a click
    // listener for stepping and a long-click listener for muting. Both seek bars share
    // seekBarListener, which tells them apart by id.
    this.recordingButton.setOnClickListener(this.clickListener);
    this.sbxEffectButton.setOnClickListener(this.clickListener);
    this.roarButton.setOnClickListener(this.clickListener);
    this.previousButton.setOnClickListener(this.clickListener);
    this.nextButton.setOnClickListener(this.clickListener);
    this.playPauseButton.setOnClickListener(this.clickListener);
    this.volumeDownButton.setOnClickListener(this.clickListener);
    this.volumeUpButton.setOnClickListener(this.clickListener);
    this.volumeDownButton.setOnLongClickListener(this.longClickListener);
    this.masterVolumeSeekBar.setOnSeekBarChangeListener(this.seekBarListener);
    this.superWideButton.setOnClickListener(this.clickListener);
    this.nightButton.setOnClickListener(this.clickListener);
    this.musicSeekBar.setOnSeekBarChangeListener(this.seekBarListener);
  }

  // 从设备同步当前音量到音量条
  public void syncVolumeFromDevice()
  {
    try
    {
      if (this.device != null)
      {
        Log.debug("AvatarConnect.WifiPlaybackFragment", "mDevice.SPEAKER_LEVEL " + this.device.volume);
        // Copies device.volume into volumeLevel and then into the bar. When connected, the bar's
        // listener then records the value as lastVolume.
        this.volumeLevel = this.device.volume;
      }
      if (this.masterVolumeSeekBar != null)
        this.masterVolumeSeekBar.setProgress(this.volumeLevel);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // 设置当前是否静音模式的button状态
  public void updateMuteState()
  {
    Log.debug("AvatarConnect.WifiPlaybackFragment", "[updateMuteState] mDevice.AUDIO_MUTE " + this.device.muted);
    if (this.volumeDownButton != null)
    {
      // The selected state of the volume-down button doubles as the mute indicator; volume steps
      // clear it directly.
      if (this.device.muted){
        // 设置静音状态
        this.volumeDownButton.setSelected(true);
      }
      else{
        // 设置非静音状态
        this.volumeDownButton.setSelected(false);
      }
    }
  }

  // 更新当前硬件模式
  public void updateHwButtonState()
  {
    // Only roarLevel 4 selects the Roar button; levels 0–3 and any other value deselect it.
    switch (this.device.roarLevel)
    {
      default:
        this.roarButton.setSelected(false);
        break;
      case 0:
        this.roarButton.setSelected(false);
        break;
      case 1:
        this.roarButton.setSelected(false);
        break;
      case 2:
        this.roarButton.setSelected(false);
        break;
      case 3:
        this.roarButton.setSelected(false);
        break;
      case 4:
        this.roarButton.setSelected(true);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Takes the device manager and the current device from AppServices; onResume fetches both
    // again.
    this.deviceManager = AppServices.getInstance().getDeviceManager();
    this.device = this.deviceManager.getDevice();
    try
    {
        // The toolbar is searched two parents above the fragment view. If that lookup throws, the
        // exception is printed and toolbar stays null.
        View parentView = (View)getView().getParent().getParent();
        if (parentView != null)
            this.toolbar = ((Toolbar)parentView.findViewById(R.id.nowplaying_toolbar));
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
    // The listener is set on the shared MusicDurationHelper instance only when the helper is
    // enabled. Otherwise musicDurationHelper stays null and the timer calls do nothing.
    if (MusicDurationHelper.enabled)
    {
        this.musicDurationHelper = MusicDurationHelper.getInstance();
        this.musicDurationHelper.setListener(new MusicDurationHelper.ElapseListener(){
        @Override
        public void onCancel() {}
        @Override
        public void onComplete() {}
        @Override
        public void onStart() {}
        @Override
        public void onUpdate() {}

        @Override
        public void onProgress(final int elapse)
        {
            try{
              // The UI work is posted to messageHandler, so it runs on the thread that created
              // that handler. The elapse argument is not used; the cached device.position is shown
              // instead.
              WifiPlaybackFragment.this.messageHandler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  if ((WifiPlaybackFragment.this.deviceManager != null) && (WifiPlaybackFragment.this.deviceManager.isConnected()))
                  {
                    if (WifiPlaybackFragment.this.infoLine3Text != null)
                      WifiPlaybackFragment.this.infoLine3Text.setText(Utils.formatDuration((int) device.position));
                    // Percent of the track played: position 30 of duration 120 gives 25.0, cast to
                    // 25 for the 0–100 bars. The division is done in double, so a duration of 0
                    // does not throw.
                    double tempProgressValue = device.position * 100.0D / device.duration;
                    if (WifiPlaybackFragment.useMainSeekBar)
                    {
                      if ((WifiPlaybackFragment.this.musicSeekBar != null) && (!WifiPlaybackFragment.this.seekingMusic))
                        WifiPlaybackFragment.this.musicSeekBar.setProgress((int)tempProgressValue);
                    }
                    else if (WifiPlaybackFragment.this.locationProgressBar != null)
                    {
                      WifiPlaybackFragment.this.locationProgressBar.setProgress((int)tempProgressValue);
                      Log.debug("AvatarConnect.WifiPlaybackFragment", "tempProgressValue " + (int)tempProgressValue);
                    }
                    if (WifiPlaybackFragment.this.miniSeekBar != null)
                      WifiPlaybackFragment.this.miniSeekBar.setProgress((int)tempProgressValue);
                  }
                }
              }
              );
            }catch (Exception e){
              e.printStackTrace();
            }
        }
        });
    }
  }

  @Override
  public void onAudioFocusChange(int focusChange) {

  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
    super.onCreateOptionsMenu(menu, null);

    // Inflates the save-preset item into the options menu and hides it at once through
    // onPrepareOptionsMenu; the visible copy is the toolbar's, managed by setupSpotifyMenu.
    inflater.inflate(R.menu.nowplaying_spotify_save_preset, menu);

    this.optionsMenu = menu;
    if(this.optionsMenu != null){
      onPrepareOptionsMenu(this.optionsMenu);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_now_playing, container, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Reached both from the options menu and from the toolbar listener. The popup is anchored at
    // the item's view, found in the activity. When disconnected, any item shows the not-connected
    // dialog. The superclass result is returned in every case.
    if((this.deviceManager != null) && (this.deviceManager.isConnected())) {
      switch (item.getItemId())
      {
        case R.id.nowplaying_save_as_preset:
          Log.debug("AvatarConnect.WifiPlaybackFragment", "onOptionsItemSelected ");
          View menuView = getActivity().findViewById(R.id.nowplaying_save_as_preset);
          try{
            showOverflowMenu(0, menuView);
          }catch (Exception e){
            e.printStackTrace();
          }
      }
    }else{
      MainActivity.showDeviceNotConnected(getActivity());
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause(){
    super.onPause();
    Log.debug("AvatarConnect.WifiPlaybackFragment", "onPause");
    // Cancelling the download keeps its result from being applied after pausing. The receiver,
    // mini-player views, timer and toolbar menu are then released, undoing what onResume set up.
    if (this.albumArtTask != null)
    {
      this.albumArtTask.cancel(true);
      this.albumArtTask = null;
    }
    this.resumed = false;
    unregisterDeviceReceiver();
    releaseMiniPlayerViews();
    stopMusicTimer();
    clearToolbarMenu();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu){
    super.onPrepareOptionsMenu(menu);
    // The save-preset item is hidden in both branches; without a toolbar it also gets the overflow
    // icon.
    if(menu != null){
      if(this.toolbar == null){
        MenuItem item = menu.findItem(R.id.nowplaying_save_as_preset);
        if(item != null){
          item.setVisible(false);
          item.setIcon(R.drawable.svg_overflow_menu);
        }
      }else{
        MenuItem item = menu.findItem(R.id.nowplaying_save_as_preset);
        if(item != null) {
          item.setVisible(false);
        }
      }
    }
  }

  @Override
  public void onResume(){
    super.onResume();
    Log.debug("AvatarConnect.WifiPlaybackFragment", "onResume");
    // Views are found and bound before the device is re-read, and the mini-player is found before
    // refreshAll writes to it. The receiver is registered before the refresh, so broadcasts
    // arriving during the refresh are handled too.
    initViews();
    bindListeners();
    this.deviceManager = AppServices.getInstance().getDeviceManager();
    this.device = this.deviceManager.getDevice();
    initMiniPlayerViews();
    registerDeviceReceiver();
    refreshAll();
    updateHwButtonState();
    updateMetadata();
    updateActiveDeviceMode();
    if(this.device != null){
      // With a device present, asks the remote for the Spotify preset-empty mask and the streaming
      // state before the Spotify menu is updated.
      this.deviceManager.getRemoteManager().requestSpotifyPresetEmptyMask(SpotifyControl.OPERATIONS.GET_PRESET_EMPTY_MASK.getValue());
      this.deviceManager.getRemoteManager().requestSpotifyStreamingState(SpotifyControl.OPERATIONS.GET_STREAMING_STATE.getValue());
    }
    // 设置spotify菜单项
    updateSpotifyMenu();
  }

  @Override
  public void onStop(){
    super.onStop();
  }

  // 获取专辑图片
  public class LoadImageTask extends AsyncTask
  {
    public LoadImageTask()
    {
    }

    /**
     * Called from doInBackground on the worker thread. Opens the first URL, decodes the stream
     * into a Bitmap and closes the stream even when decoding fails; a null URL or an IOException
     * gives null.
     */
    protected Bitmap decodeAlbumArt(String... urls){
      if (urls[0] != null){
        try{
          Log.debug("AvatarConnect.WifiPlaybackFragment", "arg0[0] " + urls[0]);
          InputStream content = (InputStream)new URL(urls[0]).getContent();
          try{
            Bitmap bitmap = BitmapFactory.decodeStream(content);
            return bitmap;
          }finally{
            content.close();
          }
        }catch (IOException e){
          e.printStackTrace();
        }
      }
      return null;
    }
    protected void applyAlbumArt(Bitmap bitmap){
      // Runs on the main thread from onPostExecute. The result, null included, replaces the shared
      // MusicFolderHelper.albumArt before updateAlbumArt redraws, so a failed download leads to
      // the no-art branch there.
      super.onPostExecute(bitmap);
      MusicFolderHelper.albumArt = null;
      MusicFolderHelper.albumArt = bitmap;
      WifiPlaybackFragment.this.updateAlbumArt();
    }

    @Override
    protected void onPostExecute(Object result){
      applyAlbumArt((Bitmap)result);
    }

    @Override
    protected void onPreExecute(){
    }
    @Override
    protected Object doInBackground(Object[] params){return decodeAlbumArt((String[])params);
    }
  }
}
