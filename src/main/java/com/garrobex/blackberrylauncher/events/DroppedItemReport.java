/*
 * Builds and submits a "dropped_item_on_desktop" analytics event for an item moved between two
 * places. The Builder reads the item's type code to choose an action label, pull out a component,
 * and for shortcuts and widgets look up the owning user. It then accepts or rejects the result.
 * toBundle() writes the label, the source, the destination and whatever component and profile were
 * found.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.garrobex.blackberrylauncher.items.AppShortcut;
import com.garrobex.blackberrylauncher.items.DeepShortcut;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.events.Event;

public class DroppedItemReport extends Event {

    private static final String LOG_TAG = "t";

    /**
     * Label chosen from the item type; this is separate from the event name passed to the
     * superclass.
     */
    public final String action;
    public final ComponentName component;
    public final String from;
    public final String to;
    /**
     * Hash code of the owning UserHandle, not its serial number; null when no user was resolved.
     */
    public final Integer profile;

    private DroppedItemReport(Long timestamp, String action, ComponentName component, String from,
            String to, Integer profile) {
        super("dropped_item_on_desktop", timestamp);
        this.action = action;
        this.component = component;
        this.from = from;
        this.to = to;
        this.profile = profile;
    }

    /**
     * The item, from and to must all be set, or build() logs and yields null.
     */
    public static void send(ItemBase itemBase, String from, String to) {
        Builder
                .create()
                .setTime(System.currentTimeMillis())
                .setItem(itemBase)
                .setFrom(from)
                .setTo(to)
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle eventBundle = new Bundle();
        eventBundle.putString("action", action);
        eventBundle.putString("from", from);
        eventBundle.putString("to", to);

        // Folders and some shortcuts have no component, so "provider" is written only when one is set.
        if (!action.equals("folder") && component != null) {
            eventBundle.putString("provider", component.flattenToString());
        }

        // Set only for shortcuts and widgets whose serial resolved to a user.
        if (profile != null) {
            eventBundle.putInt("profile", profile);
        }

        return eventBundle;
    }

    /**
     * The builder gathers the raw item and the two location strings; build() derives the stored
     * fields from them.
     */
    public final static class Builder extends EventBuilder {
        private ItemBase item = null;
        private String from = null;
        private String to = null;

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setItem(ItemBase item) {
            this.item = item;
            return this;
        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setTime(Long time) {
            this.timestamp = time;
            return this;
        }

        @Override
        public DroppedItemReport build() {
            if (item == null) {
                Log.e(LOG_TAG, "Missing mandatory attribute");
                return null;
            }

            // Each case below casts item to the class that matches its type code, so the type code
            // and the item's actual class must agree or a ClassCastException follows.
            final int itemType = item.getItemType();
            // Used to turn a stored user serial back into a UserHandle.
            final UserManager userManager =
                    (UserManager) LauncherApplication.getContext().getSystemService(Context.USER_SERVICE);
            final String action;
            final ComponentName component;
            UserHandle user = null;

            switch (itemType) {
                case 995:
                    action = "deep_shortcut";
                    component = ((DeepShortcut) item).getIntent().getComponent();
                    break;
                case 0:
                    action = "shortcut";
                    component = ((Shortcut) item).getIntent().getComponent();
                    // getUserForSerialNumber returns null for a serial with no matching user,
                    // which later causes the event to be rejected.
                    user = userManager.getUserForSerialNumber(((Shortcut) item).getUserSerial());
                    break;
                case 5:
                    action = "widget";
                    component = ((WidgetItem) item).getComponentName();
                    // Widgets keep their user serial in getProfileId, which goes through the same
                    // serial-to-user lookup.
                    user = userManager.getUserForSerialNumber(((WidgetItem) item).getProfileId());
                    break;
                case 997:
                    action = "quick_action";
                    component = ((AppShortcut) item).getIntent().getComponent();
                    break;
                case 4:
                    action = "folder";
                    component = null;
                    break;
                default:
                    // Unknown type codes get a null action, which the check below always rejects.
                    component = null;
                    action = null;
                    break;
            }

            // Example: a shortcut whose serial maps to a user gives that handle's hashCode, and a
            // deep shortcut (no lookup) gives null.
            final Integer profileId = (user != null) ? user.hashCode() : null;

            // A folder, quick action or deep shortcut is accepted without component or profile; a
            // shortcut or widget needs both. Every type needs from and to. Example: a widget whose
            // serial resolves to no user has a null profileId and is rejected.
            if ((action != null) && (action.equals("folder")
                    || action.equals("quick_action")
                    || action.equals("deep_shortcut")
                    || ((component != null) && (profileId != null)))
                    && (from != null) && (to != null)) {
                return new DroppedItemReport(timestamp, action, component, from, to, profileId);
            } else {
                Log.e(LOG_TAG, "Invalid item for dropped event.");
            }

            return null;
        }
    }
}
