/*
 * Checks, against Robolectric's captured log, that Logger tags a message with the calling class's
 * LOG_TAG field when it has one and with its class name otherwise. The message must start with the
 * calling method in brackets, then the file name and a line number.
 */
package com.garrobex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Logger's tag: the caller's LOG_TAG field, else the caller's class name; the message starts with
 * the caller's method, file and line.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private static final String LOG_TAG = "FromField";

    /**
     * Has no LOG_TAG field, so its warning must fall back to the class name, which for a nested
     * class is LoggerTest$NoTag.
     */
    static class NoTag {
        static void log() {
            Logger.warnMessage("no field");
        }
    }

    @Test
    public void tagIsTheCallersLogTagOrClassNameAndTraceIsWritten() {
        // Clearing first makes each count of one depend only on the two calls below.
        ShadowLog.clear();
        Logger.traceMessage("traced");
        NoTag.log();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(LOG_TAG);
        assertEquals(1, logs.size());
        // The line is matched as \d+ so moving the call does not break the test; the first
        // argument shows the actual message on failure.
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches(
                "\\[tagIsTheCallersLogTagOrClassNameAndTraceIsWritten\\] LoggerTest\\.java:\\d+ traced"));

        logs = ShadowLog.getLogsForTag("LoggerTest$NoTag");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertTrue(logs.get(0).msg.matches("\\[log\\] LoggerTest\\.java:\\d+ no field"));
    }
}
