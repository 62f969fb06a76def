package com.google.collect;

import com.google.preconditions.Preconditions;

final class CollectPreconditions
{
    /**
    * Checks that remove() may be called, i.e. that next() was called
    * since the last call to remove().
    * @param pCanRemove
    *       Whether a call to remove() is allowed now
    * @throws IllegalStateException
    *       if remove() is not allowed
    */
    static void checkRemove(boolean pCanRemove) {
        // The message is the same for every caller, so it does not say which iterator was misused.
        Preconditions.checkState(pCanRemove,
            "no calls to next() since the last call to remove()");
    }
}
