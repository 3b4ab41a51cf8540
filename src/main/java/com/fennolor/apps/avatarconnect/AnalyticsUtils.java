/*
 * Static helpers that turn app and device values into analytics events through
 * SbxApplication.sendEvent (category, action, label, value) or sendScreenView. sendAppLaunchUsage
 * measures whole days since the stored last-used timestamp and then stores the current time.
 * Source, recording, shuffle and launch-error helpers map numeric codes to fixed labels, and codes
 * that match no case send nothing.
 */
package com.fennolor.apps.avatarconnect;

import android.content.Context;

public class AnalyticsUtils
{

	private static boolean analyticsEnabled = true;

	/**
	 * Sends the number of days since the application was last used.
	 */
	public static void sendAppLaunchUsage(SbxApplication myApp)
	{
		Context context = (Context) myApp.getApplicationContext();

		long endLaunch = System.currentTimeMillis();
		// The stored value must parse as a long; otherwise NumberFormatException is thrown before
		// any event is sent.
		long lastUsedTimestamp = Long.parseLong(PreferencesUtils.getLastUsedTimestamp(context));
		// A zero or negative stored value is treated as "used now", so the first launch reports 0
		// days.
		if (lastUsedTimestamp <= 0)
		{
			lastUsedTimestamp = endLaunch;
		}

		// Integer division by 86,400,000 ms truncates: a gap of 129,600,000 ms (1.5 days) reports
		// 1. The divisor product fits in an int.
		long lastUsedDays = (endLaunch - lastUsedTimestamp) / (1000 * 60 * 60 * 24);
		Log.debug("AvatarConnect.AnalyticsUtils", "[sendAppUsage] last used days - " + lastUsedDays);
		myApp.sendEvent("Usage", "Application Launch", "Sonic Carrier", lastUsedDays);

		// Store the current timestamp into preferences
		PreferencesUtils.setLastUsedTimestamp(context, String.valueOf(endLaunch));
	}

	public static void sendEqPresetUsage(SbxApplication myApp, int action)
	{
		sendEqPreset(myApp, action);
	}

	/**
	 * Only majors 1, 2, 23 and 25 use minorSubsystem to choose a label. An unlisted minor under
	 * those majors, or any unlisted major such as 4, sends nothing. For example, major 2 with
	 * minor 1 sends "USB REAR" with value 0.
	 */
	public static void sendSourceSelection(SbxApplication myApp, int majorSubsystem, int minorSubsystem)
	{
		switch (majorSubsystem)
		{
			case 0:
				myApp.sendEvent("Source Selection", "Input", "BT", 0);
				break;
			case 1:
				// These ifs are independent, but since they test distinct values at most one
				// fires.
				if (minorSubsystem == 0)
				{
					myApp.sendEvent("Source Selection", "Input", "SD CARD", 0);
				}
				if (minorSubsystem == 1)
				{
					myApp.sendEvent("Source Selection", "Input", "MICRO SD 2", 0);
				}
				if (minorSubsystem == 2)
				{
					myApp.sendEvent("Source Selection", "Input", "MICRO SD 3", 0);
				}
				if (minorSubsystem == 3)
				{
					myApp.sendEvent("Source Selection", "Input", "MICRO SD 4", 0);
				}
				break;
			case 2:
				if (minorSubsystem == 0)
				{
					myApp.sendEvent("Source Selection", "Input", "USB FRONT", 0);
				}
				if (minorSubsystem == 1)
				{
					myApp.sendEvent("Source Selection", "Input", "USB REAR", 0);
				}
				break;
			case 3:
				myApp.sendEvent("Source Selection", "Input", "AUX", 0);
				break;
			case 5:
				myApp.sendEvent("Source Selection", "Input", "COMPUTER", 0);
				break;
			case 23:
				if (minorSubsystem == 0)
				{
					myApp.sendEvent("Source Selection", "Input", "HDMI 1", 0);
				}
				if (minorSubsystem == 1)
				{
					myApp.sendEvent("Source Selection", "Input", "HDMI 2", 0);
				}
				if (minorSubsystem == 2)
				{
					myApp.sendEvent("Source Selection", "Input", "HDMI 3", 0);
				}
				if (minorSubsystem == 3)
				{
					myApp.sendEvent("Source Selection", "Input", "HDMI 4", 0);
				}
				break;
			case 24:
				myApp.sendEvent("Source Selection", "Input", "LINE IN", 0);
				break;
			case 25:
				if (minorSubsystem == 0)
				{
					myApp.sendEvent("Source Selection", "Input", "OPTICAL 1", 0);
				}
				if (minorSubsystem == 1)
				{
					myApp.sendEvent("Source Selection", "Input", "OPTICAL 2", 0);
				}
				break;
			case 26:
				myApp.sendEvent("Source Selection", "Input", "OTT", 0);
				break;
			case 27:
				myApp.sendEvent("Source Selection", "Input", "TV ARC", 0);
				break;
			case 28:
				myApp.sendEvent("Source Selection", "Input", "WIFI", 0);
				break;
			default:
				break;
		}
	}

	/**
	 * Only majors 13 (SD) and 21 (USB) are reported, with the recording duration as the event
	 * value.
	 */
	public static void sendRecordStop(SbxApplication myApp, int majorSubsystem, long duration)
	{
		switch (majorSubsystem)
		{
			case 13:
				myApp.sendEvent("Recording", "Record Stop", "SD", duration);
				break;
			case 21:
				myApp.sendEvent("Recording", "Record Stop", "USB", duration);
				break;
			default:
				break;
		}
	}

	public static void sendWifiConnection(SbxApplication myApp, String ssid)
	{
		myApp.sendEvent("Usage", "Wifi Connection", ssid, 0);
	}

	public static void sendFirmwareUpdate(SbxApplication myApp, String updateMode, int result)
	{
		myApp.sendEvent("Usage", "Firmware Update", updateMode, result);
	}

	public static void sendEqPreset(SbxApplication myApp, int action)
	{
		// The label is the mId of the effect selected in stored preferences, looked up through the
		// app context; action becomes the event value.
		myApp.sendEvent("Preset Selection", "EQ", SbxCardsManager.SbxProfileMainCards.getEffectData(SbxCardsManager.SbxProfileMainCards.getSelectedValue(myApp.getApplicationContext())).mId, action);
	}

	public static void sendScreenUsage(SbxApplication myApp, String screenName)
	{
		Log.debug("AvatarConnect.AnalyticsUtils", "[sendScreenUsage] " + screenName);
		myApp.sendScreenView(screenName);
	}

	public static void sendSoundExperience(SbxApplication myApp, String keyNames, int selection)
	{
		myApp.sendEvent("Preset Selection", "Sound Experience", keyNames, selection);
	}

	public static void sendShuffleMode(SbxApplication myApp, int action)
	{
		// Codes 0, 1 and 3 are mapped; 2 and any other value send nothing.
		switch (action)
		{
			case 0: // Loop
				myApp.sendEvent("Playback", "Shuffle", "Loop", 0);
				break;
			case 1: // Repeat 1
				myApp.sendEvent("Playback", "Shuffle", "Repeat1", 0);
				break;
			case 3: // Shuffle
				myApp.sendEvent("Playback", "Shuffle", "Shuffle", 0);
				break;
			default:
				break;
		}
	}

	public static void sendFirmwareUsage(SbxApplication myApp, String bsg)
	{
		myApp.sendEvent("Usage", "Firmware", bsg, 0);
	}

	public static void sendSuperWideXfi(SbxApplication myApp, String keyName, int action)
	{
		myApp.sendEvent("Preset Selection", "SuperWide X-Fi", keyName, action);
	}

	public static void sendSpeakerVolume(SbxApplication myApp, int level)
	{
		myApp.sendEvent("Volume", "Speaker", "-", level);
	}

	/**
	 * Only codes 1 to 3 send an event; any other code is silently ignored.
	 */
	public static void sendLaunchError(SbxApplication myApp, int errorCode)
	{
		if (errorCode == 1)
		{ // USED BY ANOTHER APPLICATION
			myApp.sendEvent("Usage Error", "Application Launch", "Used by another application", 0);
		}
		else if (errorCode == 2)
		{ // NO BLUETOOTH CONNECTION
			myApp.sendEvent("Usage Error", "Application Launch", "No BT Connection", 0);
		}
		else if (errorCode == 3)
		{ // NO WIFI CONNECTION
			myApp.sendEvent("Usage Error", "Application Launch", "No Wifi Connection", 0);
		}
	}
}
