/*
 * Declares the full set of calls a remote-device controller must offer: connection and scan
 * control, status and ping requests, parameter setters keyed by integer ids, preset and profile
 * handling, raw byte writes, and lifecycle calls such as open, prepare, pause, resume and close.
 * Only signatures are fixed here; what each call sends, stores or returns, and any required order
 * between calls, is set by the implementing class.
 */
package com.fennolor.logic.sbxapplogic;

import android.content.Context;

import com.fennolor.logic.sbxapplogic.CalibrationEngine.Calibration;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

import java.util.ArrayList;

public interface IRemoteManager 
{
  /**
   * Returns a raw ArrayList, so callers must cast its elements to whatever type the implementation
   * stores; getEntries has the same raw return type.
   */
  ArrayList getPresetList(Context context, String sbxPackage);
  /**
   * Takes a caller-supplied validity flag alongside the id and package and answers with a boolean;
   * verifyAccess has the same shape with a project name added.
   */
  boolean checkPreset(int presetId, String sbxPackage, boolean isValidFlag);
  Calibration getCalibration();
  void resetSettings();
  void setVolumeLevel(float volume);
  void setMode(int mode);
  void setBand(int bandIndex, int param);
  void setBandGain(int bandIndex, int param, float gain);
  void setChannel(int param, int param1, int param2);
  void setEffectParam(int featureId, int param1, int param2, int param3);
  void setEffectParams(int param, int param1, int param2, int param3, int param4);
  void setAllParams(int featureId, int param1, int param2, int param3, int param4, int param5, int param6);
  void setArrayParam(int param, int param1, int param2, int[] param3);
  void setNamedParam(int param, int param1, String param2);
  void setFilter(int param, int param1, boolean isEnabled, int param3, int param4, int param5);
  void setTimestamp(int param, long timestamp);
  void setFlag(int param, boolean flag);
  void setName(String name);
  void setEnabled(boolean enabled);
  void setEnabledWithLevel(boolean enabled, int param1, int param2);
  boolean isConnected();
  boolean isActive();
  void connect();
  void setActive(boolean active);
  void disconnect();
  boolean isSupported(long param);
  void stopScan();
  void startScan();
  void requestStatus();
  void sendPing();
  boolean verifyAccess(String projectName, String packageName, boolean isValidFlag);
  boolean isEntryValid(int index);
  void setLevel(int level);
  int getLevel();
  void setFlagAt(int index, boolean flag);
  void enableEq();
  void disableEq();
  void setRange(int start, int end);
  void start();
  void setPosition(int index, int x, int y);
  void stop();
  void setIndex(int index);
  void setIndexRange(int start, int end);
  void setIndexPosition(int index, int x, int y);
  void removeIndex(int index);
  void removeRange(int start, int end);
  void removeTriple(int index, int x, int y);
  boolean hasStatus();
  void loadPreset();
  void savePreset();
  void applyProfile();
  void restoreDefaults();
  void refreshState();
  /**
   * Returns a boolean array whose length and meaning come from the implementation.
   */
  boolean[] getFlags();
  void close();
  void updateFirmware();
  void finish();
  void reboot();
  void setTimeout(int timeout);
  void setTimeoutRange(int start, int end);
  void setTimeoutPosition(int index, int x, int y);
  int getIndexValue(int index);
  void clearBuffer();
  void sendPair(int param, int param1);
  void sendTriple(int param, int param1, int param2);
  void flush();
  void setAddress(int address);
  void setAddressRange(int start, int end);
  void setAddressPosition(int index, int x, int y);
  void release();
  void setFrame(int frame);
  void setFramePair(int param, int param1);
  void acquire();
  void setSlot(int slot);
  void setSlotPair(int param, int param1);
  void pause();
  void setPriority(int priority);
  void setPriorityPair(int param, int param1);
  void resume();
  void setGain(int gain);
  void setGainPair(int param, int param1);
  void open();
  boolean isLimited(int index);
  /**
   * Takes the maximum before the minimum, so passing (min, max) swaps the bounds.
   */
  void setLimit(int max, int min);
  void prepare();
  boolean isMarginSet(int index);
  void setMargin(int marginLeft, int marginRight);
  int getCount();
  void setCount(int count);
  void setStatus(int status);
  boolean hasEntry(int index);
  ArrayList getEntries();
  void setEntry(int index);
  /**
   * writeBuffer takes the buffer first and an int second, while writeBytes takes the offset first,
   * so callers must follow each signature's own order.
   */
  void writeBuffer(byte[] buffer, int i);
  void writeBytes(int offset, byte[] buffer);
  void writeKeyValue(byte[] key, byte[] value);
  /**
   * The final modifier here does not bind implementations, which may declare the parameter without
   * it.
   */
  void applySoundProfile(final SoundProfileEffectData profile);
  void setStart(int start);
  void stopAll();
  void setStop(int stop);
  void initialize();
  void setInit(int init);
  void clearAll();
  void setValue(int value);
  void save();
  void setSaved(int saved);
  void load();
  void setLoaded(int loaded);
  void validate();
  void setValidated(int validated);
  void rebuild();
  void setRebuild(int rebuild);
  void sendBytes(int param, int param1, byte[] buffer);
}
