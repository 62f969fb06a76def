/*
 * Feeds ShortcutLifecycle four install and uninstall broadcasts and checks which requests it
 * keeps. An install needs a name, an intent and an icon. An uninstall without a name is kept only
 * from the launcher's own action with requires_reply set. loadRequests returns the kept requests
 * in arrival order and empties them.
 */
package com.garrobex.common.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

import com.garrobex.common.pending.InstallShortcut;
import com.garrobex.common.pending.UninstallShortcutRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Which shortcut requests ShortcutLifecycle keeps, and how they come back to the model.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutLifecycleRulesTest {
    /**
     * A bare MAIN intent with no category; each use passes a copy, so anything the lifecycle
     * changes in one request cannot reach this constant or the next request.
     */
    private static final Intent MAIL = new Intent(Intent.ACTION_MAIN)
            .setComponent(new ComponentName("com.example.mail", "com.example.mail.Inbox"));

    @Test
    public void incompleteRequestsAreDroppedUnlessTheSenderWaitsForAReply() throws Exception {
        ShortcutLifecycle lifecycle = ShortcutLifecycle.getInstance();
        // Drains any earlier requests, since loading hands them over only once.
        lifecycle.loadRequests();

        // No icon: dropped.
        lifecycle.handleIntent(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Mail").putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(MAIL)));
        // Complete: kept, its bare MAIN intent made a launcher intent.
        lifecycle.handleIntent(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Mail").putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(MAIL))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        // No name: dropped from another app, kept when the launcher's own action asks for a reply.
        lifecycle.handleIntent(new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(MAIL)));
        // The same missing name as the broadcast above, but the launcher's own action with
        // requires_reply true is kept.
        lifecycle.handleIntent(new Intent("com.garrobex.blackberrylauncher.action.UNINSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(MAIL)).putExtra("requires_reply", true));

        List<JsonEvent> requests = lifecycle.loadRequests();
        // Two of the four survive: the complete install, then the uninstall that asks for a reply.
        assertEquals(2, requests.size());
        // The install keeps its intent as a URI string in its JSON; it is parsed back with flags
        // 0.
        Intent installed = Intent.parseUri(((InstallShortcut) requests.get(0)).toJson().getString("intent"), 0);
        assertTrue(installed.hasCategory(Intent.CATEGORY_LAUNCHER));
        UninstallShortcutRequest uninstall = (UninstallShortcutRequest) requests.get(1);
        // A missing name is kept as an empty string.
        assertEquals("", uninstall.shortcutName);
        assertTrue(uninstall.advancedSettings.requiresReply);
        // Loading hands the requests over once.
        assertTrue(lifecycle.loadRequests().isEmpty());
    }
}
