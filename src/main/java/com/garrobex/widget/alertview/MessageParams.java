package com.garrobex.widget.alertview;

/**
 * Base class for alerts whose message is held in a {@link MessageSpec}.
 *
 */
abstract class MessageParams extends Alert {

    /**
     * Each alert owns its own params; subclasses read them through getMessage().
     */
    final MessageSpec params = new MessageSpec();

    /**
     * Set whether the alert is cancelable or not.
     *
     * @param cancelable Whether this alert is cancelable when the
     * {@link android.view.KeyEvent#KEYCODE_BACK BACK} key is pressed
     */
    public void setCancelable(final boolean cancelable) {
        this.params.cancelable = cancelable;
    }

    /**
     * Sets the primary message to display.
     *
     * @param messageId The resource for the message to display.
     */
    public void setMessage(final int messageId) {
        // Checked first, so a realized alert throws before any field changes.
        checkModifiable();
        validateResId(messageId);
        // The text is cleared so the resource id is used; validate() needs one of the two.
        this.params.message = null;
        this.params.messageResId = messageId;
    }

    MessageSpec getMessage() {
        return params;
    }

    /**
     * Throws an IllegalArgumentException if the resource id is not positive.
     */
    static void validateResId(final int resourceId) {
        // Zero is rejected because messageResId uses 0 to mean "unset".
        if (resourceId <= 0) {
            throw new IllegalArgumentException("Resource ids must be greater than 0");
        }
    }

    static class MessageSpec {

        CharSequence message;
        boolean cancelable;
        int messageResId = 0;

        /**
         * Checks that the mandatory fields have been set, throws
         * IllegalStateException if required values are missing.
         */
        void validate() {
            // 1 of either message or resId
            if (this.message == null && this.messageResId == 0) {
                // Thrown when neither text nor a resource id was given.
                throw new IllegalStateException("Alert has no message set");
            }
        }

        @Override
        public boolean equals(final Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }

            if (!(other instanceof MessageSpec)) {
                return false;
            }

            final MessageSpec o = (MessageSpec) other;

            return (this.message != null ? this.message.equals(o.message) : o.message == null)
                   && this.messageResId == o.messageResId
                   && this.cancelable == o.cancelable;
        }
    }
}
