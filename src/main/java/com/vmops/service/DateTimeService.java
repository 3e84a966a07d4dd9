package com.vmops.service;

import java.util.Date;

/**
 * The clock the product reads the time from.
 */
public class DateTimeService {

    /**
     * @return now
     */
    public Date getCurrentDate() {
        return new Date();
    }
}
