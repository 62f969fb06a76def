/*
 * A ComponentUserMap holding AppWidgetProviderInfo values, with no members of its own.
 */
package com.garrobex.blackberrylauncher.data;

import android.appwidget.AppWidgetProviderInfo;

public class WidgetProviderCatalog extends ComponentUserMap<AppWidgetProviderInfo> {
}
