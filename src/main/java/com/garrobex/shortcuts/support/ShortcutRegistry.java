package com.garrobex.shortcuts.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.os.Process;
import android.os.UserHandle;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shortcut creators on the device: every ACTION_CREATE_SHORTCUT activity and, from API 25, the
 * app shortcuts of every package (group "deeplink"), filed under their package. The launcher's own
 * category pickers form the root of the tree; each lists the creators of its category. Creators of
 * other apps have no category ("_UNASSIGNED_") and are listed by the Other and All pickers; the app
 * shortcuts are listed by the deep-link picker when it is asked for itself, not under the root.
 * A filter's groups ("_UNASSIGNED_", "deeplink") narrow only the leaves of those groups that the
 * asked category does not own; the launcher's own creators pass whatever the groups.
 */
public class ShortcutRegistry {
    private static final String DEEPLINK = "deeplink";
    private static final String UNASSIGNED = "_UNASSIGNED_";

    /** This app's own creators, by class name, to the picker (category) that lists them. */
    private static final Map<String, String> OWN_CATEGORIES = new HashMap<>();

    /** The category pickers are the nested classes of AbstractShortcutCreatorPicker. */
    private static final String PICKER_PREFIX = "com.garrobex.shortcuts.picker.AbstractShortcutCreatorPicker$";

    static {
        OWN_CATEGORIES.put("com.garrobex.shortcuts.creator.VisitBookmarkCreator",
                PICKER_PREFIX + "BrowserShortcutCreatorPicker");
    }

    private final Context context;
    private List<ResolveInfo> pickers = new ArrayList<>();
    private List<Leaf> creators = new ArrayList<>();
    private List<Leaf> deepLinks = new ArrayList<>();

    private static final class Leaf {
        final String group;
        final String packageName;
        final UserHandle user;
        final ComponentName component;
        final ActivityInfo activityInfo;
        final ShortcutInfo shortcutInfo;

        Leaf(String group, String packageName, UserHandle user, ComponentName component,
             ActivityInfo activityInfo, ShortcutInfo shortcutInfo) {
            this.group = group;
            this.packageName = packageName;
            this.user = user;
            this.component = component;
            this.activityInfo = activityInfo;
            this.shortcutInfo = shortcutInfo;
        }

        boolean belongsTo(String packageName, UserHandle user) {
            return (packageName == null || packageName.equals(this.packageName))
                    && (user == null || user.equals(this.user));
        }

        boolean passes(ShortcutCreatorFilter filter, boolean ownCategory) {
            return filter == null
                    || ((ownCategory || filter.groups.isEmpty() || filter.groups.contains(group)
                    || group.startsWith(PICKER_PREFIX))
                    && (filter.components.isEmpty() || filter.components.contains(component)));
        }

        ShortcutCreatorDescriptor toDescriptor() {
            return new ShortcutCreatorDescriptor(component, shortcutInfo != null ? DEEPLINK : "creator",
                    activityInfo, shortcutInfo);
        }
    }

    public ShortcutRegistry(Context context) {
        this.context = context;
        reload();
    }

    /**
     * Reads the creators and app shortcuts again.
     */
    public synchronized void reload() {
        List<ResolveInfo> newPickers = new ArrayList<>();
        List<Leaf> newCreators = new ArrayList<>();
        for (ResolveInfo info : queryCreators(null)) {
            if (isPicker(info.activityInfo)) {
                newPickers.add(info);
            } else {
                newCreators.add(creatorLeaf(info));
            }
        }
        pickers = newPickers;
        creators = newCreators;
        deepLinks = queryDeepLinks(null, Process.myUserHandle());
    }

    /**
     * Reads again the creators and app shortcuts of one package.
     */
    public synchronized void refreshPackage(String packageName) {
        removePackage(packageName, null);
        for (ResolveInfo info : queryCreators(packageName)) {
            if (!isPicker(info.activityInfo)) {
                creators.add(creatorLeaf(info));
            }
        }
        deepLinks.addAll(queryDeepLinks(packageName, Process.myUserHandle()));
    }

    /**
     * Reads again the app shortcuts of the activity's package for the user.
     */
    public synchronized void refreshActivity(ComponentName activity, UserHandle user) {
        List<Leaf> kept = new ArrayList<>();
        for (Leaf leaf : deepLinks) {
            if (!leaf.belongsTo(activity.getPackageName(), user)) {
                kept.add(leaf);
            }
        }
        kept.addAll(queryDeepLinks(activity.getPackageName(), user));
        deepLinks = kept;
    }

    /**
     * Forgets the creators and app shortcuts of a package (of every user when user is null).
     */
    public synchronized void removePackage(String packageName, UserHandle user) {
        creators = without(creators, packageName, user);
        deepLinks = without(deepLinks, packageName, user);
    }

    /**
     * Forgets every creator and app shortcut of the user.
     */
    public synchronized void removeUser(UserHandle user) {
        if (user != null) {
            creators = without(creators, null, user);
            deepLinks = without(deepLinks, null, user);
        }
    }

    /**
     * Reads everything again; the registry holds the launcher's own user, whichever serial is
     * given.
     */
    public void reloadUser(long serial) {
        reload();
    }

    private static List<Leaf> without(List<Leaf> leaves, String packageName, UserHandle user) {
        List<Leaf> kept = new ArrayList<>();
        for (Leaf leaf : leaves) {
            if (!leaf.belongsTo(packageName, user)) {
                kept.add(leaf);
            }
        }
        return kept;
    }

    private List<ResolveInfo> queryCreators(String packageName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    private Leaf creatorLeaf(ResolveInfo info) {
        ActivityInfo activity = info.activityInfo;
        String group = context.getPackageName().equals(activity.packageName)
                ? OWN_CATEGORIES.get(activity.name) : null;
        return new Leaf(group != null ? group : UNASSIGNED, activity.packageName, Process.myUserHandle(),
                new ComponentName(activity.packageName, activity.name), activity, null);
    }

    /**
     * The app shortcuts (API 25 and later) of a package, or of all packages when null.
     */
    private List<Leaf> queryDeepLinks(String packageName, UserHandle user) {
        List<Leaf> found = new ArrayList<>();
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // Only a launcher with the shortcut host permission (the default one) may read them.
        if (user != null && ShortcutPinner.getInstance().canPin(launcherApps)) {
            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
            query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                    | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
            if (packageName != null) {
                query.setPackage(packageName);
            }
            List<ShortcutInfo> shortcuts = null;
            try {
                shortcuts = launcherApps.getShortcuts(query, user);
            } catch (SecurityException | IllegalStateException | UnsupportedOperationException e) {
                // the permission was withdrawn, the user is locked, or the host offers no such query
            }
            if (shortcuts != null) {
                for (ShortcutInfo shortcut : shortcuts) {
                    found.add(new Leaf(DEEPLINK, shortcut.getPackage(), shortcut.getUserHandle(),
                            shortcut.getActivity(), null, shortcut));
                }
            }
        }
        return found;
    }

    private boolean isPicker(ActivityInfo activity) {
        return context.getPackageName().equals(activity.packageName) && activity.name.startsWith(PICKER_PREFIX);
    }

    /**
     * The root of the tree: one node per category picker with the creators it lists.
     */
    public ShortcutCreatorDescriptor getDescriptor(ComponentName component) {
        return getDescriptor(component, (ShortcutCreatorFilter) null);
    }

    /**
     * The root (null component) or the node of a category picker, narrowed by the filter.
     */
    public synchronized ShortcutCreatorDescriptor getDescriptor(ComponentName component, ShortcutCreatorFilter filter) {
        if (component == null) {
            ShortcutCreatorDescriptor root = new ShortcutCreatorDescriptor(null, "root", null, null);
            for (ResolveInfo picker : pickers) {
                root.creators.add(pickerNode(picker, filter, false));
            }
            return root;
        }
        for (ResolveInfo picker : pickers) {
            if (picker.activityInfo.name.equals(component.getClassName())
                    && picker.activityInfo.packageName.equals(component.getPackageName())) {
                return pickerNode(picker, filter, true);
            }
        }
        return null;
    }

    /**
     * The node of a package: its ACTION_CREATE_SHORTCUT activities and its app shortcuts, narrowed
     * by the filter; null when none pass.
     */
    public synchronized ShortcutCreatorDescriptor getDescriptor(String packageName, ShortcutCreatorFilter filter) {
        if (packageName == null) {
            return null;
        }
        ShortcutCreatorDescriptor node = null;
        List<Leaf> all = new ArrayList<>(creators);
        all.addAll(deepLinks);
        for (Leaf leaf : all) {
            if (packageName.equals(leaf.packageName) && !packageName.equals(context.getPackageName())
                    && leaf.passes(filter, false)) {
                if (node == null) {
                    node = new ShortcutCreatorDescriptor(findComponent(packageName), "package", null, null);
                }
                node.creators.add(leaf.toDescriptor());
            }
        }
        return node;
    }

    /**
     * The package's first ACTION_CREATE_SHORTCUT activity, else its launcher activity, else null.
     */
    private ComponentName findComponent(String packageName) {
        for (Leaf leaf : creators) {
            if (packageName.equals(leaf.packageName)) {
                return leaf.component;
            }
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        return launch != null ? launch.getComponent() : null;
    }

    private ShortcutCreatorDescriptor pickerNode(ResolveInfo picker, ShortcutCreatorFilter filter,
                                                 boolean withAppShortcuts) {
        ActivityInfo activity = picker.activityInfo;
        ShortcutCreatorDescriptor node = new ShortcutCreatorDescriptor(
                new ComponentName(activity.packageName, activity.name), "category", activity, null);
        boolean isAll = (PICKER_PREFIX + "AllShortcutCreatorPicker").equals(activity.name);
        boolean isDeepLink = (PICKER_PREFIX + "DeepLinkShortcutCreatorPicker").equals(activity.name);
        boolean isOther = (PICKER_PREFIX + "OtherShortcutCreatorPicker").equals(activity.name);
        for (Leaf leaf : creators) {
            boolean inCategory = isAll || (isOther ? UNASSIGNED.equals(leaf.group) : activity.name.equals(leaf.group));
            if (inCategory && leaf.passes(filter, !isAll)) {
                node.creators.add(leaf.toDescriptor());
            }
        }
        if (isDeepLink && withAppShortcuts) {
            for (Leaf leaf : deepLinks) {
                if (leaf.passes(filter, true)) {
                    node.creators.add(leaf.toDescriptor());
                }
            }
        }
        return node;
    }
}
