/*
 * Recognizes speaker families from a Bluetooth device name, and in one method recognizes the host
 * box from Build fields instead. Name checks upper-case the name with Locale.ENGLISH before
 * comparing, so matching ignores case in any phone locale, and the family checks give false for a
 * null name. CtUtilityBuildConstants.RELEASE_BUILD picks the rules: release builds match fewer
 * names, some by exact name rather than by prefix, while other builds accept extra prefixes. The
 * group checks at the end are built from the family checks, so changing a family check changes
 * every group check that uses it.
 */
package com.fennolor.logic.sbxapplogic;

import android.os.Build;

import com.fennolor.lib.utility.CtUtilityBuildConstants;

import java.util.Locale;

public final class DeviceUtils 
{
    public static boolean isAvatarTv()
    {
        boolean isAvatarTv = false;
        
        try
        {
          Log.debug("SbxAppLogic.DeviceUtils", "######## PRODUCT " + Build.PRODUCT);
          Log.debug("SbxAppLogic.DeviceUtils", "######## DEVICE " + Build.DEVICE);
          Log.debug("SbxAppLogic.DeviceUtils", "######## BOARD " + Build.BOARD);
          Log.debug("SbxAppLogic.DeviceUtils", "######## MANUFACTURER " + Build.MANUFACTURER);
          Log.debug("SbxAppLogic.DeviceUtils", "######## BRAND " + Build.BRAND);
          Log.debug("SbxAppLogic.DeviceUtils", "######## MODEL " + Build.MODEL);
          
          // True only when both manufacturer and model match, ignoring case; a missing Build field
          // throws, is caught, and leaves false.
          if(Build.MANUFACTURER.equalsIgnoreCase("Hisilicon") && 
             Build.MODEL.equalsIgnoreCase("Hi3798CV200"))
          {
            isAvatarTv = true;
            Log.debug("SbxAppLogic.DeviceUtils", "[isAvatarTV] " + isAvatarTv);
          }
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
        
        return isAvatarTv;
    }
    
  public static boolean isIroarGo(String deviceName)
  {
    boolean flag = false;
    
    if(deviceName != null)
    {
      // In release builds the first name must match whole, so "Creative iRoar Go 2" is rejected
      // there, while other builds accept it as a prefix and also take names starting with ACE2C.
      if(CtUtilityBuildConstants.RELEASE_BUILD)
      {
        if((deviceName.toUpperCase(Locale.ENGLISH).equalsIgnoreCase("CREATIVE IROAR GO") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("SB ROAR 3")))
        {
          flag = true;
        }
      }
      else
      {
        if(deviceName.toUpperCase(Locale.ENGLISH).startsWith("CREATIVE IROAR GO") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("SB ROAR 3")
                || deviceName.toUpperCase(Locale.ENGLISH).startsWith("ACE2C"))
        {
          flag = true;
        }
      }
    }
    
    return flag;
  }
  
  public static boolean isMuvo2(String deviceName)
  {
    boolean flag = false;
    
    if(deviceName != null)
    {
      // Release builds take only the CREATIVE MUVO 2 prefixes; other builds also take SKY HAWK and
      // US282A_BTBOX.
      if(CtUtilityBuildConstants.RELEASE_BUILD)
      {
        if((deviceName.toUpperCase(Locale.ENGLISH).startsWith("CREATIVE MUVO 2") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("CREATIVE MUVO 2C")))
        {
          flag = true;
        }
      }
      else
      {
        if(deviceName.toUpperCase(Locale.ENGLISH).startsWith("CREATIVE MUVO 2") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("CREATIVE MUVO 2C")
                || deviceName.toUpperCase(Locale.ENGLISH).startsWith("SKY HAWK") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("US282A_BTBOX"))
        {
          flag = true;
        }
      }
    }
    
    return flag;
  }
  
  public static boolean isChrono(String deviceName)
  {
    boolean flag = false;
    
    if(deviceName != null)
    {
      // Both build types run the same prefix test, so the build flag does not change the result.
      if(CtUtilityBuildConstants.RELEASE_BUILD)
      {
        flag = (deviceName.toUpperCase(Locale.ENGLISH).startsWith("CREATIVE CHRONO"));
      }
      else
      {
        flag = (deviceName.toUpperCase(Locale.ENGLISH).startsWith("CREATIVE CHRONO"));
      }
    }
    
    return flag;
  }
  
  public static boolean isSoundBlasterKatana(String deviceName)
  {
    boolean flag = false;
    
    if(deviceName != null)
    {
      // Either build type accepts the KATANA and EDGE prefixes alike.
      if(CtUtilityBuildConstants.RELEASE_BUILD)
      {
        if(deviceName.toUpperCase(Locale.ENGLISH).startsWith("SOUND BLASTERX KATANA") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("SOUND BLASTER EDGE"))
        {
          flag = true;
        }
      }
      else
      {
        if(deviceName.toUpperCase(Locale.ENGLISH).startsWith("SOUND BLASTERX KATANA") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("SOUND BLASTER EDGE"))
        {
          flag = true;
        }
      }
    }
    
    return flag;
  }
  
  public static boolean isSonicCarrier(String deviceName)
  {
      boolean flag = false;
      
      if(deviceName != null)
      {
          // Only the first rule differs by build: release needs the exact name X-FI SONIC CARRIER,
          // other builds take it as a prefix, so "X-Fi Sonic Carrier 2" matches only outside
          // release. The underscore form, SONICCARRIER, LIBRE and AVATAR are prefixes in both.
          if(CtUtilityBuildConstants.RELEASE_BUILD)
          {
              if(deviceName.toUpperCase(Locale.ENGLISH).equalsIgnoreCase("X-FI SONIC CARRIER") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("X-FI_SONIC_CARRIER") || 
                 deviceName.toUpperCase(Locale.ENGLISH).startsWith("SONICCARRIER") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("LIBRE") || 
                 deviceName.toUpperCase(Locale.ENGLISH).startsWith("AVATAR"))
              {
                  flag = true;
              }
          }
          else
          {
              if(deviceName.toUpperCase(Locale.ENGLISH).startsWith("X-FI SONIC CARRIER") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("X-FI_SONIC_CARRIER") || 
                 deviceName.toUpperCase(Locale.ENGLISH).startsWith("SONICCARRIER") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("LIBRE") || 
                 deviceName.toUpperCase(Locale.ENGLISH).startsWith("AVATAR"))
              {
                  flag = true;
              }
          }
      }
      
      return flag;
  }
  
  public static boolean isEbtM1Device(String deviceName)
  {
    boolean flag = false;
    
    if(deviceName != null)
    {
      // Both build types accept the EBT_M1 and OUTLIER ONE PLUS prefixes.
      if(CtUtilityBuildConstants.RELEASE_BUILD)
      {
        if(deviceName.toUpperCase(Locale.ENGLISH).startsWith("EBT_M1") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("OUTLIER ONE PLUS"))
        {
          flag = true;
        }
      }
      else
      {
        if(deviceName.toUpperCase(Locale.ENGLISH).startsWith("EBT_M1") || deviceName.toUpperCase(Locale.ENGLISH).startsWith("OUTLIER ONE PLUS"))
        {
          flag = true;
        }
      }
    }
    
    return flag;
  }

  /**
   * The older speakers that keep music on an SD card or a USB drive of their own.
   */
  public static boolean isLegacyModel(String deviceName)
  {
    // True when any of the four family checks matches; a null name gives false because each of
    // them does.
    return isIroarGo(deviceName) || isMuvo2(deviceName) || isChrono(deviceName) || isEbtM1Device(deviceName);
  }

  // --- checks of the home group ---

  /**
   * The speakers that play sources by mode and slot and keep music by path (the Sonic Carrier
   * family).
   */
  public static boolean isAvatarModel(String deviceName)
  {
    // Gives the same answer as isSonicCarrier, so for example any name starting with LIBRE counts
    // as this model.
    return isSonicCarrier(deviceName);
  }

  // --- checks of the music group ---

  /** The speakers that play over Wi-Fi (and stream Spotify): the Sonic Carrier family. */
  public static boolean supportsWifi(String deviceName)
  {
    // Delegates to isSonicCarrier, as isAvatarModel and isMusicFolderSupported do, so the three
    // always change together.
    return isSonicCarrier(deviceName);
  }

  /** The speakers whose SD card and USB drive folders the app browses: the Sonic Carrier family. */
  public static boolean isMusicFolderSupported(String deviceName)
  {
    return isSonicCarrier(deviceName);
  }

  /** The speakers with no choice of storage source for their music: all but the Sonic Carrier family. */
  public static boolean isSingleSourceDevice(String deviceName)
  {
    // Negates isSonicCarrier, so a null or unrecognized name gives true, unlike the other checks.
    return !isSonicCarrier(deviceName);
  }

  // --- checks of the sound group ---

  // --- checks of the settings group ---

  // --- checks of the account group ---

  // --- checks of the playback group ---

  // --- checks of the cards group ---

  // --- checks of the calibration group ---
}
