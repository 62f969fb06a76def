/*
 * Keeps a binding to a parallel-app service in the settings package and wraps its calls, and
 * offers static helpers for clone package names, which carry a ".clone" suffix. The constructor
 * starts the bind, but the connection arrives later, so the instance methods return null, false or
 * do nothing until onServiceConnected has set parallelService. They do the same when a remote call
 * throws. unbindParallelService should be called with the activity passed to the constructor. The
 * static methods need no binding and can be used at any time.
 */
package com.garrobex.blackberrylauncher.data;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;

import com.android.settings.dualapps.ParallelService;
import com.garrobex.blackberrylauncher.AppAppearanceActivity;
import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.events.DataEvent;
import com.garrobex.common.LauncherApplication;

import java.util.List;

public class CloneAppManager {

  /**
   * Clone names are recognised with contains, so the suffix may appear anywhere in the name. It is
   * removed with replace, which strips every occurrence.
   */
  private static String cloneSuffix = ".clone";

  private static String virtualAppInfoAction = "com.tct.settings.VIRTUAL_APP_INFO";

  private static String aideIntlPackage = "com.vapp.aide.intl";

  private static String aideIntlArm64Package = "com.vapp.aide.intl.arm64";

  private static String clonePackageExtra = "bbry.clone.package";

  /**
   * Stays null until the asynchronous bind completes, and goes back to null on disconnect, so
   * every instance method checks it first.
   */
  private ParallelService parallelService = null;

  private ServiceConnection serviceConnection;

  public CloneAppManager(Activity activity) {
    Intent bindIntent = new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.dualapps.BBParallelService"));
    serviceConnection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder service) {
        parallelService = ParallelService.ParallelServiceStub.asInterface(service);
      }

      @Override public void onServiceDisconnected(ComponentName name) {
        parallelService = null;
      }
    };
    activity.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  public static Intent createVirtualAppIntent() {
    return new Intent(virtualAppInfoAction);
  }

  /**
   * For example, a notification from either aide package whose extras hold "com.example.app"
   * resolves to "com.example.app.clone". Notifications from any other package, or without that
   * extra, keep the notification's own package name.
   */
  public static String resolvePackageName(StatusBarNotification sbn) {
    String packageName = sbn.getPackageName();
    if (packageName.equals(aideIntlPackage) || packageName.equals(aideIntlArm64Package)) {
      Notification n = sbn.getNotification();
      if (n != null && n.extras != null) {
        String cloneName = n.extras.getString(clonePackageExtra);
        if (cloneName != null) {
          packageName = cloneName + cloneSuffix;
        }
      }
    }
    return packageName;
  }

  /**
   * Change the appearance of the clone app by setting the title and icon
   * accordingly.
   */
  public static void applyCloneAppearance(final AppCache.AppCacheEntry appInfo, final ComponentName componentName, final long userSerial) {

    // Only components whose package contains the suffix are changed. The title is wrapped in the
    // clone_name string around the current title, and the update is posted before the appearance
    // is refreshed.
    if (componentName != null) {
      String packageName = componentName.getPackageName();
      if (packageName != null && packageName.contains(cloneSuffix)) {
        final Context context = LauncherApplication.getInstance().getContext();
        appInfo.setTitle(context.getString(R.string.clone_name, appInfo.getTitle()));
        DataEvent.post(appInfo, true);

        // updateAppearance always runs on the main thread: directly when the caller is already on
        // it, otherwise posted, so it may run after this method returns.
        if (LauncherUtils.isBbLauncherDefault()) {
          Looper mainLooper = Looper.getMainLooper();
          // update the appearance of the clone app only when BlackBerry
          // launcher is the default
          if (Looper.myLooper() == mainLooper) {
            AppAppearanceActivity.updateAppearance(context, componentName, userSerial);
          } else {
            new Handler(mainLooper).post(new Runnable() {
              @Override public void run() {
                AppAppearanceActivity.updateAppearance(context, componentName, userSerial);
              }
            });
          }
        }
      }
    }
  }

  /**
   * Returns null both when unbound and on RemoteException. hasParallelApp treats null as an empty
   * list.
   */
  private List<String> getParallelAppPackages() {
    if (parallelService != null) {
      try {
        return parallelService.getPackageNames();
      } catch (RemoteException e) {
      }
    }

    return null;
  }

  private List<PackageInfo> getInstalledPackages() {
    if (parallelService != null) {
      try {
        return parallelService.getPackageInfos();
      } catch (RemoteException e) {
      }
    }

    return null;
  }

  public static boolean isClonePackage(String packageName) {
    return packageName != null && packageName.contains(cloneSuffix);
  }

  /**
   * Clearing the field makes a second call a no-op instead of a second unbind. parallelService is
   * left as it is.
   */
  public void unbindParallelService(Activity activity) {
    if (serviceConnection != null) {
      activity.unbindService(serviceConnection);
      serviceConnection = null;
    }
  }

  public void setParallelAppEnabled(String packageName, boolean enable) {

    if (packageName == null || parallelService == null) {
      return;
    }

    // The service is given the base name, so "a.b.clone" becomes "a.b". Remote failures are
    // ignored.
    if (packageName.contains(cloneSuffix)) {
      packageName = packageName.replace(cloneSuffix, "");
    }

    try {
      parallelService.setPackageEnabled(packageName, enable);
    } catch (RemoteException e) {
    }
  }

  /**
   * Uses exact equality, so a suffixed name matches only if the service lists it with the suffix.
   */
  public boolean hasParallelApp(String packageName) {
    List<String> allPackages = getParallelAppPackages();
    if (allPackages != null) {
      for (String pkg : allPackages) {
        if (pkg.equals(packageName)) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean hasInstalledPackage(String packageName) {
    List<PackageInfo> allPackages = getInstalledPackages();
    if (allPackages != null) {
      for (PackageInfo pkg : allPackages) {
        if (pkg.packageName.equals(packageName)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * "a.b.clone" is checked by looking up "a.b" in the service's package infos. Non-clone names
   * return false without calling the service.
   */
  public boolean hasClonePackage(String packageName) {
    if (isClonePackage(packageName)) {
      String basePackage = packageName.replace(cloneSuffix, "");
      return hasInstalledPackage(basePackage);
    }
    return false;
  }

  /**
   * Unlike setParallelAppEnabled, the name is passed through without stripping the suffix.
   */
  public void addClone(String packageName) {
    if (packageName == null || parallelService == null) {
      return;
    }

    try {
      parallelService.addPackage(packageName);
    } catch (RemoteException e) {
    }
  }
}
