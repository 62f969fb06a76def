/*
 * Holds a row's title view and, as its own click listener, reports the inherited item to the
 * inherited listener; clicks are dropped while no listener is set.
 */
package com.garrobex.shortcuts.picker.items;

import android.view.View;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;

public class TitleViewHolder extends BaseHolder implements View.OnClickListener {
    public final TextView title;

    public TitleViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.title);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }
}
