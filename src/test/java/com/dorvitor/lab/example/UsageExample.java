package com.dorvitor.lab.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.dorvitor.lab.util.AppPreferences;
import com.dorvitor.lab.util.CellLocationMonitor;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

// What a host app does with the library, on Robolectric (the stand-in for the phone): mvn -B test -Dtest=UsageExample
@RunWith(RobolectricTestRunner.class)
public class UsageExample {
    @Test public void run() {
        // The host's part: location granted, a network operator and two cells on the phone.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // MCC 310 and MNC 260 as one string, matching the cells below.
        phone.setNetworkOperator("310260");
        phone.setAllCellInfo(Arrays.asList(
                CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                        .setMcc("310").setMnc("260").setLac(11).setCid(201).build()).build(),
                CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc("310").setMnc("260").setTac(7).setCi(1001).build()).build()));

        // The app's part.
        AppPreferences.getInstance(app);
        // The cells the monitor sees are stored under K_G_DATA, which is printed below.
        AppPreferences.initDefaults("1.0");
        CellLocationMonitor monitor = CellLocationMonitor.getInstance(app);
        // With true, the listener hears scans and cell changes. Listeners added with false hear
        // only signal changes.
        monitor.addListener(record -> System.out.println("listener got: " + record), true);
        monitor.scan();
        // With both GSM and LTE cells present, the LTE cell is the one reported, as the monitor
        // test shows.
        System.out.println("serving cell: " + monitor.getCellRecord());
        System.out.println("K_G_DATA: " + AppPreferences.getValue("K_G_DATA"));
    }
}
