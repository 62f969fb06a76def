package com.garrobex.blackberrylauncher.data;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserManager;
import android.util.Pair;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.WidgetIdAllocator;
import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.actions.IntentLaunchAction;
import com.garrobex.blackberrylauncher.items.actions.ToastAction;
import com.garrobex.blackberrylauncher.items.actions.ViewableCleanup;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Walks an item tree and prunes items that fail verification, recording them in removedItems.
 * Folders of under two items are replaced by their last item, which is recorded in folderInfos.
 * setPendingPackages must be called before verify, because shortcut checks read that map directly.
 */
public class ItemVerifier
{
    public static final String LOG_TAG = "VerifyPackages";

    private AppCache appRegistry;
    private List<ItemBase> removedItems;
    private List<ItemBase> folderInfos;
    private Map<String, Pair<Bitmap, String>> pendingPackages;

    private Context context;
    private UserManager userManager;

    public ItemVerifier(AppCache registry)
    {
        context = LauncherApplication.getContext();

        appRegistry = registry;
        removedItems = new ArrayList<>();
        folderInfos = new ArrayList<>();
        userManager = (UserManager) context.getSystemService(android.content.Context.USER_SERVICE);
    }

    /**
     * Returns the live list. It keeps growing across verify calls because nothing here clears it.
     */
    public List<ItemBase> getRemovedItems()
    {
        return removedItems;
    }

    /**
     * A null root is ignored. The root itself is never removed, even when its own check fails;
     * only descendants are pruned.
     */
    public void verify(ItemBase root, int numRows, int numCols)
    {
        if (root != null)
        {
            verifyItem(root, numRows, numCols);
        }
    }

    /**
     * Binds a reserved widget to a fresh id for the widget's profile. When binding is refused, the
     * id goes back to the allocator so it does not leak, and the widget keeps its previous id.
     */
    private void bindPromiseWidget(WidgetItem widget)
    {
        WidgetIdAllocator registry = LauncherApplication.getInstance().getWidgetIdAllocator();
        int appWidgetId = registry.allocateAppWidgetId();

        UserManager userService = (UserManager) context.getSystemService(Context.USER_SERVICE);

        if (AppWidgetManager.getInstance(LauncherApplication.getContext()).bindAppWidgetIdIfAllowed(appWidgetId,
                userService.getUserForSerialNumber(widget.getProfileId()),
                widget.getComponentName(), null))
        {
            widget.setAppWidgetId(appWidgetId);
        }
        else
        {
            registry.deleteAppWidgetId(appWidgetId);
        }
    }

    /**
     * Returns false when the caller should remove the shortcut. True keeps it, possibly with an
     * updated title, icon, intent or click action.
     */
    private boolean verifyShortcut(Shortcut shortcut, int numRows, int numCols)
    {
        // Shortcut whose intent points at a component
        if (null != shortcut.getIntent() && null != shortcut.getIntent().getComponent())
        {
            // A package still pending install whose component is not yet available is locked and
            // shown as a placeholder. It is kept without running the resolution checks below,
            // which could otherwise remove it.
            if (pendingPackages.containsKey(shortcut.getIntent().getComponent().getPackageName()) &&
                    !appRegistry.isAvailable(shortcut.getIntent().getComponent(), shortcut.getUserSerial()))
            {
                shortcut.setLocked(true);

                Pair<Bitmap, String> attrs = pendingPackages.get(shortcut.getIntent().getComponent().getPackageName());

                // pick any name set already
                if (null != attrs.second)
                {
                    // use has set name, use it
                    shortcut.setTitle(attrs.second);
                }
                else if (null == shortcut.getTitle())
                {
                    // no name set anywhere, use default name
                    shortcut.setTitle(LauncherApplication.getContext().getString(R.string.auto_install_pending));
                }

                // pick any icon set already
                if (null != attrs.first)
                {
                    // use has set icon, use it
                    shortcut.setIcon(IconUtils.createThemedIcon(attrs.first, false));
                    // Only a supplied pending icon makes the shortcut selectable; the fallback
                    // icon path below does not.
                    shortcut.setIconDefault(true);
                    shortcut.setSelectable(true);
                }
                else if (null == shortcut.getDefaultIcon())
                {
                    // no icon set anywhere, use default icon
                    shortcut.setIcon(IconUtils.createThemedIcon(IconUtils
                        .createNormalizedIcon(LauncherApplication.getContext().getPackageManager().getDefaultActivityIcon(),
                                context), false));
                    shortcut.setIconDefault(true);
                }
                // Tapping a locked placeholder shows a toast instead of launching an app that is
                // not installed yet.
                shortcut.setClickAction(new ToastAction(R.string.auto_install_pending_start_message));
                return true;
            }

            // A locked shortcut is checked again on every pass. It unlocks once its component is
            // available, and it stays unchanged while it is neither available nor pending.
            if (shortcut.isLocked())
            {
                // possibly unlocked
                if (appRegistry.isAvailable(shortcut.getIntent().getComponent(), shortcut.getUserSerial()))
                {
                    // unlocked! reset everything
                    shortcut.setLocked(false);
                    // Clearing these lets the missing-title check further down refill them from
                    // the installed app.
                    shortcut.setIcon((Drawable) null);
                    shortcut.setTitle((String) null);
                    shortcut.setDescription(null);
                    shortcut.setClickAction(new IntentLaunchAction(shortcut.getIntent(), shortcut.getUserSerial()));
                }
                else if (pendingPackages.containsKey(shortcut.getIntent().getComponent().getPackageName()) == false)
                {
                    // not pending either - keep the shortcut
                    
                    Logger.infoMessage("Skip deleting promise shortcut: " + shortcut.getIntent().getComponent().getPackageName());
                    return true;
                }
            }

            /*
             * Dimmed items (apps on external storage): flag them as pending while the app
             * is not available.
             */
            if (shortcut.isDimmed())
            {
                ComponentName componentName = shortcut.getIntent().getComponent();
                // Checked against the serial of the calling process's user. While the app is
                // unavailable, the shortcut is kept and marked pending install.
                if (appRegistry.isAvailable(componentName, userManager.getSerialNumberForUser(android.os.Process.myUserHandle())) == false)
                {
                    Logger.debugMessage("App on SD card not available: " + shortcut.getIntent());
                    shortcut.setPendingInstall(true);
                    return true;
                }
                else
                {
                    shortcut.setPendingInstall(false);
                    shortcut.setClickAction(new IntentLaunchAction(shortcut.getIntent(), shortcut.getUserSerial()));
                }
            }
            else
            {
                // This list serves both the alias lookup below and the existence check for
                // shortcuts that already have an icon and title.
                List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(shortcut.getIntent(),
                    PackageManager.MATCH_ALL);

                // Be sure that the shortcut item does not have an empty icon or no label.
                if (shortcut.getDefaultIcon() == null || shortcut.getTitle() == null)
                {
                    // Only ACTION_MAIN and ACTION_VIEW shortcuts are repaired. Any other action,
                    // or no action, removes the shortcut.
                    if (shortcut.getIntent().getAction() == null ||
                            (!shortcut.getIntent().getAction().equals(Intent.ACTION_MAIN) && !shortcut.getIntent().getAction()
                                .equals(Intent.ACTION_VIEW)))
                    {
                        Logger.debugMessage("Not sure what to do with this thing: " + shortcut.getIntent());
                        return false;
                    }

                    boolean resolved = false;

                    // Retrieve the info from the app registry first.
                    AppCache.AppCacheEntry entry = appRegistry.getEntry(shortcut.getIntent().getComponent(), shortcut.getUserSerial());

                    // The app cache takes priority. The resolved activity list is consulted only
                    // when the cache has no entry for this component and user.
                    if (entry != null)
                    {
                        resolved = true;
                        // No icon on the shortcut yet: load it
                        if (shortcut.getDefaultIcon() == null)
                        {
                            Drawable icon = IconManager.getInstance().getIcon(shortcut.getIntent().getComponent(),
                                shortcut.getUserSerial());
                            // Bitmap icons are rewrapped as launcher icon drawables; any other
                            // drawable, or null, is passed on as is.
                            if (null != icon && icon instanceof BitmapDrawable)
                            {
                                icon = IconUtils.bitmapToIconDrawable(((BitmapDrawable) icon).getBitmap(), context);
                            }
                            shortcut.setIconOverride(icon);
                        }

                        if (shortcut.getTitle() == null)
                        {
                            shortcut.setTitle(entry.getTitle());
                        }

                        if (shortcut.getDescription() == null)
                        {
                            shortcut.setDescription(entry.getDescription());
                        }
                    }
                    else if (resolveInfoList != null && resolveInfoList.size() > 0)
                    {
                        for (ResolveInfo info : resolveInfoList)
                        {
                            // Only activity-alias entries count: they must carry a targetActivity
                            // and belong to the shortcut's package.
                            if (info == null ||
                                    info.activityInfo == null ||
                                    info.activityInfo.targetActivity == null ||
                                    info.activityInfo.name == null ||
                                    info.activityInfo.packageName == null ||
                                    !info.activityInfo.packageName.equals(shortcut.getPackageName()))
                            {
                                continue;
                            }

                            ComponentName alias = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                            ComponentName intentComp = shortcut.getIntent().getComponent();

                            // Matches when the alias itself is the shortcut's component. The
                            // intent is then rewritten to the alias's target activity, so the
                            // stored shortcut points at the real activity.
                            if (alias.equals(intentComp))
                            {
                                ActivityInfo info2 = info.activityInfo;

                                // No icon on the shortcut yet: load it
                                if (shortcut.getDefaultIcon() == null)
                                {
                                    Drawable icon =
                                        IconManager.getInstance().getIcon(intentComp, shortcut.getUserSerial());
                                    if (null != icon && icon instanceof BitmapDrawable)
                                    {
                                        icon = IconUtils.bitmapToIconDrawable(((BitmapDrawable) icon).getBitmap(), context);
                                    }
                                    shortcut.setIconOverride(icon);
                                }

                                // A null label becomes an empty string. Title and description are
                                // then non-null, so this path does not look them up again.
                                String label = (String) info2.loadLabel(context.getPackageManager());
                                if (label == null)
                                {
                                    label = "";
                                }

                                if (shortcut.getTitle() == null)
                                {
                                    shortcut.setTitle(label);
                                }

                                if (shortcut.getDescription() == null)
                                {
                                    shortcut.setDescription(label);
                                }

                                resolved = true;

                                // Point the intent at the alias's target activity.
                                String classname = info.activityInfo.targetActivity;
                                Logger.debugMessage("This shortcut has a alias activity: " + shortcut.getIntent() + ", and update it to the target activiy " + classname);
                                shortcut.getIntent().setClassName(info.activityInfo.packageName, classname);
                            }
                        }
                    }

                    // Neither the cache nor an alias match supplied the data, so the shortcut is
                    // removed.
                    if (!resolved)
                    {
                        Logger
                            .warnMessage("Removing shortcut. Intent null or ACTION_MAIN; couldn't resolve intent for package: " +
                                    shortcut.getIntent());
                        return false;
                    }
                }
                else
                {
                    // The shortcut already has an icon and a title. It survives only if its intent
                    // still resolves to at least one activity.
                    if (resolveInfoList.isEmpty())
                    {
                        Logger
                            .warnMessage("Removing shortcut. Intent not NULL and is NOT ACTION_MAIN. Couldn't resolve intent: " +
                                    shortcut.getIntent().getAction() + " for package " + shortcut.getIntent());
                        return false;
                    }
                }
            }

            // The popup widget id, cast to int, is looked up as an app widget id. A non-zero value
            // with priority 0 is left alone while a widget with that id exists. Otherwise
            // searchById(0) runs, and priority is also reset to 0 when that first condition did
            // not hold.
            if ((int) shortcut.getPopupWidgetId() != 0 && shortcut.getPriority() == 0)
            {
                if (AppWidgetManager.getInstance(context).getAppWidgetInfo((int) shortcut.getPopupWidgetId()) == null)
                {
                    shortcut.setPopupWidgetId(0);
                }
            }
            else
            {
                shortcut.setPopupWidgetId(0);
                shortcut.setPriority(0);
            }

            // set refresher component for internal use
            shortcut.setRefresher(new ViewableCleanup(shortcut));

            return true;
        }
        else if (shortcut.getDefaultIcon() != null && shortcut.hasIconOverride())
        {
            // Try to load the icon again.
            Drawable bitmapIcon = IconManager.getInstance()
                .getCachedIcon(shortcut.getId(), shortcut.getDefaultIcon());

            // The intent has no component here; the reloaded bitmap is rewrapped as in the
            // component path.
            if (null != bitmapIcon && bitmapIcon instanceof BitmapDrawable)
            {
                bitmapIcon = IconUtils.bitmapToIconDrawable(((BitmapDrawable) bitmapIcon).getBitmap(), context);
            }

            shortcut.setIconOverride(bitmapIcon);

            // if this is a package shortcut - we can make sure the state of that is OK
            if (shortcut.getIntent() != null && shortcut.getIntent().getPackage() != null)
            {
                // The shortcut package is cleared before re-verifying, so the recursive
                // verifyShortcut cannot re-enter this package branch. If the package is not
                // installed, the shortcut is kept unchanged.
                PackageManager packManager = null;
                PackageInfo packageInfo = null;
                try
                {
                    packManager = context.getPackageManager();
                    packageInfo = packManager.getPackageInfo(shortcut.getIntent().getPackage(), PackageManager.GET_ACTIVITIES);

                    // the package is installed: refresh the shortcut from it
                    shortcut.getIntent().setPackage(null);

                    return verifyPackageShortcut(packageInfo.packageName, shortcut, numRows, numCols);
                }
                catch (PackageManager.NameNotFoundException ex)
                {
                    // package is not installed (removable storage?)
                    return true;
                }
            }
        }

        // Item without a default icon and without a title: resolve it.
        else if (shortcut.getDefaultIcon() == null && (shortcut.getTitle() == null || shortcut.getTitle().length() == 0))
        {
            // A shortcut with neither an icon nor a title is rebuilt from the package its intent
            // resolves to. If nothing resolves, it is removed.
            ResolveInfo info = LauncherUtils.resolveIntentActivity(context, shortcut.getIntent());
            if (info != null)
            {
                return verifyPackageShortcut(info.activityInfo.packageName, shortcut, numRows, numCols);
            }
            else
            {
                Logger.warnMessage("Verify could not resolve shortcut for intent: " + shortcut.getIntent().toString());
                return false;
            }
        }

        return true;
    }

    /**
     * Reserved widgets are bound and always kept. Otherwise an id of 0 is treated as invalid and
     * the widget is removed.
     */
    private boolean verifyWidget(WidgetItem widget, int numRows, int numCols)
    {
        int appWidgetId = widget.getAppWidgetId();

        if (widget.isReserved())
        {
            Logger.infoMessage("Promise Widget " + widget.getComponentName().flattenToString() + " processed.");
            bindPromiseWidget(widget);
            return true;
        }

        if (appWidgetId == 0)
        {
            Logger.errorMessage("Found invalid app widget id for: " + widget.getComponentName().getPackageName());
            return false;
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        // Only widgets with initial cell Y 0 are checked against AppWidgetManager. A missing
        // provider resets the id to 0 and removes the widget; otherwise the provider's label
        // becomes the title.
        if (widget.getInitialCellY() == 0)
        {
            AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(appWidgetId);

            if (info == null)
            {
                // We can not find widget match this appWidgetId
                widget.setAppWidgetId(0);
                return false;
            }

            CharSequence widgetLabel = info.loadLabel(context.getPackageManager());

            widget.setTitle(widgetLabel.toString());
        }

        return true;
    }

    /**
     * Rebuilds a shortcut from the package's launch intent, and removes it when there is none.
     * With a cache entry, the intent and dimmed state come from that entry, and title and icon are
     * cleared so verifyShortcut refills them. Without an entry, the shortcut is verified again
     * unchanged.
     */
    private boolean verifyPackageShortcut(String packageName, Shortcut shortcut, int numRows, int numCols)
    {
        Intent launcherActivity = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (launcherActivity == null)
        {
            Logger.warnMessage("Verify has null intent for package: " + packageName);
            return false;
        }
        else
        {
            AppCache.AppCacheEntry entry = appRegistry.getEntry(launcherActivity.getComponent(), shortcut.getUserSerial());

            if (entry != null)
            {
                shortcut.setIntent(entry.getIntent());
                shortcut.setDimmed(entry.isDimmed());
                shortcut.setTitle((String) null);
                shortcut.setIcon((Drawable) null);
            }
        }

        return verifyShortcut(shortcut, numRows, numCols);
    }

    /**
     * Takes child i off a grid panel (a viewable) or a panel collection (a panel).
     */
    private static void removeChild(ItemBase item, int i)
    {
        ItemBase child = item.getChild(i);
        if (item instanceof GridPanel)
        {
            ((GridPanel) item).removeViewable((LauncherItem) child);
        }
        else if (item instanceof PanelCollection)
        {
            ((PanelCollection) item).removePanel((GridPanel) child);
        }
    }

    /**
     * Type 0 is checked as a Shortcut and type 5 as a WidgetItem. Anything else, including type 4
     * folders, is handled as a container. Folders pass the desktop row and column counts down to
     * their children.
     */
    private boolean verifyItem(ItemBase item, int numRows, int numCols)
    {
        if (item.getItemType() == 0)
        {
            return verifyShortcut((Shortcut) item, numRows, numCols);
        }
        else if (item.getItemType() == 5)
        {
            return verifyWidget((WidgetItem) item, numRows, numCols);
        }
        else if (item.getItemType() == 4)
        {
            numRows = context.getResources().getInteger(R.integer.config_number_of_desktop_rows);
            numCols = context.getResources().getInteger(R.integer.config_number_of_desktop_columns);
        }

        // Walking from last to first keeps unvisited indices stable when removeChild(i) shifts the
        // list. Each failed child is recorded before it is removed.
        for (int i = item.getChildCount() - 1; i >= 0; i--)
        {
            if (verifyItem(item.getChild(i), numRows, numCols) == false)
            {
                removedItems.add(item.getChild(i));
                removeChild(item, i);
            }
        }

        // After pruning, a folder of under two items with no last item is removed by returning
        // false. Otherwise its last item takes the folder's cell and replaces the folder in the
        // parent GridPanel. Without a parent, nothing is replaced and the folder is kept.
        if (item.getItemType() == 4)
        {
            FolderItem folder = (FolderItem) item;
            if (!folder.holdsSeveralItems())
            {
                // Ok, so here we are going to try to get the one item that was left.
                // If we could get that item then we'll replace the folder with that item.
                LauncherItem lastItem = folder.getLastItem();

                // If there's no last item there was probably an empty folder.
                if (lastItem == null)
                {
                    Logger.debugMessage("Removing empty folder.");
                    return false;
                }
                else
                {
                    // Set the cell y and cell x for the item we're going to promote.
                    lastItem.setCellY(folder.getCellY());
                    lastItem.setCellX(folder.getCellX());

                    GridPanel root = (GridPanel) folder.getParent();
                    if (root != null)
                    {
                        // Remove the old folder item.
                        root.removeViewable(folder);

                        // Add the promotion item.
                        root.addViewable(lastItem);

                        // Note the removed folder and the promoted item.
                        removedItems.add(folder);
                        folderInfos.add(lastItem);
                    }
                }
            }
            else
            {
                // Folders with two or more items are kept and resized after pruning.
                folder.adjustDimensions();
            }
        }

        return true;
    }

    /**
     * Keys are package names. Each value holds an optional icon bitmap (first) and title (second).
     * Either may be null, which falls back to the shortcut's own value or a default.
     */
    public void setPendingPackages(Map<String, Pair<Bitmap, String>> pendingPackages)
    {
        this.pendingPackages = pendingPackages;
    }

    /**
     * Items promoted out of collapsed folders, accumulated across verify calls.
     */
    public List<ItemBase> getFolderInfos()
    {
        return folderInfos;
    }
}
