/*
 * Turns the entries of an AppCache into launcher shortcut items, sorts them by the current sort
 * mode and posts them as a GridPanel through ItemInfoEvent. Built items persist in itemsById
 * between calls. A call with package names removes and rebuilds only those packages' items; a null
 * or empty package list clears the map and rebuilds everything. reloadAll keeps the existing
 * items, refreshes their weights from the cache and sorts them again. Most cache callbacks go
 * through the three-argument onCachesLoaded, which builds, posts and then saves frecencies to the
 * database.
 */
package com.garrobex.blackberrylauncher.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserManager;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.events.ItemInfoEvent;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.ShortcutItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.actions.NoOpListRemover;
import com.garrobex.blackberrylauncher.items.actions.PreparedItemFactory;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.database.LauncherDatabaseHelper;
import com.garrobex.common.Logger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AllAppsModel extends EmptyDataListener {
    /**
     * Built items keyed by item id (the cache entry's sort key); it survives partial rebuilds and
     * is replaced by a new map on a full rebuild.
     */
    LongSparseArray<LauncherItem> itemsById;

    /**
     * Scratch icon for the entry being built, kept in a field so the Runnable in buildItems can
     * assign it; rescaleIcon replaces it in place.
     */
    Drawable icon;

    /**
     * Selects the arrangement in sortItems (0 to 4; any other value leaves the order unchanged)
     * and is also passed to GridPanel as its layout type.
     */
    private int sortMode;
    private final LauncherPreferences settings;

    /**
     * Serial number of the user profile this process runs in; the comparators use it to rank this
     * profile's items ahead of other profiles.
     */
    private final long userSerial;

    /**
     * The sort mode is read from preferences only here; afterwards it changes only through
     * onUserRemoved, which also writes it back.
     */
    public AllAppsModel() {
        Context ctx = LauncherApplication.getContext();

        settings = LauncherPreferences.getInstance(ctx);
        sortMode = settings.getAllAppsSortingType();
        UserManager userManager = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
        userSerial = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
        itemsById = new LongSparseArray<>();
    }

    /**
     * Example: with appContextSerial 0, first 10 and second 0, Long.compare gives 1 and second
     * matches the current profile, so the result stays 1 and second goes first. With 10 and 11,
     * neither matches, so plain numeric order (-1) is kept. Equal serials give 0.
     */
    protected static int compareByProfile(long appContextSerial, Shortcut first, Shortcut second) {
        long firstSerial = first.getUserSerial();
        long secondSerial = second.getUserSerial();

        // When the serials differ, the item of the current profile goes first
        int result = Long.compare(firstSerial, secondSerial);

        if (result != 0) {
            if (firstSerial == appContextSerial) {
                result = -1;
            } else if (secondSerial == appContextSerial) {
                result = 1;
            }
        }

        return result;
    }

    /**
     * Compares package names with String.compareTo, which is char-by-char and case-sensitive;
     * AlphabeticalComparator uses it as its final tie-break.
     */
    protected static int compareByTitle(Shortcut first, Shortcut second) {
        return first.getPackageName().compareTo(second.getPackageName());
    }

    /**
     * LongSparseArray keeps its keys in ascending order, so the list comes out in item-id order.
     * The list is new, so sorting it or inserting headers into it leaves the map untouched. Null
     * input gives null.
     */
    public static <C> List<C> toList(LongSparseArray<C> p) {
        if (p == null) {
            return null;
        }

        List<C> l = new ArrayList<>(p.size());
        for (int i = 0; i < p.size(); i++) {
            l.add(p.valueAt(i));
        }
        return l;
    }

    private void rescaleIcon() {
        Context ctx = LauncherApplication.getContext();
        // Only a BitmapDrawable is converted to the launcher icon format; a null icon or any other
        // drawable type is kept as is.
        if (icon != null && icon instanceof BitmapDrawable) {
            icon = IconUtils.bitmapToIconDrawable(((BitmapDrawable)icon).getBitmap(), ctx);
        }
    }

    /**
     * Sorts in place. Modes 0, 1 and 4 also insert header or separator items, so the list can grow
     * and can then hold items that are not app shortcuts.
     */
    private void sortItems(List<LauncherItem> items) {
        if (sortMode == 1) {
            groupAlphabetically(items);
        } else if (sortMode == 2) {
            Collections.sort(items, new RecencyComparator(userSerial));
        } else if (sortMode == 3) {
            Collections.sort(items, new UsageComparator(userSerial));
        } else if (sortMode == 0) {
            sortWithSuggestions(items);
        } else if (sortMode == 4) {
            insertGroupSeparators(items);
        }
    }

    /**
     * sb and section belong to the caller and carry small sections across calls. Example: "#" with
     * 1 item, A with 2 and B with 1 gives sizes 1, 3, then 4, so one header "# A B" is written
     * followed by all 4 items. A letter with no bucket returns early and adds nothing to the
     * label.
     */
    private void appendSection(List<LauncherItem> groupedItems, StringBuilder sb, List<LauncherItem> section, String label, List<LauncherItem> sectionItems) {
        if (sectionItems == null) {
            return;
        }

        // Add items to any previous ones that haven't yet met the minimum group size
        section.addAll(sectionItems);
        if (sb.length() > 0) {
            sb.append(" ");
        }
        sb.append(label);
        // A group needs at least 4 items; smaller runs wait for the next letter, and
        // groupAlphabetically flushes any remainder at the end.
        if (section.size() > 3) {
            // We have enough to form a group, so add section header and everything to the group list
            groupedItems.add(new ShortcutItem.ShortcutItemBuilder().withTitle(sb.toString()).build());
            groupedItems.addAll(section);
            // Clear out and start the next section
            sb.setLength(0);
            section.clear();
        }
    }

    /**
     * An empty title counts as '#'. Digits go to "#", ASCII letters to their upper-case letter,
     * and any other character to the first of A to Z it matches under the primary-strength
     * collator, which ignores accents and case (so 'é' lands in "E"). Anything unmatched goes to
     * "*". Items are appended in the incoming order, so each bucket keeps the earlier alphabetical
     * sort.
     */
    private void bucketByLetter(Map<String, List<LauncherItem>> sections, LauncherItem item, Collator collator) {
        StringBuilder sb = new StringBuilder("");
        String title = item.getTitle();
        char firstChar = title.equals("") ? '#' : title.charAt(0);
        if (firstChar >= '0' && firstChar <= '9') {
            sb.append('#');
        } else if ((firstChar >= 'A' && firstChar <= 'Z') || (firstChar >= 'a' && firstChar <= 'z')) {
            sb.append(Character.toUpperCase(firstChar));
        } else {
            String charAsString = "" + firstChar;
            // Map letters like accented ones to the Latin letter they collate with
            for (char c = 'A'; c <= 'Z'; c++) {
                if (collator.equals(charAsString, "" + c)) {
                    sb.append(c);
                    break;
                }
            }
            if (sb.length() < 1) {
                sb.append("*");
            }
        }
        // A bucket list is created on the first item for that key.
        List<LauncherItem> sectionItems = sections.get(sb.toString());
        if (sectionItems == null) {
            sectionItems = new ArrayList<>();
            sections.put(sb.toString(), sectionItems);
        }
        sectionItems.add(item);
    }

    private void removePackages(String[] packages) {
        if (packages == null) {
            return;
        }

        // find items from packages and remove them
        for (int i = itemsById.size() - 1; i >= 0; --i) {
            Shortcut item = (Shortcut) itemsById.get(itemsById.keyAt(i));

            if (item != null) {
                for (String packageName : packages) {
                    if (packageName.equals(item.getPackageName())) {
                        itemsById.delete(itemsById.keyAt(i));
                    }
                }
            }
        }
    }

    /**
     * Suggestions are the top items by usage. Their count is the suggestion rows times the desktop
     * columns from resources, capped at the list size; for example, 2 rows and 5 columns give the
     * first 10. These items stay in the alphabetical list as well, so they appear twice. The
     * result is: suggestions, separator, current-profile apps, separator, other profiles' apps.
     */
    private void sortWithSuggestions(List<LauncherItem> items) {
        Collections.sort(items, new UsageComparator(userSerial));
        Resources r = LauncherApplication.getContext().getResources();
        List<LauncherItem> frequentlyUsed = new ArrayList<>();
        int suggestionLimit = Math.min(items.size(), r.getInteger(R.integer.config_number_of_suggestion_rows) * r.getInteger(R.integer.config_number_of_desktop_columns));
        for (int i = 0; i < suggestionLimit; ++i) {
            frequentlyUsed.add(items.get(i));
        }
        Collections.sort(items, new AlphabeticalComparator(userSerial, true));
        SparseArray<Long> groupSeparatorItemPositions = new SparseArray<>();
        // Starting from the current profile's serial, and with that profile sorted first, the
        // first index whose serial differs marks where the other profiles begin. The break records
        // only that one position; if no item belongs to the current profile, it is index 0.
        long lastSerial = userSerial;
        for (int i = 0; i < items.size(); i++) {
            long itemSerial = ((Shortcut) items.get(i)).getUserSerial();
            if (lastSerial != itemSerial) {
                groupSeparatorItemPositions.put(i, itemSerial);
                break;
            }
        }
        int separatorCount = groupSeparatorItemPositions.size();
        if (separatorCount > 0) {
            // Positions are inserted from last to first so that earlier recorded indexes stay
            // valid.
            for (int i = separatorCount - 1; i >= 0; i--) {
                ShortcutItem separator = new ShortcutItem.ShortcutItemBuilder().setSeparator(true).build();
                items.add(groupSeparatorItemPositions.keyAt(i), separator);
            }
            // Separator between the frequently used items and the rest
            items.add(0, new ShortcutItem.ShortcutItemBuilder().setSeparator(true).build());

            // Frequently used items go first
            if (frequentlyUsed.size() > 0) {
                items.addAll(0, frequentlyUsed);
            }
        } else if (frequentlyUsed.size() > 0) {
            // Separator between favorites and everything in alphabetical
            items.add(0, new ShortcutItem.ShortcutItemBuilder().setSeparator(true).build());
            items.addAll(0, frequentlyUsed);
        }
    }

    /**
     * Copies weights only; items, icons and titles are left as they are. The cache entry is looked
     * up by component and user serial. An item whose intent or component is null keeps its
     * previous weight.
     */
    private void updateFromDatabase(AppCache cache) {
        // refresh the item weights from the cache
        for (int i = itemsById.size() - 1; i >= 0; --i) {
            Shortcut item = (Shortcut) itemsById.get(itemsById.keyAt(i));
            Intent itemIntent = item.getIntent();
            if (itemIntent != null) {
                ComponentName component = itemIntent.getComponent();
                if (component != null) {
                    item.setWeight(cache.getEntry(component, item.getUserSerial()).getWeight());
                }
            }
        }
    }

    /**
     * -1 marks that no serial has been seen yet, so the first item sets lastSerial. Example:
     * serials [0, 0, 10] become [0, 0, separator, 10]. After an insertion at i, the loop moves on
     * to the item that triggered it, whose serial now equals lastSerial, so the separator itself
     * is never cast or re-checked.
     */
    private void insertGroupSeparators(List<LauncherItem> items) {
        Collections.sort(items, new AlphabeticalComparator(userSerial, true));
        long lastSerial = -1;
        for (int i = 0; i < items.size(); ++i) {
            long itemSerial = ((Shortcut) items.get(i)).getUserSerial();
            if (lastSerial == -1) {
                lastSerial = itemSerial;
            }
            if (lastSerial != itemSerial) {
                ShortcutItem separator = new ShortcutItem.ShortcutItemBuilder().setSeparator(true).build();
                items.add(i, separator);
                lastSerial = itemSerial;
            }
        }
    }

    private void groupAlphabetically(List<LauncherItem> items) {
        // Titles are sorted without putting the current profile first, so each letter bucket mixes
        // profiles in title order.
        Collections.sort(items, new AlphabeticalComparator(userSerial, false));
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
        Map<String, List<LauncherItem>> sections = new HashMap<>();
        for (LauncherItem item : items) {
            bucketByLetter(sections, item, collator);
        }
        items.clear();
        List<LauncherItem> tempSection = new ArrayList<>();
        StringBuilder sb = new StringBuilder("");
        // "#" is emitted before A to Z, and undersized groups merge into the next letter's label.
        appendSection(items, sb, tempSection, "#", sections.get("#"));
        for (char i  = 'A'; i <= 'Z'; i++) {
            String letter = "" + i;
            appendSection(items, sb, tempSection, letter, sections.get(letter));
        }
        // The leftover run is written under its accumulated label even if it has 3 items or fewer.
        if (tempSection.size() > 0) {
            items.add(new ShortcutItem.ShortcutItemBuilder().withTitle(sb.toString()).build());
            items.addAll(tempSection);
        }

        // The "*" bucket always gets its own header from the localized "other" string, whatever
        // its size, and always comes last.
        List<LauncherItem> specialChars = sections.get("*");
        if (specialChars != null) {
            Context ctx = LauncherApplication.getContext();
            String other = ctx.getResources().getString(R.string.other);
            items.add(new ShortcutItem.ShortcutItemBuilder().withTitle(other).build());
            items.addAll(specialChars);
        }
    }

    /**
     * A partial rebuild requires packages to be non-null, non-empty and to have a non-null first
     * element. In that case the matching items are removed and only cache entries from those
     * packages are built again; entries from other packages are skipped because their items are
     * still in itemsById.
     */
    protected GridPanel buildItems(AppCache cache, String[] packages) {
        Context ctx = LauncherApplication.getContext();

        boolean updated = false;

        if (packages != null && packages.length > 0 && packages[0] != null) {
            updated = true;
            removePackages(packages);
        } else {
            // set up a new set of items since this is a global change
            itemsById.clear();
            itemsById = new LongSparseArray<>(cache.size());
        }

        for (final AppCache.AppCacheEntry entry : cache) {
            String packageNameForEntry = (entry.getIntent().getComponent() != null)
                    ? entry.getIntent().getComponent().getPackageName()
                    : null;

            // avoid blackberry launcher to be treated as a regular app
            if ("com.garrobex.blackberrylauncher".equals(packageNameForEntry)) {
                // Entries of the launcher's own package are never added as apps.
                continue;
            }

            if (updated) {
                boolean isNeededPkg = false;
                for (String packageName: packages) {
                    if (packageName.equals(packageNameForEntry)) {
                        isNeededPkg = true;
                        break;
                    }
                }

                if (!isNeededPkg) {
                    continue;
                }
            }

            // Hidden entries are never added, and on a partial rebuild their old items are already
            // removed, so hiding an app drops it.
            if (entry.isHidden()) {
                continue;
            }

            // The cached icon for the activity is dropped first so that the IconManager call below
            // returns a current icon rather than a stale one.
            com.garrobex.shortcuts.util.IconUtils.removeCachedIcon(entry.getActivityInfo());

            // IconManager is called on the main thread; from any other thread the lookup is handed
            // to runOnMainThread.
            if (LauncherUtils.isOnMainThread(ctx)) {
                icon = IconManager.getInstance().getIcon(entry.getIntent().getComponent(), entry.getUserSerial());

            } else {
                LauncherUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        icon = IconManager.getInstance().getIcon(entry.getIntent().getComponent(), entry.getUserSerial());
                    }
                });
            }
            rescaleIcon();

            final Shortcut.Builder item = new com.garrobex.blackberrylauncher.items.Shortcut.Builder().setUserSerial(entry.getIconSerial()).setLocked(
                    entry.hasNoActivityInfo()).setItemId(entry.getSortKey()).setIntent(
                            entry.getIntent()).setUserSerial(entry.getUserSerial()).setPopupWidgetId(
                                    entry.getPopupWidgetId()).setWeight(entry.getWeight());

            item.withIcon(icon).withTitle(entry.getLabel());

            Shortcut builtItem = item.build();
            builtItem.setLabelRenderer(new PreparedItemFactory());
            // The disabled state is set either way because the item reflects only the entry's
            // current flag.
            if (entry.isDisabled()) {
                builtItem.setDisabledState(true);
            } else {
                builtItem.setDisabledState(false);
            }

            // put replaces any item already stored under the same id, so a rebuilt package
            // overwrites its old entry.
            itemsById.put(builtItem.getId(), builtItem);
        }

        List<LauncherItem> items = toList(itemsById);
        sortItems(items);

        GridPanel result = new GridPanel.Builder().setLayoutPolicy(new NoOpListRemover()).setLayoutType(sortMode).build();

        result.addAll(items);
        return result;
    }

    /**
     * Unlike buildItems, this does not touch the items themselves: it refreshes weights, sorts
     * again, posts a new panel and then saves frecencies from the cache.
     */
    public void reloadAll(AppCache cache) {
        updateFromDatabase(cache);

        List<LauncherItem> items = toList(itemsById);

        sortItems(items);

        GridPanel panel = new GridPanel.Builder().setLayoutPolicy(new NoOpListRemover()).setLayoutType(sortMode).build();
        panel.addAll(items);
        ItemInfoEvent.post(panel);

        // make sure the database is up to date
        LauncherDatabaseHelper.getInstance().saveFrecencies(cache);
    }

    @Override
    public void onUserRemoved(AppCache cache, int sortMode) {
        if (!GridPanel.isValidPanelType(sortMode)) {
            Logger.debugMessage("Invalid all apps sorting option=" + sortMode);
            return;
        }

        if (this.sortMode != sortMode) {
            this.sortMode = sortMode;
            settings.setAllAppsSortingType(this.sortMode);

            reloadAll(cache);
        }
    }

    @Override
    public void onCachesLoaded(AppCache cache, WidgetProviderCatalog state) {
        LauncherDatabaseHelper helper = LauncherDatabaseHelper.getInstance();
        helper.loadFrecencies(cache);
        helper.loadAppearances(cache);

        GridPanel builtItems = buildItems(cache, null /* force full rebuild */);
        ItemInfoEvent.post(builtItems);
    }

    @Override
    public void onUserAdded(AppCache cache, WidgetProviderCatalog state, long currentSerialNumber) {
        onCachesLoaded(cache, state, (String[]) null /* force full rebuild */);
    }

    @Override
    public void onPackageChanged(AppCache cache, WidgetProviderCatalog state, String packageName) {
        onCachesLoaded(cache, state, new String[] {packageName});
    }

    @Override
    public void onPackageUserChanged(AppCache cache, WidgetProviderCatalog state, String packageName, long iconSerial) {
        onCachesLoaded(cache, state, new String[] {packageName});
    }

    /**
     * This is the shared path for the package callbacks: buildItems picks a full or partial
     * rebuild from packages, the panel is posted, and then frecencies are saved.
     */
    public void onCachesLoaded(AppCache cache, WidgetProviderCatalog state, String[] packages) {
        GridPanel builtItems = buildItems(cache, packages);

        ItemInfoEvent.post(builtItems);

        // make sure the database is up to date
        LauncherDatabaseHelper.getInstance().saveFrecencies(cache);
    }

    @Override
    public void onPackagesChanged(AppCache cache, WidgetProviderCatalog state, String[] packages, long userSerial) {
        onCachesLoaded(cache, state, packages);
    }

    @Override
    public void onPackagesRemoved(AppCache cache, String[] packages, long userSerial) {
        onCachesLoaded(cache, null, packages);
    }

    @Override
    public void onAppCacheReady(AppCache cache) {
        if (this.sortMode == 0 || this.sortMode == 3) {
            this.reloadAll(cache);
        }
    }

    @Override
    public void onReloadCaches(AppCache cache, WidgetProviderCatalog state) {
        onCachesLoaded(cache, state, (String[]) null /* force full rebuild */);
    }

    @Override
    public void onPackageRemoved(AppCache cache, WidgetProviderCatalog state, String packageName, long iconSerial) {
        onCachesLoaded(cache, state, new String[] {packageName});
    }

    @Override
    public void onPackagesUnavailable(AppCache cache, WidgetProviderCatalog state, String[] packages) {
        onCachesLoaded(cache, state, packages);
    }

    @Override
    public void onPackagesAvailable(AppCache cache, String[] packages, long currentSerialNumber) {
        onCachesLoaded(cache, null, packages);
    }

    @Override
    public void onEpochChanged(AppCache cache, WidgetProviderCatalog state) {
        onCachesLoaded(cache, state, (String[]) null /* force full rebuild */);
    }

    /**
     * Raw Comparator over launcher items; every element must be a Shortcut or the cast fails.
     */
    public static class UsageComparator implements Comparator{

        private final long profileSerial;
        public UsageComparator(long serial) {
            profileSerial = serial;
        }

        public int compareItems(LauncherItem first, LauncherItem second) {
            Shortcut firstShortcut = (Shortcut) first;
            Shortcut secondShortcut = (Shortcut) second;

            // Compare frequency:
            int result = Double.compare(secondShortcut.getWeight(), firstShortcut.getWeight()); // higher weight first
            // Double.compare with the arguments swapped ranks higher weight first; equal weights
            // fall back to profile order, so items of the current profile come first.
            if (result == 0) {
                // Then compare profiles if one is on primary
                return compareByProfile(profileSerial, firstShortcut, secondShortcut);
            } else {
                return result;
            }
        }

        @Override
        public int compare(Object first, Object second) {
            return compareItems((LauncherItem) first, (LauncherItem) second);
        }
    }

    /**
     * Orders by item id, largest first. buildItems sets the id from the cache entry's sort key.
     */
    public static class RecencyComparator implements Comparator{

        private final long profileSerial;
        public RecencyComparator(long serial) {
            profileSerial = serial;
        }

        public int compareItems(LauncherItem first, LauncherItem second) {
            Shortcut firstShortcut = ((Shortcut) first);
            Shortcut secondShortcut = ((Shortcut) second);

            // Compare most recent first
            int result = Long.compare(secondShortcut.getItemId(), firstShortcut.getItemId());
            if (result == 0) {
                // Then compare profiles if one is on primary
                return compareByProfile(profileSerial, firstShortcut, secondShortcut);
            } else {
                return result;
            }
        }

        @Override
        public int compare(Object first, Object second) {
            return compareItems((LauncherItem) first, (LauncherItem) second);
        }

    }

    /**
     * Compares by title with a primary-strength collator, so case and accents do not separate
     * titles. Example: "éclair" and "Eclair" compare equal and fall through to profile order, then
     * package name.
     */
    public static class AlphabeticalComparator implements Comparator{

        /**
         * Each comparator gets its own collator for the default locale at the time it is created.
         */
        private final Collator collator = Collator.getInstance(Locale.getDefault());
        /**
         * When true, profile order outranks the title; this is how modes 0 and 4 keep each
         * profile's apps together.
         */
        private final boolean profileFirst;
        private final long profileSerial;
        public AlphabeticalComparator(long serial, boolean profileFirst) {
            collator.setStrength(Collator.PRIMARY);
            this.profileFirst = profileFirst;
            profileSerial = serial;
        }

        public int compareItems(LauncherItem first, LauncherItem second) {
            Shortcut firstShortcut = ((Shortcut) first);
            Shortcut secondShortcut = ((Shortcut) second);

            int result = 0;

            // Compare profiles if one is on primary
            if (profileFirst) {
                // Without profileFirst, result stays 0 here, so the title decides first.
                result = compareByProfile(profileSerial, firstShortcut, secondShortcut);
            }
            if (result == 0) {
                // Then compare by name
                result = collator.compare(firstShortcut.getTitle(), secondShortcut.getTitle());
                if (result == 0) {
                    // Compare profiles
                    result = compareByProfile(profileSerial, firstShortcut, secondShortcut);
                    if (result == 0) {
                        // Compare package names
                        result = compareByTitle(firstShortcut, secondShortcut);
                    }
                }
            }
            return result;
        }

        @Override
        public int compare(Object first, Object second) {
            // Delegates to compareItems, which casts both arguments to Shortcut, so headers or
            // separators must not be in a list sorted with it.
            return compareItems((LauncherItem) first, (LauncherItem) second);
        }
    }

}
