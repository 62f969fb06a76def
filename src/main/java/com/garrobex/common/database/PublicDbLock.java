package com.garrobex.common.database;

import com.garrobex.common.Logger;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Lock on the Public db, that logs the hold
 * count on each lock and unlock as they happen.
 */
public class PublicDbLock extends ReentrantLock {

    @Override
    public void lock() {
        super.lock();
        // The counts are this thread's holds: 1 after a first lock and 0 once fully unlocked.
        Logger.debugMessage("Locking Public DB - " + super.getHoldCount());
    }

    @Override
    public void unlock() {
        super.unlock();
        Logger.debugMessage("Unlocking Public DB - " + super.getHoldCount());
    }
}
