/*
 * Wraps android.util.Log with level checks and formatting that cannot throw. The debug, info and
 * error calls each ask isLoggable first, then format the message with an optional profile prefix
 * before writing it. A message is written when its own tag, the shared app-name tag or the
 * override enables that level.
 */
package com.garrobex.common.logging;

import android.util.Log;

import java.util.Locale;
import java.util.regex.Pattern;

public class DebugLog {
  public static final String logTag = AppName.getAppName();

  /**
   * When set to true, logging is allowed regardless of the tag's log level.
   */
  private static Boolean debugOverride = null;

  /**
   * Profile id prepended to formatted messages; -1 means no profile.
   */
  private static long profileId = -1;

  /**
   * A null override counts as not forced.
   */
  protected static boolean isForced() {
    return (debugOverride != null ? debugOverride : false);
  }

  private static final Pattern gmtPattern =
    Pattern.compile("GMT([-+]\\d{4})$");

  static String format(String formatString, Object... args) {
    try {
      // The prefix joins the format string before formatting; for example, profile 7 and "x=%d"
      // with 5 give "(profile 7) x=5".
      if (profileId != -1) {
        formatString = "(profile " + profileId + ") " + formatString;
      }

      // Locale.US keeps numbers and dates formatted the same way whatever the device locale is.
      return String.format(Locale.US, formatString, args);
    } catch (Exception e) {
      Log.e(logTag, "Exception occured when logging", e);
      return formatString == null ? "null" : formatString;
    }
  }

  public static boolean isLoggable(String tag, int level) {

    // Log.VERBOSE is 2, so any level below it is never loggable.
    if (2 > level)
      return false;

    // Keeps the tag within the 23-character limit that Log.isLoggable enforces on tags.
    if (tag != null && tag.length() > 23)
      // tags longer than 23 characters are cut down to 23
      tag = tag.substring(0, 23);

    return android.util.Log.isLoggable(tag, level) || android.util.Log.isLoggable(logTag, level) || isForced();
  }

  private static final Class<?> objectArrayClass = new Object[0].getClass();

  public static int debug(String tag, String formatString, Object... args) {
    if (isLoggable(tag, android.util.Log.DEBUG)) {

      return android.util.Log.d(tag, format(formatString, args));
    }
    // Returns 0 when the message is skipped, and otherwise whatever android.util.Log returns.
    return 0;
  }

  public static int info(String tag, String formatString, Object... args) {
    if (isLoggable(tag, android.util.Log.INFO)) {

      return android.util.Log.i(tag, format(formatString, args));
    }
    return 0;
  }

  public static int error(String tag, String formatString, Object... args) {
    if (isLoggable(tag, android.util.Log.ERROR)) {

      return android.util.Log.e(tag, format(formatString, args));
    }
    return 0;
  }
}
