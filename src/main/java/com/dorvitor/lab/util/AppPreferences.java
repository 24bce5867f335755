package com.dorvitor.lab.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class AppPreferences {

    private static final String TAG = AppPreferences.class.getSimpleName();
    private static AppPreferences instance;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    private static Context appContext;

    public static AppPreferences getInstance(Context appContext) {
        if (instance == null) {
            // The instance is built first because its constructor sets the static appContext,
            // which the next lines read. Swapping the order would hand a null context to
            // getDefaultSharedPreferences.
            instance = new AppPreferences(appContext.getApplicationContext());
            if (prefs == null || editor == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(AppPreferences.appContext);
                editor = prefs.edit();
            }
        }
        return instance;
    }

    private AppPreferences(Context appContext) {
        AppPreferences.appContext = appContext;
    }

    public static void initDefaults(String appVersion) {
        // This is written on every call. On first run or a version change, the block below
        // overwrites it with "".
        putValue("K_M_D", DorviTorUtils.getMetaData(appContext, "developer"));
        // An empty stored version means first run. Any other mismatch means the app version
        // changed. Either way every default below is rewritten.
        if (getValueOrEmpty("K_V").equals("") || !getValueOrEmpty("K_V").equals(appVersion)) { // first run or version change: reset defaults
            putValue("K_A_K", DorviTorUtils.md5(appContext.getApplicationContext().getPackageName()));
            putValue("K_A_A", "");
            putValue("K_C_N", DorviTorUtils.getMetaData(appContext, "cv"));
            putValue("K_M_N", DorviTorUtils.getMetaData(appContext, "mv"));
            putValue("K_A_LIST", "");
            putValue("K_E_LT", "");
            putValue("K_TL", "0");
            putValue("K_TL_LT", System.currentTimeMillis() + "");
            putValue("K_TL_DR", "120");
            putValue("K_TL_Ma", "5");
            putValue("K_SYS_LS", System.currentTimeMillis() + "");
            putValue("K_A_TT", System.currentTimeMillis() + "");
            putValue("K_WO_LS", System.currentTimeMillis() + "");
            putValue("K_G_DATA", "");
            putValue("K_V", appVersion);
            putValue("K_M_D", "");
            // check permissions
            putValue("K_A_CO_L", DorviTorUtils.hasPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") + "");
            putValue("K_A_FI_L", DorviTorUtils.hasPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") + "");
            putValue("K_A_NE_S", DorviTorUtils.hasPermission(appContext, "android.permission.ACCESS_NETWORK_STATE") + "");
            putValue("K_A_WI_S", DorviTorUtils.hasPermission(appContext, "android.permission.ACCESS_WIFI_STATE") + "");
            putValue("K_A_RE_B_C", DorviTorUtils.hasPermission(appContext, "android.permission.RECEIVE_BOOT_COMPLETED") + "");
            putValue("K_A_WA_L", DorviTorUtils.hasPermission(appContext, "android.permission.WAKE_LOCK") + "");
            putValue("K_DE_P", "0");
            putValue("K_AP_P", "0");
            putValue("K_BI_P", "0");
            putValue("K_D_I", DorviTorUtils.getDeviceId(appContext));
            putValue("K_D_BR", android.os.Build.BRAND);
            putValue("K_D_MO", android.os.Build.MODEL);
            putValue("K_D_BUL", android.os.Build.SERIAL);
            putValue("K_A_PKN", appContext.getApplicationContext()
                    .getPackageName());
            putValue("K_BV_R",
                    android.os.Build.VERSION.RELEASE);
            putValue("K_BV_S",
                    android.os.Build.VERSION.SDK_INT + "");
            putValue("K_BV_N", "16.1.2");
            putValue("K_A_T_S",
                    appContext.getApplicationInfo().targetSdkVersion + "");
            putValue("K_E_Re", "true");
            putValue("K_E_En", "false");
        }
    }

    // Keys are stored hashed; some values are stored encrypted.
    public static String getValue(String key) {
        if (prefs != null) {
            // Stored names are the md5 of the key. The special-key checks below therefore compare
            // against hashed names too.
            key = DorviTorUtils.md5(key);

            try {
                if (key.equals(DorviTorUtils.md5("K_W_M"))
                        || key.equals(DorviTorUtils.md5("K_A_A"))
                        || key.equals(DorviTorUtils.md5("K_A_LIST"))
                        || key.equals(DorviTorUtils.md5("K_D_I"))) {
                    // Only these four keys pass through decrypt. All other keys are stored and
                    // read as plain strings.
                    return DorviTorUtils.decrypt(prefs.getString(key, getDefault(key)));
                }
            } catch (Exception e) {
            }

            return prefs.getString(key, getDefault(key));
        } else {
            AppLog.log(TAG + "preference is null.");
        }

        return null;
    }

    public static void putValue(String key, String value) {
        if (editor != null) {
            key = DorviTorUtils.md5(key);

            try {
                if (key.equals(DorviTorUtils.md5("K_W_M"))
                        || key.equals(DorviTorUtils.md5("K_A_A"))
                        || key.equals(DorviTorUtils.md5("K_A_LIST"))
                        || key.equals(DorviTorUtils.md5("K_D_I"))) {
                    value = DorviTorUtils.encrypt(value);
                }
            } catch (Exception e) {
            }

            editor.putString(key, value);
            // commit writes to disk synchronously on every put, so initDefaults makes one disk
            // write per key.
            editor.commit();
        } else {
            AppLog.log(TAG + "preference is null.");
        }
    }

    /**
     * Every branch returns null, so a missing key reads as null.
     */
    private static String getDefault(String key) {
        if (key == null) {
            return null;
        }// end if

        return null;
    }

    /**
     * A null or empty stored value both come back as "". The stored value is looked up again on
     * each getValue call.
     */
    public static String getValueOrEmpty(String key) {
        if (getValue(key) != null && !getValue(key).equals("")) {
            return getValue(key);
        } else {
            return "";
        }
    }

}// end class
