/*
 * Builds a device identifier string by joining the telephony device id with the Android ID. Each
 * part falls back to empty or is skipped when missing, so getDevID never returns null.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceId {
    public DeviceId() {
    }

    public String getDeviceID(TelephonyManager t) {
    	String deviceid = t.getDeviceId();
	if (deviceid == null) deviceid = "";
	return deviceid;
    }

    public int getVersion() {
	// Stays -1 when the SDK string cannot be parsed as a number.
	int ver = -1;
	try {
	    ver = Integer.parseInt(Build.VERSION.SDK);
	} catch (Exception e) { }
	return ver;
    }

    public static String getDevID(Context cx) {
	String devID = null;
	if (cx != null) {
	    TelephonyManager tm = (TelephonyManager)cx.getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm != null) {
		DeviceId devid = new DeviceId();
		if (devid != null) {
		    devID = devid.getDeviceID(tm);
		}
	    }
	}
	// Empty when there is no context or no telephony service, so the Android ID can still be
	// appended.
	if (devID == null) devID = "";

	if (cx != null) {
	    String sdev = getAndrID(cx);
	    if (sdev != null) devID += sdev;
	}

	return devID;
    }

    public static String getAndrID(Context cx) {
	String sdev = null;
	if (cx != null) {
	    sdev = Settings.Secure.getString(cx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	return sdev;
    }
}
