package com.dorvitor.lab.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    /**
     * debug is static, so it is reset to keep later tests quiet.
     */
    @After public void tearDown() {
        AppLog.debug = false;
    }

    @Test public void logsUnderTagOnlyWhileDebugIsOn() {
        AppLog.debug = false;
        AppLog.log("hidden");
        // Nothing appears under ATLAB while debug is false.
        assertEquals(0, ShadowLog.getLogsForTag("ATLAB").size());

        AppLog.debug = true;
        AppLog.log("shown");
        assertEquals(1, ShadowLog.getLogsForTag("ATLAB").size());
        assertEquals("shown", ShadowLog.getLogsForTag("ATLAB").get(0).msg);
    }
}
