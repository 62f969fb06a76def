/*
 * Android logging helper that prefixes each message with the calling method, file and line, and
 * picks a logcat tag for each calling class. Every public method goes through buildLogEntry, which
 * asks findCallerLocation to walk the current thread's stack past the Logger frames. It then takes
 * the tag from the caller's own static LOG_TAG field via reflection, or falls back to the simple
 * class name. Resolved tags are kept in a shared map keyed by class name, so later calls from the
 * same class skip reflection. When no caller frame is found, nothing is logged.
 */
package com.garrobex.common;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides basic higher level log function the developer wants and prepends the file name, method name and line number where the log is at, etc.
 * Tag could be configured via a static final String field named LOG_TAG in the calling class.
 */
public class Logger {

    /**
     * Tag for the logger's own warnings and errors; callers use a field of the same name in their
     * own class, read by lookupLogTag.
     */
    private static final String LOG_TAG = "VerboseLog";

    /**
     * Maps a fully qualified caller class name to its resolved tag; it is shared by every thread
     * calling the static methods, hence a ConcurrentHashMap.
     */
    private static Map<String, String> tagCache = new ConcurrentHashMap<>();

    public static void traceCaller() {
        // With an empty message the logged text is just the caller location plus a trailing space.
        traceMessage("");
    }

    public static void traceMessage(String message) {
        Map<LogField, String> message2Log = buildLogEntry(message);
        if(message2Log != null) {
            Log.d(message2Log.get(LogField.TAG), message2Log.get(LogField.MESSAGE));
        }
    }

    public static void traceWithThrowable(String message, Throwable tr) {
        Map<LogField, String> message2Log = buildLogEntry(message);
        if(message2Log != null) {
            Log.d(message2Log.get(LogField.TAG), message2Log.get(LogField.MESSAGE), tr);
        }
    }

    public static void debugCaller() {
        debugMessage("");
    }

    /**
     * Logs at the same debug level as traceMessage.
     */
    public static void debugMessage(String message) {
    	Map<LogField, String> message2Log = buildLogEntry(message);
    	if(message2Log != null) {
    		Log.d(message2Log.get(LogField.TAG), message2Log.get(LogField.MESSAGE));
        }
    }
    
    public static void errorWithThrowable(String message, Throwable tr) {
        Map<LogField, String> message2Log = buildLogEntry(message);
        if(message2Log != null) {
            Log.e(message2Log.get(LogField.TAG), message2Log.get(LogField.MESSAGE), tr);
        }
    }

    /**
     * Returns the class name and a "[method] File.java:line" label for the frame just after the
     * last Logger frame in the stack array, which is the code that called into Logger, or null
     * when that index is out of range.
     */
    private static Map<CallerField, String> findCallerLocation() {
        Map<CallerField, String> callerMap = null;
        StringBuilder logInfoBuilder = new StringBuilder();
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        int caller = 0;
        int i = 0;
        // The loop keeps overwriting caller, so the last Logger frame wins and chains such as
        // debugCaller to debugMessage to buildLogEntry are all skipped; Logger frames at indices 1
        // to 4 give caller 5.
        for(StackTraceElement ste : stes) {
            if(Logger.class.getName().equals(ste.getClassName())) {
                caller = i + 1; // This is the immediate caller on the stack, as we're one step lower
            }
            i = i + 1;
        }
        // If no Logger frame matched, caller stays 0 and frame 0 is used; if a Logger frame were
        // the last element, caller would equal the length and the warning path returns null.
        if(stes.length > caller) {
            StackTraceElement ste = stes[caller];
            callerMap = new HashMap<>();
            callerMap.put(CallerField.CLASS_NAME, ste.getClassName());
            logInfoBuilder.append("[").append(ste.getMethodName()).append("] ")
                .append(ste.getFileName()).append(":").append(ste.getLineNumber());
            callerMap.put(CallerField.CLASS_METHOD_FILE_LINE, logInfoBuilder.toString());
        } else {
            Log.w(LOG_TAG, "StackTraceElement array is shorter than expected. Expected/actually: " + caller + "/" + stes.length);
        }
        return callerMap;
    }

    public static void infoMessage(String message) {
        Map<LogField, String> message2Log = buildLogEntry(message);
        if(message2Log != null) {
                Log.i(message2Log.get(LogField.TAG), message2Log.get(LogField.MESSAGE));
        }
    }

    public static void warnMessage(String message) {
        Map<LogField, String> message2Log = buildLogEntry(message);
        if(message2Log != null) {
            Log.w(message2Log.get(LogField.TAG), message2Log.get(LogField.MESSAGE));
        }
    }

    public static void errorMessage(String message) {
        Map<LogField, String> message2Log = buildLogEntry(message);
        if(message2Log != null) {
            Log.e(message2Log.get(LogField.TAG), message2Log.get(LogField.MESSAGE));
        }
    }

    /**
     * Joins the location and message as "[method] File.java:line message" and pairs it with the
     * tag; a null result tells the public methods to log nothing.
     */
    private static Map<LogField, String> buildLogEntry(String message) {
        Map<LogField, String> message2Log = null;
        Map<CallerField, String> callerMap = findCallerLocation();
        if(callerMap != null) {
            message2Log = new HashMap<>(LogField.values().length);
            StringBuilder logInfoBuilder = new StringBuilder(callerMap.get(CallerField.CLASS_METHOD_FILE_LINE));
            logInfoBuilder.append(" ").append(message);
            String callerClassName = callerMap.get(CallerField.CLASS_NAME);
            // The tag is cached whichever way it was found, so classes without LOG_TAG also skip
            // reflection on later calls.
            String logTag = tagCache.get(callerClassName);
            if(logTag == null) {
                logTag = lookupLogTag(callerClassName);
                if(logTag == null) {
                    // The fallback tag is the simple name, e.g.
                    // "com.garrobex.common.TutorialManager" gives "TutorialManager". Nested
                    // classes keep their "$" part.
                    String[] classNameParts = callerClassName.split("\\.");
                    logTag = classNameParts[classNameParts.length - 1]; // Use the class name when not found the defined LOG_TAG
                }
                tagCache.put(callerClassName, logTag);
            }
            message2Log.put(LogField.TAG, logTag);
            message2Log.put(LogField.MESSAGE, logInfoBuilder.toString());
        }
        return message2Log;
    }
    
    /**
     * Reads the LOG_TAG declared directly in the named class: getDeclaredField ignores
     * superclasses, and a nested caller is looked up under its own "$" name, not its outer class.
     * setAccessible allows private fields. Handled failures return null, which leads to the
     * simple-name fallback.
     */
    private static String lookupLogTag(String className) {
        try {
            Class<?> c = Class.forName(className);
            Field f = c.getDeclaredField("LOG_TAG");
            f.setAccessible(true);
            // For a static field the argument to get is ignored; a value that is not a String is
            // turned into its toString form.
            return f.get(String.class).toString();
        } catch (ClassNotFoundException cnfe) {
            Log.e(LOG_TAG, "Class not found exception:" + cnfe.getMessage());
        } catch (NoSuchFieldException nsfe) {
            // no-op
        } catch (IllegalAccessException iae) {
            Log.e(LOG_TAG, "Illegal access exception:" + iae.getMessage());
        }
        return null;
    }

    /**
     * Keys of the map that findCallerLocation returns.
     */
    private enum CallerField {
        CLASS_NAME,
        CLASS_METHOD_FILE_LINE
    }

    /**
     * Keys of the map that buildLogEntry hands to the public log methods.
     */
    private enum LogField {
        TAG,
        MESSAGE
    }
}
