/*
 * Checks three refreshes of what the home screen shows: an icon pack the user applies in the
 * chooser, new labels after a package change (with a user-given label kept), and badge counts that
 * are set and then cleared. A fourth test checks install progress on a promised icon.
 * PackResources answers the pack's resource lookups with an in-memory appfilter and a green
 * square, so shownIconColor can tell a pack icon by its centre pixel. Between steps, settle()
 * waits until both the event bus's worker threads and the main looper are idle, so work from one
 * step cannot land in the next.
 */
package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.data.LauncherAppsCallback;
import com.garrobex.blackberrylauncher.data.NotificationTracker;
import com.garrobex.blackberrylauncher.events.ProgressEvent;
import com.garrobex.blackberrylauncher.events.ReloadAppsEvent;
import com.garrobex.blackberrylauncher.data.TestApps;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The home screen's icons after the user chose an icon pack, after an app update and after an app
 * cleared its badge. Drawn for real, so icons can be told apart by colour and labels are read as
 * given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeIconsRefreshTest {

    /** The pack's appfilter: an icon of its own for the dock's Phone and the desktop's Settings. */
    private static final String APPFILTER = "<resources>"
            + "<item component=\"ComponentInfo{com.android.dialer/com.android.dialer.DialtactsActivity}\" drawable=\"pack_icon\"/>"
            + "<item component=\"ComponentInfo{com.android.settings/com.android.settings.Settings}\" drawable=\"pack_icon\"/>"
            + "</resources>";

    /** The pack app's resources: the appfilter above, and a green square as its icon. */
    private static class PackResources extends Resources {
        /**
         * Shares the application's assets, display metrics and configuration, so the pack differs
         * only in the three overridden lookups below.
         */
        PackResources(Resources base) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        }

        @Override
        public int getIdentifier(String name, String type, String packageName) {
            // Both "appfilter" and "pack_icon" map to id 1, and every other name maps to 0, which
            // Resources treats as not found. Any nonzero id works, because getXml and getDrawable
            // ignore the id they receive.
            return "appfilter".equals(name) || "pack_icon".equals(name) ? 1 : 0;
        }

        @Override
        public XmlResourceParser getXml(int id) {
            try {
                // A fresh parser for each call, so every reader starts at the beginning of
                // APPFILTER.
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(APPFILTER));
                // XmlResourceParser is an interface, so a dynamic proxy presents the plain pull
                // parser as one. Every call is passed to the parser by reflection, except close,
                // which returns null and does nothing.
                return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                        new Class<?>[] {XmlResourceParser.class},
                        (proxy, method, args) -> "close".equals(method.getName()) ? null : method.invoke(parser, args));
            } catch (Exception e) {
                // A parser that cannot be set up fails the test right here instead of leaving the
                // pack without an appfilter.
                throw new AssertionError(e);
            }
        }

        @Override
        public Drawable getDrawable(int id, Theme theme) {
            // Every drawable id yields a new 48x48 bitmap filled with Color.GREEN, so any pack
            // icon reads as green at its centre.
            Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.GREEN);
            return new BitmapDrawable(this, icon);
        }
    }

    private static Shortcut find(GridPanel panel, String packageName) {
        for (LauncherItem item : panel) {
            // Only items of type 0 are cast to Shortcut. The first one whose launch intent names
            // the package is returned, and null if there is none.
            if (item.getItemType() == 0 && packageName.equals(((Shortcut) item).getIntent().getComponent().getPackageName())) {
                return (Shortcut) item;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the event bus's background handlers are done (bounded), so that
     * what the start or an earlier step still had under way does not cross the next step.
     */
    static void settle() throws Exception {
        // The bus keeps its executor in a private field, which is read by reflection to get the
        // worker threads' active count.
        ThreadPoolExecutor busThreads = ReflectionHelpers.getField(LauncherApplication.getEventBus(), "executorService");
        // Both conditions must hold at the same check: an idle looper alone would miss a worker
        // thread that is still running and will post back later.
        AllItemsPanelTest.idleUntil(() -> busThreads.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The colour at the middle of the icon the item's view shows. */
    private static int shownIconColor(PositionalGridView grid, LauncherItem item) {
        // Index 1 of getCompoundDrawables is the top drawable, which is where the item's title
        // view carries the icon.
        Drawable icon = ((TextView) grid.findViewForItem(item).findViewById(R.id.title)).getCompoundDrawables()[1];
        // The icon is drawn at its own bounds into a fresh bitmap; reading real pixels depends on
        // the class's native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(icon.getBounds().width(), icon.getBounds().height(), Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void aChosenIconPackReachesTheDesktopAndTheDock() throws Exception {
        // The pack app and its resources are in place before the home screen starts, so the
        // package manager returns PackResources whenever the launcher asks for the pack package's
        // resources.
        IconPackGridActivityTest.installPackApp();
        ShadowPackageManager.resources.put(IconPackGridActivityTest.PACK_PACKAGE,
                new PackResources(RuntimeEnvironment.getApplication().getResources()));
        MainActivity activity = MainActivityTest.startHome();
        Shortcut settings = find(LayoutManager.getInstance().getDesktop().getHomePanel(), "com.android.settings");
        Shortcut phone = find(LayoutManager.getInstance().getDock().getPanel(0), "com.android.dialer");
        PositionalGridView dock = (PositionalGridView) activity.findViewById(R.id.dock);

        // The user opens the icon packs, taps the pack and sets it.
        IconPackGridActivity chooser = Robolectric.buildActivity(IconPackGridActivity.class).setup().get();
        RecyclerView packs = (RecyclerView) chooser.findViewById(R.id.icon_pack_grid);
        // The grid is not attached to a window here, so measuring and laying it out by hand at
        // 1000 by 1000 creates the view holder for position 0.
        packs.measure(1000, 1000);
        packs.layout(0, 0, 1000, 1000);
        packs.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dock and the desktop grid are separate views, so the wait lasts until both have
        // redrawn with the pack's green icon.
        AllItemsPanelTest.idleUntil(() -> shownIconColor(dock, phone) == Color.GREEN
                && shownIconColor(MainActivityTest.homeGrid(activity), settings) == Color.GREEN);

        assertEquals(Color.GREEN, shownIconColor(MainActivityTest.homeGrid(activity), settings));
        assertEquals(Color.GREEN, shownIconColor(dock, phone));
    }

    private static List<String> allItemsTitles() {
        List<String> titles = new ArrayList<>();
        for (LauncherItem item : LayoutManager.getInstance().getAllAppsPanel()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void anUpdatedAppShowsItsNewLabelAndAGivenLabelStays() throws Exception {
        // Settings has a second activity, to which the user gives a label in app appearance.
        TestApps.install("com.android.settings", "com.android.settings.WifiSettings", "Wi-Fi");
        MainActivity activity = MainActivityTest.startHome();
        // AppAppearanceActivity names the user by serial number, taken here for the current user.
        long serial = ((UserManager) activity.getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(Process.myUserHandle());
        AppAppearanceActivity.start(activity, new ComponentName("com.android.settings", "com.android.settings.WifiSettings"), serial);
        // The intent that start() fired is used to build the activity, which brings up the label
        // dialog that follows.
        Robolectric.buildActivity(AppAppearanceActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        android.app.AlertDialog appearance = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(appearance).getView()).setText("Wireless");
        appearance.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AllItemsPanelTest.idleUntil(() -> allItemsTitles().contains("Wireless"));
        // Lets the saved label and its follow-up work finish before the update below changes the
        // package.
        settle();

        // An update renames both activities; Android tells the launcher the package changed.
        TestApps.install("com.android.settings", "com.android.settings.Settings", "Settings Pro");
        TestApps.install("com.android.settings", "com.android.settings.WifiSettings", "Wi-Fi Pro");
        // Called directly, in place of the system's callback, after both activities have been
        // installed again under new labels.
        new LauncherAppsCallback().onPackageChanged("com.android.settings", Process.myUserHandle());
        AllItemsPanelTest.idleUntil(() -> allItemsTitles().contains("Settings Pro"));

        // Settings takes its new label from the update, while WifiSettings keeps the user's
        // "Wireless" instead of "Wi-Fi Pro".
        assertTrue(allItemsTitles().containsAll(List.of("Settings Pro", "Wireless")));
        assertFalse(allItemsTitles().contains("Settings"));
        Shortcut settings = find(LayoutManager.getInstance().getDesktop().getHomePanel(), "com.android.settings");
        assertEquals("Settings Pro",
                ((TextView) MainActivityTest.homeGrid(activity).findViewForItem(settings).findViewById(R.id.title)).getText().toString());
    }

    /**
     * Broadcasts the launcher's badge-change action, with the package and the count as extras.
     */
    private static void sendBadgeCount(String packageName, int count) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.garrobex.blackberrylauncher.action.CHANGE_SPLAT")
                .putExtra("com.garrobex.blackberrylauncher.splat.extra.PACKAGE_NAME", packageName)
                .putExtra("com.garrobex.blackberrylauncher.splat.extra.COUNT", count));
    }

    @Test
    public void aCountOfZeroClearsTheBadge() throws Exception {
        MainActivity activity = MainActivityTest.startHome();
        settle();
        // Creates the notification listener service and reports it as connected before any badge
        // broadcast is sent.
        Robolectric.buildService(NotificationTracker.class).create().get().onListenerConnected();
        Shortcut settings = find(LayoutManager.getInstance().getDesktop().getHomePanel(), "com.android.settings");

        sendBadgeCount("com.android.settings", 3);
        // The badge count is read back through the shortcut's getPage(), so 3 here means the
        // broadcast count has reached the item.
        AllItemsPanelTest.idleUntil(() -> settings.getPage() == 3);
        // Reloading the apps sets every badge again; it clears none.
        ReloadAppsEvent.post();
        settle();
        // After the reload the count is still 3, which shows that reloading does not reset it.
        assertEquals(3, settings.getPage());
        sendBadgeCount("com.android.settings", 0);
        AllItemsPanelTest.idleUntil(() -> settings.getPage() == 0);

        assertEquals(0, settings.getPage());
        // At a count of zero the item's spark view is hidden as well as its count being 0.
        assertEquals(View.GONE, MainActivityTest.homeGrid(activity).findViewForItem(settings).findViewById(R.id.spark).getVisibility());
    }

    @Test
    public void aPromisedIconShowsTheProgressOfItsAppsInstall() throws Exception {
        MainActivity activity = MainActivityTest.startHome();
        settle();
        // Restored with an icon of its own, normalized as the launcher keeps icons (which also
        // loads the themes of the progress icon).
        Bitmap restored = IconUtils.createNormalizedIcon(activity.getPackageManager().getDefaultActivityIcon(), activity);
        // A locked shortcut at cell (2, 2) for a component that is not installed, which is the
        // item the progress is matched against by package.
        Shortcut game = new Shortcut.Builder().withTitle("Game").withCellX(2).withCellY(2).setLocked(true)
                .withIcon(new BitmapDrawable(activity.getResources(), restored))
                .setIntent(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.example.game", "com.example.game.Main")))
                .build();
        ItemModelEditor editor = LayoutManager.getInstance().createEditor();
        // Placed on desktop panel 1 and committed, so the model holds the shortcut before the
        // progress event arrives.
        editor.placeItem(game, LayoutManager.getInstance().getDesktop().getPanel(1));
        editor.commit();

        // The installer's session reports the app's icon and how far the install has got.
        ProgressEvent.postProgressWithIcon("com.example.game", "Game", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888), 0.42f);
        // The progress is posted on the event bus, so settle() waits for its worker and the main
        // looper before the icon is checked.
        settle();

        assertTrue("the icon shows no progress", game.getDefaultIcon() instanceof CircularProgressDrawable);
        // The reported fraction 0.42 appears as drawable level 42, that is the fraction times 100.
        assertEquals(42, game.getDefaultIcon().getLevel());
    }
}
