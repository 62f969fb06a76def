/*
 * Builds and submits a "launched_activity" analytics event for a started activity. It records the
 * source, the user serial number and whether the launch came from a quick action. The three send()
 * overloads take the activity as a ComponentName, a LauncherActivityInfo or a ResolveInfo. The
 * Builder keeps only the last one given and turns it into a ComponentName in build(), which
 * returns null when none can be found. toBundle() writes the component, the optional source, the
 * serial and the flag.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;
import android.os.UserManager;
import android.util.Log;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.events.Event;

public final class LaunchedActivityReport extends Event {
    private static final String LOG_TAG = "g";

    public final ComponentName componentName;
    public final String source;
    public final long serialNumber;
    /**
     * Unlike the other fields it is not final, so it can still be changed after the event is
     * built.
     */
    public boolean quickAction;

    private LaunchedActivityReport(Long timestamp, ComponentName componentName, String source,
            long serialNumber, boolean quickAction) {
        super("launched_activity", timestamp);

        this.componentName = componentName;
        this.source = source;
        this.serialNumber = serialNumber;
        this.quickAction = quickAction;
    }

    public static void send(ComponentName componentName, String source, boolean quickAction) {
        // Called with the default user - get the serial number for it
        UserManager userManager =
                (UserManager) LauncherApplication.getContext().getSystemService(Context.USER_SERVICE);
        // Uses the serial number of the user this process runs as, so this overload always reports
        // the current profile.
        long serialNumber = userManager.getSerialNumberForUser(Process.myUserHandle());

        Builder
                .create()
                .setComponentName(componentName)
                .setSource(source)
                .setSerialNumber(serialNumber)
                .setQuickAction(quickAction)
                .submit();
    }

    /**
     * The caller supplies the serial number, which lets launches in other profiles be reported.
     */
    public static void send(LauncherActivityInfo activityInfo, String source, long serialNumber,
            boolean quickAction) {
        Builder
                .create()
                .setActivityInfo(activityInfo)
                .setSource(source)
                .setSerialNumber(serialNumber)
                .setQuickAction(quickAction)
                .submit();
    }

    /**
     * build() gets the component from resolveInfo.activityInfo, so a ResolveInfo without activity
     * data yields no event.
     */
    public static void send(ResolveInfo resolveInfo, String source, long serialNumber,
            boolean quickAction) {
        Builder
                .create()
                .setResolveInfo(resolveInfo)
                .setSource(source)
                .setSerialNumber(serialNumber)
                .setQuickAction(quickAction)
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle eventBundle = new Bundle();

        // build() never passes a null component, so this call is reached only with one set.
        eventBundle.putString("component_name", componentName.flattenToString());

        // source is optional and the key is left out when it is absent.
        if (source != null) {
            eventBundle.putString("source", source);
        }

        eventBundle.putLong("serial_number", serialNumber);
        eventBundle.putBoolean("quick_action", quickAction);

        return eventBundle;
    }

    /**
     * Exactly one activity source is kept: each of setComponentName, setActivityInfo and
     * setResolveInfo clears the other two, so the last call wins.
     */
    public static final class Builder extends EventBuilder {
        private ComponentName componentName = null;
        private ResolveInfo resolveInfo = null;
        private LauncherActivityInfo activityInfo = null;
        private String source = null;
        /**
         * Defaults to 0 if setSerialNumber is never called.
         */
        private long serialNumber;
        private boolean quickAction;

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setSerialNumber(long serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder setComponentName(ComponentName componentName) {
            this.resolveInfo = null;
            this.activityInfo = null;
            this.componentName = componentName;
            return this;
        }

        public Builder setActivityInfo(LauncherActivityInfo activityInfo) {
            this.componentName = null;
            this.resolveInfo = null;
            this.activityInfo = activityInfo;
            return this;
        }

        public Builder setResolveInfo(ResolveInfo resolveInfo) {
            this.componentName = null;
            this.activityInfo = null;
            this.resolveInfo = resolveInfo;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setQuickAction(boolean quickAction) {
            this.quickAction = quickAction;
            return this;
        }

        @Override
        public LaunchedActivityReport build() {
            // An explicit ComponentName is used first; otherwise one is made from resolveInfo, and
            // failing that from activityInfo.
            ComponentName component = componentName;

            if (component == null) {
                // All four parts must be present to build a ComponentName from package and class
                // name; if any is missing, activityInfo is tried next.
                if ((resolveInfo != null)
                        && (resolveInfo.activityInfo != null)
                        && (resolveInfo.activityInfo.name != null)
                        && (resolveInfo.activityInfo.packageName != null)) {
                    component = new ComponentName(resolveInfo.activityInfo.packageName,
                            resolveInfo.activityInfo.name);
                } else if (activityInfo != null) {
                    component = activityInfo.getComponentName();
                }
            }

            // Example: setResolveInfo with a null activityInfo and no other source leaves
            // component null, so an error is logged and null is returned.
            if (component == null) {
                Log.e(LOG_TAG, "Missing mandatory attribute");
                return null;
            }

            return new LaunchedActivityReport(timestamp, component, source, serialNumber,
                    quickAction);
        }
    }
}
