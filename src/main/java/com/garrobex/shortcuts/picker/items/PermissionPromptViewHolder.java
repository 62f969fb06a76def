/*
 * Holds the permission prompt text view and, as its own click listener, forwards clicks to the
 * inherited listener along with the inherited item.
 */
package com.garrobex.shortcuts.picker.items;

import android.view.View;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;

public class PermissionPromptViewHolder extends BaseHolder implements View.OnClickListener {
    public final TextView promptText;

    public PermissionPromptViewHolder(View view) {
        super(view);
        promptText = (TextView) view.findViewById(R.id.permission_prompt_text);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is set are ignored.
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }
}
