package com.garrobex.widget.alertview;

import android.view.View;

import java.util.List;

/**
 * Routes clicks from one shown alert's views to that alert's listeners. A new router is made for
 * each showing.
 */
final class AlertRouter implements View.OnClickListener {

    interface AlertDismissListener {
        void onAlertDismissed(Alert alert);
    }

    /**
     * Cached once; indexed by slot ordinal in parallel with buttonViews.
     */
    private static final Slot[] BUTTONS = Slot.values();

    private final Alert alert;
    private final AlertDismissListener owner;

    private final View[] buttonViews;

    private AlertListener globalListener;

    AlertRouter(final Alert alert, final AlertDismissListener container) {
        this.alert = alert;
        this.owner = container;
        this.buttonViews = new View[BUTTONS.length];
    }

    /**
     * Handles events which need extra internal processing.
     *
     * @param v The view associated with the event
     * @param event The user's action that caused the event
     */
    private void handleSlotEvent(final View v, final AlertListener.AlertEvent event) {
        // see if this event is a button timeout event (other than the generic
        // button neutral one)
        if (event == AlertListener.AlertEvent.BUTTON_NEUTRAL
                && v instanceof CountdownButton
                && ((CountdownButton) v).isFinished()) {
            // A neutral click on a finished countdown sends BUTTON_TIMEOUT before the regular
            // BUTTON_NEUTRAL event.
            dispatchEvent(AlertListener.AlertEvent.BUTTON_TIMEOUT);
        }

        // see if this is a tap at the root of container
        if (event == AlertListener.AlertEvent.TAP && v instanceof AlertLayout) {
            ((AlertLayout) v).dismissCountdown();
        }
    }

    private void bindView(final Slot slot, final View v) {
        // Rebinding a slot unhooks the previous view so it stops routing clicks here.
        final View old = buttonViews[slot.ordinal()];
        if (old != null) {
            old.setOnClickListener(null);
        }

        buttonViews[slot.ordinal()] = v;

        if (v != null) {
            // hook up listener
            v.setOnClickListener(this);
        }
    }

    private void dispatchEvent(final AlertListener.AlertEvent event) {
        // dispatch an event to all the listeners
        final AlertListener[] arr = getListeners();
        for (final AlertListener l : arr) {
            l.onAlertEvent(alert, event);
        }
    }

    /**
     * @return A combined list of listeners
     */
    private AlertListener[] getListeners() {
        final List<AlertListener> l = alert.getListeners();
        // The global listener always goes last. Example: 2 alert listeners plus a global one give
        // length 3, with the global at index 2.
        final int size = l.size() + ((globalListener != null) ? 1 : 0);

        final AlertListener[] arr = new AlertListener[size];
        // The array is at least the list's size, so toArray fills it in place and leaves the last
        // slot for the global listener.
        l.toArray(arr);

        if (globalListener != null) {
            arr[size - 1] = globalListener;
        }
        return arr;
    }

    /**
     * If the alert needs to be dismissed, this is used
     */
    void dismissAlert() {
        // Without an owner, dismissal does nothing.
        if (owner != null) {
            owner.onAlertDismissed(alert);
        }
    }

    /**
     * Set the alert's icon view
     *
     * @param view the icon view
     */
    void setIconView(final View view) {
        bindView(Slot.ICON, view);
    }

    /**
     * Set the neutral button view
     *
     * @param view The neutral button
     * @param dismiss {@code true} if button dismisses the alert
     */
    void setNeutralButton(final View view, final boolean dismiss) {
        final Slot s;
        // Both slots send BUTTON_NEUTRAL; only the dismiss slot also dismisses the alert.
        if (dismiss) {
            s = Slot.BUTTON_DISMISS;
        } else {
            s = Slot.BUTTON_NEUTRAL;
        }
        bindView(s, view);
    }

    /**
     * Dispatches an exit reason to all listeners.
     *
     * @param reason
     */
    void dispatchExit(final AlertListener.ExitReason reason) {
        final AlertListener[] arr = getListeners();
        for (final AlertListener l : arr) {
            l.onAlertFinished(alert, reason);
        }
    }

    /**
     * Sets a listener which receives events in addition to the alert's own listeners.
     */
    void setGlobalListener(final AlertListener globalListener) {
        this.globalListener = globalListener;
    }

    /**
     * Signal the view has been shown to the listener
     */
    void dispatchShown() {
        final AlertListener[] arr = getListeners();
        for (final AlertListener l : arr) {
            l.onAlertShown(alert);
        }
    }

    /**
     * Set the alert's positive button view
     *
     * @param view positive button
     */
    void setPositiveButton(final View view) {
        bindView(Slot.BUTTON_POSITIVE, view);
    }

    /**
     * Set the alert's negative button view
     *
     * @param view negative button
     */
    void setNegativeButton(final View view) {
        bindView(Slot.BUTTON_NEGATIVE, view);
    }

    void setContainerView(final View view) {
        bindView(Slot.CONTAINER, view);
    }

    /**
     * This method will be invoked when a button or the container view in the alert is clicked.
     * Dispatches the event of the slot the clicked view is bound to.
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     * @param v The view which was clicked
     */
    @Override
    public void onClick(final View v) {
        // No break: a view bound to several slots fires once for each slot.
        for (int i = 0; i < buttonViews.length; i++) {
            if (buttonViews[i] != null && buttonViews[i].equals(v)) {
                final AlertListener.AlertEvent evt = BUTTONS[i].getEvent();

                // handle internally if we need to
                handleSlotEvent(v, evt);

                // dispatch event to any listeners
                dispatchEvent(evt);
                // dismiss if this is a dismiss while we are at it. this will in
                // turn remove this router as the current route
                if (BUTTONS[i].dismissesAlert()) {
                    // Dismissal follows dispatch, so listeners see the click before the exit.
                    dismissAlert();
                }
            }
        }
    }

    /**
     * The view slots of an alert, with the event each one sends and whether it dismisses the alert.
     *
     */
    private enum Slot {
        ICON(AlertListener.AlertEvent.ICON, false),
        BUTTON_POSITIVE(AlertListener.AlertEvent.BUTTON_POSITIVE, false),
        BUTTON_NEGATIVE(AlertListener.AlertEvent.BUTTON_NEGATIVE, false),
        BUTTON_NEUTRAL(AlertListener.AlertEvent.BUTTON_NEUTRAL, false),
        /**
         * Same event as BUTTON_NEUTRAL, but it also dismisses the alert.
         */
        BUTTON_DISMISS(AlertListener.AlertEvent.BUTTON_NEUTRAL, true),
        CONTAINER(AlertListener.AlertEvent.TAP, false);

        private final AlertListener.AlertEvent event;
        private final boolean dismisses;

        Slot(final AlertListener.AlertEvent evt, final boolean dismiss) {
            this.event = evt;
            this.dismisses = dismiss;
        }

        AlertListener.AlertEvent getEvent() {
            return event;
        }

        boolean dismissesAlert() {
            return dismisses;
        }
    }
}
