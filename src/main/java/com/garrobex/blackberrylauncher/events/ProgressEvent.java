/*
 * Posts progress updates and state changes keyed by an id on the application bus. Type 0 events
 * come from postProgress or postProgressWithIcon and carry a progress value with optional label
 * and icon; types 1 and 2 come from postState for true and false and carry no progress. The
 * getters for progress, label and icon enforce this by logging an error and returning a fallback
 * for non-zero types.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Process;
import android.os.UserManager;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class ProgressEvent {
    private final String id;
    // 0 carries progress, label and icon; 1 and 2 are state changes
    private final int type;
    private final float progress;
    private final String label;
    private final Bitmap icon;
    /**
     * Marks the absence of a progress value; state events store it and getProgress returns it for
     * them.
     */
    private static float NO_PROGRESS = -1f;

    private ProgressEvent(String id, int type, float progress, String label, Bitmap icon) {
        this.id = id;
        this.type = type;
        this.progress = progress;
        this.label = label;
        this.icon = icon;
    }

    public static void postProgress(String id, float progress) {
        if (id == null) {
            // A null id drops the update silently, without the error log the other events use.
            return;
        }
        ProgressEvent event = new ProgressEvent(id, 0, progress, null, null);
        LauncherApplication.getEventBus().post(event);
    }

    public static void postProgressWithIcon(String id, String label, Bitmap icon, float progress) {
        if (id == null) {
            return;
        }
        ProgressEvent event = new ProgressEvent(id, 0, progress, label, icon);
        LauncherApplication.getEventBus().post(event);
    }

    public static void postState(String id, boolean state) {
        if (id == null) {
            return;
        }

        // Example: postState(id, true) posts type 1 and postState(id, false) posts type 2, both
        // with progress -1.
        ProgressEvent event = state ? new ProgressEvent(id, 1, NO_PROGRESS, null, null) :
                new ProgressEvent(id, 2, NO_PROGRESS, null, null);
        LauncherApplication.getEventBus().post(event);
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public float getProgress() {
        if (type != 0) {
            Logger.errorMessage("Invalid call to getProgress");
            return NO_PROGRESS;
        }
        return progress;
    }

    public String getLabel() {
        if (type != 0) {
            Logger.errorMessage("Invalid call to getLabel");
            return null;
        }
        return this.label;
    }

    public Bitmap getIcon() {
        if (type != 0) {
            Logger.errorMessage("Invalid call to getIcon");
            return null;
        }

        return this.icon;
    }

    /**
     * Looks up the serial of the user the launcher process runs as, not a user stored in the
     * event, so every instance returns the same value.
     */
    public long getSerialNumber() {
        Context context = LauncherApplication.getContext();
        UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return manager.getSerialNumberForUser(Process.myUserHandle());
    }
}
