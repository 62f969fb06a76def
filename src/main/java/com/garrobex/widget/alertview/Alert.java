package com.garrobex.widget.alertview;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** 
 * Base class for Alert instances.
 * This base class is abstract; subclasses create the view that is shown
 * for the alert.
 *
 */
public abstract class Alert implements Parcelable {

    private final List<AlertListener> listeners;
    private AlertState state;
    private boolean animated;

    /**
     * The state only moves from CREATED to REALIZED and never back.
     */
    private enum AlertState {CREATED, REALIZED}

    /**
     * Create the Alert with the Builder defaults.
     */
    protected Alert() {
        this.state = AlertState.CREATED;
        this.animated = false;

        listeners = new ArrayList<>();
    }

    /**
     * Subclasses should implement this to create the view that will be embedded.
     * @param context        The context that will be used by this view
     * @param parent         The parent view hierarchy that this view will be added to
     * @return the AlertLayout that will be used for the alert or {@code null}
     */
    protected abstract View createView(final Context context, final ViewGroup parent);

    /**
     * router and styleIds are accepted here but not read by this base implementation.
     */
    View realizeView(final Context context, final ViewGroup parent,
                     final AlertRouter router, final int[] styleIds) {
        // mark the alert as no longer modifiable, then create its view
        markRealized();
        return createView(context, parent);
    }

    /**
     * Helper method which throws an IllegalStateException if modifications to
     * an Alert instance are done after being created.
     */ 
    protected final void checkModifiable() {
        // Any setter guarded by this throws once the alert has been realized.
        if (state != AlertState.CREATED)
            throw new IllegalStateException(
                    "Cannot modify Alert object after is has been scheduled for use");
    }

    /**
     * Adds an AlertListener to the Alert instance.
     * @param listener
     */
    public final void addListener(final AlertListener listener) {
        // Not gated by checkModifiable. A listener added twice is notified twice.
        listeners.add(listener);
    }

    final void markRealized() {
        state = AlertState.REALIZED;
    }

    final boolean isAnimated() {
        return animated;
    }

    /**
     * Returns the live list; the router re-reads it on each dispatch.
     */
    final List<AlertListener> getListeners() {
        return listeners;
    }

    /**
     * Get the animation callback for an alert.
     * @return The animation delegate to be used.
     */
    protected AnimationCallback getAnimationCallback() {
        // null makes the container fade the view instead of reporting progress.
        return null;
    }
}
