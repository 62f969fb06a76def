package com.garrobex.shortcuts.keyboard.list;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.keyboard.actions.ShortcutRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs the list with two lists. unassignedOnly chooses which one every position-based method
 * uses.
 */
public class ShortcutAdapter extends ArrayAdapter {
	private final LayoutInflater inflater;

    /**
     * Positions index whichever list is active, so a position taken in one mode is not valid after
     * toggling.
     */
    private final List<ShortcutItem> allItems;
    private final List<ShortcutItem> unassignedItems;

    private final View.OnClickListener clickListener;

    private boolean unassignedOnly;

    /**
     * ShortcutAdapter constructor.
     *
     * @param context An instance of the Context class.
     */
    public ShortcutAdapter(Context context, View.OnClickListener listener) {
        // getView below inflates the renderer's layout, not this resource.
        super(context, R.layout.shortcut_listitem_two_line);
        this.clickListener = listener;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.unassignedItems = new ArrayList<ShortcutItem>();
        this.allItems = new ArrayList<ShortcutItem>();

        unassignedOnly = false;

        // Disables the notification for list changes due to only updating when it is told.
        this.setNotifyOnChange(false);
    }

    /**
     * Stores the full list of items in memory.
     *
     * @param items The full list of items.
     */
    private void storeAllItems(final List<ShortcutItem> items) {
        this.allItems.clear();
        // Copies the item references, so later changes to the caller's list do not affect the
        // adapter until setItems runs again.
        this.allItems.addAll(items);
    }

    /**
     * Stores the reference to the items whose shortcut type is unassigned.
     *
     * @param items The full list of items in memory.
     */
    private void storeUnassignedItems(final List<ShortcutItem> items) {
        this.unassignedItems.clear();

        // Find all the shortcuts that are unassigned and store them in memory.
        for (int i=0; i < items.size(); i++) {
            ShortcutItem placeholder = items.get(i);
            // unassignedItems holds the same instances as allItems, so indexOf finds an item in
            // either list.
            if (placeholder.shortcut.shortcutType == ShortcutType.UNASSIGNED) {
                unassignedItems.add(placeholder);
            }
        }
    }

    /**
     * Retrieves the position of the specified shortcut item.
     *
     * @param item      The item for which the position is retrieved.
     *
     * @return The position of the specified shortcut item.
     */
    public int positionOf(final ShortcutItem item) {
        if (unassignedOnly) {
            // Returns -1 when the item is not in the active list, for example an assigned item
            // while only unassigned items are shown.
            return unassignedItems.indexOf(item);
        } else {
            return allItems.indexOf(item);
        }
    }

    /**
     * Retrieves the item at the specified position.
     *
     * @param position The position of the item being retrieved from the adapter.
     *
     * @return The item at the specified position.
     */
    public ShortcutItem itemAt(int position) {
        // Throws IndexOutOfBoundsException for positions at or beyond getCount.
        return (unassignedOnly ? unassignedItems.get(position) : allItems.get(position));
    }

    /**
     * Toggles the unassigned state which limits the list to the unassigned shortcuts.
     */
    public void toggleUnassignedOnly() {
        unassignedOnly = !unassignedOnly;
        // An explicit notify is needed because automatic notification is turned off in the
        // constructor.
        notifyDataSetChanged();
    }

    /**
     * Clears the old items and replaces it with a new list.
     *
     * @param items The list of items replacing the old items.
     */
    public void setItems(final List<ShortcutItem> items) {
        // Both lists are filled before the single notify, so the list never sees them out of step.
        storeAllItems(items);
        storeUnassignedItems(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return unassignedOnly ? unassignedItems.size() : allItems.size();
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the layout enum's ordinal, which keeps it below getViewTypeCount as
        // ListView requires. Recycled views therefore always share a layout with the item.
        return itemAt(position).shortcut.shortcutType.renderer.getLayoutType().ordinal();
    }

    @Override
    public int getPosition(Object object) {
        return positionOf((ShortcutItem)object);
    }

    /**
     * Retrieves a View that displays the data at the specified position in the data set.
     *
     * @param position      The position of the item within the adapter's data set of the item whose view we
     *                      want.
     * @param convertView   The old view to reused, if possible. Note: You should check that this view is
     *                      non-null and of an appropriate type before using. If it is not possible to convert
     *                      this view to display the correct data, this method can create a new view.
     * @param parent        The parent that this view will eventually be attached to.
     *
     * @return The View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShortcutItem item = itemAt(position);
        ShortcutRenderer renderer = item.shortcut.shortcutType.renderer;

        // If there is no view to reuse, creates a new one to inflate with.
        if (convertView == null) {
			convertView = inflater.inflate(renderer.getLayoutType().layoutRes, parent, false);
			// Listeners are attached only when a view is inflated. Recycled views keep them
			// because they share the same layout. Every renderer layout must contain these four
			// ids.
			convertView.findViewById(R.id.perform_action).setOnClickListener(clickListener);
            convertView.findViewById(R.id.reveal_details).setOnClickListener(clickListener);
            convertView.findViewById(R.id.edit_shortcut).setOnClickListener(clickListener);
            convertView.findViewById(R.id.delete_shortcut).setOnClickListener(clickListener);

        } else {
            // A recycled view may still carry a margin and visibility left by an earlier item or
            // animation, so both are set again from this item's selection state.
            Resources resources = convertView.getResources();

            View actionGroup = convertView.findViewById(R.id.shortcut_action_group);

            if (actionGroup != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)actionGroup.getLayoutParams();

                if (params != null) {
                    if (item.isSelected()) {
                        // For example, an action group 96 pixels high gets a bottom margin of -96.
                        params.bottomMargin = (params.height * -1);
                        actionGroup.setVisibility(View.GONE);
                    } else {
                        params.bottomMargin = (int)resources.getDimension(R.dimen.no_spacing);
                        actionGroup.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        renderer.bindView(convertView, getContext(), item);
        // The reveal-details state is reset after binding, so nothing from the view's previous
        // item shows through.
        renderer.resetRevealDetails(convertView, getContext(), item);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per ShortcutItemLayout constant.
        return ShortcutItemLayout.values().length;
    }
}
