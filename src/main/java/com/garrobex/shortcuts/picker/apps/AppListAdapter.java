/*
 * Shows launcher activities in a list, each row inflated from list_item_icon_text and filled with
 * the activity's icon from IconUtils and its label. Callers replace the whole contents through
 * setItems. getView reuses any recycled row it is given, so every bind must set both the icon and
 * the text.
 */
package com.garrobex.shortcuts.picker.apps;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.util.IconUtils;

import java.util.List;

/**
 * An adapter that provides a list of apps in a list view.
 */
public class AppListAdapter extends ArrayAdapter<LauncherActivityInfo> {
    private final LayoutInflater inflater;

    public AppListAdapter(final Context context) {
        super(context, android.R.layout.simple_list_item_2);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears first, so a null list leaves the adapter empty rather than keeping the previous
     * items.
     */
    public void setItems(final List<LauncherActivityInfo> items) {
        clear();
        if (items != null) {
            addAll(items);
        }
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // Inflated with attachToRoot false because the list view attaches the returned row itself.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_icon_text, parent, false);
        }
        final LauncherActivityInfo item = getItem(position);

        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(IconUtils.loadIcon(item));
        ((TextView) view.findViewById(R.id.text)).setText(item.getLabel());
        return view;
    }
}
