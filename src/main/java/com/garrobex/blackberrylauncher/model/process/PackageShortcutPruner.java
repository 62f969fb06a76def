package com.garrobex.blackberrylauncher.model.process;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.garrobex.blackberrylauncher.CircularProgressDrawable;
import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.events.DelayedRunnableEvent;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.actions.IntentLaunchAction;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * Unlocks promise shortcuts of an installed package and drops the ones that no longer resolve.
 */
public class PackageShortcutPruner extends BaseItemProcessor {

    private final long userSerial;
    private final String packageName;

    public PackageShortcutPruner(ItemModelEditor model, String packageName, long userSerial) {
        super(model);
        this.packageName = packageName;
        this.userSerial = userSerial;
    }

    @Override
    public boolean canRepeat() {
        return false;
    }

    @Override
    public boolean process(ItemBase item) {
        if (item.getItemType() == 0) {
            Shortcut shortcut = (Shortcut) item;
            Intent intent = shortcut.getIntent();
            // Only locked shortcuts whose explicit component is in the package are handled here.
            // The user serial is compared in this branch, as in the label branch below.
            if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName().equals(packageName) && shortcut.isLocked() && shortcut.getUserSerial() == userSerial) {
                // Unlock the shortcut and launch the package's component explicitly.
                shortcut.setLocked(false);
                // The launch action uses the constructor's userSerial, not the shortcut's own
                // serial.
                shortcut.setClickAction(new IntentLaunchAction(intent, userSerial));

                Drawable icon = shortcut.getDefaultIcon();
                if (icon instanceof CircularProgressDrawable) {
                    final CircularProgressDrawable progressDrawable = (CircularProgressDrawable) icon;
                    // The progress animation is posted as a delayed event rather than run during
                    // the model pass.
                    DelayedRunnableEvent.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != progressDrawable) {
                                progressDrawable.setLevel(100);
                                progressDrawable.startAnimation();
                            }
                        }
                    });
                }

                // Validate the intent.
                if (LauncherUtils.resolveIntentActivity(LauncherApplication.getContext(), shortcut.getIntent()) == null) {
                    Logger.infoMessage("Removing unresolvable shortcut - " + shortcut.toString());
                    ItemBase itemParent = shortcut.getParent();
                    // Even after the drop, the label check below still runs on the same shortcut.
                    model.dropItem(item, itemParent);
                }
            }
            // Clear a label holding the package name and point the shortcut at the package's launch intent.
            if (shortcut.getLabel() != null && shortcut.getLabel().equals(packageName) && shortcut.getUserSerial() == userSerial) {
                shortcut.setLabel(null);
                Intent launchIntent = LauncherApplication.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                shortcut.setIntent(launchIntent);
            }
        }
        return false;
    }
}
