/*
 * Converts the placement options to and from Intent extras so that they survive being stored.
 * toIntent always writes all seven booleans, but writes the screen, the cells and the folder title
 * only when they are non-null. fromIntent reads the booleans with false as the default and uses
 * hasExtra for the numbers, so an absent value comes back as null rather than zero. For example,
 * screen=null and cellX=0 give an intent with cellX 0 and no screen extra, which reads back as
 * screen null and cellX 0.
 */
package com.garrobex.blackberrylauncher.data;

import android.content.Intent;

/**
 * The advanced placement options of a shortcut request, carried as extras of an Intent so a
 * pending request can store them as an intent URI. A screen of Integer.MIN_VALUE means the dock.
 */
public class LoadState {
    private static final String EXTRA_PLACE_IN_DOCK = "place_in_dock";
    private static final String EXTRA_ALLOW_DUPLICATES = "allow_duplicates";
    private static final String EXTRA_TARGETED = "targeted";
    private static final String EXTRA_CREATE_FOLDER = "create_folder";
    private static final String EXTRA_REQUIRES_REPLY = "requires_reply";
    private static final String EXTRA_LOADED = "loaded";
    private static final String EXTRA_READY = "ready";
    private static final String EXTRA_SCREEN = "screen";
    private static final String EXTRA_CELL_X = "cellX";
    private static final String EXTRA_CELL_Y = "cellY";
    private static final String EXTRA_FOLDER_TITLE = "folder_title";

    public boolean placeInDock;
    public boolean allowDuplicates;
    public boolean targeted;
    public boolean createFolder;
    public boolean requiresReply;
    public boolean loaded;
    public boolean ready;
    /**
     * Boxed so that null can mean no target, distinct from screen or cell 0.
     */
    public Integer screen;
    public Integer cellX;
    public Integer cellY;
    public String folderTitle;

    /**
     * A null intent gives the defaults: everything off and no target.
     */
    public static LoadState fromIntent(Intent intent) {
        LoadState state = new LoadState();
        if (intent == null) {
            return state;
        }

        state.placeInDock = intent.getBooleanExtra(EXTRA_PLACE_IN_DOCK, false);
        state.allowDuplicates = intent.getBooleanExtra(EXTRA_ALLOW_DUPLICATES, false);
        state.targeted = intent.getBooleanExtra(EXTRA_TARGETED, false);
        state.createFolder = intent.getBooleanExtra(EXTRA_CREATE_FOLDER, false);
        state.requiresReply = intent.getBooleanExtra(EXTRA_REQUIRES_REPLY, false);
        state.loaded = intent.getBooleanExtra(EXTRA_LOADED, false);
        state.ready = intent.getBooleanExtra(EXTRA_READY, false);
        // The hasExtra check is needed because getIntExtra returns the default 0 both for a
        // missing extra and for a stored 0.
        state.screen = intent.hasExtra(EXTRA_SCREEN) ? intent.getIntExtra(EXTRA_SCREEN, 0) : null;
        state.cellX = intent.hasExtra(EXTRA_CELL_X) ? intent.getIntExtra(EXTRA_CELL_X, 0) : null;
        state.cellY = intent.hasExtra(EXTRA_CELL_Y) ? intent.getIntExtra(EXTRA_CELL_Y, 0) : null;
        // getStringExtra gives null when the extra is absent, matching an unset title.
        state.folderTitle = intent.getStringExtra(EXTRA_FOLDER_TITLE);
        return state;
    }

    public Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PLACE_IN_DOCK, placeInDock);
        intent.putExtra(EXTRA_ALLOW_DUPLICATES, allowDuplicates);
        intent.putExtra(EXTRA_TARGETED, targeted);
        intent.putExtra(EXTRA_CREATE_FOLDER, createFolder);
        intent.putExtra(EXTRA_REQUIRES_REPLY, requiresReply);
        intent.putExtra(EXTRA_LOADED, loaded);
        intent.putExtra(EXTRA_READY, ready);
        // Leaving the extra out, rather than writing a placeholder, is what lets fromIntent read a
        // null back.
        if (screen != null) {
            intent.putExtra(EXTRA_SCREEN, screen.intValue());
        }
        if (cellX != null) {
            intent.putExtra(EXTRA_CELL_X, cellX.intValue());
        }
        if (cellY != null) {
            intent.putExtra(EXTRA_CELL_Y, cellY.intValue());
        }
        if (folderTitle != null) {
            intent.putExtra(EXTRA_FOLDER_TITLE, folderTitle);
        }
        return intent;
    }
}
