package com.garrobex.shortcuts.support;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Narrows the creators a registry lookup returns: to the listed creator components, and to the
 * listed groups ("deeplink" for app shortcuts, "_UNASSIGNED_" for creators of no category). An
 * empty list does not narrow.
 */
public class ShortcutCreatorFilter implements Parcelable {
    public final List<ComponentName> components = new ArrayList<>();
    public final List<String> groups = new ArrayList<>();

    public ShortcutCreatorFilter() {
    }

    protected ShortcutCreatorFilter(Parcel in) {
        in.readTypedList(components, ComponentName.CREATOR);
        in.readStringList(groups);
    }

    public ShortcutCreatorFilter addComponents(ComponentName... components) {
        Collections.addAll(this.components, components);
        return this;
    }

    public ShortcutCreatorFilter addGroups(String... groups) {
        Collections.addAll(this.groups, groups);
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(components);
        dest.writeStringList(groups);
    }

    public static final Creator<ShortcutCreatorFilter> CREATOR = new Creator<ShortcutCreatorFilter>() {
        @Override
        public ShortcutCreatorFilter createFromParcel(Parcel in) {
            return new ShortcutCreatorFilter(in);
        }

        @Override
        public ShortcutCreatorFilter[] newArray(int size) {
            return new ShortcutCreatorFilter[size];
        }
    };
}
