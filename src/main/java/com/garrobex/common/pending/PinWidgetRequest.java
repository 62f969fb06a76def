/*
 * Holds a pending request to place an app widget, as an Intent whose component is the widget
 * provider and whose extras carry the app widget id. Requests are built from a raw intent, from a
 * provider item plus an id, or from JSON saved by toJson. The JSON path checks with
 * AppWidgetManager and UserManager that the id still belongs to the same provider and profile.
 * findProviderInfo turns a request into a WidgetItem using the matching entry of the all-widgets
 * panel.
 */
package com.garrobex.common.pending;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.WidgetProviderItem;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.IdGenerator;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class PinWidgetRequest extends InstallShortcut {
    protected PinWidgetRequest(Intent intent, String label) {
        // The last two arguments are passed as null; intent and label are kept by InstallShortcut
        // and read by toJson, getKey and findProviderInfo.
        super(intent, label, null, null);
    }

    public static PinWidgetRequest fromIntent(Intent intent, String label) {
        PinWidgetRequest request = null;

        if (intent != null) {
            request = new PinWidgetRequest(intent, label);
        }
        else {
            Logger.warnMessage("parameter is null");
        }

        return request;
    }

    public static PinWidgetRequest fromWidgetInfo(WidgetProviderItem providerItem, int appWidgetId) {
        PinWidgetRequest request = null;

        if (providerItem != null) {
            AppWidgetProviderInfo providerInfo = providerItem.getProviderInfo();
            Intent intent = new Intent().setComponent(providerInfo.provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            request = new PinWidgetRequest(intent, providerItem.getTitle());
        }
        else {
            Logger.warnMessage("parameter is null");
        }

        return request;
    }

    public static PinWidgetRequest fromWidgetJson(JSONObject json) {
        PinWidgetRequest request = null;

        if (json != null) {
            String intentString, name;
            long serial;

            try {
                intentString = json.getString("intent");
                // getString and getLong throw when intent or userHandle is missing, and the method
                // then returns null; name is optional and stays null when absent.
                serial = json.getLong("userHandle");
                name = json.optString("name", null);
            }
            catch (JSONException e) {
                e.printStackTrace();

                return null;
            }

            Intent intent = null;

            try {
                intent = Intent.parseUri(intentString, 0);
            }
            catch (URISyntaxException e) {
                e.printStackTrace();

                return null;
            }

            // A missing id extra yields INVALID_APPWIDGET_ID, for which getAppWidgetInfo returns
            // null, so the request is rejected below.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(LauncherApplication.getContext());
            AppWidgetProviderInfo providerInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

            UserManager um = (UserManager) LauncherApplication.getContext().getSystemService(Context.USER_SERVICE);

            // Only accept the widget if it still belongs to the same provider and user profile
            if (providerInfo != null && providerInfo.provider.equals(intent.getComponent()) &&
                    providerInfo.getProfile().equals(um.getUserForSerialNumber(serial))) {
                // When the provider or the profile no longer matches, request stays null and no
                // log entry is written.
                request = fromIntent(intent, name);
            }
        }
        else {
            Logger.warnMessage("parameter is null");
        }

        return request;
    }

    @Override
    public JSONObject toJson() {
        Logger.debugCaller();

        JSONObject json = new JSONObject();

        try {
            json.put("intent", intent.toUri(0));
            // org.json drops the key when label is null, and fromWidgetJson then reads name back
            // as null through optString.
            json.put("name", label);
            // Stores the serial number of the user running this process; fromWidgetJson maps it
            // back with getUserForSerialNumber and compares the result with the widget's profile.
            json.put("userHandle", ((UserManager) LauncherApplication.getContext().getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(android.os.Process.myUserHandle()));
        }
        catch (JSONException e) {
            Logger.debugMessage("JSON serialization failed");
        }

        return json;
    }

    @Override
    public String getKey() {
        // Commas in the intent URI become underscores, and generateId is called on every
        // invocation, so two calls need not return the same key.
        return "pinwidget:" + intent.toUri(0).replace(',', '_') + ":" + IdGenerator.getInstance().generateId();
    }

    /**
     * Builds a WidgetItem from the first all-widgets panel provider whose component equals this
     * intent's component. It uses the saved id, the provider's spans and title, and the serial of
     * the provider's profile, and returns null when no provider matches.
     */
    public WidgetItem findProviderInfo() {
        WidgetItem widgetItem = null;
        for (LauncherItem data: LayoutManager.getInstance().getAllWidgetsPanel()) {
            // Every panel entry is cast to WidgetProviderItem, so an entry of any other type
            // throws ClassCastException.
            WidgetProviderItem item = (WidgetProviderItem) data;
            if(item.getProviderInfo().provider.compareTo(intent.getComponent()) == 0) {
                UserManager um = (UserManager) LauncherApplication.getContext()
                            .getSystemService(Context.USER_SERVICE);

                long serialNumber = um.getSerialNumberForUser(item.getProviderInfo().getProfile());

                // A missing id extra falls back to 0 here, unlike the INVALID_APPWIDGET_ID default
                // used in fromWidgetJson.
                return new WidgetItem.WidgetItemBuilder(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0),
                        item.getProviderInfo().provider)
                        .withSpanY(item.getSpanY())
                        .withSpanX(item.getSpanX())
                        .withTitle(item.getTitle())
                        .withProfileId(serialNumber)
                        .build();
            }
        }
        return widgetItem;
    }
}
