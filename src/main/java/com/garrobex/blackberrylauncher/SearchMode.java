package com.garrobex.blackberrylauncher;

/**
 * The supported modes for the search key.
 *
 * <p>The search key can be in 3 modes:
 *
 * <ul>
 *   <li>KEYBOARD_SHORTCUT
 *   <li>SEARCH
 *   <li>OFF
 * </ul>
 *
 * <p>The default mode is {@link #KEYBOARD_SHORTCUT}
 */
public enum SearchMode {
  KEYBOARD_SHORTCUT,
  SEARCH,
  OFF;

  /**
   * Convert a string name into a {@link SearchMode}.
   *
   * @param name The string to convert into a {@link SearchMode}.
   * @return The {@link SearchMode} with the specified name, or {@link #KEYBOARD_SHORTCUT} if the
   *     name is null or unknown.
   */
  public static SearchMode fromName(String name) {
    try {
      // valueOf needs the exact, case-sensitive constant name. A null name or an unknown name both
      // fall back to the default.
      return valueOf(name);
    } catch (NullPointerException | IllegalArgumentException e) {
      return KEYBOARD_SHORTCUT;
    }
  }
}
