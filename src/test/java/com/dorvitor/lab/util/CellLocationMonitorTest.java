package com.dorvitor.lab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

// Instrumented, so that scan()'s System.currentTimeMillis() follows ShadowSystemClock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorvitor.lab")
public class CellLocationMonitorTest {
    private Application context;
    private ShadowTelephonyManager telephony;

    @Before public void setUp() {
        // Both singletons are cleared so each test's monitor binds to that test's shadows.
        for (String field : new String[] {"instance", "prefs", "editor", "appContext"}) {
            ReflectionHelpers.setStaticField(AppPreferences.class, field, null);
        }
        ReflectionHelpers.setStaticField(CellLocationMonitor.class, "instance", null);
        context = RuntimeEnvironment.getApplication();
        telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        // Records whose cell lacks MCC and MNC take 310 and 260 from this operator, as on the
        // legacy path.
        telephony.setNetworkOperator("310260");
        AppPreferences.getInstance(context);
    }

    private CellInfo2 read(CellLocationMonitor monitor, CellInfo... cells) {
        telephony.setAllCellInfo(Arrays.asList(cells));
        // Each read moves the clock one second, so scan() always sees a later time than the last
        // read.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        return monitor.getCellRecord();
    }

    private static CellInfo lte(int tac, int ci) {
        return CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc("310").setMnc("260").setTac(tac).setCi(ci).build()).build();
    }

    private static CellInfo gsm(int lac, int cid) {
        return CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                .setMcc("234").setMnc("15").setLac(lac).setCid(cid).build()).build();
    }

    private static CellInfo cdma(int nid, int bid) {
        CellInfoCdma info = new CellInfoCdma();
        // The network id becomes the area and the base station id the cell id. CDMA has no MCC or
        // MNC, so both stay -1.
        info.setCellIdentity(new CellIdentityCdma(nid, 4, bid, 0, 0, null, null));
        return info;
    }

    private static void assertCell(CellInfo2 record, int type, int mcc, int mnc, int area, int cid) {
        // Only the text before ", dbm" is compared: type, mcc, mnc, area and cid.
        assertEquals("type=" + type + ", mcc=" + mcc + ", mnc=" + mnc + ", area=" + area + ", cid=" + cid,
                record.toString().replaceAll(".*\\{(.*?), dbm.*", "$1"));
    }

    @Test public void cellInfoScanReadsEachRadioAndStoresTheCellsSeen() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        CellLocationMonitor monitor = CellLocationMonitor.getInstance(context);

        assertCell(read(monitor, cdma(21, 501)), 4, -1, -1, 21, 501);
        // Given three cells, the LTE one is reported, but all three are stored in K_G_DATA.
        assertCell(read(monitor, gsm(11, 201), lte(7, 1001), cdma(22, 502)), 3, 310, 260, 7, 1001);
        JSONArray seen = new JSONArray(AppPreferences.getValue("K_G_DATA"));
        List<String> types = new ArrayList<>();
        for (int i = 0; i < seen.length(); i++) {
            types.add(seen.getJSONObject(i).getString("cellType") + seen.getJSONObject(i).getInt("cellId"));
        }
        // Sorted because the stored order of the cells is not asserted.
        types.sort(null);
        assertEquals(Arrays.asList("cdma502", "gsm201", "lte1001"), types);

        assertCell(read(monitor, gsm(12, 202)), 1, 234, 15, 12, 202);
        CellInfo wcdma = CellInfoWcdmaBuilder.newBuilder().setCellIdentity(CellIdentityWcdmaBuilder.newBuilder()
                .setMcc("262").setMnc("02").setLac(13).setCid(303).build()).build();
        // The MNC "02" is read as the integer 2.
        assertCell(read(monitor, wcdma), 2, 262, 2, 13, 303);
    }

    @Test public void legacyPathReadsCellLocationOnSamsung() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The Samsung manufacturer sends the monitor down the CellLocation path, which follows the
        // phone type.
        ShadowBuild.setManufacturer("samsung");
        CellLocationMonitor monitor = CellLocationMonitor.getInstance(context);

        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        GsmCellLocation gsm = new GsmCellLocation();
        gsm.setLacAndCid(31, 4001);
        telephony.setCellLocation(gsm);
        assertCell(read(monitor), 1, 310, 260, 31, 4001);

        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        CdmaCellLocation cdma = new CdmaCellLocation();
        // The arguments are base station id, latitude, longitude, system id and network id. So 601
        // becomes the cell id and 41 the area.
        cdma.setCellLocationData(601, 0, 0, 9, 41);
        telephony.setCellLocation(cdma);
        assertCell(read(monitor), 4, 310, 260, 41, 601);
    }

    @Test public void noCellRecordWithoutCoarseLocation() {
        telephony.setAllCellInfo(Arrays.asList(lte(7, 1001)));
        // Without ACCESS_COARSE_LOCATION there is no record, even with a cell present.
        assertNull(CellLocationMonitor.getInstance(context).getCellRecord());
    }

    @Test public void targetsNewerSdkFollowsTheAppsTargetSdk() {
        // Lowering the target SDK to 19 turns the result false.
        assertTrue(CellLocationMonitor.targetsNewerSdk(context));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.targetSdkVersion = 19;
        assertFalse(CellLocationMonitor.targetsNewerSdk(context));
    }

    @Test public void listenersHearScansCellChangesAndSignalChanges() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowBuild.setManufacturer("samsung");
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(31, 4001);
        telephony.setCellLocation(location);
        CellLocationMonitor monitor = CellLocationMonitor.getInstance(context);
        List<CellInfo2> primary = new ArrayList<>();
        List<CellInfo2> secondary = new ArrayList<>();
        // Listeners added with true hear reads and cell changes. Those added with false hear only
        // signal changes.
        monitor.addListener(primary::add, true);
        monitor.addListener(secondary::add, false);
        // Registering may already deliver records, so both lists start empty.
        primary.clear();
        secondary.clear();

        CellInfo2 record = read(monitor);
        // The listener gets a copy, not the monitor's own record.
        assertNotSame(record, primary.get(0));
        assertCell(primary.get(0), 1, 310, 260, 31, 4001);

        location = new GsmCellLocation();
        location.setLacAndCid(32, 4002);
        // A cell location change alone, without any read, reaches the true listener.
        telephony.setCellLocation(location);
        assertCell(primary.get(primary.size() - 1), 1, 310, 260, 32, 4002);

        assertTrue(secondary.isEmpty());
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build())).build());
        assertEquals(1, secondary.size());
        assertEquals(-85, secondary.get(0).getDbm());
    }
}
