/*
 * Stores one item per (component, user serial) pair and keeps a second index from (package name,
 * user serial) to the component keys of that package, so per-package counts, lookups and removals
 * don't scan every entry. put writes both maps; removePackage, removePackageEntries and removeUser
 * delete from both, and clear empties both, so every key held in the index names an entry in
 * entries. Most methods lock on the map instance, while entrySet and iterator hand out views of
 * the backing HashMap rather than copies.
 */
package com.garrobex.blackberrylauncher.data;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map from the ComponentUserKey == ComponentName + UserSerialNumber to any arbitrary item
 * @param <T> the type of the stored items
 */

public class ComponentUserMap<T> implements Iterable<T> {
    /**
     * Key for one component under one user; equality needs the same serial and an equal (or both
     * null) component, and because equals compares getClass a subclass instance never equals a
     * base-class key.
     */
    public static class ComponentUserKey {
        public final ComponentName component;
        public final long userSerial;

        public ComponentUserKey(ComponentName component, long userSerial) {
            this.component = component;
            this.userSerial = userSerial;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ComponentUserKey that = (ComponentUserKey) o;

            if (userSerial != that.userSerial) return false;
            return component != null ? component.equals(that.component) : that.component == null;

        }

        @Override
        public int hashCode() {
            int result = component != null ? component.hashCode() : 0;
            // Folds the 64-bit serial into an int by XORing its high and low halves, then mixes it
            // with the component hash; e.g. a null component with serial 5 gives 31 * 0 + 5 = 5.
            result = 31 * result + (int) (userSerial ^ (userSerial >>> 32));
            return result;
        }
    }

    /**
     * Package-level counterpart of ComponentUserKey, used only as the key of keysByPackage so all
     * components of one package and user can be found together.
     */
    public static class PackageUserKey {
        public final String packageName;
        public final long userSerial;

        public PackageUserKey(String packageName, long userSerial) {
            this.packageName = packageName;
            this.userSerial = userSerial;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PackageUserKey that = (PackageUserKey) o;

            if (userSerial != that.userSerial) return false;
            return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;

        }

        @Override
        public int hashCode() {
            int result = packageName != null ? packageName.hashCode() : 0;
            result = 31 * result + (int) (userSerial ^ (userSerial >>> 32));
            return result;
        }
    }

    protected final HashMap<ComponentUserKey, T> entries = new HashMap<ComponentUserKey, T>();
    /**
     * Index of component keys per package and user; put is the only method that adds to it.
     */
    protected final HashMap<PackageUserKey, HashSet<ComponentUserKey>> keysByPackage = new HashMap<>();

    /**
     * Counts through the package index rather than entries; a package that was never put, or whose
     * keys were all dropped by removeUser, yields 0.
     */
    synchronized public int countForPackage(String packageName, long userSerial) {
        PackageUserKey key = new PackageUserKey(packageName, userSerial);
        HashSet<ComponentUserKey> componentKeys = keysByPackage.get(key);

        if (componentKeys != null) {
            return componentKeys.size();
        }

        return 0;
    }

    /**
     * Returns the backing map's own entry view, not a copy and not under the lock; removals made
     * through it change entries only and leave keysByPackage untouched.
     */
    public Set<Map.Entry<ComponentUserKey, T>> entrySet() {
        return entries.entrySet();
    }


    /**
     * Walks every package set and drops this serial's components from both maps through the set
     * iterator, which avoids ConcurrentModificationException; the emptied sets and their package
     * keys stay in keysByPackage.
     */
    synchronized public void removeUser(long userSerial) {
        Set<PackageUserKey> keys = keysByPackage.keySet();

        for(PackageUserKey key : keys) {
            HashSet<ComponentUserKey> componentKeys = keysByPackage.get(key);

            Iterator<ComponentUserKey> iterator = componentKeys.iterator();
            while(iterator.hasNext()) {
                ComponentUserKey componentKey = iterator.next();

                if (componentKey.userSerial == userSerial) {
                    entries.remove(componentKey);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * userHandle is stored as the serial in both keys. Putting an existing component again
     * replaces its item, while the HashSet ignores the repeated key, so package counts do not
     * grow.
     */
    synchronized public void put(ComponentName componentName, long userHandle, T entry) {
        ComponentUserKey key = new ComponentUserKey(componentName, userHandle);
        entries.put(key, entry);

        // The package key is derived from the component, so componentName must not be null.
        PackageUserKey packageKey = new PackageUserKey(componentName.getPackageName(), userHandle);
        HashSet<ComponentUserKey> componentKeys = keysByPackage.get(packageKey);

        if (componentKeys == null) {
            componentKeys = new HashSet<>();
            keysByPackage.put(packageKey, componentKeys);
        }

        componentKeys.add(key);
    }

    synchronized public int size() {
        return entries.size();
    }

    /**
     * Removes the package's index entry first, then each of its items; an unknown package leaves
     * both maps unchanged.
     */
    synchronized public void removePackage(String packageName, long userSerial) {
        PackageUserKey key = new PackageUserKey(packageName, userSerial);
        HashSet<ComponentUserKey> previousKeys = keysByPackage.remove(key);

        if (previousKeys != null) {
            for (ComponentUserKey componentKey : previousKeys) {
                entries.remove(componentKey);
            }
        }
    }

    synchronized public boolean containsEntry(ComponentName componentName, long userSerial) {
        ComponentUserKey key = new ComponentUserKey(componentName, userSerial);
        return entries.containsKey(key);
    }

    synchronized public T getEntry(ComponentName componentName, long userSerial) {
        ComponentUserKey key = new ComponentUserKey(componentName, userSerial);
        return entries.get(key);
    }

    /**
     * Like removePackage but returns the removed items keyed by component; the result is empty for
     * an unknown package and holds null values for items that were put as null.
     */
    synchronized public HashMap<ComponentUserKey, T> removePackageEntries(String packageName, long userSerial) {
        HashMap<ComponentUserKey, T> result = new HashMap<>();

        PackageUserKey key = new PackageUserKey(packageName, userSerial);
        HashSet<ComponentUserKey> previousKeys = keysByPackage.remove(key);

        if (previousKeys != null) {
            for (ComponentUserKey componentKey : previousKeys) {
                T entry = entries.remove(componentKey);
                result.put(componentKey, entry);
            }
        }

        return result;
    }

    synchronized public void clear() {
        keysByPackage.clear();
        entries.clear();
    }

    /**
     * Reads items through the package index and skips null values, so the list can be shorter than
     * countForPackage; its order follows HashSet iteration, not insertion.
     */
    synchronized public List<T> getPackageItems(String packageName, long userSerial) {
        ArrayList<T> items = new ArrayList<>();

        PackageUserKey key = new PackageUserKey(packageName, userSerial);
        HashSet<ComponentUserKey> componentKeys = keysByPackage.get(key);

        if (componentKeys != null) {
            for(ComponentUserKey componentUserKey : componentKeys) {
                T entry = entries.get(componentUserKey);

                if (entry != null) {
                    items.add(entry);
                }
            }
        }

        return items;
    }

    @Override
    synchronized public Iterator<T> iterator() {
        return entries.values().iterator();
    }
}
