/*
 * Static helpers that gate and describe the sharing feature. They cover policy checks through a
 * device policy method called by reflection and a restriction-policy content provider, and the
 * phone-call, hotspot, wireless-display and Wi-Fi states. They also cover free external storage, a
 * human-readable file size, tablet detection from a system property, and a keyboard-cover check
 * read by reflection from Configuration. The only shared state is the cached device type used by
 * isTablet, and several helpers return fixed values whatever their input.
 */
package com.sec.android.directshare.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sec.android.directshare.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public class Utils {
	/**
	 * Cache of the build characteristics property; isTablet reuses any non-empty value, and
	 * because it is public other code can preset it.
	 */
	public static String mDeviceType;
	private static String TAG = "[SBeam]";
	private static String TAGClass = "Utils : ";

	/**
	 * Returns true for any context.
	 */
	public static boolean isAllowSBeamOnOperatorAirplaneMode(Context context) {
		return true;
	}

	/*
	 * For each policy defined in the database, retrieve here whether
	 * the policy is allowed or not
	 */
	public static boolean isAllowWifiByDevicePolicy(Context context) {
		// EDM POLICY
		DevicePolicyManager dpm = (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// A null manager skips straight to the provider checks.
		if (dpm != null) {
			Boolean allowWifi = true;
			try {
				// The method is looked up by name at run time; any failure is logged and leaves
				// allowWifi true, so only an explicit false from the call denies.
				allowWifi = (Boolean) dpm.getClass().getMethod("getAllowWifi", ComponentName.class).invoke(dpm, (Object) null);
			} catch (Exception e) {
				Log.w(TAG, TAGClass + "isAllowWifiByDevicePolicy: errmsg=[" + e + "]");
			}
			if (allowWifi == false) {
				Log.d(TAG, TAGClass + "isAllowWifiByDevicePolicy : Not allow DPM policy");
				return false;
			}

		}
		String[] selectionArgs = { "false" };
		// RP POLICY - Querying Knox RP (RestrictionPolicy4)

		// KNOX RP SERVICE -> Is WiFi disabled?
		Uri uri = Uri.parse("content://com.sec.knox.provider/RestrictionPolicy4");
		// The provider decides how to use the selection and its "false" argument. A null cursor is
		// treated as allowed, and only the literal string "false" in the column denies.
		Cursor wifiCr = context.getContentResolver().query(uri, null, "isWifiEnabled", selectionArgs, null);
		if (wifiCr != null) {
			try {
				wifiCr.moveToFirst();
				if (wifiCr.getString(wifiCr.getColumnIndex("isWifiEnabled")).equals("false")) {
					Log.d(TAG, TAGClass + "isAllowWifiByDevicePolicy : RP NOT ALLOWED!");
					return false;
				}
			} finally {
				// The finally block closes the cursor both on the deny return and when the check
				// falls through.
				wifiCr.close();
			}
		}

		// KNOX RP SERVICE -> WiFi Direct allowed?
		uri = Uri.parse("content://com.sec.knox.provider/RestrictionPolicy4");
		// Same provider, queried without selection arguments, for the direct-connection flag.
		Cursor wifiDirectCr = context.getContentResolver().query(uri, null, "isWifiDirectAllowed", null, null);
		if (wifiDirectCr != null) {
			try {
				wifiDirectCr.moveToFirst();
				if (wifiDirectCr.getString(wifiDirectCr.getColumnIndex("isWifiDirectAllowed")).equals("false")) {
					Log.d(TAG, TAGClass + "isAllowWifiByDevicePolicy : RP NOT ALLOWED!");
					return false;
				}
			} finally {
				wifiDirectCr.close();
			}
		}
		// Reached only when neither the device policy call nor either provider column reported
		// false.
		return true;
	}

	/*
	 * Verify if EDM allows SBeam to be used (RestrictionPolicy3)
	 */

	public static boolean isEdmSbeamAllowed(Context context) {

		// EDM SERVICE -> Is Sbeam allowed?
		Uri uri = Uri.parse("content://com.sec.knox.provider/RestrictionPolicy3");
		Cursor sbeamCr = context.getContentResolver().query(uri, null, "isSBeamAllowed", null, null);
		if (sbeamCr != null) {
			try {
				sbeamCr.moveToFirst();
				// Same rule as the Wi-Fi checks: a missing cursor allows, and only "false" denies.
				if (sbeamCr.getString(sbeamCr.getColumnIndex("isSBeamAllowed")).equals("false")) {
					Log.d(TAG, TAGClass + "isEdmSbeamAllowed : NOT ALLOWED!");
					return false;
				}
			} finally {
				sbeamCr.close();
			}
		}
		return true;
	}

	/**
	 * This method is to notify UI changes of sbeam to Settings
	 *
	 * @param context
	 * @param bOn     is to send On/Off broadccasting to settings
	 */
	public static void turnOn(Context context, boolean bOn) {
		Log.d(TAG, TAGClass + "turnOn [" + bOn + "]");
		Intent intent = new Intent("com.samsung.settings.action.SBEAM_STATE_UPDATED");
		intent.putExtra("turn_on", bOn);
		context.sendBroadcast(intent);
	}

	/**
	 * checking on call.
	 */
	public static boolean isCalling(Context context) {
		Log.d(TAG, TAGClass + " isCalling ");

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int call_State = telephonyManager.getCallState();
		Log.d(TAG, TAGClass + "is1stCalling [" + call_State + "]");
		// Ringing and off-hook both count as a call; is2ndCalling always returns false, so only
		// the telephony state decides.
		return (call_State != TelephonyManager.CALL_STATE_IDLE || is2ndCalling(context)) ? true : false;
	}

	private static boolean is2ndCalling(Context context) {
		return false;
	}
	
	/**
	 *  To  ascertain if a mobile ap is on.
	 */
	public static boolean isMobileAPEnabled(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = wifi.getClass().getMethod("getWifiApState");
			// Only the exact state value 13 counts as enabled; a missing method or a failed call
			// returns false.
			if(((Integer) method.invoke(wifi)).intValue() != 13) {
				return false;
			}
		}  catch (Exception e) {
			Log.w(TAG,TAGClass + "isMobileAPEnabled: errmsg=["+e.getMessage()+"]");
			return false;
		}
		Log.w(TAG,TAGClass + "isMobileAPEnabled!");
		return true;
	}
	
	public static boolean isWfdEnabled(Context context) {
		boolean isWfdBeamCon = false;
		
		if("NEW".equals("NONE")) {
			Log.w(TAG,TAGClass + "isWfdEnabled : NONE");
		} else {
			try {
				// A NoClassDefFoundError from the display classes is caught and reported as not
				// connected.
				DisplayManager manager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
				// 2: active display connected
		        if (2 == manager.getWifiDisplayStatus().getActiveDisplayState() ) {
		        	isWfdBeamCon = true;
		        }
			}  catch (NoClassDefFoundError e) {
				isWfdBeamCon = false;
			}
		}

		return isWfdBeamCon;
	}
	
	public static boolean isWifiConnected(Context context) {
		boolean bRetVal = false;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device without a Wi-Fi network type gets null here and is reported as not connected.
		if (netInfo == null) {
			Log.d(TAG, TAGClass + "isWifiConnected" );
		} else {
			if (netInfo.isConnected()) {
				Log.d(TAG, TAGClass + "isWifiConnected" );
				bRetVal = true;
			}
		}

		return bRetVal;
	}

	/**
	 *  To  check if there is enough stirage.
	 */
	public static boolean isAvailableStorage(long fileSize) {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free bytes are block size × available blocks, e.g. 4096 × 1000 = 4,096,000; a file of
		// exactly that size still passes because the test is >=.
		long restFreeSpace = blockSize * availableBlocks; 
		
		if(restFreeSpace >= fileSize) {
			return true;
		} else {
			Log.d(TAG, TAGClass + "isAvailableStorage : [" + fileSize+ "/" + restFreeSpace + "]" );
			return false;
		}
	}

	/**
	 *  To get a exect size of a file
	 */
	public static String getFileSizeFormat(Context context, long fileSize) {
		String returnSize = null;

		DecimalFormat df = new DecimalFormat("#,##0.00");
		// The locale's decimal separator, which in some locales is the comma.
		String point = String.valueOf(df.getDecimalFormatSymbols().getDecimalSeparator());
		// At least 1 GiB uses the GB unit, above 1 MiB uses MB, and above 1 KiB uses KB; anything
		// else is returned as a bare number. Exactly 1048576 bytes lands in the KB branch: 1024 ×
		// 100 / 100 formats as "1,024.00", which is trimmed to "1,024" plus the KB string.
		if (fileSize >= 1073741824) {
			// The int cast truncates to two decimals instead of rounding: 1.999 GiB shows as 1.99,
			// and 1.5 GiB shows as 1.50.
			double size = (double) ((int) (((double) fileSize / 1073741824) * 100)) / 100;
			returnSize = df.format(size);

			// A trailing "00" is removed together with the separator, so "2.00" becomes "2" but
			// "1.50" stays; the separator comes from the format's locale symbols.
			if (returnSize.lastIndexOf(point) != -1) {
				if ("00".equals(returnSize.substring(
						returnSize.length() - 2, returnSize.length()))) {
					returnSize = returnSize.substring(0, returnSize.lastIndexOf(point));	
				}
			}
			returnSize += context.getString(R.string.noti_filesize_gb);
		} else if (fileSize > 1048576) {
			double size = (double) ((int) (((double) fileSize / 1048576) * 100)) / 100;
			returnSize = df.format(size);

			if (returnSize.lastIndexOf(point) != -1) {
				if ("00".equals(returnSize.substring(
								returnSize.length() - 2, returnSize.length())) == true) {
					returnSize = returnSize.substring(0, returnSize.lastIndexOf(point));
				}				
			}
			returnSize += context.getString(R.string.noti_filesize_mb);
		} else if (fileSize > 1024) {
			double size = (double) ((int) (((double) fileSize / 1024) * 100)) / 100;
			returnSize = df.format(size);

			if (returnSize.lastIndexOf(point) != -1) {
				if ("00".equals(returnSize.substring(
								returnSize.length() - 2, returnSize.length())) == true) {
					returnSize = returnSize.substring(0, returnSize.lastIndexOf(point));
				}				
			}
			returnSize += context.getString(R.string.noti_filesize_kb);
		} else {
			// Byte counts up to 1024 get no unit suffix.
			returnSize = String.valueOf(fileSize);
		}

		return returnSize;
	}

/**
 * Check if device is tablet or not
 * @param context current ccontext
 * @return true if it is tablet, vice versa
 */
	public static boolean isTablet(Context context) {
        if (mDeviceType !=null && mDeviceType.length() > 0) {
                return mDeviceType.contains("tablet");
        } else {
                // If the property reads back empty, the cache stays empty and the property is read
                // again on the next call.
                mDeviceType = SystemProperties.get("ro.build.characteristics");
                if (mDeviceType != null) {
                        return mDeviceType.contains("tablet");
                } else {
                        return false;
                }
        }
	}
	
	 /**
	 * Check if device supports mobilekeyboard or not 
	 * @return true if it supports, vice versa
	 */
	public static boolean isSupportMobileKeyboard() {
		// Returns false unconditionally.
		return false;
	}
	
	public static boolean isCovered(Configuration conf) {
		int isCovered = 0;
		int CONST_YES;
		Field field = null;
		try {
			// The public instance field is read by reflection; a negative value or a missing field
			// means not covered.
			field = conf.getClass().getField("mobileKeyboardCovered");
			isCovered = field.getInt(conf);
			if(isCovered < 0) {
				return false;
			}
		} catch (NoSuchFieldException e) {
			Log.e(TAG,TAGClass + "isCovered "+e.toString() );
			return false;
		} catch (IllegalAccessException e) {
			Log.e(TAG,TAGClass + "isCovered "+e.toString() );
			return false;
		} catch (IllegalArgumentException e) {
			Log.e(TAG,TAGClass + "isCovered "+e.toString() );
			return false;
		}
		try {
			// The constant is read as a declared field with access forced. The result is true only
			// when the constant is non-negative and equal to the field value read above.
			Field constant_covered = conf.getClass().getDeclaredField("MOBILEKEYBOARD_COVERED_YES");
			constant_covered.setAccessible(true);
			CONST_YES = (Integer) constant_covered.get(conf);
			if(CONST_YES < 0) {
				return false;
			} else {
				if(isCovered != CONST_YES) {
					return false;
				}
			}
		} catch (NoSuchFieldException e) {
			Log.e(TAG,TAGClass + "isCovered "+e.toString() );
			return false;
		} catch (IllegalAccessException e) {
			Log.e(TAG,TAGClass + "isCovered "+e.toString() );
			return false;
		} catch (IllegalArgumentException e) {
			Log.e(TAG,TAGClass + "isCovered "+e.toString() );
			return false;
		}
		Log.w(TAG,TAGClass + "isCovered");
		return true;
	}
}
