package com.garrobex.concierge;

/**
 * State of an app's subscription as the concierge service reports it. The names travel as strings
 * (ConciergeContract.ConciergeLicenseQueryResult), so they must not be renamed.
 */
public enum SubscriptionState {
    INIT,
    NOT_PAID,
    PAID,
    TRIAL
}
