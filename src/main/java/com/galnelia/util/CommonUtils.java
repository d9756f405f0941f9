/*
 * Static helpers for device identity, dialogs, clipboard and input checks. getDeviceId prefers the
 * telephony id and falls back to a random UUID that is saved once in private preferences and
 * reused afterwards.
 */
package com.galnelia.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galnelia.dialog.MessageHintDialog;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
	
	public static String fallbackId() {
		return "0";
	}
	
	public static String getDeviceId(Activity activity) {
		String deviceId = null;
		// Below Android M the permission is granted at install, so only newer systems need the
		// runtime check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			android.support.v4.content.ContextCompat.checkSelfPermission(activity,
					Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager manager = (TelephonyManager)activity.getSystemService(Activity.TELEPHONY_SERVICE);
			try {
				deviceId = manager.getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
				deviceId = null;
			}
			// Ids shorter than ten characters, or starting with ten zeros, are treated as unusable
			// and replaced by the stored UUID.
			if (deviceId == null || deviceId.length() < "1000000000".length() ||
					deviceId.startsWith("0000000000")) {
				deviceId = getAppUuid(activity);
			}
		} else {
			deviceId = getAppUuid(activity);
		}

		return deviceId;
	}

	public static void showDialog(Activity activity, String text) {
		if (activity != null) {
			MessageHintDialog messageHintDialog = new MessageHintDialog(activity, text);
			messageHintDialog.show();
		}
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The string is only the clip label; the copied content is `text`.
		clipboard.setPrimaryClip(ClipData.newPlainText("asyx", text));
	}

	public static boolean isPhoneNumber(String phoneNumber) {
		// Matches exactly 11 digits: a 1, then 3 to 8, then nine more; "13812345678" passes,
		// "12812345678" fails.
		Pattern pattern = Pattern.compile("^[1][3-8]\\d{9}");
		Matcher matcher = pattern.matcher(phoneNumber);
		return matcher.matches();
	}

	private static String getAppUuid(Activity activity) {
		String result = activity.getSharedPreferences("asyx_app_uuid", Activity.MODE_PRIVATE).
				getString("asyx_app_uuid", "");

		// A missing preference returns the "" default, so a new UUID is generated and saved only
		// on first use.
		if (result.equals("")) {
			result = UUID.randomUUID().toString();
			SharedPreferences.Editor sharedPreferencesEditor = activity.getSharedPreferences("asyx_app_uuid",
					Activity.MODE_PRIVATE).edit();
			sharedPreferencesEditor.putString("asyx_app_uuid", result);
			sharedPreferencesEditor.apply();
		}

		return result;
	}

	public static boolean isValidAmount(String amount) {
		// Accepts positive decimals with at most two fractional digits and no leading zeros: "0.5"
		// and "12.30" pass, "0.00", "01" and "1.234" fail; the lookahead rejects all-zero values.
		Pattern pattern = Pattern.compile("^(?!0+(?:\\.0+)?$)(?:[1-9]\\d*|0)(?:\\.\\d{1,2})?$");
		Matcher matcher = pattern.matcher(amount);
		return matcher.matches();
	}

	public static boolean isBlank(String value) {
		boolean result = true;
		if(value != null) {
			String val = value.trim();
			// The literal text "null" counts as blank too, as do whitespace-only values and a null
			// reference.
			result = (val.length() == 0 || val.equals("null"));
		}
		return result;
	}
}
