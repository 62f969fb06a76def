/*
 * Posts an index together with a Context on the app event bus. A null context is logged as an
 * error and nothing is posted, while any int index is accepted.
 */
package com.garrobex.common.events;

import android.content.Context;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class IndexChangedEvent {
    public final Context context;
    public int index = 0;

    protected IndexChangedEvent(Context context, final int index) {
        this.context = context;
        this.index = index;
    }

    public static void post(Context context, final int index) {
        if (context != null) {
            LauncherApplication.getEventBus().post(new IndexChangedEvent(context, index));
        }
        else {
            Logger.errorMessage("parameter is null");
        }
    }
}
