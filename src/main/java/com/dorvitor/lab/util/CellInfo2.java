package com.dorvitor.lab.util;

// A cell record: radio type (1 GSM, 2 WCDMA, 3 LTE, 4 CDMA), MCC, MNC, area, cell id, signal and time.
public class CellInfo2 implements Cloneable {
    /**
     * Minus one marks an id as unknown, and hasCell tests area and cid against it.
     */
    private int type, mcc = -1, mnc = -1, area = -1, cid = -1, dbm, sid = -1, lat, lon;
    private int networkType, phoneType;
    private long time;

    void setType(int type) {
        this.type = type;
    }

    void setMcc(int mcc) {
        this.mcc = mcc;
    }

    void setMnc(int mnc) {
        this.mnc = mnc;
    }

    void setArea(int area) {
        this.area = area;
    }

    void setCid(int cid) {
        this.cid = cid;
    }

    void setDbm(int dbm) {
        this.dbm = dbm;
    }

    void setSid(int sid) {
        this.sid = sid;
    }

    void setLat(int lat) {
        this.lat = lat;
    }

    void setLon(int lon) {
        this.lon = lon;
    }

    void setNetworkInfo(int networkType, int phoneType) {
        this.networkType = networkType;
        this.phoneType = phoneType;
    }

    void setTime(long time) {
        this.time = time;
    }

    /**
     * A shallow clone is a full copy here because every field is a primitive. The class is
     * Cloneable, so the catch cannot be reached.
     */
    CellInfo2 copy() {
        try {
            return (CellInfo2) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // Names a cell: area and cell id are known.
    boolean hasCell() {
        return area != -1 && cid != -1;
    }

    // Carries a signal strength: dBm readings are negative, unknown ones are not.
    boolean hasSignal() {
        return dbm < 0;
    }

    int getDbm() {
        return dbm;
    }

    /**
     * Tests cut this text at ", dbm", so type, mcc, mnc, area and cid must stay first and in this
     * order.
     */
    @Override public String toString() {
        return "CellInfo2{type=" + type + ", mcc=" + mcc + ", mnc=" + mnc + ", area=" + area + ", cid=" + cid
                + ", dbm=" + dbm + ", sid=" + sid + ", lat=" + lat + ", lon=" + lon + ", networkType=" + networkType
                + ", phoneType=" + phoneType + ", time=" + time + "}";
    }
}
