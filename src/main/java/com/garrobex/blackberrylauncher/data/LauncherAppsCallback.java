package com.garrobex.blackberrylauncher.data;

import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.UserHandle;

import com.garrobex.blackberrylauncher.events.ShortcutsEvent;
import com.garrobex.blackberrylauncher.events.UserLabelEvent;
import com.garrobex.blackberrylauncher.events.UserPackageEvent;
import com.garrobex.blackberrylauncher.events.UserStringArrayEvent;
import com.garrobex.blackberrylauncher.events.UserStringArrayEvent2;
import com.garrobex.blackberrylauncher.events.UserStringArrayNullableEvent;
import com.garrobex.blackberrylauncher.events.UserStringArrayOptionalEvent;
import com.garrobex.blackberrylauncher.events.UserStringEvent;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Each callback logs and reposts under its own event class, so subscribers choose an event by its
 * type, not its arguments.
 */
public class LauncherAppsCallback extends LauncherApps.Callback {
  /**
   * Registration happens on construction, so each instance adds another callback and every change
   * would be posted once per instance.
   */
  public LauncherAppsCallback() {
    LauncherApps launcherApps = (LauncherApps) LauncherApplication.getAppContext().getSystemService(Context
      .LAUNCHER_APPS_SERVICE);
    launcherApps.registerCallback(this);
  }

  /**
   * A package has been added.
   */
  @Override
  public void onPackageAdded(String packageName, UserHandle user) {
    Logger.infoMessage("Firing PackageAddedEvent. PkgName: " + packageName);
    UserStringEvent.post(packageName, user);
  }

  /**
   * A package was modified, disabled, etc.
   */
  @Override
  public void onPackageChanged(String packageName, UserHandle user) {
    Logger.infoMessage("Firing PackageChangedEvent. PkgName: " + packageName);
    UserPackageEvent.post(packageName, user);
  }

  /**
   * A package has been removed.
   */
  @Override
  public void onPackageRemoved(String packageName, UserHandle user) {
    Logger.infoMessage("Firing PackageRemovedEvent. PkgName: " + packageName);
    com.garrobex.common.events.PackageRemovedEvent.post(packageName);
    UserLabelEvent.post(packageName, user);
  }

  /**
   * Package(s) have become available.
   *
   * @param packageNames The names of the packages.
   * @param replacing    Indicate whether the package is replacing some other package.
   * @param user         The {@link UserHandle} of the profile that sent this update.
   */
  @Override
  public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
    Logger.debugMessage("Firing PackageAvailableEvent. Packages: " + Arrays.asList(packageNames));
    UserStringArrayEvent.post(packageNames, user);
  }

  /**
   * Package(s) have been suspended.
   *
   * @param packageNames The names of the packages which have been suspended.
   * @param user         The {@link UserHandle} of the profile that sent the suspend package command.
   */
  @Override
  public void onPackagesSuspended(String[] packageNames, UserHandle user) {
    // The base handler runs first, then the event is posted, then the log line is written.
    super.onPackagesSuspended(packageNames, user);
    UserStringArrayNullableEvent.post(packageNames, user);
    Logger.infoMessage("Firing PackageSuspendedEvent. Packages: " + Arrays.asList(packageNames));
  }

  /**
   * Package(s) have become unavailable.
   *
   * @param packageNames The names of the packages which have been unavailable.
   * @param user         The user for which the package is unavailable.
   * @param replacing    Indicate whether the package is being replaced or not.
   */
  @Override
  public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
    Logger.infoMessage("Firing PackageUnavailableEvent. Packages: " + Arrays.asList(packageNames));
    UserStringArrayEvent2.post(packageNames, user);
  }

  /**
   * Package(s) have been unsuspended.
   *
   * @param packageNames The names of the packages which have been unsuspended.
   * @param user         The {@link UserHandle} of the profile that sent the unsuspend package command.
   */
  @Override
  public void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
    super.onPackagesUnsuspended(packageNames, user);
    UserStringArrayOptionalEvent.post(packageNames, user);
    Logger.infoMessage("Firing PackageUnSuspendedEvent. Packages: " + Arrays.asList(packageNames));
  }

  /**
   * Shortcuts in one of the packages have changed or become disabled/enabled.
   *
   * @param packageName The package whose shortcuts have changed.
   * @param shortcuts   The new state of the shortcuts in the package.
   * @param user        The {@link UserHandle} of the profile that owns the package.
   */
  @Override
  public void onShortcutsChanged(String packageName, List<ShortcutInfo> shortcuts, UserHandle user) {
    // The full new shortcut list for the package is forwarded as received.
    super.onShortcutsChanged(packageName, shortcuts, user);
    ShortcutsEvent.post(packageName, shortcuts, user);
    Logger.traceMessage("Firing ShortcutChangedEvent. Packages: " + packageName);
  }
}
