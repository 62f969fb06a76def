package com.garrobex.blackberrylauncher.events.hints;

import android.view.View;

import com.garrobex.widget.uihints.HintLayout;

/** Generic Hint Base class */
public abstract class ViewHintEvent {
    /**
     * Base for hint events that target one view inside one hint layout.
     */
    protected HintLayout layout;
    protected View view;

    /**
     * Stores both references as given. Null checks are done by each subclass's post().
     */
    protected ViewHintEvent(final HintLayout hintLayout, final View view) {
        this.layout = hintLayout;
        this.view = view;
    }

    /**
     * Get hint layout
     *
     * @return layout
     */
    public HintLayout getLayout() {
        return this.layout;
    }

    /**
     * Get view
     *
     * @return view
     */
    public View getView() {
        return this.view;
    }
}
