/*
 * Builds the list of picker rows for one component and filter on the loader's background thread.
 * loadItems first reloads the shortcut registry. On API 25 or later it then builds a grouped list
 * from the registry's descriptor tree, and otherwise a flat list. In the grouped list, each
 * launcher activity of the current user whose package has a descriptor gets a header with the app
 * label followed by its creators, and deeplink creators found with a copy of the filter come
 * after. When the component is the all-creators picker, these groups are collected by label and
 * emitted in sorted label order.
 */
package com.garrobex.shortcuts.picker.items;

import android.content.AsyncTaskLoader;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Process;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.picker.AbstractShortcutCreatorPicker;
import com.garrobex.shortcuts.support.ShortcutCreatorDescriptor;
import com.garrobex.shortcuts.support.ShortcutCreatorFilter;
import com.garrobex.shortcuts.support.ShortcutPinner;
import com.garrobex.shortcuts.support.ShortcutRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class PickerLoader extends AsyncTaskLoader<List<PickerItem>> {
    /**
     * 0 selects the flat list and 1 the grouped list; the value is fixed at construction from the
     * API level.
     */
    private final int mode;
    private final ShortcutRegistry shortcutRegistry = LauncherApplication.getInstance().shortcutRegistry;
    private final ComponentName component;
    private final ShortcutCreatorFilter filter;

    public PickerLoader(Context context, ComponentName component, ShortcutCreatorFilter filter) {
        super(context);
        this.component = component;
        this.filter = filter;
        if (LauncherUtils.atLeastApi25) {
            // Grouped list.
            mode = 1;
        } else {
            // Flat list.
            mode = 0;
        }
    }

    private List<PickerItem> buildGroupedList(final List<PickerItem> items) {

        // Extract the list of apps, grouped by package and label.
        final LauncherApps launcher = (LauncherApps) LauncherApplication.getAppContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);
        final ShortcutPinner pinner = ShortcutPinner.getInstance();
        List<LauncherActivityInfo> ql = null;
        // Compares against the all-creators picker class in this app's own package. Only in that
        // case are activities taken from every package instead of just the component's, and groups
        // sorted by label.
        boolean isAll = component.equals(new ComponentName(LauncherApplication.getAppContext().getPackageName(),
                AbstractShortcutCreatorPicker.AllShortcutCreatorPicker.class.getName()));
        // Stays null outside the all-creators case, and the code below checks that null to append
        // rows straight to items.
        TreeMap<String, List<PickerItem>> labelGroups = null;
        if (isAll) {
            ql = launcher.getActivityList(null, Process.myUserHandle());
            labelGroups = new TreeMap<>();
        } else {
            ql = launcher.getActivityList(component.getPackageName(), Process.myUserHandle());
        }

        // Activities come only from Process.myUserHandle, so other profiles are not listed.
        for (LauncherActivityInfo i : ql) {
            // Map back from app shortcut manager graph to target lookup packages.
            ComponentName targetPackage = i.getComponentName();
            if (targetPackage == null) {
                continue;
            }
            // The descriptor is looked up by the package name ShortcutPinner gives for the
            // activity's component; an activity with no descriptor adds no header.
            final ShortcutCreatorDescriptor creatorDescriptor = shortcutRegistry.getDescriptor(
                    pinner.getPackageName(targetPackage), filter);
            if (creatorDescriptor == null) {
                continue;
            }
            List<PickerItem> group = new ArrayList<PickerItem>();
            group.add(new HeaderItem(getContext(), i.getLabel().toString()));
            if (labelGroups != null) {
                // Keyed by label, so in the all-creators case a later app with the same label
                // replaces the earlier group.
                labelGroups.put(i.getLabel().toString(), group);
            } else {
                // The header goes into the list, and the creators follow it there.
                items.addAll(group);
                // From here the loop appends creators straight into items, right after the header
                // just added.
                group = items;
            }
            for (ShortcutCreatorDescriptor d : creatorDescriptor.creators) {
                addItem(group, d);
            }
        }

        // Copy the filter without the unassigned group and add the deeplink group.
        final ShortcutCreatorFilter deepFilter;
        // Copies every component and every group except "_UNASSIGNED_"; with no filter the copy
        // starts empty. Either way "deeplink" is then added, so the lookup below always includes
        // that group.
        if (filter != null) {
            deepFilter = new ShortcutCreatorFilter();
            for (ComponentName component : filter.components) {
                deepFilter.addComponents(component);
            }
            for (String group : filter.groups) {
                if (group.equals("_UNASSIGNED_")) {
                    continue;
                }
                deepFilter.addGroups(group);
            }
        } else {
            deepFilter = new ShortcutCreatorFilter();
        }
        deepFilter.addGroups("deeplink");

        final ShortcutCreatorDescriptor creatorDescriptor = shortcutRegistry.getDescriptor(
                component, deepFilter);

        if (creatorDescriptor != null) {
            for (ShortcutCreatorDescriptor d : creatorDescriptor.creators) {
                // A descriptor with children becomes a CreatorHeaderItem followed by its children;
                // one without children becomes a single item.
                if (d.creators.size() > 0) {
                    List<PickerItem> group = new ArrayList<PickerItem>();
                    group.add(new CreatorHeaderItem(getContext(), d));
                    if (labelGroups != null) {
                        // Deeplink groups share the label map with the app groups and are put
                        // later, so a deeplink label equal to an app label replaces that app's
                        // group.
                        labelGroups.put(d.getLabel(LauncherApplication.getAppContext().getPackageManager()), group);
                    } else {
                        // The header goes into the list, and the children follow it there.
                        items.addAll(group);
                        group = items;
                    }
                    for (ShortcutCreatorDescriptor d2 : d.creators) {
                        addItem(group, d2);
                    }
                } else {
                    // A flat item.
                    if (labelGroups != null) {
                        List<PickerItem> group = new ArrayList<PickerItem>();
                        addItem(group, d);
                        labelGroups.put(d.getLabel(LauncherApplication.getAppContext().getPackageManager()), group);
                    } else {
                        addItem(items, d);
                    }
                }
            }
        }

        if (labelGroups != null) {
            // TreeMap iterates keys in String order, which is case-sensitive: labels "Zoom",
            // "Camera" and "alarm" are emitted as Camera, Zoom, alarm, because uppercase letters
            // sort before lowercase.
            for (String label : labelGroups.keySet()) {
                List<PickerItem> group = labelGroups.get(label);
                items.addAll(group);
            }
        }

        return items;
    }

    /**
     * Type "deeplink" yields a DeepLinkShortcutItem and every other type a ShortcutCreatorItem;
     * neither gets extras.
     */
    private void addItem(final List<PickerItem> items, ShortcutCreatorDescriptor d) {
        switch (d.type) {
            case "deeplink":
                items.add(new DeepLinkShortcutItem(getContext(), d));
                break;
            default:
                items.add(new ShortcutCreatorItem(getContext(), d));
        }
    }

    /**
     * Walks one level of children under the component's descriptor. A child with its own children
     * becomes a header followed by them, and a leaf becomes a single item; deeper levels are not
     * expanded.
     */
    private void buildFlatList(final List<PickerItem> items) {
        final ShortcutCreatorDescriptor creatorDescriptor = shortcutRegistry.getDescriptor(
                component, filter);

        if (creatorDescriptor != null) {
            for (ShortcutCreatorDescriptor d : creatorDescriptor.creators) {
                if (d.creators.size() > 0) {
                    items.add(new CreatorHeaderItem(getContext(), d));
                    for (ShortcutCreatorDescriptor d2 : d.creators) {
                        addItem(items, d2);
                    }
                } else {
                    addItem(items, d);
                }
            }
        }
    }

    public List<PickerItem> loadItems() {
        ArrayList<PickerItem> items = new ArrayList<>();

        // Reload upstream shortcut data in the background to ensure it's completely up to date.
        shortcutRegistry.reload();

        // Any other mode value would return an empty list, but the constructor only sets 0 or 1.
        switch (mode) {
            case 0:
                // Show a list of shortcut creators, with no grouping.
                buildFlatList(items);
                break;
            case 1:
                // Show a list of shortcut creators, grouped by package, then grouped by label.
                buildGroupedList(items);
                break;
        }

        return items;
    }

    @Override
    public List<PickerItem> loadInBackground() {
        return loadItems();
    }
}
