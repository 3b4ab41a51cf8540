/*
 * Provides static helpers used across the app: unit conversion between dp, sp and pixels, speaker
 * delay and distance arithmetic at 34 units per delay step, number and time formatting, date
 * parsing, shared-preference access, network and SIM checks, country lists built from Locale, and
 * a notification-sound trigger. dipToPixels and spToPixels read the shared displayMetrics field,
 * so it must be set before they return scaled values; until then they return their input
 * unchanged. Most helpers catch exceptions and fall back to a default (0, null or an empty string)
 * instead of throwing.
 */
package com.fennolor.apps.avatarconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.apps.restapi.RESTAPI.Users.CountryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	public static Context appContext = null;

	/**
	 * Must be assigned before dipToPixels or spToPixels can scale anything; createLayoutParams
	 * depends on it through dipToPixels.
	 */
	public static DisplayMetrics displayMetrics = null;

	public static float scaleFactor = 0;

	private static boolean isInitialized = false;

	private static BitmapFactory.Options decodeOptions = null;

	private static Object lock = new Object();

	public static String deviceId = null;

	public static String userId = null;

	/**
	 * Scales by densityDpi over the 160 dpi baseline: at 480 dpi, 10 dp gives 480 / 160 * 10 = 30
	 * px. A null context returns 0.
	 */
	public static float dpToPx(float dp, Context context) {
		float value = 0;
		if (context == null) {
			return value;
		}
		try {
			float density = context.getResources().getDisplayMetrics().densityDpi;
			value = (float) density / (float) 160;
			value = value * dp;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Equals delay minus drivers * 34. With 2 drivers and delay 100 that is 100 - 68 = 32; with 3
	 * drivers and delay 50 it is -52. Any result whose truncation toward zero is negative becomes
	 * -999, so -0.5 truncates to 0 and is kept.
	 */
	public static float calculateSubwooferDistance(int drivers, float delay) {
		float value = ((drivers * 34) - delay) * -1;

		if ((int) value < 0) {
			value = -999;
		}

		try {
			Log.debug("AvatarConnect.BluzUtils", "[CalculateSubwooferDistanceinCentimeterBaseOnDelay] distanceSub " + value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return value;
	}

	public static int generateRandomNumber() {
		Random dr = new Random();
		// nextInt(99999999) yields 0 to 99999998, so the result always falls in 99999999 to
		// 199999997, well inside int range.
		int val = dr.nextInt(99999999) + 99999999;
		return val;
	}

	/**
	 * Converts the position difference to delay steps of 34 units, truncated toward zero; both
	 * branches of the ternary give the same quotient, so the sign follows the difference. In
	 * centimetres 200 - 100 = 100 gives 100 / 34 = 2.94, so 2.
	 */
	public static int calculateDelay(double flPosition, double mainSpeaker, boolean isCentimeter) {
		int delay = 0;

		if (isCentimeter) {
			double calculatedfloat = flPosition - mainSpeaker;
			delay = (int) (calculatedfloat < 0 ? calculatedfloat * -1 / (double) 34 * -1 : calculatedfloat / (double) 34);

			try {
				Log.debug("AvatarConnect.BluzUtils", "isCentimeter delay " + delay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Feet are converted at 30.4 units per foot before the same division: 10 ft and 5 ft
			// give 152 / 34 = 4.47, so 4.
			double flPositionNew = flPosition * 30.4;
			double mainSpeakerNew = mainSpeaker * 30.4;

			double calculatedfloat = flPositionNew - mainSpeakerNew;
			delay = (int) (calculatedfloat < 0 ? calculatedfloat * -1 / (double) 34 * -1 : calculatedfloat / (double) 34);

			try {
				Log.debug("AvatarConnect.BluzUtils", "isFeet delay " + delay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return delay;
	}

	/**
	 * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, and 2.4 gives 2.
	 */
	public static int roundToInt(float value) {
		return value < 0 ? (int) (value - 0.5F) : (int) (value + 0.5F);
	}

	public static LinearLayout.LayoutParams createLayoutParams(int left, int top, int right, int bottom, float weight) {
		LinearLayout.LayoutParams llp = null;
		try {
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
			// Margins are given in dip and converted through dipToPixels, so without
			// displayMetrics they pass through unscaled.
			llp.setMargins((int) Utils.dipToPixels(left), (int) Utils.dipToPixels(top), (int) Utils.dipToPixels(right), (int) Utils.dipToPixels(bottom));
		} catch (Exception ex) {
			ex.printStackTrace();
			llp = null;
		}
		return llp;
	}

	/**
	 * Only positive values get a "+"; zero prints as "0" and negatives keep their own "-".
	 */
	public static String formatWithSign(int value) {
		if (value > 0) {
			return "+" + String.valueOf(value);
		} else {
			return String.valueOf(value);
		}
	}

	public static String formatTime(long time) {
		// Uses the default locale and time zone of the device for the hour fields.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return sdf.format(time).toString();
	}

	public static String formatDate(long date, Locale locale) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", locale);
		// The input is in seconds and is multiplied by 1000 because SimpleDateFormat expects
		// milliseconds.
		String weird_date = sdf.format(date * 1000).toString();
		return weird_date;
	}

	public static String getPreference(Context context, String key) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The key is trimmed before lookup, and a missing key yields an empty string, never null.
		return pref.getString(key.trim(), "");
	}

	/**
	 * Reads the first eight characters as four year digits, two month digits and two day digits.
	 * The month is 1-based in the text and 0-based in Calendar, hence the - 1. Time-of-day fields
	 * keep the current time, a string shorter than eight characters returns null, and a
	 * non-numeric part leaves the fields set before it.
	 */
	public static Calendar parseDate(String time) {
		Calendar date = null;
		if (time != null) {
			if (time.length() < 8) {
				Log.verbose("AvatarConnect.BluzUtils", "parseDateTime> invalid date");
			} else {
				date = Calendar.getInstance();
				try {
					date.set(Calendar.YEAR, Integer.parseInt(time.substring(0, 4)));
					date.set(Calendar.MONTH, Integer.parseInt(time.substring(4, 6)) - 1);
					date.set(Calendar.DATE, Integer.parseInt(time.substring(6, 8)));
				} catch (NumberFormatException ignore) {
				}
			}
		}
		return date;
	}

	public static void hideKeyboard(Context mContext, View inputField) {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
	}

	public static void savePreference(Context context, String key, String value) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		// commit writes synchronously and returns once the value is stored, so a read straight
		// after sees the new value.
		editor.commit();
	}

	public static void addLinks(TextView textView, String regex, String scheme) {
		try {
			// Every regex match is accepted, and the transform filter returns an empty string for
			// each match.
			Linkify.addLinks(textView, Pattern.compile(regex), scheme, new Linkify.MatchFilter() {
				@Override
				public boolean acceptMatch(CharSequence s, int start, int end) {
					return true;
				}
			}, new Linkify.TransformFilter() {
				@Override
				public String transformUrl(final Matcher match, String url) {
					return "";
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when there is an active network and it reports connected, regardless of network
	 * type.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Inverse of dpToPx: at 480 dpi, 30 px gives 30 / 3 = 10 dp; a null context returns 0.
	 */
	public static float pxToDp(float px, Context context) {
		float value = 0;
		if (context == null) {
			return value;
		}
		try {
			float density = context.getResources().getDisplayMetrics().densityDpi;
			value = (float) density / (float) 160;
			value = px / value;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Adds the delay to drivers * 34 with no lower bound: 2 drivers and delay 10 give 78.
	 */
	public static float calculateMainDistance(int drivers, float delay) {
		float value = (drivers * 34) + delay;

		try {
			Log.debug("AvatarConnect.BluzUtils", "[CalculateSubwooferDistanceinCentimeterBaseOnDelay] distanceMain " + value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return value;
	}

	/**
	 * Adds only 0.005 before truncating, so values within 0.005 of the next integer round up and
	 * all others truncate: 2.996 gives 3, 2.99 gives 2, -1.996 gives -2.
	 */
	public static int roundToIntFine(float value) {
		return value < 0 ? (int) (value - 0.005F) : (int) (value + 0.005F);
	}

	/**
	 * Matches the label case-insensitively against the localized resource strings; a label that
	 * matches none of the four returns 0.
	 */
	public static int getAutoStandbyMinutes(Context context, String autoStandby) {
		if (autoStandby.equalsIgnoreCase(context.getResources().getString(R.string.auto_standby_15minutes))) {
			return 15;
		} else if (autoStandby.equalsIgnoreCase(context.getResources().getString(R.string.auto_standby_30minutes))) {
			return 30;
		} else if (autoStandby.equalsIgnoreCase(context.getResources().getString(R.string.auto_standby_1hour))) {
			return 60;
		} else if (autoStandby.equalsIgnoreCase(context.getResources().getString(R.string.auto_standby_24hours))) {
			return 24 * 60;
		}
		return 0;
	}

	/**
	 * Drops sub-second milliseconds, then picks the format by length: 3725000 ms gives 3725 s,
	 * shown as 1:02:05, while 125000 ms gives 2:05 with no hour part.
	 */
	public static String formatDuration(int durationMSec) {
		String finalTimerString;
		int totalSeconds = durationMSec / 1000;

		if (totalSeconds >= 3600) {
			int hours = totalSeconds / 3600;
			int minutes = totalSeconds % 3600 / 60;
			int seconds = totalSeconds % 3600 % 60;
			finalTimerString = String.format("%01d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds));
		} else {
			int minutes = totalSeconds / 60;
			int seconds = totalSeconds % 60;
			finalTimerString = String.format("%01d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds));
		}

		return finalTimerString;
	}

	/**
	 * Removes at most one trailing NUL character; null or empty input returns an empty string.
	 */
	public static String stripTrailingNull(String x) {
		String returnX = "";
		try {
			if (x != null && !x.isEmpty()) {
				if (x.charAt(x.length() - 1) == '\0') {
					returnX = x.substring(0, x.length() - 1);
				} else {
					returnX = x;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return returnX;
	}

	/**
	 * Checks only the Wi-Fi network's own state, so it can be false while isNetworkAvailable is
	 * true over another network.
	 */
	public static boolean isWifiConnected(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
			Log.debug("AvatarConnect.BluzUtils", "WI-FI available.");
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Combines the fine rounding with sign formatting: 2.998 gives "+3" and -0.4 gives "0".
	 */
	public static String formatRounded(float value) {
		return formatWithSign(roundToIntFine(value));
	}

	public static String stripExtension(String x) {
		String y = null;
		if (x == null) {
			return y;
		}
		int pos = x.lastIndexOf('.');
		// A dot counts as an extension separator only when it is within the last five characters:
		// "song.mp3" gives "song", while "archive.backup" has its dot seven characters from the
		// end and is returned unchanged.
		if (pos >= 0 && x.length() - pos <= 5) {
			y = x.substring(0, pos);
		} else {
			// no extension
			y = x;
		}
		return y;
	}
	
	/**
	 * Builds three parallel lists in ISO country order and returns one selected by getWhat: 0
	 * display names, 1 two-letter codes, 2 CountryItem objects. Any other value, or an exception,
	 * returns null.
	 */
	public static ArrayList getCountryList(int getWhat) {
		ArrayList<String> countryList = null;
		ArrayList<String> countryCodeList = null;
		ArrayList<CountryItem> countryItemList = null;
		try {
			countryList = new ArrayList<String>();
			countryCodeList = new ArrayList<String>();
			countryItemList = new ArrayList<CountryItem>();
			HashMap<String, String> hashMap = new HashMap<String, String>();
			String[] countries = Locale.getISOCountries();

			Locale obj = null;
			for (String country : countries) {
				CountryItem item = new CountryItem();
				// An empty language with a country code lets getDisplayCountry give the country
				// name in the default locale.
				obj = new Locale("", country);
				hashMap.put(obj.getDisplayCountry(), country);
				Log.debug("AvatarConnect.BluzUtils", "getDisplayCountry " + obj.getDisplayCountry() + " " + obj.getCountry());
				if (countryList != null) {
					countryList.add(obj.getDisplayCountry());
				}
				if (countryCodeList != null) {
					countryCodeList.add(obj.getCountry());
				}

				item.code = obj.getCountry();
				item.name = obj.getDisplayCountry();

				countryItemList.add(item);
			}
			if (getWhat == 0) {
				return countryList;
			} else if (getWhat == 1) {
				return countryCodeList;
			} else if (getWhat == 2) {
				return countryItemList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void playDefaultRingtone(Context context) {
		// Plays the device's default notification sound, not the ringtone type, despite the method
		// name.
		Uri defaultringtoneuri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone defaultringtone = RingtoneManager.getRingtone(context, defaultringtoneuri);
		defaultringtone.play();
	}

	public static float dipToPixels(float dipValue) {
		float returnValue = dipValue;
		if (displayMetrics == null) {
			Log.verbose("AvatarConnect.BluzUtils", "[DIP] get mDisplayMetrics first before using BluzUtils.DIP().");
		} else {
			returnValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, displayMetrics);
		}

		return returnValue;
	}

	/**
	 * Prefers the SIM's country and falls back to the network country except on CDMA phones. The
	 * result is a two-letter upper-case code, or null when neither source gives two letters or the
	 * lookup throws.
	 */
	public static String getCountryCodeFromSim(Context context) {
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

			final String simCountry = telephonyManager.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2) {
				return simCountry.toUpperCase(Locale.US);
			} else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				final String networkCountry = telephonyManager.getNetworkCountryIso();

				if (networkCountry != null && networkCountry.length() == 2) {
					return networkCountry.toUpperCase(Locale.US);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static String getCountryName(String code) {
		String returnName = null;

		try {
			Locale locale = new Locale("", code);
			returnName = locale.getDisplayCountry();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnName;
	}

	/**
	 * Like dipToPixels but also applies the user's font scale; it returns the input unchanged
	 * until displayMetrics is set.
	 */
	public static float spToPixels(float spValue) {
		float returnValue = spValue;
		if (displayMetrics == null) {
			Log.verbose("AvatarConnect.BluzUtils", "[SP] get mDisplayMetrics first before using BluzUtils.SP().");
		} else {
			returnValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, displayMetrics);
		}

		return returnValue;
	}

	// sound group:
	/**
	 * The angle a dial indicator shows for a value of an effect, in degrees from its start: the
	 * value itself, kept within the dial's sweep of -150 to 150 degrees.
	 */
	public static float toDialAngle(float value) {
		// For example 200 gives 150, -180 gives -150 and -30 is returned as is.
		return Math.max(-150f, Math.min(150f, value));
	}
}
