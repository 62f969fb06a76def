/*
 * Gathers distinct shortcuts from the items passed to process and hands them back sorted. A
 * shortcut with a non-null intent and no flags is keyed by the intent's string form, then its
 * extras' string form when there are extras, then its user serial. The first shortcut seen for a
 * key is kept and later ones are ignored. sortedShortcuts copies the kept shortcuts into a new
 * list, ordered case-insensitively by package name and then by title.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collects unique shortcuts keyed by their intent, intent extras and user serial
 */
public class ShortcutCollector implements ItemProcessor {

    /**
     * Maps each key to the first shortcut that produced it. Two shortcuts with the same intent and
     * extras but user serials 0 and 10 get different keys, so both are kept.
     */
    private Map<String, Shortcut> shortcutsByKey = new HashMap<>();

    @Override
    public boolean canRepeat() {
        return false;
    }

    @Override
    public boolean process(ItemBase item) {
        switch (item.getItemType()) {
            case 0: { /* Shortcut */

                Shortcut shortcutData = (Shortcut)item;
                Intent intent = shortcutData.getIntent();

                if (intent != null && !shortcutData.hasFlags()) {

                    String key = shortcutData.getIntent().toString();

                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        key += extras.toString();
                    }

                    key += Long.toString(shortcutData.getUserSerial());

                    if (!shortcutsByKey.containsKey(key)) {
                        shortcutsByKey.put(key, shortcutData);
                    }
                }
            }
            break;
            default:
                /* Uninteresting */
                break;
        }

        return false;
    }


    /** Returns the collected shortcuts sorted by package name, then by title **/
    public List<Shortcut> sortedShortcuts() {
        List<Shortcut> shortcuts = new ArrayList<>(shortcutsByKey.size());

        Iterator i = shortcutsByKey.values().iterator();
        while(i.hasNext()) {
            shortcuts.add((Shortcut)i.next());
        }

        Comparator<Shortcut> sortComparator = new Comparator<Shortcut>() {
            @Override
            public int compare(Shortcut first, Shortcut second) {
                String package1 = first.getPackageName();
                String package2 = second.getPackageName();

                // compareToIgnoreCase throws NullPointerException if either side is null, so every
                // collected shortcut needs a package name, and a title wherever package names tie.
                int packageCompare = package1.compareToIgnoreCase(package2);
                if (packageCompare == 0) {
                    String title1 = first.getTitle();
                    String title2 = second.getTitle();
                    return title1.compareToIgnoreCase(title2);
                }
                return packageCompare;
            }
        };

        // List.sort exists only from API level N, so older devices fall back to Collections.sort
        // with the same comparator.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shortcuts.sort(sortComparator);
        }
        else {
            Collections.sort(shortcuts, sortComparator);
        }
        return shortcuts;
    }
}
