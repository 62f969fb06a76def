/*
 * App renderer that resolves the shortcut's intent to its default handler and shows that handler's
 * icon and label. When nothing resolves, or resolution lands on the system chooser, it falls back
 * to the icon resource and label resource given at construction.
 */
package com.garrobex.shortcuts.keyboard.actions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;

/**
 * A specialized renderer which attempts to resolve an intent and uses the icon from the resolved target.
 */
public class ResolverAppRenderer extends AppRenderer {
    /**
     * Drawable shown when no single target resolves.
     */
    private final int iconResId;

    public ResolverAppRenderer(int labelResId, int iconResId) {
        super(labelResId);
        this.iconResId = iconResId;
    }

    // The system chooser is not a real target, so it counts as unresolved.
    private ResolveInfo resolveTarget(ShortcutEntry shortcut, PackageManager pm) {
        ResolveInfo ri = pm.resolveActivity(shortcut.intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A ResolverActivity match means several apps can handle the intent and none is the
        // default, so it is reported as null like no match.
        return ri == null || ri.activityInfo.name.equals("com.android.internal.app.ResolverActivity") ? null : ri;
    }

    @Override
    protected Drawable loadIcon(Context context, ShortcutEntry shortcut, ResolveInfo ri) {
        if (context == null || shortcut == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        // Resolves again with MATCH_DEFAULT_ONLY instead of using the passed ri, so the icon
        // follows the intent's default handler.
        ResolveInfo target = resolveTarget(shortcut, pm);
        if (target != null) {
            return target.loadIcon(pm);
        }

        return context.getDrawable(iconResId);
    }

    @Override
    protected String loadLabel(Context context, ShortcutEntry shortcut, ResolveInfo ri) {
        if (context == null || shortcut == null) {
            return null;
        }
        // Uses the same resolution as loadIcon, so the label and icon come from the same target or
        // fall back together.
        ResolveInfo target = resolveTarget(shortcut, context.getPackageManager());
        return target != null ?
                target.loadLabel(context.getPackageManager()).toString() : context.getString(labelResId);
    }
}
