package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.LayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Another app asks the running launcher, by broadcast, to add a home-screen shortcut and later to
 * remove it (the manifest's ShortcutRequestReceiver hands them to ShortcutLifecycle).
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutRequestReceiverTest {

    static Shortcut findOnDesktop(String title) {
        PanelCollection desktop = LayoutManager.getInstance().getDesktop();
        for (int p = 0; p < desktop.getChildCount(); p++) {
            GridPanel panel = desktop.getPanel(p);
            for (LauncherItem item : panel) {
                if (item instanceof Shortcut && title.equals(item.getTitle())) {
                    return (Shortcut) item;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper (the model applies requests there, the bus's background thread reports
     * to it) until the title is or isn't on the desktop, at most about 10 s.
     */
    static Shortcut awaitOnDesktop(String title, boolean present) throws InterruptedException {
        Shortcut found = findOnDesktop(title);
        for (int i = 0; i < 100 && (found != null) != present; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            found = findOnDesktop(title);
        }
        return found;
    }

    @Test
    public void installShortcutBroadcastAddsTheShortcutAndUninstallRemovesIt() throws Exception {
        MainActivityTest.startHome();
        Context context = RuntimeEnvironment.getApplication();
        // A page of the browser the default layout's apps include; the browser opens web pages.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, web);
        Intent notes = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/notes")).setComponent(browser);

        context.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Notes")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, notes)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        Shortcut added = awaitOnDesktop("Notes", true);
        assertNotNull(added);
        assertEquals(notes.getData(), added.getIntent().getData());

        context.sendBroadcast(new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Notes")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, notes));
        assertNull(awaitOnDesktop("Notes", false));
    }
}
