package com.garrobex.blackberrylauncher;

import android.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.util.PopupTransitions;
import com.garrobex.blackberrylauncher.viewable.LauncherItemAdapter;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;
import com.garrobex.common.LauncherApplication;

/**
 * Turns a tap on an item into its launch, or opens the folder or all-items popup, and turns a long
 * press into a drag (with the shortcut popup shown until the drag moves off). The source tag names
 * the fragment the items are shown in.
 */
public class ItemClickHandler implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final FragmentManager fragmentManager;
    private final String sourceTag;

    public ItemClickHandler(FragmentManager fragmentManager, String sourceTag) {
        this.fragmentManager = fragmentManager;
        this.sourceTag = sourceTag;
    }

    /**
     * Folders (type 4) open their popup, the all-items entry (type 999) opens the all-items
     * panel, anything else runs its click action.
     */
    public void handleClick(GridPanel panel, ViewableAdapter.ViewableHolder holder, int position) {
        LauncherItem item = panel.getViewable(position);
        if (item == null) {
            return;
        }
        switch (item.getItemType()) {
            case 4:
                PopupTransitions.showFolderPopup(holder, item, fragmentManager);
                break;
            case 999:
                PopupTransitions.showAppsPopup(holder, fragmentManager, "");
                break;
            default:
                item.performClick(holder.itemView);
                break;
        }
    }

    /**
     * Starts dragging the item; external marks an item taken out of the layout (desktop, dock or
     * folder), whose drag is undone through the layout when it ends nowhere. A shortcut also gets
     * its popup, except when the long press came from that popup itself.
     */
    public boolean handleLongClick(GridPanel panel, ViewableAdapter.ViewableHolder holder, int position, boolean external) {
        LauncherItem item = panel.getViewable(position);
        if (item == null) {
            return false;
        }
        // The popup looks the item up by id as it opens, so it opens before the drag start takes
        // the item out of the layout.
        if (item.getItemType() == 0 && !ShortcutPopupFragment.TAG.equals(sourceTag)) {
            PopupTransitions.showShortcutPopup(holder, item, fragmentManager);
        }
        if (!DragController.getInstance().startDragFromItem(holder, panel, position, external)) {
            return false;
        }
        MainActivity activity = (MainActivity) LauncherApplication.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.setDragInProgress(true);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LauncherItemAdapter adapter = (LauncherItemAdapter) parent.getAdapter();
        GridPanel panel = adapter.getItems();
        LauncherItem item = panel.getViewable(position);
        if (item != null) {
            handleClick(panel, adapter.getViewFactory().createViewHolder(view, parent, item.getItemType()), position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        LauncherItemAdapter adapter = (LauncherItemAdapter) parent.getAdapter();
        GridPanel panel = adapter.getItems();
        LauncherItem item = panel.getViewable(position);
        if (item == null) {
            return false;
        }
        return handleLongClick(panel, adapter.getViewFactory().createViewHolder(view, parent, item.getItemType()),
                position, true);
    }
}
