/*
 * Holds one alarm's time, repeat days, volume, snooze length, enabled flag and label as a
 * serializable value. toString joins every field with colons and prints repeatDays through
 * Arrays.toString, so a null array shows as "null".
 */
package com.fennolor.logic.sbxapplogic;

import java.io.Serializable;
import java.util.Arrays;

public class AlarmEntryItem implements Serializable
{
  private int hour = 0;
  private int minute = 0;
  private int second = 0;
  private boolean[] repeatDays = null;
  private int volume = 0;
  private int snoozeMinutes = 0;
  private boolean enabled = false;
  private String label = null;
  
  @Override
  public String toString()
  {
    String res = "";
    res = res + hour + ":" + minute + ":" + second + ":" + Arrays.toString(repeatDays) + ":" + volume + ":" + snoozeMinutes + ":" + enabled + ":" + label;
    return res;
  }
}
