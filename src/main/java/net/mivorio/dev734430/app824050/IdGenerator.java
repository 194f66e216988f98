package net.mivorio.dev734430.app824050;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so that each PendingIntent keeps its own extras. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(100);

    private IdGenerator() {
    }

    /**
     * Safe to call from any thread; the first id handed out is 101.
     */
    static int nextId() {
        return lastId.incrementAndGet();
    }
}
