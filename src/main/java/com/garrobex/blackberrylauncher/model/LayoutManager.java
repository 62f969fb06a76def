/*
 * Keeps the launcher's in-memory layout model as one shared instance: panel collections keyed by
 * container type, a shared editor whose changes are committed together, and a second editor that
 * collects tentative moves made while an item is dragged over a panel. During a drag, tryPlaceItem
 * first reverts earlier tentative moves through undoMove and then tries to push occupants aside,
 * recording those moves in pendingMoves and the panel in lastMovePanel. onItemDropped puts those
 * recorded changes at the front of the shared editor and then places the item, groups it into a
 * folder, hands it to the activity or removes it. Most edit paths end in commitAndReset, which
 * rearranges the affected folder, compacts desktop panels and commits. Listeners are told about
 * existing collections when they register and about later ones through setPanelCollection and
 * markLoaded.
 */
package com.garrobex.blackberrylauncher.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.UserManager;
import android.util.Log;

import com.garrobex.blackberrylauncher.DragController;
import com.garrobex.blackberrylauncher.DragSession;
import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.MainActivity;
import com.garrobex.blackberrylauncher.database.DatabaseEventHandler;
import com.garrobex.blackberrylauncher.database.DatabaseOperation;
import com.garrobex.blackberrylauncher.database.InsertOperation;
import com.garrobex.blackberrylauncher.events.AppListUpdateEvent;
import com.garrobex.blackberrylauncher.events.DroppedItemReport;
import com.garrobex.blackberrylauncher.events.HomeScreenSelectedReport;
import com.garrobex.blackberrylauncher.events.ItemRemovedEvent;
import com.garrobex.blackberrylauncher.items.AppShortcut;
import com.garrobex.blackberrylauncher.items.DeepShortcut;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.ItemGroup;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.WidgetProviderItem;
import com.garrobex.blackberrylauncher.items.actions.NoOpCleanup;
import com.garrobex.blackberrylauncher.model.process.ItemFilter;
import com.garrobex.blackberrylauncher.model.process.ItemProcessor;
import com.garrobex.blackberrylauncher.model.process.ModelSerializer;
import com.garrobex.blackberrylauncher.workspace.command.ItemCommand;
import com.garrobex.blackberrylauncher.workspace.command.MoveViewableCommand;
import com.garrobex.blackberrylauncher.util.AppCloner;
import com.garrobex.blackberrylauncher.util.AppRemover;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.shortcuts.support.ShortcutPinner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The private constructor means the static field below holds the only instance.
 */
public class LayoutManager {

    private final static LayoutManager instance = new LayoutManager();
    /**
     * Static fields initialize in textual order, so instance is already built when it is handed to
     * LockedModel here; swapping these two lines would pass null.
     */
    private final static LockedModel dispatcher = new LockedModel(instance);

    // Panel collections keyed by container type.
    private ItemGroup panelCollections = null;
    /**
     * Set only by markLoaded and never set back to false here; isReady and isLoaded both return
     * it.
     */
    private boolean isLoaded = false;
    /**
     * Scratch rectangle reused by undoMove for each change it checks, so no rectangle is allocated
     * per change.
     */
    private Rect tempRect = new Rect();
    /**
     * The pending widget and pending shortcut share pendingContainer, so clearing either of them
     * also clears the container.
     */
    private WidgetProviderItem pendingWidget = null;
    private ItemBase pendingContainer = null;
    private AppShortcut pendingShortcut = null;
    private Shortcut pendingBadgedShortcut = null;
    /**
     * Shared editor for confirmed edits; resetState commits it and compactPanels uses it when no
     * editor is passed in.
     */
    private ItemModelEditor editor = null;
    /**
     * Holds only the tentative moves made by tryPlaceItem; onItemDropped moves them into editor,
     * while rollbackPendingMoves and resetState discard them.
     */
    private ItemModelEditor pendingMoves = null;
    /**
     * The panel on which tryPlace last displaced items. undoMove acts only on this panel, and
     * resetState and rollbackPendingMoves set it back to null.
     */
    private GridPanel lastMovePanel = null;
    /**
     * Set when removeItem runs with drag action 2 on a shortcut with an intent;
     * cancelPendingBadgeTask calls confirmDisable on it before clearing it.
     */
    private AppRemover pendingBadgeTask = null;
    /**
     * Set when removeItem runs with drag action 5; only resetAll clears it.
     */
    private AppCloner pendingRemoveTask = null;
    /**
     * Listener lists are copied to arrays before dispatch in setPanelCollection and markLoaded, so
     * a listener may add or remove listeners from inside its callback.
     */
    private ArrayList<ModelObserver> collectionListeners;
    private ArrayList<ItemListener> itemListeners;

    private LayoutManager() {
        // Make sure the database event handler exists.
        DatabaseEventHandler.getInstance();

        // The two editors and both listener lists are created here and never replaced, so the
        // getters below never return null for them.
        panelCollections = new ItemGroup();
        editor = new ItemModelEditor();
        pendingMoves = new ItemModelEditor();
        collectionListeners = new ArrayList<>();
        itemListeners = new ArrayList<>();
    }

    private void clearPendingWidgetAndContainer() {
        pendingWidget = null;
        pendingContainer = null;
    }

    /**
     * This also clears pendingContainer, so a pending widget set earlier loses its container too.
     */
    private void clearPendingShortcut() {
        pendingShortcut = null;
        pendingContainer = null;
    }

    private void clearPendingBadgedShortcut() {
        pendingBadgedShortcut = null;
    }

    /**
     * Returns the singleton instance of the {@link LayoutManager} class.
     *
     * @return The singleton instance.
     */
    public static LayoutManager getInstance() {
        return instance;
    }

    /**
     * The folder is rearranged before panels are compacted, so both changes are in the editor
     * when resetState commits it.
     */
    private void commitAndReset(FolderItem currentFolder) {
        // A null folder skips rearranging; panels are compacted in either case.
        if (currentFolder != null) {
            editor.rearrangeFolder(currentFolder, true);
        }
        // Passing editor means compactPanels does not commit by itself; the commit happens once in
        // resetState.
        compactPanels(editor);

        resetState();
    }

    /**
     * Returns null when no collection is registered for the type, and otherwise whatever the
     * collection reports as its first panel.
     */
    private GridPanel getFirstPanel(ContainerType containerType) {
        PanelCollection collection = getPanelCollection(containerType);
        if (collection == null) {
            Logger.errorMessage("PanelCollection is null with specified key : " + containerType + ". This is a potential Bug.");
            return null;
        }
        return collection.getPanel(0);
    }

    public static LockedModel getDispatcher() {
        return dispatcher;
    }

    /**
     * Commits the editor, throws away tentative moves left in pendingMoves, and clears every
     * pending item and the last move panel.
     */
    private void resetState() {
        // The commit comes first, so the edits queued in editor are persisted before pending moves
        // are dropped and pending items are cleared.
        editor.commit();
        pendingMoves.clearChanges();
        clearPendingShortcut();
        clearPendingWidgetAndContainer();
        clearPendingBadgedShortcut();
        lastMovePanel = null;
    }

    /**
     * Returns the container associated with the provided id.
     *
     * @param id The id used to search for item in model.
     * @return The {@link ItemBase} associated with the provided id.
     */
    public ItemBase getContainerById(long id) {
        return panelCollections.findById(id);
    }

    public PanelCollection getPanelCollection(ContainerType containerType) {
        return panelCollections.getItem(containerType);
    }

    /**
     * Scans the all-apps panel and replaces the argument with the full package name of each
     * shortcut whose package contains it. Later checks compare against the replaced name: with
     * input "mail" and apps "com.a.mail" then "com.a.mail.beta", the first match gives
     * "com.a.mail" and the second, which contains it, gives "com.a.mail.beta". With no match or no
     * panel, the input is returned unchanged.
     */
    public String resolvePackageName(String shortcutPackageName) {
        GridPanel panel = getAllAppsPanel();

        if (panel != null) {
            for (int i = 0; i < panel.getChildCount(); ++i) {
                LauncherItem item = panel.getViewable(i);
                // Type 0 is a shortcut
                if (item != null && item.getItemType() == 0) {
                    Shortcut shortcut = ((Shortcut) item);

                    // Use the full package name of an app whose package contains the given name
                    if (shortcut.getIntent().getComponent().getPackageName().contains(shortcutPackageName)) {
                        shortcutPackageName = shortcut.getIntent().getComponent().getPackageName();
                    }
                }
            }
        }

        return shortcutPackageName;
    }

    public void addPanelOperation(ItemFilter op) {
        panelCollections.visitTree(op);
    }

    public void addItemFilter(ItemProcessor op) {
        panelCollections.visitItems(op);
    }

    /**
     * The title is set on the folder first, then the folder is serialized and each row the
     * serializer produced for the "viewables" table is posted as an insert operation.
     */
    public void renameShortcut(FolderItem ai, String label) {
        ai.setTitle(label);

        ModelSerializer lm = new ModelSerializer();
        lm.process(ai);

        List<DatabaseOperation> objects = new ArrayList<>();
        // The raw-List cast only retypes the rows returned under "viewables"; each one becomes its
        // own InsertOperation.
        for (ContentValues values : (List<ContentValues>) (List) lm.getRowsByTable().get("viewables")) {
            objects.add(new InsertOperation("viewables", values));
        }
        AppListUpdateEvent.postApps(objects);
    }

    /**
     * A null shortcut logs and leaves all pending state unchanged. The shortcut is stored only
     * when setPendingContainer accepts the container, so a null container leaves any earlier
     * pending shortcut in place.
     */
    public void setPendingShortcut(ItemBase container, AppShortcut shortcut) {
        if (shortcut == null) {
            Log.e(LayoutManager.class.getSimpleName(), "setPendingAddShortcuts with NULL parameter");
            return;
        }

        if (pendingShortcut != null) {
            Log.w(LayoutManager.class.getSimpleName(), "PendingAddShortcut is already set.  Overriding.");
        }

        if (setPendingContainer(container)) {
            pendingShortcut = shortcut;
        }
    }

    /**
     * Adds the item to a folder or grid panel that does not already hold it, then refreshes the
     * item, tells the drag controller and commits through commitAndReset. Callers in this class
     * pass the drag source panel as the third argument.
     */
    public void placeItem(ItemBase container, LauncherItem item, GridPanel targetPanel) {
        // Type 4 is a folder, type 1 a grid panel
        if (container.getItemType() == 4) {
            FolderItem folder = (FolderItem) container;
            if (!folder.containsItem(item)) {
                editor.placeItem(item, container);

                // Rearranging before reading the panels makes the folder's last panel the one that
                // now holds the item, and that panel is reported as the drop location.
                editor.rearrangeFolder(folder, true);

                GridPanel folderPanel = folder.getContents().getPanel(folder.getContents().getChildCount() - 1);
                // The drop is reported only when there is no source panel or the source belongs to
                // a different folder than the destination, so moves within one folder are not
                // reported.
                if (targetPanel == null || targetPanel.getWorkspace() != folderPanel.getWorkspace()) {
                    DroppedItemReport.send(item, DragController.getInstance().getDropTag(), LauncherUtils.getItemLocation(folderPanel));
                    DragController.getInstance().clearDropTag();
                }
            }
        } else if (container.getItemType() == 1 && !((GridPanel) container).contains(item)) {
            editor.placeItem(item, container);
        }

        item.refresh();
        item.setRefresher(new NoOpCleanup());

        DragController.getInstance().onItemPlaced(item);

        // The folder of the panel passed in, and not the destination folder, is the one rearranged
        // before the commit.
        commitAndReset(targetPanel != null ? targetPanel.getWorkspace() : null);
    }

    /**
     * Follows the same rules as setPendingShortcut: a null widget is ignored and a rejected
     * container keeps any earlier pending widget.
     */
    public void setPendingWidget(ItemBase container, WidgetProviderItem widget) {
        if (widget == null) {
            Log.e(LayoutManager.class.getSimpleName(), "setPendingWidget with NULL parameter");
            return;
        }

        if (pendingWidget != null) {
            Log.w(LayoutManager.class.getSimpleName(), "PendingAddWdiget is already set.  Overriding.");
        }

        if (setPendingContainer(container)) {
            pendingWidget = widget;
        }
    }

    /**
     * Resolves a finished drag. Tentative moves are merged into editor, then the item is removed
     * when there is no target, committed when the target is inside a folder, placed when the cell
     * region is free, or merged with the occupant of the drop cell otherwise.
     */
    public void onItemDropped(GridPanel source, GridPanel target, int cellY, int cellX, LauncherItem item, int dragAction) {
        LauncherApplication application = LauncherApplication.getInstance();
        Context context = application.getCurrentActivity();

        // Returning here leaves pendingMoves and lastMovePanel untouched, because the merge below
        // has not run yet.
        if (context == null) {
            Logger.warnMessage("Context is null.");
            return;
        }

        // Type 998 is a widget provider, 997 an app shortcut, 995 a deep shortcut, 4 a folder, 0 a shortcut
        if (dragAction == 0 && item.getItemType() == 998) {
            ((MainActivity) context).addWidget(target, (WidgetProviderItem) item);
            // A widget provider with drag action 0 is handed to the activity before the tentative
            // moves are merged.
            return;
        }
        FolderItem sourceFolder = source.getWorkspace();
        // Tentative moves made by tryPlace live in pendingMoves. They are put at the front of the
        // editor's changes here so the following commit persists them together with the drop.
        editor.prependChanges(pendingMoves.getChangeSet());
        // Clearing after prepending means the same moves are never merged twice, and resetting
        // lastMovePanel stops undoMove from acting on moves that now belong to editor.
        pendingMoves.clearChanges();
        lastMovePanel = null;

        // A null target is a drop outside every panel, which is treated as a removal using the
        // same drag action.
        if (target == null) {
            removeItem(source, item, dragAction);
            DragController.getInstance().reset();
        } else if (target.isInFolder()) {
            DragController.getInstance().reset();
            commitAndReset(sourceFolder);

            if (source.getWorkspace() != target.getWorkspace()) {
                DroppedItemReport.send(item, DragController.getInstance().getDropTag(), LauncherUtils.getItemLocation(target));
                DragController.getInstance().clearDropTag();
            }
        } else if (!target.isRegionOccupied(cellX, cellY, item.getSpanX(), item.getSpanY())) {
            // Widget providers, app shortcuts and deep shortcuts are added through the activity
            // instead of editor, so none of these branches commits editor at this point.
            if (item.getItemType() == 998) {
                ((MainActivity) context).addWidget(target, (WidgetProviderItem) item);
            } else if (item.getItemType() == 997) {
                ((MainActivity) context).addAppShortcut(target, (AppShortcut) item);
            } else if (item.getItemType() == 995) {
                ((MainActivity) context).addDeepShortcut(target, (DeepShortcut) item);
            } else {
                editor.placeItem(item, target);

                // placeItem checks whether the target already holds the item, then refreshes it,
                // notifies the drag controller and commits.
                placeItem(target, item, source);
            }

            // Drops back onto the same panel are not reported.
            if (source != target) {
                DroppedItemReport.send(item, DragController.getInstance().getDropTag(), LauncherUtils.getItemLocation(target));
                DragController.getInstance().clearDropTag();
            }
        } else {
            // The region is occupied, so the item at the drop cell decides whether the dragged
            // item joins a folder, forms a new folder or is placed on the panel.
            LauncherItem placedItem = target.getViewableAt(cellX, cellY);
            FolderItem aiFolder;

            // For a dragged shortcut, a folder occupant takes it directly, while a shortcut
            // occupant is replaced by a new folder at the same cell that takes both. Any other
            // occupant leaves the drop without a placement or a commit.
            if (item.getItemType() == 0) {
                // add shortcut to existing folder
                if (placedItem.getItemType() == 4) {
                    placeItem(placedItem, item, source);
                } else if (placedItem.getItemType() == 0) {
                    // The new folder gets the drop cell, so it takes the place of the shortcut
                    // moved into it on the next line.
                    aiFolder = new FolderItem.FolderItemBuilder(null).withCellX(cellX).withCellY(cellY).build();

                    // The folder is placed before the occupant is moved into it, so both edits are
                    // in editor when placeItem commits.
                    editor.placeItem(aiFolder, target);
                    editor.moveIntoFolder(placedItem, aiFolder);

                    placeItem(aiFolder, item, source);
                }
            } else if (item.getItemType() == 997) {
                if (placedItem.getItemType() == 4) {
                    ((MainActivity) context).addAppShortcut(placedItem, (AppShortcut) item);
                } else if (placedItem.getItemType() == 0) {

                    // Same grouping as for shortcuts, except that the activity adds the app
                    // shortcut to the new folder instead of placeItem, so editor is not committed
                    // here.
                    aiFolder = new FolderItem.FolderItemBuilder(null).withCellX(cellX).withCellY(cellY).build();

                    editor.placeItem(aiFolder, target);
                    editor.moveIntoFolder(placedItem, aiFolder);

                    ((MainActivity) context).addAppShortcut(aiFolder, (AppShortcut) item);
                }
            } else if (item.getItemType() == 995) {
                if (placedItem.getItemType() == 4) {
                    ((MainActivity) context).addDeepShortcut(placedItem, (DeepShortcut) item);
                } else if (placedItem.getItemType() == 0) {

                    // Same grouping for a deep shortcut; adding it is again left to the activity.
                    aiFolder = new FolderItem.FolderItemBuilder(null).withCellX(cellX).withCellY(cellY).build();

                    editor.placeItem(aiFolder, target);
                    editor.moveIntoFolder(placedItem, aiFolder);

                    ((MainActivity) context).addDeepShortcut(aiFolder, (DeepShortcut) item);
                }
            } else {
                // add item into existing panel
                placeItem(target, item, source);
            }
        }
    }

    /**
     * Drag action 2 or 4 removes the item from source, 3 calls onDrag on the item with the drag
     * layer's anchor view, and 5 starts an AppCloner for it; other values only commit. Every path
     * commits through commitAndReset except action 2 on a shortcut with an intent, which returns
     * early.
     */
    public void removeItem(GridPanel source, LauncherItem item, int dragAction) {
        final LauncherApplication application = LauncherApplication.getInstance();
        final Context context = application.getCurrentActivity();
        final ShortcutPinner pinner = ShortcutPinner.getInstance();
        // Returning here does no commit and leaves editor and pending state as they were.
        if (context == null) {
            Logger.errorMessage("Unable to delete item, null context.");
            return;
        }

        FolderItem currentFolder = source.getWorkspace();

        if (dragAction != 2 && dragAction != 4) {
            if (dragAction == 3) {
                item.onDrag(((MainActivity) context).getDragLayer().getAnchorView());
            } else if (dragAction == 5) {
                // If editor holds any REMOVE command, the item is first added back to source; then
                // every queued change is discarded before the clone task starts.
                for (ItemCommand com : editor.getChangeSet()) {
                    if (com.getType() == ItemCommand.CommandType.REMOVE) {
                        source.addViewable(item);
                        break;
                    }
                }
                editor.clearChanges();

                pendingRemoveTask = new AppCloner((Shortcut) item, source);
                pendingRemoveTask.cloneApp();
            }
        } else {
            // Type 0 is a shortcut, type 5 a widget
            if (item.getItemType() == 0) {
                final Shortcut toRemove = (Shortcut) item;
                // A non-zero popup widget id is matched against app widget ids in the widgets
                // popup panel, and the first matching widget is removed along with the shortcut.
                if (toRemove.getPopupWidgetId() != 0) {
                    // The matching popup widget is dropped through editor and removed by the
                    // activity before the shortcut itself is handled.
                    GridPanel panel = getWidgetsPopupPanel();

                    // Remove the popup panel widget whose id matches the popup widget id
                    Iterator<LauncherItem> itemIterator = panel.iterator();
                    while (itemIterator.hasNext()) {
                        LauncherItem aiItem = itemIterator.next();

                        WidgetItem widgetItem = (WidgetItem) aiItem;
                        if (widgetItem.getAppWidgetId() == toRemove.getPopupWidgetId()) {
                            editor.dropItem(aiItem, panel);
                            ((MainActivity) context).removeWidget(widgetItem);
                            break;
                        }
                    }
                }

                // With action 2 and an intent, the AppRemover is started and the method returns:
                // the shortcut is not dropped, no removal event is posted and editor is not
                // committed, although a popup widget removal above may already be queued.
                if (dragAction == 2 && toRemove.getIntent() != null) {
                    pendingBadgeTask = new AppRemover(toRemove, source);
                    pendingBadgeTask.deleteApp();
                    return;
                }
            }

            // Dropped from the source panel before the type-specific cleanup, so widgets and
            // pinned shortcuts are released only after they leave the model.
            editor.dropItem(item, source);

            switch (item.getItemType()) {
                case 5:
                    ((MainActivity) context).removeWidget((WidgetItem) item);
                    break;

                case 0:
                    // Unpin the shortcut
                    final Shortcut shortcut = (Shortcut) item;
                    final Intent intent = shortcut.getIntent();
                    // The user handle is looked up from the shortcut's stored serial number so the
                    // shortcut is unpinned for the profile that owns it.
                    final UserManager userManager = (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);

                    // Unpinning needs both a shortcut id and an intent, since the intent supplies
                    // the package name.
                    if (shortcut.getShortcutId() != null && intent != null) {
                        pinner.unpinShortcut(context,
                                intent.getPackage(),
                                shortcut.getShortcutId(),
                                userManager.getUserForSerialNumber(shortcut.getUserSerial()));
                    }
                    break;

                default:
                    break;
            }

            // Notify that the item was removed
            ItemRemovedEvent.post(item, source);
        }

        // Rearranges the folder that source belongs to, if any, and compacts and commits
        // everything queued above.
        commitAndReset(currentFolder);
    }

    // Undoes earlier moves on the last move panel that don't conflict with the new position.
    public void undoMove(GridPanel panel, LauncherItem item, int cellY, int cellX) {
        // Only the panel where tryPlace last displaced items has moves to revert. Any other panel
        // returns without touching pendingMoves.
        if (panel != lastMovePanel) {
            // After a drop or a rollback, lastMovePanel is null, so every call returns here until
            // tryPlaceItem displaces items again.
            return;
        }

        // Collects the changes that stay pending; pendingMoves is given this set once the loop
        // ends.
        ModelChangeSet changesToKeep = new ModelChangeSet();

        // Each change is taken out of pendingMoves as it is visited. Only the ones added to
        // changesToKeep are put back when the loop ends.
        Iterator<ItemCommand> changeIterator = pendingMoves.getChangeSet().iterator();

        while (changeIterator.hasNext()) {
            ItemCommand change = changeIterator.next();
            // Removing through the iterator empties pendingMoves as it goes, so a change that is
            // neither kept nor undone is discarded.
            changeIterator.remove();

            if (!(change instanceof MoveViewableCommand)) {
                changesToKeep.addChange(change); // We can't undo any non-move commands
                Logger.debugMessage("Change not a move. Not undoing, saving though.");
                continue;
            }

            MoveViewableCommand lastMove = (MoveViewableCommand) change;
            // The origin is where the moved item sat before tryPlaceItem displaced it; undoing
            // puts it back there.
            int newX = lastMove.getOrigX(), newY = lastMove.getOrigY();
            int cellWidth, cellHeight;
            LauncherItem toMove = lastMove.getViewable();

            cellWidth = toMove.getSpanX();
            cellHeight = toMove.getSpanY();

            // Keep the move if its origin overlaps the target area.
            tempRect.set(cellX, cellY, cellX + item.getSpanX(), cellY + item.getSpanY());
            // Rect.intersects counts only a real overlap, not shared edges. A 2x1 item dragged to
            // (1,1) covers [1,1,3,2); a 1x1 origin at (2,1) covers [2,1,3,2) and overlaps, so that
            // move is kept, while an origin at (3,1) only touches the edge and can be undone.
            if (tempRect.intersects(newX, newY, newX + cellWidth, newY + cellHeight)) {
                changesToKeep.addChange(lastMove);
                continue;
            }

            // Keep the move if its origin is now occupied by another item.
            HashSet<LauncherItem> occupants = panel.getViewablesIn(newX, newY, cellWidth, cellHeight);

            if (occupants != null) {
                // Without this removal, a moved item whose origin overlaps its current cells would
                // count as blocking its own return.
                occupants.remove(toMove); // Exclude ourselves from regions, of course part of us intersects
            }
            // A null or empty result means the origin is free of other items.
            if (occupants != null && !occupants.isEmpty()) {

                // Undoing this move would overlap another item, so it stays pending.
                changesToKeep.addChange(lastMove);
                continue;
            }

            // The view can be moved back to its original location safely.
            lastMove.undo();

            // Drop the remaining kept changes for this view.
            changesToKeep.removeChangesFor(toMove);
        }

        // Keep the changes that were not undone.
        pendingMoves.setChangeSet(changesToKeep);
    }

    /**
     * Unlike the other pending setters, this one needs no container and leaves pendingContainer
     * unchanged.
     */
    public void setPendingBadgedShortcut(Shortcut pendingShortcut) {
        if (pendingShortcut == null) {
            Log.e(LayoutManager.class.getSimpleName(), "setPendingBadgedShortcut with NULL parameter");
            return;
        } else if (pendingBadgedShortcut != null) {
            Log.w(LayoutManager.class.getSimpleName(), "PendingBadgedShortcut is already set. Overriding.");
        }

        pendingBadgedShortcut = pendingShortcut;
    }

    /**
     * Queues the shortcut through dropItem, resets the drag controller and commits with the
     * panel's folder rearranged.
     */
    public void addShortcutToPanel(Shortcut shortcut, GridPanel targetPanel) {
        editor.dropItem(shortcut, targetPanel);
        DragController.getInstance().reset();
        commitAndReset(targetPanel.getWorkspace());
    }

    /**
     * Drops empty desktop panels that have no hint and renumbers the rest so page indexes match
     * positions. Returns without changes when there is no desktop.
     */
    public void compactPanels(ItemModelEditor model) {
        PanelCollection desktop = getDesktop();
        if (desktop == null) {
            return;
        }
        // Notifications are off while panels are dropped and renumbered, so listeners get one
        // notification at the end instead of one per edit.
        desktop.setNotifyEnabled(false);

        // Without a given editor the shared editor is used and the state is reset afterwards
        boolean commit = false;

        // With no editor given, the shared editor is used and this method commits and resets by
        // itself. Callers passing an editor do that themselves.
        if (model == null) {
            // The shared editor is used here, so the method commits and resets by itself at the
            // end.
            commit = true;
            model = getEditor();
        }

        // Check from right most panel if there are any potential empty panels to remove
        int i = desktop.getChildCount() - 1;
        boolean emptyDetected = false;
        // Walks from the last panel down to index 1. Every panel that is kept sets emptyDetected;
        // the loop leaves i at 0, or at -1 when the desktop has no panels.
        for (; i > 0; i--) {
            GridPanel panel = desktop.getPanel(i);

            // Remove empty panels that have no hint.
            if (panel != null && !panel.isHintEnabled() && panel.getChildCount() == 0) {
                model.dropItem(panel, desktop);
            } else {
                emptyDetected = true;
            }
        }

        // Handle home panel independently as index 0
        if ((i == 0) && emptyDetected) {
            GridPanel panel = desktop.getPanel(0);
            if (panel.getChildCount() == 0 && !panel.isHintEnabled()) {
                model.dropItem(panel, desktop);
            }
        }

        // Rearrange panels so they are in ascending order
        for (i = 0; i < desktop.getChildCount(); i++) {
            GridPanel panel = desktop.getPanel(i);
            if ((panel != null) && panel.getPageIndex() != i) {
                model.removePanel(panel, i);
            }
        }
        // Notification is turned back on before notifyListeners so that this single notification
        // reaches the listeners.
        desktop.setNotifyEnabled(true);
        desktop.notifyListeners();

        // Reset state when the shared editor was used
        if (commit) {
            // Only the commit flag set above leads to resetState; callers that passed their own
            // editor commit it themselves.
            resetState();
        }
    }

    /**
     * A new listener gets onItemChanged for every collection already registered and, once the
     * model is loaded, onModelChanged, so late listeners catch up without waiting for the next
     * change.
     */
    public void addCollectionListener(ModelObserver cl) {
        collectionListeners.add(cl);

        // Dispatch changed to listeners
        for (ContainerType key : ContainerType.values()) {
            if (panelCollections.getItem(key) != null) {
                cl.onItemChanged(key);
            }
        }

        if (isReady()) {

            cl.onModelChanged();
        }
    }

    /**
     * Same catch-up as for collection listeners, using onItemAdded and onRefresh.
     */
    public void addItemListener(ItemListener il) {
        itemListeners.add(il);

        // Dispatch changed to listeners
        for (ContainerType key : ContainerType.values()) {
            if (panelCollections.getItem(key) != null) {
                il.onItemAdded(key);
            }
        }

        if (isReady()) {

            il.onRefresh();
        }
    }

    /**
     * Stores the collection under the key, replacing any earlier one.
     */
    public void setPanelCollection(ContainerType key, PanelCollection collection) {
        PanelCollection pc = getPanelCollection(key);

        // A new key notifies the collection listeners, a replaced one the item listeners.
        boolean isNull = (pc == null);

        panelCollections.addItem(key, collection);

        if (isNull) {
            // Copying to an array lets a listener change the list from inside its callback without
            // breaking the loop.
            ModelObserver[] objects = new ModelObserver[collectionListeners.size()];
            collectionListeners.toArray(objects);
            for (ModelObserver o : objects) {
                o.onItemChanged(key);
            }
        } else {
            ItemListener[] objects = new ItemListener[itemListeners.size()];
            itemListeners.toArray(objects);
            for (ItemListener o : objects) {
                o.onItemAdded(key);
            }
        }
    }

    /**
     * Returns false and keeps the old container only for null; otherwise any earlier container is
     * replaced with a warning.
     */
    public boolean setPendingContainer(ItemBase container) {
        if (container == null) {
            Log.e(LayoutManager.class.getSimpleName(), "setPendingAddContainer with NULL parameter");
            return false;
        }

        if (pendingContainer != null) {
            Log.w(LayoutManager.class.getSimpleName(), "PendingAddContainer is already set.  Overriding.");
        }

        pendingContainer = container;
        return true;
    }

    /**
     * Returns whether toPlace can sit at the given cell on target, displacing occupants if needed
     * and recording their moves in pendingMoves. Each successful displacement sets lastMovePanel
     * to target, which lets later calls and undoMove revert those moves.
     */
    public boolean tryPlaceItem(GridPanel target, LauncherItem toPlace, int currentY, int currentX, int dragEdge, boolean isDragMove, GridPanel currentPanel) {
        // Undo earlier moves that no longer conflict with the new position.
        undoMove(target, toPlace, currentY, currentX);

        // Earlier moves were already reverted above, so a position that does not fit still leaves
        // the model as undoMove set it.
        if (!target.canFit(currentX, currentY, toPlace.getSpanX(), toPlace.getSpanY())) {
            return false;
        }

        // Find the items that occupy the target area
        HashSet<LauncherItem> occupants = target.getViewablesIn(currentX, currentY, toPlace.getSpanX(), toPlace.getSpanY());
        if (occupants != null) {
            occupants.remove(toPlace); // Exclude ourselves from regions, of course part of us intersects
        }

        // A free region succeeds without moving anything or changing lastMovePanel.
        if (occupants == null || occupants.isEmpty()) {
            return true;
        }

        // The placers write their moves straight into pendingMoves' change set, so they are kept
        // pending after a successful placement.
        ModelChangeSet modifiedChangeSet = pendingMoves.getChangeSet();
        // Try to push the occupants away in each of these directions
        int[] offsets = new int[]{dragEdge,
                DragSession.flipDirection(dragEdge),
                DragSession.toAxis(dragEdge),
                DragSession.toSide(dragEdge)};

        // One placer is reused and only its direction changes, trying the drag edge, then its
        // flipped direction, then the axis and side derived from it.
        DirectionalPlacer place = new DirectionalPlacer(target, toPlace, currentY, currentX);
        for (int e : offsets) {
            place.direction = e;
            if (place.tryPlace(occupants, modifiedChangeSet)) {
                lastMovePanel = target;
                return true;
            }
        }

        // MoveHandler is tried only for non-drag moves and only when the last displacement
        // happened on currentPanel.
        if (!isDragMove && lastMovePanel == currentPanel) {
            MoveHandler move = new MoveHandler(target, toPlace, currentY, currentX);
            if (move.tryPlace(occupants, modifiedChangeSet)) {
                lastMovePanel = target;
                return true;
            }
        }

        // The fallback placer runs last; if it fails too, nothing is placed and false is returned.
        FallbackPlacer fallback = new FallbackPlacer(target, toPlace, currentY, currentX);
        if (fallback.tryPlace(occupants, modifiedChangeSet)) {
            lastMovePanel = target;
            return true;
        }
        return false;
    }

    public LauncherItem getItemById(long id) {
        return panelCollections.findItemById(id);
    }

    public void removeCollectionListener(ModelObserver ml) {
        collectionListeners.remove(ml);
    }

    public void removeItemListener(ItemListener il) {
        itemListeners.remove(il);
    }

    /**
     * Sets the flag before notifying, so listeners that call isReady from onModelChanged see true.
     */
    public void markLoaded() {
        isLoaded = true;
        ModelObserver[] objects = new ModelObserver[collectionListeners.size()];
        collectionListeners.toArray(objects);
        for (ModelObserver o : objects)
            o.onModelChanged();
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Ready and loaded are the same flag here.
     */
    public boolean isReady() {
        return isLoaded;
    }

    public GridPanel getAllAppsPanel() {
        return getFirstPanel(ContainerType.ALL_APPS);
    }

    public GridPanel getAllWidgetsPanel() {
        return getFirstPanel(ContainerType.ALL_WIDGETS);
    }

    public PanelCollection getDesktop() {
        return panelCollections.getItem(ContainerType.DESKTOP);
    }

    public PanelCollection getDock() {
        return panelCollections.getItem(ContainerType.DOCK);
    }

    public GridPanel getWidgetsPopupPanel() {
        return getFirstPanel(ContainerType.WIDGETS_POPUP);
    }

    public GridPanel getAllQuickActionsPanel() {
        return getFirstPanel(ContainerType.ALL_QUICK_ACTIONS);
    }

    /**
     * Clears the host view of every widget item in every collection; other item types are
     * untouched.
     */
    public void refreshBadgedItems() {
        panelCollections.visitItems(new ItemProcessor() {
            @Override
            public boolean process(ItemBase item) {
                // Type 5 is a widget
                if (item.getItemType() == 5) {
                    ((WidgetItem) item).clearHostView();
                }

                return false;
            }

            @Override
            public boolean canRepeat() {
                return false;
            }
        });
    }

    /**
     * Only the pending badge task is cancelled; pending items and moves are left as they are.
     */
    public void cancelPendingDrag() {
        cancelPendingBadgeTask();
    }

    /**
     * A separate editor that is not committed by resetState; a caller can pass one to
     * compactPanels and commit it itself.
     */
    public ItemModelEditor createEditor() {
        return new ItemModelEditor();
    }

    public ItemModelEditor getEditor() {
        return editor;
    }

    public void rollbackPendingMoves() {
        // Reverting the tentative moves and clearing lastMovePanel together keeps undoMove from
        // acting on moves that no longer exist.
        pendingMoves.rollback();
        lastMovePanel = null;
    }

    public void resetAll() {
        // Pending tasks are dropped without confirmDisable, unlike cancelPendingBadgeTask. The
        // editor's changes are rolled back before the pending moves, and then the reverted state
        // is committed.
        pendingBadgeTask = null;
        pendingRemoveTask = null;

        editor.rollback();
        rollbackPendingMoves();
        DragController.getInstance().reset();

        // A null folder skips rearranging, but desktop panels are still compacted before the
        // commit.
        commitAndReset(null);
    }

    /**
     * Serializes the desktop collection, posts each of its "panel_collections" rows as an insert
     * operation, and reports the home panel's page index.
     */
    public void saveDesktopPanels() {
        PanelCollection desktop = getDesktop();
        ModelSerializer lm = new ModelSerializer();
        lm.process(desktop);

        List<DatabaseOperation> objects = new ArrayList<>();

        for (ContentValues values : (List<ContentValues>) (List) lm.getRowsByTable().get("panel_collections")) {
            objects.add(new InsertOperation("panel_collections", values));
        }

        AppListUpdateEvent.postApps(objects);

        HomeScreenSelectedReport.send(desktop.getHomePanel().getPageIndex());
    }

    public AppShortcut getPendingShortcut() {
        return pendingShortcut;
    }

    public WidgetProviderItem getPendingWidget() {
        return pendingWidget;
    }

    public ItemBase getPendingContainer() {
        return pendingContainer;
    }

    public Shortcut getPendingBadgedShortcut() {
        return pendingBadgedShortcut;
    }

    public void cancelPendingBadgeTask() {
        // A pending task is confirmed as disabled before the reference is dropped; with none
        // pending this only sets the field to null.
        if (pendingBadgeTask != null) {
            pendingBadgeTask.confirmDisable();
        }
        pendingBadgeTask = null;
    }

    /**
     * Clearing the listener lists does not notify the listeners that are removed.
     */
    public void clearCollectionListeners() {
        collectionListeners.clear();
    }

    public void clearItemListeners() {
        itemListeners.clear();
    }

}
