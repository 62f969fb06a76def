/*
 * Reads the pin request from the launching intent, settles it, and finishes at once, so the
 * activity shows nothing of its own. A shortcut request is accepted as is. Any other request type
 * is handled as a widget: an app widget id is allocated first and passed in the accept extras, so
 * the widget is bound to that id.
 */
package com.garrobex.blackberrylauncher;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.pm.LauncherApps;
import android.os.Bundle;

import com.garrobex.blackberrylauncher.items.WidgetProviderItem;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.events.ShortcutLifecycle;

/**
 * Android hands the launcher an app's request to pin a shortcut or a widget
 * (CONFIRM_PIN_SHORTCUT, CONFIRM_PIN_APPWIDGET). The request is accepted and saved through
 * ShortcutLifecycle, which places the item on the desktop.
 */
public class PinItemActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null or invalid request skips straight to finish().
        LauncherApps.PinItemRequest request = getSystemService(LauncherApps.class).getPinItemRequest(getIntent());
        if (request != null && request.isValid()) {
            if (request.getRequestType() == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT) {
                // The shortcut is pinned only when accept() reports success.
                if (request.accept()) {
                    ShortcutLifecycle.getInstance().pinShortcut(request.getShortcutInfo(), null);
                }
            } else {
                AppWidgetProviderInfo info = request.getAppWidgetProviderInfo(this);
                // The id is allocated before accept because the accept extras must carry it.
                int appWidgetId = LauncherApplication.getInstance().getWidgetIdAllocator().allocateAppWidgetId();
                Bundle extras = new Bundle();
                extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Only a successful accept places the widget, built from the provider info and its
                // loaded label.
                if (request.accept(extras)) {
                    ShortcutLifecycle.getInstance().pinWidget(new WidgetProviderItem.WidgetProviderItemBuilder(info,
                            info.loadLabel(getPackageManager())).build(), appWidgetId);
                }
            }
        }
        // Runs on every path, including a missing or invalid request.
        finish();
    }
}
