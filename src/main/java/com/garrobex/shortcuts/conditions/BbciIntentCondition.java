/*
 * Narrows IntentCondition by also requiring that the package com.garrobex.infrastructure is
 * installed. getState is inherited unchanged, so only isAvailable reflects the package check.
 */
package com.garrobex.shortcuts.conditions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Extends IntentCondition for supporting additional shortcuts that can only be performed if BBCI is available.
 */
public class BbciIntentCondition extends IntentCondition {
    private static final String LOG_TAG = "a";

    private static final String BBCI_PACKAGE_NAME = "com.garrobex.infrastructure";

    public BbciIntentCondition(Intent... intents) {
        super(intents);
    }

    @Override
    public boolean isAvailable(final Context context) {
        boolean isAvailable = super.isAvailable(context);

        // The package lookup runs only after every intent resolved; a NameNotFoundException means
        // the package is absent, which is logged and turns the result to false.
        if (isAvailable) {
            PackageManager pm = context.getPackageManager();

            try {
                pm.getPackageInfo(BBCI_PACKAGE_NAME, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, "could not find BBCI when trying to add a quick action shortcut on home screen.");
                isAvailable = false;
            }
        }

        return isAvailable;
    }
}
