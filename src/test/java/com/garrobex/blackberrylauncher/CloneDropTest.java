/*
 * Drives a full drag of a home-screen app icon onto the drop bar's clone target, then checks that
 * the dual-apps service now holds one clone for that app's package. The service's binder is
 * created first and registered with the shadow application, so the bind that MainActivity makes
 * when it starts reaches it. The test then finds the icon's centre in window coordinates and sends
 * each touch event through touch(), which runs the main looper after every event so the drag
 * handling sees the events in order. The same binder is queried at the end for the cloned
 * packages.
 */
package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.settings.applications.dualapps.BBParallelService;
import com.android.settings.dualapps.ParallelService;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.LayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * Dragging an app icon onto the drop bar's clone target asks the system's dual-apps service (here
 * its stand-in in stubs/) to clone the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CloneDropTest {

    /**
     * Builds a MotionEvent at the given window coordinates, with its down time equal to its event
     * time and no meta state, and dispatches it to the whole activity. It then advances the main
     * looper 300 ms so the handlers and animations the event schedules run before the next event.
     */
    static void touch(MainActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void droppingAnAppOnTheCloneTargetClonesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The dual-apps service MainActivity binds (CloneAppManager).
        IBinder dualApps = Robolectric.buildService(BBParallelService.class).create().get().onBind(null);
        // This has to happen before startHome, because the activity binds while it starts;
        // registered later, the bind would find no service for this component.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.settings", "com.android.settings.applications.dualapps.BBParallelService"),
                dualApps);
        MainActivity activity = MainActivityTest.startHome();

        GridPanel panel = LayoutManager.getInstance().getDesktop().getHomePanel();
        Shortcut app = MainActivityTest.firstApp(panel);
        assertNotNull(app);
        String packageName = app.getIntent().getComponent().getPackageName();
        // Registers the dragged app's package as enabled for the current user in LauncherApps
        // before the drag begins.
        shadowOf((LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE))
                .addEnabledPackage(Process.myUserHandle(), packageName);

        // The icon view is reached through the fragment of the page that holds the home panel; its
        // window position plus half its size gives the press point.
        PanelFragment page = (PanelFragment) MainActivityTest.desktop(activity).getPagerAdapter().getFragment(panel.getPageIndex());
        View icon = ((PositionalGridView) page.getView().findViewById(R.id.panel_grid_view)).findViewForItem(app);
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        float x = at[0] + icon.getWidth() / 2f;
        float y = at[1] + icon.getHeight() / 2f;

        // Long press lifts the icon; the drop bar then offers the clone target.
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        // Holding the press for 2 s with no move or up event lets the long press fire, lifting the
        // icon and showing the drop bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View clone = activity.findViewById(R.id.drop_bar_clone);
        assertEquals(View.VISIBLE, clone.getVisibility());
        int[] target = new int[2];
        clone.getLocationInWindow(target);
        float tx = target[0] + clone.getWidth() / 2f;
        // The first move goes halfway across towards the target and halfway up; the second lands
        // on the target's horizontal centre at y = 1, just below the window's top edge, rather
        // than at the target's measured y.
        touch(activity, MotionEvent.ACTION_MOVE, (x + tx) / 2, y / 2);
        touch(activity, MotionEvent.ACTION_MOVE, tx, 1);
        touch(activity, MotionEvent.ACTION_UP, tx, 1);
        // Three seconds let the drop, and the call to the service that it triggers, finish before
        // the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Reads through the same binder the launcher was bound to, so the list holds exactly what
        // the launcher sent.
        List<PackageInfo> clones = ParallelService.ParallelServiceStub.asInterface(dualApps).getPackageInfos();
        assertEquals(1, clones.size());
        assertEquals(packageName, clones.get(0).packageName);
        assertTrue(activity.getCloneAppManager().hasInstalledPackage(packageName));
    }
}
