/*
 * Shows install progress on locked shortcuts whose launch component belongs to the target package.
 * For each such shortcut, process may retitle it, then either reuses an existing
 * CircularProgressDrawable icon or replaces the icon with a themed one built from the placeholder
 * bitmap. It then posts a deferred task that sets the drawable's level from the progress fraction.
 * Every other item is left alone, and process returns false on every path.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.garrobex.blackberrylauncher.CircularProgressDrawable;
import com.garrobex.blackberrylauncher.events.DelayedRunnableEvent;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.Logger;

/**
 * Custom ItemProcessor to update shortcut items in a model with Install Progress.
 *
 */
public class InstallProgressUpdater implements ItemProcessor{
    private final String label;
    private final float progress;
    private final String targetPackage;
    private final Bitmap placeholderIcon;

    public InstallProgressUpdater(String targetPackage, float progress, String label, Bitmap placeholderIcon) {
        this.targetPackage = targetPackage;
        this.progress = progress;
        this.label = label;
        this.placeholderIcon = placeholderIcon;
    }

    @Override
    public boolean canRepeat() {
        return false;
    }

    @Override
    public boolean process(ItemBase base) {
        if(base.getItemType() == 0) { // shortcut
            Shortcut shortcut = (Shortcut) base;
            // Matches only locked shortcuts that have an explicit component. Intents without a
            // component are skipped before the package comparison, so they never reach
            // getPackageName.
            if(shortcut.getIntent() != null && shortcut.getIntent().getComponent() != null && shortcut.getIntent().getComponent().getPackageName().equals(targetPackage) && shortcut.isLocked()) {
                // A null label keeps the shortcut's current title.
                if(label != null) {
                    shortcut.setTitle(label);
                }

                Drawable defaultIcon = shortcut.getDefaultIcon();
                // An icon already showing progress is reused, so repeated updates change only its
                // level instead of rebuilding the icon.
                if(defaultIcon == null || !(defaultIcon instanceof CircularProgressDrawable)) {
                    if (placeholderIcon != null) {
                        defaultIcon = IconUtils.createThemedIcon(placeholderIcon, shortcut.isInFolder());
                        shortcut.setIcon(defaultIcon);
                        Logger.debugMessage("Replace the shortcut icon to preload icon for shortcut: " + shortcut.getIntent().getComponent().flattenToString());
                    }
                    else {
                        Logger.warnMessage("Unable to update install progress due to null bitmap for shortcut: " + shortcut.getIntent().getComponent().flattenToString());
                        // Without a placeholder bitmap there is no progress drawable to update, so
                        // the shortcut is left as it was.
                        return false;
                    }
                }

                // The drawable is held in a final local so the posted runnable can apply this
                // update's progress to it later.
                final CircularProgressDrawable progressDrawable = (CircularProgressDrawable) defaultIcon;

                DelayedRunnableEvent.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is a fraction scaled to a level: 0.42 becomes 42 and 1.0
                        // becomes 100. Reaching 1 or more also starts the animation.
                        progressDrawable.setLevel((int)(progress * 100));
                        if (progress >= 1) {
                            progressDrawable.startAnimation();
                        }
                    }
                });
            }
        }
        return false;
    }
}
