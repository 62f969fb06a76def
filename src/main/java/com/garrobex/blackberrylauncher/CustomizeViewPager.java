/*
 * A ViewPager that stops a widget's overflowing placeholder text from taking horizontal swipes.
 * When canScroll meets a TextView inside an AppWidgetHostView whose laid-out text is wider than
 * the view and matches the platform "loading" string, it reports that view as not scrollable;
 * every other view falls through to ViewPager's own check.
 */
package com.garrobex.blackberrylauncher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomizeViewPager extends ViewPager {
    public CustomizeViewPager(final Context context) {
        super(context);
    }

    public CustomizeViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes both the single ellipsis character and three dots, so "Loading…" and "Loading..."
     * compare equal once stripped.
     */
    private String stripEllipsis(final String str) {
        return str.replace("…", "").replace("...", "");
    }

    @Override
    protected boolean canScroll(final View v, final boolean checkV, final int dx, final int x, final int y) {
        if (v instanceof TextView && v.getParent() instanceof AppWidgetHostView) {
            // An overflowing system "loading" placeholder in a widget is not
            // treated as scrollable
            final TextView childTextView = (TextView) v;
            if (childTextView.getLayout() != null && childTextView.getLayout().getWidth() > v.getWidth()) {
                // getIdentifier returns 0 when the platform has no such string, which skips the
                // text comparison.
                final int loadingStringId = Resources.getSystem().getIdentifier("loading", "string", "android");
                if (loadingStringId != 0) {
                    try {
                        final String loadingString = stripEllipsis(Resources.getSystem().getString(loadingStringId));
                        final String textViewString = stripEllipsis(((TextView) v).getText().toString());
                        // If the string lookup throws NotFoundException, the exception is ignored
                        // and ViewPager's default check below decides.
                        if (textViewString.compareTo(loadingString) == 0) {
                            return false;
                        }
                    } catch (final Resources.NotFoundException ex) {
                    }
                }
            }
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
