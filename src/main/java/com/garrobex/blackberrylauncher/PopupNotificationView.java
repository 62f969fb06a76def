/*
 * Builds the popup's notification rows on demand. loadNotifications scans the listener's active
 * notifications and appends one TextView for each match. reloadNotifications clears the old rows
 * first. getNotificationViewWidth measures whatever rows are present. The shortcut field must be
 * set before loading, since it picks the package and user to match.
 */
package com.garrobex.blackberrylauncher;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.UserManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.data.NotificationTracker;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.common.Logger;

/**
 * The notifications section of the shortcut popup: one row (title and text) for each active
 * notification of the shortcut's app and user, read from the notification listener. A tap on a
 * row sends the notification's content intent. Gone when there are none, or no access.
 */
public class PopupNotificationView extends LinearLayout {

    public Shortcut shortcut;

    public int shortcutWidth;

    public int shortcutHeight;

    /**
     * Set by each load, and true only when at least one row was added.
     */
    public boolean hasNotifications;

    public PopupNotificationView(Context context) {
        this(context, null);
    }

    public PopupNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void loadNotifications() {
        // Reset first, so a load that finds nothing reports no notifications.
        hasNotifications = false;
        final NotificationTracker tracker = NotificationTracker.getInstance();
        // A null shortcut becomes an empty package name, which the check below treats as nothing
        // to load.
        final String packageName = shortcut == null ? "" : shortcut.getPackageName();
        if (tracker != null && !packageName.isEmpty()) {
            final UserManager userManager = (UserManager) getContext().getSystemService(Context.USER_SERVICE);
            try {
                for (StatusBarNotification sbn : tracker.getActiveNotifications()) {
                    // Both package and user must match. The notification's UserHandle is turned
                    // into a serial number and compared with the shortcut's stored serial, so
                    // another profile's copy of the same app gets its own rows.
                    if (packageName.equals(sbn.getPackageName())
                            && userManager.getSerialNumberForUser(sbn.getUser()) == shortcut.getUserSerial()) {
                        addView(createRow(sbn.getNotification()));
                        hasNotifications = true;
                    }
                }
            } catch (SecurityException e) {
                // Rows added before the exception stay in place, and hasNotifications keeps its
                // value.
                Logger.warnMessage("Notifications not readable: " + e.getMessage());
            }
        }
        setVisibility(hasNotifications ? View.VISIBLE : View.GONE);
    }

    public void reloadNotifications() {
        // loadNotifications only appends, so without this clear a second load would duplicate
        // every row.
        removeAllViews();
        loadNotifications();
    }

    /**
     * The width the rows want when unconstrained.
     */
    public int getNotificationViewWidth() {
        // An UNSPECIFIED measure lets the rows report their full text width instead of one bounded
        // by the parent; it runs a measure pass each call.
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return getMeasuredWidth();
    }

    private View createRow(final Notification notification) {
        // A missing or empty title becomes "", so the joined text below never has a null part.
        final CharSequence title = TextUtils.isEmpty(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                ? "" : notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        final CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        final TextView row = new TextView(getContext());
        // 12dp is converted to pixels, e.g. 24 px on a display with density 2.0.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setMaxLines(2);
        row.setEllipsize(TextUtils.TruncateAt.END);
        // The title alone when there is no text, otherwise title and text on two lines. With two
        // lines at most and end ellipsizing, longer text is cut.
        row.setText(TextUtils.isEmpty(text) ? title : TextUtils.concat(title, "\n", text));
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A notification without a content intent ignores taps; a cancelled intent is only
                // logged.
                if (notification.contentIntent != null) {
                    try {
                        notification.contentIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        Logger.warnMessage("Notification intent cancelled: " + e.getMessage());
                    }
                }
            }
        });
        return row;
    }
}
