/*
 * Keeps the Bluetooth adapter and the A2DP and HEADSET profile proxies in static fields and offers
 * class-level helpers over them. init must run first: it caches the default adapter and asks for
 * both proxies, which arrive later through profileListener, and that listener notifies
 * SbxDeviceManager each time a proxy binds. Until a proxy arrives, the methods that need it return
 * null or false or do nothing. Bonding and profile connect and disconnect go through reflection,
 * and failures are printed and swallowed rather than thrown. The listener callbacks and the
 * availability checks touch the shared fields without taking the class lock.
 */
package com.fennolor.logic.sbxapplogic;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class BluetoothUtils
{
  /**
   * Application context from the latest init call; the proxy requests use it rather than the
   * caller's own context.
   */
  private static Context appContext = null;
  
  private static boolean initialized = false;
  private static BluetoothAdapter adapter = null;
  /**
   * Filled in by profileListener when each service binds and cleared when it unbinds; null means
   * that profile cannot be used yet.
   */
  private static BluetoothA2dp a2dpProfile = null;
  private static BluetoothHeadset headsetProfile = null;
  
  private static String savedAddress = null;
  private static String savedName = null;
  
  private static SbxDeviceManager deviceManager = null;
  private static SbxDevice device = null;
    
  /**
   * Receives the asynchronous results of the two getProfileProxy requests made in init.
   */
  private static BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() 
  {
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) 
    {
        if (profile == BluetoothProfile.A2DP) 
        {
          a2dpProfile = (BluetoothA2dp) proxy;
          Log.debug("SbxAppLogic.BluetoothUtils", "[BluetoothProfile.ServiceListener] A2DP service connected.");
        }
        else if (profile == BluetoothProfile.HEADSET)
        {
          headsetProfile = (BluetoothHeadset) proxy;
          Log.debug("SbxAppLogic.BluetoothUtils", "[BluetoothProfile.ServiceListener] HEADSET service connected.");
        }
        
        // Runs after either profile binds, so the device manager is notified once for each profile
        // that binds.
        if(deviceManager != null)
        {
          deviceManager.onProfileConnected(0);
        }
    }

    @Override
    public void onServiceDisconnected(int profile) 
    {
        if (profile == BluetoothProfile.A2DP) 
        {
          // Clearing the proxy makes isA2dpAvailable false and turns the A2DP helpers into no-ops
          // until the service binds again.
          a2dpProfile = null;
          Log.debug("SbxAppLogic.BluetoothUtils", "[BluetoothProfile.ServiceListener] A2DP service disconnected.");
        }
        else if (profile == BluetoothProfile.HEADSET)
        {
          headsetProfile = null;
          Log.debug("SbxAppLogic.BluetoothUtils", "[BluetoothProfile.ServiceListener] HEADSET service disconnected.");
        }
    }
  };
  
  /**
   * Looks for a bonded device whose address matches ignoring case, and otherwise asks the adapter
   * for a remote device object for the address. Returns null for a null or empty address, and also
   * when the fallback throws, as it does when no adapter was cached.
   */
  public static synchronized BluetoothDevice getDeviceByAddress(String address)
  {
    BluetoothDevice btDevice = null;
      
    if(address != null && !address.isEmpty())
    {      
      try
      {
        if(adapter != null)
        {
          Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();

          if(bondedDevices != null && bondedDevices.size() > 0)
          {
            for(BluetoothDevice device:bondedDevices)
            {
              Log.debug("SbxAppLogic.BluetoothUtils", device.getName() + " - " + device.getAddress());
              if(device != null && device.getAddress() != null && device.getAddress().equalsIgnoreCase(address))
              {
                return device;
              }
            }
          }
        }
      }
      catch(Exception ex)
      {
        // A failure while reading bonded devices falls through to the remote-device lookup below.
        ex.printStackTrace();
      }

      try
      {
        String addr = address;
        // checkBluetoothAddress accepts only upper-case hex, so aa:bb:cc:dd:ee:ff is retried as
        // AA:BB:CC:DD:EE:FF; a malformed address still throws in getRemoteDevice and the method
        // returns null.
        if (!BluetoothAdapter.checkBluetoothAddress(addr)) 
        {
            addr = addr.toUpperCase();
        }

        btDevice = adapter.getRemoteDevice(addr);
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
        return null;
      }
    }

    return btDevice;
  }

  /**
   * Tries getAliasName and then getAlias by reflection, falling back to getName; each step runs
   * only if the one before gave null or threw. Returns null when all three fail, as with a null
   * device.
   */
  public static synchronized String getFriendlyName(BluetoothDevice btDevice) 
  {
    String friendlyName = null;
    try 
    {
        Method method = Class.forName("android.bluetooth.BluetoothDevice").getMethod("getAliasName");
        friendlyName = (String)method.invoke(btDevice);
        Log.debug("SbxAppLogic.BluetoothUtils", "[getBluetoothFriendlyName] getAliasName() " + friendlyName);
    } 
    catch (Throwable t) {
        t.printStackTrace();
    }

    if (friendlyName == null) 
    {
        try 
        {
            Method method = Class.forName("android.bluetooth.BluetoothDevice").getMethod("getAlias");
            friendlyName = (String)method.invoke(btDevice);
            Log.debug("SbxAppLogic.BluetoothUtils", "[getBluetoothFriendlyName] getAlias() " + friendlyName);
        } 
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    if (friendlyName == null) 
    {
        try 
        {
            friendlyName = btDevice.getName();
            Log.debug("SbxAppLogic.BluetoothUtils", "[getBluetoothFriendlyName] getName() " + friendlyName);
        } 
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    return friendlyName;
  }
  
  /**
   * Refreshes the context, device manager and device on every call, but looks up the adapter and
   * requests both proxies only the first time. The proxies are not ready when this returns; they
   * arrive later in profileListener.
   */
  public static synchronized void init(Context context)
  {
    appContext = context.getApplicationContext();
    
    deviceManager = SbxDeviceManager.getInstance();
    device = deviceManager.getDevice();
    
    if(!initialized)
    {
      try
      {
        adapter = BluetoothAdapter.getDefaultAdapter();
        
        if(adapter == null)
        {
            Log.error("SbxAppLogic.BluetoothUtils", "[init] NO BLUETOOTH.");
        }
      }
      catch(Throwable t)
      {
        t.printStackTrace();
      }
    
      try
      {
        if(adapter != null)
        {
          adapter.getProfileProxy(appContext, profileListener, BluetoothProfile.A2DP);
          adapter.getProfileProxy(appContext, profileListener, BluetoothProfile.HEADSET);
        }
      }
      catch(Throwable t)
      {
        t.printStackTrace();
      }

      // Set even when the adapter lookup or the proxy requests failed, so later calls do not
      // repeat that setup.
      initialized = true;
      
      Log.debug("SbxAppLogic.BluetoothUtils", "[init]");
    }
  }

  public static synchronized boolean isBluetoothEnabled()
  {
      boolean flag = false;
      
      if(adapter != null && adapter.isEnabled())
          flag = true;

      return flag;
  }
  
  /**
   * Returns the first connected A2DP device that has an address. When the proxy has not bound yet
   * it calls init and returns null, so a device can only come back from a later call.
   */
  public static synchronized BluetoothDevice getConnectedA2dpDevice(Context context)
  {
    if(a2dpProfile == null)
    {
      init(context);
    }
    else
    {
      try
      {
        if(a2dpProfile != null)
        {
          List<BluetoothDevice> devices = a2dpProfile.getConnectedDevices();

          if (devices != null && devices.size() > 0) 
          {
            for (BluetoothDevice device:devices)
            {
              Log.debug("SbxAppLogic.BluetoothUtils", device.getName() + " - " + device.getAddress());
              
              if(device != null && device.getAddress() != null)
              {
                return device;
              }
            }
          }
        }
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }

    return null;
  }
  
  /**
   * Calls the device's createBond through reflection and ignores its boolean result; a null device
   * or a missing method is printed and swallowed.
   */
  public static synchronized void createBond(BluetoothDevice btDevice)
  {
    try
    {
      Method m = btDevice.getClass().getMethod("createBond", (Class[]) null);
      m.invoke(btDevice, (Object[]) null);
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }
  
  /**
   * True from the moment the A2DP service binds until it unbinds.
   */
  public static boolean isA2dpAvailable()
  {
    if(a2dpProfile != null)
      return true;
    
    return false;
  }

  /**
   * Same pattern as getConnectedA2dpDevice, over the HEADSET proxy.
   */
  public static synchronized BluetoothDevice getConnectedHeadsetDevice(Context context)
  {
    if(headsetProfile == null)
    {
      init(context);
    }
    else
    {
      try
      {
        if(headsetProfile != null)
        {
          List<BluetoothDevice> devices = headsetProfile.getConnectedDevices();

          if (devices != null && devices.size() > 0) 
          {
            for (BluetoothDevice device:devices)
            {
              Log.debug("SbxAppLogic.BluetoothUtils", device.getName() + " - " + device.getAddress());
              
              if(device != null && device.getAddress() != null)
              {
                return device;
              }
            }
          }
        }
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }

    return null;
  }
  
  /**
   * Looks up a public connect(BluetoothDevice) on the proxy's runtime class and invokes it; does
   * nothing when the proxy is not bound, and the result and any failure are discarded.
   */
  public synchronized static void connectA2dp(BluetoothDevice btDevice)
  {
    try
    {
      if(a2dpProfile != null)
      {
        Method m = a2dpProfile.getClass().getMethod("connect", BluetoothDevice.class);
        m.invoke(a2dpProfile, btDevice);
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }
  
  public static boolean isHeadsetAvailable()
  {
    if(headsetProfile != null)
      return true;
    
    return false;
  }
  
  public synchronized static void disconnectA2dp(BluetoothDevice btDevice)
  {
    try
    {
      if(a2dpProfile != null)
      {
        Method m = a2dpProfile.getClass().getMethod("disconnect", BluetoothDevice.class);
        m.invoke(a2dpProfile, btDevice);
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }
  
  /**
   * Fetches the default adapter itself, so it works without init. True only when A2DP reports
   * STATE_CONNECTED and the adapter is enabled; with no adapter the call throws, is caught, and
   * the result is false.
   */
  public static boolean isBluetoothConnected()
  {
    boolean isConnected = false;
    
    try
    {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

      int a2dp = adapter.getProfileConnectionState(BluetoothProfile.A2DP);

      if(a2dp == BluetoothProfile.STATE_CONNECTED)
        isConnected = true;

      boolean btEnabled = adapter.isEnabled();
      Log.debug("SbxAppLogic.BluetoothUtils", "isConnected " + isConnected + " btEnabled " + btEnabled);
      isConnected &= btEnabled;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      isConnected = false;
    }

    return isConnected;
  }
  
  public synchronized static void connectHeadset(BluetoothDevice btDevice)
  {
    try
    {
      if(headsetProfile != null)
      {
        Method m = headsetProfile.getClass().getMethod("connect", BluetoothDevice.class);
        m.invoke(headsetProfile, btDevice);
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }
  
  public synchronized static void disconnectHeadset(BluetoothDevice btDevice)
  {
    try
    {
      if(headsetProfile != null)
      {
        Method m = headsetProfile.getClass().getMethod("disconnect", BluetoothDevice.class);
        m.invoke(headsetProfile, btDevice);
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }
  
  // True while the device is bonding or a profile connection is in progress
  public synchronized static boolean isDeviceConnected(BluetoothDevice btDevice)
  {
    boolean isConnected = false;
    
    try
    {
      // The checks run in order and stop at the first match. A null device skips the bond check
      // and is passed to getConnectionState, where any exception leaves false; a device already
      // fully connected also gives false.
      if(btDevice != null && btDevice.getBondState() == BluetoothDevice.BOND_BONDING)
      {
        isConnected = true;
      }
      else if(a2dpProfile != null && a2dpProfile.getConnectionState(btDevice) == BluetoothProfile.STATE_CONNECTING)
      {
        isConnected = true;
      }
      else if(headsetProfile != null && headsetProfile.getConnectionState(btDevice) == BluetoothProfile.STATE_CONNECTING)
      {
        isConnected = true;
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
    
    return isConnected;
  }
}
