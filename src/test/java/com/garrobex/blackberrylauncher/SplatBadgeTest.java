package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.garrobex.blackberrylauncher.data.NotificationTracker;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.LayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * An app sends its badge count with the CHANGE_SPLAT broadcast (SplatReceiver); the notification
 * listener keeps the count and the home screen marks the app's icon.
 */
@RunWith(RobolectricTestRunner.class)
public class SplatBadgeTest {

    @Test
    public void changeSplatBroadcastBadgesTheAppsIcon() throws Exception {
        MainActivity activity = MainActivityTest.startHome();
        // Android connects the notification listener once the user granted access.
        Robolectric.buildService(NotificationTracker.class).create().get().onListenerConnected();

        GridPanel panel = LayoutManager.getInstance().getDesktop().getHomePanel();
        Shortcut app = MainActivityTest.firstApp(panel);
        assertNotNull(app);
        String packageName = app.getIntent().getComponent().getPackageName();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.garrobex.blackberrylauncher.action.CHANGE_SPLAT")
                .putExtra("com.garrobex.blackberrylauncher.splat.extra.PACKAGE_NAME", packageName)
                .putExtra("com.garrobex.blackberrylauncher.splat.extra.COUNT", 3));
        // The listener takes the count on the bus's background thread; the model applies it on
        // the main looper.
        for (int i = 0; i < 100 && app.getPage() != 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(3, app.getPage());
        PanelFragment page = (PanelFragment) MainActivityTest.desktop(activity).getPagerAdapter().getFragment(panel.getPageIndex());
        View icon = ((PositionalGridView) page.getView().findViewById(R.id.panel_grid_view)).findViewForItem(app);
        assertEquals(View.VISIBLE, icon.findViewById(R.id.spark).getVisibility());
    }
}
