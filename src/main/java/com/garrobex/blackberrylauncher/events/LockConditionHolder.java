/*
 * Holds a lock and condition in package-visible fields read through getters; nothing in this class
 * assigns them, so they stay null unless set from the same package.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class LockConditionHolder {

    Lock lock;
    Condition condition;

    // Posts a LockConditionEvent rather than an instance of this class
    public static void post(Lock l, Condition c) {
        LauncherApplication.getEventBus().post(new LockConditionEvent(l, c));
    }

    public Lock getLock() {
        return lock;
    }

    public Condition getCondition() {
        return condition;
    }

}
