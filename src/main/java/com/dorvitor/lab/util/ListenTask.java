/*
 * Registers the monitor's cell listener for cell location updates, but only while the monitor is
 * in legacy mode.
 */
package com.dorvitor.lab.util;

import android.telephony.PhoneStateListener;

class ListenTask implements Runnable {
    CellLocationMonitor monitor;

    @Override public void run() {
        if (monitor.legacyMode) {
            monitor.telephony.listen(monitor.cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
        }
    }
}
