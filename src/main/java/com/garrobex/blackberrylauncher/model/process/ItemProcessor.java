/*
 * Callback applied to model items one at a time through process, plus a canRepeat flag.
 */
package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.items.ItemBase;

public interface ItemProcessor {
    public boolean process(ItemBase item);
    public boolean canRepeat();
}
