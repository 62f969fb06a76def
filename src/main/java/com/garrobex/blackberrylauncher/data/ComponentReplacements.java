/*
 * Holds a lazily created single instance with a table of component swaps keyed by a feature name.
 * replaceComponent reads the RU list only when LauncherUtils reports that feature, and returns the
 * first entry whose type is 1 and whose package and class match ignoring case. In every other case
 * it returns the component it was given, so callers can use the result directly.
 */
package com.garrobex.blackberrylauncher.data;

import android.content.ComponentName;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * For a given country, allow for certain ComponentName elements to be replaced
 */
public class ComponentReplacements {

  private static ComponentReplacements instance;
  /**
   * Only the RU key is filled, by the constructor.
   */
  HashMap<String, List<ComponentReplacement>> replacements = null;

  private ComponentReplacements() {
    replacements = new HashMap<>();

    List<ComponentReplacement> cList = new ArrayList<>(1);
    // The arguments run type, fromClass, fromPackage, toClass, toPackage, with the class before
    // the package, the reverse of ComponentName's constructor.
    cList.add(new ComponentReplacement(
      1,
      "com.google.android.googlequicksearchbox.SearchWidgetProvider",
      "com.google.android.googlequicksearchbox",
      "org.chromium.chrome.browser.searchwidget.SearchWidgetProvider",
      "com.android.chrome"));

    replacements.put("com.google.android.feature.RU", cList);
  }

  public static ComponentReplacements getInstance() {
    if (instance == null) {
      instance = new ComponentReplacements();
    }
    return instance;

  }

  public ComponentName replaceComponent(ComponentName component) {
    List<ComponentReplacement> cList = null;

    if (LauncherUtils.hasRuFeature()) {
      cList = replacements.get("com.google.android.feature.RU");
    }

    if (cList == null) {
      return component;
    } else {
      for (ComponentReplacement cr : cList) {
        if ((cr.type == 1)
          && (cr.fromPackage.equalsIgnoreCase(component.getPackageName()))
          && (cr.fromClass.equalsIgnoreCase(component.getClassName()))) {

          // The result is built from the target package and class, and the break makes the first
          // matching entry win.
          component = new ComponentName(cr.toPackage, cr.toClass);
          Logger.infoMessage("Replaced component: Class: " + cr.fromClass + "  Package: " + cr
            .fromPackage + " with  Class: " + cr.toClass + " Package: " + cr.toPackage);
          Logger.infoMessage("Package = " + component);
          break;
        }
      }
    }
    return component;
  }

  /**
   * Declared as an inner class, so each entry holds a reference to its ComponentReplacements.
   */
  class ComponentReplacement {
    public int type;
    public String fromClass;
    public String fromPackage;
    public String toClass;
    public String toPackage;

    public ComponentReplacement(int type, String fromClass, String fromPackage,
                                String toClass, String toPackage) {
      this.type = type;
      this.fromClass = fromClass;
      this.fromPackage = fromPackage;
      this.toClass = toClass;
      this.toPackage = toPackage;
    }
  }
}
