/*
 * Returns 1, 2, 3 and so on from one atomic counter shared by all threads of the process.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
public class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
