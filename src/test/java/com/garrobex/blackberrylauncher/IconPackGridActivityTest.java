/*
 * Checks the icon pack chooser against a package manager that holds one installed pack app and the
 * launcher's built-in pack activity. setUp resets the singletons and installs both. The pack app's
 * PackResources points the appfilter lookup at the launcher's own bb10_appfilter and looks up
 * every other name in the launcher's package. The first test opens the chooser, checks its only
 * entry, applies it and reads an icon through IconManager. The second test installs
 * FakeConciergeService with each subscription state in turn and checks whether the built-in pack
 * is listed.
 */
package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Process;
import android.os.UserManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.colorfilter.IconPack;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.concierge.SubscriptionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The icon pack chooser lists the icon pack apps IconPackFinder finds, and Set makes the chosen one
 * the icon provider. The packs built into the launcher are listed only when the concierge service
 * reports a paid subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class IconPackGridActivityTest {

    /**
     * Shared with HomeIconsRefreshTest, which installs the same pack app through installPackApp.
     */
    static final String PACK_PACKAGE = "com.example.iconpack";
    /**
     * The built-in pack's activity sits in the launcher's own package and is registered under the
     * launcher's THEME action.
     */
    private static final ComponentName BUILT_IN_PACK =
            new ComponentName("com.garrobex.blackberrylauncher", "com.garrobex.bb10iconpack.MainActivity");
    private static final ComponentName SETTINGS_APP =
            new ComponentName("com.android.settings", "com.android.settings.Settings");

    private Context context;

    /** The pack app's resources: its appfilter maps the Settings app to a drawable it ships. */
    private static class PackResources extends Resources {
        PackResources(Resources base) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        }

        @Override
        public int getIdentifier(String name, String type, String packageName) {
            // Only the xml-typed "appfilter" name is redirected to the launcher's bb10_appfilter.
            // Every other name is looked up in the launcher's package, so the drawables the
            // appfilter names resolve against the launcher's own resources.
            if ("appfilter".equals(name) && "xml".equals(type)) {
                return R.xml.bb10_appfilter;
            }
            return super.getIdentifier(name, type, "com.garrobex.blackberrylauncher");
        }
    }

    @Before
    public void setUp() {
        // Resets first, so the pack list and subscription state are built fresh against what this
        // setUp installs.
        SettingsTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        installPackApp();

        // The launcher's built-in pack, which only a subscription (or the vendor's device) unlocks.
        pm.addActivityIfNotPresent(BUILT_IN_PACK);
        pm.addIntentFilterForActivity(BUILT_IN_PACK, new IntentFilter("com.garrobex.blackberrylauncher.THEME"));
    }

    /** An icon pack app as launchers find them: an activity for the ADW theme action. */
    static void installPackApp() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACK_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACK_PACKAGE;
        info.applicationInfo.nonLocalizedLabel = "Example Icons";
        pm.installPackage(info);
        ComponentName packActivity = new ComponentName(PACK_PACKAGE, PACK_PACKAGE + ".Theme");
        // The activity carries the same label as the application, and the chooser shows it as
        // "Example Icons".
        pm.addActivityIfNotPresent(packActivity).nonLocalizedLabel = "Example Icons";
        // The ADW themes action is what the chooser's search matches on for third-party pack apps.
        pm.addIntentFilterForActivity(packActivity, new IntentFilter("org.adw.launcher.THEMES"));
        // Registers PackResources under the pack's package name, so resource lookups for that
        // package return it.
        ShadowPackageManager.resources.put(PACK_PACKAGE, new PackResources(context.getResources()));
    }

    private static boolean listsBuiltInPack() {
        for (IconPack pack : IconManager.getInstance().getIconPacks()) {
            // A pack counts as the built-in one when its info's activity name equals the built-in
            // activity's class name.
            if (BUILT_IN_PACK.getClassName().equals(pack.getInfo().activityName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void choosingAPackMakesItTheIconProvider() {
        IconPackGridActivity activity = Robolectric.buildActivity(IconPackGridActivity.class).setup().get();
        // Lets the pack search and the subscription check finish before the grid is read.
        SettingsTestSupport.idle();

        // Without a concierge service only the installed pack app is listed.
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.icon_pack_grid);
        // One item only: the built-in pack is left out because there is no paid subscription.
        assertEquals(1, grid.getAdapter().getItemCount());
        // The grid is not attached to a window, so it is measured and laid out by hand to create
        // the holder for position 0.
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(0);
        assertEquals("Example Icons",
                ((TextView) holder.itemView.findViewById(R.id.icon_pack_item_label)).getText().toString());

        // Tap opens the preview; Set applies the pack.
        holder.itemView.performClick();
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(preview);
        // The dialog's positive button is Set, which stores the pack's package as the icon
        // provider.
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsTestSupport.idle();

        assertEquals(PACK_PACKAGE, LauncherPreferences.getInstance(context).getIconProviderPackage());
        // The Settings app is not installed, so its icon can only come from the pack.
        long serial = ((UserManager) context.getSystemService(Context.USER_SERVICE))
                .getSerialNumberForUser(Process.myUserHandle());
        // Settings is not installed in this test, so a non-null icon for it can only have come
        // from the pack's appfilter.
        assertNotNull(IconManager.getInstance().getIcon(SETTINGS_APP, serial));
    }

    @Test
    public void builtInPacksNeedAPaidSubscription() {
        // No concierge service: not paid, not listed.
        SubscriptionManager.getInstance();
        // Lets SubscriptionManager's check finish while no concierge service is installed.
        SettingsTestSupport.idle();
        assertFalse(SubscriptionManager.getInstance().isSubscribed());
        assertFalse(listsBuiltInPack());

        // A small table: only PAID lists the built-in pack, and both NOT_PAID and TRIAL leave it
        // out.
        SubscriptionState[] states = {SubscriptionState.NOT_PAID, SubscriptionState.TRIAL, SubscriptionState.PAID};
        boolean[] listed = {false, false, true};
        for (int i = 0; i < states.length; i++) {
            // Each state gets fresh singletons, so the new SubscriptionManager reads the state
            // installed just below rather than a cached one.
            SettingsTestSupport.resetSingletons();
            SettingsTestSupport.FakeConciergeService.install(states[i]);
            SubscriptionManager.getInstance();
            SettingsTestSupport.idle();
            assertEquals(states[i].toString(), listed[i], listsBuiltInPack());
        }
        // The loop ends on PAID, so the manager left from the last round reports a subscription.
        assertTrue(SubscriptionManager.getInstance().isSubscribed());
    }
}
