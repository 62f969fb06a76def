/*
 * Drives one hint from event to dismissal in a Robolectric activity. It posts a HintMoveEvent at
 * screen point (120, 300) over a HintLayout and checks that a single HintOverlay appears with the
 * expand-notifications callout and a target at that point. It then clicks the overlay's button and
 * checks that the layout is empty again.
 */
package com.garrobex.widget.uihints;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.widget.Button;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.events.hints.HintMoveEvent;
import com.garrobex.common.TutorialManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A hint event, handled by TutorialManager, shows a callout over the HintLayout; its dismiss
 * button removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class HintLayoutTest {

    @Test
    public void aHintEventShowsACalloutAtItsTargetUntilDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        HintLayout layout = new HintLayout(activity);
        activity.setContentView(layout);
        // Runs the tasks queued on the main looper, so the new layout is attached before the event
        // is posted.
        shadowOf(Looper.getMainLooper()).idle();

        TutorialManager.getInstance();
        HintMoveEvent.post(layout, 120, 300);
        // Idling again lets the work that the post queued on the main looper run before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, layout.getChildCount());
        HintOverlay overlay = (HintOverlay) layout.getChildAt(0);
        assertEquals(activity.getString(R.string.tutorial_notifications_expand_callout),
                overlay.callout.getText().toString());
        Target target = overlay.targets.get(0);
        assertEquals(new Point(120, 300), target.getScreenLocation());
        // The callout points at the target, in the overlay's own coordinates.
        int[] onScreen = new int[2];
        overlay.getLocationOnScreen(onScreen);
        // The anchor is the target's screen point minus the overlay's screen origin; an overlay
        // whose origin is at (0, 75) on screen gives (120, 225).
        assertEquals(new Point(120 - onScreen[0], 300 - onScreen[1]), overlay.anchorPoint);

        Button dismiss = null;
        // Keeps the last Button among the overlay's direct children; if there is none, dismiss
        // stays null and performClick throws.
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof Button) dismiss = (Button) overlay.getChildAt(i);
        }
        dismiss.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Running the looper after the click lets the removal take effect before the count is
        // read.
        assertEquals(0, layout.getChildCount());
    }
}
