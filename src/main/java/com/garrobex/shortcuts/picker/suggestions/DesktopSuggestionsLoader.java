package com.garrobex.shortcuts.picker.suggestions;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.LayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the shortcuts on the home screen (the desktop panels, then the dock) as suggestions.
 */
public class DesktopSuggestionsLoader extends AsyncTaskLoader<List<Shortcut>> {

    public DesktopSuggestionsLoader(Context context) {
        super(context);
    }

    @Override
    public List<Shortcut> loadInBackground() {
        List<Shortcut> shortcuts = new ArrayList<>();
        LayoutManager layout = LayoutManager.getInstance();
        addShortcuts(shortcuts, layout.getDesktop());
        addShortcuts(shortcuts, layout.getDock());
        return shortcuts;
    }

    private static void addShortcuts(List<Shortcut> shortcuts, Iterable<GridPanel> panels) {
        if (panels == null) {
            return;
        }
        for (GridPanel panel : panels) {
            for (LauncherItem item : panel) {
                if (item instanceof Shortcut && ((Shortcut) item).getIntent() != null) {
                    shortcuts.add((Shortcut) item);
                }
            }
        }
    }
}
