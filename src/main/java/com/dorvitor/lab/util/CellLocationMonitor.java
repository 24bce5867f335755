/*
 * Tracks the device's serving cell and passes updates to registered listeners as record objects.
 * Two shared mutable records, one for GSM-family cells and one for CDMA, are filled either from
 * the cell info list on API 17 and later or from the older CellLocation, ServiceState and
 * SignalStrength callbacks. The legacyMode and cellInfoEnabled flags choose between these paths.
 * Every update goes through dispatch or dispatchSecondary: primary listeners hear only of records
 * that have a cell, and secondary listeners only of records that have a signal. Cell info parsing
 * also serializes the visible cells to JSON and stores them as a preference value. The instance
 * methods rely on the static context that getInstance sets, so getInstance must be called first.
 */
package com.dorvitor.lab.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CellLocationMonitor {
    /**
     * Single shared monitor; getInstance replaces it once its weakly held application context has
     * been collected.
     */
    private static CellLocationMonitor instance;
    /**
     * Telephony service used by every query and by listener registration; ListenTask reads it
     * directly from the same package.
     */
    final TelephonyManager telephony;

    /**
     * Builds a new monitor from the application context on first use, or after the held context is
     * gone. Each call also overwrites the static appContext with the caller's context, which the
     * permission checks in scan and handleCellInfo read.
     */
    public static CellLocationMonitor getInstance(Context context) {
        if (instance == null || instance.contextRef.get() == null) {
            instance = new CellLocationMonitor(context.getApplicationContext());
        }
        appContext = context;
        return instance;
    }

    /**
     * Held weakly so the monitor does not keep the context alive; a cleared reference makes
     * hasPermission return false and makes getInstance rebuild the monitor.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Checked by getCellRecord to decide whether to scan before reading the records.
     */
    private boolean scanned = false;

    /**
     * Shared record for GSM, WCDMA and LTE cells (types 1, 2 and 3 below), updated in place by
     * every parsing path; listeners receive copy() results of it.
     */
    private final CellInfo2 gsmRecord = new CellInfo2();
    /**
     * Shared record for CDMA cells, type 4, which also carries system id and base station
     * coordinates.
     */
    private final CellInfo2 cdmaRecord = new CellInfo2();

    /**
     * Listeners told of every record that has a cell; being a HashSet, registering the same
     * listener twice keeps one entry.
     */
    private final HashSet<CellRecordListener> primaryListeners = new HashSet<>();
    /**
     * Listeners told only of records that carry a signal value, including the signal-only updates
     * from SignalListener.
     */
    private final HashSet<CellRecordListener> secondaryListeners = new HashSet<>();
    /**
     * Wall-clock time of the last scan that actually ran, used for the one-second throttle.
     */
    private long lastScanTime = 0;

    /**
     * Copy of the most recently dispatched record, set by both dispatch methods.
     */
    private CellInfo2 lastRecord = null;

    /**
     * Operator codes, -1 until parsed from the network operator string or from the resource
     * configuration.
     */
    private int mcc = -1;
    private int mnc = -1;

    /**
     * Listener for cell changes, picked by API level in the constructor; registered only through
     * ListenTask.
     */
    final PhoneStateListener cellListener;
    /**
     * Receives signal strength changes; addListener registers it every time a listener is added.
     */
    final PhoneStateListener signalListener = new SignalListener();

    /**
     * Picks the cell listener, caches the telephony service and seeds mcc and mnc from the
     * operator string.
     */
    private CellLocationMonitor(Context context) {
        // Samsung devices targeting API 21+ use the cell location listener instead of cell info
        if ((Build.MANUFACTURER.equals("samsung") || Build.BRAND.equals("samsung")) && targetsNewerSdk(context)) {
            // These writes stick because Java runs all field initializers before any constructor
            // body, even though legacyMode and cellInfoEnabled are declared further down.
            legacyMode = true;
            cellInfoEnabled = false;
        }

        // API 18 and later get the WCDMA-aware listener, API 17 gets the cell info listener, and
        // older versions get only the location and service state callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            cellListener = new ApiCellInfoListener();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cellListener = new CellInfoListener();
        } else {
            cellListener = new StateListener();
        }

        contextRef = new WeakReference<>(context.getApplicationContext());
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The operator string is MCC followed by MNC, e.g. "310260" gives mcc 310 and mnc 260. A
        // string shorter than three characters or containing non-digits throws, leaving both codes
        // at -1.
        String networkOperator = telephony.getNetworkOperator();
        if (networkOperator != null) {
            try {
                mcc = Integer.parseInt(networkOperator.substring(0, 3));
                mnc = Integer.parseInt(networkOperator.substring(3));
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Set when a cell info list came back null once, or for Samsung apps targeting API 21+; makes
     * ListenTask register the cell location listener.
     */
    boolean legacyMode = false;


    /**
     * When false, every path uses CellLocation, ServiceState and SignalStrength instead of
     * getAllCellInfo. It is cleared when a second null cell info list arrives while already in
     * legacy mode.
     */
    private boolean cellInfoEnabled = true;

    /**
     * Refreshes the records right away, either through the cell info list or through the
     * CellLocation path, and dispatches what it finds. A call within one second of the previous
     * run returns without doing anything.
     */
    public void scan() {
        if (System.currentTimeMillis() - lastScanTime < 1000L) {
            return;
        }
        lastScanTime = System.currentTimeMillis();
        // Cell info path; passing null makes handleCellInfo query getAllCellInfo itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && cellInfoEnabled) {
            handleCellInfo(null);
        } else {
            // Fallback path: type 1 marks GSM and type 4 marks CDMA, matching the types set by the
            // cell info parsers.
            gsmRecord.setType(1);
            cdmaRecord.setType(4);
            if (telephony != null) {
                String networkOperator = telephony.getNetworkOperator();
                // A null or empty operator string falls back to the resource configuration codes,
                // where 0 means the code is not set and is ignored.
                if (networkOperator != null && !networkOperator.equals("")) {
                    try {
                        int parsedMcc = Integer.parseInt(networkOperator.substring(0, 3));
                        int parsedMnc = Integer.parseInt(networkOperator.substring(3));
                        mcc = parsedMcc;
                        mnc = parsedMnc;
                    } catch (Exception ignored) {
                    }
                } else {
                    Context context = contextRef.get();
                    if (context != null) {
                        // These locals shadow the fields, hence the this. prefix when assigning.
                        int mcc = context.getResources().getConfiguration().mcc;
                        int mnc = context.getResources().getConfiguration().mnc;
                        if (mcc != 0) {
                            this.mcc = mcc;
                        }
                        if (mnc != 0) {
                            // 65535 stands for an MNC of 0
                            if (mnc == Configuration.MNC_ZERO) {
                                mnc = 0;
                            }
                            this.mnc = mnc;
                        }
                    }
                }
                // Reads the fields, so a failed parse keeps the last known codes.
                gsmRecord.setMcc(mcc);
                gsmRecord.setMnc(mnc);

                cdmaRecord.setMcc(mcc);
                cdmaRecord.setMnc(mnc);
                // Area and cell id are reset to -1 before reading the location, so values from an
                // earlier scan are not carried over when the location gives none.
                gsmRecord.setArea(-1);
                gsmRecord.setCid(-1);
                cdmaRecord.setArea(-1);
                cdmaRecord.setCid(-1);
                if (DorviTorUtils.hasPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    CellLocation cellLocation = telephony.getCellLocation();
                    if (cellLocation != null) {
                        // Only the location class matching the phone type is used; a GSM phone
                        // reporting a CDMA location, or the reverse, dispatches nothing.
                        if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                            if (cellLocation instanceof GsmCellLocation) {
                                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                                int lac = gsmCellLocation.getLac();
                                int cid = gsmCellLocation.getCid();
                                if (lac != -1) {
                                    // Keeps only the low 16 bits, e.g. a cid of 0x1A2B3C becomes
                                    // 0x2B3C; -1 means unknown and leaves the reset value.
                                    gsmRecord.setArea(lac & 0xFFFF);
                                }
                                if (cid != -1) {
                                    gsmRecord.setCid(cid & 0xFFFF);
                                }
                                setNetworkInfo(gsmRecord);
                                dispatch(gsmRecord);
                            }
                        } else if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA &&
                                cellLocation instanceof CdmaCellLocation) {
                            // CDMA maps network id to area and base station id to cid, and keeps
                            // system id and station coordinates in the extra fields.
                            setNetworkInfo(cdmaRecord);
                            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;

                            cdmaRecord.setArea(cdmaCellLocation.getNetworkId());
                            cdmaRecord.setCid(cdmaCellLocation.getBaseStationId());
                            cdmaRecord.setSid(cdmaCellLocation.getSystemId());
                            cdmaRecord.setLat(cdmaCellLocation.getBaseStationLatitude());
                            cdmaRecord.setLon(cdmaCellLocation.getBaseStationLongitude());
                            dispatch(cdmaRecord);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the current network type and phone type from the telephony service into the record
     * before it is dispatched.
     */
    private void setNetworkInfo(CellInfo2 record) {
        record.setNetworkInfo(telephony.getNetworkType(), telephony.getPhoneType());
    }

    /**
     * Signal-only dispatch. Stamps the time on a copy() of the record, stores it as lastRecord,
     * and gives each secondary listener its own copy(); primary listeners are skipped and no cell
     * is required.
     */
    private synchronized void dispatchSecondary(CellInfo2 record) {
        record = record.copy();
        if (record.hasSignal()) {
            record.setTime(System.currentTimeMillis());
            lastRecord = record;
            for (CellRecordListener listener : secondaryListeners) {
                listener.onCellRecord(record.copy());
            }
        }
    }

    /**
     * Records without a cell are dropped silently. Primary listeners get every record that has a
     * cell, and secondary listeners only those that also carry a signal, each listener receiving
     * its own copy(). Synchronized with addListener, so another thread cannot change the listener
     * sets mid-iteration.
     */
    private synchronized void dispatch(CellInfo2 record) {
        record = record.copy();
        if (record.hasCell()) {
            record.setTime(System.currentTimeMillis());
            lastRecord = record;
            for (CellRecordListener listener : primaryListeners) {
                listener.onCellRecord(record.copy());
            }
            if (record.hasSignal()) {
                for (CellRecordListener listener : secondaryListeners) {
                    listener.onCellRecord(record.copy());
                }
            }
        }
    }

    // Adds a primary or a secondary listener and starts listening for cell and signal changes.
    public synchronized void addListener(CellRecordListener listener, boolean primary) {
        (primary ? primaryListeners : secondaryListeners).add(listener);
        // ListenTask registers the cell location listener only in legacy mode, while the signal
        // listener below is registered on every call.
        ListenTask task = new ListenTask();
        task.monitor = this;
        task.run();
        telephony.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Returns the GSM record if it has a cell, else the CDMA record if it has one, else null; also
     * null without coarse location permission. The object returned is the monitor's own record
     * rather than a copy(), so later updates change it.
     */
    public CellInfo2 getCellRecord() {
        if (!hasPermission()) {
            return null;
        }
        // Scans first while the scanned flag is unset; the one-second throttle in scan limits
        // repeated work.
        if (!scanned) {
            scan();
        }
        if (gsmRecord.hasCell()) {
            return gsmRecord;
        } else if (cdmaRecord.hasCell()) {
            return cdmaRecord;
        }
        return null;
    }

    /**
     * Checks coarse location permission for this process against the weakly held context; returns
     * false once that context is gone.
     */
    private boolean hasPermission() {
        Context context = contextRef.get();
        return (context != null && context
                .checkPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Fetches the list from getAllCellInfo when null is passed and permission is granted. A null
     * result falls back in two steps: the first sets legacyMode, and a second while already in
     * legacy mode clears cellInfoEnabled, after which scan and the listeners use the CellLocation
     * path.
     */
    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void handleCellInfo(List<CellInfo> list) {
        if (list == null) {
            if (DorviTorUtils.hasPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                list = telephony.getAllCellInfo();
            }
        }
        if (list == null) {
            if (legacyMode) {
                cellInfoEnabled = false;
            } else {
                legacyMode = true;
            }
        } else {
            // WCDMA cell info needs API 18, so the WCDMA-aware parser is used only from that level
            // on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                parseCellInfo(list);
            } else {
                parseLegacyCellInfo(list);
            }
        }
    }

    /**
     * Copies GSM, LTE and CDMA cell fields into the shared records, dispatches them, and saves one
     * JSON object per cell under K_G_DATA. Integer.MAX_VALUE is the platform's unknown value, so
     * such fields keep their previous record value.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void parseLegacyCellInfo(List<CellInfo> list) {

        // Keyed by cell id string, so when two cells share an id only the last one's JSON is kept.
        HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
        if (null == list) {
            return;
        }
        for (CellInfo info : list) {
            if (info instanceof CellInfoGsm) {
                CellInfoGsm cellInfoGsm = (CellInfoGsm) info;
                CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                JSONObject jsonObject = new JSONObject();
                try {
                    if (cellIdentityGsm.getLac() != Integer.MAX_VALUE) {
                        gsmRecord.setArea(cellIdentityGsm.getLac());
                    }
                    if (cellIdentityGsm.getCid() != Integer.MAX_VALUE) {
                        gsmRecord.setCid(cellIdentityGsm.getCid());
                    }
                    if (cellIdentityGsm.getMcc() != Integer.MAX_VALUE) {
                        gsmRecord.setMcc(cellIdentityGsm.getMcc());
                    }
                    if (cellIdentityGsm.getMnc() != Integer.MAX_VALUE) {
                        gsmRecord.setMnc(cellIdentityGsm.getMnc());
                    }
                    // Dispatch runs before the signal strength below is stored, so that dBm
                    // reaches listeners with the next dispatch of this record.
                    gsmRecord.setType(1);
                    dispatch(gsmRecord);
                    jsonObject.put("cellType", "gsm");
                    jsonObject.put("locationAreaCode", cellIdentityGsm.getLac());
                    jsonObject.put("cellId", cellIdentityGsm.getCid());
                    jsonObject.put("mobileCountryCode", cellIdentityGsm.getMcc());
                    jsonObject.put("mobileNetworkCode", cellIdentityGsm.getMnc());
                    CellSignalStrengthGsm signalStrength = cellInfoGsm.getCellSignalStrength();
                    if (null != signalStrength) {
                        jsonObject.put("signalStrength", signalStrength.getDbm());
                        gsmRecord.setDbm(signalStrength.getDbm());

                    }
                    // The JSON takes the raw ids, unlike the records, so an unknown id is written
                    // as Integer.MAX_VALUE.
                    map.put(cellIdentityGsm.getCid() + "", jsonObject);
                } catch (Exception e) {
                    AppLog.log("error:" + e.getMessage());
                }
            } else if (info instanceof CellInfoLte) {
                CellInfoLte cellInfoLte = (CellInfoLte) info;
                CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                JSONObject jsonObject = new JSONObject();
                try {
                    if (cellIdentityLte.getTac() != Integer.MAX_VALUE) {
                        gsmRecord.setArea(cellIdentityLte.getTac());
                    }
                    if (cellIdentityLte.getCi() != Integer.MAX_VALUE) {
                        gsmRecord.setCid(cellIdentityLte.getCi());
                    }
                    if (cellIdentityLte.getMcc() != Integer.MAX_VALUE) {
                        gsmRecord.setMcc(cellIdentityLte.getMcc());
                    }
                    if (cellIdentityLte.getMnc() != Integer.MAX_VALUE) {
                        gsmRecord.setMnc(cellIdentityLte.getMnc());
                    }
                    // LTE cells go into the GSM-family record with type 3, using the tracking area
                    // code as area and the cell identity as cid.
                    gsmRecord.setType(3);
                    dispatch(gsmRecord);
                    jsonObject.put("cellType", "lte");
                    jsonObject.put("locationAreaCode", cellIdentityLte.getTac());
                    jsonObject.put("cellId", cellIdentityLte.getCi());
                    jsonObject.put("mobileCountryCode", cellIdentityLte.getMcc());
                    jsonObject.put("mobileNetworkCode", cellIdentityLte.getMnc());
                    CellSignalStrengthLte signalStrength = cellInfoLte.getCellSignalStrength();
                    if (null != signalStrength) {
                        jsonObject.put("signalStrength", signalStrength.getDbm());
                        gsmRecord.setDbm(signalStrength.getDbm());
                    }
                    map.put(cellIdentityLte.getCi() + "", jsonObject);
                } catch (Exception e) {
                    AppLog.log("error:" + e.getMessage());
                }
            } else if (info instanceof CellInfoCdma) {
                CellInfoCdma cellInfoCdma = (CellInfoCdma) info;
                CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();
                JSONObject jsonObject = new JSONObject();
                try {
                    if (cellIdentityCdma.getNetworkId() != Integer.MAX_VALUE) {
                        cdmaRecord.setArea(cellIdentityCdma.getNetworkId());
                    }
                    if (cellIdentityCdma.getBasestationId() != Integer.MAX_VALUE) {
                        cdmaRecord.setCid(cellIdentityCdma.getBasestationId());
                    }
                    if (cellIdentityCdma.getSystemId() != Integer.MAX_VALUE) {
                        cdmaRecord.setSid(cellIdentityCdma.getSystemId());
                    }
                    if (cellIdentityCdma.getLatitude() != Integer.MAX_VALUE) {
                        cdmaRecord.setLat(cellIdentityCdma.getLatitude());
                    }
                    if (cellIdentityCdma.getLongitude() != Integer.MAX_VALUE) {
                        cdmaRecord.setLon(cellIdentityCdma.getLongitude());
                    }
                    cdmaRecord.setType(4);
                    jsonObject.put("cellType", "cdma");
                    // For CDMA the JSON area field holds the station latitude and longitude joined
                    // by a comma, and the country and network codes are fixed literals, not values
                    // read from the cell.
                    jsonObject.put("locationAreaCode",
                            cellIdentityCdma.getLatitude() + "," + cellIdentityCdma.getLongitude());
                    jsonObject.put("cellId", cellIdentityCdma.getBasestationId());
                    jsonObject.put("mobileCountryCode", "466");
                    jsonObject.put("mobileNetworkCode", "0");
                    CellSignalStrengthCdma signalStrength = cellInfoCdma.getCellSignalStrength();
                    if (null != signalStrength) {
                        jsonObject.put("signalStrength", signalStrength.getCdmaDbm());
                        cdmaRecord.setDbm(signalStrength.getCdmaDbm());


                    }
                    dispatch(gsmRecord);

                    map.put(cellIdentityCdma.getBasestationId() + "", jsonObject);
                } catch (Exception e) {
                    AppLog.log("error:" + e.getMessage());
                }
                // Outside the try, so the CDMA record is dispatched even when building the JSON
                // failed.
                dispatch(cdmaRecord);
            }
        }
        // An empty map writes nothing, leaving any earlier stored value in place. Array order
        // follows HashMap iteration, not the order of the input list.
        if (map.size() > 0) {
            JSONArray array = new JSONArray();
            for (String key : map.keySet()) {
                array.put(map.get(key));
            }
            try {
                AppPreferences.putValue("K_G_DATA", array.toString());
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Builds the JSON report only, without touching the records or dispatching. It writes under
     * the same K_G_DATA key, so when parseCellInfo calls both, this array replaces the one
     * parseLegacyCellInfo just saved unless this one is empty.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void reportCellInfo(List<CellInfo> list) {
        HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
        if (null == list) {
            return;
        }
        for (CellInfo info : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Every entry starts with the same fixed age and timing advance; cells of other
                // types still get this object but are never added to the map.
                jsonObject.put("age", 0);
                jsonObject.put("timingAdvance", 15);
            } catch (Exception e) {
                AppLog.log("error:" + e.getMessage());
            }
            if (info instanceof CellInfoGsm) {
                CellInfoGsm cellInfoGsm = (CellInfoGsm) info;
                CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                if (cellIdentityGsm != null) {
                    try {
                        jsonObject.put("cellType", "gsm");
                        jsonObject.put("locationAreaCode", cellIdentityGsm.getLac());
                        jsonObject.put("cellId", cellIdentityGsm.getCid());
                        jsonObject.put("mobileCountryCode", cellIdentityGsm.getMcc());
                        jsonObject.put("mobileNetworkCode", cellIdentityGsm.getMnc());
                        CellSignalStrengthGsm signalStrength = cellInfoGsm.getCellSignalStrength();
                        if (null != signalStrength) {
                            jsonObject.put("signalStrength", signalStrength.getDbm());
                        }
                        map.put(cellIdentityGsm.getCid() + "", jsonObject);
                    } catch (Exception e) {
                        AppLog.log("error:" + e.getMessage());
                    }
                }
            } else if (info instanceof CellInfoLte) {
                CellInfoLte cellInfoLte = (CellInfoLte) info;
                CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                if (cellIdentityLte != null) {
                    try {
                        jsonObject.put("cellType", "lte");
                        jsonObject.put("locationAreaCode", cellIdentityLte.getTac());
                        jsonObject.put("cellId", cellIdentityLte.getCi());
                        jsonObject.put("mobileCountryCode", cellIdentityLte.getMcc());
                        jsonObject.put("mobileNetworkCode", cellIdentityLte.getMnc());
                        CellSignalStrengthLte signalStrength = cellInfoLte
                                .getCellSignalStrength();
                        if (null != signalStrength) {
                            jsonObject.put("signalStrength", signalStrength.getDbm());
                        }
                        map.put(cellIdentityLte.getCi() + "", jsonObject);
                    } catch (Exception e) {
                        AppLog.log("error:" + e.getMessage());
                    }
                }
            } else if (info instanceof CellInfoCdma) {
                CellInfoCdma cellInfoCdma = (CellInfoCdma) info;
                CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();
                if (cellIdentityCdma != null) {
                    try {
                        jsonObject.put("cellType", "cdma");
                        // Unlike parseLegacyCellInfo, the CDMA area here is the network id, and
                        // unknown values are left out of the object.
                        if (cellIdentityCdma.getNetworkId() != Integer.MAX_VALUE) {
                            jsonObject.put("locationAreaCode", cellIdentityCdma.getNetworkId());
                        }
                        if (cellIdentityCdma.getBasestationId() != Integer.MAX_VALUE) {
                            jsonObject.put("cellId", cellIdentityCdma.getBasestationId());
                        }
                        // Fixed country code and an empty network code, not read from the cell.
                        jsonObject.put("mobileCountryCode", "466");
                        jsonObject.put("mobileNetworkCode", "");
                        CellSignalStrengthCdma signalStrength = cellInfoCdma
                                .getCellSignalStrength();
                        if (null != signalStrength) {
                            jsonObject.put("signalStrength", signalStrength.getCdmaDbm());
                        }
                        // Keyed by the raw base station id, which is Integer.MAX_VALUE when
                        // unknown.
                        map.put(cellIdentityCdma.getBasestationId() + "", jsonObject);
                    } catch (Exception e) {
                        AppLog.log("error:" + e.getMessage());
                    }
                }
            }
        }
        if (map.size() > 0) {
            JSONArray array = new JSONArray();
            for (String key : map.keySet()) {
                array.put(map.get(key));
            }
            try {
                AppPreferences.putValue("K_G_DATA", array.toString());
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Handles WCDMA cells here and passes the remaining cells to parseLegacyCellInfo and then
     * reportCellInfo. WCDMA entries are removed from a copy while the original list is iterated,
     * so the list being looped over is never modified.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void parseCellInfo(List<CellInfo> list) {
        if (list == null) {
            return;
        }
        List<CellInfo> copy = new ArrayList<>(list);
        for (CellInfo info : list) {
            if (info instanceof CellInfoWcdma) {
                copy.remove(info);
                CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) info;
                CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
                if (cellIdentityWcdma != null) {
                    if (cellIdentityWcdma.getLac() != Integer.MAX_VALUE) {
                        gsmRecord.setArea(cellIdentityWcdma.getLac());
                    }
                    if (cellIdentityWcdma.getCid() != Integer.MAX_VALUE) {
                        gsmRecord.setCid(cellIdentityWcdma.getCid());
                    }
                    if (cellIdentityWcdma.getMcc() != Integer.MAX_VALUE) {
                        gsmRecord.setMcc(cellIdentityWcdma.getMcc());
                    }
                    if (cellIdentityWcdma.getMnc() != Integer.MAX_VALUE) {
                        gsmRecord.setMnc(cellIdentityWcdma.getMnc());
                    }
                    // Type 2 marks WCDMA in the GSM-family record.
                    gsmRecord.setType(2);
                }
                // Signal strength is read and the record dispatched even when the identity is
                // null; dispatch drops the record if no cell is set.
                CellSignalStrengthWcdma signalStrength = cellInfoWcdma.getCellSignalStrength();
                if (signalStrength != null) {
                    gsmRecord.setDbm(signalStrength.getDbm());
                }
                dispatch(gsmRecord);
            }
        }
        parseLegacyCellInfo(copy);
        reportCellInfo(copy);
    }


    /**
     * With cell info enabled on API 17+, each callback simply re-runs handleCellInfo and ignores
     * its argument; otherwise it updates the records from the argument. Unlike scan, it neither
     * resets area and cid nor sets network info before dispatching.
     */
    private class StateListener extends PhoneStateListener {
        StateListener() {
        }

        @Override
        public void onCellLocationChanged(CellLocation cellLocation) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && cellInfoEnabled) {
                handleCellInfo(null);
            } else {
                if (cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                    int lac = gsmCellLocation.getLac();
                    int cid = gsmCellLocation.getCid();
                    // -1 means unknown and keeps the previous value; any other value keeps its low
                    // 16 bits, as in scan.
                    if (lac != -1) {
                        gsmRecord.setArea(lac & 0xFFFF);
                    }
                    if (cid != -1) {
                        gsmRecord.setCid(cid & 0xFFFF);
                    }
                    dispatch(gsmRecord);
                } else if (cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;

                    cdmaRecord.setArea(cdmaCellLocation.getNetworkId());
                    cdmaRecord.setCid(cdmaCellLocation.getBaseStationId());
                    cdmaRecord.setSid(cdmaCellLocation.getSystemId());
                    cdmaRecord.setLat(cdmaCellLocation.getBaseStationLatitude());
                    cdmaRecord.setLon(cdmaCellLocation.getBaseStationLongitude());
                    dispatch(cdmaRecord);
                }
            }
            super.onCellLocationChanged(cellLocation);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && cellInfoEnabled) {
                handleCellInfo(null);
            } else {
                try {
                    // A null or too-short operator string throws here and the exception is
                    // swallowed, so neither record is dispatched.
                    String networkOperator = serviceState.getOperatorNumeric();

                    int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    int mnc = Integer.parseInt(networkOperator.substring(3));
                    gsmRecord.setMcc(mcc);
                    cdmaRecord.setMcc(mcc);

                    gsmRecord.setMnc(mnc);
                    cdmaRecord.setMnc(mnc);
                    // Both records are dispatched, and dispatch drops whichever one has no cell.
                    dispatch(gsmRecord);
                    dispatch(cdmaRecord);
                } catch (Exception e) {
                }
            }
            super.onServiceStateChanged(serviceState);
        }
    }

    /**
     * API 17 listener that also parses the cell info lists pushed by the platform, without WCDMA
     * support.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private class CellInfoListener extends StateListener {
        CellInfoListener() {
            super();
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> list) {
            parseLegacyCellInfo(list);
            super.onCellInfoChanged(list);
        }
    }

    /**
     * API 18 listener: parseCellInfo handles the list first, then the super call hands the full
     * list to parseLegacyCellInfo as well.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private class ApiCellInfoListener extends CellInfoListener {
        ApiCellInfoListener() {
            super();
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> list) {
            parseCellInfo(list);
            super.onCellInfoChanged(list);
        }
    }

    /**
     * Turns signal strength changes into signal-only dispatches when the cell info path is off;
     * otherwise it re-runs handleCellInfo.
     */
    private class SignalListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && cellInfoEnabled) {
                handleCellInfo(null);
            } else {
                int dbm;
                if (signalStrength.isGsm()) {
                    // GSM ASU to dBm, e.g. ASU 10 gives -113 + 20 = -93 dBm, while ASU 1 gives
                    // -111, which is raised to the -110 floor.
                    dbm = -113 + 2 * signalStrength.getGsmSignalStrength();
                    if (dbm < -110) {
                        dbm = -110;
                    }
                    // Only a changed value is dispatched, so repeated identical readings notify no
                    // one.
                    if (dbm != gsmRecord.getDbm()) {
                        gsmRecord.setDbm(dbm);
                        setNetworkInfo(gsmRecord);
                        dispatchSecondary(gsmRecord);
                    }
                } else {
                    // CDMA already reports dBm, which is clamped to the same -110 floor.
                    dbm = signalStrength.getCdmaDbm();
                    if (dbm < -110) {
                        dbm = -110;
                    }
                    if (dbm != cdmaRecord.getDbm()) {
                        cdmaRecord.setDbm(dbm);
                        setNetworkInfo(cdmaRecord);
                        dispatchSecondary(cdmaRecord);
                    }
                }
            }
            super.onSignalStrengthsChanged(signalStrength);
        }
    }

    /**
     * True when this app targets API 21 or later; an unknown package leaves the target at 0 and
     * returns false.
     */
    public static boolean targetsNewerSdk(Context context) {
        int targetSdkVersion = 0;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Context from the most recent getInstance call, used by the DorviTorUtils permission checks;
     * unlike contextRef, it is held strongly.
     */
    private static Context appContext;
}
