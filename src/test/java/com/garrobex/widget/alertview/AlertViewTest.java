/*
 * Shows a coach mark alert in an AlertView inside a visible Robolectric activity. It checks that
 * the message appears and leaves after its 3 s timeout, also when the view is moved to another
 * parent before the timeout. coachmarkWithTimeout builds the alert params, and findText walks the
 * view tree for the message text. The looper's idleFor advances the paused clock past the timeout
 * so the delayed callbacks run.
 */
package com.garrobex.widget.alertview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * An alert set on an AlertView, built as the launcher's coach mark builds it, shows its message
 * and goes away after its timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertViewTest {

    /**
     * A depth-first search that compares text as plain strings, so spans do not matter; it returns
     * the first match, or null if none matches.
     */
    private static TextView findText(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shortcuts-usage coach mark, as the tutorial builds it, going after 3 s. */
    private static AlertParams coachmarkWithTimeout() {
        // The builder chain yields AlertParams with the coach mark style and a 3000 ms timeout.
        return new AlertParams.Builder()
                .setColorScheme(AlertStyle.COACH_MARK)
                .buildWithTimeout(3000)
                .setImageResource(R.string.tutorial_shortcuts_usage_hint)
                .getParams();
    }

    @Test
    public void anAlertShowsItsMessageAndGoesAfterItsTimeout() {
        // visible() attaches the window, so isShown can report true for the message.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        AlertView alertView = new AlertView(activity);
        activity.setContentView(alertView);

        AlertParams alert = coachmarkWithTimeout();
        // A value of -1 means not finished yet; the array lets the anonymous listener write the
        // time.
        final long[] finishedAt = {-1};
        alert.addListener(new AlertListener() {
            @Override public void onAlertShown(Alert a) { }
            @Override public void onAlertEvent(Alert a, AlertEvent event) { }
            @Override public void onAlertFinished(Alert a, ExitReason reason) {
                finishedAt[0] = SystemClock.uptimeMillis();
            }
        });
        // Taken before setCurrentAlert, so the finish time minus this must be at least the full
        // timeout.
        long shownAt = SystemClock.uptimeMillis();
        alertView.setCurrentAlert(alert);

        assertSame(alert, alertView.getCurrentAlert());
        TextView message = findText(alertView, activity.getString(R.string.tutorial_shortcuts_usage_hint));
        assertTrue(message != null && message.isShown());

        // Advancing the paused clock by 10 s runs the pending 3 s timeout and anything it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertNull(alertView.getCurrentAlert());
        // With the 3000 ms timeout, the finish must come at least 3000 ms of uptime after showing.
        assertTrue(finishedAt[0] - shownAt >= 3000);
        assertNull(findText(alertView, activity.getString(R.string.tutorial_shortcuts_usage_hint)));
        // After the alert goes, the view must hold exactly one child.
        assertEquals(1, alertView.getChildCount()); // only the closed bar is left
    }

    @Test
    public void anAlertMovedToAnotherParentStillGoesAfterItsTimeout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        AlertView alertView = new AlertView(activity);
        activity.setContentView(alertView);
        AlertParams alert = coachmarkWithTimeout();
        alertView.setCurrentAlert(alert);

        // Before its timeout, the alert view is taken out of its parent and shown in another.
        ((ViewGroup) alertView.getParent()).removeView(alertView);
        // The view is detached and reattached under a new FrameLayout while the timeout is
        // pending; the timeout must still clear the alert after the move.
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(alertView);
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertNull(alertView.getCurrentAlert());
    }
}
