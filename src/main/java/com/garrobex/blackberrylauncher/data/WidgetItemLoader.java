package com.garrobex.blackberrylauncher.data;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Process;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.events.ItemInfoRemovedEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.IconRequest;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.WidgetProviderItem;
import com.garrobex.blackberrylauncher.items.actions.NoOpListRemover;
import com.garrobex.common.LauncherApplication;
import com.google.common.collect.Lists;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Class that implements data loading for the widget panel
 */
public class WidgetItemLoader extends EmptyDataListener {

    /**
     * Null until caches are first loaded. Each package update replaces it with the panel the
     * update returns.
     */
    private GridPanel widgetItems;
    /**
     * False until the first grid layout arrives. The -1 dimensions below are only read once it is
     * true.
     */
    private boolean ready = false;
    private int availableWidth = -1;
    private int availableHeight = -1;
    private int cellWidth = -1;
    private int cellHeight = -1;

    /**
     * Sizes every item in the panel. Items are cast to WidgetProviderItem, so the list must hold
     * nothing else, and every list built here satisfies that. Does nothing before the first layout
     * or for a null list.
     */
    private void applyWidgetSizes(GridPanel list, Context context) {

        // Don't resize our widgets yet if we aren't ready
        if (list == null || !ready) {
            return;
        }

        // Disable notifications
        list.setNotifyEnabled(false);

        for (LauncherItem item : list) {
            sizeWidget((WidgetProviderItem) item, context);
        }

        // Re-enable notifications
        list.setNotifyEnabled(true);
    }

    private void resizePackageWidgets(GridPanel widgetList, Context context, String packageName) {
        if (widgetList == null || !ready) {
            return;
        }

        // Disable notifications
        widgetList.setNotifyEnabled(false);

        for (LauncherItem item : widgetList) {
            WidgetProviderItem providerItem = (WidgetProviderItem) item;
            // Package names are matched ignoring case here, unlike the exact matches used
            // elsewhere in this class.
            if (packageName.equalsIgnoreCase(providerItem.getProviderInfo().provider.getPackageName())) {
                sizeWidget(providerItem, context);
            }
        }
        // Re-enable notifications
        widgetList.setNotifyEnabled(true);
    }


    /**
     * Example: availableWidth 1080 over 2 columns with 16px left and right padding gives maxWidth
     * 508. A minimum span of 3 cells of 200px wants 600, so the preview is 508 wide.
     * availableHeight 900 less 20px top padding gives maxHeight 880, and 2 cells of 250px want
     * 500, which fits. Integer division truncates, and the column count must be above zero. Null
     * data or context does nothing.
     */
    private void sizeWidget(WidgetProviderItem data, Context context) {
        if (data != null && context != null) {
            /*
            The preview is sized from the widget's own minimum cell span, limited to the
            space available for one widget column.
            */
            AppWidgetProviderInfo providerInfo = data.getProviderInfo();

            //Work out max space available for a widget.
            Resources r = context.getResources();
            int widgetColumns = r.getInteger(R.integer.config_number_of_available_widgets_columns);
            int maxWidth = (availableWidth / widgetColumns)
                    - r.getDimensionPixelSize(R.dimen.app_widget_preview_padding_left)
                    - r.getDimensionPixelSize(R.dimen.app_widget_preview_padding_right);
            int maxHeight = availableHeight
                    - r.getDimensionPixelSize(R.dimen.app_widget_preview_padding_top);

            // Spans come from the provider's minimum size at the current cell size; index 0 is
            // horizontal and 1 is vertical.
            int[] minSpans = LauncherUtils.getMinWidgetCells(context, providerInfo, cellWidth, cellHeight);
            int minSpanX = minSpans[0];
            int minSpanY = minSpans[1];

            //Size the widget, using max space up to size of widget
            int desiredWidth = Math.min(maxWidth, (minSpanX * cellWidth));
            int desiredHeight = Math.min(maxHeight, (minSpanY * cellHeight));

            // The same width and height are passed for both size pairs the request takes.
            data.setPreview(new IconRequest(providerInfo, minSpanX, minSpanY, desiredWidth, desiredHeight, desiredWidth, desiredHeight));

            data.setSpanX(minSpanX);
            data.setSpanY(minSpanY);

            //Set dimensions for display
            data.buildDescription();
        }
    }


    /**
     * True when the catalog has at least one provider whose package matches exactly. A null
     * catalog or name gives false.
     */
    private boolean hasPackageProvider(WidgetProviderCatalog allProviders, String packageName) {
        if (allProviders == null || packageName == null) {
            return false;
        }

        for (AppWidgetProviderInfo info : allProviders) {
            if (packageName.equals(info.provider.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same check as hasPackageProvider but against the panel's current items; non-widget items are
     * skipped.
     */
    private boolean containsPackageWidget(GridPanel widgets, String packageName) {
        if (widgets == null || packageName == null) {
            return false;
        }

        for (LauncherItem item : widgets) {
            if (item instanceof WidgetProviderItem &&
                    packageName.equals(((WidgetProviderItem) item).getProviderInfo().provider.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the whole panel from the catalog for the process user. A provider is listed only when
     * its package has no hidden or suspended app entry for that user. A package with no entries at
     * all counts as unmatched and is listed.
     */
    protected GridPanel buildWidgetList(Context context, AppCache allLoadedApps, WidgetProviderCatalog
            allProviders) {
        PackageManager pm = context.getPackageManager();

        ArrayList<LauncherItem> allWidgets = new ArrayList<>(allProviders.size());
        boolean matched = false;
        UserManager userManager = (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        long myUserSerial = userManager.getSerialNumberForUser(Process.myUserHandle());
        // add all widgets whose package has no hidden or suspended app entry for this user
        for (AppWidgetProviderInfo p : allProviders) {
            // Reset per provider, so one provider's match never carries over to the next.
            matched = false;

            List<AppCache.AppCacheEntry> entities = allLoadedApps.getPackageItems(p.provider.getPackageName(), myUserSerial);
            for (AppCache.AppCacheEntry entity : entities) {
                if (entity.isHiddenOrSuspended()) {
                    matched = true;
                    break;
                }
            }

            if (!matched) {
                // Add it to our list
                allWidgets.add(new WidgetProviderItem.WidgetProviderItemBuilder(p, p.loadLabel(pm)).build());
            }
        }

        // The collator works at PRIMARY strength, so case and accents are ignored: "Clock" and
        // "clock" compare equal. Collections.sort is stable, so equal titles keep catalog order.
        Collections.sort(allWidgets, new WidgetNameComparator());

        GridPanel widgetItems = new GridPanel.Builder()
                .setLayoutPolicy(new NoOpListRemover())
                .build();
        widgetItems.addAll(allWidgets);

        return widgetItems;
    }

    /**
     * Removes the package's items from the given panel in place, then returns a new sorted panel
     * with the catalog's providers for the package added back. The passed panel is left without
     * the package's widgets. A null package name matches nothing, so nothing is removed or added.
     */
    protected GridPanel replacePackageWidgets(Context context, WidgetProviderCatalog allProviders, GridPanel widgetList, String packageName) {
        PackageManager pm = context.getPackageManager();

        // Remove existing widgets for the package from the widget list
        for (Iterator<LauncherItem> iterator = widgetList.iterator(); iterator.hasNext(); ) {
            LauncherItem item = iterator.next();
            if (item instanceof WidgetProviderItem) {
                WidgetProviderItem widget = (WidgetProviderItem) item;
                if (widget.getProviderInfo().provider.getPackageName() != null &&
                        widget.getProviderInfo().provider.getPackageName().equals(packageName)) {
                    iterator.remove();
                }
            }
        }

        // The copy is taken after removal, so the remaining items keep their objects and only the
        // package's items are rebuilt.
        ArrayList<LauncherItem> itemList = Lists.newArrayList(widgetList.iterator());

        // add the package's widgets back into the list
        for (AppWidgetProviderInfo p : allProviders) {
            if (p.provider.getPackageName() != null && p.provider.getPackageName().equals(packageName)) {

                itemList.add(new WidgetProviderItem.WidgetProviderItemBuilder(p, p.loadLabel(pm)).build());
            }
        }

        Collections.sort(itemList, new WidgetNameComparator());

        GridPanel widgetItems = new GridPanel.Builder()
                .setLayoutPolicy(new NoOpListRemover())
                .build();
        widgetItems.addAll(itemList);

        return widgetItems;
    }

    /**
     * If the catalog still has any provider for the package, the panel is returned untouched.
     * Otherwise matching items are removed in place and the same instance is returned.
     */
    protected GridPanel removePackageWidgets(WidgetProviderCatalog allProviders, GridPanel
            widgetList, String packageName) {
        if (hasPackageProvider(allProviders, packageName)) {
            return widgetList;
        }

        // Removing all widgets associated with this package
        for (Iterator<LauncherItem> iterator = widgetList.iterator(); iterator.hasNext(); ) {
            LauncherItem item = iterator.next();
            if (item instanceof WidgetProviderItem) {
                WidgetProviderItem widget = (WidgetProviderItem) item;
                if (widget.getProviderInfo().provider.getPackageName() != null &&
                        widget.getProviderInfo().provider.getPackageName().equals(packageName)) {
                    iterator.remove();
                }
            }
        }
        return widgetList;
    }

    /**
     * Orders items by title with the default locale's collator. It is created per sort, so a
     * locale change applies from the next sort.
     */
    private class WidgetNameComparator implements Comparator {
        private Collator collator;

        public WidgetNameComparator() {
            collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);
        }

        public int compareNames(LauncherItem a, LauncherItem b) {
            return collator.compare(a.getTitle(), b.getTitle());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((LauncherItem) o1, (LauncherItem) o2);
        }
    }

    /**
     * The first call is always taken; later calls only when a dimension differs. Any change
     * resizes the whole panel and posts it.
     */
    @Override
    public void onGridLayoutChanged(Context context, int width, int height, int cellWidth, int cellHeight) {
        if (!ready || cellHeight != this.cellHeight || cellWidth != this.cellWidth || height != availableHeight || width != this.availableWidth) {
            ready = true;

            this.cellHeight = cellHeight;
            this.cellWidth = cellWidth;
            this.availableHeight = height;
            this.availableWidth = width;

            if (widgetItems != null) {
                applyWidgetSizes(widgetItems, context);
                ItemInfoRemovedEvent.post(widgetItems);
            }
        }
    }

    /**
     * The list is built even before the first layout. In that case an empty panel is posted, and
     * the built list waits for onGridLayoutChanged to size and post it.
     */
    @Override
    public void onCachesLoaded(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog) {
        final Context mContext = LauncherApplication.getAppContext();
        widgetItems = buildWidgetList(mContext, appCache, widgetProviderCatalog);

        if (ready) {
            applyWidgetSizes(widgetItems, mContext);
            ItemInfoRemovedEvent.post(widgetItems);
        } else {
            ItemInfoRemovedEvent.post(new GridPanel.Builder()
                    .setLayoutPolicy(new NoOpListRemover())
                    .build());
        }
    }

    @Override
    public void onUserAdded(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog, long serial) {
        onReloadCaches(appCache, widgetProviderCatalog);
    }

    /**
     * Called when a package has become available: adds the catalog's widgets for the package,
     * unless the panel already holds widgets from it, and sends the resulting list to the panel.
     *
     * @param appCache          Updated app cache
     * @param widgetProvider    Updated widget catalogue
     * @param packageName       Package widgets added for
     */
    @Override
    public void onPackageChanged(AppCache appCache, WidgetProviderCatalog widgetProvider, String packageName) {
        updateForPackage(appCache, widgetProvider, packageName, 2);
    }


    /**
     * Updates the panel for a package.
     * <p/>
     * Action 1 (package changed):
     * - if the catalog contains widgets for this package and they're not currently in the list
     * then add them.
     * - if the catalog does not contain widgets for this package and they're in the list, remove them.
     * - otherwise remove them from the list and replace them with those in the catalog.
     * Action 2 (package available): add the catalog's widgets for this package if none are listed.
     * Action 3 (package removed): remove the package's widgets unless the catalog still has providers for it.
     */
    public void updateForPackage(AppCache appCache, WidgetProviderCatalog widgetProvider, String
            packageName, int action) {
        // Package events that arrive before the first layout are dropped.
        final Context mContext = LauncherApplication.getAppContext();

        // Don't process package changes until the grid layout is known
        if (!ready) {
            return;
        }

        switch (action) {
            case 3:
                // Removal needs no resize, since no item of the package is left.
                widgetItems = removePackageWidgets(widgetProvider, widgetItems, packageName);
                ItemInfoRemovedEvent.post(widgetItems);
                break;
            case 2:
                widgetItems = addPackageWidgets(mContext, widgetProvider, widgetItems, packageName);
                resizePackageWidgets(widgetItems, mContext, packageName);
                ItemInfoRemovedEvent.post(widgetItems);
                break;
            case 1:
                // The last branch covers both the package being in the catalog and the panel, and
                // the package being in neither. In the second case, replace removes nothing and
                // adds nothing.
                if (hasPackageProvider(widgetProvider, packageName) && containsPackageWidget(widgetItems, packageName) == false) {
                    // add all providers to list
                    widgetItems = addPackageWidgets(mContext, widgetProvider, widgetItems, packageName);
                } else if (hasPackageProvider(widgetProvider, packageName) == false && containsPackageWidget(widgetItems, packageName)) {
                    // remove all items in list
                    widgetItems = removePackageWidgets(widgetProvider, widgetItems, packageName);
                } else {
                    // remove list items and add all providers
                    widgetItems = replacePackageWidgets(mContext, widgetProvider, widgetItems, packageName);
                }
                // Only the package's own items are resized; the others keep their earlier sizes.
                resizePackageWidgets(widgetItems, mContext, packageName);
                ItemInfoRemovedEvent.post(widgetItems);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPackageUserChanged(AppCache appCache, WidgetProviderCatalog widgetProvider, String packageName, long userId) {
        updateForPackage(appCache, widgetProvider, packageName, 1);
    }

    /**
     * Returns the same panel unchanged when it already has a widget from the package, so a package
     * is never added twice. Otherwise it returns a new sorted panel and leaves the input
     * untouched.
     */
    protected GridPanel addPackageWidgets(Context context, WidgetProviderCatalog
            allProviders, GridPanel widgets, String packageName) {
        PackageManager pm = context.getPackageManager();

        ArrayList<LauncherItem> itemList = Lists.newArrayList(widgets.iterator());

        // check if the list already has this package (we don't want to add a package twice)
        if (containsPackageWidget(widgets, packageName)) {
            return widgets;
        }

        // add the widgets to the list
        for (AppWidgetProviderInfo p : allProviders) {
            if (p.provider.getPackageName() != null && p.provider.getPackageName().equals(packageName)) {
                itemList.add(new WidgetProviderItem.WidgetProviderItemBuilder(p, p.loadLabel(pm)).build());
            }
        }

        Collections.sort(itemList, new WidgetNameComparator());

        GridPanel widgetList = new GridPanel.Builder()
                .setLayoutPolicy(new NoOpListRemover())
                .build();
        widgetList.addAll(itemList);

        return widgetList;
    }

    /**
     * Rebuilds the whole list. Unlike onCachesLoaded, nothing is posted before the first layout.
     */
    @Override
    public void onReloadCaches(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog) {
        final Context mContext = LauncherApplication.getAppContext();
        widgetItems = buildWidgetList(mContext, appCache, widgetProviderCatalog);

        if (ready) {
            applyWidgetSizes(widgetItems, mContext);
            ItemInfoRemovedEvent.post(widgetItems);
        }

    }

    @Override
    public void onPackageRemoved(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog, String packageName, long serial) {
        updateForPackage(appCache, widgetProviderCatalog, packageName, 3);

    }
}
