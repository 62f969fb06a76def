package com.garrobex.blackberrylauncher.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.Pair;

import android.util.Log;
import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.List;

/**
 * Resolves the system app that defines the layout of the default desktop.
 */
public class LayoutLoader {

  /**
   * Searched in this order; the first action whose receiver yields a bbl_layout wins.
   */
  private final static String[] configActions = new String[]{
    "blackberry.autoinstalls.config.demo.action.PLAY_AUTO_INSTALL",
    "android.autoinstalls.config.action.PLAY_AUTO_INSTALL",
    "blackberry.autoinstalls.config.oem.action.PLAY_AUTO_INSTALL"};

  /**
   * Returns null when there is no context or the configuration package is not installed.
   */
  private static Pair<String, Resources> findConfigResources() {
    Context context = LauncherApplication.getAppContext();
    // Configuration package
    if (context != null) {
      String cfg_package = "com.garrobex.blackberrylauncherconfig";

      PackageManager pm = context.getPackageManager();
      try {
        Resources res = pm.getResourcesForApplication(cfg_package);
        return new Pair(cfg_package, res);
      } catch (PackageManager.NameNotFoundException e) {
        // fall through and return null
        Logger.errorMessage("Could not find resources for package " + cfg_package);
      }

    }
    return null;
  }

  /**
   * Only receivers in apps with flag bit 1 set are used (ApplicationInfo.FLAG_SYSTEM). The first
   * one whose resources load wins. Requires a non-null app context.
   */
  private static Pair<String, Resources> findResourcesByAction(String action) {
    Intent intent = new Intent(action);
    // get the packagemanager for the context
    PackageManager pm = LauncherApplication.getAppContext().getPackageManager();
    // get a list of all the broadcast receivers for the intent filter
    List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
    // loop over the results
    for (ResolveInfo info : receivers) {
      if (info.activityInfo != null && (info.activityInfo.applicationInfo.flags & 1) != 0) {
        try {
          // get the resources from the package for the receiver
          Resources res = pm.getResourcesForApplication(info.activityInfo.packageName);
          return new Pair(info.activityInfo.packageName, res);
        } catch (PackageManager.NameNotFoundException e) {
          // keep looking for another package and return null if none found.
          Logger.errorMessage("Could not find resources for package " + info.activityInfo.packageName);
        }
      }
    }
    return null;
  }

  /**
   * The package must hold an XML resource named bbl_layout. An identifier of 0 means there is
   * none, and null is returned.
   */
  private static LayoutXmlParser loadLayout(Pair<String, Resources> p, AppCache appCache) {
    if (p != null) {
      String pkg = p.first;
      Resources res = p.second;
      int id = res.getIdentifier("bbl_layout", "xml", pkg);
      if (id != 0) {
        Log.i("BBL", "Load layout from package " + pkg);
        return new LayoutXmlParser(pkg, res.getXml(id), appCache);
      }
    }
    return null;
  }

  /**
   * On branded devices the order is: the broadcast actions in order, then the configuration
   * package, then a built-in layout resolved from model, product, Google services state and SDK.
   * Other devices always get no_bbl_layout. Both paths always end with a parser.
   */
  public static LayoutXmlParser loadDefaultLayout(AppCache appCache) {
    LayoutXmlParser layout = null;
    Context context = LauncherApplication.getAppContext();
    DefaultLayoutResolver resolver = DefaultLayoutResolver.getInstance();

    if(LauncherUtils.isBlackBerryBrand()) {
      // Search for a known structure of layout.
      for (String action : configActions) {
        Log.i("BBL", "Searching for layout: " + action);
        layout = loadLayout(findResourcesByAction(action), appCache);
        if (layout != null) {
          break;
        }
      }

      // Configuration package.
      if (layout == null) {
        Log.i("BBL", "Searching for layout from  BlackBerry Launcher configuration resource");
        layout = loadLayout(findConfigResources(), appCache);
      }

      // If we still don't have a layout file, we should load a default.
      if (layout == null) {
        String deviceName = Build.MODEL;
        String brand = Build.PRODUCT;
        int xmlId = resolver.resolveXml(deviceName, brand, LauncherUtils.isGoogleServicesDisabled(), Build.VERSION.SDK_INT);
        layout = new LayoutXmlParser(context.getResources().getXml(xmlId), appCache);
      }
    }
    else {
      //This device is not BlackBerry branded and so it has no layout xml.
      layout = new LayoutXmlParser(context.getResources().getXml(R.xml.no_bbl_layout), appCache);
    }
    return layout;
  }
}
