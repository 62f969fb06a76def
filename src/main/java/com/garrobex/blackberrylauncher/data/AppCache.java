package com.garrobex.blackberrylauncher.data;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;


/**
 * The launchable activities of every profile, keyed by component and user serial. DataAgent fills
 * it from LauncherApps; the user's own appearance (label, hidden flag, custom icon) and the usage
 * frecency are kept on the entries.
 */
public class AppCache extends ComponentUserMap<AppCache.AppCacheEntry> {

    public AppCache() {
    }

    /**
     * Puts the entry under its own component and serial, replacing any entry there.
     */
    public void add(AppCacheEntry entry) {
        put(entry.getComponent(), entry.getSerialNumber(), entry);
    }

    /**
     * Raises the usage weight of a launched activity. Unknown components are ignored.
     */
    public void markLaunched(ComponentName componentName, long userSerial) {
        AppCacheEntry entry = getEntry(componentName, userSerial);
        if (entry != null) {
            entry.setFrecency(entry.getFrecency() + 1.0);
        }
    }

    /**
     * True when the activity is installed for that user.
     */
    public boolean isAvailable(ComponentName componentName, long userSerial) {
        return componentName != null && containsEntry(componentName, userSerial);
    }

    /**
     * True when the activity is installed for that user but its package is suspended.
     */
    public boolean isComponentDisabled(ComponentName componentName, long userSerial) {
        if (componentName == null) {
            return false;
        }
        AppCacheEntry entry = getEntry(componentName, userSerial);
        return entry != null && entry.isDisabled();
    }

    public static class AppCacheEntry implements Cloneable {
        private LauncherActivityInfo activityInfo;
        private UserHandle userHandle;
        private long serialNumber;
        private String title;
        private String label;
        private Drawable customIcon;
        private boolean hidden;
        private double frecency;

        public AppCacheEntry() {
        }

        public AppCacheEntry copy() throws CloneNotSupportedException {
            return (AppCacheEntry) clone();
        }

        public LauncherActivityInfo getActivityInfo() {
            return activityInfo;
        }

        public void setActivityInfo(LauncherActivityInfo activityInfo) {
            this.activityInfo = activityInfo;
        }

        public void setUserHandle(UserHandle userHandle) {
            this.userHandle = userHandle;
        }

        public long getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(long serialNumber) {
            this.serialNumber = serialNumber;
        }

        public long getUserSerial() {
            return serialNumber;
        }

        public long getIconSerial() {
            return serialNumber;
        }

        public ComponentName getComponent() {
            return activityInfo == null ? null : activityInfo.getComponentName();
        }

        /**
         * The MAIN/LAUNCHER intent that starts the activity.
         */
        public Intent getLaunchIntent() {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(getComponent());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            return intent;
        }

        public Intent getIntent() {
            return getLaunchIntent();
        }

        /**
         * The activity's own label, unless a title was set (clones).
         */
        public String getTitle() {
            if (title == null && activityInfo != null && activityInfo.getLabel() != null) {
                return activityInfo.getLabel().toString();
            }
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return getTitle();
        }

        /**
         * The label the user gave the app, or the title when there is none.
         */
        public String getLabel() {
            return label != null ? label : getTitle();
        }

        /**
         * A label equal to the title is no custom label.
         */
        public void setLabel(String label) {
            this.label = (label == null || label.equals(getTitle())) ? null : label;
        }

        public boolean hasLabel() {
            return label != null;
        }

        public Drawable getIcon() {
            if (customIcon != null) {
                return customIcon;
            }
            return activityInfo == null ? null : activityInfo.getBadgedIcon(0);
        }

        public boolean hasCustomIcon() {
            return customIcon != null;
        }

        public Drawable getCustomIcon() {
            return customIcon;
        }

        public void setCustomIcon(Drawable customIcon) {
            this.customIcon = customIcon;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public double getFrecency() {
            return frecency;
        }

        public void setFrecency(double frecency) {
            this.frecency = frecency;
        }

        public double getWeight() {
            return frecency;
        }

        /**
         * The first install time: larger means more recently installed.
         */
        public long getSortKey() {
            return activityInfo == null ? 0 : activityInfo.getFirstInstallTime();
        }

        /**
         * Apps carry no bound widget id.
         */
        public long getPopupWidgetId() {
            return 0;
        }

        /**
         * True while the entry has no activity behind it yet (an install in progress).
         */
        public boolean hasNoActivityInfo() {
            return activityInfo == null;
        }

        public int getFlags() {
            return activityInfo == null ? 0 : activityInfo.getApplicationInfo().flags;
        }

        /**
         * The package is suspended.
         */
        public boolean isFlagged() {
            return (getFlags() & ApplicationInfo.FLAG_SUSPENDED) != 0;
        }

        public boolean isDisabled() {
            return isFlagged();
        }

        /**
         * True when shortcuts of the app are to be shown dimmed (the package is suspended).
         */
        public boolean isDimmed() {
            return isFlagged();
        }

        /**
         * Hidden or suspended: the app does not stand for its package in the lists.
         */
        public boolean isHiddenOrSuspended() {
            return hidden || isFlagged();
        }

        /**
         * A hidden app leaves no shortcuts behind.
         */
        public boolean needsShortcutRemoval() {
            return hidden;
        }
    }
}
