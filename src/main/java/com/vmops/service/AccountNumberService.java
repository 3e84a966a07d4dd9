package com.vmops.service;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out account numbers for new tenants.
 */
public class AccountNumberService {

    private final AtomicLong last = new AtomicLong(System.currentTimeMillis());

    /**
     * @return an account number no earlier call gave
     */
    public String next() {
        return String.valueOf(last.incrementAndGet());
    }
}
