package com.garrobex.widget.alertview;

/**
 * The AlertListener interface. Endpoints should implement this interface in
 * order to receive Alert events.
 *
 */
public interface AlertListener {
    /**
     * Different events that can be seen on an AlertView.
     * This is an abstract grouping of events into one callback hook, extended from
     * Alert-specific interfaces.
     *
     */
     enum AlertEvent {
        ICON,
        /**
         * Sent by both the neutral and the dismissing neutral buttons.
         */
        BUTTON_NEUTRAL,
        BUTTON_POSITIVE,
        BUTTON_NEGATIVE,
        /**
         * Sent for clicks on the container view. For an AlertLayout it also dismisses the
         * countdown.
         */
        TAP,
        /**
         * Sent when a neutral countdown button is clicked after its countdown finished.
         */
        BUTTON_TIMEOUT
    }

    /**
     * The possible reasons an Alert could exit.
     *
     */
    enum ExitReason {
        /**
         * Alert is being replaced by another.
         */
        REPLACED,

        /**
         * Alert has been dismissed.
         */
        DISMISSED
    }

    /**
     * A new Alert has been shown on screen.
     * @param alert The Alert which has been shown
     */
    void onAlertShown(Alert alert);

    /**
     * The current Alert has exited.
     * @param alert The Alert which has exited
     * @param exitReason Why the Alert has exited
     */
    void onAlertFinished(Alert alert, ExitReason exitReason);

    /**
     * An event occurred on the Alert.
     * @param alert The Alert which has had an event
     * @param event The event which occurred
     */
    void onAlertEvent(Alert alert, AlertEvent event);
}
