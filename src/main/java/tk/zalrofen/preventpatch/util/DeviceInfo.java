/*
 * Joins Build fields into one line, e.g. "M X, Android 7.0 (API 24), D" for maker M, model X and
 * display D.
 */
package tk.zalrofen.preventpatch.util;

import android.os.Build;

public class DeviceInfo {
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), " + Build.DISPLAY;
    }
}
