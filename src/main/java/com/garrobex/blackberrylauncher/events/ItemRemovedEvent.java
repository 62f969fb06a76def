/*
 * Records that an item was taken out of a container: a shortcut, a widget or a folder. post passes
 * the item and container to Builder. build maps the item's type code to a label, pulls out the
 * component and the user profile where they apply, and rejects items it cannot describe. toBundle
 * writes the label and the container location, and for items that are not folders it also writes
 * the component and profile.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.events.Event;

public class ItemRemovedEvent extends Event {
    public static final String LOG_TAG = "ItemRemovedEvent";

    /**
     * One of "shortcut", "widget" or "folder", as chosen in build.
     */
    public final String        itemType;
    public final ComponentName component;
    public final String        fromContainer;
    /**
     * The hashCode of the resolved UserHandle; null for folders.
     */
    public final Integer       profileId;

    private ItemRemovedEvent(final Long timestamp,
                            final String itemType,
                            final ComponentName component,
                            final String fromContainer,
                            final Integer profileId) {
        super("item_removed", timestamp);
        this.itemType = itemType;
        this.component = component;
        this.fromContainer = fromContainer;
        this.profileId = profileId;
    }

    /**
     * Leaves the timestamp to the base builder, because neither value it sets is a timestamp.
     */
    public static void post(final ItemBase item, final GridPanel container) {
        Builder.create()
               .setItem(item)
               .setContainer(container)
               .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle result = new Bundle();

        //
        // Track removal of items.
        //
        result.putString("item", itemType);
        result.putString("from", fromContainer);
        // For shortcuts and widgets, build has already made sure component and profileId are
        // non-null, so flattenToString and the unboxing of profileId cannot hit null here.
        if (!itemType.equals("folder")) {
            result.putString("component", component.flattenToString());
            result.putInt("profile", profileId);
        }

        return result;
    }

    public final static class Builder extends Event.EventBuilder {

        private ItemBase item = null;
        private GridPanel container = null;

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setItem(final ItemBase item) {
            this.item = item;

            return this;
        }

        public Builder setContainer(final GridPanel container) {
            this.container = container;

            return this;
        }

        public ItemRemovedEvent build() {
            if (this.item == null) {
                Log.e(LOG_TAG, "Missing mandatory attribute");
                return null;
            }

            // Only codes 0, 4 and 5 are recognised below; every other code leaves the label null,
            // so the item is rejected.
            int itemType = this.item.getItemType();
            UserManager um = (UserManager) LauncherApplication.getContext().getSystemService(Context.USER_SERVICE);

            ComponentName className = null;
            UserHandle user = null;
            String activityStreamType = null;
            switch (itemType) {
                case 0:
                    activityStreamType = "shortcut";
                    // A shortcut without an intent gets an empty ComponentName instead of null, so
                    // it still passes the check below.
                    className = ((Shortcut) this.item).getIntent() != null ? ((Shortcut) this.item).getIntent().getComponent() : new ComponentName("", "");
                    // getUserForSerialNumber returns null when no user has that serial, and the
                    // event is then rejected.
                    user = um.getUserForSerialNumber(((Shortcut) this.item).getUserSerial());
                    break;
                case 5:
                    activityStreamType = "widget";
                    // The widget's profile id is treated as a user serial number when looking up
                    // the user.
                    className = ((WidgetItem)this.item).getComponentName();
                    user = um.getUserForSerialNumber(((WidgetItem) this.item).getProfileId());
                    break;
                // Folders have no component or user, so both stay null, and the check below allows
                // that.
                case 4:
                    activityStreamType = "folder";
                    break;
                default:
                    break;
            }

            // Allow shortcut or widget where the class name can be empty.
            if (activityStreamType == null || (!activityStreamType.equals("folder") && (className == null || user == null)) || container == null) {
                Log.e(LOG_TAG, "Invalid item for removed event.");
                return null;
            }

            // The container is turned into the location string that is stored as fromContainer.
            String source = LauncherUtils.getItemLocation(container);
            return new ItemRemovedEvent(timestamp, activityStreamType, className, source, user != null ? user.hashCode() : null);
        }

        /**
         * Passes build's result to the base builder unchanged, even when it is null.
         */
        public Event createEvent() {
            return build();
        }
    }
}
