package com.dorvitor.lab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private Application context;
    private SharedPreferences stored;

    @Before public void setUp() {
        // AppPreferences keeps its state in statics. Nulling these makes each test build a fresh
        // singleton.
        for (String field : new String[] {"instance", "prefs", "editor", "appContext"}) {
            ReflectionHelpers.setStaticField(AppPreferences.class, field, null);
        }
        context = RuntimeEnvironment.getApplication();
        stored = PreferenceManager.getDefaultSharedPreferences(context);
        // A fixed ANDROID_ID, so the stored device id can be checked.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        AppPreferences.getInstance(context);
    }

    @Test public void initDefaultsStoresFactsOnFirstRunAndVersionChangeOnly() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Bundle metaData = new Bundle();
        metaData.putString("cv", "7");
        // Metadata key cv feeds K_C_N. K_M_N has no metadata entry and reads empty.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;

        AppPreferences.initDefaults("1.0");
        assertEquals("true", AppPreferences.getValue("K_A_CO_L"));
        assertEquals("false", AppPreferences.getValue("K_A_WI_S"));
        assertEquals("7", AppPreferences.getValue("K_C_N"));
        assertEquals("", AppPreferences.getValue("K_M_N"));
        assertEquals("com.dorvitor.lab", AppPreferences.getValue("K_A_PKN"));
        assertEquals("120", AppPreferences.getValue("K_TL_DR"));

        // Defaults are rewritten only on the first run or a version change. A repeat with the same
        // version keeps the edited value.
        AppPreferences.putValue("K_TL_DR", "60");
        AppPreferences.initDefaults("1.0");
        assertEquals("60", AppPreferences.getValue("K_TL_DR"));
        AppPreferences.initDefaults("2.0");
        assertEquals("120", AppPreferences.getValue("K_TL_DR"));
        assertEquals("2.0", AppPreferences.getValue("K_V"));
    }

    @Test public void keysAreHashedAndSecretValuesHeldEncrypted() {
        AppPreferences.initDefaults("1.0");
        // Keys are stored as their MD5 hex, and this value is held as plain text.
        assertEquals("120", stored.getString("e3873ad7e9dae78ef66e41fb61842673", null)); // MD5 of "K_TL_DR"
        String held = stored.getString(DorviTorUtils.md5("K_D_I"), null);
        // The device id is stored encrypted, yet getValue returns it decrypted.
        assertNotEquals("a1b2c3d4e5f6", held);
        assertEquals("a1b2c3d4e5f6", AppPreferences.getValue("K_D_I"));

        // a secret key's value that is no ciphertext is read back as it is held
        stored.edit().putString(DorviTorUtils.md5("K_W_M"), "plain").commit();
        assertEquals("plain", AppPreferences.getValue("K_W_M"));
        // An unset key reads as an empty string.
        assertEquals("", AppPreferences.getValueOrEmpty("K_NEVER_SET"));
    }
}
