/*
 * Tracks whether a service binder is bound, linking a death watcher to the current binder so that
 * its death clears the bound flag. setBinder swaps the watched binder and sets the flag, while
 * setBound and the watcher's binderDied change only the flag. All reads and writes of binder and
 * bound go through one lock.
 */
package com.garrobex.concierge;

import android.os.IBinder;

class BinderLink {

    private boolean bound;

    private IBinder binder;

    // This object is used as lock for binder and bound synchronizing.
    private final Object lock = new Object();

    private BinderDeathWatcher deathWatcher;

    BinderLink() {
        deathWatcher = new BinderDeathWatcher();
    }

    private void unlinkBinder(IBinder oldBinder) {
        if (oldBinder == null) {
            return;
        }

        try {
            oldBinder.unlinkToDeath(deathWatcher, 0);
        } catch (Exception e) {
            // Ignore exception.
        }
    }

    void setBound(boolean boundVal) {
        synchronized (lock) {
            bound = boundVal;
        }
    }

    void setBinder(boolean setAsBoundVal, IBinder newBinder) {
        synchronized (lock) {
            boolean boundVal = setAsBoundVal;

            // bound ends true only when it was asked for, newBinder is non-null and linking did
            // not throw; every other path leaves it false.
            if (boundVal) {
                boundVal = false;

                if (newBinder != null) {
                    try {
                        // Passing the binder already held skips unlinking and relinking, so a
                        // repeated call only sets the flag.
                        if (binder != newBinder) {
                            unlinkBinder(binder);

                            newBinder.linkToDeath(deathWatcher, 0);

                            binder = newBinder;
                        }

                        // Mark bound only if linking has succeeded.
                        boundVal = setAsBoundVal;
                    } catch (Exception e) {
                        // Binder link failed
                    }
                }
            }

            bound = boundVal;
        }
    }

    boolean isBound() {
        synchronized (lock) {
            return bound;
        }
    }

    private class BinderDeathWatcher implements IBinder.DeathRecipient {

        @Override
        public void binderDied() {
            synchronized (lock) {
                setBound(false);
            }
        }
    }
}
