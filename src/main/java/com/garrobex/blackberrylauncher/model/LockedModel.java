package com.garrobex.blackberrylauncher.model;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockedModel {
    private final LayoutManager model;
    private final Lock readLock;
    private final Lock writeLock;

    public LockedModel(LayoutManager model) {
        this(model, new ReentrantReadWriteLock());
    }

    /**
     * Both locks come from one ReentrantReadWriteLock, so a writer excludes all readers.
     */
    private LockedModel(LayoutManager lm, ReadWriteLock lock) {
        this.model = lm;
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
    }

    /**
     * Acquire the given lock and return the model.
     *
     * @param lock The lock to use.
     * @return The model.
     */
    public LayoutManager getModelLocked(Lock lock) {
        // Never unlocks; the caller must unlock this same lock when done with the model.
        lock.lock();
        return this.model;
    }

    public Lock getReadLock() {
        return this.readLock;
    }

}
