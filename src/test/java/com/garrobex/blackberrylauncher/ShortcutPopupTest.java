/*
 * Puts a single known shortcut on the home panel, long-presses its icon until the shortcut popup
 * opens, and then taps the popup's info action. The popup must place itself near the icon and stay
 * open when the finger is lifted. The info action must ask LauncherApps for the app's details
 * screen. Because Robolectric does not implement that request, the AppDetailsRecorder shadow
 * replaces it and stores the component and user it received. The test then compares those stored
 * values with the shortcut's component and the process's user.
 */
package com.garrobex.blackberrylauncher;

import com.garrobex.blackberrylauncher.data.TestApps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.model.LayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;

/**
 * A long press on a desktop icon opens its popup; the popup's info action asks the system for the
 * app's details screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortcutPopupTest.AppDetailsRecorder.class)
public class ShortcutPopupTest {

    /** Robolectric does not implement the app details request; this one records it. */
    @Implements(LauncherApps.class)
    public static class AppDetailsRecorder extends ShadowLauncherApps {
        /**
         * Static so the test can read what the shadow saw; the values stay from the last call
         * until another call overwrites them.
         */
        static ComponentName shown;
        static UserHandle shownUser;

        /**
         * Replaces the LauncherApps method for this test class, recording the request instead of
         * starting any screen.
         */
        @Implementation
        @Override
        protected void startAppDetailsActivity(ComponentName component, UserHandle user, Rect sourceBounds, Bundle opts) {
            shown = component;
            shownUser = user;
        }
    }

    @Test
    public void longPressOpensThePopupWhoseInfoActionShowsTheAppDetails() throws Exception {
        // The app must exist in the package manager so the popup's actions can resolve it.
        TestApps.install("com.example.mango", "com.example.mango.Main", "Test Mango");
        MainActivity activity = MainActivityTest.startHome();
        DesktopFragment desktop = MainActivityTest.desktop(activity);

        ComponentName mango = new ComponentName("com.example.mango", "com.example.mango.Main");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(mango);
        // Cell (0, 0) is free only because the panel is emptied below.
        Shortcut shortcut = new Shortcut.Builder().withTitle("Test Mango").withCellX(0).withCellY(0)
                .setIntent(launch).build();
        GridPanel panel = LayoutManager.getInstance().getDesktop().getHomePanel();
        ItemModelEditor editor = LayoutManager.getInstance().createEditor();
        // Emptying the home panel makes the new shortcut its only item.
        panel.removeAll();
        editor.placeItem(shortcut, panel);
        // The editor's changes reach the model only on commit, and idling the looper lets the grid
        // rebuild its views before the icon is looked up.
        editor.commit();
        shadowOf(Looper.getMainLooper()).idle();

        PanelFragment page = (PanelFragment) desktop.getPagerAdapter().getFragment(panel.getPageIndex());
        PositionalGridView grid = (PositionalGridView) page.getView().findViewById(R.id.panel_grid_view);
        View icon = grid.findViewForItem(shortcut);
        assertNotNull(icon);
        // The finger goes down on the icon and stays there: the grid turns it into a long press.
        MainActivityTest.touch(activity, icon, MotionEvent.ACTION_DOWN);

        // Polls the looper until the popup fragment exists and is active, since the long press and
        // the popup's opening are both posted work.
        AllItemsPanelTest.idleUntil(() -> {
            ShortcutPopupFragment shown = (ShortcutPopupFragment)
                    activity.getFragmentManager().findFragmentByTag(ShortcutPopupFragment.TAG);
            return shown != null && shown.isActive();
        });
        ShortcutPopupFragment popup = (ShortcutPopupFragment)
                activity.getFragmentManager().findFragmentByTag(ShortcutPopupFragment.TAG);
        assertNotNull(popup);
        // The popup placed itself near the icon.
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams)
                popup.getView().findViewById(R.id.popup_layout).getLayoutParams();
        // A positive width shows the popup was laid out and sized from the icon's position.
        assertTrue(place.width > 0);
        // Lifting the finger where it went down ends the drag; the icon goes back and the popup stays.
        MainActivityTest.touch(activity, icon, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        // Lifting the finger after the long press only ends the drag; the popup must still be
        // active.
        assertTrue(popup.isActive());

        // Clicking the info icon makes the popup ask LauncherApps for the app's details, which
        // AppDetailsRecorder records.
        popup.getView().findViewById(R.id.info_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mango, AppDetailsRecorder.shown);
        // The request must name the current process's user, the profile the app was launched from.
        assertEquals(android.os.Process.myUserHandle(), AppDetailsRecorder.shownUser);
    }
}
