/*
 * Decides whether a shortcut equivalent to a given one already sits in any panel of a panel
 * collection. process looks only at items of type 2, walks every panel and every cell index, and
 * compares each Shortcut it finds against the target. The first match sets the found flag, which
 * callers read through getFound after the traversal. process returns true on a match and false
 * otherwise, and canRepeat is false.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.common.Logger;

/**
 * Looking for existing shortcuts.
 */
public class ExistingShortcutFinder extends BaseItemProcessor
{
    private Shortcut shortcut;
    /**
     * Starts false and is only ever set to true, so one instance answers for one search.
     */
    private boolean found;

    public ExistingShortcutFinder(ItemModelEditor model, Shortcut s)
    {
        super(model);
        this.shortcut = s;
    }

    @Override
    public boolean canRepeat()
    {
        return false;
    }

    @Override
    public boolean process(ItemBase item)
    {
        if (item.getItemType() != 2)
            return false;
        PanelCollection panelCollection = (PanelCollection) item;
        GridPanel panel = panelCollection.getPanel(0);
        // Panels are fetched by increasing index until getPanel returns null.
        for (int i = 0; panel != null; i++, panel = panelCollection.getPanel(i))
        {
            // Cells are visited by linear index from 0 to rows*columns-1, and getViewable receives
            // that index rather than coordinates.
            for (int j =0; j < panel.getRows()*panel.getColumns(); j++)
            {
                LauncherItem launcherItem = panel.getViewable(j);
                if (launcherItem == null || launcherItem instanceof Shortcut == false)
                    continue;
                Shortcut itemShortcut = (Shortcut) launcherItem;

                // An existing shortcut with no title counts as a title match, so untitled
                // shortcuts are always compared further.
                if (itemShortcut.getTitle() == null || itemShortcut.getTitle().equals(shortcut.getTitle()))
                {
                    // The new shortcut's intent must be non-null.
                    if (Intent.ACTION_MAIN.equals(shortcut.getIntent().getAction()) && Intent.ACTION_MAIN.equals(itemShortcut.getIntent().getAction()))
                    {
                        ComponentName existingInCmpnm  = (itemShortcut.getIntent().getComponent() );
                        ComponentName newInCmpnm = shortcut.getIntent().getComponent();
                        Bundle existingInBndl = itemShortcut.getIntent().getExtras();
                        Bundle newInBndl = shortcut.getIntent().getExtras();

                        // A missing component on the new shortcut is replaced by an empty
                        // ComponentName and missing extras by an empty Bundle, so the comparison
                        // below never sees null.
                        if(newInCmpnm == null) { newInCmpnm = new ComponentName("", ""); }
                        if (newInBndl == null) { newInBndl = new Bundle(); }

                        // A missing value on the existing shortcut takes the new shortcut's value
                        // and so counts as equal; for example, an existing launcher intent with no
                        // extras matches a new one with any extras if the components agree.
                        if(existingInCmpnm == null) { existingInCmpnm = newInCmpnm; }
                        if (existingInBndl == null) { existingInBndl = newInBndl; }
                        // Components are compared by their flattened strings and extras by
                        // Bundle.toString, so extras that print the same are treated as equal.
                        if(   newInCmpnm.flattenToString().equals(existingInCmpnm.flattenToString()) &&
                                (newInBndl.toString().equals(existingInBndl.toString())))
                        {

                            found = true;
                            return true;
                        }
                    }
                    else
                    {
                       // Non-launcher intents get the same component and extras comparison; a
                       // mismatch here is logged as a warning and the scan goes on to the next
                       // cell.
                       ComponentName existingInCmpnm  = itemShortcut.getIntent().getComponent();
                       ComponentName newInCmpnm = shortcut.getIntent().getComponent();

                       Bundle existingInBndl = itemShortcut.getIntent().getExtras();
                       Bundle newInBndl = shortcut.getIntent().getExtras();

                        if(newInCmpnm == null) { newInCmpnm = new ComponentName("", ""); }
                        if (newInBndl == null) { newInBndl = new Bundle(); }

                        if(existingInCmpnm == null) { existingInCmpnm = newInCmpnm; }
                        if (existingInBndl == null) { existingInBndl = newInBndl; }

                        if(    newInCmpnm.flattenToString().equals(existingInCmpnm.flattenToString()) &&
                               (newInBndl.toString().equals(existingInBndl.toString())))
                       {
                           found = true;
                           return true;
                       }
                       else
                           Logger.warnMessage("Inconclusive comparision for shortcut " + itemShortcut.getIntent() + "mShortcut " + shortcut.getIntent());
                    }
                }
            }
        }
        return false;
    }

     /**
      * True once any process call on this instance has found a match.
      */
     public boolean getFound()
    {
        return found;
    }
}
