package com.garrobex.blackberrylauncher.data;

import android.support.annotation.XmlRes;

import com.garrobex.blackberrylauncher.R;

/**
 * Picks the bundled default layout for a device that brought no layout of its own. The launcher
 * bundles one layout, so every model, product, Google services state and SDK level gets it.
 */
public class DefaultLayoutResolver {
    private static DefaultLayoutResolver instance;

    private DefaultLayoutResolver() {
    }

    public static synchronized DefaultLayoutResolver getInstance() {
        if (instance == null) {
            instance = new DefaultLayoutResolver();
        }
        return instance;
    }

    @XmlRes
    public int resolveXml(String model, String product, boolean googleServicesDisabled, int sdk) {
        return R.xml.no_bbl_layout;
    }
}
