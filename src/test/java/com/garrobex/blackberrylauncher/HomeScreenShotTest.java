/*
 * Installs the default layout's apps the way a device lists them, starts the home screen and waits
 * for the model to load. It then prints each desktop and dock panel with its items' cells, titles
 * and types, and draws the decor view onto a bitmap saved as a PNG. installDefaultApps and
 * waitForModel are static so other tests can share them: the first fills both the package manager
 * and LauncherApps, and the second runs the main looper while the model loads on a background
 * thread.
 */
package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.model.LayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the launcher in its host as Android does (the Application, then MainActivity from the
 * HOME intent), lets the model load, prints what the home screen holds and writes a picture of the
 * window to target/home-screen.png. Run alone: mvn -B test -Dtest=HomeScreenShotTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenShotTest {

    /** The apps the default layout (res/xml/no_bbl_layout.xml) names, as package, class, label. */
    private static final String[][] DEFAULT_APPS = {
            {"com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone"},
            {"com.android.messaging", "com.android.messaging.ui.conversationlist.ConversationListActivity", "Messages"},
            {"com.android.browser", "com.android.browser.BrowserActivity", "Browser"},
            {"com.android.camera2", "com.android.camera.CameraLauncher", "Camera"},
            {"com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts"},
            {"com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar"},
            {"com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity", "Gallery"},
            {"com.android.settings", "com.android.settings.Settings", "Settings"},
            {"com.android.calculator2", "com.android.calculator2.Calculator", "Calculator"},
            {"com.android.deskclock", "com.android.deskclock.DeskClock", "Clock"},
            {"com.android.email", "com.android.email.activity.Welcome", "Email"},
            {"com.android.music", "com.android.music.MusicBrowserActivity", "Music"},
    };

    /**
     * Installs the default layout's apps as launchable activities in the package manager and
     * LauncherApps, as a device would have them.
     */
    static void installDefaultApps() {
        // Every app row is installed into the application context's package manager and
        // LauncherApps.
        Context context = RuntimeEnvironment.getApplication();
        // The first-run tutorial counts as seen, so the desktop itself is shown and touched.
        LauncherPreferences.getInstance(context).setHelpOverlayShown(true);
        // LauncherApps keeps its own activity list, separate from the package manager, so each app
        // is added to both.
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        for (String[] app : DEFAULT_APPS) {
            // For each row, the ApplicationInfo, ActivityInfo and PackageInfo share the package
            // and label; the activity is exported and enabled so it can be resolved and launched.
            ApplicationInfo appInfo = new ApplicationInfo();
            appInfo.packageName = app[0];
            appInfo.nonLocalizedLabel = app[2];
            appInfo.enabled = true;
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = app[0];
            activity.name = app[1];
            activity.nonLocalizedLabel = app[2];
            activity.applicationInfo = appInfo;
            activity.exported = true;
            activity.enabled = true;
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = app[0];
            packageInfo.applicationInfo = appInfo;
            shadowOf(context.getPackageManager()).installPackage(packageInfo);
            shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // The MAIN/LAUNCHER filter makes each activity show up in queries for launchable
            // activities.
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName(app[0], app[1]), filter);
            // LauncherActivityInfo has no public constructor, so it is built by reflection from an
            // internal record whose incremental state is not loading and has progress 1.
            LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(activity,
                    new IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle());
            shadowOf(launcherApps).addActivity(Process.myUserHandle(), ReflectionHelpers.callConstructor(
                    LauncherActivityInfo.class, ClassParameter.from(Context.class, context),
                    ClassParameter.from(LauncherActivityInfoInternal.class, internal)));
        }
    }

    /**
     * The data agent loads on the event bus's background thread and reports back through the main
     * looper; this runs the main looper until the model counts as loaded (at most 20 s).
     */
    static void waitForModel() {
        // A wall-clock deadline of 20,000 ms. Each round advances the looper 50 ms of its time and
        // sleeps 50 ms of real time, so the background thread gets to work.
        long end = System.currentTimeMillis() + 20000;
        while (!LayoutManager.getInstance().isLoaded() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the model loads or the
                // deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        // A final second of looper time runs the UI updates posted once loading ends. It runs
        // after a timeout too, since nothing here fails when the deadline passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void describe(StringBuilder out, String name, PanelCollection panels) {
        // A missing collection is printed as a single "none" line instead of failing.
        if (panels == null) {
            out.append(name).append(": none\n");
            return;
        }
        for (int p = 0; p < panels.getChildCount(); p++) {
            GridPanel panel = panels.getPanel(p);
            // For example "Desktop panel 0 (4x4, home):", with columns before rows and ", home"
            // only on the collection's home panel.
            out.append(name).append(" panel ").append(p).append(" (").append(panel.getColumns()).append('x')
                    .append(panel.getRows()).append(panel == panels.getHomePanel() ? ", home" : "").append("):\n");
            for (LauncherItem item : panel) {
                // For example "  [1,2] Phone (type 0)", with the cell as x, then y.
                out.append("  [").append(item.getCellX()).append(',').append(item.getCellY()).append("] ")
                        .append(item.getTitle()).append(" (type ").append(item.getItemType()).append(")\n");
            }
        }
    }

    @Test
    public void startHomeAndDrawIt() throws Exception {
        MainActivity activity = MainActivityTest.startHome();

        StringBuilder out = new StringBuilder("Home screen:\n");
        describe(out, "Desktop", LayoutManager.getInstance().getDesktop());
        describe(out, "Dock", LayoutManager.getInstance().getDock());
        System.out.println(out);

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, which follows the screen qualifiers
        // in the class's Config.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The launcher's window shows the wallpaper; a plain dark colour stands in for it.
        canvas.drawColor(0xFF37474F);
        // The decor view is drawn over the colour filled in just before it, so transparent parts
        // of the window show that colour.
        window.draw(canvas);
        // A relative path, resolved against the directory the test runs in.
        File file = new File("target/home-screen.png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
        // A non-empty file shows that the picture was written; its content is not checked.
        assertTrue(file.length() > 0);
    }
}
