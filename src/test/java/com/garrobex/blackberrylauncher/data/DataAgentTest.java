/*
 * Starts the data layer the way the launcher model does and records what it publishes. The test
 * registers itself on the launcher's event bus, and its three handlers keep the latest desktop,
 * dock and all-apps panel carried by the events. setUp installs three apps, clears process-wide
 * state left by earlier tests, and hands a ProfileChangedEvent straight to the model's own
 * DataAgent. The tests then check the default layout, an app added at run time through a
 * LauncherApps callback, and which DataListener hooks package events reach. tearDown undoes the
 * bus registration and the callback.
 */
package com.garrobex.blackberrylauncher.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;

import com.garrobex.blackberrylauncher.events.ItemInfoEvent;
import com.garrobex.blackberrylauncher.events.ItemMovedEvent;
import com.garrobex.blackberrylauncher.events.ItemResizedEvent;
import com.garrobex.blackberrylauncher.events.UserLabelEvent;
import com.garrobex.blackberrylauncher.events.UserPackageEvent;
import com.garrobex.blackberrylauncher.items.AllAppsButton;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.events.ProfileChangedEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start of the data layer as ItemModelBuilder drives it: a ProfileChangedEvent to DataAgent,
 * with a few apps installed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // LauncherActivityInfo.getLabel trims with Paint.hasGlyph
public class DataAgentTest {
    /**
     * These fields are volatile so that values written by handlers on another thread are visible
     * to the test thread reading them.
     */
    private volatile PanelCollection desktop;
    private volatile PanelCollection dock;
    private volatile GridPanel allApps;
    private DataAgent agent;
    private LauncherAppsCallback callback;

    public void onEvent(ItemMovedEvent event) {
        // Called for each ItemMovedEvent on the bus; only the latest desktop is kept.
        desktop = event.item;
    }

    public void onEvent(ItemResizedEvent event) {
        // The dock arrives in an ItemResizedEvent.
        dock = event.item;
    }

    public void onEvent(ItemInfoEvent event) {
        // The all-apps panel arrives in an ItemInfoEvent; a later event replaces the earlier
        // panel.
        allApps = event.getItem();
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Named by no_bbl_layout: contacts on the desktop, the dialer in the dock. Notes is not.
        TestApps.install("com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts");
        TestApps.install("com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone");
        TestApps.install("com.example.notes", "com.example.notes.Main", "Notes");
        // The same sort value is also written into the already existing AllAppsModel below, since
        // that model does not read the preference again here.
        LauncherPreferences.getInstance(context).setAllAppsSortingType(4);
        // Registered before the start below so that no event the start publishes is missed.
        LauncherApplication.getEventBus().register(this);
        // The process-wide cache outlives the test's app; start from what this test installed.
        LauncherApplication.getInstance().getAppCache().clear();
        // The model's own agent, as MainActivity's resume starts it.
        LauncherApplication.getLauncherModel().ensurePartialModel();
        // The agent is a private field of the builder, so reflection is needed to reach it.
        agent = ReflectionHelpers.getField(LauncherApplication.getLauncherModel().getItemModelBuilder(), "dataHelper");
        // Its all-apps list outlives the test's app too: rebuilt from the cleared cache, in the
        // sort mode set above.
        List<DataListener> listeners = ReflectionHelpers.getField(agent, "dataListeners");
        // A null listener list is treated as empty.
        for (DataListener listener : listeners == null ? new ArrayList<DataListener>() : listeners) {
            if (listener instanceof AllAppsModel) {
                ((AllAppsModel) listener).itemsById.clear();
                ReflectionHelpers.setField(listener, "sortMode", 4);
            }
        }
        // Kept in a field because tearDown must unregister this same instance from LauncherApps.
        callback = new LauncherAppsCallback();
        // Calling the handler directly runs the start on this thread instead of the bus's
        // background thread; the first test reads the captured panels without waiting.
        agent.onEventAsync(ReflectionHelpers.callConstructor(ProfileChangedEvent.class,
                ClassParameter.from(Context.class, context), ClassParameter.from(long.class, 7L)));
    }

    @After
    public void tearDown() {
        // Unregistering keeps later tests' events from reaching this instance.
        LauncherApplication.getEventBus().unregister(this);
        ((LauncherApps) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LAUNCHER_APPS_SERVICE)).unregisterCallback(callback);
    }

    private static List<ComponentName> components(PanelCollection collection) {
        List<ComponentName> result = new ArrayList<>();
        for (int p = 0; p < collection.getChildCount(); p++) {
            for (LauncherItem item : collection.getPanel(p)) {
                // Shortcuts with no intent are skipped, so only app entries are collected, across
                // every panel of the collection.
                if (item instanceof Shortcut && ((Shortcut) item).getIntent() != null) {
                    result.add(((Shortcut) item).getIntent().getComponent());
                }
            }
        }
        return result;
    }

    private static List<String> titles(GridPanel panel) {
        // Titles come in the panel's iteration order, which the tests compare as the sort order.
        List<String> result = new ArrayList<>();
        for (LauncherItem item : panel) {
            result.add(item.getTitle());
        }
        return result;
    }

    @Test
    public void startShowsDefaultLayoutAndEveryAppOnceSortedByTitle() {
        List<ComponentName> onDesktop = components(desktop);
        assertTrue(onDesktop.contains(new ComponentName("com.android.contacts",
                "com.android.contacts.activities.PeopleActivity")));
        // Named by the layout but not installed.
        assertFalse(onDesktop.contains(new ComponentName("com.android.settings", "com.android.settings.Settings")));
        // Notes is installed but not in the default layout, so it appears only in the all-apps
        // list.
        assertFalse(onDesktop.contains(new ComponentName("com.example.notes", "com.example.notes.Main")));

        assertTrue(components(dock).contains(new ComponentName("com.android.dialer",
                "com.android.dialer.DialtactsActivity")));
        boolean button = false;
        for (LauncherItem item : dock.getPanel(0)) {
            // |= over every dock item passes if any one is the all-apps button at cell (2, 0).
            button |= item instanceof AllAppsButton && item.getCellX() == 2 && item.getCellY() == 0;
        }
        assertTrue("all-apps button in the middle of the dock row", button);

        // Each installed app appears exactly once, in title order.
        List<String> expected = new ArrayList<>();
        expected.add("Contacts");
        expected.add("Notes");
        expected.add("Phone");
        assertEquals(expected, titles(allApps));
    }

    @Test
    public void appAddedAtRunTimeJoinsTheList() throws Exception {
        TestApps.install("com.example.alarm", "com.example.alarm.Main", "Alarm");
        // LauncherApps reports the new package; DataAgent handles the event off the main thread.
        callback.onPackageAdded("com.example.alarm", Process.myUserHandle());

        // Polls for up to 10 s and idles the main looper each round, because results handled off
        // the main thread are posted back to it.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (!titles(allApps).contains("Alarm") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<String> expected = new ArrayList<>();
        expected.add("Alarm");
        expected.add("Contacts");
        expected.add("Notes");
        expected.add("Phone");
        // Alarm sorts first by title, and the three existing apps keep their places after it.
        assertEquals(expected, titles(allApps));
    }

    /** Records which DataListener hook a package event reaches. */
    private static class Recorder extends EmptyDataListener {
        /**
         * Appended in call order, so the assertion also checks the order in which the hooks run.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onPackageUserChanged(AppCache appCache, WidgetProviderCatalog widgetCache, String pName, long userSerial) {
            calls.add("changed " + pName);
        }

        @Override
        public void onPackageRemoved(AppCache appCache, WidgetProviderCatalog widgetCache, String packageName, long serialNumber) {
            calls.add("removed " + packageName);
        }
    }

    @Test
    public void packageChangedAndRemovedReachTheirOwnHooks() {
        Recorder recorder = new Recorder();
        List<DataListener> listeners = ReflectionHelpers.getField(agent, "dataListeners");
        // The real listeners are set aside so that only the recorder reacts, and the finally block
        // restores them even if a call throws.
        List<DataListener> saved = new ArrayList<>(listeners);
        listeners.clear();
        listeners.add(recorder);
        UserHandle user = Process.myUserHandle();
        try {
            // Both events are handled on this thread, so the recorder is complete as soon as these
            // calls return.
            agent.onEventAsync(ReflectionHelpers.callConstructor(UserPackageEvent.class,
                    ClassParameter.from(String.class, "com.example.notes"), ClassParameter.from(UserHandle.class, user)));
            agent.onEventAsync(ReflectionHelpers.callConstructor(UserLabelEvent.class,
                    ClassParameter.from(String.class, "com.example.notes"), ClassParameter.from(UserHandle.class, user)));
        } finally {
            listeners.clear();
            listeners.addAll(saved);
        }

        List<String> expected = new ArrayList<>();
        expected.add("changed com.example.notes");
        expected.add("removed com.example.notes");
        // Exactly these two entries: each event reaches one hook only, the changed hook first.
        assertEquals(expected, recorder.calls);
    }
}
