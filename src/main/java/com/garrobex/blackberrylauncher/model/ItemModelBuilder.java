/*
 * Keeps the launcher's in-memory item model in step with app, package, user-profile, widget and
 * shortcut changes, and with pinned or requested shortcuts and widgets. It subscribes itself to
 * the application event bus, and each onEvent handler turns an event into an item processor or
 * filter that walks the desktop, the dock or another panel collection. Most handlers do not edit
 * right away: they enqueue tasks in a VisitorQueue and call drainQueue, which posts the whole
 * chain only when the layout is ready, an activity is running and no drag is active. A drained
 * chain runs its tasks in order and ends with one commit on the queue's shared editor. Resume uses
 * an epoch so that only the latest onResume is completed by onInitDone.
 */
package com.garrobex.blackberrylauncher.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.DragController;
import com.garrobex.blackberrylauncher.DragSession;
import com.garrobex.blackberrylauncher.LauncherProvider;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.AppCache;
import com.garrobex.blackberrylauncher.data.DataAgent;
import com.garrobex.blackberrylauncher.data.DataObserver;
import com.garrobex.blackberrylauncher.data.LauncherAppsCallback;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.data.WidgetProviderCatalog;
import com.garrobex.blackberrylauncher.data.GridSize;
import com.garrobex.blackberrylauncher.events.AppIconInfo;
import com.garrobex.blackberrylauncher.events.AppListEvent;
import com.garrobex.blackberrylauncher.events.AppListUpdateEvent;
import com.garrobex.blackberrylauncher.events.AppUserEvent;
import com.garrobex.blackberrylauncher.events.ActivityChangedEvent;
import com.garrobex.blackberrylauncher.events.BindWidgetsEvent;
import com.garrobex.blackberrylauncher.events.ClearEvent;
import com.garrobex.blackberrylauncher.events.ClearModelEvent;
import com.garrobex.blackberrylauncher.events.ComponentUserEvent;
import com.garrobex.blackberrylauncher.events.ContextEvent;
import com.garrobex.blackberrylauncher.events.DataEvent;
import com.garrobex.blackberrylauncher.events.DatabaseResetEvent;
import com.garrobex.blackberrylauncher.events.DelayedRunnableEvent;
import com.garrobex.blackberrylauncher.events.ItemInfoEvent;
import com.garrobex.blackberrylauncher.events.ItemInfoRemovedEvent;
import com.garrobex.blackberrylauncher.events.ItemInfoUpdatedEvent;
import com.garrobex.blackberrylauncher.events.ItemMovedEvent;
import com.garrobex.blackberrylauncher.events.ItemNotificationsEvent;
import com.garrobex.blackberrylauncher.events.ItemPlacedEvent;
import com.garrobex.blackberrylauncher.events.ItemResizedEvent;
import com.garrobex.blackberrylauncher.events.LoadedDataEvent;
import com.garrobex.blackberrylauncher.events.LockConditionEvent;
import com.garrobex.blackberrylauncher.events.LockConditionHolder;
import com.garrobex.blackberrylauncher.events.NoOpEvent;
import com.garrobex.blackberrylauncher.events.PackageNamesEvent;
import com.garrobex.blackberrylauncher.events.PackageUpdateEvent;
import com.garrobex.blackberrylauncher.events.ProgressEvent;
import com.garrobex.blackberrylauncher.events.ReloadAppsEvent;
import com.garrobex.blackberrylauncher.events.ShortcutsEvent;
import com.garrobex.blackberrylauncher.events.UserLabelEvent;
import com.garrobex.blackberrylauncher.events.UserSerialEvent;
import com.garrobex.blackberrylauncher.events.WidgetChangedEvent;
import com.garrobex.blackberrylauncher.events.WorkspaceReloadEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.process.BadgeIconUpdater;
import com.garrobex.blackberrylauncher.model.process.ComponentPromiseBinder;
import com.garrobex.blackberrylauncher.model.process.ComponentWidgetFilter;
import com.garrobex.blackberrylauncher.model.process.ExistingShortcutFinder;
import com.garrobex.blackberrylauncher.model.process.FavoritesRowBuilder;
import com.garrobex.blackberrylauncher.model.process.GridPacker;
import com.garrobex.blackberrylauncher.model.process.IconOrderDumper;
import com.garrobex.blackberrylauncher.model.process.IntentFilter2;
import com.garrobex.blackberrylauncher.model.process.IntentShortcutMatcher;
import com.garrobex.blackberrylauncher.model.process.InstallProgressUpdater;
import com.garrobex.blackberrylauncher.model.process.ItemFilter;
import com.garrobex.blackberrylauncher.model.process.ItemProcessor;
import com.garrobex.blackberrylauncher.model.process.ModelSerializer;
import com.garrobex.blackberrylauncher.model.process.OrphanedShortcutFilter;
import com.garrobex.blackberrylauncher.model.process.PackageFilter;
import com.garrobex.blackberrylauncher.model.process.PackagePromiseBinder;
import com.garrobex.blackberrylauncher.model.process.PackageShortcutPruner;
import com.garrobex.blackberrylauncher.model.process.PendingShortcutMarker;
import com.garrobex.blackberrylauncher.model.process.SerialNumberFilter;
import com.garrobex.blackberrylauncher.model.process.ShortcutNotificationApplier;
import com.garrobex.blackberrylauncher.model.process.ShortcutPlacer;
import com.garrobex.blackberrylauncher.model.process.ShortcutRefresher;
import com.garrobex.blackberrylauncher.model.process.ShortcutRemovalChecker;
import com.garrobex.blackberrylauncher.model.process.ShortcutStateUpdater;
import com.garrobex.blackberrylauncher.model.process.WidgetPlacer;
import com.garrobex.blackberrylauncher.util.IdGenerator;
import com.garrobex.common.Logger;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.events.IndexChangedEvent;
import com.garrobex.common.events.JsonEvent;
import com.garrobex.common.events.ShortcutLifecycle;
import com.garrobex.common.events.ProfileChangedEvent;
import com.garrobex.common.events.RefreshEvent;
import com.garrobex.common.database.LauncherModelDatabase;
import com.garrobex.common.pending.InstallShortcut;
import com.garrobex.common.pending.PinWidgetRequest;
import com.garrobex.common.pending.UninstallShortcutRequest;
import com.garrobex.common.pending.UpdateShortcutRequest;
import com.garrobex.shortcuts.conditions.ShortcutComponentManager;

import de.greenrobot.event.NoSubscriberEvent;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * ItemModelBuilder builds and maintains the launcher's item model, applying model events to the desktop, dock and
 * other panel collections.
 */
public class ItemModelBuilder {

    private static final String LOG_TAG = "ItemModelBuilder";

    /**
     * Stored launcher preferences; ClearEvent reads the icon grid size here and writes it back
     * when clamping changes it.
     */
    private final LauncherPreferences dataStore;

    /**
     * Backs isPendingComponent, getItems and getDataSnapshot, which only pass calls through to it.
     */
    private DataAgent dataHelper;

    /**
     * A queue to hold operations on the panel collections.
     */
    private static class VisitorQueue {

        /**
         * Each PanelTask represents a single model modification operation.
         */
        private static abstract class PanelTask {
            /**
             * Collection the task works on; it stays null for a VisitorTask built with the
             * single-argument constructor, which changes what execute does.
             */
            final ItemBase panel;

            PanelTask(ItemBase panel) {
                this.panel = panel;
            }

            /**
             * Called from ChainNode.run, strictly in the order the tasks were enqueued, and before
             * the chain's final compaction and commit.
             */
            abstract void execute();
        }

        /**
         * This PanelTask runs an ItemFilter over the panel tree.
         */
        private static class UpdateViewablesTask extends PanelTask {
            final ItemFilter visitor;

            UpdateViewablesTask(ItemBase panel, ItemFilter visitor) {
                super(panel);

                this.visitor = visitor;
            }

            @Override
            void execute() {
                // The start and end log lines are written only for ShortcutRefresher, which is the
                // only filter the LoadedDataEvent handler queues through this task.
                if (this.visitor instanceof ShortcutRefresher) {
                    Logger.infoMessage("Start UpdateDesktopViewablesVisitor");
                }

                // Walks with visitTree, while VisitorTask walks with visitItems.
                panel.visitTree(this.visitor);

                if (this.visitor instanceof ShortcutRefresher) {
                    Logger.infoMessage("End UpdateDesktopViewablesVisitor");
                }
            }
        }

        /**
         * This task runs an ItemProcessor over the panel's items, or hands it to the LayoutManager when there is
         * no panel.
         */
        private static class VisitorTask extends PanelTask {
            /**
             * Processor run by this task; it was usually built with the queue's shared editor, so
             * its edits reach the model at the chain's single commit.
             */
            final ItemProcessor visitor;

            VisitorTask(ItemProcessor visitor) {
                // Gives a task with no panel, which execute hands to the LayoutManager instead of
                // walking a collection.
                this(null, visitor);
            }

            VisitorTask(ItemBase panel, ItemProcessor visitor) {
                super(panel);

                this.visitor = visitor;
            }

            @Override
            void execute() {
                // With no panel the processor is registered through addItemFilter rather than run
                // over items here, so its effect depends on when the LayoutManager applies it.
                if (panel == null) {
                    LayoutManager.getInstance().addItemFilter(visitor);
                } else {
                    panel.visitItems(visitor);
                }
            }
        }

        /**
         * Singly linked list of pending tasks; head is null exactly when nothing is queued, and
         * tail points at the last node so appends need no walk.
         */
        ChainNode head = null;
        ChainNode tail = null;
        /**
         * One editor shared by every chain and by most processors built in this class; each
         * finished chain commits it.
         */
        final ItemModelEditor panels;

        VisitorQueue(ItemModelEditor panels) {
            this.panels = panels;
        }

        /**
         * Posts the PanelTasks saved in the queue for execution and empties the queue.
         */
        synchronized void runHead() {
            // The whole chain is detached under the lock, so tasks enqueued after this point start
            // a new chain and wait for the next drain.
            ChainNode ours = head;
            head = null;
            tail = null;
            if (ours != null) {
                // The detached chain is not run on the calling thread; it is posted with a delay
                // argument of 1, and when it runs every task in it executes back to back.
                DelayedRunnableEvent.postDelayed(ours, 1L);
            }
        }

        /**
         * Synchronized like runHead because tasks are enqueued both from main-thread handlers and
         * from the onEventAsync handlers.
         */
        synchronized void enqueue(PanelTask task) {
            ChainNode node = new ChainNode(task);
            if (head == null) {
                head = node;
                tail = node;
            } else {
                tail.next = node;
                tail = node;
            }
        }

        /**
         * With each node containing a PanelTask and the next node, the chain constructs the PanelTasks queue.
         */
        class ChainNode implements Runnable {

            final PanelTask task;
            /**
             * Next node in the chain, or null for the last one, whose run finishes the chain.
             */
            ChainNode next;

            ChainNode(PanelTask task) {
                this.task = task;
                next = null;
            }

            @Override
            public void run() {
                // Each node runs its task and then calls the next node's run directly, so a chain
                // of n tasks nests n calls deep and all tasks finish before the commit.
                task.execute();
                if (next != null) {
                    next.run();
                } else {
                    // Only the last node gets here: it compacts the panels with the shared editor
                    // when the drag controller is in state 0, then commits whether or not it
                    // compacted.
                    if (DragController.getInstance().isState(0)) {
                        LayoutManager.getInstance().compactPanels(panels);
                    }
                    panels.commit();
                }
            }
        }
    }

    /**
     * One queue per builder, created together with the one editor that every chain commits.
     */
    private VisitorQueue queue = new VisitorQueue(LayoutManager.getInstance().createEditor());

    /**
     * Drag listener that retries the drain; queued work held back by drainQueue during a drag is
     * posted from here.
     */
    private DragController.DropTarget panelListener = new DragController.DropTarget() {

        @Override
        public ColorFilter getColorFilter() {
            return null;
        }

        @Override
        public void onDragStateChanged(int stateId, DragSession dragSession) {
            // Only state 1 starts a drain; drainQueue itself still checks the drag state and may
            // leave the tasks queued.
            if (stateId == 1) {
                drainQueue();
            }
        }

        @Override
        public int getPriority() {
            // The highest possible int priority.
            return Integer.MAX_VALUE;
        }
    };

    /**
     * True from the onResume that starts model initialization until onInitDone accepts its epoch
     * or cancelResume clears it; while it is true, further onResume calls do nothing.
     */
    private boolean resumePending;

    /**
     * Id of the latest initialization started by onResume; onInitDone accepts only a completion
     * that carries this value.
     */
    private long epoch;

    public ItemModelBuilder() {

        this.resumePending = false;
        final Context context = LauncherApplication.getAppContext();

        this.dataStore = LauncherPreferences.getInstance(context);

        // Registering on the bus makes each onEvent method of this class a subscriber, including
        // those for events this class posts itself, such as RefreshEvent.
        LauncherApplication.getEventBus().register(this);

        this.dataHelper = new DataAgent();

        new LauncherAppsCallback();
        new DataObserver();

        // Lets panelListener drain the queue when the drag state changes.
        DragController.getInstance().addTarget(this.panelListener);

        context.getResources().getConfiguration();
    }

    /**
     * Add new Shortcut to the PanelCollection.
     * Invoked when of a shortcut placement request is received.
     *
     * @param request request for allocate a new shortcut.
     */
    private void installShortcut(InstallShortcut request) {
        // A request that cannot be turned into a Shortcut is dropped with a warning and nothing is
        // queued.
        Shortcut shortcut = request.toLauncherItem();
        if (shortcut == null) {
            Logger.warnMessage("invalid shortcut for install");
            return;
        }
        PanelCollection desktop = LayoutManager.getInstance().getPanelCollection(ContainerType.DESKTOP);
        if (desktop == null) {
            Logger.warnMessage("Missing desktop panel on install shortcut");
            return;
        }
        // The duplicate check applies only to requests that came from an intent.
        if (request.isFromIntent()) {

            // Skip the request when a matching shortcut is already on the desktop.
            if ((!request.advanced.placeInDock) || (!request.advanced.allowDuplicates)) {

                LayoutManager layout = LayoutManager.getInstance();
                // The finder visits the desktop immediately, not through the queue, so it sees the
                // desktop as it is now and not tasks still waiting in the queue.
                ExistingShortcutFinder matcher = new ExistingShortcutFinder(this.queue.panels, shortcut);
                layout.getDesktop().visitItems(matcher);

                // The condition above is false only when placeInDock and allowDuplicates are both
                // true; for example placeInDock false with allowDuplicates true still checks, and
                // a match stops the whole install.
                if (matcher.getFound()) {
                    Logger.warnMessage("Duplicate detected for " + shortcut.getTitle());
                    return;
                }
            }
        }
        // One placer is shared by the desktop task and, when placeInDock is set, the dock task, so
        // both walks run on the same placer instance.
        ShortcutPlacer placer = new ShortcutPlacer(queue.panels, shortcut, request.advanced);
        queue.enqueue(new VisitorQueue.VisitorTask(desktop, placer));
        if (request.advanced.placeInDock) {
            PanelCollection dock = LayoutManager.getInstance()
                    .getPanelCollection(ContainerType.DOCK);
            if (dock == null) {
                Logger.warnMessage("Missing dock panel on install shortcut");
                // The desktop task is already queued at this point, so a missing dock skips only
                // the dock placement.
                return;
            }
            this.queue.enqueue(new VisitorQueue.VisitorTask(dock, placer));
        }
    }

    /**
     * Add new Widget to the PanelCollection.
     * Invoked when of a widget placement request is received.
     *
     * @param request request for allocate a new widget.
     */
    private void pinWidget(PinWidgetRequest request) {
        // A request whose provider info cannot be found is dropped before anything is queued.
        WidgetItem widget = request.findProviderInfo();
        if (widget == null) {
            Logger.warnMessage("invalid widget for pinning");
            return;
        }
        PanelCollection desktop = LayoutManager.getInstance().getPanelCollection(ContainerType.DESKTOP);
        if (desktop == null) {
            Logger.warnMessage("Missing desktop panel on pinning widget");
            return;
        }
        LayoutManager layout = LayoutManager.getInstance();
        // The placer first visits the desktop directly and is then queued to visit it again when
        // the chain runs.
        WidgetPlacer placer = new WidgetPlacer(this.queue.panels, widget);
        layout.getDesktop().visitItems(placer);
        this.queue.enqueue(new VisitorQueue.VisitorTask(desktop, placer));
    }

    /**
     * Queues the visitor for an uninstall shortcut request.
     *
     * @param request request to uninstall a shortcut.
     */
    private void uninstallShortcut(UninstallShortcutRequest request) {
        IntentFilter2 matcher = new IntentFilter2(this.queue.panels, request.intent, request.shortcutName, request.removeDuplicates, request.advancedSettings);
        // Queued without a panel, so when it runs the matcher goes to LayoutManager.addItemFilter;
        // nothing here drains the queue, which RefreshEvent does after all requests are read.
        this.queue.enqueue(new VisitorQueue.VisitorTask(matcher));
    }

    private void updateShortcut(UpdateShortcutRequest request) {

        LayoutManager layout = LayoutManager.getInstance();

        // A null request icon falls back to the package manager's default activity icon, so the
        // matcher always gets a drawable.
        Drawable drawable = request.loadIcon();
        if (drawable == null) {
            final Context context = LauncherApplication.getAppContext();
            final PackageManager manager = context.getPackageManager();
            drawable = manager.getDefaultActivityIcon();
        }
        String label = request.loadLabel();
        IntentShortcutMatcher matcher = new IntentShortcutMatcher(queue.panels, request.intent, label, drawable);
        PanelCollection worksheet = layout.getDesktop();
        if (worksheet == null) {
            Logger.errorMessage("Missing desktop panel on update shortcut");
        } else {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, matcher));
        }
        // A new matcher with the same inputs is built for the dock, so the desktop and dock tasks
        // do not share one instance.
        matcher = new IntentShortcutMatcher(queue.panels, request.intent, label, drawable);
        worksheet = layout.getDock();
        if (worksheet == null) {
            Logger.errorMessage("Missing dock panel on update shortcut");
        } else {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, matcher));
        }
    }

    /**
     * Remove the components of a package from the desktop and the dock.
     *
     * @param packageName The name of the package whose components are removed.
     * @param serialNumber The serial number of the user owning the package.
     * @param promisedOnly only remove the components that are currently waiting to be loaded.
     */
    private void removeByPackage(String packageName, long serialNumber, boolean promisedOnly) {

        LayoutManager layout = LayoutManager.getInstance();

        // promisedOnly is passed on through setPromisedOnly; both callers in this class pass
        // false.
        PackageFilter matcher = new PackageFilter(queue.panels, packageName, serialNumber);
        matcher.setPromisedOnly(promisedOnly);
        PanelCollection worksheet = layout.getDesktop();
        if (worksheet == null) {
            Logger.errorMessage("No desktop panel collection yet. Skipping removeByPackage.");
        } else {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, matcher));
        }
        // A separate filter is built for the dock with the same package, serial and promisedOnly
        // setting.
        matcher = new PackageFilter(queue.panels, packageName, serialNumber);
        matcher.setPromisedOnly(promisedOnly);
        worksheet = layout.getDock();
        if (worksheet == null) {
            Logger.errorMessage("No dock panel collection yet. Skipping removeByPackage.");
        } else {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, matcher));
        }
        // Draining here also posts any tasks other handlers left queued, such as the two matcher
        // tasks from the DataEvent handler.
        this.drainQueue();
    }

    /**
     * Remove all the component in this user profile.
     *
     * @param serialNumber The number to use identify the user handle attached to the profile to be removed.
     */
    private void removeByUserProfile(long serialNumber) {

        LayoutManager layout = LayoutManager.getInstance();

        // Removes by user serial number alone, with no package name, unlike removeByPackage.
        SerialNumberFilter matcher = new SerialNumberFilter(queue.panels, serialNumber);
        PanelCollection worksheet = layout.getDesktop();
        if (worksheet == null) {
            Logger.errorMessage("No desktop panel collection yet. Skipping removeByUserProfile.");
        } else {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, matcher));
        }

        // A new filter is built for the dock, so each collection is walked by its own instance.
        matcher = new SerialNumberFilter(queue.panels, serialNumber);
        worksheet = layout.getDock();
        if (worksheet == null) {
            Logger.errorMessage("No dock panel collection yet. Skipping removeByUserProfile.");
        } else {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, matcher));
        }
        this.drainQueue();
    }

    /**
     * Delivers pending item model operations (including shortcut/widget placements) to the item model process.
     */
    private void drainQueue() {

        LayoutManager layout = LayoutManager.getInstance();

        // An early return keeps every queued task; nothing is dropped, and a later drain or the
        // drag listener posts them.
        if (!layout.isReady() || LauncherApplication.getInstance().getCurrentActivity() == null) {
            Logger.debugMessage("data model not ready or activity is not running");
            return;
        }
        // Draining is allowed only in drag state 0 or DND_STATE_ENDED; in any other state the
        // tasks stay queued.
        if (!(DragController.getInstance().isState(0) || DragController.getInstance()
                .isState(DragController.DND_STATE_ENDED))) {
            Logger.debugMessage("Drag/drop in progress.");
            return;
        }
        // Hands the detached chain over to be posted; its tasks run later, not before this method
        // returns.
        this.queue.runHead();
    }

    /**
     * Cancels any resume process currently in progress.
     */
    public void cancelResume() {
        // Clears only the pending flag and leaves the epoch as it is, so a completion for that
        // epoch still matches until the next onResume replaces it.
        resumePending = false;
    }

    /**
     * Invoked to start resume processing.
     *
     * @param context context handle with access to the database.
     */
    public void onResume(Context context) {

        // Once the model is loaded, resume only posts refresh events; RefreshEvent is also
        // received by this class and applies pending shortcut and widget requests.
        if (LayoutManager.getInstance().isLoaded()) {
            ContextEvent.post(context);

            RefreshEvent.post();
            IndexChangedEvent.post(context, 1);
            return;
        }
        // While an initialization is pending, repeated resumes start nothing new and keep the same
        // epoch.
        if (!resumePending) {
            resumePending = true;
            // A fresh epoch identifies this run; if an earlier run was cancelled and its
            // completion arrives late, onInitDone rejects it because the epoch no longer matches.
            this.epoch = IdGenerator.getInstance().nextId();
            Logger.infoMessage("Resume with new epoch: " + epoch);
            ShortcutComponentManager.getInstance(context).refresh();
            // The epoch goes out with the profile change event; whatever completes the
            // initialization hands it back to onInitDone.
            ProfileChangedEvent.post(context, this.epoch);
            return;
        }
    }

    /**
     * Called when initialization is done (after resume).
     *
     * @param doneEpoch epoch of the process when it completed the initialization.
     * @return if the epoch was recognized.
     */
    public boolean onInitDone(long doneEpoch) {

        // Example: onResume sets epoch A, cancelResume, onResume sets epoch B; onInitDone(A) then
        // returns false and only onInitDone(B) marks the model loaded.
        if (doneEpoch == this.epoch) {
            Logger.infoMessage("initialization completed for epoch: " + doneEpoch);

            // We declare the data model to be ready for events to be processed.
            LayoutManager.getInstance().markLoaded();
            // Clears the pending flag only after markLoaded, so a later onResume takes the loaded
            // path.
            resumePending = false;
            ClearModelEvent.post();
            // The RefreshEvent posted here reaches this class's handler, which applies the
            // requests that came in before the model was ready.
            RefreshEvent.post();
            return true;
        }
        Logger.warnMessage("Ignoring done init with wrong epoch: " + doneEpoch);
        return false;
    }

    /**
     * Check to see if this component belongs to an app that is still in the pending state.
     *
     * @param component The component name
     * @param userSerial The serial number of the user owning the component
     * @return true if this component should still be ignored while the app is still in pending state.
     */
    public boolean isPendingComponent(final ComponentName component, long userSerial) {
        // Delegates to the data agent's flag check for the component and user serial.
        return this.dataHelper.isComponentFlagged(component, userSerial);
    }

    public List<AppCache.AppCacheEntry> getItems() {
        return dataHelper.getAllActivities();
    }

    public WidgetProviderCatalog getDataSnapshot() {
        return dataHelper.getWidgetCache();
    }

    /**
     * Called to [asynchronously] remove items based on a user profile.
     *
     * @param event serial number for a user profile.
     */
    public void onEventAsync(final UserSerialEvent event) {
        // greenrobot's onEventAsync convention runs this off the main thread; the queue's
        // synchronized methods keep the enqueue safe from that thread.
        removeByUserProfile(event.serialNumber);
    }

    /**
     * Refreshes the matching shortcuts on the desktop and the all apps panel from an app entry.
     */
    public void onEventAsync(final DataEvent event) {
        // Refreshes title and icon on matching desktop and all-apps items; nothing is done unless
        // the desktop collection exists.
        LayoutManager layout = LayoutManager.getInstance();
        if (layout != null) {
            ItemBase worksheet = layout.getDesktop();
            if (worksheet != null) {
                AppCache.AppCacheEntry entry = event.getData();
                Drawable icon = entry.getIcon();
                // A missing entry icon falls back to the package manager's default activity icon.
                if (icon == null) {
                    final Context context = LauncherApplication.getAppContext();
                    final PackageManager manager = context.getPackageManager();
                    icon = manager.getDefaultActivityIcon();
                }
                Intent intent = entry.getIntent();
                String label = entry.getLabel();
                IntentShortcutMatcher matcher = new IntentShortcutMatcher(queue.panels, intent, label, icon);
                queue.enqueue(new VisitorQueue.VisitorTask(worksheet, matcher));

                matcher = new IntentShortcutMatcher(queue.panels, intent, label, icon);
                worksheet = layout.getAllAppsPanel();
                // The all-apps panel gets its own matcher with the same inputs.
                queue.enqueue(new VisitorQueue.VisitorTask(worksheet, matcher));

                LauncherActivityInfo info = entry.getActivityInfo();
                // The two matcher tasks above are only queued; they are posted now only when
                // removal is needed, because removeByPackage drains the queue, and otherwise they
                // wait for a later drain.
                if (entry.needsShortcutRemoval()) {
                    UserManager userManager = (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);

                    // Removes every item of the entry's package for its user, not only items still
                    // waiting to load, since promisedOnly is false.
                    removeByPackage(info.getApplicationInfo().packageName, entry.getSerialNumber(), false);
                }
            }
        }
    }

    public void onEventMainThread(NoSubscriberEvent wrapper) {
        // greenrobot posts NoSubscriberEvent when an event reached no subscriber; only a
        // ReloadAppsEvent that nobody received leads to a full notification update here.
        Class type = wrapper.originalEvent.getClass();

        if (type.equals(ReloadAppsEvent.class)) {
            ItemNotificationsEvent.post(ItemNotificationsEvent.UpdateType.NOTIFICATION_ALL);
        }
    }

    public void onEventMainThread(final DatabaseResetEvent event) {
        // The provider lock is taken here on the main thread and is still held when this method
        // returns. It is handed on with the dock's delete queries, or released by the save task
        // when the desktop or dock collection is missing.
        final Lock lock = LauncherProvider.getLock();
        // Must be taken before the task is posted; the handler it is posted to, or the branch for
        // a missing collection, is what releases it.
        lock.lock();
        final Runnable saveTask = new Runnable() {
            @Override
            public void run() {
                Logger.debugMessage("Save Public DB event received.");
                PanelCollection desktop = LayoutManager.getInstance().getPanelCollection(ContainerType.DESKTOP);
                PanelCollection dock = LayoutManager.getInstance().getPanelCollection(ContainerType.DOCK);
                if (desktop == null || dock == null) {
                    Logger.warnMessage("Missing desktop or dock panel on save public DB");
                    LauncherProvider.getCondition().signal();
                    lock.unlock();
                    return;
                }

                FavoritesRowBuilder row = new FavoritesRowBuilder();
                desktop.visitItems(row);
                AppListEvent.post(row.getDeleteQueries());

                FavoritesRowBuilder row1 = new FavoritesRowBuilder();
                dock.visitItems(row1);
                AppListEvent.postWithLock(row1.getDeleteQueries(), LauncherProvider.getLock(), LauncherProvider.getCondition());
            }
        };
        // A Handler built without a Looper binds to the current thread's looper, here the main
        // thread's, so the save runs after this handler returns.
        Handler handler = new Handler();
        handler.post(saveTask);
    }


    public void onEventMainThread(ItemInfoEvent event) {
        LayoutManager layout = LayoutManager.getInstance();
        // The all-apps collection holds a single panel: the first event builds it around the
        // event's item, and later events copy into panel 0.
        PanelCollection allAppsPanel = layout.getPanelCollection(ContainerType.ALL_APPS);
        if (allAppsPanel != null) {
            allAppsPanel.getPanel(0).copyFrom(event.getItem());
        } else {
            // The new collection is marked with persistable set to false before it is registered.
            allAppsPanel = new PanelCollection.Builder(ContainerType.ALL_APPS).build();
            allAppsPanel.setProperty("persistable", false);

            layout.setPanelCollection(ContainerType.ALL_APPS, allAppsPanel);
            allAppsPanel.addPanel(event.getItem());
        }
        // Only this collection's handler asks for a grid reload, and only while the launcher is
        // active.
        if (LauncherApplication.getInstance().isLauncherActive()) {
            //this will trigger an update in the grid
            ReloadAppsEvent.post();
        }
    }

    public void onEventMainThread(ItemInfoUpdatedEvent event) {
        LayoutManager layout = LayoutManager.getInstance();
        // Same pattern as the ItemInfoEvent handler, but filling the quick actions collection and
        // posting no reload.
        PanelCollection allQuickActionsPanel = layout.getPanelCollection(ContainerType.ALL_QUICK_ACTIONS);
        if (allQuickActionsPanel != null) {
            allQuickActionsPanel.getPanel(0).copyFrom(event.getItem());
        } else {
            allQuickActionsPanel = new PanelCollection.Builder(ContainerType.ALL_QUICK_ACTIONS).build();
            allQuickActionsPanel.setProperty("persistable", false);

            layout.setPanelCollection(ContainerType.ALL_QUICK_ACTIONS, allQuickActionsPanel);
            allQuickActionsPanel.addPanel(event.getItem());
        }
    }

    public void onEventMainThread(ItemInfoRemovedEvent event) {
        LayoutManager layout = LayoutManager.getInstance();
        // Same single-panel pattern, here filling the widgets collection.
        PanelCollection allWidgetsPanels = layout.getPanelCollection(ContainerType.ALL_WIDGETS);
        if (allWidgetsPanels != null) {
            allWidgetsPanels.getPanel(0).copyFrom(event.getItem());
        } else {
            allWidgetsPanels = new PanelCollection.Builder(ContainerType.ALL_WIDGETS).build();
            allWidgetsPanels.setProperty("persistable", false);

            layout.setPanelCollection(ContainerType.ALL_WIDGETS, allWidgetsPanels);
            allWidgetsPanels.addPanel(event.getItem());
        }
    }

    public void onEventMainThread(ItemMovedEvent event) {
        PanelCollection panel = event.item;
        // The desktop collection is replaced whatever the position; only positions 1 and 2 also
        // write delete queries, and other positions change nothing else.
        LayoutManager.getInstance().setPanelCollection(ContainerType.DESKTOP, panel);
        PanelCollection widgets = LayoutManager.getInstance().getPanelCollection(ContainerType.WIDGETS_POPUP);
        switch (event.position) {
            case 1: {
                ModelSerializer updater = new ModelSerializer();
                panel.visitItems(updater);
                AppListUpdateEvent.postApps(updater.getDeleteQueries());
                break;
            }
            case 2: {
                // Position 2 first compacts all panels with no editor, then serializes the desktop
                // and then the widgets popup collection.
                LayoutManager.getInstance().compactPanels((ItemModelEditor) null);
                ModelSerializer updater = new ModelSerializer();
                panel.visitItems(updater);
                AppListUpdateEvent.postApps(updater.getDeleteQueries());
                ModelSerializer widgetsUpdater = new ModelSerializer();
                widgets.visitItems(widgetsUpdater);
                // Only the widgets batch carries the provider lock and condition, which are handed
                // on with the queries.
                AppListUpdateEvent.postAppsWithLock(widgetsUpdater.getDeleteQueries(), LauncherProvider.getLock(), LauncherProvider.getCondition());
                break;
            }
        }
    }

    public void onEventMainThread(ItemResizedEvent event) {
        PanelCollection panel = event.item;
        // Replaces the dock collection; positions 1 and 2 both serialize it and post the queries,
        // and other positions only replace it.
        LayoutManager.getInstance().setPanelCollection(ContainerType.DOCK, panel);
        switch (event.position) {
            case 1: {
                ModelSerializer updater = new ModelSerializer();
                panel.visitItems(updater);
                AppListUpdateEvent.postApps(updater.getDeleteQueries());
                break;
            }
            case 2: {
                ModelSerializer updater = new ModelSerializer();
                panel.visitItems(updater);
                AppListUpdateEvent.postApps(updater.getDeleteQueries());
                break;
            }
        }
    }

    public void onEventMainThread(ItemPlacedEvent event) {
        PanelCollection panel = event.getItem();
        // Replaces the widgets popup collection; only position 2 also serializes it.
        LayoutManager.getInstance().setPanelCollection(ContainerType.WIDGETS_POPUP, panel);
        switch (event.position) {
            case 2: {
                ModelSerializer updater = new ModelSerializer();
                panel.visitItems(updater);
                AppListUpdateEvent.postApps(updater.getDeleteQueries());
                break;
            }
        }
    }

    public void onEventMainThread(final ItemNotificationsEvent event) {
        if (event != null) {
            // Notification events are ignored entirely while the launcher is not active.
            if (LauncherApplication.getInstance().isLauncherActive()) {
                ShortcutNotificationApplier toggleBadge = new ShortcutNotificationApplier(event);
                LayoutManager.getInstance().addPanelOperation(toggleBadge);

                // For an update, a completion event carrying the same notifications and badge
                // counts is posted afterwards on the main thread; the completion type does not
                // match this check, so it is not posted again.
                if (event.getUpdateType() == ItemNotificationsEvent.UpdateType.NOTIFICATION_UPDATE) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ItemNotificationsEvent
                                    .post(ItemNotificationsEvent.UpdateType.NOTIFICATION_UPDATE_COMPLETE,
                                            event.getNotifications(),
                                            event.getBadgeCounts());
                        }
                    });
                }
            }
        }
    }

    public void onEventMainThread(ProgressEvent event) {
        LayoutManager layout = LayoutManager.getInstance();
        ItemModelEditor editor = layout.createEditor();
        // The editor is created before this check, so a type 2 event returns without a commit and
        // nothing is written.
        if (event.getType() == 2) {
            Logger.debugMessage("Package install failure for " + event.getId() + ", ignoring.");
            return;
        }
        ItemProcessor proc = null;

        // Type 1 prunes the package's shortcuts through the editor; any other type updates install
        // progress, label and icon with a processor that takes no editor.
        if (event.getType() == 1) {
            proc = new PackageShortcutPruner(editor, event.getId(), event.getSerialNumber());
        } else {
            proc = new InstallProgressUpdater(event.getId(), event.getProgress(), event.getLabel(), event.getIcon());
        }
        if (proc != null) {
            // One processor visits the desktop and then the dock directly, not through the queue;
            // a missing collection is skipped and the other one is still visited.
            ItemBase collection = layout.getDesktop();
            if (collection != null) {
                collection.visitItems(proc);
            } else {
                Logger.debugMessage("Desktop is not ready yet, ignore package install event. Package="
                        + event.getId());
            }
            collection = layout.getDock();
            if (collection != null) {
                collection.visitItems(proc);
            } else {
                Logger.debugMessage("Dock is not ready yet, ignore package install event. Package="
                        + event.getId());
            }
        }

        // Commits whatever the pruner changed in both collections at once.
        if (editor != null) {
            editor.commit();
        }
    }

    public void onEventMainThread(UserLabelEvent event) {
        UserManager userManager =
                (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        // Package events carry a user handle; the model keys items by user serial number, so the
        // handle is converted first.
        long serialNumber = userManager.getSerialNumberForUser(event.userHandle);
        removeByPackage(event.name, serialNumber, false);
    }

    public void onEventMainThread(ActivityChangedEvent event) {
        UserManager userManager =
                (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(event.userHandle);
        LayoutManager layout = LayoutManager.getInstance();

        // One binder instance is queued for both the desktop and the dock.
        ComponentPromiseBinder binder = new ComponentPromiseBinder(this.queue.panels, event.componentName, event.item, serialNumber);

        PanelCollection worksheet = layout.getDesktop();
        if (worksheet != null) {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, binder));

        }
        worksheet = layout.getDock();
        if (worksheet != null) {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, binder));
        }
        this.drainQueue();
    }

    public void onEventMainThread(LockConditionHolder event) {
        if (event.getLock() != null) {
            if (event.getCondition() != null) {
                // The condition is signalled before unlocking, because signalling a Lock's
                // condition requires holding that lock.
                event.getCondition().signal();
            }
            event.getLock().unlock();
        }
    }

    public void onEventMainThread(LockConditionEvent event) {
        if (event.getLock() != null) {
            if (event.getCondition() != null) {
                event.getCondition().signal();
            }
            // Differs from the LockConditionHolder handler only in setting the database's pending
            // reload flag while the lock is still held.
            LauncherModelDatabase.setPendingReload(true);
            event.getLock().unlock();
        }
    }


    public void onEventMainThread(ShortcutsEvent event) {
        LayoutManager layout = LayoutManager.getInstance();

        ItemBase worksheet = layout.getDesktop();
        ItemBase dock = layout.getDock();
        ItemModelEditor editor = null;
        if (layout != null) {
            editor = layout.createEditor();
        }
        // Below API level 25 nothing is applied, and the editor created above is left without a
        // commit.
        if (Build.VERSION.SDK_INT < 25) {
            return;
        }
        // The updater runs directly over the desktop and then the dock, not through the queue, and
        // the editor is committed right after both walks.
        ShortcutStateUpdater proc = new ShortcutStateUpdater(editor, event.packageName, event.shortcuts, event.userHandle);
        if (proc != null) {
            if (worksheet != null) {
                worksheet.visitItems(proc);
            } else {
                Logger.debugMessage("Desktop is not ready yet, ignore shortcut change event. Package="
                        + event.packageName);
            }
            if (dock != null) {
                dock.visitItems(proc);
            } else {
                Logger.debugMessage("Dock is not ready yet, ignore package shortcut change event. Package="
                        + event.packageName);
            }
        }

        if (editor != null) {
            editor.commit();
        }
    }

    /**
     * Refreshes the viewables of the event's panel collection with the loaded shortcut data.
     *
     * @param event the loaded shortcut information to bind into the launcher UI.
     */
    public void onEventMainThread(LoadedDataEvent event) {
        // The refresher works with the shared editor, so its edits are committed at the end of the
        // chain.
        ShortcutRefresher proc = new ShortcutRefresher(event.itemInfo, event.data, queue.panels);
        PanelCollection collection = LayoutManager.getInstance().getPanelCollection(event.sources);
        if (collection != null) {
            // Uses the tree walk of UpdateViewablesTask and drains immediately; an unknown source
            // collection queues nothing.
            queue.enqueue(new VisitorQueue.UpdateViewablesTask(collection, proc));
            drainQueue();
        }
    }

    /**
     * Binds the promised desktop items of the event's package for the user.
     */
    public void onEventMainThread(WidgetChangedEvent event) {
        UserManager userManager =
                (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(event.userHandle);
        LayoutManager layout = LayoutManager.getInstance();

        // Only the desktop is searched for promised items of the package; the dock is not visited.
        PackagePromiseBinder binder = new PackagePromiseBinder(queue.panels, event.packageName, serialNumber);

        PanelCollection worksheet = layout.getDesktop();
        if (worksheet != null) {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, binder));
        }
        drainQueue();
    }

    /**
     * Queues the component filter for the event's component on the desktop and the dock.
     *
     * @param event the component and user to check.
     */
    public void onEventMainThread(ComponentUserEvent event) {
        UserManager userManager =
                (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(event.userHandle);
        LayoutManager layout = LayoutManager.getInstance();

        // One filter instance walks both collections.
        ComponentWidgetFilter matcher = new ComponentWidgetFilter(this.queue.panels, event.componentName, serialNumber);

        PanelCollection worksheet = layout.getDesktop();
        if (worksheet != null) {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, matcher));
        }
        worksheet = layout.getDock();
        if (worksheet != null) {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, matcher));
        }
        drainQueue();
    }

    /**
     * Resizes the widgets in the event's panel collection to the event's span.
     */
    public void onEventMainThread(BindWidgetsEvent event) {
        PanelCollection panelCollection = LayoutManager.getInstance().getPanelCollection(event.panel);
        if (panelCollection != null) {
            // Every widget in every panel of the collection gets the same span, applied directly
            // with no queue and no commit.
            for (GridPanel panel : panelCollection) {
                for (LauncherItem item : panel) {
                    // Type 5 marks a widget item.
                    if (item.getItemType() == 5) {
                        WidgetItem widget = (WidgetItem) item;
                        widget.resize(event.spanX, event.spanY);
                    }
                }
            }
        }

    }

    /**
     * Removes the shortcuts of the event's user that can no longer be resolved.
     */
    public void onEventMainThread(AppUserEvent event) {
        UserManager userManager =
                (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(event.user);
        LayoutManager layout = LayoutManager.getInstance();

        // One filter instance is queued for both the desktop and the dock.
        OrphanedShortcutFilter matcher = new OrphanedShortcutFilter(this.queue.panels, serialNumber);

        ItemBase worksheet = layout.getDesktop();
        if (worksheet == null) {
            Logger.errorMessage("No desktop panel collection yet. Skipping removeUnresolvableShortcuts.");
        } else {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, matcher));
        }
        worksheet = layout.getDock();
        if (worksheet == null) {
            Logger.errorMessage("No dock panel collection yet. Skipping removeUnresolvableShortcuts.");
        } else {
            queue.enqueue(new VisitorQueue.VisitorTask(worksheet, matcher));
        }
        drainQueue();
    }

    /**
     * Applies the current grid size to the desktop and dock panels and lays out their items again.
     */
    public void onEventMainThread(ClearEvent event) {
        LayoutManager layout = LayoutManager.getInstance();
        if ((layout != null) && (layout.getDesktop() != null) && (layout.getDock() != null)) {

            final Context context = LauncherApplication.getAppContext();
            final Resources resources = context.getResources();
            resources.getConfiguration();

            GridSize newSize = this.dataStore.getIconLayout();
            // When clamping reports a change, the clamped size is saved, so the stored value fits
            // the screen afterwards.
            if (newSize.clampToScreen()) {
                this.dataStore.setIconLayout(newSize);
            }
            PanelCollection collection = layout.getDesktop();
            int columns = newSize.getColumns();
            int rows = newSize.getRows();
            // Every desktop panel gets the same column and row counts.
            for (GridPanel panel : collection) {
                panel.setColumns(columns);
                panel.setRows(rows);
            }

            // The dock's column count comes from a resource and only its first panel is changed;
            // its row count is left as it is.
            int newCount = resources.getInteger(R.integer.config_number_of_dock_columns);
            GridPanel panel = layout.getDock().getPanel(0);
            panel.setColumns(newCount);

            // The dock listeners are notified before packing, while the desktop listeners are
            // notified only after layoutAll.
            panel.notifyListeners();

            // A single packer collects the items of the desktop and then the dock, and layoutAll
            // then places them on the new grid.
            GridPacker proc = new GridPacker(this.queue.panels);
            layout.getDesktop().visitItems(proc);
            layout.getDock().visitItems(proc);
            proc.layoutAll();
            for (GridPanel grid : collection) {
                grid.notifyListeners();
            }
            WorkspaceReloadEvent.post();
            return;
        }
        Logger.errorMessage("Missing desktop panel");
    }

    /**
     * Share the icon order as an XML file.
     */
    public void onEventMainThread(NoOpEvent event) {
        File zipFile = null;
        try {
            IconOrderDumper writer = new IconOrderDumper();
            // The dumper is run as a panel operation before its output is closed and zipped; an
            // IOException in any of these steps is logged and nothing is shared.
            LayoutManager.getInstance().addPanelOperation(writer);
            writer.closeOutput();
            zipFile = writer.zipDump();
        } catch (IOException exception) {
            Logger.errorWithThrowable("Could not generate XML icon order", exception);
        }
        if (zipFile != null) {
            // Launch the intent chooser so the user can select how to send the icon order.
            Context context = LauncherApplication.getAppContext();
            final Intent theIntent = new Intent(Intent.ACTION_SEND);
            theIntent.setType("text/xml");
            theIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipFile));
            theIntent.putExtra(Intent.EXTRA_SUBJECT,
                    context.getString(R.string.dump_icon_order_subject));
            theIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.dump_icon_order_body));
            final Intent choose = Intent.createChooser(theIntent, context.getString(R.string.send_icon_order_chooser));
            // The chooser is started from the application context, which is not an activity, so
            // Android needs FLAG_ACTIVITY_NEW_TASK.
            choose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(choose);
        }
    }

    /**
     * Marks the items of suspended packages on the desktop and the dock.
     */
    public void onEventMainThread(final PackageNamesEvent event) {
        LayoutManager layout = LayoutManager.getInstance();

        UserManager userManager =
                (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(event.user);
        ItemBase worksheet = layout.getDesktop();
        ItemBase dock = layout.getDock();

        // A null package list builds one marker with a null package name for the user's serial;
        // otherwise one marker is built per package name.
        if (event.packageNames == null) {
            PendingShortcutMarker suspender = new PendingShortcutMarker(null, serialNumber);
            // The markers visit items directly, not through the queue, and no editor is committed
            // afterwards.
            if (worksheet != null) {
                worksheet.visitItems(suspender);
            } else {
                Logger.debugMessage("Desktop is not ready yet, ignoring suspend event.");
            }
            if (dock != null) {
                dock.visitItems(suspender);
            } else {
                Logger.debugMessage("Dock is not ready yet, ignoring suspend event.");
            }
        } else {
            for (String packageName : event.packageNames) {
                PendingShortcutMarker suspender = new PendingShortcutMarker(packageName, serialNumber);
                if (suspender != null) {
                    if (worksheet != null) {
                        worksheet.visitItems(suspender);
                    } else {
                        Logger.debugMessage("Desktop is not ready yet, ignore package suspend event. Package="
                                + packageName);
                    }
                    if (dock != null) {
                        dock.visitItems(suspender);
                    } else {
                        Logger.debugMessage("Dock is not ready yet, ignore package suspend event. Package="
                                + packageName);
                    }
                }
            }
        }
    }

    /**
     * Updates the items of unsuspended packages on the desktop and the dock.
     */
    public void onEventMainThread(final PackageUpdateEvent event) {
        LayoutManager layout = LayoutManager.getInstance();

        UserManager userManager =
                (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(event.user);
        ItemBase worksheet = layout.getDesktop();
        ItemBase dock = layout.getDock();
        Logger.infoMessage("Starting UnsuspendVisitor");

        // Same structure as the PackageNamesEvent handler: a null list gives one checker with a
        // null package name, otherwise one checker per package, each run directly over the desktop
        // and dock.
        if (event.packageNames == null) {
            ShortcutRemovalChecker updater = new ShortcutRemovalChecker(null, serialNumber);
            if (worksheet != null) {
                worksheet.visitItems(updater);
            } else {
                Logger.debugMessage("Desktop is not ready yet, ignoring unsuspend event.");
            }
            if (dock != null) {
                dock.visitItems(updater);
            } else {
                Logger.debugMessage("Dock is not ready yet, ignoring unsuspend event.");
            }
        } else {
            for (String packageName : event.packageNames) {
                ShortcutRemovalChecker updater = new ShortcutRemovalChecker(packageName, serialNumber);
                if (updater != null) {
                    if (worksheet != null) {
                        worksheet.visitItems(updater);
                    } else {
                        Logger.debugMessage("Desktop is not ready yet, ignore package unsuspend event. Package="
                                + packageName);
                    }
                    if (dock != null) {
                        dock.visitItems(updater);
                    } else {
                        Logger.debugMessage("Dock is not ready yet, ignore package unsuspend event. Package="
                                + packageName);
                    }
                }
            }
        }
        Logger.infoMessage("Ending UnsuspendVisitor");
    }

    /**
     * Deliver an image update to an item.
     */
    public void onEventMainThread(final AppIconInfo event) {
        BadgeIconUpdater updater = new BadgeIconUpdater(event.component, event.icon);
        // Queued without a panel, so when the chain runs the updater is handed to
        // LayoutManager.addItemFilter and not walked over a collection here.
        this.queue.enqueue(new VisitorQueue.VisitorTask(null, updater));
        this.drainQueue();
    }

    /**
     * Pull in the pending shortcut and widget requests and apply them to the in memory item model.
     */
    public void onEventMainThread(RefreshEvent event) {

        // Requests can only be applied once the data model is ready.
        if (!LayoutManager.getInstance().isReady()) {
            // Requests are not loaded while the model is not ready; onInitDone posts another
            // RefreshEvent once it is.
            Logger.errorMessage("cannot dequeue before the data model is ready");
            return;
        }
        ShortcutLifecycle items = ShortcutLifecycle.getInstance();
        List<JsonEvent> records = items.loadRequests();
        // Each record goes to the first instanceof branch it matches, and records of any other
        // type are skipped; the handlers only queue tasks, apart from the direct checks in
        // installShortcut and pinWidget.
        for (final JsonEvent record : records) {
            if (record instanceof PinWidgetRequest) {
                pinWidget((PinWidgetRequest) record);
            } else if (record instanceof InstallShortcut) {
                installShortcut((InstallShortcut) record);
            } else if (record instanceof UninstallShortcutRequest) {
                uninstallShortcut((UninstallShortcutRequest) record);
            } else if (record instanceof UpdateShortcutRequest) {
                updateShortcut((UpdateShortcutRequest) record);
            }
        }
        // One drain at the end posts every task queued for these requests as a single chain with
        // one commit, unless drainQueue holds them back for later.
        this.drainQueue();
    }

}
