package com.garrobex.blackberrylauncher.util;

import android.content.Intent;
import android.net.Uri;

/**
 * Utility methods for creating and parsing Market intents.
 */
public class MarketIntents {

    /**
     * Create an intent to search an app store for icon packs.
     */
    public static Intent createIconPackSearchIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A fixed URI with its own scheme rather than market:, so it resolves only where an
        // installed app handles that scheme.
        intent.setData(Uri
            .parse("tmast://search?key=Icon%20Pack&via=ANDROIDHEIMEI.YYB.ICON"));
        return intent;
    }

    /**
     * Create a search intent for Google Market.
     *
     * @param query the user query
     * @param country the user country, or null to leave out this parameter
     */
    public static Intent createMarketSearchIntent(final String query,
            final String country) {
        final Uri.Builder marketSearchUrl = new Uri.Builder().scheme("market")
                .authority("search").appendQueryParameter("q", query);
        if (country != null) {
            marketSearchUrl.appendQueryParameter("c", country);
        }
        return new Intent(Intent.ACTION_VIEW)
                .setData(marketSearchUrl.build());
    }

    /**
     * Extract the package ID from a Market view URL, or <code>null</code> if
     * the URL is not a Market view URL.
     *
     * @param uri the market view URL
     */
    public static String getMarketId(final String uri) {
        final Uri marketUri = Uri.parse(uri);
        // Non-market schemes give null. So does a market URI without an id parameter.
        if ("market".equals(marketUri.getScheme())) {
            return marketUri.getQueryParameter("id");
        }
        return null;
    }
}
