/*
 * Finds shortcuts whose intent URI equals a given intent's and gives them a new icon override and
 * title, saving each through the model.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;

/**
 * Updates shortcut matching specified intent.
 */
public class IntentShortcutMatcher extends BaseItemProcessor {

    private Intent intent;
    private String intentUri;
    private String label;
    private Drawable icon;

    public IntentShortcutMatcher(ItemModelEditor model, Intent intent, String label, Drawable icon) {
        super(model);
        this.intent = intent;
        // The URI is taken before a missing action is defaulted below, so it reflects the intent
        // exactly as passed.
        intentUri = this.intent.toUri(0);
        this.label = label;
        this.icon = icon;

        if (this.intent.getAction() == null) {
            this.intent.setAction(Intent.ACTION_VIEW);
        }
    }

    @Override
    public boolean canRepeat() {
        return false;
    }

    @Override
    public boolean process(ItemBase item) {
        int itemType = item.getItemType();

        if (itemType == 0) {
            Shortcut shortcut = (Shortcut) item;

            final Intent curIntent = shortcut.getIntent();
            if (curIntent == null) {
                return false;
            }
            // A shortcut intent with no action is given ACTION_VIEW before its URI is built, on
            // the intent object the shortcut returned.
            if (curIntent.getAction() == null) {
                curIntent.setAction(Intent.ACTION_VIEW);
            }

            // Matching compares the full toUri(0) strings case-insensitively, so extras and flags
            // in the URI must agree as well.
            String curUri = curIntent.toUri(0);

            // update the shortcut that matches the intent.
            if (curUri.equalsIgnoreCase(intentUri)) {
                IconManager.getInstance().removeCachedIcon(shortcut.getId());
                shortcut.setIconOverride(IconManager.getInstance().getCachedIcon(shortcut.getId(), icon));
                shortcut.setTitle(label);
                model.updateItem(shortcut);
            }
        }

        return false;
    }

}
