package com.garrobex.blackberrylauncher.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out ids for new items. Ids are never 0 (0 means "unset") and stay unique across restarts,
 * because the sequence starts from the clock, in microseconds, at the first use.
 */
public class IdGenerator {
    private static final IdGenerator instance = new IdGenerator();

    private final AtomicLong lastId = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static IdGenerator getInstance() {
        return instance;
    }

    public long nextId() {
        return lastId.incrementAndGet();
    }

    public long generateId() {
        return nextId();
    }
}
