/*
 * Posts a lock and condition pair on the application bus so a subscriber can reach the same
 * synchronization objects as the poster. Neither argument is checked, so either may be null.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class LockConditionEvent {
    Lock lock = null;
    Condition condition = null;

    protected LockConditionEvent(Lock lock, Condition condition) {
        this.lock = lock;
        this.condition = condition;
    }

    public static void post(Lock lock, Condition condition) {
        LauncherApplication.getEventBus().post(new LockConditionEvent(lock, condition));
    }

    public Lock getLock() {
        return lock;
    }

    public Condition getCondition() {
        return condition;
    }
}
