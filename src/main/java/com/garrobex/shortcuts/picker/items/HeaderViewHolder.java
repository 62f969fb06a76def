/*
 * Holds the header row's title view, looked up once by the item_group_header id so binding need
 * not search the layout again.
 */
package com.garrobex.shortcuts.picker.items;

import android.view.View;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;

public class HeaderViewHolder extends BaseHolder {
    public final TextView title;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.item_group_header);
    }
}
