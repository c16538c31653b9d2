package com.mivorio.dev452380.app471218;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, each one new, so that one never replaces another.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // Codes count up from 1 within the process. The counter is atomic, so two threads never
        // get the same code.
        return last.incrementAndGet();
    }
}
